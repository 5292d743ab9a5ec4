// Stand-in for the platform's operation service behind the v1 APIs, over the sample form in DemoBillStore.
// Every answer is the JSON of an operation result: success, errorCode, message, data.
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;

public class OperationWebApi {

    static String result(boolean success, String message, Object data) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", success);
        map.put("errorCode", success ? "0" : "1");
        map.put("message", message);
        map.put("data", data);
        return SerializationUtils.toJsonString(map);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parse(String data) {
        return data == null ? new LinkedHashMap<>() : SerializationUtils.fromJsonString(data, Map.class);
    }

    public String save(String formId, String data) {
        return saveAll(formId, data, false);
    }

    public String draft(String formId, String data) {
        return saveAll(formId, data, true);
    }

    public String batchSave(String formId, String data) {
        return saveAll(formId, data, false);
    }

    @SuppressWarnings("unchecked")
    private String saveAll(String formId, String data, boolean draft) {
        DemoBillStore.checkForm(formId);
        Object bills = parse(data).get("data");
        if (bills == null) {
            return result(false, "no data to save", null);
        }
        List<Object> results = new ArrayList<>();
        boolean success = true;
        for (Object bill : bills instanceof List ? (List<Object>) bills : List.of(bills)) {
            Map<String, Object> item = new LinkedHashMap<>();
            try {
                item.put("id", DemoBillStore.save((Map<String, Object>) bill, null, null, draft));
                item.put("number", ((Map<String, Object>) bill).get("billno"));
            } catch (KDException e) {
                success = false;
                item.put("message", e.getMessage());
            }
            results.add(item);
        }
        return result(success, success ? null : "some bills were not saved", bills instanceof List ? results : results.get(0));
    }

    public String loadSingle(String formId, String data) {
        DemoBillStore.checkForm(formId);
        Map<String, Object> bill = single(parse(data));
        return bill == null ? result(false, "bill not found", null) : result(true, null, DemoBillStore.load(bill.get("id")));
    }

    private static Map<String, Object> single(Map<String, Object> req) {
        List<Map<String, Object>> found = DemoBillStore.find(req.get("id") == null ? List.of() : List.of(req.get("id")),
                req.get("number") == null ? List.of() : List.of(req.get("number")), req.get("org"));
        return found.isEmpty() ? null : found.get(0);
    }

    public String delete(String formId, String data) {
        return executeOperationForWeb(formId, "delete", data);
    }

    public String audit(String formId, String data) {
        return executeOperationForWeb(formId, "audit", data);
    }

    public String submit(String formId, String data) {
        return executeOperationForWeb(formId, "submit", data);
    }

    @SuppressWarnings("unchecked")
    public String executeOperationForWeb(String formId, String op, String data) {
        DemoBillStore.checkForm(formId);
        Map<String, Object> req = parse(data);
        if ("getAttachements".equals(op)) {
            Map<String, Object> bill = single(req);
            return bill == null ? result(false, "bill not found", null)
                    : result(true, null, Map.of("id", bill.get("id"), "number", bill.get("billno"), "attachments", List.of()));
        }
        List<Map<String, Object>> bills = DemoBillStore.find((List<Object>) req.getOrDefault("ids", List.of()),
                (List<Object>) req.getOrDefault("numbers", List.of()), req.get("org"));
        if (bills.isEmpty()) {
            return result(false, "no bill matches the given numbers or ids", null);
        }
        List<Object> results = new ArrayList<>();
        int failed = 0;
        for (Map<String, Object> bill : bills) {
            String error = DemoBillStore.operate(op, bill);
            failed += error == null ? 0 : 1;
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("number", bill.get("billno"));
            item.put("success", error == null);
            item.put("message", error);
            results.add(item);
        }
        return result(failed == 0, failed == 0 ? null : failed + " of " + bills.size() + " failed",
                Map.of("successCount", bills.size() - failed, "failCount", failed, "results", results));
    }

    @SuppressWarnings("unchecked")
    public String appendEntryRows(String formId, String data) {
        DemoBillStore.checkForm(formId);
        Map<String, Object> req = parse(data);
        Map<String, Object> bill = single(req);
        if (bill == null) {
            return result(false, "bill not found", null);
        }
        List<Long> entryIds = new ArrayList<>();
        for (Map<String, Object> row : (List<Map<String, Object>>) req.getOrDefault(DemoBillStore.ENTRY, List.of())) {
            row.remove("id");
            entryIds.add(DemoBillStore.saveEntry(bill.get("id"), row, null));
        }
        return result(true, null, Map.of("id", bill.get("id"), "entryids", entryIds));
    }

    @SuppressWarnings("unchecked")
    public String deleteEntryRows(String formId, String data) {
        DemoBillStore.checkForm(formId);
        Map<String, Object> req = parse(data);
        Map<String, Object> bill = single(req);
        if (bill == null) {
            return result(false, "bill not found", null);
        }
        long deleted = 0;
        for (Object entryId : (List<Object>) req.getOrDefault("entryids", List.of())) {
            deleted += DemoBillStore.update("delete from demo_bill_entry where id = ? and fid = ?", entryId, bill.get("id"));
        }
        return result(true, null, Map.of("id", bill.get("id"), "deleted", deleted));
    }

    public String queryOT(String entityId, String select, String filter, String orderby, int pageNo, int pageSize,
            boolean isDesensitize) {
        DemoBillStore.checkForm(entityId);
        String sql = QueryService.sql(select, "demo_bill", filter, orderby)
                + (pageSize > 0 ? " limit " + pageSize + " offset " + (long) (pageNo - 1) * pageSize : "");
        return result(true, null, DemoBillStore.query(sql, List.of()));
    }

    /** Answers a custom API with the context it received; a "status" in the data becomes the HTTP status. */
    @SuppressWarnings("unchecked")
    public String callCustomService(String appId, String serviceName, String data) {
        Map<String, Object> ctx = parse(data);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("service", serviceName);
        answer.put("app", appId);
        answer.put("context", ctx);
        Object requested = ctx.get("data") instanceof Map ? ((Map<String, Object>) ctx.get("data")).get("status") : null;
        if (requested != null) {
            answer.put("httpStatus", requested);
        }
        return SerializationUtils.toJsonString(answer);
    }

    /** Runs the AI command "count" over the sample form; other commands are unknown. */
    @SuppressWarnings("unchecked")
    public String executeAICommand(String json) {
        Map<String, Object> req = parse(json);
        if (!"count".equals(req.get("command"))) {
            return result(false, "unknown command " + req.get("command"), null);
        }
        List<Map<String, Object>> rows = DemoBillStore.query("select count(*) c from demo_bill", List.of());
        return result(true, null, rows.get(0).get("c"));
    }
}
