/*
 * Save settings on whether a save should be followed by submit and audit; both flags default to
 * false.
 */
package kd.bos.openapi.api.params;

/**
 * 接口的保存设置
 */
public class SaveParam {
    private boolean autoSubmit;
    private boolean autoAudit;

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public boolean isAutoAudit() {
        return autoAudit;
    }

    public void setAutoAudit(boolean autoAudit) {
        this.autoAudit = autoAudit;
    }
}
