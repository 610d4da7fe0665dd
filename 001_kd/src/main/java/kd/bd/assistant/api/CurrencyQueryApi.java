/*
 * Loads currency records, optionally narrowed by number and id, and returns them in an ApiResult,
 * selecting only the id and number fields.
 */
package kd.bd.assistant.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 币别查询接口
 */
public class CurrencyQueryApi extends AbstractCurrencyApi {
	private static final Log logger = LogFactory.getLog(CurrencyQueryApi.class);

	/**
	 * 1 如果参数为空，返回所有的币别  
	 * 2 如果参数number，则根据number来查询
	 * 3 如果参数id，则根据id来查询 
	 */
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			List<QFilter> list = new ArrayList<QFilter>();
			// A null or empty-string value adds no filter, so both {} and {"number":""} end in an
			// unfiltered load of all currencies.
			if (null != params && null != params.get(NUMBER) && !"".equals(params.get(NUMBER))) {
				list.add(new QFilter(NUMBER, "=", params.get(NUMBER)));
			}
			if (null != params && null != params.get(ID) && !"".equals(params.get(ID))) {
				list.add(new QFilter(ID, "=", params.get(ID)));
			}
			// With no filters null is passed rather than an empty array; when both number and id
			// are given, both filters are passed together.
			DynamicObject[] currenies = BusinessDataServiceHelper.load(ENTITY_NAME, "id,number",
					list.size() > 0 ? list.toArray(new QFilter[0]) : null);
			return ApiResult.success(currenies);
		} catch (Exception e) {
			// Any load error is logged and returned as a failure whose text includes the exception
			// message.
			logger.error("查询币别信息失败...", e);
			return ApiResult.fail(String.format(ResManager.loadKDString("查询币别信息失败: %s", "CurrencyQueryApi_0",
					"bos-bd-formplugin"), e.getMessage()));
		}

	}

}
