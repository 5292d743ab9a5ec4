/*
 * Contract for query services: a query parameter goes in, and rows with a total count come back
 * wrapped in ApiServiceData.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;

public interface QueryApiService {
    ApiServiceData<ApiQueryResult> invoke(ApiQueyParam param);
}
