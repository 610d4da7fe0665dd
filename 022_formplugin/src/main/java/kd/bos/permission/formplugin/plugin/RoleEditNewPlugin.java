/*
 * Drives the edit form for a common role: it edits the role's base fields and its function, field
 * and data permissions, and saves them all together. Data permissions run in one of two modes,
 * chosen once by PermCommonUtil.hasEnableOldDataRule: old data-permission schemes or new data
 * rules. Working state lives in the page cache as JSON maps keyed by tree node id or by
 * "entityNum@appId". These maps are filled lazily from the database when a tree node is clicked,
 * changed by grid and field events, and written to the database by save(roleId) after the platform
 * "save" operation succeeds. beforeDoOperation takes before-images that afterDoOperation and
 * saveDataRule compare with the saved state for permission logs and change notices.
 */
package kd.bos.permission.formplugin.plugin;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.ConstantsHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRule;
import kd.bos.permission.log.model.LogNewDataRuleProp;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.constant.entity.NormalConst;
import kd.bos.util.StringUtils;

/**
 * Tree views, tree utilities, permPageCacheUtil, langStr and the cache helpers used here are
 * inherited from AssignPermPlugin. Implementing TreeNodeQueryListener lets the data-rule tree
 * fetch child nodes lazily through queryTreeNodeChildren.
 */
@SuppressWarnings("unchecked")
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private final static String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    private final static String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";
    private final static String CHK_INCLUDEALL = "chkincludeall";
    private final static String CLOSECALLBACK_ASSIGNUSER = "closeCallBack_assignUser";
    private final static String COMMONROLEID = "commonroleid";
    public static final String BIZOBJID = "perm_roleperm";
    /**
     * Same text as the literal marker that this class stores in dataRuleCache instead of a rule
     * JSON. It records that an entity has been checked and has no data rule, so the database is
     * not queried for it again.
     */
    private final static String FLAG_EMPTYDATA = "flag_EmptyData";
    private final static String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Page-cache key for the page id that showRoleAssignUser and beforeClosed use to build the
     * page ids of the assignment tabs.
     */
    private final static String KEY_PARENT_VIEW_PAGE_ID = "parentViewPageId";
    /**
     * Infix of assignment tab page ids, in the form roleId + infix + parentViewPageId; for example
     * "100-assignOrgUser-p1".
     */
    private final static String STR_ASSIGN_ORG_USER = "-assignOrgUser-";
    private final static String STR_ASSIGN_USER_ORG = "-assignUserOrg-";
    private static final String VALUE_FALSE = "false";
    private static final String VALUE_TRUE = "true";
    private static final String TREE_ALLFUNPERM = "tree_allfunctionperm";
    /**
     * Entity nodes carry this suffix in their ids. Before a save, the focused node of a tree is
     * remembered only when its id contains it.
     */
    private static final String ENTITY_SUFFIX = "#entity";
    private static final String AFTERLOAD = "afterLoad";
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final String ISCOPY = "iscopy";
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
    /**
     * Page-cache key holding the JSON of the focused data-rule tree node. The toolbar's
     * beforeItemClick writes it, and save() reads it to focus the same node again.
     */
    private static final String DATARULE_FOCUSENTITYNODE = "datarule_focusentitynode";
    /**
     * Page-cache key holding the focused field-permission tree node. It is written and read in the
     * same way as the data-rule key.
     */
    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";
    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";
    private static final String ENABLECUSTOMPERMTREE = "enablecustompermtree";

    /**
     * Dimension type resolved in initialVariable through PermCommonUtil.getSuitableDimType.
     * setVisible compares it with "bos_org" to decide whether the org columns or the generic
     * dimension columns are shown.
     */
    private String permCtrlType;

    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    /**
     * Localized prompt asking the user to pick a business-object node first. It is shown when a
     * data-rule action needs an entity node and the focused node is not one.
     */
    private static String getMessage1() {
        return ResManager.loadKDString("请先选择业务对象节点。",
                "RoleEditNewPlugin_4", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * enumBusiType, busiFrom and preData are set in beforeDoOperation for save, enable and
     * disable. They are read again in ready2PermLog once the operation has finished, so both
     * events must run on the same plugin instance.
     */
    private EnumPermBusiType enumBusiType = null;
    private String busiFrom = "";
    private String preData = "";
    /**
     * Snapshot of the role's new-style data rules, taken in beforeDoOperation before a save.
     * saveDataRule compares it with the rules as stored after the save to find which forms need
     * their data rights dropped.
     */
    List<LogNewDataRule> preRuleList = null;
    List<LogNewDataRuleProp> prePropList = null;
    private String afterData= "";


    @Override
    protected void addListener() {
        // Listeners are attached to the inherited tree views and tree utilities, so those objects
        // must already exist when this runs.
        super.addListener();

        this.allFuncPermTreeUtil.initListener();
        this.userFuncPermTreeUtil.initListener();

        // The data-rule tree loads child nodes on demand through this plugin's
        // queryTreeNodeChildren.
        this.dataRuleTreeView.addTreeNodeQueryListener(this);

        // 引入字段标识的快速新增
        BasedataEdit bddatarule = this.getControl("bddatarule");
        BasedataEdit datarule = this.getControl("datarule");

        // Quick-add from the base-data rule column passes the number of the current row's
        // base-data entity to the new-rule form. The first selected row is read, so a row must be
        // selected when quick-add fires.
        bddatarule.addBeforeQuickAddNewListener(beforeQuickAddNewEvent -> {
            EntryGrid entryGrid = this.getView().getControl("entryentity_bddatarule");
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

        // Adds the nodes selected in the left all-permission tree to the role's tree. Unless
        // "include all" is checked, the nodes are limited to the selected business app, resolved
        // to its master app id.
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<String> selNodeIds = RoleEditNewPlugin.this.allFuncPermTreeView.getTreeState().getSelectedNodeId();

                String filterAppId = null;
                Boolean includeAll = (Boolean) RoleEditNewPlugin.this.getModel().getValue(CHK_INCLUDEALL);
                if (!includeAll) {
                    DynamicObject app = (DynamicObject) RoleEditNewPlugin.this.getModel().getValue("bizdomain");

                    if (app != null) {
                        filterAppId = app.getString("id");
                        filterAppId = RoleEditNewPlugin.this.getOriginalAppId(filterAppId);
                    }
                }

                RoleEditNewPlugin.this.userFuncPermTreeUtil.addFuncPermNode(filterAppId);
                // The form is marked dirty only when the left tree really had a selection; a click
                // with nothing selected leaves the flag unchanged.
                if ((selNodeIds != null) && (!selNodeIds.isEmpty())) {
                    RoleEditNewPlugin.this.recordDataChangeFlag();
                }
            }
        });

        // Removes the checked nodes from the role's function tree. It then prunes the permission
        // caches of entries whose node is gone and empties the right-hand grids, because the
        // entity they showed may no longer exist.
        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {
            @Override
            public void click(EventObject evt) {
                List<Map<String, Object>> ids = RoleEditNewPlugin.this.funcPermTreeView.getTreeState().getCheckedNodes();

                if ((ids == null) || (ids.isEmpty())) {
                    return;
                }

                // clearCache looks up child entity nodes in userFuncPermTreeUtil's node map, so it
                // has to run before removeFuncPermNode takes the nodes out of that map.
                clearCache(ids);

                RoleEditNewPlugin.this.userFuncPermTreeUtil.removeFuncPermNode(ids);

                // In old mode, dataPermCache is pruned; in new mode, dataRuleCache is pruned. In
                // both modes an entry stays only if checkIfExistInDataPermTree still finds its key
                // in the function tree's node map.
                if (hasEnableOldDataRule) {
                    Map<String, Object> allEntityMap = RoleEditNewPlugin.this.loadAllEntityDataPermFromPageCache();
                    String allResIdKey = "";
                    if (!CollectionUtils.isEmpty(allEntityMap)) {

                        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
                        if (keySetIter != null) {
                            // Keys are first collected and then removed, so the map is not changed
                            // while its key iterator is still walking it.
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

                // The grids may be showing an entity that was just removed, so the data-rule,
                // base-data rule, filter and field-permission grids are all emptied, and the
                // filter grid's add button is hidden.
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
            // Before the main save button acts, the focused entity nodes of the data-rule and
            // field-permission trees are stored as JSON. save() reads them back and clicks the
            // same nodes again once the form has been refreshed.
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
                // Opening either assignment form needs a specific permission held by the current
                // user. The only exception is a form opened with FormShowParam_ShowForSpecialUser
                // set to "true".
                if (!VALUE_TRUE.equals(isShowForSpecial)
                        && (itemKey.equals("baritem_org2user") || itemKey.equals("baritem_user2org")) && !PermissionServiceHelper
                        .hasSpecificPerm(Long.parseLong(userId), "83bfebc8000037ac", "perm_role", "80513208000000ac")) {
                    RoleEditNewPlugin.this.getView().showErrorNotification(ResManager.loadKDString("没有操作权限",
                            "RoleEditNewPlugin_0", SYSTEM_TYPE, new Object[0]));
                    return;
                }

                // When the data has changed, the user is asked before a new role is started. The
                // answer comes back to confirmCallBack under "confirm_isNewRole", which then calls
                // newRole.
                if ("baritem_new".equals(itemKey)) {
                    if (RoleEditNewPlugin.this.getModel().getDataChanged()) {
                        RoleEditNewPlugin.this.getView().showConfirm(ResManager.loadKDString("数据已改变，是否继续新增角色？",
                                        "RoleEditNewPlugin_1", SYSTEM_TYPE, new Object[0]),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
                    } else {
                        RoleEditNewPlugin.this.newRole();
                    }
                } else if ("baritem_org2user".equals(itemKey)) {
                    // Default assignment form names can be replaced through the caller's custom
                    // parameters, for the org-to-user and the user-to-org direction alike.
                    String formName = "perm_roleorguser";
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
                    // Enable and disable write the role's enable flag directly through the static
                    // helpers rather than through a form operation.
                    RoleEditNewPlugin.enableRole(iFormView, roleId);
                } else if ("bar_disable".equals(itemKey)) {
                    RoleEditNewPlugin.disableRole(iFormView, roleId);
                }
            }
        });

        this.fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                // Filling the field-permission grid changes model values. The dirty flag is
                // therefore saved beforehand and restored afterwards, so merely browsing the tree
                // does not count as an edit.
                boolean isDataChanged = RoleEditNewPlugin.this.getModel().getDataChanged();

                RoleEditNewPlugin.this.refreshFieldPermList("tree_fieldperm");

                RoleEditNewPlugin.this.getModel().setDataChanged(isDataChanged);
            }
        });

        // The old data-permission tree gets a click handler only in old mode; in new mode the
        // data-rule tree is used instead.
        if (hasEnableOldDataRule) {
            this.dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    boolean isDataChanged = RoleEditNewPlugin.this.getModel().getDataChanged();

                    // The previous focus id is passed along so that clicking the same node again
                    // does not rebuild the filter grid.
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
                // The field chooser opens only for the choose-field button on the field-permission
                // tab.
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
                // An empty search text restores the left tree for the current app, leaves search
                // mode and unchecks "include all". updateView then pushes the rebuilt tree to the
                // client.
                if (StringUtils.isEmpty(searchText)) {
                    RoleEditNewPlugin.this.refreshLeftTree();

                    RoleEditNewPlugin.this.permPageCacheUtil.remove("isSearchMode");

                    RoleEditNewPlugin.this.getModel().setValue("chkincludeall", false);

                    RoleEditNewPlugin.this.getView().updateView(TREE_ALLFUNPERM);
                    return;
                }
                RoleEditNewPlugin.this.permPageCacheUtil.put("isSearchMode", "true");

                // While searching, the "include all" checkbox is hidden, so the scope chosen when
                // the search began stays fixed.
                RoleEditNewPlugin.this.getView().setVisible(Boolean.FALSE, new String[]{CHK_INCLUDEALL});
                if (includeAll) {
                    RoleEditNewPlugin.this.allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText,null);
                } else {
                    List<String> filterApps = new ArrayList<String>(10);
                    String filterAppNumsStr = RoleEditNewPlugin.this.permPageCacheUtil.get("FormShowParam_appNum");
                    String id;
                    // The app filter comes from the comma-separated app numbers in
                    // FormShowParam_appNum; for example "a,b" yields the ids of apps a and b.
                    // Without that value, the master id of the selected business app is used. Each
                    // number must resolve through AppMetadataCache.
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
                // An empty search text rebuilds the role tree from the tree utility's stored
                // parent map and leaves search mode.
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
            // An empty search text rebuilds the field-permission tree. The "fieldshowsetup" flag
            // decides whether only entities that already have field permissions are listed.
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
                // Uses the same app filter as the left-tree search. The node found is focused, and
                // the right-hand grids are refreshed for it.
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
                TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(text, filterApps);
                dataRuleTreeView.focusNode(rootNode);
                // 查找单据体
                refreshDataRuleList();
            }
        });
    }


	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the base-data field chooser opened by showDataRuleBdFieldF7 returns under
		// "CallBackId_bdPropKey"; every other callback id is left to the superclass.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("CallBackId_bdPropKey".equals(actionId)) {
			refreshDataRulePropKeyByF7(e);
		}
	}
	
	/**
	 * Accepts either a map already in the chooser's result format or a ListSelectedRowCollection,
	 * which it converts to that format. It then makes the base-data rule grid match the selection:
	 * rows whose key was not selected are deleted, and newly selected keys get new rows with no
	 * rule yet.
	 */
	private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e) {
		Object retData = e.getReturnData();
		if (retData == null) {
			return;
		}
		Map<String,Object> map = null;
		if (retData instanceof Map) {
			map = (Map) retData;
			if (CollectionUtils.isEmpty(map)) {
				return;
			}
		} else if (retData instanceof ListSelectedRowCollection) {
			map = new HashMap<>();
			
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			Set<String> ids = new HashSet<>();
            Map<String, String> fieldKeyEntNumMap = new HashMap<>();
            Map<String, String> propInfo = new HashMap<>();
			for (ListSelectedRow listSelectedRow : returnData) {
				// primary key: fieldNum||fieldName, optionally followed by ||entityNumber
				String primaryKeyText = listSelectedRow.getPrimaryKeyValue().toString();
				// Each primary key must contain "||", or substring fails with a negative index.
				int separatorIndex = primaryKeyText.indexOf("||");
				String fieldNum = primaryKeyText.substring(0, separatorIndex);
				String fieldName = primaryKeyText.substring(separatorIndex + 2);
				
				// Example: "org||Organization" yields fieldNum "org" and fieldName "Organization".
				// "org||Organization||bos_org" yields the same two values and also maps "org" to
				// the entity "bos_org".
				int nestedSeparatorIndex = fieldName.indexOf("||");
				if (nestedSeparatorIndex != -1) {
					String fieldEntNum = fieldName.substring(nestedSeparatorIndex + 2);
					fieldName = fieldName.substring(0, nestedSeparatorIndex);
					fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
				}
				ids.add(fieldNum);
				propInfo.put(fieldNum, fieldName);
			}
			// The converted collection always counts as a confirmed save; only a map result can
			// carry "returnDataCancel".
			map.put("returnDataResult", "returnDataSave");
			map.put("returnDataSelectedFieldIdArray", ids);
			map.put("returnDataSelectedFieldInfo", propInfo);
			map.put("returnData_SelectedFieldEntInfo", fieldKeyEntNumMap);
		} else {
			return;
		}
		
		String returnDataResult = (String)map.get("returnDataResult");
		if ("returnDataCancel".equals(returnDataResult)) {
			return;
		}
		if ("returnDataSave".equals(returnDataResult)) {
			Set<String> selBdPropKeys = (Set<String>)map.get("returnDataSelectedFieldIdArray");
			Map<String,String> propInfo = (Map<String,String>)map.get("returnDataSelectedFieldInfo");
			Map<String,String> fieldKeyEntNumMap = (Map<String,String>)map.get("returnData_SelectedFieldEntInfo");
			// An empty selection leaves the grid as it is, so clearing every choice in the chooser
			// does not delete any row.
			if (CollectionUtils.isEmpty(propInfo)) {
				return;
			}
			
			DynamicObjectCollection bdRuleEntry = getModel().getEntryEntity("entryentity_bddatarule");
			
			List<Integer> delIndexList = new ArrayList<>();
			// Row indexes are collected first and deleted in one call, so earlier deletions do not
			// shift the indexes of later ones.
			for (int i = 0; i < bdRuleEntry.size(); i++) {
				DynamicObject row = bdRuleEntry.get(i);
				String oldBdPropKey = row.getString("bdpropkey");
				boolean ifFound = false;
				for (String selBdPropKey : selBdPropKeys) {
					if (oldBdPropKey.equals(selBdPropKey)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					delIndexList.add(i);
				}
			}
			int[] delIndexArr = null;
			if (!CollectionUtils.isEmpty(delIndexList)) {
				delIndexArr = new int[delIndexList.size()];
				for (int i = 0; i < delIndexList.size(); i++) {
					delIndexArr[i] = delIndexList.get(i);
				}
				getModel().deleteEntryRows("entryentity_bddatarule", delIndexArr);
			}
			
			for (String selBdPropKey : selBdPropKeys) {
				String selBdPropName = propInfo.get(selBdPropKey);
				String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
				boolean ifFound = false;
				// The entry collection is read again on each pass because rows added in earlier
				// passes must count as already present.
				bdRuleEntry = getModel().getEntryEntity("entryentity_bddatarule");
				for (int i = 0; i < bdRuleEntry.size(); i++) {
					DynamicObject row = bdRuleEntry.get(i);
					String oldBdPropKey = row.getString("bdpropkey");
					if (oldBdPropKey.equals(selBdPropKey)) {
						ifFound = true;
						break;
					}
				}
				if (!ifFound) {
					// Fields of the new row are set inside beginInit and endInit. The rule stays
					// null, so setDataRulePageCacheByView adds nothing for this row until a rule
					// is chosen.
					getModel().beginInit();
					int curIndex = getModel().createNewEntryRow("entryentity_bddatarule");
					getModel().setValue("bdpropkey", selBdPropKey, curIndex);
					getModel().setValue("bdpropname", selBdPropName, curIndex);
					getModel().setValue("bdentity", propEntNum, curIndex);
					getModel().setValue("bddatarule", null, curIndex);
					getModel().endInit();
				}
			}
			getView().updateView("entryentity_bddatarule");
		} 
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit permItemBdEdit = (BasedataEdit) this.getControl("permitem");
		// The permission-item picker offers only items of the focused entity that are not already
		// used in the grid. Three fixed item ids are also excluded.
		permItemBdEdit.addBeforeF7SelectListener((evt) -> {
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			// getFocusEntityInfo returns the app id at index 0 and the entity number at index 1;
			// without an entity number the picker is left unfiltered.
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			
			int entryCount = getModel().getEntryRowCount("entryentity_datarule");
			for (int i = 0; i < entryCount; i++) {
				DynamicObject permItemObj = (DynamicObject)getModel().getValue("permitem", i);
				if (permItemObj != null) {
					clonePermItems.remove(permItemObj.getPkValue().toString());
				}
			}
			
			if (!CollectionUtils.isEmpty(clonePermItems)) {
				List<QFilter> qList = new ArrayList<>();
				clonePermItems.remove("47156aff000000ac");
				clonePermItems.remove("4730fc9f000003ae");
				clonePermItems.remove("4730fc9f000004ae");
				QFilter q = new QFilter("id", "in", clonePermItems);
				qList.add(q);
				((ListShowParameter)evt.getFormShowParameter())
				.setListFilterParameter(new ListFilterParameter(qList, null));
			}
		});
		
		BasedataEdit dataRuleBdEdit = (BasedataEdit)this.getControl("datarule");
		// Only detail rules ("isdetail" = "1") that belong to the focused entity can be picked as
		// a permission item's rule.
		dataRuleBdEdit.addBeforeF7SelectListener((evt)->{
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", entityInfo[1]);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		BasedataEdit bdEntEdit = (BasedataEdit)this.getControl("bdentity");
		// The base-data entity picker is limited to the base-data types referenced by the
		// BasedataProp fields of the focused entity.
		bdEntEdit.addBeforeF7SelectListener((evt)->{
			String[] entityInfo = getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			
			Set<String> bdPropKeys = new HashSet<>();
			MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityInfo[1]);
			Map<String, IDataEntityProperty> allFields = entityTypeInfo.getAllFields();

            for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
                IDataEntityProperty idep = entry.getValue();
                if (idep instanceof BasedataProp) {
                    String bdPropEntNum = ((BasedataProp)idep).getBaseEntityId();
                    bdPropKeys.add(bdPropEntNum);
                }
            }

			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("number", "in", bdPropKeys);
			
			qList.add(q1);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		BasedataEdit bdDataRuleEdit = (BasedataEdit)this.getControl("bddatarule");
		// The rule picker of a base-data row offers detail rules of that row's base-data entity.
		// Nothing is filtered until an entity has been chosen.
		bdDataRuleEdit.addBeforeF7SelectListener((evt)->{
			int rowIndex = getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
			DynamicObject bdObj = (DynamicObject) getModel().getValue("bdentity", rowIndex);
			if (bdObj == null) {
				return;
			}
			String bdPropEntNum = bdObj.getPkValue().toString();
			
			List<QFilter> qList = new ArrayList<>();
			QFilter q1 = new QFilter("entity", "=", bdPropEntNum);
			QFilter q2 = new QFilter("isdetail", "=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter())
			.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		
		dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
			
			@Override
			public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
				// Every click on the data-rule tree reloads both rule grids for the focused
				// entity, from the page cache or, on first visit, from the database.
				refreshDataRuleList();
			}
		});
	}

	/**
	 * Removes cache entries that belong to the removed tree nodes. The part of a node id from '#'
	 * onward gives its level. An entity node drops itself, an app node drops each entity child
	 * from the node map, and a cloud node walks its apps and then their entities. The root
	 * "root#FIRST" resets both maps. Nothing is written back when both caches were empty.
	 */
	private void clearCache(List<Map<String, Object>> ids) {
		Map fieldPermMap = this.getFieldPermInfoFromCache();
		Map<String, Object> dataPermMap = this.loadAllEntityDataPermFromPageCache();
		if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())
				|| ((dataPermMap != null) && (!dataPermMap.isEmpty()))) {
			for (Map<String, Object> map : ids) {
				String nodeId = (String) map.get("id");
				if (nodeId.equals("root#FIRST")) {
					fieldPermMap = new HashMap();
					dataPermMap = new HashMap<>();
					break;
				}

				Map<String, List<String>> nodeMap = this.userFuncPermTreeUtil.getNodeMap();

				// Node ids must contain '#'; for example "p|e1@a1#entity" gives "#entity".
				String nodeType = nodeId.substring(nodeId.indexOf('#'));

				switch (nodeType) {
				case "#entity":
					if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
						// Field-permission keys are the node id between '|' and '#'; for example
						// "p|e1@a1#entity" gives "e1@a1". Data-permission keys are the whole node
						// id.
						fieldPermMap.remove(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));
					}
					if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
						dataPermMap.remove(nodeId);
					}
					break;
				case "#app":
					if ((nodeMap != null) && (!nodeMap.isEmpty())) {
						List<String> childIds = nodeMap.get(nodeId);
						if (CollectionUtils.isEmpty(childIds)) {
							// An app node with no recorded children is skipped, and the next
							// checked node is processed.
							continue;
						}
						for (String key : childIds) {
							if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
								fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
							}
							if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
								dataPermMap.remove(key);
							}
						}
					}
					break;
				case "#cloud":
					if ((nodeMap != null) && (!nodeMap.isEmpty())) {
						List<String> appNodeIdSet = nodeMap.get(nodeId);
						if (CollectionUtils.isEmpty(appNodeIdSet)) {
							continue;
						}
						for (String appNodeId : appNodeIdSet) {
							List<String> entityNodeIdSet = nodeMap.get(appNodeId);
							if (CollectionUtils.isEmpty(entityNodeIdSet)) {
								break;
							}
							for (String key : entityNodeIdSet) {
								if ((fieldPermMap != null) && (!fieldPermMap.isEmpty())) {
									fieldPermMap.remove(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
								}
								if ((dataPermMap != null) && (!dataPermMap.isEmpty())) {
									dataPermMap.remove(key);
								}
							}
						}
					}
					break;
				}

			}

			this.permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
			this.permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));
		}
	}

	/**
	 * Turns the form into a blank new role. Base fields are reset, the role tree is reloaded with
	 * no permissions, and the grids are emptied. Every custom page-cache entry is dropped, so no
	 * cache of the previous role is saved into the new one.
	 */
	protected void newRole() {
		getModel().createNewData();
		getModel().beginInit();
		getModel().setValue("number", null);
		getModel().setValue("name", null);
		getModel().setValue("bizdomain", null);
		
		// with a custom app filter, preset the first filtered app as the business domain
		Object bizAppObj = getModel().getValue("bizdomain");
		String filterAppNumsStr = this.permPageCacheUtil.get("FormShowParam_appNum");
		if (bizAppObj == null && ifSetCustomAppNumFilter()) {
			if (filterAppNumsStr.contains(",")) {
				List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
				if (!CollectionUtils.isEmpty(filterAppNums)) {
					filterAppNumsStr = filterAppNums.get(0);
				}
			}
			getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
		}
		
		// "1" is the user-type value a new role starts with; loadBaseInfo applies the same default
		// to a new role that is not a copy.
		getModel().setValue("roletype", "1");
		getModel().setValue("group", null);
		getModel().setValue("remark", null);
		getModel().setValue("datachangeflag", null);
		getModel().endInit();
		// The values above were set inside init mode, so updateView is needed to push them to the
		// client.
		getView().updateView();

		this.userFuncPermTreeUtil.loadRolePermFromDB(null);
		
		this.clearAllEntryRow("list_fieldperm");
		clearDataPermFilterGrid();
		
		this.permPageCacheUtil.removeAllCustomCache();
		PermFormCommonUtil.setDataChanged(getModel(), true, false);
	}

	/**
	 * Clears the user, menu, field-permission, data-permission and data-rule caches, plus the role
	 * and permission cache types of CacheMrg, as whole caches rather than per role.
	 */
	private static void removeRoleRelatedCache(String roleId) {
		UserAppCache.removeUserAppCache();
		UserMenuCache.removeUserMenuAllCache();
		FieldPermissionCache.removeAllCache();
		DataPermissionCache.removeAllCache();
		DataRuleCache.removeAllCache();
		CacheMrg.clearCache(CacheMrg.getType4Role());
		CacheMrg.clearCache(CacheMrg.getType4RolePerm());
		CacheMrg.clearCache(CacheMrg.getType4UserPerm());
		CacheMrg.clearCache(CacheMrg.getType4UserRole());
		CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
		CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
		CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
		CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
	}

	/**
	 * Sets the role's enable flag to "0" and disables its business-role links by SQL, both in the
	 * caller's transaction or a new one. Any exception only marks the transaction for rollback and
	 * is not passed on, so the caller gets no failure signal. An empty id or a missing role does
	 * nothing.
	 */
	public static void disableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj == null || arrDObj.length <= 0) {
				return;
			}
			DynamicObject dObj = arrDObj[0];
			dObj.getString("enable");
			
			// The role save, the link update and the cache clearing all run in this one
			// transaction scope.
			try (TXHandle txHandle = TX.required()) {
				try {
					dObj.set("enable", "0");
					SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
					// also disable the role in its business role relations
					String sql = "Update T_Perm_BizRoleComRole set FEnable = '0' where FRoleID = ?";
					SqlParameter[] updateParam = new SqlParameter[] { new SqlParameter(":FRoleID", Types.VARCHAR, roleId) };
					DB.update(DBRoute.basedata, sql, updateParam);
					removeRoleRelatedCache(roleId);
				} catch (Exception ex) {
					txHandle.markRollback();
				}
			}
		}
	}

	/**
	 * Sets the enable flag to "1" and clears caches in one transaction. Unlike disableRole, the
	 * business-role links are left unchanged. Failures only roll back and are not reported.
	 */
	public static void enableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_role", "enable",
					new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj == null || arrDObj.length <= 0) {
				return;
			}
			DynamicObject dObj = arrDObj[0];
			dObj.getString("enable");
			
			try (TXHandle txHandle = TX.required()) {
				try {
					dObj.set("enable", "1");
					SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
					removeRoleRelatedCache(roleId);
				} catch (Exception ex) {
					txHandle.markRollback();
				}
			}
		}
	}




	/**
	 * 删除角色,必须先保存之后才能删除
	 */
	protected void delete() {
		// An unsaved role has no primary key and cannot be deleted.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			this.getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
			return;
		}
		// 校验是否被业务角色引用
		String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID = ?";
		// Any row in t_perm_bizrolecomrole that references this role blocks deletion.
		Boolean isDepend = DB.query(DBRoute.basedata, sql, new Object[] { roleId }, rs -> {
			if (rs.next()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		});
		if (isDepend) {
			this.getView().showTipNotification(ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
					"RoleEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));
			return;
		} else {
			DynamicObject[] queryResultArr = BusinessDataServiceHelper.load("perm_role",
					"enable,issystem", new QFilter[] { new QFilter("id", "=", roleId) });
			String enable = "";
			boolean isSys = false;
			if (queryResultArr != null && queryResultArr.length > 0) {
				enable = queryResultArr[0].getString("enable");
				isSys = queryResultArr[0].getBoolean("issystem");
			}

			// When the role row is not found, enable stays "" and isSys stays false, so the flow
			// reaches the delete confirmation. Disabled roles and preset roles are refused first.
			if (enable.equals("0")) {
				this.getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
			} else if (isSys) {
				this.getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
						"RoleEditNewPlugin_3", "bos-permission-formplugin", new Object[0]));
			} else {
				// Deletion runs only after the user confirms; confirmCallBack calls deleteRole for
				// "CallBackId_del".
				this.getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel,
						ConfirmTypes.Delete, new ConfirmCallBackListener("CallBackId_del", this));
			}
		}
	}
	
	/**
	 * 根据数据权限树节点的点击事件，刷新数据级权限的过滤条件表格
	 * 
	 * @param previousFocusNodeId 上一次聚焦的节点
	 */
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
		// In new-rule mode the old filter grid is hidden, so there is nothing to refresh.
		if (!hasEnableOldDataRule) {
			return;
		}

		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		if (focusNodeId == null || focusNodeId.trim().length() == 0 || focusNodeId.equals(previousFocusNodeId)) {
			return;
		}

		// 设置是否可以新增数据级方案的模式
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", false);
			this.getView().showTipNotification(getMessage1(), 2000);
		} else {
			PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), "filtergrid_dataperm", true);
		}

		// 刷新数据级权限的过滤条件表格
		recordPreviousDataPerm();
		this.refreshFilterGrid();
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
	}

	/**
	 * 角色分配用户
	 */
	private void showRoleAssignUser(String formName, String opKey) {
		// Assignment needs a saved role, because the role id is part of the target page id and is
		// passed to the form.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			this.getView().showTipNotification(ResManager.loadKDString("请先保存,再将角色分配给用户。",
					"RoleEditNewPlugin_5", "bos-permission-formplugin", new Object[0]));
			return;
		}

		FormShowParameter fsp = new FormShowParameter();
		StringBuilder newPageIdStr = new StringBuilder();
		IFormView fv = null;
		String parentViewPageId = this.getPageCache().get("parentViewPageId");
		// Org-to-user and user-to-org tabs for the same role can both be open, but only one of
		// them can edit: when the other tab exists, the new one opens read-only.
		if (opKey.equals("donothing_roleassignorguser")) {// 按角色分配组织和用户
			newPageIdStr.append(roleId).append("-assignOrgUser-").append(parentViewPageId);
			fsp.setPageId(newPageIdStr.toString());
			fv = this.getView().getView(newPageIdStr.toString());

			String anotherOnePageId = roleId + "-assignUserOrg-" + parentViewPageId;
			if (this.getView().getView(anotherOnePageId) != null) {
				fsp.setStatus(OperationStatus.VIEW);// 当这两个Tab都打开的话，只有一个Tab可以编辑赋权
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else { // 按用户分配组织和角色
			newPageIdStr.append(roleId).append("-assignUserOrg-").append(parentViewPageId);
			fsp.setPageId(newPageIdStr.toString());
			fv = this.getView().getView(newPageIdStr.toString());

			String anotherOnePageId = roleId + "-assignOrgUser-" + parentViewPageId;
			if (this.getView().getView(anotherOnePageId) != null) {
				fsp.setStatus(OperationStatus.VIEW);// 当这两个Tab都打开的话，只有一个Tab可以编辑赋权
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		}
		// When the tab is already open, it is activated in the parent's tab control. If the parent
		// has no "_submaintab_" control, the grandparent's is tried.
		if (fv != null) {// 页面已存在,则直接跳到该页面
			String pageId = newPageIdStr.toString();
			Tab tab = this.getView().getParentView().getControl("_submaintab_");
			if (tab != null) {
				tab.activeTab(pageId);
				this.getView().sendFormAction(this.getView().getParentView());
			} else {
				logger.info("parentView的tab控件为null,再取上一层的View的Tab");
				tab = this.getView().getParentView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(pageId);
					this.getView().sendFormAction(this.getView().getParentView().getParentView());
				}
			}
			return;
		}

		fsp.setCustomParam("roleId", roleId);
		fsp.setFormId(formName);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (this.getView().getParentView() != null) {
			fsp.setParentFormId(this.getView().getParentView().getFormShowParameter().getParentFormId());
			fsp.setParentPageId(this.getView().getParentView().getFormShowParameter().getParentPageId());
		}

		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
		fsp.setCloseCallBack(callBack);
		// This form's custom parameters, such as app and dimension settings, are merged into the
		// new form's parameters so the assignment form works on the same setup.
		Map<String, Object> customParams = fsp.getCustomParams();
		Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null) {
			customParams.putAll(originalCustParams);
		} else {
			customParams = originalCustParams;
		}
		fsp.setCustomParams(customParams);
		if (getView().getParentView() != null) {
			getView().getFormShowParameter().setParentPageId(
					getView().getParentView().getFormShowParameter().getParentPageId());
		}
		// The form is opened with hasRight set, so no extra permission check runs when it opens.
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}

	/**
	 * 检查角色属性值是否与系统中已有的角色重复
	 * 
	 * @return 是否有效
	 */
	private boolean checkRoleInfoIfValid(String roleId, String fieldKey, String info, String errNotification) {
		// For a new role, the value is invalid if any role already has it. For an existing role
		// whose stored value still equals info, nothing changed and the value is valid. Otherwise
		// the value is checked across all roles. Example: role 10 stored with "R1" and edited to
		// "R2" finds no (10, "R2") row, so the check looks for any role that has "R2".
		QFilter qfField = new QFilter(fieldKey, "=", info);
		if (StringUtils.isEmpty(roleId)) {
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qfField });
			if (exist) {
				this.getView().showErrorNotification(errNotification);
				return false;
			}
		} else {
			QFilter qf = new QFilter("id", "=", roleId);
			boolean exist = QueryServiceHelper.exists("perm_role", new QFilter[] { qf, qfField });
			if (!exist) {
				if (!checkRoleInfoIfValid(null, fieldKey, info, errNotification)) {// 同时判断一下新值是不是系统中重复
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 在保存前验证数据,是验证通过就返回true, 返回false 就验证不通过,将不会继续往下执行保存操作
	 */
	@Override
	protected boolean validateBeforeSave() {
		Object value = this.getModel().getValue("roletype");
		if (value == null) {
			this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”字段请至少选中一种。",
					"RoleEditNewPlugin_31", "bos-permission-formplugin", new Object[0]));
			return false;
		}
		// Role types are stored as one comma-joined string, and 1 to 5 non-empty entries are
		// allowed. Example: ",1,2," splits into "", "1" and "2" and counts 2; Java's split drops
		// the trailing empty entry.
		String[] types = value.toString().split(",");
		if (types != null) {
			int count = 0;
			for (String type : types) {
				if (!StringUtils.isEmpty(type)) {
					count += 1;
					if (count > 5) {
						this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
								"RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]));
						return false;
					}
				}
			}
			if(count <= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”请至少选中一种。",
						"RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]));
				return false;
			}
		}

		// 判断数据规则的正确性
		EntryGrid entryGrid = this.getControl("entryentity_datarule");
		// Every data-rule row must carry both a permission item and a rule. A half-filled row
		// stops the save with a message naming the missing field.
		if (entryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				Object permitem = object.get("permitem");
				Object datarule = object.get("datarule");
				if (permitem != null && datarule == null) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“方案名称”不能为空。",
							"RoleEditNewPlugin_20", "bos-permission-formplugin", new Object[0]));
					return false;
				}
				if (permitem == null && datarule != null) {
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”不能为空。",
							"RoleEditNewPlugin_21", "bos-permission-formplugin", new Object[0]));
					return false;
				}
				if(permitem == null&&datarule == null){
					this.getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”和“方案名称”不能为空。",
							"RoleEditNewPlugin_22", "bos-permission-formplugin", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 角色基本信息保存
	 * 
	 * @return roleId
	 * @throws KDException 保存失败时抛出
	 */
	protected String saveRoleBaseInfo() throws KDException {
		// A new role is created with status "C", enabled and stamped with its creator. An existing
		// role is loaded with the listed fields only and stamped with modifier and time. Both
		// paths go through the "perm_role" save operation.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		DynamicObject dObj = null;
		if (StringUtils.isEmpty(roleId)) {
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");
			dObj.set("enable", "1");
			dObj.set("creator", RequestContext.get().getUserId());
			dObj.set("createtime", TimeServiceHelper.now());
		} else {
			StringBuilder sbSelField = new StringBuilder("id").append(',').append("number").append(',').append("name")
					.append(',').append("bizdomain").append(',').append("roletype").append(',').append("group")
					.append(',').append("remark").append(',').append("modifier").append(',').append("modifytime")
					.append(',').append("status").append(',').append("dimtypeid");
			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role", sbSelField.toString());
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());
		}

		String bizAppId = null;
		DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
		if (bizApp != null) {
			bizAppId = bizApp.getString("id");

			 // The business domain is stored as the master app id, so an extension app is saved as
			 // the app it extends.
			 bizAppId = getOriginalAppId(bizAppId);
		}

		dObj.set("number", this.getModel().getValue("number"));
		dObj.set("name", this.getModel().getValue("name"));
		dObj.set("bizdomain", bizAppId);
		dObj.set("roletype", this.getModel().getValue("roletype"));
		dObj.set("group", this.getModel().getValue("group"));
		dObj.set("remark", this.getModel().getValue("remark"));
		dObj.set("dimtypeid", this.getModel().getValue("dimtypeid"));
		OperationResult result = OperationServiceHelper.executeOperate("save", "perm_role",
				new DynamicObject[] { dObj }, null);
		List<Object> successPkIds = result.getSuccessPkIds();
		if (successPkIds == null || successPkIds.isEmpty()) {
			// When no primary key was saved, the first message of the first validation error
			// becomes the exception text. At least one such error is expected in that case.
			List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
			ValidateResult res = validateErrors.get(0);
			OperateErrorInfo errorInfo = res.getAllErrorInfo().get(0);
			logger.error("通用角色基本信息保存失败：" + errorInfo.getMessage());
			throw new KDException(new ErrorCode("role_save_error", errorInfo.getMessage()), new Object[0]);
		}
		roleId = (String) successPkIds.get(0);
		// The id and the stored number are written back into the form. The number is read back
		// from the database so the form shows the value the save actually kept.
		this.getModel().setValue("id", roleId);
		DynamicObject roleInDB = BusinessDataServiceHelper.loadSingle("perm_role", "id, number",
				new QFilter[] { new QFilter("id", "=", roleId) });
		this.getModel().setValue("number", roleInDB.getString("number"));
		// insertObjDataPerm falls back to this parameter when the model has no primary key yet.
		this.getView().getFormShowParameter().setCustomParam("current_role_id", roleId);

		return roleId;
	}

	/**
	 * 加载角色相关的功能权限数据
	 * 
	 * @param roleId 角色id
	 * @return 角色的功能权限数据
	 */
	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		StringBuilder sbSeletedField = new StringBuilder().append("id").append(", ").append("roleid").append(", ")
				.append("entity").append(", ").append("permitem");
		return BusinessDataServiceHelper.load("perm_roleperm", sbSeletedField.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
	}

	/**
	 * 初始化页面缓存中的数据权限缓存
	 */
	@Override
	protected void initializeDataPermCache() {
		// Makes sure "dataPermCache" always holds a JSON map, even an empty one.
		// recordDataPermToCache then deserializes and adds to it without a null check.
		String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
		Map<String, String[]> ruleMap = null;
		if (StringUtils.isEmpty(jsonRuleMap)) {
			ruleMap = new HashMap<>();
			permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
		} else {

			ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
			if (ruleMap == null) {
				ruleMap = new HashMap<>();
				permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
			}
		}
	}

	/**
	 * 加载数据规则树的子节点
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// The filter is recomputed before every lazy expansion, because "show_datarulesetup" may
		// have changed since the tree was built.
		setDataRuleTreeUtilFilterInfo();
		dataRuleTreeUtil.queryTreeNodeChildren(e);
	}

	private void setDataRuleTreeUtilFilterInfo() {
		// 是否只显示已设置数据规则的实体
		boolean ifShowHasSetDataRule = (Boolean) this.getModel().getValue("show_datarulesetup");
		Set<String> filterAppIds = new HashSet<>();
		Set<String> filterEntityNums = new HashSet<>();
		if (ifShowHasSetDataRule) {	// 查询已设置数据规则的实体
			Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
			for (String entKey : hasSetDataRuleEntKeys) {
				if (StringUtils.isEmpty(entKey)) {
					continue;
				}

				// Keys have the form "entityNum@appId"; for example "bd_x@a1" records entity
				// "bd_x" and app "a1".
				String[] entKeyArr = entKey.split("@");
				if (ArrayUtils.isEmpty(entKeyArr)) {
					continue;
				}
				// 记录实体、应用
				filterEntityNums.add(entKeyArr[0]);
				filterAppIds.add(entKeyArr[1]);
			}
		}

		Set<String> allFilterAppIds = new HashSet<>();
		allFilterAppIds.addAll(filterAppIds);
		// 根据应用查询所有来源于它的应用
		Map<String, List<String>> allExtAppIds = PermFormCommonUtil
				.getAllExtAppIds(filterAppIds.stream().collect(Collectors.toList()));
		for (List<String> extAppIds : allExtAppIds.values()) {
			allFilterAppIds.addAll(extAppIds);
		}

		dataRuleTreeUtil.setFilterAppIds(allFilterAppIds);
		dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
	}

	/**
	 * 初始化相关变量
	 */
	@Override
	protected void initialVariable() {
		super.initialVariable();
		initUserTypeMulCombo();
		hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
		dataRuleTreeView = this.getControl("tree_datarule");
		entityIdKey = "entity.id";
		permItemIdKey = "permitem.id";

		String appNum = permPageCacheUtil.get("FormShowParam_appNum");

		// The dimension comes from "FormShowParam_dimension_edit", otherwise from
		// "FormShowParam_dimension", then from the parent view's dimension, and finally defaults
		// to "bos_org". Only the first comma-separated entry is used; for example "bos_org,x" uses
		// "bos_org".
		String permDimType = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_dimension_edit");
		if (StringUtils.isEmpty(permDimType)) {
			permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
			if (StringUtils.isEmpty(permDimType)) {
				IFormView parentView = getView().getParentView();
				if (parentView != null) {
					permDimType = (String) parentView.getFormShowParameter()
							.getCustomParam("FormShowParam_dimension");
				}
			}
			if (StringUtils.isEmpty(permDimType)) {
				permDimType = "bos_org";
			}
		}

		String[] dimTypes = permDimType.split(",");// 取第一个维度类型
		String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypes[0]);
		// Index 1 of getSuitableDimType's result is the control type used for the trees and for
		// setVisible; loadBaseInfo uses index 2 of the same result for "dimtypeid".
		permDimType = suitableDimType[1];
		setPermCtrlType(permDimType);
		// Three tree utilities are created. One builds the left tree of all function permissions,
		// one builds the data-rule tree, and one manages the role's own trees: function, field and
		// old data permission.
		allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, permDimType);
		dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, permDimType, false);
		userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] {
				this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView }, new ArrayList(1), appNum,
				permDimType, Long.valueOf(-1L));
	}



    /**
     * 加载用户类型下拉框
     */
    private void initUserTypeMulCombo()
    {
        // The combo's options are built from enabled "bos_usertype" rows, preset types first and
        // then by number. Each option's id and value are the user-type id, so "roletype" holds
        // comma-joined type ids. The page-cache flag stops the query from running again once the
        // options are set. With no enabled type, the flag is not set and the query runs again next
        // time.
        String initUserTypeMulCombo = this.getPageCache().get("initUserTypeMulCombo");
        if (StringUtils.isEmpty(initUserTypeMulCombo))
        {
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = new QFilter[]{enableFilter};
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
        // The old "perm_roleperm" id is read before the rows are deleted, so the new record can
        // reuse it.
        DynamicObjectCollection rolePermDoc = QueryServiceHelper.query("perm_roleperm", "id",
                new QFilter[]{new QFilter("roleid", "=", roleId)});
        DynamicObject oldRolePermObj = null;
        if (rolePermDoc != null && rolePermDoc.size() > 0)
        {
            oldRolePermObj = rolePermDoc.get(0);
        }
        String selectRolePerm = " SELECT FID, FROLEID FROM T_PERM_ROLEPERM WHERE FROLEID = ? ";
        String rolepermId = DB.query(DBRoute.permission, selectRolePerm, new Object[]{roleId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getString("FID");
                }
                return null;
            }
        });
        // Detail rows are deleted before their header, both by plain SQL on the permission route.
        if (StringUtils.isNotEmpty(rolepermId)) {
            String deleteRolePermDetail = "DELETE FROM T_PERM_ROLEPERMDETIAL WHERE FID = ? ";
            String deleteRolePerm = " DELETE FROM T_PERM_ROLEPERM WHERE FID = ? ";
            Object[] params = new Object[] {rolepermId};
            DB.execute(DBRoute.permission, deleteRolePermDetail, params);
            DB.execute(DBRoute.permission, deleteRolePerm, params);
        }
        DynamicObject rolePermObj = BusinessDataServiceHelper.newDynamicObject("perm_roleperm");
        rolePermObj.set("roleid", roleId);
        DynamicObjectCollection permItemColl = rolePermObj.getDynamicObjectCollection("roleperm");
        DynamicObject permItemObj = null;
        DynamicObjectType dynamicObjectType = permItemColl.getDynamicObjectType();
        // Each current node of the role tree becomes one detail row holding app, entity and
        // permission item. Entities are also grouped by app; for example rows (a1, e1) and (a1,
        // e2) give {a1: [e1, e2]}.
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        //应用下的实体编码
        Map<String, List<String>> appEntity = new HashMap<>(16);
        for (Map<String, String> data : dataLists)
        {
            permItemObj = new DynamicObject(dynamicObjectType);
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
                // Reusing the previous id keeps the role's permission record under the same key
                // after it is recreated.
                rolePermObj.set("id", rolePermId);
            }
        }
        SaveServiceHelper.save(rolePermObj.getDataEntityType(), new DynamicObject[]{rolePermObj});

        // Users who hold the role get their licence groups extended for the apps and entities now
        // granted.
        List<Long> userIDs = PermCommonUtil.getUserByRole(roleId);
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
        // entityInfo holds [appId, entityNum], and field permissions are keyed "entityNum@appId".
        // An entity missing from the cache is loaded from the database and cached before the grid
        // is filled.
        String[] entityInfo = getFocusEntityInfo(cacheKey);
        if (entityInfo == null || entityInfo.length == 0)
        {
            return;
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String entityKey = entityNum + '@' + appId;
        this.clearAllEntryRow("list_fieldperm");
        Map<String, List<Map<String, String>>> info = getFieldPermInfoFromCache();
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
        // Returns null in three cases: there is no cache yet, which also stores an empty map; the
        // entity has no entry, so it has not been loaded; or the entry is the empty marker, in
        // which case "flag_EmptyData" is appended to hasLoadedFlag. The flag lets callers tell
        // "not loaded" from "loaded and empty".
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
                hasLoadedFlag.append("flag_EmptyData");
                return null;
            }
            try
            {
                return DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
            }
            catch (Exception e)
            {
                // A rule JSON that cannot be parsed is logged and treated as not loaded.
                logger.error("发现数据规则的方案内容存在问题：", e);
                return null;
            }
        }

    }

    private Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey)
    {
        // The key is split at its first '@'; for example "e1@a1" gives entity "e1" and app "a1".
        String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
        String appId = entityKey.substring(entityKey.indexOf('@') + 1);
        if (fieldPermInfoMap == null)
        {
            fieldPermInfoMap = new HashMap<>();
        }
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId))
        {
            // A copied role has no id yet, so the source role's field permissions are shown.
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId))
            {
                roleId = copyRoleId;
            }
        }
        // The root node stands for no entity, so nothing is queried for it.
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
        // Only the first "perm_rolefieldperm" record is read. An entity gets a cache entry only
        // when that record exists, so an entity without field permissions stays uncached and is
        // queried again on its next click.
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(),
                new QFilter[]{new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                        new QFilter("fieldperm.fieldrule.bizapp", "=", appId),});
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
                    // The rule collection holds rows of every entity and app, so rows of other
                    // keys are skipped.
                    if (!entityKey.equals(tempEntityKey))
                    {
                        continue;
                    }
                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    // Rowcondition "10" marks a field as not queryable and "20" as not editable.
                    // For example "10" gives not-allow-query "true" and not-allow-edit "false".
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
        // The cached map is changed in place by the inherited helper and then stored again as a
        // whole.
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
        // Read, change, write: the whole field-permission cache is deserialized, one field's entry
        // is changed, and the map is serialized back.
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
        // Cache entries for entities that no longer appear in the field-permission tree are pruned
        // first. Iterator.remove on keySet removes the entry from the map itself.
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
        // Nothing is written when, after pruning, no entity has field permissions in the cache.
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
        // saveFieldPermObj builds the field-permission object to save and fills both delete lists.
        // Old field-permission rows are deleted before the new object is saved, and stale role
        // links are deleted before the role link is saved.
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
            // Only an entity node can own a data-permission scheme. After the tree root, a cloud
            // or an app node, nothing is recorded.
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
        // Each value is [permission JSON, status]. saveDataPerm reads the status as "0" unchanged,
        // "1" new, "2" deleted and "3" updated; loading from the database records "0".
        // initializeDataPermCache must already have stored the map.
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = (Map<String, String[]>)SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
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
        // Returns null when no cache has been stored; callers check for both null and empty.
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
        // A copied role has no id yet, so the source role's data permissions are loaded and shown.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId))
        {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId))
            {
                roleId = copyRoleId;
            }
        }
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId))
        {
            return null;
        }
        // Entity number and app id are taken from the node id, and only a role data-permission
        // record whose scheme lists that entity under that app is used.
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
            dataPermIds.add(dataPermId);
            //根据数据权限id查询数据权限条件
            return queryDataPermDetailById(dataPermIds, entityKey);
        }

    }


    
    /**
     * 保存数据规则
     * 
     */
    protected boolean saveDataRule(String roleId,List<Long> influencedUser) {
        // Runs only when an entry of the data-rule grid was added or removed since the last save
        // ("datarule_change"), or when the role is a copy. Copies must write every rule, even
        // unchanged ones, under the new role.
        boolean dataRuleChange = "true".equals(getPageCache().get("datarule_change"));
        boolean ifAfterCopyData = "true".equals(permPageCacheUtil.get("afterCopyData"));

        if (!dataRuleChange && !ifAfterCopyData) {
            logger.info("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
            return true;
        }
        StringBuilder sbProcessInfo;
        // 数据规则缓存
        String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            logger.info("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return true;
        }
        // key:entityNum@appId, value:数据规则json / flag_EmptyData
        Map<String, String> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
        if (CollectionUtils.isEmpty(entDataRuleMap)) {
            logger.info("RoleEditNewPlugin: 未找到需要保存的数据规则。");
            return true;
        }

        sbProcessInfo = new StringBuilder();
        // 单据数据规则
        DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
        DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();
        // In SimpleDateFormat 'S' is the millisecond field, so the text ends in minutes followed
        // by two millisecond digits. The rule-set number is roleId + "_" + that text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
        String dateStr = sdf.format(new Date());
        String dataRulesInfoNum = roleId + "_" + dateStr;
        forAddDataRulesInfo.setNumber(dataRulesInfoNum);
        ILocaleString name = new LocaleString();
        name.put(Lang.get().name(), dataRulesInfoNum);
        forAddDataRulesInfo.setName(name);
        int entDataRuleMapSize = entDataRuleMap.size();
        List<DataRulesInfo.DataRulesEntryInfo> forDelList = new ArrayList(entDataRuleMapSize);
        List<DataRulesInfo.DataRulesEntryInfo> forAddList = new ArrayList(entDataRuleMapSize);

        getView().getFormShowParameter().getStatus();
        for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
            String entityKey = entry.getKey();
            String entDataRuleInfo = entry.getValue();

            if (StringUtils.isEmpty(entityKey) || StringUtils.isEmpty(entDataRuleInfo)) {
                continue;
            }

            String entityNum = entityKey.substring(0, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);

            if ("flag_EmptyData".equals(entDataRuleInfo)) {
                // 需要删除的数据 -> 清空了数据规则
                DataRulesInfo.DataRulesEntryInfo forDelDrei = new DataRulesInfo.DataRulesEntryInfo();
                forDelDrei.setAppId(appId);
                forDelDrei.setEntityNum(entityNum);
                forDelList.add(forDelDrei);
                continue;
            }

            
            DataRuleInfo dataRuleInfoFromJson;
            try {
                dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);
                // A rule that cannot be parsed aborts the whole save. save() turns the false
                // result into an exception, and the transaction rolls back.
                if (dataRuleInfoFromJson == null) {
                    return false;
                }
                // 复制的角色 修改数据规则编码
                if (ifAfterCopyData) {
                    // A copied rule loses its id so it is stored as a new rule, not as the source
                    // role's rule. Its number keeps everything up to the last '_' and gets a fresh
                    // timestamp; for example "e1@a1_55_old" becomes "e1@a1_55_" followed by the
                    // new time.
                    dataRuleInfoFromJson.setId(null);

                    String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
                    if (StringUtils.isNotEmpty(oldDataRuleNum)) {
                        String newDataRuleNum = oldDataRuleNum.substring(0, oldDataRuleNum.lastIndexOf('_') + 1) + dateStr;
                        dataRuleInfoFromJson.setNumber(newDataRuleNum);
                        dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
                    }
                }
            } catch (Exception e) {
                logger.error("数据规则方案有问题, 未保存数据规则！", e);
                return false;
            }
            
            

            DataRulesInfo.DataRulesEntryInfo drei = new DataRulesInfo.DataRulesEntryInfo();
            drei.setAppId(appId);
            drei.setEntityNum(entityNum);
            drei.setDataRule(dataRuleInfoFromJson);
            forAddList.add(drei);
        }

        if (!CollectionUtils.isEmpty(forDelList)) {
            forDelDataRulesInfo.setEntryInfos(forDelList);
            // Cancellations are applied before additions. A failure of either call logs the
            // service's message and returns false.
            boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, forDelDataRulesInfo, AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
            if (!result) {
                logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                return false;
            }
        }
        if (!CollectionUtils.isEmpty(forAddList)) {
            forAddDataRulesInfo.setEntryInfos(forAddList);
            boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, forAddDataRulesInfo, AssignModEnum.ASSIGNMODE_INCREMENT.getCode(), sbProcessInfo);
            if (!result) {
                logger.error(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
                return false;
            }
        }
        
        
        /*日志记录*/
        if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
        	//获得新数据
        	LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
        	List<LogNewDataRule> afterRuleList=newDataRule.getRuleList();
        	List<LogNewDataRuleProp> afterPropList = newDataRule.getPropList();
        	
        	List<LogNewDataRule> drList = LogNewDataRule.logCompare(preRuleList,afterRuleList);
        	List<LogNewDataRuleProp> drPropList = LogNewDataRuleProp.logCompare(prePropList, afterPropList);
        	
        	if(!CollectionUtils.isEmpty(influencedUser) && (!CollectionUtils.isEmpty(drList) || !CollectionUtils.isEmpty(drPropList))) {
        		try {
                    LogNewDataRuleWrapper wrapper=new LogNewDataRuleWrapper(drList,drPropList);
                    List<Map<String,String>> appEntityList=wrapper.getNewDRAppEntityList();
                    FormConfigFactory.cancelShowFormDataRights(influencedUser, appEntityList);
            		logger.info("[clearDynamicCache]通用角色新数据规则变动清除领域缓存");
                }catch(Exception e) {
                	logger.info("[clearDynamicCache]调用cancelShowFormDataRights异常",e);
                }
        	}
        	
        }
        
        
        // 数据规则重新刷新缓存
        Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
        if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
            for (String entityKey : hasSetDataRuleEntKeys) {
                DataRuleInfo dataRuleInfoFromData = getDataRuleInfoFromData(entityKey);
                setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
            }
        }
        return true;
    }

    /**
     * 保存数据权限
     * 
     */
    protected void saveDataPerm(String roleId,List<Long> influencedUser) {
        /*日志记录*/
        /*这里记录之前的数据*/
        ORM orm = ORM.create();
        // The focused node's grid is written to the cache before the cache is read, so its latest
        // edits are saved too.
        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }
        Set<String> influenceForm = new HashSet<>(16);//缓存变更的表单
        // allEntityMap 每个实体都有记录
        List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid");
        sbSelFields.append(", ").append("inheritmode");
        sbSelFields.append(", ").append("role");
        sbSelFields.append(", ").append("datapermid.entitytypelist.bizapp");
        sbSelFields.append(", ").append("datapermid.entitytypelist.entitytype");
        sbSelFields.append(", ").append("datapermid.entitytypelist.rule");

        // The role's first data-permission link and its scheme are reused when they exist;
        // otherwise a new enabled scheme with a generated id is prepared.
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                                                                         new QFilter[] {new QFilter("role.id", "=", roleId)
                                                                        });

        DynamicObject roleDataPerm = null;
        DynamicObject dataPermDObj = null;
        if ((arrRoleDataPerm != null) && (arrRoleDataPerm.length > 0)) {
            roleDataPerm = arrRoleDataPerm[0];

            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype");
                    sbSelDataPermFields.append(", ").append("entitytypelist.bizapp");
                    sbSelDataPermFields.append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(), new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if ((arrDataPerm != null) && (arrDataPerm.length > 0)) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        // 处理dataPermDObj, 若不存在需要新增, 若存在不处理
        boolean dataPermDObjIfNull = false;
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            // 数据方案
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            String dataPermId = orm.genStringId("perm_dataperm");
            // id
            dataPermDObj.set("id", dataPermId);
            // 编码
            dataPermDObj.set("number", dataPermId);
            // 状态
            dataPermDObj.set("status", "C");
            // 是否启用
            dataPermDObj.set("enable", "1");
            // 创建人
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            // 创建日期
            dataPermDObj.set("createtime", new Date());
        }

        Iterator<String> keySetIter = allEntityMap.keySet().iterator();

        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();
        String curNodeId;
        String entityNum;
        String appId;
        String[] dataPermArr;

        while (keySetIter.hasNext()) {
            curNodeId = keySetIter.next();

            // 获取实体、应用ID
            entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);

            // Nodes that are no longer in the function tree are not saved and are dropped from the
            // cache at the end.
            if (!checkIfExistInDataPermTree(new StringBuilder("nodeMap$").append(funcPermTreeView.getKey()).toString(), curNodeId)) {
                // 缓存需要删除的 key
                forDelCache.add(curNodeId);
                continue;
            }

            dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            if ((dataPermArr == null) || (dataPermArr.length != 2)) {
                continue;
            }

            // 复制角色回来的的数据
            String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
            // A copied role has no data-permission link yet, so every cached scheme of the source
            // role is forced to status "1" and inserted.
            if (((arrRoleDataPerm == null) || (arrRoleDataPerm.length == 0)) && StringUtils.isNotEmpty(copyRoleId)) {
                // 新增的情况
                dataPermArr[1] = "1";
            }

            if ("0".equals(dataPermArr[1])) {
                // 未变更
                continue;
            } else if ("1".equals(dataPermArr[1])) {
                // 新增
                insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
            } else if ("2".equals(dataPermArr[1])) {
                // 删除
                deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
            } else if ("3".equals(dataPermArr[1])) {
                // 更新
                updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
            }
            // Only changed entities reach this line, and each is recorded as "appId|entityNum" for
            // the change notice.
            influenceForm.add(appId+"|"+entityNum);
        }

        // 新增数据适用对象
        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }

        // 删除数据适用对象
        if (!forDelObjDataPermId.isEmpty()) {
            // The first link whose scheme id is set for deletion is collected for removal.
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        // 保存数据权限
        boolean needClearDynamicCache = false;

        // The insert and update helpers are both given the single dataPermDObj. Once the insert
        // batch has been saved, the update batch is not saved again.
        boolean hasSavedInInsert = false;
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            // 新增dataperm
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }

        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }

        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj) && !hasSavedInInsert) {
            SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        if (PermCommonUtil.isEnableAuthorityChangeNotice() && (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm))) {
            try {
            	List<Map<String, String>> influenceBizEntityInfo =  new ArrayList<>(influenceForm.size());
                for (String info : influenceForm) {
                	// "a1|e1" becomes the map {a1: e1}, so each map names one app and one entity.
                	String[] infoArr = info.split("\\|");
                	Map<String, String> infoMap = new HashMap<>(1);
                	infoMap.put(infoArr[0], infoArr[1]);
                	influenceBizEntityInfo.add(infoMap);
                }
            	FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
            	logger.info("[clearDynamicCache]角色保存旧数据规则变动清除领域缓存");
            } catch(Exception e) {
            	logger.error("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
            }
        }

        // 保存之后，重置节点的变更标记
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        // After saving, every status is reset to "0", so the next save only writes nodes that
        // change again.
        while (afterSaveIter.hasNext()) {
            curNodeId = afterSaveIter.next();
            dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }

        // 删掉以前不能再被显示的节点
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }

        // 最后回写页面缓存
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        // When the model has no primary key, the id that saveRoleBaseInfo stored in
        // "current_role_id" links the new scheme to the role.
        DynamicObject objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        String roleId = (String) getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    /**
     * Maps an extension app to the app it extends by reading fmasterid from t_meta_bizapp. For
     * example, an app whose fmasterid is "m" yields "m". An app with no master, or with no row,
     * yields its own id, and an empty input yields null.
     */
    private String getOriginalAppId(String bizAppId) {
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // 结果处理后返回的数据
                if (rs.next()) {
                    String masterId = rs.getString("fmasterid");
                    if (StringUtils.isNotEmpty(masterId)) {
                        return masterId;
                    }
                }
                return null;
            }
        });

        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        }
        return originalAppId;
    }


	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propName = e.getProperty().getName();
		// Only the first change set entry is used; its row index matters for the grid fields.
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		// Switching the business app stores the current "include all" state and makes the new
		// app's number the app filter used by searches. It then rebuilds the left tree; clearing
		// the app shows the full tree.
		if ("bizdomain".equals(propName)) { // 切换业务应用
			Object includeAll = this.getModel().getValue("chkincludeall");
			permPageCacheUtil.put("pageCache_chkincludeall", includeAll.toString());
			// 新的业务应用
			if (newValue != null) {
				String bizAppId = ((DynamicObject) newValue).getString("id");
				bizAppId = getOriginalAppId(bizAppId);
				permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) newValue).getString("number"));
				refreshAllFuncTreeView(bizAppId, (Boolean) includeAll);
			} else {
				permPageCacheUtil.remove("FormShowParam_appNum");
				// 切换业务应用时初始化左边权限项树
				refreshAllFuncTreeView(null, true);
			}
		} else if ("chkincludeall".equals(propName)) {
			// Toggling "include all" rebuilds the left tree only when a business app is selected.
			permPageCacheUtil.put("pageCache_chkincludeall", newValue.toString());
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
			if (bizApp != null) {
				String bizAppId = bizApp.getString("id");
				bizAppId = getOriginalAppId(bizAppId);
				refreshAllFuncTreeView(bizAppId, (Boolean) newValue);
			}
		} else if ("fieldshowsetup".equals(propName)) {// 是否显示字段权限
			if (null != fieldPermTreeView) {
				// 刷新字段权限树
				refreshPermTreeView(null, fieldPermTreeView, (Boolean) newValue);
			}
		} else if ("datashowsetup".equals(propName)) {// 是否显示数据权限
			if (dataPermTreeView != null) {
				// 刷新数据权限树
				refreshPermTreeView(null, dataPermTreeView, (Boolean) newValue);
			}
		} else if ("show_datarulesetup".equals(propName)) {// 是否显示数据规则
			if (dataRuleTreeView != null) {
				// 刷新数据规则树
				refreshDataRuleTreeView(null, (Boolean) newValue);
			} 
		} else if ("permitem".equals(propName)) {
			// A grid row only counts once both the permission item and the rule are set, so the
			// cache is rebuilt only when the other field of the row is already filled.
			Object otherValue = this.getModel().getValue("datarule", rowIndex);
			if (otherValue == null) {//如果数据规则字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
			
		} else if ("datarule".equals(propName)) {
			Object otherValue = this.getModel().getValue("permitem", rowIndex);
			if (otherValue == null) {//如果权限项字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_datarule");
		} else if ("bdpropkey".equals(propName) || "bdpropname".equals(propName)) {
			Object otherValue = this.getModel().getValue("bddatarule", rowIndex);
			if (otherValue == null) {//如果数据规则字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("bdentity".equals(propName)) {
			logger.info("bdentity 暂不处理");
		} else if ("bddatarule".equals(propName)) {
			Object otherValue = this.getModel().getValue("bdentity", rowIndex);
			if (otherValue == null) {//如果基础资料字段为空，就什么都不记录
				return;
			}
			setDataRulePageCacheByView("entryentity_bddatarule");
		} else if ("shownum".equals(propName)) {// 业务权限点使用标识
			boolean isShowNum = (boolean) this.getModel().getValue("shownum");

			permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
			boolean includeAll = (boolean) this.getModel().getValue("chkincludeall");
			DynamicObject bizApp = (DynamicObject) this.getModel().getValue("bizdomain");
			if (bizApp != null) {
				String bizAppId = bizApp.getString("id");
				bizAppId = this.getOriginalAppId(bizAppId);
				refreshAllFuncTreeView(bizAppId, includeAll);
			} else {
				// 未选业务应用时初始化左边权限项树
				refreshAllFuncTreeView(null, true);
			}

			// 新增且尚未保存的角色，不刷新权限项树
			OperationStatus status = this.getView().getFormShowParameter().getStatus();
			String isSave = this.getView().getPageCache().get("isSave");
			
			// 开启功能时，新增且没有保存，不允许使用
			if (isShowNum && OperationStatus.ADDNEW.equals(status) 
					&& StringUtils.isEmpty(isSave)) {
				this.getView().showTipNotification(ResManager.loadKDString("请保存后再使用“显示标识”功能。",
						"RoleEditNewPlugin_35", "bos-permission-formplugin"));
				this.getModel().setValue("shownum", Boolean.FALSE);
				
				return;
			} else if (!isShowNum && OperationStatus.ADDNEW.equals(status) 
					&& StringUtils.isEmpty(isSave)) {
				return;
			}
			
			// isShowNum修改后，刷新权限项树
			funcPermTreeView.deleteAllNodes();
			this.loadPermInfo();
			this.getModel().setDataChanged(false);
		} else if ("enablecustompermtree".equals(propName)) {
			// 自定义权限树
			boolean enableCustomPermTree = (boolean)this.getModel().getValue("enablecustompermtree");
			// A custom permission tree cannot show numbers, so turning it on forces "shownum" off
			// and locks the field.
			this.refreshLeftTree();
			if (enableCustomPermTree) { // 不支持标识显示
				this.getModel().setValue("shownum", Boolean.FALSE);
				getView().setEnable(Boolean.FALSE, new String[]{"shownum"});
			} else {
				permPageCacheUtil.put("isCustomPermTree", "false");
				getView().setEnable(Boolean.TRUE, new String[]{"shownum"});
			}
			this.setDataChanged(false);
		}
	}

	/**
	 * 刷新数据规则树，并清空右边数据规则界面
	 * @param orgId
	 * @param newValue 是否显示所有数据规则设置
	 */
	private void refreshDataRuleTreeView(String orgId, boolean newValue) {
		// 先清空之前的节点
		dataRuleTreeView.deleteAllNodes();
		// “显示所有数据规则设置”，true
		if (newValue) {
			// With the flag on, the tree is built under a root filtered to entities that have
			// rules. When the filter set is empty, only the bare root is shown. With the flag off,
			// the tree is built by initTree. Both rule grids are emptied, since no entity is
			// focused afterwards.
			TreeNode rootNode = dataRuleTreeUtil
					.createRootNode(AllFuncPermTreeUtil.getDataRuleRootNodeName());

			this.setDataRuleTreeUtilFilterInfo();

			Set<String> filterEntNums = dataRuleTreeUtil.getFilterEntNums();
			if (filterEntNums != null && filterEntNums.size() == 0) {
				rootNode.setChildren(null);
				dataRuleTreeView.addNode(rootNode);

				return;
			}

			dataRuleTreeUtil.addCloudNode(rootNode,null, true);
			dataRuleTreeView.expand(rootNode.getId());
		} else {// 只显示已经设置数据规则的
			dataRuleTreeUtil.initTree(true,
					AllFuncPermTreeUtil.getDataRuleRootNodeName());
		}

		// 清空右边数据规则界面
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
	}

	/**
	 * 获取已经设置数据规则的实体
	 */
	private Set<String> getHasSetDataRuleEntKeys() {
		// Returns the "entityNum@appId" keys of entities that have data rules, cached in the page.
		// On a cache miss it asks PermissionServiceHelper for the role's rules, using the source
		// role for a copy. The result is cached even when empty, so later calls skip the query.
		// Callers change the returned set and store it again through setHasSetEntKeysInfoToCache.
		Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
		String hasSetEntKeysCache = permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
		if (StringUtils.isEmpty(hasSetEntKeysCache)) {

			String roleId = (String) this.getModel().getDataEntity().getPkValue();
			if (StringUtils.isEmpty(roleId)) {// 在复制角色的时候，新增的角色没有id，使用原来的那个roleId,如果oldroleId没有则使用新的roleId
				String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
				if (StringUtils.isNotEmpty(copyRoleId)) {
					roleId = copyRoleId;
				}
			}
			if (StringUtils.isNotEmpty(roleId)) {

				DataRulesInfo roleDatatRules = PermissionServiceHelper.queryRoleDatatRules(roleId);
				if (roleDatatRules != null) {
					List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
					for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
						if (drei == null) {
							continue;
						}
						String appId = drei.getAppId();
						String entityNum = drei.getEntityNum();
						String entityKey = entityNum + "@" + appId;
						hasSetDataRuleEntKeys.add(entityKey);
					}
				}
			}
			permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys",
					SerializationUtils.toJsonString(hasSetDataRuleEntKeys));

			return hasSetDataRuleEntKeys;
		} else {
			hasSetDataRuleEntKeys = SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
		}

		return hasSetDataRuleEntKeys;
	}

	/**
	 * 以视图作为主体，更新缓存
	 * 
	 * @param entryEntityKey
	 *            视图中正在编辑的数据行所在的单据体标识
	 */
	private void setDataRulePageCacheByView(String entryEntityKey) {

		// Rebuilds the focused entity's cached rule from the grid being edited. The part held by
		// the other grid is kept from the cached copy. The result is written back, or, when
		// neither part has any entry, the empty marker is written.
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		// 当前实体关联的业务应用
		String appId = entityInfo[0];
		// 当前选中实体标识
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;

		StringBuilder hasLoadedFlag = new StringBuilder();
		// 如果选中的实体还没设置过数据规则，那么就新建一个
		DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// An entity without a cached rule gets a new, enabled, non-detail rule whose number and
		// name are "entityNum@appId_roleId_timestamp"; for example "e1@a1_100_" followed by the
		// time.
		if (dataRuleInfoFromCache == null) {
			dataRuleInfoFromCache = new DataRuleInfo();
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			// 有可能会编辑数据规则，所以设置为true
			dataRuleInfoFromCache.setEnable(true);
			dataRuleInfoFromCache.setEntityNum(entityNum);

			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmSS");
			String dateStr = sdf.format(new Date());
			// 规则标识
			String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;

			dataRuleInfoFromCache.setNumber(dataRuleNum);

			// 需要对数据规则名称进行国际化
			ILocaleString lsName = new LocaleString();
			lsName.put(Lang.get().name(), dataRuleNum);

			dataRuleInfoFromCache.setName(lsName);

		}

		List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();

		List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();

		boolean ifSetDetailDataRule = false;

		// 在添加或者删除行的那一刻就会触发，这个时候实际上还没有填上数据，所以等下次再保存，之前的都已经保存到了当前的缓存中
		if (entryEntityKey.equals("entryentity_datarule")) {// 权限项单据体
			int permItemDataRuleCount = this.getModel().getEntryRowCount("entryentity_datarule");

			if (permItemDataRuleCount == 0) {
				// An emptied grid counts as a change only when the cache still had entries.
				if (pidrListFromCacheCount != 0) {
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				// The list is rebuilt from scratch. Only rows with both a permission item and a
				// rule are kept, and each rule is referenced by its Long primary key only.
				pidrListFromCache.clear();

				for (int i = 0; i < permItemDataRuleCount; ++i) {
					DynamicObject permItemDObj = (DynamicObject) this.getModel()
							.getValue("permitem", i);
					if (permItemDObj != null) {

						DynamicObject dataRuleDObj = (DynamicObject) this.getModel()
								.getValue("datarule", i);

						if (dataRuleDObj != null) {// 只有选上了数据规则才进行设置

							DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
							pidr.setPermItemId((String) permItemDObj.getPkValue());

							DataRuleInfo dri = new DataRuleInfo();
							dri.setId((Long) dataRuleDObj.getPkValue());

							pidr.setDataRule(dri);

							pidrListFromCache.add(pidr);

							ifSetDetailDataRule = true;
						}
					}
				}
			}

		} else if (entryEntityKey.equals("entryentity_bddatarule")) {// 基础属性字段单据体
			int bdpdrCount = this.getModel().getEntryRowCount("entryentity_bddatarule");

			if (bdpdrCount == 0) {
				if (bpdrListFromCacheCount != 0) {
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {

				// Base-data rows are kept only when they have an entity, a property key and a
				// rule. The property's entity number is taken from the base-data entity's primary
				// key.
				bpdrListFromCache.clear();
				for (int i = 0; i < bdpdrCount; ++i) {
					DynamicObject bdEntDObj = (DynamicObject) this.getModel()
							.getValue("bdentity", i);
					if (bdEntDObj != null) {
						String bdPropKey = (String) this.getModel().getValue("bdpropkey", i);
						if (StringUtils.isEmpty(bdPropKey)) {
							continue;
						}

						DynamicObject dataRuleDObj = (DynamicObject) this.getModel()
								.getValue("bddatarule", i);

						if (dataRuleDObj != null) {// 只有选上了数据规则才进行设置

							DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
							bpdr.setPropKey(bdPropKey);
							bpdr.setPropEntNum((String) bdEntDObj.getPkValue());

							DataRuleInfo dri = new DataRuleInfo();
							dri.setId((Long) dataRuleDObj.getPkValue());

							bpdr.setDataRule(dri);

							bpdrListFromCache.add(bpdr);

							ifSetDetailDataRule = true;
						}
					}
				}
			}

		}

		if (ifSetDetailDataRule) {// 只有需要设置数据规则详情时才设置
			setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
		} else {// 如果权限项页签和基础属性页签都没设置过数据权限,
			// Nothing was added in either grid and neither part holds entries, so the entity is
			// marked as having no rule.
			if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
				// 这里的值是null
				setDataRuleInfoToCache(entityKey, null, true);
			}
		}

	}

	/**
	 * 根据业务应用ID查询业务应用所在云
	 * @param bizAppId 业务应用
	 * @return 业务应用所在云的ID
	 */
	private String queryCloudIdByAppId(String bizAppId) {
		// Returns the cloud id of the app, or null when the app is not found.
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
				new QFilter[] { new QFilter("id", "=", bizAppId) });
		String bizCloudId = null;
		if (arrDObj != null && arrDObj.length > 0) {
			bizCloudId = arrDObj[0].getString("bizcloud.id");
		}
		return bizCloudId;
	}

	/**
	 * 重写保存方法
	 */
	@Override
	protected void save(final String roleId) {

		// Writes every permission of the role in a new transaction. Function permissions come
		// first, then field permissions, then data permissions or data rules depending on the
		// mode. Any exception rolls back, is logged and shown, and is thrown again as
		// KDBizException, which afterDoOperation turns into a failed operation result.
		List<Long> influencedUser = new ArrayList<Long>(10);

		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				List<String> roleIds = new ArrayList<String>(10);
				roleIds.add(roleId);
				// Users holding the role are gathered before the permissions change. They receive
				// the change notice after the transaction has ended.
				influencedUser = PermCommonUtil.getInfluencedUserByRole(roleIds);
				StringBuilder msg = new StringBuilder();
				if (StringUtils.isNotEmpty(roleId)) {
					// 功能权限
					this.saveFuncPerm(roleId, msg);
					// 字段权限
					this.saveFieldPerm(roleId);
					// 判断数据权限有旧和新数据规则配置
					if (hasEnableOldDataRule) {
						// 数据权限
						this.saveDataPerm(roleId, influencedUser);
					} else {
						// 数据规则
						if (!this.saveDataRule(roleId, influencedUser)) {
							throw new KDBizException("数据规则保存失败。");
						}
					}
				}
				// Global permission caches are cleared while still inside the transaction, after
				// all writes.
				removeRoleRelatedCache(roleId);
				this.refreshDataPerm(permPageCacheUtil.get("pagecache_dataperm_previous_focusNode"));

				String roleNumber = this.getModel().getDataEntity().getString("number");
				String roleName = this.getModel().getDataEntity().getString("name");

				PermFormCommonUtil.addLog(
						ResManager.loadKDString("通用角色保存", "RoleEditNewPlugin_11", "bos-permission-formplugin"),
						"通用角色：" + roleName + "(id = " + roleId + ", number = " + roleNumber + ") 保存成功，相关权限配置保存完成",
						"perm_roleperm");

				PermFormCommonUtil.setDataChanged(this.getModel(), true, false);
				this.getView().setVisible(true, new String[] { "bar_delete" });
				this.getView().updateView();

				String focusNode = this.getView().getPageCache().get("datarule_focusentitynode");
				if (StringUtils.isNotEmpty(focusNode)) {
					// The remembered node is rebuilt from its stored map using "parentid", "id"
					// and "text". Clicking it through the tree fires the click listener, which
					// reloads the grid for that entity.
					Map<String, Object> dataRuleNodeMap = SerializationUtils.fromJsonString(focusNode, Map.class);
					TreeNode dataRuleNode = new TreeNode(String.valueOf(dataRuleNodeMap.get("parentid")), // parentId
							String.valueOf(dataRuleNodeMap.get("id")), // id
							String.valueOf(dataRuleNodeMap.get("text")), // text
							dataRuleNodeMap);
					TreeView treeView = this.getControl("tree_datarule");
					treeView.focusNode(dataRuleNode);
					treeView.treeNodeClick(dataRuleNode.getParentid(), dataRuleNode.getId());
				}

				String fieldPermNodeJson = this.getView().getPageCache().get("fieldperm_focusentitynode");
				if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
					Map<String, Object> fieldPermNodeMap = SerializationUtils.fromJsonString(fieldPermNodeJson, Map.class);
					TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")), // parentId
							String.valueOf(fieldPermNodeMap.get("id")), // id
							String.valueOf(fieldPermNodeMap.get("text")), // text
							fieldPermNodeMap);
					TreeView fieldPermTree = this.getControl("tree_fieldperm");
					fieldPermTree.focusNode(fieldPermNode);
					fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
				}

				// The dirty flag is cleared. "isSave" lets the show-number option be used, and
				// "datarule_change" is removed so the next save skips data rules unless they are
				// edited again.
				getModel().setDataChanged(false);
				getPageCache().put("isSave", "true");
				getPageCache().remove("datarule_change");
				// 保存数据后，清除复制数据的缓存标记
				permPageCacheUtil.remove("afterCopyData");
			} catch (Exception e) {
				logger.error("通用角色权限配置保存失败," + e.getMessage(), e);
				txHandle.markRollback();
				
				PermFormCommonUtil.addLog(
						ResManager.loadKDString("通用角色保存", "RoleEditNewPlugin_11", "bos-permission-formplugin"),
						ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_14", "bos-permission-formplugin"),
						"perm_roleperm");
				this.getView().showErrorNotification(ResManager.loadKDString("通用角色权限配置保存失败。", "RoleEditNewPlugin_15", "bos-permission-formplugin"));
				throw new KDBizException(e.getMessage());
			}
		}
		// 保存成功之后执行功能权限变更通知
		if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				if (!CollectionUtils.isEmpty(influencedUser)) {
					// 功能权限变动通知
					FormConfigFactory.cancelShowFormRights(influencedUser);
					logger.info("[clearDynamicCache]通用角色功能权限变动清除领域缓存");
				}
			} catch (Exception e) {
				logger.error("[cancelShowFormRights]", e);
			}
		}
	}



	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = getModel();
		// Unsaved changes cancel the close and ask first; a "yes" answer closes through
		// confirmCallBack's "continue_close".
		if(e.isCheckDataChange() && model.getDataChanged()){
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("continue_close", this);
			this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_16", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo, confirmCallBacks);
			e.setCancel(true);
		}

		if(getView().getParentView()!=null){
			// The parent's "copy_role_id" is removed, so the next role opened from the parent is
			// not treated as a copy.
			getView().getParentView().getFormShowParameter().getCustomParams().remove("copy_role_id");
		}

		String roleId = (String)getModel().getDataEntity().getPkValue();
		//若已打开分配用户页面，提示先关闭后再操作
		String parentViewPageId = getPageCache().get("parentViewPageId");
		// The ids match the scheme of showRoleAssignUser, for example "100-assignOrgUser-p1". In
		// edit status an open assignment tab for this role blocks the close and names that tab.
		String assignOrgUserPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
		String assignUserOrgPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
		IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
		IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
		boolean isEdit = getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
		if(isEdit && (assignOrgUserFv!=null || assignUserOrgFv!=null)){
			String entityId = assignOrgUserFv==null ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
			String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
			this.getView().showMessage(ResManager.loadKDString("已打开“%s“页签，请先关闭后再进行操作", "RoleEditNewPlugin_23", "bos-permission-formplugin", new Object[]{entityName}));
			e.setCancel(true);
			return;
		}

		//父级界面的子页面计数减一
		IFormView parentView = getView().getParentView();
		if(parentView!=null){
			String childPageCount = parentView.getPageCache().get("childPageCount");
			if(childPageCount==null){
				return;
			}
			// The parent keeps a count of open child pages; for example "3" becomes "2". Nothing
			// changes when the parent has no count.
			int count = Integer.parseInt(childPageCount) - 1;
			getView().getParentView().getPageCache().put("childPageCount",String.valueOf(count));
		}

	}

	/**
	 * 设置parentView 到缓存上
	 */
	private void setParentViewIdToCache() {
		// The parent's page id, or this page's own id when there is no parent, becomes part of the
		// assignment tab ids.
		if(getView().getParentView()!=null){
			String parentViewPageId = getView().getParentView().getPageId();
			this.getPageCache().put("parentViewPageId", parentViewPageId);
		}else{
			String curViewPageId = getView().getPageId();
			this.getPageCache().put("parentViewPageId", curViewPageId);
		}
	}

	/**
	 * 判断数据规则是显示老的，还是显示新的
	 */
	private void showOldOrNewDataRule() {
		//有老的数据规则时只显示老的数据规则，否则显示新的数据规则
		getView().setVisible(hasEnableOldDataRule,new String[]{"tabpage_dataperm"});
		getView().setVisible(!hasEnableOldDataRule,new String[]{"tabpage_datarules"});
	}

	/**
	 * 加载设置值-字段权限-数据权限
	 *
	 */
	@SuppressWarnings("unchecked")
	private void loadSetupInfo() {
		// 字段权限-实体
		List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
		// 数据权限-业务单据
		List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
		// The keys of entities with field permissions and with data permissions are stored under
		// the superclass's cache keys. The field-permission grid is then filled for the focused
		// node.
		permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
		permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));

		refreshFieldPermList("tree_fieldperm");
	}

	private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
		// Rebuilds the left tree and the data-rule tree. With "include all", the full tree is
		// built. Otherwise a root is built with one cloud node per distinct cloud and an app node
		// with entity nodes for each filter app, and every cloud, app and the root are expanded.
		allFuncPermTreeView.deleteAllNodes();
		dataRuleTreeView.deleteAllNodes();
		dataRuleTreeUtil.initTree(true, AllFuncPermTreeUtil.getDataRuleRootNodeName());
		if (includeAll) {
			allFuncPermTreeUtil.initTree(true);
		} else {
			String filterAppNumsStr = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");

			List<String> filterAppIds = new ArrayList<>();
			// App numbers from the caller's parameter are used unless the value is empty, "BASE"
			// or "SCP". In a comma list, numbers that cannot be resolved are logged and skipped. A
			// single unresolved number adds "", which the loop below skips.
			if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("BASE") && !filterAppNumsStr.equals("SCP")) {
				if (filterAppNumsStr.contains(",")) {
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
					for (String filterAppNum : filterAppNums) {
						if (StringUtils.isEmpty(filterAppNum)) {
							continue;
						}
						filterAppNum = filterAppNum.trim();
						String filterAppId = "";
						try {
							filterAppId = AppMetadataCache.getAppInfo(filterAppNum).getId();
						} catch (Exception e) {
							logger.error("自定义的过滤应用编码有误：", e);
							continue;
						}
						filterAppIds.add(filterAppId);
					}
				} else {
					String filterAppId = "";
					try {
						filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr).getId();
					} catch (Exception e) {
						logger.error("自定义的过滤应用编码有误：", e);
					}
					filterAppIds.add(filterAppId);
				}
			}
			if (StringUtils.isNotEmpty(bizAppId)) {
				filterAppIds.add(bizAppId);
			}
			Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());

			TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
			Map<String, String> allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			for (String filterAppId : filterAppIds) {
				if (StringUtils.isEmpty(filterAppId)) {
					continue;
				}
				filterAppId = filterAppId.trim();

				String bizCloudId = queryCloudIdByAppId(filterAppId);
				// Set.add returns false for a cloud already seen, so several apps of one cloud
				// share a single cloud node.
				if (hasAddBizCloudId.add(bizCloudId)) {
					allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
				}
				allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
				allFuncPermTreeUtil.addEntityNode(filterAppId, new Object[] {allEntNumAndNameMap});

				// Cloud and app node ids are the plain ids with "#cloud" and "#app" appended.
				allFuncPermTreeView.expand(bizCloudId + "#cloud");
				allFuncPermTreeView.expand(filterAppId + "#app");
			}
			allFuncPermTreeView.expand(rootNode.getId());
		}
	}

	private void refreshLeftTree() {
		// With a business app, the tree is limited to it (and the caller's filter apps); without
		// one, all apps are shown.
		DynamicObject bizApp = (DynamicObject)getModel().getValue("bizdomain");
		if (bizApp!=null) {
			String bizAppId = bizApp.getString("id");
			bizAppId=getOriginalAppId(bizAppId);
			refreshAllFuncTreeView(bizAppId, false);
		} else {
			refreshAllFuncTreeView(null, true);
		}
	}


	@SuppressWarnings("unchecked")
	@Override
	protected void loadPermInfo() {
		// A copied role has no id yet, so the source role's function permissions are loaded into
		// the role tree. The old filter grid's add button stays hidden until an entity node is
		// chosen.
		String roleId = (String)getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String)getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		userFuncPermTreeUtil.loadRolePermFromDB(roleId);
		PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
	}

	private boolean ifSetCustomAppNumFilter() {
		// True when "FormShowParam_appNum" holds app numbers other than "BASE" or "SCP". The
		// bizdomain branch of propertyChanged also writes this key, so picking an app turns the
		// filter on.
		String FormShowParam_appNum_result = permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(FormShowParam_appNum_result) && !"BASE".equals(FormShowParam_appNum_result) && !"SCP".equals(FormShowParam_appNum_result)) {
			return true;
		}

		return false;
	}

	/**
	 * 加载基础信息页
	 * 设置角色分页能选择哪些应用
	 * 设置分配“用户-组织”时，标题的显示
	 * 可选应用的类型固定为0
	 */
	@Override
	protected void loadBaseInfo() {
		// For a new role, the group comes from the caller. A copy is marked non-system and takes
		// the source role's user types; any other new role starts with type "1".
		FormShowParameter fsp = getView().getFormShowParameter();
		String selRoleGroup = (String)fsp.getCustomParam("selRoleGroup");
		boolean iscopy = false;
		if (fsp.getCustomParams().containsKey("iscopy")) {
			iscopy = (Boolean)fsp.getCustomParam("iscopy");
		}
		if (fsp.getStatus() == OperationStatus.ADDNEW) {
			getModel().setValue("group", selRoleGroup);
			if (iscopy) {
				getModel().setValue("issystem", Boolean.valueOf(false));

				String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
				if(StringUtils.isNotEmpty(copyRoleId)) {
					DynamicObject roleType = BusinessDataServiceHelper.loadSingleFromCache("perm_role", "roletype",
							new QFilter[]{new QFilter("id", "=", copyRoleId)});

					getModel().setValue("roletype", roleType.get("roletype"));
				}
			} else {
				getModel().setValue("roletype", "1");
			}
		}

		//设置能被分配权限角色的应用
		BasedataEdit bde = (BasedataEdit)getControl("bizdomain");
		// Only deployed ("2") and visible ("1") apps can be chosen. A custom app filter narrows
		// the choice to its first app; otherwise the page's list of apps in the admin's charge
		// narrows it.
		QFilter qf = new QFilter("deploystatus", "=", "2");
		QFilter qf2 = new QFilter("visible", "=", "1");
		qf = qf.and(qf2);

		boolean ifSetCustomAppNumFilter = false;
		String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
		if (ifSetCustomAppNumFilter() && filterAppNumsStr.contains(",")) {
			List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
			if (!CollectionUtils.isEmpty(filterAppNums)) {
				filterAppNumsStr = filterAppNums.get(0);
			}
		}
		if (ifSetCustomAppNumFilter()) {
			ifSetCustomAppNumFilter = true;
			QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
			qf = qf.and(qf3);
		} else {
			QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
			if (adminChargeAppQFilter != null) {
				qf = qf.and(adminChargeAppQFilter);
			}
		}

		qf.and(new QFilter("type", "=", "0"));
		bde.setQFilter(qf);

		//设置新窗口的应用默认值并且不可编辑
		Object bizAppObj = getModel().getValue("bizdomain");
		// With a custom filter, an empty business app is preset to the filter's first app and
		// locked.
		if (bizAppObj == null && ifSetCustomAppNumFilter) {
			getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
			getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
		}

		String fsp_dim2user = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
		String fsp_user2dim = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
		// In a single-org setup only one assignment button is shown. It is renamed "assign users"
		// (or the caller's caption) and given a width of 75px.
		if (isSingleOrg) {
			if (StringUtils.isEmpty(fsp_dim2user)) {
				fsp_dim2user = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_25", "bos-permission-formplugin", new Object[0]);
			}

			Map<String, Object> captionInfo1 = new HashMap(4);
			captionInfo1.put("text", new LocaleString(fsp_dim2user));
			captionInfo1.put("w", new LocaleString("75px"));
			getView().updateControlMetadata("baritem_org2user", captionInfo1);

			getView().setVisible(Boolean.FALSE, new String[]{"baritem_user2org"});
		} else {
			if (StringUtils.isNotEmpty(fsp_dim2user)) {
				Map<String, Object> captionInfo1 = new HashMap(4);
				captionInfo1.put("text", new LocaleString(fsp_dim2user));
				getView().updateControlMetadata("baritem_org2user", captionInfo1);
			}

			if (StringUtils.isNotEmpty(fsp_user2dim)) {
				Map<String, Object> captionInfo2 = new HashMap(4);
				captionInfo2.put("text", new LocaleString(fsp_user2dim));
				getView().updateControlMetadata("baritem_user2org", captionInfo2);
			}
		}

		// When the role has no dimension type yet, it is taken from index 2 of getSuitableDimType
		// for the edit dimension or for the first listed dimension, else "DIM_ORG".
		String oldDimType = (String)getModel().getValue("dimtypeid_id");
		if (StringUtils.isEmpty(oldDimType)) {
			String ctrlType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
			if (StringUtils.isNotEmpty(ctrlType)) {
				String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
				ctrlType = suitableDimType[2];
			} else {

				ctrlType = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
				if (StringUtils.isNotEmpty(ctrlType)) {
					String[] ctrlTypes = ctrlType.split(",");
					String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlTypes[0]);
					ctrlType = suitableDimType[2];
				} else {

					ctrlType = "DIM_ORG";
				}
			}

			getModel().setValue("dimtypeid", ctrlType);
		}

		String fsp_roleType_mustInput = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
		if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
			((FieldEdit)getView().getControl("roletype")).setMustInput(true) ;
		}

		String fsp_hide_fieldpermTab = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
		String fsp_hide_datapermTab = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
		if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
			getView().setVisible(Boolean.FALSE, new String[]{"tabpage_fieldperm"});
		}
		if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
			getView().setVisible(Boolean.FALSE, new String[]{"tabpage_dataperm"});
		}

		String fsp_hide_chkIncludeAll = (String)getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
		if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
			getView().setVisible(Boolean.FALSE, new String[]{"chkincludeall"});
		}

		// Without an "id" parameter the role is new and cannot be deleted, so the delete button is
		// hidden. For an existing role, its app is either preset from the filter or recorded as
		// the app filter.
		String id = (String)getView().getFormShowParameter().getCustomParams().get("id");
		if (StringUtils.isEmpty(id)) {
			getView().setVisible(Boolean.FALSE, new String[]{"bar_delete"});
		} else {
			bizAppObj = getModel().getValue("bizdomain");
			if (bizAppObj == null) {
				if (ifSetCustomAppNumFilter) {
					getModel().setValue("bizdomain", AppMetadataCache.getAppInfo(filterAppNumsStr).getId());
					getView().setEnable(Boolean.FALSE, new String[]{"bizdomain"});
				}
			} else {

				if (StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
					permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
				}
			}
		}
	}

	private QFilter getAdminChargeAppQFilter() {
		// Returns an "id in" filter over the app ids cached for the admin. When nothing is cached
		// or the list is empty it returns null, so the app picker is not narrowed.
		QFilter result = null;
		String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
		if( StringUtils.isNotEmpty(filterAppIdRangeCache) ) {
			List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			if (filterAppIds != null && !filterAppIds.isEmpty()) {
				result = new QFilter("id", "in", filterAppIds);
			}
		}

		return result;
	}


	/**
	 * 删除角色
	 *
	 */
	@SuppressWarnings("unchecked")
	protected void deleteRole() {
		// Name and number are read before the role is deleted so they can go into the log. A
		// failed delete shows an error and keeps the form open.
		DynamicObject role = getModel().getDataEntity();

		String roleId = (String)role.getPkValue();
		String name = role.getLocaleString("name").getLocaleValue();
		String number = (String)role.get("number");
		boolean result = deleteRoleById(roleId);

		if (result) {
			PermFormCommonUtil.addLog(ResManager.loadKDString("删除", "RoleEditNewPlugin_26", "bos-permission-formplugin", new Object[0]),
					ResManager.loadKDString("删除角色:", "RoleEditNewPlugin_27", "bos-permission-formplugin", new Object[0]) + name + "(id = " + roleId + ", number = " + number
							+ ResManager.loadKDString(") 成功", "RoleEditNewPlugin_28", "bos-permission-formplugin", new Object[0]),
					"perm_roleperm",null);

		} else {
			getView().showErrorNotification(ResManager.loadKDString("删除失败。", "RoleEditNewPlugin_37", "bos-permission-formplugin", new Object[0]));
			return;
		}

		if (null != getView().getParentView()) {
			getView().getParentView().showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), 3000);
		}

		getView().close();
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		// Handles the answers to three confirmations: delete the role, close despite changes, or
		// start a new role despite changes.
		String callBackId = e.getCallBackId();
		if (callBackId.equals("CallBackId_del")) {
			if (e.getResult().equals(MessageBoxResult.Yes)) {
				deleteRole();
			}
		}  else if (callBackId.equals("continue_close")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				PermFormCommonUtil.closeClientForm(getView());
			}
		} else if (callBackId.equals("confirm_isNewRole")) {
			if (e.getResult() == MessageBoxResult.Yes) {
				newRole();
			}
		}
	}





	/**
	 * 根据角色id，删除角色以及一系对应子表记录（如角色权限、字段权限、数据权限分配等）
	 * @param roleId 角色id
	 * @return 成功删除返回true，失败返回false
	 */
	public static boolean deleteRoleById(String roleId) {
		// Deletes in dependency order: role permissions; field-permission schemes used by the
		// role, then its field links; data-permission schemes, then its data links; then the role;
		// then caches. Everything runs in one transaction. Any exception rolls back and returns
		// false.
		try(TXHandle h = TX.required()) {
			try {
				DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
				//查出该角色所用到的所有字段权限方案id列表
				DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id", new QFilter[]{new QFilter("role", "=", roleId)});
				List<String> forDelFieldPermId = new ArrayList(16);
				if (arrRoleFieldPerm != null) {
					for (DynamicObject dObj : arrRoleFieldPerm) {
						String fieldPermId = dObj.getString("fieldperm.id");
						forDelFieldPermId.add(fieldPermId);
					}
				}
				if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
					DeleteServiceHelper.delete("perm_fieldperm", new QFilter[]{new QFilter("id", "in", forDelFieldPermId)});
				}
				DeleteServiceHelper.delete("perm_rolefieldperm", new QFilter[]{new QFilter("role", "=", roleId)});
				//查出该角色所用到所有数据权限方案id列表
				DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id", new QFilter[]{new QFilter("role", "=", roleId)});
				List<String> forDelDataPermId = new ArrayList(16);
				if (arrRoleDataPerm != null) {
					for (DynamicObject dObj : arrRoleDataPerm) {
						String dataPermId = dObj.getString("datapermid.id");
						forDelDataPermId.add(dataPermId);
					}
				}
				if (forDelDataPermId != null && forDelDataPermId.size() > 0) {
					DeleteServiceHelper.delete("perm_dataperm", new QFilter[]{new QFilter("id", "in", forDelDataPermId)});
				}
				DeleteServiceHelper.delete("perm_roledataperm", new QFilter[]{new QFilter("role", "=", roleId)});
				DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "=", roleId)});
				removeRoleRelatedCache(roleId);
				return true;
			} catch (Exception e) {
				h.markRollback();
				return false;
			}
		}
	}

	/**
	 * @description 获取角色已设置字段权限的实体项key
	 * @return 字段实体项key（实体编码@应用id）
	 */
	private List<String> getFieldPermInfoFromDataSetUp() {
		// One key is added per field rule of the role's first field-permission record, so an
		// entity with three rules appears three times. A copied role uses the source role's id.
		DynamicObject currView = getModel().getDataEntity();
		String roleId = (String) currView.getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		//已选定的字段实体项key
		List<String> tempEntityKeys = new ArrayList(10);
		String selFields = new StringBuilder("fieldperm.fieldrule.entitytype")
				.append(',').append("fieldperm.fieldrule.bizapp").toString();
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields
				, new QFilter[]{new QFilter("role", "=", roleId)});
		if (arrDObj != null && arrDObj.length > 0) {
			DynamicObject dObj = arrDObj[0];
			DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
			if (doc != null) {
				for (DynamicObject fieldRow : doc) {
					String tempEntityNum = fieldRow.getString("entitytype.id");
					String tempAppId = fieldRow.getString("bizapp.id");
					String tempEntityKey = tempEntityNum + "@" + tempAppId;
					tempEntityKeys.add(tempEntityKey);
				}
			}
		}
		return tempEntityKeys;
	}

	/**
	 * @description 获取角色已设置数据权限的实体项key
	 * @return 实体项key（实体编码@应用id），无数据权限时返回null
	 */
	private List<String> getDataPermInfoFromDataSetUp() {
		// Returns null when there is no role id, no data-permission link or no scheme entries.
		// Only the first scheme found is read.
		DynamicObject currView = getModel().getDataEntity();
		String roleId = (String) currView.getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		//已选定的实体项key
		List<String> tempEntityKeys = new ArrayList(10);
		//获取数据权限信息
		if (StringUtils.isEmpty(roleId)) {
			return null;
		}
		StringBuilder sbSelFields = new StringBuilder("datapermid");
		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(), new QFilter[]{new QFilter("role.id", "=", roleId)});
		if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
			return null;
		}
		int arrRoleDataPermSize = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList(arrRoleDataPermSize);
		String dataPermId;
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}
		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ").append("entitytypelist.bizapp");
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(), new QFilter[]{new QFilter("id", "in", dataPermIds)});
		if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
			return null;
		}
		DynamicObject dataPerm = arrDataPerm[0];
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");
		if (dataPermEntry == null || dataPermEntry.size() == 0) {
			return null;
		}
		for (DynamicObject dataPermEntryRow : dataPermEntry) {
			String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
			String tempAppId = dataPermEntryRow.getString("bizapp.id");
			String tempEntityKey = tempEntityNum + "@" + tempAppId;
			tempEntityKeys.add(tempEntityKey);
		}
		return tempEntityKeys;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			opKey = ((FormOperate) e.getSource()).getOperateKey();
			// The field numbers of the selected rows are saved before the rows are deleted,
			// because afterDoOperation needs them after the rows are gone. An empty selection
			// cancels the delete.
			if ("deleteentry".equals(opKey)) {
				EntryGrid eg = (EntryGrid) (Object) getControl("list_fieldperm");
				int[] selRows = eg.getSelectRows();
				if (selRows == null || selRows.length == 0) {
					e.setCancel(true);
					return;
				}
				int selRowsLength = selRows.length;
				List<String> forDelFields = new ArrayList(selRowsLength);
				for (int i = 0; i < selRowsLength; i++) {
					forDelFields.add((String) getModel().getValue("fieldperm_fieldnum", selRows[i]));
				}

				permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
			} else if ("save".equals(opKey)) {
				//基本信息的数据校验
				if (!validateBeforeSave()) {
					e.setCancel(true);
				} else {
					String roleId = (String) getModel().getDataEntity().getPkValue();
					if (PermCommonUtil.isEnablePermLog()) {
						String langStr = RequestContext.get().getLang().name();
						enumBusiType = StringUtils.isEmpty(roleId) ? EnumPermBusiType.COMMON_ROLE_ADD_SAVE :
								EnumPermBusiType.COMMON_ROLE_MODIFY_SAVE;
						busiFrom = StringUtils.isEmpty(roleId) ? ConstantsHelper.getCommonRoleAddSaveBusifrom() :
								ConstantsHelper.getCommonRoleModifySaveBusifrom();
						preData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, false);
					}

					// The rule snapshot is taken whether logging is on or not, because
					// saveDataRule uses it for change notices.
					LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, this.langStr);
					preRuleList = newDataRule.getRuleList();
					prePropList = newDataRule.getPropList();
				}
			} else if ("disable".equals(opKey) || "enable".equals(opKey)) {
				if (PermCommonUtil.isEnablePermLog()) {
					String roleId = (String) getModel().getDataEntity().getPkValue();
					String langStr = RequestContext.get().getLang().name();
					enumBusiType = "disable".equals(opKey) ?
							EnumPermBusiType.COMMON_ROLE_DISABLE :
							EnumPermBusiType.COMMON_ROLE_ENABLE;
					busiFrom = "disable".equals(opKey) ?
							ConstantsHelper.getCommonRoleDisableBusifrom() :
							ConstantsHelper.getCommonRoleEnableBusifrom();
					preData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, false);
				}
			} else if ("newentry_datarule".equals(opKey)) {
				//检查是否选择了实体类
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				// New data-rule rows need a focused entity node. Adding one marks the data rules
				// as changed for saveDataRule.
				if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
					getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
				getPageCache().put("datarule_change", "true");
			} else if ("newentry_bddatarule".equals(opKey)) {
				//检查是否选择了实体类
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
					getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void clientCallBack(ClientCallBackEvent args) {
		super.clientCallBack(args);
		String eName = args.getName();
		if (StringUtils.isEmpty(eName)) {
			return;
		}
		// Runs on the async callback requested by sendActionReFresh. For a loaded role,
		// loadFieldDataAndDataPerm runs last because it walks the node map of the role tree loaded
		// just before. A new role gets an empty role tree. The loading mask is hidden in both
		// cases.
		if ("afterLoad".equals(eName)) {
			refreshLeftTree();
			loadPermInfo();
			loadSetupInfo();
			setParentViewIdToCache();
			loadFieldDataAndDataPerm();
		} else if ("afterCreateNew".equals(eName)) {
			refreshLeftTree();
            userFuncPermTreeUtil.initialTreeView();
			setParentViewIdToCache();
		}
		getView().hideLoading();
	}

	/**
	 * 新建角色时，加载基本信息，并通过客户端回调加载目录树
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Tree building is left to the client callback, so the form shows a loading message first
		// instead of waiting for the trees.
		loadSomeInfoToPageCache();
		loadBaseInfo();
		sendActionReFresh("afterCreateNew");
		showOldOrNewDataRule();
	}

	/**
	 * 加载又已有角色时的界面数据
	 */
	public void afterLoadData(EventObject e) {
		loadSomeInfoToPageCache();
		loadBaseInfo();
		sendActionReFresh("afterLoad");
		showOldOrNewDataRule();
	}

	private void sendActionReFresh(String afterCreateNewOrLoad) {
		// Asks the client to call back at once and asynchronously with the given name, which
		// clientCallBack uses to pick its branch.
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String,Object> param = new HashMap<>();
		param.put("name",afterCreateNewOrLoad);
		param.put("duration",0);
		param.put("async", Boolean.TRUE);
		proxy.addAction("addClientCallBack",param);
		getView().showLoading(new LocaleString("zh_CN",ResManager.loadKDString("功能权限加载中...", "RoleEditNewPlugin_34", "bos-permission-formplugin")));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		setVisible();
	}

	private void setVisible() {
		// Org columns are shown for "bos_org" and the generic dimension columns for any other
		// type. The title panel is hidden when the parent was opened from a business role.
		Boolean isVisible = "bos_org".equals(this.permCtrlType);
		getView().setVisible(isVisible, new String[]{"org", "orgname"});
		getView().setVisible(!isVisible, new String[]{"dim_num", "dim_name"});
		IFormView parentView = getView().getParentView();
		if (parentView!=null&&Boolean.TRUE== parentView.getFormShowParameter().getCustomParam("fromSwitchBizRole")){//业务角色进入
			getView().setVisible(Boolean.FALSE,new String[]{"titleapanel"});
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Follow-up steps that need the operation's result. Deleted fields are removed from the
		// field cache, and the rule cache is rebuilt from the remaining rows after rule deletions.
		// The base-data chooser opens after a new row is added. Permissions are saved and logged
		// after a successful role save. Enable and disable are logged.
		String opKey = e.getOperateKey();
		switch (opKey) {
			case "deleteentry":
				String delFieldsCache = permPageCacheUtil.get("pageCache_temp_delField");
				if (StringUtils.isEmpty(delFieldsCache)) {
					return;
				}
				List<String> forDelFeilds = SerializationUtils.fromJsonString(delFieldsCache, List.class);
				delFieldPermListBySelField(forDelFeilds);
				permPageCacheUtil.remove("pageCache_temp_delField");
				break;
			case "deleteentry_datarule":
				setDataRulePageCacheByView("entryentity_datarule");
				getPageCache().put("datarule_change", "true");
				break;
			case "deleteentry_bddatarule":
				setDataRulePageCacheByView("entryentity_bddatarule");
				getPageCache().put("datarule_change", "true");
				break;
			case "newentry_bddatarule":
				showDataRuleBdFieldF7();
				break;
			case "save": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					// The first successful primary key is the role that was saved.
					String roleId = String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));
					try {
						save(roleId);

						String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getSave();
						ready2PermLog(opKey, roleId,opbtn);
					} catch (KDBizException kdbe) {
						e.getOperationResult().setSuccess(false);
						e.getOperationResult().setMessage(ResManager.loadKDString("保存失败: %s。", "RoleEditNewPlugin_36", "bos-permission-formplugin", new Object[]{kdbe.getMessage()}));
					}
				}
				break;
			}
			case "disable": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					String roleId = String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));

					String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getDisable();


					ready2PermLog(opKey, roleId,opbtn);
				}
				break;
			}
			case "enable": {
				boolean success = e.getOperationResult().isSuccess();
				if (success) {
					String roleId = String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));

					String opbtn = kd.bos.permission.cache.helper.ConstantsHelper.getEnable();


					ready2PermLog(opKey, roleId,opbtn);
				}
				break;
			}
		}
	}


	private void ready2PermLog(String opKey, String roleId,String opbtn) {
		// Takes the after-image and logs it together with the before-image, busiFrom and type
		// recorded in beforeDoOperation. Nothing happens when permission logging is off.
		if (PermCommonUtil.isEnablePermLog()) {
			String langStr = RequestContext.get().getLang().name();
			//获取操作后的数据
			String afterData = PermRoleLogHelper.commRoleEventImage(roleId, langStr, true);


			String roleNumber = getModel().getDataEntity().getString("number");
			String roleName = getModel().getDataEntity().getString("name");
			commRoleEvent2PermLog(opKey, opbtn, roleId, roleNumber, roleName, preData, afterData, busiFrom, enumBusiType);
		}
	}

	private void commRoleEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, String busiFrom, EnumPermBusiType enumBusiType) {
		// Builds one permission log record naming the form, app, cloud, operation and role, with
		// both images. Any exception is only logged, so logging never fails the operation.
		try {
			String appId = getView().getFormShowParameter().getAppId();
			String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
			String formNum = getModel().getDataEntityType().getName();
			Map<String, Object> map = new HashMap<>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			map.put("busi_from", busiFrom);
			map.put("busi_type", enumBusiType.getBusiType());
			map.put("cloud_id", cloudId);
			String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);
			map.put("app_id", appIdByFormNum);
			map.put("form_identity", formNum);

			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.commRoleEvent2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("pre_data", preData);
			map.put("after_data", afterData);
			List<Map<String, Object>> list = new ArrayList();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.error("RoleEditNewPlugin.commRoleEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	/**
	 * 复制角色时，加载界面数据和左侧的目录树
	 */
	public void afterCopyData(EventObject e) {
		// Same loading as for an existing role, but done directly instead of through a client
		// callback. The "afterCopyData" flag makes saveDataRule write every rule as new; it is
		// removed after a successful save.
		loadSomeInfoToPageCache();
		loadBaseInfo();
        refreshLeftTree();
		loadPermInfo();
		loadSetupInfo();
		showOldOrNewDataRule();
		loadFieldDataAndDataPerm();
		permPageCacheUtil.put("afterCopyData", "true");
	}


	/**
	 *  用来加载数据库中已经的字段权限和数据权限等。
	 */
	private void loadFieldDataAndDataPerm() {
		Set<String> nodeMap = userFuncPermTreeUtil.getNodeMap().keySet();

		// 字段权限缓存中的需要查询数据库的
		List<String> fieldEntityKeys = SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_hasSetFieldPerm"), List.class);
		// 数据权限缓存中的需要查询数据库的
		List<String> dataEntityKeys = SerializationUtils.fromJsonString(permPageCacheUtil.get("pageCache_hasSetDataPerm"), List.class);
		Map<String, List<Map<String, String>>> info = null;

		// Entity numbers and app ids are collected separately and queried once with two "in"
		// filters. The result is cached under its "entityNum@appId" keys.
		if (!CollectionUtils.isEmpty(fieldEntityKeys)) { // 字段权限
			Set<String> entityNumSet = new HashSet<>(16);
			Set<String> appIdSet = new HashSet<>(16);

			for (String fieldEntityKey : fieldEntityKeys) {
				String entityNum = fieldEntityKey.substring(0, fieldEntityKey.indexOf('@')); // 实体
				String appId = fieldEntityKey.substring(fieldEntityKey.indexOf('@') + 1); // appid
				// 存储需要从数据库取
				entityNumSet.add(entityNum);
				appIdSet.add(appId);
			}

			if (!CollectionUtils.isEmpty(entityNumSet)) {
				info = this.initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
				this.setFieldPermInfoToCache(info);
			}
		}

		if (!CollectionUtils.isEmpty(dataEntityKeys) && hasEnableOldDataRule) { // 数据权限
			// 需要从数据库中取出此数据权限所在的树节点
			for (String dataEntityKey : dataEntityKeys) { // 循环待从数据库取的数据权限
				for (String nodeId : nodeMap) { // 循环所有树节点
					// The first node id containing the key is used; for example "e1@a1" matches
					// "p|e1@a1#entity". The loaded scheme is cached with status "0", so it is only
					// saved again after an edit.
					if (nodeId.contains(dataEntityKey)) { // 如果找到对应树节点，记录数据权限，退出节点循环
						String dataPermJson = this.loadDataPermFromDb(nodeId); // 数据库取出的数据权限

						// 记录数据权限
						if (StringUtils.isNotEmpty(dataPermJson)) {
							this.recordDataPermToCache(nodeId, dataPermJson, "0", null);
						}

						break;
					}
				}
			}
		}

		// 如果启用了新的数据规则
		if (!hasEnableOldDataRule) {
			// In new-rule mode, every entity with rules has its rule loaded from the database into
			// the rule cache.
			Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
			if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
				for (String entityKey : hasSetDataRuleEntKeys) {
					DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey);
					this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
				}
			}
		}

		// Loading fills the model, so the dirty flag is cleared at the end.
		getModel().setDataChanged(false);

	}

	/**
	 * 通过查库把所有字段权限放到缓存<fieldPermInfoMap>中
	 * @param fieldPermInfoMap -- 字段权限对象，key=entityNum（@）appId，value= list&lt;Map&lt;String,String&gt;&gt;
	 * @param entityNumSet -- 需要查询数据库的实体编码
	 * @param appIdSet -- 需要查询数据库的应用id
	 */
	private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(
			Map<String, List<Map<String, String>>> fieldPermInfoMap,
			Set<String> entityNumSet, Set<String> appIdSet) {
		// Returns null for a new role that is not a copy. Field display names are looked up once
		// per entity, before the rule rows are read.
		if (fieldPermInfoMap == null) {
			fieldPermInfoMap = new HashMap<>();
		}

		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) { // 新增
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (!StringUtils.isNotEmpty(copyRoleId)) { // 不是复制
				return null;
			}
			roleId = copyRoleId;
		}

		// Field names are resolved per entity number, so each entity's metadata is parsed only
		// once.
		Map<String, List> entityFiledInfoMqp = new HashMap<>(entityNumSet.size()); // 编码==>字段
		for (String entityNum : entityNumSet) {
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
			entityFiledInfoMqp.put(entityNum, fieldInfoList);
		}

		StringBuilder selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition");
		// 数据库读取所有字段的权限记录
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(), new QFilter[] { new QFilter("role", "=", roleId), new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
				new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet) });

		// 把查出的数据整理进map<fieldPermInfoMap>
		// 都是空，直接结束
		if (arrDObj == null || arrDObj.length <= 0) {
			return fieldPermInfoMap;
		}

		// Only the first role field-permission record is read. Its rows are grouped by
		// "entityNum@appId", with a list created the first time a key appears.
		DynamicObject dObj = arrDObj[0];
		DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
		// 没有字段权限分录，直接结束
		if (doc != null) {
			for (DynamicObject fieldRow : doc) {
				String tempEntityNum = fieldRow.getString("entitytype.id"); // 实体编码
				String tempAppId = fieldRow.getString("bizapp.id"); // 应用id
				String tempEntityKey = tempEntityNum + "@" + tempAppId;

				List<Map<String, String>> fieldPermList = fieldPermInfoMap.get(tempEntityKey);
				// 如果为空则创建
				if (CollectionUtils.isEmpty(fieldPermList)) {
					fieldPermList = new ArrayList<>();
					fieldPermInfoMap.put(tempEntityKey, fieldPermList);
				}

				List<Map<String, String>> fieldInfoList = entityFiledInfoMqp.get(tempEntityNum);

				String fieldNum = fieldRow.getString("fieldname");
				String fieldName = this.findFieldName(fieldInfoList, fieldNum);
				String rowCondition = fieldRow.getString("rowcondition");
				String notAllowQuery = "10".equals(rowCondition) ? "true" : "false"; // 不可查询
				String notAllowEdit = "20".equals(rowCondition) ? "true" : "false"; // 不可编辑
				Map<String, String> fieldInfoMap = new HashMap<>();
				fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
				fieldInfoMap.put("fieldperm_fieldname", fieldName);
				fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
				fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
				fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
				fieldPermList.add(fieldInfoMap);
			}
		}

		return fieldPermInfoMap;
	}

	/**
	 * 根据选中的字段进行删除
	 */
	protected void delFieldPermListBySelField(List<String> forDelFields) {
		// Removes the deleted fields from the focused entity's cached list and stores the whole
		// cache again.
		Map<String, List<Map<String, String>>> fieldPermCache = this.getFieldPermInfoFromCache();
		this.delFieldPermListByEntityCache(forDelFields, null, "tree_fieldperm", fieldPermCache);
		this.setFieldPermInfoToCache(fieldPermCache);
	}

	/**
	 * 刷新右侧数据规则的列表。清除视图当中原本记录的数据，重新从缓存中拿出数据进行展示。
	 */
	private void refreshDataRuleList() {
		// Clears both rule grids and refills them for the focused entity. An entity marked empty
		// stays empty. An entity not yet cached is loaded from the database and cached, or marked
		// empty when it has no rule.
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule"); // 获取所在树的实体
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}


		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;

		// 清空视图中的元素
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");

		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = this.getDataRuleInfoFromCache(entityKey, hasLoadedFlag);

		// 表示这个实体已经判断过其下没有数据
		if (hasLoadedFlag.toString().equals("flag_EmptyData")) {
			return;
		}

		// 表示尚未加载
		if (dataRuleInfoFromCache == null) {
			DataRuleInfo dataRuleInfoFromData = this.getDataRuleInfoFromData(entityKey);
			// 表示这个数据权限是空，没有保存过
			if (dataRuleInfoFromData == null) {
				this.setDataRuleInfoToCache(entityKey, null, true);
				return;
			}

			this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
			dataRuleInfoFromCache = dataRuleInfoFromData;
		}

		fillDataRuleListByInfo(dataRuleInfoFromCache);

		this.getView().updateView("entryentity_datarule");
		this.getView().updateView("entryentity_bddatarule");
		return;
	}

	/**
	 * 把传递进来的数据规则信息，放入两个分录当中。
	 */
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		// Rows are created inside init mode, so filling them does not trigger propertyChanged and
		// the cache is not rebuilt while loading.
		this.getModel().beginInit();

		// Entries without a permission item, a rule, or a rule id get no row.
		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		if (!CollectionUtils.isEmpty(permItemsDataRule)) {
			for (DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				String permItemId = pidr.getPermItemId();
				if (StringUtils.isEmpty(permItemId))
					continue;

				DataRuleInfo dri = pidr.getDataRule();
				if (dri == null)
					continue;

				Long dataRuleId = dri.getId();
				if (dataRuleId == null)
					continue;

				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);

			}
		}
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRuleInfo.getBdPropsDataRule();
		if (!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();

			// For a query entity, fields of the joined entities are indexed by entity name, so
			// two-level keys can be resolved.
			Map<String, Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<>();
			if (met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType) met;
				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();

				for (MainEntityType subMet : subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
				}
			}

			for (DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if (StringUtils.isEmpty(propEntNum))
					continue;

				String propKey = bpdr.getPropKey();
				if (StringUtils.isEmpty(propKey))
					continue;

				DataRuleInfo dri = bpdr.getDataRule();
				if (dri == null)
					continue;

				Long dataRuleId = dri.getId();

				// 构建新数据
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");

				this.getModel().setValue("bdpropkey", propKey, newIndex);

				String bdPropName = "";
				// A key not found among the entity's own fields is split at the first dot; for
				// example "bd_a.name" looks up field "name" of joined entity "bd_a". Only two
				// levels are resolved.
				IDataEntityProperty idep = allFields.get(propKey); // field
				if (idep == null) {
					String[] propKeys = propKey.split("\\."); // 暂时仅限二级
					if (propKeys == null || propKeys.length < 2) {
						continue;
					}

					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if (subEntFieldInfo == null) {
						continue;
					}

					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if (subFieldIdep == null) {
						continue;
					}

					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				} else {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}

				this.getModel().setValue("bdpropname", bdPropName, newIndex);
				this.getModel().setValue("bdentity", propEntNum, newIndex);
				this.getModel().setValue("bddatarule", dataRuleId, newIndex);
			}
		}

		this.getModel().endInit();

		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
		return;
	}

	/**
	 * 向<dataRuleCache>缓存中放入值
	 */
	private void setDataRuleInfoToCache(String entityKey, DataRuleInfo dataRuleInfo, boolean emptyDataFlag) {

		// The empty marker removes the entity from the set of entities with rules. Otherwise the
		// rule is stored as JSON, and the entity is added to that set or removed from it depending
		// on whether either list holds entries. dataRuleInfo must not be null in that case. Both
		// caches are written back.
		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
		Map<String, String> dataRuleMap = null;

		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			dataRuleMap = new HashMap<>();
		} else {
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}

		if (emptyDataFlag) {
			dataRuleMap.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		} else {
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			// 如果数据规则信息的两个分录都是空，则在缓存中去掉此实体的key
			if (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule())
					&& CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule())) {
				hasSetDataRuleEntKeys.remove(entityKey);
			} else {
				hasSetDataRuleEntKeys.add(entityKey);
			}

			dataRuleMap.put(entityKey, jsonStr);

		}

		permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
		// 把设置了数据规则的实体记录下来
		this.setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);

	}

	/**
	 * 把已设置过数据规则的那些实体记录到缓存中，用于加载数据权限时的循环。
	 */
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys) {
		// Stores the set that getHasSetDataRuleEntKeys reads, replacing the cached copy.
		permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));

	}

	/**
	 * 通过在数据库中查询，把指定entityKey的数据权限构建后返回。
	 *
	 * @param entityKey
	 *            传参时以“entiityNum@appId”形式传递
	 */
	private DataRuleInfo getDataRuleInfoFromData(String entityKey) {
		// Uses the source role for a copy and returns null when no role id exists. It scans all
		// the role's rules for the entry matching both app and entity, and returns the first match
		// or null.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) { // 新增
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) { // 是复制
				roleId = copyRoleId;
			}

		}

		if (StringUtils.isEmpty(roleId)) { // 未能获得有效的角色id
			return null;
		}

		String entityNum = entityKey.substring(0, entityKey.indexOf('@')); // 实体
		String appId = entityKey.substring(entityKey.indexOf('@') + 1); // appid

		DataRulesInfo roleDatatRules = PermissionServiceHelper.queryRoleDatatRules(roleId);

		if (roleDatatRules != null) {
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
			for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
				if (drei == null) {
					continue;
				}

				if (!appId.equals(drei.getAppId()) || !entityNum.equals(drei.getEntityNum())) {
					continue;
				}

				// 找到所要的实体当中的数据规则信息树
				return drei.getDataRule();
			}

		}

		return null;
	}

	/**
	 * 展示基础资料字段选择f7框
	 */
	private void showDataRuleBdFieldF7() {
		// Opens the modal, multi-select field chooser for the focused entity, with base-data
		// properties enabled. Current rows are passed in as selected rows whose keys have the
		// "key||name" form that refreshDataRulePropKeyByF7 parses. Their keys are also passed as
		// already-selected names.
		String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(getMessage1());
			return;
		}

		String entityNum = entityInfo[1];
		Set<String> idSet = new HashSet<>();

		int listRowCount = getModel().getEntryRowCount("entryentity_bddatarule");
		String id = null;
		String name = null;
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) getModel().getValue("bdpropkey", index);
			name = (String) getModel().getValue("bdpropname", index);
			ListSelectedRow listSelectedRow = new ListSelectedRow(id+"||"+name, Boolean.FALSE);
			listSelectedRow.setNumber(id);
			listSelectedRow.setName(name);
			listSelectedRowCollection.add(listSelectedRow);
			if (StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
		}

		ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);

		return;
	}

}
