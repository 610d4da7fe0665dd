/*
 * Scheduled task entry that loads the Yunzhijia configuration, sets its start model to 0 and
 * passes it to YzjSyncTaskAction.start to begin a run.
 */
package kd.bos.org.yunzhijia.diff;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

public class YunzhijiaDiffTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 获取基础信息
        YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
        // Set before start is called, because the action receives this same config object.
        yzjConfig.setStartModel(0);
        YzjSyncTaskAction.start(yzjConfig);
    }
}
