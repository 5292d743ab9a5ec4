/*
 * Save result listing one item per bill with success and failure counts. The counts are set
 * separately and are not computed from the items.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存接口结果
 */
public class ApiSaveResult {
    private final List<ApiSaveItemData> result = new ArrayList<>();
    /**
     * Stored values only; keeping them consistent with result is up to the caller.
     */
    private int successCount;
    private int failCount;

    public List<ApiSaveItemData> getResult() {
        return result;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public void setFailCount(int failCount) {
        this.failCount = failCount;
    }

    /**
     * 第一条错误信息，没有错误时为null
     */
    public String fetchFirstErrorMessage() {
        for (ApiSaveItemData item : result) {
            for (ApiSaveRowErrorData error : item.getErrors()) {
                // Items are scanned in order, and error entries without messages are skipped; the
                // first message of the first non-empty entry is returned.
                if (!error.getRowMsg().isEmpty()) {
                    return error.getRowMsg().get(0);
                }
            }
        }
        return null;
    }
}
