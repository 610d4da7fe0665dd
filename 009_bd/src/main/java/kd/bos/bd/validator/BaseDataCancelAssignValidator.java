/*
 * Checks whether base-data records may have their assignment to use-organizations withdrawn, and
 * reports why not when they can't. Each public validate entry first checks the cancel-assign
 * function permission. It then collects (data id, org id) pairs, along with number, org-name and
 * control-strategy lookups, into this instance's maps and hands them to executeValidate.
 * executeValidate runs the entity's control plugin, then a personalized-data check and a
 * subordinate-assignment check over direct subordinate orgs; blocked pairs go into
 * unableCancelAssignMap and are finally stripped from dataIdToUseOrgMap. Callers then read
 * getCancelData for the pairs still allowed and call showCancelTipNotification for the outcome,
 * and since no field is ever cleared, a second validate on one instance adds to the first one's
 * results.
 */
package kd.bos.bd.validator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 取消分配校验
 */
public class BaseDataCancelAssignValidator extends AbstractBaseDataValidator {

    private static final Log LOGGER = LogFactory.getLog(BaseDataCancelAssignValidator.class);

    /**
     * Permission item id handed to checkFunctionPermission in hasCancelPermission; it is used
     * nowhere else.
     */
    private static final String UN_ASSIGN_PERM = "80513209000000ac";

    /**
     * Field keys of the entry grid rows, read by the EntryGrid overload of getCancelAssignData.
     */
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String KEY_DATA_ID = "dataid";
    private static final String KEY_USE_ORG_ID = "useorgid";
    private static final String KEY_USE_ORG_NAME = "useorg";

    /*选择需要取消分配的数据id与对应的使用组织id*/
    private Map<Long, Set<Long>> dataIdToUseOrgMap = new HashMap<>(16);
    /*选择需要取消分配的数据以及对应组织中, 在本组织或下级组织存在个性化数据, 不能取消分配*/
    private Map<Long, Set<Long>> customData = new HashMap<>(16);
    /*选择需要取消分配的数据以及对应组织中, 在下级组织中有分配数据, 并且分配组织没有选择需要取消分配的, 不能取消分配*/
    private Map<Long, Set<Long>> assignData = new HashMap<>(16);
    /*业务插件校验通不过的, 以及因个性化和分配校验通不过的*/
    private Map<Long, Set<Long>> unableCancelAssignMap = new HashMap<>(16);

    /**
     * Pairs [dataId, orgId] rejected by the entity's control plugin. It stays the initial empty
     * list when the entity has no plugin, and pairs whose data id was not selected are kept in it
     * too, so its size feeds the failure count as returned.
     */
    private List<Long[]> businessCheckResult = new ArrayList<>(10);

    /**
     * Source data ids with at least one personalized copy whose ctrlstrategy is "2"; for these
     * only the selected org itself is checked for personalization, never its subordinates.
     */
    private Set<Long> freeDataIds = new HashSet<>(16);

    /**
     * Data id to data number, used to name records in every message.
     */
    private Map<Long, String> dataNumberMap = new HashMap<>(16);
    
    /**
     * Org id to name taken from the selection, used by showCustomTipNotification;
     * showCancelTipNotification queries its own names instead.
     */
    private Map<Long, String> orgNameMap = new HashMap<>(16);

    /**
     * Data id to control strategy; the value "2" skips the subordinate-assignment check in
     * basicsValidate.
     */
    private Map<Long, String> dataStrategyMap = new HashMap<>(16);

    public BaseDataCancelAssignValidator(IFormView view) {
        this.view = view;
    }

    /**
     * 选择多条数据及使用组织进行取消分配
     */
    public boolean validate(Map<String, String> dataMap, ListSelectedRowCollection orgCollection, String entity, String ctrlStrategy) {
        // Permission is checked before any field is filled, so a refused call leaves every map
        // empty.
        if (!hasCancelPermission(entity)) {
            return false;
        }
        FormShowParameter showParameter = view.getFormShowParameter();
        // The form's useOrgId custom parameter must be present; the org it names is left out of
        // the pairs built below.
        Long currentOrgId = Long.valueOf(showParameter.getCustomParam("useOrgId").toString());
        List<Long[]> cancelAssignDataList = new ArrayList<>(dataMap.size());

        // Every data id gets the same ctrlStrategy, so this overload needs no strategy query.
        // Example: two data ids and three selected orgs, one of them the current org, give four
        // pairs.
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            Long dataId = Long.valueOf(entry.getKey());
            dataNumberMap.put(dataId, entry.getValue());
            dataStrategyMap.put(dataId, ctrlStrategy);
            for (ListSelectedRow org : orgCollection) {
                Long orgId = (Long) org.getPrimaryKeyValue();
                if (orgId.equals(currentOrgId)) {
                    // 跳过当前组织
                    continue;
                }
                orgNameMap.put(orgId, org.getName());
                // Data whose only selected org is the current org never enters dataIdToUseOrgMap,
                // so nothing is cancelled for it.
                dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(orgCollection.size())).add(orgId);
                cancelAssignDataList.add(new Long[]{dataId, orgId});
            }
        }
        return executeValidate(entity, cancelAssignDataList);
    }

    /**
     * 对单条数据, 按列表中选择的使用组织取消分配
     */
    public boolean validate(String entity, BillList billList, DynamicObject baseData) {
        if (!hasCancelPermission(entity)) {
            return false;
        }
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            // 请选择要取消分配的组织
            view.showTipNotification(ResManager.loadKDString("请选择要取消分配的组织。", "BaseDataCancelAssignValidator_3", "bos-bd-business"));
            return false;
        }
        // One data id is paired with each org selected in the list, and its strategy is read from
        // baseData itself.
        List<Long[]> cancelAssignDataList = getCancelAssignData(billList, baseData);
        return executeValidate(entity, cancelAssignDataList);
    }

    /**
     * 按分录中选择的数据与使用组织取消分配
     */
    public boolean validate(String entity) {
        if (!hasCancelPermission(entity)) {
            return false;
        }
        EntryGrid billList = view.getControl(ENTRY_ENTITY);
        int[] selectRows = billList.getSelectRows();
        if (selectRows.length == 0) {
            // 请选择要取消分配的数据。
            view.showTipNotification(ResManager.loadKDString("请选择要取消分配的数据。", "BaseDataCancelAssignValidator_1", "bos-bd-business"));
            return false;
        }
        // Each selected entry row supplies its own data id and org, and strategies are then
        // queried by mappingDataStrategy.
        List<Long[]> cancelAssignDataList = getCancelAssignData(billList, entity);
        return executeValidate(entity, cancelAssignDataList);
    }

    /**
     * 校验并统计数据
     */
    private boolean executeValidate(String entity, List<Long[]> cancelAssignDataList) {
        // 业务插件校验
        businessValidate(entity, cancelAssignDataList);
        // Order matters: the plugin check has already removed rejected orgs from
        // dataIdToUseOrgMap, so basicsValidate neither looks up nor flags them; basicsValidate
        // then fills unableCancelAssignMap, and only after that are those orgs removed here.
        try {
            // 基础校验
            basicsValidate(entity);
            // 移除不能取消分配的组织
            for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
                Long dataId = entry.getKey();
                Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
                if (CollectionUtils.isEmpty(unableCancelOrgIds)) {
                    continue;
                }
                Set<Long> selectOrgIds = entry.getValue();
                // Removing in place leaves an empty set rather than a missing key for data whose
                // orgs are all blocked, and getCancelData then yields no pair for it.
                selectOrgIds.removeAll(unableCancelOrgIds);
            }
            // true only means the checks ran; blocked pairs are reported through the getters and
            // showCancelTipNotification, not through this value.
            return true;
        } catch (Exception e) {
            // Any exception from basicsValidate, such as a failed query, ends in a log entry, a
            // tip and false, while the maps keep whatever was recorded before it.
            LOGGER.error("取消分配校验失败", e);
            // 取消分配相关校验异常，请联系管理员。
            view.showTipNotification(ResManager.loadKDString("取消分配相关校验异常，请联系管理员。", "BaseDataCancelAssignValidator_2", "bos-bd-business"));
        }
        return false;
    }

    /**
     * 是否有基础资料取消分配权限
     */
    private boolean hasCancelPermission(String entity) {
        String useOrgId = view.getFormShowParameter().getCustomParam("useOrgId").toString();
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // A result of 0 is taken as no permission; any other value lets validation go on.
        if (PermissionServiceHelper.checkFunctionPermission(userId, Long.parseLong(useOrgId), entity, UN_ASSIGN_PERM) == 0) {
            // 该用户没有取消分配权限。
            view.showTipNotification(ResManager.loadKDString("该用户没有取消分配权限。", "BaseDataCancelAssignValidator_0", "bos-bd-business"));
            return false;
        }
        return true;
    }

    /**
     * 执行业务校验
     */
    private void businessValidate(String entity, List<Long[]> cancelAssignDataList) {
        // Entities without a control plugin skip this step and keep businessCheckResult as its
        // empty initial list.
        IBaseDataCtrlPlugin baseDataCtrlPlugin = BaseDataServiceHelper.getBaseDataCtrlPlugin(entity);
        if (baseDataCtrlPlugin == null) {
            return;
        }
        this.businessCheckResult = baseDataCtrlPlugin.unAssignCheck(cancelAssignDataList);
        for (Long[] check : this.businessCheckResult) {
            Long dataId = check[0];
            // Pairs for data not in dataIdToUseOrgMap are ignored here but stay in
            // businessCheckResult.
            Set<Long> useOrgIds = dataIdToUseOrgMap.get(dataId);
            if (null == useOrgIds) {
                continue;
            }
            Long orgId = check[1];
            // The org leaves the selection before basicsValidate runs, and is also recorded as
            // unable so the assignment check skips it.
            useOrgIds.remove(orgId);
            unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
        }
    }

    /**
     * 获取选择的取消分配数据, 以及将数据编号、数据id对应的使用组织id、使用组织名称分别放入dataNumberMap、orgNameMap
     */
    private List<Long[]> getCancelAssignData(EntryGrid billList, String entity) {
        List<Long[]> cancelAssignDataList = new ArrayList<>(10);
        // Selected row indexes index straight into the entry data array, so the grid rows and its
        // data entities must line up.
        DynamicObject[] objs = billList.getEntryData().getDataEntitys();
        int[] selectRows = billList.getSelectRows();

        for (int i : selectRows) {
            String number = objs[i].getString("number");
            String useOrgName = objs[i].getString(KEY_USE_ORG_NAME);
            Long dataId = objs[i].getLong(KEY_DATA_ID);
            Long useOrgId = objs[i].getLong(KEY_USE_ORG_ID);
            dataNumberMap.put(dataId, number);
            // A later row with the same org id overwrites that org's name, and a data id listed in
            // several rows collects all its orgs into one set.
            orgNameMap.put(useOrgId, useOrgName);
            dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(useOrgId);
            cancelAssignDataList.add(new Long[]{dataId, useOrgId});
        }

        // Strategies are looked up for every data id in dataNumberMap once all rows are read.
        mappingDataStrategy(entity);
        return cancelAssignDataList;
    }

    /**
     * 获取选择的取消分配数据, 以及将数据编号、数据id对应的使用组织id、使用组织名称分别放入dataNumberMap、orgNameMap
     */
    private List<Long[]> getCancelAssignData(BillList billList, DynamicObject baseData) {
        List<Long[]> cancelAssignDataList = new ArrayList<>(10);
        Long dataId = baseData.getLong("id");

        dataNumberMap.put(dataId, baseData.getString("number"));
        dataStrategyMap.put(dataId, baseData.getString("ctrlstrategy"));

        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        for (ListSelectedRow row : selectedRows) {
            // The primary key goes through toString, so any key whose string form parses as a long
            // is accepted.
            Long orgId = Long.valueOf(row.getPrimaryKeyValue().toString());
            orgNameMap.put(orgId, row.getName());
            dataIdToUseOrgMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
            cancelAssignDataList.add(new Long[]{dataId, orgId});
        }
        return cancelAssignDataList;
    }

    /**
     * 基础校验, 验证分配、个性化
     */
    private void basicsValidate(String entity) throws Exception {
        // Union of every selected org across all data, so direct subordinates are fetched once for
        // all records.
        Set<Long> orgIds = new HashSet<>(dataIdToUseOrgMap.size());
        dataIdToUseOrgMap.values().forEach(orgIds::addAll);

        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        // The entity's control view id picks the org hierarchy the subordinates are read from.
        Long viewId = (Long) ctrlView.getPkValue();

        // 获取直接下级组织
        Map<Long, List<Long>> subCuOrgMap = new BaseDataCommonService().getDirectSubCuOrgMapping(viewId, orgIds);
        // 校验是否存在个性化数据
        setCustomData(entity, subCuOrgMap);

        // The personalized check runs before the assignment check, so orgs it flags are skipped by
        // unableCancelAssignByAssigned.
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            unableCancelAssignByCustom(entry.getKey(), entry.getValue(), subCuOrgMap);
        }

        // Assignment records are fetched for the selected orgs and their direct subordinates
        // together, so each subordinate's assignment can be tested.
        Set<Long> allOrgIds = new HashSet<>(orgIds);
        subCuOrgMap.values().forEach(allOrgIds::addAll);

        // 分配信息
        Map<Long, Set<Long>> assignInfo = new BaseDataAssignService(entity).getDataAssignInfo(dataIdToUseOrgMap.keySet(), allOrgIds);
        // 校验所有选择组织的下级组织是否有分配记录且在分配组织中(防止两条选择数据是上下级情况)
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> selectOrgIds = entry.getValue();
            // 如果没有要取消分配的组织, 或者是无限制分配的数据, 则跳过
            if (CollectionUtils.isEmpty(selectOrgIds) || "2".equals(dataStrategyMap.get(dataId))) {
                continue;
            }
            unableCancelAssignByAssigned(dataId, selectOrgIds, subCuOrgMap, assignInfo);
        }

    }

    /**
     * 校验所有选择组织的下级组织是否有分配记录且在分配组织中(防止两条选择数据是上下级情况)
     */
    private void unableCancelAssignByAssigned(Long dataId, Set<Long> selectOrgIds, Map<Long, List<Long>> subCuOrgMap, Map<Long, Set<Long>> assignInfo) {
        // assignInfo maps a data id to the orgs it is assigned to; with none, nothing below a
        // selected org can block cancellation.
        Set<Long> assignOrgIds = assignInfo.get(dataId);
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            return;
        }
        // Orgs already blocked by the plugin or by personalization are not checked again.
        Set<Long> unableCancelOrgIds = unableCancelAssignMap.get(dataId);
        for (Long selectOrgId : selectOrgIds) {
            if (!CollectionUtils.isEmpty(unableCancelOrgIds) && unableCancelOrgIds.contains(selectOrgId)) {
                continue;
            }
            // 获取选择组织的所有下级组织
            List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
            subOrgIds = CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;

            // 选择组织的所有下级组织与分配组织取交集
            Set<Long> ids = new HashSet<>(subOrgIds);
            // ids becomes the direct subordinates that hold an assignment of this data.
            ids.retainAll(assignOrgIds);

            if (ids.isEmpty()) {
                // 如果下级组织中没有分配组织, 则跳过
                continue;
            }
            // 如果交集中存在不在选择组织内的, 则不能取消分配; 如果交集中都在选择组织内则此交集作为新组织继续进行上面的递归验证
            int assignCount = ids.size();
            // Example: selected {A, B}, A's direct subordinates [B, C], assigned {A, B, C}; ids is
            // {B, C}, keeping only selected orgs leaves {B}, 1 < 2, so A is blocked because C
            // stays assigned.
            ids.retainAll(selectOrgIds);
            if (ids.size() < assignCount) {
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
            } else {
                // When every assigned subordinate is itself being cancelled, those subordinates
                // are checked one level deeper against the full selection, so a chain of A over B
                // over an unselected assigned D blocks both B and A.
                boolean unableCancel = unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfo, selectOrgIds);
                if (unableCancel) {
                    unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                    assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                }
            }
        }
    }

    /**
     * 因下级组织是否存在分配记录而不能取消分配
     */
    private boolean unableCancelAssignByAssigned(Long dataId, Set<Long> selectSubOrgIds, Map<Long, List<Long>> subCuOrgMap, Map<Long, Set<Long>> assignInfo, Set<Long> allOrgIds) {
        // Returns true on the first subordinate found blocked, after flagging it in
        // unableCancelAssignMap and assignData; the caller then flags its own parent the same way.
        Set<Long> assignOrgIds = assignInfo.get(dataId);
        if (CollectionUtils.isEmpty(assignOrgIds)) {
            return false;
        }
        for (Long selectSubOrgId : selectSubOrgIds) {
            // 获取选择组织的所有下级组织
            List<Long> subOrgIds = subCuOrgMap.get(selectSubOrgId);
            subOrgIds = CollectionUtils.isEmpty(subOrgIds) ? Collections.emptyList() : subOrgIds;

            // 选择组织的所有下级组织与分配组织取交集
            Set<Long> ids = new HashSet<>(subOrgIds);
            ids.retainAll(assignOrgIds);

            if (ids.isEmpty()) {
                // 如果下级组织中没有分配组织, 则跳过
                continue;
            }
            int assignCount = ids.size();
            // allOrgIds is the whole selection for this data, so only subordinates being cancelled
            // in the same call can be looked past.
            ids.retainAll(allOrgIds);
            if (ids.size() < assignCount) {
                // 存在分配组织不在allOrgIds中
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                return true;
            }
            // Recursion descends only into subordinates that are themselves selected, which are
            // the orgs whose direct subordinates were fetched.
            boolean unableCancel = unableCancelAssignByAssigned(dataId, ids, subCuOrgMap, assignInfo, allOrgIds);
            if (unableCancel) {
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                assignData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectSubOrgId);
                return true;
            }
        }
        return false;
    }

    /**
     * 校验是否存在个性化情况
     */
    private void unableCancelAssignByCustom(Long dataId, Set<Long> selectOrgIds, Map<Long, List<Long>> subCuOrgMap) {
        // Works on a per-call copy of customData, so orgs marked during the recursion count as
        // personalized for this data without entering customData, which drives the personalized
        // message.
        Map<Long, Set<Long>> customValidateMap = new HashMap<>(customData.size());
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            customValidateMap.put(entry.getKey(), new HashSet<>(entry.getValue()));
        }
        // customData holds only data for which setCustomData found a personalized org; all other
        // data returns here.
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        if (CollectionUtils.isEmpty(customOrgIds)) {
            return;
        }
        for (Long selectOrgId : selectOrgIds) {
            if (customOrgIds.contains(selectOrgId)) {
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
                continue;
            }
            // 如果是无限制数据，则跳过下级组织的校验
            if (freeDataIds.contains(dataId)) {
                continue;
            }
            // An org without direct subordinates has nothing deeper to check.
            List<Long> subOrgIds = subCuOrgMap.get(selectOrgId);
            if (CollectionUtils.isEmpty(subOrgIds)) {
                continue;
            }
            boolean unableCancel = unableCancelAssignByCustom(dataId, subOrgIds, subCuOrgMap, selectOrgIds, customValidateMap);
            if (unableCancel) {
                // Marking the org in the copy lets a later selected parent of it see a
                // personalized subordinate at the first level of its own recursion.
                customOrgIds.add(selectOrgId);
                unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(selectOrgId);
            }
        }
    }

    /**
     * 因下级个性化数据无法取消分配
     *
     * @param dataId    基础资料id
     * @param subOrgIds 子组织id
     */
    private boolean unableCancelAssignByCustom(Long dataId, List<Long> subOrgIds, Map<Long, List<Long>> subCuOrgMap, Set<Long> allSelectOrgIds, Map<Long, Set<Long>> customValidateMap) {
        // customOrgIds is non-null here because the caller already returned when the data had no
        // entry.
        Set<Long> customOrgIds = customValidateMap.get(dataId);
        for (Long orgId : subOrgIds) {
            if (customOrgIds.contains(orgId)) {
                return true;
            }
        }
        // Only subordinates that are themselves selected are followed further down; unselected
        // ones were covered by setCustomData.
        List<Long> copySubOrgIds = new ArrayList<>(subOrgIds);
        copySubOrgIds.retainAll(allSelectOrgIds);
        if (CollectionUtils.isEmpty(copySubOrgIds)) {
            return false;
        }
        // Example: selected {A, B, C}, A over B over C, and C personalized; checking A finds B
        // unmarked, recurses into B, finds C marked, so B goes into the copy and
        // unableCancelAssignMap and A is blocked as well.
        for (Long subOrgId : copySubOrgIds) {
            List<Long> orgIds = subCuOrgMap.get(subOrgId);
            if (CollectionUtils.isEmpty(orgIds) || !unableCancelAssignByCustom(dataId, orgIds, subCuOrgMap, allSelectOrgIds, customValidateMap)) {
                continue;
            }
            customOrgIds.add(subOrgId);
            unableCancelAssignMap.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(subOrgId);
            return true;
        }
        return false;
    }

    /**
     * 校验是否存在个性化
     */
    private void setCustomData(String entity, Map<Long, List<Long>> subCuOrgMap) {
        Map<Long, Set<Long>> customDataOrgMap = new HashMap<>(16);
        // Personalized copies are rows of the entity whose id differs from fmasterid and whose
        // sourcedata is a selected data id; createorg tells which org made the copy.
        QFilter[] filters = new QFilter[]{
                new QFilter("sourcedata", "in", dataIdToUseOrgMap.keySet()),
                QFilter.sqlExpress("id", "!=", "fmasterid"),
        };
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "createorg, sourcedata, ctrlstrategy", filters);
        // A single copy with ctrlstrategy "2" is enough to put its source data id into
        // freeDataIds.
        for (DynamicObject baseData : collection) {
            Long source = baseData.getLong("sourcedata");
            if ("2".equals(baseData.getString("ctrlstrategy"))) {
                freeDataIds.add(source);
            }
            Long creator = baseData.getLong("createorg");
            customDataOrgMap.computeIfAbsent(source, k -> new HashSet<>(16)).add(creator);
        }

        // 校验选择组织是否存在个性化，存在则弹提示
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            // A selected org is recorded when it created a copy itself, or when a direct
            // subordinate that is not selected did; selected subordinates are left to the
            // recursion in unableCancelAssignByCustom.
            Long dataId = entry.getKey();
            Set<Long> customOrgIds = customDataOrgMap.get(dataId);
            if (CollectionUtils.isEmpty(customOrgIds)) {
                continue;
            }
            Set<Long> orgIds = entry.getValue();
            for (Long orgId : orgIds) {
                if (customOrgIds.contains(orgId)) {
                    customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                    continue;
                }
                if (freeDataIds.contains(dataId)) {
                    // 无限制数据不用验证个性化
                    continue;
                }
                // 获取下级组织
                List<Long> subCuOrgIds = subCuOrgMap.get(orgId);
                if (CollectionUtils.isEmpty(subCuOrgIds)) {
                    continue;
                }
                for (Long subCuOrgId : subCuOrgIds) {
                    // 排除传入的组织
                    if (customOrgIds.contains(subCuOrgId) && !orgIds.contains(subCuOrgId)) {
                        // One such subordinate is enough, and the break keeps the org from being
                        // examined further.
                        customData.computeIfAbsent(dataId, k -> new HashSet<>(16)).add(orgId);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 设置数据id与数据控制策略的对应关系
     */
    private void mappingDataStrategy(String entity) {
        // Reads dataNumberMap keys, so it must run after the rows have filled that map.
        Set<Long> dataIds = dataNumberMap.keySet();
        if (CollectionUtils.isEmpty(dataIds)) {
            return;
        }
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "in", dataIds)
        };
        // Data ids missing from the result get no strategy and so go through the assignment check.
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id, ctrlstrategy", filters);
        for (DynamicObject baseData : collection) {
            dataStrategyMap.put(baseData.getLong("id"), baseData.getString("ctrlstrategy"));
        }
    }

    /**
     * Selected orgs per data id found personalized by setCustomData; orgs blocked only through the
     * deeper recursion are not in it.
     */
    public Map<Long, Set<Long>> getCustomData() {
        return customData;
    }
    
    /**
     * Selected orgs per data id blocked because an assigned subordinate stays assigned, including
     * orgs flagged inside the recursion.
     */
    public Map<Long, Set<Long>> getAssignData() {
        return assignData;
    }

    public List<Long[]> getBusinessCheckResult() {
        return businessCheckResult;
    }

    public Map<Long, String> getDataNumberMap() {
        return dataNumberMap;
    }

    public Map<Long, String> getOrgNameMap() {
        return orgNameMap;
    }

    /**
     * 获取可取消分配的数据, 按使用组织分组
     */
    public Map<Long, Set<Long>> getCancelData() {
        // Inverts the remaining selection into org id to data ids and reflects the removals only
        // after validate has run. Example: data 1 with orgs {10, 20} and data 2 with {10} give 10
        // to {1, 2} and 20 to {1}.
        if (dataIdToUseOrgMap.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<Long, Set<Long>> result = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> entry : dataIdToUseOrgMap.entrySet()) {
            Long dataId = entry.getKey();
            Set<Long> orgIds = entry.getValue();
            for (Long orgId : orgIds) {
                result.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(dataId);
            }
        }
        return result;
    }

    /**
     * 显示取消分配时的总提示信息
     */
    public void showCancelTipNotification() {
        // Personalized data hides every other message; otherwise plugin failures come before
        // subordinate-assignment failures, and success shows only when all three are empty.
        if (!CollectionUtils.isEmpty(this.customData)) {
            showCustomTipNotification();
            return;
        }

        if (CollectionUtils.isEmpty(this.assignData)) {
            if (CollectionUtils.isEmpty(this.businessCheckResult)) {
                // 操作成功。
                view.showSuccessNotification(ResManager.loadKDString("操作成功。", "BaseDataCancelAssignValidator_4", "bos-bd-business"));
            } else {
                // %1$s等%2$s条数据取消分配失败。
                String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。","BaseDataCancelAssignValidator_5", "bos-bd-business");
                // Names only the first rejected pair's data number, and the count is of rejected
                // pairs, not of distinct records.
                view.showTipNotification(String.format(msg, dataNumberMap.get(this.businessCheckResult.get(0)[0]), this.businessCheckResult.size()));
            }
            return ;
        }

        if (!CollectionUtils.isEmpty(this.businessCheckResult)) {
            // 优先展示业务校验失败的数据
            String msg = ResManager.loadKDString("%1$s等%2$s条数据取消分配失败。","BaseDataCancelAssignValidator_5", "bos-bd-business");
            view.showTipNotification(String.format(msg, dataNumberMap.get(this.businessCheckResult.get(0)[0]), this.businessCheckResult.size()));
            return;
        }

        // failSize counts data and org pairs, so one record blocked in two orgs counts as 2.
        int failSize = 0;
        for (Set<Long> orgIds : assignData.values()) {
            failSize += orgIds.size();
        }

        Set<Long> orgIds = new HashSet<>();
        assignData.values().forEach(orgIds::addAll);

        // Org names here are read from bos_org, and this local map shadows the orgNameMap field
        // for the rest of the method.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, String> orgNameMap = new HashMap<>(orgCol.size());
        orgCol.forEach(org -> orgNameMap.put(org.getLong("id"), org.getString("name")));

        List<String> alreadyAssignMsg = new ArrayList<>(failSize);
        for (Map.Entry<Long, Set<Long>> entry : assignData.entrySet()) {
            Long dataId = entry.getKey();
            String dataNumber = dataNumberMap.get(dataId);
            for (Long orgId : entry.getValue()) {
                // With exactly one blocked pair a single tip is shown and the method returns;
                // otherwise a line per pair is collected for one dialog.
                if (1 == failSize) {
                    // %1$s：在“%2$s”取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。
                    String msg = ResManager.loadKDString("%1$s：在“%2$s”取消分配失败，该记录在下级组织存在分配记录，请先在其下级组织取消分配。", "BaseDataCancelAssignValidator_10", "bos-bd-business");
                    view.showTipNotification(String.format(msg, dataNumber, orgNameMap.get(orgId)));
                    return;
                } else {
                    // %1$s：请先在“%2$s”的下级组织取消分配。
                    String msg = ResManager.loadKDString("%1$s：请先在“%2$s”的下级组织取消分配。", "BaseDataCancelAssignValidator_6", "bos-bd-business");
                    alreadyAssignMsg.add(String.format(msg, dataNumber, orgNameMap.get(orgId)));
                }
            }
        }
        // 存在%1$s条取消分配失败数据。
        String msg = ResManager.loadKDString("存在%1$s条取消分配失败数据。","BaseDataCancelAssignValidator_7", "bos-bd-business");
        // Lines are joined with CRLF under a title that carries the pair count.
        view.showMessage(String.format(msg, failSize), String.join("\r\n", alreadyAssignMsg), MessageTypes.Default);
    }

    /**
     * 显示个性化数据提示
     */
    private void showCustomTipNotification() {
        // Each resource line already ends in CRLF, so the joiner adds no delimiter.
        StringJoiner joiner = new StringJoiner("");
        String msg;
        for (Map.Entry<Long, Set<Long>> entry : customData.entrySet()) {
            String personalDataNum = dataNumberMap.get(entry.getKey());
            Set<Long> values = entry.getValue();
            for (Long value : values) {
                // customData only holds selected orgs, and every selected org was named in the
                // orgNameMap field while the pairs were collected.
                String personalDataOrg = orgNameMap.get(value);
                // %1$s：在组织“%2$s”或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。\r\n
                msg = String.format(ResManager.loadKDString("%1$s：在组织“%2$s”或者其下级组织中存在个性化数据，请先删除个性化数据再取消分配。\r\n", "BaseDataCancelAssignValidator_8", "bos-bd-business"),
                        personalDataNum, personalDataOrg);
                joiner.add(msg);
            }
        }
        // 存在个性化数据
        view.showMessage(ResManager.loadKDString("存在个性化数据","BaseDataCancelAssignValidator_9", "bos-bd-business"), joiner.toString(), MessageTypes.Default);
    }
}
