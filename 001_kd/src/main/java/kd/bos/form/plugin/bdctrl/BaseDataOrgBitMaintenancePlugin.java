/*
 * Runs an admin-only maintenance page for the per-organization bitmap of base data use, once a
 * base data type has been chosen. The query tab lists records whose bit index the chosen
 * organization holds. The add and delete tabs build organization and bit-index entries and grant
 * or revoke every picked bit for every selected organization. The fill tab derives grants from the
 * organization tree in one pass. The list filter and the row count both read the JSON bit-index
 * list kept under the page cache key bit_indexes, so cacheOrgBitIndexes must run before every list
 * refresh.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.engine.BaseDataUseRelUpdateEngine;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.QueryBuilder;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.query.impl.CountQuery;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 基础资料组织位图维护页面.<br>
 */
public class BaseDataOrgBitMaintenancePlugin extends AbstractFormPlugin implements TabSelectListener, ProgresssListener {

    private static Log logger = LogFactory.getLog(BaseDataOrgBitMaintenancePlugin.class);
    private static String SYSTEM_TYPE = "bos-bd-formplugin";

    /**
     * 操作TAB.
     */
    private static final String KEY_TAP = "tabap";
    /**
     * 查询TAB.
     */
    private static final String KEY_TAP_QUERY = "querytap";
    /**
     * 授权TAB.
     */
    private static final String KEY_TAP_ADD = "addtap";
    /**
     * 取消授权TAB.
     */
    private static final String KEY_TAP_DEL = "deltap";
    /**
     * 生成位图TAB.
     */
    private static final String KEY_TAP_FILL = "filltap";

    /**
     * 基础资料类型.
     */
    private static final String KEY_BD_ENTITY = "basedataentity";
    /**
     * 生成位图进度条.
     */
    private static final String KEY_FILL_PROGRESS = "progressbarap";
    /**
     * 基础资料列表面板.
     */
    private static final String KEY_BILL_LIST = "billlistap";
    /**
     * 组织选择项.
     */
    private static final String KEY_ORG = "org";
    /**
     * 组织位图缓存键.
     */
    private static final String CACHE_BIT_INDEXES = "bit_indexes";
    /**
     * 选择组织操作.
     */
    private static final String OP_SELECT_ORG = "batch_select_org";
    /**
     * 选择基础资料操作.
     */
    private static final String OP_SELECT_BD = "batch_select_bd";
    /**
     * 选择组织回调动作.
     */
    private static final String CB_ACTION_SELECT_ORG = "select_org";
    /**
     * 选择基础资料回调动作.
     */
    private static final String CB_ACTION_SELECT_BD = "select_bd";
    /**
     * 授权界面组织列表.
     */
    private static final String KEY_ENTRY_ADD_ORG = "addorgentry";
    /**
     * 授权界面组织位图列表.
     */
    private static final String KEY_ENTRY_ADD_BIT = "addbdindexentry";
    /**
     * 取消授权界面组织列表.
     */
    private static final String KEY_ENTRY_DEL_ORG = "delorgentry";
    /**
     * 取消授权界面组织位图列表.
     */
    private static final String KEY_ENTRY_DEL_BIT = "delbdindexentry";
    /**
     * 查询界面清理缓存按钮.
     */
    private static final String BTN_CLEAR_CACHE = "btnclearcache";
    /**
     * 查询界面查询按钮.
     */
    private static final String BTN_BIT_QUERY = "query";
    /**
     * 添加授权按钮.
     */
    private static final String BTN_BIT_ADD = "add";
    /**
     * 取消授权按钮.
     */
    private static final String BTN_BIT_DEL = "delete";
    /**
     * 生成位图按钮.
     */
    private static final String BTN_BIT_FILL = "btnfill";
    /**
     * 查询界面查询列表刷新按钮标识.
     */
    private static final String BTN_LIST_REFRESH = "refresh";
    /**
     * 查询界面删除选中位图按钮.
     */
    private static final String BTN_DEL_SEL_BIT = "deleteseletedbit";
    /**
     * 选择基础资料时，最大有效行数.
     */
    private static final Integer MAX_SHOW_ROW_SIZE = 10000;

    /**
     * Wires the tab, progress bar and button listeners, and hooks the organization picker and the
     * bill list so both depend on the base data type currently chosen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getControl(KEY_TAP);
        tab.addTabSelectListener(this);
        ProgressBar progress = (ProgressBar) this.getView().getControl(KEY_FILL_PROGRESS);
        progress.addProgressListener(this);
        this.addClickListeners(BTN_BIT_ADD, BTN_BIT_DEL, BTN_BIT_FILL, BTN_LIST_REFRESH, BTN_DEL_SEL_BIT,
                BTN_CLEAR_CACHE);
        // 添加展示组织时根据当前选择的基础资料筛选.
        final OrgEdit orgEdit = this.getControl(KEY_ORG);
        // When a base data type is set and has a control view, the organization picker is limited
        // to that view through the orgFuncId parameter. With no type or no view, the picker opens
        // without this parameter.
        orgEdit.addBeforeF7SelectListener(event -> {
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            if (null != entityType) {
                DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entityType.getString("number"));
                if (null == ctrlView) {
                    return;
                }
                String viewNumber = ctrlView.getString("number");
                FormShowParameter parameter = event.getFormShowParameter();
                parameter.setCustomParam("orgFuncId", viewNumber);
            }
        });
        // 为列表面板设置展示数据.
        BillList billList = this.getControl(KEY_BILL_LIST);
        // Swaps in ListDataProviderImpl so the total row count also applies the cached bit filter.
        billList.addCreateListDataProviderListener(args -> {
            args.setListDataProvider(new ListDataProviderImpl());
        });
        // Every list query gets the bit filter. With nothing cached it becomes "bitindex in ()",
        // so the list stays empty until an organization has been cached.
        billList.addSetFilterListener(event -> {
            List<QFilter> filters = event.getQFilters();
            filters.add(this.getBitFilter());
        });
    }

    /**
     * Hides the content and operate panels until a base data type is picked; propertyChanged shows
     * them again once a type with a non-empty number is set.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getModel().getValue(KEY_BD_ENTITY);
        if (null == value) {
            this.getView().setVisible(Boolean.FALSE, "contentpanelap", "operatepanel");
        }
    }

    /**
     * Opening is cancelled with a message for any user who is not an admin, so no other handler
     * runs for such users.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())) {
            e.setCancelMessage(ResManager.loadKDString("当前用户没有权限使用该功能。",
                    "BaseDataOrgBitMaintenancePlugin_8", SYSTEM_TYPE, new Object[0]));
            e.setCancel(true);
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
    }

    /**
     * Every button depends on a chosen base data type; without one the click is ignored with no
     * message. The type's number is used as the entity key by all the handlers below.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String controlKey = control.getKey();
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        if (BTN_BIT_ADD.equals(controlKey)) {
            // 添加授权.
            this.addBitIndexes(entity);
        } else if (BTN_BIT_DEL.equals(controlKey)) {
            // 取消授权.
            this.removeBitIndex(entity);
        } else if (BTN_BIT_FILL.equals(controlKey)) {
            // 生成位图.
            this.executeFillBit(entity);
        } else if (BTN_LIST_REFRESH.equals(controlKey)) {
            // 查询界面按钮-刷新列表.
            this.refreshBitList(entity);
        } else if (BTN_DEL_SEL_BIT.equals(controlKey)) {
            // 查询界面按钮-删除选中位图.
            this.deleteSelectBitFormOrg(entity);
        } else if (BTN_CLEAR_CACHE.equals(controlKey)) {
            // 查询界面按钮-清除缓存.
            this.clearOrgBitCache(entity);
        }
    }

    /**
     * Grants every bit in the add-bit entry to every selected organization, sharing one list. For
     * example, orgs {100, 200} and bits [3, 5] give {100: [3, 5], 200: [3, 5]} and four log
     * records. Both helpers run before the check, so two tips may show, and each empty case
     * returns without saving.
     */
    private void addBitIndexes(String entity) {
        Set<Long> orgIds = this.getSelectOrgIds(KEY_ENTRY_ADD_ORG, "addorgid");
        List<Integer> addBitIndexes = this.getSelectBitIndexes(KEY_ENTRY_ADD_BIT, "addbdbitindex");
        if (orgIds.isEmpty() || addBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> rel.put(orgId, addBitIndexes));
        try {
            BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
            baseDataCommonService.saveOrUpdateRelBit(rel, entity);
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。",
                    "BaseDataOrgBitMaintenancePlugin_4", SYSTEM_TYPE, new Object[0]));
            // The operation log is written only after the save returns; a thrown exception skips
            // it and shows a tip pointing to the log instead.
            this.writOpLog(rel, entity, "Add");
        } catch (Exception e) {
            logger.error("添加位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("添加位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_5", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Mirror of addBitIndexes for revoking: each selected organization loses every bit in the
     * delete-bit entry, and the log is written only if deleteBitFromOrgUseRel does not throw.
     */
    private void removeBitIndex(String entity) {
        Set<Long> orgIds = this.getSelectOrgIds(KEY_ENTRY_DEL_ORG, "delorgid");
        List<Integer> delBitIndexes = this.getSelectBitIndexes(KEY_ENTRY_DEL_BIT, "delbitindex");
        if (orgIds.isEmpty() || delBitIndexes.isEmpty()) {
            return;
        }
        Map<Long, List<Integer>> rel = new HashMap<>(orgIds.size());
        orgIds.forEach(orgId -> rel.put(orgId, delBitIndexes));
        try {
            BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
            baseDataCommonService.deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "BaseDataOrgBitMaintenancePlugin_6", SYSTEM_TYPE, new Object[0]));
            this.writOpLog(rel, entity, "Delete");
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * Builds one AppLogInfo per (organization, bit) pair and sends them in a single batch. All
     * records share one opTime and the caller's session data. The target organization appears only
     * in the description, because setOrgID takes the logged-in organization. For example, {100:
     * [3, 5]} with "Add" yields the descriptions "Add [User:u, Org:100, Bit:3, Entity:e]" and "...
     * Bit:5 ...".
     */
    private void writOpLog(Map<Long, List<Integer>> rel, String entity, String opName) {
        List<AppLogInfo> logInfos = new ArrayList<>(10);
        Date opTime = new Date();
        RequestContext context = RequestContext.get();
        Long userId = context.getCurrUserId();
        for (Map.Entry<Long, List<Integer>> entry : rel.entrySet()) {
            Long orgId = entry.getKey();
            for (Integer bitIndex : entry.getValue()) {
                AppLogInfo appLogInfo = new AppLogInfo();
                appLogInfo.setUserID(userId);
                appLogInfo.setOrgID(context.getOrgId());
                appLogInfo.setClientIP(context.getLoginIP());
                appLogInfo.setClientType(context.getClient());
                appLogInfo.setClientName(context.getClient());
                appLogInfo.setAccountId(context.getAccountId());
                appLogInfo.setTenantId(context.getTenantId());
                appLogInfo.setLanguage(context.getLang().name());
                appLogInfo.setOpTime(opTime);
                appLogInfo.setOpName(opName);
                appLogInfo.setBizObjID(entity);
                appLogInfo.setOpDescription(String.format("%s [User:%s, Org:%s, Bit:%s, Entity:%s]",
                        opName, userId, orgId, bitIndex, entity));
                logInfos.add(appLogInfo);
            }
        }
        LogServiceHelper.addBatchLog(logInfos);
    }

    /**
     * 根据指定组织重新缓存组织位图并刷新列表面板.
     *
     * @param entity 基础数据标识
     */
    private void refreshBitList(String entity) {
        // The cache is rebuilt before the refresh because the list filter and count read it. A
        // null organization caches an empty list, which leaves the list empty.
        Object value = this.getModel().getValue(KEY_ORG);
        this.cacheOrgBitIndexes((DynamicObject) value, entity);
        BillList billList = this.getControl(KEY_BILL_LIST);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * 取消选中数据位图的组织授权.
     *
     * @param entity 基础数据标识
     */
    private void deleteSelectBitFormOrg(String entity) {
        // Removes from the chosen organization the bits of the records ticked in the list. An
        // organization must be chosen and at least one row selected, otherwise a tip is shown.
        Object value = this.getModel().getValue(KEY_ORG);
        if (null == value) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择组织。", "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0])
            );
            return;
        }
        BillList billList = this.getControl(KEY_BILL_LIST);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择位图数据。", "BaseDataOrgBitMaintenancePlugin_3",
                            SYSTEM_TYPE, new Object[0]));
            return;
        }
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        // Primary keys go through toString, so any numeric key type becomes a Long id for the
        // lookup.
        selectedRows.forEach(row -> dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString())));
        BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
        // Maps the record ids to their bit indexes in one service call; only the values returned
        // in this map are revoked.
        Map<Long, Integer> idIndexMap = baseDataCommonService.getBaseDataId2BitIndexMap(dataIds, entity);
        Collection<Integer> bitIndexes = idIndexMap.values();
        Map<Long, List<Integer>> rel = new HashMap<>(1);
        DynamicObject org = (DynamicObject) value;
        // The request holds a single organization, keyed by its id field, with the collected bit
        // indexes copied into a new list.
        rel.put(org.getLong("id"), new ArrayList<>(bitIndexes));
        try {
            baseDataCommonService.deleteBitFromOrgUseRel(entity, rel);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                    "BaseDataOrgBitMaintenancePlugin_6", SYSTEM_TYPE, new Object[0]));
            this.writOpLog(rel, entity, "Delete");
            // Refreshing after success recaches the organization's bits, so the revoked records
            // drop out of the list.
            this.refreshBitList(entity);
        } catch (Exception e) {
            logger.error("删除位图异常...", e);
            this.getView().showTipNotification(ResManager.loadKDString("删除位图异常，详细信息请查看日志。",
                    "BaseDataOrgBitMaintenancePlugin_7", SYSTEM_TYPE, new Object[0]));
        }
    }

    /**
     * 清理指定组织的位图缓存.
     *
     * @param entity 基础数据标识
     */
    private void clearOrgBitCache(String entity) {
        // Drops the update engine's cached bitmap for this entity and organization. It does not
        // touch the page cache or refresh the list. Without a chosen organization it does nothing.
        Object orgValue = this.getModel().getValue(KEY_ORG);
        if (null == orgValue) {
            return;
        }
        DynamicObject org = (DynamicObject) orgValue;
        // Assumes the organization's primary key is a Long; any other key type fails this cast.
        Long orgId = (Long) org.getPkValue();
        BaseDataUseRelUpdateEngine.removeRelBitCache(entity, orgId);
        this.getView().showSuccessNotification("clear bit cache success.");
    }

    /**
     * Reads the grid's selected row indexes and resolves them against the model's entry
     * collection; the indexes must line up with that collection. An empty entry or an empty
     * selection shows a tip and returns an empty set. Duplicates collapse in the set.
     */
    private Set<Long> getSelectOrgIds(String entryKey, String orgIdKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加组织。",
                    "BaseDataOrgBitMaintenancePlugin_0", SYSTEM_TYPE, new Object[0]));
            return Collections.emptySet();
        }
        if (null == selectRows || selectRows.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择组织。", "BaseDataOrgBitMaintenancePlugin_1", SYSTEM_TYPE, new Object[0])
            );
            return Collections.emptySet();
        }
        Set<Long> orgIds = new HashSet<>(selectRows.length);
        for (int index : selectRows) {
            DynamicObject org = collection.get(index);
            // The entry keeps the organization id as text, as fillSelectOrgEntry writes it, so it
            // is parsed back here.
            orgIds.add(Long.valueOf(org.getString(orgIdKey)));
        }
        return orgIds;
    }

    /**
     * Unlike getSelectOrgIds, this does not read the grid selection; it takes every data entity
     * the grid holds. An empty model entry shows "add bitmap data", and an empty grid data array
     * shows "select bitmap data".
     */
    private List<Integer> getSelectBitIndexes(String entryKey, String bitKey) {
        EntryGrid entryGrid = this.getControl(entryKey);
        DynamicObject[] dataArr = entryGrid.getEntryData().getDataEntitys();
        DynamicObjectCollection collection = this.getModel().getEntryEntity(entryKey);
        if (collection.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请添加位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_2", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        if (null == dataArr || dataArr.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择位图数据。",
                    "BaseDataOrgBitMaintenancePlugin_3", SYSTEM_TYPE, new Object[0]));
            return Collections.emptyList();
        }
        // The set removes duplicates before 0 is dropped. For example, rows with bits 4, 0, 4, 9
        // give [4, 9] in hash order. If only zeros remain, the result is empty and the callers
        // return with no tip.
        Set<Integer> bitIndexes = new HashSet<>(dataArr.length);
        for (DynamicObject data : dataArr) {
            bitIndexes.add(data.getInt(bitKey));
        }
        bitIndexes.remove(0);
        return new ArrayList<>(bitIndexes);
    }

    /**
     *
     * 执行一键生成位图.
     * <ul>
     * <li>1、根据基础资料标识获取对应的控制视图.</li>
     * <li>2、查询控制视图对应的组织.</li>
     * </ul>
     *
     * @param entity 基础数据标识
     */
    private void executeFillBit(String entity) {
        DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
        if (null == ctrlView) {
            this.getView().showTipNotification(ResManager.loadKDString("组织视图不存在。",
                    "BaseDataOrgBitMaintenancePlugin_9", SYSTEM_TYPE, new Object[0]));
            return;
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber(String.valueOf(ctrlView.get("number")));
        // The tree root and its children are both read with this one parameter object, so they
        // come from the same view and build type.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
        TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (null == rootNode) {
            return;
        }
        // The fill button is swapped for the progress bar before the work starts; tabSelected
        // restores both when the fill tab is shown again.
        this.getView().setVisible(Boolean.FALSE, BTN_BIT_FILL);
        this.getView().setVisible(Boolean.TRUE, KEY_FILL_PROGRESS);
        ProgressBar progress = (ProgressBar) this.getView().getControl(KEY_FILL_PROGRESS);
        progress.start();
        // The service returns a flat list. Only nodes whose parent id equals the root id are
        // attached to the root here, and deeper levels are reached through each returned node's
        // own getChildren.
        List<TreeNode> allChildOrgNodeList = OrgUnitServiceHelper.getTreeChildren(param);
        List<TreeNode> rootNodeChildList = new ArrayList<>(allChildOrgNodeList.size());
        rootNode.setChildren(rootNodeChildList);
        for (TreeNode node : allChildOrgNodeList) {
            if (node.getParentid().equals(rootNode.getId())) {
                rootNodeChildList.add(node);
            }
        }
        // These three maps start empty and are filled as side effects by initFillBitData, which
        // also returns the organization-to-bits ownership map.
        Map<Long, Set<Integer>> orgShareBitMap = new HashMap<>(16);
        Map<Long, Set<Long>> orgMstIdMap = new HashMap<>(16);
        Map<Integer, Long> bitMstIdMap = new HashMap<>(16);
        Map<Long, Set<Integer>> ownerData = this.initFillBitData(entity, orgShareBitMap, orgMstIdMap, bitMstIdMap);
        boolean isTreeBaseDataType = this.isTreeBaseDataType(entity);
        // Tree-type base data goes to the tree routine and skips the save below. All other types
        // have their bits propagated down the tree and then saved in one call.
        if (isTreeBaseDataType) {
            this.fillBitDataOnTreeType(rootNode, ownerData, orgShareBitMap, orgMstIdMap, bitMstIdMap);
        } else {
            this.fillBitDataOnNormalType(rootNode, orgShareBitMap, ownerData);
            Map<Long, List<Integer>> rel = new HashMap<>(ownerData.size());
            // saveOrUpdateRelBit takes lists, so each organization's propagated bit set is copied
            // into one.
            ownerData.forEach((orgId, bits) -> rel.put(orgId, new ArrayList<>(bits)));
            try {
                new BaseDataCommonService().saveOrUpdateRelBit(rel, entity);
                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。",
                        "BaseDataOrgBitMaintenancePlugin_4", SYSTEM_TYPE, new Object[0]));
            } catch (Exception e) {
                logger.error("生成位图异常...", e);
                this.getView().showTipNotification(ResManager.loadKDString("添加位图异常，详细信息请查看日志。",
                        "BaseDataOrgBitMaintenancePlugin_5", SYSTEM_TYPE, new Object[0]));
            }
        }
    }

    /**
     * 树形结构基础资料的一键生成位图.
     *
     * @param rootNode     组织树根节点
     * @param ownerData orgId -&gt; bit indexes.
     * @param orgShareBitMap  组织级的位图缓存映射
     * @param orgMstIdMap     组织级的基础资料缓存映射
     * @param bitMstIdMap     位图对应的基础资料主键映射
     */
    private void fillBitDataOnTreeType(TreeNode rootNode, Map<Long, Set<Integer>> ownerData,
                                       Map<Long, Set<Integer>> orgShareBitMap, Map<Long, Set<Long>> orgMstIdMap,
                                       Map<Integer, Long> bitMstIdMap) {

    }

    /**
     * 普通基础资料的一键生成位图.
     *
     * @param rootNode     组织树根节点
     * @param orgShareBitMap  组织级的位图缓存映射
     * @param ownerData orgId -&gt; bit indexes.
     */
    private void fillBitDataOnNormalType(TreeNode rootNode, Map<Long, Set<Integer>> orgShareBitMap,
                                         Map<Long, Set<Integer>> ownerData) {
        // Top level of propagation. The root's share bits go straight into each direct child's
        // owned bits, while the root's own entry is left as it is. Each child then passes the
        // root's share bits plus its own share bits down to its children. For example, root 1
        // shares {7}, child 2 owns {3} and shares {8}, and grandchild 5 has nothing; the result is
        // 2 = {3, 7} and 5 = {7, 8}.
        List<TreeNode> children = rootNode.getChildren();
        // An empty child list means the root has no direct children, so nothing is written.
        if (children.isEmpty()) {
            return;
        }
        Long orgId = Long.valueOf(rootNode.getId());
        Set<Integer> parentShareBitSet = orgShareBitMap.get(orgId);
        for (TreeNode node : children) {
            // A fresh set per child keeps one child's share bits from reaching its siblings'
            // subtrees.
            Set<Integer> tempBits = new HashSet<>(16);
            Long childOrgId = Long.valueOf(node.getId());
            // 上级的位图放入子级中.
            if (null != parentShareBitSet) {
                Set<Integer> bits = ownerData.get(childOrgId);
                if (null != bits) {
                    bits.addAll(parentShareBitSet);
                } else {
                    ownerData.put(childOrgId, parentShareBitSet);
                }
                tempBits.addAll(parentShareBitSet);
            }
            Set<Integer> childOrgShareBitSet = orgShareBitMap.get(childOrgId);
            // 当前组织级授权的位图放入临时变量中，用于下级授权使用.
            if (null != childOrgShareBitSet) {
                tempBits.addAll(childOrgShareBitSet);
            }
            // 递归向子级设置位图.
            this.fillBitDataOnNormalType(node, orgShareBitMap, ownerData, tempBits);
        }
    }

    /**
     * 上级节点的位图信息向子级递归填充.
     *
     * @param node         当前需要填充的树节点
     * @param orgShareBitMap  组织级的位图缓存映射
     * @param ownerData orgId -&gt; bit indexes.
     * @param tempBits     上级授权的基础资料位图
     */
    private void fillBitDataOnNormalType(TreeNode node, Map<Long, Set<Integer>> orgShareBitMap,
                                         Map<Long, Set<Integer>> ownerData, Set<Integer> tempBits) {
        // tempBits holds every share bit collected from the ancestors above node. Each child
        // receives all of them, in a new set if it owned nothing yet, and each child's own share
        // bits are added only for its descendants. An empty tempBits adds nothing here but the
        // descent still continues.
        List<TreeNode> children = node.getChildren();
        // CollectionUtils.isEmpty also treats a null child list as a leaf, which ends the
        // recursion.
        if (CollectionUtils.isEmpty(children)) {
            return;
        }
        for (TreeNode childNode : children) {
            Long orgId = Long.valueOf(childNode.getId());
            Set<Integer> currentOrgBits = ownerData.get(orgId);
            // 添加临时位图.
            if (!tempBits.isEmpty()) {
                if (null != currentOrgBits) {
                    currentOrgBits.addAll(tempBits);
                } else {
                    currentOrgBits = new HashSet<>(tempBits);
                    ownerData.put(orgId, currentOrgBits);
                }
            }
            Set<Integer> shareBits = orgShareBitMap.get(orgId);
            // Copies per child so bits shared by one branch are never added to a sibling branch.
            Set<Integer> bits = new HashSet<>(tempBits);
            if (null != shareBits) {
                bits.addAll(shareBits);
            }
            // 递归向子级设置位图.
            this.fillBitDataOnNormalType(childNode, orgShareBitMap, ownerData, bits);
        }
    }

    /**
     * 初始化一键生成位图所需的数据.
     *
     * @param entity             基础数据标识
     * @param orgShareBitMap     存放组织授权的基础资料位图集合
     * @param orgMstIdMap        存放组织授权的基础资料主键集合
     * @param bitMstIdMap        存放位图对应的基础资料主键
     * @return 组织ID对应的位图信息
     */
    private Map<Long, Set<Integer>> initFillBitData(String entity, Map<Long, Set<Integer>> orgShareBitMap,
                                                    Map<Long, Set<Long>> orgMstIdMap, Map<Integer, Long> bitMstIdMap) {
        // Reads the entity's own table through its alias and database route, keeping only rows
        // whose fctrlstrategy is 1, 2, 6 or 7. Each row with a non-zero bit is recorded under its
        // creating organization. Rows with strategy 6 are also added to the share-bit map, the
        // organization's master-id set and the bit-to-master-id map, where a later row with the
        // same bit replaces an earlier one.
        IDataEntityType dt = ORM.create().getDataEntityType(entity);
        String selectOwnerDataSql = String.format(
                "select fid, fmasterid, fcreateorgid, fbitindex, fctrlstrategy from %s "
                        + "where fctrlstrategy in ('1', '2', '6', '7');",
                dt.getAlias());
        return DB.query(DBRoute.of(dt.getDBRouteKey()), selectOwnerDataSql, rs -> {
            Map<Long, Set<Integer>> ownerData = new HashMap<>(16);
            while (rs.next()) {
                Long orgId = rs.getLong("fcreateorgid");
                int bit = rs.getInt("fbitindex");
                // Bit 0 is skipped, as getSelectBitIndexes does, so zero never enters any of the
                // maps.
                if (0 == bit) {
                    continue;
                }
                ownerData.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(bit);
                if ("6".equals(rs.getString("fctrlstrategy"))) {
                    orgShareBitMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(bit);
                    Long masterId = rs.getLong("fmasterid");
                    orgMstIdMap.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(masterId);
                    bitMstIdMap.put(bit, masterId);
                }
            }
            return ownerData;
        });
    }

    /**
     * True when the metadata query returns at least one row. It matches a design record with this
     * number, the fixed template and deploy flag values in the query, and the given marker inside
     * its inherit path. ResultSet::next reports whether the first row exists.
     */
    private boolean isTreeBaseDataType(String entity) {
        String selectSql = "select a.fnumber from t_meta_entitydesign a "
                + "left join t_meta_bizapp  app on a.Fbizappid = app.fid "
                + "where  a.fistemplate = '0' "
                + "and app.FDEPLOYSTATUS ='2' "
                + "and a.FINHERITPATH like '%b0d31cea000006ac%' "
                + "AND a.fnumber = ?;";
        return DB.query(DBRoute.meta, selectSql, new Object[]{entity}, ResultSet::next);
    }

    /**
     * Opens the selection lists behind the two batch operations; their results come back through
     * closedCallBack under the matching action id. Without a base data type both are skipped. The
     * organization list also needs a control view, whose number it uses as the orgFuncId filter.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (OP_SELECT_ORG.equals(operateKey)) {
            DynamicObject ctrlView = BaseDataServiceHelper.getCtrlview(entity);
            if (null == ctrlView) {
                return;
            }
            String viewNumber = ctrlView.getString("number");
            ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
            parameter.setCustomParam("orgFuncId", viewNumber);
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_ORG));
            this.getView().showForm(parameter);
        } else if (OP_SELECT_BD.equals(operateKey)) {
            ListShowParameter parameter = ShowFormHelper.createShowListForm(entity, true);
            // The base data list is opened with a use-organization id of 0 rather than the current
            // organization.
            parameter.setUseOrgId(0L);
            parameter.setCloseCallBack(new CloseCallBack(this, CB_ACTION_SELECT_BD));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Routes the returned rows by action id and by the tab that is active when the dialog closes.
     * Only the add and delete tabs take results, so rows returned while the query or fill tab is
     * active are dropped, as is an empty return.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        Tab tab = this.getControl(KEY_TAP);
        String currentTab = tab.getCurrentTab();
        String actionId = event.getActionId();
        if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_ADD_ORG, "addorgid", "addorgnumber", "addorgname", selectedRows);
        } else if (CB_ACTION_SELECT_ORG.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectOrgEntry(KEY_ENTRY_DEL_ORG, "delorgid", "delorgnumber", "delorgname", selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_ADD.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_ADD_BIT, "addbdbitindex",
                    "addbdnumber", "addbdname", selectedRows);
        } else if (CB_ACTION_SELECT_BD.equals(actionId) && KEY_TAP_DEL.equals(currentTab)) {
            this.fillSelectBaseDataEntry(KEY_ENTRY_DEL_BIT, "delbitindex",
                    "delbdnumber", "delbdname", selectedRows);
        }
    }

    /**
     * Appends one entry row per returned organization, with no check for rows already present;
     * duplicates collapse later in getSelectOrgIds. The id is stored as text. updateEntryCache and
     * updateView are both called so the grid shows the new rows.
     */
    private void fillSelectOrgEntry(String entryKey, String orgIdKey, String numberKey, String nameKey,
                                    ListSelectedRowCollection selectedRows) {
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (ListSelectedRow selectedRow : selectedRows) {
            DynamicObject org = new DynamicObject(entryType);
            org.set(orgIdKey, selectedRow.getPrimaryKeyValue().toString());
            org.set(numberKey, selectedRow.getNumber());
            org.set(nameKey, selectedRow.getName());
            collection.add(org);
        }
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    /**
     * Handles at most MAX_SHOW_ROW_SIZE rows; for example, 12000 selected rows give only the first
     * 10000. Their ids are turned into bit indexes in one service call, and any row with no index
     * in the result is not added.
     */
    private void fillSelectBaseDataEntry(String entryKey, String bitKey, String numberKey,
                                         String nameKey, ListSelectedRowCollection selectedRows) {
        DynamicObject baseEntity = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
        if (null == baseEntity) {
            return;
        }
        String entity = baseEntity.getString("number");
        List<Long> dataIds = new ArrayList<>(selectedRows.size());
        int showRowSize = Math.min(selectedRows.size(), MAX_SHOW_ROW_SIZE);
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow row = selectedRows.get(i);
            dataIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
        }
        BaseDataCommonService baseDataCommonService = new BaseDataCommonService();
        Map<Long, Integer> idIndexMap = baseDataCommonService.getBaseDataId2BitIndexMap(dataIds, entity);
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = model.getEntryEntity(entryKey);
        EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(entryKey);
        EntryType entryType = (EntryType) entryProp.getItemType();
        for (int i = 0; i < showRowSize; i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            DynamicObject bd = new DynamicObject(entryType);
            // The map lookup uses the raw key cast to Long, whereas the ids sent to the service
            // were parsed from text; a match depends on the two agreeing.
            Long dataId = (Long) selectedRow.getPrimaryKeyValue();
            Integer bitIndex = idIndexMap.get(dataId);
            if (null != bitIndex) {
                bd.set(bitKey, bitIndex);
                bd.set(numberKey, selectedRow.getNumber());
                bd.set(nameKey, selectedRow.getName());
                collection.add(bd);
            }
        }
        model.updateEntryCache(collection);
        this.getView().updateView(entryKey);
    }

    /**
     * Only the first change in the set is read. A null new value returns at once, so clearing
     * either field keeps the previous list, cache and entries.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        if (null == newValue) {
            return;
        }
        String propertyName = property.getName();
        if (KEY_BD_ENTITY.equals(propertyName)) {
            DynamicObject bdType = (DynamicObject) newValue;
            String entity = bdType.getString("number");
            if (StringUtils.isEmpty(entity)) {
                return;
            }
            // A new base data type resets the page: entries are emptied, the query tab is
            // activated, and the list is rebound to the entity.
            this.getView().setVisible(Boolean.TRUE, "contentpanelap", "operatepanel");
            // 清理录入的分录数据.
            this.clearEntry();
            Tab tab = this.getControl(KEY_TAP);
            tab.activeTab(KEY_TAP_QUERY);
            // Leaves only the query-tab buttons visible, matching the tab just activated.
            this.getView().setVisible(Boolean.FALSE, BTN_BIT_ADD,
                    BTN_CLEAR_CACHE, BTN_BIT_DEL);
            this.getView().setVisible(Boolean.TRUE, BTN_CLEAR_CACHE, BTN_BIT_QUERY);
            BillList billList = this.getControl(KEY_BILL_LIST);
            // The list's form id, entity id and bill form id are all switched to the new entity
            // before it is refreshed.
            billList.changeBillFormId(entity);
            billList.setEntityId(entity);
            billList.setBillFormId(entity);
            Object value = this.getModel().getValue(KEY_ORG);
            // Recaches with the organization already chosen, which may be null; the list then
            // refreshes against the new entity with that cache.
            this.cacheOrgBitIndexes((DynamicObject) value, entity);
            billList.clearSelection();
            billList.refresh();
        } else if (KEY_ORG.equals(propertyName)) {
            // A new organization recaches its bits for the current type, or for an empty entity
            // key if no type is set, and then refreshes the list.
            DynamicObject entityType = (DynamicObject) this.getModel().getValue(KEY_BD_ENTITY);
            String entity = null == entityType
                    ? StringUtils.getEmpty() : entityType.getString("number");
            this.cacheOrgBitIndexes((DynamicObject) newValue, entity);
            BillList billList = this.getControl(KEY_BILL_LIST);
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * 缓存组织授权信息.
     *
     * @param org    组织信息
     * @param entity 基础数据标识
     */
    private void cacheOrgBitIndexes(DynamicObject org, String entity) {
        // A null organization caches an empty JSON list, which makes getBitFilter match nothing.
        if (org == null) {
            this.getPageCache().putBigObject(CACHE_BIT_INDEXES,
                    SerializationUtils.toJsonString(Collections.emptyList()));
            return;
        }
        List<Integer> indexes = new ArrayList<>(16);
        // A failed lookup is only logged, and the list collected so far, possibly empty, is still
        // cached. The page then shows an empty list instead of failing.
        try {
            indexes.addAll(BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(
                    (Long) org.getPkValue(), entity));
        } catch (Exception e) {
            logger.error("查询位图数据异常", e);
        }
        this.getPageCache().putBigObject(CACHE_BIT_INDEXES, SerializationUtils.toJsonString(indexes));
    }

    /**
     * Empties all four entries. Bit indexes are looked up per entity, so rows collected under the
     * previous type must not be applied to the new one.
     */
    private void clearEntry() {
        IDataModel model = this.getModel();
        model.deleteEntryData(KEY_ENTRY_ADD_ORG);
        model.deleteEntryData(KEY_ENTRY_ADD_BIT);
        model.deleteEntryData(KEY_ENTRY_DEL_ORG);
        model.deleteEntryData(KEY_ENTRY_DEL_BIT);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Shows only the buttons of the chosen tab. Any other key, which covers the fill tab,
        // shows the fill button and hides the progress bar, resetting the page after a fill run.
        String tabKey = event.getTabKey();
        if (KEY_TAP_ADD.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE,
                    BTN_CLEAR_CACHE, BTN_BIT_QUERY, BTN_BIT_DEL);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_ADD);
        } else if (KEY_TAP_DEL.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE,
                    BTN_BIT_ADD, BTN_BIT_QUERY, BTN_CLEAR_CACHE);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_DEL);
        } else if (KEY_TAP_QUERY.equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE,
                    BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL);
            this.getView().setVisible(Boolean.TRUE,
                    BTN_CLEAR_CACHE, BTN_BIT_QUERY);
        } else {
            this.getView().setVisible(Boolean.FALSE,
                    BTN_BIT_ADD, BTN_CLEAR_CACHE, BTN_BIT_DEL, BTN_BIT_QUERY,
                    KEY_FILL_PROGRESS);
            this.getView().setVisible(Boolean.TRUE, BTN_BIT_FILL);
        }
    }

    private QFilter getBitFilter() {
        // Reads the JSON list written by cacheOrgBitIndexes. A missing or empty value gives an
        // "in" filter over an empty list, so no record matches.
        String value = this.getPageCache().getBigObject(CACHE_BIT_INDEXES);
        if (StringUtils.isEmpty(value)) {
            return new QFilter("bitindex", "in", Collections.emptyList());
        }
        List<?> bitIndexes = SerializationUtils.fromJsonStringToList(value, Integer.class);
        return new QFilter("bitindex", "in", bitIndexes);
    }

    /**
     * 处理基础资料位图列表的listDataProvider实现类.
     *
     */
    class ListDataProviderImpl extends ListDataProvider {
        /**
         * The count query gets the same bit filter as the list rows, so the total reflects only
         * the organization's bits.
         */
        @Override
        public int getRealCount() {
            QueryBuilder queryBuilder = this.getQueryBuilder();
            QFilter bitFilter = BaseDataOrgBitMaintenancePlugin.this.getBitFilter();
            // The filters are copied into an ArrayList because the list from Arrays.asList cannot
            // grow.
            List<QFilter> filters = new ArrayList<>(Arrays.asList(queryBuilder.getFilters()));
            filters.add(bitFilter);
            queryBuilder.setFilters(filters.toArray(new QFilter[0]));
            return CountQuery.getCount(queryBuilder);
        }
    }

}
