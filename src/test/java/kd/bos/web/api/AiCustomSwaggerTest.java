/*
 * Exercises three host routes over real HTTP through HostClient: the AI command endpoint at
 * /kapi/ai, custom app APIs under /kapi/app/{app}/, and the swagger document. Refusals are read
 * from the JSON message field. Operation-log lines are looked up in the shared LOGS list, which
 * the tests clear first because every call in the run writes to that one list. System properties
 * switched with withProperty are restored when each block ends.
 */
package kd.bos.web.api;

import static kd.bos.web.HostClient.LOGS;
import static kd.bos.web.HostClient.asUser;
import static kd.bos.web.HostClient.call;
import static kd.bos.web.HostClient.withProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

/** The AI command API, the custom API and the swagger action through the host. */
class AiCustomSwaggerTest {

    /**
     * Posts as user 1001 and returns only the message field, where refusals carry their text.
     */
    private static String ai(String body, String... headers) throws Exception {
        return asUser("POST", "/kapi/ai", body, headers).getString("message");
    }

    @Test
    void aiCommandRunsAndWritesTheOperationLogWhenSwitchedOn() throws Exception {
        LOGS.clear();
        JSONObject count = asUser("POST", "/kapi/ai", "{\"command\":\"count\",\"appid\":\"demo_app\"}");
        assertTrue(count.getBooleanValue("status"));
        // data holds the command's result; the test expects a count of at least 3 for demo_app.
        assertTrue(count.getIntValue("data") >= 3);
        // The operation log line starts with the user and the app, and ends with the operation and
        // the description AI.
        assertTrue(LOGS.stream().anyMatch(l -> l.startsWith("operation log: user=1001 app=app1") && l.endsWith("op=count desc=AI")));
        // An unknown command is refused with its name in the message.
        assertEquals("unknown command sum", ai("{\"command\":\"sum\",\"appid\":\"demo_app\"}"));
        LOGS.clear();
        // Both properties are set, the inner one last, and both are restored on the way out; the
        // call runs under account acct_nolog with the operation log switched off.
        withProperty("api.needoperationlog", "false", () -> withProperty("host.account", "acct_nolog",
                () -> asUser("POST", "/kapi/ai", "{\"command\":\"count\",\"appid\":\"demo_app\"}")));
        assertTrue(LOGS.stream().noneMatch(l -> l.startsWith("operation log")));
    }

    @Test
    void aiCommandRefusals() throws Exception {
        // The order of these refusals shows the order of the checks: body presence and JSON shape
        // come before the command, and a JSON array counts as bad format.
        assertEquals("data not found!", ai(null));
        assertEquals("incorrect json format!", ai("[1]"));
        assertEquals("incorrect json format!", ai("{oops"));
        assertEquals("command not found!", ai("{\"appid\":\"demo_app\"}"));
        assertEquals("该第三方没有此接口访问权限", ai("{\"command\":\"count\",\"appid\":\"demo_app\"}", "X-Api-3rdApp", "3002"));
        assertEquals("接口调用“请求方式”与设置的不匹配。", asUser("GET", "/kapi/ai", "{\"command\":\"count\",\"appid\":\"demo_app\"}").getString("message"));
        // User 1002 is refused before the missing appid is noticed, while user 1001 with the same
        // body gets the appid refusal on the next line.
        assertEquals("该用户没有此接口访问权限", call("POST", "/kapi/ai", "{\"command\":\"count\"}", "X-Api-User", "1002").getString("message"));
        assertEquals("请求消息中，必须包含appid的参数，而且不能为空", ai("{\"command\":\"count\"}"));
        assertEquals("该接口所在应用closed_app已被禁止访问", ai("{\"command\":\"count\",\"appid\":\"closed_app\"}"));
    }

    @Test
    void customApiReceivesTheContextItsCallerSent() throws Exception {
        // The body's status field, 201, becomes the HTTP status, and the context echoes what the
        // host passed to the API.
        JSONObject answer = asUser("POST", "/kapi/app/demo_app/echo?q=1", "{\"x\":1,\"status\":201}", "appId", "demo_app", "Cookie", "a=b;");
        assertEquals(201, answer.getIntValue("_http"));
        JSONObject ctx = answer.getJSONObject("context");
        assertEquals(1, ctx.getJSONObject("data").getIntValue("x"));
        assertEquals("demo_app", ctx.getString("appId"));
        // The trailing semicolon of the Cookie header is gone in the context.
        assertEquals("a=b", ctx.getString("Cookie"));
        assertEquals("1", ctx.getJSONObject("queryString").getString("q"));
        // requestURL leaves out the query string, which arrives parsed under queryString.
        assertEquals("/kapi/app/demo_app/echo", ctx.getString("requestURL"));
        assertEquals("1001", ctx.getJSONObject("requestHeaders").getString("X-Api-User"));
        // A non-object JSON body is handed over as its text, and a non-JSON body is wrapped under
        // request; on GET the query parameters become data.
        assertEquals("[1,2]", asUser("POST", "/kapi/app/demo_app/echo", "[1,2]").getJSONObject("context").getString("data"));
        assertEquals("plain", asUser("POST", "/kapi/app/demo_app/echo", "plain").getJSONObject("context").getJSONObject("data").getString("request"));
        assertEquals("7", asUser("GET", "/kapi/app/demo_app/getRobertHome?v=7", null).getJSONObject("context").getJSONObject("data").getString("v"));
    }

    @Test
    void customApiJsonHeaderCheckRefusalsAndOperationLog() throws Exception {
        // By default an invalid JSON body sent with a JSON content type is passed through wrapped,
        // not refused.
        assertEquals("{not json", asUser("POST", "/kapi/app/demo_app/echo", "{not json", "Content-Type", "application/json")
                .getJSONObject("context").getJSONObject("data").getString("request"));
        // With api1_checkjsonheader on, the same call is refused.
        withProperty("api1_checkjsonheader", "true", () -> assertTrue(asUser("POST", "/kapi/app/demo_app/echo", "{not json",
                "Content-Type", "application/json").getString("message").startsWith("OperationWebApi-JSON data is invalid")));
        assertEquals("接口调用“请求方式”与设置的不匹配。", asUser("GET", "/kapi/app/demo_app/echo", null).getString("message"));
        assertEquals("该用户没有此接口访问权限", call("POST", "/kapi/app/demo_app/echo", "{}", "X-Api-User", "1002").getString("message"));
        assertEquals("该接口所在应用closed_app已被禁止访问", asUser("POST", "/kapi/app/closed_app/echo", "{}").getString("message"));
        LOGS.clear();
        asUser("GET", "/kapi/app/demo_app/getRobertHome", null);
        asUser("POST", "/kapi/app/demo_app/echo", "{}");
        // Of the two calls, only the echo POST writes an operation log line.
        assertEquals(1, LOGS.stream().filter(l -> l.startsWith("operation log")).count());
        assertTrue(LOGS.stream().anyMatch(l -> l.endsWith("op=echo desc=CustomApi")));
    }

    @Test
    void swaggerListsTheAppsEnabledApis() throws Exception {
        JSONObject paths = call("GET", "/swagger?appId=demo_app", null).getJSONObject("paths");
        assertEquals("demo_bill_save", paths.getJSONObject("/kapi/v1/demo_bill/save").getJSONObject("post").getString("operationId"));
        // unsubmit is left out of demo_app's paths, while /kapi/ai is listed.
        assertTrue(paths.containsKey("/kapi/ai") && !paths.containsKey("/kapi/v1/demo_bill/unsubmit"));
        JSONObject bos = call("GET", "/swagger", null);
        assertEquals("bos", bos.getJSONObject("info").getString("title"));
        // Without appId the document is titled bos and has no paths; an unknown app gives HTTP
        // 500.
        assertTrue(bos.getJSONObject("paths").isEmpty());
        assertEquals(500, call("GET", "/swagger?appId=nosuchapp", null).getIntValue("_http"));
    }
}
