/*
 * Submits records through an open API. validator refuses the request when the form has no submit
 * operation configured. invoke builds a submit parameter from the API's plugins, form id and
 * plugin origin types, then dispatches it to the submit service by its simple class name.
 */
package kd.bos.openapi.action.api.operation;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.api.SubmitApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

public class ApiSubmit extends AbstractEntryApiOperation<Void, BaseFilterItemData> {

    public ApiSubmit(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();
        // This runs after the base validation, so errors from the base class are reported before a
        // missing submit operation.
        if (this.operations.getSubmit() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("%s 业务对象未配置提交操作。", "ApiSubmit_0",
                    "", this.api.getFormId()));
        }
    }

    @Override
    public ApiServiceData<BaseFilterItemData> invoke(Void t) {
        ApiSubmitParam param = new ApiSubmitParam(request);
        param.setPlugins(this.getApiPlugin());
        param.setFormId(this.api.getFormId());
        param.setPluginOriginTypeMap(this.api.getPluginOriginTypeMap());
        return DispatchApiServiceHelper.invokeApiService(SubmitApiService.class.getSimpleName(), param);
    }

}
