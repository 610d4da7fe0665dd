/*
 * Validates deletion of tree records from the deepest level up, so a failed child can block its
 * parent. Records are sorted by their longnumber level count, descending. Each one fails if it has
 * a child outside this delete or a child that already failed; otherwise it fails if another org
 * created it, and otherwise if it is assigned. On failure its parent id is recorded, and the
 * parent then fails when its turn comes, because it has fewer levels and sorts later.
 */
package kd.bos.bd.validator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 新控制模型的树形基础资料删除校验：只有创建组织可删除；已分配的数据不允许删除；
 * 有未一并删除的下级，或下级未能删除时，上级不允许删除（层级深的先校验）
 */
public class TreeBaseDataDeleteValidator extends AbstractValidator {

    private static final String LONGNUMBER = "longnumber";

    @Override
    public void validate() {
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // With no createOrg option, no check runs at all.
        String useOrgIdStr = getOption().getVariableValue("createOrg", null);
        if (StringUtils.isEmpty(useOrgIdStr)) {
            return;
        }
        Long useOrgId = Long.parseLong(useOrgIdStr);
        Set<Long> assigned = BaseDataAssignCheck.assignedDataIds(entityKey, dataEntities);
        // Ids of every record in this delete, used to tell which children are removed along with
        // their parent.
        Set<Object> deleteIds = new HashSet<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            deleteIds.add(dataEntity.getDataEntity().getPkValue());
        }
        // 层级深的在前，先校验下级
        ExtendedDataEntity[] sorted = dataEntities.clone();
        // Example: "01.02.03" has 3 levels and sorts before "01.02" with 2; Arrays.sort on objects
        // is stable, so records on equal levels keep their input order.
        Arrays.sort(sorted, Comparator.comparingInt(
                (ExtendedDataEntity d) -> level(d.getDataEntity().getString(LONGNUMBER))).reversed());
        Set<Object> failParentIds = new HashSet<>(8);
        for (ExtendedDataEntity dataEntity : sorted) {
            DynamicObject data = dataEntity.getDataEntity();
            Object pk = data.getPkValue();
            String error = null;
            DynamicObject createOrg = data.getDynamicObject("createorg");
            // A failed child takes precedence over the creator and assignment checks, and thanks
            // to short-circuiting hasOtherChildren queries the database only for records not
            // already marked.
            if (failParentIds.contains(pk) || hasOtherChildren(pk, deleteIds)) {
                error = ResManager.loadKDString("子节点未能删除。", "TreeBaseDataDeleteValidator_0", "bos-bd-business");
            } else if (createOrg != null && !useOrgId.equals(createOrg.getPkValue())) {
                error = ResManager.loadKDString("当前业务组织不是基础数据的创建组织，不允许删除。",
                        "TreeBaseDataDeleteValidator_1", "bos-bd-business");
            } else if (assigned.contains(pk)) {
                error = ResManager.loadKDString("当前数据已被分配，不允许删除。", "TreeBaseDataDeleteValidator_2",
                        "bos-bd-business");
            }
            if (error != null) {
                addErrorMessage(dataEntity, error);
                // Only the direct parent is marked; higher ancestors fail in turn as each failed
                // parent marks its own parent.
                DynamicObject parent = data.getDynamicObject("parent");
                if (parent != null) {
                    failParentIds.add(parent.getPkValue());
                }
            }
        }
    }

    /**
     * 是否有不在本次删除中的下级
     */
    private boolean hasOtherChildren(Object pk, Set<Object> deleteIds) {
        // Queries the ids of direct children; any child not in deleteIds makes this record
        // undeletable.
        for (DynamicObject child : QueryServiceHelper.query(entityKey, "id", new QFilter[] {new QFilter("parent", "=", pk)})) {
            if (!deleteIds.contains(child.get("id"))) {
                return true;
            }
        }
        return false;
    }

    private static int level(String longNumber) {
        // Levels are the segments split on '.' or '!', e.g. "01!02.03" gives 3; a null longnumber
        // counts as 0 and sorts last.
        return longNumber == null ? 0 : longNumber.split("[.!]").length;
    }
}
