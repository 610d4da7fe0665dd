/*
 * Creates a currency from request parameters. validateParm copies number and name into a fresh
 * object and collects messages for missing ones; precision and sign values are then checked and
 * copied, enable, status and createtime are fixed, and the record is inserted only when no message
 * was collected. Any exception becomes a failure result with its message.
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

/**
 * 币别新增接口
 */
public class CurrencySaveApi extends AbstractCurrencyApi {

	private static final Log logger = LogFactory.getLog(CurrencySaveApi.class);

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			ORM orm = ORM.create();
			DynamicObject item = orm.newDynamicObject(ENTITY_NAME);
			// validateParm and the params.get calls below need a non-null map.
			if (null == params) {
				return ApiResult.fail(
						ResManager.loadKDString("参数不能为空", "CurrencySaveApi_0", "bos-bd-formplugin"));
			}
			// Messages are held until after the precision checks, so a bad precision is reported
			// first even when number or name is also missing.
			String msg = validateParm(params, item);

			Object amtprecision = params.get("amtprecision");
			if (null != amtprecision) {
				// For example 2 or "2" pass, while 0 or "2.5" fail and end the call at once.
				if (!isNumber(amtprecision)) {
					return ApiResult.fail(ResManager.loadKDString("amtprecision参数类型不对", "CurrencySaveApi_1",
							"bos-bd-formplugin"));
				} else {
					item.set("amtprecision", amtprecision);
				}
			}
			Object priceprecision = params.get("priceprecision");
			if (null != priceprecision) {
				if (!isNumber(priceprecision)) {
					return ApiResult.fail(ResManager.loadKDString("priceprecision参数类型不对", "CurrencySaveApi_2",
							"bos-bd-formplugin"));
				} else {
					item.set("priceprecision", priceprecision);
				}
			}
			if (null != params.get("sign")) {
				item.set("sign", params.get("sign"));
			}
			// Every new currency starts enabled with status C, whatever the parameters say.
			item.set("enable", "1");
			item.set("status", "C");
			Date date = new Date();
			item.set("createtime", date);
			// msg is blank only when both number and name were supplied; otherwise the
			// concatenated messages are returned and nothing is inserted.
			if (StringUtils.isBlank(msg)) {
				orm.insert(item);
				return ApiResult.success(item);
			} else {
				return ApiResult.fail(msg);
			}
		} catch (Exception e) {
			logger.error("保存币别信息失败...", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("保存币别信息失败: %s",
					"CurrencySaveApi_3", "bos-bd-formplugin"), e.getMessage()));
		}
	}

	/**
	 * Copies number and name into item when present and non-empty, returning the messages for
	 * those missing, or an empty string when both are present.
	 */
	private String validateParm(Map<String, Object> params, DynamicObject item) {
		StringBuilder msg = new StringBuilder();
		// number
		if (null != params.get(NUMBER) && !"".equals(params.get(NUMBER))) {
			item.set(NUMBER, params.get(NUMBER));
		} else {
			msg.append(ResManager.loadKDString("number不能为空！", "CurrencySaveApi_4",
					"bos-bd-formplugin"));
		}
		// name
		if (null != params.get(NAME) && !"".equals(params.get(NAME))) {
			item.set(NAME, params.get(NAME));
		} else {
			msg.append(ResManager.loadKDString("name不能为空！", "CurrencySaveApi_5",
					"bos-bd-formplugin"));
		}

		return msg.toString();
	}

}
