// Stand-in for the platform: AppMetadataCache.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The apps of the app metadata (bos_devportal_bizapp). */
public class AppMetadataCache {
    /** The app with that id (or number), or null. */
    public static AppInfo getAppInfo(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        if (app == null) {
            // the callers also pass the app's number
            app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp", "id", new kd.bos.orm.query.QFilter("number", "=", appId).toArray());
        }
        if (app == null) {
            return null;
        }
        AppInfo info = new AppInfo();
        info.setId(app.getString("id"));
        info.setNumber(app.getString("number"));
        ILocaleString name = app.getLocaleString("name");
        LocaleString ls = new LocaleString();
        ls.putAll(name);
        info.setName(ls);
        info.setIsv(app.getString("isv"));
        info.setHomeNum(app.getString("homenum"));
        info.setCloudId(app.getRefId("bizcloud") == null ? null : app.getRefId("bizcloud").toString());
        info.setAllUserApp("1".equals(app.getString("allUserApp")) || "true".equalsIgnoreCase(app.getString("allUserApp")));
        return info;
    }

    /** The number of the app with that id, or null. */
    public static String getAppNumberById(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp");
        return app == null ? null : app.getString("number");
    }

    /** The menus of the app with that number (t_meta_appmenu), in their order. */
    public static java.util.List<AppMenuInfo> getAppMenusInfoByAppId(String appNumber) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta,
                "SELECT m.fid, m.fparentid, m.fformid, m.fparams, m.fparamtype, m.fpermission FROM t_meta_appmenu m "
                        + "INNER JOIN t_meta_bizapp a ON a.fid = m.fappid WHERE a.fnumber = ? ORDER BY m.fseq",
                new Object[] {appNumber}, rs -> {
                    java.util.List<AppMenuInfo> menus = new java.util.ArrayList<>();
                    while (rs.next()) {
                        AppMenuInfo m = new AppMenuInfo();
                        m.setId(rs.getString(1));
                        m.setParentId(rs.getString(2));
                        m.setFormId(rs.getString(3));
                        m.setParams(rs.getString(4));
                        m.setParamType(rs.getString(5));
                        m.setPermission(rs.getString(6));
                        menus.add(m);
                    }
                    return menus;
                });
    }

    /** The menu with that id of the app (id or number), or null. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        AppInfo app = getAppInfo(appId);
        if (app == null) {
            return null;
        }
        for (AppMenuInfo menu : getAppMenusInfoByAppId(app.getNumber())) {
            if (menu.getId() != null && menu.getId().equals(menuId)) {
                return menu;
            }
        }
        return null;
    }
}
