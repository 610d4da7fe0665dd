/*
 * Passes newly added organizations of a view scheme to the base data control strategy handler as a
 * ThreadPools task, after logging the view and organization ids.
 */
package kd.bos.org.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * <p>
 * 提供组织业务服务相关的功能。
 * 
 * 
 */
public class OrgBizService {
    private static final Log logger = LogFactory.getLog(OrgBizService.class);

    /**
     * 执行更新组织控制策略
     * 
     * @param orgViewId 当前执行的视图方案
     * @param orgIds 当前的组织ID
     */
    public void addOrgToBaseDataControlStrategy(Long orgViewId, List<Long> orgIds) {
        // The ids are turned into an array only to print them in the debug message.
        logger.debug(String.format("执行组织管控策略更新：视图方案[%s]的[%s]。", orgViewId,
            Arrays.toString(orgIds.toArray(new Long[orgIds.size()]))));
        ThreadPools.executeOnceIncludeRequestContext("addOrgToBaseDataControlStrategy", () ->
            BaseDataServiceHelper.orgAddnewHandler(orgViewId, orgIds));
    }
}
