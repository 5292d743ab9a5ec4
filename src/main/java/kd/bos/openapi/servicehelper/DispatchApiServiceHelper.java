/*
 * Sends a parameter to the invoke method of a platform service registered under the given name,
 * and returns its ApiServiceData unchanged.
 */
package kd.bos.openapi.servicehelper;

import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.web.DispatchServiceHelper;

/**
 * 调用按简单类名注册的v2接口服务
 */
public class DispatchApiServiceHelper {
    public static <T> ApiServiceData<T> invokeApiService(String serviceName, Object param) {
        return DispatchServiceHelper.invokeBOSService(serviceName, "invoke", param);
    }
}
