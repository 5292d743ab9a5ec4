// Stand-in for the platform's cache factory: one local memory cache per region and type.
package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final ConcurrentHashMap<String, LocalMemoryCache> caches = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public LocalMemoryCache $getOrCreateLocalMemoryCache(String region, String type, CacheConfigInfo info) {
        return caches.computeIfAbsent(region + "/" + type, k -> new LocalMemoryCache(info.timeout, info.maxItemSize));
    }
}
