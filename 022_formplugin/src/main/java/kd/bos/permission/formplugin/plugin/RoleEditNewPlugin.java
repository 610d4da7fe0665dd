package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Values read back from JSON in the page caches are cast to typed maps without checks.
 */
@SuppressWarnings("unchecked")
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private final static String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    private final static String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private final static String CHK_INCLUDEALL = "chkincludeall";
    private final static String CLOSECALLBACK_ASSIGNUSER = "closeCallBack_assignUser";
    private final static String COMMONROLEID = "commonroleid";
    public static final String BIZOBJID = "perm_roleperm";
    private final static String FLAG_EMPTYDATA = "flag_EmptyData";
    private final static String SYSTEM_TYPE = "bos-permission-formplugin";
    private final static String KEY_PARENT_VIEW_PAGE_ID = "parentViewPageId";
    private final static String STR_ASSIGN_ORG_USER = "-assignOrgUser-";
    private final static String STR_ASSIGN_USER_ORG = "-assignUserOrg-";
    private static final String VALUE_FALSE = "false";
    private static final String VALUE_TRUE = "true";
    private static final String TREE_ALLFUNPERM = "tree_allfunctionperm";
    private static final String ENTITY_SUFFIX = "#entity";
    private static final String AFTERLOAD = "afterLoad";
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final String ISCOPY = "iscopy";
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
    private static final String DATARULE_FOCUSENTITYNODE = "datarule_focusentitynode";
    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";
    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";
    private static final String ENABLECUSTOMPERMTREE = "enablecustompermtree";

    private String permCtrlType;

    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    private static String getMessage1() {
        return ResManager.loadKDString("请先选择业务对象节点。",
                "RoleEditNewPlugin_4", SYSTEM_TYPE, new Object[0]);
    }

    private EnumPermBusiType enumBusiType = null;
    private String busiFrom = "";
    private String preData = "";
    List<LogNewDataRule> preRuleList = null;
    List<LogNewDataRuleProp> prePropList = null;
    private String afterData= "";


    /**
     * Wires every control on the role form; the base listeners are registered first.
     */
    @Override
    protected void addListener() {
        super.addListener();

        this.allFuncPermTreeUtil.initListener();
        this.userFuncPermTreeUtil.initListener();

        this.dataRuleTreeView.addTreeNodeQueryListener(this);

        // 引入字段标识的快速新增
        BasedataEdit bddatarule = this.getControl("bddatarule");
        BasedataEdit datarule = this.getControl("datarule");

        bddatarule.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            EntryGrid entryGrid = this.getView().getControl("entryentity_bddatarule");
            // Only the first selected row is used, so a row must be selected before quick-add.
            int rowIndex = entryGrid.getSelectRows()[0];
            // 业务实体id
            DynamicObject bdentity = (DynamicObject) getModel().getValue("bdentity", rowIndex);
            if (bdentity != null) {
                String number = String.valueOf(bdentity.get("number"));
                beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_entityNum", number);
            }
        });
        datarule.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            TreeView treeDatarule = this.getControl("tree_datarule");
            String nodeId = treeDatarule.getTreeState().getFocusNodeId();
            // 业务实体节点id
            String entityNum = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
        });

        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                List<String> selNodeIds = RoleEditNewPlugin.this.allFuncPermTreeView.getTreeState().getSelectedNodeId();

                String filterAppId = null;
                Boolean includeAll = (Boolean) RoleEditNewPlugin.this.getModel().getValue(CHK_INCLUDEALL);
                // When include-all is unchecked and a business domain is chosen, only that app's
                // nodes are added, with its id mapped through getOriginalAppId. Otherwise null is
                // passed as the filter.
                if (!includeAll) {
                    DynamicObject app = (DynamicObject) RoleEditNewPlugin.this.getModel().getValue("bizdomain");

                    if (app != null) {
                        filterAppId = app.getString("id");
                        filterAppId = RoleEditNewPlugin.this.getOriginalAppId(filterAppId);
                    }
                }

                RoleEditNewPlugin.this.userFuncPermTreeUtil.addFuncPermNode(filterAppId);
                // The change flag is set only if nodes were selected in the full tree. The
                // selection is read before addFuncPermNode runs, so it reflects the state at click
                // time.
                if ((selNodeIds != null) && (!selNodeIds.isEmpty())) {
                    RoleEditNewPlugin.this.recordDataChangeFlag();
                }
            }
        });

        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject arg0) {
                List<Map<String, Object>> ids = RoleEditNewPlugin.this.funcPermTreeView.getTreeState().getCheckedNodes();

                // With nothing checked, the click returns here, so no cache, grid or change flag
                // is touched.
                if ((ids == null) || (ids.isEmpty())) {
                    return;
                }

                // Caches are cleared for the checked nodes before the nodes leave the tree, while
                // the checked list still names them.
                clearCache(ids);

                RoleEditNewPlugin.this.userFuncPermTreeUtil.removeFuncPermNode(ids);

                // Data permissions live in one of two page caches, depending on the mode:
                // "dataPermCache" when the old data rule is on, otherwise "dataRuleCache". Both
                // are pruned the same way, dropping every entry whose node id is no longer found
                // under "nodeMap$" plus the tree key.
                if (hasEnableOldDataRule) {
                    Map<String, Object> allEntityMap = RoleEditNewPlugin.this.loadAllEntityDataPermFromPageCache();
                    String allResIdKey = "";
                    if (!CollectionUtils.isEmpty(allEntityMap)) {

                        // Keys to drop are gathered first and removed after the loop, because
                        // removing from the map while iterating its key set would throw
                        // ConcurrentModificationException.
                        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
                        if (keySetIter != null) {
                            List<String> forDelCache = new ArrayList<String>();
                            while (keySetIter.hasNext()) {
                                String curNodeId = keySetIter.next();
                                allResIdKey = "nodeMap$" + funcPermTreeView.getKey();
                                if (!checkIfExistInDataPermTree(allResIdKey, curNodeId)) {
                                    forDelCache.add(curNodeId);
                                }
                            }
                            for (String forDelNodeKey : forDelCache) {
                                allEntityMap.remove(forDelNodeKey);
                            }
                            // The pruned map is written back only when it held entries; an empty
                            // or missing cache is left as it is.
                            RoleEditNewPlugin.this.permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
                        }
                    }
                } else {

                    String allDataRuleJsonStr = RoleEditNewPlugin.this.permPageCacheUtil.get("dataRuleCache");
                    Map<String, String> entDataRuleMap = null;
                    if (StringUtils.isNotEmpty(allDataRuleJsonStr)) {
                        entDataRuleMap = (Map<String, String>) SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
                    }
                    if ((entDataRuleMap != null) && (entDataRuleMap.size() > 0)) {
                        Iterator<String> keySetIter = entDataRuleMap.keySet().iterator();
                        if (keySetIter != null) {
                            List<String> forDelCache = new ArrayList<String>();
                            while (keySetIter.hasNext()) {
                                String curNodeId = keySetIter.next();
                                String allResIdKey = "nodeMap$" + funcPermTreeView.getKey();
                                if (!checkIfExistInDataPermTree(allResIdKey, curNodeId)) {
                                    forDelCache.add(curNodeId);
                                }
                            }
                            for (String forDelNodeKey : forDelCache) {
                                entDataRuleMap.remove(forDelNodeKey);
                            }
                            RoleEditNewPlugin.this.permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(entDataRuleMap));
                        }
                    }
                }

                // Once nodes are removed, all rows of both data rule entries, the filter grid and
                // the field list are emptied, whichever nodes were deleted. The filter grid's add
                // button is hidden as well.
                RoleEditNewPlugin.this.clearAllEntryRow("entryentity_datarule");
                RoleEditNewPlugin.this.clearAllEntryRow("entryentity_bddatarule");

                PermFormCommonUtil.setFilterGridAddBtnVisible(RoleEditNewPlugin.this.getView(), "filtergrid_dataperm", false);

                RoleEditNewPlugin.this.clearDataPermFilterGrid();

                RoleEditNewPlugin.this.clearAllEntryRow("list_fieldperm");

                RoleEditNewPlugin.this.recordDataChangeFlag();
            }
        });

        Toolbar mainToolBar = this.getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {
            // Before save, the focused node of each tree is stored in the page cache as JSON. This
            // happens only when its id contains "#entity", so non-entity nodes are never stored.
            public void beforeItemClick(BeforeItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if ("bar_save".equals(itemKey)) {
                    TreeView treeDatarule = RoleEditNewPlugin.this.getControl("tree_datarule");
                    String focusNodeId = treeDatarule.getTreeState().getFocusNodeId();
                    if (focusNodeId != null && focusNodeId.contains(ENTITY_SUFFIX)) {
                        RoleEditNewPlugin.this.getView().getPageCache().put(DATARULE_FOCUSENTITYNODE,
                                SerializationUtils.toJsonString(treeDatarule.getTreeState().getFocusNode()));
                    }
                    TreeView treeFieldPerm = RoleEditNewPlugin.this.getControl("tree_fieldperm");
                    String fieldPermFocusNodeId = treeFieldPerm.getTreeState().getFocusNodeId();
                    if (fieldPermFocusNodeId != null && fieldPermFocusNodeId.contains(ENTITY_SUFFIX)) {
                        RoleEditNewPlugin.this.getView().getPageCache().put(FIELDPERM_FOCUSENTITYNODE,
                                SerializationUtils.toJsonString(treeFieldPerm.getTreeState().getFocusNode()));
                    }
                }
            }

            public void itemClick(ItemClickEvent evt) {
                String userId = RequestContext.get().getUserId();

                String itemKey = evt.getItemKey();
                String roleId = (String) RoleEditNewPlugin.this.getModel().getDataEntity().getPkValue();

                IFormView iFormView = RoleEditNewPlugin.this.getView();

                Map<String, Object> customParams = iFormView.getFormShowParameter().getCustomParams();
                String isShowForSpecial = customParams.get("FormShowParam_ShowForSpecialUser") == null ? null:(String) customParams.get("FormShowParam_ShowForSpecialUser");
                // Assigning org-user in either direction needs a specific permission for the
                // current user. The check is skipped only when the form was opened with
                // FormShowParam_ShowForSpecialUser set to "true". The user id must parse as a
                // long.
                if (!VALUE_TRUE.equals(isShowForSpecial)
                        && (itemKey.equals("baritem_org2user") || itemKey.equals("baritem_user2org")) && !PermissionServiceHelper
                        .hasSpecificPerm(Long.parseLong(userId), "83bfebc8000037ac", "perm_role", "80513208000000ac")) {
                    RoleEditNewPlugin.this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限",
                            "RoleEditNewPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }

                if ("baritem_new".equals(itemKey)) {
                    // With unsaved changes, creating a role waits for a Yes/No answer handled
                    // under "confirm_isNewRole". Otherwise the new role is created at once.
                    if (RoleEditNewPlugin.this.getModel().getDataChanged()) {
                        RoleEditNewPlugin.this.getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续新增角色？",
                                        "RoleEditNewPlugin_1", SYSTEM_TYPE, new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
                    } else {
                        RoleEditNewPlugin.this.newRole();
                    }
                } else if ("baritem_org2user".equals(itemKey)) {
                    String formName = "perm_roleorguser";
                    // A custom parameter may replace the default assign form name; an empty value
                    // keeps the default.
                    String dimInLeftFormName = (String) RoleEditNewPlugin.this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                    if (StringUtils.isNotEmpty(dimInLeftFormName)) {
                        formName = dimInLeftFormName;
                    }
                    RoleEditNewPlugin.this.showRoleAssignUser(formName, "donothing_roleassignorguser");
                } else if ("baritem_user2org".equals(itemKey)) {
                    String formName = "perm_roleuserorg";
                    String dimInRightFormName = (String) RoleEditNewPlugin.this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
                    if (StringUtils.isNotEmpty(dimInRightFormName)) {
                        formName = dimInRightFormName;
                    }
                    RoleEditNewPlugin.this.showRoleAssignUser(formName, "donothing_roleassignuserorg");
                } else if ("bar_delete".equals(itemKey)) {
                    RoleEditNewPlugin.this.delete();
                } else if ("bar_enable".equals(itemKey)) {
                    RoleEditNewPlugin.enableRole(iFormView, roleId);
                } else if ("bar_disable".equals(itemKey)) {
                    RoleEditNewPlugin.disableRole(iFormView, roleId);
                }
            }
        });

        this.fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                // Refreshing the field list marks the model as changed, so the earlier flag is put
                // back; just clicking a tree node does not count as an edit.
                boolean isDataChanged = RoleEditNewPlugin.this.getModel().getDataChanged();

                RoleEditNewPlugin.this.refreshFieldPermList("tree_fieldperm");

                RoleEditNewPlugin.this.getModel().setDataChanged(isDataChanged);
            }
        });

        if (hasEnableOldDataRule) {
            this.dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    // Same reason as the field tree: the refresh below changes the model, and the
                    // prior change flag is restored so that browsing is not taken as editing.
                    boolean isDataChanged = RoleEditNewPlugin.this.getModel().getDataChanged();

                    // The refresh gets the node id that was focused before this click, read from
                    // the page cache.
                    String previousFocusNodeId = RoleEditNewPlugin.this.permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
                    RoleEditNewPlugin.this.refreshFilterGridByTreeNodeClick(previousFocusNodeId);

                    RoleEditNewPlugin.this.getModel().setDataChanged(isDataChanged);
                }
            });
        }

        Tab tab = this.getControl("tabap");
        tab.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String operationKey = evt.getOperationKey();
                // Only the choose-field operation on the field permission tab opens the field
                // form.
                if (("tabpage_fieldperm".equals(itemKey)) && ("baritem_choosefield".equals(operationKey))) {
                    RoleEditNewPlugin.this.showFieldForm("tree_fieldperm");
                }
            }
        });
        Search allFuncPermSearch = this.getControl("allfuncpermsearchap");
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();

                boolean includeAll = ((Boolean) getModel().getValue("chkincludeall")).booleanValue();
                // Empty text leaves search mode: the tree is rebuilt, the search flag is removed
                // and include-all is unchecked.
                if (StringUtils.isEmpty(searchText)) {
                    RoleEditNewPlugin.this.refreshLeftTree();

                    RoleEditNewPlugin.this.permPageCacheUtil.remove("isSearchMode");

                    RoleEditNewPlugin.this.getModel().setValue("chkincludeall", false);

                    RoleEditNewPlugin.this.getView().updateView(TREE_ALLFUNPERM);
                    return;
                }
                RoleEditNewPlugin.this.permPageCacheUtil.put("isSearchMode", "true");

                // The include-all box is hidden while a search is active.
                RoleEditNewPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{CHK_INCLUDEALL});
                if (includeAll) {
                    RoleEditNewPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText,null);
                } else {
                    List<String> filterApps = new ArrayList<String>(10);
                    // A comma-separated FormShowParam_appNum in the page cache wins over the
                    // chosen domain; for example "a,b" gives two app ids looked up in
                    // AppMetadataCache. Only when it is empty does the domain's mapped id become
                    // the single filter.
                    String filterAppNumsStr = RoleEditNewPlugin.this.permPageCacheUtil.get("FormShowParam_appNum");
                    String id;
                    if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                        String[] filterAppNumsArr = filterAppNumsStr.split(",");

                        for (int i = 0; i < filterAppNumsArr.length; i++) {
                            id = AppMetadataCache.getAppInfo(filterAppNumsArr[i]).getId();
                            filterApps.add(id);
                        }
                    } else {
                        DynamicObject bizapp = (DynamicObject) RoleEditNewPlugin.this.getModel().getValue("bizdomain");
                        if (bizapp != null) {
                            String bizappId = (String) bizapp.get("id");
                            bizappId = RoleEditNewPlugin.this.getOriginalAppId(bizappId);
                            filterApps.add(bizappId);
                        }
                    }
                    RoleEditNewPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(
                            searchText, filterApps);
                }
            }
        });

        Search search = this.getControl("userfuncpermsearchap");
        search.addEnterListener(new SearchEnterListener() {

            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // Empty text rebuilds the role's tree from its parent map and leaves search mode.
                if (StringUtils.isEmpty(searchText)) {
                    RoleEditNewPlugin.this.userFuncPermTreeUtil.refreshTreeByParentMap();

                    RoleEditNewPlugin.this.permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");

                    RoleEditNewPlugin.this.getView().updateView("tree_funcperm");
                    return;
                }
                RoleEditNewPlugin.this.permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");

                RoleEditNewPlugin.this.userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);
            }
        });

        Search fieldPermSearch = this.getControl("fieldpermsearchap");
        fieldPermSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean)getModel().getValue("fieldshowsetup");
            // Empty text refreshes the whole field tree. Otherwise the search runs only if the
            // tree util exists.
            if(StringUtils.isEmpty(text)){
                //执行刷新
                refreshPermTreeView(null, fieldPermTreeView, hasBeenSet);
            }else{
                if(userFuncPermTreeUtil != null){
                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text,fieldPermTreeView);
                }
            }
        });

        Search dataRuleSearch = this.getControl("datarulesearchap");
        dataRuleSearch.addEnterListener(k -> {
            String text = k.getText();
            Boolean hasBeenSet = (Boolean)getModel().getValue("show_datarulesetup");
            if(StringUtils.isEmpty(text)){
                //执行刷新
                refreshDataRuleTreeView(null, hasBeenSet);
            }else{
                // App filtering follows the same rule as the full-tree search: the appNum list
                // first, then the chosen domain.
                List<String> filterApps = new ArrayList<String>(10);
                String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
                String id;
                if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                    String[] filterAppNumsArr = filterAppNumsStr.split(",");

                    for (int i = 0; i < filterAppNumsArr.length; i++) {
                        id = AppMetadataCache.getAppInfo(filterAppNumsArr[i]).getId();
                        filterApps.add(id);
                    }
                } else {
                    DynamicObject bizapp = (DynamicObject) getModel().getValue("bizdomain");
                    if (bizapp != null) {
                        String bizappId = (String) bizapp.get("id");
                        bizappId = getOriginalAppId(bizappId);
                        filterApps.add(bizappId);
                    }
                }
                // The node returned by the search gets focus, and the data rule list is then
                // refreshed for it.
                TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(text, filterApps);
                dataRuleTreeView.focusNode(rootNode);
                // 查找单据体
                refreshDataRuleList();
            }
        });
    }

}
