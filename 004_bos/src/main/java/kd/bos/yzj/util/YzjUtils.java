/*
 * Sends requests to the Yunzhijia HTTP API, normalises their replies, and converts phone numbers
 * between the area-code-dash-number form and the plus-prefixed form. The public post serialises
 * the params to JSON, encrypts them with the config key into a form body of eid, nonce and data,
 * and hands off to the private post. postToken skips encryption and sends the params map as the
 * body. The private post builds the URL and retries up to retryCount times. It then rewrites the
 * reply so a blank data becomes an empty list and writes success, message and response back onto
 * the given YzjData.
 */
package kd.bos.yzj.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.EncryptUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

public class YzjUtils {

    private static Log logger = LogFactory.getLog(YzjUtils.class);

    /**
     * Timeouts in milliseconds: get-all requests use 60 s to connect and 180 s to read, single
     * requests 10 s and 30 s.
     */
    private static final int DEFAULT_CONNECTIONTIMEOUT = 1000 * 60;
    private static final int DEFAULT_READTIMEOUT = 1000 * 60 * 3;
    private static final int DEFAULT_CONNECTIONTIMEOUT_SINGLETON = 1000 * 10;
    private static final int DEFAULT_READTIMEOUT_SINGLETON = 1000 * 30;
    /**
     * 国际手机号码前缀
     */
    public static final String GLOBAL_PHONE_START = "+";
    /**
     * 国际手机号码区号连接符
     */
    public static final String GLOBAL_PHONE_SPLIT = "-";

    /**
     * Reply keys from which nullDataToEmptyList reads the error code and text it may rewrite.
     */
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR = "error";

    /**
     * Returns quietly when yzjData is null. Otherwise every outcome is reported through yzjData's
     * success, msg and response, not by exceptions.
     */
    public static void post(YzjConfig config, YzjData yzjData) {
        if (yzjData == null) {
            return;
        }
        // The params may be a list (part-time jobs, org admins, relations), so they are read as an object.
        Object paramMap = yzjData.getParams();
        // Missing params are sent as an empty JSON object, {}.
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        String api = yzjData.getApi();
        String paramJson = "";
        Map<String, Object> body = null;
        // Any failure in JSON conversion or encryption marks the call failed with a hint about the
        // key and returns before any HTTP request is made.
        try {
            paramJson = JSONUtils.toString(paramMap);
            logger.info(String.format("调用云之家接口[%s]，参数：%s", api, paramJson));
            body = getHttpRequestBody(config, paramJson);
        } catch (Exception e) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("加密发送消息到云之家的参数失败，请检查密钥是否正确。", "YzjUtils_0", "bos-yunzhijia",
                new Object[0]));
            logger.info("加密发送消息到云之家的参数失败：" + api + " 参数：" + yzjData + " 异常：" + e.getMessage());
            return;
        }
        post(config, yzjData, body);
    }

    /**
     * Sends the params map as the form body as it is, with no eid, nonce or encryption, but with
     * the same retry and reply handling as the encrypted path.
     */
    public static void postToken(YzjConfig config, YzjData yzjData) {
        if (yzjData == null) {
            return;
        }
        Map<String, Object> paramMap = yzjData.getParams();
        if (paramMap == null) {
            paramMap = new HashMap<>();
        }
        logger.info(String.format("调用云之家接口[%s]，参数：%s", yzjData.getApi(), paramMap));
        post(config, yzjData, paramMap);
    }

    private static void post(YzjConfig config, YzjData yzjData, Map<String, Object> body) {
        String api = yzjData.getApi();
        Map<String, String> header = getHttpRequestHeader();
        boolean isSuccess = false;
        String response = "";
        // The API path is appended directly to the base URL. For example, base u and api /a with
        // apiUseToken on give u/a?accessToken= followed by the token.
        String url = config.getUrl() + api;
        if (config.isApiUseToken()) {
            url = url + "?accessToken=" + config.getToken();
        }
        // With the default retryCount of 3, at most three posts are made. A retryCount of 0 or
        // less skips the loop, so the call is reported failed with an empty response.
        int tryCount = config.getRetryCount();
        long startTime = System.currentTimeMillis();
        for (int i = 1; i <= tryCount; i++) {
            try {
                if (yzjData.isGetAll()) {
                    response = HttpClientUtils.post(url, header, body, DEFAULT_CONNECTIONTIMEOUT, DEFAULT_READTIMEOUT);
                } else {
                    response = HttpClientUtils.post(url, header, body, DEFAULT_CONNECTIONTIMEOUT_SINGLETON,
                        DEFAULT_READTIMEOUT_SINGLETON);
                }
                logger.info(String.format("调用云之家接口[%s]，原始结果：%s", api, response));
                response = nullDataToEmptyList(response);
                // Only a non-blank reply counts as success and stops the retries, even if that
                // reply carries an error code. A blank reply or an exception moves straight to the
                // next attempt with no pause.
                if (StringUtils.isNotBlank(response)) {
                    isSuccess = true;
                    break;
                }
            } catch (Exception e) {
                logger.info("第" + i + "次尝试发送消息到云之家失败：" + api + " 参数：" + yzjData + " 异常：" + e.getMessage());
            }
        }
        long spendTime = System.currentTimeMillis() - startTime;
        logger.debug(String.format("调用云之家通信接口耗时[%s]：%s(ms)", api, spendTime));
        // The response is stored even on failure. It holds the last reply received, possibly
        // blank, or an empty string if no attempt returned.
        yzjData.setSuccess(isSuccess);
        if (!isSuccess) {
            yzjData.setMsg(
                ResManager.loadKDString("与云之家通信失败，请稍后重试。", "YzjUtils_1", "bos-yunzhijia", new Object[0]));
        }
        logger.debug(String.format("调用云之家接口[%s]，返回结果：%s", api, response));
        yzjData.setResponse(response);
    }

    /**
     * Every request is sent as a URL-encoded form in UTF-8.
     */
    private static Map<String, String> getHttpRequestHeader() {
        Map<String, String> header = new HashMap();
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        return header;
    }

    /**
     * Each body gets a fresh random UUID as nonce and eid to identify the workspace; data is the
     * JSON encrypted with config.getKey() and Base64 encoded.
     */
    private static Map<String, Object> getHttpRequestBody(YzjConfig config, String sJSON) throws Exception {
        Map<String, Object> mpBody = new HashMap();
        mpBody.put("eid", config.getEid());
        mpBody.put("nonce", UUID.randomUUID().toString());

        mpBody.put("data", EncryptUtils.encryptWithEncodeBase64UTF8(sJSON, config.getKey()));
        return mpBody;
    }

    /**
     * A blank reply is logged as an error and returned unchanged. A reply that parses as JSON is
     * always reserialised, so its text can differ from the raw reply even when nothing changes. An
     * IOException while parsing returns the raw text.
     */
    private static String nullDataToEmptyList(String sHttpResponse) {
        if (StringUtils.isBlank(sHttpResponse)) {
            logger.error("云之家响应内容为空。");
            return sHttpResponse;
        }
        try {
            Map<String, Object> resMap = JSONUtils.cast(sHttpResponse, HashMap.class, true);
            if (resMap == null) {
                return sHttpResponse;
            }
            // A missing or blank data field becomes an empty list, so callers can iterate it. Only
            // in that case are codes 103 and 104, found in either errorCode or error, replaced by
            // localized hints pointing at the EID and the integration key.
            if (StringUtils.isBlank(resMap.get("data"))) {
                resMap.put("data", new ArrayList<>());
                String errorCode = String.valueOf(resMap.get(ERROR_CODE));
                String error = String.valueOf(resMap.get(ERROR));
                if (StringUtils.isNotBlank(errorCode) || StringUtils.isNotBlank(error)) {
                    if ("103".equals(errorCode) || "103".equals(error)) {
                        resMap.put(ERROR, ResManager.loadKDString("非法eid，未在mcloud注册，请在苍穹的系统参数填写正确的工作圈EID", "YzjUtils_2",
                            "bos-yunzhijia", new Object[0]));
                    } else if ("104".equals(errorCode) || "104".equals(error)) {
                        resMap.put(ERROR, ResManager.loadKDString(
                            "数据解密出错，请在苍穹的系统参数填写正确的工作圈EID和系统集成密钥", "YzjUtils_3", "bos-yunzhijia", new Object[0]));
                    }
                }
            }
            return JSONUtils.toString(resMap);
        } catch (IOException e) {
            logger.info(e.getMessage());
        }
        return sHttpResponse;
    }

    /**
     * 把苍穹的手机号 区号-号码 转为云之家格式 +区号-号码；不含 - 的号码原样返回。
     *
     * @param phone 苍穹的手机号
     * @return +区号-号码
     */
    public static String formatToYzjPhone(String phone) {
        // Null or blank gives an empty string. For example, 86-1234 becomes +86-1234, while 1234
        // and +86-1234 come back unchanged.
        if (StringUtils.isBlank(phone)) {
            return "";
        }
        // 无 - 即不带区号
        if (phone.indexOf(GLOBAL_PHONE_SPLIT) == -1) {
            return phone;
        }
        // +区号-手机号
        if (phone.startsWith(GLOBAL_PHONE_START)) {
            return phone;
        }
        // 区号-手机号
        return GLOBAL_PHONE_START + phone;
    }

    /**
     * 统一手机号格式为：区号-手机号
     *
     * @param phone 手机号
     * @return 区号-手机号
     */
    public static String formatToCosmicPhone(String phone) {
        // Reverses formatToYzjPhone: null or blank gives an empty string, +86-1234 gives 86-1234,
        // and 86-1234 or 1234 come back unchanged. A leading plus without a dash, as in +1234, is
        // kept.
        if (StringUtils.isBlank(phone)) {
            return "";
        }
        // 无 - 即不带区号
        if (phone.indexOf(GLOBAL_PHONE_SPLIT) == -1) {
            return phone;
        }
        // +区号-手机号
        if (phone.startsWith(GLOBAL_PHONE_START)) {
            // Drops everything up to and including the first plus sign, which here is just the
            // leading character.
            return StringUtils.substringAfter(phone, GLOBAL_PHONE_START);
        }
        // 区号-手机号
        return phone;
    }

}
