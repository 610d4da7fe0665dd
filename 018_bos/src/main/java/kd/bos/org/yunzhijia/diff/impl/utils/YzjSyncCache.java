/*
 * Keeps the state of the Yunzhijia diff task in a distributed, session-independent cache, with
 * keys scoped to the current account. There are two entries. One is a running flag: it holds "1"
 * while a task is marked running and expires after an hour. The other is a progress record, stored
 * as a JSON map with "progress", "detail" and "status" entries. Every progress update reads the
 * stored map, changes it and writes it back, so updates from the same account share one record.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

public class YzjSyncCache {

	// 获得session无关的缓存实例对象
	private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("YzjSyncTask");
	
	// 过期时间  1小时
    private static final int EXPIRE_SECOND = 1 * 60 * 60;
    
  
    public static boolean isTaskRunning() {
        String statusCache = (String) cache.get(getTaskStatusKey());
        // Only the exact string "1" counts as running, so a missing or expired entry reads as not
        // running.
        return "1".equals(statusCache);
    }

    public static void updateTaskRunningStatus() {
        String key = getTaskStatusKey();
        cache.put(key, "1");
        // Without the expiry, a task that never clears its flag would block new runs for this
        // account indefinitely.
        cache.expireAfter(key, EXPIRE_SECOND);
    }
    public static void removeTaskStatus() {
    	cache.remove(getTaskStatusKey());
    }
    public static void removeTaskProgress() {
    	cache.remove(getTaskProgressKey());
    }
    public static String getTaskStatusKey() {
        // The key is the account id followed by a fixed suffix, so different accounts never share
        // a status or progress entry.
        String acctId = CacheKeyUtil.getAcctId();
		return acctId + "taskStatus";
	}
    public static String getTaskProgressKey() {
        String acctId = CacheKeyUtil.getAcctId();
		return acctId + "taskProgress";
	}
    public static void updateTaskProgress(String detail) {
    	updateTaskProgress(detail, 1);
    }
    public static void updateTaskFailProgress(String detail) {
    	// Status 3 is used for failures, and the localized failure prefix is placed before the
    	// caller's detail.
    	updateTaskProgress(ResManager.loadKDString("执行失败：","YzjSyncCache_2","bos-org-formplugin") + detail,3);
    }
    private static void updateTaskProgress(String detail, int status) {
    	String key = getTaskProgressKey();
    	Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
    	Object progress = taskProgressInfo.get("progress");
    	// Math.random()*10+1 falls in [1, 11), so the cast yields a step of 1 to 10.
    	int addProgress = (int) (Math.random()*10+1);
    	// With no stored progress, the random step itself becomes the first value.
    	if (StringUtils.isBlank(progress)) {
    		progress = addProgress;
    	}else {
    		addProgress = (int) progress + addProgress;
    		// The value only advances while the sum stays below 100; for example, 95 plus a step
    		// of 7 gives 102, so the stored 95 is kept and only detail and status change.
    		if (addProgress < 100) {
    			progress = addProgress;
    		}
    	}
    	updateTaskProgress((int) progress, detail, status, key, taskProgressInfo);
    }
    private static void updateTaskProgress(int progress, String detail, int status) {
    	String key = getTaskProgressKey();
    	Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
    	updateTaskProgress(progress, detail, status, key, taskProgressInfo);
    }
    private static void updateTaskProgress(int progress, String detail, int status,String key,Map<String, Object> taskProgressInfo) {
    	// These writes change the map read from the cache, and the whole map is then written back
    	// as JSON, replacing the previous record.
    	taskProgressInfo.put("progress", progress);
    	taskProgressInfo.put("detail", detail);
        taskProgressInfo.put("status", status);
        cache.put(key, SerializationUtils.toJsonString(taskProgressInfo));
    }
    public static void startTaskProgress() {
    	// The starting value is a random 1 to 5, with status 1.
    	int addProgress = (int) (Math.random() * 5 + 1);
    	updateTaskProgress(addProgress, ResManager.loadKDString("开始执行云之家差异对比，请稍等...","YzjSyncCache_0","bos-org-formplugin"), 1);
    }
    public static void finishTaskProgress() {
    	// Finishing always sets progress to 100, with status 2.
    	updateTaskProgress(100,ResManager.loadKDString("云之家差异对比执行成功。","YzjSyncCache_1","bos-org-formplugin"), 2);
    }
    public static Map<String, Object> getTaskProgressInfo() {
    	return getTaskProgressInfo(getTaskProgressKey());
    }
    public static Map<String, Object> getTaskProgressInfo(String taskProgressKey) {
    	String progress = (String) cache.get(taskProgressKey);
    	if (StringUtils.isBlank(progress)) {
    		// A fresh mutable map is returned when nothing is cached, so the update methods can
    		// fill it and store it.
    		return new HashMap<>();
    	}
    	return (Map<String, Object>) SerializationUtils.fromJsonString(progress, Map.class);
    }
   
    
}
