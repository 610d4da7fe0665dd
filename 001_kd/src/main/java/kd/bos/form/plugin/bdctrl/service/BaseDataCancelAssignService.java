/*
 * Cancels the assignment of base data records to selected use organizations, then removes the
 * matching rows from the entity's use-registration, personalization and use-range tables. The
 * constructor takes copies of the caller's maps from data id to selected use org ids, from org id
 * to name, and from data id to number. cancelAssign is the single entry point and runs the steps
 * in order: permission check, extension-plugin check, loading records that share a master,
 * building the org tree of the control view, reading existing assignments of child orgs, deciding
 * per (data, org) pair, batch deletion, and one user notice. Pairs blocked along the way are
 * collected in failedKey and in instance maps that the notice step reads.
 */
package kd.bos.form.plugin.bdctrl.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BaseDataCancelAssignService {
    /**
     * Used only by executeDelete, where a failed batch delete is logged instead of thrown.
     */
    private static final Log LOG = LogFactory.getLog(BaseDataCancelAssignService.class);
    private static final String SYSTEM_TYPE = "bos-bd-formplugin";

    private static final String ENTITY_ORG_STRUCTURE = "bos_org_structure";
    private static final String SUFFIX_BD_USE_REG = "UseReg";
    private static final String SUFFIX_BD_EXC = "Exc";
    private static final String SUFFIX_BD_USE_RANGE = "_U";
    /**
     * Permission item id passed to PermissionServiceHelper.checkPermission in preValidate.
     */
    private static final String PERM_UN_ASSIGN = "80513209000000ac";
    private static final String PARAM_ENTITY_NUMBER = "entityNumber";

    private static final String FIELD_ORG_ID = "org.id";
    private static final String FIELD_ORG_PARENT_ID = "parent.id";

    private IFormView view;
    /**
     * Keys of pairs that could not be cancelled, each formed by joining the data id and org id
     * with no separator, e.g. data "123" and org 45 give "12345".
     */
    private List<String> failedKey = new ArrayList<>(10);
    /**
     * Number of a blocking record mapped to the org name shown in the personalization warning,
     * filled by customValidate and read by showCancelAssignTip.
     */
    private Map<String, String> personalDataMap = new HashMap<>(16);
    /**
     * Loaded records keyed by primary key, holding the selected records and every other record
     * that shares a master with them, filled by initDataInfo.
     */
    private Map<Object, DynamicObject> baseDataMap = new HashMap<>(16);
    private Map<String, String> dataId2NumberMap = new HashMap<>(16);
    /**
     * Working copy of the selection; businessValidate removes rejected orgs from these sets before
     * the main loop reads them.
     */
    private Map<String, Set<Long>> dataId2UseOrgIdMap = new HashMap<>(16);
    private Map<String, String> useOrgId2NameMap = new HashMap<>(16);

    /**
     * Each map is checked for null and then copied with putAll, which copies entries but not the
     * Set values, so removals from those sets also affect the caller's sets.
     */
    public BaseDataCancelAssignService(IFormView formView, Map<String, Set<Long>> dataId2UseOrgIdMap, Map<String, String> useOrgId2NameMap, Map<String, String> dataId2NumberMap) {
        // view
        if (null == formView) {
            throw new KDBizException("formView can not be null.");
        }
        this.view = formView;

        // dataId2UseOrgIdMap
        if (null == dataId2UseOrgIdMap) {
            throw new KDBizException("dataId2UseOrgIdMap can not be null.");
        }
        this.dataId2UseOrgIdMap.putAll(dataId2UseOrgIdMap);

        // useOrgId2NameMap
        if (null == useOrgId2NameMap) {
            throw new KDBizException("useOrgId2NameMap can not be null.");
        }
        this.useOrgId2NameMap.putAll(useOrgId2NameMap);

        // dataId2NumberMap
        if (null == dataId2NumberMap) {
            throw new KDBizException("dataId2NumberMap can not be null.");
        }
        this.dataId2NumberMap.putAll(dataId2NumberMap);
    }

    private IFormView getView() {
        return this.view;
    }

    /**
     * Returns the live list, so the caller sees every key added during cancelAssign.
     */
    public List<String> getFailedKey() {
        return this.failedKey;
    }

    /**
     * Returns true only when at least one (data, org) pair was sent to deletion; it returns false
     * with no deletion when the permission or empty-selection check fails or when the entity has
     * no control view.
     */
    public boolean cancelAssign(String entity, Long currentOrgId) {
        // 控制视图
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // 校验取消分配权限、取消分配数据
        if (!preValidate(entity, currentOrgId) || null == ctrlView) {
            return false;
        }

        // 业务校验
        Set<Long> dataIds = new HashSet<>(dataId2UseOrgIdMap.size());
        // Fills dataIds with every selected data id as a side effect, and returns one [dataId,
        // orgId] pair per selected assignment for the plugin check.
        List<Long[]> unAssignDataList = getBusinessCancelAssignCheckData(dataIds);
        // Must run before the loop below, because it removes rejected orgs from dataId2UseOrgIdMap
        // so they are not deleted.
        List<Long[]> checkResult = businessValidate(entity, unAssignDataList);

        // 基础数据相关信息
        initDataInfo(entity, dataIds);

        // 主数据ID与数据ID的对应关系
        Map<Long, List<Long>> masterId2IdMap = getMasterIdToIdInfo();
        // 获取使用组织的直接下级组织
        Map<Long, List<Long>> directSubOrgIdsMap = getDirectSubOrgIdsMap(ctrlView);
        // 查询组织架构存在直接下级的管控范围基础资料
        Map<Long, List<Long>> dataUseRegMap = getDataCuUseRegMap(directSubOrgIdsMap, entity);
        // Passes currentOrgId as the org to exclude, so rows of that org are left out of the
        // not-assigned lists.
        Map<Long, List<Long>> isNotCuDataUseRegMap = getIsNotCuDataUseRegMap(directSubOrgIdsMap, entity, currentOrgId);

        // 检查结果
        Map<Long, Set<Long>> unableCancelData = new HashMap<>(this.dataId2UseOrgIdMap.size());

        // For non-custom entities masterId stays 0, so customValidate is skipped and
        // packCustomDataParams adds nothing.
        boolean customEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
        Long viewId = (Long) ctrlView.getPkValue();
        List<Object[]> params = new ArrayList<>();
        // 业务校验完毕后收集要删除的分配数据
        for (Map.Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Long currentDataId = Long.valueOf(entry.getKey());
            Long masterId = 0L;
            DynamicObject baseData = baseDataMap.get(currentDataId);
            if (customEntity) {
                masterId = getMasterIdFromDynamicObject(baseData);
            }
            Set<Long> useOrgIds = entry.getValue();
            // baseData comes from baseDataMap, which initDataInfo loaded with the ctrlstrategy
            // field.
            String strategy = baseData.getString("ctrlstrategy");
            // 所有可控子组织
            Set<Long> subOrgIds = new HashSet<>(0);
            // Subordinate orgs are needed only for strategy "1", where customValidate looks for
            // personalized copies created under any subordinate org; for other strategies the set
            // stays empty.
            if (customEntity && "1".equals(strategy)) {
                subOrgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, new ArrayList<>(useOrgIds), true));
            }
            for (Long orgId : useOrgIds) {
                // 个性化资料
                if (customEntity && customValidate(masterId2IdMap, currentDataId.toString(), masterId, orgId, subOrgIds)) {
                    // 业务校验不通过，拿出去后面判断有没有数据可删除
                    this.failedKey.add(currentDataId.toString() + orgId);
                    continue;
                }
                // 取消该下级组织的直接上级组织分配，必须要取消这个下级组织的分配，才可以取消直接上级的
                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);

                // 不存在直接下级组织
                if (CollectionUtils.isEmpty(directSubOrgIds)) {
                    // An org with no child in the control view has nothing below it to check, so
                    // its pair is deleted directly.
                    params.add(packCancelParams(currentDataId, orgId));
                    continue;
                }

                // Any already-assigned child (direct, or reached through a selected child) that is
                // not in the selection blocks this org. For example, with A selected, B assigned
                // under A and B not selected, A goes into unableCancelData.
                Long unableOrgId = getAlreadyAssignSubOrgId(useOrgIds, currentDataId, directSubOrgIdsMap, dataUseRegMap, orgId);
                if (null != unableOrgId) {
                    unableCancelData.computeIfAbsent(currentDataId, k -> new HashSet<>(1)).add(orgId);
                    continue;
                }
                // 组织架构 和 使用范围
                params.add(packCancelParams(currentDataId, orgId));
                // 不由创建组织直接或间接分配的下级组织
                params.addAll(packNotCuParams(isNotCuDataUseRegMap, currentDataId, useOrgIds, directSubOrgIds));
                // 如果当前基础资料是个性化数据
                params.addAll(packCustomDataParams(masterId2IdMap, currentDataId, masterId, orgId));
            }

        }
        // Collects every org whose filter cache must be cleared, including orgs whose pairs ended
        // up blocked.
        Set<Long> userOrgIds = new HashSet<>(16);
        dataId2UseOrgIdMap.values().forEach(userOrgIds::addAll);
        // 删除数据
        deleteDataInfo(entity, params, userOrgIds);
        // 提示信息
        showCancelAssignTip(checkResult, unableCancelData);

        // failedKey and the blocked pairs do not change this result; only an empty delete list
        // gives false.
        return !params.isEmpty();
    }

    /**
     * 构建个性化基础资料数据
     *
     * @param masterId2IdMap
     * @param currentDataId
     * @param masterId
     * @param orgId
     * @return
     */
    private List<Object[]> packCustomDataParams(Map<Long, List<Long>> masterId2IdMap, Long currentDataId, Long masterId, Long orgId) {
        List<Long> dataIds = masterId2IdMap.get(masterId);
        if (currentDataId.equals(masterId) && !CollectionUtils.isEmpty(dataIds)) {
            List<Object[]> params = new ArrayList<>(dataIds.size());
            dataIds.forEach(dataId -> params.add(packCancelParams(dataId, orgId)));
            return params;
        }
        return Collections.emptyList();
    }

    /**
     * 为那些不是由上级组织分配的下级组织打包
     *
     * @param isNotCuDataUseRegMap
     * @param currentDataId
     * @param useOrgIds
     * @param directSubOrgIds
     * @return
     */
    private List<Object[]> packNotCuParams(Map<Long, List<Long>> isNotCuDataUseRegMap, Long currentDataId, Set<Long> useOrgIds, List<Long> directSubOrgIds) {
        List<Long> isNotCuOrgIds = getIsNotCuOrgIds(currentDataId, directSubOrgIds, isNotCuDataUseRegMap);
        if (CollectionUtils.isEmpty(isNotCuOrgIds)) {
            return Collections.emptyList();
        }
        List<Object[]> params = new ArrayList<>(isNotCuOrgIds.size());
        for (Long notCuOrgId : isNotCuOrgIds) {
            if (!useOrgIds.contains(notCuOrgId)) {
                params.add(packCancelParams(currentDataId, notCuOrgId));
            }
        }
        return params;
    }

    /**
     * 生成取消分配参数dataId,orgId
     *
     * @param dataId
     * @param orgId
     * @return
     */
    private Object[] packCancelParams(Long dataId, Long orgId) {
        Object[] param = new Object[2];
        param[0] = dataId;
        param[1] = orgId;
        return param;
    }

    /**
     * 取消分配的前置校验
     * 如果当前用户没有基础资料的取消分配权限，提示“该用户没有取消分配权限。”
     * 如果没有选中要取消分配的数据，提示“请选择要取消分配的数据。”
     *
     * @param entity         基础资料标识
     * @param currentOrgId   当前分配组织
     * @return true:通过;false：不通过
     */
    private boolean preValidate(String entity, long currentOrgId) {
        String appId = getView().getFormShowParameter().getAppId();
        RequestContext context = RequestContext.get();
        // A result of 0 from checkPermission is treated as no permission; any other value passes.
        if (PermissionServiceHelper.checkPermission(context.getCurrUserId(), currentOrgId, appId, entity, PERM_UN_ASSIGN) == 0) {
            getView().showTipNotification(ResManager.loadKDString("该用户没有取消分配权限。", "BaseDataCancelAssignService_1", SYSTEM_TYPE));
            return false;
        }
        if (dataId2UseOrgIdMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignService_2", SYSTEM_TYPE));
            return false;
        }
        return true;
    }

    /**
     * 取消分配的业务校验 将业务校验的结果返回出来
     *
     * @param entity
     * @param unAssignDataList
     * @return
     */
    private List<Long[]> businessValidate(String entity, List<Long[]> unAssignDataList) {
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (null == baseDataCtrlPlugin) {
            return Collections.emptyList();
        }
        List<Long[]> checkResult = baseDataCtrlPlugin.unAssignCheck(unAssignDataList);

        // Each returned pair is [dataId, useOrgId]; its org is removed from the working selection
        // and its key is recorded in failedKey. Pairs for a data id that is not selected are
        // skipped.
        for (Long[] dataArr : checkResult) {
            String curDataId = String.valueOf(dataArr[0]);
            Set<Long> useOrgIds = dataId2UseOrgIdMap.get(curDataId);
            if (CollectionUtils.isEmpty(useOrgIds)) {
                continue;
            }
            Long useOrgId = dataArr[1];
            useOrgIds.remove(useOrgId);
            this.failedKey.add(curDataId + useOrgId);
        }
        return checkResult;
    }

    /**
     * 删除数据信息
     *
     * @param entity
     * @param params
     * @param userOrgIds
     */
    private void deleteDataInfo(String entity, List<Object[]> params, Set<Long> userOrgIds) {
        if (CollectionUtils.isEmpty(params)) {
            return;
        }
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        DBRoute dbRoute = DBRoute.of(dt.getDBRouteKey());
        String dataTableName = dt.getAlias();
        // 删除使用登记
        executeDelete(params, dataTableName + SUFFIX_BD_USE_REG, dbRoute);

        // 如果是个性化数据，需要处理个性化组织相关信息
        boolean isCustomEntity = !BaseDataServiceHelper.isNoneCustomEntity(entity);
        if (isCustomEntity) {
            executeDelete(params, dataTableName + SUFFIX_BD_EXC, dbRoute);
        }
        // 使用控制规则
        executeDelete(params, dataTableName + SUFFIX_BD_USE_RANGE, dbRoute);
        // 清理基础资料过滤缓存
        String type = BaseDataCtrlCacheMrg.getType4BaseDataFilter();

        // Cache keys join the entity name and org id with no separator, e.g. entity "bd_x" and org
        // 100 give "bd_x100".
        List<String> keys = new ArrayList<>(userOrgIds.size());
        userOrgIds.forEach(orgId -> keys.add(entity + orgId));

        BaseDataCtrlCacheMrg.clearCache(type, keys.toArray(new String[0]));
    }

    /**
     * 删除方法
     *
     * @param params
     * @param dataTableName
     * @param dbRoute
     */
    private void executeDelete(List<Object[]> params, String dataTableName, DBRoute dbRoute) {
        try {
            String deleteUseRegSql = "delete from " + dataTableName + " where fdataid = ? and fuseorgid = ?";
            List<Object[]> deleteParamsList = new ArrayList<>(params.size());
            for (Object[] param : params) {
                deleteParamsList.add(param);
                // The size reaches a multiple of 1000 right after each full batch is filled, and
                // the list is cleared after each flush; the remainder is flushed after the loop.
                if (deleteParamsList.size() % 1000 == 0) {
                    DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
                    deleteParamsList.clear();
                }
            }
            if (!deleteParamsList.isEmpty()) {
                DB.executeBatch(dbRoute, deleteUseRegSql, deleteParamsList);
            }
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
        }
    }

    /**
     * 初始化基础资料数据
     *
     * @param entity  基础资料标识
     * @param dataIds 分配ID集合
     */
    private void initDataInfo(String entity, Set<Long> dataIds) {
        Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache(entity, "masterid", new QFilter[]{new QFilter("id", "in", dataIds)});
        Set<Long> masterIdSet = new HashSet<>(dataIds.size());
        dynamicObjects.values().forEach(bd -> masterIdSet.add(getMasterIdFromDynamicObject(bd)));
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache(entity, "masterid,createorg,ctrlstrategy", new QFilter[]{new QFilter("masterid", "in", masterIdSet)});
        this.baseDataMap.putAll(objectMap);
    }

    /**
     * 获取主数据ID和所有数据ID之间的关系
     *
     * @return 主数据ID和所有数据ID之间的关系
     */
    private Map<Long, List<Long>> getMasterIdToIdInfo() {
        Map<Long, List<Long>> masterId2IdMap = new HashMap<>(16);

        for (DynamicObject dynamicObject : this.baseDataMap.values()) {
            Long masterId = getMasterIdFromDynamicObject(dynamicObject);
            masterId2IdMap.computeIfAbsent(masterId, k -> new ArrayList<>(1)).add((Long) dynamicObject.getPkValue());
        }
        return masterId2IdMap;
    }

    /**
     * 取消分配的个性化数据校验
     *
     * @param masterId2IdMap
     * @param currentDataId
     * @param masterId
     * @param useOrgId
     * @param subOrgIds
     * @return true：不满足取消分配条件；false：满足取消分配条件
     */
    private boolean customValidate(Map<Long, List<Long>> masterId2IdMap, String currentDataId, Long masterId, Long useOrgId,
                                   Set<Long> subOrgIds) {
        List<Long> dataIds = masterId2IdMap.get(masterId);
        for (Long dataId : dataIds) {
            DynamicObject curObj = this.baseDataMap.get(dataId);
            Long createOrgId = curObj.getLong("createorg.id");
            String ctrlStrategy = curObj.getString("ctrlstrategy");
            if ("1".equals(ctrlStrategy)) {
                // The master record is its own entry in the group and is never a personalized
                // copy.
                if (masterId.equals(dataId)) {
                    continue;
                }
                if (subOrgIds.contains(createOrgId)) {
                    String createOrgName = String.valueOf((Object) curObj.get("createorg.name"));
                    this.personalDataMap.put(curObj.getString("number"), createOrgName);
                    return true;
                }
            } else {
                if (!masterId.equals(dataId) && useOrgId.equals(createOrgId)) {
                    // In this branch the warning shows the selected record's number and the use
                    // org's name, taken from the constructor maps, rather than the blocking
                    // record's.
                    this.personalDataMap.put(dataId2NumberMap.get(currentDataId), useOrgId2NameMap.get(String.valueOf(useOrgId)));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取 masterId
     *
     * @param baseData
     * @return
     */
    private Long getMasterIdFromDynamicObject(DynamicObject baseData) {
        Long masterId = 0L;
        if (baseData == null) {
            return masterId;
        }
        Object value = baseData.get("masterid");
        if (value instanceof DynamicObject) {
            DynamicObject masterObj = (DynamicObject) value;
            masterId = (Long) masterObj.getPkValue();
        } else if (value instanceof Long) {
            masterId = (Long) baseData.get("masterid");
        }
        return masterId;
    }

    /**
     * 获取使用组织的直接下级组织
     *
     * @param ctrlView
     * @return k-直接上级组织id；v-下级组织集合
     */
    private Map<Long, List<Long>> getDirectSubOrgIdsMap(DynamicObject ctrlView) {
        ORM orm = ORM.create();
        Map<Long, List<Long>> directSubOrgIdsMap = new HashMap<>(16);
        Set<Long> orgIds=new HashSet<>(16);
        // 先把组织都放到Map中k为组织id,v=为下级组织(空List)
        for (Map.Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Set<Long> dataOrgIds = entry.getValue();
            orgIds.addAll(dataOrgIds);
            // Iterates the accumulated set, so orgs from earlier entries are reset to new empty
            // lists; this happens before the query fills them.
            for (Long orgId : orgIds) {
                directSubOrgIdsMap.put(orgId, new ArrayList<>(16));
            }
        }
        // Only child-parent links inside the entity's control view and under a selected parent are
        // read.
        QFilter[] filters = new QFilter[]{new QFilter("view.id", "=", ctrlView.getPkValue()), new QFilter("parent.id", "in", orgIds)};
        try (DataSet ds = orm.queryDataSet(getClass().getName(), ENTITY_ORG_STRUCTURE, "org.id,parent.id", filters)) {
            for (Row row : ds) {
                Long orgId = row.getLong(FIELD_ORG_ID);
                Long orgParentId = row.getLong(FIELD_ORG_PARENT_ID);
                if (null != orgId && null != orgParentId) {
                    // The parent is always a selected org because of the filter, so the lookup
                    // finds a list.
                    directSubOrgIdsMap.get(orgParentId).add(orgId);
                }
            }
        }
        return directSubOrgIdsMap;
    }

    /**
     * 获取业务校验需要的数据
     *
     * @param dataIds
     * @return
     */
    private List<Long[]> getBusinessCancelAssignCheckData(Set<Long> dataIds) {
        List<Long[]> unAssignDataList = new ArrayList<>(10);
        for (Map.Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            Long dataId = Long.valueOf(entry.getKey());
            dataIds.add(dataId);
            for (Long orgId : entry.getValue()) {
                Long[] unAssignData = new Long[2];
                unAssignData[0] = dataId;
                unAssignData[1] = orgId;
                unAssignDataList.add(unAssignData);
            }
        }
        return unAssignDataList;
    }

    /**
     * 获取基础资料和直接下级组织中已分配的使用组织之间的关系
     *
     * @param directSubOrgIdsMap
     * @param entity
     * @return
     */
    private Map<Long, List<Long>> getDataCuUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity) {

        return getDataUseRegMap(directSubOrgIdsMap, entity, null, true);
    }

    /**
     * 获取没有由创建组织分配的那部分数据使用范围
     *
     * @param directSubOrgIdsMap 组织和直接下级组织之间的关系
     * @param entity             基础资料标识
     * @return k-dataId；v-useOrgIds
     */
    private Map<Long, List<Long>> getIsNotCuDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity, Long createOrgId) {

        return getDataUseRegMap(directSubOrgIdsMap, entity, createOrgId, false);
    }

    /**
     * 获取使用范围控制数据
     *
     * @param directSubOrgIdsMap    k-组织;v-直接下级组织
     * @param entity                基础资料标识
     * @param isSelectCuData true：查已分配且控制策略为1的数据；false：查未分配的数据
     * @return k-dataId；v-useOrgIds
     */
    private Map<Long, List<Long>> getDataUseRegMap(Map<Long, List<Long>> directSubOrgIdsMap, String entity, Long createOrgId, boolean isSelectCuData) {

        Set<Object> orgIds = new HashSet<>(16);
        List<Object> dataIds = new ArrayList<>(dataId2UseOrgIdMap.size());

        for (Map.Entry<String, Set<Long>> entry : dataId2UseOrgIdMap.entrySet()) {
            String dataId = entry.getKey();
            dataIds.add(Long.valueOf(dataId));
            for (Long orgId : entry.getValue()) {
                List<Long> directSubOrgIds = directSubOrgIdsMap.get(orgId);
                if (!CollectionUtils.isEmpty(directSubOrgIds)) {
                    orgIds.addAll(directSubOrgIds);
                }
            }
        }
        // With no child org anywhere, the query is skipped and an empty map is returned.
        if (orgIds.isEmpty()) {
            return new HashMap<>(0);
        }
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String dataTableName = dt.getAlias();
        String dataTableUseName = dataTableName + SUFFIX_BD_USE_REG;
        SqlBuilder sqlBuilder = new SqlBuilder();
        // Joins the use-registration table with the main table so only rows whose data record
        // still exists are read.
        sqlBuilder.append(String.format("SELECT mu.fdataid,mu.fuseorgid uoid from %s mu INNER JOIN %s m on m.fid = mu.fdataid where ", dataTableUseName, dataTableName));
        sqlBuilder.appendIn("mu.fdataid", dataIds).append(" and ");
        sqlBuilder.appendIn("mu.fuseorgid", orgIds.toArray());
        if (isSelectCuData) {
            sqlBuilder.append(" and mu.FisAssign = '1' and mu.fctrlstrategy = '1';");
        } else {
            sqlBuilder.append(" and mu.FisAssign = '0';");
        }
        return DB.query(DBRoute.of(dt.getDBRouteKey()), sqlBuilder, rs -> {
            Map<Long, List<Long>> map = new HashMap<>(orgIds.size());
            while (rs.next()) {
                Long dataId = rs.getLong(1);
                Long useOrgId = rs.getLong(2);
                if (isSelectCuData) {
                    map.computeIfAbsent(dataId, k -> new ArrayList<>(16)).add(useOrgId);
                } else {
                    // In this mode each matching data id gets a list even when its only row is
                    // skipped. With a null createOrgId, no org is ever added.
                    List<Long> orgIdList = map.computeIfAbsent(dataId, k -> new ArrayList<>(16));
                    if (null != createOrgId && !createOrgId.equals(useOrgId)) {
                        orgIdList.add(useOrgId);
                    }
                }
            }
            return map;
        });
    }

    /**
     * 判断直接或间接下级存不存在下级组织没有取消分配
     *
     * @param useOrgIds          分配组织
     * @param dataId             基础资料
     * @param directSubOrgIdsMap
     * @param dataUseRegMap      组织分配情况
     * @param currentOrgId       当前组织
     * @return
     */
    private boolean existSubOrgHaveNoCancel(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
                                            Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {
        List<Long> useOrgList = dataUseRegMap.get(dataId);
        if (CollectionUtils.isEmpty(useOrgList)) {
            return false;
        }

        Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
        for (Long useOrgId : useOrgList) {
            if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取已分配的下级组织id
     *
     * @param useOrgIds          分配组织
     * @param dataId             基础资料
     * @param directSubOrgIdsMap
     * @param dataUseRegMap      组织分配情况
     * @param currentOrgId       当前正在取消与分配的组织
     * @return
     */
    private Long getAlreadyAssignSubOrgId(Set<Long> useOrgIds, Long dataId, Map<Long, List<Long>> directSubOrgIdsMap,
                                          Map<Long, List<Long>> dataUseRegMap, Long currentOrgId) {
        List<Long> useOrgList = dataUseRegMap.get(dataId);
        if (CollectionUtils.isEmpty(useOrgList)) {
            return null;
        }

        Set<Long> directAndInDirectSubOrgIds = getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, currentOrgId);
        for (Long useOrgId : useOrgList) {
            if (directAndInDirectSubOrgIds.contains(useOrgId) && !useOrgIds.contains(useOrgId)) {
                return useOrgId;
            }
        }
        return null;
    }

    /**
     * 获取该组织的直接和间接下级组织
     *
     * @param directSubOrgIdsMap   组织和直接下级组织之间的关系
     * @param currentSelectOrgId
     * @return
     */
    private Set<Long> getDirectAndInDirectSubOrgIds(Map<Long, List<Long>> directSubOrgIdsMap, Long currentSelectOrgId) {
        Set<Long> directAndInDirectSubOrgIds = new HashSet<>(directSubOrgIdsMap.size());
        List<Long> directSubOrgIds = directSubOrgIdsMap.get(currentSelectOrgId);
        directAndInDirectSubOrgIds.addAll(directSubOrgIds);
        for (Long inDirectSubOrgId : directSubOrgIds) {
            List<Long> inDirectSubOrgIds = directSubOrgIdsMap.get(inDirectSubOrgId);
            if (CollectionUtils.isEmpty(inDirectSubOrgIds)) {
                continue;
            }
            // The recursive call is reached only when the child has children of its own, which
            // also keeps the lookup in the called method from returning null.
            directAndInDirectSubOrgIds.addAll(getDirectAndInDirectSubOrgIds(directSubOrgIdsMap, inDirectSubOrgId));
        }
        return directAndInDirectSubOrgIds;
    }

    /**
     * 将不是由基础资料创建组织分配的下级组织打包
     *
     * @param dataId
     * @param directSubOrgIds
     * @param isNotCuDataUseRegMap
     * @return
     */
    private List<Long> getIsNotCuOrgIds(Long dataId, List<Long> directSubOrgIds, Map<Long, List<Long>> isNotCuDataUseRegMap) {
        List<Long> useOrgIds = isNotCuDataUseRegMap.get(dataId);
        List<Long> isNotCuOrgIds = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(useOrgIds)) {
            return isNotCuOrgIds;
        }
        for (Long useOrgId : useOrgIds) {
            if (directSubOrgIds.contains(useOrgId)) {
                isNotCuOrgIds.add(useOrgId);
            }
        }
        return isNotCuOrgIds;
    }

    /**
     * 展示取消分配的提示信息
     *
     * @param checkResult
     * @param unableCancelData
     */
    private void showCancelAssignTip(List<Long[]> checkResult, Map<Long, Set<Long>> unableCancelData) {
        if (!this.personalDataMap.isEmpty()) {
            List<String> numbers = new ArrayList<>(this.personalDataMap.keySet());
            // HashMap key order is unspecified, so which blocking record is named is not fixed
            // when there are several.
            String number = numbers.get(0);
            String msg = ResManager.loadKDString("%1$s：在组织“%2$s”中存在个性化数据，请先删除个性化数据再取消分配。", "BaseDataCancelAssignService_3", SYSTEM_TYPE);
            getView().showTipNotification(String.format(msg, number, this.personalDataMap.get(number)));
            return;
        }
        if (unableCancelData.isEmpty()) {
            if (checkResult.isEmpty()) {
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "BaseDataCancelAssignService_4", SYSTEM_TYPE));
            } else {
                // Names the first rejected record and gives the total count of rejected pairs, not
                // of distinct records.
                String number = this.dataId2NumberMap.get(String.valueOf(checkResult.get(0)[0]));
                String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "BaseDataCancelAssignService_5", SYSTEM_TYPE);
                getView().showTipNotification(String.format(msg, number, checkResult.size()));
            }
            return;
        } else {
            if (checkResult.isEmpty()) {
                int failSize = getUnableCancelAssignDataSize(unableCancelData);
                String msg = getUnableCancelAssignMsg(unableCancelData, failSize);
                // Several blocked pairs go into a message dialog with one line each; a single pair
                // uses a short tip.
                if (failSize > 1) {
                    String title = ResManager.loadKDString("存在%1$s条取消分配失败数据。", "BaseDataCancelAssignService_6", SYSTEM_TYPE);
                    getView().showMessage(String.format(title, failSize), msg, MessageTypes.Default);
                } else {
                    getView().showTipNotification(msg);
                }
                return;
            }
            // When the plugin rejected pairs and others were blocked by child orgs, only the
            // plugin count is reported.
            String number = this.dataId2NumberMap.get(String.valueOf(checkResult.get(0)[0]));
            String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。", "BaseDataCancelAssignService_5", SYSTEM_TYPE);
            getView().showTipNotification(String.format(msg, number, checkResult.size()));
        }

    }

    /**
     * 返回无法取消分配的提示信息
     *
     * @param unableCancelData
     * @param failSize
     * @return
     */
    private String getUnableCancelAssignMsg(Map<Long, Set<Long>> unableCancelData, int failSize) {
        Set<Long> orgIds = new HashSet<>();
        unableCancelData.values().forEach(orgIds::addAll);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", filters);
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));
        List<String> alreadyAssignMsg = new ArrayList<>(unableCancelData.size());

        for (Map.Entry<Long, Set<Long>> entry : unableCancelData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = dataId2NumberMap.get(dataId.toString());
            Set<Long> values = entry.getValue();
            for (Long orgId : values) {
                if (1 == failSize) {
                    String msg = ResManager.loadKDString("%1$s：在“%2$s”取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。", "BaseDataCancelAssignService_7", SYSTEM_TYPE);
                    return String.format(msg, dataNumber, orgNameMap.get(orgId));
                } else {
                    String msg = ResManager.loadKDString("%1$s：请先在“%2$s”的下级组织取消分配。", "BaseDataCancelAssignService_0", SYSTEM_TYPE);
                    alreadyAssignMsg.add(String.format(msg, dataNumber, orgNameMap.get(orgId)));
                }
            }
        }
        return String.join("\r\n", alreadyAssignMsg);
    }

    /**
     * 获取无法取消分配的条数据
     *
     * @param unableCancelData
     * @return
     */
    private int getUnableCancelAssignDataSize(Map<Long, Set<Long>> unableCancelData) {
        if (unableCancelData.isEmpty()) {
            return 0;
        }
        int size = 0;
        Collection<Set<Long>> values = unableCancelData.values();
        for (Set<Long> orgIds : values) {
            size += orgIds.size();
        }
        return size;
    }

}
