/*
 * Reads configuration from JVM system properties, falling back from the tenant-qualified key to
 * the plain key and then to the default.
 */
package kd.bos.openapi.common.util;

/**
 * 平台配置，取自系统属性；租户专属的键为 "tenant.key"
 */
public class McConfigUtil {
    public static String getPropertyByTenantWithDefault(String tenantId, String key, String defaultValue) {
        // For tenant t1 and key k, property t1.k wins over k.
        return System.getProperty(tenantId + "." + key, System.getProperty(key, defaultValue));
    }
}
