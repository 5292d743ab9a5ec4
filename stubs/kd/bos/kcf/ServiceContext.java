// Stand-in for the platform's web service context: request, response, route variables and the called API.
package kd.bos.kcf;

import java.util.Map;

import kd.bos.kcf.message.KRequest;
import kd.bos.kcf.message.KResponse;
import kd.bos.openapi.common.model.OpenApiData;

public class ServiceContext {
    private final KRequest request;
    private final KResponse response;
    private final Map<String, Object> envVars;
    private final OpenApiData openApiData;

    public ServiceContext(KRequest request, KResponse response, Map<String, Object> envVars, OpenApiData openApiData) {
        this.request = request;
        this.response = response;
        this.envVars = envVars;
        this.openApiData = openApiData;
    }

    public KRequest getRequest() {
        return request;
    }

    public KResponse getResponse() {
        return response;
    }

    public Object getEnvVar(String name) {
        return envVars.get(name);
    }

    public OpenApiData getOpenApiData() {
        return openApiData;
    }
}
