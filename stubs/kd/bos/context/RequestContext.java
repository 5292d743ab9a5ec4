// Stand-in for the platform's per-thread request context, set by the host for each request.
package kd.bos.context;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId;
    private String tenantId;
    private long currUserId;
    private String api3rdAppId;
    private String client;
    private String loginIP;
    private String traceId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext(String accountId, String tenantId, long currUserId, String api3rdAppId, String loginIP) {
        this.accountId = accountId;
        this.tenantId = tenantId;
        this.currUserId = currUserId;
        this.api3rdAppId = api3rdAppId;
        this.client = "openapi";
        this.loginIP = loginIP;
        this.traceId = Long.toHexString(System.nanoTime());
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getApi3rdAppId() {
        return api3rdAppId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getTraceId() {
        return traceId;
    }
}
