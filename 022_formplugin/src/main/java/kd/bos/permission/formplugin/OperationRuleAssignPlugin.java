/*
 * Runs a form page that assigns special data-permission operation rules to business entities, with
 * a tree of clouds, apps and entities on the left and a grid of rules for the focused node on the
 * right. initialize wires the tree, toolbar, grid-hyperlink and search listeners.
 * afterCreateNewData builds the tree and clicks its root, and each tree click reloads the grid
 * through refreshList. refreshList calls queryOpRuleObjInfo, which joins rules with their
 * per-entity rule objects, then fills the director and exception counts. Ticking the enable cell
 * passes through propertyChanged and its checks to saveOperationRuleObj, while deletion goes
 * through a confirm box, then per-row checks, then a transaction. The handlers share state through
 * page-cache keys: the focused node id, one "data_status_<row>" saved enable state per grid row,
 * and one cached map of operation names per entity.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.OpRuleLeftTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 端上 特殊数据权限页面，数据规则分配
 */
public class OperationRuleAssignPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(OperationRuleAssignPlugin.class);
    /**
     * Resource project passed to every ResManager.loadKDString lookup in this class, so all
     * localized texts here are resolved under this one project name.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static final String PROP_ISPRESET = "ispreset";
    private static final String PROP_ISPUBLIC = "ispublic";
    private static final String PROP_NAMNE = "name";
    private static final String PROP_ENABLE = "enable";
    private static final String PROP_OPERATIONRULEID = "foperationruleid";
    private static final String PROP_ENTITYTYPEID = "fentitytypeid";
    /**
     * Select expression used for the exception-user, exception-group and exception-role counts;
     * updateOtherInfo reads the single result column by position with getInt(0), so the alias
     * itself is not relied on.
     */
    private static final String SQL_COUNT = "count(*) count";
    /**
     * Prefix for the page-cache keys that hold the last saved enable state of a grid row, for
     * example "data_status_2" -> "true". refreshList, delete and saveOperationRuleObj write these
     * keys, and hasEnableChanged reads them to decide whether an enable toggle must be saved.
     */
    private static final String DATA_STATUS_PRE = "data_status_";

    /**
     * Localized "not added" label for the director column, shown when a rule object has no
     * directors. It uses the same resource key as the exception-user and exception-role "not
     * added" getters, so all three columns show identical text.
     */
    private String getDIRECTOR_UNABLE() {
        return ResManager.loadKDString("未添加", "OperationRuleAssignPlugin_0", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * Localized "added" label for the director column; updateOtherInfo appends the count in
     * full-width brackets, so three directors display as this label followed by "（3）".
     */
    private String getDIRECTOR_ENABLE() {
        return ResManager.loadKDString("已添加", "OperationRuleAssignPlugin_1", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * "Not added" label for the exception-user column, also used when the row has no rule-object
     * id yet.
     */
    private String getEXCUSER_UNABLE() {
        return ResManager.loadKDString("未添加", "OperationRuleAssignPlugin_0", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * "Added" label for the exception-user column; the number appended to it is the exception-user
     * count only, not the user-group count.
     */
    private String getEXCUSER_ENABLE() {
        return ResManager.loadKDString("已添加", "OperationRuleAssignPlugin_1", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * "Not added" label for the exception-role column, used when the count is zero, the query
     * returns nothing, or the row has no rule-object id.
     */
    private String getEXCROLE_UNABLE() {
        return ResManager.loadKDString("未添加", "OperationRuleAssignPlugin_0", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * "Added" label for the exception-role column, followed by the role count in full-width
     * brackets.
     */
    private String getEXCROLE_ENABLE() {
        return ResManager.loadKDString("已添加", "OperationRuleAssignPlugin_1", SYSTEM_TYPE, new Object[0]);
    }

    /**
     * Helper bound to the left tree. It is created in addListener during initialize and later used
     * for searching and by refreshAllBillTree, so both of those depend on initialize having run
     * first.
     */
    private OpRuleLeftTreeUtil allBillTreeUtil = null;

    @Override
    public void initialize() {
        // The base initialization runs before the listeners are attached, so the view and its
        // controls are ready when getControl is called.
        super.initialize();
        addListener();
    }

    /**
     * 增加表格行点击监听
     */
    private void addListener() {
        //左侧树
        TreeView allBillTreeView = this.getView().getControl("operationrule_tree");
        // The helper wraps the same "operationrule_tree" control and registers its own listeners
        // before this plugin adds its node-click listener below, so both react to the same tree.
        allBillTreeUtil = new OpRuleLeftTreeUtil(allBillTreeView);
        allBillTreeUtil.initListener();

        //左侧树部分
        final TreeView operationTreeView = this.getControl("operationrule_tree");
        // On every node click the node id is stored under "pageCache_FocusNodeId". This cached id
        // is the fallback that the toolbar, closedCallBack, propertyChanged and showApplyOrg use
        // when the tree state has no focus. The toolbar buttons and grid columns are then switched
        // by node kind, and the grid is reloaded.
        operationTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                String nodeId = (String) evt.getNodeId();
                OperationRuleAssignPlugin.this.getPageCache().put("pageCache_FocusNodeId", nodeId);
                // The node-id suffix tells the level. At the root only a new rule can be created,
                // and it becomes a public rule; the director and exception buttons are disabled
                // and the per-entity columns are hidden. A node with none of the three checked
                // suffixes keeps the previous button state, but its list is still refreshed.
                if (nodeId.endsWith(AllFuncPermTreeUtil.NODESUFFIX_FIRST)) {
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE,
                            "baritem_new_operationrule");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.FALSE,
                            "baritem_specifydirector");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.FALSE,
                            "baritem_exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "enable");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "director");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "exceptrole");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "baritem_applyorg");
                } else if (nodeId.endsWith("#cloud") || nodeId.endsWith("#app")) {
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.FALSE,
                            "baritem_new_operationrule");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.FALSE,
                            "baritem_specifydirector");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.FALSE,
                            "baritem_exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "enable");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "director");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "exceptrole");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.FALSE,
                            "baritem_applyorg");
                }else if (nodeId.endsWith("#entity")) {
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE,
                            "baritem_new_operationrule");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE,
                            "baritem_specifydirector");
                    OperationRuleAssignPlugin.this.getView().setEnable(Boolean.TRUE,
                            "baritem_exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE,
                            "enable");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE,
                            "director");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE,
                            "exceptuser");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE,
                            "exceptrole");
                    OperationRuleAssignPlugin.this.getView().setVisible(Boolean.TRUE,
                            "baritem_applyorg");
                }
                // Runs for every clicked node. refreshList treats any node whose id does not end
                // with "#entity" as a request for the public rules only.
                refreshList(nodeId);
            }
        });

        //工具条中button部分
        Toolbar toolbar = this.getControl("toolbarap");
        toolbar.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                EntryGrid eg = (EntryGrid) OperationRuleAssignPlugin.this.getView().getControl("operationruleobj_list");
                // Read before the item key is known because several branches need it. The value is
                // -1 when no row has focus, and each show* method checks for -1.
                int focusRowIndex = eg.getEntryState().getFocusRow(); //焦点行号

                String itemKey = evt.getItemKey();

                if ("baritem_new_operationrule".equals(itemKey)) { //新增规则
                    String isPublic = "0";
                    TreeView tv = (TreeView) OperationRuleAssignPlugin.this.getView().getControl("operationrule_tree");
                    // The tree's own focus is preferred, and the cached id from the last click is
                    // the fallback.
                    String focusNodeId = tv.getTreeState().getFocusNodeId();
                    if (StringUtils.isEmpty(focusNodeId)) {
                        focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
                    }
                    if (focusNodeId.endsWith("#entity")) {
                        // The entity number is the text between the first '|' and the first '@' of
                        // the node id. For example, "a|b@c#entity" gives "b", and
                        // getAppIdFromNodeId gives "c" for the same id.
                        String entityNum = focusNodeId.substring(focusNodeId.indexOf('|') + 1, focusNodeId.indexOf('@'));
                        //如果实体不存在操作信息，不能添加规则
                        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum);
                        // If the entity has no operations, a rule for it could not bind to any
                        // operation, so creation stops here with a tip.
                        if (dataEntityOperate.isEmpty()) {
                            OperationRuleAssignPlugin.this.getView().showTipNotification(
                                    ResManager.loadKDString("表单没有绑定任何操作，不能添加特殊数据权限规则，如存在历史数据，请手动禁用或删除。", "OperationRuleAssignPlugin_11", SYSTEM_TYPE, new Object[0]));
                            return;
                        }


                    } else if (focusNodeId.equals("root#FIRST")) {
                        isPublic = "1";
                    }
                    // The rule id is generated before the rule exists, so the edit page can be
                    // opened in add mode with a known id. That id also forms part of the edit
                    // page's page id.
                    String ruleId = ORM.create().genStringId("perm_operationrule");
                    showOperationRuleEditPage(ruleId, focusNodeId, isPublic, null, null, null, true);

                } else if ("baritem_del_operationrule".equals(itemKey)) {
                    // Deletion takes two steps: this call only asks for confirmation, and
                    // delOperationRule runs from confirmCallBack when the user answers Yes.
                    delOperationRulevalidate();
                } else if ("baritem_specifydirector".equals(itemKey)) {
                    showSpecifyDirector(focusRowIndex);
                } else if ("baritem_exceptuser".equals(itemKey)) {
                    showExceptUser(focusRowIndex);
                } else if ("baritem_refresh".equals(itemKey)) {
                    // Refresh reloads from the cached focus node and not from the tree state, so
                    // it shows the node last clicked.
                    String focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
                    refreshList(focusNodeId);
                } else if ("baritem_applyorg".equals(itemKey)){
                	// Opens the organisation assignment for the focused row; its close is not
                	// among the actions that closedCallBack refreshes on.
                	showApplyOrg(focusRowIndex);
                }
            }
        });

        //数据行部分
        EntryGrid operationRuleList = (EntryGrid) this.getControl("operationruleobj_list");
        // Each clickable grid column opens its own editor for the clicked row. The name opens the
        // rule editor in edit mode, and the other columns open the same dialogs as the toolbar
        // buttons.
        operationRuleList.addHyperClickListener(new HyperLinkClickListener() {
            public void hyperLinkClick(HyperLinkClickEvent evt) {
                int rowIndex = evt.getRowIndex();
                String fieldName = evt.getFieldName();

                if (fieldName.equals("name")) { //名称
                    // Only the name branch guards a negative row here; the other branches rely on
                    // the -1 checks inside the show* methods.
                    if (rowIndex < 0) {
                        return;
                    }
                    String operationRuleId = (String) OperationRuleAssignPlugin.this.getModel().getValue("operationrule_id", rowIndex);
                    String operationRuleObjId = (String) OperationRuleAssignPlugin.this.getModel().getValue("operationruleobj_id", rowIndex);
                    Boolean isEnable = (Boolean) OperationRuleAssignPlugin.this.getModel().getValue("enable", rowIndex);
                    Boolean ispublic = (Boolean) OperationRuleAssignPlugin.this.getModel().getValue("ispublic", rowIndex);
                    Boolean ispreset = (Boolean) OperationRuleAssignPlugin.this.getModel().getValue("ispreset", rowIndex);
                    String focusNodeId = OperationRuleAssignPlugin.this.getPageCache().get("pageCache_FocusNodeId");
                    // The Boolean flags are passed as "true"/"false" text via toString.
                    // showOperationRuleEditPage compares isPreset with "true" to open a preset
                    // rule read-only.
                    OperationRuleAssignPlugin.this.showOperationRuleEditPage(operationRuleId, focusNodeId, ispublic.toString(), ispreset.toString(), operationRuleObjId, isEnable, false);
                } else if (fieldName.equals("director")) { //指定主管
                    OperationRuleAssignPlugin.this.showSpecifyDirector(rowIndex);
                } else if (fieldName.equals("exceptuser")) { //例外用户
                    OperationRuleAssignPlugin.this.showExceptUser(rowIndex);
                } else if (fieldName.equals("exceptrole")) { //例外角色
                    OperationRuleAssignPlugin.this.showExceptRole(rowIndex);
                }
            }
        });

        Search search = (Search) this.getControl("searchap");
        // Enter with empty text restores the full tree, and that rebuild also clicks the root and
        // reloads the grid. Any other text is handed to the tree helper to filter the tree.
        search.addEnterListener(new SearchEnterListener() {
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {
                    //恢复左侧树
                    OperationRuleAssignPlugin.this.refreshAllBillTree();
                    OperationRuleAssignPlugin.this.getView().updateView("operationrule_tree");
                    return;
                }
                allBillTreeUtil.searchBillTreeByText(searchText);
            }
        });

    }

    /**
     * Receives the answer to the box opened by delOperationRulevalidate under the callback id
     * "del". Only Yes deletes, and any other callback id or answer does nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();

        if (callBackId.equals("del")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                delOperationRule();
            }
        }

    }

    /*
     * 删除规则校验
     *
     * 1.禁用状态的数据支持删除；
     * 2.启用状态的数据不支持删除；
     */
    private void delOperationRulevalidate() {
        // With no row selected, nothing happens and no message is shown.
        EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");
        int[] selectRows = eg.getSelectRows();// 获取处于选中状态的行（复选、单选），返回选中行的下标，下标从0开始
        int count = selectRows.length;
        if (count > 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("del", this);//选中行有数据，弹出回调
            // The number of selected rows fills the %s in the confirmation text.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？", "OperationRuleAssignPlugin_16", SYSTEM_TYPE, new Object[]{count}), MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }

    /**
     * 数据删除，实际操作
     */
    private void delOperationRule() {
        // The selection is read again when the confirmation arrives; the row count in the
        // confirmation box was taken at the earlier call.
        EntryGrid eg = (EntryGrid) this.getView().getControl("operationruleobj_list");
        int[] selectRows = eg.getSelectRows();//表格有单选，返回索引数组

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("operationruleobj_list");

        //规则启用列表
        StringBuilder sql = new StringBuilder();
        // Builds "select foperationruleid , fentitytypeid from t_perm_operationruleobj where
        // fobjenabled = '1' " over every entity, so a public rule used by any entity counts as
        // referenced.
        sql.append("select ").append(PROP_OPERATIONRULEID).append(" , ").append(PROP_ENTITYTYPEID)
                .append(" from ").append("t_perm_operationruleobj")
                .append(" where ").append("fobjenabled").append(" = '1' ");

        // Groups the enabled rule objects by rule id. For example, rows (r1,e1), (r1,e2), (r2,e3)
        // give {r1:[e1,e2], r2:[e3]}. A rule with no enabled object has no key in the map.
        Map<String, List<String>> ids = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, List<String>>>() {
            @Override
            public Map<String, List<String>> handle(ResultSet rs) throws Exception {
                Map<String, List<String>> resultMap = new HashMap<>();
                while (rs.next()) {
                    String foperationruleid = rs.getString(PROP_OPERATIONRULEID);
                    String fentitytypeid = rs.getString(PROP_ENTITYTYPEID);
                    resultMap.computeIfAbsent(foperationruleid, k -> new ArrayList<>()).add(fentitytypeid);
                }
                return resultMap;
            }
        });

        List<Integer> delList = new ArrayList();
        List<String> delIds = new ArrayList();
        List<OperateErrorInfo> errorInfolist = new ArrayList();

        //校验
        for (int i = selectRows.length - 1; i >= 0; i--) {
            DynamicObject dynamicObject = entryEntity.get(selectRows[i]);

            String id = dynamicObject.getString("operationrule_id");//规则ID
            String isPreset = dynamicObject.getString("ispreset");
            String isPublic = dynamicObject.getString("ispublic");
            String name = dynamicObject.getString("name");
            String enable = dynamicObject.getString("enable");

            // The checks run in a fixed order: preset, then public and referenced, then enabled; a
            // row that passes all three is deletable. A preset rule is refused even when disabled.
            // The flags are accepted as either "true" or "1".
            if (!StringUtils.isEmpty(isPreset) && (isPreset.equals("true") || isPreset.equals("1"))) {
                //系统预置数据不充许删除
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，系统预置数据不允许删除。", "OperationRuleAssignPlugin_17", SYSTEM_TYPE, new Object[]{name}));
                errorInfolist.add(operateErrorInfo);

            } else if (!StringUtils.isEmpty(isPublic) && (isPublic.equals("true") || isPublic.equals("1")) && ids.containsKey(id)) {
                //公用参数数据，存在表单引用，不能删除
                List<String> entityTypeIds = ids.get(id);
                int count = entityTypeIds.size();
                if (CollectionUtils.isEmpty(entityTypeIds)) {
                    delList.add(selectRows[i]);
                    delIds.add(id);
                } else if (count > 3) {
                    List<String> idArray = entityTypeIds.subList(0, 3);
                    String entityTypeAndName = getEntityTypeAndName(idArray);
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                    operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，该数据被”%s“等%s个表单引用。", "OperationRuleAssignPlugin_18", SYSTEM_TYPE, new Object[]{name, entityTypeAndName, count}));
                    errorInfolist.add(operateErrorInfo);
                } else {
                    // With one to three references, every referencing form is named in the
                    // message.
                    String entityTypeAndName = getEntityTypeAndName(entityTypeIds);
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                    operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，该数据被表单“%s”引用。", "OperationRuleAssignPlugin_19", SYSTEM_TYPE, new Object[]{name, entityTypeAndName}));
                    errorInfolist.add(operateErrorInfo);
                }

            } else if (enable.equals("true")) {//启用数据不允许删除
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo("errorcode_001", ErrorLevel.Error, selectRows[i]);
                operateErrorInfo.setMessage(ResManager.loadKDString("%s：删除失败，“启用”状态的数据不允许删除。", "OperationRuleAssignPlugin_20", SYSTEM_TYPE, new Object[]{name}));
                errorInfolist.add(operateErrorInfo);
            } else {//禁用状态允许删除
                delList.add(selectRows[i]);
                delIds.add(id);
            }
        }

        // Allowed rows are deleted before the result dialog is built, so the rows that passed are
        // removed even when others in the same selection failed.
        delete(delList, delIds);

        // The result dialog appears only when at least one row was refused. A fully successful
        // delete shows nothing beyond the updated grid.
        if (!CollectionUtils.isEmpty(errorInfolist)) {
            OperationResult operationResult = new OperationResult();
            ValidateResultCollection validateResultCollection = new ValidateResultCollection();
            ValidateResult validateResult = new ValidateResult();
            validateResult.setShowMessage(true);
            validateResult.setSuccessPkIds(delIds);
            validateResult.setAllErrorInfo(errorInfolist);

            String delete = ResManager.loadKDString("删除", "OperationRuleAssignPlugin_15", SYSTEM_TYPE, new Object[0]);
            validateResultCollection.addValidateError(delete, validateResult);

            operationResult.setValidateResult(validateResultCollection);
            operationResult.setShowMessage(true);

            operationResult.setBillCount(delIds.size());
            operationResult.setBillCount(selectRows.length);
            operationResult.setSuccessPkIds(delIds);

            this.getView().showOperationResult(operationResult, delete);
        }


    }

    /**
     * 根据实体获取实体名称，例如：会计凭证（ac_vouchcard）
     *
     * @param entityTypeIds 实体ID列表
     * @return 结果
     */
    private String getEntityTypeAndName(List<String> entityTypeIds) {
        // A null or empty list gives an empty string.
        if (CollectionUtils.isEmpty(entityTypeIds)) {
            return "";
        }

        StringBuilder entityInfo = new StringBuilder();
        int size = entityTypeIds.size();
        boolean isFirstTime = true;

        for (int j = 0; j < size; j++) {
            String entityTypeId = entityTypeIds.get(j);
            String localEntityName = "";
            // If the metadata lookup fails, the error is logged and that entity is left out, so
            // the text can name fewer entities than given. For example, if the middle one of three
            // ids fails, the result is "A（id1），C（id3）".
            try {
                localEntityName = EntityMetadataCache.getDataEntityType(entityTypeId).getDisplayName().getLocaleValue();
            } catch (Exception e) {
                logger.error(e.getLocalizedMessage(), e);
                continue;
            }

            //逗号隔开
            if (!isFirstTime) {
                // isFirstTime puts the full-width comma only between entries that resolved, so a
                // failed first lookup does not leave a leading comma.
                entityInfo.append('，');
            } else {
                isFirstTime = false;
            }

            entityInfo.append(localEntityName).append('（').append(entityTypeId)
                    .append('）');
        }

        return entityInfo.toString();
    }

    /**
     * 删除指定的规则及其规则对象，并移除表格中对应的行
     * @param delArray 待删除的行号集合
     * @param opRuleIds 待删除的规则ID集合
     */
    private void delete(List<Integer> delArray, List<String> opRuleIds) {
        // Nothing is deleted or removed from the grid unless both lists have entries.
        if (CollectionUtils.isEmpty(delArray) || CollectionUtils.isEmpty(opRuleIds)) {
            return;
        }

        int count = delArray.size();
        // deleteEntryRows takes an int array, so the collected row numbers are copied into one.
        int[] delRows = new int[count];
        for (int i = 0; i < count; i++) {
            delRows[i] = delArray.get(i);
        }

        // Rule objects are deleted before their rules, in one transaction. On failure the
        // transaction is rolled back, the error is logged and shown, and the grid is left as is.
        try (TXHandle txHandle = TX.required()) {
            try {
                // The filter is on the rule id alone, so this removes the rule objects of these
                // rules for every entity, not only for the focused one.
                DeleteServiceHelper.delete("perm_operationruleobj",
                        new QFilter[]{new QFilter("operationrule", "in", opRuleIds)});

                DeleteServiceHelper.delete("perm_operationrule",
                        new QFilter[]{new QFilter("id", "in", opRuleIds)});

                // 删除成功，清理缓存里的数据
                CacheMrg.clearCache(CacheMrg.getType4OperationRule());
                CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
            } catch (Exception ex) {
                // Marking the rollback undoes the rule-object delete if the rule delete fails. The
                // early return keeps the rows in the grid and the status cache unchanged.
                txHandle.markRollback();
                logger.error(ex);
                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "OperationRuleAssignPlugin_21", SYSTEM_TYPE, new Object[0]));
                return;
            }
        }

        // Grid rows are removed only after the transaction succeeded.
        this.getModel().deleteEntryRows("operationruleobj_list", delRows);
        // The rows left keep their enable states under their new row numbers.
        for (int i = 0; i < this.getModel().getEntryRowCount("operationruleobj_list"); i++) {
            // String.valueOf turns a null enable value into "null", which hasEnableChanged later
            // parses as false.
            this.getPageCache().put(DATA_STATUS_PRE + i, String.valueOf(this.getModel().getValue("enable", i)));
        }
        this.getView().updateView("operationruleobj_list");
    }


    /**
     * 显示例外角色
     *
     * @param pRowIndex - 焦点行号
     */
    private void showExceptRole(int pRowIndex) {

        // Unlike showExceptUser and showApplyOrg, a missing row here exits without a tip.
        if (pRowIndex == -1) {
            return; //未选中，直接退出
        }

        Boolean isEnable = (Boolean) this.getModel().getValue("enable", pRowIndex);

        // Exception roles belong to a rule object, so the row must be enabled, which means it has
        // been saved for this entity, before they can be edited.
        if (!isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleAssignPlugin_2", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return;
        }

        // The dialog receives the rule-object id of the row, not the rule id, despite the local
        // variable's name.
        String operationRuleId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("perm_exceptrole_edit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // closedCallBack matches this action id and reloads the grid, so the exception-role count
        // shown afterwards is fresh.
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_exceptrole_edit"));
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleId);
        this.getView().showForm(fsp);
    }


    private void refreshList(String focusNodeId) {
        // The grid is cleared before the node check, so a blank node with no cached focus leaves
        // an empty grid.
        this.getModel().deleteEntryData("operationruleobj_list");//清除原有的数据行

        if (StringUtils.isBlank(focusNodeId)) {
            focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");
            if (StringUtils.isBlank(focusNodeId)) {
                return;
            }
        }

        List<Map<String, Object>> opRuleObjList = null;
        // An entity node loads that entity's rules in its app plus every public rule, each joined
        // with its rule object for the entity. Any other node loads the public rules alone, with
        // no rule object and no enable value.
        if (focusNodeId.endsWith("#entity")) {
            String entityNum = getEntityNumFromNodeId(focusNodeId);
            String appId = getAppIdFromNodeId(focusNodeId);
            opRuleObjList = queryOpRuleObjInfo(entityNum, appId, false);
        } else {
            opRuleObjList = queryOpRuleObjInfo(null, null, true); //这样会把所有公共参数全部查询出来
        }

        int opRuleObjSize = opRuleObjList.size();
        //用于判断是否启用被修改
        Map<String, String> dataStatus = new HashMap<>(16);


        // The rows are filled between beginInit and endInit, and the whole view is refreshed once
        // afterwards.
        this.getModel().beginInit();
        if (opRuleObjSize > 0) {
            // All rows are created in one call, so row i of the grid matches element i of the
            // query result throughout the loop.
            this.getModel().batchCreateNewEntryRow("operationruleobj_list", opRuleObjSize);

            for (int i = 0; i < opRuleObjSize; i++) {
                Map<String, Object> rowMap = opRuleObjList.get(i);
                this.getModel().setValue("operationruleobj_id", rowMap.get("operationruleobj_id"), i);
                this.getModel().setValue("operationrule_id", rowMap.get("id"), i);
                this.getModel().setValue("operation", rowMap.get("operation"), i);

                this.getModel().setValue("name", rowMap.get("name"), i);
                this.getModel().setValue("operation_type", rowMap.get("operation_type"), i);
                this.getModel().setValue("operation_key", rowMap.get("operation_key"), i);


                if (focusNodeId.endsWith("#entity")) {
                    // On an entity node objenabled is never null, because queryOpRuleObjInfo
                    // replaces null with FALSE. toString therefore yields "true" or "false", which
                    // is the text hasEnableChanged parses.
                    dataStatus.put(DATA_STATUS_PRE + i, rowMap.get("objenabled").toString());

                    this.getModel().setValue("enable", rowMap.get("objenabled"), i);
                }

                this.getModel().setValue("ispublic", rowMap.get(PROP_ISPUBLIC), i);
                this.getModel().setValue("ispreset", rowMap.get(PROP_ISPRESET), i);
            }
        }

        int listRowCount = this.getModel().getEntryRowCount("operationruleobj_list");
        // The director and exception buttons make sense only when a row exists, so they follow the
        // row count just loaded.
        if (listRowCount == 0) {
            this.getView().setEnable(Boolean.FALSE, "baritem_specifydirector");
            this.getView().setEnable(Boolean.FALSE, "baritem_exceptuser");
        } else {
            this.getView().setEnable(Boolean.TRUE, "baritem_specifydirector");
            this.getView().setEnable(Boolean.TRUE, "baritem_exceptuser");
        }

        // The counts are filled before endInit, so they are part of the single view update below.
        updateOtherInfo();

        this.getModel().endInit();
        this.getView().updateView();

        // 更新缓存
        if (!CollectionUtils.isEmpty(dataStatus)) {
            // putting the map adds or overwrites the keys "data_status_0" to "data_status_<n-1>"
            // for the rows just loaded.
            getPageCache().put(dataStatus);
        }

    }

    /**
     * The form number is taken from the node id and then mapped through the form configuration to
     * its entity type id, which is the value that rule objects store as entitytype.
     */
    private String getEntityNumFromNodeId(String pNodeId) {
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(pNodeId);
        entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
        return entityNum;
    }

    /**
     * The app id is the text between the first '@' and the first '#'. For example, "a|b@c#entity"
     * gives "c".
     */
    private String getAppIdFromNodeId(String pNodeId) {
        return pNodeId.substring(pNodeId.indexOf('@') + 1, pNodeId.indexOf('#'));
    }

    public void entryRowClick(RowClickEvent rce) {
    }

    /**
     * 打开数据规则新增页面
     *
     * @param operationRuleId 规则ID
     * @param focusNodeId
     * @param isPublic        是公共参数不？
     * @param isPreset        是预制数据不？
     * @param isAdd 是否新增 true-新增，false-编辑
     */
    private void showOperationRuleEditPage(String operationRuleId, String focusNodeId, String isPublic, String isPreset, String operationRuleObjId, Boolean isEnable, boolean isAdd) {

        // A null or blank node id means there is no context for the editor, so nothing opens.
        if (focusNodeId == null || focusNodeId.trim().length() == 0) {
            return;
        }

        Map<String, Object> param = new HashMap();
        param.put("formId", "perm_operationrule_edit");
        FormShowParameter fsp = FormShowParameter.createFormShowParameter(param);

        // The page id joins the rule id and this page's id, for example "r1-op-P1". Opening the
        // same rule again from this page therefore finds the tab that is already open.
        String newPageId = operationRuleId + "-op-" + this.getView().getPageId();
        fsp.setPageId(newPageId);

        // If that page is already open, its tab is activated in the parent view's "_submaintab_"
        // or, failing that, in the grandparent's. sendFormAction pushes the switch to the view
        // that owns the tab, and no second editor is created.
        IFormView fv = this.getView().getView(newPageId);
        if (fv != null) {
            Tab tab = (Tab) this.getView().getParentView().getControl("_submaintab_"); //页面已打开时，切换到对应的动态标签
            if (tab != null) {
                tab.activeTab(newPageId);
                this.getView().sendFormAction(this.getView().getParentView());
            } else {
                IFormView parentView = this.getView().getParentView().getParentView();
                if (parentView != null && (tab = (Tab) parentView.getControl("_submaintab_")) != null) {
                    tab.activeTab(newPageId);
                    this.getView().sendFormAction(this.getView().getParentView().getParentView());
                }
            }
            return;
        }

        //以新主界面Tab页的方式打开
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_operationrule_edit" + '|' + focusNodeId));
        OpenStyle openStyle = fsp.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        openStyle.setTargetKey("tabap");


        fsp.setCustomParam("paramOperationRuleId", operationRuleId);

        if (isAdd) { //新增
            fsp.setStatus(OperationStatus.ADDNEW);
        } else { //编辑态弹出规则编辑页面
            fsp.setStatus(OperationStatus.EDIT);
        }


        // The node type is the suffix from the last '#', for example "#entity" or "#FIRST"; the
        // edit page receives it as nodeType.
        String nodeType = focusNodeId.substring(focusNodeId.lastIndexOf('#'));
        fsp.setCustomParam("nodeType", nodeType);
        if (focusNodeId.endsWith("#entity")) {
            fsp.setCustomParam("paramBizObjectId", focusNodeId);
        }

        // Only the value "1" clears the entity binding. The new-rule path passes "0" or "1", while
        // the hyperlink path passes "true" or "false", so an edit opened from the grid keeps
        // paramBizObjectId.
        if (StringUtils.isNotEmpty(isPublic)) {
            fsp.setCustomParam("paramIspulic", isPublic);
            if ("1".equals(isPublic)) {
                fsp.setCustomParam("paramBizObjectId", null);
            }
        }

        // A preset rule opens in VIEW status, which overrides the ADDNEW or EDIT status set
        // earlier, so this step must stay after that one.
        if (StringUtils.isNotEmpty(isPreset)) {
            fsp.setCustomParam("paramIspreset", isPreset);
            if ("true".equals(isPreset)) {
                fsp.setStatus(OperationStatus.VIEW);
            }
        }

        // The new-rule path passes null, so the enable flag is sent only when editing an existing
        // row.
        if (isEnable != null) {
            fsp.setCustomParam("paramIsEnable", isEnable);
        }

        if (StringUtils.isNotEmpty(operationRuleObjId)) {
            fsp.setCustomParam("paramOpRuleObjId", operationRuleObjId);
        }

        this.getView().showForm(fsp);

    }

    /**
     * 显示指定主管
     *
     * @param pRowIndex - 焦点行号
     */
    private void showSpecifyDirector(int pRowIndex) {

        // A missing row returns without a message.
        if (pRowIndex == -1) {
            return; //未选中，直接退出
        }

        //判断可添加吧
        boolean isShowable = checkDirectorShowable(pRowIndex);
        if (!isShowable) {
            return;
        }

        // As with exception roles, the director dialog is keyed by the row's rule-object id.
        String operationRuleId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);
        FormShowParameter fsp = new FormShowParameter();

        fsp.setFormId("perm_director_edit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_director_edit"));
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleId);
        this.getView().showForm(fsp);
    }

    /**
     * 显示例外用户
     *
     * @param pRowIndex - 焦点行号
     */
    private void showExceptUser(int pRowIndex) {

        // A row must be focused, because exception users are stored per rule object.
        if (pRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条规则。", "OperationRuleAssignPlugin_6", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return; //未选中，直接退出
        }

        Boolean isEnable = (Boolean) this.getModel().getValue("enable", pRowIndex);

        if (!isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleAssignPlugin_2", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return;
        }

        String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("perm_exceptuser_edit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_exceptuser_edit"));
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
        this.getView().showForm(fsp);

    }

    /**
     * 显示适用组织
     * 
     * @param pRowIndex - 焦点行号
     */
    private void showApplyOrg(int pRowIndex) {
    	// A row must be focused, because the organisations are stored per rule object.
    	if (pRowIndex == -1) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条规则。", "OperationRuleAssignPlugin_6", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return; //未选中，直接退出
        }

        Boolean isEnable = (Boolean) this.getModel().getValue("enable", pRowIndex);

        if (!isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleAssignPlugin_2", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return;
        }

        String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", pRowIndex);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("perm_opruleobjorg_edit");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_opruleobjorg_edit"));

        // Besides the rule-object id, the dialog gets the row's operation type and the entity and
        // app from the selected tree node, falling back to the cached focus node.
        String opType = (String) this.getModel().getValue("operation_type", pRowIndex);
        String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(this.getView(), "operationrule_tree");
        if (StringUtils.isEmpty(treeNodeId)) {
            treeNodeId = this.getPageCache().get("pageCache_FocusNodeId");
        }
        // The entity value sent is the entity type id resolved from the form configuration, not
        // the raw form number in the node id.
        String entityNum = getEntityNumFromNodeId(treeNodeId);
        String appId = getAppIdFromNodeId(treeNodeId);

        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
        fsp.setCustomParam("CustParam_OperationType", opType);
        fsp.setCustomParam("CustParam_EntityNum", entityNum);
        fsp.setCustomParam("CustParam_APPID", appId);

        this.getView().showForm(fsp);
    }

    /**
     * 判断是否可以添加主管
     *
     * @param pFocusRow - 焦点行
     * @return true - 可添加；false - 不可添加
     */
    private boolean checkDirectorShowable(int pFocusRow) {
        //判断是否启用了，启用了才能配置
        Boolean isEnable = (Boolean) this.getModel().getValue("enable", pFocusRow);
        // The enable check comes first, so a disabled row never triggers the rule query.
        if (!isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "OperationRuleAssignPlugin_2", SYSTEM_TYPE, new Object[0]), Integer.valueOf(2000));
            return false;
        }

        // The rule JSON is read by rule id. If no rule row is found, the method falls through and
        // returns true.
        String operationRuleId = (String) this.getModel().getValue("operationrule_id", pFocusRow);
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule"
                , "id, rule", new QFilter[]{new QFilter("id", "=", operationRuleId)}, null);
        if ((doc != null) && (doc.size() >= 1)) {
            DynamicObject dObj = doc.get(0);
            String rule = dObj.getString("rule");

            // PermCommonUtil normalizes the stored rule text before the substring test in
            // ifMyDept.
            rule = PermCommonUtil.replaceBackSlach(rule);

            //判断规则（rule）中是否包含了，我的部门【106】和（或）分管部门【109】
            if (!ifMyDept(rule)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前参数未配置“我的部门”等相关条件，不能配置指定主管", "OperationRuleAssignPlugin_3", SYSTEM_TYPE, new Object[0]));
                return false;
            }
        }

        return true;
    }

    /**
     * 返回全体主管配置情况
     *
     * @return
     */
    private Map<Integer, Boolean> getAllDirectorSpecifiable() {
        // Checks the department condition for all grid rows with a single query. The result maps
        // row index to true or false, and an empty grid gives an empty map.
        Map<Integer, Boolean> result = new HashMap<>();
        List<String> allOpRuleId = null;

        //按行号取出所有rule的id
        int entryRowCount = this.getModel().getEntryRowCount("operationruleobj_list");
        if (entryRowCount > 0) {
            allOpRuleId = new ArrayList<>(entryRowCount);
            // Maps each rule id back to its grid row so the rows of the single query can be put in
            // place.
            Map<String, Integer> opRuleIdIndexMap = new HashMap(entryRowCount);

            for (int i = 0; i < entryRowCount; i++) {
                String opRuleId = (String) this.getModel().getValue("operationrule_id", i);
                allOpRuleId.add(opRuleId);
                opRuleIdIndexMap.put(opRuleId, i);
            }

            //一次性取出，然后按id进行匹配
            DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule"
                    , "id, rule", new QFilter[]{new QFilter("id", "in", allOpRuleId)}, null);
            if ((doc != null) && (doc.size() > 0)) {
                for (int i = 0; i < doc.size(); i++) {
                    DynamicObject dObj = doc.get(i);
                    String opRuleId = dObj.getString("id");
                    String rule = dObj.getString("rule");

                    rule = PermCommonUtil.replaceBackSlach(rule);
                    int index = opRuleIdIndexMap.get(opRuleId);

                    if (ifMyDept(rule)) {
                        result.put(index, true);
                    } else {
                        result.put(index, false);
                    }
                }
            }

            return result;
        }

        return result;
    }

    /**
     * 判断是否包括我的部门
     *
     * @param rule - 要判断的场景
     * @return true - 包括；false - 不包括
     */
    private boolean ifMyDept(String rule) {
        // A plain substring test on the rule JSON in four spellings: the value quoted or bare,
        // with no space after the colon. For example, {"compareType":"106"} and
        // {"compareType":109} both match, while "compareType": 106 with a space does not.
        if (rule.contains("\"compareType\":\"106\"")
                || rule.contains("\"compareType\":\"109\"")
                || rule.contains("\"compareType\":106")
                || rule.contains("\"compareType\":109")
        ) {
            return true;
        }

        return false;
    }

    /**
     * 窗口关闭回调钩子
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The base handling runs first, then the grid is reloaded for the editors whose results
        // change its columns.
        super.closedCallBack(closedCallBackEvent);

        String actionId = closedCallBackEvent.getActionId();

        // The rule editor is matched by prefix because its action id carries "|"+nodeId. The
        // director, exception-user and exception-role dialogs are matched exactly, and any other
        // close, such as the organisation dialog, changes nothing here.
        if (actionId.startsWith("perm_operationrule_edit") || "perm_director_edit".equals(actionId) || "perm_exceptuser_edit".equals(actionId) || "perm_exceptrole_edit".equals(actionId)) {
            // The reload uses the cached focus node, so the grid returns to the node the user last
            // clicked.
            String focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");
            refreshList(focusNodeId);
        }
    }

    /**
     * 更新右边的相关信息
     */
    private void updateOtherInfo() {
        // 先查询各条记录是否可以配置指定主管
        Map<Integer, Boolean> directorSpecifiable = getAllDirectorSpecifiable();

        // For each row this runs up to four count queries: directors, exception users, exception
        // user groups and exception roles.
        DynamicObjectCollection doc = this.getModel().getEntryEntity("operationruleobj_list");
        int listSize = doc.size();
        for (int i = 0; i < listSize; i++) {
            DynamicObject dObj = doc.get(i);
            String operationRuleObjId = dObj.getString("operationruleobj_id");

            // The director cell is set only for rows whose rule has the department condition; for
            // other rows the cell is left as it is.
            if (directorSpecifiable.get(i)) {
                // Directors are counted as distinct values, so a director linked twice to the same
                // rule object is shown once.
                DynamicObjectCollection queryDirectorResult = QueryServiceHelper.query(this.getClass().getName(), "perm_director", "count(distinct director) count",
                        new QFilter[]{new QFilter("operationruleobj", "=", operationRuleObjId)}, "");
                if ((queryDirectorResult != null) && (queryDirectorResult.size() > 0)) {
                    DynamicObject result = queryDirectorResult.get(0);
                    int directorCount = result.getInt(0);
                    if (directorCount != 0) {
                        this.getModel().setValue("director", getDIRECTOR_ENABLE() + "（" + directorCount + "）", i);
                    } else {
                        this.getModel().setValue("director", getDIRECTOR_UNABLE(), i);
                    }
                } else {
                    this.getModel().setValue("director", getDIRECTOR_UNABLE(), i);
                }
            }

            // A row without a rule-object id has never been saved for this entity, and public-only
            // lists have none, so it shows "not added" without any query.
            if (StringUtils.isEmpty(operationRuleObjId)) {
                this.getModel().setValue("exceptuser", getEXCUSER_UNABLE(), i);
                this.getModel().setValue("exceptrole", getEXCROLE_UNABLE(), i);
            } else {
                // Exception users and exception user groups are counted separately because they
                // are stored in two tables.
                DynamicObjectCollection queryExcUserResult = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptuser", SQL_COUNT,
                        new QFilter[]{new QFilter("operationruleobj", "=", operationRuleObjId)}, "");
                DynamicObjectCollection queryExcUserGroupResult = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptusrgrp", SQL_COUNT,
                        new QFilter[]{new QFilter("operationruleobj", "=", operationRuleObjId)}, "");

                if (CollectionUtils.isEmpty(queryExcUserResult) && CollectionUtils.isEmpty(queryExcUserGroupResult)) {
                    this.getModel().setValue("exceptuser", getEXCUSER_UNABLE(), i);
                } else {
                    DynamicObject result = queryExcUserResult.get(0);
                    int excUserCount = result.getInt(0);

                    DynamicObject result2 = queryExcUserGroupResult.get(0);
                    int excUserGroupCount = result2.getInt(0);
                    // The label switches to "added" when either count is non-zero, but only the
                    // user count is printed. For example, 0 users and 2 groups display "added（0）".
                    if ((excUserCount != 0) || (excUserGroupCount != 0)) {
                        this.getModel().setValue("exceptuser", getEXCUSER_ENABLE() + "（" + excUserCount + "）", i);
                    } else {
                        this.getModel().setValue("exceptuser", getEXCUSER_UNABLE(), i);
                    }
                }

                DynamicObjectCollection queryExcRoleResult = QueryServiceHelper.query(this.getClass().getName(), "perm_exceptrole", SQL_COUNT,
                        new QFilter[]{new QFilter("operationruleobj", "=", operationRuleObjId)}, "");
                if ((queryExcRoleResult != null) && (queryExcRoleResult.size() > 0)) {
                    DynamicObject result = queryExcRoleResult.get(0);
                    int excRoleCount = result.getInt(0);
                    if (excRoleCount != 0) {
                        this.getModel().setValue("exceptrole", getEXCROLE_ENABLE() + "（" + excRoleCount + "）", i);
                    } else {
                        this.getModel().setValue("exceptrole", getEXCROLE_UNABLE(), i);
                    }
                } else {
                    this.getModel().setValue("exceptrole", getEXCROLE_UNABLE(), i);
                }

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {//绑定完成后续会显示页面了
        // Asks whether the current user holds a specific permission item on
        // "perm_operationruleassign" in this form's app; without it, the new-rule button is
        // hidden.
        boolean hasPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
                this.getView().getFormShowParameter().getAppId(), "perm_operationruleassign",
                "47156aff000000ac");
        if (!hasPerm) {
            this.getView().setVisible(false, "baritem_new_operationrule");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {//新增数据包创建完成
        // The admin apps are cached first, then the buttons that need a selected row are disabled,
        // and finally the tree is built; building it clicks the root and fills the grid.
        loadSomeInfoToPageCache();

        this.getView().setEnable(Boolean.FALSE, "baritem_specifydirector");
        this.getView().setEnable(Boolean.FALSE, "baritem_exceptuser");

        refreshAllBillTree();
    }

    /**
     * 加载一些信息到页面缓存
     */
    private void loadSomeInfoToPageCache() {
        //加载一下此用户能够授权的应用
        Long adminUserId = Long.valueOf(RequestContext.get().getUserId()); // 获取当前用户的ID
        // The apps the current user can administer are extended by PermCommonUtil.getExtAppByAppId
        // and stored as JSON under "pageCache_adminChargeApp". If the list is empty, nothing is
        // stored.
        List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId); // 获取此用户能够授权的应用
        if (!CollectionUtils.isEmpty(adminChargeApps)) {
            adminChargeApps = PermCommonUtil.getExtAppByAppId(adminChargeApps);
            this.getPageCache().put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    /*
     * 查询规则及其能够配置的对象
     * 返回的集合中一个k-v组合：
     *  operationruleobj_id -> 前界面一行的ID
     *  id -> 前界面一行的rule_id
     *  operation -> 前界面一行的operation字段
     *  name -> 前界面一行的name字段
     *  operation_type
     *  objenabled
     *  ispublic
     *  operation_key
     *  ispreset
     *
     */
    private List<Map<String, Object>> queryOpRuleObjInfo(String entityNum, String appId, boolean isPublic) {
        // Both tables have an id column, so each gets its own alias, and the joined result can
        // hold the rule id and the rule-object id side by side.
        String ruleId = "ruleId";//操作规则ID
        String ruleObjId = "ruleObjId";//操作规则对象ID（表perm_operationruleobj）

        // Builds "id ruleId, name, operation_key, operation_type, ispublic, ispreset, rule" as the
        // select list for the rule query.
        StringBuilder sbOpRuleSelField = new StringBuilder().append("id").append(' ').append(ruleId)
                .append(", ").append(PROP_NAMNE).append(", ").append("operation_key").append(", ").append("operation_type")
                .append(", ").append(PROP_ISPUBLIC).append(", ").append(PROP_ISPRESET).append(", ").append("rule");
        String opRuleSelField = sbOpRuleSelField.toString();
        // Splitting on commas and the spaces around them gives ["id ruleId", "name", ...]. The
        // first entry is then replaced by the bare alias "ruleId", because the join's select list
        // must name the output column.
        String[] operationRuleSelArray = opRuleSelField.split("\\s*[,]\\s*");
        operationRuleSelArray[0] = ruleId;

        //t_perm_operationruleobj集合
        StringBuilder sbOpRuleObjSelField = new StringBuilder().append("id").append(' ').append(ruleObjId).append(", ")
                .append("operationrule").append(".id").append(", ").append("entitytype")
                .append(".id").append(", ").append("objenabled");

        String opRuleObjSelField = sbOpRuleObjSelField.toString();
        String[] opRuleObjSelArray = opRuleObjSelField.split("\\s*[,]\\s*");
        opRuleObjSelArray[0] = ruleObjId;

        // 根据当前的单据类型，查出单据的常用操作
        Map<String, String> templateOpInfoMap = PermFormCommonUtil.getOperationInfoMap("bos_billtpl");
        Map<String, String> curEntityOpInfoMap = PermFormCommonUtil.getOperationTypeInfoMap(entityNum);
        Map<String, String> operationKeyMap = PermFormCommonUtil.getOperationInfoMap(entityNum);
        // Set when an entity row's operation type is not one of the entity's operations; it
        // triggers one tip after the loop instead of one per row.
        boolean existNoOperationRule = false; //用于判断是否存在历史库数据，其操作不是实体操作

        ORM orm = ORM.create();
        DataSet opRuleDataSet = null;
        DataSet opRuleObjDataSet = null;
        DataSet resultDataSet = null;

        try {
            QFilter[] filterArr = null;

            // The public-only call filters ispublic = "1". The entity call takes that entity's
            // rules in the given app OR any public rule, so public rules appear under every
            // entity.
            if (isPublic) {
                filterArr = new QFilter[]{new QFilter(PROP_ISPUBLIC, "=", "1")};
            } else {
                //当前应用下、当前实体的特殊数据权限规则 + “公共参数”
                filterArr = new QFilter[]{
                        (new QFilter("entitytype", "=", entityNum)
                                .and(new QFilter("bizapp", "=", appId))
                        ).or(new QFilter(PROP_ISPUBLIC, "=", "1"))
                };
            }

            //查出所有特殊数据权限方案 = 公共参数+“当前应用下、当前实体的特殊数据权限规则”
            opRuleDataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationrule"
                    , opRuleSelField, filterArr);

            // Entity calls always take the join. The public-only call passes (null, null, true),
            // so it skips the rule-object query and uses the rule rows directly.
            if (entityNum != null || appId != null || !isPublic) {
                //查出当前实体配置了哪些规则
                opRuleObjDataSet = orm.queryDataSet(this.getClass().getName(), "perm_operationruleobj"
                        , opRuleObjSelField, new QFilter[]{
                                new QFilter("entitytype.id", "=", entityNum),
                                new QFilter("bizapp", "=", appId)
                        });

                // left join下组合
                resultDataSet = opRuleDataSet.join(opRuleObjDataSet, JoinType.LEFT)
                        .on(ruleId, "operationrule.id")
                        //出错时可检查左右两部分的别名要保持一致
                        .select(operationRuleSelArray, opRuleObjSelArray)
                        .finish();
            } else {
                resultDataSet = opRuleDataSet;
            }

            List<Map<String, Object>> result = new ArrayList<>();
            Iterator<Row> resultIter = resultDataSet.iterator();

            String ispreset = null;
            String ispublic = null;
            Set<String> fieldKeys = null;

            // The public-only path builds rows without a rule-object id or an enable value. The
            // operation name comes from the template by type and is replaced by the key lookup
            // whenever the rule has an operation key.
            if (entityNum == null) {
                //结果集构造
                while (resultIter.hasNext()) {
                    Row row = resultIter.next();
                    String opRuleId = row.getString(ruleId);
                    String opRuleName = row.getString(PROP_NAMNE);
                    String opType = row.getString("operation_type");
                    String opKey = row.getString("operation_key");
                    ispublic = row.getString("ispublic");
                    ispreset = row.getString("ispreset");

                    String opName = templateOpInfoMap.get(opType);

                    //优先使用操作规则中的操作字段，其次使用操作类型
                    if (StringUtils.isNotEmpty(opKey) && (operationKeyMap != null)) {
                        opName = operationKeyMap.get(opKey);
                    }

                    Map<String, Object> oneOfResult = new HashMap<>();
                    oneOfResult.put("id", opRuleId);
                    oneOfResult.put("operation", opName);
                    oneOfResult.put("name", opRuleName);
                    oneOfResult.put("operation_type", opType);
                    oneOfResult.put("ispublic", ispublic);
                    oneOfResult.put("operation_key", opKey);
                    oneOfResult.put("ispreset", ispreset);

                    result.add(oneOfResult);
                }

                return result;
            }

            //获取实体下所有属性key值
            MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
            fieldKeys = entityTypeInfo.getAllFields().keySet();

            // The label lets the inner loop over a rule's filter rows skip the whole result row.
            nextRow:
            while (resultIter.hasNext()) {
                Row row = resultIter.next();

                String opRuleId = row.getString(ruleId);
                // null means the left join found no rule object, which is treated the same as a
                // disabled one.
                Boolean opObjEnable = (Boolean) row.get("objenabled"); //t_perm_operationruleobj对象中的数据是否启用.
                if (opObjEnable == null) {
                    opObjEnable = Boolean.FALSE;//描述默认false
                }

                //判断规则中的字段值是否在bizobject的相应元数据object中
                if (entityNum != null) {
                    String rule = row.getString("rule");
                    rule = PermCommonUtil.replaceBackSlach(rule);
                    // Each filterRow's fieldName is cut at its first '.', so "entry.qty" is
                    // checked as "entry", the top-level property of the entity.
                    JSONObject jsonObj = JSONObject.parseObject(rule); //df_sd_order, {    "filterRow": [...]}
                    JSONArray jsonArray = jsonObj.getJSONArray("filterRow"); //返回值："filterRow"下值的数组  JSONArray object
                    for (int i = 0; i < jsonArray.size(); i++) {
                        JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
                        String fieldName = filterRow.getString("fieldName");
                        if (fieldName.contains(".")) {
                            //定位当前字段是否父属性分录字段或者其他
                            //原始未处理会存在fa_card,的情况
                            fieldName = fieldName.substring(0, fieldName.indexOf('.'));
                        }

                        // Only disabled rows are hidden when a field is missing from the entity;
                        // an enabled row is listed even then. For example, a rule filtering on a
                        // field the entity lacks is hidden while disabled and shown while enabled.
                        if (!opObjEnable) {
                            //存在历史数据，不满足当前实体bizobject
                            //判断当前字段是bizobject中的key
                            if (!fieldKeys.contains(fieldName)) {
                                continue nextRow;
                            }
                        }

                    }
                }

                String opRuleObjId = row.getString(ruleObjId);
                String opRuleName = row.getString(PROP_NAMNE);
                String opType = row.getString("operation_type");
                String opKey = row.getString("operation_key");
                ispublic = row.getString("ispublic");
                ispreset = row.getString("ispreset");

                //未启用的公共参数，且当前操作不在此实体对应的操作中时，不显示。有可能操作已被删除
                if ((curEntityOpInfoMap.get(opType) == null) && ("1".equals(ispublic) && !opObjEnable)) {
                    continue;
                }
                // Rows whose operation type the entity lacks are still listed in the other cases,
                // but they raise the single tip shown after the loop.
                if (curEntityOpInfoMap.get(opType) == null) {
                    existNoOperationRule = true;
                }

                String opName;
                //仅限公共参数才需要此步骤
                if ("1".equals(ispublic)) {
                    opName = templateOpInfoMap.get(opType);
                } else {
                    opName = getOperationName(entityNum, opType);
                }

                //优先使用操作规则中的操作字段，其次使用操作类型把
                if (StringUtils.isNotEmpty(opKey) && operationKeyMap != null) {
                    opName = operationKeyMap.get(opKey);
                }

                Map<String, Object> oneOfResult = new HashMap<>();
                oneOfResult.put("operationruleobj_id", opRuleObjId);
                oneOfResult.put("id", opRuleId);
                oneOfResult.put("operation", opName);
                oneOfResult.put("name", opRuleName);
                oneOfResult.put("operation_type", opType);
                oneOfResult.put("objenabled", opObjEnable);
                oneOfResult.put("ispublic", ispublic);
                oneOfResult.put("operation_key", opKey);
                oneOfResult.put("ispreset", ispreset);
                // 为防止有些地方查错字段，都初始化

                opObjEnable = (Boolean) oneOfResult.get("objenabled");
                if (opObjEnable == null) {
                    oneOfResult.put("objenabled", opObjEnable = Boolean.FALSE);
                }


                result.add(oneOfResult);
            }

            // The tip appears at most once per query, however many rows have unknown operations.
            if (existNoOperationRule) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("已被删除的操作或非实体操作存在历史规则，注意操作字段为空的数据，请及时删除或禁用。", "OperationRuleAssignPlugin_12", SYSTEM_TYPE, new Object[0]));
            }

            return result;

        } finally {
            // Runs on every exit: the early public-only return, the normal return, and any
            // exception from parsing or querying. In the public-only path the result set is the
            // rule set itself and the rule-object set is null.
            PermCommonUtil.closeDataSet(new DataSet[]{opRuleDataSet, opRuleObjDataSet, resultDataSet});
        }


    }

    /**
     * 获取操作名称
     *
     * @param entityNumber
     * @param opType
     * @return
     */
    private String getOperationName(String entityNumber, String opType) {
        // Names are cached per entity as JSON under "cacheOperationNameType_"+entity. A missing
        // cache is built first. If a type is still absent, the map is reloaded and merged once
        // before the second lookup, which returns null if the type is still unknown.
        String opNameJson = this.getPageCache().get("cacheOperationNameType_" + entityNumber);
        if (StringUtils.isEmpty(opNameJson)) {
            initOpInfoCache(entityNumber);
            opNameJson = this.getPageCache().get("cacheOperationNameType_" + entityNumber);
        }

        JSONObject opNameMap = JSONObject.parseObject(opNameJson);
        String opName = opNameMap.getString(opType);
        if (StringUtils.isEmpty(opName)) {
            updateOpInfoCache(opNameMap, entityNumber);
            opName = opNameMap.getString(opType);
        }

        return opName;
    }

    /**
     * 初始化页面缓存的操作信息
     */
    private void initOpInfoCache(String entityNumber) {
        // Starts from an empty map, so the first fill holds exactly what PermFormCommonUtil
        // returns for the entity.
        JSONObject opInfoJsonMap = new JSONObject();
        updateOpInfoCache(opInfoJsonMap, entityNumber);
    }

    /**
     * 更新pageCache缓存中的缓存记录
     *
     * @param opInfoMap - 现有的缓存操作记录集
     */
    private void updateOpInfoCache(JSONObject opInfoMap, String entityNumber) {
        Map<String, String> newOperationInfoMap = PermFormCommonUtil.getOperationTypeInfoMap(entityNumber);
        // putAll overwrites matching types and keeps types that the new map lacks, so names never
        // drop out of the cache once added.
        opInfoMap.putAll(newOperationInfoMap);
        this.getPageCache().put("cacheOperationNameType_" + entityNumber, opInfoMap.toJSONString());
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first change in the set is read, so a batch change of several rows handles just
        // its first row.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = e.getChangeSet()[0].getRowIndex(); //当前修改的行

        /*
         * 复选框发生变化时
         * 若 enable 将发生变化了
         */
        if (PROP_ENABLE.equals(e.getProperty().getName())) { // enable属性值发生了变化
            Boolean newEnable = (Boolean) changeData.getNewValue(); // 获取新值的enable，更新按钮状态

            // Saving happens only when the new value differs from the cached saved state. If the
            // reset below raises this event again, its false value equals the cached "false", so
            // handling stops without a save.
            boolean hasEnableChanged = hasEnableChanged(rowIndex, newEnable);
            if (!hasEnableChanged) {
                return;
            }


            // The entity and app are taken from the selected tree node, or from the cached focus
            // node if none is selected, because the row itself does not store them.
            String treeNodeId = PermFormCommonUtil.getSelectedTreeNodeId(this.getView(), "operationrule_tree");
            if (StringUtils.isEmpty(treeNodeId)) {
                treeNodeId = this.getPageCache().get("pageCache_FocusNodeId");
            }
            String entityNum = getEntityNumFromNodeId(treeNodeId);
            String appId = getAppIdFromNodeId(treeNodeId);


            String opObjId = (String) this.getModel().getValue("operationruleobj_id", rowIndex); //规则对象ID
            String opRuleId = (String) this.getModel().getValue("operationrule_id", rowIndex); //规则ID
            String opType = (String) this.getModel().getValue("operation_type", rowIndex); //操作类型代码
            String opKey = (String) this.getModel().getValue("operation_key", rowIndex); //操作Key

            // Applies only when enabling: PermCommonUtil checks for a duplicate enabled rule
            // object with the same operation key on this entity and app. If one is found, the cell
            // is reset to false and nothing is saved.
            if (newEnable && PermCommonUtil.existsDuplicateOpRulObjEnable(opObjId, null, opKey,
                    entityNum, appId)) {
                //启用了同样“操作代码”的特殊数据权限
                this.getModel().setValue("enable", Boolean.FALSE, rowIndex);
                this.getView().showMessage(ResManager.
                        loadKDString("已经启用了同种“操作代码”的特殊数据权限", "OperationRuleAssignPlugin_9", SYSTEM_TYPE, new Object[0]));
                return;
            }

            //如果存在“不属于”当前单据字段的参数，则不允许启用
            if (newEnable && ifExistNotProperFieldInRule(opRuleId, entityNum)) {

                this.getModel().setValue("enable", Boolean.FALSE, rowIndex);
                this.getView().showMessage(ResManager.
                        loadKDString("当前规则配置中包含当前实体不存在的字段，不允许启用", "OperationRuleAssignPlugin_10", SYSTEM_TYPE, new Object[0]));
                return;
            }


            // Disabling skips both checks and always reaches the save.
            this.saveOperationRuleObj(opObjId, opRuleId, opType, entityNum, appId, newEnable, rowIndex);
        }

    }

    /**
     * 启用状态是否发生了变化
     *
     * @param rowIndex  行号
     * @param newEnable 启用状态
     * @return true - 启用状态发生改变; false - 未改变
     */
    private boolean hasEnableChanged(int rowIndex, Boolean newEnable) {
        // A row with no cached state gives parseBoolean(null) == false, so enabling it counts as a
        // change and disabling it does not.
        String oldStatus = this.getPageCache().get(DATA_STATUS_PRE + rowIndex);
        if (newEnable == Boolean.parseBoolean(oldStatus)) {
            return false;
        }

        return true;
    }

    /**
     * 判断指定ID的规则配置中是否存在当前实体不存在的字段
     *
     * @param opRuleId
     * @param entityNum
     * @return
     */
    private boolean ifExistNotProperFieldInRule(String opRuleId, String entityNum) {
        List<QFilter> filterList = new ArrayList();
        filterList.add(new QFilter("id", "=", opRuleId));

        //获取实体下所有属性key值
        MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
        Set<String> fieldKeys = entityTypeInfo.getAllFields().keySet();

        // The query reads only the rule JSON of the one rule, using a query name specific to this
        // method.
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(OperationRuleAssignPlugin.class.getName() + "_ifExistNotProperFieldInRule"
                , "perm_operationrule", "rule", filterList.toArray(new QFilter[0]), null);

        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                String rule = row.getString("rule");

                rule = PermCommonUtil.replaceBackSlach(rule);
                JSONObject jsonObj = JSONObject.parseObject(rule); //df_sd_order, {	"filterRow": [...]}
                JSONArray jsonArray = jsonObj.getJSONArray("filterRow"); //返回值："filterRow"下值的数组  JSONArray object
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
                    String fieldName = filterRow.getString("fieldName");
                    if (fieldName.contains(".")) {
                        //定位当前字段是否父属性分录字段或者其他
                        fieldName = fieldName.substring(0, fieldName.indexOf('.'));
                    }

                    // The first field missing from the entity, after the '.' cut, returns true at
                    // once, and the finally block still closes the data set. If no rule row is
                    // found, the result is false.
                    if (!fieldKeys.contains(fieldName)) {
                        //判断当前字段是bizobject中的key
                        return true;
                    }

                }
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }

        return false;
    }

    /**
     * 保存规则对象属性的值
     *
     * @param opObjId, 规则对象ID, prop - id
     * @param opRuleId, 规则ID, prop - operationrule
     * @param opType, 操作代码
     * @param entityTypeId 实体ID, prop - entitytype
     * @param appId
     * @param newEnable, 启用状态, prop - objenabled
     * @param rowIndex 行号，用于缓存
     */
    private void saveOperationRuleObj(String opObjId, String opRuleId, String opType, String entityTypeId, String appId, Boolean newEnable, int rowIndex) {
        // Without a rule id there is nothing to bind the object to, so the toggle is ignored.
        if (StringUtils.isEmpty(opRuleId)) {
            return;
        }

        ORM orm = ORM.create();
        DynamicObject opObj = null;
        // A row that has no rule object yet gets a new one bound to the rule, entity and app. If
        // the new state is disabled, nothing is saved: no database row, cache entry or grid
        // change.
        if (StringUtils.isEmpty(opObjId)) {
            opObj = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj");
            opObjId = orm.genStringId("perm_operationruleobj");
            opObj.set("id", opObjId);
            opObj.set("operationrule", opRuleId);
            opObj.set("entitytype", entityTypeId);
            opObj.set("objenabled", newEnable);
            opObj.set("bizapp", appId);

            if (!newEnable) {
                return; //暂未保存数据库，可以直接返回
            }
        } else {
            // An existing rule object is loaded and only its enable flag changes; its rule, entity
            // and app stay as stored.
            opObj = BusinessDataServiceHelper.loadSingle(opObjId, "perm_operationruleobj");
            opObj.set("objenabled", newEnable);
        }

        // After the save the order is: message, cached state, the row's object id, then the shared
        // cache. Storing the id means the next toggle loads this object instead of creating
        // another.
        SaveServiceHelper.save(opObj.getDataEntityType(), new Object[]{opObj});

        if (newEnable) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "OperationRuleAssignPlugin_13", SYSTEM_TYPE, new Object[0]));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "OperationRuleAssignPlugin_14", SYSTEM_TYPE, new Object[0]));
        }

        // The cached state is updated only after a successful save, so a failed save leaves the
        // previous state as the comparison base.
        this.getPageCache().put(DATA_STATUS_PRE + rowIndex, newEnable.toString());

        //更新界面
        this.getModel().setValue("operationruleobj_id", opObjId, rowIndex);

        // 更新缓存
        CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());


    }

    /**
     * Rebuilds the whole tree from the helper and stores it serialized under
     * "pageCache_allBillTree". It then focuses the root and fires a click on it, which runs the
     * node-click listener and reloads the grid.
     */
    private void refreshAllBillTree() {
        TreeView tree = this.getView().getControl("operationrule_tree");
        tree.deleteAllNodes();

        TreeNode allBillTree = allBillTreeUtil.initTree(true);
        this.getPageCache().put("pageCache_allBillTree", SerializationUtils.toJsonString(allBillTree));

        tree.addNode(allBillTree);
        tree.focusNode(allBillTree);
        // The programmatic click reaches the listener added in addListener, so this needs
        // initialize to have run, and it resets the cached focus to the root id.
        tree.treeNodeClick("", allBillTree.getId());
    }


}
