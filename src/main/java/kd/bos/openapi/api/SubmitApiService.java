/*
 * Filter-based submit service, taking ApiSubmitParam and returning per-bill results in
 * BaseFilterResult.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.result.BaseFilterResult;

public interface SubmitApiService extends BaseFilterApiService<ApiSubmitParam, BaseFilterResult> {
}
