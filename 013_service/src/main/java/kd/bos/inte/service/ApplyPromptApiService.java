/*
 * Replaces prompt-word translations in T_INT_PromptWordTran_L on the basedata route. It deletes
 * rows by resource ID and locale, adding the project number when enabledProject is true, then
 * batch-inserts the new rows. Both batches run under one transaction handle. The prompt-word cache
 * is then cleared, together with the project keys of the saved rows. Input is a map holding
 * deleteParams and saveParams lists of string lists, optionally sent as gzip-compressed JSON.
 */
package kd.bos.inte.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.api.ApiResult;
import kd.bos.inte.service.utils.GzipUtils;

public class ApplyPromptApiService implements IBillWebApiPlugin {
	@Override
	public ApiResult doCustomService(Map<String, Object> params) {
		try {
			Map<String, List<List<String>>> mapdata = new HashMap<>();
			String deleteSql = "Delete FROM T_INT_PromptWordTran_L where FResID = ? AND FLocaleID = ? ";
			String insertSql = "INSERT INTO T_INT_PromptWordTran_L ( FPKID, FResID, FLocaleID, FTranslation, FProjectNumber) VALUES (?, ?, ?, ?, ?)";
			Boolean enableProject = Boolean.valueOf(String.valueOf(params.get("enabledProject")));
			Boolean isEncrypt = Boolean.valueOf(String.valueOf(params.get("isEncrypt")));
			// The three-placeholder form must match the three-element arrays built below when the
			// flag is on.
			if(enableProject) {
				deleteSql = "Delete FROM T_INT_PromptWordTran_L where FResID = ? AND FLocaleID = ? AND FPROJECTNUMBER = ? ";
			}
			if (isEncrypt) {
                mapdata = (Map<String, List<List<String>>>) SerializationUtils.fromJsonString(GzipUtils.uncompress(params.get("data").toString(), "utf-8"), Map.class);
            } else {
                mapdata = (Map<String, List<List<String>>>) params.get("data");
            }

			
			List<List<String>> deleteParamsList = mapdata.get("deleteParams");
			List<List<String>> saveParamsList = mapdata.get("saveParams");
			List<Object[]> deleteParams = new ArrayList<>();
			List<Object[]> saveParams = new ArrayList<>();
			Set<String> projectNums = new HashSet<>();
			if(enableProject) {
				// Entries are read by position: 0 resource ID, 1 locale, 2 project number. Extra
				// elements are ignored, and a shorter list throws IndexOutOfBoundsException.
				deleteParamsList.forEach((deleteParam) ->{
					deleteParams.add(new Object[] {deleteParam.get(0), deleteParam.get(1), deleteParam.get(2)});
				});
			}else {
				deleteParamsList.forEach((deleteParam) ->{
					deleteParams.add(new Object[] {deleteParam.get(0), deleteParam.get(1)});
				});
			}
            
            // Positions 0 to 4 map to FPKID, FResID, FLocaleID, FTranslation and FProjectNumber.
            // Position 4 is also collected so the matching project caches can be cleared.
            saveParamsList.forEach((saveParam) ->{
            	projectNums.add(saveParam.get(4));
            	saveParams.add(new Object[] {saveParam.get(0), saveParam.get(1), saveParam.get(2), saveParam.get(3), saveParam.get(4)});
            });
            
			// The delete runs first: reversed, it would remove the rows just inserted whenever a
			// saved row shares a resource ID and locale with a delete entry.
			try (TXHandle h = TX.required()) {
				DB.executeBatch(DBRoute.basedata, deleteSql, deleteParams);
	            DB.executeBatch(DBRoute.basedata, insertSql, saveParams);
			}
            // The cache is cleared only after the database write, so any reload sees the new
            // translations.
            PromptWordCacheNew promptWordCacheNew = new PromptWordCacheNew();
            //移除缓存中的多语言词条
            boolean removeAll = promptWordCacheNew.removeAll();
            if (!removeAll) {
                ApiResult.fail(ResManager.loadKDString("应用成功，缓存异常可能无法加载多语言",
                        "ApplyPromptApiService_0", "bos-mservice-int"));
            }
            // 清除方案缓存
            promptWordCacheNew.removeProjectKey(projectNums);
			return ApiResult.success(ResManager.loadKDString("应用成功",
                    "ApplyPromptApiService_1", "bos-mservice-int"));
		} catch (Exception exp) {
			return ApiResult.ex(exp);
		}
	}
}
