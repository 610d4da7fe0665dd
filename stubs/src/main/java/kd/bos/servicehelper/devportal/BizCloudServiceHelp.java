// Stand-in for the platform: BizCloudServiceHelp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The clouds of forms: the cloud of the app the form belongs to. */
public class BizCloudServiceHelp {
    /** The cloud (bos_devportal_bizcloud: id, number, name) of the form's (bos_formmeta id) app, or null. */
    public static DynamicObject getBizCloudByFormID(String formId) {
        DynamicObject app = BizAppServiceHelp.getBizAppByFormID(formId);
        if (app == null || app.getString("bizcloud") == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id,number,name", new QFilter("id", "=", app.getString("bizcloud")).toArray());
    }

    /** Every cloud (bos_devportal_bizcloud): id, number, name, sequence. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizClouds() {
        return QueryServiceHelper.query("bos_devportal_bizcloud", "id,number,name,sequence", null, "sequence");
    }
}
