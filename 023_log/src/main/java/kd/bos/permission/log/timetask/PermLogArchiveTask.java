/*
 * Scheduled task that moves permission-log rows older than the configured archive period from
 * t_perm_log into t_perm_log_archive. execute reads the period from the permission log settings
 * and returns quietly if it is missing. start then reads the old rows with one query, copies each
 * row into an array in COLUMN order, and stamps every row with a filing time taken once per run.
 * It writes these arrays through batchInsert in batches of 1000. Only after every batch is written
 * does it delete rows from the source table, using the same cutoff string as the query.
 */
package kd.bos.permission.log.timetask;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.LogSettingHelper;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.xdb.QueryTimeout;

import org.apache.commons.lang3.StringUtils;

/**
 * 权限日志的归档任务
 */
public class PermLogArchiveTask extends AbstractTask {

    private static Log log = LogFactory.getLog(PermLogArchiveTask.class);

    /**
     * The select lists these columns in this order and the insert uses the same list, so
     * row.get(j) by position lines up with placeholder j. ffiling_time is selected too, but its
     * value is replaced by the run time before insert.
     */
    private static final String[] COLUMN = {"fid", "fnumber", "fbusi_from", "fbusi_type", "fcloud_id", "fcloud_name", "fapp_id", "fapp_name",
            "fform_identity", "fform_name", "fperm_item_id", "fperm_item_name", "fop", "fopbtn", "finterface_method", "fop_item_id", "fop_item_number",
            "fop_item_name", "fpre_data", "fafter_data", "fdiff_content", "foper_id", "foper_name", "foper_number", "foper_username",
            "foper_org_id", "foper_org_name", "foper_time", "fop_desc", "fclient_type", "fclient_ip", "fclient_name",
            "fcreate_time", "fmodify_time", "fhas_gendiff", "ffiling_time"};

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        Map<String, Object> logSetMap = LogSettingHelper.getRecord(EnumBDLogType.PERM.getType());
        if (CollectionUtils.isEmpty(logSetMap)) {
            return;
        }
        Integer farchivea_period = (Integer) logSetMap.get("farchivea_period");
        if (null == farchivea_period) {
            return;
        }

        log.info("权限日志归档-定时任务, 启动");
        long startTime = System.currentTimeMillis();

        start(farchivea_period);

        long spendTime = System.currentTimeMillis() - startTime;
        log.info("权限日志归档-定时任务, 完成所花费时长：" + spendTime);
    }

    /**
     * 对权限日志做归档的处理
     * @param farchivea_period 归档周期（天）
     */
    private void start(Integer farchivea_period) {

        DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime now = LocalDateTime.now();
        // 找归档周期之前的数据
        LocalDateTime dayAgo = now.minusDays(farchivea_period);

        // Taken once, so all rows archived in one run share one filing time, which the clean task
        // later compares against its retention cutoff.
        Date curTime = new Date();
        String timeStr = String.format("{ts'%s'}", dayAgo.format(timeFormatter));
        String sql = "select " + StringUtils.join(COLUMN, ",") + " from " + "t_perm_log" + " where foper_time < " + timeStr;
        log.info("权限日志归档-定时任务, 执行的查询sql语句【" + sql + "】");

        String writeRecordSql = this.calcWriteRecordSql(COLUMN, "t_perm_log_archive");
        log.info("权限日志归档-定时任务, 执行的插入sql语句【" + writeRecordSql + "】");

        DataSet ds = null;
        int archiveCount = 0;

        // The query, the inserts and the delete all run inside this timeout scope, which closes
        // when the block exits.
        try (QueryTimeout timeout = DB.timeout(1200)) {
            int batchSize = 1000;
            List<Object[]> writeBuffer = new ArrayList<>(batchSize);

            ds = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql);
            while (ds.hasNext()) {
                Row row = ds.next();
                Object[] record = new Object[COLUMN.length];
                for (int j = 0; j < COLUMN.length; j++) {
                    String columnName = COLUMN[j];
                    if ("ffiling_time".equals(columnName)) {
                        // 归档时间
                        record[j] = curTime;
                    } else {
                        record[j] = row.get(j);
                    }
                }
                writeBuffer.add(record);

                // Flushing at the batch size keeps the buffer bounded. For example, 2,350 old rows
                // are written as 1000 and 1000 inside the loop, then 350 in the block below.
                if (writeBuffer.size() >= batchSize) {
                    // 落库
                    this.batchInsert(writeBuffer, writeRecordSql);
                    // 累计归档数据量
                    archiveCount += writeBuffer.size();
                    // 清理缓存
                    writeBuffer.clear();
                }
            }

            // Writes the final partial batch that never reached the batch size.
            if (!writeBuffer.isEmpty()) {
                // 落库
                this.batchInsert(writeBuffer, writeRecordSql);
                // 累计归档数据量
                archiveCount += writeBuffer.size();
                // 清理缓存
                writeBuffer.clear();
            }
            // The count includes rows handed to batchInsert and then skipped as duplicates, so it
            // can exceed the rows newly inserted.
            log.info("权限日志归档-定时任务, 归档数据量共：{}", archiveCount);

            // 删除已归档的权限日志记录
            StringBuilder delSql = new StringBuilder();
            delSql.append("delete from ").append("t_perm_log");
            delSql.append(" where foper_time < ").append(timeStr);
            // This delete runs only if every batch succeeded. If batchInsert throws, the source
            // rows stay in place, and batches already written remain committed in their own
            // transactions.
            DB.execute(DBRoute.log, delSql.toString());

        } catch (Exception e) {
            log.info("权限日志归档-定时任务, 发生异常", e);
            // Rethrown after logging so the failure leaves execute; the finally block still closes
            // the data set.
            throw e;
        } finally {
            if (null != ds) {
                ds.close();
            }
        }
    }

    /**
     * 批量写入归档表, 唯一性冲突时忽略
     * @param records 待写入的记录
     * @param writeRecordSql 插入的sql语句
     */
    private void batchInsert(List<Object[]> records, String writeRecordSql) {
        // Each call opens a new transaction, so a batch commits independently of the caller. The
        // handle is closed before the catch runs, so a failed batch is rolled back before any
        // retry.
        try (TXHandle h = TX.requiresNew()) {
            // 批量插入数据库
            DB.executeBatch(DBRoute.log, writeRecordSql, records);
        } catch (Exception e) {
            // The direct cause's text is checked when there is one; otherwise the exception's own
            // text is used.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            String errorMsg = cause.toString();
            // Duplicate-key messages from Oracle, MySQL and PostgreSQL are matched, so rows
            // already archived by an earlier run that failed before its delete do not stop this
            // run. In that case the batch is retried row by row and only the duplicate rows are skipped.
            if (errorMsg.contains("ORA-00001") || errorMsg.contains("Duplicate entry")
                    || errorMsg.contains("duplicate key value violates unique")) {
                // Each single-row call either inserts its row, ignores its own duplicate, or
                // throws for any other error.
                if (records.size() > 1) {
                    for (Object[] record : records) {
                        this.batchInsert(Collections.singletonList(record), writeRecordSql);
                    }
                    return;
                }
                // 插入时数据唯一性重复了，这里忽略掉
                log.info("权限日志归档-定时任务, 数据唯一性约束的条件忽略");
            } else {
                // Any other error propagates up to start, which then skips the delete of the
                // source rows.
                throw e;
            }
        }
    }

    /**
     * 计算插入的sql语句
     */
    public String calcWriteRecordSql(String[] column, String table) {
        // Builds one placeholder per column. For the 36 entries of COLUMN, this yields an insert
        // listing fid through ffiling_time with 36 question marks.
        List<String> valueHolders = new ArrayList<>(column.length);
        for (int i = 0; i < column.length; i++) {
            valueHolders.add("?");
        }
        String writeSqlTemplate = "insert into %s (" + StringUtils.join(column, ",") + ") values(" + StringUtils.join(valueHolders, ",") + ")";
        // Only the table name goes through the format; the column and placeholder lists are
        // already joined into the template.
        return String.format(writeSqlTemplate, table);
    }
}
