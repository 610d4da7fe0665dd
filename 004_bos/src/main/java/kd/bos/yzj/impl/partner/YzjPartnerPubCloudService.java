/*
 * Calls the cloud partner endpoints through the inherited post and getBatchData helpers. Each
 * public method builds a YzjData carrying one IYzjPartnerService path and returns it, so the
 * caller reads the response and success flag from it. The notify path first reads cached
 * application parameters and checks that the integration and the ecosphere are enabled. It then
 * stores the sync key as the config secret, requests a token, posts that token and judges the
 * reply.
 */
package kd.bos.yzj.impl.partner;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.yzj.config.YzjTokenHelper;
import kd.bos.yzj.impl.YzjService;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

/**
 * 公有云部署的云之家伙伴同步实现
 *
 * @see kd.bos.yzj.interfaces.IYzjPartnerService
 */
public class YzjPartnerPubCloudService extends YzjService implements IYzjPartnerService {

    private static Log logger = LogFactory.getLog(YzjPartnerPubCloudService.class);

    private final static String SYSTEM_TYPE = "bos-yunzhijia";

    public YzjPartnerPubCloudService(YzjConfig config) {
        super(config);
    }

    /**
     * Any failure is logged and swallowed, so callers get an empty map rather than an exception.
     */
    @Override
    public Map<String, Object> edit(Map<String, Object> params) {
        Map<String, Object> mpGetUser = new HashMap<>(0);
        try {
            YzjData yzjData = new YzjData();
            yzjData.setApi(YZJ_PARTNER_EDIT);
            yzjData.setParams(params);
            post(yzjData);
            String sHttpResponse = yzjData.getResponse();
            // Parsing needs both a success flag and a non-blank body; a parse error throws into
            // the catch below, and the map stays empty.
            if (yzjData.isSuccess() && StringUtils.isNotBlank(sHttpResponse)) {
                mpGetUser = (Map<String, Object>) JSONUtils.cast(sHttpResponse, HashMap.class, true);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
        return mpGetUser;
    }

    @Override
    public void operation(Map<String, Object> params) {

    }

    @Override
    public YzjData getAll() {
        YzjData yzjData = new YzjData();
        yzjData.setApi(YZJ_PARTNER_GETALL);
        // getBatchData fills this same object with the batched results. The caller reads them from
        // the returned YzjData rather than from a return value of the helper.
        getBatchData(yzjData);
        return yzjData;
    }

    @Override
    public YzjData getChargeById(String id) {
        YzjData yzjData = new YzjData();
        yzjData.setApi(YZJ_PARTNER_CHARGE);
        getBatchData(yzjData);
        return yzjData;
    }

    @Override
    public YzjData getContactById(String id) {
        YzjData yzjData = new YzjData();
        yzjData.setApi(YZJ_PARTNER_CONTACT);
        getBatchData(yzjData);
        return yzjData;
    }

    @Override
    public YzjData notifySpaceBizPartner() {
        YzjData yzjData = new YzjData();
        yzjData.setApi(YZJ_PARTNER_NOTIFY);
        // The private overload may return early without any request, leaving yzjData without a
        // response when a precondition fails.
        notifySpaceBizPartner(yzjData);
        return yzjData;
    }

    private void notifySpaceBizPartner(YzjData yzjData) {
        // Each guard below returns without posting. The blank-value checks return silently; the
        // other three log a warning.
        if (!config.isEnable()) {
            logger.warn("系统未启用云之家");
            return;
        }
        // The cached parameter lookup is keyed by this app id and view type, org 100000 (the same
        // value as IYzjOrgService.ROOT_ORG_ID) and account book 0.
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");
        appParam.setViewType("15");
        appParam.setOrgId(100000L);
        appParam.setActBookId(0L);
        Map paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        if (paramMap == null) {
            logger.warn("获取云之家系统参数失败");
            return;
        }
        Object isEnableEcosphere = paramMap.get("isenableecosphere");
        if (StringUtils.isBlank(isEnableEcosphere)) {
            return;
        }
        // Only the exact string "false" counts as disabled. Any other non-blank value, such as
        // "true" or "0", lets the flow continue.
        if ("false".equals(isEnableEcosphere.toString())) {
            logger.warn("系统未启用生态圈");
            return;
        }
        Object syncecospherekey = paramMap.get("syncecospherekey");
        if (StringUtils.isBlank(syncecospherekey)) {
            return;
        }

        // The secret is replaced on this service's config object and stays changed after the call
        // returns. The token request made next uses that same config.
        config.setYzjSecret(syncecospherekey.toString());
        String yzjTicket = YzjTokenHelper.getToken(config, "resGroupSecret");
        Map<String, Object> param = new HashMap<>(1);
        param.put("accessToken", yzjTicket);
        yzjData.setParams(param);
        post(yzjData);
        // The body is examined only when post reports success. Otherwise the flag and message post
        // recorded are left as they are.
        if (yzjData.isSuccess()) {
            this.handlerYzjResponse(yzjData);
        }
    }

    private void handlerYzjResponse(YzjData yzjData) {
        String response = yzjData.getResponse();
        // An empty body turns a transport success into a failure with a localized retry message.
        if (StringUtils.isBlank(response)) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("云之家返回信息为空，请稍后重试", "YzjPartnerPubCloudService_0", SYSTEM_TYPE));
            return;
        }

        Map<String, Object> dataMap = null;
        try {
            // A parse failure sets success to false with a localized message and logs the raw
            // response for diagnosis.
            dataMap = (Map<String, Object>) JSONUtils.cast(response, HashMap.class, true);
        } catch (IOException e) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("解析云之家返回的消息失败", "YzjPartnerPubCloudService_1", SYSTEM_TYPE));
            logger.info("解析云之家返回的消息失败：" + response + " 异常：" + e.getMessage());
            return;
        }
        // A null parse result is treated the same as an empty body.
        if (dataMap == null) {
            yzjData.setSuccess(false);
            yzjData.setMsg(ResManager.loadKDString("云之家返回信息为空，请稍后重试", "YzjPartnerPubCloudService_0", SYSTEM_TYPE));
            return;
        }
        Object errorCode = dataMap.get("errorCode");
        // errorCode must be non-blank and equal to integer 0, but a present data field also counts
        // as success. So {"errorCode":5,"data":[]} succeeds, while {"errorCode":5} fails.
        boolean successCode = StringUtils.isNotBlank(errorCode) && ((Integer) errorCode) == 0;
        yzjData.setSuccess(successCode || dataMap.get("data") != null);

    }

}
