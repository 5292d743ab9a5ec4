/*
 * Parameters for a save call: the bills to save, a key map and the save settings, on top of the
 * request and plugins. P limits the plugin type, and SaveApiService fixes it to ApiSavePlugin.
 */
package kd.bos.openapi.api.params;

import java.util.List;
import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 保存接口参数
 */
public class ApiSaveParam<P extends ApiPlugin> extends BaseApiParam<P> {
    /**
     * Has the same element type as the data list produced by DataMappingUtil.mapping.
     */
    private List<Map<String, Object>> dataList;
    private Map<String, List<String>> keyMap;
    /**
     * Stays null until set; the settings are held in SaveParam.
     */
    private SaveParam saveParam;

    public ApiSaveParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public Map<String, List<String>> getKeyMap() {
        return keyMap;
    }

    public void setKeyMap(Map<String, List<String>> keyMap) {
        this.keyMap = keyMap;
    }

    public SaveParam getSaveParam() {
        return saveParam;
    }

    public void setSaveParam(SaveParam saveParam) {
        this.saveParam = saveParam;
    }
}
