package kd.bos.openapi.api.plugin;

import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 保存接口插件
 */
public interface ApiSavePlugin extends ApiPlugin {
}
