/*
 * Filter-based unaudit service, taking ApiUnAuditParam and returning per-bill results in
 * BaseFilterResult.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.params.ApiUnAuditParam;
import kd.bos.openapi.api.result.BaseFilterResult;

public interface UnAuditApiService extends BaseFilterApiService<ApiUnAuditParam, BaseFilterResult> {
}
