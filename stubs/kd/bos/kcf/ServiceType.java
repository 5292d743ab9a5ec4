// Stand-in for the platform's web service type: the host calls execute, or meta for a "meta" query.
package kd.bos.kcf;

public abstract class ServiceType {
    private String appId;

    public abstract void execute(ServiceContext ctx);

    public abstract void meta(ServiceContext ctx);

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
