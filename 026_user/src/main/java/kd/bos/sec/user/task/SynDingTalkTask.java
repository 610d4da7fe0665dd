/*
 * Pushes the enabled insider users to the PLATFORM target one at a time and publishes progress in
 * the shared bos_user_sync cache, under keys prefixed per tenant and account, for a progress
 * screen to poll. total-count is written before the loop and completed-count after each successful
 * post. The first error is stored in errormsg and ends the run.
 */
package kd.bos.sec.user.task;

import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.sec.user.utils.UserOperationUtils;

/**
 * 同步人员到钉钉：逐个推送启用的内部人员，把总数、完成数或错误信息写入共享缓存（bos_user_sync），供进度界面读取
 */
public class SynDingTalkTask implements Runnable {

    private static final Log logger = LogFactory.getLog(SynDingTalkTask.class);

    private static final String PLATFORM = "dingtalk";

    private static final DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_user_sync");

    /**
     * 缓存键前缀：按租户与账套区分
     */
    public static String getCacheKeyPrefix() {
        // The prefix comes from the RequestContext current at call time, so a reader and the task
        // share keys only under the same tenant and account.
        RequestContext ctx = RequestContext.get();
        return "syn-dingtalk-" + ctx.getTenantId() + "-" + ctx.getAccountId() + "-";
    }

    @Override
    public void run() {
        String prefix = getCacheKeyPrefix();
        // Clears the previous run's error and count first, so a reader does not see stale values
        // while the user list is loading.
        cache.remove(prefix + "errormsg");
        cache.remove(prefix + "completed-count");
        List<Map<String, Object>> users = UserOperationUtils.getInsiderUsers();
        cache.put(prefix + "total-count", String.valueOf(users.size()));
        int completed = 0;
        for (Map<String, Object> user : users) {
            String error = UserOperationUtils.postToPlatform(PLATFORM, "/user/sync", java.util.Collections.singletonList(user));
            if (error != null) {
                logger.error("SynDingTalkTask: " + error);
                cache.put(prefix + "errormsg", error);
                // Returning here leaves completed-count at the number posted before the failure
                // (for example 3 of 10) beside the error message.
                return;
            }
            completed++;
            cache.put(prefix + "completed-count", String.valueOf(completed));
        }
        // With no users the loop writes nothing, so both counts are set to 1. A reader then sees
        // the run as complete instead of 0 of 0.
        if (users.isEmpty()) {
            cache.put(prefix + "total-count", "1");
            cache.put(prefix + "completed-count", "1");
        }
    }
}
