/*
 * Scheduled task that reads the permission-log setting record and, when that record holds a
 * retention day count, deletes rows from the permission-log archive table whose filing time falls
 * before midnight of that many days ago. If the setting record or the count is absent, it returns
 * without logging or deleting anything.
 */
package kd.bos.permission.log.timetask;

import java.time.LocalDate;
import java.util.Map;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 权限日志的归档清理任务
 *     删除归档表中超过保留天数的记录
 */
public class PermLogArchiveCleanTask extends AbstractTask {

    private static Log log = LogFactory.getLog(PermLogArchiveCleanTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Map<String, Object> logSetMap = LogSettingHelper.getRecord(EnumBDLogType.PERM.getType());
        if (CollectionUtils.isEmpty(logSetMap)) {
            return;
        }
        // The value is cast directly, so the setting must store the retention days as an Integer.
        Integer farchivea_retaindays = (Integer) logSetMap.get("farchivea_retaindays");
        if (null == farchivea_retaindays) {
            return;
        }

        log.info("权限日志归档清理-定时任务, 启动");
        long startTime = System.currentTimeMillis();

        start(farchivea_retaindays);

        long spendTime = System.currentTimeMillis() - startTime;
        log.info("权限日志归档清理-定时任务, 完成所花费时长：" + spendTime);
    }

    private void start(Integer farchivea_retaindays) {
        LocalDate localDate = LocalDate.now();
        // The cutoff is the start of a day. With 30 retain days, the delete removes rows filed
        // before 00:00 thirty days back, and rows filed later on that day are kept.
        LocalDate endDate = localDate.minusDays(farchivea_retaindays);

        StringBuilder delSql = new StringBuilder();
        delSql.append("delete from ").append("t_perm_log_archive");
        delSql.append(" where ffiling_time < ").append("{ts'").append(endDate).append(" 00:00:00'}");
        DB.execute(DBRoute.log, delSql.toString());
    }

}
