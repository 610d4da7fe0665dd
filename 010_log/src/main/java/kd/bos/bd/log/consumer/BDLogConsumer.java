/*
 * Consumes basic-data log messages from the message queue: it checks that the body is a BDLogInfo,
 * fills every entry with display names for its cloud, app, form, operator and org, and saves the
 * batch either to Elasticsearch or to the database depending on what EsUtils reports for the log
 * type. onMessage drives the flow and calls fulLogInfo just before saving, and fulLogInfo calls
 * the private lookup helpers. Those helpers catch their own errors and return fallback text, so a
 * failed name lookup still lets the save go ahead. Each return path in onMessage settles the
 * message through the acker exactly once.
 */
package kd.bos.bd.log.consumer;

import static kd.bos.bd.log.constants.BDLogConst.ENTITY_BOS_DEVPORTAL_BIZAPP;
import static kd.bos.bd.log.constants.BDLogConst.ENTITY_BOS_DEVPORTAL_BIZCLOUD;
import static kd.bos.bd.log.constants.BDLogConst.ENTITY_BOS_OBJECTTYPE;
import static kd.bos.bd.log.constants.BDLogConst.ENTITY_BOS_ORG;
import static kd.bos.bd.log.constants.BDLogConst.SELECT_P;
import static kd.bos.bd.log.constants.BDLogConst.SYSTEM_TYPE_BOS_MSERVICE_BDLOG;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.constants.BDLogConst;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.bd.log.model.User;
import kd.bos.bd.log.service.BDLogSaveService;
import kd.bos.bd.log.service.UserService;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础资料日志录入基础消费者
 */
public class BDLogConsumer implements MessageConsumer {

    private static Log logger = LogFactory.getLog(BDLogConsumer.class);

    /**
     * Outcomes: ack after a successful DB or Elasticsearch save, deny (message may be redelivered) when saving
     * throws, and discard for anything that cannot succeed on retry, such as a wrong body type, an
     * unknown log type, an empty list, missing form metadata or a false result from the save.
     */
    @Override
    public void onMessage(Object body, String messageId, boolean resend, MessageAcker acker) {
        BDLogInfo bdLogInfo = null;
        if (body instanceof BDLogInfo) {
            bdLogInfo = (BDLogInfo) body;

            String logType = bdLogInfo.getLogType();
            // The one logType string is used three ways: to resolve the enum whose description
            // labels the error logs, to ask EsUtils where to store the batch, and on the DB path
            // as the entity number for newDynamicObject.
            EnumBDLogType anEnum = EnumBDLogType.getEnum(logType);
            if (EnumBDLogType.UNKNOW == anEnum) {
                logger.error("BDLogConsumer.onMessage, 日志类型不存在或非法!");
                acker.discard(messageId);
                return;
            }
            String logTypeDesc = anEnum.getDescri();
            List<Map<String, Object>> list = bdLogInfo.getList();
            // Checked here rather than left to fulLogInfo, because a redelivered message would
            // carry the same empty list, so retrying is pointless and the message is discarded.
            if (CollectionUtils.isEmpty(list)) {
                logger.error("BDLogConsumer.onMessage, [{}], 日志记录为空!", logTypeDesc);
                acker.discard(messageId);
                return;
            }

            // needExt, the log type and the entry count travel together in an ExtHandleMsg to
            // whichever save call runs.
            boolean needExt = bdLogInfo.isNeedExt();
            //计算布署ES的模式以及选出索引
            Tuple<Boolean, String> deployEs = EsUtils.hasDeployedEs(logType);
            // item1 selects the Elasticsearch path and item2 is the index passed to saveToEs; this
            // path skips the form-metadata check that the DB path makes.
            if (deployEs.item1) {
                //写入ES
                try {
                    //查询封装完整信息
                    fulLogInfo(list);
                    //保存ES
                    BDLogSaveService.saveToEs(new ExtHandleMsg(needExt, logType, list.size()), list, deployEs.item2);
                    // Ack follows once saveToEs returns without throwing; unlike saveToDB, no
                    // result value is checked.
                    acker.ack(messageId);
                    return;
                } catch (Exception e) {
                    logger.error("BDLogConsumer.onMessage, [{}], 消息日志写入 Elasticsearch 异常!", logTypeDesc, e);
                    // Errors from fulLogInfo also end here, so a failed enrichment is denied and
                    // may be redelivered rather than dropped.
                    acker.deny(messageId);
                    return;
                }
            } else {
                //写入DB
                try {
                    //检查表单是否有效可以保存
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject(logType);
                    // Creating an empty object for logType is used as a probe that the form's
                    // metadata exists. Both a null result and an exception mean the metadata is
                    // absent, which a retry cannot change, so both are discarded before any
                    // lookups or saving.
                    if (null == logObj) {
                        logger.error("BDLogConsumer.onMessage, [{}], 表单:{} 不存在", logTypeDesc, logType);
                        acker.discard(messageId);
                        return;
                    }
                } catch (Exception e) {
                    logger.error("BDLogConsumer.onMessage, [{}], 表单:{} 元数据不存在", logTypeDesc, logType, e);
                    acker.discard(messageId);
                    return;
                }
                try {
                    //查询封装完整信息
                    fulLogInfo(list);
                    //保存DB
                    boolean ack = BDLogSaveService.saveToDB(new ExtHandleMsg(needExt, logType, list.size()), list);
                    // A false result from saveToDB is discarded, not denied, so it is never
                    // redelivered; only a thrown exception leads to deny.
                    if (ack) {
                        acker.ack(messageId);
                        return;
                    } else {
                        acker.discard(messageId);
                        return;
                    }
                } catch (Exception e) {
                    logger.error("BDLogConsumer.onMessage, [{}], 消息日志写入 DB 异常!", logTypeDesc, e);
                    acker.deny(messageId);
                    return;
                }
            }
        } else {
            // A body of any other type cannot be processed on redelivery either, so it is
            // discarded.
            logger.error("BDLogConsumer.onMessage, 传入参数类型不是日志信息!");
            acker.discard(messageId);
            return;
        }
    }

    /**
     * 保存前封装操作信息
     *
     * @param list
     */
    private void fulLogInfo(List<Map<String, Object>> list) {
        // onMessage has already rejected empty lists, so this guard only matters for other
        // callers.
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        //获取第一个对象中的服务云、应用、表单、用户及用户组织信息
        Map<String, Object> map = list.get(0);
        // Only entry 0 is read, and its resolved names are written into every entry, so an entry
        // with a different cloud, app, form, operator or org still gets entry 0's names. The ids
        // are cast to String, so a value of another type throws ClassCastException, which
        // onMessage catches and denies.
        String cloudId = (String) map.get(BDLogConst.FCLOUD_ID);
        String cloudName = getCloudName(cloudId);

        String appId = (String) map.get(BDLogConst.FAPP_ID);
        String appName = getAppName(appId);

        String formIdentity = (String) map.get(BDLogConst.FFORM_IDENTITY);
        String formName = getFormName(formIdentity);

        // The operator and org ids are read as Long whatever number type the map holds (a resent
        // log comes back from JSON with Integer for small ids).
        Long userId = TypeUtils.castToLong(map.get(BDLogConst.FOPER_ID));
        // getUser returns a placeholder User on its own fallback and error paths, so the name
        // reads below do not depend on the lookup succeeding.
        User user = getUser(userId);

        Long orgId = TypeUtils.castToLong(map.get(BDLogConst.FOPER_ORG_ID));
        String orgName = getOrgName(orgId);

        //为每条日志填充名称、操作人及时间信息
        list.stream().forEach(x -> {
            x.put(BDLogConst.FCLOUD_NAME, cloudName);
            x.put(BDLogConst.FAPP_NAME, appName);
            x.put(BDLogConst.FFORM_NAME, formName);
            x.put(BDLogConst.FOPER_NAME, user.getFtruename());
            x.put(BDLogConst.FOPER_NUMBER, user.getFnumber());
            x.put(BDLogConst.FOPER_USERNAME, user.getFusername());
            x.put(BDLogConst.FOPER_ORG_NAME, orgName);
            x.put(BDLogConst.FCREATE_TIME, TimeServiceHelper.now());
            x.put(BDLogConst.FMODIFY_TIME, TimeServiceHelper.now());
        });
    }

    /**
     * 获取服务云名称, 需考虑缓存
     *
     * @param cloudId
     * @return
     */
    private String getCloudName(String cloudId){
        // There are three outcomes. An empty id gives the localized 空服务云 text, an id with no
        // cached record gives 服务云名不存在, and any exception gives an empty string, so no exception
        // reaches fulLogInfo from here.
        try {
            if (StringUtils.isEmpty(cloudId)) {
                return ResManager.loadKDString("空服务云", "EMPTY_CLOUD", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            }
            // Reads through the platform cache with only id and name selected; name is a localized
            // field, read in the current locale via getLocaleValue.
            DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(cloudId, ENTITY_BOS_DEVPORTAL_BIZCLOUD, SELECT_P);
            if (null == cloud) {
                return ResManager.loadKDString("服务云名不存在", "CLOUD_NAME_NOTEXIST", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            } else {
                return cloud.getLocaleString(BDLogConst.SELECT_P_NAME).getLocaleValue();
            }
        } catch (Exception e) {
            logger.error("BDLogConsumer.getCloudName, 获取应用名 异常!", e);
            return "";
        }
    }

    /**
     * 获取应用名, 需考虑缓存
     * @param appId
     * @return
     */
    private String getAppName(String appId) {
        // Follows the same pattern as getCloudName against the app entity: 空应用 for an empty id,
        // 应用名不存在 when nothing is found, and an empty string on any exception.
        try {
            if (StringUtils.isEmpty(appId)) {
                return ResManager.loadKDString("空应用", "EMPTY_APP", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            }
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appId, ENTITY_BOS_DEVPORTAL_BIZAPP, SELECT_P);
            if (null == app) {
                return ResManager.loadKDString("应用名不存在", "APP_NAME_NOTEXIST", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            } else {
                return app.getLocaleString(BDLogConst.SELECT_P_NAME).getLocaleValue();
            }
        } catch (Exception e) {
            logger.error("BDLogConsumer.getAppName, 获取应用名 异常!", e);
            return "";
        }
    }

    /**
     * 获取表单名, 需考虑缓存
     * @param formIdentity
     * @return
     */
    private String getFormName(String formIdentity) {
        // Follows the same pattern as getCloudName, looking the form up in the object-type entity
        // by its identity string: 空表单, 表单名不存在, or an empty string on error.
        try {
            if (StringUtils.isEmpty(formIdentity)) {
                return ResManager.loadKDString("空表单", "EMPTY_FORM", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            }
            DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache(formIdentity, ENTITY_BOS_OBJECTTYPE, SELECT_P);
            if (null == form) {
                return ResManager.loadKDString("表单名不存在", "FORM_NAME_NOTEXIST", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            } else {
                return form.getLocaleString(BDLogConst.SELECT_P_NAME).getLocaleValue();
            }
        } catch (Exception e) {
            logger.error("BDLogConsumer.getFormName, 获取表单名 异常!", e);
            return "";
        }
    }

    /**
     * 获取用户信息
     * @param userId
     * @return
     */
    private User getUser(Long userId) {
        User result = null;
        try {
            // userId is a boxed Long compared with a primitive, so it is unboxed here; a null id
            // throws at this point and ends in the catch block, which returns the 空用户 placeholder.
            if (0L != userId) {
                //调用接口查询用户信息
                List<User> userList = UserService.getUserInfoByIds(Collections.singletonList(String.valueOf(userId)));
                // When no user is found, a placeholder keeps the id and puts the same 空用户 text in
                // all five text fields, so the batch is still saved with a readable operator.
                if (CollectionUtils.isEmpty(userList)) {
                    //用户异常情况进行处理
                    String ftruename = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                    String fnumber = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                    String fphone = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                    String femail = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                    String fusername = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                    result = new User(userId, ftruename, fnumber, fphone, femail, fusername);
                    return result;
                } else {
                    return userList.get(0);
                }
            } else if (0L == userId) {
                // An id of 0 gets the 未知用户 placeholder instead of a lookup.
                String ftruename = ResManager.loadKDString("未知用户", "UNKNOW_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fnumber = ResManager.loadKDString("未知用户", "UNKNOW_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fphone = ResManager.loadKDString("未知用户", "UNKNOW_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String femail = ResManager.loadKDString("未知用户", "UNKNOW_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fusername = ResManager.loadKDString("未知用户", "UNKNOW_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                result = new User(userId, ftruename, fnumber, fphone, femail, fusername);
                return result;
            } else if (-1L == userId) {
                String ftruename = ResManager.loadKDString("匿名用户", "ANONYMOUS_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fnumber = ResManager.loadKDString("匿名用户", "ANONYMOUS_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fphone = ResManager.loadKDString("匿名用户", "ANONYMOUS_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String femail = ResManager.loadKDString("匿名用户", "ANONYMOUS_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fusername = ResManager.loadKDString("匿名用户", "ANONYMOUS_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                result = new User(userId, ftruename, fnumber, fphone, femail, fusername);
                return result;
            } else {
                String ftruename = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fnumber = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fphone = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String femail = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                String fusername = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                result = new User(userId, ftruename, fnumber, fphone, femail, fusername);
                return result;
            }
        } catch (Exception e) {
            // Any failure, including the unboxing of a null id, collapses to a single 空用户
            // placeholder that keeps whatever id was passed.
            logger.error("BDLogConsumer.getUser, 获取用户 异常!", e);
            String empty = ResManager.loadKDString("空用户", "EMPTY_USER", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            return new User(userId, empty, empty, empty, empty, empty);
        }
    }

    /**
     * 获取组织名
     * @param orgId
     * @return
     */
    private String getOrgName(Long orgId) {
        try {
            // Every non-zero id, negative ones included, is looked up in the org cache; 0 gives
            // 未知组织. A null id throws while unboxing, and the catch returns an empty string.
            if (0L != orgId) {
                DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, ENTITY_BOS_ORG, SELECT_P);
                if (null == org) {
                    return ResManager.loadKDString("组织名不存在", "ORG_NAME_NOTEXIST", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
                } else {
                    return org.getLocaleString(BDLogConst.SELECT_P_NAME).getLocaleValue();
                }
            } else if (0L == orgId) {
                return ResManager.loadKDString("未知组织", "UNKNOW_ORG", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            } else if (-1L == orgId ) {
                return ResManager.loadKDString("匿名组织", "ANONYMOUS_ORG", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            } else {
                return ResManager.loadKDString("空组织", "EMPTY_ORG", SYSTEM_TYPE_BOS_MSERVICE_BDLOG);
            }
        } catch (Exception e) {
            // Returns an empty string rather than fallback text, matching the cloud, app and form
            // helpers on error.
            logger.error("BDLogConsumer.getOrgName, 获取组织名 异常!", e);
            return "";
        }
    }
}
