/*
 * Collects the details of one API call for an operation log: duration, HTTP status, which API and
 * app it was, the success flag, error code and message, and the request and response text. Fields
 * are set one at a time and are read back only through toString, which renders them all as a
 * single line.
 */
package kd.bos.openapi.common.model;

/**
 * API操作日志
 */
public class OpenApiLogModel {
    /**
     * Milliseconds, as toString prints it with an ms suffix.
     */
    private int timeCost;
    private int httpStatus;
    private String url;
    private Long apiId;
    private String cloudId;
    private String appId;
    private String apiNumber;
    private String bizObject;
    private String apiName;
    private boolean status;
    private String errMsg;
    private String errorCode;
    private String request;
    private String response;

    public void setTimeCost(int timeCost) {
        this.timeCost = timeCost;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setApiId(Long apiId) {
        this.apiId = apiId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setApiNumber(String apiNumber) {
        this.apiNumber = apiNumber;
    }

    public void setBizObject(String bizObject) {
        this.bizObject = bizObject;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRequest(String request) {
        this.request = request;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    @Override
    public String toString() {
        // Unset references print as null, and primitives as 0 or false. The request and response
        // text is included whole, so the line grows with the payload.
        return "api=" + apiId + " " + apiNumber + " (" + apiName + ", " + appId + "@" + cloudId + ", " + bizObject + ", "
                + url + ") http=" + httpStatus + " status=" + status + " cost=" + timeCost + "ms errorCode=" + errorCode
                + " errMsg=" + errMsg + " request=" + request + " response=" + response;
    }
}
