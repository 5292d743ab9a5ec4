/*
 * Drives v2 APIs end to end through POST /kapi/v2/<api>. It checks query mapping and paging
 * limits, saving by candidate keys, refusals for missing operations and bad values, the
 * repeat-save lock, and submit and unaudit status changes. Some tests seed data through v1 routes
 * and read the results back through demo_bill_query. The last test calls an ApiStatusConvert
 * subclass directly: it registers a recording service by name, then checks that validation refuses
 * a form without the operation and that invoke passes on the form id and operation number.
 */
package kd.bos.openapi.action.api.operation;

import static kd.bos.web.HostClient.call;
import static kd.bos.web.HostClient.withProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.openapi.api.BaseFilterApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.upper.ApiPlugin;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.web.DispatchServiceHelper;

/** The v2 operations through the host's /kapi/v2 route. */
class V2OperationsTest {

    /**
     * Extra arguments are header name/value pairs. The result is the whole envelope: payload under
     * response.data, and errors under message, errorCode, statusCode or _http.
     */
    private static JSONObject v2(String api, String body, String... headers) throws Exception {
        return call("POST", "/kapi/v2/" + api, body, headers);
    }

    private static JSONArray rows(String filter) throws Exception {
        // Reads through the query API with a page size of 10, so a filter must match at most ten
        // bills for all of them to appear.
        return v2("demo_bill_query", "{\"pageSize\":10,\"data\":" + filter + "}").getJSONObject("response").getJSONObject("data").getJSONArray("rows");
    }

    @Test
    void queryMapsRowsToTheDeclaredNamesAndTypes() throws Exception {
        // With page size 1 and two matching bills, totalCount reports 2 while rows holds only the
        // first, renamed to the declared response names with its entries nested under lines.
        JSONObject data = v2("demo_bill_query", "{\"pageSize\":1,\"data\":{\"billno\":[\"DB-001\",\"DB-002\"]}}").getJSONObject("response").getJSONObject("data");
        assertEquals(2, data.getIntValue("totalCount"));
        assertEquals(JSON.parseObject("{\"number\":\"DB-001\",\"title\":\"Office chairs\",\"total\":1200.00,\"date\":\"2026-01-05 00:00:00\",\"status\":\"C\","
                + "\"lines\":[{\"item\":\"CHAIR-A\",\"count\":10},{\"item\":\"CHAIR-B\",\"count\":5}]}"), data.getJSONArray("rows").getJSONObject(0));
        // The X-OpenApi-QueryId header adds each row's id. Page 2 of size 1 returns the second
        // bill, whose id is 2.
        JSONObject withId = v2("demo_bill_query", "{\"pageNo\":2,\"pageSize\":1,\"data\":{\"billno\":[\"DB-001\",\"DB-002\"]}}", "X-OpenApi-QueryId", "true")
                .getJSONObject("response").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals(2, withId.getIntValue("id"));
        // demo_bill_query_raw returns stored property names without renaming, and its date has no
        // time part.
        JSONObject raw = v2("demo_bill_query_raw", "{\"pageSize\":1}").getJSONObject("response").getJSONObject("data").getJSONArray("rows").getJSONObject(0);
        assertEquals("DB-001", raw.getString("billno"));
        assertEquals("2026-01-05", raw.getString("billdate"));
    }

    @Test
    void queryRefusesBadPaging() throws Exception {
        assertEquals("页大小pageSize不能为空。", v2("demo_bill_query", "{}").getString("message"));
        // A non-numeric pageNo and a zero pageNo get the same range message.
        assertEquals("页码pageNo的取值范围是[1, 2147483647]的正整数。", v2("demo_bill_query", "{\"pageNo\":\"x\",\"pageSize\":1}").getString("message"));
        assertEquals("页码pageNo的取值范围是[1, 2147483647]的正整数。", v2("demo_bill_query", "{\"pageNo\":0,\"pageSize\":1}").getString("message"));
        assertEquals("页大小pageSize的取值范围是[1, 10000]的正整数。", v2("demo_bill_query", "{\"pageSize\":10001}").getString("message"));
        // Page 214749 ends at 214749 × 10000 = 2,147,490,000, past Integer.MAX_VALUE. Its start at
        // 2,147,480,000 is within range, so this is the first size-10000 page to trip the check.
        assertEquals("分页参数[10000, 214749]的数据偏移量超过最大值 2147483647。", v2("demo_bill_query", "{\"pageNo\":214749,\"pageSize\":10000}").getString("message"));
        // withProperty sets the maximum page size only while the lambda runs. With a cap of 2,
        // pageSize 3 gets a 400.
        withProperty("api_query_maxpagesize", "2", () -> assertEquals(400, v2("demo_bill_query", "{\"pageSize\":3}").getIntValue("statusCode")));
        withProperty("api_query_maxpagesize", "0", () -> assertEquals("参数面板设置最大页大小非法，必须是大于0的正整数。", v2("demo_bill_query", "{\"pageSize\":3}").getString("message")));
    }

    @Test
    void saveStoresByCandidateKeysAndQueryReadsItBack() throws Exception {
        // The first save sends one object with total as text. The second sends an array with the
        // same number, so it updates bill V-1 rather than adding one.
        assertTrue(v2("demo_bill_save", "{\"data\":{\"number\":\"V-1\",\"title\":\"v2\",\"total\":\"12.5\",\"date\":\"2026-03-01\",\"lines\":[{\"item\":\"A\",\"count\":2}]}}").getBooleanValue("status"));
        JSONObject again = v2("demo_bill_save", "{\"data\":[{\"number\":\"V-1\",\"title\":\"v2b\",\"lines\":[{\"item\":\"A\",\"count\":7},{\"item\":\"B\",\"count\":1}]}]}");
        assertEquals(1, again.getJSONObject("response").getJSONObject("data").getIntValue("successCount"));
        // The read-back shows a merge: title comes from the second save, total from the first,
        // line A is updated to 7 and line B is added.
        JSONObject bill = rows("{\"billno\":\"V-1\"}").getJSONObject(0);
        assertEquals("v2b", bill.getString("title"));
        assertEquals(12.5, bill.getDoubleValue("total"));
        assertEquals("B", bill.getString("status"));
        assertEquals("[{\"item\":\"A\",\"count\":7},{\"item\":\"B\",\"count\":1}]", bill.getString("lines"));
    }

    @Test
    void saveRefusesFormsEntriesAndValuesItCannotTake() throws Exception {
        assertEquals("closed_bill 业务对象未配置保存操作。", v2("closed_bill_save", "{\"data\":{\"number\":\"V-5\"}}").getString("message"));
        assertEquals("demo_bill 分录数量超过3(最大限制条数)。", v2("demo_bill_save", "{\"data\":{\"number\":\"V-4\",\"lines\":[{},{},{},{}]}}").getString("message"));
        // Two bills, each with one bad value. The call returns 400, the top message is the first
        // bill's error, and result lists both, the second with an entry error keyed by material A.
        JSONObject failed = v2("demo_bill_save", "{\"data\":[{\"number\":\"V-2\",\"total\":\"abc\"},{\"number\":\"V-3\",\"lines\":[{\"item\":\"A\",\"count\":\"zz\"}]}]}");
        assertEquals(400, failed.getIntValue("_http"));
        assertEquals("参数 total 的值 abc 不能转换为 BigDecimal 类型。", failed.getString("message"));
        JSONObject result = failed.getJSONObject("response").getJSONObject("data");
        assertEquals(2, result.getIntValue("failCount"));
        assertEquals("{\"material\":\"A\"}", result.getJSONArray("result").getJSONObject(1).getJSONArray("errors").getJSONObject(0).getString("keys"));
        // Neither bill was stored.
        assertTrue(rows("{\"billno\":[\"V-2\",\"V-3\"]}").isEmpty());
    }

    @Test
    void anIdenticalSaveWhileTheFirstHoldsTheLockGetsTheRepeatAnswer() throws Exception {
        // The lock key is account, ChkRepSave, 5002 and the SHA-256 hex of the exact body. Holding
        // it makes the same body look like a save already in progress.
        String body = "{\"data\":{\"number\":\"V-9\",\"title\":\"locked\"}}";
        DLock first = DLock.create("demo_account_ChkRepSave_5002_" + DigestUtils.sha256Hex(body), "test");
        assertTrue(first.tryLock(0));
        try {
            JSONObject repeated = v2("demo_bill_save", body);
            // The save answers at once with 409 Data_Repeat_Execute instead of waiting.
            assertEquals(409, repeated.getIntValue("_http"));
            assertEquals("Data_Repeat_Execute", repeated.getString("errorCode"));
        } finally {
            first.unlock();
        }
        // Once the lock is released, the same body saves normally.
        assertTrue(v2("demo_bill_save", body).getBooleanValue("status"));
    }

    @Test
    void submitAndUnauditChangeTheStatusOnFormsThatHaveThem() throws Exception {
        assertEquals("closed_bill 业务对象未配置提交操作。", v2("closed_bill_submit", "{\"data\":{\"billno\":\"DB-003\"}}").getString("message"));
        assertEquals("closed_bill 业务对象未配置反审核操作。", v2("closed_bill_unaudit", "{\"data\":{\"billno\":\"DB-003\"}}").getString("message"));
        // Seeds bill U-1 through the v1 save, submit and audit routes as user 1001.
        call("POST", "/kapi/v1/demo_bill/save", "{\"data\":{\"billno\":\"U-1\",\"name\":\"u\"}}", "X-Api-User", "1001");
        call("GET", "/kapi/v1/demo_bill/submit?numbers=U-1", null, "X-Api-User", "1001");
        call("POST", "/kapi/v1/demo_bill/audit", "{\"numbers\":[\"U-1\"]}", "X-Api-User", "1001");
        assertEquals("C", rows("{\"billno\":\"U-1\"}").getJSONObject(0).getString("status"));
        assertTrue(v2("demo_bill_unaudit", "{\"data\":{\"billno\":\"U-1\"}}").getBooleanValue("status"));
        assertEquals("A", rows("{\"billno\":\"U-1\"}").getJSONObject(0).getString("status"));
        // DB-002 fails, so the overall status is false, yet U-1 still moves to B: bills succeed or
        // fail one by one.
        JSONObject submitted = v2("demo_bill_submit", "{\"data\":{\"billno\":[\"U-1\",\"DB-002\"]}}");
        assertFalse(submitted.getBooleanValue("status"));
        assertEquals(1, submitted.getJSONObject("response").getJSONObject("data").getIntValue("failCount"));
        assertEquals("B", rows("{\"billno\":\"U-1\"}").getJSONObject(0).getString("status"));
    }

    /** A single-operation API as a product would write one on ApiStatusConvert. */
    static class SubmitByConvert extends ApiStatusConvert<ApiPlugin> {
        /**
         * The request carries empty maps, an OpenApiData holding only the API id, and a test URL.
         * The id decides which form validator checks.
         */
        SubmitByConvert(long apiId) {
            super(new OpenApiRequest<>(Map.of(), Map.of(), apiData(apiId), "/kapi/v2/test"));
        }

        @Override
        protected String getOpType() {
            return "submit";
        }

        @Override
        protected Class<? extends BaseFilterApiService<BaseFilterParam<ApiPlugin>, BaseFilterResult>> getApiServiceClass() {
            return RecordingService.class;
        }
    }

    /**
     * Echoes the form id and operation number it receives as one successful item.
     */
    public static class RecordingService implements BaseFilterApiService<BaseFilterParam<ApiPlugin>, BaseFilterResult> {
        @Override
        public ApiServiceData<BaseFilterResult> invoke(BaseFilterParam<ApiPlugin> param) {
            BaseFilterResult result = new BaseFilterResult();
            result.getResult().add(new BaseFilterItemData(param.getFormId(), param.getOperationNumber(), true, null));
            return ApiServiceData.of(true, new OpenApiResponse<>(result, null), 0L, null);
        }
    }

    private static OpenApiData apiData(long apiId) {
        OpenApiData data = new OpenApiData();
        data.setApiId(apiId);
        return data;
    }

    @Test
    void statusConvertChecksTheFormsOperationAndDispatchesByServiceName() {
        RequestContext.set(new RequestContext("demo_account", "demo_tenant", 1001, null, "127.0.0.1"));
        // API 5006 belongs to closed_bill, which has no submit operation, so validator throws.
        OpenApiException refused = assertThrows(OpenApiException.class, () -> new SubmitByConvert(5006).validator());
        assertEquals("closed_bill 业务对象未配置 submit 操作。", refused.getMessage());
        DispatchServiceHelper.register("RecordingService", new RecordingService());
        SubmitByConvert convert = new SubmitByConvert(5003);
        convert.validator();
        // A null argument works here; the data is RecordingService's single item.
        Object result = convert.invoke(null).getResponse().getData();
        BaseFilterItemData item = ((BaseFilterResult) result).getResult().get(0);
        assertEquals(List.of("demo_bill", "submit"), List.of(item.getId(), item.getNumber()));
        assertNull(item.getMessage());
    }
}
