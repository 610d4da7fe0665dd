/*
 * Updates an existing currency. The record is loaded by the id parameter, precision values are
 * checked and copied, validateParm requires an id and copies number and name, then sign and
 * modifytime are set and the record is saved only when validateParm returned no message. Unlike
 * the save API, number and name are optional here. Exceptions become a failure result carrying
 * their message.
 */
package kd.bd.assistant.api;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public class CurrencyUpdateApi extends AbstractCurrencyApi {

	private static final Log logger = LogFactory.getLog(CurrencyUpdateApi.class);

	/**
	 * Hides the inherited NUMBER with the same value, so both resolve to "number".
	 */
	private static final String NUMBER = "number";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			ORM orm = ORM.create();
			// The record to update is loaded by its id; without an id a fresh object only carries the
			// checks below, and validateParm then refuses the update.
			Object id = null == params ? null : params.get(ID);
			DynamicObject item = null == id || "".equals(id) ? orm.newDynamicObject(ENTITY_NAME) : orm.getById(ENTITY_NAME, id);
			// A null map already produced a null id and a new object above, so this check only
			// decides the reply.
			if (null == params) {
				return ApiResult.fail(
						ResManager.loadKDString("参数不能为空", "CurrencyUpdateApi_0", "bos-bd-formplugin"));
			}
			// An id no currency has gives no record.
			if (null == item) {
				return ApiResult.fail(ResManager.loadKDString("id不存在！", "CurrencyUpdateApi_1",
						"bos-bd-formplugin"));
			} else {
				// Precision checks run before validateParm, so with no id a bad precision reports
				// the type error rather than the missing id.
				Object amtprecision = params.get("amtprecision");
				if (null != amtprecision) {
					if (!isNumber(amtprecision)) {
						return ApiResult.fail(ResManager.loadKDString("amtprecision参数类型不对", "CurrencyUpdateApi_2",
								"bos-bd-formplugin"));
					} else {
						item.set("amtprecision", amtprecision);
					}
				}
				Object priceprecision = params.get("priceprecision");
				if (null != priceprecision) {
					if (!isNumber(priceprecision)) {
						return ApiResult.fail(ResManager.loadKDString("priceprecision参数类型不对", "CurrencyUpdateApi_3",
								"bos-bd-formplugin"));
					} else {
						item.set("priceprecision", priceprecision);
					}
				}
			}
			String msg = validateParm(params, item);
			// Sign, number and name are written to item even when the update is then refused, but
			// item is saved only when msg is blank.
			if (null != params.get("sign")) {
				item.set("sign", params.get("sign"));
			}
			Date date = new Date();
			item.set("modifytime", date);
			if (StringUtils.isBlank(msg)) {
				orm.update(item);
				return ApiResult.success(item);
			} else {
				return ApiResult.fail(msg);
			}
		} catch (Exception e) {
			logger.error("修改币别信息失败...", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("修改币别信息失败: %s",
					"CurrencyUpdateApi_4", "bos-bd-formplugin"), e.getMessage()));
		}
	}

	/**
	 * Number and name are written to the record being updated.
	 */
	private String validateParm(Map<String, Object> params, DynamicObject item) {
		ORM orm = ORM.create();
		StringBuilder msg = new StringBuilder();
		// id
		Object id = params.get(ID);
		// An empty-string id is refused just like a null one; this is the only check here that
		// produces a message.
		if (null == id || "".equals(id)) {
			msg.append(
					ResManager.loadKDString("id不能为空！", "CurrencyUpdateApi_5", "bos-bd-formplugin"));
		}
		// number
		if (null != params.get(NUMBER)) {
			item.set(NUMBER, params.get(NUMBER));
		}
		// name
		if (null != params.get(NAME)) {
			item.set(NAME, params.get(NAME));
		}

		return msg.toString();
	}

}
