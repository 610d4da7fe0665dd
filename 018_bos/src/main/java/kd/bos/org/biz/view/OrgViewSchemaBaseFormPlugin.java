/*
 * Edits organization view schemas through three tree controls. A schema tree groups schemas under
 * business-function nodes. A left tree shows the org structure of a source schema. A right tree
 * holds the structure of the schema being edited. Tree roots live as JSON in the page cache and
 * are deserialized on each use, so every change is written back explicitly. Right-tree adds, moves
 * and removals go into three page-cache maps keyed by org id, which the save operation receives as
 * an option. A model flag marks unsaved edits, and switching or creating schemas asks for
 * confirmation while it is set.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.base.BaseView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * <h1>组织结构视图基类插件</h1>
 */
public abstract class OrgViewSchemaBaseFormPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {
    /**
     * Logger used when either tree-loading task in loadViewTree fails or is interrupted.
     */
    private static final Log log = LogFactory.getLog(OrgViewSchemaBaseFormPlugin.class);

    /**
     * Control key of the schema tree. It is the only tree given a click listener. Its root node id
     * is "0", and its business-function children have ids containing a backslash.
     */
    public static final String AP_SCHEMA_TREE = "schematree";
    /**
     * 缓存视图方案树根节点,便于操作
     */
    public static final String CACHE_SCHEMA_TREE_ROOTNODE = "CACHE_SCHEMA_TREE_ROOTNODE";

    //业务单元树控制
    public static final String AP_BIZ_UNIT_TREE = "bizunittree";

    //视图方案树控制
    public static final String AP_BIZ_VIEW_TREE = "bizviewtree";

    /**
     * Localized caption of the schema tree's root node "0", used by initSchemaTree.
     */
    protected String SCHEMA_ROOT_NAME = ResManager.loadKDString("视图方案", "OrgViewSchemaBaseFormPlugin_0", "bos-org-formplugin", new Object[0]);

    /**
     * Page-cache key holding the generated id of a new schema that is not yet saved. While it is
     * set, another new schema is refused and leaving the schema asks for confirmation. Delete then
     * only removes the tree node. It is cleared after a successful save or by deleteNewSchemaNode.
     */
    public static final String CACHE_NEW_SCHEMA_ID = "newSchemaId";

    /**
     * Caption of the placeholder node that addNewViewSchema adds to the schema tree. It is
     * assigned in the constructor.
     */
    protected String NEW_SCHEMA_DEFAULT_NAME;

    public OrgViewSchemaBaseFormPlugin() {
        this.NEW_SCHEMA_DEFAULT_NAME = ResManager.loadKDString("新建方案", "OrgViewSchemaBaseFormPlugin_1", "bos-org-formplugin", new Object[0]);

    }

    /**
     * Model field, not page cache, that marks unsaved edits. propertyChanged sets it for name or
     * number, and every right-tree add or remove sets it too. clearCache and load for a
     * business-function id reset it. Several methods unbox it as Boolean, so the field must hold a
     * value.
     */
    public static final String IS_DATA_CHANGED_FLAG = "isdatachangedflag";

    /**
     * 上一次点击的方案树节点
     */
    public static final String LASTTIME_CLICK_NODE = "lasttime_click_node";

    /**
     * 删除视图方案后点击的节点
     */
    protected static final String AFTER_DELETE_CLICK_NODE = "after_delete_click_node";

    /**
     * 业务单元树的根节点缓存键
     */
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE = "CACHE_ORG_UNIT_TREE_ROOTNODE";
    /**
     * Flag for the left tree whose presence alone is tested. It is set when checking with cascade
     * loads the descendants of a top-level node by long number. checkNode treats an opened root as
     * fully loaded only while the flag exists. changeOriginalViewScheme removes it.
     */
    public static final String CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED = "CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED";

    /**
     * 视图方案树的根节点缓存键
     */
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE = "CACHE_ORG_VIEW_TREE_ROOTNODE";
    /**
     * Same flag for the right tree. It is also removed by clearCache and changeOriginalViewScheme.
     * addNewViewSchema sets it when it seeds a new schema with a root org.
     */
    public static final String CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED = "CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED";

    /**
     * 视图方案组织编辑操作参数缓存键
     */
    public static final String KEY_ORG_OPTION_PARAMS = "_org_option_params_";
    /**
     * Page-cache key of a JSON map from org id to {parentid, text} for orgs placed in the right
     * tree during this edit that the saved structure does not hold.
     */
    public static final String KEY_ADDNODE = "_addNode_";
    /**
     * Page-cache key of a JSON map from org id to {parentid, text}. It holds saved orgs given a
     * new parent and removed orgs restored under a different parent. queryViewTreeNodeChildren
     * skips these orgs so saved data cannot undo the move.
     */
    public static final String KEY_UPDATENODE = "_updateNode_";
    /**
     * Page-cache key of a JSON map from org id to {id, parentid, text, longnumber} for orgs
     * removed from the right tree. Entries leave the map when the org is added back, and loads
     * skip orgs still listed.
     */
    public static final String KEY_DELETENODE = "_deleteNode_";

    /**
     * 业务单元树 勾选时同时勾选下级组织
     */
    public static final String IS_CHECK_UNIT_CHILD = "ischeckunitchild";

    /**
     * 视图方案树 勾选时同时勾选下级组织
     */
    public static final String IS_CHECK_VIEW_CHILD = "ischeckviewchild";

    /**
     * Suffix marking a control unit in a right-tree node's text, used only for tree type "16".
     * Removal cuts the text at its last occurrence or at its index.
     */
    public static final String LABEL_CU = "（CU）";

    /**
     * 设为管控单元按钮
     */
    private static final String BTN_SETCTRLUNIT = "btn_setctrlunit";

    /**
     * Key of the left tree's search box. search treats any other search box as belonging to the
     * right tree.
     */
    private static final String ORG_SEARCHAP = "orgsearchap";

    /**
     * Callback id of the confirm shown when the user leaves a schema that has pending edits.
     */
    private static final String SAVE_WHEN_CLICK_NODE = "saveWhenClickNode";

    // 组织树参照的字段
    private static final String TREE_TYPE_ID = "treetypeid";

    // 原始视图方案
    private static final String ORIGINAL_VIEWSCHEMA = "originalviewschema";

    /**
     * Static pool shared by every plugin instance, created with two threads so loadViewTree can
     * load the left and right trees side by side.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("OrgViewSchemaBaseFormPlugin.ThreadPools", 2);

    /**
     * 取左树显示的视图方案的Id
     *
     * @return
     */
    protected String getLeftTreeViewSchemaId() {
        // Returns the literal "15". Subclasses override it to choose the left tree's schema when
        // no default source applies. isDeleteAble compares the focused schema id with this same
        // literal.
        return Long.toString(15L);
    }

    /**
     * 子类需要实现此过滤器来控制业务职能类型树的显示
     *
     * @return
     */
    public abstract QFilter getTreeTypeFilter();

    /**
     * 子类可实现此过滤器控制视图方案的展示
     *
     * @return
     */
    public QFilter getViewSchemaFilter() {
        // Null means no filter, so getFirstViewNodeForInitSchemaTree places every schema whose
        // tree type has a shown function node.
        return null;
    }

    @Override
    public void registerListener(EventObject e) {
        // Each tree is registered through a null-checked helper, so a form may omit any of the
        // three trees.
        registerTreeListener((TreeView) this.getControl(AP_SCHEMA_TREE));
        registerTreeListener((TreeView) this.getControl(AP_BIZ_UNIT_TREE));
        registerTreeListener((TreeView) this.getControl(AP_BIZ_VIEW_TREE));
        this.addClickListeners(new String[]{"btn_leveladd", "btn_orderadd", "btn_deletenode", "btn_uncheckunit", "btn_uncheckview", "btn_setctrlunit", "btn_delctrlunit"});
        this.addItemClickListeners(new String[]{"tbmain", "toolbarap"});
        Search orgsearchap = (Search) this.getView().getControl(ORG_SEARCHAP);
        // Both search boxes are optional and are wired only when present on the form.
        if (orgsearchap != null) {
            orgsearchap.addEnterListener(this);
        }

        Search viewsearchap = (Search) this.getView().getControl("viewsearchap");
        if (viewsearchap != null) {
            viewsearchap.addEnterListener(this);
        }
    }

    /**
     * 为树控件注册监听器
     *
     * @param treeView
     */
    private void registerTreeListener(TreeView treeView) {
        // A form without this tree control simply gets no listeners for it.
        if (treeView == null) {
            return;
        }
        // Only the schema tree reacts to clicks. fireClickSchemaTree calls this method again right
        // before simulating a click.
        if (AP_SCHEMA_TREE.equals(treeView.getKey())) {
            treeView.addTreeNodeClickListener(this);
        }
        treeView.addTreeNodeQueryListener(this);
        treeView.addTreeNodeCheckListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On first open no schema root is cached, so the schema tree is built, which also loads
        // the first schema. Later calls reuse the cached schema tree.
        TreeNode rootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
        if (rootNode == null) {
            initAfterCreateNewData();
        } else {
            clearSearchText();
            String nodeId = this.getPageCache().get(AFTER_DELETE_CLICK_NODE);
            // After a delete, this re-fires a click on the node afterDeleteOperation focused, so
            // both org trees reload for it. The marker is then removed so it runs once.
            if (StringUtils.isNotBlank(nodeId)) {
                TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
                Map<String, Object> focusNode = schemaTree.getTreeState().getFocusNode();
                if (focusNode != null) {
                    fireClickSchemaTree(schemaTree, focusNode.get("parentid").toString(), focusNode.get("id").toString());
                }
                this.getPageCache().remove(AFTER_DELETE_CLICK_NODE);
            }
        }

        // Sets the "cpn" metadata property of both org trees to false on every call, whether or
        // not the schema tree was just built.
        Map<String, Object> treeProMap = new HashMap<>(1);
        treeProMap.put("cpn", Boolean.FALSE);
        getView().updateControlMetadata(AP_BIZ_UNIT_TREE, treeProMap);
        getView().updateControlMetadata(AP_BIZ_VIEW_TREE, treeProMap);
    }

    @Override
    public void afterBindData(EventObject e) {
        // In view status the form becomes a read-only display of the bound schema. The cast
        // requires the form to be opened with a BillShowParameter.
        Object source = e.getSource();
        if (source instanceof BaseView) {
            BaseView baseView = (BaseView) source;
            BillShowParameter formShowParameter = (BillShowParameter) baseView.getFormShowParameter();
            if (OperationStatus.VIEW == formShowParameter.getStatus()) {
                viewDetail();
            }
        }
    }

    private void viewDetail() {
        //查看模式,隐藏左侧树
        SplitContainer sc = (SplitContainer) this.getControl("splitcontainerap");
        // Hides the left panel that holds the schema and source trees, so only the right tree
        // remains.
        sc.hidePanel(SplitDirection.left, true);

        //加载对应视图方案的树视图
        DynamicObject viewObj = this.getModel().getDataEntity();

        // Loads the right tree from the saved structure of the bound entity's id.
        initViewTree(AP_BIZ_VIEW_TREE, "0", viewObj.getString("id"));
    }

    public void initAfterCreateNewData() {
        // Subclasses may override this; the default builds the schema tree.
        initSchemaTree();
    }


    /**
     * 搜索文本框触发搜索动作
     *
     * @param evt
     */
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        Search search = (Search) evt.getSource();
        TreeView treeView = null;
        String viewId = "";
        String rootNodeCacheKey = "";
        // The left box searches the left tree under its source schema. Any other box searches the
        // right tree under the model id, which Long.parseLong requires to be numeric.
        if (ORG_SEARCHAP.equals(search.getKey())) {
            treeView = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
            viewId = getLeftOriginalViewSchemaId();
            rootNodeCacheKey = CACHE_ORG_UNIT_TREE_ROOTNODE;
        } else {
            treeView = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            viewId = this.getPkValue().toString();
            rootNodeCacheKey = CACHE_ORG_VIEW_TREE_ROOTNODE;
        }
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(searchText, getView(), treeView, rootNodeCacheKey, Long.parseLong(viewId));
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    private String getLeftOriginalViewSchemaId() {
        DynamicObject originalViewObj = (DynamicObject) getModel().getValue(ORIGINAL_VIEWSCHEMA);
        // Prefers the source schema recorded by changeOriginalViewScheme and falls back to
        // getLeftTreeViewSchemaId when none is set.
        return originalViewObj == null ? getLeftTreeViewSchemaId() : originalViewObj.getString("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Only name and number edits mark the model dirty here. Tree edits set the same flag in
        // their own methods.
        if ("name".equals(proName) || "number".equals(proName)) {
            this.getModel().setValue(IS_DATA_CHANGED_FLAG, Boolean.TRUE);
        }
    }

    /**
     * 切换方案时,加载模型
     *
     * @param schemaId
     */
    private void changeSchema(String schemaId) {
        // Id "0" is the schema-tree root. The model is reset to a blank schema, right-tree checks
        // and nodes are cleared, and all edit caches and the cached right root are dropped. Any
        // other id loads that schema.
        if ("0".equals(schemaId)) {
            //选中根节点时,清空模型数据
            initDataModel();
            // Resetting the model to blank values would otherwise count as a change.
            this.getModel().setDataChanged(false);
            //刷新右侧树形控件，保持一致
            TreeView bizviewtree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            bizviewtree.uncheckNodes(bizviewtree.getTreeState().getSelectedNodeId());
            bizviewtree.deleteAllNodes();
            clearCache();
            this.getPageCache().remove(CACHE_ORG_VIEW_TREE_ROOTNODE);
        } else {
            load(schemaId);
        }
    }

    protected void initDataModel() {
        load("0");
    }

    protected void load(String schemaId) {
        DynamicObject viewObj = null;
        // Only a numeric id other than "0" is read from cache. "0", a business-function id
        // ("number\id") or a missing record yields a new empty entity, so the model fields go
        // blank and the model id becomes the new entity's pk.
        if (!"0".equals(schemaId) && schemaId.indexOf("\\") == -1) {
            viewObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemaId), "bos_org_viewschema");
        }
        if (viewObj == null) {
            viewObj = BusinessDataServiceHelper.newDynamicObject("bos_org_viewschema");
        }
        this.getModel().setValue("id", viewObj.getPkValue());
        this.getModel().setValue("number", viewObj.get("number"));
        this.getModel().setValue("name", viewObj.get("name"));
        this.getModel().setValue("treetype", viewObj.get("treetype"));
        this.getModel().setValue("enable", viewObj.get("enable"));
        this.getModel().setValue("isdefault", viewObj.get("isdefault"));
        // For a business-function id, the tree type id is the text after the last backslash, e.g.
        // "X\42" gives "42". The dirty flag is cleared so the blank model is not treated as
        // edited.
        if (schemaId.indexOf("\\") == -1) {
            this.getModel().setValue(TREE_TYPE_ID, viewObj.get(TREE_TYPE_ID));
        } else {
            this.getModel().setValue(IS_DATA_CHANGED_FLAG, Boolean.FALSE);
            this.getModel().setValue(TREE_TYPE_ID, StringUtils.substringAfterLast(schemaId, "\\"));
        }
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Runs before the toolbar action. Cancelling the event stops the action, and for "bar_new"
        // it keeps itemClick from creating a schema.
        switch (itemKey) {
            case "bar_new":
                clickAddButton(evt);
                break;
            case "bar_save":
                clickSaveButton(evt);
                break;
            case "bar_delete":
                clickDeleteButton(evt);
                break;
            default:
                break;
        }
    }

    private void clickAddButton(BeforeItemClickEvent evt) {
        // Only one unsaved new schema may exist at a time.
        if (this.getPageCache().get(CACHE_NEW_SCHEMA_ID) != null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存当前的新建方案。", "OrgViewSchemaBaseFormPlugin_2", "bos-org-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        boolean isDataChanged = (Boolean) this.getModel().getValue(IS_DATA_CHANGED_FLAG);
        // With pending edits the click is cancelled and a confirm is shown. Choosing Yes runs
        // addNewViewSchema through confirmCallBack, discarding the edits.
        if (isDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("saveWhenNew", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            // Cancel is captioned as going back to save, and Yes as creating directly without
            // saving.
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "OrgViewSchemaBaseFormPlugin_3", "bos-org-formplugin", new Object[0]));//取消按钮
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接新建", "OrgViewSchemaBaseFormPlugin_4", "bos-org-formplugin", new Object[0]));//确认按钮
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接新建方案？\r\n 若不保存，将丢失这些更改。", "OrgViewSchemaBaseFormPlugin_5", "bos-org-formplugin", new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            evt.setCancel(true);
            return;
        }
    }

    private void clickSaveButton(BeforeItemClickEvent evt) {
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        // getSchemaId throws when no schema can be found, which stops the save.
        String schemaId = getSchemaId(schemaTree);
        //选中根节点时不允许保存
        if ("0".equals(schemaId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务职能类型。", "OrgViewSchemaBaseFormPlugin_6", "bos-org-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        TreeNode rightTreeRoot = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        // A schema needs at least one org, meaning a cached right-tree root.
        if (rightTreeRoot == null) {
            this.getView().showTipNotification(ResManager.loadKDString("视图方案不允许为空，请至少选择一个业务单元。", "OrgViewSchemaBaseFormPlugin_7", "bos-org-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
    }

    private void clickDeleteButton(BeforeItemClickEvent evt) {
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        String curSchemaId = getSchemaId(schemaTree);
        String newSchemaId = this.getPageCache().get(CACHE_NEW_SCHEMA_ID);
        // An unsaved new schema has nothing stored, so the framework delete is cancelled.
        // Confirming with Yes only removes the tree node.
        if (StringUtils.isNotBlank(newSchemaId) && newSchemaId.equals(curSchemaId)) {
            this.getView().showConfirm(ResManager.loadKDString("确定删除当前新建方案吗？", "OrgViewSchemaBaseFormPlugin_8", "bos-org-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteNewSchema", this));
            evt.setCancel(true);
            return;
        } else {
            // A non-blank message means the saved schema is still referenced, so the delete is
            // cancelled and the message shown.
            String msg = OrgViewSchemaRefrenceChecker.isRefrenced(Collections.singletonList(Long.valueOf(curSchemaId)), true);
            if (StringUtils.isNotBlank(msg)) {
                this.getView().showTipNotification(msg);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 获取方案ID.
     */
    public String getSchemaId(TreeView schemaTree) {
        // Prefers the focused node, which may also be the root "0" or a business-function id.
        String schemaId = schemaTree.getTreeState().getFocusNodeId();
        if (StringUtils.isNotBlank(schemaId)) {
            return schemaId;
        }

        //如果没有，则选中第一个视图方案
        TreeNode rootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
        TreeNode viewNode;
        if (rootNode != null) {
            List<TreeNode> bizChildren = rootNode.getChildren();
            if (Utils.isListNotEmpty(bizChildren)) {
                TreeNode bizNode = bizChildren.get(0);
                List<TreeNode> viewChildren = bizNode.getChildren();
                if (Utils.isListNotEmpty(viewChildren)) {
                    viewNode = viewChildren.get(0);
                    schemaId = viewNode.getId();
                    schemaTree.focusNode(viewNode);
                }
            }
        }

        if (StringUtils.isBlank(schemaId)) {
            throw new KDBizException(ResManager.loadKDString("请选择一个视图方案。", "OrgViewSchemaBaseFormPlugin_9", "bos-org-formplugin", new Object[0]));
        } else {
            return schemaId;
        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Reached only when beforeItemClick did not cancel; for "bar_new" that means no new schema
        // was pending and the model had no pending edits.
        switch (itemKey) {
            case "bar_new":
                addNewViewSchema();
                break;
            default:
                break;
        }
    }

    private void addNewViewSchema() {
        String lastClickNodeId = this.getPageCache().get(LASTTIME_CLICK_NODE);
        // The new node's business function is derived from the last loaded node, so one must have
        // been loaded.
        if (StringUtils.isBlank(lastClickNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一个视图方案。", "OrgViewSchemaBaseFormPlugin_9", "bos-org-formplugin", new Object[0]));
            return;
        }

        // Resets the model to a blank schema. The left tree becomes single-select with its root
        // focused, ready to seed the new schema's root.
        this.initDataModel();
        changeBizUnitTreeMulti(false);

        // The id is generated now so the unsaved node has a key in the schema tree and in
        // CACHE_NEW_SCHEMA_ID. The same value becomes the model id.
        String newSchemaId = Long.toString(ORM.create().genLongId("bos_org_viewschema"));
        this.getModel().setValue("id", newSchemaId);
        this.getPageCache().put(CACHE_NEW_SCHEMA_ID, newSchemaId);

        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        TreeNode schemaRootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);

        String parentId = null;
        // A schema id has no backslash, so its parent function node is looked up. A
        // business-function id is itself the parent. If the schema node is no longer cached, the
        // method returns before adding a node.
        if (lastClickNodeId.indexOf("\\") == -1) {
            TreeNode focusNode = OrgTreeUtils.getNode(schemaRootNode, lastClickNodeId);
            if (focusNode == null) {
                return;
            }
            parentId = focusNode.getParentid();
        } else {
            parentId = lastClickNodeId;
        }

        // The parent id has the form number\id. For example, "X\42" gives tree type "X" and tree
        // type id "42".
        String treetype = StringUtils.substringBeforeLast(parentId, "\\");
        this.getModel().setValue("treetype", treetype);
        //记录treetypeid,便于查询
        String treetypeid = StringUtils.substringAfterLast(parentId, "\\");
        this.getModel().setValue(TREE_TYPE_ID, treetypeid);

        // The node is added under its function node and focused, so getSchemaId and
        // clickDeleteButton resolve it to the new id.
        TreeNode newSchemaNode = new TreeNode(parentId, newSchemaId, NEW_SCHEMA_DEFAULT_NAME);
        newSchemaNode.setData(schemaRootNode.getData());
        schemaTree.addNode(newSchemaNode);
        schemaTree.focusNode(newSchemaNode);

        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        // The new schema starts empty. Recording its id as last loaded makes a click on it do
        // nothing.
        bizViewTree.deleteAllNodes();

        IPageCache pageCache = this.getPageCache();
        pageCache.remove(CACHE_ORG_VIEW_TREE_ROOTNODE);
        pageCache.put(LASTTIME_CLICK_NODE, newSchemaId);

        // Loads the left tree with the function's default schema, or the standard one, and stores
        // it as the original view schema.
        this.changeOriginalViewScheme(this.loadDefaultViewTree(treetype, newSchemaId));

        TreeNode bizUnitRootNode = getRootNodeFromCache(CACHE_ORG_UNIT_TREE_ROOTNODE);
        // Seeds the new schema with the left root org. The org is checked on the left, drawn as
        // the right root through addNodeToViewTree, which reads the checked nodes, and recorded
        // alone in the add cache.
        if (bizUnitRootNode != null) {
            TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
            bizUnitTree.checkNode(bizUnitRootNode);

            String rootNodeId = bizUnitRootNode.getId();
            String rootNodeName = bizUnitRootNode.getText();
            List<String> selectedList = new ArrayList<>(1);
            selectedList.add(rootNodeId);

            List<String> addToViewNodeList = new ArrayList<>(1);
            addToViewNodeList.add(rootNodeId);

            // An empty parent id places the org at the right tree's top level.
            String bizViewParentId = "";

            Map<String, String> leftTreeNodeParentMap = new HashMap<>(1);

            leftTreeNodeParentMap.put(rootNodeId, bizViewParentId);

            addNodeToViewTree(bizUnitTree, selectedList, leftTreeNodeParentMap, bizViewParentId, addToViewNodeList);

            // Overwrites the right root that addNodeToViewTree cached with a childless node of the
            // same id and text. It also sets the right tree's fully loaded flag.
            TreeNode bizViewRootNode = new TreeNode("", rootNodeId, rootNodeName);
            bizViewTree.checkNode(bizViewRootNode);
            updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, bizViewRootNode);
            this.getPageCache().put(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED, SerializationUtils.toJsonString(bizViewRootNode));

            Map<String, Object> addCacheMap = new HashMap<>(1);
            Map<String, Object> dataMap = new HashMap<>();
            dataMap.put("id", rootNodeId);
            dataMap.put("parentid", "");
            dataMap.put("text", rootNodeName);
            addCacheMap.put(rootNodeId, dataMap);
            // Replaces any earlier add cache rather than merging, so the new schema's pending adds
            // are just this root.
            this.getPageCache().put(KEY_ADDNODE, SerializationUtils.toJsonString(addCacheMap));
        }
    }

    /**
     * 切换业务单元树的模式
     *
     * @param isMulti:true设置成多选,false设置成单选
     *
     */
    private void changeBizUnitTreeMulti(boolean isMulti) {
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        // Multi-select is used once the right tree has a root and orgs are added under a parent.
        // Single-select, with the left root focused, is used while the right tree is empty.
        // Switching to multi clears existing checks.
        bizUnitTree.setMulti(isMulti);
        if (isMulti) {
            bizUnitTree.uncheckNodes(bizUnitTree.getTreeState().getSelectedNodeId());
        } else {
            TreeNode rootNode = getRootNodeFromCache(CACHE_ORG_UNIT_TREE_ROOTNODE);
            if (rootNode != null) {
                bizUnitTree.focusNode(new TreeNode(rootNode.getParentid(), rootNode.getId(), rootNode.getText()));
            }
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }
        String itemKey = ((Button) src).getKey();
        // Besides validating, isAddAble and isDeleteAble perform the add or removal on the trees
        // and caches. Returning false cancels the button's own click handling.
        switch (itemKey) {
            case "btn_leveladd":
                // "btn_leveladd" puts every chosen org directly under the right-tree parent.
                // "btn_orderadd" keeps their left-tree hierarchy.
                if (!isAddAble(false)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_orderadd":
                if (!isAddAble(true)) {
                    evt.setCancel(true);
                }
                break;
            case "btn_deletenode":
                if (!isDeleteAble()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断能否往右树添加节点
     *
     * @param isAddByOrder true按原有层级添加,false全部添加到所选上级下
     * @return
     */
    private boolean isAddAble(boolean isAddByOrder) {
        // Returns false, with a tip, in three cases: nothing is checked or focused on the left;
        // the right tree has a root but no parent is checked; more than one parent is checked.
        // Otherwise it adds the orgs.
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);

        Map<String, Object> focusNodeMap = bizUnitTree.getTreeState().getFocusNode();
        List<String> selectedList = bizUnitTree.getTreeState().getSelectedNodeId();
        List<Map<String, Object>> selectedMapList = new ArrayList<>();

        // Without left checks, the focused left node alone is added.
        if (Utils.isListEmpty(selectedList)) {
            if (focusNodeMap == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请从左树选择要添加的组织。", "OrgViewSchemaBaseFormPlugin_10", "bos-org-formplugin", new Object[0]));
                return false;
            }

            String nodeId = focusNodeMap.get("id").toString();
            selectedList = new ArrayList<>(1);
            selectedList.add(nodeId);
            selectedMapList.add(focusNodeMap);
        } else {
            selectedMapList.addAll(bizUnitTree.getTreeState().getSelectedNodes());
        }

        // Without a cached right root, the first added org becomes the root, which is why no
        // right-tree parent is required then.
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        boolean isHasRootNode = false;
        TreeNode rootNode = null;
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            isHasRootNode = true;
            rootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
        }

        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        // An empty parent id means the orgs go to the right tree's top level.
        String bizViewParentId = "";
        List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
        if (Utils.isListEmpty(bizViewParentIds)) {
            // 根节点允许不选上级组织
            if (isHasRootNode) {
                this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级。", "OrgViewSchemaBaseFormPlugin_11", "bos-org-formplugin", new Object[0]));
                return false;
            }

        } else {
            int selectedCount = bizViewParentIds.size();
            if (selectedCount > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请从右树选择一个组织作为上级，当前已选数量：", "OrgViewSchemaBaseFormPlugin_12", "bos-org-formplugin", new Object[0]) + selectedCount);
                return false;
            }
            bizViewParentId = bizViewParentIds.get(0);
        }

        // Returns true without changes when the only chosen org is the chosen parent itself,
        // already in the same place.
        if (isNoNodeToUpdate(bizUnitTree, rootNode, selectedMapList, selectedList, bizViewParentId)) {
            return true;
        }

        // Maps each chosen org id to the right-tree parent id it will get.
        Map<String, String> leftTreeNodeParentMap = new HashMap<>();
        if (!replaceFirstNodeParent(rootNode, selectedMapList, leftTreeNodeParentMap, bizViewParentId, isAddByOrder)) {
            return false;
        }

        updateAddNodeCache(selectedList, leftTreeNodeParentMap, bizViewParentId);
        return true;
    }

    /**
     * 如果要添加的节点全部都等于上级节点,则无需刷新树
     *
     * @param bizUnitTree
     * @param rootNode
     * @param selectedMapList
     * @param selectedList
     * @param bizViewParentId
     * @return
     */
    private boolean isNoNodeToUpdate(TreeView bizUnitTree, TreeNode rootNode, List<Map<String, Object>> selectedMapList,
                                     List<String> selectedList, String bizViewParentId) {
        // Without a cached root, or with a parent not in it, nothing is dropped and false is
        // returned.
        if (rootNode == null) {
            return false;
        }
        TreeNode viewParentNode = OrgTreeUtils.getNode(rootNode, bizViewParentId);
        if (viewParentNode == null) {
            return false;
        }
        Iterator<Map<String, Object>> iterator = selectedMapList.iterator();
        Map<String, Object> nodeMap;
        // Drops from both lists the first chosen org that is the parent itself with the same
        // parent on both trees, and unchecks it on the left. Both lists are changed in place, so
        // the caller continues with the reduced selection.
        while (iterator.hasNext()) {
            nodeMap = iterator.next();
            if (bizViewParentId.equals(nodeMap.get("id")) && viewParentNode.getParentid().equals(nodeMap.get("parentid"))) {
                selectedList.remove(bizViewParentId);
                iterator.remove();
                bizUnitTree.uncheckNode(bizViewParentId);
                break;
            }
        }
        return selectedList.isEmpty();
    }

    /**
     * 将要移动的节点的父级改为当前要添加的上级节点
     *
     * @param rootNode
     * @param selectedMapList
     * @param leftTreeNodeParentMap
     * @param bizViewParentId
     * @param isAddByOrder        true按原有层级添加,false全部添加到所选上级下
     * @return
     */
    private boolean replaceFirstNodeParent(TreeNode rootNode, List<Map<String, Object>> selectedMapList,
                                           Map<String, String> leftTreeNodeParentMap, String bizViewParentId, boolean isAddByOrder) {
        // Fills leftTreeNodeParentMap. It fails when a parent is chosen and the selection includes
        // the right tree's root org, whose parent can't be changed. The map may already be partly
        // filled when it fails.
        Set<String> firstLevelNodeIds = new HashSet<>();
        Set<String> firstLevelParentIds = new HashSet<>();
        String parentId = bizViewParentId;
        String nodeId = null;
        for (Map<String, Object> nodeMap : selectedMapList) {
            nodeId = nodeMap.get("id").toString();
            // When adding by order, each org keeps its left-tree parent for now, and the ids and
            // parents are collected to find the tops of the chosen subtrees.
            if (isAddByOrder) {
                parentId = nodeMap.get("parentid").toString();
                firstLevelNodeIds.add(nodeId);
                firstLevelParentIds.add(parentId);
            }
            leftTreeNodeParentMap.put(nodeId, parentId);
            if (StringUtils.isNotBlank(bizViewParentId) && rootNode != null && nodeId.equals(rootNode.getId())) {
                this.getView().showTipNotification(rootNode.getText() + ResManager.loadKDString("：根组织不允许直接修改上级。修改根组织需要先移除全部组织。", "OrgViewSchemaBaseFormPlugin_13", "bos-org-formplugin", new Object[0]));
                return false;
            }
        }
        // Parents that are not themselves chosen are the tops' parents; orgs under them are
        // re-pointed to the chosen parent. For example, with A, B under A, C under X and parent P,
        // the result is A→P, B→A, C→P.
        firstLevelParentIds.removeAll(firstLevelNodeIds);
        if (firstLevelParentIds.isEmpty()) {
            return true;
        }
        for (Map.Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
            if (firstLevelParentIds.contains(entry.getValue())) {
                entry.setValue(bizViewParentId);
            }
        }
        return true;
    }

    /**
     * Splits the orgs into restorations, already-added ones, saved moves and new adds. It records
     * them in the page caches and then redraws the right tree. The three helpers run in this
     * order, and each shrinks addNodeList.
     */
    private void updateAddNodeCache(List<String> selectedList, Map<String, String> leftTreeNodeParentMap,
                                    String bizViewParentId) {
        //上级为自身的节点跳过
        List<String> addNodeList = new ArrayList<>(selectedList.size());
        for (String nodeId : selectedList) {
            String newParentId = leftTreeNodeParentMap.get(nodeId);
            // An org whose new parent id equals its own id is skipped and dropped from the map.
            if (newParentId.equals(nodeId)) {
                leftTreeNodeParentMap.remove(nodeId);
            } else {
                addNodeList.add(nodeId);
            }
        }
        List<String> addToViewNodeList = new ArrayList<>();
        removeDeletedNodeFromCache(addNodeList, addToViewNodeList, leftTreeNodeParentMap);
        removeAddedNodeFromCache(addNodeList, leftTreeNodeParentMap);
        removeAddedNodeFromDB(addNodeList, addToViewNodeList, leftTreeNodeParentMap);
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        if (!addNodeList.isEmpty()) {
            List<Map<String, Object>> selectedNodes = bizUnitTree.getTreeState().getSelectedNodes();
            Map<String, Map<String, Object>> curAddCacheMap = new HashMap<>(addNodeList.size());
            String nodeId;
            String newParentId;
            Map<String, Object> dataMap;
            // Only checked left nodes still in addNodeList after the helpers are new adds. Each is
            // stored with its new parent and left-tree text.
            for (Map<String, Object> nodeMap : selectedNodes) {
                nodeId = String.valueOf(nodeMap.get("id"));
                if (addNodeList.contains(nodeId)) {
                    newParentId = leftTreeNodeParentMap.get(nodeId);
                    dataMap = new HashMap<>();
                    dataMap.put("parentid", newParentId);
                    dataMap.put("text", String.valueOf(nodeMap.get("text")));
                    curAddCacheMap.put(nodeId, dataMap);
                }
            }
            // Merges into the existing add cache; an org already present takes the new parent.
            String addCache = this.getPageCache().get(KEY_ADDNODE);
            Map<String, Map<String, Object>> addCacheMap = null;
            if (StringUtils.isNotBlank(addCache)) {
                addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
            }
            if (addCacheMap == null) {
                addCacheMap = curAddCacheMap;
            } else {
                addCacheMap.putAll(curAddCacheMap);
            }
            this.getPageCache().put(KEY_ADDNODE, SerializationUtils.toJsonString(addCacheMap));
        }
        // The nodes to draw are the restored or moved orgs collected by the helpers plus the new
        // adds.
        addToViewNodeList.addAll(addNodeList);
        addNodeToViewTree(bizUnitTree, selectedList, leftTreeNodeParentMap, bizViewParentId, addToViewNodeList);
    }

    /**
     * 向右树添加或移动节点,并取消业务单元树的勾选
     *
     * @param bizUnitTree
     * @param selectedList
     * @param leftTreeNodeParentMap
     * @param bizViewParentId
     * @param addToViewNodeList     需要添加到右树的节点列表,包含新添加的节点以及上级发生改变的节点
     */
    private void addNodeToViewTree(TreeView bizUnitTree, List<String> selectedList,
                                   Map<String, String> leftTreeNodeParentMap, String bizViewParentId, List<String> addToViewNodeList) {
        // Redraws the right tree, then expands and focuses the chosen parent. The used orgs are
        // unchecked on the left, and the left tree turns multi-select because the right tree now
        // has a root.
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        TreeNode bizViewRootNode = null;
        if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
            bizViewRootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
        }
        if (Utils.isListNotEmpty(addToViewNodeList)) {
            // The orgs to draw are taken from the left tree's current checks, so they must still
            // be checked here. They are unchecked only at the end.
            List<Map<String, Object>> selectedUnitNodes = bizUnitTree.getTreeState().getSelectedNodes();
            int count = selectedUnitNodes.size();
            Map<String, TreeNode> addedNodeMap = new HashMap<>(count);
            List<String> deletedNodeIds = new ArrayList<>(count);
            deleteOldTreeNode(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, bizViewParentId, addedNodeMap, deletedNodeIds);
            addNodeToViewTree(bizViewTree, bizViewRootNode, leftTreeNodeParentMap, selectedUnitNodes, addedNodeMap, deletedNodeIds);
        }
        bizViewTree.expand(bizViewParentId);
        bizViewTree.focusNode(new TreeNode("", bizViewParentId, ""));

        bizUnitTree.uncheckNodes(selectedList);
        bizUnitTree.setMulti(true);
    }

    /**
     * For each mapped org except the chosen parent, it records the org's cached right node, or
     * null, in addedNodeMap. Unless the org already sits under its new parent, its id goes into
     * deletedNodeIds and the node is removed from the control. The second pass draws only the ids
     * in that list.
     */
    private void deleteOldTreeNode(TreeView bizViewTree, TreeNode bizViewRootNode,
                                   Map<String, String> leftTreeNodeParentMap, String bizViewParentId,
                                   Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
        String nodeId;
        TreeNode node;
        for (Map.Entry<String, String> entry : leftTreeNodeParentMap.entrySet()) {
            nodeId = entry.getKey();
            if (bizViewParentId.equals(nodeId)) {
                continue;
            }
            node = OrgTreeUtils.getNode(bizViewRootNode, nodeId);
            addedNodeMap.put(nodeId, node);
            if (node != null) {
                String newParentId = entry.getValue();
                String oldParentId = node.getParentid();
                if (newParentId.equals(oldParentId)) {
                    continue;
                }
            }
            deletedNodeIds.add(nodeId);
        }
        bizViewTree.deleteNodes(deletedNodeIds);
    }

    /**
     * Re-adds each left-checked org listed in deletedNodeIds under its new parent. It then
     * refreshes CU labels, writes the cached root back and sets the dirty flag, if anything was
     * drawn.
     */
    private void addNodeToViewTree(TreeView bizViewTree, TreeNode bizViewRootNode, Map<String, String> leftTreeNodeParentMap,
                                   List<Map<String, Object>> selectedUnitNodes, Map<String, TreeNode> addedNodeMap, List<String> deletedNodeIds) {
        TreeNode bizViewParentNode;
        boolean isDataChanged = false;
        String nodeId;
        String name;
        String newParentId;
        int addCount = selectedUnitNodes.size();
        Map<String, TreeNode> newNodeMap = new HashMap<>(addCount);
        TreeNode node;
        String oldParentId;
        TreeNode oldParentNode;
        List<Long> orgIds = new ArrayList<>(addCount);
        for (Map<String, Object> nodeMap : selectedUnitNodes) {
            nodeId = String.valueOf(nodeMap.get("id"));
            if (!deletedNodeIds.contains(nodeId)) {
                continue;
            }
            name = String.valueOf(nodeMap.get("text"));
            node = addedNodeMap.get(nodeId);
            newParentId = leftTreeNodeParentMap.get(nodeId);
            // An org new to the right tree gets a fresh node. An existing one is detached from the
            // cached root; its old parent is redrawn as a leaf when left childless, and its parent
            // id changes.
            if (node == null) {
                node = new TreeNode(newParentId, nodeId, name);
            } else {
                oldParentId = node.getParentid();
                if (bizViewRootNode != null) {
                    bizViewRootNode.deleteChildNode(node.getId());
                }
                oldParentNode = OrgTreeUtils.getNode(bizViewRootNode, oldParentId);
                if (oldParentNode != null && Utils.isListEmpty(oldParentNode.getChildren())) {
                    oldParentNode.setChildren(null);
                    bizViewTree.updateNode(oldParentNode);
                }
                node.setParentid(newParentId);
            }
            node.setIsOpened(false);
            newNodeMap.put(nodeId, node);
            // A parent drawn earlier in this pass is found in newNodeMap, else in the cached tree.
            // A node whose parent is in neither goes directly under the root. With no root yet,
            // the first node becomes the root.
            bizViewParentNode = newNodeMap.get(newParentId);
            if (bizViewParentNode == null) {
                bizViewParentNode = OrgTreeUtils.getNode(bizViewRootNode, newParentId);
            }
            if (bizViewRootNode == null) {
                bizViewRootNode = node;
            } else {
                if (bizViewParentNode == null) {
                    bizViewRootNode.addChild(node);
                } else {
                    bizViewParentNode.addChild(node);
                }
            }
            bizViewTree.addNode(node);
            orgIds.add(Long.valueOf(nodeId));
            isDataChanged = true;
        }
        if (isDataChanged) {
            updateCtrlUnit(bizViewTree, bizViewRootNode, orgIds);
            updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, bizViewRootNode);
            this.getModel().setValue(IS_DATA_CHANGED_FLAG, Boolean.TRUE);
        }
    }

    private void updateCtrlUnit(TreeView bizViewTree, TreeNode rootNode, List<Long> orgIds) {
        // Only for tree type "16". The labels come from the stored structure of the focused
        // schema, so orgs not saved there return no rows and keep their text.
        if (CollectionUtils.isEmpty(orgIds) || !"16".equals(this.getModel().getValue("treetype"))) {
            return;
        }
        String selectFields = "id,org,org.number number,org.name name";
        QFilter ctrlUnitFilter = new QFilter("isctrlunit", "=", Boolean.TRUE);
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        String schemaId = getSchemaId(schemaTree);
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(schemaId));
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = new QFilter[]{ctrlUnitFilter, viewFilter, orgFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgViewSchemaBaseFormPlugin.updateCtrlUnit",
                "bos_org_structure", selectFields, filters, "");) {
            List<TreeNode> ctrlUnitNodeList = new ArrayList<>(orgIds.size());
            TreeNode updateNode;
            String orgTreeNodeFormat = OrgUnitServiceHelper.getOrgTreeNodeFormat();
            // Each row is a stored control unit among the drawn orgs; its node's text is rebuilt
            // with the CU suffix.
            for (Row row : ds) {
                updateNode = OrgTreeUtils.getNode(rootNode, row.getString("org"));
                if (updateNode != null) {
                    updateNode.setText(formatOrgTreeNodeName(row.getString("number"), row.getString("name"), orgTreeNodeFormat, true));
                    ctrlUnitNodeList.add(updateNode);
                }
            }
            if (!ctrlUnitNodeList.isEmpty()) {
                bizViewTree.updateNodes(ctrlUnitNodeList);
            }
        }
    }

    /**
     * 被删除的节点重新添加到右树
     *
     * @param addNodeList
     * @param addToViewNodeList
     * @param leftTreeNodeParentMap
     */
    private void removeDeletedNodeFromCache(List<String> addNodeList, List<String> addToViewNodeList, Map<String, String> leftTreeNodeParentMap) {
        // Handles orgs removed earlier in this edit and now added back. Each one found in the
        // delete cache leaves that cache and is queued for drawing.
        if (addNodeList.isEmpty()) {
            return;
        }
        String deleteCache = this.getPageCache().get(KEY_DELETENODE);
        if (StringUtils.isBlank(deleteCache)) {
            return;
        }
        Map<String, Map<String, Object>> nodeMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
        if (nodeMap == null || nodeMap.isEmpty()) {
            return;
        }
        Map<String, Object> dataMap;
        Iterator<Map.Entry<String, Map<String, Object>>> it = nodeMap.entrySet().iterator();
        Map.Entry<String, Map<String, Object>> entry;
        String orgId;
        String newParentId;
        Object parentId;
        Map<String, Map<String, Object>> curUpdateCacheMap = new HashMap<>(addNodeList.size());
        while (!addNodeList.isEmpty() && it.hasNext()) {
            entry = it.next();
            orgId = entry.getKey();
            if (addNodeList.contains(orgId)) {
                it.remove();
                addToViewNodeList.add(orgId);
                Map<String, Object> deletedNodeMap = entry.getValue();
                parentId = deletedNodeMap.get("parentid");
                newParentId = leftTreeNodeParentMap.get(orgId);
                // Same parent as when removed means the org simply returns to its place, so no
                // cache entry is needed. A different parent writes an update entry with the old
                // text, and the org stays in addNodeList for the later helpers.
                if (newParentId.equals(parentId)) {
                    //上级没有发生变化,则无需记入更新缓存
                    addNodeList.remove(orgId);
                } else {
                    dataMap = new HashMap<>();
                    dataMap.put("parentid", newParentId);
                    dataMap.put("text", deletedNodeMap.get("text"));
                    curUpdateCacheMap.put(orgId, dataMap);
                }
            }
        }
        // The delete cache is written back even when no entry matched.
        this.getPageCache().put(KEY_DELETENODE, SerializationUtils.toJsonString(nodeMap));
        addNodeToUpdateCache(curUpdateCacheMap);
    }

    /**
     * Drops from addNodeList the orgs already in the add cache under the same parent, so adding
     * them again records nothing new. An org with a different parent stays in the list, and the
     * merge in updateAddNodeCache later overwrites its entry.
     */
    private void removeAddedNodeFromCache(List<String> addNodeList, Map<String, String> leftTreeNodeParentMap) {
        if (addNodeList.isEmpty()) {
            return;
        }
        String addCache = this.getPageCache().get(KEY_ADDNODE);
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        Map.Entry<String, Map<String, Object>> entry;
        String orgId;
        String newParentId;
        Iterator<Map.Entry<String, Map<String, Object>>> it = addCacheMap.entrySet().iterator();
        while (it.hasNext()) {
            entry = it.next();
            orgId = entry.getKey();
            newParentId = leftTreeNodeParentMap.get(orgId);
            if (addNodeList.contains(orgId)) {
                if (newParentId.equals(entry.getValue().get("parentid"))) {
                    //已在新增缓存中且上级没有发生变化,则无需再次添加
                    addNodeList.remove(orgId);
                }
            }
        }
    }

    /**
     * 已保存在视图方案中的节点,转为更新缓存
     *
     * @param addNodeList
     * @param addToViewNodeList
     * @param leftTreeNodeParentMap
     */
    private void removeAddedNodeFromDB(List<String> addNodeList, List<String> addToViewNodeList, Map<String, String> leftTreeNodeParentMap) {
        // Orgs already stored in the current schema are not new adds. Each is removed from
        // addNodeList. When its parent really changes, it is written to the update cache and
        // queued for drawing.
        if (addNodeList.isEmpty()) {
            return;
        }
        Object schemaId = getPkValue();
        // A null or "0" model id has no stored structure. An unsaved new schema's generated id
        // finds no rows, so its orgs all stay adds.
        if (schemaId == null || "0".equals(schemaId.toString())) {
            return;
        }
        Map<String, Map<String, Object>> curUpdateCacheMap = new HashMap<>();
        String selectFields = "id,org,parent,org.name name";
        QFilter orgFilter = new QFilter("org", "in", getLongTypeIds(addNodeList));
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(schemaId.toString()));
        QFilter[] filters = new QFilter[]{orgFilter, viewFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("kd.bos.org.biz.view.OrgViewSchemaFormPlugin.removeAddedNodeFromDB",
                "bos_org_structure", selectFields, filters, "");) {
            String orgId;
            TreeNode rootNode = null;
            Map<String, Object> dataMap;
            String bizViewRootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
            if (StringUtils.isNotBlank(bizViewRootNodeCache)) {
                rootNode = SerializationUtils.fromJsonString(bizViewRootNodeCache, TreeNode.class);
            }
            for (Row orgObj : dataSet) {
                orgId = orgObj.getString("org");
                addNodeList.remove(orgId);
                dataMap = getAddedNodeFromDBDataMap(orgObj, rootNode, leftTreeNodeParentMap);
                if (dataMap != null) {
                    curUpdateCacheMap.put(orgId, dataMap);
                    addToViewNodeList.add(orgId);
                }
            }
        }
        addNodeToUpdateCache(curUpdateCacheMap);
    }

    private Map<String, Object> getAddedNodeFromDBDataMap(Row orgObj, TreeNode rootNode, Map<String, String> leftTreeNodeParentMap) {
        String orgId = orgObj.getString("org");
        String parentId = orgObj.getString("parent");
        // A stored parent of "0" marks the top level and is compared as "", matching right-tree
        // root parents.
        if ("0".equals(parentId)) {
            parentId = "";
        }
        String newParentId = leftTreeNodeParentMap.get(orgId);
        // Returns null, meaning no update, when the requested parent equals the stored one and the
        // cached tree shows the org absent or already under it. Without a cached root, an entry is
        // always returned with the stored name.
        if (rootNode != null && newParentId.equals(parentId)) {
            TreeNode curNode = OrgTreeUtils.getNode(rootNode, orgId);
            if (curNode == null || newParentId.equals(curNode.getParentid())) {
                return null;
            }
        }
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("parentid", newParentId);
        dataMap.put("text", orgObj.getString("name"));
        return dataMap;
    }

    private void addNodeToUpdateCache(Map<String, Map<String, Object>> curUpdateCacheMap) {
        // Merges into the stored update cache; later entries replace earlier ones for the same
        // org.
        if (curUpdateCacheMap.isEmpty()) {
            return;
        }
        String updateCache = this.getPageCache().get(KEY_UPDATENODE);
        Map<String, Map<String, Object>> updateCacheMap = null;
        if (StringUtils.isNotBlank(updateCache)) {
            updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
        }
        if (updateCacheMap == null) {
            updateCacheMap = new HashMap<>();
        }
        updateCacheMap.putAll(curUpdateCacheMap);
        this.getPageCache().put(KEY_UPDATENODE, SerializationUtils.toJsonString(updateCacheMap));
    }

    /**
     * 判断能否从右树移除所选节点
     *
     * @return
     */
    private boolean isDeleteAble() {
        // Besides validating, performs the removal. It collects the checked right-tree nodes and
        // all their descendants, loading unexpanded descendants first. isViewDeleteAble may veto,
        // and then caches and tree are updated.
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        List<Map<String, Object>> selectedNodes = bizViewTree.getTreeState().getSelectedNodes();
        if (Utils.isListEmpty(selectedNodes)) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的组织。", "OrgViewSchemaBaseFormPlugin_14", "bos-org-formplugin", new Object[0]));
            return false;
        }
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        String schemaId = getSchemaId(schemaTree);
        TreeNode rootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        // Without a cached right root there is nothing to remove.
        if (rootNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请从右树选择需要移除的组织。", "OrgViewSchemaBaseFormPlugin_14", "bos-org-formplugin", new Object[0]));
            return false;
        }
        String nodeId;
        TreeNode treeNode;
        int count = selectedNodes.size();
        List<TreeNode> allDeleteNodeList = new ArrayList<>(count);
        String rootId = rootNode.getId();
        boolean isDeleteRootNode = false;
        List<String> allDeleteNodeIds = new ArrayList<>(count);
        for (Map<String, Object> nodeMap : selectedNodes) {
            nodeId = String.valueOf(nodeMap.get("id"));
            if (rootId.equals(nodeId)) {
                isDeleteRootNode = true;
                // Removing the root org is refused only while the focused schema id is "15", the
                // literal getLeftTreeViewSchemaId returns by default. For other schemas it clears
                // the whole right tree.
                if ("15".equals(schemaId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("业务单元的根组织不允许移除。", "OrgViewSchemaBaseFormPlugin_15", "bos-org-formplugin", new Object[0]));
                    return false;
                }
            }
            // A checked id missing from the cached tree still reaches the veto list but has no
            // node to remove.
            treeNode = OrgTreeUtils.getNode(rootNode, nodeId);
            allDeleteNodeIds.add(nodeId);
            if (treeNode != null) {
                allDeleteNodeList.add(treeNode);
                // Loads descendants first so findAllChildren walks the full saved subtree, not
                // just the expanded part. An id can be listed twice when both a node and its
                // descendant are checked.
                queryAllSubOrgForDelete(schemaId, rootNode, treeNode);
                findAllChildren(treeNode, allDeleteNodeList, allDeleteNodeIds);
            }
        }
        if (!isViewDeleteAble(allDeleteNodeIds)) {
            return false;
        }
        // Runs only after every check passed, so a veto leaves caches and trees untouched.
        updateCacheWhenDeleteNode(selectedNodes, rootNode, allDeleteNodeList, isDeleteRootNode);
        return true;
    }

    /**
     * 查询要移除节点的所有下级组织,并补充到缓存树中
     *
     * @param schemaId
     * @param rootNode
     * @param treeNode
     */
    private void queryAllSubOrgForDelete(String schemaId, TreeNode rootNode, TreeNode treeNode) {
        // A null children list marks a leaf, which needs no query, as does a blank schema id.
        if (treeNode.getChildren() == null || StringUtils.isBlank(schemaId)) {
            return;
        } else {
            QFilter filters[], viewFilter, orgFilter, longNumberFilter;
            DynamicObject structObj;
            String longNumber;

            viewFilter = new QFilter("view", "=", Long.valueOf(schemaId));
            orgFilter = new QFilter("org", "=", Long.valueOf(treeNode.getId()));
            filters = new QFilter[]{viewFilter, orgFilter};

            // Needs the node's stored long number; an org with no stored row in this schema is
            // left as is.
            structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber", filters);
            if (structObj == null) {
                return;
            } else {
                String selectFields = "id,view,org,parent,longnumber,isctrlunit";
                longNumber = structObj.getString("longnumber");
                // Selects every stored descendant by long-number prefix. For example, "A!B"
                // matches "A!B!C" but not "A!BC".
                longNumberFilter = QFilter.like("longnumber", longNumber + "!" + "%");
                filters = new QFilter[]{viewFilter, longNumberFilter};

                // Rows are requested in long-number order, which places each parent's long number
                // before those of its descendants.
                Map<Object, DynamicObject> structObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, "longnumber");
                if (CollectionUtils.isEmpty(structObjMap)) {
                    return;
                } else {
                    DynamicObject orgObj;
                    String curParentId;
                    DynamicObject parentObj;
                    String nodeId;
                    String name;
                    String updateCache = this.getPageCache().get(KEY_UPDATENODE);
                    Map<String, Map<String, Object>> updateCacheMap = null;
                    if (StringUtils.isNotBlank(updateCache)) {
                        updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
                    }
                    String deleteCache = this.getPageCache().get(KEY_DELETENODE);
                    Map<String, Map<String, Object>> deleteCacheMap = null;
                    if (StringUtils.isNotBlank(deleteCache)) {
                        deleteCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
                    }
                    String orgTreeNodeFormat = OrgTreeUtils.getOrgTreeNodeFormat();
                    TreeNode node;
                    TreeNode parentNode;
                    boolean addCuLabel;
                    DynamicObject viewObj;
                    Map<String, TreeNode> subNodeMap = new HashMap<>(structObjMap.size());
                    for (DynamicObject subStructObj : structObjMap.values()) {
                        orgObj = subStructObj.getDynamicObject("org");
                        if (orgObj == null) {
                            continue;
                        }
                        // Orgs pending a move or removal are skipped, so their saved position does
                        // not reappear.
                        nodeId = orgObj.getString("id");
                        //如果存在于更新或删除缓存中,则跳过
                        if ((updateCacheMap != null && updateCacheMap.containsKey(nodeId)) || (deleteCacheMap != null && deleteCacheMap.containsKey(nodeId))) {
                            continue;
                        }
                        // A row without a parent gets an empty parent id.
                        parentObj = subStructObj.getDynamicObject("parent");
                        curParentId = "";
                        if (parentObj != null) {
                            curParentId = parentObj.getString("id");
                        }
                        addCuLabel = false;
                        viewObj = subStructObj.getDynamicObject("view");
                        if (viewObj != null && "16".equals(viewObj.getString("treetype"))
                                && subStructObj.getBoolean("isctrlunit")) {
                        }
                        name = formatOrgTreeNodeName(orgObj.getString("number"), orgObj.getString("name"), orgTreeNodeFormat, addCuLabel);
                        node = new TreeNode(curParentId, nodeId, name);
                        node.setLongNumber(subStructObj.getString("longnumber"));
                        subNodeMap.put(nodeId, node);
                        // A child whose parent was placed earlier joins that parent; otherwise it
                        // goes directly under treeNode.
                        parentNode = subNodeMap.get(curParentId);
                        if (parentNode == null) {
                            treeNode.addChild(node);
                        } else {
                            parentNode.addChild(node);
                        }
                    }
                    // The node belongs to the caller's deserialized root, so writing that root
                    // back keeps the loaded descendants.
                    updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, rootNode);
                    return;
                }
            }
        }
    }

    /**
     * 子类可实现附加业务判断
     *
     * @param allDeleteNodeIds
     * @return
     */
    public boolean isViewDeleteAble(List<String> allDeleteNodeIds) {
        return true;
    }

    /**
     * 移除节点时更新新增、更新、删除缓存,并刷新右树
     *
     * @param selectedNodes
     * @param rootNode
     * @param allDeleteNodeList
     * @param isDeleteRootNode
     */
    private void updateCacheWhenDeleteNode(List<Map<String, Object>> selectedNodes, TreeNode rootNode,
                                           List<TreeNode> allDeleteNodeList, boolean isDeleteRootNode) {
        // Removed orgs found in the add cache, then in the update cache, are only dropped from
        // that cache and from the list. The remaining ones are recorded in the delete cache.
        deleteNodeFromAddCache(rootNode, allDeleteNodeList);
        deleteNodeFromUpdateCache(rootNode, allDeleteNodeList);
        if (!allDeleteNodeList.isEmpty()) {
            int delCount = allDeleteNodeList.size();
            Map<String, Map<String, Object>> curDeleteCacheMap = new HashMap<>(delCount);
            String nodeId;
            String parentId;
            TreeNode parentNode;
            Map<String, Object> nodeMap;
            List<TreeNode> updateParentNodes = new ArrayList<>(delCount);
            // Each recorded node is detached from the cached root. A parent left childless is
            // redrawn as a leaf.
            for (TreeNode node : allDeleteNodeList) {
                parentId = node.getParentid();
                nodeId = node.getId();
                nodeMap = new HashMap<>();
                nodeMap.put("id", nodeId);
                nodeMap.put("parentid", parentId);
                nodeMap.put("text", node.getText());
                nodeMap.put("longnumber", node.getLongNumber());
                curDeleteCacheMap.put(nodeId, nodeMap);
                rootNode.deleteChildNode(nodeId);
                parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
                if (parentNode != null && Utils.isListEmpty(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
            // Merges into the stored delete cache; a later removal of the same org replaces its
            // entry.
            String deleteCache = this.getPageCache().get(KEY_DELETENODE);
            Map<String, Map<String, Object>> deleteCacheMap = null;
            if (StringUtils.isNotBlank(deleteCache)) {
                deleteCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(deleteCache, Map.class);
            }
            if (deleteCacheMap == null) {
                deleteCacheMap = curDeleteCacheMap;
            } else {
                deleteCacheMap.putAll(curDeleteCacheMap);
            }
            this.getPageCache().put(KEY_DELETENODE, SerializationUtils.toJsonString(deleteCacheMap));
            if (!updateParentNodes.isEmpty()) {
                TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
                bizViewTree.updateNodes(updateParentNodes);
            }
        }
        // Finally removes the checked nodes from the control and the cached root.
        deleteNodeFromViewTree(rootNode, isDeleteRootNode);
    }

    private void deleteNodeFromViewTree(TreeNode bizViewRootNode, boolean isDeleteRootNode) {
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        // Removing the root clears the control and drops the cached right root. Otherwise only the
        // checked ids are deleted.
        if (isDeleteRootNode) {
            bizViewTree.deleteAllNodes();
            bizViewRootNode = null;
        } else {
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
            for (String nodeId : bizViewParentIds) {
                if (bizViewRootNode != null) {
                    bizViewRootNode.deleteChildNode(nodeId);
                }
                bizViewTree.deleteNode(nodeId);
            }
        }
        updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, bizViewRootNode);

        this.getModel().setValue(IS_DATA_CHANGED_FLAG, Boolean.TRUE);
        // 切换树
        changeBizUnitTreeMulti(getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE) != null);
    }

    /**
     * Orgs only added in this edit are taken out of the add cache and out of allDeleteNodeList, so
     * they are not also recorded as deletions. The key is removed when the cache becomes empty.
     */
    private void deleteNodeFromAddCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        String addCache = this.getPageCache().get(KEY_ADDNODE);
        if (StringUtils.isBlank(addCache)) {
            return;
        }
        Map<String, Map<String, Object>> addCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(addCache, Map.class);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        getDeleteNodeFromCache(rootNode, allDeleteNodeList, addCacheMap, cacheNodeList, updateParentNodes);
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            bizViewTree.updateNodes(updateParentNodes);
        }
        if (cacheNodeList.isEmpty()) {
            return;
        }
        allDeleteNodeList.removeAll(cacheNodeList);
        if (addCacheMap == null || addCacheMap.isEmpty()) {
            this.getPageCache().remove(KEY_ADDNODE);
        } else {
            this.getPageCache().put(KEY_ADDNODE, SerializationUtils.toJsonString(addCacheMap));
        }
    }

    /**
     * Shared by both cache cleanups. Each node whose id is a cache key is removed from cacheMap,
     * collected in cacheNodeList and detached from the root. A parent left childless is collected
     * for redrawing as a leaf.
     */
    private void getDeleteNodeFromCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList,
                                        Map<String, Map<String, Object>> cacheMap, List<TreeNode> cacheNodeList, List<TreeNode> updateParentNodes) {
        String nodeId;
        TreeNode parentNode;
        for (TreeNode node : allDeleteNodeList) {
            nodeId = node.getId();
            if (cacheMap.containsKey(nodeId)) {
                cacheMap.remove(nodeId);
                cacheNodeList.add(node);
                rootNode.deleteChildNode(nodeId);
                parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
                if (parentNode != null && Utils.isListEmpty(parentNode.getChildren())) {
                    parentNode.setChildren(null);
                    updateParentNodes.add(parentNode);
                }
            }
        }
    }

    /**
     * Skipped when the add-cache step has already consumed every node.
     */
    private void deleteNodeFromUpdateCache(TreeNode rootNode, List<TreeNode> allDeleteNodeList) {
        if (allDeleteNodeList.isEmpty()) {
            return;
        }
        String updateCache = this.getPageCache().get(KEY_UPDATENODE);
        if (StringUtils.isBlank(updateCache)) {
            return;
        }
        Map<String, Map<String, Object>> updateCacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(updateCache, Map.class);
        if (updateCacheMap == null || updateCacheMap.isEmpty()) {
            return;
        }
        int count = allDeleteNodeList.size();
        List<TreeNode> cacheNodeList = new ArrayList<>(count);
        List<TreeNode> updateParentNodes = new ArrayList<>(count);
        getDeleteNodeFromCache(rootNode, allDeleteNodeList, updateCacheMap, cacheNodeList, updateParentNodes);
        if (!updateParentNodes.isEmpty()) {
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            bizViewTree.updateNodes(updateParentNodes);
        }
        if (cacheNodeList.isEmpty()) {
            return;
        }
        allDeleteNodeList.removeAll(cacheNodeList);
        if (updateCacheMap == null || updateCacheMap.isEmpty()) {
            this.getPageCache().remove(KEY_UPDATENODE);
        } else {
            this.getPageCache().put(KEY_UPDATENODE, SerializationUtils.toJsonString(updateCacheMap));
        }
    }

    @Override
    public void click(EventObject evt) {
        Object src = evt.getSource();
        if (!(src instanceof Button)) {
            return;
        }

        String itemKey = ((Button) src).getKey();
        TreeView bizUnitTree;
        // The two uncheck buttons clear every check on one tree. The add and remove buttons are
        // handled in beforeClick.
        if ("btn_uncheckunit".equals(itemKey)) {
            bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
            List<String> selectedUnitList = bizUnitTree.getTreeState().getSelectedNodeId();
            bizUnitTree.uncheckNodes(selectedUnitList);

        } else if ("btn_uncheckview".equals(itemKey)) {
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            List<String> bizViewParentIds = bizViewTree.getTreeState().getSelectedNodeId();
            bizViewTree.uncheckNodes(bizViewParentIds);

        } else if (BTN_SETCTRLUNIT.equals(itemKey) || "btn_delctrlunit".equals(itemKey)) {
            updateCtrlUnit(itemKey);
        }

    }

    /**
     * 设置或取消管控单元
     *
     * @param itemKey
     */
    private void updateCtrlUnit(String itemKey) {
        // Changes the control-unit flag directly in stored data. It runs only when no edits are
        // pending, and on success the stored rows are saved and the right tree relabelled.
        TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        List<String> selectedIds = getUpdateCtrlUnitNode(bizViewTree);
        if (selectedIds.isEmpty()) {
            return;
        }
        // Setting requires each checked org's parent to be a control unit already.
        // BaseDataServiceHelper.afterSetCtrlUintHandle is called before the flags are saved.
        boolean isAddCtrlUnit = BTN_SETCTRLUNIT.equals(itemKey);
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        String curSchemaId = getSchemaId(schemaTree);
        List<Map<String, Object>> selectedNodes = bizViewTree.getTreeState().getSelectedNodes();
        Object parentNodeId;
        if (isAddCtrlUnit) {
            List<String> parentNodeIds = new ArrayList<>(selectedNodes.size());
            for (Map<String, Object> nodeMap : selectedNodes) {
                parentNodeId = nodeMap.get("parentid");
                // A root with a blank parent needs no check. A checked parent becomes a control
                // unit in the same call, so it is not required to be one already.
                if (StringUtils.isBlank(parentNodeId) || selectedIds.contains(parentNodeId)) {
                    continue;
                }
                parentNodeIds.add(parentNodeId.toString());
            }

            if (!isCtrlUnitEditAddAble(curSchemaId, parentNodeIds)) {
                return;
            }

            //在保存管控单元之前执行
            BaseDataServiceHelper.afterSetCtrlUintHandle(curSchemaId, selectedIds);

        } else {
            // Clearing is refused for the root and for orgs that have children.
            if (!isCtrlUnitDeleteAble(curSchemaId, selectedNodes, selectedIds)) {
                return;
            }
        }

        updateCtrlUnit(curSchemaId, selectedIds, isAddCtrlUnit);

    }

    private List<String> getUpdateCtrlUnitNode(TreeView bizViewTree) {
        boolean isDataChanged = true;
        IPageCache pageCache = this.getPageCache();
        // Edits count as pending when a new schema is unsaved, or when the dirty flag is set and
        // the last loaded node is not the root "0".
        if (StringUtils.isBlank(pageCache.get(CACHE_NEW_SCHEMA_ID))) {
            //如果不是新增方案，判断方案是否修改
            if (!((Boolean) this.getModel().getValue(IS_DATA_CHANGED_FLAG)) || "0".equals(pageCache.get(LASTTIME_CLICK_NODE))) {
                isDataChanged = false;
            }
        }

        if (isDataChanged) {
            // An empty list makes the caller stop.
            this.getView().showTipNotification(ResManager.loadKDString("当前视图方案存在更新内容，请先保存。", "OrgViewSchemaBaseFormPlugin_16", "bos-org-formplugin", new Object[0]));
            return new ArrayList<>();
        }
        List<String> selectedIds = bizViewTree.getTreeState().getSelectedNodeId();
        if (Utils.isListEmpty(selectedIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先从右树勾选组织。", "OrgViewSchemaBaseFormPlugin_17", "bos-org-formplugin", new Object[0]));
            return new ArrayList<>();
        }
        return selectedIds;
    }

    /**
     * 如果直接上级不是管控单元,则不可以设置为管控单元
     *
     * @param curSchemaId
     * @param parentNodeIds
     * @return
     */
    private boolean isCtrlUnitEditAddAble(String curSchemaId, List<String> parentNodeIds) {
        // Queries at most one of the given parents that is stored as not a control unit, and names
        // it in the tip.
        String selectFields = "org.name name";
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(curSchemaId));
        QFilter cuFilter = new QFilter("isctrlunit", "=", Boolean.FALSE);
        QFilter orgFilter = new QFilter("org", "in", getLongTypeIds(parentNodeIds));
        QFilter[] filters = new QFilter[]{viewFilter, cuFilter, orgFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(" kd.bos.org.biz.view.OrgMainDataViewSchemaFormPlugin.isCtrlUnitEditAble",
                "bos_org_structure", selectFields, filters, "", 1);) {
            if (ds.hasNext()) {
                this.getView().showTipNotification(ds.next().getString("name") + ResManager.loadKDString("：上级组织不是管控单元，本组织不能设为管控单元。", "OrgViewSchemaBaseFormPlugin_18", "bos-org-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * 如果存在下级组织，则不可以取消管控单元, 根组织不允许取消管控单元
     *
     * @param curSchemaId
     * @param selectedNodes
     * @param selectedIds
     * @return
     */
    private boolean isCtrlUnitDeleteAble(String curSchemaId, List<Map<String, Object>> selectedNodes, List<String> selectedIds) {
        Object parentNodeId;
        // A blank parent id marks the root.
        for (Map<String, Object> nodeMap : selectedNodes) {
            parentNodeId = nodeMap.get("parentid");
            if (StringUtils.isBlank(parentNodeId)) {
                this.getView().showTipNotification(ResManager.loadKDString("根组织不允许取消管控单元。", "OrgViewSchemaBaseFormPlugin_19", "bos-org-formplugin", new Object[0]));
                return false;
            }
        }
        String selectFields = "org.name name";
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(curSchemaId));
        // isleaf false in the stored structure means the org has children; at most one row is
        // fetched to name in the tip.
        QFilter isLeafFilter = new QFilter("isleaf", "=", Boolean.FALSE);
        QFilter orgFilter = new QFilter("org", "in", getLongTypeIds(selectedIds));
        QFilter[] filters = new QFilter[]{viewFilter, isLeafFilter, orgFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet(" kd.bos.org.biz.view.OrgMainDataViewSchemaFormPlugin.isCtrlUnitEditAble",
                "bos_org_structure", selectFields, filters, "", 1);) {
            if (ds.hasNext()) {
                this.getView().showTipNotification(ds.next().getString("name")
                        + ResManager.loadKDString(ResManager.loadKDString("：存在下级组织，不允许取消管控单元。", "OrgViewSchemaBaseFormPlugin_20", "bos-org-formplugin", new Object[0]), "OrgViewSchemaBaseFormPlugin_20", "bos-org-formplugin", new Object[0]));
                return false;
            } else {
                return true;
            }
        }
    }


    private void updateCtrlUnit(String viewSchemaIdStr, List<String> orgIds, boolean isCtrlUnit) {
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(viewSchemaIdStr));
        QFilter orgFilter = new QFilter("org", "in", getLongTypeIds(orgIds));
        // Loads only rows whose flag differs from the target, so orgs already in that state are
        // skipped. When none remain, success is still reported.
        QFilter cuFilter = new QFilter("isctrlunit", "=", !isCtrlUnit);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter, cuFilter};
        String selectProperties = "org,isctrlunit";
        DynamicObject[] orgStrucArr = BusinessDataServiceHelper.load("bos_org_structure",
                selectProperties,
                filters);
        if (orgStrucArr == null || orgStrucArr.length == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OrgViewSchemaBaseFormPlugin_21", "bos-org-formplugin", new Object[0]));
            return;
        }
        DynamicObject orgObj;
        String orgId;
        List<String> updateOrgList = new ArrayList<>(orgStrucArr.length);
        Map<String, DynamicObject> orgObjMap = new HashMap<>(orgStrucArr.length);
        for (DynamicObject orgStrucObj : orgStrucArr) {
            orgStrucObj.set("isctrlunit", isCtrlUnit);
            orgObj = orgStrucObj.getDynamicObject("org");
            if (orgObj != null) {
                orgId = orgObj.getString("id");
                updateOrgList.add(orgId);
                orgObjMap.put(orgId, orgObj);
            }
        }
        // Saves the new flags before relabelling, so the tree shows only stored state.
        SaveServiceHelper.save(orgStrucArr);
        TreeNode rootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        if (rootNode == null || updateOrgList.isEmpty()) {
            return;
        }
        List<TreeNode> nodes = new ArrayList<>(updateOrgList.size());
        TreeNode node;
        String nodeName;
        String orgTreeNodeFormat = OrgUnitServiceHelper.getOrgTreeNodeFormat();
        for (String id : updateOrgList) {
            node = OrgTreeUtils.getNode(rootNode, id);
            if (node == null) {
                continue;
            }
            nodeName = node.getText();
            // Setting rebuilds the text from the org's number and name plus the suffix, or appends
            // the suffix when the org object is missing. Clearing cuts the text before the suffix.
            if (isCtrlUnit) {
                orgObj = orgObjMap.get(id);
                if (orgObj == null) {
                    nodeName += LABEL_CU;
                } else {
                    nodeName = formatOrgTreeNodeName(orgObj.getString("number"), orgObj.getString("name"), orgTreeNodeFormat, true);
                }
            } else {
                nodeName = StringUtils.substringBeforeLast(nodeName, LABEL_CU);
            }
            node.setText(nodeName);
            nodes.add(node);
        }
        // Redraws and re-checks the changed nodes, then writes the cached root back.
        TreeView treeView = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
        treeView.updateNodes(nodes);
        treeView.checkNodes(nodes);
        updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, rootNode);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OrgViewSchemaBaseFormPlugin_21", "bos-org-formplugin", new Object[0]));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Yes on any prompt first clears the search text and search caches.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            /** 清除搜索文本及搜索树缓存 */
            this.clearSearchText();
            switch (callBackId) {
                case "saveWhenNew":
                    // Yes to the new-schema prompt discards the edits and creates the schema.
                    this.addNewViewSchema();
                    break;

                case SAVE_WHEN_CLICK_NODE:
                    // Yes to leaving a schema discards its edits, or the unsaved new node, and
                    // reloads the trees for the now focused node.
                    this.deleteNewSchemaNode();
                    break;

                case "deleteNewSchema":
                    this.deleteNewSchemaNode();
                    break;

                default:
                    break;
            }
        } else {
            switch (callBackId) {
                case SAVE_WHEN_CLICK_NODE:
                    // Any other answer to the leave prompt refocuses the last loaded node. The
                    // parent id "0" only fills the node passed to focusNode.
                    String lastClickNodeId = this.getPageCache().get(LASTTIME_CLICK_NODE);
                    if (StringUtils.isNotBlank(lastClickNodeId)) {
                        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
                        TreeNode lastClickNode = new TreeNode("0", lastClickNodeId, "");
                        schemaTree.focusNode(lastClickNode);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 删除新增方案节点
     */
    private void deleteNewSchemaNode() {
        IPageCache pageCache = this.getPageCache();
        String newSchemaId = pageCache.get(CACHE_NEW_SCHEMA_ID);
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        TreeNode rootNodeFromCache = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
        // Removes the unsaved new node, if any, from the cached root copy and the control, and
        // clears the new-schema marker.
        if (StringUtils.isNotBlank(newSchemaId)) {
            rootNodeFromCache.deleteChildNode(newSchemaId);
            schemaTree.deleteNode(newSchemaId);
            pageCache.remove(CACHE_NEW_SCHEMA_ID);
        }
        // All pending edits are discarded, and the dirty flag is reset.
        this.clearCache();

        //通过调用树点击事件重新更新相关联的数据
        Map<String, Object> focusNode = schemaTree.getTreeState().getFocusNode();
        // With no focus left, the method clicks a node. It tries the function node of the model's
        // tree type id, else the last function's last schema, else the root. The flag and new id
        // were just cleared, so the click passes the unsaved-changes check unless its id equals
        // the last loaded one.
        if (focusNode == null) {
            TreeNode bizNode = null;
            DynamicObject bizObj = (DynamicObject) getModel().getValue(TREE_TYPE_ID);
            if (bizObj != null) {
                bizNode = OrgTreeUtils.getNode(rootNodeFromCache, getBizNodeId(bizObj));
            }

            if (bizNode == null) {
                List<TreeNode> children = rootNodeFromCache.getChildren();
                if (CollectionUtils.isEmpty(children)) {
                    bizNode = rootNodeFromCache;
                } else {
                    bizNode = children.get(children.size() - 1);
                    List<TreeNode> viewChildren = bizNode.getChildren();
                    if (!CollectionUtils.isEmpty(viewChildren)) {
                        bizNode = viewChildren.get(viewChildren.size() - 1);
                    }
                }
            }

            fireClickSchemaTree(schemaTree, bizNode);
        } else {
            // A focused node is reloaded directly, bypassing treeNodeClick's checks.
            String parentId = focusNode.get("parentid").toString();
            String nodeId = focusNode.get("id").toString();
            loadViewTree(parentId, nodeId);
        }
    }

    private void fireClickSchemaTree(TreeView schemaTree, TreeNode treeNode) {
        fireClickSchemaTree(schemaTree, treeNode.getParentid(), treeNode.getId());
    }

    private void fireClickSchemaTree(TreeView schemaTree, String parentId, String nodeId) {
        // Registers the listener before calling the control's treeNodeClick, which the plugin
        // handles in its own treeNodeClick.
        this.registerTreeListener(schemaTree);
        schemaTree.treeNodeClick(parentId, nodeId);
    }

    /**
     * 清除搜索框的搜索文字
     */
    private void clearSearchText() {
        // Empties both boxes and the search-result caches that OrgTreeUtils keeps in the page
        // cache.
        Search orgsearchap = (Search) this.getView().getControl(ORG_SEARCHAP);
        if (orgsearchap != null) {
            orgsearchap.setSearchKey("");
        }

        Search viewsearchap = (Search) this.getView().getControl("viewsearchap");
        if (viewsearchap != null) {
            viewsearchap.setSearchKey("");
        }

        OrgTreeUtils.removeAllSearchTreeNodeCache(this.getPageCache());
    }

    public Object getPkValue() {
        // Returns the model's "id" value. For a new schema this is the generated id before saving,
        // which search, checks and lazy loads of the right tree use.
        return this.getModel().getValue("id");
    }

    /**
     * 点击方案树节点后,重新加载业务单元树和视图方案树
     *
     * @param evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Loads only when the node differs from the last loaded one and no confirm was needed.
        if (isReloadAfterTreeNodeClick(evt)) {
            loadViewTree(evt.getParentNodeId().toString(), evt.getNodeId().toString());
        }
    }

    /**
     * 加载视图方案树和业务单元树
     *
     * @param parentId
     * @param nodeId
     */
    private void loadViewTree(String parentId, String nodeId) {
        // Loads the left and right trees on the pool threads and waits on the right tree first.
        // Only when both finish is the left tree's source stored as the original view schema. A
        // failure or interrupt is logged and leaves the original schema unchanged.
        Future<String> leftTree = threadPool.submit(() -> loadLeftTreeAfterClick(parentId, nodeId));
        Future<Boolean> rightTree = threadPool.submit(() -> {
            loadRightTreeAfterClick(nodeId);
            return Boolean.TRUE;
        });
        try {
            if (rightTree.get()) {
                changeOriginalViewScheme(leftTree.get());
            }
        } catch (InterruptedException e) {
            log.error("加载组织结构失败", e);
        } catch (ExecutionException e) {
            log.error("加载组织结构失败", e);
        }
    }

    /**
     * 判断是否需要重新加载方案树
     *
     * @param evt
     * @return
     */
    private boolean isReloadAfterTreeNodeClick(TreeNodeEvent evt) {
        IPageCache pageCache = this.getPageCache();
        String nodeId = evt.getNodeId().toString();
        // Clicking the last loaded node again does nothing.
        if (nodeId.equals(pageCache.get(LASTTIME_CLICK_NODE))) {
            return false;
        }
        boolean isDataChanged = true;
        // Edits are pending when a new schema is unsaved, or when the dirty flag is set and the
        // last loaded node is not the root "0".
        if (StringUtils.isBlank(pageCache.get(CACHE_NEW_SCHEMA_ID))) {
            //如果不是新增方案，判断方案是否修改
            if (!((Boolean) this.getModel().getValue(IS_DATA_CHANGED_FLAG)) || "0".equals(pageCache.get(LASTTIME_CLICK_NODE))) {
                isDataChanged = false;
            }
        }
        // With pending edits a confirm is shown, and the reload happens only through
        // confirmCallBack.
        if (isDataChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SAVE_WHEN_CLICK_NODE, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回保存", "OrgViewSchemaBaseFormPlugin_3", "bos-org-formplugin", new Object[0]));//取消按钮
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接切换", "OrgViewSchemaBaseFormPlugin_22", "bos-org-formplugin", new Object[0]));//确认按钮
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接切换方案？\r\n 若不保存，将丢失这些更改。", "OrgViewSchemaBaseFormPlugin_23", "bos-org-formplugin", new Object[0]);
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 切换原始视图方案
     *
     * @param schemeId
     */
    private void changeOriginalViewScheme(String schemeId) {
        // A new left source invalidates the fully loaded flags of both trees.
        this.getPageCache().remove(CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED);
        this.getPageCache().remove(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED);
        // The data-changed state is saved and restored around setValue, so this bookkeeping field
        // does not count as a user edit.
        boolean dataChanged = getModel().getDataChanged();
        getModel().setValue(ORIGINAL_VIEWSCHEMA, schemeId);
        getModel().setDataChanged(dataChanged);
    }

    private String loadLeftTreeAfterClick(String parentId, String nodeId) {
        String schemeId = getLeftTreeViewSchemaId();
        // A business-function node, whose id contains a backslash, loads the standard left schema.
        if (nodeId.indexOf("\\") > -1) {
            // 点击的是业务职能节点，则加载左树默认视图方案
            initViewTree(AP_BIZ_UNIT_TREE, "0", schemeId);
            return schemeId;
        }
        // For a schema node, the tree type is its parent's id before the first backslash. If the
        // parent is not cached, the standard id is returned without reloading the left tree.
        TreeNode schemaRootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
        TreeNode parentNode = OrgTreeUtils.getNode(schemaRootNode, parentId);
        if (parentNode == null) {
            return schemeId;
        }
        String treetype = StringUtils.substringBefore(parentNode.getId(), "\\");
        return loadDefaultViewTree(treetype, nodeId);
    }

    /**
     * 加载业务单元树的默认视图方案
     *
     * @param treetype        业务职能
     * @param currentSchemeId 当前视图方案在左树中的id
     */
    private String loadDefaultViewTree(String treetype, String currentSchemeId) {
        String schemeId = getLeftTreeViewSchemaId();
        // Tree type "16" always uses the standard left schema.
        if ("16".equals(treetype)) {
            initViewTree(AP_BIZ_UNIT_TREE, "0", schemeId);
            return schemeId;
        }

        QFilter defaultFilter = new QFilter("isdefault", "=", Boolean.TRUE);
        QFilter treeTypeFilter = new QFilter("treetype", "=", treetype);
        QFilter[] filters = new QFilter[]{defaultFilter, treeTypeFilter};
        // 查询该业务职能的默认视图方案
        DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_viewschema", "id", filters);
        if (viewObj == null || currentSchemeId.equals(viewObj.getString("id"))) {
            // 没有其他默认方案时，加载左树默认视图方案
            initViewTree(AP_BIZ_UNIT_TREE, "0", schemeId);
        } else {
            schemeId = viewObj.getString("id");
            initViewTree(AP_BIZ_UNIT_TREE, "0", schemeId);
        }
        return schemeId;
    }

    private void loadRightTreeAfterClick(String nodeId) {
        // A business-function click is redirected to its first schema, which is opened and
        // focused. A function without schemas passes its own id on, which loads a blank model that
        // carries its tree type id.
        if (nodeId.indexOf("\\") > -1) {
            TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
            TreeNode schemaRootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
            TreeNode bizNode = OrgTreeUtils.getNode(schemaRootNode, nodeId);
            if (bizNode == null) {
                return;
            }

            List<TreeNode> schemaChildren = bizNode.getChildren();
            // 选中第一个视图方案并聚焦
            if (Utils.isListNotEmpty(schemaChildren)) {
                bizNode.setIsOpened(true);
                schemaTree.updateNode(bizNode);
                TreeNode defaultViewNode = schemaChildren.get(0);
                schemaTree.focusNode(defaultViewNode);
                nodeId = defaultViewNode.getId();
            }
        }

        // Search text is cleared after the trees change, so old results do not apply to the new
        // schema.
        this.doSchemaTreeNodeClick(nodeId);

        clearSearchText();
    }

    private void doSchemaTreeNodeClick(String nodeId) {
        TreeView bizUnitTree = (TreeView) this.getControl(AP_BIZ_UNIT_TREE);
        // Clears left checks, records the node as last loaded and drops the cached right root
        // before branching.
        List<String> selectedUnitList = bizUnitTree.getTreeState().getSelectedNodeId();
        bizUnitTree.uncheckNodes(selectedUnitList);
        this.getPageCache().put(LASTTIME_CLICK_NODE, nodeId);
        this.getPageCache().remove(CACHE_ORG_VIEW_TREE_ROOTNODE);
        // 判断是不是新增的方案
        String newSchemaId = this.getPageCache().get(CACHE_NEW_SCHEMA_ID);
        // An unsaved new schema only empties the right tree; its edit caches stay.
        if (StringUtils.isNotBlank(newSchemaId) && newSchemaId.equals(nodeId)) {
            TreeView bizviewtree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            bizviewtree.deleteAllNodes();
        } else {
            // The root "0" blanks the model, the right tree and every edit cache.
            if ("0".equals(nodeId)) {
                TreeView bizviewtree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
                bizviewtree.deleteAllNodes();
                changeSchema("0");
            } else {
                TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
                // Any other node switches to edit status, rebuilds the right tree from stored data
                // and loads the model. The dirty state and edit caches are then reset.
                this.getView().setStatus(OperationStatus.EDIT);
                this.initViewTree(AP_BIZ_VIEW_TREE, "0", nodeId);
                changeSchema(nodeId);
                TreeNode schemaRootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);
                schemaTree.focusNode(OrgTreeUtils.getNode(schemaRootNode, nodeId));
                //切换树
                changeBizUnitTreeMulti(getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE) != null);
                this.getModel().setDataChanged(false);
                clearCache();
            }
        }

    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        // Only the left tree uses the left-tree handler. Any other registered tree, including the
        // schema tree, goes to the right-tree handler.
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            this.orgUnitTreeNodeCheck(evt);
        } else {
            this.orgViewTreeNodeCheck(evt);
        }
    }

    /**
     * 业务单元树勾选
     *
     * @param evt
     */
    public void orgUnitTreeNodeCheck(TreeNodeCheckEvent evt) {
        // The left tree cascades under its source schema when IS_CHECK_UNIT_CHILD is set.
        this.treeNodeCheck(evt, this.getLeftOriginalViewSchemaId(), (Boolean) this.getModel().getValue(IS_CHECK_UNIT_CHILD), CACHE_ORG_UNIT_TREE_ROOTNODE);
    }

    /**
     * 视图方案树勾选
     *
     * @param evt
     */
    public void orgViewTreeNodeCheck(TreeNodeCheckEvent evt) {
        // The right tree cascades under the model id when IS_CHECK_VIEW_CHILD is set.
        this.treeNodeCheck(evt, this.getPkValue().toString(), (Boolean) this.getModel().getValue(IS_CHECK_VIEW_CHILD), CACHE_ORG_VIEW_TREE_ROOTNODE);
    }

    private void treeNodeCheck(TreeNodeCheckEvent evt, String schemaId, boolean isCheckChildren, String rootNodeCacheKey) {
        // Without cascading, the control handles the check alone.
        if (!isCheckChildren) {
            return;
        }
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = evt.getNodeId().toString();
        TreeNode rootNode = getRootNodeFromCache(rootNodeCacheKey);
        // Checking cascades to all descendants, loading unloaded ones. Unchecking clears only the
        // descendants already in the cached tree.
        if (evt.getChecked()) {
            this.checkNode(schemaId, treeView, rootNode, nodeId, rootNodeCacheKey, isCheckChildren);
        } else {
            TreeNode nodeCache = OrgTreeUtils.getNode(rootNode, nodeId);
            if (nodeCache != null) {
                List<TreeNode> allChildren = new ArrayList<>();
                this.findAllChildren(nodeCache, allChildren, null);
                List<String> nodes = new ArrayList<>(allChildren.size() + 1);
                nodes.add(nodeId);
                for (TreeNode node : allChildren) {
                    nodes.add(node.getId());
                }
                treeView.uncheckNodes(nodes);
            }
        }
    }

    /**
     * 勾选节点,同时勾选所有子节点
     *
     * @param treeView
     * @param rootNode
     * @param nodeId
     */
    private void checkNode(String schemaId, TreeView treeView, TreeNode rootNode, String nodeId, String rootNodeCacheKey, boolean isCheckChildren) {
        String treeKey = treeView.getKey();

        //从缓存中获取子节点
        boolean isOpened = false;
        // An opened cached node counts as fully loaded. The exception is the root, which counts
        // only while its tree's fully loaded flag exists. An unopened cached node is marked opened
        // and the root written back.
        TreeNode nodeCache = OrgTreeUtils.getNode(rootNode, nodeId);
        List<TreeNode> allChildren = new ArrayList<>();
        if (nodeCache != null) {
            this.findAllChildren(nodeCache, allChildren, null);
            if (nodeCache.getIsOpened()) {
                if (StringUtils.isBlank(nodeCache.getParentid())) {
                    // 根节点只有在已加载全部下级的标记存在时才视为已展开
                    String nodeCheckedCache = this.getPageCache().get(CACHE_ORG_UNIT_TREE_ROOTNODE.equals(rootNodeCacheKey) ? CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED : CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED);
                    if (nodeCheckedCache != null) {
                        isOpened = true;
                    }
                } else {
                    isOpened = true;
                }
            } else {
                nodeCache.setIsOpened(true);
                updateRootNodeCache(rootNodeCacheKey, rootNode);
            }
        }
        //如果没加载(或者不在缓存中),则从数据库中加载
        if (!isOpened) {
            List<TreeNode> nodeList = queryViewTreeNodeChildren(treeKey, nodeId, schemaId, isCheckChildren);
            treeView.addNodes(nodeList);
            allChildren.addAll(nodeList);
        }
        treeView.checkNodes(allChildren);
    }

    /**
     * 从节点缓存中获取所有子节点
     *
     * @param treeNode
     * @param allChildren
     * @param allDeleteNodeIds can be null
     */
    private void findAllChildren(TreeNode treeNode, List<TreeNode> allChildren, List<String> allDeleteNodeIds) {
        // Depth-first walk that appends every descendant in pre-order. The id list is optional.
        List<TreeNode> children = treeNode.getChildren();
        if (Utils.isListEmpty(children)) {
            return;
        }
        for (TreeNode node : children) {
            allChildren.add(node);
            if (allDeleteNodeIds != null) {
                allDeleteNodeIds.add(node.getId());
            }
            this.findAllChildren(node, allChildren, allDeleteNodeIds);
        }
    }


    /**
     * 查询组织树,异步加载
     *
     * @param evt
     */
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        String nodeId = evt.getNodeId().toString();
        // Lazy expansion handler. The left tree loads children under its source schema. The right
        // tree may also turn the node into a leaf.
        switch (treeKey) {
            case AP_BIZ_UNIT_TREE:
                treeView.addNodes(queryViewTreeNodeChildren(treeKey, nodeId, getLeftOriginalViewSchemaId()));
                break;
            case OrgViewSchemaBaseFormPlugin.AP_BIZ_VIEW_TREE:
                queryTreeNodeChildrenBizViewTree(treeView, nodeId);
                break;
            default:
                break;
        }
    }

    private void queryTreeNodeChildrenBizViewTree(TreeView treeView, String nodeId) {
        String schemaId = this.getPkValue().toString();
        List<TreeNode> children = queryViewTreeNodeChildren(AP_BIZ_VIEW_TREE, nodeId, schemaId);
        // No remaining children, for example because every child was moved or removed in this
        // edit, turns the cached node into a leaf so the control stops showing an expander.
        if (children.isEmpty()) {
            TreeNode rightRootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
            if (rightRootNode != null) {
                TreeNode treeNode = OrgTreeUtils.getNode(rightRootNode, nodeId);
                if (treeNode != null) {
                    treeNode.setChildren(null);
                    treeView.updateNode(treeNode);
                    updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, rightRootNode);
                }
            }
        } else {
            treeView.addNodes(children);
        }
    }

    private void initSchemaTree() {
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        // The root "0" opens expanded. It holds one opened node per business function that is
        // enabled and visible, excluding id 1 and any that fail the subclass filter.
        TreeNode rootNode = new TreeNode("", "0", SCHEMA_ROOT_NAME);
        rootNode.setIsOpened(true);

        QFilter schemaFilter = this.getSchemaFixedFilter();
        QFilter treetypeFilter = this.getTreeTypeFilter();
        if (treetypeFilter != null) {
            schemaFilter = schemaFilter.and(treetypeFilter);
        }
        QFilter[] filters = new QFilter[]{schemaFilter};
        String selectFields = "id,fnumber,fname";
        Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", selectFields, filters, "fnumber");
        // With no matching function, nothing is drawn or cached.
        if (bizMap == null || bizMap.isEmpty()) {
            return;
        } else {
            String parentId = "0";
            DynamicObject bizObj;
            String treetype;
            String nodeId;
            TreeNode node;
            List<TreeNode> nodeList = null;
            int count = bizMap.size();
            nodeList = new ArrayList<>(count);

            Map<String, TreeNode> bizNodeMap = new HashMap<>(count);
            for (Map.Entry<Object, DynamicObject> entry : bizMap.entrySet()) {
                bizObj = entry.getValue();
                treetype = bizObj.getString("fnumber");
                nodeId = getBizNodeId(bizObj);
                node = new TreeNode(parentId, nodeId, bizObj.getString("fname"));
                node.setIsOpened(true);
                node.setColor("#7f00ff");
                nodeList.add(node);
                bizNodeMap.put(treetype, node);
            }

            // Places the schemas under their functions before the tree is drawn and cached as
            // JSON. The first schema placed is then clicked so both org trees load.
            TreeNode firstViewNode = getFirstViewNodeForInitSchemaTree(bizNodeMap);
            rootNode.setChildren(nodeList);
            schemaTree.addNode(rootNode);
            this.getPageCache().put(CACHE_SCHEMA_TREE_ROOTNODE, SerializationUtils.toJsonString(rootNode));
            if (firstViewNode != null) {
                fireClickSchemaTree(schemaTree, firstViewNode);
            }
        }
    }

    // 业务职能节点ID: 编码\ID
    private String getBizNodeId(DynamicObject bizObj) {
        // For example, number "10" and id "123" give "10\123". The backslash is how other methods
        // tell function nodes from schema nodes.
        return bizObj.getString("fnumber") + "\\" + bizObj.getString("id");
    }

    private TreeNode getFirstViewNodeForInitSchemaTree(Map<String, TreeNode> bizNodeMap) {
        // Each schema goes under the function node whose number equals its tree type, carrying its
        // tree type id object as data. Schemas of functions not shown are skipped.
        String selectFields = "id,number,name,treetype,treetypeid";
        QFilter viewSchemailter = this.getViewSchemaFilter();
        QFilter[] filters = null;
        if (viewSchemailter != null) {
            filters = new QFilter[]{viewSchemailter};
        }
        // Rows are requested default-first, then by number, and the first schema placed is
        // returned for the initial click.
        Map<Object, DynamicObject> viewSchemaMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
                selectFields,
                filters,
                "isdefault desc,number");
        if (viewSchemaMap == null || viewSchemaMap.isEmpty()) {
            return null;
        } else {
            TreeNode bizNode;
            DynamicObject viewObj;
            String viewParentId;
            String id;
            String name;
            TreeNode firstViewNode = null;
            List<TreeNode> children = null;
            TreeNode node;
            for (Map.Entry<Object, DynamicObject> entry : viewSchemaMap.entrySet()) {
                viewObj = entry.getValue();
                //获取所属业务职能节点
                bizNode = bizNodeMap.get(viewObj.getString("treetype"));
                if (bizNode == null) {
                    continue;
                }
                children = bizNode.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    bizNode.setChildren(children);
                }
                viewParentId = bizNode.getId();
                id = viewObj.getString("id");
                name = viewObj.getString("name");
                node = new TreeNode(viewParentId, id, name);
                node.setData(viewObj.getDynamicObject(TREE_TYPE_ID));
                children.add(node);
                if (firstViewNode == null) {
                    firstViewNode = node;
                }
            }
            return firstViewNode;
        }
    }

    private QFilter getSchemaFixedFilter() {
        // Enabled and visible functions, excluding the one with id 1.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
        enableFilter = enableFilter.and(visiableFilter);
        //排除id为1的业务职能
        QFilter adminFilter = new QFilter("id", "!=", 1L);
        enableFilter = enableFilter.and(adminFilter);
        return enableFilter;
    }

    /**
     * 初始化根节点及其下级节点
     *
     * @param treeKey
     * @param parentId
     * @param schemaId
     */
    public void initViewTree(String treeKey, String parentId, String schemaId) {
        TreeView treeView = (TreeView) this.getControl(treeKey);
        // Rebuilds a tree from a schema's stored structure: the root plus its direct children. If
        // the right tree comes out empty, the left tree becomes single-select. All checks are
        // cleared at the end.
        TreeNode rootNode = initViewTreeRootNode(treeView, schemaId);
        if (rootNode == null) {
            if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                TreeView unitTreeView = (TreeView) getControl(AP_BIZ_UNIT_TREE);
                unitTreeView.setMulti(false);
            }
        } else {
            treeView.addNodes(queryViewTreeNodeChildren(treeKey, rootNode.getId(), schemaId));
        }
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
    }

    private TreeNode initViewTreeRootNode(TreeView treeView, String schemaId) {
        // Clears the control first, so schema "0" or no stored rows leave it empty.
        treeView.deleteAllNodes();
        if ("0".equals(schemaId)) {
            return null;
        }
        List<TreeNode> nodes = queryViewTreeNodeChildren(treeView.getKey(), "0", schemaId);
        if (Utils.isListEmpty(nodes)) {
            return null;
        }
        // The first top-level row becomes the root, with an empty parent id and opened. It is
        // cached under the left or right root key depending on the tree.
        TreeNode rootNode = nodes.get(0);
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        updateRootNodeCache(AP_BIZ_UNIT_TREE.equals(treeView.getKey()) ? CACHE_ORG_UNIT_TREE_ROOTNODE : CACHE_ORG_VIEW_TREE_ROOTNODE, rootNode);
        treeView.addNode(rootNode);
        treeView.focusNode(rootNode);
        return rootNode;
    }

    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId) {
        return queryViewTreeNodeChildren(treeKey, parentId, schemaId, false);
    }

    public List<TreeNode> queryViewTreeNodeChildren(String treeKey, String parentId, String schemaId, boolean isCheckChildren) {
        // "0" and business-function ids have no stored structure, so they return an empty list.
        if ("0".equals(schemaId) || schemaId.indexOf("\\") != -1) {
            return new ArrayList<>(0);
        }
        String rootNodeCacheKey;
        TreeNode rootNode;
        // Picks the cached root that new nodes are merged into. Any other tree key reads the left
        // root, since getRootNodeFromCache maps unknown keys there.
        if (AP_BIZ_UNIT_TREE.equals(treeKey)) {
            rootNodeCacheKey = CACHE_ORG_UNIT_TREE_ROOTNODE;
            rootNode = getRootNodeFromCache(CACHE_ORG_UNIT_TREE_ROOTNODE);
        } else if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
            rootNodeCacheKey = CACHE_ORG_VIEW_TREE_ROOTNODE;
            rootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        } else {
            rootNodeCacheKey = schemaId;
            rootNode = getRootNodeFromCache(schemaId);
        }

        String selectFields = "org,org.number number,org.name name,parent,longnumber,isleaf,isctrlunit,view.treetype treetype";
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(schemaId));
        // Disabled orgs and frozen rows are never loaded.
        QFilter orgEnableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        viewFilter = viewFilter.and(orgEnableFilter);

        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
        viewFilter = viewFilter.and(freezeFilter);

        // The sort fields are resolved once per page and cached. Level comes first, so parents are
        // merged into the cached tree before their children.
        String sortFields = getPageCache().get("sortFields");
        if (StringUtils.isBlank(sortFields)) {
            sortFields = OrgUnitServiceHelper.getOrgStructureSortFields();
            sortFields = "level," + sortFields;
            getPageCache().put("sortFields", sortFields);
        }
        QFilter parentFilter = getQueryChildrenFilterByParent(treeKey, rootNode, isCheckChildren, parentId);
        QFilter[] filters = null;
        filters = new QFilter[]{viewFilter, parentFilter};
        DynamicObjectCollection orgStrucCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, sortFields);
        if (Utils.isListEmpty(orgStrucCol)) {
            return new ArrayList<>(0);
        }
        String nodeId;
        String name;
        TreeNode node;
        String curParentId;
        String longNumber;
        int count = orgStrucCol.size();
        List<TreeNode> nodeList = new ArrayList<>(count);
        List<String> newParentList = getUpdateCache(treeKey);
        List<String> deleteList = getDeleteCache(treeKey);
        //标记可能不是叶子节点的节点,便于清除
        Map<String, TreeNode> notLeafNodeMap = new HashMap<>(count);
        List<String> notLeafNodeIds = new ArrayList<>(count);
        TreeNode parentNode;
        DynamicObject strucObj;
        String orgTreeNodeFormat = OrgTreeUtils.getOrgTreeNodeFormat();
        for (Object row : orgStrucCol) {
            strucObj = (DynamicObject) row;
            nodeId = strucObj.getString("org");
            // Right-tree orgs pending a move or removal are skipped, so saved data does not undo
            // the edit.
            if (newParentList.contains(nodeId) || deleteList.contains(nodeId)) {
                // 在更新或删除缓存中的节点不再加载
                continue;
            }
            curParentId = strucObj.getString("parent");
            name = formatOrgTreeNodeName(strucObj, orgTreeNodeFormat);
            longNumber = strucObj.getString("longnumber");
            node = new TreeNode(curParentId, nodeId, name);
            node.setLongNumber(longNumber);
            // A stored non-leaf gets an empty children list so the control shows an expander.
            // rebuildTreeNodeLeaf then checks that some child passes the same filters.
            if (!strucObj.getBoolean("isleaf")) {
                node.setChildren(new ArrayList<>());
                if (!"0".equals(nodeId)) {
                    notLeafNodeIds.add(nodeId);
                    notLeafNodeMap.put(nodeId, node);
                }
            }
            nodeList.add(node);

            //将新节点加入缓存树
            if (rootNode != null) {
                if (OrgTreeUtils.getNode(rootNode, nodeId) == null) {
                    parentNode = OrgTreeUtils.getNode(rootNode, curParentId);
                    if (parentNode == null) {
                        rootNode.addChild(node);
                    } else {
                        parentNode.addChild(node);
                    }
                }
            }
        }
        rebuildTreeNodeLeaf(notLeafNodeMap, notLeafNodeIds, viewFilter);
        if (rootNode != null) {
            updateRootNodeCache(rootNodeCacheKey, rootNode);
        }
        return nodeList;
    }

    /**
     * 按上级或长编码构造查询下级节点的过滤条件
     *
     * @param treeKey
     * @param rootNode
     * @param isCheckChildren
     * @param parentId
     * @return
     */
    private QFilter getQueryChildrenFilterByParent(String treeKey, TreeNode rootNode, boolean isCheckChildren, String parentId) {
        // Cascading from a cached node with a long number selects every descendant by prefix.
        // Otherwise direct children are selected by a numeric parent id.
        String longnumber = "";
        if (isCheckChildren && rootNode != null) {
            TreeNode curNode = OrgTreeUtils.getNode(rootNode, parentId);
            if (curNode != null) {
                longnumber = curNode.getLongNumber();
            }
        }
        QFilter parentFilter = null;
        if (StringUtils.isBlank(longnumber)) {
            parentFilter = new QFilter("parent", "=", Long.valueOf(parentId));
        } else {
            // 根节点勾选时,记录已加载全部下级的标记
            if (longnumber.indexOf("!") == -1) {
                if (AP_BIZ_VIEW_TREE.equals(treeKey)) {
                    getPageCache().put(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED, "");
                } else {
                    getPageCache().put(CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED, "");
                }
            }
            parentFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");
        }
        return parentFilter;
    }

    /**
     * 格式化视图方案树名称
     * 编码-名称（CU）
     *
     * @param strucObj
     * @return
     */
    protected String formatOrgTreeNodeName(DynamicObject strucObj, String orgTreeNodeFormat) {
        boolean addCuLabel = false;
        // The CU label is added only for tree type "16" rows flagged as control units.
        if ("16".equals(strucObj.getString("treetype")) && strucObj.getBoolean("isctrlunit")) {
            addCuLabel = true;
        }
        return formatOrgTreeNodeName(strucObj.getString("number"), strucObj.getString("name"), orgTreeNodeFormat, addCuLabel);
    }

    /**
     * 格式化视图方案树名称
     * 编码-名称（CU）
     *
     * @param number
     * @param name
     * @return
     */
    protected String formatOrgTreeNodeName(String number, String name, String orgTreeNodeFormat, boolean addCuLabel) {
        // The base text follows the page's org node format from OrgTreeUtils; the suffix is
        // appended after it.
        name = OrgTreeUtils.formatOrgTreeNodeName(number, name, orgTreeNodeFormat);
        if (addCuLabel) {
            name += LABEL_CU;
        }
        return name;
    }

    /**
     * 重新确认是否是叶子节点
     * notLeafNodeMap中剩下的节点没有下级,设为叶子节点
     *
     * @param notLeafNodeMap
     * @param notLeafNodeIds
     * @param viewFilter
     */
    private void rebuildTreeNodeLeaf(Map<String, TreeNode> notLeafNodeMap, List<String> notLeafNodeIds, QFilter viewFilter) {
        if (notLeafNodeIds.isEmpty()) {
            return;
        }
        // Nodes that appear as a parent under the same filters keep their expander. The rest get
        // null children and show as leaves. The map is changed in place.
        QFilter parentFilter = new QFilter("parent", "in", getLongTypeIds(notLeafNodeIds));
        QFilter[] filters = new QFilter[]{viewFilter, parentFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.biz.view.OrgViewSchemaFormPlugin.rebuildTreeNodeLeaf",
                "bos_org_structure", "parent", filters, "");) {
            if (ds.hasNext()) {
                for (Row row : ds) {
                    notLeafNodeMap.remove(row.getString("parent"));
                }
            }
        }
        for (TreeNode node : notLeafNodeMap.values()) {
            node.setChildren(null);
        }
    }

    /**
     * 获取更新节点的缓存数据
     *
     * @param treeKey
     * @return
     */
    private List<String> getUpdateCache(String treeKey) {
        List<String> nodeList = new ArrayList<>();
        // Only the right tree has edit caches, so other trees get an empty list.
        if (!AP_BIZ_VIEW_TREE.equals(treeKey)) {
            return nodeList;
        }
        String cache = this.getPageCache().get(KEY_UPDATENODE);
        Map<String, Map<String, Object>> cacheMap = null;
        if (StringUtils.isBlank(cache)) {
            return nodeList;
        }
        cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);
        if (cacheMap == null || cacheMap.isEmpty()) {
            return nodeList;
        } else {
            for (String orgId : cacheMap.keySet()) {
                nodeList.add(orgId);
            }
        }
        return nodeList;
    }

    private List<String> getDeleteCache(String treeKey) {
        List<String> nodeList = new ArrayList<>();
        // Ids of orgs removed in this edit; only the right tree has this cache.
        if (!AP_BIZ_VIEW_TREE.equals(treeKey)) {
            return nodeList;
        }
        String cache = this.getPageCache().get(KEY_DELETENODE);
        Map<String, Map<String, Object>> cacheMap = null;
        if (StringUtils.isBlank(cache)) {
            return nodeList;
        }
        cacheMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(cache, Map.class);
        if (cacheMap == null || cacheMap.isEmpty()) {
            return nodeList;
        } else {
            for (String orgId : cacheMap.keySet()) {
                nodeList.add(orgId);
            }
        }
        return nodeList;
    }

    public TreeNode getRootNodeFromCache(String rootNodeCacheKey) {
        String rootNodeCache;
        // Each call deserializes a new copy, so changes to the returned node persist only through
        // updateRootNodeCache. Any key other than the schema or right root key reads the left
        // root.
        if (CACHE_SCHEMA_TREE_ROOTNODE.equals(rootNodeCacheKey)) {
            rootNodeCache = this.getPageCache().get(CACHE_SCHEMA_TREE_ROOTNODE);
        } else if (CACHE_ORG_VIEW_TREE_ROOTNODE.equals(rootNodeCacheKey)) {
            rootNodeCache = this.getPageCache().get(CACHE_ORG_VIEW_TREE_ROOTNODE);
        } else {
            rootNodeCache = this.getPageCache().get(CACHE_ORG_UNIT_TREE_ROOTNODE);
        }
        TreeNode rootNode = null;
        if (StringUtils.isNotBlank(rootNodeCache)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
        }
        return rootNode;
    }

    public void updateRootNodeCache(String rootNodeCacheKey, TreeNode rootNode) {
        // Uses the same key mapping as getRootNodeFromCache. A null root removes the entry.
        String key = "";
        if (CACHE_SCHEMA_TREE_ROOTNODE.equals(rootNodeCacheKey)) {
            key = CACHE_SCHEMA_TREE_ROOTNODE;
        } else if (CACHE_ORG_VIEW_TREE_ROOTNODE.equals(rootNodeCacheKey)) {
            key = CACHE_ORG_VIEW_TREE_ROOTNODE;
        } else {
            key = CACHE_ORG_UNIT_TREE_ROOTNODE;
        }

        if (rootNode == null) {
            this.getPageCache().remove(key);
        } else {
            this.getPageCache().put(key, SerializationUtils.toJsonString(rootNode));
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        String operateKey = "";
        DefaultEntityOperate operate = null;
        if (source instanceof DefaultEntityOperate) {
            operate = (DefaultEntityOperate) source;
            operateKey = operate.getOperateKey();
        } else {
            return;
        }
        // Only save is handled: the number is checked first and a failure cancels the operation.
        if ("save".equals(operateKey)) {
            DynamicObject viewObj = this.getModel().getDataEntity();

            //校验编码
            boolean isCancel = OrgViewUtils.isNumberUnSupport(getView(), viewObj.getString("number"), !viewObj.getBoolean("isdefault"));
            if (isCancel) {
                args.setCancel(isCancel);
                return;
            }

            // Passes the three edit caches to the operation as one JSON option. The add and update
            // caches become lists ordered by tree level.
            OperateOption op = operate.getOption();
            IPageCache pageCache = this.getPageCache();
            String deleteCache = pageCache.get(KEY_DELETENODE);
            String updateCache = this.getPageCache().get(KEY_UPDATENODE);
            String addCache = this.getPageCache().get(KEY_ADDNODE);
            Map<String, Object> cacheMap = new HashMap<>(3);
            cacheMap.put(KEY_DELETENODE, deleteCache);
            cacheMap.put(KEY_UPDATENODE, sortOrgByTreeNodeLevel(updateCache));
            cacheMap.put(KEY_ADDNODE, sortOrgByTreeNodeLevel(addCache));
            op.setVariableValue(KEY_ORG_OPTION_PARAMS, SerializationUtils.toJsonString(cacheMap));
        }
    }

    /**
     * 更新和新增节点按树节点层级排序
     *
     * @param nodeCache
     * @return
     */
    private String sortOrgByTreeNodeLevel(String nodeCache) {
        // Blank or empty input gives an empty string.
        if (StringUtils.isBlank(nodeCache)) {
            return "";
        }
        Map<String, Map<String, Object>> nodeMap = (Map<String, Map<String, Object>>) SerializationUtils.fromJsonString(nodeCache, Map.class);
        if (CollectionUtils.isEmpty(nodeMap)) {
            return "";
        }
        TreeNode rootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        TreeMap<Integer, List<String>> levelMap = new TreeMap<>();
        List<String> orgIds;
        int level;
        // Groups org ids by their level in the cached right tree, as computed by getNodeLevel
        // starting at 1. For example, an org at level 1 is listed before one at level 2, whatever
        // the map order. Each entry gains its id and level.
        for (Map.Entry<String, Map<String, Object>> nodeEntry : nodeMap.entrySet()) {
            String orgId = nodeEntry.getKey();
            level = rootNode.getNodeLevel(orgId, 1);
            orgIds = levelMap.get(level);
            if (orgIds == null) {
                orgIds = new ArrayList<>();
                levelMap.put(level, orgIds);
            }
            orgIds.add(orgId);
        }

        List<Map<String, Object>> sortedNodeList = new ArrayList<>(nodeMap.size());
        Map<String, Object> orgMap;
        for (Map.Entry<Integer, List<String>> levelEntry : levelMap.entrySet()) {
            level = levelEntry.getKey();
            orgIds = levelEntry.getValue();
            for (String orgId : orgIds) {
                orgMap = nodeMap.get(orgId);
                orgMap.put("id", orgId);
                orgMap.put("level", level);
                sortedNodeList.add(orgMap);
            }
        }
        return SerializationUtils.toJsonString(sortedNodeList);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        OperationResult opResult = evt.getOperationResult();
        // A failed save only redraws the focused node with the model's name.
        if (opResult == null || !opResult.isSuccess()) {
            if ("save".equals(operateKey)) {
                this.updateNodeNameAfterSaveFail();
            }
            return;
        }

        TreeNode schemaRootNode = getRootNodeFromCache(CACHE_SCHEMA_TREE_ROOTNODE);

        if ("delete".equals(operateKey)) {
            afterDeleteOperation(opResult, schemaRootNode);
        } else if ("save".equals(operateKey)) {
            afterSaveOperation(opResult, schemaRootNode);
        }

        // The helpers change a deserialized copy, so the schema root is written back after a
        // delete or save.
        updateRootNodeCache(CACHE_SCHEMA_TREE_ROOTNODE, schemaRootNode);
    }

    /**
     * 保存失败后,按模型中的名称更新方案树当前节点
     */
    private void updateNodeNameAfterSaveFail() {
        DynamicObject schemaObj = this.getModel().getDataEntity();
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        Map<String, Object> curFocusNode = schemaTree.getTreeState().getFocusNode();
        if (curFocusNode != null) {
            // Redraws and refocuses the focused node with the model's name.
            TreeNode node = new TreeNode(String.valueOf(curFocusNode.get("parentid")),
                    String.valueOf(curFocusNode.get("id")), schemaObj.getString("name"));
            schemaTree.updateNode(node);
            schemaTree.focusNode(node);
        }
    }

    private void afterDeleteOperation(OperationResult opResult, TreeNode schemaRootNode) {
        // Uses the delete result's ids, falling back to the focused id when an id is null.
        List<Object> idList = opResult.getSuccessPkIds();
        if (Utils.isListEmpty(idList)) {
            return;
        }
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        Map<String, Object> curFocusNode = schemaTree.getTreeState().getFocusNode();
        String parentId = "0";
        if (curFocusNode != null) {
            parentId = curFocusNode.get("parentid").toString();
        }
        List<String> nodes = new ArrayList<>(idList.size());
        String idStr;
        for (Object id : idList) {
            if (id == null && curFocusNode != null) {
                id = curFocusNode.get("id");
            }
            if (id == null) {
                continue;
            }
            idStr = id.toString();
            nodes.add(idStr);
            schemaRootNode.deleteChildNode(idStr);
        }
        schemaTree.deleteNodes(nodes);
        // Forgetting the last loaded node lets the next click on any node reload.
        this.getPageCache().remove(LASTTIME_CLICK_NODE);
        TreeNode parentNode = OrgTreeUtils.getNode(schemaRootNode, parentId);
        if (parentNode != null) {
            List<TreeNode> children = parentNode.getChildren();
            // Focuses the parent's last remaining schema, or the parent itself, redrawn as a leaf,
            // when none remains.
            if (Utils.isListEmpty(children)) {
                schemaTree.focusNode(parentNode);
                parentNode.setChildren(null);
                schemaTree.updateNode(parentNode);
            } else {
                TreeNode defaultViewNode = children.get(children.size() - 1);
                schemaTree.focusNode(defaultViewNode);
            }

            // afterCreateNewData re-clicks this id so the org trees load for it.
            this.getPageCache().put(AFTER_DELETE_CLICK_NODE, schemaTree.getTreeState().getFocusNodeId());

            //删除组织结构视图后置操作
            afterDeleteViewSchema();
        }
    }

    private void afterSaveOperation(OperationResult opResult, TreeNode schemaRootNode) {
        List<Object> idList = opResult.getSuccessPkIds();
        if (Utils.isListEmpty(idList)) {
            return;
        }
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        Map<String, Object> curFocusNode = schemaTree.getTreeState().getFocusNode();
        String parentId = "0";
        // Takes the first saved id, or the focused id when it is null, as the model id.
        Object pk = idList.get(0);
        if (curFocusNode != null) {
            parentId = curFocusNode.get("parentid").toString();

            if (pk == null) {
                pk = curFocusNode.get("id");
            }
        }
        if (pk == null) {
            return;
        }
        this.getModel().setValue("id", pk);
        String schemaId = pk.toString();
        DynamicObject schemaObj = this.getModel().getDataEntity();
        // Redraws the focused node with the saved name and adds it to the cached schema tree if it
        // is new there.
        TreeNode node = new TreeNode(parentId, schemaId, schemaObj.getString("name"));
        schemaTree.updateNode(node);
        schemaTree.focusNode(node);

        TreeNode parentNode = OrgTreeUtils.getNode(schemaRootNode, parentId);
        if (parentNode != null && OrgTreeUtils.getNode(schemaRootNode, node.getId()) == null) {
            parentNode.addChild(node);
        }
        // Saving with edits stores "ischanged", which beforeClosed reports to the parent page.
        if ((Boolean) this.getModel().getValue(IS_DATA_CHANGED_FLAG)) {
            this.getPageCache().put("ischanged", "true");
        }
        // Refreshes CU labels, clears the edit caches and the new-schema marker, and resets the
        // model's changed state.
        updateRightTreeView();
        this.clearCache();
        //移除新建方案缓存
        this.getPageCache().remove(CACHE_NEW_SCHEMA_ID);
        this.getModel().setDataChanged(false);
    }

    /**
     * 删除组织结构视图后置操作
     */
    protected void afterDeleteViewSchema() {

    }

    /**
     * 保存后更新右树节点的CU标识
     */
    public void updateRightTreeView() {
        // Only for tree type "16".
        if (!"16".equals(this.getModel().getValue("treetype"))) {
            return;
        }
        TreeNode rootNode = getRootNodeFromCache(CACHE_ORG_VIEW_TREE_ROOTNODE);
        List<TreeNode> updateNodes = new ArrayList<>();
        List<Long> leafOrgIds = new ArrayList<>();
        Map<Long, TreeNode> leafOrgNodeMap = new HashMap<>();
        // Nodes with children always get the CU suffix. Leaves get it added or removed according
        // to their stored flag. Only changed nodes are redrawn, and the root is written back.
        updateCtrlUnitNodeName(rootNode, updateNodes, leafOrgIds, leafOrgNodeMap);
        updateCtrlUnitLeafNodeName(updateNodes, leafOrgIds, leafOrgNodeMap);
        if (!updateNodes.isEmpty()) {
            // 更新树的节点
            TreeView bizViewTree = (TreeView) this.getControl(AP_BIZ_VIEW_TREE);
            bizViewTree.updateNodes(updateNodes);
            updateRootNodeCache(CACHE_ORG_VIEW_TREE_ROOTNODE, rootNode);
        }
    }

    /**
     * 非叶子节点加上CU标识,叶子节点记录下来后续查询
     *
     * @param treeNode
     * @param updateNodes
     * @param leafOrgIds
     * @param leafOrgNodeMap
     */
    private void updateCtrlUnitNodeName(TreeNode treeNode, List<TreeNode> updateNodes, List<Long> leafOrgIds, Map<Long, TreeNode> leafOrgNodeMap) {
        if (treeNode == null) {
            return;
        }
        List<TreeNode> children = treeNode.getChildren();
        // A null children list marks a leaf, whose id must be numeric. An empty list means an
        // expandable node that gets the suffix.
        if (children == null) {
            // 记录叶子节点的ID，后面查询数据库确定是否管控单元
            Long orgId = Long.valueOf(treeNode.getId());
            leafOrgIds.add(orgId);
            leafOrgNodeMap.put(orgId, treeNode);
        } else {
            String nodeName = treeNode.getText();
            // 非叶子节点没有CU标识时加上
            if (nodeName != null && nodeName.indexOf(OrgViewSchemaBaseFormPlugin.LABEL_CU) == -1) {
                treeNode.setText(treeNode.getText() + OrgViewSchemaBaseFormPlugin.LABEL_CU);
                updateNodes.add(treeNode);
            }
            for (TreeNode child : children) {
                updateCtrlUnitNodeName(child, updateNodes, leafOrgIds, leafOrgNodeMap);
            }
        }
    }

    /**
     * 按数据库中的 isctrlunit 更新叶子节点的CU标识
     *
     * @param updateNodes
     * @param leafOrgIds
     * @param leafOrgNodeMap
     */
    private void updateCtrlUnitLeafNodeName(List<TreeNode> updateNodes, List<Long> leafOrgIds, Map<Long, TreeNode> leafOrgNodeMap) {
        // Reads the stored control-unit flag of each leaf under the focused schema.
        if (leafOrgIds.isEmpty()) {
            return;
        }
        TreeView schemaTree = (TreeView) this.getControl(AP_SCHEMA_TREE);
        String schemaId = getSchemaId(schemaTree);
        String selectFields = "org,org.number number,org.name name,isctrlunit";
        QFilter viewFilter = new QFilter("view", "=", Long.valueOf(schemaId));
        QFilter orgFilter = new QFilter("org", "in", leafOrgIds);
        QFilter[] filters = new QFilter[]{viewFilter, orgFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.biz.view.OrgMainDataViewSchemaFormPlugin.updateRightTreeView"
                , "bos_org_structure", selectFields, filters, "");) {
            for (Row row : ds) {
                Long orgId = row.getLong("org");
                TreeNode treeNode = leafOrgNodeMap.get(orgId);
                if (treeNode == null || treeNode.getText() == null) {
                    continue;
                }
                String nodeName = treeNode.getText();
                // For example, a leaf "100 Sales（CU）" whose flag is false is cut at the suffix to
                // "100 Sales".
                int cuLabelIndex = nodeName.indexOf(OrgViewSchemaBaseFormPlugin.LABEL_CU);
                if (row.getBoolean("isctrlunit")) {
                    if (cuLabelIndex == -1) {
                        treeNode.setText(nodeName + OrgViewSchemaBaseFormPlugin.LABEL_CU);
                        updateNodes.add(treeNode);
                    }
                } else {
                    if (cuLabelIndex > -1) {
                        treeNode.setText(treeNode.getText().substring(0, cuLabelIndex));
                        updateNodes.add(treeNode);
                    }
                }
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The parent page receives {ischanged: true, view: entity id} only if a save with edits
        // happened in this session; otherwise it receives null.
        String isChangedCache = this.getPageCache().get("ischanged");
        if (StringUtils.isBlank(isChangedCache)) {
            //无变更,不返回数据
            this.getView().returnDataToParent(null);
        } else {
            // 带回结果
            Map<String, Object> returnData = new HashMap<>(1);
            returnData.put("ischanged", true);
            returnData.put("view", this.getView().getEntityId());
            this.getView().returnDataToParent(returnData);
        }
    }

    /**
     * 清除编辑缓存及数据变更标记
     */
    private void clearCache() {
        // Discards every pending edit. The keys removed are the literal values of the add, update
        // and delete constants, plus the right tree's fully loaded flag. The cached right root is
        // left to callers.
        this.getModel().setValue(IS_DATA_CHANGED_FLAG, Boolean.FALSE);
        this.getPageCache().remove("_addNode_");
        this.getPageCache().remove("_updateNode_");
        this.getPageCache().remove("_deleteNode_");
        this.getPageCache().remove(CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED);

    }

    /**
     * string list -> long list
     *
     * @param stringIds
     * @return
     */
    private List<Long> getLongTypeIds(List<String> stringIds) {
        // Blank ids are skipped. Any other id must be numeric, or Long.valueOf throws.
        List<Long> longIds = new ArrayList<>(stringIds.size());
        for (String id : stringIds) {
            if (StringUtils.isNotBlank(id)) {
                longIds.add(Long.valueOf(id));
            }
        }
        return longIds;
    }

}
