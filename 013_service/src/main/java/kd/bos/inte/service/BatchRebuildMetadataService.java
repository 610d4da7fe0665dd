/*
 * Starts an asynchronous rebuild of app metadata and records its status in a cache under taskId. A
 * "Running" entry is written at once. A one-shot pool task that keeps the request context then
 * calls MetadataService.rebuildByApps and overwrites the entry with per-app results or a failure.
 * The call returns success once the task is submitted, so callers poll the batchRebuildMeta cache,
 * whose entries live six hours, for the outcome.
 */
package kd.bos.inte.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.inte.service.cache.InteCacheMrg;
import kd.bos.inte.service.utils.GzipUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.web.DispatchServiceHelper;

/**
 * 批量应用(重新打包app元数据)
 * 1、参数1：按照"-"拼接的appId
 * 2、参数2：taskId，执行结果按taskId记录到缓存中
 */
public class BatchRebuildMetadataService implements IBillWebApiPlugin {

    private static final Log logger = LogFactory.getLog(BatchRebuildMetadataService.class);

    private static final String METADATA_SERVICE = "MetadataService";

    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String SUCCESS_INFO = "successInfo";
    private static final String ERROR_INFO = "errorInfo";
    private static final String END_TIME = "endTime";
    /**
     * Cache region shared by the running, finished and failed status writes for a task.
     */
    private static final String BATCHREBUILDMETA = "batchRebuildMeta";

    @SuppressWarnings("unchecked")
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {

        try {
            Boolean isEncrypt = Boolean.valueOf(String.valueOf(params.get("isEncrypt")));
            // When isEncrypt is true, appIds and taskId are each compressed separately. A missing
            // value throws here and is returned through ApiResult.ex.
            String appIds = isEncrypt ? GzipUtils.uncompress(params.get("appIds").toString(), "utf-8") : params.get("appIds").toString();
            String taskId = isEncrypt ? GzipUtils.uncompress(params.get("taskId").toString(), "utf-8") : params.get("taskId").toString();

            // The empty check runs on the unpacked string.
            if (StringUtils.isEmpty(appIds)) {
                return ApiResult.fail("appIds为空！");
            }
            // The placeholder has success true and endTime "Running". A finished task replaces
            // endTime with a timestamp, which is how a poller tells the two apart.
            Map<String, Object> runningResult = new HashMap<>(4);
            runningResult.put(SUCCESS, true);
            runningResult.put(END_TIME, "Running");
            InteCacheMrg.putCache(BATCHREBUILDMETA, taskId, JSON.toJSONString(runningResult, true), 6, TimeUnit.HOURS);
            // Exceptions inside the task never reach the caller; they are caught below and stored
            // as a failed status under the same taskId.
            ThreadPools.executeOnceIncludeRequestContext("BatchRebuildMetadata_appIds", () -> {
                Map<String, Object> appsMap = new HashMap<>(4);
                try {
                    String resString = "";
                    // "a1-a2-a3" becomes [a1, a2, a3], passed with true as the first argument of
                    // rebuildByApps.
                    List<String> rebuidAppParams = Arrays.asList(appIds.split("-"));
                    Map<String, Object> resultApps = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(METADATA_SERVICE,
                            "rebuildByApps", new Object[]{true, rebuidAppParams });
                    // {appId:{"failed":[...]}}
                    List<Map<String, Object>> appInfoList = new ArrayList<>(4);
                    boolean success = true;
                    for (Map.Entry<String, Object> entry : resultApps.entrySet()) {
                        Map<String, Object> map = new HashMap<>(4);
                        Map<String, Object> appResult = (Map<String, Object>) entry.getValue();
                        // An app counts as failed only when its "failed" list exists and is
                        // non-empty; that list is copied into errorInfo.
                        if (appResult.get(FAILED) != null && ((List<Map<String, String>>) appResult.get(FAILED)).size()>0) {
                            success = false;
                            map.put("success",false);
                            map.put("errorInfo",appResult.get(FAILED));
                        }else {
                            map.put("success",true);
                        }
                        // appNumber is always an empty string; appId comes from the result map's
                        // key.
                        map.put("appNumber","");
                        map.put("appId",entry.getKey());
                        appInfoList.add(map);
                    }
                    // An empty result map marks the whole task failed even though no app reported
                    // an error.
                    if (resultApps.isEmpty()) {
                        success = false;
                    }
                    appsMap.put("success",success);
                    appsMap.put(END_TIME, TimeServiceHelper.now());
                    appsMap.put("rebuildInfo",appInfoList);

                    logger.info("任务ID：" + taskId + " 执行结果：" + resString);
                    InteCacheMrg.putCache(BATCHREBUILDMETA, taskId, JSON.toJSONString(appsMap, true), 6, TimeUnit.HOURS);
                } catch (Exception e) {
                    // On any exception, rebuildInfo is null and success false, so a poller sees a
                    // finished task with no per-app detail.
                    logger.error("任务ID：" + taskId + " 执行异常：" + e.getLocalizedMessage());
                    appsMap.put(SUCCESS, false);
                    appsMap.put("rebuildInfo", null);
                    appsMap.put(END_TIME, TimeServiceHelper.now());
                    InteCacheMrg.putCache(BATCHREBUILDMETA, taskId, JSON.toJSONString(appsMap, true), 6, TimeUnit.HOURS);
                }
            });

            // This success only confirms that the task was submitted.
            return ApiResult.success(ResManager.loadKDString("应用成功",
                    "ApplyPromptApiService_1", "bos-mservice-int"));
        } catch (Exception exp) {
            return ApiResult.ex(exp);
        }

    }

}
