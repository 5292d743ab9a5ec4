/*
 * Serves calls to custom open API services. execute runs the whole call inside
 * IdempotencyUtil.doIdempotency. Inside, it checks the client IP and the ACL, writes a usage
 * record, and rejects a mismatched HTTP method. It then checks user and app access, serializes the
 * context map from buildApiContext and passes it to the app's callCustomService through
 * DispatchServiceHelper. buildApiContext turns the body into a list, a map or a wrapped raw
 * string, using parseJsonByType, which picks Jackson or fastjson per tenant. Exceptions become
 * failure responses, and a timed call log is written in every case.
 */
package kd.bos.web.api;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.servlet.http.HttpServletRequest;

import kd.bos.config.client.util.StringUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.kcf.ServiceContext;
import kd.bos.kcf.ServiceType;
import kd.bos.kcf.message.HttpMethod;
import kd.bos.kcf.message.KRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.McConfigUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.utils.IdempotencyUtil;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.web.DispatchServiceHelper;

public class CustomApiServiceType extends ServiceType {
  private static final Log logger = LogFactory.getLog(CustomApiServiceType.class);

  private static final String BOS_WEBACTIONS = "bos-webactions";

  private static final String APPID = "appId";

  /**
   * Service names in this set skip the usage record written by ApiServiceLogHelper.writeLog; the
   * timed call log in finally is still written for them.
   */
  private static Set<String> ISIGNORELOG = new HashSet<>();

  static {
    ISIGNORELOG.add("getRobertHome");
  }

  /**
   * Every failure is written to ctx's response rather than thrown, so callers only inspect the
   * response. Each early return null inside the lambda ends the call with the response already
   * set.
   */
  public void execute(final ServiceContext ctx) {
    long timeST = System.currentTimeMillis();
    // The lambda cannot assign a local variable, so the id is held here for the finally block. It
    // stays null when a check fails before the id is resolved.
    AtomicReference<String> apiserviceId = new AtomicReference<>();
    try {
      IdempotencyUtil.doIdempotency(
          ctx.getRequest().getRequest(), ctx.getOpenApiData(), () -> {
        // 客户端IP检查
        checkClientIP();
        // 获取自定义api名称
        String servicename = (String) ctx.getEnvVar("servicename");
        apiserviceId.set(OpenApiUtils.getApiserviceIdforCus(servicename));
        // 检查api是否有权限
        OpenApiUtils.checkACL(apiserviceId.get());
        // 获取appid
        String appId = (String) ctx.getEnvVar("appId");
        // 写入自定义API调用记录
        if (!ISIGNORELOG.contains(servicename)) {
          ApiServiceLogHelper.writeLog(appId, servicename, "CustomApi");
        }
        // 先判断httpmethod是否一致，不一致直接返回
        if (OpenApiUtils.checkHMApiforCus(servicename,
            ctx.getRequest().getMethod().toString())) {
          ctx.getResponse()
              .fail(ResManager.loadKDString("接口调用“请求方式”与设置的不匹配。", "ApiServiceType_5",
                  BOS_WEBACTIONS));
          return null;
        }

        // api调用权限判断
        String failMessage = "";
        // Both access services are called before any test. Only the first failing test is
        // reported, in this order: user permission, then a missing appId, then a disabled app. A
        // null Boolean result would throw on unboxing and end in the generic catch below.
        Boolean checkAppIsTrue = DispatchServiceHelper.invokeBOSService("ApiService",
            "checkAppByAppNumber", new Object[] {appId});
        Boolean checkUserIsTrue =
            DispatchServiceHelper.invokeBOSService("ApiService", "checkApiUserIsTrue",
                new Object[] {servicename});
        if (!checkUserIsTrue) {
          failMessage = ResManager.loadKDString("该用户没有此接口访问权限", "CustomApiServiceType_0", BOS_WEBACTIONS);
        } else if (StringUtils.isNull(appId)) {
          failMessage = ResManager.loadKDString("请求消息中，必须包含appid的参数，而且不能为空",
              "CustomApiServiceType_1", BOS_WEBACTIONS);
        } else if (!checkAppIsTrue) {
          failMessage = String.format(ResManager.loadKDString("该接口所在应用%s已被禁止访问",
              "CustomApiServiceType_2", BOS_WEBACTIONS), appId);
        }
        if (!failMessage.isEmpty()) {
          ctx.getResponse().fail(failMessage);
          return null;
        }
        // The context map is sent as a JSON string, so every value in it must be serializable by
        // SerializationUtils.
        String data = SerializationUtils.toJsonString(buildApiContext(ctx));
        String ret = DispatchServiceHelper.invokeBOSServiceByAppId(appId,
            "OperationWebApi", "callCustomService", new Object[] {appId, servicename, data});
        // 记录调用结果
        ApiServiceLogHelper.writeApiLogInfoApiResult(ret);
        // 返回数据不是数组且指定了httpStatus时，优先使用该状态码
        if (StringUtils.isNotEmpty(ret) && !ret.startsWith("[")) {
          Map map = SerializationUtils.fromJsonString(ret, Map.class);
          if (map != null && map.get("httpStatus") != null) {
            ctx.getResponse().setStatusCode(Integer.parseInt(String.valueOf(map.get("httpStatus"))));
          }
        }
        ctx.getResponse().append(ret);
        return null;
      });
    } catch (KDException e) {
      // KDException gets message mapping and optional stack detail in dealThrowable. Any other
      // exception gets only getErrorMsg output and an error log entry.
      OpenApiExceptionUtils.dealThrowable(e, ctx);
    } catch (Exception ne) {
      String errorMessage = OpenApiExceptionUtils.getErrorMsg(ne);
      ctx.getResponse().fail(errorMessage);
      logger.error(errorMessage, ne);
    } finally {
      // Runs after success, early return or failure, so every call is logged with its elapsed
      // milliseconds.
      int timeCost = (int) (System.currentTimeMillis() - timeST);
      ApiServiceLogHelper.writeApiLog(ctx,
          OpenApiLocalCache.getOpenApiData(apiserviceId.get()), timeCost);
    }
  }

  /***
   * 客户端IP格式检查
   */
  private void checkClientIP() {
    OpenApiDataService openApiDataService = OpenApiDataServiceFactory.getOpenApiDataService();
    openApiDataService.checkClientIP();
  }

  /**
   * Builds the map handed to the custom service, with the keys data, appId, requestHeaders,
   * Cookie, queryString and requestURL. appId and Cookie are present only when the header is
   * non-empty.
   */
  private Map<String, Object> buildApiContext(final ServiceContext ctx) {
    Map<String, Object> apiCtx = new HashMap<>();
    // http stream
    String data = ctx.getRequest().getReader().readBody();
    // get
    if (ctx.getRequest().getMethod() == HttpMethod.Get) {
      // GET请求数据为空时读取请求参数
      if (data == null || "".equals(data)) {
        // A GET with an empty body falls back to the reader's read() result instead of parsing
        // JSON.
        apiCtx.put("data", ctx.getRequest().getReader().read());
      } else {
        // A GET body must be a JSON object; invalid JSON makes parseJsonByType throw a bad-request
        // OpenApiException.
        final Map map = parseJsonByType(data, "queryString Map", Map.class);
        apiCtx.put("data", map);
      }
    } else {
      ApiServiceLogHelper.LogInfo(data);
      // post, put, delete
      if (data != null && !"".equals(data)) {
        // 从request里面获取Content-Type，判断是不是json
        String contentType = "";
        if (ctx.getRequest() != null && ctx.getRequest().getRequest() != null) {
          contentType = ctx.getRequest().getRequest().getHeader("Content-Type");
        }
        boolean isJson = contentType != null ? contentType.contains("application/json") : false;
        // 根据api1_checkjsonheader的值判断是否按请求头判断json
        String checkJsonHeader = OpenApiDataServiceFactory.getOpenApiDataService()
            .getSysParameter("api1_checkjsonheader", "false");
        // A body counts as JSON if api1_checkjsonheader is "true" and Content-Type contains
        // application/json, or if it parses. isJSONValid parses once here, and the body is parsed
        // again below. Example: body "a=1" with a JSON header and the parameter on gives a 400
        // error; with the parameter off it is wrapped as {"request":"a=1"}.
        if (("true".equals(checkJsonHeader) && isJson) || isJSONValid(data)) {
          // read directly
          if (StringUtils.isNotEmpty(data) && data.startsWith("[")) {
            List list = parseJsonByType(data, "List", List.class);
            apiCtx.put("data", list);
          } else {
            final Map map = parseJsonByType(data, "Map", Map.class);
            apiCtx.put("data", map);
          }
        } else {
          // 非json数据原样包装
          Map<String, Object> req = new HashMap<>();
          req.put("request", data);
          apiCtx.put("data", req);
        }
      }
    }
    // appId
    String appId = getRequestHeader(ctx.getRequest(), APPID);
    if (StringUtils.isNotEmpty(appId)) {
      apiCtx.put(APPID, appId);
    }
    // addHeader
    Map<String, String> headers = getRequestHeaders(ctx.getRequest().getRequest());
    apiCtx.put("requestHeaders", headers);
    // Cookie
    String cookie = getRequestHeader(ctx.getRequest(), "Cookie");
    if (StringUtils.isNotEmpty(cookie)) {
      apiCtx.put("Cookie", cookie);
    }
    // just leave query parameter parse to caller app logic
    apiCtx.put("queryString", ctx.getRequest().getParameters());
    apiCtx.put("requestURL", ctx.getRequest().getRelativeUrl());
    return apiCtx;
  }

  /**
   * Jackson is the default. When a tenant id is present and openapi.v1.jsonClass for that tenant
   * is not "jackson", fastjson's JSON.parseObject is used. A parse failure is logged and rethrown
   * as HTTP_BAD_REQUEST.
   */
  private <T> T parseJsonByType(String data, String tag, Class<T> type) {
    String JSON_CLASS = "openapi.v1.jsonClass";
    String JACKSON = "jackson";
    boolean isJackson = true;
    String tenantId = RequestContext.get() == null ? "" : RequestContext.get().getTenantId();
    if (StringUtil.isNotEmpty(tenantId)) {
      String jsonClass =
          McConfigUtil.getPropertyByTenantWithDefault(tenantId, JSON_CLASS, JACKSON);
      isJackson = JACKSON.equals(jsonClass);
    }
    T json = null;
    try {
      if (isJackson) {
        json = SerializationUtils.fromJsonString(data, type);
      } else {
        json = JSON.parseObject(data, type);
      }
    } catch (Exception ex) {
      // Only the first 1500 characters of the body go into the message; a 4000-character body is
      // cut to its first 1500.
      int maxLength = 1500;
      String strMessage = "OperationWebApi-JSON data is invalid, error:" + ex.getMessage()
          + ",jsonData:" + (data.length() > maxLength ? data.substring(0, maxLength) : data);
      logger.error(strMessage, ex);
      throw new OpenApiException(ex, ApiErrorCode.HTTP_BAD_REQUEST, strMessage);
    }
    return json;
  }

  /**
   * Uses the same list-or-map choice as buildApiContext. Since parseJsonByType logs before
   * throwing, a non-JSON body also leaves an error log entry.
   */
  private boolean isJSONValid(String data) {
    try {
      if (StringUtils.isNotEmpty(data) && data.startsWith("[")) {
        parseJsonByType(data, "List", List.class);
      } else {
        parseJsonByType(data, "Map", Map.class);
      }
    } catch (Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * 获取headers
   *
   * @param request 请求对象
   * @return headers请求体的信息
   */
  private Map<String, String> getRequestHeaders(HttpServletRequest request) {
    // Only the first value of a repeated header is kept, because HttpServletRequest.getHeader
    // returns the first one.
    Map<String, String> map = new HashMap<>(16);
    Enumeration headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String key = (String) headerNames.nextElement();
      String value = request.getHeader(key);
      map.put(key, value);
    }

    return map;
  }

  /**
   * Answers every meta request with a fixed "meta" success message.
   */
  public void meta(final ServiceContext ctx) {
    ctx.getResponse().success("meta");
  }

  /**
   * Calls KRequest.getHeader by reflection. Any failure is logged by message only and yields null,
   * which callers treat as an absent header.
   */
  private String getRequestHeader(KRequest request, String header) {
    String result = null;
    try {
      Class krequest = Class.forName("kd.bos.kcf.message.KRequest");
      Method method = krequest.getDeclaredMethod("getHeader", String.class);
      ReflectionUtils.makeAccessible(method);
      Object obj = method.invoke(request, header);
      result = obj == null ? null : String.valueOf(obj);
      // 去掉末尾的分号
      if (StringUtils.isNotEmpty(result) && result.endsWith(";")) {
        // Removes one trailing semicolon only, so "a;;" becomes "a;".
        result = result.substring(0, result.length() - 1);
      }
    } catch (Exception exception) {
      logger.error(exception.getMessage());
    }
    return result;
  }
}
