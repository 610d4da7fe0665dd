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

    /** The app (bos_devportal_bizapp: id, number, name, bizcloud) the form (bos_formmeta id) belongs to, or null. */
    public static DynamicObject getBizAppByFormID(String formId) {
        DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "bizappid", new QFilter("id", "=", formId).toArray());
        if (form == null || form.getString("bizappid") == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("bos_devportal_bizapp", "id,number,name,bizcloud", new QFilter("id", "=", form.getString("bizappid")).toArray());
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
    /** The menus of the app (t_meta_appmenu), in the order they are stored. */
    public static java.util.List<kd.bos.entity.devportal.AppMenuElement> getAllAppMenusByAppID(String appId) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fid, fname, fparentid, fformid, fseq, fparams, fvisible FROM t_meta_appmenu WHERE fappid = ? ORDER BY fid",
                new Object[]{appId}, rs -> {
                    java.util.List<kd.bos.entity.devportal.AppMenuElement> menus = new java.util.ArrayList<>();
                    while (rs.next()) {
                        kd.bos.entity.devportal.AppMenuElement m = new kd.bos.entity.devportal.AppMenuElement();
                        m.setId(rs.getString(1));
                        m.setName(rs.getString(2));
                        m.setParentId(rs.getString(3));
                        m.setFormNumber(rs.getString(4));
                        m.setSeq(rs.getInt(5));
                        m.setParameter(rs.getString(6));
                        m.setVisible(rs.getString(7));
                        menus.add(m);
                    }
                    return menus;
                });
    }

    /** Every cloud with its apps: one array a cloud, the cloud first ({id, number, name, iscloud}), then its apps ({id, number, name, alluserapp, usertype}). */
    public static com.alibaba.fastjson.JSONArray getAllAppInfo() {
        com.alibaba.fastjson.JSONArray result = new com.alibaba.fastjson.JSONArray();
        for (DynamicObject cloud : BizCloudServiceHelp.getAllBizClouds()) {
            com.alibaba.fastjson.JSONArray cloudAndApps = new com.alibaba.fastjson.JSONArray();
            com.alibaba.fastjson.JSONObject c = new com.alibaba.fastjson.JSONObject(true);
            c.put("id", cloud.getString("id"));
            c.put("number", cloud.getString("number"));
            c.put("name", cloud.getString("name"));
            c.put("iscloud", true);
            cloudAndApps.add(c);
            for (DynamicObject app : QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,allUserApp,usertype",
                    new QFilter("bizcloud", "=", cloud.getString("id")).toArray(), "number")) {
                com.alibaba.fastjson.JSONObject a = new com.alibaba.fastjson.JSONObject(true);
                a.put("id", app.getString("id"));
                a.put("number", app.getString("number"));
                a.put("name", app.getString("name"));
                a.put("alluserapp", String.valueOf("1".equals(app.getString("allUserApp")) || "true".equalsIgnoreCase(app.getString("allUserApp"))));
                a.put("usertype", app.getString("usertype") == null ? "" : app.getString("usertype"));
                cloudAndApps.add(a);
            }
            result.add(cloudAndApps);
        }
        return result;
    }

    /** The ids of the app's forms (t_meta_formdesign). */
    public static java.util.List<String> getFormsIdByAppId(String appId) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta, "SELECT fid FROM t_meta_formdesign WHERE fbizappid = ?", new Object[]{appId}, rs -> {
            java.util.List<String> ids = new java.util.ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
    }
}
