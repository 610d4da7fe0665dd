/*
 * Backs a modal form where the user enters an account, a password and an image captcha to fetch
 * integration secrets from the yzjurl given by the opener. The captcha code is kept in a
 * distributed cache for 60 seconds, keyed by user id plus account id. A new captcha is drawn on
 * creation, on an image click, on every submission that passes the local checks, and when the
 * cached code has expired. Logins rejected with code 3001 are counted per account number, and ten
 * of them block further attempts. On success the secrets are mapped by alias and returned to the
 * parent, and the form closes.
 */
package kd.bos.base.param.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Base64;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.param.utils.CaptchaGeneratorUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.ClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.BeanUtils;
import kd.bos.login.utils.DESUtilsEncrypter;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

public class YzjParameterFormPlugin extends AbstractFormPlugin {
    private static final String CAPTCHA = "captcha";
    private static final String YZJ_PARAM = "yzj_param";
    private static final String YZJ_PASSWORD = "yzj_password";
    private static final String YZJ_ACCOUNT_NUMBER = "yzj_account_number";
    private static final String EID = "eid";
    private static final String APP_SECRET = "appSecret";
    private static final String ALIAS = "alias";
    private static final String ERROR_CODE = "errorCode";
    private static final Log logger = LogFactory.getLog(YzjParameterFormPlugin.class);
    private static final String GET_YZJPARAM_BTN = "get_yzjparam_btn";
    /**
     * One cache region holds both the captcha codes and the failure counters. Entries leave it by
     * expiry, or by explicit removal after a successful fetch.
     */
    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("yzj_data");
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button yzjParamBtn = (Button) getControl(GET_YZJPARAM_BTN);
        yzjParamBtn.addClickListener(this);
        // Clicking the captcha image also reaches click, which draws a new captcha.
        Image image = (Image) this.getControl("imageap");
        image.addClickListener(this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        generatorCaptcha();
    }

    public void click(EventObject evt) {
        if (!(evt instanceof ClickEvent)) {
            return;
        }

        Control c = (Control) evt.getSource();
        String clickKey = c.getKey();
        if (GET_YZJPARAM_BTN.equals(clickKey)) {
            // Url, eid and app id come from the opener's custom params, not from this form's
            // model.
            Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
            Object url = params.get("yzjurl");
            Object accountNo = getModel().getValue(YZJ_ACCOUNT_NUMBER);
            Object password = getModel().getValue(YZJ_PASSWORD);
            Object verifyCode = getModel().getValue("verifycode");
            // The key is the user id concatenated with the account id. The value is null once the
            // 60-second entry expires.
            String verifyCodeCache = (String) cache.get(CAPTCHA, RequestContext.get().getCurrUserId()+RequestContext.get().getAccountId());
            if (ObjectUtils.isEmpty(accountNo)){
                getView().showErrorNotification(ResManager.loadKDString("账号不能为空。",
                        "BaseParameterFormPlugin_8",
                        "bos-base-formplugin",
                        new Object[0]));
                return ;
            }
            if (ObjectUtils.isEmpty(password)){
                getView().showErrorNotification(ResManager.loadKDString("密码不能为空。",
                        "BaseParameterFormPlugin_9",
                        "bos-base-formplugin",
                        new Object[0]));
                return ;
            }
            if (ObjectUtils.isEmpty(verifyCode)){
                getView().showErrorNotification(ResManager.loadKDString("验证码不能为空。",
                        "BaseParameterFormPlugin_11",
                        "bos-base-formplugin",
                        new Object[0]));
                return ;
            }
            // The comparison ignores case. If the code has expired, a new image is drawn; if the
            // code is wrong, the current one stays valid.
            if (StringUtils.isEmpty(verifyCodeCache) || !verifyCodeCache.equalsIgnoreCase(verifyCode.toString())){
                getView().showErrorNotification(ResManager.loadKDString("验证码错误，请重新输入。",
                        "BaseParameterFormPlugin_12",
                        "bos-base-formplugin",
                        new Object[0]));
                if (StringUtils.isEmpty(verifyCodeCache)){
                    generatorCaptcha();
                }
                return ;
            }
            // Failure count per account number and account id. For example, a value of "10"
            // rejects the attempt before any request is sent.
            String times = (String) cache.get(YZJ_PARAM, accountNo.toString()+RequestContext.get().getAccountId());
            if (StringUtils.isNotEmpty(times) && Integer.parseInt(times) >=10){
                getView().showErrorNotification(ResManager.loadKDString("用户名或密码连续输错10次，请10分钟后再尝试。",
                        "BaseParameterFormPlugin_13",
                        "bos-base-formplugin",
                        new Object[0]));
                return ;
            }
            Map<String, String> header = new HashMap(8);
            Map<String, Object> body = new HashMap(8);
            header.put("Content-Type", "application/x-www-form-urlencoded");
            body.put(EID, params.get(EID));
            body.put("appId",params.get("syzjappid"));
            // The opener's eid must be non-null here, because its string also forms the key that
            // encrypts the credentials.
            body.put("exchangeBody",getExchangeBody(accountNo.toString(),password.toString(),params.get(EID).toString()));
            // The captcha is replaced before the request, so each code allows only one submission,
            // whatever the outcome.
            generatorCaptcha();
            try {
                StringBuilder stringBuilder = new StringBuilder(url.toString());
                stringBuilder.append("/api/support/oksystem");
                String data = HttpClientUtils.post(stringBuilder.toString(), header, body);
                Map<String, Object> values = new HashMap(8);
                JSONObject result = JSONObject.parseObject(data);
                // If the result is null or has no errorCode, values stays empty but is still
                // returned and the form closes. The parent ignores an empty map.
                if (null != result && null != result.get(ERROR_CODE)) {
                    // Any code other than 100 is an error. Only 3001 counts as a failed login;
                    // other codes just show the returned error text.
                    if (!"100".equals(result.get(ERROR_CODE).toString())) {
                        //返回密钥错误信息
                        if ("10000601".equals(result.get(ERROR_CODE).toString())) {
                            getView().showErrorNotification("网关系统级APPID未授权");
                            return;
                        }
                        if ("3001".equals(result.get(ERROR_CODE).toString())){
                            // Increments the counter, for example "3" becomes "4", and restarts
                            // its 600-second lifetime.
                            times = StringUtils.isNotEmpty(times) ? String.valueOf(Integer.parseInt(times)+1):"1";
                            cache.put(YZJ_PARAM, accountNo.toString()+RequestContext.get().getAccountId(),times,600);
                        }
                        getView().showErrorNotification(String.valueOf(result.get("error")));
                        return;
                    }
                    result = result.getJSONObject("data");
                    JSONArray array = result.getJSONArray("resGroupSecrets");
                    JSONObject obj = new JSONObject();
                    // Each secret that has an alias is stored under that alias. The parent looks
                    // up specific bracketed aliases in this map.
                    for (int i = 0; i < array.size(); i++) {
                        obj = array.getJSONObject(i);
                        if (obj.get(ALIAS) != null) {
                            values.put(obj.get(ALIAS).toString(), obj.get("secret"));
                        }
                    }
                    obj = result.getJSONObject("sysAppSecret");
                    if (obj != null) {
                        values.put(APP_SECRET, obj.get(APP_SECRET));
                    }
                    // A successful fetch clears the failure counter for this account number.
                    cache.remove(YZJ_PARAM, accountNo.toString()+RequestContext.get().getAccountId());
                }
                getView().returnDataToParent(values);
                getView().close();
            } catch (Exception exception) {
                logger.error(exception);
                getView().showErrorNotification("访问云之家失败");
            }

        }else if("imageap".equals(clickKey)){
            generatorCaptcha();
        }
    }
    /**
     * Serializes the account and password as JSON, encrypts the bytes (platform default charset)
     * with a key built from eid, "$" and a fixed suffix, and Base64-encodes the result. If
     * encryption throws, the error is logged at info level and null is returned.
     */
    public String getExchangeBody(String accountNo,String password,String eid){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accountNo",accountNo);
        jsonObject.put("password",password);
        Base64.Encoder encoder = Base64.getEncoder();
        String exchangeBody = null;
        try {
            DESUtilsEncrypter des = (DESUtilsEncrypter) BeanUtils.getBean("kd.bos.login.utils.DESUtilsEncrypterImpl");
            exchangeBody = new String(encoder.encode(des
                    .encrypt(jsonObject.toJSONString().getBytes(), eid.concat("$").concat("YOUR_KEY_SUFFIX"))));
        } catch (Exception e) {
            logger.info(e.toString());
        }
        return exchangeBody;
    }

    private void showFieldTips(String field, String tips,boolean isHidden){
        FieldTip fieldTip = new FieldTip();
        fieldTip.setFieldKey(field);
        LocaleString ls = new LocaleString(tips);
        fieldTip.setTip(ls.getLocaleValue());
        fieldTip.setSuccess(isHidden);
        this.getView().showFieldTip(fieldTip);
    }

    /**
     * Shows the generated image content and caches its code for 60 seconds. An empty result or an
     * IOException leaves the previous image and cache entry in place.
     */
    private void generatorCaptcha() {
        try {
            Map<String, Object> map = CaptchaGeneratorUtils.generatorCaptcha();
            if(!ObjectUtils.isEmpty(map)){
            Image image = (Image) this.getControl("imageap");
            image.setUrl(map.get("content").toString());
            cache.put(CAPTCHA, RequestContext.get().getCurrUserId()+RequestContext.get().getAccountId(), map.get("verifycode").toString(), 60);
            }
        } catch (IOException e) {
            logger.error("验证码生成失败。");
        }
    }
}
