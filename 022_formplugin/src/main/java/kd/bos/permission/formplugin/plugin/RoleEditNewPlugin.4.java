package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Role edit form plugin. It keeps field-permission and data-permission edits in the page cache
 * while the user works, and writes them to the database only when saving. Entities are keyed as
 * "entityNumber@appId" throughout.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener
{

    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * 加载用户类型下拉框
     */
    private void initUserTypeMulCombo()
    {
        // The "done" marker makes the combo load only once per page. It is written only after
        // items are set, so if no enabled user type exists the query runs again on the next call.
        String initUserTypeMulCombo = this.getPageCache().get("initUserTypeMulCombo");
        if (StringUtils.isEmpty(initUserTypeMulCombo))
        {
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = new QFilter[]{enableFilter};
            // Preset types come first, then the rest in number order, which fixes the order of the
            // dropdown items.
            DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
            if (typeList == null || typeList.isEmpty())
            {
                return;
            }
            ComboEdit userTypeField = (ComboEdit) this.getControl("roletype");
            List<ComboItem> propertyItems = new ArrayList(typeList.size());
            for (DynamicObject obj : typeList)
            {
                ComboItem comboItem = new ComboItem();
                comboItem.setId((obj.getString("id")));
                comboItem.setValue(obj.getString("id"));
                comboItem.setCaption(new LocaleString(obj.getString("name")));
                propertyItems.add(comboItem);
            }
            userTypeField.setComboItems(propertyItems);
            this.getPageCache().put("initUserTypeMulCombo", "done");
        }
    }

    /**
     * 保存功能权限
     *
     * @param roleId
     * @param msg
     */
    protected void saveFuncPerm(String roleId, StringBuilder msg)
    {
        if (StringUtils.isEmpty(roleId))
        {
            return;
        }
        // The existing id is read before the raw deletes below. The rebuilt record then reuses it,
        // so the role permission keeps the same primary key.
        DynamicObjectCollection rolePermDoc = QueryServiceHelper.query("perm_roleperm", "id",
                new QFilter[]{new QFilter("roleid", "=", roleId)});
        DynamicObject oldRolePermObj = null;
        if (rolePermDoc != null && rolePermDoc.size() > 0)
        {
            oldRolePermObj = (DynamicObject) rolePermDoc.get(0);
        }
        String selectRolePerm = " SELECT FID, FROLEID FROM T_PERM_ROLEPERM WHERE FROLEID = ? ";
        // The handler reads only the first row. If a role has several T_PERM_ROLEPERM rows, only
        // one of them is deleted here.
        String rolepermId = DB.query(DBRoute.permission, selectRolePerm, new Object[]{roleId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getString("FID");
                }
                return null;
            }
        });
        if (StringUtils.isNotEmpty(rolepermId)) {
            String deleteRolePermDetail = "DELETE FROM T_PERM_ROLEPERMDETIAL WHERE FID = ? ";
            String deleteRolePerm = " DELETE FROM T_PERM_ROLEPERM WHERE FID = ? ";
            Object[] params = new Object[] {rolepermId};
            // Detail rows are deleted before their header row, so no detail is left pointing at a
            // removed header.
            DB.execute(DBRoute.permission, deleteRolePermDetail, params);
            DB.execute(DBRoute.permission, deleteRolePerm, params);
        }
        DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        rolePermObj.set("roleid", roleId);
        DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
        DynamicObject permItemObj = null;
        DynamicObjectType dynamicObjectType = permItemColl.getDynamicObjectType();
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        //应用下的实体编码
        Map<String, List<String>> appEntity = new HashMap<>(16);
        // Each checked permission item becomes one entry row. appEntity groups entity numbers by
        // app and does not remove duplicates, for example two items on one entity give that entity
        // twice in its app's list.
        for (Map<String, String> data : dataLists)
        {
            permItemObj = new DynamicObject((DynamicObjectType) dynamicObjectType);
            String appId = data.get("appId");
            String entityNum = data.get("entityNumber");
            permItemObj.set("bizapp", appId);
            permItemObj.set("entity", entityNum);
            permItemObj.set("permitem", data.get("permItemId"));
            permItemColl.add(permItemObj);
            appEntity.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityNum);
        }
        if (oldRolePermObj != null)
        {
            String rolePermId = oldRolePermObj.getString("id");
            if (StringUtils.isNotEmpty(rolePermId))
            {
                rolePermObj.set("id", rolePermId);
            }
        }
        SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[]{rolePermObj});

        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
        // Licences are refreshed only when the role has users and at least one permission item was
        // saved. An empty tree skips the refresh.
        if(userIDs != null && userIDs.size() > 0 && appEntity != null && appEntity.size() > 0) {
            //刷新用户许可
            LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userIDs,appEntity);
        }
    }

    /**
     * 刷新字段权限列表
     *
     * @param cacheKey
     */
    private void refreshFieldPermList(String cacheKey)
    {
        String[] entityInfo = getFocusEntityInfo(cacheKey);
        if (entityInfo == null || entityInfo.length == 0)
        {
            return;
        }
        // The focus info is expected to hold the app id at index 0 and the entity number at index
        // 1.
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String entityKey = entityNum + '@' + appId;
        this.clearAllEntryRow("list_fieldperm");
        Map<String, List<Map<String, String>>> info = getFieldPermInfoFromCache();
        // The database is read only when this entity has no cached entry. The result is written
        // back, so later focus changes on the same entity use the cache.
        if (info == null || info.size() == 0 || info.get(entityKey) == null)
        {
            info = getFieldPermInfoFromData(info, entityKey);
            setFieldPermInfoToCache(info);
        }
        fillFieldPermListByInfo(entityKey, info);
    }

    /**
     * 从缓存中获取实体的数据规则
     * @param entKey 数据规则所属实体
     * @return 数据规则
     */
    private DataRuleInfo getDataRuleInfoFromCache(String entKey, StringBuilder hasLoadedFlag)
    {
        // Possible results are: nothing cached yet, which seeds an empty map and returns null; no
        // entry for the entity, which returns null; the "flag_EmptyData" marker; a parsed rule; or
        // a parse failure, which is logged and returns null.
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr))
        {
            //缓存为null时，则缓存一个空的map
            Map<String, String> allDataRuleMap = new HashMap<>();

            String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
            permPageCacheUtil.put("dataRuleCache", allDataRuleMapJsonStr);
            return null;
        }
        Map<String, String> entDataRuleMap = (Map<String, String>)SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        String entDataRuleJsonStr = entDataRuleMap.get(entKey);
        if (StringUtils.isEmpty(entDataRuleJsonStr))
        {
            return null;
        }
        else
        { // 存在的情况下，检查缓存的内容是否是一个空数据
            if ("flag_EmptyData".equals(entDataRuleJsonStr))
            {
                // The marker is appended so the caller can tell "loaded, and the entity has no
                // rule" apart from "not loaded yet". Both cases return null.
                hasLoadedFlag.append("flag_EmptyData");
                return null;
            }
            try
            {
                DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
                return dri;
            }
            catch (Exception e)
            {
                logger.error("发现数据规则的方案内容存在问题：", e);
                return null;
            }
        }

    }

    private Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey)
    {
        // The key must contain '@'. The text before the first '@' is the entity number and the
        // rest is the app id, so "abc@10" gives entity "abc" and app "10".
        String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);
        if (fieldPermInfoMap == null)
        {
            fieldPermInfoMap = new HashMap<>();
        }
        // A new role has no primary key yet. When the form was opened as a copy, the source role's
        // permissions are shown instead.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId))
        {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId))
            {
                roleId = copyRoleId;
            }
        }
        // The root node has no entity. A new empty map is returned in place of the map that was
        // passed in.
        if (entityNum.equals("root"))
        {
            return new HashMap<>(1);
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        //获取实体中所有的字段和字段名称
        List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
        StringBuilder selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',')
                .append("fieldperm.fieldrule.fieldname").append(',')
                .append("fieldperm.fieldrule.rowcondition");
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(),
                new QFilter[]{new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                        new QFilter("fieldperm.fieldrule.bizapp", "=", appId),});
        // Only the first record is used. When nothing matches, no key is added, so the next
        // refresh of this entity queries again.
        if (arrDObj != null && arrDObj.length > 0)
        {
            List<Map<String, String>> fieldPermList = new ArrayList<>();
            fieldPermInfoMap.put(entityKey, fieldPermList);
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null)
            {
                for (DynamicObject fieldRow : doc)
                {
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + '@' + tempAppId;
                    // The loaded collection may hold rules for other entities. Only rows whose
                    // entity and app match this key are kept.
                    if (!entityKey.equals(tempEntityKey))
                    {
                        continue;
                    }
                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    // A rowcondition of "10" sets only the not-allow-query flag and "20" sets only
                    // the not-allow-edit flag. Any other value leaves both flags "false".
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermList.add(fieldInfoMap);
                }
            }
        }
        return fieldPermInfoMap;
    }

    /**
     * 字段权限选择字段事件的相关处理
     * @param map 事件的传入参数
     */
    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map)
    {
        //先获取之前的缓存信息
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        // The cache holds a serialized copy, so the modified map has to be written back or the
        // change is lost.
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        //重新更新字段权限到页面缓存中
        setFieldPermInfoToCache(fieldPermCache);
    }

    /**
     * 变更字段权限中字段的权限控制
     *
     * @param appId
     * @param entityNum
     * @param fieldNum
     * @param entryFieldKey
     * @param value
     */
    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value)
    {
        Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
        String entityKey = entityNum + '@' + appId;
        modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(entityCache);
    }

    /**
     * 保存字段权限
     *
     * @param roleId
     */
    @Override
    protected void saveFieldPerm(String roleId)
    {
        //首先根据角色id查找当前角色是否有字段权限数据，根据结果生成修改或者保存的字段权限对象
        Map<String, List<Map<String, String>>> cacheMap = getFieldPermInfoFromCache();
        // Cached entities no longer in the selection tree are pruned from the map before saving.
        // This prunes only the local map and never writes the page cache back.
        List<String> allEntityKeyList = getAllEntityKey("tree_fieldperm");       //获取所有在选择列表中出现的实体的entityKey
        if (cacheMap != null)
        {
            //删除不在选择列表中出现的实体的缓存
            Set<String> entityKeyCacheSet = cacheMap.keySet();
            Iterator<String> iterator = entityKeyCacheSet.iterator();
            while (iterator.hasNext())
            {
                String entityKey = iterator.next();
                if (!allEntityKeyList.contains(entityKey))
                {
                    iterator.remove();
                }
            }
        }
        else
        {
            return;
        }
        // When nothing is left after pruning, this returns before any load, delete or save, so
        // stored field permissions stay as they are.
        if (cacheMap.size() == 0)
        {
            return;
        }
        StringBuilder sbRoleFieldPermField = new StringBuilder("role").append(", ").append("fieldperm");
        QFilter[] arrRoleFieldPermQFilter = new QFilter[]{new QFilter("role", "=", roleId)};
        //根据字段选择页面中的缓存数据来对字段权限进行保存
        DynamicObject[] arrRoleFieldPermObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
                sbRoleFieldPermField.toString(), arrRoleFieldPermQFilter);
        DynamicObject roleFieldPermObj = null;
        // A role has one perm_rolefieldperm record: the first one loaded is updated, or a new one
        // is created.
        if (arrRoleFieldPermObj == null || arrRoleFieldPermObj.length == 0)
        {
            roleFieldPermObj = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldperm");
            roleFieldPermObj.set("role", roleId);
        }
        else
        {
            roleFieldPermObj = arrRoleFieldPermObj[0];
        }
        List<String> forDelFieldPermObj = new ArrayList<>();
        List<String> forDelRoleFieldPermObj = new ArrayList<>();
        // saveFieldPermObj fills the two delete lists. Order: delete obsolete field permission
        // rows, save the field permission object, then delete obsolete role links, and save the
        // role record last.
        DynamicObject fieldPermObj = saveFieldPermObj(roleFieldPermObj, cacheMap, forDelFieldPermObj, forDelRoleFieldPermObj, "fieldperm", "fieldperm.id");
        //fieldPermObj 是最终需要保存的字段权限对象
        if (forDelFieldPermObj.size() > 0)
        {
            DeleteServiceHelper.delete(fieldPermObj.getDataEntityType(), forDelFieldPermObj.toArray());
        }
        IDataEntityType fieldPermEntityType = fieldPermObj.getDataEntityType();
        SaveServiceHelper.save(fieldPermEntityType, new Object[]{fieldPermObj});
        if (forDelRoleFieldPermObj != null && forDelRoleFieldPermObj.size() > 0)
        {
            DeleteServiceHelper.delete(roleFieldPermObj.getDataEntityType(), forDelRoleFieldPermObj.toArray());
        }
        SaveServiceHelper.save(roleFieldPermObj.getDataEntityType(), new Object[]{roleFieldPermObj});
    }

    /**
     * 记录数据权限状态
     */
    @Override
    protected void recordPreviousDataPerm()
    {
        //判断之前是否有选择过数据权限，如果有，那么将数据权限状态返回缓存中
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        //只有上一次选中的节点是实体的情况下，才标记数据权限的修改状态
        if (previousFocusNodeId == null || !previousFocusNodeId.contains("#entity"))
        {
            return;
        }
        String dataPermCache = permPageCacheUtil.get("dataPermCache");
        if (StringUtils.isEmpty(dataPermCache))
        {
            //没有数据权限缓存
            return;
        }
        Map<String, Object> ruleMap = (Map<String, Object>)SerializationUtils.fromJsonString(dataPermCache, Map.class);
        ruleMap.put("orgId", new String[]{""});
        checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
    }

    /**
     * 数据权限保存到页面缓存中
     * @param focusNodeId 记录的数据权限对应的节点（实体节点或者功能节点）
     * @param dataPermJson 数据权限的json
     * @param dataStatus 数据权限的状态（分配和没有分配）
     */
    @Override
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId)
    {
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = (Map<String, String[]>)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // Each node id maps to a two-element array holding the rule json and then the status. A
        // later call for the same node replaces the earlier entry.
        ruleMap.put(focusNodeId, new String[]{dataPermJson, dataStatus});
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * 从页面缓存中加载所有的数据权限信息
     * @return 数据权限信息
     */
    @Override
    protected Map<String, Object> loadAllEntityDataPermFromPageCache()
    {
        // Returns null when nothing is cached, so callers must handle a null map.
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Object> ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap))
        {
            ruleMap = (Map<String, Object>)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * 从数据库加载数据权限标识json
     * @param focusNodeId 数据权限对应的节点（实体或者功能点）
     * @return 数据权限标识json
     */
    @Override
    protected String loadDataPermFromDb(String focusNodeId)
    {
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId))
        {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId))
            {
                roleId = copyRoleId;
            }
        }
        // Without a role id (own or copied) or a focus node, there is nothing to look up.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId))
        {
            return null;
        }
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        String entityKey = entityNum + '@' + appId;
        StringBuilder sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").
                append(", ").append("role");
        //根据角色id查询角色数据权限对象
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm",
                sbSelFields.toString(),
                new QFilter[]{new QFilter("role.id", "=", roleId),
                        new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
                        new QFilter("datapermid.entitytypelist.bizapp", "=", appId),});
        // Only the first matching role data permission is used.
        if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null)
        {
            return null;
        }
        DynamicObject roleDataPerm = arrRoleDataPerm[0];
        DynamicObject dataPerm = ((DynamicObject) roleDataPerm.get("datapermid"));
        if (dataPerm == null)
        {
            return null;
        }
        else
        {
            String dataPermId = (String) dataPerm.get("id");
            List<String> dataPermIds = new ArrayList<>();
            // The detail query takes a list, so the single id is wrapped in one.
            dataPermIds.add(dataPermId);
            //根据数据权限id查询数据权限条件
            String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
            return filterConditionJson;
        }

    }

}
