/*
 * Base class for v2 entity API operations that loads everything an operation needs in its
 * constructor. It reads the API definition from openapi_apilist using the request's API id and
 * wraps it in ApiModel. It then loads the target form's bos_entityobject into EntityOperationModel
 * and normalises the request's "data" into a batch flag plus a list of records. Every field is
 * final and set once here; subclasses read them in invoke. getApiPlugin builds the configured
 * plugin classes by reflection, and hasOp checks whether the entity defines a given operation
 * type.
 */
package kd.bos.openapi.action.api.operation.upper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.model.ApiModel;
import kd.bos.openapi.base.model.EntityOperationModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * v2接口操作基类：请求数据、接口定义（openapi_apilist）、业务对象的操作、待处理的单据
 */
public abstract class AbstractEntryApiOperation<P, R> {

    protected final OpenApiRequest<Map<String, Object>> request;

    /**
     * 请求体
     */
    protected final Map<String, Object> requestData;

    protected final ApiModel api;

    /**
     * 业务对象配置的操作
     */
    protected final EntityOperationModel operations;

    /**
     * 是否批量，以及请求 data 中的单据（只传一张时也是列表）
     */
    protected final Pair<Boolean, List<Map<String, Object>>> dataPair;

    @SuppressWarnings("unchecked")
    protected AbstractEntryApiOperation(OpenApiRequest<Map<String, Object>> request) {
        this.request = request;
        // A null body becomes an empty map, so later lookups such as requestData.get("data") work
        // on a map rather than null.
        this.requestData = request.getData() == null ? new HashMap<>() : request.getData();
        Long apiId = request.getServiceApiData().getApiId();
        DynamicObject apiObject = BusinessDataServiceHelper.loadSingle(apiId, "openapi_apilist");
        // An unknown API id fails the operation with HTTP_BAD_REQUEST before the entity or data
        // are touched.
        if (apiObject == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("接口 %s 不存在。", "AbstractEntryApiOperation_0", "bos-open-action"), apiId);
        }
        this.api = new ApiModel(apiObject);
        // This load depends on api being assigned first, because the form id comes from the API
        // definition.
        this.operations = new EntityOperationModel(
                BusinessDataServiceHelper.loadSingle(api.getFormId(), "bos_entityobject"));
        Object data = requestData.get("data");
        // Example: {"data":[{..},{..}]} gives (true, two records), {"data":{..}} gives (false,
        // one-element list), and a missing or null data gives (false, empty list). A scalar such
        // as a string fails the Map cast in the else branch with ClassCastException.
        if (data instanceof List) {
            this.dataPair = Pair.of(true, (List<Map<String, Object>>) data);
        } else {
            this.dataPair = Pair.of(false, data == null ? Collections.emptyList()
                    : Collections.singletonList((Map<String, Object>) data));
        }
    }

    /**
     * 调用前的校验，子类在此之上增加各自的校验
     */
    public void validator() {
    }

    /**
     * Subclasses perform the operation on the prepared request, API definition and records, and
     * wrap the outcome in ApiServiceData.
     */
    public abstract ApiServiceData<R> invoke(P param);

    /**
     * 按接口配置的插件类名创建插件
     */
    @SuppressWarnings("unchecked")
    protected <T extends ApiPlugin> List<T> getApiPlugin() {
        List<T> plugins = new ArrayList<>();
        // Plugins are created in the map's key order, which follows the plugin rows of the API
        // definition. Each call creates fresh instances, so plugins are not shared between
        // operations.
        for (String className : api.getPluginOriginTypeMap().keySet()) {
            try {
                // The class needs an accessible no-arg constructor; any reflective failure (class
                // not found, no such constructor, constructor throwing) becomes Data_Invalid
                // naming the class, and the remaining plugins are not created.
                plugins.add((T) Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new OpenApiException(e, ApiErrorCode.Data_Invalid,
                        ResManager.loadKDString("插件 %s 创建失败。", "AbstractEntryApiOperation_1", "bos-open-action"),
                        className);
            }
        }
        return plugins;
    }

    /**
     * Maps plugin class name to origin type; this is the ApiModel's own map instance, not a copy.
     */
    protected Map<String, String> getPluginOriginTypeMap() {
        return api.getPluginOriginTypeMap();
    }

    /**
     * True when the entity configures an operation of the given type.
     */
    protected boolean hasOp(String opType) {
        return operations.getOperation(opType) != null;
    }
}
