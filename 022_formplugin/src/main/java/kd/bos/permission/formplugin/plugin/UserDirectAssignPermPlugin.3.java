package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.util.StringUtils;

/**
 * Page plugin for assigning permissions directly to one user, per control object in the "orglist"
 * grid. The assigned trees (function, field, data) always reflect one control object, held by
 * userFuncPermTreeUtil. This class is registered as the node query listener of dataRuleTreeView
 * only when the old data rule is off.
 */
public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    //当前控制类型
    private String curCtrlType = null;
    private String curCtrlTypeName = null;
    /**
     * Defaults to true. Only while true does "choose_org" pass the admin-org custom params to the
     * org list.
     */
    private boolean isOrgDimType = true;    // 组织控制型标识

    @Override
    protected void addListener() {
        super.addListener();

        //用户F7的查询过滤
        final BasedataEdit userF7 = this.getControl("user");
        // User id 1 is always excluded from the user F7. A cached serialized QFilter takes
        // precedence over the cached id list; if neither is cached, no range filter is added.
        userF7.addBeforeF7SelectListener(evt -> {
            QFilter qFilter = new QFilter("id", "!=", 1L);
            userF7.setQFilter(qFilter);
            evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
            // 控制范围过滤
            if (evt.getFormShowParameter() instanceof ListShowParameter) {
                List<QFilter> qList = new ArrayList<>();
                // Returns early, so when this filter is present the id list under
                // "CustomFilter_UserIds" is ignored.
                String userQFilterCache =  this.permPageCacheUtil.get("CustomQFilter_UserIds");
                if (StringUtils.isNotEmpty(userQFilterCache)) {
                    QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                    qList.add(userQFilter);
                    ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
                String customUserIds = this.permPageCacheUtil.get("CustomFilter_UserIds");
                if (StringUtils.isNotEmpty(customUserIds)) {
                    List<String> strUserIdList = SerializationUtils.fromJsonString(customUserIds, List.class);
                    List<Long> userIdList = new ArrayList<>(strUserIdList.size());
                    // Elements go through toString before parsing, so JSON strings and JSON
                    // numbers both work. A non-numeric element throws NumberFormatException.
                    for (Object strUserId : strUserIdList) {
                        userIdList.add(Long.parseLong(strUserId.toString()));
                    }
                    qList.add(new QFilter("id", "in", userIdList));
                    ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
                    return;
                }
            }
        });

        /**************** 功能权限树 **************/
        allFuncPermTreeUtil.initListener();

        /**************** 已分配功能权限树工具栏 **************/
        final Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                // Stays null until a single orglist row with an org id has been clicked, so add
                // does nothing before that.
                if (userFuncPermTreeUtil == null) {
                    return;
                }
                //判断左侧全部功能树是否有选中项
                List<String> selNodeIds = allFuncPermTreeView.getTreeState().getSelectedNodeId();
                if (CollectionUtils.isEmpty(selNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermPlugin_14", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                // The user field must already be filled. The id is read here so the batch sync
                // below uses the same user.
                Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
                // A failed add is only shown to the user. The change flag is still recorded and
                // the batch sync below still runs.
                try {
                    userFuncPermTreeUtil.addFuncPermNode(null);
                } catch (KDBizException e) {
                    getView().showMessage(e.getMessage());
                }
                recordDataChangeFlag();

                // 如果批量赋权，则同步右侧的已赋权权限集合
                if (ifBatchAddPermMode()) {
                    // The cached set is passed to the batch add and then stored back. Any change
                    // made to it during the call, including on failure, persists in the page
                    // cache.
                    Set<String> hasLoadedOrgIds = SerializationUtils
                            .fromJsonString((String) permPageCacheUtil.get("pageCache_HasLoadOrgIds"), Set.class);
                    try {
                        userFuncPermTreeUtil.batchAddOrgsPermCache(userId, hasLoadedOrgIds);
                    } catch (KDBizException e) {
                        // 异常就清空改变的树
                        userFuncPermTreeUtil.clearAllTreeNode(funcPermTreeView, fieldPermTreeView, dataPermTreeView);
                        getView().showMessage(e.getMessage());
                    }
                    permPageCacheUtil.put("pageCache_HasLoadOrgIds", SerializationUtils.toJsonString(hasLoadedOrgIds));
                }
            }

        });
        final Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                if (userFuncPermTreeUtil == null) {
                    return;
                }
                //判断勾选项
                List<Map<String, Object>> checkedList = funcPermTreeView.getTreeState().getCheckedNodes();
                if (CollectionUtils.isEmpty(checkedList)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermPlugin_15", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                userFuncPermTreeUtil.removeFuncPermNode(checkedList);
                recordDataChangeFlag();
            }
        });

        /**************** 待分配控制范围 **************/
        final EntryGrid orgList = this.getControl("orglist");
        orgList.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                Object source = evt.getSource();
                if (!(source instanceof EntryGrid)) {
                    return;
                }
                EntryGrid eg = (EntryGrid) source;

                // Resetting "fieldshowsetup" must not mark a clean form as dirty. If the form was
                // clean before, any change caused by the reset is undone. If it was already dirty,
                // the flag is left as it is.
                boolean flagOld = getModel().getDataChanged();
                //页面切回字段树刷新
                getModel().beginInit();
                getModel().setValue("fieldshowsetup", Boolean.FALSE);
                getModel().endInit();
                getView().updateView("fieldshowsetup");
                if (!flagOld) { // 原来的是没订制，只改数据是没影响
                    boolean flagNew = getModel().getDataChanged();
                    if (flagNew != flagOld) {   // 说明改变了，就置回原来的flag
                        setDataChanged(false);
                    }
                }
                //老数据权限规则
                if (hasEnableOldDataRule) {
                    //页面切回数据权限树刷新
                    getModel().setValue("datashowsetup", Boolean.FALSE);
                    getView().updateView("datashowsetup");
                    recordPreviousDataPerm();
                    permPageCacheUtil.remove("pagecache_dataperm_previous_focusNode");
                    clearDataPermFilterGrid();
                }
                Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
                int[] rows = eg.getSelectRows();
                // A null selection stops here, so the field grid clear, the data rule refresh and
                // the setup load below are all skipped.
                if (rows == null) {
                    return;
                }
                //清空权限树
                if (rows.length == 0) {
                    clearFourTree();
                    getView().setEnable(false, "btn_addnode");
                    getView().setEnable(false, "btn_delnode");
                } else if (rows.length == 1) {
                    //初始化全部功能权限树
                    initialAllFuncPermTree();
                    //已分配只有在单选的情况下才可以点击
                    getView().setEnable(true, "btn_delnode");
                    getView().setEnable(true, "btn_addnode");

                    //获取控制范围左边列表行记录
                    int curRowIndex = evt.getRow();
                    String strDimObjId = (String)getModel().getValue("org_id", curRowIndex);
                    //控制对象ID
                    List<Long> dimObjIds = new ArrayList<>();
                    // Returning here leaves the previous tree util and the previous assigned trees
                    // in place, with both buttons already enabled.
                    if (StringUtils.isEmpty(strDimObjId)) {
                        return;
                    }
                    Long dimObjId = Long.parseLong(strDimObjId);
                    dimObjIds.add(dimObjId);

                    String appNum = (String) permPageCacheUtil.get("FormShowParam_appNum");
                    // A new util is built on each single-row click, bound to that one control
                    // object and to curCtrlType as it is currently set.
                    userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView,
                            new TreeView[]{funcPermTreeView, fieldPermTreeView, dataPermTreeView},
                            dimObjIds, appNum, curCtrlType, dimObjId);

                    //清除功能权限树
                    funcPermTreeView.deleteAllNodes();
                    if (null != fieldPermTreeView) {
                        fieldPermTreeView.deleteAllNodes();
                    }
                    if (hasEnableOldDataRule) {
                        //清除老的数据规则
                        if (null != dataPermTreeView) {
                            dataPermTreeView.deleteAllNodes();
                        }
                    }

                    //根据用户ID加载用户已有权限到权限树
                    userFuncPermTreeUtil.loadUserPermFromDB(userId, dimObjId, false);

                    // 记录已加载的控制对象
                    recordLoadedDimObjId(dimObjIds.get(0));
                } else if (rows.length > 1) {
                    //多选时，允许已分配权限树的添加
                    getView().setEnable(true, "btn_addnode");
                    getView().setEnable(false, "btn_delnode");

                    //全选复原
                    if (permPageCacheUtil.get("PGCache_TempRemove_AllFuncPermTree") != null) {
                        initialAllFuncPermTree();
                        permPageCacheUtil.remove("PGCache_TempRemove_AllFuncPermTree");
                    }
                    //清空三个权限树
                    clearThreePermTree();
                }
                boolean dataChanged = getModel().getDataChanged();
                //清空字段过滤设置的表格
                clearAllEntryRow("list_fieldperm");
                if(!dataChanged) {
                    //此处是由于清空字段过滤设置的表格这一动作影响了dataChanged的状态，所以需要还原回来
                    getModel().setDataChanged(false);
                }

                //刷新数据规则列表
                refreshDataRuleList();

                loadSetupInfo(getCurSelDimObjId().toString());
            }
        });


        /**************** 主工具栏 **************/
        final Toolbar mainToolBar = this.getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // The before image is taken before save() and the after image after it. Both are
                // taken only when the permission log is enabled. If logging is off at the first
                // check and on at the second, preData stays the empty string.
                if ("baritem_save".equals(itemKey)) {
                    DynamicObject user = (DynamicObject) getModel().getValue("user");
                    Long userId = user.getLong("id");
                    String langStr = RequestContext.get().getLang().name();
                    String preData = "";
                    if (PermCommonUtil.isEnablePermLog()) {
                        preData = PermDirectLogHelper.userDirectSaveImage(userId, langStr, false);    // 前镜像
                    }
                    save();
                    if (PermCommonUtil.isEnablePermLog()) {
                        String afterData = PermDirectLogHelper.userDirectSaveImage(userId, langStr, true);    // 后镜像
                        String userName = user.getString("name");
                        String userNumber = user.getString("number");
                        String opbtn = ConstantsHelper.getSave();
                        userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName, preData, afterData);
                    }
                }
            }
        });

        final Toolbar orgToolBar = this.getControl("toolbar_org");
        orgToolBar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                int dimObjListCount = getModel().getEntryRowCount("orglist");

                //选择组织
                if ("choose_org".equals(itemKey)) {
                    //收集已添加的控制对象ID
                    Long[] arrDimObjId = new Long[dimObjListCount];

                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("orglist");
                    for (int i = 0; i < arrDimObjId.length; i++) {
                        String strDimObjId = ((DynamicObject) entryEntity.get(i)).getString("org_id");
                        if (StringUtils.isNotEmpty(strDimObjId)) {
                            Long dimObjId = Long.parseLong(strDimObjId);
                            arrDimObjId[i] = dimObjId;
                        }
                    }
                    String leftEntryEntityNum = getLeftEntryEntityNum();
                    ListShowParameter lsp = ShowFormHelper.createShowListForm(leftEntryEntityNum, true);
                    if (isOrgDimType) {
                        //授权控制类型为组织，设置option参数/isOrgBaseAdmin/showAdminOrgViewType为true
                        final String noAdminChargeOrgFilterParam = permPageCacheUtil.get("NoAdminChargeOrgFilter");
                        if (StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                            lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
                            lsp.setCustomParam("showAdminOrgViewType", Boolean.TRUE);
                        }
                    }
                    // The callback is keyed by the left entry entity number, so the close handler
                    // can tell which list returned.
                    lsp.setCloseCallBack(new CloseCallBack(UserDirectAssignPermPlugin.this, leftEntryEntityNum));

                    //获取过滤
                    List<QFilter> rangeFilterList = getLeftEntryFilter();
                    if (rangeFilterList != null && rangeFilterList.size() > 0) {
                        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
                    }

                    lsp.setHasRight(true);
                    lsp.setCaption(curCtrlTypeName);

                    String orgF7Style = (String) permPageCacheUtil.get("cache_org_f7style");
                    if (StringUtils.isNotEmpty(orgF7Style)) {
                        lsp.setFormId(orgF7Style);
                    }
                    //设置列表默认过滤,已添加的组织不再被根据过滤
                    List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                    qFilters.add(new QFilter("id", "not in", arrDimObjId));
                    lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));

                    getView().showForm(lsp);
                }
            }
        });

        /*========================== 字段权限 ===========================*/
        // 字段权限树节点点击添加监听器
        fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                Long dimObjId = getCurSelDimObjId();
                // The key is "tree_fieldperm$" plus the object id, e.g. "tree_fieldperm$100" for
                // id 100. The tab handler builds the same key, and the two must match.
                String cacheKeyFieldTree = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
                refreshFieldPermList(dimObjId, cacheKeyFieldTree);
            }
        });

        /*========================== 数据权限 ===========================*/

        if (hasEnableOldDataRule) {
            // With the old data rule, clicking and searching act on dataPermTreeView. Otherwise
            // only dataRuleTreeView gets node loading, through this class.
            dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    // 刷新列表
                    refreshFilterGridByTreeNodeClick();
                }
            });
            // 搜索
            final Search dataPermSearch = this.getControl("datapermsearchap");
            dataPermSearch.addEnterListener(k -> {
                String text = k.getText();
                Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
                if (StringUtils.isEmpty(text)) {
                    refreshPermTreeView(getCurSelDimObjId().toString(), dataPermTreeView, hasBeenSet);
                    return;
                }

                // Without a tree util, a non-empty search does nothing.
                if (userFuncPermTreeUtil != null) {
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, dataPermTreeView);
                }
            });
        } else {
            // 数据权限树节点加载监听
            dataRuleTreeView.addTreeNodeQueryListener(this);
        }

        // 字段权限页签：选择字段
        Tab tab = this.getControl("tabap");
        tab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_fieldperm".equals(itemKey)) {
                    if ("baritem_choosefield".equals(operationKey)) {
                        Long dimObjId = getCurSelDimObjId();
                        String cacheKey = new StringBuilder("tree_fieldperm").append('$').append(dimObjId).toString();
                        showFieldForm(cacheKey);
                    }
                }
            }
        });

        // 数据权限规则
        final Tab dataRuleTab = this.getControl("tab_datarule");
        dataRuleTab.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                if ("tabpage_bddatarule".equals(itemKey) && "add_bddatarule".equals(operationKey)) {
                    showDataRuleBdFieldF7();
                    return;
                }
            }
        });

        // 树搜索
        final Search search = this.getControl("searchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                String searchText = se.getText();
                // Uses isBlank, so whitespace-only text also restores the full tree and ends
                // search mode.
                if (StringUtils.isBlank(searchText)) {
                    initialAllFuncPermTree();
                    permPageCacheUtil.remove("isSearchMode");
                    return;
                }
                // The "isSearchMode" cache flag records that the full tree is currently filtered.
                permPageCacheUtil.put("isSearchMode", "true");
                allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
            }
        });

        // 树搜索 已分配功能权限树
        final Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                // A tree util exists only after a single orglist row with an org id has been
                // clicked.
                if (userFuncPermTreeUtil == null) {
                    getView().showErrorNotification(ResManager.loadKDString("当前已分配树没有内容。", "UserDirectAssignPermPlugin_17", "bos-permission-formplugin", new Object[0]));
                    return;
                }

                String searchText = se.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // Empty text rebuilds the assigned tree from its parent map and leaves search
                    // mode.
                    userFuncPermTreeUtil.refreshTreeByParentMap();
                    permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
                    getView().updateView("tree_funcperm");
                    return;
                }

                permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
                userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
            }
        });

        // 搜索数据权限规则
        final Search dataruleSearch = this.getControl("datarulesearchap");
        dataruleSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent se) {
                String searchText = se.getText();
                if (StringUtils.isEmpty(searchText)) {
                    // 还原数据规则树
                    initialDataRuleTree();
                    return;
                }

                List<String> filterAppIds = new ArrayList<>(10);
                final TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(searchText, filterAppIds);
                // The root of the filtered result is focused before the list refreshes, so the
                // rule list matches the focused node.
                dataRuleTreeView.focusNode(rootNode);
                refreshDataRuleList();
            }
        });

        // 字段权限搜索
        final Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");
            if (StringUtils.isEmpty(text)) {
                refreshPermTreeView(getCurSelDimObjId().toString(), fieldPermTreeView, hasBeenSet);
                return;
            }

            if (userFuncPermTreeUtil != null) {
                userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);
            }
        });

        // 数据权限规则
        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                refreshDataRuleList();
            }
        });
    }

}
