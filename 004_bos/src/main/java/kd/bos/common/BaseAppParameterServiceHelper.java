/*
 * Loads the parameter map of one fixed application from the system parameter service, for a fixed
 * org id and account book 0, and adds a single-key lookup on top of it. Each call goes back to
 * SystemParamServiceHelper.
 */
package kd.bos.common;

import java.util.Map;

import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 描述:获取基础服务的参数配置和参数值
 */
public class BaseAppParameterServiceHelper {

    private static final Log logger = LogFactory.getLog(BaseAppParameterServiceHelper.class);

    private static final long ROOT_ORG_ID = 100000L;

    public static Map<String, Object> getParameterFromCache() {
        AppParam appParam = new AppParam();
        appParam.setAppId("83bfebc8000037ac");// 基础服务
        appParam.setViewType("15");// 标识
        appParam.setOrgId(ROOT_ORG_ID);
        appParam.setActBookId(0L);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);//系统服务helper
        // 参数中含有密钥，只记录参数名
        logger.info("获取基础服务的参数配置：" + (paramMap == null ? null : paramMap.keySet()));
        return paramMap;
    }

    public static Object getParameterFromCache(String key) {
        Map<String, Object> paramMap = getParameterFromCache();
        // A null map gives null for every key, which callers cannot tell apart from a missing key.
        return paramMap == null ? null : paramMap.get(key);
    }
}
