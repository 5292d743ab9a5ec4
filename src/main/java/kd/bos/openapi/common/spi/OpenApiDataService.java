/*
 * Declares what the OpenApi layer asks of the platform: system parameters with defaults, a client
 * IP check, and sinks for operation logs and per-API call statistics.
 */
package kd.bos.openapi.common.spi;

import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;

/**
 * 平台提供的OpenApi数据服务：系统参数、客户端IP检查、日志与统计
 */
public interface OpenApiDataService {
    String getSysParameter(String key, String defaultValue);

    String getSysParameter(String key, String mcKey, String defaultValue);

    void checkClientIP();

    void writeApiOperationLog(String url, OpenApiLogModel logModel);

    void writeApiStatData(Long apiId, OpenApiStatModel statModel);
}
