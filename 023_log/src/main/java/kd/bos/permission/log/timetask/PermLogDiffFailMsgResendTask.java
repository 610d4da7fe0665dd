/*
 * Scheduled task that retries publishing permission-log diff messages stored in
 * t_perm_log_diff_failmsg. It reads every row with fewer than three retries, parses the stored
 * JSON into an ExtHandleMsg, and skips rows whose next retry time is still in the future. Each due
 * message is published through ExtMQPublishService. On success, clearRecord deletes the row; on
 * failure, updateRecord increments the retry count and pushes the next attempt back. Exceptions
 * are logged and not rethrown.
 */
package kd.bos.permission.log.timetask;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.rabbitmq.ExtMQPublishService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class PermLogDiffFailMsgResendTask extends AbstractTask {

    private static Log log = LogFactory.getLog(PermLogDiffFailMsgResendTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        StringBuilder sql = new StringBuilder("select fid, fmessage, fretrytimes, fnextretrytime, fcreatetime from ");
        sql.append("t_perm_log_diff_failmsg");
        // Rows that reach 3 retries are no longer selected and stay in the table. Together with
        // updateRecord, this allows at most three resend attempts per row.
        sql.append(" where fretrytimes <3");

        // The data set closes with the try. An exception partway through leaves the remaining rows
        // for the next run.
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                long id = row.getLong(0);
                String message = row.getString(1);

                // 执行发送日志的过程: the diff queue carries the ExtHandleMsg that was refused
                ExtHandleMsg extHandleMsg = JSON.parseObject(message, ExtHandleMsg.class);
                // An empty message is skipped and its row stays in the table.
                if (null == extHandleMsg) {
                    // 如果没有有效log的信息, 则忽略
                    continue;
                }
                String logType = extHandleMsg.getLogType();

                int retryTime = row.getInteger(2);
                Long nextTime = row.getLong(3);

                // A null or zero next-retry time means the row is due now. Otherwise the value is
                // epoch milliseconds, as written by updateRecord.
                if (null != nextTime && 0 != nextTime && Long.parseLong(String.valueOf(nextTime)) > System.currentTimeMillis()) {
                    // 如果下一次时间没有到的话, 则跳过
                    continue;
                }

                // The message's own log type is passed along with it to the publisher.
                boolean result = ExtMQPublishService.getInstance().sendForResult(extHandleMsg, logType);
                if (result) {
                    // 发送成功, 从失败的表中清除掉
                    clearRecord(id);
                } else {
                    // 发送失败, 更新失败次数
                    updateRecord(id, retryTime);
                }
            }
        } catch (Exception e) {
            log.error("PermLogDiffFailMsgResendTask.execute, rabbitmq 权限操作日志重试投递任务, 运行异常 ", e);
        }

    }

    /**
     * 发送成功, 需要清除记录
     * @param id 失败记录的id
     */
    private void clearRecord(long id) {
        // A failed delete is only logged, so the row remains and its message can be published
        // again on the next run.
        try {
            StringBuilder sql = new StringBuilder("delete from ");
            sql.append("t_perm_log_diff_failmsg");
            sql.append(" where fid=");
            sql.append(id);
            DB.execute(DBRoute.log, sql.toString());
        } catch (Exception e) {
            log.error("PermLogDiffFailMsgResendTask.clearRecord, rabbitmq 权限操作日志重试投递任务，清除发送成功记录失败", e);
        }
    }

    /**
     * 发送失败, 累计更新日志记录
     * @param id 失败记录的id
     * @param retryTime 已重试的次数
     */
    private void updateRecord(long id, int retryTime) {
        // 计算下一次重试时间
        long nextRetryTime = System.currentTimeMillis();
        // The delay grows with each failure: 300000 ms (5 minutes) after the first, 600000 after
        // the second, and 900000 after the third. For example, a row at retryTime 1 that fails
        // again gets fretrytimes 2 and a next try ten minutes out. Any other retryTime adds no
        // delay.
        if (0 == retryTime) {
            nextRetryTime += 300000;
        } else if (1 == retryTime) {
            nextRetryTime += 600000;
        } else if (2 == retryTime) {
            nextRetryTime += 900000;
        }

        StringBuilder sql = new StringBuilder("update ");
        sql.append("t_perm_log_diff_failmsg");
        sql.append(" set fretrytimes=").append(retryTime + 1).append(',');
        sql.append(" fnextretrytime=").append(nextRetryTime);
        sql.append(" where fid = ").append(id);
        // If this update fails, the row keeps its old count and retry time, so it is attempted
        // again on the next run.
        try {
            DB.execute(DBRoute.log, sql.toString());
        } catch (Exception e) {
            log.error("PermLogDiffFailMsgResendTask.updateRecord, rabbitmq 权限操作日志重试投递任务，更新记录信息失败", e);
        }
    }
}
