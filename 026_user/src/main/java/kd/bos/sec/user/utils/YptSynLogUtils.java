/*
 * Deletes the cloud-platform sync failure log rows of the given users with one parameterised
 * statement on the base route.
 */
package kd.bos.sec.user.utils;

import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.org.utils.Utils;

/**
 * 人员同步到云平台的失败日志（bos_user_syntoyptfaillog）
 */
public class YptSynLogUtils {

    private YptSynLogUtils() {
    }

    /**
     * 删除这些人员的同步失败日志（bos_user_syntoyptfaillog）；人员已删除时也按人员ID删除
     */
    public static void deleteLogByUserIds(List<Long> userIds) {
        // An empty IN list would be invalid SQL, so the database is not touched when there are no
        // ids.
        if (Utils.isListEmpty(userIds)) {
            return;
        }
        // One placeholder per id, e.g. three ids give "?,?,?", so the ids are bound as parameters.
        String marks = String.join(",", Collections.nCopies(userIds.size(), "?"));
        DB.execute(DBRoute.base, "DELETE FROM t_sec_user_syntoyptfaillog WHERE fuserid IN (" + marks + ")", userIds.toArray());
    }
}
