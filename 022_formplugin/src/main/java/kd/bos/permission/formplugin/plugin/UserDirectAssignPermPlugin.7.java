package kd.bos.permission.formplugin.plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.AssignDataRulesInfo;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesDimAssignInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Direct user permission assignment page. Every data rule assign info it builds carries
 * curCtrlType as the dimension type number and curCtrlTypeEntNum as the dimension entity, so both
 * must be set before saving.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin
        implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 可授权业务领域
     */
    private String curCtrlType = null;
    /**
     * 选择的可授权业务领域对应的实体编码
     */
    private String curCtrlTypeEntNum = null;

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);


    /**
     * 保存数据规则
     */
    protected boolean saveDataRule(Long userId) {
        // Everything pending is stored as JSON in the page cache. With no pending rules the method
        // returns true at once, and queued dimension object deletions are not sent either.
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.info("UserDirectAssignPermPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // 首先处理删除
        String delDimObjIdListJsonStr = permPageCacheUtil.get("PGCache_dataRuleCache_deleteDimObjId");
        if (StringUtils.isNotEmpty(delDimObjIdListJsonStr)) {
            // The ids come back from JSON as strings. A value that is not numeric makes
            // Long.valueOf throw.
            Set<String> strDelDimObjIdList = SerializationUtils.fromJsonString(delDimObjIdListJsonStr, Set.class);
            Set<Long> delDimObjIdList = strDelDimObjIdList.stream().map(Long::valueOf).collect(Collectors.toSet());
            if (delDimObjIdList != null && !delDimObjIdList.isEmpty()) {
                // 删除权限提交到后台处理
                AssignDataRulesInfo assignDataRulesInfo = new AssignDataRulesInfo();
                List<DataRulesDimAssignInfo> assignInfoList = new ArrayList<>(8);
                assignDataRulesInfo.setAssignInfoList(assignInfoList);
                // 构造删除需要的复合参数
                for (Long delDimObjId : delDimObjIdList) {
                    DataRulesDimAssignInfo drdai = new DataRulesDimAssignInfo();
                    // Each deleted dimension object gets its own assign info, with include
                    // subordinates set to false.
                    Map<Long, Boolean> dimObjInfo = new HashMap<>();
                    dimObjInfo.put(delDimObjId, Boolean.FALSE);
                    drdai.setDimObjInfo(dimObjInfo);
                    drdai.setDimType(this.curCtrlTypeEntNum);
                    drdai.setDimTypeNum(this.curCtrlType);
                    assignInfoList.add(drdai);
                }
                // 删除各维度对象数据规则
                StringBuilder cancelDimObjProcessInfo = new StringBuilder();
                // Cancel mode removes the rules of the listed dimension objects. On failure this
                // returns false before any update is built, and the deletion list stays in the
                // page cache for the next save.
                boolean assignResult = ((PermissionService) ServiceFactory.getService(PermissionService.class)).userAssignDataRules(userId, assignDataRulesInfo,
                        AssignModEnum.ASSIGNMODE_CANCEL.getCode(), cancelDimObjProcessInfo);
                if (!assignResult) {
                    logger.error("数据规则保存失败:" + cancelDimObjProcessInfo);
                    return false;
                }
                // 删除完成后，从缓存中移除
                permPageCacheUtil.remove("PGCache_dataRuleCache_deleteDimObjId");
            }
        }
        // 然后处理更新
        Map<String, Map<String, String>> allDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(allDataRuleMap)) {
            logger.info("UserDirectAssignPermPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // One timestamp is shared by all rule sets in this save. The number is
        // userId_dimObjId_time; for example user 1001 and object 2002 give "1001_2002_" followed
        // by the formatted time. The same text is used as the name in the current language.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
        final String dateStr = sdf.format(new Date());
        List<AssignDataRulesInfo> forUpdateAssignDataRulesInfoList = new ArrayList<>();
        List<AssignDataRulesInfo> forDeleteAssignDataRulesInfoList = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> entry : allDataRuleMap.entrySet()) {
            String strDimObjId = entry.getKey();
            Long dimObjId = Long.valueOf(strDimObjId);
            if (dimObjId == null) continue;
            // Each dimension object gets two independent requests: one sent in increment mode and
            // one in cancel mode. Each is queued only if it ends up with entries.
            AssignDataRulesInfo forUpdateAssignDataRulesInfo = new AssignDataRulesInfo();
            List<DataRulesDimAssignInfo> forUpdateAssignInfoList = new ArrayList<>();
            forUpdateAssignDataRulesInfo.setAssignInfoList(forUpdateAssignInfoList);
            AssignDataRulesInfo forDelAssignDataRulesInfo = new AssignDataRulesInfo();
            List<DataRulesDimAssignInfo> forDelAssignInfoList = new ArrayList<>();
            forDelAssignDataRulesInfo.setAssignInfoList(forDelAssignInfoList);
            // 是否包含下级组织
            Boolean isIncludeSub = getIsIncludeSub(dimObjId);

            // 先准备好用于更新实体数据规则部分
            // 准备实体数据规则顶层结构
            DataRulesDimAssignInfo forUpdateDrdai = new DataRulesDimAssignInfo();
            DataRulesInfo forUpdateDataRulesInfo = new DataRulesInfo();
            // 最上层数据规则组件，设置编号及显示名
            final String dataRulesInfoNum = String.join("_", String.valueOf(userId), strDimObjId, dateStr);
            ILocaleString dataRuleInfoName = new LocaleString();
            dataRuleInfoName.put(Lang.get().name(), dataRulesInfoNum);
            forUpdateDataRulesInfo.setNumber(dataRulesInfoNum);
            forUpdateDataRulesInfo.setName(dataRuleInfoName);
            forUpdateDataRulesInfo.setEntryInfos(new ArrayList<>());
            forUpdateDrdai.setDataRulesInfo(forUpdateDataRulesInfo);
            forUpdateDrdai.setDimType(this.curCtrlTypeEntNum);
            forUpdateDrdai.setDimTypeNum(this.curCtrlType);
            Map<Long, Boolean> dimObjInfo = new HashMap<>();
            dimObjInfo.put(dimObjId, isIncludeSub);
            forUpdateDrdai.setDimObjInfo(dimObjInfo);

            // 再准备好用于删除实体数据规则部分
            DataRulesDimAssignInfo forDelDrdai = new DataRulesDimAssignInfo();
            DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
            forDelDataRulesInfo.setNumber(dataRulesInfoNum);
            forDelDataRulesInfo.setName(dataRuleInfoName);
            forDelDataRulesInfo.setEntryInfos(new ArrayList<>());
            forDelDrdai.setDataRulesInfo(forDelDataRulesInfo);
            forDelDrdai.setDimType(this.curCtrlTypeEntNum);
            forDelDrdai.setDimTypeNum(this.curCtrlType);
            // The update part and the delete part share the same dimObjInfo map, so both carry the
            // same include subordinates value.
            forDelDrdai.setDimObjInfo(dimObjInfo);

            // 准备数据规则详情
            Map<String, String> dimObjDataRuleInfo = entry.getValue();
            for (Map.Entry<String, String> subEntry : dimObjDataRuleInfo.entrySet()) {
                String entityKey = subEntry.getKey();
                String entDataRuleInfo = subEntry.getValue();
                if (StringUtils.isEmpty(entityKey) || StringUtils.isEmpty(entDataRuleInfo)) continue;
                // The key must contain '@'. Without it, indexOf returns -1 and substring(0, -1)
                // throws StringIndexOutOfBoundsException.
                String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
                String appId = entityKey.substring(entityKey.indexOf('@') + 1);
                // These flag values send the entity to the cancel request. Only the app and entity
                // numbers are set, and no rule is attached.
                if ("flag_EmptyData".equals(entDataRuleInfo) || "flag_DeleteData".equals(entDataRuleInfo)) {
                    // 清空或删除
                    List<DataRulesInfo.DataRulesEntryInfo> entryInfos = forDelDataRulesInfo.getEntryInfos();
                    DataRulesInfo.DataRulesEntryInfo forDelDrei = new DataRulesInfo.DataRulesEntryInfo();
                    forDelDrei.setAppId(appId);
                    forDelDrei.setEntityNum(entityNum);
                    entryInfos.add(forDelDrei);
                    continue;
                }
                // 更新或新增
                List<DataRulesInfo.DataRulesEntryInfo> entryInfos = forUpdateDataRulesInfo.getEntryInfos();
                DataRuleInfo dataRuleInfoFromJson;
                try {
                    dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);
                    // A rule that is null or cannot be parsed aborts the whole save with false. By
                    // then the cancel for deleted dimension objects may already have been sent,
                    // but no update or cancel from this loop has been.
                    if (dataRuleInfoFromJson == null) return false;
                } catch (Exception e) {
                    logger.error("UserDirectAssignPermPlugin:数据规则方案有问题, 未保存数据规则！", e);
                    return false;
                }
                DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
                drei.setAppId(appId);
                drei.setEntityNum(entityNum);
                drei.setDataRule(dataRuleInfoFromJson);
                entryInfos.add(drei);
            }
            // 过滤无效的更新数据规则
            DataRulesInfo dataRulesInfo = forUpdateDrdai.getDataRulesInfo();
            List<DataRulesInfo.DataRulesEntryInfo> forUpdateEntryInfos = dataRulesInfo.getEntryInfos();
            // A dimension object whose entries were all flags goes only into the cancel list.
            if (forUpdateEntryInfos != null && !forUpdateEntryInfos.isEmpty()) {
                forUpdateAssignInfoList.add(forUpdateDrdai);
                forUpdateAssignDataRulesInfoList.add(forUpdateAssignDataRulesInfo);
            }
            // 过滤无效的删除数据规则
            List<DataRulesInfo.DataRulesEntryInfo> forDelEntryInfos = forDelDrdai.getDataRulesInfo().getEntryInfos();
            if (forDelEntryInfos != null && !forDelEntryInfos.isEmpty()) {
                forDelAssignInfoList.add(forDelDrdai);
                forDeleteAssignDataRulesInfoList.add(forDelAssignDataRulesInfo);
            }
        }

        // Updates are sent before cancels, inside one transaction. Any exception marks the
        // transaction for rollback, and the method still returns true. A false service result
        // returns false at once, so the remaining requests are never sent.
        try (TXHandle h = TX.required()) {
            try {
                // 先处理更新数据规则
                if (!forUpdateAssignDataRulesInfoList.isEmpty()) {
                    for (AssignDataRulesInfo assignDataRulesInfo : forUpdateAssignDataRulesInfoList) {
                        StringBuilder sbProcessInfo = new StringBuilder();
                        boolean result = ((PermissionService) ServiceFactory.getService(PermissionService.class)).userAssignDataRules(userId, assignDataRulesInfo,
                                AssignModEnum.ASSIGNMODE_INCREMENT.getCode(), sbProcessInfo);
                        if (!result) {
                            logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                            return false;
                        }
                    }
                }
                // 然后处理删除数据规则
                if (!forDeleteAssignDataRulesInfoList.isEmpty()) {
                    for (AssignDataRulesInfo assignDataRulesInfo : forDeleteAssignDataRulesInfoList) {
                        StringBuilder sbProcessInfo = new StringBuilder();
                        boolean result = ((PermissionService) ServiceFactory.getService(PermissionService.class)).userAssignDataRules(userId, assignDataRulesInfo,
                                AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
                        if (!result) {
                            logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                            return false;
                        }
                    }
                }

                // 自动失效机制，如果检测到有更新才调用刷新接口
                if (PermCommonUtil.isEnableAuthorityChangeNotice() && (!forUpdateAssignDataRulesInfoList.isEmpty() || !forDeleteAssignDataRulesInfoList.isEmpty())) {
                    try {
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userId);
                        FormConfigFactory.cancelShowFormDataRights(userIds);
                        logger.info("[clearDynamicCache]用户直接授权数据规则变动清除领域缓存");
                    } catch (Exception e) {
                        logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                    }
                }
            } catch (Exception e) {
                logger.error("数据规则保存失败", e);
                h.markRollback();
            }
        }
        return true;
    }



    /**
     * 判断是否存在维度对象授权分录中
     */
    protected boolean checkIfExistInDimObjEntryGrid(String strDimObjId) {
        // Exact string comparison against the ids in the dimension object entry grid.
        String[] allDimObjIds = getAllDimObjIdsList().toArray(new String[0]);
        for (String temp : allDimObjIds) {
            if (temp.equals(strDimObjId)) return true;
        }
        return false;
    }



    /**
     * 重新加载功能权限数据
     */
    protected void reloadCache(String id, List<Long> forDelDimObjIds) {
        // The id must be a numeric string, or parseLong throws. App, menu, login org and dimension
        // object caches are removed for this user only. The field, data permission and data rule
        // caches are cleared for all users.
        Long userId = Long.parseLong(id);
        UserAppCache.removeCache(userId);
        UserMenuCache.removeCache(userId);
        // 移除登陆组织缓存
        UserHasPermOrgCache.clearUserLoginOrgs(userId);
        UserHasPermDimObjCache.removeCache(userId);
        // 清理字段权限缓存
        FieldPermissionCache.removeAllCache();
        // 清理数据权限缓存
        DataPermissionCache.removeAllCache();
        // 清理字段、脱敏缓存
        DataRuleCache.removeAllCache();
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
    }


    /**
     * 刷新缓存的字段权限数据
     */
    private void refreshFieldPermList(Long dimObjId, String cacheKey) {
        // The focus entity info is read as [appId, entityNum]. The key is rebuilt as
        // "entityNum@appId", the same format the save path splits on.
        String[] entityInfo = getFocusEntityInfo(cacheKey);
        if (entityInfo == null || entityInfo.length == 0) return;
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String entityKey = entityNum + '@' + appId;
        // The dirty flag is captured before the grid is cleared and refilled, so that refilling
        // alone does not leave the form marked as changed.
        boolean dataChanged = getModel().getDataChanged();
        clearAllEntryRow("list_fieldperm");
        if (entityKey != null) {
            // 从已缓存的信息中获取字段权限
            Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
            // The database is queried only when the session cache has no entry for this dimension
            // object or this entity. The loaded result is written back to the session cache.
            if (CollectionUtils.isEmpty(fieldPermCache) || fieldPermCache.get(String.valueOf(dimObjId)) == null || fieldPermCache.get(String.valueOf(dimObjId)).get(entityKey) == null) {
                // 从数据中获取字段权限
                fieldPermCache = getFieldPermInfoFromData(fieldPermCache, entityKey, dimObjId);
                // 将字段权限信息缓存到会话缓存中
                setFieldPermInfoToCache(fieldPermCache);
            }
            Map<String, List<Map<String, String>>> entityCache = fieldPermCache.get(String.valueOf(dimObjId));
            // 填充字段权限分录
            fillFieldPermListByInfo(entityKey, entityCache);
        }
        if (!dataChanged) {
            // 重新获取控件值之后不认为数据发生了改变，故重置之
            this.setDataChanged(false);
        }
    }

    /**
     * 从数据中获取字段权限
     *
     * @param entityKey 指定的实体编码
     */
    private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(Map<String, Map<String, List<Map<String, String>>>> fieldPermCache,
                                                                                         String entityKey, Long dimObjId) {
        if (StringUtils.isNotEmpty(entityKey)) {
            List<String> entityKeys = new ArrayList<>(1);
            entityKeys.add(entityKey);
            return getFieldPermInfoFromData(fieldPermCache, entityKeys, dimObjId);
        } else {
            return fieldPermCache;
        }
    }

    /**
     * 从数据中获取字段权限
     *
     * @param entityKeys 指定的实体编码列表
     */
    private Map<String, Map<String, List<Map<String, String>>>> getFieldPermInfoFromData(Map<String, Map<String, List<Map<String, String>>>> fieldPermCache,
                                                                                         List<String> entityKeys, Long dimObjId) {
        // One query per call, filtered by user, dimension object (the org field) and the current
        // control type.
        if (CollectionUtils.isEmpty(entityKeys)) return fieldPermCache;
        if (fieldPermCache == null) fieldPermCache = new HashMap<>();
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        final String selFields = new StringBuilder("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.bizapp").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        QFilter[] qFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("org", "=", dimObjId), new QFilter("dimtype", "=", this.curCtrlType)};
        DynamicObjectCollection fieldRule = QueryServiceHelper.query("perm_userfieldperm", selFields, qFilter);
        // With no rows at all, nothing is added for the entity, so the next refresh queries again.
        if (fieldRule == null || fieldRule.size() == 0) return fieldPermCache;
        for (String entityKey : entityKeys) {
            String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);
            // The literal "null" appears when a key was built by concatenating a null entity
            // number.
            if (StringUtils.isEmpty(entityNum) || "null".equals(entityNum)) continue;
            MainEntityType met;
            try {
                // If metadata cannot be loaded, that entity is skipped and the remaining keys are
                // still processed.
                met = EntityMetadataCache.getDataEntityType(entityNum);
            } catch (Exception e) {
                logger.info(ResManager.loadKDString("请注意：%s 的元数据信息可能有问题，此处暂且跳过不处理", "UserDirectAssignPermPlugin_19", "bos-permission-formplugin", new Object[]{entityNum}));
                continue;
            }
            List<Map<String, String>> fieldInfoList = (new ChoiceFieldPageCustomQuery()).parseProperty(met);
            // 从缓存中取对应的实体字段权限
            Map<String, List<Map<String, String>>> entityMap = fieldPermCache.get(String.valueOf(dimObjId));
            if (entityMap == null) {
                entityMap = new HashMap<String, List<Map<String, String>>>();
                fieldPermCache.put(String.valueOf(dimObjId), entityMap);
            }
            // The list is created even when no row matches. The resulting empty list counts as
            // cached, so the next refresh for this entity skips the query.
            List<Map<String, String>> fieldPermInfoList = entityMap.computeIfAbsent(entityKey, k -> new ArrayList<>());
            // 逐行比对找出对应的字段权限数据
            for (Iterator<DynamicObject> fieldRowIterator = fieldRule.iterator(); fieldRowIterator.hasNext();) {
                DynamicObject fieldRow = fieldRowIterator.next();
                String tempEntityNum = fieldRow.getString("fieldperm.fieldrule.entitytype");
                String tempAppId = fieldRow.getString("fieldperm.fieldrule.bizapp");
                // 由于此处已经遍历过一遍数据，故命中之后就清除出去，缩小循环范围
                if (entityNum.equals(tempEntityNum) && appId.equals(tempAppId)) {
                    String fieldNum = fieldRow.getString("fieldperm.fieldrule.fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("fieldperm.fieldrule.rowcondition");
                    String notAllowQuery = null;
                    String notAllowEdit = null;
                    // Row condition mapping: "10" denies both query and edit, "20" allows query
                    // but denies edit, and "0" or null allows both. Any other value leaves both
                    // flags null.
                    if ("10".equals(rowCondition)) {
                        notAllowQuery = "true";
                        notAllowEdit = "true";
                    } else if ("20".equals(rowCondition)) {
                        notAllowQuery = "false";
                        notAllowEdit = "true";
                    } else if ("0".equals(rowCondition)) {
                        notAllowQuery = "false";
                        notAllowEdit = "false";
                    } else if (rowCondition == null) {
                        notAllowQuery = "false";
                        notAllowEdit = "false";
                    }
                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermInfoList.add(fieldInfoMap);
                    fieldRowIterator.remove();
                }
            }
        }
        return fieldPermCache;
    }

    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        Long dimObjId = getCurSelDimObjId();
        // 从会话缓存中取到字段控制信息
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        // A dimension object seen for the first time gets an empty map. That map is stored back
        // after filling, so the object has an entry afterwards.
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }
        // 拼接cacheKey
        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
        map.put("orgId", dimObjId);
        fillFieldPermListByEntityCache(map, cacheKey, dimObjMap);
        // 将更新后的字段权限信息存入会话缓存
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        setFieldPermInfoToCache(fieldPermCache);
    }

}
