/*
 * Reads the operation detail of one permission log from t_perm_log_diff_oprinfo on the log route
 * and returns the requested columns under names the caller chooses.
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

public class PermLogOprInfoService {

    /**
     * The map's values are the column names put in the select list, and its keys are the result
     * keys. A null or empty map returns null, not an empty map. For {"name": "fname"} and id 7,
     * the query is select fname from t_perm_log_diff_oprinfo where fperm_logid = '7'.
     */
    public static Map<String, String> selectSingleFromOprInfo(final Map<String, String> copyObjNameAndselectField,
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
        sql.append(" from ").append("t_perm_log_diff_oprinfo").append(" where fperm_logid = '").append(id).append('\'');

        return DB.query(DBRoute.log, sql.toString(), new ResultSetHandler<Map<String, String>>() {

                @Override
                public Map<String, String> handle(final ResultSet rs) throws Exception {

                    final Map<String, String> result = new HashMap<>(8);
                    // When several rows match, each one overwrites the same keys, so the last row
                    // read wins. No match gives an empty map.
                    while (rs.next()) {
                        for (final Map.Entry<String, String> fieldAndName : copyObjNameAndselectField.entrySet()) {
                            result.put(fieldAndName.getKey(), rs.getString(fieldAndName.getValue()));
                        }
                    }
                    return result;
                }
            });
    }

}
