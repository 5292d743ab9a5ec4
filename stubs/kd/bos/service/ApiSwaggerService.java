// Stand-in for the platform's swagger service of one app: the app's enabled APIs from the seed records.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApiSwaggerService {
    private final String appNumber;

    public ApiSwaggerService(String appNumber) {
        this.appNumber = appNumber;
    }

    public String getSwaggerApiInfo() {
        Map<String, Object> paths = new LinkedHashMap<>();
        for (DynamicObject api : BusinessDataServiceHelper.load("open_apiservice_new", "", new QFilter[] {
            new QFilter("appid.number", "=", appNumber), new QFilter("enable", "=", Boolean.TRUE)})) {
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("operationId", api.getString("number"));
            operation.put("summary", api.getString("name"));
            paths.put(api.getString("urlformat"), Map.of(api.getInt("httpmethod") == 0 ? "get" : "post", operation));
        }
        Map<String, Object> doc = new LinkedHashMap<>();
        doc.put("swagger", "2.0");
        doc.put("info", Map.of("title", appNumber, "version", "1.0"));
        doc.put("paths", paths);
        return SerializationUtils.toJsonString(doc);
    }
}
