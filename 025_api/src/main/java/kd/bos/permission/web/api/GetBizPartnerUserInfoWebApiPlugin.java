/*
 * Answers a bill web API call by passing the request parameter map unchanged to
 * UserServiceHelper.getBizPartnerUserInfo and wrapping the returned map in a success result.
 */
package kd.bos.permission.web.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 查询协作人员信息
 */
public class GetBizPartnerUserInfoWebApiPlugin implements IBillWebApiPlugin {

	private static Log logger = LogFactory.getLog(GetBizPartnerUserInfoWebApiPlugin.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> paramMap) {
		try {
			Map<String, Object> userInfo = UserServiceHelper.getBizPartnerUserInfo(paramMap);
			return ApiResult.success(userInfo);
		} catch (Exception exp) {
			logger.error(exp);
			return ApiResult.ex(exp);
		}

	}
	
}
