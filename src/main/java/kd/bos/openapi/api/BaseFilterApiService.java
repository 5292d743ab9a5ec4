/*
 * Contract for services that run one operation on bills chosen by a filter: they take parameter P
 * and return result R wrapped in ApiServiceData.
 */
package kd.bos.openapi.api;

import kd.bos.openapi.api.result.ApiServiceData;

/**
 * 按过滤条件处理单据的接口服务
 */
public interface BaseFilterApiService<P, R> {
    ApiServiceData<R> invoke(P param);
}
