/*
 * Parameter base for services that run one entity operation on filtered bills. It adds the
 * operation number to BaseApiParam.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

/**
 * 按过滤条件处理单据的接口参数
 */
public class BaseFilterParam<P extends ApiPlugin> extends BaseApiParam<P> {
    /**
     * Number of the operation to run; stays null until set.
     */
    private String operationNumber;

    public BaseFilterParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    public String getOperationNumber() {
        return operationNumber;
    }

    public void setOperationNumber(String operationNumber) {
        this.operationNumber = operationNumber;
    }
}
