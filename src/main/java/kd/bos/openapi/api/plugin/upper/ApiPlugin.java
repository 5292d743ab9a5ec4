package kd.bos.openapi.api.plugin.upper;

/**
 * 接口插件
 */
public interface ApiPlugin {
}
