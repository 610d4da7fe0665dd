/*
 * Holds the settings of the Yunzhijia link as a plain mutable bean. It covers the on/off switch,
 * deployment and sync mode, the endpoint and workspace identity, keys and token, sync housekeeping
 * limits, and ignore lists for organisation and user sync. Fields start from defaults (public
 * cloud, pull sync, 20 kept tasks, 3 retries) and change only through setters. No method checks
 * fields or ties them together, so callers must keep related fields consistent. The service
 * factory picks implementations from isPublicCloud, and the HTTP helper reads url, eid, key,
 * retryCount, apiUseToken and token for each request.
 */
package kd.bos.yzj.model;

import java.security.Key;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 云之家超链配置信息
 */
public class YzjConfig {

    /**
     * 公有云环境
     */
    public static final int DEPLOYMENT_MODE_PUBLIC = 1;
    /**
     * 私有云环境
     */
    public static final int DEPLOYMENT_MODE_PRIVATE = 2;

    /**
     * 不同步
     */
    public static final int SYNCMODE_DISABLE_CLOUDHUB = 1;
    /**
     * 从云之家拉数据
     */
    public static final int SYNCMODE_FROM_CLOUDHUB = 2;
    /**
     * 推数据到云之家
     */
    public static final int SYNCMODE_TO_CLOUDHUB = 3;

    /**
     * 启用云之家超链
     */
    private boolean enable;
    /**
     * 部署环境：公有云或者私有云
     */
    private int deploymentMode = DEPLOYMENT_MODE_PUBLIC;
    /**
     * 同步模式
     */
    private int syncMode = SYNCMODE_FROM_CLOUDHUB;
    /**
     * 是否公有云
     */
    private boolean publicCloud = true;
    /**
     * 云之家接口地址
     */
    private String url = "";
    /**
     * Has no default, so it stays null until set, and getSystemParam then prints it as the text
     * null.
     */
    private String tenantId;
    /**
     * 工作圈EID
     */
    private String eid = "";
    /**
     * YzjUtils uses this key to encrypt the JSON payload into the data form field. It is null by
     * default, and no code here derives it from keyStr, so it has to be set on its own.
     */
    private Key key = null;
    /**
     * 集成密钥
     */
    private String keyStr = null;
    /**
     * readKey and imServiceKey have no default and only plain accessors. Neither is read by the
     * request helper or included in getSystemParam.
     */
    private String readKey;
    private String imServiceKey;

    /**
     * 自动同步
     */
    private boolean autoSync;
    /**
     * 自动清理
     */
    private boolean autoClearSyncTask;
    /**
     * 最大保留同步记录数
     */
    private int keepSyncTaskCount = 20;
    /**
     * 重试次数
     */
    private int retryCount = 3;
    /**
     * Defaults of 20 and 100. Both are echoed by getSystemParam, and no code here enforces a range
     * on them.
     */
    private int orgDisableLimit = 20;
    private int userDisableLimit = 100;

    /**
     * False by default; when true, YzjUtils appends ?accessToken= followed by token to every
     * request URL.
     */
    private boolean apiUseToken;
    /**
     * 访问令牌
     */
    private String token;
    /**
     * 云之家secret
     */
    private String yzjSecret;

    /**
     * 忽略同步的组织操作
     */
    private List<String> orgIgnoreOperations = new ArrayList<>();
    /**
     * 忽略同步的用户操作
     */
    private List<String> userIgnoreOperations = new ArrayList<>();
    /**
     * 忽略同步的用户属性
     */
    private List<String> userIgnoreProperties = new ArrayList<>();

    /**
     * A result flag and message carried with the config, false and empty by default; only the
     * setters change them.
     */
    private boolean success;
    private String msg = "";

    /**
     * Defaults to 0, has only plain accessors and is not part of getSystemParam.
     */
    private int startModel;

    public int getStartModel() {
        return startModel;
    }

    public void setStartModel(int startModel) {
        this.startModel = startModel;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(int deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public boolean isPublicCloud() {
        return publicCloud;
    }

    /**
     * Stored apart from deploymentMode, so setting either one leaves the other unchanged. The
     * service factory branches on this flag alone.
     */
    public void setPublicCloud(boolean publicCloud) {
        this.publicCloud = publicCloud;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public Key getKey() {
        return key;
    }

    public void setKey(Key key) {
        this.key = key;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public String getReadKey() {
        return readKey;
    }

    public String getImServiceKey() {
        return imServiceKey;
    }

    public void setImServiceKey(String imServiceKey) {
        this.imServiceKey = imServiceKey;
    }

    public void setReadKey(String readKey) {
        this.readKey = readKey;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isAutoClearSyncTask() {
        return autoClearSyncTask;
    }

    public void setAutoClearSyncTask(boolean autoClearSyncTask) {
        this.autoClearSyncTask = autoClearSyncTask;
    }

    public int getKeepSyncTaskCount() {
        return keepSyncTaskCount;
    }

    public void setKeepSyncTaskCount(int keepSyncTaskCount) {
        this.keepSyncTaskCount = keepSyncTaskCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getOrgDisableLimit() {
        return orgDisableLimit;
    }

    public void setOrgDisableLimit(int orgDisableLimit) {
        this.orgDisableLimit = orgDisableLimit;
    }

    public int getUserDisableLimit() {
        return userDisableLimit;
    }

    public void setUserDisableLimit(int userDisableLimit) {
        this.userDisableLimit = userDisableLimit;
    }

    public boolean isApiUseToken() {
        return apiUseToken;
    }

    public void setApiUseToken(boolean apiUseToken) {
        this.apiUseToken = apiUseToken;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getYzjSecret() {
        return yzjSecret;
    }

    public void setYzjSecret(String yzjSecret) {
        this.yzjSecret = yzjSecret;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds entries changes this config. The
     * setter likewise stores the given reference, which may be null.
     */
    public List<String> getOrgIgnoreOperations() {
        return orgIgnoreOperations;
    }

    public void setOrgIgnoreOperations(List<String> orgIgnoreOperations) {
        this.orgIgnoreOperations = orgIgnoreOperations;
    }

    public List<String> getUserIgnoreOperations() {
        return userIgnoreOperations;
    }

    public void setUserIgnoreOperations(List<String> userIgnoreOperations) {
        this.userIgnoreOperations = userIgnoreOperations;
    }

    public List<String> getUserIgnoreProperties() {
        return userIgnoreProperties;
    }

    public void setUserIgnoreProperties(List<String> userIgnoreProperties) {
        this.userIgnoreProperties = userIgnoreProperties;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    /**
     * Concatenates eleven fields, each as [name]value with no separator; for example, enable true
     * and syncMode 2 start the text as [isEnable]true[syncMode]2. deploymentMode, both keys,
     * token, secret, retryCount and the ignore lists are left out.
     */
    public String getSystemParam() {
        String format = "[%s]%s";
        StringBuilder sb = new StringBuilder();
        sb.append(String.format(format, "isEnable", this.enable));
        sb.append(String.format(format, "syncMode", this.syncMode));
        sb.append(String.format(format, "isPublicCloud", this.publicCloud));
        sb.append(String.format(format, "url", this.url));
        sb.append(String.format(format, "tenantId", this.tenantId));
        sb.append(String.format(format, "eid", this.eid));
        sb.append(String.format(format, "isAutoSync", this.autoSync));
        sb.append(String.format(format, "isAutoClearSyncTask", this.autoClearSyncTask));
        sb.append(String.format(format, "keepSyncTaskCount", this.keepSyncTaskCount));
        sb.append(String.format(format, "orgDisableLimit", this.orgDisableLimit));
        sb.append(String.format(format, "userDisableLimit", this.userDisableLimit));
        return sb.toString();
    }

}
