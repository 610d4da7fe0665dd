/*
 * Runs after an organization operation has committed its transaction. It gathers the org ids and
 * records org and structure history only for enable or disable, comparing the key
 * case-insensitively. After that it clears the whole permission cache.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OrgOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Initial capacity that OrgSaveOperationPlugin uses for its duty maps.
     */
    protected static final int ORG_BIZ_INIT_COUNT = 32;

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] orgArr = e.getDataEntities();
        // An empty batch returns before the cache is cleared.
        if (orgArr == null || orgArr.length == 0) {
            return;
        }
        // 组织信息ID集合
        List<Long> orgIds = new ArrayList<>(orgArr.length);
        for (DynamicObject org : orgArr) {
            orgIds.add((long) org.getLong("id"));
        }

        // 操作标识
        String operationKey = e.getOperationKey().toLowerCase();
        // 当操作为启用或禁用时，保存组织以及组织关系信息
        if ("enable".equals(operationKey) || "disable".equals(operationKey)) {
            OrgHistoryUtils.saveOrgHistory(orgIds);
            OrgHistoryUtils.saveOrgStructureHistory(orgIds);
        }

        PermissionServiceHelper.clearAllCache();
    }
}
