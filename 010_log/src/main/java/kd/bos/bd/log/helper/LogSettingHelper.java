/*
 * Reads and updates per-log-type settings rows in t_bdlog_setting on the log database route.
 * Lookups bind the log type as a parameter. The update builds its SQL by appending the values
 * directly.
 */
package kd.bos.bd.log.helper;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.TimeServiceHelper;

public class LogSettingHelper {

    /**
     * 获取 日志类型 数据 ID
     */
    public static Long getId(String logType) {
        StringBuilder sb = new StringBuilder();
        sb.append("select fid from ").append("t_bdlog_setting")
                .append(" where flog_type=?");
        return DB.query(DBRoute.log, sb.toString(), new Object[]{logType}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                // Only the first matching row is read.
                if(rs.next()){
                    return rs.getLong("fid");
                }
                // A log type with no row yields 0L rather than null, so callers test for zero.
                return 0L;
            }
        });
    }

    public static Map<String,Object> getRecord(String logType){
        StringBuilder sb = new StringBuilder();
        sb.append("select fid, flog_type, fenable_log, farchivea_period, fauto_archivea,farchivea_retaindays, ")
                .append("farchived_count, fauto_cleartimes, fcreate_time, fmodify_time ")
                .append("from ").append("t_bdlog_setting");

        sb.append(" where flog_type=?");

        return DB.query(DBRoute.log, sb.toString(), new Object[]{logType}, new ResultSetHandler<Map<String,Object>>() {
            @Override
            public Map<String,Object> handle(ResultSet rs) throws Exception {
                // If no row matches, an empty map is returned. If several rows match, later rows
                // overwrite the same keys, so the last row read wins.
                Map<String, Object> map = new HashMap<>(1);
                while (rs.next()) {
                    map.put("fid", rs.getLong("fid"));
                    map.put("flog_type", rs.getString("flog_type"));
                    map.put("fenable_log", rs.getString("fenable_log"));
                    int farchivea_period = rs.getInt("farchivea_period");
                    // getInt returns 0 for SQL NULL, so a NULL, zero or negative period becomes 3.
                    // For example, a stored -1 yields 3, and a stored 7 stays 7.
                    map.put("farchivea_period", farchivea_period > 0 ? farchivea_period : 3);
                    map.put("fauto_archivea", rs.getLong("fauto_archivea"));
                    int farchivea_retaindays = rs.getInt("farchivea_retaindays");
                    // Retain days use the same fallback: any value not above zero becomes 3.
                    map.put("farchivea_retaindays", farchivea_retaindays > 0 ? farchivea_retaindays : 3);
                    map.put("farchived_count", rs.getLong("farchived_count"));
                    map.put("fauto_cleartimes", rs.getLong("fauto_cleartimes"));
                    map.put("fcreate_time", rs.getDate("fcreate_time"));
                    map.put("fmodify_time", rs.getDate("fmodify_time"));
                }
                return map;
            }
        });
    }

    /**
     * 通过ID修改归档期限
     */
    public static void updateRetainDaysById(Long id, Long periodDay, Long retaindays) {
        StringBuilder sql = new StringBuilder();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The Long values are appended as text. A null argument becomes the literal text null in
        // the statement.
        sql.append("update ").append("t_bdlog_setting").append(" set farchivea_period=").append(periodDay).append(", ");
        sql.append(" farchivea_retaindays=").append(retaindays).append(", ");
        // The modify time comes from TimeServiceHelper.now() and is formatted to seconds as a
        // quoted string literal. The formatter is local to the call, so it is not shared between
        // threads.
        sql.append(" fmodify_time='").append(simpleDateFormat.format(TimeServiceHelper.now())).append("'");
        sql.append(" where fid=").append(id);
        DB.execute(DBRoute.log, sql.toString());
    }
}
