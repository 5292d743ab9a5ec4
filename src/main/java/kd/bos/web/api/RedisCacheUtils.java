/*
 * Stores and reads text per API in a local memory cache of type ApiRedisCache, with entries keyed
 * apiId_key.
 */
package kd.bos.web.api;

/**
 * 按接口缓存的文本
 */
public class RedisCacheUtils {

    private static final String TYPE = "ApiRedisCache";
    private static final int TIME_OUT = 1200;

    public static String get(String apiId, String key) {
        // A missing entry gives null. Example: apiId 7 with key k reads entry 7_k.
        return (String) OpenApiLocalCache.getLocalMemoryCache(TYPE, TIME_OUT).get(apiId + "_" + key);
    }

    public static void put(String apiId, String key, String value) {
        OpenApiLocalCache.getLocalMemoryCache(TYPE, TIME_OUT).put(apiId + "_" + key, value);
    }
}
