/*
 * A mutable bean for a detail query result: a count, the header names, and rows whose element type
 * is left open.
 */
package kd.bos.web.api;

import java.util.List;

/**
 * 明细查询结果：总数、表头与行
 */
public class QueryFormatApiResult {
    private int count;
    private List<String> header;
    private List<?> rows;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public List<String> getHeader() {
        return header;
    }

    public void setHeader(List<String> header) {
        this.header = header;
    }

    public List<?> getRows() {
        return rows;
    }

    public void setRows(List<?> rows) {
        this.rows = rows;
    }
}
