/*
 * Pairs each API error code with the HTTP status it reports. The constant's own name serves as the
 * error code text.
 */
package kd.bos.openapi.common.constant;

/**
 * OpenApi错误码，名称即错误码文本
 */
public enum ApiErrorCode {
    HTTP_BAD_REQUEST(400),
    Data_Invalid(400),
    Data_Repeat_Execute(409),
    Data_Duplicate(409);

    private final int statusCode;

    ApiErrorCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
