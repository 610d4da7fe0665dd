/*
 * Decides whether a stored log message needs follow-up handling, and if so publishes it through
 * ExtMQPublishService. Each guard that fails only logs at info level and returns. A send failure
 * is logged, not thrown, so the caller's earlier save still counts as successful.
 */
package kd.bos.bd.log.service;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.rabbitmq.ExtMQPublishService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class ExtHandlePublishService {
    private static Log log = LogFactory.getLog(ExtHandlePublishService.class);

    /**
     * 需要后置处理时，按日志类型发送后置处理消息，发送异常只记录日志
     * @param extHandleMsg
     */
    public static void needExtHandle(ExtHandleMsg extHandleMsg) {

        boolean needExt = extHandleMsg.isNeedExt();
        if (!needExt) {
            return;
        }

        String logType = extHandleMsg.getLogType();
        Integer num = extHandleMsg.getNum();
        // Uses the same validity rule as BDLogSaveService.saveToEs: a non-empty type and a
        // non-zero num.
        if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
            log.info("GenDiffService.needExtHandle, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return;
        }

        EnumBDLogType enumBDLogType = EnumBDLogType.getEnum(logType);
        // A type that resolves to null or UNKNOW has no follow-up queue to target.
        if (null == enumBDLogType || EnumBDLogType.UNKNOW == enumBDLogType) {
            log.info("GenDiffService.needExtHandle, unknow logtype, logType：{}", logType);
            return;
        }

        String extHandleRegion = enumBDLogType.getExtHandleRegion();
        String extHandleQueueName = enumBDLogType.getExtHandleQueueName();
        // The log type must declare both a region and a queue name. If either is empty, the
        // message is treated as needing no follow-up.
        if (StringUtils.isEmpty(extHandleRegion) || StringUtils.isEmpty(extHandleQueueName)) {
            log.info("GenDiffService.needExtHandle, extHandleRegion or extHandleQueueName is empty, logType：{}", logType);
            return;
        }

        ExtMQPublishService pub = ExtMQPublishService.getInstance();
        // Send errors are swallowed here, so they never reach saveToDB or saveToEs.
        try {
            pub.send(extHandleMsg,logType);
        }catch (Exception e) {
            log.error("GenDiffService.needExtHandle, publish msg error, logType：{}", logType, e);
        }
    }
}
