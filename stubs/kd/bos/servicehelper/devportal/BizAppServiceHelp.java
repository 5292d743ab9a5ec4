// Stand-in for the developer portal's app service: an app's id by its number, from the seed apps.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id",
                new QFilter[] {new QFilter("number", "=", number)});
        return apps.length == 0 ? null : apps[0].getString("id");
    }
}
