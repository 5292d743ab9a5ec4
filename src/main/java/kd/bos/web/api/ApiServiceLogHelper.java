/*
 * Collects and writes OpenAPI logging for a request. The body and the invocation result are kept
 * in WebApiLog's per-request info. At the end, writeApiLog turns that info into an operation log
 * record and, when the API is known, a statistics record, then clears it. A separate path writes
 * an application operation log when a system switch, cached locally, is on. Success in both
 * records is read from the stored result's success entry.
 */
package kd.bos.web.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.WebApiLog;
import kd.bos.kcf.message.KRequest;
import kd.bos.kcf.message.KResponse;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.query.QueryResult;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.model.OpenApiLogModel;
import kd.bos.openapi.common.model.OpenApiStatModel;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.web.DispatchServiceHelper;

public class ApiServiceLogHelper {
    private static Log log = LogFactory.getLog(ApiServiceLogHelper.class);
    private static final String WEBAPI_LOGKEY = "WebApi_log";
    private static final String LOG_REGEX = "[\\t\\r\\n\\s]";
    public static void LogInfo(String info){
        WebApiLog.reqContentWriteLog(info);
    }
    /**
     * 取出接口访问日志记录状态
     * @return 接口返回值中success为true时返回true
     */
    static boolean getApiLogInfoStatus(){
        // True only when the stored result has a success entry whose text is "true", so both a
        // Boolean true and the string "true" count; a missing result counts as failure.
        return WebApiLog.getApiLogInfo().getResult() != null && WebApiLog.getApiLogInfo().getResult().get("success") != null
            && WebApiLog.getApiLogInfo().getResult().get("success").toString().equals("true");
    }

    /**
     * 保存接口 API返回值
     *
     * @param result
     */
    public static void setApiLogInfoApiResult(Map<String, Object> result) {
        WebApiLog.getApiLogInfo().setResult(result);
    }

    /**获取操作日志是否启动记录， 如未在缓存中取得，则调用服务查询出结果；启动时写入操作日志.
     *
     * @param appNumber 应用编码
     * @param opName 操作名称
     * @param desc 描述信息
     *
     */
    static void writeLog(String appNumber, String opName, String desc){
        String apiNeedOperationLog = "ApiNeedOperationLog";
        // The switch is cached as text under ApiNeedOperationLog in the ApiLogConfig cache, with
        // 600 passed as its timeout; a cached "false" is non-empty, so the service is asked again
        // only after the entry is gone.
        LocalMemoryCache localMemoryCache = OpenApiLocalCache.getLocalMemoryCache("ApiLogConfig", 10 * 60);
        String cacheValue = (String)localMemoryCache.get(apiNeedOperationLog);
        if (StringUtil.isEmpty(cacheValue)) {
            Boolean isApiNeedOpLog = DispatchServiceHelper.invokeBOSService("ApiService",
                "getApiNeedOperationLog");
            cacheValue = isApiNeedOpLog.toString();
            localMemoryCache.put(apiNeedOperationLog, cacheValue);
        }
        if ("true".equals(cacheValue)) {
            AppLogInfo logInfo = buildLogInfo(appNumber, opName, desc);
            DispatchServiceHelper.invokeBOSService("ILogService", "addLog", new Object[] {logInfo});
        }
    }

    /**
     * 记录api操作日志
     *
     * @param ctx        服务上下文
     * @param timeCost   耗时
     */
    static void writeApiLog(ServiceContext ctx, OpenApiData openApiData, int timeCost) {

        // Any error while writing is logged and not rethrown.
        try {
            KRequest req = ctx.getRequest();
            String reqUrl = OpenApiUtils.getApiUrl(req.getRequest());

            // 写 OperationLog
            writeApiOperationLog(req, openApiData, timeCost, ctx.getResponse());

            writeApiStatLog(reqUrl, openApiData, timeCost);
        } catch (Throwable ex) {
            log.error("OpenApi-An error occurred while writing the ApiOperationLog:" + ex.getMessage(), ex);
            return;
        } finally {
            // Clears the per-request info whether or not writing succeeded, so this must be the
            // last logging call of a request; anything that reads the info afterwards no longer
            // sees the stored result.
            WebApiLog.reomveApiLogInfo();
        }
    }

    /**
     * 记录操作明细日志
     * @param req
     * @param openApiData
     * @param timeCost
     * @param resp
     */
    private static void writeApiOperationLog(KRequest req, OpenApiData openApiData, int timeCost, KResponse resp) {
        String reqUrl = OpenApiUtils.getApiUrl(req.getRequest());
        // The level defaults to summary. none writes nothing, summary writes metadata plus the
        // success and HTTP status, and detail or full also add the request and response bodies.
        String apiLogLevel = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_log_level", "summary");
        if ("none".equals(apiLogLevel)) {
            return;
        }
        OpenApiLogModel logModel = new OpenApiLogModel();
        logModel.setTimeCost(timeCost);
        // Without a response, the HTTP status is logged as 0.
        logModel.setHttpStatus(resp!=null? resp.getStatusCode() : 0);
        if (openApiData != null) {
            logModel.setUrl(openApiData.getUrl());
            logModel.setApiId(openApiData.getApiId());
            logModel.setCloudId(openApiData.getCloudId());
            logModel.setAppId(openApiData.getAppId());
            logModel.setApiNumber(openApiData.getApiNumber());
            logModel.setBizObject(openApiData.getBizObject());
            logModel.setApiName(openApiData.getApiName());
        }

        logModel.setStatus(getApiLogInfoStatus());

        if ("detail".equals(apiLogLevel) || "full".equals(apiLogLevel)) {
            try {
                Map<String, Object> respMap = new HashMap<String, Object>();
                String responsetext = WebApiLog.getApiLogInfo().getResptext();
                String respstr = "";
                if(responsetext!=null) {
                    // Every whitespace character is removed, including spaces inside JSON string
                    // values; the first "Response" marker is then dropped and the rest parsed as
                    // JSON.
                    String resptemp = responsetext.replaceAll(LOG_REGEX, "");
                    respstr = resptemp.replaceFirst("Response", "");
                    Map<String, Object> oresp = (Map<String, Object>)SerializationUtils.fromJsonString(respstr, Map.class);
                    if(oresp.containsKey("message")) {
                        // Message and error code are copied from the parsed body into the model; a
                        // message key present with a null value leaves errMsg null.
                        logModel.setErrMsg(oresp.get("message")==null? null : oresp.remove("message").toString());
                        logModel.setErrorCode(oresp.get("errorCode")==null? null : oresp.remove("errorCode").toString());
                    }else {
                        respMap.put("Response", "_resptagstr_");
                    }
                    respMap.put("Response", "_resptagstr_");
                }
                Map<String, Object> reqMap = new HashMap<String, Object>();
                reqMap.put("QueryString", req.getParameters());
                String reqtext = WebApiLog.getApiLogInfo().getReqtext();
                String reqstr = "";
                if(reqtext!=null) {
                    String reqtemp = reqtext.replaceAll(LOG_REGEX, "");
                    reqstr = reqtemp.replaceFirst("Request", "");
                    reqMap.put("Request", "_reqtagstr_");
                }
                // Maps are serialized with quoted placeholders, and each placeholder is then
                // replaced by the raw body text, so the body is embedded as JSON and not as an
                // escaped string; e.g. "Request":"_reqtagstr_" with body {"a":1} becomes
                // "Request":{"a":1}.
                logModel.setRequest(reqtext==null? SerializationUtils.toJsonString(reqMap):SerializationUtils.toJsonString(reqMap).replace("\"_reqtagstr_\"", reqstr) );
                // Without response text the map stays empty, and the response is logged as {}.
                logModel.setResponse(responsetext==null? SerializationUtils.toJsonString(respMap):SerializationUtils.toJsonString(respMap).replace("\"_resptagstr_\"", respstr));

            }catch(Exception e) {
                // A parse failure here only drops the bodies; the record below is still written.
                log.info("webapi_log_new setRequest or setResponse error");
            }
        }

        OpenApiDataServiceFactory.getOpenApiDataService().writeApiOperationLog(reqUrl, logModel);
    }

    private static void writeApiStatLog(String reqUrl, OpenApiData openApiData, int timeCost) {
        // Statistics are recorded only for known APIs, keyed by the API id.
        if (openApiData != null) {
            OpenApiStatModel statModel = new OpenApiStatModel(openApiData.getApiId(), openApiData.getApiNumber(),
                getApiLogInfoStatus(), timeCost);
            OpenApiDataServiceFactory.getOpenApiDataService().writeApiStatData(openApiData.getApiId(), statModel);
        }
    }

    /**
     * 生成操作日志实体
     *
     * @param appNumber 应用编码
     * @param opName 操作名称
     * @param desc 描述信息
     *
     * @return 返回日志实体信息
     */
    static AppLogInfo buildLogInfo(String appNumber, String opName, String desc){
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        String bizAppid = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        if (bizAppid != null) {
            logInfo.setBizAppID(bizAppid);
        } else {
            // When the app number resolves to no app id, the number is appended to the description
            // instead, e.g. desc AI with number abc gives AI_bizAppid:abc; desc must not be null.
            desc = desc.concat("_bizAppid:").concat(appNumber != null ? appNumber : "");
        }
        logInfo.setOpTime(TimeServiceHelper.now());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opName);
        logInfo.setOpDescription(desc);

        return logInfo;
    }

    /**
     * 记录api操作日志
     *
     * @param msg 日志内容
     */
    static void writeLog(String msg) {
        log.info(WEBAPI_LOGKEY.concat(" ").concat(msg));
    }

    /**
     * 保存接口 API返回值
     *
     * @param invokeResult 调用ApiService方法的返回类型
     */
    static void writeApiLogInfoApiResult(Object invokeResult) {

        try {
            // Empty results leave any earlier stored result unchanged.
            if (!ObjectUtils.isEmpty(invokeResult)) {
                if (invokeResult instanceof QueryResult) {
                    //多维查询结果
                    QueryResult queryResult = (QueryResult)invokeResult;
                    Map<String, Object> result = new HashMap<String, Object>();
                    // Only the success flag of a query result is kept.
                    result.put("success", queryResult.getSuccess());

                    setApiLogInfoApiResult(result);
                } else {
                    //OperationResult转换后的字符串
                    Map<String, Object> result = (Map<String, Object>)SerializationUtils
                            .fromJsonString((String)invokeResult, Map.class);
                    setApiLogInfoApiResult(result);
                }
            }
        } catch (Exception e) {
            // 忽略返回值解析异常
        }
    }
}
