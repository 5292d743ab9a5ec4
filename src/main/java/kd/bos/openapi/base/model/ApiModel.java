/*
 * Reads an API definition row from openapi_apilist into immutable settings and collections. The
 * plugin rows become a class-to-origin-type map in row order. The request rows become
 * ApiRequestModel entries, and the response rows become ApiResponseModel entries. Level-1 response
 * properties also form the select set that a query projects. Collections are filled only in the
 * constructor, and the getters return the live instances.
 */
package kd.bos.openapi.base.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 接口定义（openapi_apilist）：业务对象、操作、查询设置、请求与返回参数、插件
 */
public class ApiModel {
    private final String number;
    private final String formId;
    private final String operation;
    private final String orderBy;
    private final boolean dyObjResult;
    private final Integer maxEntrySize;
    private final String saveParam;
    /**
     * A duplicate plugin class keeps its first position with the later origin type.
     */
    private final Map<String, String> pluginOriginTypeMap = new LinkedHashMap<>();
    private final List<ApiRequestModel> requestList = new ArrayList<>();
    private final List<ApiResponseModel> responseList = new ArrayList<>();
    /**
     * Insertion-ordered, so the select string follows the response row order, and duplicate
     * properties collapse.
     */
    private final Set<String> selectSet = new LinkedHashSet<>();

    public ApiModel(DynamicObject api) {
        this.number = api.getString("number");
        this.formId = api.getString("bizobject.number");
        this.operation = api.getString("operation");
        this.orderBy = api.getString("orderby");
        this.dyObjResult = api.getBoolean("dyobjresult");
        // getInt returns a primitive int, so this value is never null even though the field is an
        // Integer.
        this.maxEntrySize = api.getInt("maxentrysize");
        this.saveParam = api.getString("saveparam");
        for (DynamicObject plugin : api.getDynamicObjectCollection("plugins")) {
            pluginOriginTypeMap.put(plugin.getString("pluginclass"), plugin.getString("origintype"));
        }
        for (DynamicObject entry : api.getDynamicObjectCollection("reqentryentity")) {
            requestList.add(new ApiRequestModel(entry));
        }
        for (DynamicObject entry : api.getDynamicObjectCollection("respentryentity")) {
            // Every response row is built with the OPERATION service type.
            ApiResponseModel response = new ApiResponseModel(entry, ApiServiceType.OPERATION);
            responseList.add(response);
            // Only first-level response properties are selected; nested entry fields are left out.
            if (response.getLevel() == 1) {
                selectSet.add(response.getPropName());
            }
        }
    }

    public String getNumber() {
        return number;
    }

    public String getFormId() {
        return formId;
    }

    public String getOperation() {
        return operation;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public boolean isDyObjResult() {
        return dyObjResult;
    }

    public Integer getMaxEntrySize() {
        return maxEntrySize;
    }

    public String getSaveParam() {
        return saveParam;
    }

    public Map<String, String> getPluginOriginTypeMap() {
        return pluginOriginTypeMap;
    }

    public List<ApiRequestModel> getRequestList() {
        return requestList;
    }

    public List<ApiResponseModel> getResponseList() {
        return responseList;
    }

    /**
     * 返回参数中第一层的对象属性
     */
    public Set<String> getSelectSet() {
        return selectSet;
    }

    public String getQuerySelect() {
        // Example: level-1 properties "id" and "billno" give "id,billno", and an empty set gives
        // "".
        return String.join(",", selectSet);
    }
}
