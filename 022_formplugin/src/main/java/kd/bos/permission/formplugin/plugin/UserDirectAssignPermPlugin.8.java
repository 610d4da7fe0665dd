package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Plugin for assigning permissions directly to a user. Every page cache used here is grouped by
 * String.valueOf of the dimension object ID. In "dataPermCache" that key maps to a node ID, and
 * the node ID maps to a [filter JSON, status] array.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    private String curCtrlType = null;
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermPlugin.class);

    /**
     * 删除页面缓存中当前维度对象下所选字段的字段权限清单
     * forDelFields 删除涉及的字段清单
     */
    protected void delFieldPermListBySelField(List<String> forDelFields) {
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        // 页面缓存中的字段权限清单，按维度对象ID分组
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }

        // 把字段权限缓存中的字段权限清单删除
        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
        // Changes only reach the page after fieldPermCache is put back and written with
        // setFieldPermInfoToCache. An empty map created above is stored as well.
        delFieldPermListByEntityCache(forDelFields, dimObjId, cacheKey, dimObjMap);
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        // 回写到缓存
        setFieldPermInfoToCache(fieldPermCache);
    }

    /**
     * 修改页面缓存中当前维度对象的字段权限清单
     * appId 应用ID
     * entityNum 实体编号
     * fieldNum 字段全名
     * entryFieldKey 被修改的分录字段标识
     * value 修改后的值
     */
    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
            Object value) {
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        // 页面缓存中的字段权限清单
        Map<String, Map<String, List<Map<String, String>>>> fieldPermCache = getFieldPermInfoFromCache();
        Map<String, List<Map<String, String>>> dimObjMap = fieldPermCache.get(String.valueOf(dimObjId));
        if (dimObjMap == null) {
            dimObjMap = new HashMap<>();
        }
        // 实体标识：实体编号@应用ID
        String entityKey = entityNum + "@" + appId;
        // The entity key has the form entityNum@appId, for example "e1@a1".
        modifyFieldPermCacheByEntity(dimObjMap, entityKey, fieldNum, entryFieldKey, value);
        // 回写缓存到页面
        fieldPermCache.put(String.valueOf(dimObjId), dimObjMap);
        setFieldPermInfoToCache(fieldPermCache);
    }

    /**
     * 检查并更新之前选中的数据权限实体节点在页面缓存里的状态
     */
    @Override
    protected void recordPreviousDataPerm() {

        // Nothing is recorded unless old data rules are enabled.
        if (!hasEnableOldDataRule) {
            return;
        }

        // 获取缓存中之前的数据权限focusnodeId
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // 获取缓存中之前选中的维度对象ID
        String previousSelDimObjId = permPageCacheUtil.get("pagecache_dataperm_previous_orgId");
        // 之前选中的是实体节点时才处理
        if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {

            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return;
            }
            Map<String, Map<String, Object>> ruleMap = (Map)SerializationUtils.fromJsonString(dataPermCache, Map.class);
            // 当前选中的维度对象ID
            Long dimObjId = getCurSelDimObjId();
            String strDimObjId = String.valueOf(dimObjId);
            // 之前的维度对象ID为空时，以当前ID为准
            if (StringUtils.isEmpty(previousSelDimObjId)) {
                // With no previous ID recorded, the current dimension object is used.
                previousSelDimObjId = strDimObjId;
            }
            Map<String, Object> dimObjRuleMap = ruleMap.get(previousSelDimObjId);
            if (dimObjRuleMap == null) {

                dimObjRuleMap = new HashMap<>();
            }
            // 记录之前选中的维度对象ID
            dimObjRuleMap.put("orgId", new String[] {previousSelDimObjId});

            checkAndUpdateDataPermStatus(previousFocusNodeId, dimObjRuleMap);
        }
    }

    /**
     * 将数据权限缓存到页面缓存里
     * dataPermJson 数据权限对应的过滤参数
     * dataStatus 数据权限状态
     * dimObjId 非空时按该维度对象ID记录，否则按当前选中的维度对象ID记录
     */
    @Override
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String dimObjId) {
        // 页面缓存中的数据权限规则
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");

        // The map is used without a null check, so the cache must already hold a JSON map.
        // initializeDataPermCache seeds one.
        Map<String, Map<String, String[]>> ruleMap = (Map)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // 当前选中的维度对象ID
        String strDimObjId = String.valueOf(getCurSelDimObjId());
        Map<String, String[]> dimObjRuleMap = null;
        // A non-empty dimObjId takes precedence. The same key is used for reading and for writing
        // at 162, so the entry returns to where it was read.
        if (StringUtils.isNotEmpty(dimObjId)) {

            dimObjRuleMap = ruleMap.get(dimObjId);
        } else {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }
        if (dimObjRuleMap == null) {
            dimObjRuleMap = new HashMap<>();
        }
        // 取真实的节点ID
        String realFocusNodeId = getRealPreviousFoucusNodeId(focusNodeId);
        // 记录节点的数据权限规则参数和状态
        dimObjRuleMap.put(realFocusNodeId, new String[] {dataPermJson, dataStatus});
        // 优先按传入的维度对象ID记录
        if (StringUtils.isNotEmpty(dimObjId)) {
            ruleMap.put(dimObjId, dimObjRuleMap);
        } else {
            ruleMap.put(strDimObjId, dimObjRuleMap);
        }

        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * 加载当前维度对象下全部实体的数据权限页面缓存
     */
    @Override
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // 全部维度对象的数据权限缓存
        Map<String, Map<String, Object>> ruleMap = loadAllDimObjDataPermFromPageCache();
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();
        String strDimObjId = String.valueOf(dimObjId);
        Map<String, Object> dimObjRuleMap = null;
        // Returns null when the cache is empty or has no entry for the current dimension object.
        if (ruleMap != null) {
            dimObjRuleMap = ruleMap.get(strDimObjId);
        }
        return dimObjRuleMap;
    }

    protected Map<String, Map<String, Object>> loadAllDimObjDataPermFromPageCache() {
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, Object>> ruleMap = null;
        // Stays null when nothing has been cached yet.
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = (Map)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /**
     * 从数据库中读取当前用户在当前维度对象上该节点实体的数据权限规则参数
     */
    @Override
    protected String loadDataPermFromDb(String focusNodeId) {

        // 当前用户ID
        Long userId = ((DynamicObject)getModel().getValue("user")).getLong("id");
        // 当前选中的维度对象ID
        Long dimObjId = getCurSelDimObjId();

        // 节点ID为空时不处理
        if (StringUtils.isEmpty(focusNodeId)) {
            return null;
        }

        // 从节点ID中取出实体编号和应用ID
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        String entityKey = entityNum + "@" + appId;

        StringBuilder sbSelFields = new StringBuilder("dataperm");
        // 读取当前用户在该维度对象上分配的数据权限
        DynamicObject[] arrUserDataPerm =
            BusinessDataServiceHelper.load("perm_userdataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("user", "=", userId),
                    new QFilter("org", "=", dimObjId)});
        // 如果未分配任何数据权限，则返回null
        if (arrUserDataPerm == null || arrUserDataPerm.length == 0 || arrUserDataPerm[0] == null) {
            return null;
        }
        // All data permission IDs of the user on this dimension object are passed on. The rules
        // for this entity are resolved from them.
        List<String> dataPermIds = new ArrayList<>(arrUserDataPerm.length);
        for (DynamicObject userDataPerm : arrUserDataPerm) {
            String dataPermId = userDataPerm.getString("dataperm");
            dataPermIds.add(dataPermId);
        }
        // 按数据权限ID和实体标识读取数据权限规则参数
        String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
        return filterConditionJson;
    }

    /**
     * 初始化数据权限页面缓存
     */
    @Override
    protected void initializeDataPermCache() {

        if (!hasEnableOldDataRule) {
            return;
        }
        // 页面缓存中的数据权限规则
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Map<String, String[]>> ruleMap = null;
        // 如果尚未缓存数据权限参数，则初始化该缓存
        if (StringUtils.isEmpty(jsonRuleMap)) {
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
            return;
        }
        // 否则就用已经记录的数据权限规则参数
        ruleMap = (Map<String, Map<String, String[]>>)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // JSON that deserialises to null is replaced by an empty map as well.
        if (ruleMap == null) {
            // 需要在缓存中初始化规则参数
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
        }
    }

    /**
     * 保存用户在各维度对象上的功能权限
     * forDelDimObjIds 收集需要删除权限的维度对象ID
     */
    protected void saveFuncPerm(String strUserId, List<Long> forDelDimObjIds) {
        // An empty user ID saves nothing, and forDelDimObjIds stays unchanged.
        if (StringUtils.isEmpty(strUserId)) {
            return;
        }
        Long userId = Long.parseLong(strUserId);
        // 保持事务的一致性
        TXHandle h = TX.required();
        try {
            // 读取当前应用的编号
            String appNum = permPageCacheUtil.get("FormShowParam_appNum");
            Map<String, Set<String>> appEntityTempMap = new HashMap<>();
            DynamicObject[] funcPermDimObjInfo = loadFuncPermDimObjInfo(userId);
            DynamicObjectCollection dimObjColFromUI = this.getModel().getEntryEntity("orglist");
            // 已有权限但界面上已移除的维度对象，记为待删除
            if (funcPermDimObjInfo != null && funcPermDimObjInfo.length > 0) {
                for (int i = 0, len = funcPermDimObjInfo.length; i < len; i++) {
                    DynamicObject curDimObjInfo = funcPermDimObjInfo[i];
                    Long curDimObjId = Long.parseLong(curDimObjInfo.getString("org_id"));
                    boolean ifFound = false;
                    for (int j = 0; j < dimObjColFromUI.size(); j++) {
                        DynamicObject row = (DynamicObject)dimObjColFromUI.get(j);
                        Long dimObjIdFromView = Long.parseLong(row.getString("org_id"));
                        if (curDimObjId.equals(dimObjIdFromView)) {
                            ifFound = true;
                            break;
                        }
                    }
                    if (!ifFound) {
                        forDelDimObjIds.add(curDimObjId);
                    }
                }
            }
            // For "DIM_ORG" this also matches blank and null dimtype. Other types, including
            // "bos_org", match exactly.
            QFilter dimTypeFilter = getDimTypeFilter(curCtrlType);
            // 页面已加载过的维度对象ID
            Set<String> hasLoadedDimObjIdsStr =
                (Set<String>)SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_HasLoadOrgIds"),
                    Set.class);
            Set<Long> hasLoadedDimObjIds;
            // Loaded IDs are cached as strings and converted to Long for the "org in" filter. When
            // the cache is absent the set is empty.
            if (hasLoadedDimObjIdsStr != null) {
                hasLoadedDimObjIds = hasLoadedDimObjIdsStr.stream().map(Long::valueOf).collect(Collectors.toSet());
            } else {
                hasLoadedDimObjIds = new HashSet<>();
            }
            List<String> userPermIDs = new ArrayList<>();
            // 当前用户在已加载维度对象上的功能权限ID
            DynamicObject[] userPerms =
                BusinessDataServiceHelper.load("perm_userperm", "id",
                    new QFilter[] {new QFilter("user", "=", userId),
                        new QFilter("org", "in", hasLoadedDimObjIds), dimTypeFilter});
            if (userPerms != null && userPerms.length > 0) {
                for (int i = 0; i < userPerms.length; i++) {
                    userPermIDs.add(userPerms[i].getString("id"));
                }
            }
            String sql;
            Map<String, String> dimObjPermIdMap = new HashMap<>();
            // 查询不含业务角色来源明细的功能权限
            StringBuilder sbSql = new StringBuilder()
                .append("SELECT up.FID AS ID, up.FORGID AS ORGID FROM t_perm_userperm up ")
                .append("where up.fuserid = ? ");
            // 按维度类型过滤
            if ("DIM_ORG".equals(curCtrlType) || "bos_org".equals(curCtrlType)) {
                sbSql.append("AND (up.FDIMTYPE in('").append("DIM_ORG")
                    .append("','").append("bos_org").append("') ").append(" or up.FDIMTYPE is null ")
                    .append("or up.FDIMTYPE = ' ') ");
            } else if ("DIM_BCM_MODEL".equals(curCtrlType)
                || "bcm_model".equals(curCtrlType)) {
                sbSql.append("AND up.FDIMTYPE in('").append("DIM_BCM_MODEL")
                    .append("','").append("bcm_model").append("') ");
            } else {
                sbSql.append("AND (up.FDIMTYPE in('").append(curCtrlType).append("')) ");
            }
            sbSql.append("AND not EXISTS (SELECT up.FID FROM t_perm_userpermdetail upd WHERE up.fid = upd.fid and upd.FSOURCE ='3')");
            sql = sbSql.toString();
            Object[] params = new Object[] {userId};
            List<String> hasNoBizRoleUserPermIDs = DB.query(DBRoute.permission, sql, params, new ResultSetHandler<List<String>>() {

                @Override
                public List<String> handle(ResultSet rs) throws SQLException {
                    List<String> IDList = new ArrayList<>(100);
                    while (rs.next()) {
                        String id = rs.getString("ID");
                        IDList.add(id);
                        String dimObjId = rs.getString("ORGID");
                        dimObjPermIdMap.put(dimObjId, id);
                    }
                    return IDList;
                }
            });
            // After this loop userPermIDs holds only headers that still have source '3' detail
            // rows. Only their other detail rows are deleted, and those headers stay.
            if (!CollectionUtils.isEmpty(hasNoBizRoleUserPermIDs)) {
                Iterator<String> iterator = userPermIDs.iterator();
                while (iterator.hasNext()) {
                    String id = iterator.next();
                    if (hasNoBizRoleUserPermIDs.contains(id)) {
                        iterator.remove();
                    }
                }
            }
            // 删除非业务角色来源的功能权限明细
            if (userPermIDs != null && userPermIDs.size() > 0) {
                // Builds an IN list such as ('101','102').
                StringBuilder idStr = new StringBuilder("(");
                for (String id : userPermIDs) {
                    idStr.append('\'').append(id).append("',");
                }
                idStr.deleteCharAt(idStr.length() - 1);
                idStr.append(')');
                sql = new StringBuilder().append("DELETE FROM t_perm_userpermdetail ")
                    .append("WHERE FSOURCE <> '3' AND FID IN ").append(idStr).toString();
                DB.execute(DBRoute.basedata, sql);
            }
            // Headers with no source '3' details are deleted completely, limited to the loaded
            // dimension objects.
            if (hasNoBizRoleUserPermIDs != null && hasNoBizRoleUserPermIDs.size() > 0) {
                // 这里还需要删除主表
                DeleteServiceHelper.delete("perm_userperm", new QFilter[] {
                    new QFilter("id", "in", hasNoBizRoleUserPermIDs), new QFilter("org", "in", hasLoadedDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            }
            // Only the keys are used. The value is the number of permission rows.
            Map<DynamicObject, Integer> userPermObjsForSave = new HashMap<>();

            for (int i = 0; i < dimObjColFromUI.size(); i++) {
                DynamicObject row = (DynamicObject)dimObjColFromUI.get(i);
                // 界面上的维度对象ID
                Long curDimObjId = Long.parseLong(row.getString("org_id"));
                List<Long> dimObjIds = new ArrayList<>();
                dimObjIds.add(curDimObjId);
                // 取界面上该维度对象已勾选的功能权限
                UserFuncPermTreeUtil util = new UserFuncPermTreeUtil(allFuncPermTreeView,
                    new TreeView[] {funcPermTreeView, fieldPermTreeView, dataPermTreeView}, dimObjIds, appNum,
                    curCtrlType, curDimObjId);
                List<Map<String, String>> userPermInfoList = util.getCurPermData();
                if (userPermInfoList.size() > 0) {
                    String id;
                    DynamicObject userPermObj = null;
                    // 读取已有的功能权限
                    StringBuilder selField = new StringBuilder().append("id").append(',').append("user").append(',')
                        .append("org").append(',').append("includesuborg").append(',').append("dimtype").append(',')
                        .append("entryentity").append(',').append("bizapp").append(',').append("entitytype").append(',')
                        .append("permitem").append(',').append("controlmode").append(',').append("source");
                    // This runs after the deletes above. A deleted header therefore comes back
                    // null and is recreated under its previous ID from dimObjPermIdMap.
                    userPermObj = BusinessDataServiceHelper.loadSingle("perm_userperm", selField.toString(),
                        new QFilter[] {new QFilter("user", "=", userId), new QFilter("org", "=", curDimObjId),
                            dimTypeFilter});
                    // These values come from the existing header when one was loaded and from the
                    // new values otherwise. They are copied into every detail row.
                    Long dUserId = 0L;
                    Long dDimId = 0L;
                    String dDimType = "";
                    Boolean dInclude = Boolean.FALSE;
                    // 没有时新建
                    if (userPermObj == null) {
                        userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
                        // 沿用已有的功能权限ID
                        id = dimObjPermIdMap.get(curDimObjId.toString());
                        if (StringUtils.isNotEmpty(id)) {
                            userPermObj.set("id", id);
                        }
                        userPermObj.set("user", userId);
                        userPermObj.set("org", curDimObjId);
                        userPermObj.set("dimtype", curCtrlType);
                        dUserId = userId;
                        dDimId = curDimObjId;
                        dDimType = curCtrlType;
                    } else {
                        dUserId = userPermObj.getLong("user_id");
                        dDimId = userPermObj.getLong("org_id");
                        dDimType = userPermObj.getString("dimtype");
                    }
                    // 包含下级取界面上的设置
                    boolean includeSubOrgFromUI = row.getBoolean("org_include_sub_org");
                    dInclude = includeSubOrgFromUI;
                    userPermObj.set("includesuborg", includeSubOrgFromUI);
                    DynamicObjectCollection userPermEntry = userPermObj.getDynamicObjectCollection("entryentity");
                    // 把功能权限清单写入分录
                    for (Map<String, String> data : userPermInfoList) {
                        DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
                        String appId = data.get("appId");
                        String entityNum = data.get("entityNumber");
                        newRow.set("bizapp", appId);
                        newRow.set("entitytype", entityNum);
                        newRow.set("permitem", data.get("permItemId"));
                        newRow.set("controlmode", "10");
                        // Source "1" marks directly assigned rows. They differ from source '3'
                        // rows, which the detail delete above keeps.
                        newRow.set("source", "1");
                        newRow.set("userfield", dUserId);
                        newRow.set("dim_id", dDimId);
                        // Every organisation-type dimension is written to detail rows as
                        // "bos_org".
                        newRow.set("dim_type",
                            IsoDimHelper.checkOrgDim(dDimType) ? "bos_org" : dDimType);
                        // The result is "1" only for TRUE and "0" for null or FALSE. For example,
                        // TRUE gives "1".
                        newRow.set("includesub", null != dInclude && !Boolean.FALSE.equals(dInclude) ? "1" : "0");
                        userPermEntry.add(newRow);
                        // Collected per app for the license grouping at the end.
                        appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                    }
                    userPermObjsForSave.put(userPermObj, userPermInfoList.size());
                } else {
                    // 该维度对象上没有任何权限时，已加载过的记为待删除
                    boolean ifLoaded = ifLoadedDimObjId(curDimObjId);
                    if (ifLoaded) {
                        forDelDimObjIds.add(curDimObjId);
                    }
                }
            }
            for (DynamicObject userPermObj : userPermObjsForSave.keySet()) {
                SaveServiceHelper.save(userPermObj.getDataEntityType(), new Object[] {userPermObj});
            }
            // This repeats the header delete for dimension objects queued for deletion, including
            // those not loaded on the page.
            if (hasNoBizRoleUserPermIDs != null && hasNoBizRoleUserPermIDs.size() > 0) {
                // 这里还需要删除主表
                DeleteServiceHelper.delete("perm_userperm", new QFilter[] {
                    new QFilter("id", "in", hasNoBizRoleUserPermIDs), new QFilter("org", "in", forDelDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            }
            // 读取该用户在待删除维度对象上分配的字段权限
            DynamicObjectCollection userFieldPermDoc =
                QueryServiceHelper.query("perm_userfieldperm", "fieldperm.id", new QFilter[] {
                    new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                    new QFilter("dimtype", "=", curCtrlType)});
            List<String> fieldPermIds = new ArrayList<>();
            if (userFieldPermDoc != null && userFieldPermDoc.size() > 0) {
                for (DynamicObject userFieldPermDObj : userFieldPermDoc) {
                    String fieldPermId = userFieldPermDObj.getString("fieldperm.id");
                    fieldPermIds.add(fieldPermId);
                }
            }
            // 删除主表数据
            if (fieldPermIds != null && fieldPermIds.size() > 0) {
                DeleteServiceHelper.delete("perm_fieldperm",
                    new QFilter[] {new QFilter("id", "in", fieldPermIds)});
            }
            // 删除该用户在待删除维度对象上分配的字段权限的映射
            DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[] {
                new QFilter("user", "=", userId), new QFilter("org", "in", forDelDimObjIds),
                new QFilter("dimtype", "=", curCtrlType)});
            // 按应用和业务对象为用户分配许可分组
            if (appEntityTempMap != null && appEntityTempMap.size() > 0) {
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
            }
        } catch (Exception e) {
            logger.error("保存异常", e);
            h.markRollback();
        } finally {
            h.close();
        }
        // This also runs after a rollback.
        notifyTooMuchAssignPerm();
        // 清理待删除维度对象的页面缓存
        clearDimObjPageCache(forDelDimObjIds);
    }

    /**
     * Only "DIM_ORG" gets the blank/null compatibility.
     */
    private QFilter getDimTypeFilter(String permDimType) {
        QFilter dimTypeFilter = null;
        // 组织维度兼容维度类型为空格或空值的数据
        QFilter orgDimTypeFilter = new QFilter("dimtype", "=", "DIM_ORG")
            .or(new QFilter("dimtype", "=", " "))
            .or(new QFilter("dimtype", "is null", null));
        if ("DIM_ORG".equals(permDimType)) {
            dimTypeFilter = orgDimTypeFilter;
        } else {
            dimTypeFilter = new QFilter("dimtype", "=", permDimType);
        }
        return dimTypeFilter;
    }

    private boolean ifLoadedDimObjId(Long pDimObjId) {
        Set<String> hasLoadedIds =
            (Set<String>)SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_HasLoadOrgIds"),
                Set.class);
        boolean hasLoaded = false;
        // Each cached string is compared as a Long, so "42" matches 42L.
        for (String hasLoadedOrgId : hasLoadedIds) {
            if (pDimObjId.equals(Long.valueOf(hasLoadedOrgId))) {
                hasLoaded = true;
                break;
            }
        }
        return hasLoaded;
    }

}
