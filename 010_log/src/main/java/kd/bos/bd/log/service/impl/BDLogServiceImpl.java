/*
 * Lets other callers record a log without waiting for storage. It checks the BDLogInfo, stamps
 * every record with details of the current request's operator and client, then publishes the whole
 * object to the BD region and queue. Invalid input and publish failures are both only logged, so
 * the caller gets no error either way.
 */
package kd.bos.bd.log.service.impl;

import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.IBDLogService;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 提供给其他调用方使用，调用后生成消息
 */
public class BDLogServiceImpl implements IBDLogService {

    private static Log logger = LogFactory.getLog(BDLogServiceImpl.class);

    @Override
    public void addLog(BDLogInfo bdLogInfo) {

        if (null == bdLogInfo) {
            return;
        }

        String logType = bdLogInfo.getLogType();
        EnumBDLogType anEnum = EnumBDLogType.getEnum(logType);
        // Only UNKNOW is rejected here; the description of any other type is used in the later log
        // lines.
        if (EnumBDLogType.UNKNOW == anEnum) {
            logger.info("BDLogService.addLog, 日志类型不存在或非法!");
            return;
        }
        String logTypeDesc = anEnum.getDescri();

        List<Map<String, Object>> list = bdLogInfo.getList();
        if (CollectionUtils.isEmpty(list)) {
            logger.info("BDLogService.addLog, [{}], 日志记录为空!", logTypeDesc);
            return;
        }

        // A new publisher is created for each call and always closed in the finally block, even
        // when publishing throws.
        MessagePublisher pub = MQFactory.get().createSimplePublisher(EnumBDLogType.BD.getRegion(), EnumBDLogType.BD.getQueueName());
        try {
            // 每条记录填充相同的操作信息
            list.stream().forEach(map -> {
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", TimeServiceHelper.now());
                map.put("client_type", RequestContext.get().getClient());
                map.put("client_ip", RequestContext.get().getLoginIP());
                map.put("client_name", RequestContext.get().getClient());
            });

            pub.publish(bdLogInfo);
        } catch (Exception e) {
            // Failures are logged at info level and not rethrown, so addLog always returns
            // normally.
            logger.info("BDLogService.addLog, [{}], 消息发送异常!", logTypeDesc, e);
        } finally {
            pub.close();
        }
    }
}
