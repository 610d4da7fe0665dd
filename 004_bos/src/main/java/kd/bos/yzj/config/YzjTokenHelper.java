/*
 * Obtains tokens for four scopes from the remote service. The three non-ticket scopes POST the
 * secret, a timestamp and the scope. The ticket scope sends a GET whose data is encrypted with the
 * config's private key. getTokenWithAppId dispatches on scope and records the outcome in the given
 * YzjConfig: the token on success, or success false plus a message on failure. The returned token
 * is never null; failure gives the empty string. The overloads without a config build one with
 * YzjConfigServiceHelper.getConfig.
 */
package kd.bos.yzj.config;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.EncryptUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.util.YzjUtils;

/**
 * 描述:获取云之家的Token
 * <p>
 * 示例：
 * String token = YzjTokenHelper.getToken(YzjTokenHelper.SCOPE_APP, appId)
 * String token2 = YzjTokenHelper.getToken(YzjTokenHelper.SCOPE_RES_GROUP_SECRET, "")
 */
public class YzjTokenHelper {

    /**
     * These are the four scope values getTokenWithAppId dispatches on. Any other string yields an
     * empty token and the generic failure message.
     */
    public static final String SCOPE_APP = "app";

    public static final String SCOPE_TEAM = "team";

    public static final String SCOPE_RES_GROUP_SECRET = "resGroupSecret";

    public static final String SCOPE_TICKET = "ticket";

    /**
     * Appended directly to the configured URL. It ends in '?', so the query string follows with no
     * separator.
     */
    private static final String API_YZJ_SHARE_GETTICET = "/imsdk/getTicket.do?";

    /**
     * The endpoint that all three non-ticket scopes post to through YzjUtils.postToken.
     */
    private static final String API_GET_ACCESSTOKEN = "/gateway/oauth2/token/getAccessToken";

    private static final String KEY_APPID = "appId";

    private static final String KEY_EID = "eid";

    private static final String KEY_SECRET = "secret";

    private static final String KEY_TIMESTAMP = "timestamp";

    private static final String KEY_SCOPE = "scope";

    /**
     * 操作返回值(token)key
     */
    private static final String KEY_ACCESSTOKEN = "accessToken";

    private static final String KEY_DATA = "data";

    private static final String SYSTEM_TYPE = "bos-yunzhijia";

    private static Log logger = LogFactory.getLog(YzjTokenHelper.class);

    /**
     * 根据授权级别获取Token
     */
    public static String getToken(String scope) {
        // Uses an empty appId, which the group and ticket scopes ignore anyway.
        return getToken(scope, "");
    }

    /**
     * 根据授权级别获取Token
     */
    public static String getToken(YzjConfig yzjConfig, String scope) {
        // Takes a config the caller built. For the ticket scope, that config must already hold the
        // private key that getConfig restores.
        return getTokenWithAppId(yzjConfig, scope, "");
    }

    /**
     * 根据授权级别和appid获取Token
     */
    public static String getToken(String scope, String appId) {
        // Builds a fresh config on every call, which reloads the parameters and, when they are
        // usable, restores the key each time.
        return getTokenWithAppId(YzjConfigServiceHelper.getConfig(), scope, appId);
    }

    public static String getTokenWithAppId(YzjConfig yzjConfig, String scope, String appId) {
        String token = "";
        // A null config returns the empty token with only a log entry, since there is no object to
        // carry a message.
        if (yzjConfig == null) {
            logger.error("云之家配置信息不能为空");
            return token;
        }
        if (StringUtils.isBlank(scope)) {
            yzjConfig.setSuccess(false);
            String msg = ResManager.loadKDString("授权级别scope不能为空", "YzjTokenHelper_0", SYSTEM_TYPE);
            yzjConfig.setMsg(msg);
            logger.info(msg);
            return token;
        }
        switch (scope) {
            case SCOPE_APP:
                token = getAppToken(yzjConfig, appId);
                break;
            case SCOPE_TEAM:
                token = getTeamToken(yzjConfig, appId);
                break;
            case SCOPE_RES_GROUP_SECRET:
                token = getGroupToken(yzjConfig);
                break;
            case SCOPE_TICKET:
                token = getTicketToken(yzjConfig);
                break;
            default:
                break;
        }

        if (StringUtils.isBlank(token)) {
            // A ticket answer without data gives null here, and failures return "".
            token = "";
            // The generic message is written only when no earlier step marked a failure, so a
            // specific message, such as the secret or parse error, is kept.
            if (yzjConfig.isSuccess()) {
                yzjConfig.setSuccess(false);
                String msg = ResManager.loadKDString("获取云之家token失败，请确认云之家的系统参数是否正确。", "YzjTokenHelper_1", SYSTEM_TYPE);
                yzjConfig.setMsg(msg);
                logger.info(msg);
            }
        } else {
            // Only a non-blank token is stored on the config.
            yzjConfig.setToken(token);
        }

        return token;
    }

    /**
     * 获取应用级别的Token
     */
    private static String getAppToken(YzjConfig yzjConfig, String appId) {
        // App scope sends appId, secret, a millisecond timestamp and the scope, but no eid.
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_APPID, appId);
        params.put(KEY_SECRET, yzjConfig.getYzjSecret());
        params.put(KEY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
        // Each token request sends its own scope together with the appId and eid it needs.
        params.put(KEY_SCOPE, SCOPE_APP);
        return post(yzjConfig, params);
    }

    /**
     * 获取团队级别的Token
     */
    private static String getTeamToken(YzjConfig yzjConfig, String appId) {
        // Team scope differs from app scope only by adding the eid.
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_APPID, appId);
        params.put(KEY_EID, yzjConfig.getEid());
        params.put(KEY_SECRET, yzjConfig.getYzjSecret());
        params.put(KEY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
        params.put(KEY_SCOPE, SCOPE_TEAM);
        return post(yzjConfig, params);
    }

    /**
     * 获取资源组级别的Token
     */
    private static String getGroupToken(YzjConfig yzjConfig) {
        // Resource-group scope sends eid but no appId, so the caller's appId never reaches this
        // request.
        Map<String, Object> params = new HashMap<>();
        params.put(KEY_EID, yzjConfig.getEid());
        params.put(KEY_SECRET, yzjConfig.getYzjSecret());
        params.put(KEY_TIMESTAMP, Calendar.getInstance().getTimeInMillis());
        params.put(KEY_SCOPE, SCOPE_RES_GROUP_SECRET);
        return post(yzjConfig, params);
    }

    /**
     * Post数据
     */
    private static String post(YzjConfig yzjConfig, Map<String, Object> params) {
        // Checked before any network call, so a blank secret fails all three POST scopes in the
        // same way.
        if (StringUtils.isBlank(yzjConfig.getYzjSecret())) {
            yzjConfig.setSuccess(false);
            String msg = ResManager.loadKDString("授权秘钥不能为空", "YzjTokenHelper_2", SYSTEM_TYPE);
            yzjConfig.setMsg(msg);
            logger.info(msg);
            return "";
        }
        YzjData yzjData = new YzjData();
        yzjData.setParams(params);
        yzjData.setApi(API_GET_ACCESSTOKEN);
        // postToken fills in yzjData's success flag and response. When it reports failure, post
        // returns empty without a message, and getTokenWithAppId writes the generic one if success
        // is still true.
        YzjUtils.postToken(yzjConfig, yzjData);
        if (!yzjData.isSuccess()) {
            return "";
        }
        String token = "";
        try {
            // The expected reply has a success field, an error text when success is false, and
            // data.accessToken when it is true. A missing success or error field throws and is
            // caught below as a parse failure.
            Map<String, Object> resMap = (Map) JSONUtils.cast(yzjData.getResponse(), HashMap.class);
            if (!Boolean.parseBoolean(resMap.get("success").toString())) {
                String msg = resMap.get("error").toString();
                logger.info(msg);
                yzjConfig.setMsg(getMessage(msg));
                yzjConfig.setSuccess(false);
                return "";
            }
            Map dataMap = (Map) resMap.get(KEY_DATA);
            // A successful reply with no data or a blank accessToken returns empty without
            // changing success, so the caller's generic message applies.
            if (dataMap != null && StringUtils.isNotBlank(dataMap.get(KEY_ACCESSTOKEN))) {
                token = (String) dataMap.get(KEY_ACCESSTOKEN);
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("解析云之家token失败", "YzjTokenHelper_3", SYSTEM_TYPE);
            logger.info(msg + e.getMessage());
            yzjConfig.setMsg(getMessage(msg));
            yzjConfig.setSuccess(false);
            return "";
        }

        return token;
    }

    /**
     * 获取ticket级别的Token
     */
    private static String getTicketToken(YzjConfig yzjConfig) {
        // If encryption fails, getYzjTicketKey has already set its own message, and no request is
        // sent.
        String sKey = getYzjTicketKey(yzjConfig);
        String token = "";
        if (StringUtils.isBlank(sKey)) {
            return token;
        }
        String eid = yzjConfig.getEid();
        String yzjHost = yzjConfig.getUrl();
        // The Base64 data is URL encoded, so its '+', '/' and '=' characters reach the server as sent.
        String sgetticket = yzjHost + API_YZJ_SHARE_GETTICET + "eid=" + eid + "&data=" + URLEncoder.encode(sKey, StandardCharsets.UTF_8);
        String ticket = "";
        try {
            ticket = HttpClientUtils.get(sgetticket);
            // An empty body counts as failure. The full message is used without getMessage because
            // it already contains that advice.
            if (StringUtils.isBlank(ticket)) {
                yzjConfig.setMsg(ResManager.loadKDString("获取云之家token失败，请确认云之家的系统参数是否正确。", "YzjTokenHelper_1", SYSTEM_TYPE));
                yzjConfig.setSuccess(false);
                return token;
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("获取云之家token失败", "YzjTokenHelper_4", SYSTEM_TYPE);
            logger.info(msg + e.getMessage());
            yzjConfig.setMsg(getMessage(msg));
            yzjConfig.setSuccess(false);
            return "";
        }
        // Only IOException is caught here. The token is the reply's top-level data field.
        try {
            Map<String, String> mpTicket = (Map) JSONUtils.cast(ticket, HashMap.class);
            token = mpTicket.get(KEY_DATA);
        } catch (IOException e) {
            String msg = ResManager.loadKDString("解析云之家token失败", "YzjTokenHelper_3", SYSTEM_TYPE);
            logger.info(msg + e.getMessage());
            yzjConfig.setMsg(getMessage(msg));
            yzjConfig.setSuccess(false);
            return "";
        }
        return token;
    }

    private static String getYzjTicketKey(YzjConfig yzjConfig) {
        // Needs a RequestContext, because the current user's open id is the value placed in the
        // payload.
        RequestContext requestContext = RequestContext.get();
        Map<String, Object> params = new HashMap<>();
        params.put("privatevalue", requestContext.getUserOpenId());
        params.put("flag", "0");
        params.put("bizNo", "NEXTCLOUDERP");
        String sKey = "";
        Key privateKey = yzjConfig.getKey();
        try {
            // The params map is serialized to JSON, encrypted with the config's private key and
            // returned as Base64 text.
            sKey = EncryptUtils.encryptWithEncodeBase64UTF8(JSONUtils.toString(params), privateKey);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("加密云之家参数失败", "YzjTokenHelper_5", SYSTEM_TYPE);
            logger.info(msg + e.getMessage());
            yzjConfig.setMsg(getMessage(msg));
            yzjConfig.setSuccess(false);
            return "";
        }
        return sKey;
    }

    private static String getMessage(String msg) {
        // Appends the standard advice to check the parameters. Example: a service error text E
        // becomes E followed by that advice.
        return msg + ResManager.loadKDString("，请确认云之家的系统参数是否正确。", "YzjTokenHelper_6", SYSTEM_TYPE);
    }
}
