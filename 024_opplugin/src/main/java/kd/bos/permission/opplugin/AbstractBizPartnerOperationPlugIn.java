/*
 * Shared base for partner-user operation plugins: it enables or disables the linked bos_user
 * accounts, trims their user types, and moves the admin flag between partner records. enableUser
 * and disableUser load users by id, set enable, disabler and disabledate, and save them. They then
 * add or remove licenses and write user history. deleteUserType keeps only the types the caller
 * reports as still held through other partner records. setAdmin2PartnerUser loads the batch
 * through selectFilter, groups it by partner, loads the other records through the subclass's
 * partnerFilter with enabled ones first, and saves whatever needUpdatePartnerUsers returns.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

public abstract class AbstractBizPartnerOperationPlugIn extends AbstractOperationServicePlugIn {
    protected static final String KEY_BIZ_PARTNER = "bizpartner";
    protected static final String KEY_IS_ADMIN = "isadmin";
    protected static final String YES = "1";
    protected static final String KEY_ORG = "org";
    protected static final String ENTITY_BOS_USER = "bos_user";
    /**
     * Fields loaded for enabling and disabling; usertypes is included so UserUtils.checkUserType
     * can inspect the loaded user.
     */
    private static final String SELECT_FIELD_USER = "id,usertypes,enable,disabler,disabledate";
    private static final String SELECT_FIELD_PARTNER = "id,bizpartner,enable,isadmin";
    /**
     * Enable is stored as YES ("1") or "0", so descending order puts enabled records first; after
     * grouping, get(0) of a partner's list is an enabled record whenever that partner has one.
     */
    private static final String SELECT_CONDITION_ORDER_DESC = "enable desc";
    /**
     * Permission spec passed to PermissionServiceHelper.userDirectAssignPerm: one outer key
     * mapping the bos_user entity to a single listed id, filled once in the static block.
     */
    private static final Map<String, Map<String, List<String>>> USER_PERMISSION_DISABLE = new HashMap<>(1);

    static {
        Map<String, List<String>> map = new HashMap<>(1);
        map.put(ENTITY_BOS_USER, Collections.singletonList("47160c2b000000ac"));
        USER_PERMISSION_DISABLE.put("83bfebc8000037ac", map);
    }

    /**
     * A null or empty collection returns at once; when none of the ids load, nothing is saved and
     * licenses and history are left alone.
     */
    void enableUser(Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", userIds);
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, SELECT_FIELD_USER, filter.toArray());
        if (users == null || users.length <= 0) {
            return;
        }
        for (DynamicObject user : users) {
            // Undoes the stamps disableUser sets: enabled flag, disabler reset to 0 and date
            // cleared.
            user.set("enable", YES);
            user.set("disabler", 0L);
            user.set("disabledate", null);
        }
        SaveServiceHelper.update(users);
        // 恢复用户授权
        LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));
        UserHistoryUtils.saveUserHistory(new ArrayList<>(userIds));
    }

    /**
     * Users of type 1 are loaded but left unchanged, and kept out of license removal and history.
     * Example: ids [5, 6] where 6 has type 1 disables only 5 and removes only 5's license.
     */
    void disableUser(Collection<Long> userIds) {

        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        QFilter filter = new QFilter("id", "in", userIds);
        QFilter[] filters = {filter};
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, SELECT_FIELD_USER, filters);
        if (users == null || users.length <= 0) {
            return;
        }
        // The current user becomes the disabler, and one timestamp is shared by the whole batch.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        List<Long> disableUserIds = new ArrayList<>(userIds.size());
        for (DynamicObject user : users) {
            if (!UserUtils.checkUserType(user, 1L)) {
                disableUserIds.add(user.getLong("id"));
                user.set("enable", "0");
                user.set("disabler", currUserId);
                user.set("disabledate", date);
            }
        }
        // Every loaded user is passed to update, including the type-1 users that were not changed.
        SaveServiceHelper.update(users);
        // 停用用户授权
        LicenseServiceHelper.deleteUserLic(new HashSet<>(disableUserIds));
        UserHistoryUtils.saveUserHistory(new ArrayList<>(disableUserIds));
    }

    /**
     * 移除用户类型
     *
     * @param userIds 用户id列表
     */
    protected void deleteUserType(List<Long> userIds, Map<Long, TreeSet<String>> existsUserTypeMap) {
        // For each user, usertypes entries whose base data is missing, or whose id is absent from
        // the user's set in existsUserTypeMap, are removed; type "1" is always kept. Example:
        // types {1, 2, 3} with map set {2} keep 1 and 2, and usertype is rebuilt from {1, 2}.
        if (CollectionUtils.isEmpty(userIds)) {
            return;
        }
        String selectFields = "id,usertype,usertypes,modifier,modifytime";
        QFilter filter = new QFilter("id", "in", userIds);
        DynamicObject[] users = BusinessDataServiceHelper.load(ENTITY_BOS_USER, selectFields, filter.toArray());
        if (users == null || users.length <= 0) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        for (DynamicObject user : users) {
            DynamicObjectCollection userTypesCol = user.getDynamicObjectCollection("usertypes");
            if (!CollectionUtils.isEmpty(userIds)) {
                Iterator<DynamicObject> userTypes = userTypesCol.iterator();
                // A user missing from the map gets an empty set, so every type except "1" is
                // removed.
                TreeSet<String> otherUserTypes = existsUserTypeMap.get(user.getPkValue());
                if (otherUserTypes == null) {
                    otherUserTypes = new TreeSet<>();
                }
                while (userTypes.hasNext()) {
                    DynamicObject userTypesObj = userTypes.next();
                    DynamicObject userTypeObj = userTypesObj.getDynamicObject("fbasedataid");
                    boolean isUserTypeDeleted = false;
                    if (userTypeObj == null) {
                        isUserTypeDeleted = true;
                    } else {
                        String userTypeId = userTypeObj.getPkValue().toString();
                        if ("1".equals(userTypeId)) {
                            // This adds "1" to the set held in the caller's map, so that map is
                            // changed as well.
                            otherUserTypes.add("1");
                        } else if (!otherUserTypes.contains(userTypeId)) {
                            isUserTypeDeleted = true;
                        }
                    }
                    if (isUserTypeDeleted) {
                        // Removing through the iterator is what lets entries be dropped while the
                        // collection is being walked.
                        userTypes.remove();
                    }
                }
                // The usertype string is rebuilt from the kept set, stamped with the current user
                // and time, and saved in one call.
                user.set("usertype", BizPartnerUserUtils.parseUserTypeToString(otherUserTypes));
                user.set("modifier", currUserId);
                user.set("modifytime", date);

            }
        }
        SaveServiceHelper.save(users);
    }

    /**
     * 给用户直接授予或移除权限
     *
     * @param add         true 增加授权
     * @param partnerUser 合作伙伴用户
     */
    @Deprecated
    void userDirectAssignPerm(DynamicObject partnerUser, boolean add) {
        // Only admin partner records that have both org and user set are handled; anything else
        // returns without change. The add flag chooses between granting and removing the
        // USER_PERMISSION_DISABLE spec on dimension DIM_ORG for that org.
        if (!partnerUser.getBoolean(KEY_IS_ADMIN)) {
            return;
        }
        DynamicObject org = partnerUser.getDynamicObject(KEY_ORG);
        DynamicObject user = partnerUser.getDynamicObject("user");
        if (null == org || null == user) {
            return;
        }
        Long orgId = Long.valueOf(org.getPkValue().toString());
        Long userId = user.getLong("id");
        PermissionServiceHelper.userDirectAssignPerm(userId, "DIM_ORG",
                orgId, USER_PERMISSION_DISABLE, add);
    }

    /**
     * 设置为管理员
     *
     * @param e 操作开始事务事件
     */
    @Deprecated
    void setAdmin2PartnerUser(BeginOperationTransactionArgs e) {
        DynamicObject[] entities = e.getDataEntities();
        List<Object> ids = new ArrayList<>(entities.length);
        // The entity name is read from the first record, so the batch must be non-empty.
        String entityName = entities[0].getDataEntityType().getName();
        for (DynamicObject entity : entities) {
            ids.add(entity.getPkValue());
        }
        // 筛选出设为管理员的数据
        DynamicObject[] selectPartners = BusinessDataServiceHelper.load(entityName, SELECT_FIELD_PARTNER,
                selectFilter(ids).toArray());
        if (CollectionUtils.isEmpty(Arrays.asList(selectPartners))) {
            return;
        }
        Map<String, List<DynamicObject>> selectPartnerUserMap = analyzeQueryResult(selectPartners);
        // 筛选出库中数据：1.不在selectPartners列表中  2.与selectPartners列表中有相同的合作伙伴
        QFilter filter = partnerFilter(selectPartnerUserMap.keySet(), ids);
        DynamicObject[] dbPartners = BusinessDataServiceHelper.load(entityName, SELECT_FIELD_PARTNER,
                filter.toArray(), SELECT_CONDITION_ORDER_DESC);
        if (CollectionUtils.isEmpty(Arrays.asList(dbPartners))) {
            return;
        }
        Map<String, List<DynamicObject>> dbPartnerUserMap = analyzeQueryResult(dbPartners);
        // The subclass decides which records change; all of them are saved together.
        List<DynamicObject> updatePartners = needUpdatePartnerUsers(dbPartnerUserMap, selectPartnerUserMap);
        if (CollectionUtils.isNotEmpty(updatePartners)) {
            DynamicObject[] arr = updatePartners.toArray(new DynamicObject[0]);
            SaveServiceHelper.save(arr);
        }
    }

    /**
     * 获取合作伙伴的筛选条件
     */
    public QFilter selectFilter(List<Object> ids) {
        return new QFilter("id", "in", ids);
    }

    /**
     * 将合作伙伴按照不同组放到map中
     *
     * @return key: 合作伙伴id; value: 按照状态排序的合作伙伴
     */
    private Map<String, List<DynamicObject>> analyzeQueryResult(DynamicObject[] objects) {
        // Each record must have bizpartner set, and its pk string becomes the key. Load order is
        // kept inside each list. Example: A(p1), B(p2), C(p1) gives {p1: [A, C], p2: [B]}.
        Map<String, List<DynamicObject>> partnerMap = new HashMap<>();
        for (DynamicObject object : objects) {
            String partnerId = object.getDynamicObject(KEY_BIZ_PARTNER).getPkValue().toString();
            List<DynamicObject> dynamicObjects = partnerMap.get(partnerId);
            if (Objects.isNull(dynamicObjects)) {
                dynamicObjects = new ArrayList<>();
                partnerMap.put(partnerId, dynamicObjects);
            }
            dynamicObjects.add(object);
        }
        return partnerMap;
    }

    /**
     * 获取库中数据的过滤条件
     *
     * @param partnerIds 需要查询的合作伙伴id
     * @param ids        需要的数据id
     */
    public abstract QFilter partnerFilter(Set<String> partnerIds, List<Object> ids);

    /**
     * 是否需要更新数据
     *
     * @param dbPartnerUserMap      库中查出的数据
     * @param selectPartnerUserMap  已经选择的用户数据
     */
    public abstract List<DynamicObject> needUpdatePartnerUsers(
            Map<String, List<DynamicObject>> dbPartnerUserMap,
            Map<String, List<DynamicObject>> selectPartnerUserMap);
}
