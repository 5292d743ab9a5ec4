// Stand-in for the platform's web response: a status code and a JSON body, mirrored to the API log.
package kd.bos.kcf.message;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.kcf.WebApiLog;

public class KResponse {
    private int statusCode = 200;
    private final StringBuilder body = new StringBuilder();

    public void success(Object data) {
        success(data, "0");
    }

    public void success(Object data, String errorCode) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("data", data);
        map.put("errorCode", errorCode);
        map.put("status", true);
        replace(SerializationUtils.toJsonString(map));
    }

    public void fail(String message) {
        fail(message, "1");
    }

    public void fail(String message, String errorCode) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("data", null);
        map.put("errorCode", errorCode);
        map.put("message", message);
        map.put("status", false);
        replace(SerializationUtils.toJsonString(map));
    }

    public void append(String text) {
        body.append(text);
        WebApiLog.respContentWriteLog(body.toString());
    }

    public void end() {
    }

    private void replace(String text) {
        body.setLength(0);
        append(text);
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body.toString();
    }
}
