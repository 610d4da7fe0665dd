// Stand-in for the platform: what the current run mode hides (rows of t_host_blacklist of the types runmode.cloud, runmode.app, runmode.form and runmode.formid), as quoted SQL lists or filters.
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class RunModeServiceHelper {

    /** Whether the platform runs in group (galaxy) mode: the setting kdhost.galaxymode (default no). */
    public static boolean isGalaxyMode() {
        return Boolean.getBoolean("kdhost.galaxymode");
    }

    private static List<String> values(String type, String owner) {
        return DB.query(DBRoute.meta, "SELECT fvalue FROM t_host_blacklist WHERE ftype = ?" + (owner == null ? "" : " AND fowner = ?") + " ORDER BY fvalue",
                owner == null ? new Object[] {type} : new Object[] {type, owner}, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(rs.getString(1));
                    }
                    return list;
                });
    }

    private static String quoted(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'').append(v.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }

    private static QFilter[] withNotIn(QFilter[] filters, String key, List<String> values) {
        if (values.isEmpty()) {
            return filters;
        }
        List<QFilter> list = filters == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filters));
        list.add(new QFilter(key, "not in", values));
        return list.toArray(new QFilter[0]);
    }

    /** The clouds the run mode hides: id -> id. */
    public static java.util.Map<String, String> getCloudBlacklist() {
        java.util.Map<String, String> map = new java.util.LinkedHashMap<>();
        for (String v : values("runmode.cloud", null)) {
            map.put(v, v);
        }
        return map;
    }

    public static String getCloudIdsFromBlackList() {
        return quoted(values("runmode.cloud", null));
    }

    public static String getAppIdFromBlacklist() {
        return quoted(values("runmode.app", null));
    }

    public static String getEntityNumFromBlacklist(String appNumber) {
        return quoted(values("runmode.form", appNumber));
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String key) {
        return withNotIn(filters, key, values("runmode.app", null));
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String key) {
        return withNotIn(filters, key, values("runmode.formid", null));
    }

    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String key) {
        return withNotIn(filters, key, values("runmode.cloud", null));
    }
}
