/*
 * Carries an ApiErrorCode alongside the platform exception. The code's constant name becomes the
 * platform error code, and the message is its template. Callers can recover the HTTP status
 * through getApiErrorCode().getStatusCode().
 */
package kd.bos.openapi.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.constant.ApiErrorCode;

/**
 * OpenApi异常，消息中的 %s 仅在传入参数时填充
 */
public class OpenApiException extends KDException {
    private final ApiErrorCode apiErrorCode;

    public OpenApiException(ApiErrorCode code, String msg, Object... args) {
        this(null, code, msg, args);
    }

    /**
     * cause may be null, which is what the shorter constructor passes.
     */
    public OpenApiException(Throwable cause, ApiErrorCode code, String msg, Object... args) {
        super(cause, new ErrorCode(code.toString(), msg), args);
        this.apiErrorCode = code;
    }

    public ApiErrorCode getApiErrorCode() {
        return apiErrorCode;
    }
}
