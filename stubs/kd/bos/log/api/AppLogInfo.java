// Stand-in for the platform's operation log record.
package kd.bos.log.api;

import java.util.Date;

public class AppLogInfo {
    private long userID;
    private String bizAppID;
    private Date opTime;
    private String clientType;
    private String clientIP;
    private String opName;
    private String opDescription;

    public void setUserID(long userID) {
        this.userID = userID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    @Override
    public String toString() {
        return "user=" + userID + " app=" + bizAppID + " time=" + opTime + " client=" + clientType + "@" + clientIP
                + " op=" + opName + " desc=" + opDescription;
    }
}
