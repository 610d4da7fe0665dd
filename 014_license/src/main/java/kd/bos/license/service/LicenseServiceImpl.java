/*
 * Decides whether a user may open an app, form or report, and maintains the user-to-license-group
 * assignments those checks rely on. A check combines several inputs: group membership cached in
 * LicenseCache, group expiry dates, the product version and the ISV that owns the metadata.
 * Assignment methods write lic_userlicensegroup rows under a distributed lock. On public tenants
 * they adjust the remaining and assigned counts in the lic_license detail rows; on other tenants
 * they queue the users in lic_usergroupdif for a later upload. The upload path turns bos_user
 * records and their group numbers into CloudUserInfo objects and sends them once per product
 * instance through SynUserToCloudUtils, then downloads the license again before clearing the
 * queue. The public-tenant flag is fetched from the MC service and cached per tenant, and most
 * assignment and removal methods branch on it through getPubTenantType.
 */
package kd.bos.license.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppElement;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.license.NextCloud;
import kd.bos.license.SynUserToCloudUtils;
import kd.bos.license.UpdateLicGroupUser;
import kd.bos.license.api.ILicenseService;
import kd.bos.license.api.LicenseAssignLog;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.license.api.RegisterUserLog;
import kd.bos.license.api.bean.CloudUserInfo;
import kd.bos.license.api.bean.ISVProdInfo;
import kd.bos.license.api.bean.ProductGroup;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.config.LicenseConfigHelper;
import kd.bos.license.config.RSAUtil;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.service.util.LicenseServiceUtil;
import kd.bos.license.util.AddUserLicGroupThread;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.TransferUtil;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;

public class LicenseServiceImpl implements ILicenseService {
    private static final String ENTITY_BOS_USER = "bos_user";
    
    private static Log logger = LogFactory.getLog(LicenseServiceImpl.class);
    private static final String ENTITY_REGUSER_LOG = "lic_reguserlog";
    private static final String PROPERTY_OP_NAME = "opname";
    private static final String PROPERTY_OP_DESCRIPTION = "opdescription";
    private static final String PROPERTY_OP_TIME = "optime";
    private static final String PROPERTY_USER = "user";
    
    /**
     * Row-count threshold for checkEntityMaxData. The check reports true only when the entity's
     * table holds more than 500 rows, so exactly 500 still returns false.
     */
    private static final int MAX_DATA = 500;

    /**
     * The value "2" has two roles. checkByAppAndBizObj compares it with a lic_group type to choose
     * the expiry-only check. deleteUserLicGroup compares it with the syncstatus of user-group
     * rows, the same value addUserListByGroupId writes on rows it does not mark as synced.
     */
    public static final String SYNCSTATUS = "2";
    /**
     * Separator between user id and group id in the dedupe keys built by addUserListByGroupId, so
     * user 7 and group 9 give the key 7_SPLIT_9.
     */
    public static final String SPLIT = "_SPLIT_";

    private static final String ENTITY_LIC_USER_GROUP = "lic_userlicensegroup";

    private static final String GROUP_PRO_FSS = "PRO_FSS";
    /**
     * App ids for which checkLicenseV2 returns the per-app group result at once when the user's
     * usertype list contains "3", skipping the later runtime-group checks.
     */
    private static List<String> ignoreAppIds = Arrays.asList("/TSOQUVPJGHJ", "0WQD=94ZN+Q2");
    /**
     * User ids that getCloudUserInfo leaves out when it collects queued users from
     * lic_usergroupdif. The test is an exact string match on the primary key text.
     */
    private static final List<String> blackList = Arrays.asList("1", "2", "3", "10");

    /**
     * ISV codes whose forms are checked by app and business object in checkLicenseRight. Any other
     * code, or a failed signature check on the first code, sends the form to the ISV-product or
     * runtime-group checks instead.
     */
    private static final List<String> kingdeeISVList = Arrays.asList("kingdee","gov","zwy");
    /**
     * 根据ID获取分组信息
     *
     * @deprecated 建议不要使用此方法
     * @return 分组信息
     */
    @Deprecated
    public static Map<String, String> getGroupInfo() {
        // Builds a new map on every call from resource strings in the bos-mservice-license
        // project, keyed by group id as text. Keys "22" and "89" load the same resource key, so
        // both show the same localized name.
        Map<String, String> groupInfo = new HashMap<>(45);
        groupInfo.put("2", ResManager.loadKDString("员工服务全员应用分组", "LicenseServiceImpl_84", "bos-mservice-license"));
        groupInfo.put("3", ResManager.loadKDString("商旅集成分组", "LicenseServiceImpl_1", "bos-mservice-license"));
        groupInfo.put("4", ResManager.loadKDString("财务会计专业分组", "LicenseServiceImpl_2", "bos-mservice-license"));
        groupInfo.put("5", ResManager.loadKDString("财务共享专业分组", "LicenseServiceImpl_3", "bos-mservice-license"));
        groupInfo.put("6", ResManager.loadKDString("多核算体系专业分组", "LicenseServiceImpl_4", "bos-mservice-license"));
        groupInfo.put("7", ResManager.loadKDString("财务多组织批量处理专业分组", "LicenseServiceImpl_5", "bos-mservice-license"));
        groupInfo.put("8", ResManager.loadKDString("智能RPA专业分组", "LicenseServiceImpl_6", "bos-mservice-license"));
        groupInfo.put("9", ResManager.loadKDString("供应商协同云专业分组", "LicenseServiceImpl_7", "bos-mservice-license"));
        groupInfo.put("10", ResManager.loadKDString("渠道云专业分组", "LicenseServiceImpl_8", "bos-mservice-license"));
        groupInfo.put("11", ResManager.loadKDString("流程服务云分组", "LicenseServiceImpl_9", "bos-mservice-license"));
        groupInfo.put("12", ResManager.loadKDString("数据服务云分组", "LicenseServiceImpl_10", "bos-mservice-license"));
        groupInfo.put("13", ResManager.loadKDString("开发服务运行时独立版分组", "LicenseServiceImpl_11", "bos-mservice-license"));
        groupInfo.put("14", ResManager.loadKDString("银企服务分组", "LicenseServiceImpl_12", "bos-mservice-license"));
        groupInfo.put("15", ResManager.loadKDString("身份认证分组", "LicenseServiceImpl_13", "bos-mservice-license"));
        groupInfo.put("16", ResManager.loadKDString("短信服务分组", "LicenseServiceImpl_14", "bos-mservice-license"));
        groupInfo.put("17", ResManager.loadKDString("地产项目云通用用户专业分组", "LicenseServiceImpl_15", "bos-mservice-license"));
        groupInfo.put("18", ResManager.loadKDString("建筑项目云通用用户专业分组", "LicenseServiceImpl_85", "bos-mservice-license"));
        groupInfo.put("19", ResManager.loadKDString("地产供应商门户专业分组", "LicenseServiceImpl_17", "bos-mservice-license"));
        groupInfo.put("20", ResManager.loadKDString("员工HR服务全员应用分组", "LicenseServiceImpl_18", "bos-mservice-license"));
        groupInfo.put("21", ResManager.loadKDString("AI财务服务专业分组", "LicenseServiceImpl_19", "bos-mservice-license"));
        groupInfo.put("22", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20", "bos-mservice-license"));
        groupInfo.put("23", ResManager.loadKDString("企业绩效云专业分组", "LicenseServiceImpl_21", "bos-mservice-license"));
        groupInfo.put("24", ResManager.loadKDString("预算控制专业分组", "LicenseServiceImpl_22", "bos-mservice-license"));
        groupInfo.put("25", ResManager.loadKDString("供应链云专业分组", "LicenseServiceImpl_23", "bos-mservice-license"));
        groupInfo.put("26", ResManager.loadKDString("连接京东专业分组", "LicenseServiceImpl_24", "bos-mservice-license"));
        groupInfo.put("27", ResManager.loadKDString("采购商城专业分组", "LicenseServiceImpl_25", "bos-mservice-license"));
        groupInfo.put("28", ResManager.loadKDString("供应商门户专业分组", "LicenseServiceImpl_26", "bos-mservice-license"));
        groupInfo.put("29", ResManager.loadKDString("促销管理专业分组", "LicenseServiceImpl_27", "bos-mservice-license"));
        groupInfo.put("30", ResManager.loadKDString("返利管理专业分组", "LicenseServiceImpl_28", "bos-mservice-license"));
        groupInfo.put("31", ResManager.loadKDString("核心人力云专业分组", "LicenseServiceImpl_29", "bos-mservice-license"));
        groupInfo.put("32", ResManager.loadKDString("玩美入职专业分组", "LicenseServiceImpl_30", "bos-mservice-license"));
        groupInfo.put("33", ResManager.loadKDString("薪酬福利云专业分组", "LicenseServiceImpl_31", "bos-mservice-license"));
        groupInfo.put("34", ResManager.loadKDString("基础税务专业分组", "LicenseServiceImpl_32", "bos-mservice-license"));
        groupInfo.put("35", ResManager.loadKDString("小税种专业分组", "LicenseServiceImpl_33", "bos-mservice-license"));
        groupInfo.put("36", ResManager.loadKDString("专业税务企业所得税分组", "LicenseServiceImpl_34", "bos-mservice-license"));
        groupInfo.put("37", ResManager.loadKDString("专业税务风险管控分组", "LicenseServiceImpl_35", "bos-mservice-license"));
        groupInfo.put("38", ResManager.loadKDString("项目云专业分组", "LicenseServiceImpl_36", "bos-mservice-license"));
        groupInfo.put("39", ResManager.loadKDString("开发服务运行时融合版全员应用分组", "LicenseServiceImpl_37", "bos-mservice-license"));
        groupInfo.put("40", ResManager.loadKDString("开发服务运行时融合版专业应用分组", "LicenseServiceImpl_38", "bos-mservice-license"));
        groupInfo.put("41", ResManager.loadKDString("集成服务云分组", "LicenseServiceImpl_39", "bos-mservice-license"));
        groupInfo.put("42", ResManager.loadKDString("英文语言包分组", "LicenseServiceImpl_40", "bos-mservice-license"));
        groupInfo.put("43", ResManager.loadKDString("繁体语言包分组", "LicenseServiceImpl_41", "bos-mservice-license"));
        groupInfo.put("44", ResManager.loadKDString("供应链多组织批量处理专业分组", "LicenseServiceImpl_42", "bos-mservice-license"));
        groupInfo.put("186", ResManager.loadKDString("注册用户信息由产品端定期上传分组", "LicenseServiceImpl_81", "bos-mservice-license"));
        groupInfo.put("187", ResManager.loadKDString("注册用户信息不上传分组", "LicenseServiceImpl_79", "bos-mservice-license"));
        groupInfo.put("96", ResManager.loadKDString("会计电子档案归档专业分组", "LicenseServiceImpl_86", "bos-mservice-license"));
        groupInfo.put("87", ResManager.loadKDString("其他税种专业分组", "LicenseServiceImpl_87", "bos-mservice-license"));
        groupInfo.put("88", ResManager.loadKDString("税务管控专业分组", "LicenseServiceImpl_88", "bos-mservice-license"));
        groupInfo.put("89", ResManager.loadKDString("资金云专业分组", "LicenseServiceImpl_20", "bos-mservice-license"));
        groupInfo.put("93", ResManager.loadKDString("跨境银企支付专业分组", "LicenseServiceImpl_89", "bos-mservice-license"));
        groupInfo.put("94", ResManager.loadKDString("资金云多组织批量处理专业分组", "LicenseServiceImpl_90", "bos-mservice-license"));
        groupInfo.put("99", ResManager.loadKDString("营销费用专业分组", "LicenseServiceImpl_91", "bos-mservice-license"));
        groupInfo.put("66", ResManager.loadKDString("建筑招标管理专业分组", "LicenseServiceImpl_92", "bos-mservice-license"));
        groupInfo.put("67", ResManager.loadKDString("建筑供应商门户专业分组", "LicenseServiceImpl_93", "bos-mservice-license"));
        groupInfo.put("68", ResManager.loadKDString("智能数据洞察专业分组", "LicenseServiceImpl_94", "bos-mservice-license"));
        groupInfo.put("48", ResManager.loadKDString("开发服务运行时融合版外部应用分组", "LicenseServiceImpl_95", "bos-mservice-license"));
        groupInfo.put("58", ResManager.loadKDString("对话机器人平台分组", "LicenseServiceImpl_96", "bos-mservice-license"));
        groupInfo.put("59", ResManager.loadKDString("对话机器人平台运行时专业分组", "LicenseServiceImpl_97", "bos-mservice-license"));
        groupInfo.put("60", ResManager.loadKDString("英文语言包", "LicenseServiceImpl_98", "bos-mservice-license"));
        groupInfo.put("61", ResManager.loadKDString("繁体语言包", "LicenseServiceImpl_99", "bos-mservice-license"));
        groupInfo.put("101", ResManager.loadKDString("审计文件导出专业分组", "LicenseServiceImpl_100", "bos-mservice-license"));
        groupInfo.put("102", ResManager.loadKDString("新租赁准则专业分组", "LicenseServiceImpl_101", "bos-mservice-license"));
        groupInfo.put("104", ResManager.loadKDString("管理会计云专业分组", "LicenseServiceImpl_102", "bos-mservice-license"));
        groupInfo.put("106", ResManager.loadKDString("电子回单服务专业分组", "LicenseServiceImpl_103", "bos-mservice-license"));
        groupInfo.put("111", ResManager.loadKDString("生产制造专业分组", "LicenseServiceImpl_104", "bos-mservice-license"));
        groupInfo.put("116", ResManager.loadKDString("车间执行专业分组", "LicenseServiceImpl_105", "bos-mservice-license"));
        groupInfo.put("121", ResManager.loadKDString("地产招标智能清单专业分组", "LicenseServiceImpl_106", "bos-mservice-license"));
        groupInfo.put("122", ResManager.loadKDString("地产合同智能清单专业分组", "LicenseServiceImpl_107", "bos-mservice-license"));
        groupInfo.put("123", ResManager.loadKDString("地产材料公司采购专业分组", "LicenseServiceImpl_108", "bos-mservice-license"));
        groupInfo.put("124", ResManager.loadKDString("地产供应商微门户专业分组", "LicenseServiceImpl_109", "bos-mservice-license"));
        groupInfo.put("126", ResManager.loadKDString("视觉识别服务分组", "LicenseServiceImpl_110", "bos-mservice-license"));
        groupInfo.put("127", ResManager.loadKDString("视觉识别服务运行时专业分组", "LicenseServiceImpl_111", "bos-mservice-license"));
        return groupInfo;
    }
    
    /**
     * Reads the isactived flag of the stored bos_user record with this id. In this class, only
     * verifyCloudCode sets that flag to true.
     */
    public Boolean isUserActived(Long userID) {
        Boolean isUserActived = false;
        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(userID, ENTITY_BOS_USER);
        isUserActived = loadSingle.getBoolean("isactived");
        return isUserActived;
    }

      @Override
    public LicenseCheckResult checkUserInGroup(Long userID, Long groupID) {
        LicenseCheckResult checkResult = new LicenseCheckResult();
        logger.info("LicenseServiceImpl.checkUserInGroup:userID=" + userID + ", groupID=" + groupID);
        // 老版本不校验开发服务云分组
        String productversion = getProductVersion();
        // On products whose version getProductVersion folds to "1.0", any group missing from
        // LicenseGroupUtil.getLicenseGroup(null) passes without looking at the user. This gate
        // runs before the null-user test, so a null userID can still pass here.
        if ("1.0".equals(productversion)) {
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
            if (!licenseGroup.containsKey(String.valueOf(groupID))) {
                logger.info("1.0版本许可不校验id为" + groupID + "许可分组");
                return new LicenseCheckResult(true, "");
            }
        }
        Boolean hasLicense = false;
        // A null userID fails with a message and never reaches the cache lookup, which is keyed by
        // that id.
        if (userID == null) {
            checkResult.setHasLicense(hasLicense);
            checkResult.setMsg(ResManager.loadKDString("用户ID为空。", "LicenseServiceImpl_121", "bos-mservice-license"));
            return checkResult;
        }
        // Membership comes from the user's cached set of group ids as strings. A null set counts
        // as no membership, and the id is matched through toString, so 13L matches "13".
        Set<String> userLicenseGroups = LicenseCache.getUserLicenseGroups(userID);
        if (userLicenseGroups != null && userLicenseGroups.contains(groupID.toString())) {
            hasLicense = true;
        } else {
            // 添加全员应用分组兼容逻辑
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("2");
            // Every user counts as a member of any group in the list LicenseGroupUtil returns for
            // "2", even without an assignment row. Expiry is still checked below.
            if (licenseGroup.containsKey(String.valueOf(groupID))) {
                hasLicense = true;
            }
        }

        // For members, checkGroupEffective replaces the result, so membership passes only while
        // the group's cached expiry date lies after now. A non-member gets a message built from
        // getGroupName instead.
        if (hasLicense) {
            checkResult = checkGroupEffective(groupID);
        } else {
            checkResult.setMsg(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license") +
                       getGroupName(groupID + "") + ResManager.loadKDString("许可，请联系管理员", "LicenseServiceImpl_45", "bos-mservice-license"));
        }
        logger.info("LicenseServiceImpl.checkUserInGroup:" + checkResult.getHasLicense());
        return checkResult;
    }

    private String getGroupName(String groupID) {
        // For group 13, on products whose version reads as 1.0, 1.5 or 0.1, a fixed localized name
        // is returned before any other lookup.
        if ("13".equals(groupID)) {
            String productversion = getProductVersion();
            if ("1.0".equals(productversion) || "1.5".equals(productversion)
                || "0.1".equals(productversion)) {
                return ResManager.loadKDString("开发服务云分组", "LicenseServiceImpl_46", "bos-mservice-license");
            }
        }
        // The name comes from three sources in order: the LicenseGroupUtil map, then the name of
        // the lic_group row with that id, then a generic localized word for group. The database
        // step needs groupID to parse as a long.
        String groupName = LicenseGroupUtil.getLicenseGroup(null).get(groupID);
        if (StringUtils.isBlank(groupName)) {
            logger.info("getGroupName groupID : " + groupID);
            DynamicObject[] load = BusinessDataServiceHelper.load("lic_group", "name",
                new QFilter[] {new QFilter("id", "=", Long.valueOf(groupID))});
            if (load != null && load.length > 0) {
                groupName = load[0].getLocaleString("name").getLocaleValue();
            } else {
                groupName = ResManager.loadKDString("分组", "LicenseServiceImpl_47", "bos-mservice-license");
            }
        }
        return groupName;
    }

    /**
     * 获取产品版本，0.1、1.0、1.5统一返回1.0，没有版本信息时返回4.0
     *
     * @return 产品版本
     */
    public String getProductVersion() {
        // Returns "4.0" when no product row gives a version. Otherwise "0.1", "1.0" and "1.5" fold
        // into "1.0", and any other value is returned unchanged: "1.5" gives "1.0", while "3.0"
        // stays "3.0". Callers compare the result with "1.0" or parse it as a float.
        Map<String, String> productInfo = getProductInfo();
        if (productInfo == null) {
            return "4.0";
        }
        String productversion = getProductInfo().get("productversion");
        if (productversion == null) {
            return "4.0";
        }
        switch (productversion) {
            case "0.1" :
            case "1.0" :
            case "1.5" :
                productversion = "1.0";
                break;
            default :
                break;
        }
        return productversion;
    }

    @Override
    public Long getGroupByHomeCard(String cardID) {
        // This lookup and the next two return 0 for any id and read no data.
        return 0L;
    }

    @Override
    public Long getGroupByAppCard(String cardID) {
        return 0L;
    }

    @Override
    public Long getGroupByMenu(String menuID) {
        return 0L;
    }

    @Override
    public void addLog(RegisterUserLog regUserLog) {
        // A null log is ignored. Otherwise its four fields are logged and copied into a new
        // lic_reguserlog object.
        if (null != regUserLog) {
            DynamicObject appLogObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_REGUSER_LOG);
            logger.info(PROPERTY_OP_NAME + ":" + regUserLog.getOptName() + "," + 
                    PROPERTY_OP_DESCRIPTION + ":" + regUserLog.getOpDescription() + "," + 
                    PROPERTY_OP_TIME + ":" + regUserLog.getOpTime() + "," + 
                    PROPERTY_USER + ":" + regUserLog.getUserID());
            appLogObj.set(PROPERTY_OP_NAME, regUserLog.getOptName());
            appLogObj.set(PROPERTY_OP_DESCRIPTION, regUserLog.getOpDescription());
            appLogObj.set(PROPERTY_OP_TIME, regUserLog.getOpTime());
            appLogObj.set(PROPERTY_USER, regUserLog.getUserID());
            DynamicObject[] dataEntities = new DynamicObject[] { appLogObj };
            // The save runs in a required transaction. A failed save marks it for rollback and the
            // exception is not rethrown, so the caller sees no error.
            try (TXHandle h = TX.required()) {
                try {
                    SaveServiceHelper.save(dataEntities);
                } catch (Exception e) {
                    h.markRollback();
                }
            }
        }
    }

    @Override
    public LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID) {
        // Public entry point. It always passes isIsvProd false, so a form with no controlling
        // group that belongs to the given app passes directly instead of going to the
        // runtime-group check.
        return checkByAppAndBizObj(bizAppID, bizObjID, userID,Boolean.FALSE);
    }
    
    private LicenseCheckResult checkByAppAndBizObj(String bizAppID, String bizObjID, Long userID, Boolean isIsvProd) {
        logger.info("LicenseServiceImpl.checkByAppAndBizObj:bizAppID=" + bizAppID + ", bizObjID=" + bizObjID + ", userID="
                + userID + ", isIsvProd=" + isIsvProd);
        LicenseCheckResult checkResult = new LicenseCheckResult();
        // 应用ID或元数据ID为空时校验不通过
        if (bizAppID == null || bizObjID == null) {
            checkResult.setHasLicense(false);
            checkResult.setMsg(ResManager.loadKDString("验证不通过，请联系管理员", "LicenseServiceImpl_48", "bos-mservice-license"));
        } else {
            // LicenseCache maps the app and business-object pair to the license groups that
            // control it. A null or empty set means the pair has no group control.
            Set<Long> groupIds = LicenseCache.getGroups(bizAppID, bizObjID);
            logger.info("groupId: " + groupIds);
            // 如果没有分组,按表单所属应用处理
            if (groupIds == null || groupIds.isEmpty()) {
                // With no controlling group, the form's owning app decides. If it is the given
                // app, the form passes. If it is another app, the check restarts with that app
                // through the public overload, which resets isIsvProd to false.
                String formNum = BizAppServiceHelp.getAppIdByFormNum(bizObjID);
                // 表单所属应用与传入的应用相同
                if (bizAppID.equals(formNum)) {
                    // Forms of a registered ISV product arrive here with isIsvProd true and go to
                    // the version-based runtime-group check instead of passing.
                    if (isIsvProd.booleanValue()) {
                        return checkStandardBOSRunTimeLicense(userID, bizAppID, bizObjID);
                    }
                    checkResult.setHasLicense(true);
                    checkResult.setMsg(ResManager.loadKDString("该应用没有分组,验证通过", "LicenseServiceImpl_49", "bos-mservice-license"));
                } else {
                    // A form with no owning app gives a null formNum, so the equals test above
                    // fails and the recursive call takes the null-app branch, failing with the
                    // generic message.
                    return checkByAppAndBizObj(formNum, bizObjID, userID);
                }
                // 判断用户是否在分组中
            } else {
                // Everything the loop needs is loaded once: the version, the app display name,
                // both group-name maps and the set of licensed module app ids. The app name stays
                // null, and the error is only logged, when the app metadata cannot be read.
                String version = getProductVersion();
                String appName = null;
                try {
                    AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppID);
                    appName = appInfo.getName().getLocaleValue();
                } catch (Exception e) {
                    logger.error("cannot find app which id is " + bizAppID, e);
                }
                Map<String, String> licenseGroupMap = LicenseGroupUtil.getLicenseGroup(null);
                Map<String, String> licenseGroupMapV4 = LicenseGroupUtil.getLicenseGroupV4(null);
                Set<String> licenseModules = LicenseCache.getLicenseModules();
                StringBuilder msg = new StringBuilder();
                // Set as soon as one non-"2" group is checked against the user. When set, on
                // version 4.0 and later, the final failure message also names the app.
                boolean isRegGroupCtrl = false;//该业务对象是在注册分组中进行了控制
                for (Long groupId : groupIds) {
                    DynamicObject group = LicenseCache.getGroupByID(groupId);
                    // Group names are joined with the localized word for "or", so groups A and B
                    // produce a message listing A or B.
                    if (msg.length() != 0) {
                        msg.append(ResManager.loadKDString("或", "LicenseServiceImpl_112", "bos-mservice-license"));
                    }
                    // The display name comes first from the older group map, then from the V4 map,
                    // and last from the group record itself.
                    String groupName = licenseGroupMap.get(groupId.toString());
                    groupName = StringUtils.isBlank(groupName) ? licenseGroupMapV4.get(groupId.toString()) : groupName;
                    if (StringUtils.isBlank(groupName)) {
                        groupName = group.getString("name");
                    }
                    msg.append(groupName);
                    Object type = group.get("type");//  1 注册，2全员
                    // A group of type "2" (all-staff) only has to be unexpired. Any other type
                    // also needs the user to be a member, checked through checkUserInGroup.
                    if(SYNCSTATUS.equals(String.valueOf(type))){
                        checkResult = checkGroupEffective(groupId);
                    }else{
                        // 验证通过之后直接返回
                        try {
                            isRegGroupCtrl = true;
                            checkResult = checkUserInGroup(userID, groupId);
                            // On version 4.0 and later, a member still fails when the app is not
                            // among the licensed modules, and the message names the app. Example:
                            // on "4.0", a member of group 5 opening an app missing from
                            // getLicenseModules ends with hasLicense false.
                            if (checkResult.getHasLicense()
                                    && Float.parseFloat(version) >= 4.0F
                                    && !licenseModules.contains(bizAppID)) {
                                checkResult.setHasLicense(false);
                                checkResult.setMsg(
                                        ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license") + appName
                                                + ResManager.loadKDString("模块许可，请联系管理员", "LicenseServiceImpl_113", "bos-mservice-license"));
                            }
                            // Each failed check on a registered group is written to the app log
                            // through writeLog, under the current request's user.
                            if(!checkResult.getHasLicense()){
                                writeLog(bizAppID, bizObjID, checkResult.getMsg());
                            }
                        } catch (NumberFormatException e) {
                            // If the version is not numeric, parseFloat throws after
                            // checkUserInGroup has already run. The error is logged and the
                            // membership result stands for this group.
                            logger.error(e);
                        }
                    }
                    // The loop ends at the first group that passes, so one valid group is enough
                    // even when others fail or have expired.
                    if (checkResult.getHasLicense()) {
                        return checkResult;
                    }
                }
                // When every group fails, the message from the last group is replaced by one
                // listing all group names. On version 4.0 and later the app name is added if a
                // registered group was checked.
                checkResult.setHasLicense(false);
                StringBuilder message = new StringBuilder(ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license"));
                message.append(msg);
                if (isRegGroupCtrl && Float.parseFloat(version) >= 4.0F) {
                    message.append(ResManager.loadKDString("中", "LicenseServiceImpl_114", "bos-mservice-license"));
                    message.append(appName);
                    message.append(ResManager.loadKDString("应用", "LicenseServiceImpl_115", "bos-mservice-license"));
                }
                message.append(ResManager.loadKDString("许可，请联系管理员", "LicenseServiceImpl_45", "bos-mservice-license"));
                checkResult.setMsg(message.toString());
            }
        }
        return checkResult;
    }

    private LicenseCheckResult checkGroupEffective(Long groupId) {
        logger.info("LicenseServiceImpl.checkGroupEffective:groupId=" + groupId);
        // Starts as a failure naming the group from the V4 map. It becomes a pass only when an
        // expiry date exists and lies in the future.
        LicenseCheckResult result = new LicenseCheckResult(false, ResManager.loadKDString("没有", "LicenseServiceImpl_44", "bos-mservice-license")
                + LicenseGroupUtil.getLicenseGroupV4(null).get(groupId.toString())
                + ResManager.loadKDString("许可，请联系管理员", "LicenseServiceImpl_45", "bos-mservice-license"));
        // Without a cached expiry date the group is treated as unlicensed and keeps the default
        // message.
        Date date = LicenseCache.getExpireDateByGroup(groupId);
        if(date == null){
            return result;
        }
        // The comparison with now is strict, so a date equal to the current time counts as expired
        // and gets the expired message.
        if (date.after(new Date())) {
            result.setHasLicense(true);
            result.setMsg("");
            logger.info("LicenseServiceImpl.checkGroupEffective:hasLicense");
        } else {
            logger.info("expdate: " + date + " current date: " + new Date()
                    + " " + date.after(new Date()));
            result.setMsg(ResManager.loadKDString("许可已过期，请联系管理员", "LicenseServiceImpl_50", "bos-mservice-license"));
            logger.info("LicenseServiceImpl.checkGroupEffective:result="
                    + result.getHasLicense() + "_" + result.getMsg() + "_"
                    + groupId);
        }
        return result;
    }

    @Override
    public LicenseCheckResult checkPerformGroup(String groupNumber) {
        logger.info("LicenseServiceImpl.checkPerformGroup:groupNumber=" + groupNumber);
        // The group is looked up by its number in lic_group. If no row exists, the user is asked
        // to buy the group and the version and expiry checks never run.
        QFilter groupNumberFilter = new QFilter("number", "=", groupNumber);
        QFilter[] filters = new QFilter[] {groupNumberFilter};
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("lic_group",
            "id", filters);
        if (dynamicObject == null) {
            logger.info("LicenseServiceImpl.checkPerformGroup:请购买" + groupNumber
                    + "许可分组");
            return new LicenseCheckResult(false, ResManager.loadKDString("请购买", "LicenseServiceImpl_51", "bos-mservice-license") + groupNumber
                    + ResManager.loadKDString("许可分组", "LicenseServiceImpl_52", "bos-mservice-license"));
        }
        Long groupId = dynamicObject.getLong("id");
        String productversion = getProductVersion();
        // 老版本不校验开发调试云分组
        if ("1.0".equals(productversion)) {
            Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
            if (!licenseGroup.containsKey(String.valueOf(groupId))) {
                logger.info("1.0版本许可不校验" + groupNumber + "许可分组");
                return new LicenseCheckResult(true, "");
            }
        }
        // Otherwise the result depends only on the group's expiry date; no user is involved.
        return checkGroupEffective(groupId);
    }

    @Deprecated
    @Override
    public LicenseCheckResult checkUserInBOSRunTimeGroup(Long userID) {
        logger.info("LicenseServiceImpl.checkUserInBOSRunTimeGroup:userID=" + userID);
        LicenseCheckResult result = new LicenseCheckResult(false, ResManager.loadKDString("没有开发服务云分组许可，请联系管理员", "LicenseServiceImpl_53", "bos-mservice-license"));
        // Looks up the group numbered CP_DEV and passes only if the user is in it and it has not
        // expired. A missing group, or a primary key that does not parse as a long, returns the
        // default failure.
        String groupNumber = "CP_DEV";
        QFilter groupNumberFilter = new QFilter("number", "=", groupNumber);
        QFilter[] filters = new QFilter[] {groupNumberFilter};
        // 获取开发服务云分组的lic_group数据
        DynamicObject[] group =
            BusinessDataServiceHelper.load("lic_group", "id,type", filters);
        if (group == null || group.length <= 0) {
            return result;
        } else {
            try {
                // 获取开发服务云分组ID
                Long groupID = Long.parseLong(group[0].getPkValue().toString());
                // 检查用户是否在开发分组中
                if (checkUserInGroup(userID, groupID).getHasLicense()) {
                    // For members, checkUserInGroup has already applied checkGroupEffective, so
                    // this call repeats the expiry check and its result is returned.
                    return checkGroupEffective(groupID);
                } else {
                    return result;
                }
            } catch (NumberFormatException e) {
                logger.error(e);
                return result;
            }
        }
    }

    /**
     * 获取自建云产品详细信息
     */
    @Override
    public Map<String, String> getProductInfo() {
        // Returns the first map from getProductInfos, or an empty map when there is none. Callers
        // can therefore call get without a null test and receive null for missing keys.
        List<Map<String, String>> productInfos = getProductInfos();
        if (productInfos == null || productInfos.isEmpty()) {
            return new HashMap<>(0);
        }
        return productInfos.get(0);
    }

    @Override
    public List<Map<String, String>> getProductInfos() {
        // 产品详细信息
        List<Map<String, String>> productInfos = new ArrayList<>(2);
        Map<String, String> productInfo = new HashMap<>(16);
        // When the isMC system property is true, a single fixed entry with productversion "0.1" is
        // returned. Boolean.parseBoolean gives false for any text other than true, ignoring case.
        String isMCStr = System.getProperty("isMC");
        boolean isMC =  false;
        if(StringUtils.isNotBlank(isMCStr)){
            try{
                isMC =  Boolean.parseBoolean(isMCStr);
            }catch (Exception e){
                logger.error("getProductInfo isMCStr = " + isMCStr);
            }
        }
        if(isMC){
            productInfo.put("productversion", "0.1");
            productInfo.put("softwarename", "kingdee eas nextcloud");
            productInfos.add(productInfo);
            return productInfos;
        }else{
            // Otherwise each lic_license row with industry Standard yields one map, in the
            // iteration order of the cache result. getProductInfo uses only the first.
            Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache(
                    "lic_license",
                        "softwarename,type,prodinstcode,product,productno,softwarecode,expdate,productversion",
                    new QFilter[] {new QFilter("industry", "=", "Standard")});
            Iterator<Map.Entry<Object, DynamicObject>> it =
                loadFromCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, DynamicObject> entry = it.next();
                DynamicObject dynamicObject = entry.getValue();
                productInfo = new HashMap<>(16);
                productInfo.put("prodInstCode",
                    dynamicObject.getString("prodinstcode"));// 产品实例标识
                String softwareName = dynamicObject.getString("softwarename");
                productInfo.put("softwarename", softwareName);// 软件名称
                productInfo.put("productID", dynamicObject.getString("product"));// 产品标识
                productInfo.put("productNo", dynamicObject.getString("productno"));// 产品编号
                productInfo.put("softwareCode",
                    dynamicObject.getString("softwarecode"));// 软件编码
                // The expiry is stored as yyyy-MM-dd text, so callers receive a date string rather
                // than a Date.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String expdate = sdf.format(dynamicObject.getDate("expdate"));
                productInfo.put("expdate", expdate);// 过期时间
                productInfo.put("type", dynamicObject.getString("type")); // 软件类型
                productInfo.put("productversion", dynamicObject.getString("productversion"));// 产品版本号
                String productName =
                        ResManager.loadKDString("苍穹", "LicenseServiceImpl_116", "bos-mservice-license");
                // productName is one of two localized names, chosen by the software-name prefix;
                // every other name gets the first one.
                if (softwareName.startsWith("kingdee eas nextcloud saas")) {
                    productName =
                            ResManager.loadKDString("星瀚", "LicenseServiceImpl_117", "bos-mservice-license");
                }
                productInfo.put("productName", productName);// productName
                productInfos.add(productInfo);
            }
            return productInfos;
        }
    }

    /**
     * 是否是自建云产品? kingdee eas nextcloud kingdee eas nextcloud saas
     *
     * @return 软件名称是否以kingdee eas nextcloud开头
     */
    @Override
    public boolean isCosmic() {
        // 产品详细信息, 默认取第一个
        Map<String, String> map = getProductInfo();    
        // When no software name is known, a license download and update is tried once and the
        // product info is read again. A second miss, or any exception, gives false.
        String softwarename = map.get("softwarename");
        if(softwarename == null){
            try{
                UpdateLicGroupUser u = new UpdateLicGroupUser();
                u.downloadAndUpdateLicUser(false);
                softwarename = getProductInfo().get("softwarename");
                if(softwarename == null){
                    return false;
                }
            }catch (Exception e){
                logger.error("LicenseServiceImpl.isCosmic e:"
                            + ExceptionUtils.getExceptionStackTraceMessage(e));
                return false;
            }
        }
        // The answer is a prefix test on the software name, so it also matches longer names that
        // start with the same prefix.
        if (softwarename != null && softwarename.startsWith("kingdee eas nextcloud")) {
            return true;
        }
        return false;
    }

    /**
     * 校验某个分组
     *
     * @param groupNumber 分组编码
     * @return 是否有许可
     */
    @Override
    public LicenseCheckResult checkGroup(String groupNumber) {
        // Delegates to checkPerformGroup, so the result depends only on whether the group exists,
        // the version gate and its expiry.
        return checkPerformGroup(groupNumber);
    }

    /**
     * 多组织通用查询校验PRO_FSS分组
     */
    @Override
    public LicenseCheckResult checkMutiOrgQuery(String bizAppID, String bizObjID, Long userID) {
        // The app, object and user arguments are not used; the result is the PRO_FSS group check
        // alone.
        return checkGroup(GROUP_PRO_FSS);
    }

    @Override
    public boolean checkEntityMaxData(String entityId) {
        // Counts every row in the entity's main table on the entity's own database route. The
        // handler returns 0 when the query yields no row.
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        String tableName = type.getAlias();
        DBRoute route = new DBRoute(type.getDBRouteKey());
        String sql = "select COUNT(1) from " + tableName;
        Integer signText = DB.query(route, sql, null, new ResultSetHandler<Integer>() {
            @Override
            public Integer handle(ResultSet rs) throws Exception {
                Integer info = 0;
                if (rs.next()) {
                    info = rs.getInt(1);
                }
                return info;
            }
        });
        return signText > MAX_DATA;
    }

    @Override
    public void deleteUserLic(Set<Long> userIDs) {
        // On public tenants, the user-group rows are deleted at once and the seats are given back.
        // Other tenants only queue the users in lic_usergroupdif for the next upload.
        if (Boolean.parseBoolean(getPubTenantType())) {
            deletePubCloudUserLic(userIDs);
        } else {
            addUsers2LicGroupDif(userIDs);
        }
    }

    private void deletePubCloudUserLic(Set<Long> userIds){
        // A null or empty set returns before any transaction is opened.
        if(CollectionUtils.isEmpty(userIds)){
            return;
        }
        // One required transaction covers the cache clearing, the delete and the count update. Any
        // exception marks it for rollback, is logged together with the user ids, and the method
        // then returns normally.
        TXHandle tx = TX.required();
        try {
            // Each user's entry in the user-license-group cache is cleared before the database
            // rows are read.
            String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
            for(Long userId : userIds){
                // 清空用户的许可权缓存，删除userId和分组的对应关系
                LicenseCacheMrg.clearCache(userLicGroupType,userId.toString());
            }
            //删除DB数据
            DynamicObject[] userLicGroups = BusinessDataServiceHelper.load(ENTITY_LIC_USER_GROUP, "user,group", new QFilter("user","in",userIds).toArray());
            // With no assignment rows there is nothing to delete or give back; the finally block
            // still closes the transaction.
            if(userLicGroups==null||userLicGroups.length<=0){
                return;
            }
            DeleteServiceHelper.delete(ENTITY_LIC_USER_GROUP,new QFilter[]{new QFilter("user","in",userIds)});

            // Counts the removed rows per group id, so two users leaving group 9 give {9=2}. This
            // map drives updateLicenseDetail.
            Map<Long,Integer> deleteUserLicMap = new HashMap<>(16);
            for(DynamicObject userLicGroup : userLicGroups){
                DynamicObject group = userLicGroup.getDynamicObject("group");
                if(group != null){
                    String groupId = group.getPkValue().toString();
                    Integer num = deleteUserLicMap.get(Long.valueOf(groupId));
                    deleteUserLicMap.put(Long.valueOf(groupId),num!=null?num+1:1);
                }
            }
            //如果有库存更新的话，更新lic_licensedetail中的remainCount,assignCount
            if(!deleteUserLicMap.isEmpty()){
                updateLicenseDetail(deleteUserLicMap);
            }
        }catch (Exception e) {
            logger.error(String.format("通过接口删除用户许可分组失败，可手动删除，人员id为：%s", JSON.toJSONString(userIds)), e);
            tx.markRollback();
            return;
        }finally {
            // close runs on every path, including the early return above.
            tx.close();
        }
    }
    private void updateLicenseDetail(Map<Long, Integer> deleteUserLicMap) {
        String selectFields = "softwarename,productno,type,activedate,expdate,industry,productversion,lic_licensedetail.group,lic_licensedetail.totalcount,"
                + "lic_licensedetail.assignedcount,lic_licensedetail.remaincount";
        // Loads one lic_license record with no filter and walks its detail rows, changing only
        // groups present in the map.
        DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",
                selectFields, new QFilter[] {});

        DynamicObjectCollection licenseDetails = license.getDynamicObjectCollection("lic_licensedetail");
        for (DynamicObject licenseDetail : licenseDetails) {  // NOSONAR
            DynamicObject group = licenseDetail.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            Long groupId = Long.valueOf(group.getPkValue().toString());
            Integer deleteNum = deleteUserLicMap.get(groupId);
            if (null == deleteNum) {
                continue;
            }
            // Freed seats are added back to the remaining count, capped at the total, and taken
            // off the assigned count, floored at zero. Example: remaining 5, total 10 and assigned
            // 5 with 7 rows removed give remaining min(12,10)=10 and assigned max(-2,0)=0.
            int remainCount = licenseDetail.getInt("remaincount");
            //internal total
            int count = licenseDetail.getInt("totalcount");
            //new remain count
            int newRemainCount = remainCount + deleteNum;
            licenseDetail.set("remaincount", Math.min(newRemainCount,count));
            //original assigned count
            int assignedCount = licenseDetail.getInt("assignedcount");
            // new assigned count
            int newAssignedCount = assignedCount - deleteNum;
            licenseDetail.set("assignedcount", Math.max(newAssignedCount,0));
        }
        // The whole license record is saved once, after all its detail rows are changed.
        SaveServiceHelper.save(new DynamicObject[] {license});
    }

    @Override
    public void addUsers2LicGroupDif(Set<Long> userIDs) {
        // A null set returns at once; an empty set still runs the queries below.
        if (userIDs == null) {
            return;
        }
        logger.info("addUsers2LicGroupDif size -> " + userIDs.size() + ", userIDs -> " + userIDs);
        // The administrator id 1 is removed from the caller's own set, so the caller sees it
        // shrink. The same set is trimmed again below of users that are already queued.
        userIDs.remove(1L);//排除管理员
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("lic_usergroupdif",
                "user", new QFilter[] {new QFilter("user", "in", userIDs)});
        Map<Object, DynamicObject> users = BusinessDataServiceHelper.loadFromCache(ENTITY_BOS_USER,
            "fuid,phone", new QFilter[] {new QFilter("id", "in", userIDs)});
        // Maps user id to cloud uid, skipping users whose uid is 0; those users are queued with no
        // uid.
        Map<Long, Long> userID2Uid = null;
        if (users != null) {
            userID2Uid = new HashMap<>(users.size());
            for (DynamicObject user : users.values()) {
                Long uid = user.getLong("fuid");
                if ("0".equals(String.valueOf(uid))) {
                    continue;
                }
                Long userID = user.getLong("id");
                userID2Uid.put(userID, uid);
            }
        }
        // Users already in lic_usergroupdif are dropped, so repeated calls queue a user at most
        // once.
        if (load != null && load.size() > 0) {
            for (DynamicObject dynamicObject : load.values()) {
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if(user != null){
                    userIDs.remove(user.getPkValue());
                }
            }
        }
        // Each remaining user becomes one new row holding the user and uid, and all rows are saved
        // in a single call.
        if (!userIDs.isEmpty()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType("lic_usergroupdif");
            DynamicObject[] dynamicObjects = new DynamicObject[userIDs.size()];
            int i = 0;
            for (Long userID : userIDs) {
                DynamicObject licGroupDif = new DynamicObject(type);
                licGroupDif.set("user", userID);
                licGroupDif.set("uid", userID2Uid.get(userID));
                dynamicObjects[i++] = licGroupDif;
            }
            SaveServiceHelper.save(type, dynamicObjects);
            logger.info("addUsers2LicGroupDif success : " + dynamicObjects.length);
        }
    }

    @Override
    public List<Long> addUserListByGroupNum(String groupNumber, List<Long> userIds) {
        // Resolves the group number to the first matching lic_group id. An unknown number returns
        // an empty list and touches no users.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_group", "id", new QFilter[]{new QFilter("number", "=", groupNumber)});
        if (dynamicObjects == null || dynamicObjects.length == 0) {
            return new ArrayList<>();
        }
        Object groupId = dynamicObjects[0].getPkValue();
        return addUserListByGroupId(groupId, userIds);
    }

    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds) {
        // Uses 100000 as the legal-person org written on each new assignment row.
        return addUserListByGroupId(groupId, userIds, 100000L);
    }

    /**
     * 给用户批量增加产品分组 不校验组织数据
     *
     * @param groupId       分组ID
     * @param userIds       用户id列表
     * @param legalPersonID 法人组织
     * @return 成功的用户列表
     */
    @Override
    public List<Long> addUserListByGroupId(Object groupId, List<Long> userIds, Long legalPersonID) {
        // The group must exist and be of type "1". A missing group or any other type returns an
        // empty list and assigns nothing.
        DynamicObject licGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(groupId.toString()),
            "lic_group");
        if (licGroup == null) {
            logger.info("LicenseServiceImpl.addUserListByGroupId -- License group not found! GroupId is " + groupId.toString());
            return new ArrayList<>(0);
        }
        String groupType = licGroup.getString("type");
        if (!"1".equals(groupType)) {
            // 非注册分组不允许通过该接口分配许可
            return new ArrayList<>(0);
        }
        //在添加前获取到有哪些人有哪些分组的信息
        Set<Long> inGroupSet = new HashSet<>();//重复绑定分组或者绑定到的用户已经在该分组中，可以看成绑定成功，防止出现部分重复绑定失败的场景。
        // The lock key combines the account id and the group id. Concurrent calls for the same
        // group in one account run one at a time, while other groups proceed.
        String lockKey = "API_ADD_USER_LIC_GROUP" + RequestContext.get().getAccountId() + groupId;
        try(DLock lock = DLock.create(lockKey)){
            lock.lock();
            // Works on a copy, so the caller's list is untouched. Users already in the group are
            // removed from the copy and counted as successes.
            ArrayList<Long> list = new ArrayList<>(userIds);
            Map<Object, DynamicObject> userLicGroup = BusinessDataServiceHelper.loadFromCache(
                    ENTITY_LIC_USER_GROUP, "user",
                    new QFilter[] {new QFilter("user", "in", list), new QFilter("group", "=", groupId)});
            if (userLicGroup != null && userLicGroup.size() > 0) {
                for (DynamicObject dynamicObject : userLicGroup.values()) {
                    DynamicObject user = dynamicObject.getDynamicObject("user");
                    if(user == null){
                        continue;
                    }
                    Object pkValue = user.getPkValue();
                    // Only Long primary keys are matched. list.remove(Object) removes only the
                    // first equal element, so an id given twice in the input still leaves one copy
                    // in the list.
                    if(pkValue instanceof Long) {
                        list.remove(pkValue);
                        inGroupSet.add(Long.parseLong(pkValue.toString()));
                    }
                }
            }
            // Seats left: on public tenants, the stored remaining count; elsewhere, that count
            // minus rows not yet synced. When none are left, only the users already in the group
            // are returned.
            boolean isPubCloud = Boolean.parseBoolean(getPubTenantType());
            int remain = getRemainCount(groupId,isPubCloud);
            Set<Long> successIds = new HashSet<>(inGroupSet);//对于重复的我们不算分配失败
            // 不允许超过剩余数量
            if (remain <= 0) {
                return new ArrayList<>(successIds);
            }
    
            // At most remain users are added, taken from the front of the list. Example: list
            // [4,5,6] with remain 2 assigns 4 and 5; user 6 is not assigned and not returned.
            if (list.size() < remain) {
                remain = list.size();
            }
            // When LicenseCache reports that the amount is controlled, or on public tenants, rows
            // are written as synced ("1") and the user's cached group set is updated at once.
            // Otherwise rows keep "2" and the cache is not touched.
            boolean isCtrlAmount = LicenseCache.isCtrlAmount();//是否控制加用户的数量
            List<DynamicObject> dynamicObjects = new ArrayList<>(remain);
            MainEntityType type = EntityMetadataCache.getDataEntityType(ENTITY_LIC_USER_GROUP);
            Set<String> userGroupSet = new HashSet<>(remain);
            for (int i = 0; i < remain; i++) {
                DynamicObject dynamicObject = new DynamicObject(type);
                Long userPk = list.get(i);
                dynamicObject.set("group", groupId);
                dynamicObject.set("user", userPk);
                dynamicObject.set("org", legalPersonID);
                // 同步状态 不同步
                dynamicObject.set("syncstatus", "2");
                if (isCtrlAmount || isPubCloud) {
                    // 同步状态 同步
                    dynamicObject.set("syncstatus", "1");
                    // When the cached set is null, a new set is started, so the cache then holds
                    // only this group for that user.
                    Set<String> groups = LicenseCache.getUserLicenseGroups(Long.parseLong(userPk + ""));
                    if (groups == null) {
                        groups = new HashSet<>();
                    }
                    groups.add(groupId.toString());
                    String groupStr = SerializationUtils.toJsonString(groups);
                    String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
                    // 用户id,分组id
                    LicenseCacheMrg.putCache(userLicGroupType, userPk + "", groupStr);
                }
                successIds.add(userPk);
                //去重，防止用户id列表中传重复id
                boolean add = userGroupSet.add(userPk + SPLIT + groupId);
                // The user-group key drops ids repeated in the input. Example: [7,7] with remain 2
                // saves one row for 7, although both passes of the loop used up remain.
                if(add){
                    dynamicObjects.add(dynamicObject);
                    successIds.add(userPk);
                }
            }
            // All new rows are saved in one call while the lock is still held.
            SaveServiceHelper.save(type, dynamicObjects.toArray());
    
            // Public tenants move seats in the license counts by the number of rows saved. Other
            // tenants queue every successful user in lic_usergroupdif, including users already in
            // the group.
            if(isPubCloud && !dynamicObjects.isEmpty()){
                //更新许可库存,和已分配
                updateLicDetail(groupId, dynamicObjects.size());
            }else{
                addUsers2LicGroupDif(new HashSet<>(successIds));
            }
            return new ArrayList<>(successIds);
        }
        
    }
    
    
    /**
     * Finds the license whose details include the group, moves the given number from remaining to
     * assigned on that group's detail row, and saves. Example: assigned 3 and remaining 7 with 2
     * new rows become 5 and 5.
     */
    private void updateLicDetail(Object groupId, int newAssignedCount) {
        //1.获取这个分组的授权
        QFilter groupFilter = new QFilter("lic_licensedetail.group", "=", groupId);
        String selectFields = "lic_licensedetail.group,lic_licensedetail.remaincount, lic_licensedetail.assignedcount, lic_licensedetail.totalcount";
        DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",
                selectFields, groupFilter.toArray());
        if(null == license){
            return;
        }
        DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
        for(DynamicObject licDetail : licDetails){// NOSONAR
            // Only the detail row for this group is changed; the save runs once and the loop
            // stops.
            if(!groupId.toString().equals(licDetail.getDynamicObject("group").getPkValue().toString())){
                continue;
            }
            int assignedCount = licDetail.getInt("assignedcount");
            int remainCount = licDetail.getInt("remaincount");
            //更新许可数量
            licDetail.set("assignedcount",newAssignedCount + assignedCount);
            licDetail.set("remaincount",remainCount - newAssignedCount );
            SaveServiceHelper.save(new DynamicObject[] {license});
            break;
        }
        
        
    }
    
    /**
     * Returns 0 when no license carries the group. Otherwise returns the group's remaining count,
     * minus unsynced rows on private tenants. Example: remaining 10 with 3 rows whose status is
     * not "1" gives 7.
     */
    private int getRemainCount(Object groupId,boolean isPubCloud){
        //1.获取这个分组的授权
        QFilter groupFilter = new QFilter("lic_licensedetail.group", "=", groupId);
        String selectFields = "lic_licensedetail.group,lic_licensedetail.remaincount";
        DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",
                selectFields, groupFilter.toArray());
        if(null == license){
            return 0;
        }
        int remain = 0;
        DynamicObjectCollection licDetails = license.getDynamicObjectCollection("lic_licensedetail");
        for(DynamicObject licDetail : licDetails){// NOSONAR
            if(!groupId.toString().equals(licDetail.getDynamicObject("group").getPkValue().toString())){
                continue;
            }
            //剩余可用的数量
            remain = licDetail.getInt("remaincount");
            // Public tenants use the count as stored, because assignments there update the
            // remaining count at once.
            if(isPubCloud){
                return remain;
            }
            //再减去尚未同步到云端的分配数量
            QFilter filter = new QFilter("group", "=", groupId);
            // Rows whose syncstatus is not "1" are counted as assigned locally but not yet taken
            // off the remaining count.
            filter.and("syncstatus", "<>", "1");
            //已分配的个数
            Map<Object, DynamicObject> userGroup = BusinessDataServiceHelper.loadFromCache(ENTITY_LIC_USER_GROUP,
                    "", filter.toArray());
            if(userGroup != null && userGroup.size()>0){
                return remain - userGroup.size();
            }
        }
        // The result can be negative when unsynced rows outnumber the remaining seats.
        // addUserListByGroupId treats any value at or below zero as no seats.
        return remain;
    }

    // 1.获取到用户ID、手机号、姓名、生日、邮箱、性别等。
    // 2.判断用户的启用禁用状态(禁用即删除用户)
    // 3.判断用户的单点登录名和手机号码是否相同(手机号码优先)
    // 4.封装成集合发送数据,格式和字段见代码
    @Override
    public List<CloudUserInfo> getCloudUserInfo() {
        // 需要把所有的用户都取出来判断，以便删除被剔除分组的用户
        Set<Long> toRemoveUid = new HashSet<>();
        // Starts with user-group rows that are not yet synced. Enabled users are collected for
        // upload; disabled users with a non-zero cloud uid are marked for deletion in the cloud.
        Set<Long> userIds = new HashSet<>();
        DynamicObject[] needUpload = BusinessDataServiceHelper.
                load("lic_userlicensegroup", "user", new QFilter[]{new QFilter("syncstatus","<>","1")});
        if(needUpload != null && needUpload.length > 0){
            for(DynamicObject dynamicObject : needUpload){
                DynamicObject user = dynamicObject.getDynamicObject("user");
                if(user != null){
                    if(user.getBoolean("enable")){
                        userIds.add(Long.parseLong(user.getPkValue() + ""));
                    }else{
                        String uid = user.getString("fuid");
                        if(!"0".equals(uid)){
                            toRemoveUid.add(Long.parseLong(uid));
                        }
                    }
                }
            }
        }
        List<CloudUserInfo> cloudUsers = new ArrayList<>(16);
        // Every queued user in lic_usergroupdif is read as well. Disabled users with a uid go to
        // the delete set; the others are kept unless their id is on blackList.
        DynamicObject[] objects = BusinessDataServiceHelper.load("lic_usergroupdif", "user,uid", null);
        for (DynamicObject dynamicObject : objects) {// NOSONAR
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if(user != null){
                if(!user.getBoolean("enable") && dynamicObject.getLong("uid") != 0L){
                    toRemoveUid.add(dynamicObject.getLong("uid"));
                }else{
                    if(notInBlackList(user.getPkValue().toString())){
                        userIds.add(Long.parseLong(user.getPkValue().toString()));
                    }
                }
            }
        }
        // 通过toRemoveUid包含的uid判断要同步到云端禁用的用户
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_BOS_USER,
            "number,fuid,phone,birthday,email,name,gender,username,usertype", new QFilter[] {
                new QFilter("fuid", "in", toRemoveUid)
        });
        // Each bos_user found by a uid in the delete set becomes a delete record carrying its
        // profile data.
        for (DynamicObject user : dynamicObjects) {// NOSONAR
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setPhone(user.getString("phone"));
            // The user number becomes the mid, except that a number of "0" falls back to the
            // phone. A blank or "null" value leaves the mid empty.
            String mid = user.getString("number");
            if("0".equals(mid)){
                mid = user.getString("phone");
            }
            cloudUserInfo.setMid("");
            if (mid != null && mid.trim().length() > 0 && !"null".equals(mid)) {
                cloudUserInfo.setMid(mid);
            }
            
            // The birthday is formatted as yyyy-MM-dd; it stays empty when absent or when
            // formatting fails.
            cloudUserInfo.setBirthday("");
            try{
                Date birthday = user.getDate("birthday");
                if(birthday != null){
                    String dateStr = String.valueOf(birthday.getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String baseDataString = sdf.format(Long.valueOf(Long.parseLong(dateStr)));
                    cloudUserInfo.setBirthday(baseDataString);
                }
                    
            }catch(Exception e){
                logger.error("LicenseServiceImpl.getCloudUserInfo : e = " + e);
            }
            cloudUserInfo.setEmail("");
            if (StringUtils.isNotBlank(user.getString("email")) ) {
                cloudUserInfo.setEmail(user.getString("email"));
            }
            // The ERP account is the user name, else the phone, else the email.
            String username = user.getString("username");
            if(StringUtils.isBlank(username)){
                username = user.getString("phone");
                if(StringUtils.isBlank(username)){
                    username = user.getString("email");
                }
            }
            cloudUserInfo.setErp_account(username);
            cloudUserInfo.setName("");
            // A user with no name in the current request language is recorded in the sync log and
            // gets no record here. It also stays in the delete set, so a bare delete record is
            // sent for its uid below.
            String name = user.getLocaleString("name").getLocaleValue();
            if(name == null){
                String strInfo = String.format(ResManager.loadKDString("编码为%s的用户在当前语言(%s)下没有名称,此用户无法同步,请修改用户信息", "LicenseServiceImpl_54", "bos-mservice-license"),
                                               user.getString("number"), RequestContext.get().getLang());
                logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
                LicenseServiceHelper.addLog(ResManager.loadKDString("同步注册用户", "LicenseServiceImpl_55", "bos-mservice-license"), strInfo);
            }else{
                if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                    cloudUserInfo.setName(name);
                }
                // fuid text that does not parse gives uid 0; a blank fuid leaves the uid unset.
                String fuid = user.getString("fuid");
                if(fuid != null && fuid.trim().length() > 0){
                    try{
                        long uidNum = Long.parseLong(fuid);
                        cloudUserInfo.setUid(uidNum);
                    }catch(NumberFormatException e){
                        cloudUserInfo.setUid(0L);
                    }
                }
                // 性别，1：男，2：女
                String pgender = user.getString("gender");
                // Stored gender "1" maps to 0 and "2" maps to 1; any other value, including null,
                // also maps to 0.
                int gender = "1".equalsIgnoreCase(pgender) ? 0
                            : "2".equalsIgnoreCase(pgender) ? 1 : 0;
                cloudUserInfo.setGender(gender);
                // 用户是禁用的，所有字段都验证后这里必须删除
                cloudUserInfo.setIs_delete(1);
                // Every record built in this loop is marked deleted with status 0, because these
                // users come from the disabled set.
                cloudUserInfo.setStatus(0);
                cloudUserInfo.setDepartment("");
                cloudUserInfo.setIdno("");
                int removeNetWork = getRemoveNetWork(user.getString("usertype"));
                cloudUserInfo.setIs_remove_network(removeNetWork);
                cloudUsers.add(cloudUserInfo);
                // A user already sent with full data is taken off the delete set so it is not sent
                // again as a bare record. The phone is tried as a uid only when fuid is blank, and
                // a non-numeric phone is just logged.
                if (StringUtils.isNotBlank(user.getString("fuid"))) {
                    toRemoveUid.remove(Long.parseLong(user.getString("fuid")));
                } else if (StringUtils.isNotBlank(user.getString("phone"))){
                    try{
                        toRemoveUid.remove(Long.parseLong(user.getString("phone")));
                    }catch(NumberFormatException e){
                        logger.error("toRemoveUid.remove: phone = " + user.getString("phone"));
                    }
                }
            }
        }
        // Uids with no matching bos_user still get a minimal delete record whose mid is the uid
        // itself.
        for (Long uid : toRemoveUid) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            cloudUserInfo.setIs_delete(1);
            cloudUserInfo.setStatus(0);
            cloudUserInfo.setMid(uid+"");
            cloudUsers.add(cloudUserInfo);
        }//这里是返回的用户信息总格式，后面只需要增加分组属性就行，所以只需要读一次表
        // 增加用户已分配到的数据
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone,user.usertype, user.birthday, user.email, " + "user.name, user.enable, user.fuid, user.gender, user.username";
        // Reads every group assignment of the collected users in one query, together with the user
        // fields a cloud record needs.
        DynamicObject[] userGroup = BusinessDataServiceHelper.load(ENTITY_LIC_USER_GROUP, selectField,
            new QFilter[] {new QFilter("user", "in", userIds)});
        // user2Group maps a user's primary key to that user's profile map, whose "group" entry
        // holds the joined group numbers.
        Map<Object, Map<String, Object>> user2Group = new HashMap<>();
        for (DynamicObject dynamicObject : userGroup) {// NOSONAR
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if(user == null){
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if(group == null){
                continue;
            }
            
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            // A user's group numbers are joined with ";", so groups A then B give "A;B". The first
            // group creates the map and later groups extend it.
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
                // 同步过去没有分组用户数据，在用户分组中有时候直接移除了分组
                userIds.remove(user.getPkValue());
            } else {
                groupStr += group.getString("number");
            }
            map.put("group", groupStr);
            // analysisDBUser fills the profile fields and stores the map under the user id. A user
            // with no name in the current language is not stored and so is left out.
            analysisDBUser(user2Group, user, map);
            // Users handled here are removed from userIds, so only users with no assignment rows
            // remain for the lookup below.
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        addCloudUserInfos(cloudUsers, user2Group);
        // Users without any group are sent with an empty group string built from bos_user. A
        // throwaway map is passed, so no account map is kept.
        if (!userIds.isEmpty()) {
            Map<Object, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, new HashMap<>(userIds.size()));
            cloudUsers.addAll(getCloudUser(userInfo, null));
        }
        return cloudUsers;
    }
    
    private boolean notInBlackList(String userId){
        // Exact string match against blackList; false means the id is excluded.
        if(blackList.contains(userId)){
            return false;
        }
        return true;
    }

    /**
     * 通过整理后的用户信息组装成一个集合返回
     * 
     * @param user2Group
     *            用户注册的分组信息
     * @param userLicGroup
     *            用户分配的分组信息
     * @return 可以直接发送的集合信息
     */
    private static List<CloudUserInfo> getCloudUser(Map<Object, Map<String, Object>> user2Group, Map<String, Map<String, ProductGroup>> userLicGroup) {
        // Builds one CloudUserInfo per entry. An entry whose phone, number, email, username, name,
        // isforbidden, group, fuid or gender key is missing or null is logged and skipped
        // entirely, even if some fields were already set.
        List<CloudUserInfo> cloudUsers = new ArrayList<>(user2Group.size());
        for (Map.Entry<Object, Map<String, Object>> entry : user2Group.entrySet()) {
            CloudUserInfo cloudUserInfo = new CloudUserInfo();
            Map<String, Object> map = entry.getValue();
            if(!map.containsKey("phone") || map.get("phone") == null){
                logger.info("phone为空:" + map.toString());
                continue;
            }
            cloudUserInfo.setPhone(map.get("phone").toString());
            if(!map.containsKey("number") || map.get("number") == null){
                logger.info("number为空:" + map.toString());
                continue;
            }
            String mid = map.get("number").toString();
            cloudUserInfo.setMid("");
            // A number that is "0", blank or "null" leaves the mid empty instead of being copied.
            if(!"0".equals(mid) && mid != null && mid.trim().length() > 0 && !"null".equals(mid)){
                cloudUserInfo.setMid(mid);
            }
            
            Object birthday = map.get("birthday");
            cloudUserInfo.setBirthday("");
            // The birthday value is cast to Date; a value of another type throws, is caught and
            // leaves the birthday empty.
            if(birthday != null){
                try{
                    String dateStr = String.valueOf(((Date)birthday).getTime());
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    String baseDataString = sdf.format(Long.valueOf(Long.parseLong(dateStr)));
                    cloudUserInfo.setBirthday(baseDataString);
                }catch (Exception e){
                    // 如果日期格式不对
                    logger.error("birthday:" + birthday);
                }
            }
            cloudUserInfo.setEmail("");
            if(!map.containsKey("email") || map.get("email") == null){
                logger.info("email为空:" + map.toString());
                continue;
            }
            String email = map.get("email").toString();
            if (email != null && email.trim().length() > 0 && !"null".equals(email)) {
                cloudUserInfo.setEmail(email);
            }
            
            if(!map.containsKey("username") || map.get("username") == null){
                logger.info("username为空:" + map.toString());
                continue;
            }
            String username = map.get("username").toString();
            // A blank user name falls back to the phone and then the email, both already checked
            // to be present.
            if(StringUtils.isBlank(username)){
                username = map.get("phone").toString();
                if(StringUtils.isBlank(username)){
                    username = map.get("email").toString();
                }
            }
            cloudUserInfo.setErp_account(username);
            cloudUserInfo.setName("");
            if(!map.containsKey("name") || map.get("name") == null){
                logger.info("name为空:" + map.toString());
                continue;
            }
            
            String name = map.get("name").toString();
            if (name != null && name.trim().length() > 0 && !"null".equals(name)) {
                cloudUserInfo.setName(name);
            }
            if(!map.containsKey("isforbidden") || map.get("isforbidden") == null){
                logger.info("isforbidden为空:" + map.toString());
                continue;
            }
            // A forbidden (disabled) user is sent with status 0 and is_delete 1 and gets neither
            // prod_group nor mpGroups. An enabled user gets status 1 and is_delete 0.
            boolean forBidden = Boolean.parseBoolean(map.get("isforbidden").toString());
            cloudUserInfo.setStatus(forBidden ? 0 : 1);
            cloudUserInfo.setIs_delete(forBidden ? 1 : 0);
            //服务APP组
            cloudUserInfo.setProd_group("");
            if(!map.containsKey("group") || map.get("group") == null){
                logger.info("group为空:" + map.toString());
                continue;
            }
            String groupStr = map.get("group").toString();
            if (groupStr != null && groupStr.trim().length() > 0 && !"null".equals(groupStr) && !forBidden) {
                cloudUserInfo.setProd_group(groupStr);
            }
            cloudUserInfo.setMpGroups(null);
            // mpGroups are looked up by the user id as a string; when userLicGroup is null they
            // stay null.
            Map<String, ProductGroup> mpGroups = (userLicGroup == null) ? null : userLicGroup.get(entry.getKey().toString());
            if (mpGroups != null && !forBidden) {
                cloudUserInfo.setMpGroups(mpGroups);
            }
            if(!map.containsKey("fuid") || map.get("fuid") == null){
                logger.info("fuid为空:" + map.toString());
                continue;
            }

            String fuid = map.get("fuid").toString();
            // An fuid that does not parse gives uid 0; a blank fuid leaves the uid unset.
            if(fuid != null && fuid.trim().length() > 0){
                try{
                    long uidNum = Long.parseLong(fuid);
                    cloudUserInfo.setUid(uidNum);
                }catch(NumberFormatException e){
                    cloudUserInfo.setUid(0L);
                }
            }
            if(!map.containsKey("gender") || map.get("gender") == null){
                logger.info("gender为空:" + map.toString());
                continue;
            }
            // 性别，1：男，2：女
            String pgender = map.get("gender").toString();
            int gender = "1".equalsIgnoreCase(pgender) ? 0
                        : "2".equalsIgnoreCase(pgender) ? 1 : 0;
            cloudUserInfo.setGender(gender);
            // 部门
            cloudUserInfo.setDepartment("");
            // 真实身份(身份证、学生证等)号码
            cloudUserInfo.setIdno("");
            // usertype is passed as stored; getRemoveNetWork decides how the list is read.
            int removeNetWork = getRemoveNetWork(map.get("usertype"));
            cloudUserInfo.setIs_remove_network(removeNetWork);
            cloudUsers.add(cloudUserInfo);
        }
        return cloudUsers;
    }

    private static int getRemoveNetWork(Object userType){
        // Reads usertype as a comma-separated list: any element exactly equal to "1" gives 0, and
        // blank input or no "1" gives 1. Examples: "2,1" gives 0, "2,3" gives 1, and "2, 1" gives
        // 1 because of the space.
        if(StringUtils.isBlank(userType)){
            return 1;
        }
        String[] types = userType.toString().split(",");
        for(String type : types){
            if("1".equals(type)){
                return 0;
            }
        }
         return 1;
    }

    // 重新更新用户和分组关系，而不是只上传新增用户。
    @Override
    public Map<String, Object> syncUserGroup() {
        // 调用远程接口上传用户信息
        UpdateLicGroupUser updateToCloud = new UpdateLicGroupUser();
        // Delegates the full upload to UpdateLicGroupUser.synUserToCloud and returns its map
        // unchanged.
        return updateToCloud.synUserToCloud();
    }


    @Override
    public Map<String, Object> syncUserGroup(Set<Long> userIds) {
        // The result starts as a failure. Only the end of defaultRegisterUser sets success to
        // true; the public-tenant branch never does.
        Map<String, Object> result = new HashMap<>();
        result.put("success", false);
        result.put("msg", ResManager.loadKDString("更新失败", "LicenseServiceImpl_56", "bos-mservice-license"));
        LicenseServiceHelper.addLog(ResManager.loadKDString("同步注册用户", "LicenseServiceImpl_55", "bos-mservice-license"), ResManager.loadKDString("开始同步注册用户", "LicenseServiceImpl_57", "bos-mservice-license"));
        Map<String, List<CloudUserInfo>>  dataInfo = new HashMap<>(2);
        //erpAccount -> user,用于注册
        Map<String, DynamicObject> erpAccUserMap = new HashMap<>(userIds.size());
        // erpAccUserMap is filled by getUserInfoFromDB only for users without group rows, and is
        // used for registration on public tenants.
        int registerUserCount = 0;
        // 先获取license信息
        try{
            //通过本地数据库所有用户的分组信息
            List<CloudUserInfo> cloudUsers = getCloudUserInfoByUserId(userIds, erpAccUserMap);
            // getCloudUserInfoByUserId removes every user that has group rows from userIds, so the
            // later registration call and the final lic_usergroupdif delete receive the reduced
            // set.
            registerUserCount = cloudUsers.size();
            // Each license record supplies a product instance code. If the table is empty, the
            // license is downloaded once and read again; if that download fails, the method
            // returns null instead of the result map.
            DynamicObject[] load = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.group,prodinstcode", null);
            if(load == null || load.length == 0){
                try{
                    boolean success = new UpdateLicGroupUser().downloadAndUpdateLicUser(false);
                    //如果校验失败，跳出
                    if(!success){
                        logger.info("SynUserToCloud : assembleCloudUserInfo第一次更新失败");
                        return null;
                    }
                    load = BusinessDataServiceHelper.load("lic_license", "lic_licensedetail.group,prodinstcode", null);
                }catch (Exception e){
                    logger.error("SynUserToCloud : assembleCloudUserInfo更新失败 : " + e);
                }
            }
            // Every product instance is given the same list of users, keyed by its prodinstcode.
            for(DynamicObject license : load){// NOSONAR
                //获取分组集合
                String prodinstcode = license.getString("prodinstcode");
                dataInfo.put(prodinstcode, cloudUsers);
            }
        }catch (Exception e){
            logger.error("LicenseServiceImpl : syncUserGroup.e : " + e.getMessage());
            result.put("msg", ResManager.loadKDString("系统异常，请联系管理员", "LicenseServiceImpl_58", "bos-mservice-license"));
            LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license"), ResManager.loadKDString("系统异常", "LicenseServiceImpl_60", "bos-mservice-license"));
            return result;
        }


        //先将数据上传，上传成功后在做数据的库同步，暂时不增加重试
        // 1.把分组数据封装成指定格式上传至指定地址
        try{
            // The upload happens before any local change. If it throws, the failure map is
            // returned with a localized message and local data is left as it was.
            List<String> syncUserToCloud = SynUserToCloudUtils.syncUserToCloud(dataInfo);
            logger.info("UpdateLicGroupUser.synUserToCloud : syncUserToCloud = " + syncUserToCloud);
        }
        catch (Exception e){
            logger.error("UpdateLicGroupUser.synUserToCloud : e = " + e);
            LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license"), ResManager.loadKDString("上传用户时系统异常", "LicenseServiceImpl_61", "bos-mservice-license"));
            result.put("msg", ResManager.loadKDString("上传用户时系统异常，请联系管理员", "LicenseServiceImpl_62", "bos-mservice-license"));
            return result;
        }
    
        // On public tenants, users are registered through pubCloudRegisterUser and the log reports
        // the uploaded count minus failures. The download and queue cleanup below do not run on
        // this path.
        if (Boolean.parseBoolean(getPubTenantType())) {
            Set<Long> failUserIds = SynUserToCloudUtils.pubCloudRegisterUser(erpAccUserMap,userIds);
            if(!CollectionUtils.isEmpty(failUserIds)){
                result.put("msg", ResManager.loadKDString("注册用户失败,失败数据为：", "LicenseServiceImpl_82", "bos-mservice-license") + JSON.toJSONString(failUserIds));
            }
            LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license"),
                    ResManager.loadKDString("上传", "LicenseServiceImpl_63", "bos-mservice-license") + (registerUserCount - failUserIds.size()) + ResManager.loadKDString("个注册用户成功，", "LicenseServiceImpl_64", "bos-mservice-license")
                            + failUserIds.size() + ResManager.loadKDString("个注册用户失败", "LicenseServiceImpl_65", "bos-mservice-license")
            );
            return result;
        }
    
        // Private tenants continue with the result log, the license download and the queue
        // cleanup.
        return defaultRegisterUser(userIds, result, dataInfo);
    }
    
    private Map<String,Object> defaultRegisterUser(Set<Long> userIds, Map<String, Object> result,
        Map<String, List<CloudUserInfo>> dataInfo) {
        // The size of the sync result list is taken as the number of failures. Example: 10 users
        // over all instances and 2 results log 8 successes and 2 failures. A null list logs a
        // general failure, but the method still continues.
        List<JSONObject> syncResultList = SynUserToCloudUtils.getSyncResultList();
    
        if (syncResultList != null) {
            int failCount = syncResultList.size();
            int count = 0;
            for (List<CloudUserInfo> users : dataInfo.values()) {
                count += users.size();
            }

            LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license"), 
                ResManager.loadKDString("上传", "LicenseServiceImpl_63", "bos-mservice-license") + (count - failCount) + ResManager.loadKDString("个注册用户成功，", "LicenseServiceImpl_64", "bos-mservice-license") + failCount + ResManager.loadKDString("个注册用户失败", "LicenseServiceImpl_65", "bos-mservice-license"));
        } else {
            LicenseServiceHelper.addLog(ResManager.loadKDString("上传注册用户", "LicenseServiceImpl_59", "bos-mservice-license"), ResManager.loadKDString("上传注册用户失败", "LicenseServiceImpl_66", "bos-mservice-license"));
        }
        
        // 3.更新用户和产品分组关系表至本地
        try{
            // The license and group assignments are downloaded again. A false return or an
            // exception leaves success false.
            UpdateLicGroupUser updateLicGroupUser = new UpdateLicGroupUser();
            boolean downloadLic = updateLicGroupUser.downloadAndUpdateLicUser(false);
            // 如果下载更新不成功，退出。
            if(!downloadLic){
                return result;
            }
        }catch (Exception e){
            logger.error("UpdateLicGroupUser : synUserToCloud.e : " + e.getMessage());
            LicenseServiceHelper.addLog(ResManager.loadKDString("更新许可文件", "LicenseServiceImpl_67", "bos-mservice-license"),
                ResManager.loadKDString("租户管理中心异常", "LicenseServiceImpl_68", "bos-mservice-license"));
            result.put("msg", ResManager.loadKDString("租户管理中心异常，请联系管理员", "LicenseServiceImpl_69", "bos-mservice-license"));
            return result;
        }
        // Only after a successful download is success set to true and the queued rows for userIds
        // removed from lic_usergroupdif.
        result.put("success", true);
        // 清除同步数据
        DeleteServiceHelper.delete("lic_usergroupdif", new QFilter[] {new QFilter("user", "in", userIds)});
        return result;
    }
//#LicManage#没有分组的用户 + 有分组的用户
    private List<CloudUserInfo> getCloudUserInfoByUserId(Set<Long> userIds, Map<String, DynamicObject> erpAccUserMap) {
        // Same grouping as getCloudUserInfo, limited to the given users. Group numbers are joined
        // with ";", users with groups are sent with product groups, and the rest come from
        // bos_user with an empty group.
        List<CloudUserInfo> cloudUserInfos = new ArrayList<>();
        // 增加用户已分配到的数据
        String selectField = "group.number, syncstatus, user.id, user.number, user.phone, user.usertype, user.birthday, user.email, "
                + "user.name, user.enable, user.fuid, user.gender, user.username";
        DynamicObject[] userGroup = BusinessDataServiceHelper.load(ENTITY_LIC_USER_GROUP, selectField,
                new QFilter[] {new QFilter("user", "in", userIds)});
        Map<Object, Map<String, Object>> user2Group = new HashMap<>();
        for (DynamicObject dynamicObject : userGroup) {// NOSONAR
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if(user == null){
                continue;
            }
            DynamicObject group = dynamicObject.getDynamicObject("group");
            if(group == null){
                continue;
            }
            Map<String, Object> map = new HashMap<>();
            String groupStr = null;
            if (user2Group.containsKey(user.getPkValue())) {
                map = user2Group.get(user.getPkValue());
                groupStr = map.get("group").toString() + ";";
            }
            if (groupStr == null) {
                groupStr = group.getString("number");
            } else {
                groupStr += group.getString("number");
            }
            map.put("group", groupStr);
            analysisDBUser(user2Group, user, map);
            // Removes each grouped user from the caller's set; whatever remains are the users
            // without groups handled below.
            userIds.remove(Long.parseLong(user.getPkValue().toString()));
        }
        addCloudUserInfos(cloudUserInfos, user2Group);
        //没有分组信息的用户
        if (!CollectionUtils.isEmpty(userIds)) {
            // erpAccUserMap is filled only here, and only for users with no group rows.
            Map<Object, Map<String, Object>> userInfo = getUserInfoFromDB(userIds, erpAccUserMap);
            cloudUserInfos.addAll(getCloudUser(userInfo, null));
        }
        return cloudUserInfos;
    }
    
    private void addCloudUserInfos(List<CloudUserInfo> cloudUserInfos, Map<Object, Map<String, Object>> user2Group) {
        // Each user gets a single ProductGroup named after the whole joined group string and
        // marked valid, so "A;B" becomes one product group keyed "A;B", not two.
        Map<String, Map<String, ProductGroup>> userLicGroup = null;
        for(Map.Entry<Object, Map<String, Object>> entry : user2Group.entrySet()){
            Map<String, Object> value = entry.getValue();
            String userId = entry.getKey().toString();
            String groupStr = value.get("group").toString();
            ProductGroup pgoup = new ProductGroup(groupStr);
            pgoup.setValid(true);
            Map<String, ProductGroup> productGroupMap = new HashMap<>(1);
            productGroupMap.put(groupStr, pgoup);
            if (userLicGroup == null){
                userLicGroup = new HashMap<>(1);
            }
            userLicGroup.put(userId, productGroupMap);
        }
        // userLicGroup stays null when user2Group is empty, and getCloudUser then attaches no
        // product groups.
        cloudUserInfos.addAll(getCloudUser(user2Group, userLicGroup));
    }
    
    private Map<Object, Map<String, Object>> getUserInfoFromDB(Set<Long> userIds, Map<String, DynamicObject> erpAccUserMap) {
        // Builds a profile map with an empty group for each user, and records each user under an
        // account key for later registration.
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER,
                "phone,number,birthday,email,name,enable,fuid,gender,username,usertype,isregisted", new QFilter[] {new QFilter("id","in",userIds)});
        Map<Object, Map<String, Object>> userInfo = new HashMap<>(userIds.size());
        for (DynamicObject user : users) {// NOSONAR
            Map<String, Object> map = new HashMap<>(16);
            map.put("group", "");
            analysisDBUser(userInfo, user, map);
            String email = user.getString("email");
            String phone = user.getString("phone");
            String account = user.getString("username");
            // The account key is the user name, else the phone, else the email. If two users share
            // a key, only the later one stays in the map.
            if(StringUtils.isEmpty(account)){
                account = StringUtils.isNotEmpty(phone)?phone:email;
            }
            erpAccUserMap.put(account, user);
        }
        return userInfo;
    }

    private void analysisDBUser(Map<Object, Map<String, Object>> userInfo, DynamicObject user, Map<String, Object> map) {
        // Copies profile fields into map and stores it in userInfo under the primary key. A user
        // with no name in the current request language is logged and not stored, so such users are
        // never uploaded.
        map.put("phone", user.getString("phone"));
        map.put("number", user.getString("number"));
        map.put("birthday", user.getDate("birthday"));
        map.put("email", user.getString("email"));
        String name = user.getLocaleString("name").getLocaleValue();
        // name为空的用户不同步
        if(name == null){
            String strInfo = String.format(ResManager.loadKDString("编码为%s的用户在当前语言(%s)下没有名称,此用户无法同步,请修改用户信息",
                                                                   "LicenseServiceImpl_54", "bos-mservice-license"),
                                           user.getString("number"), RequestContext.get().getLang());
            logger.info("LicenseServiceImpl.getCloudUserInfo:" + strInfo);
            LicenseServiceHelper.addLog(ResManager.loadKDString("同步注册用户", "LicenseServiceImpl_55", "bos-mservice-license"), strInfo);
            return;
        }
        map.put("name", name);
        // isforbidden is the inverse of enable; getCloudUser turns it into status and is_delete.
        map.put("isforbidden", !user.getBoolean("enable"));
        map.put("fuid", user.getLong("fuid"));
        // 性别，1：男，2：女
        map.put("gender", user.getString("gender"));
        map.put("username", user.getString("username"));
        map.put("usertype", user.getString("usertype"));
        userInfo.put(user.getPkValue(), map);
    }
    
    //#LicManage#激活云用户
    @Override
    public Map<String, Object> getActiveCode(String phone) {
        Map<String, Object> obj = new HashMap<>();
        // The literal value administrator is refused before any lookup.
        if("administrator".equals(phone)){
            obj.put("success", false);
            obj.put("msg", ResManager.loadKDString("administrator不能激活", "LicenseServiceImpl_70", "bos-mservice-license"));
            return obj;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode";
        boolean success = false;
        // Default resend delay in seconds, returned as vCodeTime in milliseconds: 60 gives 60000
        // unless the server sends resend_in.
        int reSendTime = 60;
        try{
            long t1 = System.currentTimeMillis();
            logger.info("getActiveCode : phone = " + phone);
            // The first bos_user with this phone whose number is not administrator supplies the
            // cloud uid; no match returns a not-found message.
            DynamicObject[] user = BusinessDataServiceHelper.load(ENTITY_BOS_USER, "fuid",
                new QFilter[] {new QFilter("phone", "=", phone),
                        new QFilter("number", "!=", "administrator")});
            if (user == null || user.length == 0) {
                obj.put("success", success);
                obj.put("msg", ResManager.loadKDString("未找到手机号为", "LicenseServiceImpl_71", "bos-mservice-license") + phone + ResManager.loadKDString("的用户", "LicenseServiceImpl_72", "bos-mservice-license"));
                return obj;
            }
            String uid = user[0].getString("fuid");
            String prodInstId = (String)getProductInfo().get("prodInstCode");
            // The signature is the SHA-1 of client id, client secret, uid, product instance code,
            // phone and the millisecond timestamp, concatenated in that order. The same timestamp
            // is also sent as a request parameter.
            String s = NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + uid
                    + prodInstId + phone + t1;
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID + "&uid="
                    + URLEncoder.encode(uid, "utf-8") + "&prod_inst_code="
                    + URLEncoder.encode(prodInstId, "utf-8") + "&timestamp=" + t1
                    + "&phone=" + phone + "&signiture=" + signiture;
            logger.info("getActiveCode : url = " + url);
            String returnValue = HttpClientUtils.get(url);
    
            if(returnValue != null && returnValue.length() > 0){
                // errcode "0" means the code was sent and may carry resend_in. Any other code
                // returns the server's description and code. A missing errcode or an empty body
                // leaves success false.
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                if(map.get("errcode") != null){
                    if("0".equals(String.valueOf(map.get("errcode")))){
                        success = true;
                        if(map.get("resend_in") != null){
                            reSendTime = Integer.parseInt(String.valueOf(map.get("resend_in")));
                        }
                    }else{
                        // 返回错误信息
                        obj.put("error", map.get("description"));
                        obj.put("errorCode", map.get("errcode"));
                    }
                }
            }
        }catch (Exception e){
            logger.error("LicenseServiceImpl.getActiveCode : e = " + e);
        }
        obj.put("success", success);
        // success and vCodeTime are always set, even after an exception, which is only logged.
        obj.put("vCodeTime", reSendTime * 1000);
        return obj;
    }
    
    //#LicManage#激活云用户 校验验证码
    @Override
    public boolean verifyCloudCode(String phone, String vcode) {
        // Same signing scheme as getActiveCode, with the verification code placed between the
        // phone and the timestamp.
        if("administrator".equals(phone)){
            return false;
        }
        String url = NextCloud.CLOUD_URL + "clouderp/account/vcode/verifying";
        try{
            long t1 = System.currentTimeMillis();
            DynamicObject[] user = BusinessDataServiceHelper.load(ENTITY_BOS_USER, "fuid,isactived",
                    new QFilter[] {new QFilter("phone", "=", phone),
                            new QFilter("number", "!=", "administrator")});
            if (user == null || user.length == 0) {
                return false;
            }
            String uid = user[0].getString("fuid");
            String prodInstId = (String)getProductInfo().get("prodInstCode");
            String s = NextCloud.CLIENT_ID + NextCloud.CLIENT_SECRET + uid
                    + prodInstId + phone + vcode + t1;
            String signiture = TransferUtil.sha1(s);
            url += "?client_id=" + NextCloud.CLIENT_ID + "&uid="
                    + URLEncoder.encode(uid, "utf-8") + "&prod_inst_code="
                    + URLEncoder.encode(prodInstId, "utf-8") + "&vcode=" + vcode
                    + "&timestamp=" + t1 + "&phone=" + phone + "&signiture=" + signiture;
            logger.info("verifyCloudCode : url = " + url);
            String returnValue = HttpClientUtils.get(url);
            logger.info("verifyCloudCode : returnValue = " + returnValue);
            if(returnValue != null && returnValue.length() > 0){
                Map<?, ?> map = JSONObject.parseObject(returnValue, Map.class);
                // A missing or non-zero errcode fails. errcode "0" marks the found user as
                // activated and saves it.
                if(map.get("errcode") == null){
                    return false;
                }
                // 0 表示成功。
                if(!"0".equals(String.valueOf(map.get("errcode")))){
                    logger.info("verifyCloudCode : errcode = " + map.get("errcode"));
                    logger.info("verifyCloudCode : description = " + map.get("description"));
                    return false;
                }
                user[0].set("isactived", true);
                // 保存激活用户
                SaveServiceHelper.save(user[0].getDataEntityType(), user);
                return true;
            }
        }catch (Exception e){
            logger.error("verifyCode error == ", e);
            return false;
        }
        // An empty response body also gives false.
        return false;
    }

    // 许可剩余时间不足30天时给出提示
    @Override
    public Map<String, Object> validateLicDate() {
        Map<String, Object> result = new HashMap<>();

        // Only the first Standard license row is examined, because both branches in the loop
        // return; no row at all means expired.
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("lic_license", "expdate",
                new QFilter[] {new QFilter("industry", "=", "Standard")});
        Iterator<Map.Entry<Object, DynamicObject>> it = loadFromCache.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<Object, DynamicObject> entry = it.next();
            // 基础服务云许可到期,可以改为取一个有效期最短的，暂时不管，使用同一个过期时间。
            DynamicObject dynamicObject = entry.getValue();
            Date date = dynamicObject.getDate("expdate");
            // If the date is still in the future, expire is false, and msg is added once the date
            // 30 days before expiry has passed. A date at or before now gives expire true.
            if(date.after(new Date())){
                result.put("expire", false);
                try{
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    // getSpecifiedDayBefore moves the date back 30 days. A parse failure keeps
                    // expire false and sets a system error message.
                    String dayAfter = getSpecifiedDayBefore(sdf.format(date));
                    date = sdf.parse(dayAfter);
                    if(date.before(new Date())){
                        result.put("msg", ResManager.loadKDString
                                ("许可剩余时间已不足30天", "LicenseServiceImpl_73", "bos-mservice-license"));
                    }
                }catch(ParseException e){
                    logger.error("LicenseServiceImpl.validateLicDate : e = " + e);
                    result.put("expire", false);
                    result.put("msg", ResManager.loadKDString("系统异常", "LicenseServiceImpl_60", "bos-mservice-license"));
                }
                return result;
            }
            result.put("expire", true);
            return result;
        }
        result.put("expire", true);
        return result;

    }

    public static String getSpecifiedDayBefore(String specifiedDay){
        // Starts from the current time, then parses the text with the pattern yy-MM-dd.
        // SimpleDateFormat reads a four-digit year literally, and a parse failure keeps the
        // current date.
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        try{
            date = new SimpleDateFormat("yy-MM-dd").parse(specifiedDay);

        }catch(ParseException e){
            logger.error("LicenseServiceImpl.getSpecifiedDayBefore : e = " + e);
        }  
        c.setTime(date);
        int day = c.get(Calendar.DATE);  
        // Subtracts 30 from the day of the month and lets the lenient Calendar roll back across
        // months. For example, day 10 becomes day -20, which lands 30 days earlier in the previous
        // month.
        c.set(Calendar.DATE, day - 30); 
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());  
    }

    @Override
    public String getUploadRegUserProgress() {
        return LicenseCache.getUploadRegUserProgress();
    }

    @Override
    public void updateUploadRegUserProgress(boolean inSync, int hasSyncNum, int syncTotal, boolean isUpdateSuccess,
        boolean isDownloadSuccess, boolean inUpdate, boolean inDownload) {
        // Keeps the download and update messages from the stored progress, replaces every other
        // field with the arguments, and writes the result to the cache as JSON.
        SyncLicenseProgressInfo oldInfo = LicenseServiceHelper.getUploadRegUserProgress();
        SyncLicenseProgressInfo info = new SyncLicenseProgressInfo(inSync, hasSyncNum, syncTotal,
            isUpdateSuccess, isDownloadSuccess, inUpdate, inDownload, oldInfo.getDownloadMsg(), oldInfo.getUpdateMsg());
        String uploadRegUserProgress = SerializationUtils.toJsonString(info);
        LicenseCache.updateUploadRegUserProgress(uploadRegUserProgress);
    }

    @Override
    public void setUploadRegUserMsg(String downloadMsg, String updateMsg) {
        // The messages are stored through LicenseServiceUtil.
        LicenseServiceUtil.setUploadRegUserMsg(downloadMsg, updateMsg);
    }

    /**
     * 清除用户许可分组缓存
     */
    @Override
    public void reLoadLicenseCache() {
        // Clears the whole user-license-group cache type, for every user at once.
        LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups());
    }

    /**
     * 根据应用ID,元数据ID(列表)给用户加入分组
     * 
     * @param userIds
     *            用户id
     * @param bizAppAndObjInfo
     *            包含应用id和元数据Id
     * @return {@link Map}
     */
    @Override
    public Map<String, Object> addUsersLicGroupByBizAppAndBizObj(List<Long> userIds,
        Map<String, List<String>> bizAppAndObjInfo) {

        Map<String, Object> result = new HashMap<>(1);
        try {
            // The work runs once on a thread pool, carrying the current request context. When the
            // enablepermtolic parameter is false, nothing is scheduled.
            if (isEnablePermTolicense()) {
                AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, bizAppAndObjInfo);
                // 携带当前请求上下文异步执行
                ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
            }
        } catch (Exception e) {
            // If reading the parameter throws, the work is scheduled anyway, so an unreadable
            // setting is treated as enabled.
            logger.error("Get isEnablePermToLicense error.Default enable", e);
            // 默认执行给用户添加产品线分组
            AddUserLicGroupThread thread = new AddUserLicGroupThread(userIds, bizAppAndObjInfo);
            ThreadPools.executeOnceIncludeRequestContext("addUsersLicGroup", thread);
        }
        // success is true whether or not work was scheduled, and before that work runs.
        result.put("success", Boolean.TRUE);
        return result;
    }

    // 根据应用ID,元数据ID(列表)给用户加入分组
    @Override
    public Map<String, Object> addUserLicGroupByBizAppAndBizObj(Long userId, Map<String, List<String>> bizAppAndObjInfo) {
        // Wraps the single user in an immutable list and reuses the batch method.
        return addUsersLicGroupByBizAppAndBizObj(Collections.singletonList(userId), bizAppAndObjInfo);
    }

    /**
     * 移除用户的分组 根据分组id
     */
    @Override
    public boolean removeUserLicGroupById(Long userId, Set<Long> groupId) {
        logger.info("用户id:" + userId + "移除分组:" + groupId);
        // Returns false when the user has none of the given groups. Otherwise it counts rows per
        // group, deletes them and drops the groups from the user's cached set, then either gives
        // the seats back or queues the user for upload.
        TXHandle tx = TX.required();
        try {
            QFilter userFilter = new QFilter("user", "=", userId);
            QFilter groupFilter = new QFilter("group", "in", groupId);
            DynamicObject[] userLicGroups = BusinessDataServiceHelper.load(
                ENTITY_LIC_USER_GROUP, "user,group", new QFilter[] { userFilter, groupFilter });
            if (userLicGroups == null || userLicGroups.length <= 0) {
                return false;
            }
            Map<Long, Integer> deleteUserLicMap = new HashMap<>(16);
            for (DynamicObject userLicGroup : userLicGroups) {
                DynamicObject group = userLicGroup.getDynamicObject("group");
                if (group == null) {
                    continue;
                }
                String id = group.getPkValue().toString();
                Integer num = deleteUserLicMap.get(Long.valueOf(id));
                deleteUserLicMap.put(Long.valueOf(id), num != null ? num + 1 : 1);
            }
            // 删除分组和用户的关系
            DeleteServiceHelper.delete(ENTITY_LIC_USER_GROUP,
                new QFilter[] { userFilter, groupFilter });
            // If the user has no cached set, nothing there needs updating and the method returns
            // true before the seat or queue step.
            Set<String> groups = LicenseCache.getUserLicenseGroups(userId);
            if (groups == null) {
                return true;
            }
            for (Long group : groupId)// NOSONAR
            {
                groups.remove(group + "");
            }
            // 更新用户和分组数据
            String groupStr = SerializationUtils.toJsonString(groups);
            String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
            // 用户id,分组id
            LicenseCacheMrg.putCache(userLicGroupType, userId + "", groupStr);
            // 获取注册租户类型，如果是发布租户,直接更新注册分组的使用数量
            if(Boolean.parseBoolean(getPubTenantType()) && !deleteUserLicMap.isEmpty()) {
                // On public tenants, the freed seats go back into the license details right away.
                updateLicenseDetail(deleteUserLicMap);
            }else {
                //添加到lic_usergroupdif，定时任务上云
                Set<Long> userIDs = new HashSet<>();
                // Other tenants queue the user in lic_usergroupdif for the next upload.
                userIDs.add(userId);
                addUsers2LicGroupDif(userIDs);
            }
            return true;
        } catch (Exception e) {
            logger.error(String.format("通过接口删除指定用户指定许可分组失败，可手动删除，人员id为：%s，分组信息为：%s", userId, JSON.toJSONString(groupId)), e);
            // Any exception rolls back the deletes, and the method returns false.
            tx.markRollback();
            return false;
        }finally {
            tx.close();
        }
    }

    /**
     * 移除用户的分组 根据分组编码
     */
    @Override
    public boolean removeUserLicGroupByNum(Long userId, Set<String> groupNum) {
        // Numbers with no lic_group row are skipped; if none match, false is returned and
        // assignments are untouched.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("lic_group", "id", new QFilter[] {new QFilter("number","in", groupNum)});
        if(dynamicObjects == null || dynamicObjects.length == 0){
           return false;
        }
        Set<Long> groupId = new HashSet<>();
        for(DynamicObject dynamicObject : dynamicObjects){
            if(dynamicObject != null){
                Object pkValue = dynamicObject.getPkValue();
                if(pkValue != null){
                    groupId.add(Long.parseLong(pkValue.toString()));
                }
            }
        }
        return removeUserLicGroupById(userId, groupId);
    }

    @Override
    public boolean clearUserLicGroup(Long userId){
        QFilter userFilter = new QFilter("user", "=", userId);
        // deleteUserLic runs first. On public tenants it deletes all of the user's rows and gives
        // the seats back; elsewhere it only queues the user, and the delete below then removes the
        // rows whose syncstatus is not "2".
        QFilter syncStatus = new QFilter("syncstatus", "!=" , "2");
        try(TXHandle h = TX.required()){
            try {
                // #LicManage#清空用户的许可权缓存，删除userId和分组的对应关系
                LicenseCacheMrg.clearCache(LicenseCacheMrg.getType4UserLicenseGroups(), userId + "");
                // 用户和分组的关系  再减少掉注册用户中的分组关系,以及从lic_usergroupdif中删除用户记录
                Set<Long> userIDs = new HashSet<>();
                userIDs.add(userId);
                // 减少注册用户
                deleteUserLic(userIDs);
                // 校验失败从使用的用户中删除缓存和数据库
                DeleteServiceHelper.delete(ENTITY_LIC_USER_GROUP, new QFilter[] {userFilter, syncStatus});
            } catch (Exception e) {
                // Any exception rolls back and returns false; on success true is returned after
                // the transaction closes.
                h.markRollback();
                return false;
            }
        }
        return true;
    }

    /**
     * 删除用户和许可分组的关系
     * 
     * @param deleteSyncGroup
     *            true:删除分组关系 false:不删除分组关系 null全删
     */
    @Override
    public void deleteUserLicGroup(Set<Long> userID, Boolean deleteSyncGroup) {
        // On public tenants, all of the users' rows are deleted when deleteSyncGroup is null or
        // true, and nothing happens when it is false. Other tenants delete by sync status and
        // always queue the users in lic_usergroupdif at the end.
        if (Boolean.parseBoolean(getPubTenantType())) {
            if (deleteSyncGroup == null || deleteSyncGroup) {
                deletePubCloudUserLic(userID);
            }
            return;
        }
        QFilter userFilter = new QFilter("user", "in", userID);
        QFilter syncFilter = null;
        String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
        // null removes every row of the users and clears their cached groups.
        if (deleteSyncGroup == null) {
            // 如果参数为null说明删除全部
            DeleteServiceHelper.delete(ENTITY_LIC_USER_GROUP, new QFilter[] {userFilter});
            for (Long userId : userID) {
                // #LicManage#清空用户的许可权缓存，删除userId和分组的对应关系
                LicenseCacheMrg.clearCache(userLicGroupType, userId.toString());
            }
        } else {
            // 按同步状态删除 并且从缓存中删除
            syncFilter = new QFilter("syncstatus", deleteSyncGroup ? "!=" : "=", SYNCSTATUS);
            // true removes rows whose syncstatus is not "2" and clears the cache. false removes
            // only rows with "2" and leaves the cache alone.
            DeleteServiceHelper.delete(ENTITY_LIC_USER_GROUP, new QFilter[] {userFilter, syncFilter});
            if (deleteSyncGroup) {
                for (Long userId : userID) {
                    // #LicManage#清空用户的许可权缓存，删除userId和分组的对应关系
                    LicenseCacheMrg.clearCache(userLicGroupType, userId.toString());
                }
            }
        }
        // 添加到需要删除的用户里 这里在定时任务里处理
        addUsers2LicGroupDif(userID);
    }

    /**
     * 写日志
     * 
     * @param bizAppId
     *            应用ID
     * @param bizObjId
     *            对象ID
     * @param opDescription
     *            操作描述
     */
    public static void writeLog(String bizAppId, String bizObjId, String opDescription) {
        // Writes a license-check entry to the app log. User, org, client type and IP come from the
        // current request, not from the user being checked.
        AppLogInfo appLogInfo = new AppLogInfo();
        // The request's user id must parse as a long.
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        appLogInfo.setOpName(ResManager.loadKDString("许可校验", "LicenseServiceImpl_77", "bos-mservice-license"));
        appLogInfo.setOpDescription(opDescription);
        appLogInfo.setUserID(userId);
        appLogInfo.setOrgID(RequestContext.get().getOrgId());
        appLogInfo.setOpTime(new Date());
        appLogInfo.setBizAppID(bizAppId);
        appLogInfo.setBizObjID(bizObjId);
        appLogInfo.setClientType(RequestContext.get().getClient());
        appLogInfo.setClientIP(RequestContext.get().getLoginIP());
        LogServiceHelper.addLog(appLogInfo);
    }

    /**
     * 当前许可是否为临时许可
     */
    @Override
    public boolean isTemporaryLicense() {
        // Reads the isTemLic flag from the cache. On a miss it calls
        // LicenseCache.getUserLicenseGroups(0L) and reads the cache again; an exception from that
        // call reports a temporary license. Only "1" counts as temporary.
        String type4isTemporaryLicense = LicenseCacheMrg.getType4isTemporaryLicense();
        String isTemLic = null;
        isTemLic = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        if (isTemLic == null) {
            try {
                LicenseCache.getUserLicenseGroups(0L);
            } catch (Exception e) {
                return true;
            }
            isTemLic = LicenseCacheMrg.getCache(type4isTemporaryLicense, "isTemLic");
        }
        return "1".equals(isTemLic);
    }

    /**
     * 总数量
     */
    private int getTotalNumber(Object groupId, boolean noNeedUpdateCache) {
        // Reads the group's total from the license-detail cache. With noNeedUpdateCache true, a
        // miss gives 0. Otherwise one reload through getUserLicenseGroups for the current user is
        // tried before giving 0.
        logger.info("LicenseServiceImpl.getTotalNumber groupId=" + groupId);
        String totalCountStr = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseDetail(), groupId + "");
        logger.info("LicenseServiceImpl.getTotalNumber totalCountStr=" + totalCountStr);
        if (noNeedUpdateCache) {
            // 当参数为true时，只从缓存中取，缓存过期的话返回0
            if (totalCountStr == null) {
                return 0;
            }
        } else {
            if (totalCountStr == null) {
                try {
                    // 当缓存丢失时，尝试重新更新缓存。
                    LicenseCache.getUserLicenseGroups(Long.parseLong(RequestContext.get().getUserId()));
                } catch (Exception e) {
                    logger.error("LicenseServiceImpl.getTotalNumber error");
                }
                totalCountStr = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4LicenseDetail(), groupId + "");
                if (totalCountStr == null) {
                    return 0;
                }
            }
        }
        // The cached value must be an integer string.
        return Integer.parseInt(totalCountStr);
    }
    @Override
    public int getTotalNumber(Object groupId) {
        return getTotalNumber(groupId,false);
    }

    /**
     * 总数量
     */
    @Override
    public int getTotalNumberNoUpdateCache(Object groupId) {
        return getTotalNumber(groupId,true);
    }

    /**
     * 应用是否在分组受控中
     */
    @Override
    public String checkAppInLicenseCtrl(String appId) {
        return LicenseCache.checkAppInLicenseCtrl(appId);
    }

    /**
     * 校验权限
     *
     * @param userId       用户ID
     * @param bizAppId     应用ID
     * @param entityTypeId 表单ID或者报表ID
     * @return 校验结果
     */
    @Override
    public LicenseCheckResult checkLicenseRight(Long userId, String bizAppId, String entityTypeId) {
        // Routes the form to one of three checks by the ISV on its bos_formmeta record. Forms with
        // a listed ISV code and no failed signature go to checkByAppAndBizObj. Registered ISV
        // products go to checkIsvProdLicense, and all other forms go to the standard runtime
        // check.
        LicenseCheckResult checkResult = null;
        String isv = "";
        boolean signVerified = true;
        // 1.判断是否为金蝶的表单，如果为金蝶的表单，走原来的校验逻辑不变；
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta","number,isv",new QFilter[]{new QFilter("number","=",entityTypeId)});
        // A form without a bos_formmeta record keeps an empty ISV and takes the non-vendor branch.
        if(formMeta != null){
            isv = formMeta.getString("isv");
        }
        if("kingdee".equals(isv)){
            try{
                // Only the first ISV code in kingdeeISVList is signature-checked. The MD5 of the
                // ISV plus the form number is verified against the stored bos_metasign sign using
                // the fixed public key. A missing sign record, or an exception during the check,
                // leaves signVerified true.
                String md5Data = RSAUtil.getMD5Checksum(isv + entityTypeId);
                DynamicObject metaSignObj = BusinessDataServiceHelper.loadSingleFromCache("bos_metasign", "sign", new QFilter[]{new QFilter("number", "=", entityTypeId)});
                if (metaSignObj == null) {
                    logger.info("entityTypeId:" + entityTypeId + "找不到签名信息。");
                } else {
                    String sign = metaSignObj.getString("sign");
                    if (!verify(md5Data, getVerifyPubKey(), sign)) {
                        logger.info("entityTypeId:" + entityTypeId + "签名验证失败。");
                        signVerified = false;
                    }
                }
            }catch (Exception e){
                logger.error("LicenseServiceImpl.checkLicenseRight verify error.", e);
            }
        }
        // A failed signature sends even a listed-ISV form to the custom-form checks. The other
        // listed codes pass this point without any signature check.
        if (!signVerified || !kingdeeISVList.contains(isv)) {
            logger.info("checkLicenseRight isCustomForm:" + entityTypeId);
            // checkIsvProd matches the ISV against the registered ISV products, ignoring case.
            Boolean isIsvPord = checkIsvProd(isv);
            if(isIsvPord){
                checkResult = checkIsvProdLicense(userId, bizAppId, entityTypeId);//已接入的ISV产品
            }else{
                checkResult = checkStandardBOSRunTimeLicense(userId, bizAppId, entityTypeId);
            }
        } else {
            //金蝶表单按应用和业务对象校验
            checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId);
        }
        return checkResult;
    }

    /***
     * 非金蝶表单，已接入的ISV产品校验权限
     * @param userId 用户ID
     * @param bizAppId AppId
     * @param entityTypeId 表单
     * @return checkResult
     */
    private LicenseCheckResult checkIsvProdLicense(Long userId, String bizAppId, String entityTypeId) {
        // Branches on the app's ISV. For apps with the first vendor code under group control, the
        // user must pass one controlling group before checkByAppAndBizObj runs with isIsvProd
        // true. Other apps go straight to that call.
        LicenseCheckResult checkResult = null;
        //非金蝶表单，没有元数据和应用的对应关系，获取对应关系
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
        String isv = appInfo.getIsv();
        logger.info("checkLicenseRight isv:" + isv);
        if("kingdee".equals(isv)){
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
            logger.info("checkLicenseRight group:" + group);
            if (StringUtils.isNotBlank(group)) {
                // Group ids are separated by ";". The loop stops at the first pass; if none
                // passes, the last failure is returned.
                String[] groupIDs = group.split(";");
                for (String groupId : groupIDs) {
                    Long groupID = Long.parseLong(groupId);
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
                    // 有许可权的话，校验通过
                    if(checkResult.getHasLicense()){
                        break;
                    }
                }
                if(checkResult != null && checkResult.getHasLicense()){
                    checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
                }else{
                    return checkResult;
                }
            }else{//非分组控制该表单
                // With no group control on the app, only the app-and-object check applies.
                checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
            }
        }else{
            checkResult = checkByAppAndBizObj(bizAppId, entityTypeId, userId,Boolean.TRUE);
        }
        return checkResult;    
    }

    @Override
    public int getModeType() {
        // Sources are tried in order. First LicenseCache. Then the JVM property named after the
        // tenant id plus _modeType, which counts only when it is "1", "2" or "3". Last the
        // orgmanagemode public parameter, where blank means 2; a parameter of 0 or less gives 3.
        // Example: a property of "5" is ignored and the parameter decides.
        int modeType = LicenseCache.getModelType();
        if (modeType > 0) {
            logger.info("ModeType:" + modeType);
            return modeType;
        }
        RequestContext context = RequestContext.get();
        String tenantId = context.getTenantId();
        String modeTypeProNum = tenantId + "_modeType";
        // 获取JVM参数
        String modeTypeStr = System.getProperty(modeTypeProNum);
        // 根据ModeType的不同，管理视图设置对应的值
        if (!StringUtils.isEmpty(modeTypeStr)) {
            if("1".equals(modeTypeStr)){
                modeType = 1;
            }else if ("2".equals(modeTypeStr)) {
                modeType = 2;
            } else if ("3".equals(modeTypeStr)) {
                modeType = 3;
            }
        }
        if (modeType > 0){
            logger.info("ModeType:" + modeType);
            return modeType;
        }
        Object mode = SystemParamServiceHelper.loadPublicParameterFromCache("orgmanagemode");
        modeType = StringUtils.isBlank(mode) ? 2 : Integer.parseInt(mode.toString());
        if (modeType > 0){
            logger.info("ModeType:" + modeType);
            return modeType;
        }
        modeType = 3;
        return modeType;
    }

    private LicenseCheckResult checkStandardBOSRunTimeLicense(Long userId, String bizAppId, String entityTypeId){
        LicenseCheckResult checkResult = null;
        // Folds the version: missing becomes "2.0"; "0.1", "1.0" and "1.5" become "1.0"; "0.2"
        // becomes "2.0". Unlike getProductVersion, a missing version maps to 2.0 here, not 4.0.
        String productversion = (String) LicenseServiceHelper.getProductInfo().get("productversion");//1.0 1.5使用旧的方式校验
        if(productversion == null){//获取不到产品版本时，按2.0处理
            productversion = "2.0";
        }
        if("0.1".equals(productversion) || "1.5".equals(productversion) || "1.0".equals(productversion)){
            productversion = "1.0";
        }else if("0.2".equals(productversion)){
            productversion = "2.0";
        }
        logger.info("checkLicenseRight productversion:" + productversion);
        // "1.0" uses the CP_DEV group check; "2.0", "3.0" and "0.3" use checkLicenseV2; any other
        // value, such as "4.0", uses checkDevLicenseV4.
        switch (productversion) {
            case "1.0":
                checkResult = LicenseServiceHelper.checkUserInBOSRunTimeGroup(userId);
                break;
            case "2.0":
            case "0.2":
            case "3.0":
            case "0.3":
                checkResult = checkLicenseV2(userId, bizAppId);
                break;
            // 其他版本使用新分组体系
            default:
                checkResult = checkDevLicenseV4(userId,bizAppId,entityTypeId);
                break;
        }
        return checkResult;
    }
    /**
     * 判断是否为已接入的注册云
     *
     * @param isv
     *            应用类型
     * @return true:是已经接入的注册云，false:不是已接入的注册云
     */
    private Boolean checkIsvProd(String isv) {
        // Returns true when any cached ISV product's number equals isv, ignoring case. Entries
        // without a number are skipped, and an empty cache gives false.
        Boolean isIsvPord = Boolean.FALSE;
        // 获取已经添加的数据
        List<ISVProdInfo> isvProdList = LicenseCache.getAllISVProd();
        if (isvProdList == null || isvProdList.size() == 0) {
            return isIsvPord;
        }
        for (ISVProdInfo isvPordInfo : isvProdList) {
            if( isvPordInfo.getIsvNumber() == null ){
                continue;
            }
            if (isvPordInfo.getIsvNumber().equalsIgnoreCase(isv)) {
                isIsvPord = Boolean.TRUE;
                break;
            }
        }
        return isIsvPord;
    }

    private static LicenseCheckResult checkLicenseV2(Long userId, String bizAppId){
        // Applies to apps whose ISV is the first code in kingdeeISVList and that are under group
        // control. A user who passes one app group is then checked against group 39 if the app is
        // flagged as an all-user app, or 40 otherwise. Every other outcome, including another ISV,
        // ends with the group 13 check. getGroupInfo names these as the merged-runtime all-staff
        // group, the merged-runtime professional group and the standalone-runtime group.
        LicenseCheckResult checkResult = new LicenseCheckResult(Boolean.FALSE,ResManager.loadKDString("无许可", "LicenseServiceImpl_118", "bos-mservice-license"));
        Long groupID = 0L;
        //1判断表单是否在分组控制的应用中
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
        String isv = appInfo.getIsv();
        AppElement appElement = appInfo.getAppElement();
        logger.info("checkLicenseRight isv:" + isv);
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
            logger.info("checkLicenseRight group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupIDs = group.split(";");
                for (String groupId : groupIDs) {
                    groupID = Long.parseLong(groupId);
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
                    // 有许可权的话，校验通过
                    if (checkResult.getHasLicense()) {
                        break;
                    }
                }
                // For the listed app ids, a user whose usertype list contains "3" gets the
                // app-group result as it stands, whether pass or fail.
                if (ignoreAppIds.contains(bizAppId)) {
                    DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                    if (user != null) {
                        String userType = user.getString("usertype");
                        String[] userTypeArr = userType.split(",");
                        if (userTypeArr != null) {
                            for (int i = 0; i < userTypeArr.length; i++) {
                                if ("3".equals(userTypeArr[i])) {
                                    return checkResult;
                                }
                            }
                        }
                    }
                }
                // 获取全员应用分组
                if (checkResult != null && checkResult.getHasLicense()) {
                    // 全员应用使用全员应用分组，否则使用专业应用分组
                    if (appElement != null && "1".equals(appElement.getAllUserApp())) {
                        groupID = 39L;
                    } else {
                        groupID = 40L;
                    }
                    // 先校验融合版分组，没有的话校验开发服务运行时
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
                    // A failure on group 39 or 40 falls back to group 13; a pass returns at once.
                    if (checkResult != null && !checkResult.getHasLicense()) {
                        groupID = 13L;
                    } else if (checkResult != null && checkResult.getHasLicense()) {
                        return checkResult;
                    }
                } else {// 无应用受控的对应分组许可
                    logger.info("无应用受控的对应分组许可");
                    groupID = 13L;
                }
            } else {// 应用不受分组控制
                groupID = 13L;
            }
        } else {
            // 校验开发服务云
            groupID = 13L;
        }
        // Every path not returned above ends with the group 13 check.
        return LicenseServiceHelper.checkUserInGroup(userId, groupID);
    }

    private static LicenseCheckResult checkDevLicenseV4(Long userId, String bizAppId, String entityTypeId) {
        // Applies to vendor apps under group control. A pass needs four things: one app group, the
        // CP_DEVB group, a configured form count no greater than the total licensed for group 252,
        // and the app-and-form pair being listed in lic_stddevcfg. Anything else falls back to
        // group 13.
        LicenseCheckResult checkResult = null;
        // 1.判断表单是否在分组控制的应用中
        AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataById(bizAppId);
        String isv = appInfo.getIsv();
        logger.info("checkLicenseRight isv:" + isv);
        if ("kingdee".equals(isv)) {
            String group = LicenseServiceHelper.checkAppInLicenseCtrl(bizAppId);
            logger.info("checkLicenseRight group:" + group);
            if (StringUtils.isNotBlank(group)) {
                String[] groupIDs = group.split(";");
                for (String groupId : groupIDs) {
                    Long groupID = Long.parseLong(groupId);
                    checkResult = LicenseServiceHelper.checkUserInGroup(userId, groupID);
                    // 有许可权的话，校验通过
                    if (checkResult.getHasLicense()) {
                        break;
                    }
                }
                // 2.校验开发调试云分组,校验通过
                if (checkResult != null && checkResult.getHasLicense()) {
                    checkResult = LicenseServiceHelper.checkPerformGroup("CP_DEVB");
                }

                // 3.校验表单、报表合计量是否超过数据量 未超过，则进行下一步校验
                if (checkResult != null && checkResult.getHasLicense()) {
                    // 获取开发服务云标准菜单数量
                    DynamicObject[] load = BusinessDataServiceHelper.load("lic_stddevcfg", "bizapp, bizobject", null);
                    // 获取开发服务云表单、报表合计量
                    int totalNumber = LicenseServiceHelper.getTotalNumber(252L);
                    // The distinct form count from the standard config table is compared with the
                    // cached total. Example: 120 configured forms against a total of 100 fail. A
                    // cache miss gives a total of 0, so any configured form fails.
                    int formCount = getFormCount();
                    logger.info("checkDevLicenseV4.getFormCount : " + formCount);
                    if (load == null || formCount > totalNumber) {
                        checkResult.setHasLicense(Boolean.FALSE);
                        checkResult.setMsg(
                                ResManager.loadKDString("应用菜单未配置到开发服务运行时融合版配置中或无开发服务运行时-独立版分组许可，请联系管理员。",
                                        "LicenseServiceImpl_122", "bos-mservice-license"));
                    } else {
                        // Configured pairs are keyed as bizapp id, "_" and form number, and the
                        // requested pair must be among them.
                        Set<String> infos = new HashSet<>(load.length);
                        String appId;
                        for (DynamicObject obj : load) {// NOSONAR
                            appId = obj.getString("bizapp_id");
                            DynamicObject bizObj = obj.getDynamicObject("bizobject");
                            if (bizObj != null) {
                                String entityNumber = bizObj.getString("number");
                                infos.add(appId + "_" + entityNumber);
                            }
                        }
                        if (!infos.contains(bizAppId + "_" + entityTypeId)) {
                            checkResult.setHasLicense(Boolean.FALSE);
                            checkResult.setMsg(
                                    ResManager.loadKDString("应用菜单未配置到开发服务运行时融合版配置中或无开发服务运行时-独立版分组许可，请联系管理员。",
                                            "LicenseServiceImpl_122", "bos-mservice-license"));
                        }
                    }
                }
            }
        }

        if (checkResult != null && checkResult.getHasLicense()) {
            return checkResult;
        }
        // Fallback: if an earlier result exists and group 13 also fails, the earlier result and
        // its more specific message are returned; otherwise the group 13 result is.
        LicenseCheckResult checkUserInDEVPGroup = LicenseServiceHelper.checkUserInGroup(userId, 13L);
        if(checkResult != null && ((checkUserInDEVPGroup != null && !checkUserInDEVPGroup.getHasLicense())
                || checkUserInDEVPGroup == null)) {
            return checkResult;
        }
        // 开发服务运行时-独立版
        return checkUserInDEVPGroup;
    }

    private static int getFormCount() {
        // Counts the distinct entity type ids in the standard dev config table; when no row comes
        // back the count stays 0.
        String sql = "SELECT COUNT(DISTINCT FENTITYTYPEID) ENTITYCOUNT FROM T_LIC_STANDDEVCONFIG";
        return DB.query(DBRoute.base, sql, rs -> {
            int count = 0;
            while (rs.next()) {
                count = rs.getInt("ENTITYCOUNT");
            }
            return count;
        });
    }

    // 签名
    public String sign(String data, String privateKey) {
        // Any signing failure is logged and gives an empty string.
        try {
            return RSAUtil.sign(data, privateKey);
        } catch (Exception e) {
            logger.error("LicenseServiceImpl.sign签名失败", e);
            return "";
        }
    }

    // 验证签名
    public boolean verify(String data, String publicKey, String sign) {
        // Any exception, such as a malformed key or signature, is logged and counts as not
        // verified.
        try {
            return RSAUtil.verify(data, publicKey, sign);
        } catch (Exception e) {
            logger.info("LicenseServiceImpl.verif验签失败" + e.getMessage());
            return false;
        }
    }

    // 1.判断注册租户类型
    public String getPubTenantType() {
        // The answer is cached per tenant as the text "true" or "false". On a miss, MC is asked to
        // refresh the license and then to report the tenant type. Only "public" yields "true"; any
        // failure yields "false", which is cached as well, so later calls read the cache instead
        // of asking MC again.
        String type = "tenant_type_" + RequestContext.get().getTenantId();
        String keyType = "tenant_type";
        String tenantType = LicenseCacheMrg.getCache(type, keyType);
        if (StringUtils.isNotBlank(tenantType)) {
            return tenantType;
        }
        try {
            notifyMcUpdateLic();//更新MC中的许可文件
            tenantType = getTenantTypeFromMc();//获取许可中的租户类型
        } catch (Exception e) {
            logger.error(String.format("获取环境部署方式异常，%s", e.getMessage()), e);
        }
        if ("public".equals(tenantType)) {
            tenantType = Boolean.TRUE.toString();
        } else {
            tenantType = Boolean.FALSE.toString();//默认设置为不是发布租户，避免重复请求
        }
        LicenseCacheMrg.putCache(type, keyType, tenantType);
        return tenantType;
    }

    
    
    private void notifyMcUpdateLic(){
        // Posts the tenant id and the clusterName property to the MC update endpoint under the
        // mc.server.url property, with 6000 ms timeouts. An errorcode other than 100, a missing
        // errorcode, or any failure throws KDBizException.
        String tenantId = RequestContext.get().getTenantId();
        Map<String,String> param = new HashMap<>();
        param.put("tenantId",tenantId);
        String clusterName = System.getProperty("clusterName");
        param.put("envNumber",clusterName);
        String mcServer = System.getProperty("mc.server.url");
        String mcLoadLicUrl = mcServer+"/kapi/app/mc/updateLicensefromEASCloud";
        String notifyResult = null;
        try {
            notifyResult = HttpClientUtils.postjson(mcLoadLicUrl, SynUserToCloudUtils.getHttpRequestJsonHeader(),
                    JSON.toJSONString(param), 6000, 6000);
            JSONObject result = JSON.parseObject(notifyResult);
            Object code = result.get("errorcode");
            // 100表示成功
            if (code == null || Integer.parseInt(code.toString()) != 100) {
                logger.error(String.format("调用MC接口更新许可时异常，接口CODE为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                        code, mcLoadLicUrl, JSON.toJSONString(param), notifyResult));
                throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
            }
        } catch (Exception e) {
            logger.error(String.format("调用MC接口更新许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    mcLoadLicUrl, JSON.toJSONString(param), notifyResult));
            // The exception thrown inside the try is also caught here, so every failure ends in
            // one logged message and a new KDBizException.
            throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
        }
    }

    private String getTenantTypeFromMc() {
        // Posts the tenant id to the MC license endpoint. When errorcode is 100, it returns
        // tenantType from the content of the first license in data; any other outcome is logged
        // and throws KDBizException.
        String tenantId = RequestContext.get().getTenantId();
        Map<String, String> param = new HashMap<>();
        param.put("tenantId",tenantId);
        String mcServer = System.getProperty("mc.server.url");
        String downloadLicUrl = mcServer + "/kapi/app/mc/getlicensebytenantid";

        // 下载许可，不需要带环境编码
        param.remove("envNumber");

        // 向MC请求许可信息
        String value = null;
        try {
            value = HttpClientUtils.postjson(downloadLicUrl, SynUserToCloudUtils.getHttpRequestJsonHeader(),
                    JSON.toJSONString(param), 6000, 6000);
            JSONObject licJson = JSON.parseObject(value);
            Integer errorCode = licJson.getInteger("errorcode");
            if (errorCode != null && Integer.parseInt(errorCode.toString()) == 100) {
                JSONArray licenses = licJson.getJSONArray("data");
                if (!CollectionUtils.isEmpty(licenses)) {
                    JSONObject license = licenses.getJSONObject(0);//获取第一个
                    JSONObject content = license.getJSONObject("content");
                    String tenantType = content.getString("tenantType");
                    if (StringUtils.isNotBlank(tenantType)) {
                        return tenantType;
                    }
                }
            }
            logger.error(String.format("从MC下载许可时异常,接口code为：%s, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    errorCode, downloadLicUrl, JSON.toJSONString(param), value));
        } catch (Exception e) {
            logger.error(String.format("从MC下载许可时异常, 请求地址为：%s，请求参数为：%s，返回值为：%s",
                    downloadLicUrl, JSON.toJSONString(param), value));
        }
        throw new KDBizException(ResManager.loadKDString("从MC获取服务部署方式异常", "LicenseServiceImpl_80", "bos-mservice-license"));
    }

    private static Object getParameterFromCache(String key) {
        // Loads the app parameters for a fixed app id, view type "15", org 100000 and book 0, and
        // returns the value for key, or null when no map comes back.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(100000L);
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        return paramMap == null ? null : paramMap.get(key);
    }

    private static boolean isEnableSysParam(String sysParamKey) {
        Object isEnable = getParameterFromCache(sysParamKey);
        // A missing parameter counts as enabled; a present one is enabled only if its text parses
        // as true.
        return isEnable == null || Boolean.parseBoolean(isEnable.toString());
    }

    private static boolean isEnablePermTolicense() {
        return isEnableSysParam("enablepermtolic");
    }

    @Override
    public Map<Long, String> getHasBoughtLicGroup() {
        // Maps group id to zh_CN name for every group with a detail row whose total count is above
        // zero. On old versions ("0.1", "1.0", "1.5"), names found in LicenseGroupUtil's V1 map
        // replace the stored ones. Errors are logged and whatever was read so far is returned.
        Map<Long, String> licenseGroup = new HashMap<>(32);
        String sql =
                "SELECT "
                    +
                    "g.FID ID, "
                    +
                    "gl.fNAME NAME "
                    +
                    "FROM "
                    +
                    "T_LIC_GROUP g "
                    +
                    "INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = 'zh_CN' ) "
                    +
                    "INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid WHERE ld.ftotalCount > 0";
        // The DataSet is closed by try-with-resources even when reading fails.
        try (DataSet dataSet = DB.queryDataSet("LicenseServiceImpl.getHasBoughtRegLicGroup", DBRoute.base, sql)) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long licGroupId = row.getLong("ID");
                String licGroupName = row.getString("NAME");
                licenseGroup.put(licGroupId, licGroupName);
            }
            // 如果为老版本，需要重新取老版本的分组名称
            Map<String, String> info = getProductInfo();
            String productversion = info.get("productversion");
            if (productversion == null) {
                return licenseGroup;
            }
            if (productversion.equals("0.1") || productversion.equals("1.0") || productversion.equals("1.5")) {
                Map<String, String> licenseGroupV1 = LicenseGroupUtil.getLicenseGroupV1("1");
                for (Long key : licenseGroup.keySet()) {
                    if (!licenseGroupV1.containsKey(key.toString())) {
                        continue;
                    }
                    licenseGroup.put(key, licenseGroupV1.get(key.toString()));
                }
            }
        } catch (Exception e) {
            logger.error("LicenseServiceImpl.getHasBoughtLicGroup method error", e);
        }
        return licenseGroup;
    }

    @Override
    public Set<String> getHasBoughtBizApp() {
        Map<Long, String> hasBoughtLicGroup = getHasBoughtLicGroup();
        // Bought groups are mapped to apps through lic_appgroup; no match gives an empty set.
        QFilter filter = new QFilter("licgroup", "in", hasBoughtLicGroup.keySet());
        DynamicObjectCollection bizAppCol = QueryServiceHelper.query("lic_appgroup", "bizapp", new QFilter[] {filter});
        if (bizAppCol == null || bizAppCol.isEmpty()) {
            return new HashSet<>(0);
        }
        Set<String> result = new HashSet<>(bizAppCol.size());
        for (DynamicObject bizAppObj : bizAppCol) { // NOSONAR
            result.add(bizAppObj.getString("bizapp"));
        }
        return result;
    }

    @Override
    public Set<String> getAvailableApps() {
        // Cached per account as JSON. On a miss, the whitelist apps plus the bought apps are
        // returned and cached. With an empty whitelist, only the bought apps are returned and
        // nothing is cached.
        String cacheType = LicenseCacheMrg.getType4AvailableApp();
        String key = "AvailableApp" + RequestContext.get().getAccountId();
        String availableAppCacheStr = LicenseCacheMrg.getCache(cacheType, key);
        if (StringUtils.isNotBlank(availableAppCacheStr)) {
            return (Set<String>)SerializationUtils.fromJsonString(availableAppCacheStr, Set.class);
        }
        DynamicObjectCollection appWhiteList = QueryServiceHelper.query("lic_appwhitelist", "bizapp", null);
        if (appWhiteList != null && !appWhiteList.isEmpty()) {
            Set<String> result = new HashSet<>(appWhiteList.size());
            for (DynamicObject appObj : appWhiteList) { // NOSONAR
                result.add(appObj.getString("bizapp"));
            }
            result.addAll(getHasBoughtBizApp());
            LicenseCacheMrg.putCache(cacheType, key, SerializationUtils.toJsonString(result));
            return result;
        }
        return getHasBoughtBizApp();
    }

    @Override
    public int getRemainNumber(Object groupId) {
        logger.info("LicenseServiceImpl.getRemainNumber() - groupId : " + groupId);
        // A null group gives 0. Otherwise the result is the stored remaining count minus rows
        // whose sync status is not "1", floored at 0. Examples: remaining 4 with 6 unsynced gives
        // 0; remaining 10 with 3 unsynced gives 7. If a group has several detail rows, the last
        // row read wins.
        if (groupId == null) {
            return 0;
        }
        // 剩余总数
        String sql = "select fremaincount from t_lic_licensedetail where fgroupid = ? ";
        Integer remainCount = DB.query(DBRoute.base, sql, new Object[] {groupId}, rs -> {
            int remain = 0;
            while (rs.next()) {
                remain = rs.getInt("fremaincount");
            }
            return remain;

        });

        // 已分配但尚未同步到云端的数量
        sql = "select count(1) ucount from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus <> '1' ";
        Integer need = DB.query(DBRoute.base, sql, new Object[] {groupId}, rs -> {
            int count = 0;
            while (rs.next()) {
                count = rs.getInt("ucount");
            }
            return count;
        });
        if (remainCount - need > 0) {
            return remainCount - need;
        } else {
            return 0;
        }
    }

    @Override
    public String getLicenseType() {
        // Boolean.getBoolean reads the isMC system property. When it is true the label is empty;
        // otherwise the localized temporary label appears only for a temporary license.
        return Boolean.getBoolean("isMC") ? "" : isTemporaryLicense() ? ResManager.loadKDString("临时许可", "LicenseServiceImpl_83", "bos-mservice-license") : "";
    }

    @Override
    public Set<String> getLicenseModules() {
        return LicenseCache.getLicenseModules();
    }

    @Override
    public LicenseCheckResult checkLicenseModules(String bizAppId) {
        logger.info("LicenseServiceImpl.checkLicenseModules() bizAppId : " + bizAppId);
        LicenseCheckResult result = new LicenseCheckResult(Boolean.FALSE,"");
        Set<String> licenseModules = getLicenseModules();
        // A null or empty module set, or an app not in it, fails with a message naming the app, or
        // with no name when the app info is missing.
        if (licenseModules == null || licenseModules.isEmpty() || !licenseModules.contains(bizAppId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppId);
            String appName = "";
            if (appInfo != null) {
                appName = appInfo.getName().getLocaleValue();
            }
            result.setMsg(ResManager.loadKDString("无", "LicenseServiceImpl_119", "bos-mservice-license") +
                    appName + ResManager.loadKDString("应用模块许可，请联系管理员。", "LicenseServiceImpl_120", "bos-mservice-license"));
            return result;
        }
        result.setHasLicense(Boolean.TRUE);
        return result;
    }

    @Override
    public void addAssignLog(LicenseAssignLog LicenseAssignLog) {
        addAssignLogs(Collections.singletonList(LicenseAssignLog));
    }

    @Override
    public void addAssignLogs(List<LicenseAssignLog> LicenseAssignLogs) {
        // Null or empty input saves nothing. Otherwise each log becomes one lic_assignlog record,
        // and all records are saved in one call.
        if (LicenseAssignLogs == null || LicenseAssignLogs.isEmpty()) {
            return;
        }
        List<DynamicObject> licenseAssignLogObjs = new ArrayList<>(LicenseAssignLogs.size());
        for (LicenseAssignLog licenseAssignLog : LicenseAssignLogs) {// NOSONAR
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("lic_assignlog");
            dynamicObject.set("opuser", licenseAssignLog.getUserID());
            dynamicObject.set("optime", licenseAssignLog.getOpTime());
            dynamicObject.set("assignuser", licenseAssignLog.getAssignUserID());
            dynamicObject.set("group", licenseAssignLog.getGroupID());
            dynamicObject.set("status", licenseAssignLog.isStatus());
            dynamicObject.set("description", licenseAssignLog.getOpDescription());
            licenseAssignLogObjs.add(dynamicObject);
        }
        SaveServiceHelper.save(licenseAssignLogObjs.toArray(new DynamicObject[0]));
    }

    private static String getVerifyPubKey() {
        // Returns the fixed Base64 public key that checkLicenseRight passes to verify.
        String pubKey =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCVINUk/nb9hdF1Oga797TPGJOt94HR"
                +
                "TUL+mBVYZEhlDfUiga59Mq2eKQD9wbKGBivQcU2YjXLpCV0nV1DalQluBCIZQ5EkPsxut"
                +
                "lV12P2gfhhi9MOIapEFBYfU3UWT2PgH1SGZX5MkYs4N9ut29gpxONkk0zLz1GW5FB1pLl"
                +
                "+o+wIDAQAB";
        return pubKey;
    }

    @Override
    public String encrypt(String plaintext) {
        // Delegates to LicenseConfigHelper; decrypt below does the reverse conversion.
        return LicenseConfigHelper.StringToEncryString(plaintext);
    }

    @Override
    public String decrypt(String ciphertext) {
        return LicenseConfigHelper.EncryStringToString(ciphertext);
    }

}
