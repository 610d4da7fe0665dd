// Stand-in for the platform: BizAppServiceHelp.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The apps of forms, from the form metadata (bos_formmeta). */
public class BizAppServiceHelp {
    /** The id of the app the form belongs to, or null. */
    public static String getAppIdByFormNum(String formNum) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter("number", "=", formNum).toArray());
        return form == null ? null : form.getString("bizappid");
    }

    /** Every app (bos_devportal_bizapp): id, number, name, parentid, masterid, bizcloud. */
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAllBizApps() {
        return QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,parentid,masterid,bizcloud", null);
    }

    /** The ids of every app of the system. */
    public static java.util.List<String> getSysAppsId() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (DynamicObject app : getAllBizApps()) {
            ids.add(app.getString("id"));
        }
        return ids;
    }

    /** Whether every user may use the app. */
    public static boolean isAllUserApp(String appId) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "allUserApp", new QFilter("id", "=", appId).toArray());
        return app != null && ("1".equals(app.getString("allUserApp")) || "true".equalsIgnoreCase(app.getString("allUserApp")));
    }
}
