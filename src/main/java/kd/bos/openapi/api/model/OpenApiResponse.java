/*
 * Holds a response payload and a message. The no-arg constructor leaves both null and there are no
 * setters, so only the two-argument constructor fills them.
 */
package kd.bos.openapi.api.model;

/**
 * v2接口响应
 */
public class OpenApiResponse<T> {
    private T data;
    private String message;

    public OpenApiResponse() {
    }

    public OpenApiResponse(T data, String message) {
        this.data = data;
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
