/*
 * Answers a bill web API call by passing the request parameter map unchanged to
 * UserServiceHelper.updateBizPartnerUserInfo and returning its string map as a success result.
 */
package kd.bos.permission.web.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 更新协作人员信息
 */
public class UpdateBizPartnerUserInfoWebApiPlugin implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(UpdateBizPartnerUserInfoWebApiPlugin.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> paramMap) {
		try {
			Map<String, String> userInfo = UserServiceHelper.updateBizPartnerUserInfo(paramMap);
			return ApiResult.success(userInfo);
		} catch (Exception exp) {
			// Any exception is logged and turned into an error result, so the caller receives an
			// ApiResult instead of an exception.
			logger.error(exp);
			return ApiResult.ex(exp);
		}

	}
	
}
