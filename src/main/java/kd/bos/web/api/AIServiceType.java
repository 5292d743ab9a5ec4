/*
 * Handles an AI command call over OpenAPI. After a client IP check, the body is logged for POST
 * requests, parsed as a JSON object, and its command is mapped to an API service id. The call is
 * refused unless the third-party app may use that service, the HTTP method matches, the user may
 * use the command, and the target app is given and enabled. Passing calls go to the target app's
 * executeAICommand inside the idempotency wrapper, and the JSON reply becomes a success or fail
 * response. Each refusal writes one fail response and returns.
 */
package kd.bos.web.api;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class AIServiceType extends ServiceType {

    private Log log = LogFactory.getLog(AIServiceType.class);

    private static final String BOS_WEBACTIONS = "bos-webactions";

    public void execute(ServiceContext ctx) {

        checkClientIP();
        RequestContext rc = RequestContext.get();
        String api3rdAppId = rc.getApi3rdAppId();
        String json = (String) ctx.getRequest().getData();
        if (ctx.getRequest().getMethod() == HttpMethod.Post) {
            ApiServiceLogHelper.LogInfo(json);
        }
        JSONObject data;
        try {
            if (StringUtils.isEmpty(json)) {
                ctx.getResponse().fail("data not found!");
                return;
            }
            // Valid JSON that is not an object, such as an array, fails the cast and is also
            // reported as an incorrect format.
            data = (JSONObject) JSONObject.parse(json);
        } catch (Exception e) {
            ctx.getResponse().fail("incorrect json format!");
            return;
        }
        String command = data.getString("command");
        if (StringUtils.isEmpty(command)) {
            ctx.getResponse().fail("command not found!");
            return;
        }
        String apiserviceId = OpenApiUtils.getApiserviceIdforAi(command);
        boolean canUsed = OpenApiLocalCache.open3rdappsApiCanUsed(api3rdAppId, apiserviceId);
        if (!canUsed) {
            ctx.getResponse().fail(ResManager.loadKDString("该第三方没有此接口访问权限", "ApiServiceType_6",
                    BOS_WEBACTIONS));
            return;
        }

        String appId = data.getString("appid");
        /**
         * API日志写入
         */
        ApiServiceLogHelper.writeLog(appId, command, "AI");

        // A true result means the request's HTTP method does not match the configured one.
        if (OpenApiUtils.checkHMApiforAi(command, ctx.getRequest().getMethod().toString())) {
            ctx.getResponse().fail(ResManager.loadKDString("接口调用“请求方式”与设置的不匹配。", "ApiServiceType_5",
                    BOS_WEBACTIONS));
            return;
        }
        // Both checks run up front, even when appid is empty; failures are reported in the order:
        // user permission, missing appid, disabled app.
        Boolean checkAppIsTrue = DispatchServiceHelper.invokeBOSService("ApiService", "checkAppByAppNumber",
                new Object[]{appId});
        Boolean checkUserIsTrue = DispatchServiceHelper.invokeBOSService("ApiService",
            "checkApiUserIsTrue", new Object[]{command});
        if (!checkUserIsTrue) {
            ctx.getResponse().fail(ResManager.loadKDString("该用户没有此接口访问权限", "AIServiceType_0", BOS_WEBACTIONS));
        } else if (StringUtils.isEmpty(appId)) {
            ctx.getResponse().fail(ResManager.loadKDString("请求消息中，必须包含appid的参数，而且不能为空", "AIServiceType_1",
                    BOS_WEBACTIONS));
        } else if (!checkAppIsTrue) {
            String errorinfo =
                String.format(ResManager.loadKDString("该接口所在应用%s已被禁止访问", "AIServiceType_2", BOS_WEBACTIONS), appId);
            ctx.getResponse().fail(errorinfo);
        } else {
            // Start time for the cost written to the API log in the finally block.
            long timeST = System.currentTimeMillis();
            try {
                // OpenAPI 接口要做幂等性
                IdempotencyUtil.doIdempotency(ctx.getRequest().getRequest(), ctx.getOpenApiData(), () -> {
                    String ret = DispatchServiceHelper.invokeBOSServiceByAppId(appId, "OperationWebApi",
                            "executeAICommand", new Object[] {json});

                    // 保存诊断点用的接口返回值。
                    ApiServiceLogHelper.writeApiLogInfoApiResult(ret);
                    Map<String, Object> retmap =
                            (Map<String, Object>)SerializationUtils.fromJsonString(ret, Map.class);
                    Boolean success = (Boolean)retmap.get("success");
                    // The reply is expected to carry a Boolean success; on failure, the app's
                    // message is used, or a default text when none is given.
                    if (success) {
                        ctx.getResponse().success(retmap.get("data"), (String)retmap.get("errorCode"));
                    } else {
                        ctx.getResponse().fail(
                                retmap.get("message") == null ? ResManager.loadKDString("调用AI命令异常", "AIServiceType_3",
                                        BOS_WEBACTIONS) : (String)retmap.get("message"),
                                (String)retmap.get("errorCode"));
                    }
                    return null;
                });
            } catch (KDException e) {
                // Platform exceptions go through the shared handler; any other exception becomes a
                // fail response carrying its extracted message.
                OpenApiExceptionUtils.dealThrowable(e, ctx);
            } catch (Exception ne) {
                String errorMessage = OpenApiExceptionUtils.getErrorMsg(ne);
                ctx.getResponse().fail(errorMessage);
            } finally {
                // Runs whether the command succeeded or failed, but only on this branch, so calls
                // refused earlier are neither timed nor written to the API log.
                int timeCost = (int)(System.currentTimeMillis() - timeST);
                ApiServiceLogHelper.writeApiLog(ctx, OpenApiLocalCache.getOpenApiData(apiserviceId), timeCost);
            }
        }
    }

    public void meta(ServiceContext ctx) {
    }

    private void checkClientIP() {
        OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
        openApiDataService.checkClientIP();
    }

}
