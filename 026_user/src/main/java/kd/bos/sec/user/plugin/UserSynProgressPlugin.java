/*
 * Drives a progress bar that reports a user synchronization task by polling a shared distributed
 * cache. The bar starts once data is bound. On each progress tick, the listener reads the task's
 * error, completed count and total count from cache keys built with SynDingTalkTask's prefix. An
 * error message stops the bar and is shown in the label. Otherwise the completed share becomes the
 * bar's percentage, and reaching 100 stops the bar and shows a completion message.
 */
package kd.bos.sec.user.plugin;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.util.StringUtils;

public class UserSynProgressPlugin extends AbstractFormPlugin {

    private static final String PROGRESSBARAP = "progressbarap";

    /**
     * Static, so every form instance reads the same named cache that the task writes to.
     */
    private static DistributeSessionlessCache cache =
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("bos_user_sync");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ProgressBar progressBar = (ProgressBar)getControl(PROGRESSBARAP);
        progressBar.start();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final ProgressBar progressBar = (ProgressBar)getControl(PROGRESSBARAP);
        final Label label = (Label)getView().getControl("syn_dingtalk_labelap");

        progressBar.addProgressListener(new ProgresssListener() {
            @Override
            public void onProgress(ProgressEvent progressEvent) {
                // The error key is checked before the counts, so a failure stops polling even when
                // partial counts exist.
                String errorMsg = (String)cache.get(SynDingTalkTask.getCacheKeyPrefix() + "errormsg");
                if (StringUtils.isNotEmpty(errorMsg)) {
                    progressBar.stop();
                    label.setText(errorMsg);
                } else {
                    int percent = getPercent(cache);
                    // Clamps to 100 so that a completed count exceeding the total still shows a
                    // full bar before stopping.
                    if (percent >= 100) {
                        percent = 100;
                        setProgress(progressEvent, percent);
                        progressBar.stop();
                        label.setText(UserMessage.getMessage("M00057"));
                    } else {
                        setProgress(progressEvent, percent);
                    }
                }
            }

            private void setProgress(ProgressEvent progress, int per) {
                progress.setProgress(per);
            }
        });
    }

    /**
     * Returns 0 until both counts are present. The ratio is floored to three decimals before
     * scaling, e.g. 7 of 9 gives 0.777, then 77.700, then 77.
     */
    private int getPercent(DistributeSessionlessCache cache) {
        int percent = 0;
        String completedCount =
            (String)cache.get(SynDingTalkTask.getCacheKeyPrefix() + "completed-count");
        String totalCount = (String)cache.get(SynDingTalkTask.getCacheKeyPrefix() + "total-count");
        if (StringUtils.isNotEmpty(completedCount) && StringUtils.isNotEmpty(totalCount)) {
            percent = new BigDecimal(completedCount)
                .divide(new BigDecimal(totalCount), 3, BigDecimal.ROUND_FLOOR).multiply(new BigDecimal(100))
                .intValue();
        }
        return percent;
    }

}
