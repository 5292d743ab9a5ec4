/*
 * Common parameter base for v2 services. The request is fixed at construction, while the form id,
 * plugins and plugin origin types are filled in afterwards through setters. P fixes the plugin
 * type each service accepts.
 */
package kd.bos.openapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * v2接口参数基类：请求、业务对象、插件及插件来源类型
 */
public class BaseApiParam<P extends ApiPlugin> {
    /**
     * Fixed for the parameter's lifetime; subclasses reach it through getRequest.
     */
    private final OpenApiRequest<Map<String, Object>> request;
    private String formId;
    /**
     * Elements have the service's plugin type, e.g. ApiSavePlugin for saves; stays null until set.
     */
    private List<P> plugins;
    /**
     * Same shape as ApiModel.getPluginOriginTypeMap, plugin class name mapped to origin type.
     */
    private Map<String, String> pluginOriginTypeMap;

    public BaseApiParam(OpenApiRequest<Map<String, Object>> request) {
        this.request = request;
    }

    public OpenApiRequest<Map<String, Object>> getRequest() {
        return request;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public List<P> getPlugins() {
        return plugins;
    }

    public void setPlugins(List<P> plugins) {
        this.plugins = plugins;
    }

    public void setPluginOriginTypeMap(Map<String, String> pluginOriginTypeMap) {
        this.pluginOriginTypeMap = pluginOriginTypeMap;
    }
}
