/*
 * Query result holding a page of rows plus a total count, which can differ from rows.size(). Both
 * values are plain setters, and nothing here derives one from the other.
 */
package kd.bos.openapi.api.result;

import java.util.List;
import java.util.Map;

/**
 * 查询接口结果
 */
public class ApiQueryResult {
    private long totalCount;
    private List<Map<String, Object>> rows;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }

    public void setRows(List<Map<String, Object>> rows) {
        this.rows = rows;
    }
}
