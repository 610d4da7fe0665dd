/*
 * Maintains group trees whose entity is the one a GroupProp references, keeping parent,
 * longnumber, level and isleaf consistent. deleteFormGroup loads the requested groups, holds back
 * any group that has a child outside the request, deletes the rest in one call and then recomputes
 * the leaf flag of their surviving parents. treeNodeUpdate moves a group under a new parent or to
 * the top, rewrites the long number and level of the group and of every descendant found by
 * long-number prefix, and saves them together before recomputing the old parent's leaf flag. Both
 * rely on refreshLeaf, which reloads a group and saves it as a leaf exactly when no row names it
 * as parent.
 */
package kd.bos.basedata.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.GroupProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 基础资料分组管理：删除分组、调整分组树的上级。
 * 分组实体为分组属性引用的实体，树结构字段为 parent、longnumber、level、isleaf。
 */
public class BasedataGroupManager {

    private static final String PARENT = "parent";
    private static final String LONGNUMBER = "longnumber";
    private static final String LEVEL = "level";
    private static final String ISLEAF = "isleaf";
    private static final String NUMBER = "number";
    /**
     * Joins a parent's long number to a child's number, as in A.B for group B under A.
     */
    private static final String LONGNUMBER_SEPARATOR = ".";

    /**
     * 删除分组：有下级分组（且下级不在本次删除中）的分组不能删除；删除后上级没有下级时置为叶子
     */
    public IOperationResult deleteFormGroup(Object[] ids, GroupProp prop) {
        OperationResult result = new OperationResult();
        String groupEntity = prop.getBaseEntityId();
        // Requested ids are kept in a set, so a child that is deleted in the same call does not
        // block its parent; lookup uses equals, so the ids must have the same type as the queried
        // id values.
        Set<Object> deleteIds = new HashSet<>(Arrays.asList(ids));
        List<Object> canDelete = new ArrayList<>(ids.length);
        Set<Object> parentIds = new HashSet<>(ids.length);
        // Ids that match no group are simply absent here, so they are neither deleted nor
        // reported.
        DynamicObject[] groups = BusinessDataServiceHelper.load(groupEntity, "id, number, parent", new QFilter[]{new QFilter("id", "in", ids)});
        for (DynamicObject group : groups) {
            boolean hasOtherChild = false;
            // One query per group for its direct children; the first child not in deleteIds blocks
            // the deletion.
            for (DynamicObject child : QueryServiceHelper.query(groupEntity, "id", new QFilter[]{new QFilter(PARENT, "=", group.getPkValue())})) {
                if (!deleteIds.contains(child.get("id"))) {
                    hasOtherChild = true;
                    break;
                }
            }
            if (hasOtherChild) {
                // One blocked group marks the whole result failed, but the loop goes on and the
                // other groups are still deleted.
                result.setSuccess(false);
                result.getErrors().add(String.format(ResManager.loadKDString("分组“%s”存在下级分组，不能删除。", "BasedataGroupManager_0", "bos-bd-business"),
                        group.getString(NUMBER)));
                continue;
            }
            canDelete.add(group.getPkValue());
            // Parents are collected only for groups that will be deleted; a top-level group with
            // no parent adds nothing.
            DynamicObject parent = group.getDynamicObject(PARENT);
            if (null != parent) {
                parentIds.add(parent.getPkValue());
            }
        }
        if (!canDelete.isEmpty()) {
            // All deletable groups go in one delete call, and only after it are their ids reported
            // as succeeded.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(groupEntity), canDelete.toArray());
            result.getSuccessPkIds().addAll(canDelete);
        }
        // Parents removed in this same call are dropped, so refreshLeaf is never run on deleted
        // rows; deleting A and its child A.B together leaves nothing to refresh.
        parentIds.removeAll(canDelete);
        for (Object parentId : parentIds) {
            refreshLeaf(groupEntity, parentId);
        }
        return result;
    }

    /**
     * 调整分组的上级：不能调整到自身或其下级之下；更新本分组及下级的长编码和级次，以及新旧上级的叶子标识
     */
    public boolean treeNodeUpdate(Object currentId, Object newParentId, GroupProp prop) {
        String groupEntity = prop.getBaseEntityId();
        DynamicObject current = BusinessDataServiceHelper.loadSingle(currentId, groupEntity);
        if (null == current) {
            return false;
        }
        DynamicObject newParent = null;
        // A null new parent, or one whose id prints as 0, means the group moves to the top of the
        // tree.
        if (null != newParentId && !"0".equals(newParentId.toString())) {
            newParent = BusinessDataServiceHelper.loadSingle(newParentId, groupEntity);
            if (null == newParent) {
                return false;
            }
            String currentLongNumber = current.getString(LONGNUMBER);
            String parentLongNumber = newParent.getString(LONGNUMBER);
            // Refuses a move under the group itself or under one of its descendants; the trailing
            // dot means A is refused under A.B but a sibling numbered AB does not count as a
            // descendant.
            if (current.getPkValue().equals(newParent.getPkValue())
                    || parentLongNumber.startsWith(currentLongNumber + LONGNUMBER_SEPARATOR)) {
                return false;
            }
        }
        DynamicObject oldParent = current.getDynamicObject(PARENT);
        String oldLongNumber = current.getString(LONGNUMBER);
        int oldLevel = current.getInt(LEVEL);
        // A top-level group's long number is its own number at level 1; otherwise it is the
        // parent's long number, a dot and its own number, one level below the parent, so moving B
        // from A.B under C gives C.B at level 2.
        String newLongNumber = null == newParent ? current.getString(NUMBER)
                : newParent.getString(LONGNUMBER) + LONGNUMBER_SEPARATOR + current.getString(NUMBER);
        int newLevel = null == newParent ? 1 : newParent.getInt(LEVEL) + 1;

        List<DynamicObject> saves = new ArrayList<>(16);
        current.set(PARENT, newParent);
        current.set(LONGNUMBER, newLongNumber);
        current.set(LEVEL, newLevel);
        saves.add(current);
        // Descendants are looked up by the old long number before anything is saved, so the query
        // still sees the old values.
        DynamicObject[] subGroups = BusinessDataServiceHelper.load(groupEntity, "id, longnumber, level",
                new QFilter[]{new QFilter(LONGNUMBER, "like", oldLongNumber + LONGNUMBER_SEPARATOR + "%")});
        for (DynamicObject sub : subGroups) {
            // Each descendant keeps its tail after the old prefix and shifts its level by the same
            // amount; moving A.B (level 2) to the top turns A.B.X at level 3 into B.X at level 2.
            sub.set(LONGNUMBER, newLongNumber + sub.getString(LONGNUMBER).substring(oldLongNumber.length()));
            sub.set(LEVEL, sub.getInt(LEVEL) - oldLevel + newLevel);
            saves.add(sub);
        }
        // The new parent now has a child, so it is marked non-leaf within the same save.
        if (null != newParent) {
            newParent.set(ISLEAF, Boolean.FALSE);
            saves.add(newParent);
        }
        // A single save covers the moved group, its descendants and the new parent.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        // The old parent is refreshed after the save, when the moved group no longer counts among
        // its children; moving a group under its current parent therefore leaves that parent
        // non-leaf.
        if (null != oldParent) {
            refreshLeaf(groupEntity, oldParent.getPkValue());
        }
        return true;
    }

    private void refreshLeaf(String groupEntity, Object groupId) {
        DynamicObject group = BusinessDataServiceHelper.loadSingle(groupId, groupEntity);
        if (null == group) {
            return;
        }
        // A group is a leaf exactly when no row has its id as parent.
        boolean isLeaf = !QueryServiceHelper.exists(groupEntity, new QFilter[]{new QFilter(PARENT, "=", groupId)});
        group.set(ISLEAF, isLeaf);
        SaveServiceHelper.save(new DynamicObject[]{group});
    }
}
