// Stand-in for the platform: writes an entity's bill parameters (t_bas_sysparameter, fappid 'billparameter'), merged into those kept.
package kd.bos.param;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ParameterWriter {
    public static void saveBillParameter(String entityNumber, Map<String, Object> values) {
        String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fsubsystem = ? AND fappid = ?",
                new Object[] {entityNumber, "billparameter"}, rs -> rs.next() ? rs.getString(1) : null);
        JSONObject json = data == null ? new JSONObject() : JSON.parseObject(data);
        json.putAll(values);
        if (data == null) {
            DB.execute(DBRoute.basedata, "INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES (?, ?, ?, ?)",
                    new Object[] {String.valueOf(DB.genGlobalLongId()), entityNumber, "billparameter", json.toJSONString()});
        } else {
            DB.execute(DBRoute.basedata, "UPDATE t_bas_sysparameter SET fdata = ? WHERE fsubsystem = ? AND fappid = ?",
                    new Object[] {json.toJSONString(), entityNumber, "billparameter"});
        }
    }
}
