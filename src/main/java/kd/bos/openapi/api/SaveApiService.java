/*
 * Contract for save services: a save parameter typed to save plugins goes in, and per-bill save
 * results with counts come back wrapped in ApiServiceData.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;

public interface SaveApiService {
    ApiServiceData<ApiSaveResult> invoke(ApiSaveParam<ApiSavePlugin> param);
}
