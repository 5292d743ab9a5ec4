// Stand-in for the platform's per-thread API log: request text, response text and the service's result.
package kd.bos.kcf;

import java.util.Map;

public class WebApiLog {
    private static final ThreadLocal<ApiLogInfo> CURRENT = ThreadLocal.withInitial(ApiLogInfo::new);

    public static void reqContentWriteLog(String text) {
        CURRENT.get().reqtext = "Request " + text;
    }

    public static void respContentWriteLog(String text) {
        CURRENT.get().resptext = "Response " + text;
    }

    public static ApiLogInfo getApiLogInfo() {
        return CURRENT.get();
    }

    public static void reomveApiLogInfo() {
        CURRENT.remove();
    }

    public static class ApiLogInfo {
        private String reqtext;
        private String resptext;
        private Map<String, Object> result;

        public String getReqtext() {
            return reqtext;
        }

        public String getResptext() {
            return resptext;
        }

        public Map<String, Object> getResult() {
            return result;
        }

        public void setResult(Map<String, Object> result) {
            this.result = result;
        }
    }
}
