// Stand-in for the platform's form service: the app number of a form, from the seed records.
package kd.bos.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormService {
    public String getAppId(String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingle(formId, "bos_entityobject");
        return form == null ? null : form.getString("bizapp.number");
    }
}
