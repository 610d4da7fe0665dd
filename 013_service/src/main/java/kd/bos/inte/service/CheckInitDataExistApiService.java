/*
 * Checks that a localized table can take translated data. The name must end in "_l", the table
 * must exist on the route, both the field and key columns must exist, and the key must be a
 * primary key of the main table found by dropping "_l". Each failed check returns a fail result
 * with codes "2" to "6". Exceptions return "1" when the message reports an unconfigured data
 * source, otherwise "0".
 */
package kd.bos.inte.service;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;

public class CheckInitDataExistApiService implements IBillWebApiPlugin { 
	
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try{
			// Missing parameters become the text "null" and then fail the checks below rather than
			// throwing.
			String routeKey = String.valueOf(params.get("routekey"));//数据源
			String tableName = String.valueOf(params.get("tablename"));//表名
			String fieldName = String.valueOf(params.get("fieldname")).toLowerCase();//多语言字段
			String pkName = String.valueOf(params.get("pkname")).toLowerCase();//主键
			DBRoute route = DBRoute.of(routeKey);
			if (tableName.toLowerCase().endsWith("_l")){
				if (!DB.exitsTable(route,tableName)){
					return ApiResult.fail("tablename not exist","3");
				}
			}else {
				return ApiResult.fail("tablename error","2");
			}
			List<String> columnNames = DB.getColumnNames(route, tableName).stream().map(String::toLowerCase)
					.collect(Collectors.toList());
			if (!columnNames.contains(fieldName)){
				return ApiResult.fail("fieldname not exist","4");
			}
			if (!columnNames.contains(pkName)){
				return ApiResult.fail("pkname not exist","5");
			}
			// "t_x_l" becomes "t_x". lastIndexOf removes only the final suffix and keeps the
			// original case.
			String mainTable = tableName.substring(0, tableName.toLowerCase().lastIndexOf("_l"));
			List<String> pkNames = DB.getPrimaryKeys(route, mainTable).stream().map(String::toLowerCase)
					.collect(Collectors.toList());
			if (!pkNames.contains(pkName)){
				return ApiResult.fail("pkname error","6");
			}
			return ApiResult.success("InitData exist.");
		}catch (Exception e){
			if (e.getMessage().contains("数据中心未配置数据源")){
				return ApiResult.fail(e.getMessage(), "1");
			}
			return ApiResult.fail(e.getMessage(),"0");
		}
	}
    
}
