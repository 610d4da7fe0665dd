/*
 * Provides field-permission lookups for a user, app and entity, and copies one user's
 * field-permission assignments to another user. Each lookup passes its arguments straight to
 * FieldPermissionCache and returns the result unchanged. The copy reads both users'
 * perm_userfieldperm rows and left-joins them on permission, org, dimension type and sub-org flag.
 * It then creates target rows only for source rows that have no match.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 字段权限工具类
 */
public class FieldPermission {

    /**
     * 查询用户字段权限规则
     */
    public static FieldControlRule getFieldControlRule(long userId, long inDimension, String pAppId, String pEntityNum) {
        return FieldPermissionCache.getFieldControlRule(userId, inDimension, pAppId, pEntityNum);
    }

    /**
     * 将源用户的字段权限复制给目标用户，目标用户已有的相同权限不重复添加
     */
    public static void copyUserFieldPerm(long pSourceUserId, long pTargetUserId) {

        // Both queries below run under this key.
        String algoKey = "FieldPermission";
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("user.id", "=", pSourceUserId);
        ORM orm = ORM.create();
        DataSet sourceDS = orm.queryDataSet(algoKey, "perm_userfieldperm",
                "user.id,fieldperm.id,org.id,dimtype,includesuborg", qFilters);
        qFilters = new QFilter[] { new QFilter("user.id", "=", pTargetUserId) };
        DataSet targetDS = orm.queryDataSet(algoKey, "perm_userfieldperm",
                "user.id,fieldperm.id,org.id,dimtype,includesuborg", qFilters);
        // The left join keeps every source row; targetuser is filled only when the target already
        // has a row with the same four values. Example: the source has (perm 10, org 5, type A,
        // true). If the target has the same row, targetuser is set and it is skipped; if the
        // target only has org 6, targetuser is empty and the row is copied.
        DataSet preCopyDS = sourceDS.join(targetDS, JoinType.LEFT).on("fieldperm.id", "fieldperm.id").on("org.id",
                "org.id").on("dimtype", "dimtype").on("includesuborg", "includesuborg").select(
                        new String[] { "fieldperm.id", "org.id", "dimtype", "includesuborg" },
                        new String[] { "user.id as targetuser" }).finish();
        List<DynamicObject> copyList = new ArrayList<DynamicObject>(8);
        for (Row row : preCopyDS) {
            // An empty targetuser means no matching target row, so this assignment is new for the
            // target user.
            if (StringUtils.isEmpty(row.getString("targetuser"))) {
                DynamicObject userFieldPerm = BusinessDataServiceHelper.newDynamicObject("perm_userfieldperm");
                // The owner becomes the target user, and the four join columns are copied as they
                // are, so a second copy run finds them and adds nothing.
                userFieldPerm.set("user", pTargetUserId);
                userFieldPerm.set("fieldperm", row.get("fieldperm.id"));
                userFieldPerm.set("org", row.get("org.id"));
                userFieldPerm.set("dimtype", row.get("dimtype"));
                userFieldPerm.set("includesuborg", row.get("includesuborg"));
                copyList.add(userFieldPerm);
            }
        }

        // All new rows are saved in one call.
        SaveServiceHelper.save(copyList.toArray(new DynamicObject[0]));

    }

    /**
     * 获取字段权限规则汇总数据
     * 
     * @param pUserId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @param pEntityNum
     *            实体编码
     */
    public static FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
        return FieldPermissionCache.getFieldRulesSum(pUserId, pAppId, pEntityNum);
    }

    /**
     * 获取字段权限拆分数据
     * 
     * @param pUserId
     *            用户ID
     * @param pAppId
     *            应用ID
     * @param pEntityNum
     *            实体编码
     */
    public static FieldControlRules getFieldControlRules(long pUserId, String pAppId, String pEntityNum) {
        return FieldPermissionCache.getFieldControlRules(pUserId, pAppId, pEntityNum);
    }

    /**
     * 该接口已过时，请不要再使用
     */
    @Deprecated
    public static Map<Long, FieldControlRule> getAllFieldControlRule(long pUserId, String pAppId, String pEntityNum) {
        // Returns the cache's map as it is.
        return FieldPermissionCache.getAllFieldControlRule(pUserId, pAppId, pEntityNum);
    }
}
