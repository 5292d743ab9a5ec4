/*
 * Shared base for state-change operations that work on a record filter. A subclass names its
 * operation type and its filter service class. validator rejects the request when the form lacks
 * that operation, and invoke dispatches a BaseFilterParam to the service found by the class's
 * simple name.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.BaseFilterApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

/**
 * 基类
 *
 */
public abstract class ApiStatusConvert<P extends ApiPlugin>
        extends AbstractEntryApiOperation<Void, BaseFilterItemData> {

    public ApiStatusConvert(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();
        // The message's resource key is the service class's simple name plus _0, so each
        // subclass's message comes from its own resource entry.
        if (!hasOp(this.getOpType())) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("%1$s 业务对象未配置 %2$s 操作。", getApiServiceClass().getSimpleName() + "_0", "",
                            this.api.getFormId(), this.getOpType()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void t) {
        return DispatchApiServiceHelper.invokeApiService(this.getApiServiceClass().getSimpleName(), this.getParam());
    }

    protected abstract String getOpType();

    protected abstract Class<? extends BaseFilterApiService<BaseFilterParam<P>, BaseFilterResult>> getApiServiceClass();

    /**
     * Subclasses may override this to add settings. The base fills in plugins, form id, the API's
     * operation number and the plugin origin types.
     */
    protected BaseFilterParam<P> getParam() {
        BaseFilterParam<P> param = new BaseFilterParam<>(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(this.api.getFormId());
        param.setOperationNumber(this.api.getOperation());
        param.setPluginOriginTypeMap(this.api.getPluginOriginTypeMap());
        return param;
    }

}
