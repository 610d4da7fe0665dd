/*
 * Synchronises registered users with a remote license service and applies the license it returns
 * to local user-license-group data. synUserToCloud is the entry point. Outside a public tenant it
 * either uploads users through SynUserToCloud and SynUserToCloudUtils, or only marks disabled
 * users. After that, executeDownloadAndUpdateLic asks the MC server to refresh the license,
 * fetches it, and passes it to updateDataInfo inside a per-account DLock. updateDataInfo
 * classifies the license as quantity-controlled, temporary or public, then either reconciles rows
 * by phone and email against the registered-user list or checks group headcounts, and finally
 * stores license records through LicenseUpdateService. Progress is reported through
 * LicenseServiceHelper.updateUploadRegUserProgress at each stage, and the instance fields result
 * and isTemporaryLic carry state between these calls.
 */
package kd.bos.license;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;

/**
 * Instances hold state. result collects the success flag and message that synUserToCloud returns,
 * and isTemporaryLic is set while user data is assembled and read later during the upload.
 */
public class UpdateLicGroupUser {
    /**
     * 超时时间
     */
    private static final int READTIME = 5000 * 100;

    /**
     * Connection and read timeouts (300000 and 500000) that execHttpPost passes to
     * HttpClientUtils.postjson.
     */
    private static final int CONNECTIONTIME = 3000 * 100;

    private static final String PROP_GROUP = "group";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_EMAIL = "email";

    private static final String PROP_USER_PHONE = "user.phone";
    private static final String PROP_USER_EMAIL = "user.email";
    private static final String PROP_SYNCSTATUS = "syncstatus";
    private static final String PROP_NUMBER = "number";

    private static final String ENTITY_USER = "bos_user";
    private static final String ENTITY_USERLICGROUP = "lic_userlicensegroup";
    private static final String ENTITY_USERLICENSEDIF = "lic_usergroupdif";
    /**
     * Number of phone or email keys handed to updateUserGroup or updateUserGroup4Email per batch,
     * which bounds the size of each IN filter.
     */
    private static final int PAGE_SIZE = 100;
    /**
     * Value of errorcode in an MC response that counts as success; any other value, or a missing
     * code, is handled as a failure.
     */
    private static final int SUCCESS_CODE = 100;
    public static final String LOCALE_CACHE_PRODUCT = "ProductInfo";

    /**
     * Localised labels used as the category of LicenseServiceHelper.addLog entries; as instance
     * fields they are resolved when the object is built.
     */
    private String UPDATE_LIC_FILE = ResManager.loadKDString("更新许可文件", "UpdateLicGroupUser_0", "bos-license-business", new Object[0]);
    private String DOWNLOAD_LIC_FILE = ResManager.loadKDString("下载许可文件", "UpdateLicGroupUser_1", "bos-license-business", new Object[0]);
    private String UPLOAD_REG_USER = ResManager.loadKDString("上传注册用户", "UpdateLicGroupUser_2", "bos-license-business", new Object[0]);
    private static final String RESULT_KEY_SUCCESS = "success";
    private static Log logger = LogFactory.getLog(UpdateLicGroupUser.class);

    public static final String PARAM_TENANT_MGR_URL = "tenantmgrurl";
    public static final String SUBSYSTEM_APPLICATION ="application/SYS/BASE";
    public static final long ROOT_ORG_ID = 100000L;
    /**
     * Paths appended to mc.server.url: UPDATELIC asks the MC to refresh the tenant license, and
     * GETLIC returns the license contents.
     */
    public static final String GETLIC="/kapi/app/mc/getlicensebytenantid";
    public static final String UPDATELIC="/kapi/app/mc/updateLicensefromEASCloud";
    /**
     * When a license content's regUsers equals this marker, updateDataInfo treats that content as
     * temporary and reads no user list from it.
     */
    public static final String MCTEMPORARYLICENSE="MCTEMPORARYLICENSE";

    /**
     * Outcome map returned to callers, with keys success and msg. Several methods write to it, and
     * the same map is passed to LicenseUpdateService.
     */
    private Map<String, Object> result = new HashMap<>();
    /**
     * Set when the assembled upload data has key 0000. Once true, executeSynUser2Cloud does not
     * delete difference-table rows.
     */
    private boolean isTemporaryLic = false;

    // 组织机构落地黑名单用户
    private Long[] blackArr = new Long[]{ 1L, 2L,3L, 10L };

    /**
     * 上传注册用户、开始下载许可文件
     *
     * @return
     */
    public Map<String, Object> synUserToCloud() {
        //默认失败
        result.put(RESULT_KEY_SUCCESS, false);
        // Starts from failure so every early return reports success false with a message; only
        // executeDownloadAndUpdateLic sets it to true, after the license was applied.
        result.put("msg", ResManager.loadKDString("更新失败", "UpdateLicGroupUser_3", "bos-license-business", new Object[0]));
        // 公有云直接下载并更新许可
        if (Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType())) {
            // For a public tenant no users are uploaded; the license is fetched and applied
            // straight away.
            return executeDownloadAndUpdateLic();
        }
        Map<String, List<CloudUserInfo>> assembleCloudUserInfo = null;
        // Cached quantity-control mode; together with the upload switch below it decides whether
        // users are uploaded at all.
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        // Setting the JVM property license.upload to false turns off the upload for a private
        // deployment.
        boolean privateCloudNoUpload = "false".equals(System.getProperty("license.upload"));
        try {
            // With quantity control or with upload off, no users are sent; only the group rows of
            // disabled users are set to status 3.
            if (isCtrlAmount || privateCloudNoUpload) {
                this.releaseDiasbleUserLic();
            } else {
                // 初始化同步进度
                LicenseServiceHelper.updateUploadRegUserProgress(true, 0, 0, false, false, false, false);
                logger.info("整理数据...");
                // Builds the upload payload as lists of CloudUserInfo under string keys; a 0000
                // key sets isTemporaryLic, which later blocks the difference-table cleanup.
                assembleCloudUserInfo = SynUserToCloud.assembleCloudUserInfo(false);
                if (assembleCloudUserInfo.containsKey("0000")) {
                    logger.info("isTemporaryLic is true");
                    isTemporaryLic = true;
                }
                logger.info("整理完毕...");
            }
        } catch (Exception exception) {
            logger.error("UpdateLicGroupUser : synUserToCloud.exception : " + exception.getMessage());
            result.put("msg", ResManager.loadKDString("系统异常，请联系管理员", "UpdateLicGroupUser_4", "bos-license-business", new Object[0]));
            // Progress is re-read so the synced and total counts are written back unchanged while
            // the leading flag, set true only at the start, goes to false.
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            // 失败
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(),
                    false, false, false, false);
            // 设置消息
            LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("数据打包错误，请联系管理员", "UpdateLicGroupUser_5", "bos-license-business", new Object[0]),
                    ResManager.loadKDString("数据打包错误，请联系管理员", "UpdateLicGroupUser_5", "bos-license-business", new Object[0]));
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, ResManager.loadKDString("系统异常:", "UpdateLicGroupUser_6", "bos-license-business", new Object[0]) + exception.getMessage());
            return result;
        }
        // An upload was expected but nothing was assembled: the leading progress flag is cleared
        // and the failure result is returned without any license download.
        if (!privateCloudNoUpload && !isCtrlAmount && assembleCloudUserInfo.size() <= 0) {
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(),
                    info.isUpdateSuccess(), info.isDownloadSuccess(), false, false);
            return result;
        } else {
            // 非管控数量许可且允许上传时同步用户
            if (!isCtrlAmount && !privateCloudNoUpload) {
                // Upload branch. The other branch records progress as finished with zero counts,
                // since nothing is sent.
                executeSynUser2Cloud(assembleCloudUserInfo, isCtrlAmount, privateCloudNoUpload);
            } else {
                // 管控数量设置同步进度完成
                LicenseServiceHelper.updateUploadRegUserProgress(false, 0, 0,  false, false, false, true);
            }
        }

        // Reached after the upload whether or not it succeeded, because upload errors are caught
        // and logged inside executeSynUser2Cloud.
        return executeDownloadAndUpdateLic();
    }

    /**
     * Uploads the assembled users, sums the count values of the responses, and decides whether the
     * difference table may be cleared. A response whose result text holds a nonzero errcode, or
     * one whose errcode cannot be parsed, keeps the difference rows.
     */
    private void executeSynUser2Cloud(Map<String, List<CloudUserInfo>> assembleCloudUserInfo, boolean isCtrlAmount, boolean privateCloudNoUpload) {
        int successCount = 0;
        boolean deleteUserLicGroupDif = true;
        try {
            logger.info("开始同步...");
            // Returns one JSON string per upload response; each may carry count and result.
            List<String> syncUserToCloud = SynUserToCloudUtils.syncUserToCloud(assembleCloudUserInfo);
            logger.info("同步完毕...");
            logger.info("UpdateLicGroupUser.synUserToCloud : syncUserToCloud = " + syncUserToCloud);
            for (String json : syncUserToCloud) {
                // Each response is parsed as a plain map, and count and result are the only keys
                // read from it.
                Map result = (Map) JSONObject.parseObject(json, Map.class);
                // 统计上传成功数量
                Object count = result.get("count");
                if (count != null) {
                    try {
                        successCount += Integer.parseInt(count + "");
                    } catch (Exception e) {
                        logger.error("UpdateLicGroupUser.synUserToCloud : e = " + ExceptionUtils.getExceptionStackTraceMessage(e));
                        logger.error("UpdateLicGroupUser.synUserToCloud : count = " + count);
                    }
                }
                // 存在非0错误码时不删除增量表数据
                Object resultInfo = result.get("result");
                if (StringUtils.isNotBlank(resultInfo)) {
                    String resultStr = resultInfo.toString();
                    // Scans every errcode in the result text. Each pass cuts the text just after
                    // the 10-character marker "errcode": and parses up to the next comma. For
                    // {"errcode":0,...},{"errcode":5,...} the first pass reads 0 and continues,
                    // and the second reads 5 and stops the scan.
                    while (resultStr.contains("\"errcode\":")) {
                        try {
                            resultStr = resultStr.substring(resultStr.indexOf("\"errcode\":") + 10).trim();
                            int errCode = Integer.parseInt(resultStr.substring(0, resultStr.indexOf(",")));
                            // Only a nonzero code stops the scan early; a code with no comma after
                            // it throws during parsing, which also keeps the rows.
                            if (errCode != 0) {
                                deleteUserLicGroupDif = false;
                                logger.info("UpdateLicGroupUser.synUserToCloud deleteUserLicGroupDif = false");
                                break;
                            }
                        } catch (Exception e) {
                            deleteUserLicGroupDif = false;
                            logger.error("UpdateLicGroupUser.synUserToCloud : e = " + ExceptionUtils.getExceptionStackTraceMessage(e));
                            logger.error("UpdateLicGroupUser.synUserToCloud deleteUserLicGroupDif = false");
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The method goes on after this catch, so the failure list below is still read and
            // logged.
            logger.error("UpdateLicGroupUser.synUserToCloud : e = " + e);
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            // 上传异常，总数置为-1
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), -1,
                    false, false, true, false);
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, ResManager.loadKDString("上传用户时系统异常", "UpdateLicGroupUser_7", "bos-license-business", new Object[0]));
            this.result.put("msg", ResManager.loadKDString("上传用户时系统异常，请联系管理员", "UpdateLicGroupUser_8", "bos-license-business", new Object[0]));
        }
        // Failure list kept by SynUserToCloudUtils during the upload; its size is logged as the
        // failure count, and a null list is logged as a complete upload failure.
        List<JSONObject> syncResultList = SynUserToCloudUtils.getSyncResultList();
        logger.info("UpdateLicGroupUser.synUserToCloud : syncResultList = " + syncResultList);
        if (syncResultList != null) {
            // 存在上传成功的用户且非临时许可时，删除增量表数据
            if (successCount > 0 && !isTemporaryLic && !isCtrlAmount && !privateCloudNoUpload && deleteUserLicGroupDif) {
                // The only caller runs this inside the upload branch, so both mode flags are false
                // here. What decides is successCount, isTemporaryLic and the errcode scan.
                deleteSuccessUserDif(syncResultList);
            }
            int failCount = syncResultList.size();
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, ResManager.loadKDString("上传", "UpdateLicGroupUser_9", "bos-license-business", new Object[0])
                    + successCount + ResManager.loadKDString("个注册用户成功，", "UpdateLicGroupUser_10", "bos-license-business", new Object[0])
                    + failCount + ResManager.loadKDString("个注册用户失败", "UpdateLicGroupUser_11", "bos-license-business", new Object[0]));
        } else {
            LicenseServiceHelper.addLog(UPLOAD_REG_USER, ResManager.loadKDString("上传注册用户失败", "UpdateLicGroupUser_12", "bos-license-business", new Object[0]));
        }
    }

    /**
     * Runs the refresh, fetch and apply sequence and maps its outcome onto result and the progress
     * record. A false return from downloadAndUpdateLicUser leaves result as that method set it,
     * and an exception adds a message that includes the mc.server.url value.
     */
    private Map<String, Object> executeDownloadAndUpdateLic() {
        //下载许可现在的业务逻辑
        try {
            if (!downloadAndUpdateLicUser(true)) {
                return result;
            }
        } catch (Exception e) {
            SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
            // 失败
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), info.isUpdateSuccess(),
                    info.isDownloadSuccess(), false, false);

            logger.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage(), e);
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            String msgInfo = ResManager.loadKDString("租户管理中心(url:", "UpdateLicGroupUser_13", "bos-license-business", new Object[0])
                    + System.getProperty("mc.server.url")
                    + ResManager.loadKDString(")异常，请联系管理员", "UpdateLicGroupUser_14", "bos-license-business", new Object[0]);
            // 设置消息
            LicenseServiceUtil.setUploadRegUserMsg("msgInfo:" + e.getMessage(), "msgInfo:" + e.getMessage());
            LicenseServiceHelper.addLog(UPDATE_LIC_FILE, msgInfo);
            result.put("msg", msgInfo);
            return result;
        }

        // Success path: msg is removed so callers see only success true.
        result.put(RESULT_KEY_SUCCESS, true);
        result.remove("msg");
        // Sets the update-success flag (fourth argument) and keeps the synced counts and the
        // download flag as recorded.
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // 成功
        LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), true,
                info.isDownloadSuccess(), false, false);
        return result;
    }

    // 将禁用用户的许可分组同步状态更新为3
    private void releaseDiasbleUserLic() {
        // Plain SQL on the base route that touches only rows of users whose FENABLE is '0'.
        // updateUser4CtrlAmountLic also calls it, after setting all enabled users to status 1.
        String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE FUSERID IN (SELECT FID FROM T_SEC_USER WHERE FENABLE = '0') ";
        DB.execute(DBRoute.base, sql);
    }

    // 同步成功之后删除增量表，lic_usergroupdif中存在的用户
    private void deleteSuccessUserDif(List<JSONObject> syncResultList) {
        // 保存已同步失败的手机号、邮箱、uid
        Set<String> phones = new HashSet<>();
        // Together with the phone set, these hold the identifiers that syncResultList reports for
        // users that failed to upload.
        Set<String> emails = new HashSet<>();
        Set<String> uids = new HashSet<>();
        for (JSONObject jsonObject : syncResultList) {
            Object phone = jsonObject.get(PROP_PHONE);
            if (StringUtils.isNotBlank(phone)){
                phones.add(phone.toString());
            }
            Object email = jsonObject.get(PROP_EMAIL);
            if (StringUtils.isNotBlank(email)){
                emails.add(email.toString());
            }
            Object uid = jsonObject.get("uid");
            // A uid of 0 is not stored; the row check below also ignores a 0 uid.
            if (StringUtils.isNotBlank(uid)&& !"0".equals(uid.toString())){
                uids.add(uid.toString());
            }
        }
        // 查询增量表中的用户
        String sql = "SELECT u.FID AS FUSERID, u.FUID AS FUID, u.FPHONE AS FPHONE, u.FEMAIL AS FEMAIL FROM T_LIC_USERLICENSEGROUPDIF ulgd INNER JOIN T_SEC_USER u ON u.FID = ulgd.FUSERID";
        // Reads every difference-table row joined to its user; the query name includes the account
        // id.
        DataSet dataSet = DB.queryDataSet("DELETESUCCESSUSERDIF" + RequestContext.get().getAccountId(),
                DBRoute.base, sql);
        // No difference rows, so there is nothing to delete.
        if (dataSet == null || dataSet.isEmpty()) {
            return;
        }
        // A difference row is queued for deletion when any non-blank identifier of its user (a uid
        // other than 0, the phone, or the email) is missing from the matching failure set.
        // Example: a user with uid 0 whose phone is in phones but whose email is not in emails is
        // still queued.
        Set<Long> userIdSet = new HashSet<>(2000);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long userId = row.getLong("FUSERID");
            String uid = row.getString("FUID");
            String phone = row.getString("FPHONE");
            String email = row.getString("FEMAIL");
            // 判断除uid = 0的用户
            if (!"0".equals(uid) && !uids.contains(uid)) {
                userIdSet.add(userId);
            }
            // 判断有手机号的用户，没手机号的不做判断
            if (!StringUtils.isBlank(phone) && !phones.contains(phone)) {
                userIdSet.add(userId);
            }
            if (!StringUtils.isBlank(email) && !emails.contains(email)) {
                userIdSet.add(userId);
            }
            // 删除同步成功的增量表数据
            if (!userIdSet.isEmpty() && userIdSet.size() >= 2000) {
                // Deletes in chunks of 2000 user ids. After a failed delete the set is kept, so
                // those ids are tried again with the next chunk.
                try {
                    DeleteServiceHelper.delete(ENTITY_USERLICENSEDIF, new QFilter[]{ new QFilter("user", QCP.in, userIdSet) });
                    userIdSet.clear();
                } catch (Exception e) {
                    logger.error("删除增量表数据异常", e);
                }
            }
        }
        // Deletes the last partial chunk, together with any ids kept from a failed chunk.
        if (!userIdSet.isEmpty()) {
            try {
                DeleteServiceHelper.delete(ENTITY_USERLICENSEDIF, new QFilter[]{ new QFilter("user", QCP.in, userIdSet) });
            } catch (Exception e) {
                logger.error("删除增量表数据异常", e);
            }
        }

    }

    /**
     * Returns true only when the license was fetched with errorcode 100 and applied without an
     * exception. It first asks the MC to refresh the tenant license and then fetches it; isManual
     * controls whether steps are written to the visible log through addLog. Exceptions from the
     * HTTP calls propagate to executeDownloadAndUpdateLic.
     */
    public boolean downloadAndUpdateLicUser(boolean isManual) throws Exception {
        // The request body is {tenantId, envNumber}, where envNumber holds the clusterName system
        // property and is sent only with the refresh call.
        Map<String, String> map = new HashMap(2);
        String tenantId = RequestContext.get().getTenantId();
        map.put("tenantId", tenantId);
        // 边缘集群添加的环境编码
        String envNumber = "envNumber";
        String clusterName = System.getProperty("clusterName");
        map.put(envNumber, clusterName);
        logger.info("downloadLicUpdateLicUser : tenantId = " + tenantId);
        logger.info("downloadLicUpdateLicUser : map = " + map);
        String json = JSONObject.toJSONString(map);
        String url = System.getProperty("mc.server.url");
        logger.info("downloadLicUpdateLicUser : url = " + url);
        logger.info("通知租户管理中心更新许可文件...");
        // notifyMcUpdateLicFile returns false only when the refresh response is empty; an error
        // code is recorded, but the fetch still runs.
        if (!notifyMcUpdateLicFile(isManual, json, url)){
            return false;
        }
        // 下载成功
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // Sets the download flag (fifth argument) before the fetch. The failure branches below
        // reset only the update flag and keep this one.
        LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false,
                true, true, false);

        // 移除环境编码
        map.remove(envNumber);
        json = JSONObject.toJSONString(map);
        // Fetch call, with only tenantId left in the body.
        Map parseObject = execHttpPost(url + GETLIC, json);
        if (parseObject == null) {
            logger.info("调用获取管理中心许可接口 /kapi/app/mc/getlicensebytenantid 返回为空！");
            SyncLicenseProgressInfo info2 = LicenseServiceHelper.getUploadRegUserProgress();
            // 失败
            LicenseServiceHelper.updateUploadRegUserProgress(false, info2.getHasSyncNum(), info2.getSyncTotal(),
                    false, info2.isDownloadSuccess(), false, false);
            // 设置消息
            LicenseServiceUtil.setUploadRegUserMsg(null, ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]) + url);
            // The visible log entry is added only for a manual run; progress and message are set
            // in either case.
            if (isManual) {
                LicenseServiceHelper.addLog(UPDATE_LIC_FILE, String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), url));
            }
            return false;
        }
        logger.info("租户管理中心解析完毕...");
        Object errorCode = parseObject.get("errorcode");
        Object description = parseObject.get("description");
        logger.info("downloadLicUpdateLicUser : getLic_errorcode = " + errorCode);
        // Success requires errorcode to be present and equal to 100; a non-numeric code throws
        // NumberFormatException out of this method.
        if (errorCode != null && Integer.parseInt(errorCode.toString()) == SUCCESS_CODE) {
            // data 为许可内容列表
            Object dataJson = parseObject.get("data");
            // data is a JSON array. Each element is itself JSON text with a content object, which
            // the called methods parse again.
            List dataList = (List) JSONObject.parseObject(dataJson.toString(), List.class);

            // All writes and cache resets run inside a DLock resource named after the account id,
            // and try-with-resources closes it on every exit.
            try (DLock dlock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId())) {
                updateDataInfo(dataList, isManual);
                // Caches are cleared and reloaded only after updateDataInfo has written the new
                // rows, so the reloads follow the new license data.
                LicenseCacheMrg.clearAllCache();
                LicenseLocaleCache.remove(LOCALE_CACHE_PRODUCT);
                LicenseCache.reloadCtrlGroup();
                // 更新许可之后，移除已同步失败的ID缓存Key
                SynUserToCloudUtils.clearSyncResultCacheKey();
                LicenseCache.reLoadLicenseCache();
                LicenseCache.clearCache4AvailableApp();
                LicenseCache.reloadExpireDateCache(0L);
                LicenseCache.reloadLicenseModules();
                // Runs after clearAllCache, so the tenant type it stores is not removed by that
                // clear.
                updateTenantType(dataList);
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, ResManager.loadKDString("更新金蝶云许可文件成功！", "UpdateLicGroupUser_19", "bos-license-business", new Object[0]));
                }
                return true;
            } catch (Exception e) {
                // A failure while applying the license is logged and returned as false; unlike the
                // error-code branch, it leaves result and progress unchanged.
                logger.error("更新许可异常", e);
                return false;
            }

        } else {
            // 租户管理中心返回错误码非100
            SyncLicenseProgressInfo info2 = LicenseServiceHelper.getUploadRegUserProgress();
            // Keeps the download flag and clears the update flag.
            LicenseServiceHelper.updateUploadRegUserProgress(false, info2.getHasSyncNum(), info2.getSyncTotal(), false,
                    info2.isDownloadSuccess(), false, false);

            // The MC description becomes the user-facing message; it is null when the response has
            // none.
            result.put(RESULT_KEY_SUCCESS, false);
            result.put("msg", description);

            // 未返回错误码
            if (errorCode == null) {
                // 设置消息
                LicenseServiceUtil.setUploadRegUserMsg(null, ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]) + url);
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), url));
                }
            }
            // 返回了错误码
            else {
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, errorCode + ResManager.loadKDString("：更新金蝶云许可文件失败！msg：", "UpdateLicGroupUser_20", "bos-license-business", new Object[0]) + description);
                }
            }
        }
        // Reached only from the error-code branch; the other branches return before this line.
        logger.info("downloadAndUpdateLicUser : errorcode = " + errorCode);
        return false;
    }

    /**
     * Caches whether the tenant is public, using the first content whose tenantType is non-blank.
     * public stores true and private stores false; any other value stores nothing but still ends
     * the scan. Parse errors, such as a content without a content object, are only logged.
     */
    private void updateTenantType(List dataList) {
        try {
            logger.info("开始从许可文件中解析系统部署方式...");
            String tenantType = null;
            for (Object dataMapJson : dataList) {
                JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
                JSONObject content = jsonObject.getJSONObject("content");
                tenantType = content.getString("tenantType");
                if(StringUtils.isBlank(tenantType)){
                    continue;
                }else{
                    // 系统部署方式缓存key
                    String type = "tenant_type_" + RequestContext.get().getTenantId();
                    // 系统部署方式属性key
                    String key = "tenant_type";
                    if ("public".equals(tenantType)) {
                        LicenseCacheMrg.putCache(type, key, Boolean.TRUE.toString());
                    } else if("private".equals(tenantType)){
                        LicenseCacheMrg.putCache(type, key, Boolean.FALSE.toString());
                    }
                    logger.info(String.format("许可文件中返回的系统部署方式为：%s",tenantType));
                    break;
                }
            }
            logger.info("从许可文件中解析系统部署方式结束...");
        } catch (Exception e) {
            logger.error(String.format("从许可文件解析部署方式失败，数据为：%s",JSONObject.toJSONString(dataList))+e.getMessage());
        }
    }

    /**
     * Posts the refresh request and records the outcome in progress, messages and result. Returns
     * false only for an empty response. With a non-100 or missing code it sets result to failure
     * and still returns true, so the caller goes on to fetch.
     */
    private boolean notifyMcUpdateLicFile(boolean isManual, String json, String url) throws IOException {
        Map parseObject = execHttpPost(url + UPDATELIC, json);
        SyncLicenseProgressInfo info = LicenseServiceHelper.getUploadRegUserProgress();
        // An empty response clears both the update and the download flags and keeps the synced
        // counts.
        if (parseObject == null) {
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(),
                    false, false, true, false);
            LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]) + url, null);
            if (isManual) {
                LicenseServiceHelper.addLog(DOWNLOAD_LIC_FILE, String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), url));
            }
            return false;
        }
        logger.info("租户管理中心更新完毕...");
        // errorcode and description are read from the top level of the MC response.
        Object errorCode = parseObject.get("errorcode");
        Object description = parseObject.get("description");
        logger.info("downloadLicUpdateLicUser : updateLic_errorcode = " + errorCode);
        // 更新金蝶云许可成功
        if (errorCode != null && Integer.parseInt(errorCode.toString()) == SUCCESS_CODE) {
            //更新失败和下载成功
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(), false,
                    true, true, false);
            if (isManual) {
                LicenseServiceHelper.addLog(DOWNLOAD_LIC_FILE, ResManager.loadKDString("下载金蝶云许可文件成功！", "UpdateLicGroupUser_15", "bos-license-business", new Object[0]));
            }
            logger.info("从租户管理中心解析许可文件...");
        } else {
            // 下载失败，更新失败
            LicenseServiceHelper.updateUploadRegUserProgress(false, info.getHasSyncNum(), info.getSyncTotal(),
                    false, false, true, false);
            // 租户管理中心更新许可接口返回非100
            if (errorCode == null) {
                // 设置消息
                LicenseServiceUtil.setUploadRegUserMsg(ResManager.loadKDString("无法访问：", "UpdateLicGroupUser_16", "bos-license-business", new Object[0]) + url, null);
                if (isManual) {
                    LicenseServiceHelper.addLog(DOWNLOAD_LIC_FILE, String.format(ResManager.loadKDString("无法访问：%s，请检查MC地址是否正确", "UpdateLicGroupUser_17", "bos-license-business", new Object[0]), url));
                }
            } else {
                LicenseServiceUtil.setUploadRegUserMsg(description + "", null);
                if (isManual) {
                    LicenseServiceHelper.addLog(DOWNLOAD_LIC_FILE, errorCode + ResManager.loadKDString("：下载金蝶云许可文件失败！msg：", "UpdateLicGroupUser_18", "bos-license-business", new Object[0]) + description);
                }
            }
            // The failure is recorded in result, but the return below is still true.
            result.put(RESULT_KEY_SUCCESS, false);
            result.put("msg", description);
            logger.info("downloadLicUpdateLicUser : updateLic_result = " + result);
        }
        return true;
    }

    /**
     * 更新数据信息
     *
     * @param dataList
     *            返回的数据集合
     */
    public void updateDataInfo(List<?> dataList, boolean isManual) throws Exception {
        // isCtrlAmountLicense and handleModeType each parse dataList on their own and write their
        // mode values to LicenseCacheMrg before any row is changed.
        boolean isCtrlAmountLicense = isCtrlAmountLicense(dataList);
        handleModeType(dataList);
        Set<String> productInstanceIds = new HashSet<>(dataList.size());
        // A null or empty license list takes the else branch, which removes every lic_license
        // record and sets all user-group rows to status 2.
        if (dataList != null && !dataList.isEmpty()) {
            // 用于存储所有产品实例对应的所有授权模块已使用用户数
            Map<String, Object> groupAll = new HashMap<>(64);
            // groupAll maps a module name to its licenseNum, and groupModules maps it to its
            // sub-module simple codes; a module repeated across contents keeps the values of the
            // last content.
            Map<String, Set<String>> groupModules = new HashMap<>(16);
            // 默认注册的用户都是临时许可
            boolean isTemporaryLicense = true;
            // Ends up reflecting only the last content's tenantType, because each pass overwrites
            // it.
            boolean isPublicCloud = false;
            // 保存注册的不同 分组的手机号
            Map<String, Set<String>> phoneGroupMap = new HashMap<>(16);
            // 保存注册的不同 分组的邮箱
            Map<String, Set<String>> emailGroupMap = new HashMap<>(16);
            // 保存注册的手机号 对应的 uid
            Map<String, String> userUids = new HashMap<>(16);
            // Keeps each parsed content object in order for LicenseUpdateService.
            List<Map<String, Object>> contents = new ArrayList<>(2);
            // 保存金蝶云许可分组 number,对应id
            Map<String, Long> licGroupInfo = new HashMap<>(64);
            // 存储分组已注册的用户数量
            Map<String, Integer> groupCount = new HashMap<>(64);
            // Every existing lic_group is loaded once: licGroupInfo maps number to id, and
            // groupCount starts each number at 0, so groups absent from the license still report
            // 0.
            DynamicObject[] licGroups = BusinessDataServiceHelper.load("lic_group", PROP_NUMBER, null);
            for (DynamicObject licGroup : licGroups) {
                String number = licGroup.getString(PROP_NUMBER);
                licGroupInfo.put(number, (Long) licGroup.getPkValue());
                groupCount.put(number, 0);
            }
            // Each element of dataList is JSON text whose content object holds moduleDetails,
            // regUsers and tenantType.
            for (Object dataMapJson : dataList) {
                JSONObject jsonObject = JSON.parseObject(dataMapJson.toString());
                JSONObject content = jsonObject.getJSONObject("content");
                contents.add(content);
                // 解析授权模块信息
                Object moduleDetails = content.get("moduleDetails");
                // moduleDetails is JSON text of an array; entries without a moduleName are
                // skipped.
                List<Map<String, Object>> moduleList = (List<Map<String, Object>>) JSONObject
                        .parseObject(moduleDetails.toString(), List.class);
                for (Map<String, Object> moduleInfo : moduleList) {
                    if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                        continue;
                    }
                    String moduleName = moduleInfo.get("moduleName").toString();
                    groupAll.put(moduleName, moduleInfo.get("licenseNum"));
                    groupModules.put(moduleName, getSubModules(moduleInfo));
                }
                // 解析注册用户
                Object regUsers = content.get("regUsers");
                // Stays true only while every content so far has regUsers equal to the marker.
                // Example: for contents [marker, list], it is true after the first and false after
                // the second.
                isTemporaryLicense = MCTEMPORARYLICENSE.equals(regUsers) && isTemporaryLicense;
                String tenantType = content.getString("tenantType");
                isPublicCloud = "public".equals(tenantType);
                // 除临时码 && 不是管控数量许可，其余都走统计用户注册信息
                if (!isTemporaryLicense && !isCtrlAmountLicense && !isPublicCloud) {
                    // Users are parsed only when the license is not temporary, not
                    // quantity-controlled and not public as known so far, so a marker content read
                    // first contributes no users.
                    computeUserGroup(regUsers, phoneGroupMap, emailGroupMap, userUids, groupCount);
                }
            }

            // 管控数量许可、临时码许可 将所有用户变更为已注册、已激活状态
            if (isCtrlAmountLicense || isTemporaryLicense) {
                // Marks every user in T_SEC_USER_U that is not yet both registered and activated.
                boolean execute = DB.execute(DBRoute.base, "UPDATE T_SEC_USER_U SET FISREGISTED = '1', FISACTIVED = '1' WHERE FISREGISTED = '0' OR FISACTIVED = '0'");
                logger.info("临时许可（关闭注册用户信息许可）同步，所有用户全部变更为已注册、已激活状态，结果为："+execute);
            }

            // 管控数量许可无需比较用户与组是否一致，只看用户是否符合数量限制
            if (isCtrlAmountLicense || isPublicCloud || isTemporaryLicense) {
                // 判断每个用户对应分组是否符合数量限制
                this.updateUser4CtrlAmountLic(groupAll, groupCount, licGroupInfo, isManual);
            } else {
                // When the license lists no registered phone or email, no row can match, so every
                // user-group row gets status 3.
                if (phoneGroupMap.isEmpty() && emailGroupMap.isEmpty()) {
                    // 许可文件中没有注册用户时，所有用户许可分组状态置为3
                    updateUserGroupExcetion();
                } else {
                    updateUserGroupStatus(licGroupInfo, phoneGroupMap, emailGroupMap, userUids, isManual);
                }
            }

            // LicenseUpdateService receives the same result map, so messages it writes reach the
            // caller of synUserToCloud.
            LicenseUpdateService service = new LicenseUpdateService(result);
            // Returns the product instance ids that were saved; they decide which lic_license
            // records are kept.
            List<String> productInstanceId = service.saveOrUpdateLicInfo(contents, licGroupInfo, groupAll, groupCount, groupModules);
            productInstanceIds.addAll(productInstanceId);
            //删除副表
            if (!productInstanceIds.isEmpty()) {
                // Removes license records for product instances that the new license no longer
                // contains.
                DeleteServiceHelper.delete("lic_license", new QFilter[]{ new QFilter("prodinstcode", "not in", productInstanceIds) });
            } else {
                //如果是空许可情况下
                DeleteServiceHelper.delete("lic_license", new QFilter[0]);
                // No product instance came back, so all license records are removed and every
                // user-group row is set to status 2, the same as for an empty list.
                String sql = "update t_lic_userlicensegroup set fsyncstatus = '2'";
                DB.execute(DBRoute.base, sql);
            }
        }else {
            //如果是空许可情况下
            try {
                DeleteServiceHelper.delete("lic_license", new QFilter[0]);
                String sql = "update t_lic_userlicensegroup set fsyncstatus = '2'";
                DB.execute(DBRoute.base, sql);
            }catch (Exception e){
                logger.error("许可为空，数据处理异常。"+e);
            }
        }
    }

    /**
     * Reconciles user-group rows with the license in pages of PAGE_SIZE keys, phones first and
     * then emails; it then marks rows of users outside both key sets and writes changed uids.
     * tempMap holds the same Set objects as phoneGroupMap, so the batch helpers shrink those sets,
     * while the keys of phoneGroupMap stay in place for the not_in filter below.
     */
    private void updateUserGroupStatus(Map<String, Long> licGroupInfo, Map<String, Set<String>> phoneGroupMap, Map<String, Set<String>> emailGroupMap, Map<String, String> userUids, boolean isManual) {
        Map<String, Set<String>> tempMap = new HashMap<>(128);
        int count = 0;
        for (Map.Entry<String, Set<String>> entry : phoneGroupMap.entrySet()) {
            count++;
            tempMap.put(entry.getKey(), entry.getValue());
            // Example with PAGE_SIZE 100 and 250 phones: batches of 100 and 100, then the
            // remaining 50 after the loop.
            if (count >= PAGE_SIZE) {
                updateUserGroup(licGroupInfo, tempMap);
                tempMap.clear();
                count = 0;
            }
        }
        if (!tempMap.isEmpty()) {
            updateUserGroup(licGroupInfo, tempMap);
            tempMap.clear();
        }

        // tempMap is empty at this point and is reused for the email pass.
        count = 0;
        for (Map.Entry<String, Set<String>> entry : emailGroupMap.entrySet()) {
            count++;
            tempMap.put(entry.getKey(), entry.getValue());
            if (count >= PAGE_SIZE) {
                updateUserGroup4Email(licGroupInfo, tempMap);
                tempMap.clear();
                count = 0;
            }
        }
        if (!tempMap.isEmpty()) {
            updateUserGroup4Email(licGroupInfo, tempMap);
            tempMap.clear();
        }

        // 更新用户分组相关状态 =====================================================================================
        // 1、与本次许可文件无关的手机号和邮箱关联的许可，同步状态改为3
        QFilter infoFilter = new QFilter(PROP_USER_PHONE, QCP.not_in, phoneGroupMap.keySet())
                .and(new QFilter(PROP_USER_EMAIL, QCP.not_in, emailGroupMap.keySet()));
        // Rows whose user has neither a phone nor an email listed in the license get status 3.
        DynamicObject[] userLicGroupNotInLicFile = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP, PROP_SYNCSTATUS, new QFilter[] { infoFilter });
        if (userLicGroupNotInLicFile != null && userLicGroupNotInLicFile.length > 0) {
            for (DynamicObject userLicGroup : userLicGroupNotInLicFile) {
                userLicGroup.set(PROP_SYNCSTATUS, 3);
            }
            SaveServiceHelper.save(userLicGroupNotInLicFile);
        }

        // 2、更新uid
        if (userUids == null || userUids.isEmpty()) {
            return;
        }
        // userUids keys come from the license's phone-or-email column, so both user columns are
        // matched against the same set.
        Set<String> phoneOrEmailSet = userUids.keySet();
        QFilter userInfoFilter = new QFilter(PROP_PHONE, QCP.in, phoneOrEmailSet)
                .or(new QFilter(PROP_EMAIL, QCP.in, phoneOrEmailSet));

        // Users whose id is in blackArr are left out of the registered and uid updates.
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_USER, "isregisted,phone,fuid,email",
                new QFilter[] { userInfoFilter, new QFilter("id", QCP.not_in, Arrays.asList(blackArr)) });
        if (users != null && users.length > 0) {
            List<Long> userIds = new ArrayList<>();
            for (DynamicObject user : users) {
                // 已经注册修改标识
                user.set("isregisted", true);
                // 用户uid变化了
                Object uid = user.get("fuid");
                // The uid is looked up by phone first, and by email when the phone finds nothing.
                String newUid = userUids.get(user.getString(PROP_PHONE));
                if (StringUtils.isBlank(newUid)) {
                    newUid = userUids.get(user.getString(PROP_EMAIL));
                }
                // Only a changed uid is written, and that user's id is collected for history;
                // every loaded user is still marked registered.
                if (StringUtils.isNotBlank(newUid) && !newUid.equals(String.valueOf(uid))) {
                    try {
                        userIds.add(Long.parseLong(user.getPkValue().toString()));
                        user.set("fuid", newUid);
                        // 记录用户变更
                        if (isManual) {
                            LicenseServiceHelper.addLog(
                                    ResManager.loadKDString("更新用户信息", "UpdateLicGroupUser_23", "bos-license-business", new Object[0]),
                                    (String) user.getLocaleString("name").getDefaultItem() + ResManager
                                            .loadKDString("uid由", "UpdateLicGroupUser_25", "bos-license-business", new Object[0]) + uid + ResManager
                                            .loadKDString("改为", "UpdateLicGroupUser_25", "bos-license-business", new Object[0]) + newUid);
                        }
                    } catch (Exception e) {
                        logger.error("UpdateLicGroupUser.updateDataInfo : e = " + e);
                    }
                }
            }
            // History is saved for the changed users before the user rows. A failure here is
            // logged and rethrown, so the users are not saved.
            try {
                // 记录用户历史数据
                UserHistoryUtils.saveUserHistory(userIds);
            } catch (Exception e) {
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, ResManager.loadKDString("保存人员历史信息有误：",
                        "UpdateLicGroupUser_26", "bos-license-business", new Object[0]) + e.getMessage());
                }
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
            // Saves all loaded users in one call, using the type of the first element.
            try {
                // 批量更新用户注册相关属性
                SaveServiceHelper.save(users[0].getDataEntityType(), users);
            } catch (Exception e) {
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, ResManager.loadKDString("保存人员历史信息有误：",
                            "UpdateLicGroupUser_26", "bos-license-business", new Object[0]) + e.getMessage());
                }
                logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    private void computeUserGroup(Object regUsers, Map<String, Set<String>> phoneGroupMap,
                                         Map<String, Set<String>> emailGroupMap, Map<String, String> userUids, Map<String, Integer> groupCount) {
        if (regUsers == null) {
            return;
        }

        String[] regUserArr = regUsers.toString().split(";");
        if (regUserArr == null || regUserArr.length == 0) {
            return;
        }

        for (String regUser : regUserArr) {
            // Missing trailing columns read as empty strings through the index checks, so a short
            // record does not throw.
            String[] regUserCols = regUser.split(",");
            int size = regUserCols.length;
            int i = 0;
            String cloudUuId = cnulls(i < size ? regUserCols[i] : ""); // 用户全局uuid
            // ctid
            cnulls(++i < size ? regUserCols[i] : "");
            // name
            cnulls(++i < size ? regUserCols[i] : "");
            // country
            cnulls(++i < size ? regUserCols[i] : "");
            // checkCode
            String checkCode = cnulls(++i < size ? regUserCols[i] : "");
            // groupNums
            String group = cnulls(++i < size ? regUserCols[i] : "");
            // productType
            cnulls(++i < size ? regUserCols[i] : "");
            // userPhone
            String phone = cnulls(++i < size ? regUserCols[i] : "");

            // An empty group column splits to a single empty string, which is counted under the
            // key "".
            List<String> groupList = Arrays.asList(group.split("\\|"));
            // Group counts are taken before the contact check, so records without a phone or uuid
            // still count toward their groups.
            for (String groupNum : groupList) {
                Integer count = groupCount.get(groupNum);
                if (count == null) {
                    count = 0;
                }
                count++;
                groupCount.put(groupNum, count);
            }

            // Records without a phone or email, or without a uuid, stop here after the counting:
            // they get no uid mapping and no group reconciliation.
            if (StringUtils.isBlank(phone) || StringUtils.isBlank(cloudUuId)) {
                continue;
            }
            userUids.put(phone, cloudUuId);
            // Stores the checkCode under the cloud uuid in the check-code cache type.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4CheckCode(), cloudUuId, checkCode);

            // StringUtils.isEmail sends the value to the email map, and anything else goes to the
            // phone map; the group list is merged into that entry's set.
            if (StringUtils.isNotBlank(group)) {
                // 按照邮箱
                if (StringUtils.isEmail(phone)) {
                    emailGroupMap.computeIfAbsent(phone, k -> new HashSet<>()).addAll(groupList);
                }
                // 按照手机号
                else {
                    phoneGroupMap.computeIfAbsent(phone, k -> new HashSet<>()).addAll(groupList);
                }
            }
        }
    }

    // 将所有用户许可分组同步状态更新为3
    private void updateUserGroupExcetion() {
        // Used when the license lists no registered phone or email; a failure is only logged, and
        // the caller carries on.
        try {
            String sql = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3'";
            DB.execute(DBRoute.base, sql);
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.updateUserGroupExcetion失败", e);
        }
    }

    /**
     * Collects the simpleCode of each entry in the module's subModules JSON array. A missing or
     * unparsable subModules field gives an empty set, which the log message treats as an older
     * license format.
     */
    private Set<String> getSubModules(Map<String, Object> moduleInfo) {
        try {
            List<Map<String, Object>> subModulesCol = (List<Map<String, Object>>) JSONObject
                    .parseObject(moduleInfo.get("subModules").toString(), List.class);
            if (subModulesCol == null || subModulesCol.isEmpty()) {
                return new HashSet<>(0);
            }
            Set<String> subModules = new HashSet<>(subModulesCol.size());
            for (Map<String, Object> subModule : subModulesCol) {
                String productId = (String) subModule.get("productId");
                String name = (String) subModule.get("name");
                String simpleCode = (String) subModule.get("simpleCode");
                logger.info("productId: " + productId + ", name: " + name + ", simpleCode: " + simpleCode);
                // Only simpleCode is kept; productId and name are only logged.
                subModules.add(simpleCode);
            }
            return subModules;
        } catch (Exception e) {
            logger.info("解析许可模块信息异常，可能是旧的许可格式:" + e.getMessage());
            return new HashSet<>(0);
        }
    }

    /**
     * 管控数量许可逻辑处理，以分组为主
     */
    private void updateUser4CtrlAmountLic(Map<String, Object> groupAll, Map<String, Integer> groupCount, Map<String, Long> licGroupInfo, boolean isManual) {
        // Treats each module name in groupAll as a lic_group number and compares the number of
        // enabled users assigned to that group with the module's licenseNum. Example: licenseNum 5
        // with 7 rows, 4 of them at status 1, marks the group over range and sets groupCount to 4;
        // with 3 rows, groupCount becomes 3.
        boolean overTotalCount = false;
        Set<String> overRangeGroup = new HashSet<>(groupAll.size());
        for (Map.Entry<String, Object> entry : groupAll.entrySet()) {
            String groupNum = entry.getKey();
            Object sum = entry.getValue();
            // 查询对应分组下的所有有效用户数
            DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP,"syncstatus,group.number",
                    new QFilter[] { new QFilter(PROP_GROUP, QCP.equals, licGroupInfo.get(groupNum)), new QFilter("user.enable", QCP.equals, '1') });
            // Only a group with more rows than licenseNum is recorded as over range; its rows at
            // status 1 are then counted as the amount in use.
            if (load != null && load.length > Integer.parseInt(sum.toString())) {
                overTotalCount = true;
                overRangeGroup.add(groupNum);
                int count = 0;
                for (DynamicObject dynamicObject : load) {
                    String syncstatus = dynamicObject.getString("syncstatus");
                    if ("1".equals(syncstatus)){
                        count++;
                    }
                }
                //查到第一个数组的组信息
                DynamicObject licGroup = load[0].getDynamicObject("group");
                // The group number is read from the first row's group, since every loaded row
                // matched the same group filter.
                groupCount.put(licGroup.getString("number"),count);
                if (isManual) {
                    LicenseServiceHelper.addLog(UPDATE_LIC_FILE, licGroup.getString("name") +
                        ResManager.loadKDString("分配用户数量超过最大数量", "UpdateLicGroupUser_22", "bos-license-business", new Object[0]));
                }
            } else if(load != null && load.length > 0){
                //查到第一个数组的组信息
                groupCount.put(load[0].getDynamicObject("group").getString("number"), load.length);
            }
        }
        // No module in the license: nothing below runs, and all statuses stay as they were.
        if (groupAll.isEmpty()) {
            return;
        }

        // 更新用户分组相关状态 =======================================================================
        try {
            // 启用用户的许可分组同步状态更新为1
            String updateUserLicStatus = "UPDATE T_LIC_USERLICENSEGROUP set FSYNCSTATUS = '1' WHERE FUSERID IN (SELECT FID FROM T_SEC_USER WHERE FENABLE = '1')";
            // Order matters. All rows of enabled users go to 1 first, then the steps below lower
            // rows to 3, so a row ends at 1 only if no later step matches it.
            DB.execute(DBRoute.base, updateUserLicStatus);
            // 1、禁用用户的许可分组同步状态更新为3
            releaseDiasbleUserLic();

            // 2、不在本次许可文件分组中的用户许可，同步状态改为3
            QFilter filter = new QFilter("group.number", QCP.not_in, groupAll.keySet());
            // Loads only rows whose group number is not a module name in this license.
            DynamicObject[] userLicGroups = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP,PROP_SYNCSTATUS, filter.toArray());
            if (userLicGroups != null && userLicGroups.length > 0) {
                for (DynamicObject userLicGroup : userLicGroups) {
                    userLicGroup.set(PROP_SYNCSTATUS, 3);
                }
                SaveServiceHelper.save(userLicGroups);
            }

            // 3、分组已占用数量超过分组用户数量，修改同步状态为3 -> 所有分组均符合数量限制，则直接跳过
            if (overTotalCount && !overRangeGroup.isEmpty()) {
                // Each over-range group number becomes one parameter row for the batch update.
                List<Object[]> sqlPram = new ArrayList<>(overRangeGroup.size());
                for (String groupNum : overRangeGroup) {
                    Object[] param = { groupNum };
                    sqlPram.add(param);
                }
                // Every row of an over-range group goes to 3, including rows that were at status 1
                // when counted above.
                String updateExceptionStatus = "UPDATE T_LIC_USERLICENSEGROUP SET FSYNCSTATUS = '3' WHERE FGROUPID in (SELECT FID FROM T_LIC_GROUP WHERE FNUMBER = ?)";
                DB.executeBatch(DBRoute.base, updateExceptionStatus, sqlPram);
            }
        } catch (Exception e) {
            logger.error("UpdateLicGroupUser.updateUser4CtrlAmountLic 更新用户许可分组状态异常", e);
            // Any failure in these updates is logged and turned into a KDBizException, which
            // propagates out of updateDataInfo.
            throw new KDBizException("更新用户许可分组状态异常");
        }
    }

    // 判断是否是管控数量许可 （既有管控，又有非管控，管控也会放行）
    private boolean isCtrlAmountLicense(List dataList) {
        // Writes isCtrlAmount to the cache from the modules: 2 for G_RSRI and 1 for G_CRI when
        // licenseNum is above 0, or 3 when neither appears. When both appear, the module read last
        // decides. The return value comes from LicenseCache.isCtrlAmount, read after these writes.
        boolean hasCtrlAmountGroup = false;
        String type4IsCtrlAmount = LicenseCacheMrg.getType4IsCtrlAmount();
        for (Object dataMapJson : dataList) {
            Map dataMap = (Map) JSONObject.parseObject(dataMapJson.toString(), Map.class);
            Map contentMap = (Map) JSONObject.parseObject(dataMap.get("content").toString(), Map.class);
            Object moduleDetails = contentMap.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>) JSONObject
                    .parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                    logger.error("moduleInfo or moduleName is null");
                    continue;
                }
                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNum = moduleInfo.get("licenseNum");
                int num = 0;
                try {
                    // A licenseNum that is not an integer counts as 0, so such a module selects no
                    // mode.
                    num = Integer.parseInt(licenseNum + "");
                } catch (Exception e) {
                    logger.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum + "format exception");
                }
                if ("G_RSRI".equalsIgnoreCase(moduleName) && num > 0) {
                    // 管控数量，权限+用户
                    logger.info("isCtrlAmountLicense isCtrlAmount 2");
                    LicenseCacheMrg.putCache(type4IsCtrlAmount, "isCtrlAmount", "2");
                    hasCtrlAmountGroup = true;
                } else if ("G_CRI".equalsIgnoreCase(moduleName) && num > 0) {
                    // 管控数量，仅用户
                    logger.info("isCtrlAmountLicense isCtrlAmount 1");
                    LicenseCacheMrg.putCache(type4IsCtrlAmount, "isCtrlAmount", "1");
                    hasCtrlAmountGroup = true;
                } else {
                    // 非管控
                    continue;
                }
            }
        }

        if (!hasCtrlAmountGroup) {
            LicenseCacheMrg.putCache(type4IsCtrlAmount, "isCtrlAmount", "3");
        }
        return LicenseCache.isCtrlAmount();
    }

    /**
     * 根据许可模块 PM_STD、PM_ENT、PM_EXCL 缓存模式类型 1、2、3
     *
     * @param dataList
     */
    private void handleModeType(List<?> dataList) {
        // Caches ModeType 1, 2 or 3 for PM_STD, PM_ENT or PM_EXCL with a licenseNum above 0. The
        // last matching module wins, and with no match the cached value is left as it was.
        String type4ModeType = LicenseCacheMrg.getType4ModeType();
        for (Object dataMapJson : dataList) {
            Map<?, ?> dataMap = (Map) JSONObject.parseObject(dataMapJson.toString(), Map.class);
            Map<?, ?> contentMap = (Map) JSONObject.parseObject(dataMap.get("content").toString(), Map.class);
            Object moduleDetails = contentMap.get("moduleDetails");
            List<Map<String, Object>> moduleList = (List<Map<String, Object>>) JSONObject
                    .parseObject(moduleDetails.toString(), List.class);
            for (Map<String, Object> moduleInfo : moduleList) {
                if (moduleInfo == null || moduleInfo.get("moduleName") == null) {
                    logger.info("moduleInfo or moduleName is null");
                    continue;
                }
                String moduleName = moduleInfo.get("moduleName").toString();
                Object licenseNum = moduleInfo.get("licenseNum");
                int num = 0;
                try {
                    num = Integer.parseInt(licenseNum + "");
                } catch (Exception e) {
                    logger.error("isCtrlAmountLicense moduleName:" + moduleName + ",licenseNum" + licenseNum
                            + "format exception");
                }
                if ("PM_STD".equalsIgnoreCase(moduleName) && num > 0) {
                    logger.info("ModeType 1");
                    LicenseCacheMrg.putCache(type4ModeType, "ModeType", "1");
                } else if ("PM_ENT".equalsIgnoreCase(moduleName) && num > 0) {
                    logger.info("ModeType 2");
                    LicenseCacheMrg.putCache(type4ModeType, "ModeType", "2");
                } else if ("PM_EXCL".equalsIgnoreCase(moduleName) && num > 0) {
                    logger.info("ModeType 3");
                    LicenseCacheMrg.putCache(type4ModeType, "ModeType", "3");
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Handles one page of phone keys. An existing row gets status 1 when its group is among the
     * user's licensed groups and 3 otherwise, and matched groups are removed from the page's sets.
     * Groups still left in the sets become new rows through addUserGroup.
     */
    private void updateUserGroup(Map<String, Long> licGroupInfo, Map<String, Set<String>> phoneGroupMap) {
        QFilter infoFilter = new QFilter(PROP_USER_PHONE, QCP.in, phoneGroupMap.keySet());
        // Loads the current rows whose user's phone is in this page.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP, "user,group.number,syncstatus", new QFilter[] { infoFilter });

        // 排除黑名单用户
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_USER, PROP_PHONE,
                new QFilter[] { new QFilter(PROP_PHONE, QCP.in, phoneGroupMap.keySet()),
                        new QFilter("id", QCP.not_in, Arrays.asList(blackArr)) });
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            // Phone-to-id map built only from users not in blackArr; new rows are created only for
            // phones found here.
            Map<String, Object> phone2UserIdMap = new HashMap<>(users.length);
            for (DynamicObject user : users) {
                String userPhone = user.getString(PROP_PHONE);
                phone2UserIdMap.put(userPhone, user.getPkValue());
            }

            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject user = (DynamicObject) dynamicObject.getDynamicObject("user");
                if (user != null) {
                    String userPhone = user.getString(PROP_PHONE);
                    String groupNumber = dynamicObject.getString("group.number");
                    Set<String> set = phoneGroupMap.get(userPhone);
                    // Removing the matched group means a user with two rows for the same group
                    // gets 1 on the first and 3 on the second. Example: licensed {G1,G2} with rows
                    // G1 and G3 gives G1 status 1, G3 status 3, and a new G2 row.
                    if (set != null && set.remove(groupNumber)) {
                        if (set.isEmpty()) {
                            phoneGroupMap.remove(userPhone);
                        } else {
                            phoneGroupMap.put(userPhone, set);
                        }
                        // 成功
                        dynamicObject.set(PROP_SYNCSTATUS, 1);
                    } else {
                        // 失败
                        dynamicObject.set(PROP_SYNCSTATUS, 3);
                    }
                }
            }
            // All loaded rows are saved together, including rows whose user was null and which
            // were left unchanged.
            SaveServiceHelper.save(dynamicObjects[0].getDataEntityType(), dynamicObjects);

            addUserGroup(licGroupInfo, phoneGroupMap, phone2UserIdMap);
        } else {
            // No existing rows for this page: ids are looked up by phone through
            // getPhone2UserIdMap, and all licensed groups become new rows.
            Map<String, Object> phone2UserIdMap = getPhone2UserIdMap(phoneGroupMap.keySet());
            if (phone2UserIdMap != null && phone2UserIdMap.size() > 0) {
                addUserGroup(licGroupInfo, phoneGroupMap, phone2UserIdMap);
            }
        }

    }

    /**
     * Email counterpart of updateUserGroup, with the same matching and creation rules, keyed by
     * user email.
     */
    private void updateUserGroup4Email(Map<String, Long> licGroupInfo, Map<String, Set<String>> emailGroupMap) {
        QFilter infoFilter = new QFilter(PROP_USER_EMAIL, QCP.in, emailGroupMap.keySet());
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_USERLICGROUP, "user,group.number,syncstatus", new QFilter[] { infoFilter });

        // 排除黑名单用户
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_USER, PROP_EMAIL,
                new QFilter[] { new QFilter(PROP_EMAIL, QCP.in, emailGroupMap.keySet()),
                        new QFilter("id", QCP.not_in, Arrays.asList(blackArr)) });
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            Map<String, Object> email2UserIdMap = new HashMap<>(users.length);
            for (DynamicObject user : users) {
                String userEmail = user.getString(PROP_EMAIL);
                email2UserIdMap.put(userEmail, user.getPkValue());
            }

            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObject user = (DynamicObject) dynamicObject.getDynamicObject("user");
                if (user != null) {
                    String userEmail = user.getString(PROP_EMAIL);
                    String groupNumber = dynamicObject.getString("group.number");
                    Set<String> set = emailGroupMap.get(userEmail);
                    if (set != null && set.remove(groupNumber)) {
                        if (set.isEmpty()) {
                            emailGroupMap.remove(userEmail);
                        } else {
                            emailGroupMap.put(userEmail, set);
                        }
                        // 成功
                        dynamicObject.set(PROP_SYNCSTATUS, 1);
                    } else {
                        // 失败
                        dynamicObject.set(PROP_SYNCSTATUS, 3);
                    }
                }
            }
            SaveServiceHelper.save(dynamicObjects[0].getDataEntityType(), dynamicObjects);

            addUserGroup(licGroupInfo, emailGroupMap, email2UserIdMap);
        } else {
            // No existing rows for this page: ids are looked up by email without the blackArr
            // filter, and all licensed groups become new rows.
            Map<String, Object> email2UserIdMap = getEmail2UserIdMap(emailGroupMap.keySet());
            if (email2UserIdMap != null && email2UserIdMap.size() > 0) {
                addUserGroup(licGroupInfo, emailGroupMap, email2UserIdMap);
            }
        }
    }

    /**
     * 手机号码-》用户id map
     *
     * @param phones
     * @return
     */
    private Map<String, Object> getPhone2UserIdMap(Set<String> phones) {
        // Loads users by phone only; when two users share a phone, the one loaded later replaces
        // the earlier one in the map.
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_USER, PROP_PHONE,
                new QFilter[] { new QFilter(PROP_PHONE, QCP.in, phones) });
        Map<String, Object> map = new HashMap<>(load.length);
        for (DynamicObject dynamicObject : load) {
            map.put(dynamicObject.getString(PROP_PHONE), dynamicObject.getPkValue());
        }
        return map;
    }

    /**
     * 邮箱-》用户id map
     *
     * @param emails
     * @return
     */
    private Map<String, Object> getEmail2UserIdMap(Set<String> emails) {
        // Loads users by email only; when two users share an email, the one loaded later replaces
        // the earlier one in the map.
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_USER, PROP_EMAIL,
                new QFilter[] { new QFilter(PROP_EMAIL, QCP.in, emails) });
        Map<String, Object> map = new HashMap<>(load.length);
        for (DynamicObject dynamicObject : load) {
            map.put(dynamicObject.getString(PROP_EMAIL), dynamicObject.getPkValue());
        }
        return map;
    }

    /**
     * Creates one user-group row with status 1 for each remaining key and group number, provided
     * the key maps to a non-blank user id and the group number exists in licGroupInfo. Other pairs
     * are skipped, and keys without a user are logged. All new rows are saved in one call.
     */
    private void addUserGroup(Map<String, Long> licGroupInfo, Map<String, Set<String>> GroupMap,
            Map<String, Object> UserIdMap) {
        List<DynamicObject> userGroupList = new ArrayList<>();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(ENTITY_USERLICGROUP);

        for (Map.Entry<String, Set<String>> entry : GroupMap.entrySet()) {
            for (String groupNumber : entry.getValue()) {
                // Checked inside the inner loop, so a key without a user is logged once per group
                // number.
                if (!UserIdMap.containsKey(entry.getKey())) {
                    logger.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                    continue;
                }
                Object userId = UserIdMap.get(entry.getKey());
                if (StringUtils.isBlank(userId)) {
                    logger.info(String.format("未找到手机号或邮箱为%s的用户", entry.getKey()));
                    continue;
                }
                if (licGroupInfo.get(groupNumber) == null) {
                    continue;
                }
                DynamicObject dynamicObject = new DynamicObject(type);
                // 用户id
                dynamicObject.set("user", userId);
                // 许可分组id
                dynamicObject.set(PROP_GROUP, licGroupInfo.get(groupNumber));
                dynamicObject.set(PROP_SYNCSTATUS, 1);
                userGroupList.add(dynamicObject);
            }
        }
        // Nothing is saved when no pair qualified.
        if (userGroupList != null && userGroupList.size() > 0) {
            SaveServiceHelper.save(type, userGroupList.toArray());
        }
    }

    /**
     * Turns null into an empty string, so the later split and blank checks never see null.
     */
    private String cnulls(String str) {
        return (str == null ? "" : str);
    }

    /**
     * Posts json with the shared JSON header and the class timeouts, then parses the body into a
     * Map. A body that fastjson parses to null is returned as null, which is the case the callers
     * check for.
     */
    private Map execHttpPost(String url, String json) throws IOException {
        String postjson = HttpClientUtils.postjson(url, SynUserToCloudUtils.getHttpRequestJsonHeader(), json, CONNECTIONTIME,
                READTIME);
        try{
            Map parseObject = (Map) JSONObject.parseObject(postjson, Map.class);
            return parseObject;
        }catch (Exception e){
            LicenseServiceHelper.addLog(UPDATE_LIC_FILE, ResManager.loadKDString("获取到异常json:", "UpdateLicGroupUser_27", "bos-license-business", new Object[0])+postjson);
            // A body that is not JSON is logged and thrown as a KDBizException carrying the raw
            // text, and the exception propagates through the HTTP callers.
            throw new KDBizException(postjson);
        }
    }

}
