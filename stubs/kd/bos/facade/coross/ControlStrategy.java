// Stand-in for the platform's cross-border control strategy: who sends which field where.
package kd.bos.facade.coross;

public class ControlStrategy {
    private boolean custom;
    private String appId;
    private String dataId;
    private String fieldName;
    private String dataClassCode;
    private String pipelineType;
    private String sourcePoint;
    private String targetPoint;

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setDataClassCode(String dataClassCode) {
        this.dataClassCode = dataClassCode;
    }

    public String getDataClassCode() {
        return dataClassCode;
    }

    public void setPipelineType(String pipelineType) {
        this.pipelineType = pipelineType;
    }

    public void setSourcePoint(String sourcePoint) {
        this.sourcePoint = sourcePoint;
    }

    public String getSourcePoint() {
        return sourcePoint;
    }

    public void setTargetPoint(String targetPoint) {
        this.targetPoint = targetPoint;
    }

    public String getTargetPoint() {
        return targetPoint;
    }
}
