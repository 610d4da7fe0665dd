package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Permission service that binds roles to users over organisation or position dimensions, sets
 * users as organisation administrators, and grants or revokes a user's directly assigned
 * permission items. Caches are cleared after changes.
 */
public class PermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(PermissionServiceImpl.class);

    /**
     * 用户维度授角色
     * 
     * @param roleId 授权的角色
     * @param assignInfo 授权的用户对象
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param orgInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType,
            Map<Long, Boolean> orgInfo) {
        boolean result = false;
        try {
            // Inverts user -> [dimension object info] into dimension object -> [user info]. A
            // one-element entry becomes {userId}; a longer entry becomes {userId, attr1, attr2},
            // and anything past index 2 is dropped. Example: {7: [{100}], 8: [{100, a, b}]}
            // becomes {100: [{7}, {8, a, b}]}.
            Map<Long, List<Object[]>> assignInfoForOrg = new HashMap<Long, List<Object[]>>();// 转换成组织维度
            for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                Long userId = entry.getKey();
                List<Object[]> orgInfos = entry.getValue();
                for (Object[] orgObj : orgInfos) {
                    if (orgObj.length == 1) {
                        assignInfoForOrg
                            .computeIfAbsent((Long)orgObj[0], k -> new ArrayList<Object[]>()).add(new Object[] {userId});
                    } else {
                        assignInfoForOrg.computeIfAbsent((Long)orgObj[0], k -> new ArrayList<Object[]>())
                            .add(new Object[] {userId, orgObj[1], orgObj[2]});
                    }
                }
            }
            // Any exception, including a ClassCastException from a non-Long first element, is
            // logged by message only and reported as false.
            result = this.roleBundleOrgUser(roleId, assignInfoForOrg, dimType, orgInfo);
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage());
            result = false;
        }
        return result;
    }

    /**
     * 角色维度授权人员
     * 
     * @param userId 用户ID
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param assignInfo 用户角色和组织/岗位的映射关系
     * @param dimObjInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo,
        Map<Long, Boolean> dimObjInfo) {
        HashMap<Long, List<Object[]>> newAssignInfo = new HashMap<Long, List<Object[]>>();
        // An empty map returns false before the other overload is called.
        if (assignInfo.isEmpty()) {
            return false;
        }
        for (Map.Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            Long orgId = entry.getKey();
            List<String> roleInfos = entry.getValue();
            List<Object[]> newRoleInfos = new ArrayList<Object[]>();
            for (String roleInfo : roleInfos) {
                // Each role id is wrapped as a one-element array, so the other overload binds it
                // with no extra attributes.
                Object[] srtArray = new Object[] {roleInfo};
                newRoleInfos.add(srtArray);
            }
            newAssignInfo.put(orgId, newRoleInfos);
        }
        return this.userBundleRole(userId, newAssignInfo, dimType, dimObjInfo);
    }

    /**
     * 角色维度授权人员
     * 
     * @param userId 用户ID
     * @param dimType 用户的主维度类型（这个单据实体类型）
     * @param assignInfo 用户角色和组织/岗位的映射关系
     * @param dimObjInfo 用户的组织/岗位和其附带属性的映射关系
     * @return 是否更新成功
     */
    private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType,
        Map<Long, Boolean> dimObjInfo) {
        boolean result = true;
        Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<String, Map<Long, List<Object[]>>>();
        // All role bindings share one required transaction. Any exception marks it for rollback,
        // so no binding from this call is kept.
        try (TXHandle h = TX.required()) {
            try {
                for (Map.Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                    Long dimObjId = entry.getKey();
                    List<Object[]> roleInfos = entry.getValue();
                    for (Object[] roleInfo : roleInfos) {
                        if (roleInfo.length == 1) {
                            roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], k -> new HashMap<Long, List<Object[]>>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<Object[]>()).add(new Object[] {userId});
                        } else {
                            roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], k -> new HashMap<Long, List<Object[]>>())
                                .computeIfAbsent(dimObjId, k -> new ArrayList<Object[]>())
                                .add(new Object[] {userId, roleInfo[1], roleInfo[2]});
                        }
                    }
                }
                for (Map.Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
                    String roleId = entry.getKey();
                    Map<Long, List<Object[]>> dimUserMap = entry.getValue();
                    // The && short-circuits. Once one role returns false, the remaining roles are
                    // not bound in this call.
                    result = result && roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getLocalizedMessage());
                result = false;
            }
        } finally {
            // The user role cache is cleared only when some binding returned false or threw.
            if (!result) {
                this.clearUserRoleCache();
            }
        }
        return result;
    }

    /**
     * 设置或取消设置人员为组织管理员
     * 
     * @param paramList 参数
     */
    @Override
    public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        int count = paramList.size();
        List<Long> orgIds = new ArrayList<>(count);
        List<Long> userIds = new ArrayList<>(count);
        Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);
        for (AdminParam param : paramList) {
            long userId = param.getUserId();
            // A zero id counts as missing. That parameter is marked failed and takes no further
            // part.
            if (userId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员ID不能为空", "PermissionServiceImpl_0",
                    "bos-mservice-permission", new Object[0]));
                continue;
            }
            // The user id is collected before the org id is checked. A user whose org id is zero
            // is still loaded, but has no adminMap entry from that parameter.
            userIds.add(userId);
            long orgId = param.getOrgId();
            if (orgId == 0L) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("组织ID不能为空", "PermissionServiceImpl_1",
                    "bos-mservice-permission", new Object[0]));
                continue;
            }
            orgIds.add(orgId);
            // Parameters are grouped per user and keyed by org. For a repeated (user, org) pair
            // the later parameter replaces the earlier one, and this method never updates the
            // earlier one.
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            if (orgMap == null) {
                orgMap = new HashMap<>();
            }
            orgMap.put(orgId, param);
            adminMap.put(userId, orgMap);
        }
        if (adminMap.isEmpty()) {
            return;
        }
        Map<Long, String> userMap = new HashMap<>();
        List<AdminParam> editUserList = new ArrayList<>();
        // Saving must run first. It fills editUserList with only the parameters whose flag
        // actually changed, and userMap with open ids, and the sync step reads both.
        this.saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);
        this.modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
    }

    /**
     * 保存设置人员为组织管理员结果
     */
    private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
        Map<Long, String> userMap, List<Long> userIds) {
        String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
        if (userArr == null || userArr.length == 0) {
            return;
        }
        List<Long> changeUserList = new ArrayList<>();
        Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
        for (DynamicObject user : userArr) {
            long userId = user.getLong("id");
            Map<Long, AdminParam> orgMap = adminMap.get(userId);
            // All parameters of a disabled user get the disabled message. The user is not added to
            // userMap.
            if (!user.getBoolean("enable")) {
                // 被禁用
                String msg = String.format(ResManager.loadKDString("人员(%s)已被禁用", "PermissionServiceImpl_2",
                    "bos-mservice-permission", new Object[0]), user.getString("name"));
                if (orgMap != null) {
                    for (Map.Entry<Long, AdminParam> entry : orgMap.entrySet()) {
                        AdminParam param = entry.getValue();
                        param.setSuccess(false);
                        param.setMsg(msg);
                    }
                }
                continue;
            }
            userMap.put(userId, user.getString("useropenid"));
            DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
            if (posCol == null || posCol.isEmpty()) {
                continue;
            }
            for (DynamicObject pos : posCol) {
                DynamicObject org = pos.getDynamicObject("dpt");
                if (org == null) {
                    continue;
                }
                long orgId = org.getLong("id");
                // Positions in organisations that were not requested are left as they are.
                if (orgMap == null || !orgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgMap.get(orgId);
                // Records that the user does belong to this org, even when no change is needed.
                // The checks after the save rely on this.
                Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
                if (existsOrgMap == null) {
                    existsOrgMap = new HashMap<>();
                }
                existsOrgMap.put(orgId, param);
                existsMap.put(userId, existsOrgMap);
                // If the flag already matches, the parameter is not added to editUserList, so it
                // is never sent to the sync step.
                if (param.isAdmin() == pos.getBoolean("isincharge")) {
                    continue;
                }
                pos.set("isincharge", param.isAdmin());
                changeUserList.add(userId);
                editUserList.add(param);
            }
        }
        // All loaded users are saved together, and only when at least one flag changed. History is
        // written only for the changed user ids.
        if (!changeUserList.isEmpty()) {
            SaveServiceHelper.save(userArr);
            UserHistoryUtils.saveUserHistory(changeUserList);
        }
        for (Map.Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
            long userId = entry.getKey();
            Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
            // Every requested user missing from existsMap reaches this branch. That includes users
            // not loaded, and users skipped above because they were disabled or had no position in
            // a requested org.
            if (existsOrgMap == null) {
                for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {// 用户不存在
                    AdminParam param = orgEntry.getValue();
                    param.setSuccess(false);
                    param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码", "PermissionServiceImpl_3",
                        "bos-mservice-permission", new Object[0]));
                }
                continue;
            }
            for (Map.Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
                long orgId = orgEntry.getKey();
                if (existsOrgMap.containsKey(orgId)) {
                    continue;
                }
                AdminParam param = orgEntry.getValue();// 用户不在该组织下
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码", "PermissionServiceImpl_4",
                    "bos-mservice-permission", new Object[0]));
            }
        }
    }

    /**
     * 设置云之家管理员
     */
    private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
        if (paramList == null || paramList.isEmpty()) {
            return;
        }
        IYzjUserService yzjService = YzjServiceFactory.getUserService();
        YzjConfig yzjConfig = yzjService.getConfig();
        // External sync runs only in sync mode 3. For any other mode the local change stands and
        // the parameters keep their state.
        if (3 != yzjConfig.getSyncMode()) {
            return;
        }
        // Full names are looked up for every requested org id, not only the changed ones.
        Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);
        List<YzjUserModel> addList = new ArrayList<>();
        List<YzjUserModel> deleteList = new ArrayList<>();
        for (AdminParam param : paramList) {
            // Parameters already marked failed are not synced.
            if (!param.isSuccess()) {
                continue;
            }
            long orgId = param.getOrgId();
            String orgFullName = fullNameMap.get(orgId);
            if (StringUtils.isBlank(orgFullName)) {
                param.setSuccess(false);
                param.setMsg(ResManager.loadKDString("查找组织长名称失败", "PermissionServiceImpl_5", "bos-mservice-permission", new Object[0]));
                continue;
            }
            YzjUserModel userModel = new YzjUserModel();
            // The open id comes from userMap, which holds only enabled users loaded above.
            userModel.setOpenId(userMap.get(param.getUserId()));
            userModel.setDepartmentID(orgId);
            userModel.setDepartment(orgFullName);
            if (param.isAdmin()) {
                addList.add(userModel);
                continue;
            }
            deleteList.add(userModel);
        }
        // Removals are sent before additions. Both calls are made even when a list is empty.
        yzjService.deleteOrgAdmin(deleteList);
        yzjService.addOrgAdmin(addList);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub,
        String source, Long bizRoleId) {
        // source and bizRoleId are ignored.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
    }

    @Override
    @Deprecated
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, String source,
        Long bizRoleId) {
        // source and bizRoleId are ignored, and sub-organisations are always excluded.
        return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
    }

    @Override
    public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
        Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove, boolean isIncludeSub) {
        // Null or empty input returns false without touching data or caches.
        if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
            || appEntityPermItemMap.size() == 0) {
            return false;
        }
        // Both returned dimension types are matched when searching. Only the first is stored on a
        // new record.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        List<String> dimTypes = new ArrayList<>();
        dimTypes.add(dimTypeInfo[0]);
        dimTypes.add(dimTypeInfo[1]);

        if (addOrRemove) {
            // Only ids are queried. The first match is then fully loaded, and any further matches
            // are not edited.
            DynamicObject[] old =
                BusinessDataServiceHelper.load("perm_userperm", "id", new QFilter[] {
                    new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
                    new QFilter("user", "=", userId),});

            DynamicObject userPermObj = null;
            // For an existing record these values come from the stored header, so the isIncludeSub
            // argument is ignored.
            Long dUserId = 0L, dDimId = 0L;
            String dDimType = "";
            Boolean dInclude = Boolean.FALSE;
            if (old != null && old.length > 0) {
                String id = old[0].getString("id");
                userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
                dUserId = userPermObj.getLong("user_id");
                dDimId = userPermObj.getLong("org_id");
                dDimType = userPermObj.getString("dimtype");
                dInclude = userPermObj.getBoolean("includesuborg");
            } else {
                userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                userPermObj.set("org", dimObjId);
                userPermObj.set("user", userId);
                userPermObj.set("dimtype", dimTypeInfo[0]);
                userPermObj.set("includesuborg", isIncludeSub);
                dUserId = userId;
                dDimId = dimObjId;
                dDimType = dimTypeInfo[0];
                dInclude = isIncludeSub;
            }

            for (Map.Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {
                String appId = entry.getKey();
                Map<String, List<String>> entityPermItemMap = entry.getValue();
                for (Map.Entry<String, List<String>> mapEntry : entityPermItemMap.entrySet()) {
                    String entityNum = mapEntry.getKey();
                    List<String> permitemIds = mapEntry.getValue();

                    // The same collection is read for every entity, so rows added for earlier
                    // entities take part in the duplicate check.
                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
                    // 如果本来就已经存在就不加了
                    List<String> pitems = new ArrayList<>(permitemIds);
                    for (int i = 0; i < userPermEntry.size(); i++) {
                        DynamicObject entryRowFromDB = (DynamicObject)userPermEntry.get(i);
                        if (appId.equals(entryRowFromDB.getString("bizapp"))
                            && entityNum.equals(entryRowFromDB.getString("entitytype.id"))
                            && pitems.contains(entryRowFromDB.getString("permitem.id"))) {
                            // One requested occurrence is removed per matching stored row.
                            // Example: requested [p1, p2] with a stored p1 row adds only p2.
                            // Requested [p1, p1] with a stored p1 row still adds p1 once.
                            pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));
                            if (pitems.size() == 0) {
                                break;
                            }
                        }
                    }
                    // 不存在的添加进去
                    for (String permitemId : pitems) {
                        DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", permitemId);
                        newRow.set("controlmode", "10");
                        // Rows added here always get source "1", which is the source the removal
                        // branch deletes.
                        newRow.set("source", "1");
                        newRow.set("bizroleid", 0L);
                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        // Org-type dimensions are stored under the bos_org dimension type.
                        newRow.set("dim_type", IsoDimHelper.checkOrgDim(dDimType) ? "bos_org" : dDimType);
                        // "1" only when the flag is non-null and true; null and false both give
                        // "0".
                        newRow.set("includesub", null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0");
                        userPermEntry.add(newRow);
                    }
                }
            }

            SaveServiceHelper.save(new DynamicObject[] {userPermObj,});

        } else {
            // Removal ignores the contents of appEntityPermItemMap. It drops every detail row
            // whose source is "1" or blank on every matching record; the map only has to be
            // non-empty.
            List<String> idListForDel = new ArrayList<>();
            QFilter[] qFilters =
                new QFilter[] {new QFilter("dimtype", "in", dimTypes),
                    new QFilter("org", "=", dimObjId), new QFilter("user", "=", userId)};
            StringBuilder selField = new StringBuilder();
            selField.append("id").append(",");
            selField.append("org").append(",");
            selField.append("user").append(",");
            selField.append("includesuborg").append(",");
            selField.append("dimtype").append(",");
            selField.append("entryentity.source").append(",");
            selField.append("entryentity.bizroleid").append(",");
            selField.append("entryentity.controlmode").append(",");
            selField.append("entryentity.bizapp").append(",");
            selField.append("entryentity.entitytype").append(",");
            selField.append("entryentity.permitem");

            DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load("perm_userperm", selField.toString(), qFilters);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                for (DynamicObject userPerm : dynamicObjects) {
                    String id = userPerm.getString("id");
                    DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");

                // 删除来源为"1"（或来源为空）的明细
                Iterator<DynamicObject> iterator = userPermDetail.iterator();
                while (iterator.hasNext()) {
                        DynamicObject dynamicObject = iterator.next();
                    String permSource = dynamicObject.getString("source");
                        if (StringUtils.isEmpty(permSource)) {
                            permSource = "1";
                        }
                    if (permSource.equals("1")) {
                            iterator.remove();
                    }
                }

                if (userPermDetail.isEmpty()) {
                    idListForDel.add(id);
                }

                }
                // Every matching record is saved, including those about to be deleted. A record
                // whose details all had source "1" or blank is then deleted by id, using the type
                // of the first record.
                SaveServiceHelper.save(dynamicObjects);

                if (!CollectionUtils.isEmpty(idListForDel)) {
                    DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
                }
            }
        }
        // 整理缓存
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        UserHasPermDimObjCache.removeCache(userId);
        // Clears the whole direct function permission cache type, not only this user's entries.
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());

        // Reaching here always returns true. Failures from the helpers surface as exceptions
        // instead.
        return true;
    }

    // 获取用户可用的单据信息
    @Override
    public String getUsableEntitiesInfo(Long userId) {
        String jsonStr = FunctionPermission.getUsableEntitiesInfo(userId);
        return jsonStr;
    }
}
