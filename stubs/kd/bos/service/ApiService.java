// Stand-in for the platform's API service: app, API and user checks over the seed records.
package kd.bos.service;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ApiService {

    private static DynamicObject one(String entity, String field, Object value) {
        DynamicObject[] found = BusinessDataServiceHelper.load(entity, "", new QFilter[] {new QFilter(field, "=", value)});
        return found.length == 0 ? null : found[0];
    }

    /** Whether the app exists and is enabled. */
    public Boolean checkAppByAppNumber(String appNumber) {
        DynamicObject app = one("bos_devportal_bizapp", "number", appNumber);
        return app != null && app.getBoolean("enable");
    }

    /** False only when the form's app is disabled. */
    public Boolean checkAppByFormId(String formId) {
        DynamicObject form = one("bos_entityobject", "id", formId);
        return form == null || form.get("bizapp") == null || form.getBoolean("bizapp.enable");
    }

    /** Whether an enabled operation API exists for the form and operation. */
    public Boolean checkApiForbidden(String formId, String operation) {
        return BusinessDataServiceHelper.load("open_apiservice_new", "id", new QFilter[] {
            new QFilter("bizobject", "=", formId), new QFilter("operation", "=", operation),
            new QFilter("enable", "=", Boolean.TRUE)}).length > 0;
    }

    public Boolean checkApiUserIsTrue(String formId, String operation) {
        return userMayCallApis();
    }

    public Boolean checkApiUserIsTrue(String serviceName) {
        return userMayCallApis();
    }

    /** The current user must exist; only a user with the API permission may call APIs. */
    private static Boolean userMayCallApis() {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject user = one("bos_user", "id", userId);
        if (user == null) {
            throw new KDException(new ErrorCode("UserNotFound", "user " + userId + " does not exist"));
        }
        return user.getBoolean("apipermission");
    }

    /** The setting "api.needoperationlog" (default true). */
    public Boolean getApiNeedOperationLog() {
        return Boolean.valueOf(System.getProperty("api.needoperationlog", "true"));
    }
}
