/*
 * Drives the v1 operation API for demo_bill, /kapi/v1/demo_bill/{operation}, through the host as
 * HTTP clients do. It covers saving and loading bills, bill operations, entry rows and the query
 * variants, plus the checks and logging around each call. Several tests save bills of their own
 * next to the bills numbered DB-, and most query tests filter on billno like 'DB-%'. Refusal texts
 * are compared with the constants below. The cache tests swap the registered QueryService through
 * releasedBy to count released caches.
 */
package kd.bos.web.api;

import static kd.bos.web.HostClient.LOGS;
import static kd.bos.web.HostClient.asUser;
import static kd.bos.web.HostClient.base;
import static kd.bos.web.HostClient.call;
import static kd.bos.web.HostClient.withProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.service.QueryService;
import kd.bos.web.DispatchServiceHelper;

/** The v1 operation API through the host. */
class ApiServiceTypeTest {

    private static final String V1 = "/kapi/v1/demo_bill/";
    /** Messages as ApiServiceType writes them. */
    private static final String NO_DATA = "\u8f93\u5165\u53c2\u6570\u5f02\u5e38\uff0c\u672a\u83b7\u53d6\u5230\u9700\u8981\u5904\u7406\u7684\u6570\u636e\u3002";
    private static final String SELECT_EMPTY = "select\u5b50\u53e5\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u6216\u8005\u542b\u6709*\u901a\u914d\u7b26\u3002";
    private static final String SELECT_NULL = "select\u5b50\u53e5\u4e0d\u80fd\u4e3anull\u3002";
    private static final String SQL_WORD = "\u8fc7\u6ee4\u6761\u4ef6\u4e0d\u5141\u8bb8\u51fa\u73b0sql\u5173\u952e\u5b57\u3002";
    /**
     * BAD_INPUT, MUST, APP_OFF and FORM_OFF are formats whose %s takes the offending value, the
     * missing parameter, the app or the form, filled with String.format in the tests.
     */
    private static final String BAD_INPUT = "\u8f93\u5165\u53c2\u6570 %s \u5f02\u5e38\u00b7";
    private static final String MUST = "\u5fc5\u586b\u53c2\u6570%s\u5fc5\u987b\u586b\u5199\u3002";
    private static final String METHOD = "\u63a5\u53e3\u8c03\u7528\u201c\u8bf7\u6c42\u65b9\u5f0f\u201d\u4e0e\u8bbe\u7f6e\u7684\u4e0d\u5339\u914d\u3002";
    private static final String APP_OFF = "\u8be5\u63a5\u53e3\u8fd0\u884c\u65f6\u5e94\u7528%s\u5df2\u88ab\u7981\u6b62\u8bbf\u95ee\u3002";
    private static final String FORM_OFF = "\u8be5\u4e1a\u52a1\u5bf9\u8c61%s\u6240\u5728\u5e94\u7528\u5df2\u88ab\u7981\u6b62\u8bbf\u95ee\u3002";
    private static final String NO_API = "\u63a5\u53e3\u4e0d\u5b58\u5728\u6216\u8005\u88ab\u7981\u6b62\u8bbf\u95ee\u3002";
    private static final String NO_RIGHT = "\u8be5\u7528\u6237\u6ca1\u6709\u6b64\u63a5\u53e3\u8bbf\u95ee\u6743\u9650\u3002";

    private static String message(JSONObject answer) {
        return answer.getString("message");
    }

    /** The query service, noting the cache ids it releases. */
    public static class ReleaseRecorder extends QueryService {
        /**
         * Cache ids in the order release received them; releasedBy reads only the count.
         */
        final List<String> released = new ArrayList<>();

        @Override
        public void release(String cacheId) {
            // Records before delegating, so the base release still runs.
            released.add(cacheId);
            super.release(cacheId);
        }
    }

    /** How many query caches the query service releases while it answers the call. */
    private static int releasedBy(String path) throws Exception {
        // Starts the host if needed before the service is swapped.
        base();
        ReleaseRecorder recorder = new ReleaseRecorder();
        DispatchServiceHelper.register("QueryService", recorder);
        try {
            asUser("GET", path, null);
        } finally {
            // Runs in finally, so even a failing call leaves a plain QueryService registered for
            // later tests.
            DispatchServiceHelper.register("QueryService", new QueryService());
        }
        return recorder.released.size();
    }

    @Test
    void saveDraftAndBatchSaveStoreBillsThatLoadReadsBack() throws Exception {
        // The save carries entry rows, which load returns under entryentity.
        assertTrue(asUser("POST", V1 + "save", "{\"data\":{\"billno\":\"S-1\",\"name\":\"Desk\",\"entryentity\":[{\"material\":\"D\",\"qty\":2}]}}").getBooleanValue("success"));
        JSONObject loaded = asUser("GET", V1 + "load?number=S-1", null).getJSONObject("data");
        assertEquals("Desk", loaded.getString("name"));
        assertEquals(2, loaded.getJSONArray("entryentity").getJSONObject(0).getIntValue("qty"));
        assertTrue(asUser("POST", V1 + "draft", "{\"data\":{\"billno\":\"S-2\"}}").getBooleanValue("success"));
        // batchsave answers with one data entry for each bill sent.
        assertEquals(2, asUser("POST", V1 + "batchsave", "{\"data\":[{\"billno\":\"S-3\",\"name\":\"a\"},{\"billno\":\"S-4\",\"name\":\"b\"}]}").getJSONArray("data").size());
        // A POST without a body is refused before any save.
        assertEquals(NO_DATA, message(asUser("POST", V1 + "save", null)));
    }

    @Test
    void heldRepeatLockAndIdempotencyKeyRefuseTheSecondRequest() throws Exception {
        String body = "{\"data\":{\"billno\":\"R-1\",\"name\":\"Repeat\"}}";
        // The lock name joins the account, ChkRepSave, the form and operation, and the SHA-256 hex
        // of the exact body; while it is held, a save of that body counts as a repeat.
        DLock holder = DLock.create("demo_account_ChkRepSave_demo_bill.save_" + DigestUtils.sha256Hex(body), "test");
        assertTrue(holder.tryLock(0));
        try {
            // Sent on another thread so the main thread can send a second request while this one
            // is still being handled.
            CompletableFuture<JSONObject> first = CompletableFuture.supplyAsync(() -> {
                try {
                    return asUser("POST", V1 + "save", body, "Idempotency-Key", "k-1");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            // Gives the first request time to reach the host and take the idempotency key k-1.
            Thread.sleep(1500);
            // A different request with the same key, even a load, is refused as a repeat.
            assertTrue(message(asUser("GET", V1 + "load?number=DB-001", null, "Idempotency-Key", "k-1")).startsWith("Data_Repeat_Execute"));
            assertTrue(message(first.get()).startsWith("Data_Repeat_Execute"));
            // holder still owns the name, so a new lock under it cannot be taken.
            assertFalse(DLock.create("demo_account_ChkRepSave_demo_bill.save_" + DigestUtils.sha256Hex(body), "test").tryLock(0));
        } finally {
            holder.unlock();
        }
        // Once the lock is free, the same body and key save normally, so the key was not kept
        // after the refused call.
        assertTrue(asUser("POST", V1 + "save", body, "Idempotency-Key", "k-1").getBooleanValue("success"));
    }

    @Test
    void loadAndGetAttachementsFindTheBillByNumberIdAndOrg() throws Exception {
        // id=1 is the bill numbered DB-001; with org=BRANCH the same number is not found.
        assertEquals("DB-001", asUser("GET", V1 + "load?id=1", null).getJSONObject("data").getString("billno"));
        assertEquals("bill not found", message(asUser("GET", V1 + "load?number=DB-001&org=BRANCH", null)));
        JSONObject attachments = asUser("GET", V1 + "getAttachements?number=DB-002&org=HQ", null).getJSONObject("data");
        assertEquals(2, attachments.getIntValue("id"));
        assertTrue(attachments.getJSONArray("attachments").isEmpty());
    }

    @Test
    void operationsTakeTheQueryStringOnGetAndTheBodyOnPost() throws Exception {
        asUser("POST", V1 + "save", "{\"data\":{\"billno\":\"O-1\",\"name\":\"Op\",\"org\":\"HQ\"}}");
        // On GET every parameter comes from the query string, api.orgtype and the URL-encoded JSON
        // optionvariables included; on POST, numbers is a JSON array in the body.
        assertTrue(asUser("GET", V1 + "submit?numbers=O-1&org=HQ&api.orgtype=number&optionvariables=%7B%22a%22:%22b%22%7D", null).getBooleanValue("success"));
        assertTrue(asUser("POST", V1 + "audit", "{\"numbers\":[\"O-1\"]}").getBooleanValue("success"));
        JSONObject refused = asUser("GET", V1 + "delete?numbers=O-1", null);
        // The refusal comes per bill inside data.results, not as the call's message.
        assertEquals("an audited bill cannot be deleted", refused.getJSONObject("data").getJSONArray("results").getJSONObject(0).getString("message"));
        // After unaudit, enable and disable, delete succeeds and load no longer finds O-1.
        assertTrue(asUser("POST", V1 + "unaudit", "{\"numbers\":[\"O-1\"]}").getBooleanValue("success"));
        assertTrue(asUser("POST", V1 + "enable", "{\"numbers\":[\"O-1\"]}").getBooleanValue("success"));
        assertTrue(asUser("GET", V1 + "disable?numbers=O-1&org=HQ", null).getBooleanValue("success"));
        assertTrue(asUser("GET", V1 + "delete?numbers=O-1", null).getBooleanValue("success"));
        assertEquals("bill not found", message(asUser("GET", V1 + "load?number=O-1", null)));
    }

    @Test
    void appendAndDeleteEntryRows() throws Exception {
        asUser("POST", V1 + "save", "{\"data\":{\"billno\":\"E-1\",\"name\":\"Entries\"}}");
        // appendentryrows answers with the new rows' ids; the first belongs to material A, which
        // deleteentryrows then removes.
        JSONArray ids = asUser("POST", V1 + "appendentryrows", "{\"number\":\"E-1\",\"entryentity\":[{\"material\":\"A\",\"qty\":1},{\"material\":\"B\",\"qty\":2}]}")
                .getJSONObject("data").getJSONArray("entryids");
        assertEquals(1, asUser("POST", V1 + "deleteentryrows", "{\"number\":\"E-1\",\"entryids\":[" + ids.get(0) + "]}").getJSONObject("data").getIntValue("deleted"));
        JSONArray rows = asUser("GET", V1 + "load?number=E-1", null).getJSONObject("data").getJSONArray("entryentity");
        assertEquals(1, rows.size());
        assertEquals("B", rows.getJSONObject(0).getString("material"));
    }

    @Test
    void queryPagesThroughQueryOTAndRefusesWhatTheCodeForbids() throws Exception {
        // This form uses fields and condition, where the next test uses select and filter. Pages
        // count from 1: page 2 of size 1 is the second HQ bill by billno, DB-002.
        JSONArray page = asUser("GET", V1 + "query?fields=billno,name&condition=org%3D'HQ'&orderby=billno&page_size=1&page_no=2", null).getJSONArray("data");
        assertEquals(1, page.size());
        assertEquals("DB-002", page.getJSONObject(0).getString("billno"));
        // An absent select and select=* get the same refusal, while the word null gets its own.
        assertEquals(SELECT_EMPTY, message(asUser("GET", V1 + "query?select=*", null)));
        assertEquals(SELECT_EMPTY, message(asUser("GET", V1 + "query", null)));
        assertEquals(SELECT_NULL, message(asUser("GET", V1 + "query?select=null", null)));
        // A semicolon followed by an SQL keyword in the filter is refused.
        assertEquals(SQL_WORD, message(asUser("GET", V1 + "query?select=billno&filter=1=1;Update%20x", null)));
        // The bad page_size or page_no value itself is put into the message.
        assertEquals(String.format(BAD_INPUT, "abc"), message(asUser("GET", V1 + "query?select=billno&page_size=abc&page_no=1", null)));
        assertEquals(String.format(BAD_INPUT, "0"), message(asUser("GET", V1 + "query?select=billno&page_size=5&page_no=0", null)));
        assertEquals("请确认查询字段是否存在。", message(asUser("GET", V1 + "query?select=billno,nosuch", null)));
    }

    @Test
    void queryThroughQueryServiceGivesHeaderAndRowsPagedAndCapped() throws Exception {
        // count is the total, 3, not the page size; page 2 of size 2 holds only the third bill,
        // DB-003, and the JSON result has no header.
        JSONObject json = asUser("GET", V1 + "query?select=billno&filter=billno%20like%20'DB-%25'&orderby=billno&api.resulttype=json&page_size=2&page_no=2", null).getJSONObject("data");
        assertEquals(3, json.getIntValue("count"));
        assertNull(json.get("header"));
        assertEquals("DB-003", json.getJSONArray("rows").getJSONObject(0).getString("billno"));
        // With query_by_cached the result comes as a header plus positional rows, and the query
        // service releases one cache per call.
        String byCache = V1 + "query?select=billno,org&filter=billno%20like%20'DB-%25'&orderby=billno&query_by_cached=true";
        assertEquals(1, releasedBy(byCache));
        JSONObject cached = asUser("GET", byCache, null).getJSONObject("data");
        assertEquals("[\"billno\",\"org\"]", cached.getJSONArray("header").toJSONString());
        // Row 2 is the third bill by billno, DB-003 in BRANCH.
        assertEquals("[\"DB-003\",\"BRANCH\"]", cached.getJSONArray("rows").getJSONArray(2).toJSONString());
        // With querying by cache on and api_query_maxpagesize at 2, a call without page_size still
        // reports all 3 matches but returns only 2 rows.
        withProperty("api.querybycache", "true", () -> withProperty("api_query_maxpagesize", "2", () -> {
            JSONObject capped = asUser("GET", V1 + "query?select=billno&filter=billno%20like%20'DB-%25'", null).getJSONObject("data");
            assertEquals(3, capped.getIntValue("count"));
            assertEquals(2, capped.getJSONArray("rows").size());
        }));
    }

    @Test
    void detailQueryListsEntryRowsPaged() throws Exception {
        // count is of entry rows, 4, not of bills; page 1 of size 2 holds DB-001's two rows in seq
        // order.
        JSONObject data = asUser("GET", V1 + "query?detailquery=true&select=billno,entryentity.material&filter=billno%20like%20'DB-%25'&orderby=billno,entryentity.seq&page_size=2&page_no=1", null).getJSONObject("data");
        assertEquals(4, data.getIntValue("count"));
        assertEquals("[[\"DB-001\",\"CHAIR-A\"],[\"DB-001\",\"CHAIR-B\"]]", data.getJSONArray("rows").toJSONString());
    }

    @Test
    void kvQueryFillsTypedPlaceholdersListsAndADayRangeFromTheApiSettings() throws Exception {
        // With api.AllowKVQuery on, query fills the API's stored statement from named parameters:
        // numbers as a list, minamount as a number, name as text and billdate as a day.
        withProperty("api.AllowKVQuery", "true", () -> {
            String params = "numbers=DB-001,DB-002,DB-003&minamount=50&name=r";
            // A call without org is refused naming org, and the next call, without name, is
            // refused naming name.
            assertEquals(String.format(MUST, "org"), message(asUser("GET", V1 + "query?" + params + "&billdate=2026-01-05", null)));
            assertTrue(message(asUser("GET", V1 + "query?org=HQ&numbers=DB-001&minamount=50&billdate=2026-01-05", null)).startsWith(String.format(MUST, "name")));
            assertEquals(1, releasedBy(V1 + "query?org=HQ&" + params + "&billdate=2026-01-05"));
            JSONArray rows = asUser("GET", V1 + "query?org=HQ&" + params + "&billdate=2026-01-05", null).getJSONObject("data").getJSONArray("rows");
            // One row matches the given day: DB-001 with its name, amount, date and org.
            assertEquals("[[\"DB-001\",\"Office chairs\",1200.00,\"2026-01-05\",\"HQ\"]]", rows.toJSONString());
            // The next day matches DB-002 and the day after matches nothing, so billdate selects a
            // single day.
            JSONObject json = asUser("GET", V1 + "query?org=HQ&" + params + "&billdate=2026-01-06&api.resulttype=json", null).getJSONObject("data");
            assertEquals("DB-002", json.getJSONArray("rows").getJSONObject(0).getString("billno"));
            assertEquals(0, asUser("GET", V1 + "query?org=HQ&" + params + "&billdate=2026-01-07", null).getJSONObject("data").getIntValue("count"));
            // The quotes in name stay part of the value, so nothing matches.
            assertEquals(0, asUser("GET", V1 + "query?org=HQ&numbers=DB-001&minamount=50&name=%27%20or%20%271%27=%271&billdate=2026-01-05", null).getJSONObject("data").getIntValue("count"));
            // A non-numeric minamount is refused with its value in the message.
            assertTrue(message(asUser("GET", V1 + "query?org=HQ&numbers=DB-001&minamount=lots&name=r&billdate=2026-01-05", null)).contains("lots"));
            // The cache read needs a request context; this one has no third-party app.
            RequestContext.set(new RequestContext("demo_account", "demo_tenant", 1001, null, "127.0.0.1"));
            // The cached statement for the query API still holds the [%name%] placeholder, so
            // values are filled per call rather than stored.
            assertTrue(RedisCacheUtils.get(OpenApiUtils.getApiserviceIdforOp("demo_bill", "query"), "query_ksql").contains("[%name%]"));
        });
    }

    @Test
    void checksBeforeTheOperationRefuseTheCall() throws Exception {
        // Only the message's first line, up to the first carriage return, is compared.
        withProperty("api_ip_whitelist", "10.1.1.1", () -> assertEquals("client IP 127.0.0.1 is not allowed",
                message(asUser("GET", V1 + "load?number=DB-001", null)).split("\r")[0]));
        assertEquals(METHOD, message(asUser("POST", V1 + "load?number=DB-001", null)));
        // app names the runtime app: a closed one is refused, and demo_app passes.
        assertEquals(String.format(APP_OFF, "closed_app"), message(asUser("GET", V1 + "load?number=DB-001&app=closed_app", null)));
        assertTrue(asUser("GET", V1 + "load?number=DB-001&app=demo_app", null).getBooleanValue("success"));
        assertEquals(String.format(FORM_OFF, "closed_bill"), message(asUser("GET", "/kapi/v1/closed_bill/load", null)));
        // A disabled operation and an unknown one get the same refusal.
        assertEquals(NO_API, message(asUser("POST", V1 + "unsubmit", "{}")));
        assertEquals(NO_API, message(asUser("GET", V1 + "nosuchop", null)));
        assertEquals(NO_RIGHT, message(call("GET", V1 + "load?number=DB-001", null, "X-Api-User", "1002")));
        // An unknown user id gets its own message rather than the permission refusal.
        assertEquals("user 9 does not exist", message(call("GET", V1 + "load?number=DB-001", null, "X-Api-User", "9")));
    }

    @Test
    void thirdPartyAppsCallOnlyTheirApisOrGuestApisWhenAnonymousIsOn() throws Exception {
        String audit = "{\"numbers\":[\"none\"]}";
        // 3001 may call audit, so the operation itself answers about the unknown number; 3002 is
        // refused.
        assertEquals("no bill matches the given numbers or ids", message(asUser("POST", V1 + "audit", audit, "X-Api-3rdApp", "3001")));
        assertTrue(message(asUser("POST", V1 + "audit", audit, "X-Api-3rdApp", "3002")).startsWith("该第三方没有此接口访问权限"));
        // the second call answers from the cached application
        assertTrue(message(asUser("POST", V1 + "audit", audit, "X-Api-3rdApp", "3002")).startsWith("该第三方没有此接口访问权限"));
        // The text null as app id counts as no app, so load runs and answers for itself.
        assertEquals("bill not found", message(asUser("GET", V1 + "load?number=none", null, "X-Api-3rdApp", "null")));
        // An unknown app id, 9999, is refused like an app without the API.
        assertTrue(message(asUser("POST", V1 + "audit", audit, "X-Api-3rdApp", "9999")).startsWith("该第三方没有此接口访问权限"));
        // 3002 is refused audit but may save.
        assertTrue(asUser("POST", V1 + "save", "{\"data\":{\"billno\":\"P-1\",\"name\":\"partner\"}}", "X-Api-3rdApp", "3002").getBooleanValue("success"));
        // Under acct_guest_off, 3002 is refused load; with login_api_support_anonymous on under
        // acct_guest_on, the same call succeeds.
        withProperty("host.account", "acct_guest_off", () -> assertTrue(message(asUser("GET", V1 + "load?number=DB-001", null, "X-Api-3rdApp", "3002")).startsWith("该第三方没有此接口访问权限")));
        withProperty("login_api_support_anonymous", "true", () -> withProperty("host.account", "acct_guest_on",
                () -> assertTrue(asUser("GET", V1 + "load?number=DB-001", null, "X-Api-3rdApp", "3002").getBooleanValue("success"))));
    }

    @Test
    void metaAnswersWithoutRunningTheOperation() throws Exception {
        // ?meta answers with metadata under data.m instead of saving.
        assertTrue(asUser("GET", V1 + "save?meta", null).getJSONObject("data").getString("m").startsWith("metadata "));
    }

    @Test
    void apiLogFollowsTheLevelAndErrorsShowTheStackOnlyWhenAsked() throws Exception {
        LOGS.clear();
        // With level none no api log line appears, but the api stat line for API 1004 is still
        // written.
        withProperty("api_log_level", "none", () -> asUser("GET", V1 + "load?number=DB-001", null));
        assertTrue(LOGS.stream().noneMatch(l -> l.startsWith("api log")));
        assertTrue(LOGS.stream().anyMatch(l -> l.startsWith("api stat 1004: api=1004 demo_bill_load status=true")));
        LOGS.clear();
        asUser("GET", V1 + "load?number=DB-001", null);
        // At the default level the log line has the status but neither request nor response.
        assertTrue(LOGS.get(0).contains("status=true") && LOGS.get(0).endsWith("request=null response=null"));
        LOGS.clear();
        withProperty("api_log_level", "detail", () -> asUser("GET", V1 + "load?number=none", null));
        // At detail level a failed call logs its error, the query string and the response.
        assertTrue(LOGS.get(0).contains("status=false") && LOGS.get(0).contains("errMsg=billnotfound request={\"QueryString\":{\"number\":\"none\"}} response={\"Response\":{\"success\":false"));
        String hidden = message(asUser("POST", V1 + "audit", "{}", "X-Api-3rdApp", "9999"));
        // By default the error message hides the stack and points to the administrator;
        // api_openlog_showstack adds frames such as OpenApiUtils.checkACL.
        assertTrue(hidden.contains("For detail info, Please contact administrator"));
        withProperty("api_openlog_showstack", "true", () -> assertTrue(
                message(asUser("POST", V1 + "audit", "{}", "X-Api-3rdApp", "9999")).contains("at kd.bos.web.api.OpenApiUtils.checkACL")));
        // After these calls API 1004, the load API from the stat line, is held in the local cache.
        assertNotNull(OpenApiLocalCache.getOpenApiData("1004"));
    }
}
