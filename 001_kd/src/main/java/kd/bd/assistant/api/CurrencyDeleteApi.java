/*
 * Deletes one currency record by its id parameter and reports the outcome as an ApiResult, turning
 * any exception into a failure carrying its message.
 */
package kd.bd.assistant.api;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class CurrencyDeleteApi extends AbstractCurrencyApi {
	private static final Log logger = LogFactory.getLog(CurrencyDeleteApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			ORM orm = ORM.create();
			// A missing map or id fails before anything is deleted; the id value is handed to the
			// delete as received.
			if (null != params && null != params.get(ID)) {
				orm.delete(ENTITY_NAME, params.get(ID));
				return ApiResult.success(ResManager.loadKDString("币别删除成功", "CurrencyDeleteApi_1",
						"bos-bd-formplugin"));
			} else {
				return ApiResult.fail(ResManager.loadKDString("id不能为空", "CurrencyDeleteApi_0", "bos-bd-formplugin"));
			}
		} catch (Exception e) {
			logger.error("删除币别信息失败...", e);
			return ApiResult
					.fail(String.format(ResManager.loadKDString("删除币别信息失败: %s", "CurrencyDeleteApi_2",
							"bos-bd-formplugin"), e.getMessage()));
		}
	}

}
