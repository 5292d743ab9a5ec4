/*
 * Holds the cached definition of one API: its id, number and names, including a name map per
 * language, the owning app and cloud, the URL, service type, HTTP method and business object. It
 * is a mutable serializable bean filled through setters. The service type, HTTP method and
 * multilingual name have setters but no getters here.
 */
package kd.bos.openapi.common.model;

import java.io.Serializable;
import java.util.Map;

import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.HttpMethod;

/**
 * 接口定义的缓存数据
 */
public class OpenApiData implements Serializable {
    /**
     * A fixed serial version keeps cached serialized instances readable while the field set is
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Stays null until setApiId is called. The idempotency lock key reads it and writes null into
     * the key when it is absent.
     */
    private Long apiId;
    private String apiNumber;
    private String apiName;
    private Map<String, String> apiNameML;
    private String appId;
    private String cloudId;
    private String url;
    private ApiServiceType apiServiceType;
    private HttpMethod httpMethod;
    private String bizObject;

    public Long getApiId() {
        return apiId;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public String getApiNumber() {
        return apiNumber;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setApiNameML(Map<String, String> apiNameML) {
        this.apiNameML = apiNameML;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApiServiceType(ApiServiceType apiServiceType) {
        this.apiServiceType = apiServiceType;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getBizObject() {
        return bizObject;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }
}
