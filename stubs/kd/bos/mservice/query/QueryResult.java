// Stand-in for the query service's result: row count and the id of the cached rows.
package kd.bos.mservice.query;

public class QueryResult {
    private final int rows;
    private final String cacheId;

    public QueryResult(int rows, String cacheId) {
        this.rows = rows;
        this.cacheId = cacheId;
    }

    public int getRows() {
        return rows;
    }

    public String getCacheId() {
        return cacheId;
    }

    public boolean getSuccess() {
        return true;
    }
}
