/*
 * Reads the selected columns of one t_perm_log row by fid on the log route and returns them under
 * keys the caller chooses, trimming the operTime value to whole seconds.
 */
package kd.bos.permission.log.service;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class PermLogService {

    /**
     * The map's values are column names and its keys are result keys. A null or empty map returns
     * null. For {"operTime": "fopertime"} and id 7, the query is select fopertime from t_perm_log
     * where fid = '7', and the result has a single operTime entry.
     */
    public static Map<String, String> selectSingleFromPermLog(final Map<String, String> copyObjNameAndselectField,
                                                              final Long id) {

        Collection<String> fields = null;
        if (copyObjNameAndselectField != null) {
            fields = copyObjNameAndselectField.values();
        }
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }

        boolean isFirst = true;
        final StringBuilder sql = new StringBuilder().append("select ");
        for (final String field : fields) {
            if (isFirst) {
                sql.append(field);
                isFirst = false;
            } else {
                sql.append(',').append(field);
            }
        }
        sql.append(" from ").append("t_perm_log").append(" where fid = '").append(id).append('\'');

        return DB.query(DBRoute.log, sql.toString(), new ResultSetHandler<Map<String, String>>() {

                @Override
                public Map<String, String> handle(final ResultSet rs) throws Exception {

                    final Map<String, String> result = new HashMap<>(8);
                    String key;
                    String value;
                    // When more than one row matches, later rows overwrite earlier values under
                    // the same key. No match returns an empty map.
                    while (rs.next()) {
                        for (final Map.Entry<String, String> fieldAndName : copyObjNameAndselectField.entrySet()) {
                            key = fieldAndName.getKey();
                            value = rs.getString(fieldAndName.getValue());
                            // Only the key operTime is trimmed, and only when its text is
                            // non-empty. Other keys, and empty or null values, are stored as read.
                            // The first 19 characters make up the date and time to the second. A
                            // non-empty value shorter than 19 characters makes substring throw
                            // StringIndexOutOfBoundsException.
                            if ("operTime".equals(key) && StringUtils.isNotEmpty(value)) {
                                // 时间从2021-01-13 13:18:58.0 转换为 2021-01-13 13:18:58
                                final String timeStr = value.substring(0, 19);
                                result.put(key, timeStr);
                            } else {
                                result.put(key, value);
                            }
                        }
                    }
                    return result;
                }
            });
    }

}
