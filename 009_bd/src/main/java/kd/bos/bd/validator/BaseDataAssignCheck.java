/*
 * Collects the ids of records that AssignQueryService reports as assigned, for the delete, unaudit
 * and change validators. Each record is queried on its own with its create org and control
 * strategy, and the ids from every returned list are merged into one set.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

/**
 * 新控制模型：查询数据是否已被创建组织分配给其他组织（位图中有其他组织可用）
 */
final class BaseDataAssignCheck {

    private BaseDataAssignCheck() {
    }

    /**
     * @return 已被分配的数据ID
     */
    static Set<Long> assignedDataIds(String entity, ExtendedDataEntity[] dataEntities) {
        // Unwraps the extended entities into plain data objects and delegates to the overload
        // below.
        DynamicObject[] datas = new DynamicObject[dataEntities.length];
        for (int i = 0; i < datas.length; i++) {
            datas[i] = dataEntities[i].getDataEntity();
        }
        return assignedDataIds(entity, datas);
    }

    /**
     * @return 已被分配的数据ID
     */
    static Set<Long> assignedDataIds(String entity, DynamicObject[] datas) {
        Set<Long> assigned = new HashSet<>(8);
        AssignQueryService service = new AssignQueryService();
        for (DynamicObject data : datas) {
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // Records with no create org are skipped and so never count as assigned.
            if (createOrg == null) {
                continue;
            }
            // Querying one record per call means the number of service calls equals the number of
            // records that have a create org.
            List<Long> dataIds = new ArrayList<>(1);
            dataIds.add((Long) data.getPkValue());
            try {
                Map<Long, List<Long>> assignMap = service.assignQueryByData(entity, dataIds,
                        (Long) createOrg.getPkValue(), data.getString("ctrlstrategy"));
                // The map keys are ignored; any id found in any value list marks that record as
                // assigned.
                for (List<Long> ids : assignMap.values()) {
                    assigned.addAll(ids);
                }
            } catch (Exception e) {
                // Any failure from the query is rethrown as KDBizException with the original
                // message.
                throw new kd.bos.exception.KDBizException(e.getMessage());
            }
        }
        return assigned;
    }
}
