// Stand-in for the platform: SystemParamServiceHelper.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;
import com.alibaba.fastjson.JSON;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
    /**
     * The parameters of an app for an organisation and account book (none given: 0), as stored in
     * t_bas_sysparameter; empty when none are stored (an app's parameters are never missing on the platform).
     */
    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        String data = DB.query(DBRoute.basedata,
                "SELECT fdata FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {appParam.getAppId(), appParam.getOrgId() == null ? 0L : appParam.getOrgId(),
                    appParam.getActBookId() == null ? 0L : appParam.getActBookId()},
                rs -> rs.next() ? rs.getString(1) : null);
        Map<String, Object> map = new HashMap<>();
        if (data != null) {
            map.putAll(JSON.parseObject(data));
        }
        return map;
    }

    /** A public (platform-wide) parameter, kept in t_bas_sysparameter under the subsystem "public"; null when not set. */
    public static Object loadPublicParameterFromCache(String name) {
        String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fsubsystem = ?",
                new Object[] {"public"}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? null : JSON.parseObject(data).get(name);
    }

    /** One parameter of an app, or null. */
    public static Object loadAppParameterFromCache(AppParam appParam, String name) {
        Map<String, Object> map = loadAppParameterFromCache(appParam);
        return map == null ? null : map.get(name);
    }

    /** A public parameter (see loadPublicParameterFromCache). */
    public static Object getPublicParameter(String name) { return loadPublicParameterFromCache(name); }

    /** A parameter of an entity (its bill parameters, written by ParameterWriter.saveBillParameter); null when not set. */
    public static Object getBillParameter(String entityNumber, String name) {
        String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fsubsystem = ? AND fappid = ?",
                new Object[] {entityNumber, "billparameter"}, rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? null : JSON.parseObject(data).get(name);
    }

    /** Saves (merges) parameters of an app for an organisation and account book (none given: 0) into t_bas_sysparameter. */
    public static void saveAppParameter(String appId, long orgId, long actBookId, String viewType, Map<String, Object> params) {
        AppParam appParam = new AppParam();
        appParam.setAppId(appId);
        appParam.setOrgId(orgId);
        appParam.setActBookId(actBookId);
        Map<String, Object> data = loadAppParameterFromCache(appParam);
        boolean exists = DB.query(DBRoute.basedata, "SELECT fid FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {appId, orgId, actBookId}, rs -> rs.next());
        data.putAll(params);
        if (exists) {
            DB.execute(DBRoute.basedata, "UPDATE t_bas_sysparameter SET fdata = ? WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                    new Object[] {JSON.toJSONString(data), appId, orgId, actBookId});
        } else {
            DB.execute(DBRoute.basedata, "INSERT INTO t_bas_sysparameter (fid, fappid, fviewtype, forgid, factbookid, fdata) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {java.util.UUID.randomUUID().toString(), appId, viewType, orgId, actBookId, JSON.toJSONString(data)});
        }
    }
}
