// Stand-in for the platform's operation log service: writes the record to the log.
package kd.bos.service;

import java.util.logging.Logger;

import kd.bos.log.api.AppLogInfo;

public class ILogService {
    private static final Logger LOG = Logger.getLogger(ILogService.class.getName());

    public void addLog(AppLogInfo logInfo) {
        LOG.info("operation log: " + logInfo);
    }
}
