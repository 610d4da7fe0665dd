/*
 * A scheduled task that retries delivery of messages stored in t_bdlog_failmsg. Each row with
 * fewer than three retries whose next retry time has passed has its JSON message parsed into
 * BDLogInfo entries. Each entry is resent through BDMQPublishService. If every send succeeds, the
 * row is deleted; otherwise its retry count goes up and its next retry time is pushed later, with
 * a longer wait after each failure.
 */
package kd.bos.bd.log.timetask;

import com.alibaba.fastjson.JSON;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.rabbitmq.BDMQPublishService;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

/**
 * rabbitmq 操作日志消息重试投递任务
 */
public class BDLogFailMsgResendTask extends AbstractTask {

    private static Log log = LogFactory.getLog(BDLogFailMsgResendTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        StringBuilder sql = new StringBuilder("select fid, fmessage, fretrytimes, fnextretrytime, fcreatetime from ");
        sql.append("t_bdlog_failmsg");
        // Once fretrytimes reaches 3, a row is never selected again, so a message gets at most
        // three retries and then stays in the table.
        sql.append(" where fretrytimes <3");

        // The DataSet is closed by try-with-resources. An exception in any row ends the loop for
        // all remaining rows and is only logged.
        try(DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.log, sql.toString())) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();

                long id = row.getLong(0);
                String message = row.getString(1);
                // fmessage holds a JSON array of BDLogInfo, so one row can carry several logs.
                List<BDLogInfo> appLogInfoList = JSON.parseArray(message, BDLogInfo.class);
                int retryTime = row.getInteger(2);
                Long nextTime = row.getLong(3);

                // 未到下次重试时间
                if (nextTime != null && nextTime != 0 && Long.parseLong(String.valueOf(nextTime)) > System.currentTimeMillis()) {
                    continue;
                }

                // each kept log goes as the BDLogInfo the queue's consumer (BDLogConsumer) takes
                boolean result = true;
                for (BDLogInfo appLogInfo : appLogInfoList) {
                    result = result && BDMQPublishService.getInstance().sendForResult(appLogInfo);
                }
                if (result) {
                    clearRecord(id);
                }else {
                    updateRecord(id,retryTime);
                }
            }
        } catch (Exception e) {
            log.error("BDLogFailMsgResendTask.execute, rabbitmq 权限操作日志重试投递任务, 运行异常 ", e);
        }
    }

    /**
     * Deletes the row by id. If the delete fails, it is only logged and the row stays, so its
     * messages are sent again on the next run.
     */
    private void clearRecord(long id) {
        try {
            StringBuilder sql = new StringBuilder("delete from ");
            sql.append("t_bdlog_failmsg");
            sql.append(" where fid=");
            sql.append(id);

            DB.execute(DBRoute.log,sql.toString());
        } catch (Exception e) {
            log.error("BDLogFailMsgResendTask.clearRecord, rabbitmq 权限操作日志重试投递任务，清除发送成功记录失败", e);
        }
    }

    private void updateRecord(long id, int retryTime) {
        // Sets the wait from the count before this failure: 0 adds 300000 ms (5 min), 1 adds
        // 600000 ms (10 min), 2 adds 900000 ms (15 min). For example, a row failing at time T with
        // fretrytimes 1 becomes 2, due at T+600000.
        long nextRetryTime = System.currentTimeMillis();
        if (0 == retryTime) {
            nextRetryTime += 300000L;
        }else if (1 == retryTime) {
            nextRetryTime += 600000L;
        }else if (2 == retryTime) {
            nextRetryTime += 900000L;
        }

        StringBuilder sql = new StringBuilder("update ");
        sql.append("t_bdlog_failmsg");
        // Once the count reaches 3, the row is excluded by the select's fretrytimes < 3 condition.
        sql.append(" set fretrytimes=").append(retryTime + 1).append(",");
        sql.append(" fnextretrytime=").append(nextRetryTime);
        sql.append(" where fid = ").append(id);

        try {
            DB.execute(DBRoute.log, sql.toString());
        } catch (Exception e) {
            log.error("BDLogFailMsgResendTask.updateRecord, rabbitmq 权限操作日志重试投递任务，更新记录信息失败", e);
        }
    }
}
