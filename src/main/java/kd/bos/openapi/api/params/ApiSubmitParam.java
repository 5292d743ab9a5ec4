/*
 * Parameters for a filter-based submit call; it adds nothing to BaseFilterParam and fixes the
 * plugin type to ApiPlugin.
 */
package kd.bos.openapi.api.params;

import java.util.Map;

import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;

public class ApiSubmitParam extends BaseFilterParam<ApiPlugin> {
    public ApiSubmitParam(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }
}
