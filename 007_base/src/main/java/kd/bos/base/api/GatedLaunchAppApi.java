/*
 * Web API handler that deletes the gated_launch_user_app rows whose version equals the appGroup
 * parameter. It first requires both appIds and appGroup to be non-empty. Any exception, including
 * the missing-parameter checks, is logged and returned as a failed ApiResult carrying the message,
 * so callers always get a result.
 */
package kd.bos.base.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

public class GatedLaunchAppApi implements IBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(GatedLaunchAppApi.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        try {
            //input params
            String appIds = (String) params.get("appIds");
            // The thrown IllegalArgumentException is caught below, so a missing parameter becomes
            // a fail result rather than an error.
            if (StringUtils.isEmpty(appIds)) {
                throw new IllegalArgumentException("input param appIds is empty.");
            }
            String appGroup = (String) params.get("appGroup");
            if (StringUtils.isEmpty(appGroup)) {
                throw new IllegalArgumentException("input param appGroup is empty.");
            }
            // clean gray app
            DeleteServiceHelper.delete("gated_launch_user_app",
                    new QFilter[]{new QFilter("version", "=", appGroup)});
            return ApiResult.success(null);
        } catch (Exception e) {
            logger.info("clean gray user failed", e);
            return ApiResult.fail(String.format("clean gray user failed, %s",e.getMessage()));
        }
    }
}
