/*
 * Wrapper returned by every v2 service, holding a success flag, HTTP status code, error code,
 * message, response and elapsed time. The result is built only through of and ofFalse, and each
 * field is read-only afterwards. By default it reports status 200 with error code "0" unless an
 * exception or explicit codes override them.
 */
package kd.bos.openapi.api.result;

import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * v2接口服务的返回：状态、HTTP状态码、错误码、消息与响应
 */
public class ApiServiceData<T> {
    private boolean status;
    /**
     * Defaults that remain when of gets no exception.
     */
    private int statusCode = 200;
    private String errorCode = "0";
    private String message;
    private OpenApiResponse<T> response;
    private long timeCost;

    public static <T> ApiServiceData<T> of(boolean status, OpenApiResponse<T> response, long timeCost,
            OpenApiException exception) {
        ApiServiceData<T> data = new ApiServiceData<>();
        data.status = status;
        data.response = response;
        data.timeCost = timeCost;
        // With an exception, the status code, error code and message are all taken from it. The
        // status flag is still whatever the caller passed.
        if (exception != null) {
            data.statusCode = exception.getApiErrorCode().getStatusCode();
            data.errorCode = exception.getErrorCode().getCode();
            data.message = exception.getMessage();
        }
        return data;
    }

    public static <T> ApiServiceData<T> ofFalse(int statusCode, String errorCode, OpenApiResponse<T> response,
            long timeCost) {
        // Explicit failure codes replace the defaults, and the message stays null.
        ApiServiceData<T> data = of(false, response, timeCost, null);
        data.statusCode = statusCode;
        data.errorCode = errorCode;
        return data;
    }

    public boolean isStatus() {
        return status;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public OpenApiResponse<T> getResponse() {
        return response;
    }

    public long getTimeCost() {
        return timeCost;
    }
}
