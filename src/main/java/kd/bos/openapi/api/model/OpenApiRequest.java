/*
 * Immutable holder for one incoming v2 call: the body, the HTTP headers, the service API data and
 * the request URL. All four values are fixed by the constructor, and the class has no setters.
 * AbstractEntryApiOperation reads the body and takes the API id from the service API data.
 */
package kd.bos.openapi.api.model;

import java.util.Map;

import kd.bos.openapi.common.model.OpenApiData;

/**
 * v2接口请求
 */
public class OpenApiRequest<T> {
    private final T data;
    private final Map<String, String> requestHeaders;
    /**
     * Supplies the API id that AbstractEntryApiOperation uses to load the API definition.
     */
    private final OpenApiData serviceApiData;
    private final String httpRequestUrl;

    public OpenApiRequest(T data, Map<String, String> requestHeaders, OpenApiData serviceApiData, String httpRequestUrl) {
        this.data = data;
        this.requestHeaders = requestHeaders;
        this.serviceApiData = serviceApiData;
        this.httpRequestUrl = httpRequestUrl;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public OpenApiData getServiceApiData() {
        return serviceApiData;
    }

    public String getHttpRequestUrl() {
        return httpRequestUrl;
    }
}
