/*
 * Stores a batch of log records, given as maps, either in Elasticsearch (saveToEs) or through the
 * form save service (saveToDB). Only after the write returns does it pass the message to
 * ExtHandlePublishService.needExtHandle for follow-up processing. If the write fails, no follow-up
 * message is sent. saveToEs checks the message fields and the tenant's Elasticsearch settings,
 * then gives each record a generated id. saveToDB turns each map into a DynamicObject of the
 * entity named by the log type and turns every failure into a KDBizException.
 */
package kd.bos.bd.log.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.es.BDLogEsService;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础平台操作/业务日志，消息消费处理，数据存储
 *
 */
public class BDLogSaveService {

    private static Log log = LogFactory.getLog(BDLogSaveService.class);

    /**
     * Returns quietly when there are no records, or when the message has an empty log type or a
     * null or zero num. A missing Elasticsearch configuration throws instead, so the caller sees
     * it as an error.
     */
    public static void saveToEs(ExtHandleMsg extHandleMsg, List<Map<String,Object>> records, String index) throws Exception {
        if (CollectionUtils.isEmpty(records)) {
            return;
        }

        String logType = extHandleMsg.getLogType();
        Integer num = extHandleMsg.getNum();
        if (StringUtils.isEmpty(logType) || null == num || num.equals(0)) {
            log.info("BDLogSaveService.saveToEs, param invalid, needExtHandleMsg：{}", JSON.toJSONString(extHandleMsg));
            return;
        }

        // 获取配置信息
        JSONObject properties = EsUtils.getTenantEsProperties(logType);
        if (properties == null || properties.size() <= 0) {
            log.error("[{}], 消息日志写入Elasticsearch，配置信息获取为空", EnumBDLogType.getDescriByType(logType));
            throw new RuntimeException("message log write to es, es config is empty.");
        }

        // 生成数据id，写入日志原始数据
        long[] ids = ID.genLongIds(records.size());
        for (int i = 0; i < records.size(); i++) {
            Map<String, Object> map = records.get(i);
            map.put("id", ids[i]);
        }
        // If batchSave throws, the method ends before the follow-up publish, so a message is never
        // announced for records that were not written.
        BDLogEsService service = BDLogEsService.getInstance();
        service.batchSave(records, index, logType);

        // 消息已写入，发送消息，下一步后置处理
        ExtHandlePublishService.needExtHandle(extHandleMsg);
    }

    /**
     * Each map becomes a new DynamicObject of the entity named by logType, and every key is set as
     * a property. An exception from set is caught in saveToDB and rethrown as KDBizException.
     */
    private static List<DynamicObject> wrapForDbSave(List<Map<String, Object>> list, String logType) {

        return list.stream().map(mm -> {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(logType);
            // 记录中可能含有表单不存在的字段
            for (Map.Entry<String, Object> map : mm.entrySet()) {
                dynamicObject.set(map.getKey(),map.getValue());
            }
            return dynamicObject;
        }).collect(Collectors.toList());
    }

    /**
     * 基础平台操作/业务日志消息存入数据库
     */
    public static boolean saveToDB(ExtHandleMsg extHandleMsg, List<Map<String,Object>> records) {

        String logType = extHandleMsg.getLogType();
        EnumBDLogType anEnum = EnumBDLogType.getEnum(logType);
        String logTypeDesc = anEnum.getDescri();

        List<DynamicObject> logList = null;
        try
        {
            logList = wrapForDbSave(records,logType);
            // An empty record list gives false, and nothing is saved or published.
            if (CollectionUtils.isEmpty(logList)) {
                log.error("BDLogSaveService.saveToDB error, [{}], 日志记录 DynamicObject 为空!", logTypeDesc);
                return false;
            }
        }catch(Exception e){
            log.error("BDLogSaveService.saveToDB.wrapForDbSave error, [{}], 表单:{} 表单存在不存在的标识", logTypeDesc, logType, e);
            throw new KDBizException(new ErrorCode("0", "DLogSaveService.saveToDB.wrapForDbSave error."));
        }

        int size = logList.size();
        DynamicObject[] dataEntities = logList.toArray(new DynamicObject[size]);

        // Save and publish share one try. A failure in either is logged and rethrown as
        // KDBizException, and true is returned only after both have run.
        try {
            SaveServiceHelper.save(dataEntities);
            ExtHandlePublishService.needExtHandle(extHandleMsg);
            return true;
        }catch (Exception e) {
            log.error("BDLogSaveService.saveToDB.save&needExtHandle error, [{}], 消息日志写入 数据库 异常!", logTypeDesc, e);
            throw new KDBizException(new ErrorCode("0", "DLogSaveService.saveToDB.save&needExtHandle error."));
        }
    }
}
