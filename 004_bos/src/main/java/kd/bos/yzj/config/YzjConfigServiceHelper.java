/*
 * Turns the application parameters into a YzjConfig. getParameterConfig reads and types each
 * setting, falling back to the YzjConfig defaults. getConfig builds on that: it adds the tenant,
 * fills a missing eid and key text from the login cache, and restores the private key from its
 * Base64 text. Load and key failures are not thrown; they are reported through the config's
 * success flag and message, which callers must check. isEnable, isPublicCloud and getYZJUrl each
 * build a fresh getParameterConfig on every call.
 */
package kd.bos.yzj.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.util.EncryptUtils;
import kd.bos.yzj.model.YzjConfig;

import org.apache.commons.codec.binary.Base64;

/**
 * 描述:处理云之家配置信息数据
 * <p>
 * 示例：
 * 获取云之家配置信息：YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig()
 */
public class YzjConfigServiceHelper {

    private static Log logger = LogFactory.getLog(YzjConfigServiceHelper.class);

    /**
     * These parameter-map keys are matched exactly as written, so they must equal the stored
     * parameter names.
     */
    public static final String PARAM_SYNC_MODE = "syncmode";

    public static final String PARAM_YZJ_URL = "yzjurl";

    private static final String PARAM_IS_AUTO_SYNC = "isautosync";

    private static final String PARAM_IS_AUTO_CLEAR_SYNC_TASK = "isautoclearsynctask";

    private static final String PARAM_KEEP_SYNC_TASK_COUNT = "keepsynctaskcount";

    private static final String PARAM_ORG_DISABLE_LIMIT = "orgdisablelimit";

    private static final String PARAM_USER_DISABLE_LIMIT = "userdisablelimit";

    //--不同步组织的操作--
    private static final String PARAM_YZJ_SYNC_ORG_IGNORE_OP = "yzjsyncorgignoreop";

    //--不同步用户的操作--
    private static final String PARAM_YZJ_SYNC_USER_IGNORE_OP = "yzjsyncuserignoreop";

    //--不同步用户的属性--
    private static final String PARAM_YZJ_SYNC_USER_IGNORE_PRO = "yzjsyncuserignorepro";

    //账号体系id
    public static final String EID = "Eid";

    //云之家参数传递
    public static final String PARAM_EID = "eid";

    // 密钥
    private static final String KEY_DATA = "KeyData";

    // 云之家公有云域名域名
    private static final String YZJ_PUBLIC_DOMAIN_NAME = "w.yunzhijia.c";

    //云之家的部署方式
    public static final String YZJ_DEPLOYMENT_MODE = "yzjdeploymentmode";

    //云之家配置密钥
    public static final String YZJ_KEY = "yzjkey";

    public static final String YZJ_READ_KEY = "readkey";

    public static final String YZJ_IM_SERVICE_KEY = "imservicekey";

    /**
     * Separator for the three ignore lists. Pieces are not trimmed after splitting.
     */
    public static final String SPLIT_COMMA = ",";

    /**
     * 判断系统参数中是否启用了云之家
     */
    public static boolean isEnable() {
        // If the parameters could not be loaded, enable is never set, so the result is whatever a
        // new YzjConfig starts with.
        YzjConfig config = getParameterConfig();
        boolean isEnable = config.isEnable();
        logger.info("云之家是否已启用:" + isEnable);
        return isEnable;
    }

    /**
     * 判断系统参数中是否使用了公有云
     */
    public static boolean isPublicCloud() {
        // Answers from the deployment-mode parameter only. The URL test in the overload below is
        // not used here.
        YzjConfig config = getParameterConfig();
        return config.isPublicCloud();
    }

    /**
     * 判断系统参数中是否使用了公有云
     */
    public static boolean isPublicCloud(String yzjUrl) {
        // A plain substring test. A null or blank URL gives false, and a URL that contains the
        // public domain fragment anywhere gives true.
        boolean isPublicCloud = false;
        if (StringUtils.isNotBlank(yzjUrl) && yzjUrl.contains(YZJ_PUBLIC_DOMAIN_NAME)) {
            isPublicCloud = true;
        }
        logger.info("云之家是否已启用公有云:" + isPublicCloud);
        return isPublicCloud;
    }

    /**
     * 功能描述: 获取云之家的URL
     */
    public static String getYZJUrl() {
        YzjConfig config = getParameterConfig();
        String yzjUrl = config.getUrl();
        logger.info("云之家URL:" + yzjUrl);
        // Logs the raw value but returns it trimmed. Null and blank both come back as the empty
        // string, so callers need no null check.
        if (StringUtils.isBlank(yzjUrl)) {
            return "";
        }
        return yzjUrl.trim();
    }

    /**
     * 功能描述: 获取云之家配置的数据信息
     */
    public static YzjConfig getParameterConfig() {
        // A field that is absent or blank in the map keeps the value a new YzjConfig starts with,
        // because each setter gets its own getter as the fallback. Only the URL falls back to the
        // empty string.
        YzjConfig config = new YzjConfig();
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();
        // A null map marks the config failed and skips every field, so enable, URL and keys stay
        // at their initial values.
        if (paramMap == null) {
            config.setSuccess(false);
            config.setMsg(ResManager.loadKDString("获取云之家的“系统参数”失败，请修改。", "YzjConfigServiceHelper_0", "bos-yunzhijia"));
        } else {
            config.setSuccess(true);
            //yzjdeploymentmode 云之家的部署方式，1代表公有云，其它（含未配置）都是私有云。
            Object deploymentModeParam = paramMap.get(YZJ_DEPLOYMENT_MODE);
            // When the mode is missing, deploymentMode and publicCloud keep their defaults. A
            // non-numeric value makes Integer.parseInt throw NumberFormatException out of this
            // method.
            if (StringUtils.isNotBlank(deploymentModeParam)) {
                int deploymentMode = Integer.parseInt(deploymentModeParam.toString());
                config.setDeploymentMode(deploymentMode);
                // Example: a stored mode equal to DEPLOYMENT_MODE_PUBLIC sets publicCloud to true,
                // and any other number sets it to false.
                config.setPublicCloud(YzjConfig.DEPLOYMENT_MODE_PUBLIC == deploymentMode ? true : false);
            }
            //云之家账号体系ID
            config.setEid(parseConfigValue2StringType(PARAM_EID, paramMap, config.getEid()));
            //集成密钥（KeyData明文）
            config.setKeyStr(parseConfigValue2StringType(YZJ_KEY, paramMap, config.getKeyStr()));
            config.setReadKey(parseConfigValue2StringType(YZJ_READ_KEY, paramMap, config.getReadKey()));
            config.setImServiceKey(parseConfigValue2StringType(YZJ_IM_SERVICE_KEY, paramMap, config.getImServiceKey()));
            //云之家地址
            config.setUrl(parseConfigValue2StringType(PARAM_YZJ_URL, paramMap, ""));
            //同步模式，0代表直通同步，1代表中转同步
            config.setSyncMode(parseConfigValue2IntType(PARAM_SYNC_MODE, paramMap, config.getSyncMode()));
            //配置了中转模式（syncmode=1）则认为未启用云之家
            config.setEnable(config.getSyncMode() == YzjConfig.SYNCMODE_DISABLE_CLOUDHUB ? false : true);
            //是否自动同步
            config.setAutoSync(parseConfigValue2BooleanType(PARAM_IS_AUTO_SYNC, paramMap, config.isAutoSync()));
            //是否自动清除同步任务
            config.setAutoClearSyncTask(parseConfigValue2BooleanType(PARAM_IS_AUTO_CLEAR_SYNC_TASK, paramMap, config.isAutoClearSyncTask()));
            //保留同步任务的数量
            config.setKeepSyncTaskCount(parseConfigValue2IntType(PARAM_KEEP_SYNC_TASK_COUNT, paramMap, config.getKeepSyncTaskCount()));
            //组织禁用次数上限
            config.setOrgDisableLimit(parseConfigValue2IntType(PARAM_ORG_DISABLE_LIMIT, paramMap, config.getOrgDisableLimit()));
            //用户禁用次数上限
            config.setUserDisableLimit(parseConfigValue2IntType(PARAM_USER_DISABLE_LIMIT, paramMap, config.getUserDisableLimit()));
            //不同步组织的操作
            config.getOrgIgnoreOperations().addAll(parseConfigValue2CollectionType(PARAM_YZJ_SYNC_ORG_IGNORE_OP, paramMap));
            //不同步用户的操作
            config.getUserIgnoreOperations().addAll(parseConfigValue2CollectionType(PARAM_YZJ_SYNC_USER_IGNORE_OP, paramMap));
            //不同步用户的属性
            config.getUserIgnoreProperties().addAll(parseConfigValue2CollectionType(PARAM_YZJ_SYNC_USER_IGNORE_PRO, paramMap));
        }
        // Runs on both the loaded and the failed path.
        logger.info("云之家参数[getParameterConfig]：" + config.getSystemParam());
        return config;
    }

    /**
     * 从配置参数中获取字符串参数，若为空则返回默认值
     *
     * @param key          参数key
     * @param paramMap     配置参数map
     * @param defaultValue 为空时的默认值
     * @return 字符串类型参数值
     */
    private static String parseConfigValue2StringType(String key, Map<String, Object> paramMap, String defaultValue) {
        // The blank test runs on the raw object, so a non-blank value of any type is returned
        // through toString.
        Object config = paramMap.get(key);
        if (StringUtils.isBlank(config)) {
            return defaultValue;
        }
        return config.toString();
    }

    /**
     * 从配置参数中获取布尔类型参数，若为空则返回默认值
     *
     * @param key          参数key
     * @param paramMap     配置参数map
     * @param defaultValue 为空时的默认值
     * @return 布尔类型参数值
     */
    private static boolean parseConfigValue2BooleanType(String key, Map<String, Object> paramMap, boolean defaultValue) {
        Object config = paramMap.get(key);
        if (StringUtils.isBlank(config)) {
            return defaultValue;
        }
        // Boolean.parseBoolean accepts only "true", in any letter case. "1", "yes" or "Y" all give
        // false, not the default.
        return Boolean.parseBoolean(config.toString());
    }

    /**
     * 从配置参数中获取整型参数，若为空则返回默认值
     *
     * @param key          参数key
     * @param paramMap     配置参数map
     * @param defaultValue 为空时的默认值
     * @return 整型类型参数值
     */
    private static int parseConfigValue2IntType(String key, Map<String, Object> paramMap, int defaultValue) {
        Object config = paramMap.get(key);
        if (StringUtils.isBlank(config)) {
            return defaultValue;
        }
        // The text is not trimmed, so " 5" or "5.0" makes Integer.parseInt throw
        // NumberFormatException, which reaches the caller.
        return Integer.parseInt(config.toString());
    }

    /**
     * 从配置参数中获取集合类型参数，若为空则返回空
     *
     * @param key      参数key
     * @param paramMap 配置参数map
     * @return 集合类型参数值
     */
    private static List<String> parseConfigValue2CollectionType(String key, Map<String, Object> paramMap) {
        Object config = paramMap.get(key);
        if (StringUtils.isBlank(config)) {
            // Returns a new empty list instead of null, so getParameterConfig can call addAll
            // directly.
            return new ArrayList<>(0);
        }
        String[] values = StringUtils.split(config.toString(), SPLIT_COMMA);
        List<String> result = new ArrayList<>(values.length);
        for (String value : values) {
            // Blank pieces are dropped and the rest are added untrimmed. Example: "a, ,b" yields a
            // and b, while "a, b" yields a and " b".
            if (StringUtils.isBlank(value)) {
                continue;
            }
            result.add(value);
        }
        return result;
    }

    /**
     * Needs a RequestContext for the tenant. A disabled or unloaded config is returned as it is,
     * with no tenant or key added.
     */
    public static YzjConfig getConfig() {
        YzjConfig config = getParameterConfig();
        if (!config.isSuccess() || !config.isEnable()) {
            return config;
        }
        String tenantId = RequestContext.get().getTenantId();
        config.setTenantId(tenantId);
        // Only a blank eid triggers the cache lookup, and that lookup also replaces the key text
        // and the public-cloud flag.
        if (StringUtils.isBlank(config.getEid())) {
            getConfigFromMc(config);// 系统参数未配置eid时，从缓存中获取
        }
        String oringalKey = config.getKeyStr();
        // The key text comes from the parameters or, when eid was blank, from the login cache. If
        // it is blank either way, getConfig fails here.
        if (StringUtils.isBlank(oringalKey)) {
            String msg = ResManager.loadKDString("请在“系统参数”配置云之家的“系统集成密钥”。", "YzjConfigServiceHelper_1", "bos-yunzhijia");
            logger.info(msg);
            config.setMsg(msg);
            config.setSuccess(false);
            return config;
        }
        // 将密钥转码
        byte[] keyByte = Base64.decodeBase64(oringalKey);
        try {
            config.setKey(EncryptUtils.restorePrivateKey(keyByte));
            config.setKeyStr(oringalKey);
            // The restored key is what YzjTokenHelper uses to encrypt the ticket payload.
            config.setSuccess(true);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("密钥转换失败，请检查“系统参数配”置的云之家“系统集成密钥”是否正确。", "YzjConfigServiceHelper_2", "bos-yunzhijia");
            logger.info(msg + e.getMessage());
            config.setMsg(msg);
            config.setSuccess(false);
        }
        logger.info("云之家参数[getConfig]：" + config.getSystemParam());
        return config;
    }

    /**
     * Recomputes publicCloud from the URL before anything else, so it overrides the
     * deployment-mode value even when no cache entry exists. Eid and key text come from the login
     * cache entry of the current account id.
     */
    private static void getConfigFromMc(YzjConfig config) {
        config.setPublicCloud(isPublicCloud(config.getUrl()));
        Map<String, String> mpEidKey = null;
        String cacheKey = CacheKeyUtil.getAcctId();
        String cacheType = CacheLoginData.getType4YzjEKey(cacheKey);
        mpEidKey = CacheLoginData.getCache(cacheType);
        // With no entry, eid and key stay blank, so getConfig then fails on the missing key.
        if (mpEidKey == null) {
            return;
        }
        // A key missing from the cached map sets null, which getConfig treats as blank.
        config.setEid(mpEidKey.get(EID));
        config.setKeyStr(mpEidKey.get(KEY_DATA));
    }

}
