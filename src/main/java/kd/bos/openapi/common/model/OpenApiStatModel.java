/*
 * Records one API call for statistics: which API it was, whether it succeeded, and its duration in
 * milliseconds. Only the success flag has a getter; the other fields appear only through toString.
 */
package kd.bos.openapi.common.model;

/**
 * API调用统计
 */
public class OpenApiStatModel {
    private final Long apiId;
    private final String apiNumber;
    private final boolean status;
    private final int timeCost;

    public OpenApiStatModel(Long apiId, String apiNumber, boolean status, int timeCost) {
        this.apiId = apiId;
        this.apiNumber = apiNumber;
        this.status = status;
        this.timeCost = timeCost;
    }

    public boolean isStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "api=" + apiId + " " + apiNumber + " status=" + status + " cost=" + timeCost + "ms";
    }
}
