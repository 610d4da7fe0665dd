/*
 * Consumes queue messages asking for a permission log diff to be generated, and settles each one
 * through the MessageAcker. A message must be an ExtHandleMsg with a non-empty log type, a
 * non-zero num and a type accepted by EnumBDLogType; failing any of these it is discarded. Valid
 * messages go to GenDiffService, either to ES or to the database, and are acked on success or
 * denied when generation throws.
 */
package kd.bos.permission.log.consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.permission.log.service.GenDiffService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限变更日志差异产生消费者
 */
public class PermLogDiffConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(PermLogDiffConsumer.class);


    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        ExtHandleMsg extHandleMsg = null;
        if (body instanceof ExtHandleMsg) {
            extHandleMsg = (ExtHandleMsg) body;
            String logType = extHandleMsg.getLogType();
            Integer num = extHandleMsg.getNum();

            // A null or zero num is rejected; any other value, negative included, passes this
            // check.
            if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
                logger.info("PermLogDiffConsumer.onMessage, param invalid, extHandleMsg：{}", JSON.toJSONString(extHandleMsg));
                acker.discard(messageId);
                return ;
            }
        } else {
            logger.error("PermLogDiffConsumer.onMessage, 传入参数类型不是提醒生成日志差异!");
            acker.discard(messageId);
            return ;
        }

        // Read again from the message because the earlier local was scoped to the if block.
        String logType = extHandleMsg.getLogType();
        boolean checkLogType = EnumBDLogType.checkLogType(logType);
        if (!checkLogType) {
            logger.error("PermLogDiffConsumer.onMessage, 日志类型不存在或非法!");
            acker.discard(messageId);
            return ;
        }

        String logTypeDesc = EnumBDLogType.getDescriByType(logType);

        // When ES is deployed for this log type, the diff goes only to ES, with item2 passed
        // along. The method returns after that branch, acked when the write went through, so the
        // DB path is never reached.
        Tuple<Boolean, String> deployEs = EsUtils.hasDeployedEs(logType);
        if (deployEs.item1) {
            // 基础数据日志 ES 再特殊处理
            try {
                GenDiffService.genDiff2Es(extHandleMsg, deployEs.item2);
                acker.ack(messageId);
            } catch (Exception e) {
                logger.error("PermLogDiffConsumer.onMessage, [{}], 产生日志差异，并存储 es 异常!", logTypeDesc, e);
                acker.deny(messageId);
            }
            return ;
        }

        try {
            // Only probes that logType names an existing entity; the new object is not used
            // further, and a null result or an exception both discard the message rather than deny
            // it.
            DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(logType);
            if (null == logObj) {
                logger.info("PermLogDiffConsumer.onMessage, [{}], 产生日志差异，表单:{} 不存在", logTypeDesc, logType);
                acker.discard(messageId);
                return ;
            }
        } catch (Exception e) {
            logger.error("PermLogDiffConsumer.onMessage, [{}], 产生日志差异，表单:{} 元数据不存在", logTypeDesc, logType, e);
            acker.discard(messageId);
            return ;
        }

        try {
            // A false result from the DB path is discarded rather than denied, so only an
            // exception here leads to deny.
            boolean ack = GenDiffService.genDiff2DB(extHandleMsg);
            if (ack) {
                acker.ack(messageId);
                return;
            }
            acker.discard(messageId);
        } catch (Exception e) {
            logger.error("PermLogDiffConsumer.onMessage, [{}], 产生日志差异， 数据库 异常!", logTypeDesc, e);
            acker.deny(messageId);
        }
    }
}
