// Stand-in for the platform's business database and the sample form demo_bill: in-memory H2 made from
// demo_bill.sql. Query texts that callers pass stay as given; values added here go in as parameters.
package kd.bos.service;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.NoSuchPropertyException;

public class DemoBillStore {
    public static final String FORM_ID = "demo_bill";
    public static final String ENTRY = "entryentity";
    public static final List<String> FIELDS = Arrays.asList("billno", "name", "amount", "billdate", "org");
    public static final List<String> ENTRY_FIELDS = Arrays.asList("material", "qty");
    /** Operation → {status it needs, status it sets}. */
    private static final Map<String, String[]> STATUS_OPS = Map.of("submit", new String[] {"A", "B"},
            "audit", new String[] {"B", "C"}, "unaudit", new String[] {"C", "A"}, "unsubmit", new String[] {"B", "A"});
    private static Connection connection;

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:demo;DB_CLOSE_DELAY=-1");
            try (InputStream in = DemoBillStore.class.getResourceAsStream("/demo_bill.sql");
                    Statement st = connection.createStatement()) {
                st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (java.io.IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    public static void checkForm(String formId) {
        if (!FORM_ID.equals(formId)) {
            throw new KDException(new ErrorCode("FormNotFound", "form not found: " + formId));
        }
    }

    /** Rows as maps keyed by the lower-case column labels, dates as text. */
    public static synchronized List<Map<String, Object>> query(String sql, List<?> params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params.toArray());
            List<Map<String, Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= meta.getColumnCount(); c++) {
                        Object value = rs.getObject(c);
                        row.put(meta.getColumnLabel(c).toLowerCase(), value instanceof java.util.Date ? value.toString() : value);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw error(e);
        }
    }

    public static synchronized long update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return sql.startsWith("insert") && keys.next() ? keys.getLong(1) : count;
            }
        } catch (SQLException e) {
            throw error(e);
        }
    }

    /** Binds the values; a java.util.Date goes in as a timestamp. */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            ps.setObject(i + 1, value instanceof java.util.Date && !(value instanceof java.sql.Date)
                    ? new java.sql.Timestamp(((java.util.Date) value).getTime()) : value);
        }
    }

    private static KDException error(SQLException e) {
        // H2's "column not found" is the ORM's unknown property
        Throwable cause = e.getErrorCode() == 42122 ? new NoSuchPropertyException(e.getMessage()) : e;
        return new KDException(cause, new ErrorCode("QueryError", e.getMessage().replace("%", "%%")));
    }

    /** Bills whose ids or numbers are given, narrowed by org when one is given. */
    public static List<Map<String, Object>> find(Collection<?> ids, Collection<?> numbers, Object org) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object id : ids) {
            found.addAll(query("select * from demo_bill where id = ?", List.of(id)));
        }
        for (Object number : numbers) {
            found.addAll(query("select * from demo_bill where billno = ?", List.of(number)));
        }
        found.removeIf(bill -> org != null && !org.toString().equals(bill.get("org")));
        return found;
    }

    public static List<Map<String, Object>> entries(Object billId) {
        return query("select id, seq, material, qty from demo_bill_entry where fid = ? order by seq", List.of(billId));
    }

    /** A bill with its entry rows, or null. */
    public static Map<String, Object> load(Object billId) {
        List<Map<String, Object>> bills = query("select * from demo_bill where id = ?", List.of(billId));
        if (bills.isEmpty()) {
            return null;
        }
        bills.get(0).put(ENTRY, entries(billId));
        return bills.get(0);
    }

    /**
     * Saves one bill: updates the bill with the given id, or the one matching the candidate keys, else inserts.
     * Entry rows matching the entry keys are updated, others appended. Returns the bill's id.
     */
    @SuppressWarnings("unchecked")
    public static long save(Map<String, Object> bill, List<String> keys, List<String> entryKeys, boolean draft) {
        for (String field : bill.keySet()) {
            if (!FIELDS.contains(field) && !ENTRY.equals(field) && !"id".equals(field)) {
                throw new KDException(new ErrorCode("NoSuchProperty", "demo_bill has no property " + field));
            }
        }
        if (bill.get("billno") == null || (!draft && bill.get("name") == null)) {
            throw new KDException(new ErrorCode("Required", draft ? "billno is required" : "billno and name are required"));
        }
        Object id = bill.get("id");
        if (id == null && keys != null && !keys.isEmpty()) {
            id = match("select id from demo_bill where 1 = 1", keys, bill, new ArrayList<>());
        }
        List<Object> values = new ArrayList<>();
        StringBuilder sets = new StringBuilder();
        for (String field : FIELDS) {
            if (bill.containsKey(field)) {
                sets.append(sets.length() == 0 ? "" : ", ").append(field).append(" = ?");
                values.add(bill.get(field));
            }
        }
        if (id == null || update("update demo_bill set " + sets + " where id = ?", append(values, id)) == 0) {
            if (id != null) {
                values.remove(values.size() - 1);
            }
            id = update("insert into demo_bill set " + sets, values.toArray());
        }
        for (Map<String, Object> row : (List<Map<String, Object>>) bill.getOrDefault(ENTRY, List.of())) {
            saveEntry(id, row, entryKeys);
        }
        return ((Number) id).longValue();
    }

    private static Object[] append(List<Object> values, Object value) {
        values.add(value);
        return values.toArray();
    }

    private static Object match(String sql, List<String> keys, Map<String, Object> row, List<Object> params) {
        StringBuilder where = new StringBuilder(sql);
        for (String key : keys) {
            where.append(" and ").append(key).append(" = ?");
            params.add(row.get(key));
        }
        List<Map<String, Object>> found = query(where.toString(), params);
        return found.isEmpty() ? null : found.get(0).get("id");
    }

    public static long saveEntry(Object billId, Map<String, Object> row, List<String> entryKeys) {
        for (String field : row.keySet()) {
            if (!ENTRY_FIELDS.contains(field) && !"id".equals(field)) {
                throw new KDException(new ErrorCode("NoSuchProperty", "entryentity has no property " + field));
            }
        }
        Object entryId = row.get("id");
        if (entryId == null && entryKeys != null && !entryKeys.isEmpty()) {
            entryId = match("select id from demo_bill_entry where fid = ?", entryKeys, row, new ArrayList<>(List.of(billId)));
        }
        if (entryId != null && update("update demo_bill_entry set material = coalesce(?, material), qty = coalesce(?, qty)"
                + " where id = ? and fid = ?", row.get("material"), row.get("qty"), entryId, billId) > 0) {
            return ((Number) entryId).longValue();
        }
        return update("insert into demo_bill_entry (fid, seq, material, qty) select ?, coalesce(max(seq), 0) + 1, ?, ?"
                + " from demo_bill_entry where fid = ?", billId, row.get("material"), row.get("qty"), billId);
    }

    /** Runs a status operation on a bill; the error text, or null when done. */
    public static String operate(String op, Map<String, Object> bill) {
        Object id = bill.get("id");
        String status = (String) bill.get("billstatus");
        if ("delete".equals(op)) {
            return "C".equals(status) ? "an audited bill cannot be deleted"
                    : update("delete from demo_bill where id = ?", id) > 0 ? null : "bill not found";
        }
        if ("enable".equals(op) || "disable".equals(op)) {
            update("update demo_bill set enable = ? where id = ?", "enable".equals(op) ? "1" : "0", id);
            return null;
        }
        String[] change = STATUS_OPS.get(op);
        if (change == null) {
            return "operation " + op + " is not defined on demo_bill";
        }
        if (!change[0].equals(status)) {
            return String.format("bill %s has status %s, %s needs %s", bill.get("billno"), status, op, change[0]);
        }
        update("update demo_bill set billstatus = ? where id = ?", change[1], id);
        return null;
    }
}
