/*
 * Reads the platform version for product number cosmic_bos from t_bas_industry_version on the meta
 * route. It returns the product name and version as a Base64-serialized map, or a failure when no
 * version is found.
 */
package kd.bos.inte.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.util.StringUtils;

public class CosmicVersionInqueryApiService implements IBillWebApiPlugin {
	
	public static final String PRO_NAME = "Cosmic";
	
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			
			String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber in (?);";
			Object[] queryParams = new Object[] { "cosmic_bos" };
			// With several matching rows, the last row read wins; with none, "" is kept and the
			// blank check below fails.
			String version = DB.query(DBRoute.meta, sql, queryParams, resultSet -> {
				String _version = "";
				while (resultSet.next()) {
					_version = resultSet.getString("fversion");
				}
				return _version;
			});
			
			if (StringUtils.isBlank(version)) {
				return ApiResult.fail("版本信息获取失败。");
			}
			
			Map<String, Object> result = new HashMap<>();
			result.put("productName", PRO_NAME);
			result.put("version", version);
			// Serialized with the kd.bos.login.actions SerializationUtils imported here, so
			// callers must decode the payload with the same encoding.
			return ApiResult.success(SerializationUtils.serializeToBase64(result));
		}catch (Exception exp) {	
			return ApiResult.ex(exp);
		}
	}
}
