/*
 * Applies translated rows to localized tables by insert-or-update. For each table and each
 * primary-key value in the request, it first checks that the table and every named column exist in
 * the row's data source. It then looks for a row matching that key and the target locale
 * (desLanNumber) and either updates it or inserts a new one. The data comes either as a nested map
 * or, when isEncrypt is true, as a gzip-compressed JSON string that is unpacked first. Any
 * exception stops the remaining rows and is returned as an error result.
 */
package kd.bos.inte.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.api.ApiResult;
import kd.bos.inte.service.utils.GzipUtils;

/**
 * 		1、逐行数据保存：增量同步，更新DB层数据，主键不存在则插入。增量同步
 *
 */
public class ApplyInitDataApiService implements IBillWebApiPlugin { 

	/**
	 * Reserved keys inside each row map. They name the key column and the data source rather than
	 * holding column values, so both the column check and the SQL builders skip them.
	 */
	public static final String PRI_KEY = "priKey";
	public static final String ROUTE_KEY = "routeKey";

	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			// String.valueOf turns a missing flag into "null", which parses as false, so
			// decompression happens only when the flag reads "true".
			Boolean isEncrypt = Boolean.valueOf(String.valueOf(params.get("isEncrypt")));
			Map<String, Map<String, Map<String, String>>> map = null;
			if (isEncrypt) {
				// Expected shape: {tableName: {pkValue: {priKey: keyColumn, routeKey: dataSource,
				// column: value, ...}}}.
				map = (Map<String, Map<String, Map<String, String>>>) SerializationUtils.fromJsonString(GzipUtils.uncompress(params.get("data").toString(), "utf-8"), Map.class);
			} else {
				map = (Map<String, Map<String, Map<String, String>>>) params.get("data");
			}
			// Column sets are cached per [routeKey, tableName] for this call only. Arrays.asList
			// lists compare by value, so later rows of the same table on the same route skip the
			// metadata lookups.
			Map<List<String>, Set<String>> columnCache = new HashMap<>();
			for(Map.Entry<String, Map<String, Map<String, String>>> tableEntry : map.entrySet()){
				String tableName = tableEntry.getKey();
				for(Map.Entry<String, Map<String, String>> dataEntry : tableEntry.getValue().entrySet()){
					// 此处插入数据，若已经存在则更新
					String pkValue = dataEntry.getKey(); //主表主键值
					String priKey = dataEntry.getValue().get(PRI_KEY);  //主表主键
					String routeKey = dataEntry.getValue().get(ROUTE_KEY);  //指定数据源Key
					// Validation runs before any SQL for the row, so an unknown table or column
					// throws IllegalArgumentException before anything is queried or written.
					checkColumns(columnCache, routeKey, tableName, priKey, dataEntry.getValue());
					applyDesLan(params, tableName, dataEntry, pkValue, priKey, routeKey);
				}
			}
			return ApiResult.success(ResManager.loadKDString("应用成功", "ApplyInitDataApiService_0", "bos-mservice-int"));
		}catch (Exception exp) {	
			return ApiResult.ex(exp);
		}
	}

	/**
	 * Builds one WHERE clause on the key column and locale and shares it between the existence
	 * query and the update, so both target the same row.
	 */
	private void applyDesLan(Map<String, Object> params, String tableName, Map.Entry<String, Map<String, String>> dataEntry,
								String pkValue, String priKey, String routeKey) {
		StringBuilder selectSql = new StringBuilder();
		// Values are quoted through escapeSql. The identifiers priKey and tableName are
		// concatenated as given and depend on checkColumns having matched them against the real
		// schema.
		String whereSql = priKey + " = '" + escapeSql(pkValue) + "' AND flocaleid = '" + escapeSql(params.get("desLanNumber")) + "' ";
		selectSql.append(" SELECT 1 FROM ")
				.append(tableName)
				.append(" WHERE ")
				.append(whereSql);
		
		Boolean exist = getDesLanExist(routeKey, selectSql);
		if(exist){
			updateDesLan(tableName, dataEntry, routeKey, whereSql);
		} else {
			insertDesLan(params, tableName, dataEntry, pkValue, priKey, routeKey);
		}
	}

	// 转义单引号，用于拼接到SQL字符串常量中
	private static String escapeSql(Object value) {
		// Doubles each single quote, e.g. O'Neil becomes O''Neil. A null value stays null, which
		// StringBuilder.append writes as the text "null".
		return value == null ? null : value.toString().replace("'", "''");
	}

	// 表名、字段名须为数据源中实际存在的表和列
	private static void checkColumns(Map<List<String>, Set<String>> columnCache, String routeKey, String tableName,
									 String priKey, Map<String, String> fieldMap) {
		// The lambda runs only the first time a route/table pair is seen. If it throws, no entry
		// is stored.
		Set<String> columns = columnCache.computeIfAbsent(Arrays.asList(routeKey, tableName), k -> {
			DBRoute route = new DBRoute(routeKey);
			if (tableName == null || !DB.exitsTable(route, tableName)) {
				throw new IllegalArgumentException("tablename not exist: " + tableName);
			}
			// Names are lowercased here and in checkColumn, so the match ignores case.
			return DB.getColumnNames(route, tableName).stream().map(String::toLowerCase).collect(Collectors.toSet());
		});
		checkColumn(columns, priKey);
		for (String key : fieldMap.keySet()) {
			if (PRI_KEY.equals(key) || ROUTE_KEY.equals(key)) {
				continue;
			}
			checkColumn(columns, key);
		}
	}

	private static void checkColumn(Set<String> columns, String column) {
		// A null name, for example a row without a priKey entry, fails here as well.
		if (column == null || !columns.contains(column.toLowerCase())) {
			throw new IllegalArgumentException("column not exist: " + column);
		}
	}


	private Boolean getDesLanExist(String routeKey, StringBuilder selectSql) {
		return DB.query(new DBRoute(routeKey), selectSql.toString(), new Object[0], new ResultSetHandler<Boolean>() {
			@Override
			public Boolean handle(ResultSet rs) throws SQLException {
				/* 取出每行数据 */
				boolean exist = false;
				// Any returned row makes the result true; an empty result set leaves it false.
				while (rs.next()) {
					exist = true;
				}

				return exist;
			}

		});
	}

	private void updateDesLan(String tableName, Map.Entry<String, Map<String, String>> dataEntry, String routeKey,
							String whereSql) {
		StringBuilder updateSql = new StringBuilder();
		StringBuilder updateSb = new StringBuilder();
		Map<String, String> fieldMap = dataEntry.getValue();
		for(Map.Entry<String, String> entry : fieldMap.entrySet()){
			if(PRI_KEY.equals(entry.getKey()) || ROUTE_KEY.equals(entry.getKey())){
				continue;   ///主表主键Key,指定数据源Key 需要排除
			}
			// The escaped value is written back into the caller's map with setValue, so the entry
			// keeps the doubled quotes afterwards.
			if(entry.getValue().contains("'")){
				// 一旦存在特殊字符，将当前特殊字符替换
				entry.setValue(entry.getValue().replace("'", "''"));
			}
			updateSb.append(entry.getKey()).append(" = '").append(entry.getValue()).append('\'');
			updateSb.append(", ");
		}
		// Removes the trailing ", ", e.g. "a = 'x', b = 'y', " becomes "a = 'x', b = 'y'". If
		// every key was priKey or routeKey, the builder is empty and substring throws;
		// doCustomService returns that as an error result.
		String updateStr = updateSb.toString().substring(0, updateSb.length()-2);
		updateSql.append(" UPDATE ")
				.append(tableName)
				.append(" SET ")
				.append(updateStr)
				.append(" WHERE ")
				.append(whereSql);
		DB.execute(new DBRoute(routeKey), updateSql.toString(), null);
	}

	private void insertDesLan(Map<String, Object> params, String tableName, Map.Entry<String, Map<String, String>> dataEntry,
							String pkValue, String priKey, String routeKey) {
		StringBuilder insertSql = new StringBuilder();
		StringBuilder fieldSb = new StringBuilder();
		StringBuilder fieldValueSb = new StringBuilder();
		Map<String, String> fieldMap = dataEntry.getValue();
		for(Map.Entry<String, String> entry : fieldMap.entrySet()){
			if(PRI_KEY.equals(entry.getKey()) || ROUTE_KEY.equals(entry.getKey())){
				continue;  //主表主键Key,指定数据源Key 需要排除
			}
			fieldSb.append(entry.getKey());
			fieldSb.append(", ");
			if(entry.getValue().contains("'")){
				// 一旦存在特殊字符，将当前特殊字符替换
				entry.setValue(entry.getValue().replace("'", "''"));
			}
			fieldValueSb.append('\'').append(entry.getValue());
			fieldValueSb.append("', ");
		}
		// Column names and values are built in the same loop, so both lists follow the same map
		// order and stay aligned after the trailing ", " is cut.
		String fieldStr = fieldSb.toString().substring(0, fieldSb.length()-2);
		String fieldValueStr = fieldValueSb.toString().substring(0, fieldValueSb.length()-2);
		// fpkid gets a fresh Uuid16 on every insert. The key column and flocaleid are filled from
		// pkValue and desLanNumber, the same values the WHERE clause used.
		insertSql.append(" INSERT INTO ")
				.append(tableName)
				.append(" (fpkid, ")
				.append(priKey)
				.append(", flocaleid, ")
				.append(fieldStr)
				.append(") VALUES( '")
				.append(Uuid16.create())
				.append("', '")
				.append(escapeSql(pkValue))
				.append("', '")
				.append(escapeSql(params.get("desLanNumber")))
				.append("', ")
				.append(fieldValueStr)
				.append(") ");
		DB.execute(new DBRoute(routeKey), insertSql.toString(), null);
	}


}
