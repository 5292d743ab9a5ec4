/*
 * Finds interface definitions in open_apiservice_new by service type code and identifying fields.
 * It returns their ids, checks the configured HTTP method against the request, lists the
 * definitions open to guests, and checks third-party access. Type 0 is matched on bizobject and
 * operation, type 1 on command, and type 2 on servicename. Each lookup loads only id and
 * httpmethod and uses the first row found. No match gives a null id, and for the method checks it
 * gives false.
 */
package kd.bos.web.api;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 接口定义（open_apiservice_new）的查找与调用前检查
 */
public class OpenApiUtils {

    private static final String APISERVICE = "open_apiservice_new";

    /**
     * fieldValues must hold name/value pairs. Slot 0 filters the type, and each pair fills the
     * next slot, so ("bizobject", f, "operation", o) gives three equality filters. An odd length
     * makes fieldValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject findApi(int apiServiceType, String... fieldValues) {
        QFilter[] filters = new QFilter[fieldValues.length / 2 + 1];
        filters[0] = new QFilter("apiservicetype", "=", apiServiceType);
        for (int i = 0; i < fieldValues.length; i += 2) {
            filters[i / 2 + 1] = new QFilter(fieldValues[i], "=", fieldValues[i + 1]);
        }
        // When several definitions match, only the first row returned by the load is used.
        DynamicObject[] apis = BusinessDataServiceHelper.load(APISERVICE, "id,httpmethod", filters);
        return apis.length == 0 ? null : apis[0];
    }

    private static String idOf(DynamicObject api) {
        return api == null ? null : api.getString("id");
    }

    /**
     * 接口设置的请求方式（0 GET，1 POST）与本次请求的不同时为true
     */
    private static boolean methodMismatch(DynamicObject api, String method) {
        // Any httpmethod other than 0 counts as POST. The comparison ignores case, so "get"
        // matches a GET definition. A missing definition is never a mismatch, while a null method
        // is always one.
        return api != null && !(api.getInt("httpmethod") == 0 ? "GET" : "POST").equalsIgnoreCase(method);
    }

    public static String getApiserviceIdforOp(String formId, String op) {
        return idOf(findApi(0, "bizobject", formId, "operation", op));
    }

    public static String getApiserviceIdforAi(String command) {
        return idOf(findApi(1, "command", command));
    }

    public static String getApiserviceIdforCus(String servicename) {
        return idOf(findApi(2, "servicename", servicename));
    }

    /**
     * True only when the definition exists and its method differs, so an API with no definition
     * passes this check.
     */
    public static boolean checkHMApiforOp(String formId, String op, String method) {
        return methodMismatch(findApi(0, "bizobject", formId, "operation", op), method);
    }

    public static boolean checkHMApiforAi(String command, String method) {
        return methodMismatch(findApi(1, "command", command), method);
    }

    public static boolean checkHMApiforCus(String servicename, String method) {
        return methodMismatch(findApi(2, "servicename", servicename), method);
    }

    /**
     * 当前第三方应用无权调用该接口时抛出异常
     */
    public static void checkACL(String apiserviceId) {
        // The app id comes from the current request context. Whether the app may call the API is
        // decided by the local cache lookup.
        if (!OpenApiLocalCache.open3rdappsApiCanUsed(RequestContext.get().getApi3rdAppId(), apiserviceId)) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                    ResManager.loadKDString("该第三方没有此接口访问权限", "OpenApiUtils_0", "bos-webactions"));
        }
    }

    /**
     * 允许免登录调用的接口id
     */
    public static String[] getAllowGuestApis() {
        // Selects on allowguest alone, across all service types, and keeps ids in load order. No
        // match gives an empty array.
        DynamicObject[] apis = BusinessDataServiceHelper.load(APISERVICE, "id",
                new QFilter[] {new QFilter("allowguest", "=", Boolean.TRUE)});
        String[] ids = new String[apis.length];
        for (int i = 0; i < apis.length; i++) {
            ids[i] = apis[i].getString("id");
        }
        return ids;
    }

    public static String getApiUrl(HttpServletRequest request) {
        // Servlet getRequestURI returns the path without the query string.
        return request.getRequestURI();
    }
}
