// Stand-in for the platform's OpenApiDataService: system parameters from system properties, the client IP
// whitelist "api_ip_whitelist" (comma list; empty allows all), and log and statistics records written to the log.
package kd.bos.service;

import java.util.Arrays;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataService;

public class OpenApiDataServiceImpl implements OpenApiDataService {
    private static final Logger LOG = Logger.getLogger(OpenApiDataServiceImpl.class.getName());

    @Override
    public String getSysParameter(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    @Override
    public String getSysParameter(String key, String mcKey, String defaultValue) {
        return System.getProperty(key, System.getProperty(mcKey, defaultValue));
    }

    @Override
    public void checkClientIP() {
        String whitelist = System.getProperty("api_ip_whitelist", "");
        String ip = RequestContext.get().getLoginIP();
        if (!whitelist.isBlank() && !Arrays.asList(whitelist.split("\\s*,\\s*")).contains(ip)) {
            throw new KDException(new ErrorCode("ClientIPForbidden", "client IP " + ip + " is not allowed"));
        }
    }

    @Override
    public void writeApiOperationLog(String url, OpenApiLogModel logModel) {
        LOG.info("api log " + url + ": " + logModel);
    }

    @Override
    public void writeApiStatData(Long apiId, OpenApiStatModel statModel) {
        LOG.info("api stat " + apiId + ": " + statModel);
    }
}
