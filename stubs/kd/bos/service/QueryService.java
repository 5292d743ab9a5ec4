// Stand-in for the platform's query service: runs the query over the sample form, keeps the rows under a cache id
// and hands them out in segments. Select, filter and order texts stay as the callers give them.
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mservice.query.QueryResult;

public class QueryService {
    private static final String DETAIL_FROM = "demo_bill left join demo_bill_entry entryentity on entryentity.fid = demo_bill.id";
    private static final Map<String, List<Map<String, Object>>> CACHE = new LinkedHashMap<String, List<Map<String, Object>>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<Map<String, Object>>> eldest) {
            return size() > 100;
        }
    };

    static String sql(String select, String from, String filter, String orderby) {
        return "select " + select + " from " + from + (filter == null || filter.isBlank() ? "" : " where " + filter)
                + (orderby == null || orderby.isBlank() ? "" : " order by " + orderby);
    }

    public QueryResult startWebApiQuery(String entityId, String select, String filter, String orderby, Integer pageSize) {
        return cache(entityId, sql(select, "demo_bill", filter, orderby), List.of());
    }

    public QueryResult startWebApiQueryByParams(String entityId, String select, String filter, String orderby,
            Integer pageSize, List<Object> params, boolean expressNullFlag) {
        return cache(entityId, sql(select, "demo_bill", filter, orderby), expressNullFlag || filter.isBlank() ? List.of() : params);
    }

    private static QueryResult cache(String entityId, String sql, List<Object> params) {
        DemoBillStore.checkForm(entityId);
        List<Map<String, Object>> rows = DemoBillStore.query(sql, params);
        String cacheId = UUID.randomUUID().toString();
        synchronized (CACHE) {
            CACHE.put(cacheId, rows);
        }
        return new QueryResult(rows.size(), cacheId);
    }

    private static List<Map<String, Object>> cached(String cacheId) {
        synchronized (CACHE) {
            List<Map<String, Object>> rows = CACHE.get(cacheId);
            if (rows == null) {
                throw new KDException(new ErrorCode("QueryError", "kv cache not exists for id " + cacheId));
            }
            return rows;
        }
    }

    /** The column names, each as JSON text. */
    public String[] getFieldNames(String entityId, String cacheId) {
        List<Map<String, Object>> rows = cached(cacheId);
        return rows.isEmpty() ? new String[0]
                : rows.get(0).keySet().stream().map(SerializationUtils::toJsonString).toArray(String[]::new);
    }

    public String getQuerySegment(String entityId, String cacheId, Integer from, Integer to) {
        List<Object> segment = new ArrayList<>();
        for (Map<String, Object> row : segment(cacheId, from, to)) {
            segment.add(row.values());
        }
        return SerializationUtils.toJsonString(segment);
    }

    public String getQuerySegmentJson(String entityId, String cacheId, Integer from, Integer to) {
        return SerializationUtils.toJsonString(segment(cacheId, from, to));
    }

    private static List<Map<String, Object>> segment(String cacheId, int from, int to) {
        List<Map<String, Object>> rows = cached(cacheId);
        return rows.subList(Math.min(from, rows.size()), Math.min(to, rows.size()));
    }

    public void release(String cacheId) {
        synchronized (CACHE) {
            CACHE.remove(cacheId);
        }
    }

    public List<Object> startWebApiDetailQuery(String entityId, String select, String filter, String orderby) {
        DemoBillStore.checkForm(entityId);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> row : DemoBillStore.query(sql(select, DETAIL_FROM, filter, orderby), List.of())) {
            rows.add(new ArrayList<>(row.values()));
        }
        return rows;
    }

    public String[] getFieldNamesOnDetailQuery(String entityId, String select) {
        return select.trim().split("\\s*,\\s*");
    }
}
