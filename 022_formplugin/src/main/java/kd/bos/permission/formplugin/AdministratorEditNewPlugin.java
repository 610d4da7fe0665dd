/*
 * Drives the administrator maintenance page. The page shows a tree of administrators, and for the
 * focused one a business-unit scope (org view "15"), an administrative-org scope (view "01"), an
 * app scope and a list of extra users. Edits build up in the page cache as JSON keyed by
 * administrator id, such as "<id>_orgDatas", "<id>_AdminOrgDatas" and "<id>_AppDatas", beside
 * pending add and delete id sets and serialized tree roots. afterCreateNewData builds the tree and
 * the editable ids, a tree click loads one administrator, the buttons rewrite the cached scopes,
 * and saving writes perm_admin records under a distributed lock. Confirm dialogs carry the
 * interrupted action in their callback id, and confirmCallBack resumes it.
 */
package kd.bos.permission.formplugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AdministratorEditNewConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import java.util.HashMap;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import java.util.Date;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import java.util.Iterator;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.org.OrgServiceHelper;
import java.sql.ResultSet;
import java.sql.SQLException;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import java.util.Collection;
import java.util.Comparator;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectEvent;

/**
 * Listens to the administrator tree, the four org trees, the main tab and two F7 fields. It has no
 * instance fields, so all per-page state lives in the page cache, and each handler re-reads and
 * re-writes the JSON it needs.
 */
public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
    /**
     * 初始化事件，为管理员树注册节点查询和节点点击监听
     */
    @Override
    public void initialize() {
        super.initialize();
        // Only the administrator tree gets expand and click listeners here. The org trees get
        // expand and check listeners in registerListener, so treeNodeCheck only ever sees the org
        // trees.
        TreeView adminiTree = (TreeView) this.getControl("administratortree");
        adminiTree.addTreeNodeQueryListener(this);//树节点展开查询监听事件
        adminiTree.addTreeNodeClickListener(this); // 树单点事件
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 系统业务单元树注册查询监听事件、节点选中事件
        TreeView bizUnitTree = (TreeView) this.getControl("orgtree");
        // Expanding any org tree goes to queryTreeNodeChildren, which picks the loading strategy
        // by tree key. Checks go to treeNodeCheck, which records the checked ids in the page
        // cache.
        bizUnitTree.addTreeNodeQueryListener(this);
        bizUnitTree.addTreeNodeCheckListener(this);
        // 系统管理组织树注册查询监听事件、节点选中事件
        TreeView adminOrgTree = (TreeView) this.getControl("adminorgtree");
        adminOrgTree.addTreeNodeQueryListener(this);
        adminOrgTree.addTreeNodeCheckListener(this);
        // 已选业务单元树注册查询监听事件、节点选中事件
        TreeView selBizUnitTree = (TreeView) this.getControl("selectedorgtree");
        selBizUnitTree.addTreeNodeQueryListener(this);
        selBizUnitTree.addTreeNodeCheckListener(this);
        // 已选管理组织树注册查询监听事件、节点选中事件
        TreeView selAdminOrgTree = (TreeView) this.getControl("selectedadminorgtree");
        selAdminOrgTree.addTreeNodeQueryListener(this);
        selAdminOrgTree.addTreeNodeCheckListener(this);

        // 主页签切换监听事件
        Tab mainTab = this.getControl("tabap");
        // Selecting the app tab lazily fills the all-clouds and all-apps caches that addAppNode
        // needs to build nodes.
        mainTab.addTabSelectListener(this);
        // 管理员用户F7选择监听
        BasedataEdit user = this.getControl("user");
        // beforeF7Select narrows this list so that users who already own an administrator record
        // cannot be picked again.
        user.addBeforeF7SelectListener(this);
        // 增加特殊管理员
        BasedataEdit additionUser = this.getControl("admin_exception_user");
        // The extra-user column is filtered so that a user already in another row is not offered
        // again. click routes the button keys registered below, and itemClick handles the toolbar
        // items.
        additionUser.addBeforeF7SelectListener(this);

        // 业务单元/管理组织树的按钮事件
        this.addClickListeners("btn_addorg", "btn_deleteorg", "btn_addadminorg", "btn_deleteadminorg");
        // 兼管应用树的按钮事件
        this.addClickListeners("btn_addapp", "btn_delapp");
        // 新增、保存、删除 等按钮的事件
        this.addItemClickListeners("tbmain", "toolbarap");

    }
    
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // A shared helper checks whether the user opening the form is an administrator.
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * 单组织时隐藏业务单元页签
     *
     * @param e the e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With a single organization the business-unit scope is not edited here, and save then
        // fills that scope with the root org.
        if (PermFormCommonUtil.isSingleOrg()) {
            IFormView view = this.getView();
            view.setVisible(false, "tabpage_bizunit");
        }

    }

    /**
     * 保存对当前管理员的修改之前需要检查是否取消新增管理员
     * 
     * @param adminId
     * @param eventInfo
     * @return
     */
    private boolean checkNeedContinueEditNewAdmin(String adminId, String eventInfo) {
        // Returns true after raising a confirm when a new administrator is still being created
        // (the "addNew" flag) and the target is another node. The caller must then drop its
        // action, and confirmCallBack resumes it from eventInfo once the user answers. Staying on
        // the "-2" placeholder itself does not ask.
        if (this.isNewAdminEdit() && !"-2".equals(adminId)) {
            this.getView().showConfirm(AdministratorEditNewConst.getMSG_CANCEL_EDITNEWADMIN(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(eventInfo, this));
            return true;
        }
        return false;
    }

    /**
     * 切换管理员之前提醒是否保存当前对管理员的修改
     * 
     * @param adminId
     * @param eventInfo
     * @return
     */
    private boolean checkNeedContinueEditCurAdmin(String adminId, String eventInfo) {
        // "dataChanged" is set by the edit paths and cleared by save, delete and discard. While it
        // is present, moving to another administrator first asks for confirmation, and eventInfo
        // carries the move for confirmCallBack.
        if (StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"))) {
            this.getView().showConfirm(AdministratorEditNewConst.getMSG_CURADMIN_SAVEORNOT(), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(eventInfo, this));
            return true;
        }
        return false;
    }

    /**
     * 单点修改之前的操作
     * 
     * @param evt the Event class.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        // Only the business-unit add and delete buttons are guarded here; the administrative-org
        // and app buttons pass straight to click.
        if (source instanceof Button) {
            if ("btn_addorg".equals(((Button)source).getKey())
                    || "btn_deleteorg".equals(((Button)source).getKey())) {
                // admintreefocus holds the focused node's id, or "-2" while a new administrator is
                // being created.
                Object adminId = this.getModel().getValue("admintreefocus");// 获取当前的定位
                String ableUserIds = this.getPageCache().get("ableUserIds");
                if (ableUserIds != null) {
                    // ableUserIds holds the ids of the records below the login user plus the "-2"
                    // placeholder, as built by getEnableIdsPutIntoPageCache. With no cache entry
                    // no check is made.
                    Set<String> ids = (Set<String>)SerializationUtils.fromJsonString(ableUserIds, Set.class);
                    // loginUser2AdminId is stored as a JSON string, so it is decoded as String
                    // before removal. This keeps the login user's own record out of the allowed
                    // set.
                    String toAdminId = this.getPageCache().get("loginUser2AdminId");
                    if (toAdminId != null) {
                        ids.remove(SerializationUtils.fromJsonString(toAdminId, String.class));//去掉自己对应的管理员节点，也即当前操作人的管理员id
                    }
                    if (!ids.contains(adminId.toString())) {// 当前管理员不在可操作的下级管理员中
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只能给下级管理员分配业务单元管辖范围。",
                                        "AdministratorEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));
                        // Cancelling the event stops click from running addOrg or removeSelOrg.
                        evt.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 界面按钮监听事件
     *
     * @param evt the Event class.
     */
    @Override
    public void click(EventObject evt) {

        Control c = (Control) evt.getSource();// 获取事件源
        String ctrlKey = c.getKey();

        // The argument is the org view: "15" for business units and "01" for administrative orgs.
        // It selects the tree keys and cache keys used downstream.
        if ("btn_addorg".equals(ctrlKey)) {// 添加业务单元按钮
            addOrg("15");
        } else if ("btn_deleteorg".equals(ctrlKey)) {// 删除业务单元
            removeSelOrg("15");
        } else if ("btn_addadminorg".equals(ctrlKey)) {// 添加管理组织
            addOrg("01");
        } else if ("btn_deleteadminorg".equals(ctrlKey)) {// 删除管理组织
            removeSelOrg("01");
        } else if ("btn_addapp".equals(ctrlKey)) {// 添加兼管应用
            addApp();
        } else if ("btn_delapp".equals(ctrlKey)) {// 删除兼管应用
            removeSelApp();
        }
    }

    /**
     * 表格工具条监听事件
     *
     * @param evt the Event class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // ableUserIds is read up front because the add-new, add-user and remove-user branches all
        // check the focused id against it.
        String itemKey = evt.getItemKey();
        Set<String> ableUserIds =
                (Set<String>)SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"),
                        Set.class);
        String curUserId = RequestContext.get().getUserId();// 当前线程对应的用户ID
        // Every toolbar action needs a focused administrator. focus_AdminTreeNode is written
        // whenever a node is clicked, created or refreshed.
        TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();// 获取管理员树选中节点
        if (focusAdminTreeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中管理员。",
                    "AdministratorEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String focusId = focusAdminTreeNode.getId();// 当前左侧树定位的管理者id

        switch (itemKey.toLowerCase()) {// 新增、保存、删除、增加人员、移除人员 等按钮的事件
            case "btn_addnew":

                // An id of "0" marks the record as new. saveAdmin relies on it to reject a user
                // who already owns a record.
                this.getModel().setValue("id", "0");
                // Without a record for the login user there is nobody this user manages, so adding
                // is refused.
                String toAdminId = this.getPageCache().get("loginUser2AdminId");
                if (StringUtils.isEmpty(toAdminId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditNewPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // The login user's own record id goes into this local copy only. This lets a child
                // be created directly under the user's own node, which is not editable anywhere
                // else.
                ableUserIds.add(SerializationUtils.fromJsonString(toAdminId, String.class));
                if (!ableUserIds.contains(focusId)) {// 当前管理员不在可操作的管理员中
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditNewPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                // Only one "-2" placeholder may exist at a time. parentText, cached by
                // addNewNode2AdminTree, names the record under which it is still pending.
                if (this.isNewAdminEdit()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("“", "AdministratorEditNewPlugin_64", "bos-permission-formplugin", new Object[0])
                                    + this.getPageCache().get("parentText")
                                    + ResManager.loadKDString("“存在下级管理员未完成编辑，请完成后再新增其他下级管理员。", "AdministratorEditNewPlugin_5", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // parentid records the record that was shown before switching to the new one.
                this.getPageCache().put("parentid",
                        String.valueOf(this.getModel().getDataEntity().getPkValue()));
                // The model is marked clean while the page-cache flag is set, because this page
                // tracks unsaved work through "dataChanged". beforeClosed and the switch prompts
                // read only that flag.
                this.getModel().setDataChanged(false);
                setFormEnable(true);
                // From here, moving away from the new record asks before discarding it.
                this.getPageCache().put("dataChanged", "true");
                this.getPageCache().remove("treeNodeClickUserRelation");// 清除节点点击时缓存的人员关系
                // addNewNode2AdminTree puts the "-2" node under the focused record and returns
                // that record's id, which becomes the new record's parent.
                String focusNodeId = addNewNode2AdminTree();
                // When the focused node has a parent, the candidate trees show only what the new
                // record's parent owns. A root node has no parent, so its new child may pick from
                // the full org and app trees.
                if (StringUtils.isNotEmpty(focusAdminTreeNode.getParentid())) {
                    loadBizUnitTree(focusNodeId);
                    loadAdminOrgTree(focusNodeId);
                    this.initAppTree("apptree", focusNodeId);// 生成兼管应用树
                } else {
                    this.initBizUnitTree();
                    this.initAdminOrgTree();
                    this.initAppTree("apptree", null);// 生成兼管应用树
                }
                // A new record starts as type 20. Because the type was just set, the label below
                // resolves to the entity-administrator text.
                this.getModel().setValue("type", 20);
                Object type = this.getModel().getValue("type");
                if ("10".equals(type)) {
                    this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员",
                            "AdministratorEditNewPlugin_6", "bos-permission-formplugin", new Object[0]));
                } else {
                    this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员",
                            "AdministratorEditNewPlugin_7", "bos-permission-formplugin", new Object[0]));
                }
                // save uses the parent field to link the new record and to derive its long number
                // and level.
                this.getModel().setValue("parent", focusId);
                this.getModel().setValue("user", null);
                // admintreefocus is now "-2", so the entry is emptied and the rebuilt selected
                // trees find no selections for "-2".
                this.getModel().deleteEntryData("entryentity");// 清空人员分录
                buildSelectedOrgTree("15");// 清空选中的业务单元树的节点

                buildSelectedOrgTree("01");// 清空选中的管理组织树的节点

                buildSelectedAppTree();// 清空选中的兼管应用树的节点
                FieldTip ft = new FieldTip();
                ft.setFieldKey("user");
                ft.setSuccess(true);
                this.getView().showFieldTip(ft);

                // 显示主页签
                this.getView().setVisible(true, "tabap");
                break;
            case "btn_delete":// 删除
                // The root is recognized by comparing the focused id with the admin-type string.
                // The save path uses the same comparison to decide whether a parent is the root.
                Object value = this.getModel().getValue("admintreefocus");// 获取当前定位
                // 增加限制：不能删除根结点
                if (value != null && this.getAdminTypeStr().equals(value)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("不能删除根管理员。", "AdministratorEditNewPlugin_8", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                // Deleting the record that represents the login user is refused.
                DynamicObject userObj = (DynamicObject)this.getModel().getValue("user");
                String curAdminUserId;
                if (userObj != null) {
                    curAdminUserId = userObj.getString("id");
                    if (curUserId.equals(curAdminUserId)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("不能删除自己。", "AdministratorEditNewPlugin_9", "bos-permission-formplugin", new Object[0]));
                        return;
                    }
                }
                StringBuilder errMsg = new StringBuilder();
                Object adminId = this.getModel().getValue("admintreefocus");// 获取当前的定位
                // A "modify" mutex on the record keeps two pages from editing it at once. When the
                // mutex is held elsewhere, errMsg carries the reason shown below.
                boolean require =
                        MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
                if (require) {
                    // Only direct children are queried, to choose the warning text. The actual
                    // delete in deleteAdmin takes the whole subtree from the cached administrator
                    // tree.
                    DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                            "id,user,parent,isleaf",
                            new QFilter[]{new QFilter("parent", "=", focusId),
                                    this.getAdminTypeFilter()});
                    // A record with children gets the stronger warning; deleteCallBack then
                    // removes the record and everything below it.
                    if (null != childAdminObjs && childAdminObjs.length >= 1) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("删除管理员还有下级,请确认是否删除？", "AdministratorEditNewPlugin_10", "bos-permission-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("deleteCallBack", this));

                    } else {// 没有下级管理员
                        // A "-2" record exists only on this page, so deleting it just discards the
                        // placeholder through the eventId_delNewAdmin callback.
                        if (this.isNewAdminEdit()) {// 【新建中的管理员，点删除】
                            this.getView().showConfirm(AdministratorEditNewConst.getMSG_CANCEL_EDITNEWADMIN(),
                                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(
                                            "eventId_delNewAdmin", this));
                        } else {// 【非新建中的管理员，点删除】
                            this.getView().showConfirm(
                                    ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？",
                                            "AdministratorEditNewPlugin_11", "bos-permission-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel,
                                    new ConfirmCallBackListener("deleteCallBack", this));
                        }
                    }
                } else {
                    this.getView().showTipNotification(errMsg.toString());
                    return;
                }
                // These lines run as soon as the dialog is shown, before the user answers, so the
                // "-2" scope caches are dropped even if the delete is cancelled.
                this.getPageCache().remove("-2_orgDatas");
                this.getPageCache().remove("-2_AdminOrgDatas");
                break;
            case "btn_save":// 保存

                saveAdmin();

                break;
            case "add_user":// 增加人员
                // Adding extra users is limited to records the login user manages.
                if (!ableUserIds.contains(focusId)) {// 当前管理员不在可操作的管理员中
                    this.getView().showTipNotification(ResManager.loadKDString("只能给下级管理员添加人员。",
                            "AdministratorEditNewPlugin_12", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                this.getPageCache().put("dataChanged", "true");
                // The user list opens with multiple selection, and closedCallBack receives the
                // result under the action id "addUser".
                ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);
                // 构画已选中用户
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                // Each row's user id is collected so that the list opens with those users
                // preselected, and closing the list keeps them.
                List<Object> selectedRowIds = new ArrayList(rowCount);
                // The loop counts down with a pre-decrement, so with three rows it reads indices
                // 2, 1 and 0. Rows without a user are skipped.
                while (rowCount > 0) {
                    DynamicObject user = (DynamicObject)this.getModel()
                            .getValue("admin_exception_user", --rowCount);
                    if (user == null) {
                        continue;
                    }
                    selectedRowIds.add(user.getPkValue());
                }
                Object[] selectRowIds = selectedRowIds.toArray();
                listForm.setSelectedRows(selectRowIds);

                ListFilterParameter listFilterParameter = new ListFilterParameter();
                // Only enabled users are offered.
                QFilter f1 = new QFilter("enable", "=", "1");// 保证选中的数据是启用的
                listFilterParameter.setFilter(f1);
                listForm.setCustomParam("externalUserType", "all");
                listForm.setListFilterParameter(listFilterParameter);
                // closedCallBack replaces the whole entry with the returned selection, which is
                // why the existing users are preselected above.
                listForm.setCloseCallBack(new CloseCallBack(this, "addUser"));
                this.getView().showForm(listForm);
                break;
            case "del_user":// 移除人员
                if (!ableUserIds.contains(focusId)) {// 当前管理员不在可操作的管理员中
                    this.getView().showTipNotification(ResManager.loadKDString("只能给下级管理员移除人员。",
                            "AdministratorEditNewPlugin_13", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                this.getPageCache().put("dataChanged", "true");

                EntryGrid entryGrid = this.getControl("entryentity");
                // Rows are taken from the grid's current selection; with nothing selected only a
                // tip is shown.
                int[] rowIndex = entryGrid.getSelectRows();
                if (rowIndex == null || rowIndex.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "AdministratorEditNewPlugin_63", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                // Rows leave the form model only. The stored record changes on the next save, when
                // save copies the entry into it.
                this.getModel().deleteEntryRows("entryentity", rowIndex);
                break;
            default:
                break;
        }
    }


    /**
     * 新增管理员后在左树上添加一个新增的管理员节点
     */
    private String addNewNode2AdminTree() {
        // Works out the focused record, caches its user name as parentText and inserts the "-2"
        // placeholder beneath it. It also adds any stored children that are not yet in the cached
        // tree.
        TreeView adminTreeView = (TreeView) this.getControl("administratortree");
        String focusAdminId = adminTreeView.getTreeState().getFocusNodeId();// 获取当前树的定位节点
        // The tree state may have no focus, so the model's admintreefocus is the fallback.
        if (StringUtils.isEmpty(focusAdminId)) {
            focusAdminId = (String) this.getModel().getValue("admintreefocus");// 从模型上重新获取数据
        }
        if (StringUtils.isEmpty(focusAdminId)) {
            throw new KDBizException(ResManager.loadKDString("未能获取到当前左树选中节点，请检查程序逻辑",
                    "AdministratorEditNewPlugin_14", "bos-permission-formplugin", new Object[0]));
        }

        // The focused record must exist and have a user, because the user name is read from it
        // directly.
        DynamicObject single = BusinessDataServiceHelper.loadSingle(focusAdminId, "perm_admin");
        this.getPageCache().put("parentText",
                single.getDynamicObject("user").get("name").toString());

        // The parent is expanded before its children and the new node are added.
        adminTreeView.expand(focusAdminId);
        TreeNode node = new TreeNode();
        node.setText(ResManager.loadKDString("新增管理员", "AdministratorEditNewPlugin_15", "bos-permission-formplugin", new Object[0]));
        node.setParentid(focusAdminId);
        node.setId("-2");// 新增节点
        // These two flags mark a pending creation. isNewAdminEdit tests "addNew", and saveAdmin
        // resets changeadmin to "false" before refreshing the cached tree.
        this.getPageCache().put("changeadmin", "true");
        this.getPageCache().put("addNew", "true");
        // From here on admintreefocus is "-2", so the per-record caches used while editing are the
        // "-2_" ones.
        this.getModel().setValue("admintreefocus", "-2");// 存放到模型中
        // 获取当前定位节点下的下级节点（管理者id=当前定位id的所有节点集合）
        DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                "id,user,parent,isleaf", new QFilter[] {
                        new QFilter("parent", "=", focusAdminId), this.getAdminTypeFilter()});// 按管理员类型过滤

        // This is the cached copy of the whole administrator tree. The parent node is looked up in
        // it with a search depth of 100 levels.
        TreeNode adminTreeNodes = SerializationUtils
                .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode focusNode = adminTreeNodes.getTreeNode(focusAdminId, 100);// 获取当前定位节点

        // Children without a user are skipped. A child whose isleaf is false gets an empty child
        // list, so the tree shows an expand arrow without loading its children.
        for (DynamicObject childAdminObj : childAdminObjs) {
            TreeNode childNode = new TreeNode();
            childNode.setId(childAdminObj.getPkValue().toString()); // 这里加上下级节点ID
            if (childAdminObj.getDynamicObject("user") != null) {
                childNode.setText(childAdminObj.getDynamicObject("user").getString("name"));
                childNode.setParentid(focusAdminId);// 设置上级节点
                if ("false".equals(childAdminObj.get("isleaf")) || "0".equals(childAdminObj.get("isleaf"))
                        || !childAdminObj.getBoolean("isleaf")) {
                    childNode.setChildren(new ArrayList());
                }
                if (adminTreeNodes.getTreeNode(childAdminObj.getPkValue().toString(), 100) == null){//含未保存数据则更新缓存（缓存只缓存保存之前的数据，这里需要加上未保存的数据）
                    focusNode.addChild(childNode);
                    adminTreeView.addNode(childNode);
                }
            }
        }
        // The placeholder is added to the view and to focus_AdminTreeNode but not to
        // adminTreeRootCache. refreshPageCache inserts the saved node there later, once save sets
        // addNewNode.
        adminTreeView.addNode(node);
        adminTreeView.focusNode(node);
        this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));

        this.getPageCache().put("adminTreeRootCache",
                SerializationUtils.toJsonString(adminTreeNodes));

        // Returns the parent's id, not "-2".
        return focusAdminId;
    }






    /**
     * Validates the focused record and applies the pending scope deletions to it and to the
     * records below it. It then checks that the children stay inside the new scope, writes the
     * record through save, and refreshes the tree and caches. Several checks return early with a
     * message, and two of them raise a confirm whose callback resumes the work.
     */
    private void saveAdmin() {
        String admin_id = null;
        TreeView adminTree = this.getControl("administratortree");
        // 加分布式锁，保存结束后释放
        try (DLock dl = DLock.create("bas/permissinon/administrator")) {
            // The lock key is fixed, so saves from all pages run one after another.
            // try-with-resources releases the lock on every early return.
            dl.lock();
            DynamicObject user = (DynamicObject)this.getModel().getValue("user");
            // A record without a user cannot be saved.
            if (user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“用户名”不能为空。",
                    "AdministratorEditNewPlugin_16", "bos-permission-formplugin", new Object[0]));
                return;
            }
            Long curUserId = user.getLong("id");
            // Checked against all records of every admin type, so each user can own only one
            // record.
            List<Long> allAdminUserIds = this.getAllAdminUserIds();
            admin_id = this.getModel().getDataEntity().getString("id");
            // Example: a new record ("0") that picks a user who already owns a record is rejected.
            if ("0".equals(admin_id) && allAdminUserIds.contains(curUserId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户已经是管理员，请重新选择。",
                    "AdministratorEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 当前管理员或下级管理员才能够修改
            Set<String> ids = SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"), Set.class);
            // ableUserIds contains "-2", so a pending new record passes this check.
            String focusId = this.getModel().getValue("admintreefocus").toString();
            if (!ids.contains(focusId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("只能修改当前管理员的下级管理员。", "AdministratorEditNewPlugin_18",
                        "bos-permission-formplugin", new Object[0]),
                    7000);
                return;
            }

            // 校验导入的 行政组织管辖范围外用户 中的人员是否有未设置的
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Every extra-user row needs a user. The message uses one-based rows, so index 0 is
            // reported as row 1.
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject curRowUser = (DynamicObject)this.getModel().getValue("admin_exception_user", i);
                if (curRowUser == null || curRowUser.getLong("id") == 0) {
                    String errInfo =
                        ResManager.loadKDString("行政组织管辖范围外用户分录的第%s行的人员不能为空。",
                            "AdministratorEditNewPlugin_19",
                            "bos-permission-formplugin", new Object[0]);
                    this.getView().showErrorNotification(String.format(errInfo, String.valueOf(i + 1)));
                    return;
                }
            }


            // 选择虚拟管理员时， 如果当前登录用户不是租户管理员， 则给出提示
            String type = (String)this.getModel().getValue("type");
            // Type "10" is the virtual type. Only a login user for whom isAdminUser reports type
            // "10" may assign it.
            if (!ifLoginUserIsSuperAdmin() && ("10".equals(type))) {
                // 非租户管理员
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("您不能设置虚拟管理员。", "AdministratorEditNewPlugin_20",
                            "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 加载：当前选中节点 及 子节点
            DynamicObject[] nodeAndChildren = this.loadFocusNodeAndChildren();
            // 选中’-2‘节点时，  不处理待删除的范围：
            if (!"-2".equals(focusId)) {
                // 从缓存取出待删除的业务单元ID集合
                String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                // todel_bizunitIds holds the business units removed since the last save. They are
                // applied only now, to the focused record and every record below it.
                if (StringUtils.isNotEmpty(toDeleteBizUnitIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelBizUnits = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                    if ((toDelBizUnits != null) && (!toDelBizUnits.isEmpty())) {
                        // 点击保存时， 才进行org_view, org_view_admin_range进行删除操作（删除业务单元时不进行操作）
                        if (deleteSelBizUnitTreeNodeCasacade(nodeAndChildren)) {
                            // Both values are filled by deleteSelBizUnitTreeNodeCasacade. The
                            // names end with a trailing "、", and the ids are joined with "_".
                            String toDeleteAdminObjsName = this.getPageCache().get("toDeleteAdminObjsName");
                            String toDeleteAdminObjIds = this.getPageCache().get("toDeleteAdminObjsIds");
                            // Drops the trailing separator, so "A、B、" becomes "A、B".
                            String toDeleteName = toDeleteAdminObjsName.substring(0, (toDeleteAdminObjsName.length() - 1));
                            // Records left with no business unit would be deleted, so nothing is
                            // saved yet. The ids ride in the callback id, such as
                            // "deleteAdminCallBack_11_22", and confirmCallBack saves and deletes
                            // if the user agrees.
                            this.getView().showConfirm(
                                ResManager.loadKDString("刚移除的业务单元，将导致当前或下级管理员被删除, 是否确定？", "AdministratorEditNewPlugin_21",
                                    "bos-permission-formplugin", new Object[0]),
                                ResManager.loadKDString("管理员 ", "AdministratorEditNewPlugin_22",
                                    "bos-permission-formplugin", new Object[0])
                                    + toDeleteName
                                    + ResManager.loadKDString(" 管辖的业务单元范围为空，将被删除", "AdministratorEditNewPlugin_23",
                                        "bos-permission-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel, null,
                                new ConfirmCallBackListener("deleteAdminCallBack_" + toDeleteAdminObjIds, this));
                            // Returning here also leaves todel_bizunitIds in the cache, which the
                            // confirm callback reads to run the cascade.
                            return;
                        } else {
                            // 防止未知的 获取当前节点异常
                            if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                                // No record lost its whole scope, so the stripped business-unit
                                // lists are saved for all loaded records.
                                SaveServiceHelper.save(nodeAndChildren);
                            }
                        }
                    }
                    // The set is cleared once applied, so a later save does not repeat the same
                    // deletions.
                    this.getPageCache().remove("todel_bizunitIds");
                }

                // 如果为修改，删除待删除的 行政组织
                String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                // Removed administrative orgs follow the same pattern but never ask for
                // confirmation; records are saved even when their list becomes empty.
                if (StringUtils.isNotEmpty(toDelAdminOrgIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDelAdminOrgIdsJson,
                        Set.class);
                    if ((toDelAdminOrgIds != null) && (!toDelAdminOrgIds.isEmpty())) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAdminOrgTreeNode(nodeAndChildren);
                        // 防止未知的 为获取当前节点异常
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                        }
                    }
                    this.getPageCache().remove("todel_adminOrgIds");
                }

                // 如果为修改，删除待删除的 应用
                String toDelAppIdsJson = this.getPageCache().get("todel_appIds");
                // Removed apps are stored as tree ids ending in "#app", and deleteSelAppTreeNode
                // strips the matching app entries from each loaded record.
                if (StringUtils.isNotEmpty(toDelAppIdsJson)) {
                    @SuppressWarnings("unchecked")
                    Set<Object> toDelAppIds = (Set<Object>)SerializationUtils.fromJsonString(toDelAppIdsJson, Set.class);
                    if ((toDelAppIds != null) && (!toDelAppIds.isEmpty())) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAppTreeNode(nodeAndChildren);
                        // 防止未知的 为获取当前节点异常
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);

                            // 针对当前管理员与下级管理员均有变化，需要刷新相关用户的缓存
                            for (DynamicObject curAdmin : nodeAndChildren) {
                                // Cached app trees of the other records are dropped so they reload
                                // from the database the next time they are shown. The focused
                                // record keeps its edited cache until the final cleanup.
                                String curAdminId = (String)curAdmin.getPkValue();
                                if (!(curAdminId.equalsIgnoreCase(admin_id))) {
                                    this.getPageCache().remove(curAdminId + "_AppDatas");
                                }
                            }
                        }
                    }
                    this.getPageCache().remove("todel_appIds");
                }
            }

            // 检查下级管理员所管辖的行政组织、应用是否在当前管理员的范围之内：
            if (checkChildAdminChargeNotRight(nodeAndChildren)) {
                // checkChildAdminChargeNotRight has already shown a message naming the first child
                // and the org or app outside the scope, so nothing is saved.
                return;
            }

            // 没有设定业务单元管辖范围时， 给出提示
            List<String> orgDatas = new ArrayList<>();
            // The edited list is used if cached, otherwise the stored one;
            // queryOrgLongNumberByAdmin also writes the stored list into the cache.
            String focusAdminId = (String)this.getModel().getValue("admintreefocus");
            String orgDataStr = this.getPageCache().get(focusAdminId + "_orgDatas");
            if (StringUtils.isNotEmpty(orgDataStr)) {
                orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
            } else {
                if ((StringUtils.isNotEmpty(focusAdminId))) {
                    // An empty business-unit scope is refused unless the type is virtual ("10") or
                    // there is a single organization.
                    orgDatas = this.queryOrgLongNumberByAdmin(focusAdminId, "15");
                }
            }

            // 当前管理员管辖范围不为虚拟管理员，以及管辖范围为空时给出提示（单组织不校验）
            if (orgDatas.size() == 0 && !"10".equals(type) && !PermFormCommonUtil.isSingleOrg()) {
                // 必须选择一个或一个以上业务单元
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("请分配“业务单元管辖范围”。",
                        "AdministratorEditNewPlugin_24", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // 返回true时取消保存
            boolean admin2Other = admin2Other(user);
            // admin2Other returns true when it has raised the hand-over confirm. The save then
            // continues only through the exitCallBack branch.
            if (admin2Other) {
                return;
            }

            // parent was set by add-new or by the last tree click, and save needs it to load the
            // parent record.
            String parentid = (String)this.getModel().getValue("parent");

            // For "-2" the cached focus node is used as it is, because the placeholder is not in
            // adminTreeRootCache.
            TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"),
                TreeNode.class);

            String focusNodeId = treeNode.getId();
            // Existing records are re-read from the cached tree so the node keeps its children
            // when it is updated.
            if (!focusNodeId.equals("-2")) {
                TreeNode adminRootNode =
                    SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
                        TreeNode.class);
                treeNode = adminRootNode.getTreeNode(focusNodeId, 100);
            }
            // Resetting changeadmin makes refreshPageCache patch the cached tree instead of
            // rebuilding it through initSuperAdminTree.
            if (treeNode != null && "-2".equals(treeNode.getId())) {
                this.getPageCache().put("changeadmin", "false");
            }
            if (!StringUtils.isEmpty(parentid) && (treeNode != null)) {
                // save returns the id of the written record, newly generated when the node was
                // "-2".
                admin_id = save(treeNode, parentid);
                Object value = user.getPkValue();
                Long tempUserId = Long.valueOf(value.toString());
                // The chosen user's app and menu caches are cleared because that user's scope has
                // just changed.
                UserAppCache.removeCache(tempUserId);
                UserMenuCache.removeCache(tempUserId);
                // 保存时用户名有变化，同步更新管理员树节点的名称
                TreeView tree = this.getControl("administratortree");
                String username = ((DynamicObject)this.getModel().getValue("user")).getString("name");
                Long userId = ((DynamicObject)this.getModel().getValue("user")).getLong("id");
                // When the user's name changed, the node text is updated in the cached tree and
                // the whole tree is redrawn from that copy.
                if (!username.equals(treeNode.getText())) {
                    if (!"-2".equals(focusNodeId)) {
                        TreeNode root = SerializationUtils
                            .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusNodeId, 100);
                        treeFocus.setText(username);
                        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                        tree.deleteAllNodes();
                        tree.addNode(root);
                    }
                }
                // The new record becomes editable on this page, and the "-2" caches are no longer
                // needed.
                if ("-2".equals(focusNodeId)) {
                    // 新增的管理员加入可修改的管理员集合
                    ids.add(admin_id);
                    this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
                    this.getPageCache().remove("-2_orgDatas");
                    this.getPageCache().remove("-2_AdminOrgDatas");
                    this.getPageCache().remove("-2_AppDatas");
                }
                // Candidate trees are refreshed from the parent's scope, or from the full trees
                // when the parent is the root, recognized by the admin-type string.
                if (StringUtils.isNotEmpty(parentid) && !getAdminTypeStr().equals(parentid)) {
                    loadBizUnitTree(parentid);
                    loadAdminOrgTree(parentid);
                    loadAppTree(parentid);
                } else {
                    initBizUnitTree();
                    initAdminOrgTree();
                    initAppTree("apptree", null);
                }
                // From here on the page treats the saved record as focused.
                this.getModel().setValue("admintreefocus", admin_id);
                this.getModel().getDataEntity().set("id", admin_id);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                DynamicObject admin = BusinessDataServiceHelper.loadSingle(admin_id, entityType);
                // perm2Other is set when the user field no longer matches the clicked node's user
                // (see admin2Other). In that case the node is renamed and the tree redrawn from
                // the cache rather than updated in place.
                if (this.getPageCache().get("perm2Other") != null) {
                    TreeNode root = SerializationUtils
                        .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                    TreeNode treeFocus = root.getTreeNode(focusId, 100);
                    treeFocus.setText(username);
                    this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                    tree.deleteAllNodes();
                    tree.addNode(root);
                    tree.focusNode(treeNode);
                    this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(userId));
                } else {
                    // The node takes its real id and user name from the reloaded record, so a "-2"
                    // node becomes a normal one.
                    treeNode.setId(admin.getString("id"));
                    treeNode.setText(admin.getString("user.name"));
                    if (isNewAdminEdit()) {
                        // addNewNode tells refreshPageCache to append this node under its parent
                        // in the cached tree; the flag is removed once used.
                        this.getPageCache().put("addNewNode", "true");
                        boolean refreshPageCache = this.refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        // In the view, the placeholder is replaced by the saved node.
                        adminTree.deleteNode("-2");
                        adminTree.addNode(treeNode);
                    } else {
                        boolean refreshPageCache = this.refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.updateNode(treeNode);
                    }
                    tree.focusNode(treeNode);
                }

                // All pending state is cleared, including the focused record's cached app tree, so
                // that tree is re-read from the database.
                this.getPageCache().remove("addNew");
                this.getPageCache().remove("todel_bizunitIds");
                this.getPageCache().remove("todel_adminOrgIds");
                this.getPageCache().remove("todel_appIds");
                this.getPageCache().remove("dataChanged");
                this.getPageCache().remove("perm2Other");
                this.getPageCache().remove(admin_id + "_AppDatas");

                // 清理用户相关缓存
                AdminUserCache.removeAllCache();

                // The model's own flag is cleared as well; beforeClosed looks only at the
                // dataChanged flag removed above.
                this.getModel().setDataChanged(false);

                StringBuilder sbErrorMsg = new StringBuilder();
                // The message depends on the follow-up step: a false result shows a warning while
                // the record stays saved.
                boolean processRangeDataResult = this.processRangeData(admin_id, sbErrorMsg);
                if (processRangeDataResult) {
                    this.getView().showSuccessNotification(
                        ResManager.loadKDString("保存成功。", "AdministratorEditNewPlugin_25",
                            "bos-permission-formplugin", new Object[0]),
                        7000);
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("当前管理员保存成功, 但下级管理员的数据联动处理存在异常，请注意检查下级分配情况。",
                            "AdministratorEditNewPlugin_26", "bos-permission-formplugin", new Object[0]),
                        7000);
                }
            }
        }
    }


    /**
     * 检查下级管理的行政组织、应用是否在当前管理员的范围之内
     */
    private boolean checkChildAdminChargeNotRight(DynamicObject[] curAndChildAdminObjs) {
        // Compares every record below the focused one with the focused record's current
        // administrative orgs and apps, using the edited ones from the cache when present. Returns
        // true after showing a message at the first child org or app the focused record no longer
        // covers, which stops the save.
        List<String> adminOrgDatas = new ArrayList<>();
        List<String> adminOrgIdsFromCache = new ArrayList<>();

        String focusAdminId = this.getModel().getValue("admintreefocus").toString();
        // A "-2" record has no children yet, so there is nothing to compare.
        if (focusAdminId.equals("-2")) {
            return false;
        }

        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"),
            TreeNode.class);
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else {
            if ((StringUtils.isNotEmpty(focusAdminId))) {
                adminOrgDatas = this.queryOrgLongNumberByAdmin(focusAdminId, "01");
            }
        }

        // 准备当前管理员组织的id
        for (String adminOrgData : adminOrgDatas) {
            // Each cached entry has the form "orgId_split_name_split_longNumber"; only the id part
            // is compared.
            String[] adminOrgInfo = adminOrgData.split("_split_");
            if ((adminOrgInfo != null) && (adminOrgInfo.length > 0)) {
                adminOrgIdsFromCache.add(adminOrgInfo[0]);
            }
        }

        // 准备应用
        TreeNode appRootNode = null;
        // The cached app tree has a root, then cloud nodes, then app nodes.
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else {
            if ((StringUtils.isNotEmpty(focusAdminId))) {
                appRootNode = this.queryAppRootNodeByAdmin(focusAdminId, "selectedapptree");
            }
        }

        List<String> appIdsFromCache = new ArrayList<>();
        // With no app tree the method returns false before any child is compared, org scopes
        // included.
        if (appRootNode == null) {
            logger.info("appRootNode为空");
            return false;
        }
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if ((cloudNodes != null) && (!cloudNodes.isEmpty())) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    String appNodeId = appNode.getId();
                    // Node ids have the form "<appId>#app", so "1234#app" gives "1234".
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    appIdsFromCache.add(appId);
                }
            }
        }

        for (DynamicObject adminObj : curAndChildAdminObjs) {
            // Id不一样，则对比
            if (!adminObj.getString("id").equals(focusAdminId)) {
                // The focused record itself is skipped; only the records below it are checked.
                String adminName = adminObj.getString("user.name");
                // 管辖组织信息
                DynamicObjectCollection adminOrgs = adminObj.getDynamicObjectCollection("entry_adminorg");
                Map<String, String> adminOrgIds = new HashMap<>(16);
                for (DynamicObject adminOrg : adminOrgs) {
                    DynamicObject adminOrgObj = adminOrg.getDynamicObject("adminorg");
                    if (adminOrgObj != null) {
                        adminOrgIds.put(adminOrgObj.getString("id"), adminOrgObj.getString("name"));
                    }
                }

                // A comparison runs only when both sides are non-empty. A focused record without
                // administrative orgs, or a child without any, therefore passes.
                if ((adminOrgIdsFromCache != null) && (!adminOrgIdsFromCache.isEmpty())) {
                    if ((adminOrgIds != null) && (!adminOrgIds.isEmpty())) {
                        for (Map.Entry<String, String> orgInfo : adminOrgIds.entrySet()) {
                            if (!adminOrgIdsFromCache.contains(orgInfo.getKey())) {
                                // 下级管理员的行政组织管辖范围不在当前管理员的范围内，不允许保存
                                String orgName = orgInfo.getValue();
                                StringBuilder errorStr = new StringBuilder();
                                errorStr.append(ResManager.loadKDString("下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。",
                                    "AdministratorEditNewPlugin_27", "bos-permission-formplugin", new Object[0]));
                                errorStr.append("\r\n").append('[').append(adminName).append("]-")
                                    .append('[').append(orgName).append(']');
                                this.getView().showMessage(errorStr.toString());
                                return true;
                            }
                        }
                    }
                }

                // 获取下级管理员的应用权限
                DynamicObjectCollection apps = adminObj.getDynamicObjectCollection("entry_app");
                Map<String, String> appIdsFromDB = new HashMap<>(16);
                for (DynamicObject app : apps) {
                    DynamicObject appObjObj = app.getDynamicObject("app");
                    if (appObjObj != null) {
                        appIdsFromDB.put(appObjObj.getString("id"), appObjObj.getString("name"));
                    }
                }

                // Apps follow the same rule as orgs: both lists must be non-empty before a child's
                // app can be refused.
                if ((appIdsFromCache != null) && (!appIdsFromCache.isEmpty())) {
                    if ((appIdsFromDB != null) && (!appIdsFromDB.isEmpty())) {
                        for (Map.Entry<String, String> appInfo : appIdsFromDB.entrySet()) {
                            if (!appIdsFromCache.contains(appInfo.getKey())) {
                                // 下级管理员的应用管辖范围不在当前管理员的范围内，不允许保存
                                String appName = appInfo.getValue();
                                StringBuilder errorStr = new StringBuilder();
                                errorStr.append(ResManager.loadKDString("下级管理员的应用管辖范围存在当前管理员未分配的应用。",
                                    "AdministratorEditNewPlugin_28", "bos-permission-formplugin", new Object[0]));
                                errorStr.append("\r\n").append('[').append(adminName).append("]-")
                                    .append('[').append(appName).append(']');
                                this.getView().showMessage(errorStr.toString());
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
    


	
	/**
	 * 	我的管理范围处理范围数据下放
	 */
	private boolean processRangeData(String adminId, StringBuilder errorMsg) {
		
		// The results start false, so an exception in any step makes the method return false. The
		// message prefix is put into errorMsg before the steps run and is logged if one of them
		// fails.
		boolean processResult1 = false;
		boolean processResult2 = false;
		boolean processResult3 = false;
		//保存数据到范围表失败，不影响我的管理范围表数据保存
		errorMsg.append(ResManager.loadKDString("联动处理下级管理员出现异常：", "AdministratorEditNewPlugin_29", "bos-permission-formplugin", new Object[0]));
		
		// TX.required joins an active transaction or opens one, so the three steps commit or roll
		// back together.
		try (TXHandle tx = TX.required()) {
			try { 
				processResult1 = processBizUnitRangeData(adminId, errorMsg);
				processResult2 = processAdminOrgRangeData(adminId, errorMsg);
				processResult3 = processAppRangeData(adminId, errorMsg);
			} catch (Exception e) {
				logger.error(errorMsg.toString());
			}
		}

		if (processResult1 && processResult2 && processResult3) {
			return true;
		} else {
			return false;
		}
				
	}
	/**
	 * 处理可管范围数据
	 */
	private boolean processBizUnitRangeData(String adminId, StringBuilder errorMsg){
		return true;
	}
	/**
	 * 处理管理组织范围
	 */
	private boolean processAdminOrgRangeData(String adminId, StringBuilder errorMsg){	
		return true;
	}
	/**
	 * 处理管理应用范围
	 */
	private boolean processAppRangeData(String adminId, StringBuilder errorMsg){
		return true;
	}
	/**
	 * 实际保存方法
	 */
	private String save(TreeNode treeNode, String parentid)
	{
		 // Builds the perm_admin record to store: the existing record is loaded, or a new one is
		 // created for "-2". Its business units, administrative orgs, apps and extra users are
		 // then rebuilt from the page cache, falling back to the stored data, and the record is
		 // saved in one call.
		 DynamicObject dot = null;
		 Date now = TimeServiceHelper.now();
		 MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
		// The parent is loaded for existing records too; for new ones it supplies the long number
		// and the level.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentid, entityType);
	
		DynamicObject user = (DynamicObject)this.getModel().getValue("user");
		String type = (String)this.getModel().getValue("type");
		String adminId = null;
		String adminTypeValue = getAdminTypeStr();
		// Any id other than "-2" is an existing record whose scope lists are rewritten below.
		if (!"-2".equals(treeNode.getId())) {
			adminId = treeNode.getId();
			dot = BusinessDataServiceHelper.loadSingle(adminId, entityType);
		} else {
			dot = BusinessDataServiceHelper.newDynamicObject("perm_admin");
			if (StringUtils.isNotEmpty(parentid)) {
					// The parent gains a child, so it is no longer a leaf, and it is saved before
					// the child.
					dynamicObject.set("isleaf", Boolean.valueOf(false));
					SaveServiceHelper.save(entityType, new DynamicObject[] { dynamicObject });

					dot.set("parent", parentid);
			}

			// The generated id is used for id, number and masterid alike.
			adminId = DB.genStringId("perm_admin");
			dot.set("creator", RequestContext.get().getUserId());
			dot.set("createtime", now);
			dot.set("id", adminId);
			dot.set("number", adminId);
			// The long number extends the parent's with a dot, so parent "a.b" and new id "c" give
			// "a.b.c".
			dot.set("longnumber", dynamicObject.getString("longnumber") + "." + adminId);
			dot.set("masterid", adminId);
			dot.set("disabler", "0");
			dot.set("disabledate", null);
			dot.set("type", type);
			// The new record sits one level below its parent, so a parent at level 2 gives level
			// 3.
			dot.set("level", Integer.valueOf(dynamicObject.getInt("level") + 1));
			dot.set("isleaf", Boolean.valueOf(true));
			dot.set("enable", "1");
			dot.set("fullname", "null.null");
			dot.set("admintype",adminTypeValue);
		}
		// The user from the form is set on both new and existing records.
		dot.set("user", user);

		DynamicObjectCollection orgs = dot.getDynamicObjectCollection("bizlist");
		DynamicObjectType orgsType = orgs.getDynamicObjectType();
		// The list is cleared and rebuilt, so after saving the stored scope matches the cached
		// list.
		orgs.clear();
		
		List<String> orgDatas = new ArrayList<String>();
		// For a new record adminId is null, so only the "-2_" cache counts and there is no
		// database fallback.
		String orgDataStr= this.getPageCache().get(treeNode.getId()+"_orgDatas");
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		}else if(StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, "15");
		}
		
		// With a single organization the business-unit scope is just the root org.
		if (!PermFormCommonUtil.isSingleOrg()) {
			for (String org : orgDatas) {
				DynamicObject newOrg = new DynamicObject(orgsType);
				// Only the org id, the part before the first "_split_", is stored.
				newOrg.set("biznumber", org.split("_split_")[0]);
				orgs.add(newOrg);
			}
		} else {
			Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
			DynamicObject newOrg = new DynamicObject(orgsType);
			newOrg.set("biznumber", rootOrgPK);
			orgs.add(newOrg);
		}
		
		
		DynamicObjectCollection adminOrgEntry = dot.getDynamicObjectCollection("entry_adminorg");
		DynamicObjectType adminOrgType = adminOrgEntry.getDynamicObjectType();
		adminOrgEntry.clear();
		List<String> adminOrgDatas = new ArrayList<String>();
		String adminOrgDataStr= this.getPageCache().get(treeNode.getId()+"_AdminOrgDatas");
		if (StringUtils.isNotEmpty(adminOrgDataStr)) {
			adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
		}else if(StringUtils.isNotEmpty(adminId)) {
			adminOrgDatas = queryOrgLongNumberByAdmin(adminId, "01");
		}
		// Administrative orgs follow the same rules, including the single-organization root.
		if (!PermFormCommonUtil.isSingleOrg()) {
			for (String adminOrg : adminOrgDatas) {
				DynamicObject newAdminOrg = new DynamicObject(adminOrgType);
				newAdminOrg.set("adminorg", adminOrg.split("_split_")[0]);
				adminOrgEntry.add(newAdminOrg);
	        }
		} else {
			Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
			DynamicObject newAdminOrg = new DynamicObject(adminOrgType);
			newAdminOrg.set("adminorg", rootOrgPK);
			adminOrgEntry.add(newAdminOrg);
		}

        DynamicObjectCollection appEntry = dot.getDynamicObjectCollection("entry_app");
        DynamicObjectType appEntryRowType = appEntry.getDynamicObjectType();
        appEntry.clear();
        
        TreeNode appRootNode = null;
        // The cached "_AppDatas" value is a root node whose children are clouds, whose children
        // are apps.
        String appDataStr= this.getPageCache().get(treeNode.getId()+"_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
        	appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
		}else if (StringUtils.isNotEmpty(adminId)) {
        	appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
		}
        
        if (appRootNode == null) {
			return null;
		}
        
        List<TreeNode> cloudNodes = appRootNode.getChildren();
		if (cloudNodes != null && !cloudNodes.isEmpty()) {
			for (TreeNode cloudNode : cloudNodes) {
				List<TreeNode> appNodes = cloudNode.getChildren();
				for (TreeNode appNode : appNodes) {
					DynamicObject newAppObj = new DynamicObject(appEntryRowType);
					String appNodeId = appNode.getId();
					// The app id is the text before "#app".
					String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
					newAppObj.set("app", appId);
					appEntry.add(newAppObj);
				}
			}
		}

		DynamicObjectCollection eus = dot.getDynamicObjectCollection("entryentity");//下级管理员例外处理人子表处理
		eus.clear();
		DynamicObjectType eusType = eus.getDynamicObjectType();
		// Extra users are copied from the form entry by primary key, skipping rows without a user.
		DynamicObjectCollection extraUsers = getModel().getEntryEntity("entryentity");
		for (DynamicObject extraUser : extraUsers) {
			DynamicObject newEu = new DynamicObject(eusType);
			if (extraUser != null) {
				if (extraUser.getDynamicObject("admin_exception_user") != null) {
					newEu.set("admin_exception_user", extraUser.getDynamicObject("admin_exception_user").getPkValue());
					eus.add(newEu);
				}
			}
		}
		dot.set("modifier", RequestContext.get().getUserId());
		dot.set("modifytime", now);
		// The whole record, with all four entries, is written in one save.
		SaveServiceHelper.save(entityType, new DynamicObject[] { dot });
		
		return adminId;
	}
	
	/**
	 * 	拼接云Id过滤
	 * @param sb
	 */
	private boolean appendCloudFilter(StringBuilder sb) {
		// Appends a WHERE clause that excludes blacklisted clouds to sb, and returns true when it
		// did, so appendAppFilter knows whether to continue with AND.
		StringBuilder cloud = new StringBuilder();
		// The run-mode blacklist string is appended as returned; only the standard blacklist
		// entries are quoted here.
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			cloud.append(cloudIdBlackList);
		}
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
				// Each id is wrapped in single quotes, so ["a", "b"] becomes "'a','b'".
				cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(cloudIds)) {
				// When both sources have ids, they are joined with a comma.
				if (StringUtils.isNotEmpty(cloud.toString())) {
					cloud.append(',').append(cloudIds);
				} else {
					cloud.append(cloudIds);
				}
			}
		}
		String cloudStr = cloud.toString();
		if (StringUtils.isNotEmpty(cloudStr)) {
			sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
			return true;
		}
		return false;
	}
	
	/**
	 * 	拼接应用Id过滤
	 * @param sb
	 * @param hasCloudFilter
	 */
	private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
		// Merges the two app blacklists the same way as appendCloudFilter. hasCloudFilter chooses
		// between AND and WHERE so that both filters form one clause.
		StringBuilder app = new StringBuilder();
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			app.append(appIdBlackList);
		}
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
				appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
			}
			String appIds = String.join(",", appIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(appIds)) {
				if (StringUtils.isNotEmpty(app.toString())) {
					app.append(',').append(appIds);
				} else {
					app.append(appIds);
				}
			}
			
		}
		String appStr = app.toString();
		if (StringUtils.isNotEmpty(appStr)) {
			if (hasCloudFilter) {
				sb.append(" AND");
			} else {
				sb.append(" WHERE");
			}
			sb.append(" t.app_id NOT IN (").append(appStr).append(')');
		}
	}
	
	/*
	 * 查询管理范围内可授权的应用
	 */
	private List<TreeNode> queryAssignableAppRange(String adminId, int maxLevel) {
		// Returns the cloud and app nodes an administrator may grant: its own app entries, or
		// every assignable app when adminId is empty. maxLevel is the countdown from the caller's
		// upward walk, and 0 stops the walk by returning null.
		if (maxLevel == 0) {
			return null;
		}
		
		String langName = RequestContext.get().getLang().name();		
		String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
		DataSet cloudAppDS = null, adminAppDS = null, finalDS = null;
		
		try {
			// 取出所有的应用
			StringBuilder sbCloudAppSql = new StringBuilder()
					//云ID/Code 云名称 云排序  应用ID/Code 应用名称 应用排序
		             .append("select t.cloudl_id, t.cloudl_name, t.cloud_seq,  ")
		             .append("t.app_id, t.app_name, t.app_seq ,t.temp_id from ( ")
					.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq,  ")
					.append("a.fmasterid app_id, b.fname app_name, a.fseq app_seq ,a.fid temp_id ")
					.append("FROM  t_meta_bizapp a ")
					.append("JOIN  t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
					.append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
					.append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
					.append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c ")
					.append("WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
					.append("AND a.fdeploystatus = '2' ")
					.append("AND a.falluserapp = '0' ")
					.append("AND a.fmasterid <> ' ' ")
					.append("AND a.fid not in (select a.fparentid from t_meta_bizapp a) ")
					.append("union ")
					.append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ")   
					.append("a.fid app_id, b.fname app_name, a.fseq app_seq ,a.fmasterid temp_id ")
					.append("FROM  t_meta_bizapp a ")
					.append("JOIN  t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
					.append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
					.append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
					.append("where a.fmasterid = ' ' ")
					.append("and a.fid not in (select a.fparentid from t_meta_bizapp a) ")
					.append("AND a.fdeploystatus = '2' ")
					.append("AND a.falluserapp = '0') t");		
			// The blacklist filters apply to the outer select, whose alias is t.
			boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
			appendAppFilter(sbCloudAppSql, hasCloudFilter);
			// The four language parameters fill the four locale placeholders, two in each half of
			// the union.
			cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[] {langName, langName, langName, langName});

			finalDS = null;
			// An administrator's range is the inner join of all assignable apps with that
			// administrator's app entries, ordered by cloud and then app sequence.
			if (StringUtils.isNotEmpty(adminId)) {
				String adminAppEntrySql = "select paae.fappid paae_appid from t_perm_adminappentry paae where paae.fid = ? ";
				adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[] {adminId});
				
				finalDS = cloudAppDS.join(adminAppDS)
						.on("app_id", "paae_appid")
						.select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"}, new String[] {})
						.finish()
						.orderBy(new String[] {"cloud_seq", "app_seq"});
			} else {
				// Without an administrator, every assignable app is returned in the order the
				// query yields.
				finalDS = cloudAppDS;
			}
			
			// 构造云-应用两级树节点
			Map<String, TreeNode> cloudMap = new HashMap<>();
			// Cloud nodes are created the first time a cloud appears and reused through cloudMap,
			// giving one node per cloud with its apps beneath.
			List<TreeNode> cloudNodes = new ArrayList<TreeNode>();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String cloudId = row.getString("cloudl_id");
				String cloudName = row.getString("cloudl_name");
				String appId = row.getString("app_id");
				String appName = row.getString("app_name");
				TreeNode cloudNode = cloudMap.get(cloudId);
				// Cloud ids are "<cloudId>#cloud" under root "-1" and app ids are "<appId>#app".
				// The add, remove and save paths rely on these suffixes.
				if (cloudNode == null) {
					cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
					cloudNode.setChildren(new ArrayList<>());
					cloudNodes.add(cloudNode);
					cloudMap.put(cloudId, cloudNode);
				}
				cloudNode.getChildren().add(new TreeNode(cloudId + "#cloud", appId + "#app", appName, false));
			}
			
			return cloudNodes;
		} finally {
			// All three data sets are closed on every path out of the method.
			PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
		}
	}
	
	private TreeNode queryAppRootNodeByAdmin(String adminId, String treeViewKey) {
		
		// Builds the root of the app tree named by treeViewKey for one administrator. Candidates
		// ("apptree") may come from ancestors, while selected apps ("selectedapptree") come only
		// from the administrator itself.
		List<TreeNode> appList = queryAssignableAppRange(adminId, 1);
		// For the candidate tree, a record with no apps means "same as parent". The walk therefore
		// climbs up to 50 ancestors until one has apps, and stops at a missing or "0" parent or at
		// the virtual administrator.
		if (treeViewKey.equals("apptree")) {
			int maxRecursiveLevel = 50;
			String parentAdminId = null;
			while ((appList == null || appList.isEmpty()) && maxRecursiveLevel > 0) {
				parentAdminId = getParentAdminId(adminId);
				if (parentAdminId == null || "0".equals(parentAdminId) || isVirtualAdmin(parentAdminId)) {
					break;
				}				
				// maxRecursiveLevel is passed as the countdown and then decremented, so each step
				// gets one less.
				appList = queryAssignableAppRange(parentAdminId, maxRecursiveLevel--);
				adminId = parentAdminId;
			}
		}
		
		String treeRootText = null;
		if (treeViewKey.equals("apptree")) {
			//待选应用
			if (appList == null || appList.isEmpty()) {
				// If no ancestor has apps, all assignable apps are offered.
				appList = queryAssignableAppRange(null, 1);
			}
			treeRootText = ResManager.loadKDString("待选应用", "AdministratorEditNewPlugin_30", "bos-permission-formplugin", new Object[0]);
		} else if (treeViewKey.equals("selectedapptree")) {
			//已选应用
			treeRootText = getSelAppRootNodeText();
		} 
		
		TreeNode rootNode = getRootTreeNode(treeRootText);
		
		// An empty list leaves a root without children, labelled "same as parent".
		if (appList != null && !appList.isEmpty()) {
			rootNode.setChildren(appList);
		} else {

			rootNode.setText(getSameAsParentRootNodeText());

		} 
		return rootNode;
	}
	
	/**
	 * The roots of all trees on this page use id "-1" and an empty parent id.
	 */
	private TreeNode getRootTreeNode(String treeRootText) {
		TreeNode rootNode = new TreeNode();
		rootNode.setParentid("");
		rootNode.setId("-1");
		rootNode.setText(treeRootText);
		rootNode.setIsOpened(true);
		
		return rootNode;
	}
	
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
      // Replaces the extra-user entry with the users chosen in the list.
      if (("addUser".equals(closedCallBackEvent.getActionId())) && 
				(closedCallBackEvent.getReturnData() != null)) 
      {
			ListSelectedRowCollection source = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
			// Existing rows are removed last row first, so the indices still to be removed stay
			// valid.
			int entryCount = getModel().getEntryRowCount("entryentity");
			if (entryCount != 0) {
				for (int i = entryCount - 1; i >= 0; i--) {
					getModel().deleteEntryRow("entryentity", i);
				}
			}
			if (source == null) {
				return;
			}
			// The primary keys of the selected rows load the user records in one query.
			Object[] ids = new Object[source.size()];
			for (int i = 0; i < source.size(); i++) {
				ids[i] = source.get(i).getPrimaryKeyValue();
			}
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", "id, name, phone, email",
					new QFilter[] {
							new QFilter("id", "in", ids)
					});
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				// Rows are created in one batch and filled by index, in the order the records were
				// loaded.
				getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
			}
			if (dynamicObjects != null) {
				for (int i = 0; i < dynamicObjects.length; i++) {
					getModel().setValue("admin_exception_user", dynamicObjects[i], i);
				}
			}
      }
    }



  
  /**
   * 
   * 更新管理员树缓存节点
   * 
   */
  private boolean refreshPageCache(TreeNode node, boolean isAdd, boolean refreshAdminTree) {
    // 是否有切换总管理员
    String changeadmin = getPageCache().get("changeadmin");
    // 更新权限关系树本地缓存
    TreeNode rootNodeFromCache = SerializationUtils
      .fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
    // Looks up the node's parent in the cached administrator tree. When the parent is missing,
    // only the unchanged write-back at the end runs.
    TreeNode toChangeParentNode = rootNodeFromCache.getTreeNode(node.getParentid(), 100);
    // When changeadmin is "true", the cached tree is not patched but rebuilt from the database by
    // initSuperAdminTree, without re-clicking the current record.
    if ("true".equals(changeadmin)) {
      // 重新加载管理员树所有数据
      boolean initSuperAdminTree = initSuperAdminTree(false);
      if (!initSuperAdminTree) {
        return false;
      }
      // 将焦点移到最新增加管理员节点上
      getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
      // The rebuild writes its own tree cache, so returning here skips the write-back below.
      return true;
    }
    if (toChangeParentNode != null) {
      if (isAdd) {
        // 刷新父节点下所有孩子节点
        List<TreeNode> children = toChangeParentNode.getChildren();
        if (children != null) {
          // The loop walks backwards so removals do not skip elements. A child is removed only
          // when both it and the passed node carry the "-2" id.
          for (int i = children.size(); i > 0; i--) {
            if (children.get(i - 1).getId().equals(node.getId()) && node.getId().equals("-2")) {
              children.remove(children.get(i - 1));
            }
          }
        }
        // addNewNode is set only by saveAdmin for a new record, so the node is appended once and
        // the flag removed.
        if (getPageCache().get("addNewNode") != null) {
          toChangeParentNode.addChild(node);
          getPageCache().remove("addNewNode");
        }
        // The parent is opened, and the node becomes the cached focus.
        toChangeParentNode.setIsOpened(true);
        getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
      } else {
        // 原节点更新
        List<TreeNode> children = toChangeParentNode.getChildren();
        // With isAdd false, every child with the node's id is removed, again walking backwards.
        for (int i = children.size(); i > 0; i--) {
          TreeNode treeNode = children.get(i - 1);
          String treeNodeId = treeNode.getId();
          String nodeId = node.getId();
          if (treeNodeId.equals(nodeId)) {
            children.remove(treeNode);
          }
        }
        if (children.size() == 0) {
          children = new ArrayList<TreeNode>();
        }
        toChangeParentNode.setChildren(children);
      }

    }
    // The patched copy replaces the cached tree.
    getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(rootNodeFromCache));
    return true;
  }
  
  private boolean ifLoginUserIsSuperAdmin() {
    String userId = RequestContext.get().getUserId();
    // True when the login user is an administrator of type "10", the type this page labels
    // virtual.
    return PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
  }
  
  private TreeNode getFocusAdminTreeNodeFromCache() {
    // Returns null when nothing has been focused yet; callers check for it.
    String focusNodeCache = getPageCache().get("focus_AdminTreeNode");
    TreeNode treeNode = null;
    if (StringUtils.isNotEmpty(focusNodeCache)) {
      treeNode = SerializationUtils.fromJsonString(focusNodeCache, TreeNode.class);
    }
    return treeNode;
  }
  
  @Override
  public void confirmCallBack(MessageBoxClosedEvent mbce) {
    super.confirmCallBack(mbce);
    // Each branch matches one callback id passed to showConfirm on this page. Ids that carry data
    // join their parts with "$" or "_".
    String callBackId = mbce.getCallBackId();
    String parentid = (String)this.getModel().getValue("parent");
    TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
    // 删除节点
    if (callBackId.equals("deleteCallBack")) {
      if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        // deleteAdmin with null deletes the focused tree node and its whole cached subtree.
        boolean deleteAdmin = deleteAdmin(null);
        if (!deleteAdmin) {
          return;
        }
      }
    } else if (callBackId.startsWith("deleteAdminCallBack")) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
          // 删除树节点管理员事件
          String forDeleteAdminIdsStr = callBackId
            .substring(callBackId.indexOf("deleteAdminCallBack") + "deleteAdminCallBack".length());
          // 删除完成后要获取焦点 的管理员id
          String focusAdminId = this.getModel().getValue("admintreefocus").toString();
          // The focused node is looked up before anything is deleted, so it is still known for the
          // re-click at the end.
          TreeNode adminRootNode = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
          TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
          // Example: "deleteAdminCallBack_11_22" leaves "_11_22", which splits into "", "11" and
          // "22"; deleteAdmin drops the empty id.
          String[] forDeleteAdminIdsArr = forDeleteAdminIdsStr.split("_");
          boolean deleteAdmin = deleteAdmin(forDeleteAdminIdsArr);
          if (!deleteAdmin) {
            return;
          }
          // If the focused record itself was deleted, nothing is left to save.
          if(Arrays.asList(forDeleteAdminIdsArr).contains(focusAdminId)){
        	  return;
          }
          // 获取到要删除的业务单元/公司
          String toDeleteBizUnitIdsJson = getPageCache().get("todel_bizunitIds");
          // Without pending business-unit deletions, the cascade below has nothing to apply.
          if(toDeleteBizUnitIdsJson == null){
        	  return;
          }
          // 删除要删除的所有管理员的即时的权限关系
          DynamicObject[] curOrChildAdminObjs = loadFocusNodeAndChildren();
          // idString and parentIds collect "_"-prefixed ids, and userIds the users, of records
          // that lose their last business unit.
          StringBuilder idString = new StringBuilder();
          StringBuilder parentIds = new StringBuilder();
          List<Long> userIds = new ArrayList<Long>();
          // These are the units removed in the business-unit tab; every record below the focused
          // one loses them.
          Set<Object> toDeleteBizUnitIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
          // The label lets an admin that has lost its last business unit be queued for deletion
          // and skipped at once; it is deleted after the save below.
          adminLoop:
          for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs){
            // 如果是当前管理员直接不处理，不删除数据
            if(focusAdminId.equals(curOrChildAdminObj.getString("id"))){
              continue;
            }
            DynamicObjectCollection orgCol = curOrChildAdminObj.getDynamicObjectCollection("bizlist");
            if(orgCol != null){
              // Backwards iteration keeps the indices valid while removing.
              for(int index = orgCol.size()-1; index>=0 ; index--){
                DynamicObject orgObj = orgCol.get(index);
                if(orgObj == null || orgObj.getDynamicObject("biznumber") == null){
                  continue;
                }
                String selectedOrgId = orgObj.getDynamicObject("biznumber").getPkValue().toString();
                if (toDeleteBizUnitIds.contains(selectedOrgId)) {
                  orgCol.remove(index);
                }
                // The check runs after each removal, so a record is queued as soon as its list
                // becomes empty.
                if(orgCol.size() == 0){
                  // 因为原来可以分配给该管理员业务单元都删除了，因此需要删除该管理员数据
                  idString.append('_');
                  idString.append(curOrChildAdminObj.getPkValue());
                  parentIds.append('_');
                  parentIds.append(curOrChildAdminObj.getDynamicObject("parent").getPkValue());
                  userIds.add((Long)curOrChildAdminObj.getDynamicObject("user").getPkValue());
                  continue adminLoop;
                }
              }
              curOrChildAdminObj.set("bizlist", orgCol);
            }
          }
          // 删除要删除管理员的功能权限转授关系
          String toDeleteAdminOrgIdsJson = getPageCache().get("todel_adminOrgIds");
          // Administrative orgs are stripped from the same records. A record emptied here is only
          // skipped, not queued for deletion.
          if(StringUtils.isNotEmpty(toDeleteAdminOrgIdsJson)){
            Set<Object> toDeleteAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteAdminOrgIdsJson, Set.class);
            adminOrgLoop:
            for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs){
              if(focusAdminId.equals(curOrChildAdminObj.getString("id"))){
                continue;
              }
              DynamicObjectCollection adminOrgs = curOrChildAdminObj.getDynamicObjectCollection("entry_adminorg");
              if(adminOrgs != null){
                for(int index = adminOrgs.size()-1; index>=0; index--){
                  DynamicObject adminOrgObj = adminOrgs.get(index);
                  if(adminOrgObj == null || adminOrgObj.getDynamicObject("adminorg") == null){
                    continue;
                  }
                  // 删除所有该管理员已经被转授的要删除的管理员的数据（直接父级管理员）
                  String selAdminOrgId = adminOrgObj.getDynamicObject("adminorg").getPkValue().toString();
                  if(toDeleteAdminOrgIds.contains(selAdminOrgId)){
                    adminOrgs.remove(index);
                  }
                  if(adminOrgs.size() == 0){
                    continue adminOrgLoop;
                  }
                }
                curOrChildAdminObj.set("entry_adminorg", adminOrgs);
              }
            }
          }
          
          // The stripped records are saved first, then the focused record through save, which also
          // writes the form's edits.
          SaveServiceHelper.save(curOrChildAdminObjs);
          this.save(focusAdminTreeNode, parentid);// 将所有修改内容保存
          MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
          // idString starts with "_", so the first character is dropped before splitting it into
          // ids.
          if(idString != null && idString.length() > 1){
            DeleteServiceHelper.delete(entityType, idString.substring(1).split("_"));
            
            // The parents of deleted records are checked for remaining children. Ids still named
            // as a parent are removed from the set, and the rest become leaves.
            DynamicObject[] parentAdminObjs = BusinessDataServiceHelper.load(parentIds.toString().split("_"), entityType);
            Set<Object> ids = new HashSet<Object>(parentAdminObjs.length);
            for (DynamicObject parentAdminObj : parentAdminObjs) {
              ids.add(parentAdminObj.getPkValue());
            }
            DynamicObject[] load = BusinessDataServiceHelper.load("perm_admin", "isleaf", new QFilter[] {new QFilter("parent", "in", ids),getAdminTypeFilter()});
            for (DynamicObject dynamicObject : load) {
              ids.remove(dynamicObject.getPkValue());
            }
            // The array is sized to the remaining parents, so the loop below fills every slot.
            DynamicObject[] toSaveObject = new DynamicObject[ids.size()];
            int i = 0;
            for (DynamicObject parentAdminObj : parentAdminObjs) {
              Object pkValue = parentAdminObj.getPkValue();
              if (ids.contains(pkValue)) {
                parentAdminObj.set("isleaf", true);
                toSaveObject[i] = parentAdminObj;
                i++;
              }
            }
            SaveServiceHelper.save(toSaveObject);
            
            // Users of deleted records have their app cache cleared; menu caches are cleared for
            // everyone.
            if(userIds != null && userIds.size() > 0){
              UserAppCache.removeCache(userIds);
              UserMenuCache.removeUserMenuAllCache();
            }
            AdminUserCache.removeAllCache();
            getPageCache().remove("dataChanged");
            TreeView treeView = (TreeView)this.getControl("administratortree");
            // The deleted nodes leave the view, and the focused node is clicked again so the form
            // reloads its data.
            treeView.deleteNodes(Arrays.asList(forDeleteAdminIdsArr));
            // 之前焦点不变仍在父管理员节点上，就不必再次加载父管理员节点数据了
            // ，直接focus上就可以
            treeView.treeNodeClick(focusAminNode.getParentid(), focusAminNode.getId());
          }
          // These keys are cleared once the cascade has run, whether or not it deleted records.
          getPageCache().remove("toDeleteAdminObjsName");
          getPageCache().remove("toDeleteAdminObjsIds");
        }
    } else if (callBackId.equals("exitCallBack")) {// 退出当前管理员
        // exitCallBack comes from admin2Other when the login user hands their own record to
        // another user; Yes saves and closes the page.
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        // 如果点是，保存信息，关闭权限关系单据
          this.save(focusAdminTreeNode, parentid);
          // The parent view is closed and the close is sent to the client.
          IFormView view = this.getView().getParentView();
          view.close();
          this.getView().sendFormAction(view);

          // *****刷新左侧应用列表start*******
          // 清除用户应用权限缓存
          Long userId = Long.valueOf(RequestContext.get().getUserId());
          // App and menu caches are cleared for both the login user and the user receiving the
          // record.
          UserAppCache.removeCache(userId);
          UserMenuCache.removeCache(userId);

          // 清除用户应用权限缓存 （被管理管理员）
          DynamicObject user = (DynamicObject)this.getModel().getValue("user");
          Long targetUserId = (Long)user.getPkValue();
          UserAppCache.removeCache(targetUserId);
          UserMenuCache.removeCache(targetUserId);
          
          // The app list is rebuilt from the system list and filtered for the login user's current
          // rights.
          JSONArray resultApps = getAllAppsInSystem();
          //当游客或者当前用户资源改变时，获取的应用列表不应该有多余的，已删除的
          resultApps = getAppsAfterFilters(resultApps);

          // 刷新左侧应用列表
          IPageCache appViewCache = this.getView().getMainView().getService(IPageCache.class);
          
          // appPageId2MainPage in the main view's page cache names the view that holds the app
          // list.
          IFormView appView = this.getView().getMainView().getView(appViewCache.get("appPageId2MainPage"));
          IClientViewProxy clientProxy = appView.getService(IClientViewProxy.class);
          // The APPSTORELIST action pushes the filtered list to that view.
          clientProxy.addAction("APPSTORELIST", resultApps);
          this.getView().sendFormAction(appView);
          // *****刷新左侧应用列表end*******
        } else {
          // Declining keeps the page open. perm2Other makes the next save rename the node, and
          // with firstSave gone, admin2Other treats that save as a first attempt and can ask
          // again.
          getPageCache().put("perm2Other", "true");
          // 标记本次权限转授不需要再询问
          getPageCache().remove("firstSave");
        }
      }

      else if (callBackId.startsWith("newAdminContinueEdit")) {
        if (mbce.getResult().equals(MessageBoxResult.Yes)) {
        // 新增管理员继续编辑，点击新增，点是，触发事件
          String[] eventInfo = callBackId.split("\\$");
          // Example: "newAdminContinueEdit$p$a" gives parent p and record a. Yes discards the
          // placeholder and opens the clicked node.
          clearNewAdmin();
          adminTreeNodeClick(eventInfo[1], eventInfo[2]);
        } else {
          // No keeps editing the new record by refocusing "-2".
          jumpBackToPreviousAdminNode("-2");
        }
      } else if (callBackId.startsWith("curAdminContinueEdit")) {
        // 当前管理员继续编辑，点击新增，点击否，触发事件
          String[] eventInfo = callBackId.split("\\$");
          // Yes discards the unsaved edits. The fourth part holds the previously focused id to
          // return to on No.
          if (mbce.getResult().equals(MessageBoxResult.Yes)) {
            getPageCache().remove("dataChanged");
            adminTreeNodeClick(eventInfo[1], eventInfo[2]);
          } else {
            jumpBackToPreviousAdminNode(eventInfo[3]);
          }
        } else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_NewAdmin")) {
            // 新增管理员继续编辑，点击展开，点击否，触发事件 --- 收拢当前树节点
            String[] eventInfo = callBackId.split("\\$");
            // For expand requests, the part after the prefix is the node being expanded; Yes
            // discards the new record and loads that node's children.
            if (mbce.getResult().equals(MessageBoxResult.Yes)) {
              clearNewAdmin();
              queryAdminTreeNodeChildren(eventInfo[1]);
            } else {
              // 收样当前树节点
              TreeView adminTreeView = (TreeView)this.getControl("administratortree");
              // No collapses the node again so it does not stay open without children.
              adminTreeView.collapse(eventInfo[1]);
              jumpBackToPreviousAdminNode("-2");
            }
          } else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_CurAdmin")) {
              // 当前管理员继续编辑，点击展开，点击否，触发事件 --- 收拢当前树节点
              String[] eventInfo = callBackId.split("\\$");
              if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                getPageCache().remove("dataChanged");
                queryAdminTreeNodeChildren(eventInfo[1]);
              } else {
                // 收样当前树节点
                TreeView adminTreeView = (TreeView)this.getControl("administratortree");
                adminTreeView.collapse(eventInfo[1]);
                jumpBackToPreviousAdminNode(eventInfo[2]);
              }
            } else if (callBackId.startsWith("eventId_delNewAdmin")) {
                if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                  clearNewAdmin();
                  TreeView adminTree = (TreeView)this.getControl("administratortree");
                  // After the new record is discarded, the root record's node is clicked,
                  // reloading the form from the top of the tree.
                  adminTree.treeNodeClick("", getPageCache().get("superAdminId"));
                }
              } else if (callBackId.equals("beforeCloseConfirm")) {
                  // beforeClosed maps the Yes button to leaving without saving.
                  if (mbce.getResult() == MessageBoxResult.Yes) {
                    PermFormCommonUtil.closeClientForm(getView());
                  }
                }
  }
  
  private void jumpBackToPreviousAdminNode(String adminNodeId) {
    // 跳转到上次选中的管理员节点
    TreeView adminiTree = (TreeView)this.getControl("administratortree");
    // Only the id matters for refocusing, so parent and text are left empty.
    adminiTree.focusNode(new TreeNode("", adminNodeId, ""));
  }

  private JSONArray getAppIds(JSONArray apps) {
    /**
     * 检索所有的应用，以及应用ID
     */
    JSONArray appIds = new JSONArray();
    // apps is an array of groups. Each group holds a cloud entry (with iscloud) and app entries
    // (without it), and only the app ids are collected.
    for (int i = 0; i < apps.size(); ++i) {
      JSONArray cloudAndApp = apps.getJSONArray(i);
      for (int j = 0; j < cloudAndApp.size(); ++j) {
        JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
        if (cloudOrApp.getString("iscloud") == null) {
          // 对于应用
          appIds.add(cloudOrApp.getString("id"));
        }
      }
    }
    return appIds;
  }

  /**
   * 需要把无权限的应用，套件排除掉
   * 
   * @param allApps
   */
  private JSONArray getAppsAfterFilters(JSONArray allApps) {
    // hasPersonalApps is set when the user has a personal app list. That list then replaces the
    // system list and is checked against the system ids.
    boolean hasPersonalApps = false;
    JSONArray appIds = getAppIds(allApps);

    Long userId = Long.valueOf(RequestContext.get().getUserId());
    String apps = UserConfigServiceHelper.getSetting(userId, "appPersonalList");
    if (apps != null && !apps.trim().isEmpty()) {
      allApps = JSONArray.parseArray(apps);
      hasPersonalApps = true;
    }

    // null means the permission query failed, so the list is returned unfiltered after a tip.
    List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
    if (null == userBizApps) {
      getView().showTipNotification(
          ResManager.loadKDString("查询用户权限应用失败，请稍后再试...", "AdministratorEditNewPlugin_31", "bos-permission-formplugin", new Object[0]));
      return allApps;
    }
    String userTypeInContext = RequestContext.get().getUserType();
    // 如果当前登录用户，用户类型为空，返回
    if (null == userTypeInContext) {
      getView().showTipNotification(ResManager.loadKDString("查询用户类型失败。","AdministratorEditNewPlugin_32", "bos-permission-formplugin",new Object[0]));
      return allApps;
    }
    // The context user type may hold several comma-separated types.
    String[] userType = userTypeInContext.split(",");
    List<String> userTypeList = new ArrayList(Arrays.asList(userType));
    // user app level visibility filter
    for (int i = 0; i < allApps.size(); i++) {
      JSONArray cloudAndApp = allApps.getJSONArray(i);

      for (int j = 0; j < cloudAndApp.size(); j++) {
        JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);

        if (cloudOrApp.get("iscloud") == null) { // 对于应用
          // After an app is removed, j steps back so the element that moved into its place is
          // checked too.
          if (filterApp(cloudOrApp, hasPersonalApps, appIds, userBizApps, userTypeList)) {
            cloudAndApp.remove(j);
            j--;
          }
        }
      }

      // 循环检查应用列表，把空的套件去掉
      if (cloudAndApp.size() == 1) {
        // 第一个是套件，去掉
        allApps.remove(i);
        // A group of size 1 has only its cloud entry left, so it is dropped and i steps back the
        // same way.
        i--;
      }
    }
    return allApps;
  }

  private boolean filterApp(JSONObject appObject, boolean hasPersonalApps, JSONArray appIds,
      List<String> userBizApps, List<String> userTypeList) {
    // Returns true when the app must be hidden in any of three cases. It is missing from the
    // system list while a personal list is in use; it is not among the user's business apps and
    // not an all-user app; or it supports none of the user's types.
    boolean isRemoveApp = false;
    String appId = appObject.getString("id");
    String allUserApp = appObject.getString("alluserapp");
    String[] appUserType = appObject.getString("usertype").split(",");
    List<String> appUserTypeList = new ArrayList(Arrays.asList(appUserType));
    // 对于个性化的应用
    if (hasPersonalApps) {
      if (!appIds.contains(appId)) {
        isRemoveApp = true;
      }
    }

    // 经过个性化的应用过滤之后可能还会有对业务单元无效的应用，应用去掉此部分应用
    if (isRemoveApp == false) {
      if (userBizApps != null) {
        if (!userBizApps.contains(appId)) {
          if (!allUserApp.equals("true")) {
            isRemoveApp = true;
          }
        }
      }
    }
    // Collections.disjoint is true when the two type lists share nothing, and then the app is
    // removed.
    if (isRemoveApp == false) { 
		// 去掉当前用户类型，在应用支持使用用户中不存在的应用
		if (!Collections.disjoint( appUserTypeList , userTypeList )) {			
		} else {
		  isRemoveApp = true;
		}
	} 
	return isRemoveApp;
  }

  /**
   * 检索所有的应用
   */
  private JSONArray getAllAppsInSystem() {
    // The cached portal app entry is checked only for presence, to pick the log label; the apps
    // are fetched through BizAppServiceHelp either way.
    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
        .getDistributeSessionlessCache("AppMetadata");
    String portalAppInfo = (String)cache
        .get("Runtime-AppMetadata-" + CacheKeyUtil.getAcctId() + "-" + "portalapp");
    String log = ResManager.loadKDString("整体缓存后耗时 :","AdministratorEditNewPlugin_33", "bos-permission-formplugin",new Object[0]);
    if (StringUtils.isBlank(portalAppInfo)) {
      log = ResManager.loadKDString("整体缓存前耗时 :","AdministratorEditNewPlugin_34", "bos-permission-formplugin",new Object[0]);
    }

    long start = System.currentTimeMillis();
    JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();

    // Elapsed milliseconds divided by 1000, so 1500 ms is logged as 1.5.
    logger.warn(log + (System.currentTimeMillis() - start) / 1000d + "秒");
    return allAppsInSystem;
  }
  
  private String getAdminTypeStr() {
    // The login user's admin type is cached for the page on first use; every filtered perm_admin
    // query here uses it.
    String strAdminType = getPageCache().get("pgCache_key_adminType");
    if (StringUtils.isEmpty(strAdminType)) {
      String loginUserId = RequestContext.get().getUserId();
      AdminType adminType = PermissionServiceHelper.getAdminType(Long.parseLong(loginUserId));
      if (adminType != null) {
        strAdminType = adminType.toString();
      }
      getPageCache().put("pgCache_key_adminType", strAdminType);
    }
    return strAdminType;
  }

  private QFilter getAdminTypeFilter() {
    String adminTypeValue = getAdminTypeStr();
    // The cached string must be numeric, because it is parsed as a Long for the filter.
    return new QFilter("admintype", "=", Long.valueOf(adminTypeValue));
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    // 第一次加载，初始化权限树和功能权限树
    if (StringUtils.isEmpty(this.getPageCache().get("firstinit"))) {
      // firstinit makes sure the tree and the editable ids are built once per page.
      boolean initSuperAdminTree = initSuperAdminTree(true);
      if (!initSuperAdminTree) {
        return;
      }
      this.getPageCache().put("firstinit", "1");
      getEnableIdsPutIntoPageCache();// 添加权限项到缓存里
    }
    // This permission check runs on every new-data event, not only the first.
    String loginUserId = RequestContext.get().getUserId();
    AdminPermCache.checkAdminPerm(Long.valueOf(loginUserId), "83bfebc8000037ac",
        "bos_usergroup_user");
    // The app tab is made visible after creation.
    this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_app"});
  }




    /**
     * Builds ableUserIds, the ids the login user may edit: the "-2" placeholder plus all records
     * below the login user's record, but not that record itself. isVirtualAdmin reads
     * superAdminId, so initSuperAdminTree must run first, as afterCreateNewData ensures.
     */
    private void getEnableIdsPutIntoPageCache() {
        String loginUserId = RequestContext.get().getUserId();
        String id = null;
        Set<String> ids = new HashSet<>();
        ids.add("-2");
        // All records of the current admin type are loaded once and searched in memory.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "id,user,parent.user", new QFilter[]{this.getAdminTypeFilter()});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user != null && user.getPkValue() != null
                    && loginUserId.equals(dynamicObject.getDynamicObject("user").getPkValue().toString())) {
                id = dynamicObject.getPkValue().toString();
                // The id is stored as the JSON of a string, which is why readers decode it as
                // String.
                this.getPageCache().put("loginUser2AdminId", SerializationUtils.toJsonString(id));
                ids.add(id);
                break;
            }
        }
        if (id != null) {
            // With no record for the login user, only "-2" stays in the set.
            this.findChildren(dynamicObjects, id, ids, false);
        }
        // The login user's own record is removed so they cannot edit themselves.
        ids.remove(id);
        this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
    }

    /**
     * Collects into ids everything below curId. With isUserNode false it walks record ids through
     * the parent links, recursing on each child, and adds every record when curId is the virtual
     * administrator. With isUserNode true it walks user ids instead.
     */
    private void findChildren(DynamicObject[] allAdmins, String curId, Set<String> ids, boolean isUserNode) {
        for (DynamicObject adminObj : allAdmins) {
            // In user mode a record counts when its parent's user or its own user is curId.
            // ids.add returning false stops the recursion, so the self-match does not loop.
            if (isUserNode) {
                DynamicObject adminUserObj = adminObj.getDynamicObject("user");
                if (adminUserObj != null) {
                    if (isVirtualAdmin(curId)) {
                        ids.add(adminUserObj.getPkValue().toString());
                    } else {
                        DynamicObject parentAdmin = adminObj.getDynamicObject("parent");
                        if (parentAdmin != null) {
                            DynamicObject parentAdminUser = parentAdmin.getDynamicObject("user");
                            if (parentAdminUser != null) {
                                if (curId.equals(parentAdminUser.getPkValue().toString()) || curId.equals(adminUserObj.getPkValue().toString())) {
                                    boolean add = ids.add(adminUserObj.getPkValue().toString());
                                    if (add) {
                                        this.findChildren(allAdmins, adminUserObj.getPkValue().toString(), ids, isUserNode);
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (isVirtualAdmin(curId)) {
                // Every loaded record lies below the virtual administrator.
                ids.add(adminObj.getPkValue().toString());
            } else {
                DynamicObject parent = adminObj.getDynamicObject("parent");
                if (parent != null) {
                    String parentId = parent.getPkValue().toString();
                    // Id mode recurses without a visited check, so it relies on the parent links
                    // forming a tree.
                    if (curId.equals(parentId)) {
                        ids.add(adminObj.getPkValue().toString());
                        this.findChildren(allAdmins, adminObj.getPkValue().toString(), ids, isUserNode);
                    }
                }
            }
        }

    }

    /**
     * Removes the checked nodes from the focused record's selected-app tree, records them as
     * pending deletions and redraws the tree.
     */
    private void removeSelApp() {
        TreeView tv = (TreeView) this.getControl("selectedapptree");
        List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
        List<String> checkedNodeIdList = tv.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“已选应用”中的节点。", "AdministratorEditNewPlugin_35", "bos-permission-formplugin", new Object[0]));
        } else {
            String adminId = (String) this.getModel().getValue("admintreefocus");
            TreeNode appRootNode = null;
            String appDataStr = this.getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataStr)) {
                appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
            } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
                // A "-1" or empty focus starts from an empty root instead of querying.
                appRootNode = this.getRootTreeNode(this.getSelAppRootNodeText());
            } else {
                appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
            }

            for (String forDelNodeId : checkedNodeIdList) {
                appRootNode.deleteChildNode(forDelNodeId);
            }

            // The parents of the checked nodes are collected so that clouds left without apps can
            // be removed too.
            Set<String> tempDelNodeIds = new HashSet<>(checkedNodes.size());
            for (Map<String, Object> checkedNodeMap : checkedNodes) {
                tempDelNodeIds.add((String) checkedNodeMap.get("parentid"));
            }

            // drop parent nodes left without children
            for (String tempDelNodeId : tempDelNodeIds) {
                TreeNode queryParentNode = appRootNode.getTreeNode(tempDelNodeId, 100);
                if (queryParentNode != null && queryParentNode.getChildren() != null && queryParentNode.getChildren().isEmpty()) {
                    appRootNode.deleteChildNode(tempDelNodeId);
                    // Emptied clouds join the removed ids, so they leave the view and are recorded
                    // with the apps.
                    checkedNodeIdList.add(tempDelNodeId);
                }
            }

            Set<String> removeNodeId = new HashSet<>(checkedNodeIdList);
            // The ids go into todel_appIds and out of toadd_appIds, undoing any earlier add of the
            // same node.
            this.updateDelIdsCache(removeNodeId, true, "todel_appIds");
            this.updateAddIdsCache(removeNodeId, false, "toadd_appIds");
            this.getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
            this.getPageCache().put("dataChanged", "true");
            // A root that still has clouds keeps the selected-apps label, while an empty one is
            // redrawn labelled "same as parent".
            if (appRootNode.getChildren() != null && !appRootNode.getChildren().isEmpty()) {
                tv.deleteNodes(checkedNodeIdList);
                tv.addNode(this.getRootTreeNode(this.getSelAppRootNodeText()));
            } else {
                tv.deleteAllNodes();
                tv.addNode(this.getRootTreeNode(this.getSameAsParentRootNodeText()));
            }

            tv.uncheckNodes(checkedNodeIdList);
        }
    }

    /**
     * Adds the checked candidate nodes to the focused record's selected-app tree, moves their ids
     * from pending deletions to pending additions, and caches the tree.
     */
    private void addApp() {
        TreeView tree = (TreeView) this.getControl("apptree");
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“待选应用”中的节点。", "AdministratorEditNewPlugin_36", "bos-permission-formplugin", new Object[0]));
        } else {
            String rootNodeText = this.getSelAppRootNodeText();
            String adminId = (String) this.getModel().getValue("admintreefocus");
            TreeNode appRootNode = null;
            String appDataStr = this.getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataStr)) {
                appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
            } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
                appRootNode = this.getRootTreeNode(rootNodeText);
            } else {
                appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
            }

            // addAppNode also pushes the new nodes into the selected-app view.
            this.addAppNode(appRootNode);
            Set<String> addNodeId = new HashSet<>(checkedNodeIdList);
            this.updateDelIdsCache(addNodeId, false, "todel_appIds");
            this.updateAddIdsCache(addNodeId, true, "toadd_appIds");
            this.getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
            tree.uncheckNodes(checkedNodeIdList);
            this.getPageCache().put("dataChanged", "true");
        }
    }

    /**
     * Merges the nodes checked in the candidate app tree into appRootNode. A checked cloud is
     * added if missing, and a checked app adds its cloud and itself; the new nodes are pushed to
     * the selected-app view. It needs pgCache_allCloudInfo and pgCache_allAppInfo, which are
     * filled when the app tab is first selected.
     */
    @SuppressWarnings("unchecked")
    private void addAppNode(TreeNode appRootNode) {
        TreeView tree = (TreeView) this.getControl("apptree");
        List<Map<String, Object>> allCloudNodes = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("pgCache_allCloudInfo"), List.class);
        List<Map<String, Object>> allAppNodes = (List<Map<String, Object>>) SerializationUtils.fromJsonString(this.getPageCache().get("pgCache_allAppInfo"), List.class);
        Set<String> forAddCloudNodeIds = new HashSet<>();
        Set<String> forAddAppNodeIds = new HashSet<>();
        List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();

        // Node ids end in "#cloud" or "#app", and an app's cloud comes from its parentid.
        for (Map<String, Object> map : checkedNodes) {
            String checkedNodeId = (String) map.get("id");
            if (checkedNodeId.endsWith("#cloud")) {
                forAddCloudNodeIds.add(checkedNodeId);
            } else if (checkedNodeId.endsWith("#app")) {
                String cloudNodeId = (String) map.get("parentid");
                forAddCloudNodeIds.add(cloudNodeId);
                forAddAppNodeIds.add(checkedNodeId);
            }
        }

        List<TreeNode> forAddCloudNodes = new ArrayList<>();
        List<TreeNode> forAddAppNodes = new ArrayList<>();
        String needExpandNodeId = null;

        // Clouds are handled first, so a checked app's cloud can already be in appRootNode when
        // the app is added.
        for (String forAddCloudNodeId : forAddCloudNodeIds) {
            // Lookups search only 4 levels, enough for root, cloud and app.
            if (appRootNode.getTreeNode(forAddCloudNodeId, 4) == null) {
                for (Map<String, Object> allCloudMap : allCloudNodes) {
                    if (forAddCloudNodeId.equals(allCloudMap.get("id").toString())) {
                        String newCloudNodeId = allCloudMap.get("id").toString();
                        TreeNode newCloudNode = new TreeNode(allCloudMap.get("parentid").toString(), newCloudNodeId, allCloudMap.get("text").toString(), true);
                        appRootNode.addChild(newCloudNode);
                        forAddCloudNodes.add(newCloudNode);
                        // A new cloud node goes into both lists.
                        forAddAppNodes.add(newCloudNode);
                        if (needExpandNodeId == null) {
                            needExpandNodeId = newCloudNodeId;
                        }
                        break;
                    }
                }
            }
        }

        for (String forAddAppNodeId : forAddAppNodeIds) {
            if (appRootNode.getTreeNode(forAddAppNodeId, 4) == null) {
                for (Map<String, Object> allAppMap : allAppNodes) {
                    if (forAddAppNodeId.equals(allAppMap.get("id").toString())) {
                        String cloudNodeId = allAppMap.get("parentid").toString();
                        TreeNode cloudNode = appRootNode.getTreeNode(cloudNodeId, 4);
                        TreeNode newAppNode = new TreeNode(cloudNodeId, allAppMap.get("id").toString(), allAppMap.get("text").toString(), false);
                        cloudNode.addChild(newAppNode);
                        forAddAppNodes.add(newAppNode);
                        if (needExpandNodeId == null) {
                            needExpandNodeId = cloudNodeId;
                        }
                        break;
                    }
                }
            }
        }

        TreeView selAppTree = (TreeView) this.getControl("selectedapptree");
        // The view changes only when something new was added. It then expands the first new cloud
        // or the cloud of the first new app.
        if (forAddCloudNodes.size() != 0 || forAddAppNodes.size() != 0) {
            appRootNode.setText(this.getSelAppRootNodeText());
            selAppTree.updateNode(appRootNode);
            selAppTree.addNodes(forAddCloudNodes);
            selAppTree.addNodes(forAddAppNodes);
            selAppTree.expand(needExpandNodeId);
        }
    }

    /**
     * Removes the nodes checked in the view's selected tree from the focused record's cached org
     * list, and redraws that tree.
     */
    private void removeSelOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "selectedorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdministratorEditNewPlugin_37", "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "orgTreerRightNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "selectedadminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdministratorEditNewPlugin_38", "bos-permission-formplugin", new Object[0]);
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }

        // The check handlers recorded these ids. checkRightTreeNode also adds the descendants of a
        // checked node, so they are removed with it.
        String rightNodeIds = this.getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            this.getView().showTipNotification(noticeMsg);
        } else {
            Set<String> rightNodeIdSets = SerializationUtils.fromJsonString(rightNodeIds, Set.class);
            if (rightNodeIdSets.size() == 0) {
                this.getView().showTipNotification(noticeMsg);
            } else {
                this.getPageCache().put("dataChanged", "true");
                // Removed ids become pending deletions and stop being pending additions.
                this.updateDelIdsCache(rightNodeIdSets, true, toDelIdCacheKey);
                this.updateAddIdsCache(rightNodeIdSets, false, toAddIdCacheKey);
                this.deleteEntryByList(rightNodeIdSets, orgViewType);
                this.buildSelectedOrgTree(orgViewType);
                // Clearing the checked ids keeps the next remove from repeating this one.
                this.getPageCache().remove(rightNodeIdCacheKey);
            }
        }
    }

    /**
     * Adds the nodes checked in the view's candidate tree to the focused record's cached org list.
     * It then clears the check state in the view and in the cached candidate root.
     */
    private void addOrg(String orgViewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;
        String leftNodeIdCacheKey = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdministratorEditNewPlugin_39", "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreerRightNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdministratorEditNewPlugin_40", "bos-permission-formplugin", new Object[0]);
            rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
            leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }

        // checkLeftTreeNode recorded the checked candidate ids, including loaded and unloaded
        // descendants.
        String leftNodeIdCacheJson = this.getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            this.getView().showTipNotification(noticeMsg);
        } else {
            Set<String> leftNodeIds = SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
            if (leftNodeIds.size() == 0) {
                this.getView().showTipNotification(noticeMsg);
            } else {
                this.getPageCache().put("dataChanged", "true");
                this.updateDelIdsCache(leftNodeIds, false, toDelIdCacheKey);
                this.updateAddIdsCache(leftNodeIds, true, toAddIdCacheKey);
                // adjustOrg merges the ids into the cached list and rebuilds the selected tree.
                this.adjustOrg(true, orgViewType, leftNodeIds);
                // Both checked-id caches are cleared, since the selected tree was just rebuilt.
                this.getPageCache().remove(leftNodeIdCacheKey);
                this.getPageCache().remove(rightNodeIdCacheKey);
                TreeView tree = (TreeView) this.getControl(treeViewKey);
                List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
                tree.uncheckNodes(checkedNodeIdList);
                TreeNode rootTreeNode = SerializationUtils.fromJsonString(this.getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
                // The cached candidate root stores each node's checked state in its checkable
                // flag. Resetting the flags keeps later checks from starting with stale state.
                rootTreeNode.setCheckable(false);
                List<TreeNode> children = rootTreeNode.getChildren();
                this.uncheckChildNodes(children);
                this.getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
            }
        }
    }

    /**
     * Removes from the focused record's cached org list every entry whose id is in toDeleteIds,
     * and writes the list back. The list comes from the cache or, failing that, the database.
     */
    private void deleteEntryByList(Set<String> toDeleteIds, String orgViewType) {
        String orgDataSuffixCacheKey = null;
        if (orgViewType.equals("15")) {
            orgDataSuffixCacheKey = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgDataSuffixCacheKey = "_AdminOrgDatas";
        }

        List<String> orgDatas = new ArrayList<>();
        String adminId = (String) this.getModel().getValue("admintreefocus");
        String orgDataStr = this.getPageCache().get(adminId + orgDataSuffixCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = this.queryOrgLongNumberByAdmin(adminId, orgViewType);
        }

        Iterator<String> it = orgDatas.iterator();

        while (it.hasNext()) {
            String orgData = it.next();
            // The id is the part before the first "_split_"; entries with an empty id are kept.
            if (!StringUtils.isEmpty(orgData.split("_split_")[0]) && toDeleteIds.contains(orgData.split("_split_")[0])) {
                it.remove();
            }
        }

        this.getPageCache().put(adminId + orgDataSuffixCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    /**
     * Enables or disables the scope tabs and the user field together.
     */
    private void setFormEnable(boolean enable) {
        this.getView().setEnable(enable, new String[]{"tabap", "user"});
    }



    /**
     * Loads one record into the form: visibility and edit rights, the mutex, the extra users, the
     * selected and candidate trees, and the cached focus node. The virtual administrator gets a
     * read-only, shorter version of the same steps.
     */
    private void adminTreeNodeClick(String parentNodeId, String adminId) {
        // The scope tabs are hidden for the virtual administrator.
        if(isVirtualAdmin(adminId)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
        }
        TreeView tree = this.getControl("administratortree");

        // 判断权限用户，当前登录用户不允许修改自己权限
        String curLoginUserIdStr = RequestContext.get().getUserId();
        String parentid = (String)this.getModel().getValue("parent");
        // An empty parent id from the event falls back to the parent already in the model, except
        // for the virtual administrator, which keeps the empty id.
        if (StringUtils.isEmpty(parentNodeId) && !isVirtualAdmin(adminId)) {
            getModel().setValue("parent",parentid);
            parentNodeId = parentid;
        } else {
            getModel().setValue("parent",parentNodeId);
        }

        //设置用户按钮
        String ableUserIds = getPageCache().get("ableUserIds");
        // The user field is editable only for records the login user may manage.
        if(StringUtils.isNotEmpty(ableUserIds)) {
            Set<String> ids = SerializationUtils.fromJsonString(ableUserIds, Set.class);
             if (ids.contains(adminId)) {
                getView().setEnable(Boolean.TRUE, new String[]{"user"});
             } else {
                getView().setEnable(Boolean.FALSE, new String[]{"user"});
             }
        }

        // 虚拟管理员不进入互斥锁
        if(!isVirtualAdmin(adminId)) {
            StringBuilder errMsg = new StringBuilder();
            // Failing to get the modify mutex leaves the form read-only and shows the reason.
            boolean isMutexLocked = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
            if (!isMutexLocked) {
                this.getView().showTipNotification(errMsg.toString());
                this.setFormEnable(false);
            } else {
                this.setFormEnable(true);
            }
        }

        String curFocusAdminId = (String)getModel().getValue("admintreefocus");
        // Pending business-unit deletions belong to the previous record and are dropped when
        // switching.
        if (!adminId.equals(curFocusAdminId)) {
            getPageCache().remove("todel_bizunitIds");
        }


        // The "-2" placeholder starts with no user and no extra users, and the cached parentid
        // points at its parent.
        if ("-2".equals(adminId)) {
            getModel().setValue("user",null);
            getPageCache().put("parentid",parentNodeId);
            getModel().deleteEntryData("entryentity");
        }

        // On the non-virtual path, loadData loads the extra users and refreshes both scope caches
        // from the database.
        if(!isVirtualAdmin(adminId)) {
            //单据界面显示对应的管理员数据
            this.loadData(adminId);

            //焦点管理员对应的用户
            Object focusUser = null;
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "=", adminId),
                    this.getAdminTypeFilter()};
            // The record is read again to get its user; a missing record clears the cached user
            // relation.
            DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                focusUser = admin.get("user");
                DynamicObject user = (DynamicObject) focusUser;
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                // Users may not edit their own record, so the form becomes read-only.
                if (curFocusAdminUserId == Long.parseLong(curLoginUserIdStr)) {
                    setFormEnable(false);
                }
                // treeNodeClickUserRelation remembers the clicked record's user for admin2Other,
                // and pgCache_focusAdmin_userId keeps that user's id for the F7 filter.
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));

                // 高级资料信息区显示管理员-用户信息
                showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                getPageCache().remove("treeNodeClickUserRelation");
            }

            //设置窗口的属性
            if ("-2".equals(adminId)) {
                // The form id is 0 for a placeholder and the record id otherwise.
                this.getModel().getDataEntity().set("id", 0);
            } else {
                this.getModel().getDataEntity().set("id", adminId);
            }
            this.getModel().setValue("admintreefocus", adminId);

            //事业（待选）、业务（已选）
            buildSelectedOrgTree("15");

            // 行政（待选）、行政（已选）
            buildSelectedOrgTree("01");

            // 应用（已选）
            buildSelectedAppTree();

            //事业（待选）、行政（待选）
            if(StringUtils.isNotEmpty(parentNodeId) && !isVirtualAdmin(parentNodeId)) {
                // Candidate trees come from the parent's scope; a virtual or empty parent is
                // handled in the else branch.
                loadBizUnitTree(parentNodeId);
                loadAdminOrgTree(parentNodeId);

                // 应用（待选）
                loadAppTree(parentNodeId);
            }else {
                // For the placeholder the parent is the event's parent; for other records it is
                // reloaded from the database.
                String parentAdminId = null;
                if ("-2".equals(adminId)) {
                    parentAdminId = parentNodeId;
                } else {
                    parentAdminId = getParentAdminId(adminId);
                }

                // Without a usable parent, the candidate trees show the full org views and all
                // apps.
                if(StringUtils.isNotEmpty(parentAdminId) && !isVirtualAdmin(parentAdminId)) {
                    //事业（待选）
                    loadBizUnitTree(parentAdminId);
                    //行政（待选）
                    loadAdminOrgTree(parentAdminId);

                    // 应用（待选）
                    loadAppTree(parentAdminId);
                }else {
                    //事业（待选）
                    initBizUnitTree();
                    //行政（待选）
                    initAdminOrgTree();

                    // 应用（待选）
                    initAppTree("apptree",null);
                }
            }

            // The type is set to 20 after showBaseInfo loaded the stored one, so after a click
            // non-virtual records show the entity-administrator label.
            this.getModel().setValue("type", "20");
            // The focus node is rebuilt from the ids and the user name and cached as
            // focus_AdminTreeNode, which the toolbar and save read.
            TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if(StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);

            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().put("parentid", node.getParentid());
        }else {
            // 虚拟管理员部分表单区域只读
            this.setFormEnable(false);

            //焦点管理员对应的用户
            Object focusUser = null;
            // On the virtual path the form is read-only and no mutex is taken, but the user and
            // type are still shown.
            QFilter[] filters = new QFilter[]{
                    new QFilter("id", "=", adminId),
                    this.getAdminTypeFilter()};
            DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                focusUser = admin.get("user");
                DynamicObject user = (DynamicObject) focusUser;
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));

                // 高级资料信息区显示管理员-用户信息
                showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                getPageCache().remove("treeNodeClickUserRelation");
            }

            TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if(StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);

            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            // parentid is removed, since the virtual administrator has no parent on this page.
            this.getPageCache().remove("parentid");
            this.getModel().setValue("admintreefocus",adminId);

            //事业（待选）、业务（已选）
            buildSelectedOrgTree("15");

            // 行政（待选）、行政（已选）
            buildSelectedOrgTree("01");

            // 应用（已选）
            buildSelectedAppTree();
        }

        //清空树勾选的业务单元id
        getPageCache().remove("orgTreerRightNodeIds");//事业已选业务单元
        // The checked ids of all four org trees are cleared, since they belonged to the previous
        // record.
        getPageCache().remove("orgTreeLeftNodeIds");//事业待选业务单元
        getPageCache().remove("AdminOrgTreeRightNodeIds");//行政已选业务单元
        getPageCache().remove("AdminOrgTreeLeftNodeIds");//行政待选业务单元

        Object type = this.getModel().getValue("type");
        // Type "10" shows the virtual label, and any other type the entity label.
        if ("10".equals(type)) {
            this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员", "AdministratorEditNewPlugin_6", "bos-permission-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员", "AdministratorEditNewPlugin_7", "bos-permission-formplugin", new Object[0]));
        }

        //判断是否是超级管理员
        boolean isSuperAdmin = ifLoginUserIsSuperAdmin();
        // changeadmin is tracked only for a login user of type "10".
        if (!isSuperAdmin) {
            return;
        }
        // For such users changeadmin is "true" on the placeholder and "false" elsewhere;
        // refreshPageCache rebuilds the whole tree only when it is "true".
        if ("-2".equals(adminId)) {
            getPageCache().put("changeadmin", "true");
        } else {
            getPageCache().put("changeadmin", "false");
        }
    }

    /**
     * Acts on clicks in the administrator tree. The previous focus is cached and both pending-edit
     * checks run first; if either raises a confirm, adminTreeNodeClick is left to confirmCallBack.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        TreeView treeView = (TreeView)treeNodeEvent.getSource();
        String adminId = (String)treeNodeEvent.getNodeId();
        String parentNodeId = (String)treeNodeEvent.getParentNodeId();
        if(treeView.getKey().equals("administratortree")){
            String preFocusAdminId = (String)getModel().getValue("admintreefocus");
            this.getPageCache().put("admintreefocus_previous",preFocusAdminId);

            // The event info carries the parent and the target, and for the current-record prompt
            // also the previous focus, joined by "$"; confirmCallBack splits it back apart.
            String eventInfo1 = "newAdminContinueEdit$" + parentNodeId + "$" + adminId;
            String eventInfo2 = "curAdminContinueEdit$" + parentNodeId + "$" + adminId + "$" + preFocusAdminId;
            // The second check runs only when the first raised no prompt, so at most one dialog
            // appears.
            if (!checkNeedContinueEditNewAdmin(adminId,eventInfo1) && !checkNeedContinueEditCurAdmin(adminId,eventInfo2)) {
                adminTreeNodeClick(parentNodeId, adminId);
            }

            // With a single organization the administrative-org tab is activated, since the
            // business-unit tab is hidden; this also runs while a prompt is pending.
            if (PermFormCommonUtil.isSingleOrg()) {
                Tab tab = this.getView().getControl("tabap");
                tab.activeTab("tabpage_adminorg");
            }
        }
    }

    /**
     * Builds the candidate business-unit tree from the given record's scope. Only the top-most
     * units are added under root "-1", with an empty child list where the next entry lies below,
     * and the first unit is expanded to load its children.
     */
    private void loadBizUnitTree(String parentNodeId) {
        TreeView tv = getControl("orgtree");
        tv.deleteAllNodes();

        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选业务单元","AdministratorEditNewPlugin_41","bos-permission-formplugin",new Object[0]));
        node.setIsOpened(true);

        List<String> orgDatas = new ArrayList<>();
        // The list is sorted by long number, whose levels are separated by "!".
        if(StringUtils.isNotEmpty(parentNodeId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentNodeId, "15");
        }

        int size = orgDatas.size();
        int i = 0;

        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        childNode:
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            // Entries without three parts are skipped without moving i, the index used to look at
            // the next entry.
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            // An entry without a long number is outside the view and is skipped.
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            if (longNumber.lastIndexOf('!') > 0 && orgNumber.containsValue(longNumber.substring(0, longNumber.lastIndexOf('!')))) {
                i++;
                continue childNode;
            }
            // Entries equal to or below the last added unit are skipped, so only top-most units
            // appear. Example: "A", "A!B", "A!B!C", "D" adds A and D.
            if (i > 0 && (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + "!") || (longNumber.contains(lastLongNumber + "!") && longNumber.replace(lastLongNumber + "!","").contains("!")))) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgDataArr[1]);
            childNode.setParentid("-1");
            childNode.setId(orgDataArr[0]);
            childNode.setLongNumber(orgDataArr[2]);
            // Only the next entry is checked. In the example "A!B" follows "A", so A gets an
            // expandable empty child list.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // An empty long number on the next entry shows a tip and returns before the root
                // is added, leaving the tree empty.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("部分业务单元不在视图中。","AdministratorEditNewPlugin_42","bos-permission-formplugin",new Object[0]), 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }

            node.addChild(childNode);
            i++;
        }
        List<TreeNode> childNodes = node.getChildren();
        String firstNodeId = null;
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        // The root is cached as orgTreeLeftRoot before it is shown, and the check and expand
        // handlers update it.
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
        // Expanding the first node loads its next level through queryTreeNodeChildren.
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    /**
     * Builds the candidate administrative-org tree from the given record's scope, walking up to
     * the nearest ancestor that has administrative orgs. It falls back to the full tree when none
     * has any.
     */
    private void loadAdminOrgTree(String adminId) {
        TreeView tv = getControl("adminorgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选行政组织","AdministratorEditNewPlugin_43","bos-permission-formplugin",new Object[0]));
        node.setIsOpened(true);

        // 当前管理员没有行政组织时，逐级向上取上级管理员的行政组织
        String parentId = adminId;
        List<String> orgDatas = new ArrayList<>();
        if(StringUtils.isNotEmpty(parentId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                int maxRecursiveLevel = 100;
                String newParentAdminId = null;
                // The walk stops after 100 steps, at a missing or "0" parent, or at the virtual
                // administrator.
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = getParentAdminId(parentId);
                    if(StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    parentId=newParentAdminId;
                    --maxRecursiveLevel;
                }
            }
        }

        if (orgDatas == null || orgDatas.isEmpty()) {
            initAdminOrgTree();
            return;
        }

        int size = orgDatas.size();
        int i = 0;

        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }
            if (longNumber.lastIndexOf('!') > 0 && orgNumber.containsValue(longNumber.substring(0, longNumber.lastIndexOf('!')))) {
                i++;
                continue ;
            }
            // Uses the same top-most filtering as the business-unit tree.
            if (i > 0 && (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + "!") || (longNumber.contains(lastLongNumber + "!") && longNumber.replace(lastLongNumber + "!","").contains("!")))) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;
            TreeNode childNode = new TreeNode();
            childNode.setText(orgData.split("_split_")[1]);
            childNode.setParentid("-1");
            childNode.setId(orgData.split("_split_")[0]);
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    this.getView().showTipNotification(ResManager.loadKDString("部分行政组织不在视图中。","AdministratorEditNewPlugin_44","bos-permission-formplugin",new Object[0]), 2000);
                    return;
                }
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }

            node.addChild(childNode);
            i++;
        }
        // The root is cached as AdminOrgTreeLeftRoot for the check and expand handlers.
        getPageCache().put("AdminOrgTreeLeftRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);

        String firstNodeId = null;
        List<TreeNode> childNodes = node.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    private void loadAppTree(String parentAdminId) {
        initAppTree("apptree",parentAdminId);
    }

    private void loadSelAppTree(String adminId) {
        initAppTree("selectedapptree",adminId);
    }

    /**
     * Loads the children of a node in the administrator tree from the database and adds them to
     * the view and the cached tree.
     */
    private void queryAdminTreeNodeChildren(String nodeId) {
        TreeView adminTreeView = (TreeView)getControl("administratortree");
        Set<Map<String, String>> dataInfo = this.getAdminisByParentId(nodeId);
        boolean addNodesToParent = this.addNodesToParent(dataInfo, adminTreeView, nodeId);
        if (!addNodesToParent) {
            return;
        }
    }

    /**
     * Loads the next level of an expanded node. For org trees it also works out whose scope bounds
     * the candidates: the focused record's parent, corrected from the database.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        TreeView tv = (TreeView)treeNodeEvent.getSource();
        String nodeId = (String)treeNodeEvent.getNodeId();
        TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
        // Nothing can be loaded before a record has been focused.
        if (focusAdminTreeNode == null) {
            return;
        }

        String focusAdminId = focusAdminTreeNode.getId();
        TreeView adminTree = (TreeView)this.getView().getControl("administratortree");
        // The tree's own focus is preferred; without one, the cached focus node and its parent are
        // used.
        String curFocusNodeId = adminTree.getTreeState().getFocusNodeId();
        String curFocusParentNodeId = "";
        if (StringUtils.isEmpty(curFocusNodeId)) {
            curFocusNodeId = focusAdminId;
            curFocusParentNodeId = focusAdminTreeNode.getParentid();
        } else {
            curFocusParentNodeId = (String)adminTree.getTreeState().getFocusNode().get("parentid");
        }

        String parentAdminId = null;
        if (!curFocusNodeId.equals("-2")) {
            parentAdminId = getParentAdminId(curFocusNodeId);
        }

        // For saved records, the parent stored in the database replaces the tree's parent id when
        // the two differ.
        if(StringUtils.isNotEmpty(parentAdminId) && !curFocusParentNodeId.equals(parentAdminId)) {
            curFocusParentNodeId = parentAdminId;
        }

        switch(tv.getKey()) {
            case "administratortree":
                String preFocusAdminId = focusAdminId;
                this.getPageCache().put("admintreefocus_previous",preFocusAdminId);

                String eventInfo1 = "queryTreeNodeChildren_AdminTree_NewAdmin$" + nodeId;
                String eventInfo2 = "queryTreeNodeChildren_AdminTree_CurAdmin$" + nodeId + "$" + preFocusAdminId;
                // Expanding another administrator is gated by the same pending-edit prompts, with
                // the expanded node id in the event info.
                if(!checkNeedContinueEditNewAdmin(nodeId,eventInfo1) && !checkNeedContinueEditCurAdmin(nodeId,eventInfo2)) {
                    queryAdminTreeNodeChildren(nodeId);
                }
                break;
            case "orgtree":
                // Under the virtual administrator any org may be chosen, so the children come from
                // the org service; otherwise they come from the parent's cached or stored scope.
                if(isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "15");
                }else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusParentNodeId, "orgTreeLeftRoot");
                }
                break;
            case "adminorgtree":
                // The root of the administrative-org tree is not loaded through this path.
                if (nodeId.equals("-1")) {return;}
                if(isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "01");
                } else{
                    // The scope comes from the nearest ancestor that has administrative orgs, or
                    // from the virtual administrator when none has.
                    curFocusParentNodeId = getSuitableAdminId(curFocusParentNodeId);
                    if (isVirtualAdmin(curFocusParentNodeId)) {
                        querySpecificTreeNodeChildren(tv, nodeId, "01");
                    } else {
                        commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusParentNodeId, "AdminOrgTreeLeftRoot");
                    }
                }
                break;
            case "selectedorgtree":
                // The selected trees expand within the focused record's own scope.
                commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusNodeId, "orgTreeRightRoot");
                break;
            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusNodeId, "AdminOrgTreeRightRoot");
                break;
            case "apptree":
            case "selectedapptree":
            default:
                break;
        }
    }

    // 逐级向上查找拥有行政组织的管理员，找不到时返回虚拟管理员
    private String getSuitableAdminId(String adminId) {
        List<String> orgDatas = new ArrayList<>();
        if(StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                int maxRecursiveLevel = 100;
                String newParentAdminId = null;
                // Climbs at most 100 ancestors. A missing, "0" or virtual parent ends the walk
                // with the virtual administrator's id.
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = getParentAdminId(adminId);
                    if(StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        return getVirtualAdminId();
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    adminId=newParentAdminId;
                    --maxRecursiveLevel;
                }
            }
        }
        // Returns the record that has administrative orgs, or the input when it is empty.
        return adminId;
    }




    /**
     * Adds to an org tree the top-most scope entries below nodeId, with the new nodes inheriting
     * the parent's checked state. The scope list belongs to adminId, and the cached root named by
     * treeRootCache is updated.
     */
    public void commonQueryTreeNodeChildren(
            TreeView tv, String nodeId, String orgViewType, String adminId, String treeRootCache) {

        String orgDataCacheKey = null;
        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;

        if (orgViewType.equals("15")) {
            orgDataCacheKey = "_orgDatas";//使用业务单元视图
            errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdministratorEditNewPlugin_45", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdministratorEditNewPlugin_42", "bos-permission-formplugin");
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = "_AdminOrgDatas";//使用行政组织视图
            errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。", "AdministratorEditNewPlugin_46", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。", "AdministratorEditNewPlugin_44", "bos-permission-formplugin");
        }

        String orgDataStr = getPageCache().get(adminId + orgDataCacheKey);

        List<String> orgDatas = new ArrayList<>();
        // A cached empty list ("[]") counts as missing, so the database is asked again.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
        // Reads the node's long number in the given view; a node outside the view only shows a
        // tip.
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number");
        if (checkedNodeLongNumber == null) {
            getView().showTipNotification(errorMsgNotInView, 7000);
            return;
        }
        TreeNode treeRootNodeCache = SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);
        int size = orgDatas.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        // lastLongNumber starts as "_", so the first descendant is never taken for a child of an
        // earlier one.
        String lastLongNumber = "_";
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 3) {
                continue;
            }
            // Example for node A with list "A", "A!B", "A!B!C", "A!D": A is skipped as itself, B
            // is added, "A!B!C" is skipped as below B, and "A!D" is added.
            String orgLongNumber = orgDataArr[2];
            if (null == orgLongNumber || orgName == null) {
                getView().showTipNotification(errorMsgNotInView2, 7000);
                i++;
                continue;
            }
            if (orgLongNumber.equals(checkedNodeLongNumber) || !orgLongNumber.startsWith(checkedNodeLongNumber + "!")) {//跳过自己及非下级的长编码
                i++;
                continue;
            }

            //长编码为所选节点的下级 并且没有在上一个下级节点中添加过
            if (!orgLongNumber.startsWith(lastLongNumber + "!")
                    && !orgLongNumber.equals(lastLongNumber)) {
                TreeNode node = new TreeNode();
                node.setParentid(nodeId);
                // In the example B gets an expandable empty child list, because the next entry
                // "A!B!C" lies below it.
                if (i + 1 < size) {
                    String nextOrg = orgDatas.get(i + 1);
                    String[] orgDataArrNext = nextOrg.split("_split_");
                    if (orgDataArrNext.length < 3) {
                        continue;
                    }
                    String nextLongNumber = orgDataArrNext[2];//下一个的长编码
                    if (nextLongNumber.startsWith(orgLongNumber + "!")) {
                        node.setChildren(new ArrayList<>());//设置children使树节点有展开图标
                    }
                }
                node.setId(orgDataArr[0]);
                node.setText(orgDataArr[1]);
                node.setLongNumber(orgDataArr[2]);
                nodes.add(node);
                lastLongNumber = orgLongNumber;
            }
            i++;
        }
        tv.addNodes(nodes);
        // The cached checkable flag marks a checked node, so children of a checked parent are
        // checked as they arrive.
        if(parentTreeNode.isCheckable()){
            tv.checkNodes(nodes);
            nodes.forEach(x->x.setCheckable(true));
        }
        // The new nodes join their parent in the cached root so later checks can find them.
        if (!CollectionUtils.isEmpty(nodes)) {
            //更新缓存
            if (parentTreeNode.getChildren() != null) {
                parentTreeNode.getChildren().addAll(nodes);
            } else {
                parentTreeNode.setChildren(nodes);
            }
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    /**
     * Loads children straight from the org view, without a scope, for the virtual administrator.
     * Disabled and frozen orgs are excluded, and the results come ordered by long number.
     */
    public void querySpecificTreeNodeChildren(TreeView tv, String nodeId, String orgViewType) {
        Long orgViewTypeLong = 15L;
        String orgRootCacheKey = null;
        if (orgViewType.equals("15")) {
            orgViewTypeLong = 15L;
            orgRootCacheKey = "orgTreeLeftRoot";
        } else if (orgViewType.equals("01")) {
            // View "01" maps to view id 1; any other value keeps 15.
            orgViewTypeLong = 1L;
            orgRootCacheKey = "AdminOrgTreeLeftRoot";
        }
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewTypeLong);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        param.setId(Long.parseLong(nodeId));// 查询哪个节点，就用那个节点的id
        param.setOrderBy("longNumber");// 添加排序
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        tv.addNodes(childNodes);
        // 添加至page cache中
        String orgTreeRootStr = getPageCache().get(orgRootCacheKey);
        TreeNode treeNode = null;
        TreeNode orgTreeRoot = null;
        // The cached root may be missing or the text "null"; in that case the children are only
        // shown, not cached.
        if (StringUtils.isNotEmpty(orgTreeRootStr) && !("null").equals(orgTreeRootStr)) {
            orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
            treeNode = orgTreeRoot.getTreeNode(nodeId, 100);
            // A checked parent passes its checked state on to the new children.
            if(treeNode.isCheckable()){
                childNodes.stream().forEach(x->x.setCheckable(true));
                tv.checkNodes(childNodes);
            }
            treeNode.addChildren(childNodes);
        }
        getPageCache().put(orgRootCacheKey, SerializationUtils.toJsonString(orgTreeRoot));
    }

    /**
     * Maps each org id to its long number ("number") and full name ("name") in the default view of
     * the given tree type. An empty or null set gives an empty map.
     */
    public static Map<String, Map<String, Object>> getOrgLongProperty(String ovType, Set<Long> orgIds) {
        Map<String, Map<String, Object>> mp = new HashMap<String, Map<String, Object>>();
        if (orgIds == null || orgIds.size() == 0) {
            return mp;
        }
        QFilter f1 = new QFilter("view.isdefault", "=", "1");
        QFilter f2 = new QFilter("view.treetype", "=", ovType);
        QFilter f3 = new QFilter("org", "in", orgIds);
        ORM ormOV = ORM.create();
        // The data set is closed by try-with-resources.
        try (DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure", "org,longnumber,fullname", new QFilter[]{f1, f2, f3})) {
            Iterator<Row> iter = ds.iterator();
            Map<String, Object> map = null;
            while (iter.hasNext()) {
                map = new HashMap<String, Object>();
                Row row = iter.next();
                map.put("number", row.getString("longnumber"));
                map.put("name", row.getString("fullname"));
                mp.put(row.getString("org"), map);
            }
        }
        return mp;
    }

    //判断是否把用户管理职能移交给其他用户
    private boolean admin2Other(DynamicObject user) {
        // Decides whether saving hands the clicked record to another user. Returns true only after
        // raising the exit confirm, which happens when the login user's own record gets a
        // different user on the first attempt.
        Long userId = user.getLong("id");//被添加的用户
        String tree2UserJson = getPageCache().get("treeNodeClickUserRelation");//点击用户节点记录
        // A new record has no cached relation, since add-new removes it, so it never counts as a
        // hand-over.
        if (null != tree2UserJson) {
            DynamicObject treeNodeClickUserRelation = (DynamicObject) DataEntitySerializer.deSerializerFromString(tree2UserJson, user.getDataEntityType());
            //被点击用户节点的用户id
            String treeNodeClickUserId = treeNodeClickUserRelation.getPkValue().toString();
            //当前登录用户
            String loginUserId = RequestContext.get().getUserId();
            String isFirstSave = getPageCache().get("firstSave");
            //判断条件: 用户节点的用户ID != 被添加的用户
            if (!treeNodeClickUserId.equals(userId.toString())) {
                // Any user change on an existing record sets perm2Other, which saveAdmin reads to
                // rename the node.
                getPageCache().put("perm2Other", "true");
                //判断条件2: 如果不是多次保存(临时变量判断),并且当前登录用户是用户树节点所代表的用户(说明是将自己移交给别人)
                if (null == isFirstSave && loginUserId.equals(treeNodeClickUserId)) {
                    // firstSave makes the next save skip this prompt; declining in exitCallBack
                    // removes it again.
                    getPageCache().put("firstSave", "true");
                    getView().showConfirm(ResManager.loadKDString("若把管理员职能移交给", "AdministratorEditNewPlugin_47", "bos-permission-formplugin") + user.get("name") + ResManager.loadKDString("，需立即退出基础服务", "AdministratorEditNewPlugin_48", "bos-permission-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("exitCallBack", this));//显示询问窗口

                    return true;
                }
            }
            // Reached when no prompt was raised; clearing firstSave resets the prompt for the next
            // hand-over.
            getPageCache().remove("firstSave");

        }
        return false;
    }

    /**
     * Strips pending business-unit deletions from each loaded record and returns true if any
     * record ends up with none. Names joined with "、" (trailing one included) and ids joined with
     * "_" are cached for the confirm in saveAdmin.
     */
    private boolean deleteSelBizUnitTreeNodeCasacade(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDeleteBizUnitIdsJson = getPageCache().get("todel_bizunitIds");
        if (StringUtils.isEmpty(toDeleteBizUnitIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDeleteBizUnitIds = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        Set<String> toAddBizUnitIds = new HashSet<>();//新添加的业务单元ID集合
        String toAddBizUnitIdsJson = getPageCache().get("toadd_bizunitIds");
        // Units re-added after removal (in toadd_bizunitIds) are kept.
        if (toAddBizUnitIdsJson != null) {
            toAddBizUnitIds = SerializationUtils.fromJsonString(toAddBizUnitIdsJson, Set.class);
        }

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection bizUnitObjs = adminObj.getDynamicObjectCollection("bizlist");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (bizUnitObjs != null) {
                for (int i = bizUnitObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = bizUnitObjs.get(i);
                    if (object == null || object.getDynamicObject("biznumber") == null) {
                        continue;
                    }
                    String selBizUnitId = object.getDynamicObject("biznumber").getPkValue().toString();
                    if (toAddBizUnitIds.contains(selBizUnitId)) {
                        continue;
                    }
                    if (toDeleteBizUnitIds.contains(selBizUnitId)) {
                        bizUnitObjs.remove(i);
                    } //业务单元已全部删除时,记录该管理员(选中的管理员仅在没有新添加业务单元时记录)
                    // The focused record is reported only when nothing was added to it, while
                    // records below it are always reported. Removal walks backwards, so a list can
                    // only become empty at index 0, and each record is reported at most once.
                    if (bizUnitObjs.size() == 0 && (
                            ((adminId.equals(focusNodeId)) && toAddBizUnitIds.isEmpty()) ||
                                    (!adminId.equals(focusNodeId)))) {
                        name.append(adminUserName);
                        name.append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                    }
                }
                // An emptied list is stored as null.
                if (bizUnitObjs == null || bizUnitObjs.size() == 0) {
                    adminObj.set("bizlist", null);
                } else {
                    adminObj.set("bizlist", bizUnitObjs);//更新数据
                }
            }
        }
        getPageCache().put("toDeleteAdminObjsName", name.toString());
        getPageCache().put("toDeleteAdminObjsIds", sbid.toString());
        return isEmpty;

    }

    /**
     * Strips pending administrative-org deletions from each loaded record and returns true if any
     * list ends up empty. The names and ids gathered stay inside the method.
     */
    private boolean deleteSelAdminOrgTreeNode(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDelAdminOrgIdsJson = getPageCache().get("todel_adminOrgIds");
        if (StringUtils.isEmpty(toDelAdminOrgIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        adminLoop:
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection adminOrgObjs = adminObj.getDynamicObjectCollection("entry_adminorg");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (adminOrgObjs != null) {
                for (int i = adminOrgObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = adminOrgObjs.get(i);
                    if (object == null || object.getDynamicObject("adminorg") == null) {
                        continue;
                    }
                    String selBizUnitId = object.getDynamicObject("adminorg").getPkValue().toString();
                    if (toDelIds.contains(selBizUnitId)) {
                        adminOrgObjs.remove(i);
                    } //行政组织已全部删除时,记录该管理员
                    if (adminOrgObjs.size() == 0 && (adminId.equals(focusNodeId) || !adminId.equals(focusNodeId))) {
                        name.append(adminUserName).append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                        continue adminLoop;
                    }
                }
                if (adminOrgObjs == null || adminOrgObjs.size() == 0) {
                    adminObj.set("entry_adminorg", null);
                } else {
                    adminObj.set("entry_adminorg", adminOrgObjs);//更新数据
                }
            }
        }
        return isEmpty;
    }

    /**
     * Does for apps what deleteSelAdminOrgTreeNode does for administrative orgs.
     */
    private boolean deleteSelAppTreeNode(DynamicObject[] adminObjs) {
        boolean isEmpty = false;
        String toDelIdsJson = getPageCache().get("todel_appIds");
        if (StringUtils.isEmpty(toDelIdsJson)) {
            return isEmpty;
        }
        Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelIdsJson, Set.class);
        StringBuilder name = new StringBuilder();
        StringBuilder sbid = new StringBuilder();

        String focusNodeJson = getPageCache().get("focus_AdminTreeNode");
        TreeNode focusNode = SerializationUtils.fromJsonString(focusNodeJson, TreeNode.class);
        String focusNodeId = focusNode.getId();
        adminLoop:
        for (DynamicObject adminObj : adminObjs) {
            String adminId = adminObj.getPkValue().toString();

            DynamicObjectCollection appObjs = adminObj.getDynamicObjectCollection("entry_app");
            String adminUserName = adminObj.getDynamicObject("user").getString("name");

            if (appObjs != null) {
                for (int i = appObjs.size() - 1; i >= 0; i--) {
                    DynamicObject object = appObjs.get(i);
                    if (object == null || object.getDynamicObject("app") == null) {
                        continue;
                    }
                    String selId = object.getDynamicObject("app").getPkValue().toString();

                    // The pending ids are tree node ids, so the app id gets the "#app" suffix
                    // before the comparison.
                    if (toDelIds.contains(selId + "#app")) {
                        appObjs.remove(i);
                    } //应用已全部删除时,记录该管理员
                    if (appObjs.size() == 0 && (adminId.equals(focusNodeId) || !adminId.equals(focusNodeId))) {
                        name.append(adminUserName).append('、');
                        if (sbid.length() > 0) {
                            sbid.append('_');
                        }
                        sbid.append(adminId);
                        isEmpty = true;
                        continue adminLoop;
                    }
                }
                if (appObjs == null || appObjs.size() == 0) {
                    adminObj.set("entry_app", null);
                } else {
                    adminObj.set("entry_app", appObjs);//更新数据
                }
            }
        }
        return isEmpty;
    }

    /**
     * Loads the record of the form's user and every record below it. It walks user links with
     * findChildren in user mode, then loads those records with all their scope entries.
     */
    private DynamicObject[] loadFocusNodeAndChildren() {
        DynamicObject[] allAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                "id,user,parent",
                new QFilter[]{getAdminTypeFilter()});

        Set<String> userIds = new HashSet<>();

        DynamicObject user = (DynamicObject) getModel().getValue("user");
        if (user != null) {
            // The form user's own record is found through the self-match in findChildren.
            findChildren(allAdminObjs, user.getPkValue().toString(), userIds, true);
        }

        Set<Long> userLongIds = new HashSet<Long>(userIds.size());
        for (String userId : userIds) {
            userLongIds.add(Long.valueOf(userId));
        }

        // When the form has no user, an empty id set is passed as the "in" filter.
        QFilter userFilter = new QFilter("user", "in", userLongIds);

        QFilter[] filters = new QFilter[]{userFilter, getAdminTypeFilter()};

        return BusinessDataServiceHelper.load("perm_admin",
                "id,bizlist,user,bizlist.biznumber,parent,entry_adminorg.adminorg, entry_app.app",
                filters);
    }

    /**
     * 获取所有管理员用户id集合
     */
    private List<Long> getAllAdminUserIds() {
        List<Long> ids = new ArrayList<>();
        // No admin-type filter is applied, so every record of every type counts.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "user", null);
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            for (DynamicObject dObj : dynamicObjects) {
                // user_id reads the id of the user reference; null and 0 are skipped.
                Long userId = dObj.getLong("user_id");
                if (userId != null && userId != 0L) {
                    ids.add(userId);
                }
            }
        }
        return ids;
    }

    /**
     * checkbox选中逻辑 点击节点 触发
     */
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        // Dispatches checks and unchecks in the four org trees. The root "-1" checks or clears
        // everything; other nodes are checked together with their descendants or unchecked.
        TreeView tv = (TreeView) event.getSource();
        String nodeId = (String) event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        tv.getTreeState().getFocusNode();
        // Checking a candidate root checks its top-level nodes, while checking a selected root
        // checks every entry of the scope.
        if ("-1".equals(nodeId)) {
            if (checked.booleanValue()) {
                if ("orgtree".equals(treeViewKey)) {
                    leftTreeNodeCheckAtRoot(tv, "orgTreeLeftRoot", "orgTreeLeftNodeIds");
                } else if ("adminorgtree".equals(treeViewKey)) {
                    leftTreeNodeCheckAtRoot(tv, "AdminOrgTreeLeftRoot", "AdminOrgTreeLeftNodeIds");
                } else if ("selectedorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "15");
                }else if ("selectedadminorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "01");
                }
            } else {
                // Unchecking the root clears every check in the view and in the caches.
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                tv.uncheckNodes(checkedNodeIds);
                //左右树取消根节点时,需要清除缓存
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else if (checked.booleanValue()) {
            if ("orgtree".equals(treeViewKey)) {
                checkLeftTreeNode(tv, nodeId, "15");
            } else if ("adminorgtree".equals(treeViewKey)) {
                checkLeftTreeNode(tv, nodeId, "01");
            } else if ("selectedorgtree".equals(treeViewKey)) {
                // Checks in a selected tree are refused for orgs outside the view.
                boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "15");
                if (!checkSelOrgTreeNode) {
                    return;
                }
            } else if ("selectedadminorgtree".equals(treeViewKey)) {
                boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "01");
                if (!checkSelOrgTreeNode) {
                    return;
                }
            }
        } else {
            uncheckTreeNode(tv, nodeId, treeViewKey);
        }
    }




/*缓存：
	orgTreeLeftNodeIds 非行政组织树选中数据的id
	orgTreerRightNodeIds 已选非行政组织id

	AdminOrgTreeLeftNodeIds 行政组织树选中数据的id
	AdminOrgTreeRightNodeIds 已选行政组织id

	_orgDatas  已选的非行政组织下的业务单元(tree)
	_AdminOrgDatas  已选的行政组织下的业务单元(tree)
*/

	private void treeNodeUncheckAtRoot(String treeViewKey){
		// Clears the tree's checked-id cache and resets the checked flags in its cached root.
		String treeNodeRootCache = null;
		if ("selectedorgtree".equals(treeViewKey)) {// 已选非行政组织树
			treeNodeRootCache = "orgTreeRightRoot";
			this.getPageCache().remove("orgTreerRightNodeIds");
		} else if ("orgtree".equals(treeViewKey)) {// 非行政组织
			treeNodeRootCache = "orgTreeLeftRoot";
			this.getPageCache().remove("orgTreeLeftNodeIds");
		} else if ("selectedadminorgtree".equals(treeViewKey)) {// 已选行政组织树
			treeNodeRootCache = "AdminOrgTreeRightRoot";
			this.getPageCache().remove("AdminOrgTreeRightNodeIds");
		} else if ("adminorgtree".equals(treeViewKey)) {// 行政组织树
			treeNodeRootCache = "AdminOrgTreeLeftRoot";
			this.getPageCache().remove("AdminOrgTreeLeftNodeIds");
		}
		TreeNode treeNodeRoot = SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache),
				TreeNode.class);
		treeNodeRoot.setCheckable(false);
		List<TreeNode> children = treeNodeRoot.getChildren();
		uncheckChildNodes(children);
		this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
	}

	//递归取消左侧树、已选树的子节点选中
	private void uncheckChildNodes(List<TreeNode> nodes) {
		// Recursively resets the checkable flag, which this page uses to store a node's checked
		// state.
		if (!CollectionUtils.isEmpty(nodes)) {
			nodes.stream().forEach(
					x -> {
						x.setCheckable(false);
						List<TreeNode> children = x.getChildren();
						uncheckChildNodes(children);
					});
		}
	}

	/**
	 *  组织左树或已选树的取消选中
	 */
	private void uncheckTreeNode(TreeView tv, String nodeId, String treeViewKey) {
		// Unchecks one node: its id leaves the checked set and its cached flag is reset. For a
		// collapsed node whose children are not loaded, the checked ids of its descendants in the
		// scope list are removed too.
		String nodesCacheKey = null;
		String orgRootNodeCacheKey = null;
		String orgDataCacheKey = null;
		String orgViewType = null;
		if ("orgtree".equals(treeViewKey)) {
			nodesCacheKey = "orgTreeLeftNodeIds";
			orgRootNodeCacheKey = "orgTreeLeftRoot";
			orgDataCacheKey = "_orgDatas";
			orgViewType = "15";
		}else if ("adminorgtree".equals(treeViewKey)) {
			nodesCacheKey = "AdminOrgTreeLeftNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
			orgDataCacheKey = "_AdminOrgDatas";
			orgViewType = "01";
		} else if ("selectedorgtree".equals(treeViewKey)) {
			nodesCacheKey = "orgTreerRightNodeIds";
			orgRootNodeCacheKey = "orgTreeRightRoot";
			orgDataCacheKey = "_orgDatas";
			orgViewType = "15";
		}else if ("selectedadminorgtree".equals(treeViewKey)) {
			nodesCacheKey = "AdminOrgTreeRightNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeRightRoot";
			orgDataCacheKey = "_AdminOrgDatas";
			orgViewType = "01";
		}
		List<String> orgDatas = new ArrayList<>();
		//缓存权限
		String adminId = (String) this.getModel().getValue("admintreefocus");
		String orgDataStr = this.getPageCache().get(adminId + orgDataCacheKey);
		// A cached empty list ("[]") falls back to the database.
		if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
		}

		TreeNode rootNodeCache = SerializationUtils
				.fromJsonString(getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
		// 取消选中节点
		Set<String> nodeIds = SerializationUtils.fromJsonString(getPageCache().get(nodesCacheKey), Set.class);
		TreeNode treeNode = rootNodeCache.getTreeNode(nodeId, 100);
		treeNode.setCheckable(false);
		nodeIds.remove(nodeId);

		List<TreeNode> children = treeNode.getChildren();
		// An empty child list means the node can expand but has not been expanded, so its
		// descendants are found by long number.
		if (!treeNode.getIsOpened() && children != null && children.size() == 0) {
			String longNumber = treeNode.getLongNumber();
			for (String orgData : orgDatas) {
				String[] orgDataArr = orgData.split("_split_");
				if(orgDataArr.length<3){ // 数据错误
					continue;
				}
				String orgId = orgDataArr[0];
				String orglongNumber = orgDataArr[2];
				// Example: unchecking "A" also removes "A!B" and "A!B!C" but not "AB", since the
				// prefix ends with "!".
				if (orglongNumber.startsWith(longNumber + "!")) { // 下级也取消
					nodeIds.remove(orgId);
				}
			}
		}
		this.getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(rootNodeCache));
		this.getPageCache().put(nodesCacheKey, SerializationUtils.toJsonString(nodeIds));
	}

	/**
	 * 已选树节点的选中逻辑处理
	 *
	 * @param orgViewType  行政组织或非行政组织职能视图类型，行政组织-01，非行政组织-15
	 */
	public boolean checkRightTreeNode(TreeView tv, String nodeId,
			String orgViewType) {
		// Checks a node in a selected tree together with every descendant in the focused record's
		// scope. Returns false with a tip when the org is not in the view.
		String treeNodeRootCache = null;
		String nodeIdsCacheKey = null;
		String errMsgNotExist = null;
		String orgdataCacheKey = null;
		if (orgViewType.equals("01")) {// 行政组织
			errMsgNotExist = ResManager.loadKDString("视图中不存在该行政组织。", "AdministratorEditNewPlugin_49", "bos-permission-formplugin");
			orgdataCacheKey = "_AdminOrgDatas";
			treeNodeRootCache = "AdminOrgTreeRightRoot";
			nodeIdsCacheKey = "AdminOrgTreeRightNodeIds";
		} else if (orgViewType.equals("15")) {// 非行政组织
			errMsgNotExist = ResManager.loadKDString("视图中不存在该业务单元。", "AdministratorEditNewPlugin_50", "bos-permission-formplugin");
			orgdataCacheKey = "_orgDatas";
			treeNodeRootCache = "orgTreeRightRoot";
			nodeIdsCacheKey = "orgTreerRightNodeIds";
		}
		// 判断视图中是否存在，不存在不勾选
		Map<String, Object> map = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
		if (map != null && map.size() > 0){
			List<String> orgDatas = new ArrayList<>();
			// The scope list is the focused record's own: cached edits first, then the database.
			String adminId = (String) this.getModel().getValue("admintreefocus");
			String orgDataStr = this.getPageCache().get(adminId + orgdataCacheKey);
			if (StringUtils.isNotEmpty(orgDataStr)) {
				orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
			} else if (StringUtils.isNotEmpty(adminId)) {
				orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
			}

			Set<String> ids = new HashSet<>(100);
			String nodeIdsCache = this.getPageCache().get(nodeIdsCacheKey);
			if (StringUtils.isNotEmpty(nodeIdsCache)) {
				ids = SerializationUtils.fromJsonString(nodeIdsCache, Set.class);
			}
			ids.add(nodeId);// 已选也选中
			TreeNode treeNodeRoot = SerializationUtils
					.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
			TreeNode parentNode = treeNodeRoot.getTreeNode(nodeId, 100);
			parentNode.setCheckable(true);
			List<TreeNode> nodeList = new ArrayList<>();
			for (String orgData : orgDatas) {
				String[] orgDataArr = orgData.split("_split_");
				if(orgDataArr.length<3){ // 数据错误
					continue;
				}
				String number = orgDataArr[2];
				// Descendants match the node's long number plus "!". Only loaded ones are flagged
				// in the view, but all of them go into the checked ids.
				if (number != null && number.startsWith(map.get("number") + "!")) {
					TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100);
					if (currentNode != null) {
						currentNode.setCheckable(true);
						nodeList.add(currentNode);
					}
					ids.add(orgDataArr[0]);
				}
			}
			tv.checkNodes(nodeList);
			getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
			getPageCache().put(nodeIdsCacheKey, SerializationUtils.toJsonString(ids));
			return true;
		}
		this.getView().showTipNotification(errMsgNotExist, 7000);
		return false;
	}

	/**
	 * 针对根节点的选中逻辑处理
	 *
	 * @param orgViewType  行政组织或非行政组织职能视图类型，行政组织-01，非行政组织-15
	 */
	public void rightTreeNodeCheckAtRoot(TreeView tv, String orgViewType) {
		// Checks every entry of the focused record's scope list in a selected tree.
		String treeNodeIdsCacheKey = "";
		String orgCacheKeySuffix = "";
		String treeNodeRootCache = null;
		if (orgViewType.equals("15")) {// 非行政组织
			treeNodeIdsCacheKey = "orgTreerRightNodeIds";// 选中的树节点ids
			orgCacheKeySuffix = "_orgDatas";
			treeNodeRootCache = "orgTreeRightRoot";
		} else if (orgViewType.equals("01")) {// 行政组织
			treeNodeIdsCacheKey = "AdminOrgTreeRightNodeIds";// 选中的树节点ids
			orgCacheKeySuffix = "_AdminOrgDatas";
			treeNodeRootCache = "AdminOrgTreeRightRoot";
		}
		String treeNodeIdsJson = getPageCache().get(treeNodeIdsCacheKey);
		Set<String> treeNodeIds = new HashSet<>(1000);
		if (StringUtils.isNotEmpty(treeNodeIdsJson)) {
			treeNodeIds = SerializationUtils.fromJsonString(treeNodeIdsJson, Set.class);
		}
		List<String> orgDatas = new ArrayList<>(100);
		//缓存权限
		String adminId = (String) this.getModel().getValue("admintreefocus");
		String orgDataStr = this.getPageCache().get(adminId + orgCacheKeySuffix);
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			if("orgTreerRightNodeIds".equals(treeNodeIdsCacheKey)){
				orgDatas = queryOrgLongNumberByAdmin(adminId,"15");
			}else if ("AdminOrgTreeRightNodeIds".equals(treeNodeIdsCacheKey)){
				orgDatas = queryOrgLongNumberByAdmin(adminId,"01");
			}
		}

		TreeNode treeNodeRoot = SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
		List<TreeNode> nodes = new ArrayList<>(orgDatas.size());
		for (String orgData : orgDatas) {
			String[] orgDataArr = orgData.split("_split_");
			TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100);
			if (currentNode != null) {
				nodes.add(currentNode);
				currentNode.setCheckable(true);
			}
			// Every scope id is recorded, whether or not its node is loaded.
			treeNodeIds.add(orgDataArr[0]);
		}
		tv.checkNodes(nodes);
		getPageCache().put(treeNodeIdsCacheKey, SerializationUtils.toJsonString(treeNodeIds));
		getPageCache().put(treeNodeRootCache,SerializationUtils.toJsonString(treeNodeRoot));
	}

	/**
	 * 左侧树根节点选中
	 */
	public void leftTreeNodeCheckAtRoot(TreeView tv, String treeNodeCacheKey,
			String leftTreeNodesCacheKey) {
		// Checks the top-level nodes of a candidate tree and records their ids, then raises a
		// check for each one so checkLeftTreeNode adds its descendants.
		String orgTreeLeftNodeIdsJson = this.getPageCache().get(leftTreeNodesCacheKey);
		Set<String> orgTreeLeftNodeIds = null;
		if (orgTreeLeftNodeIdsJson != null) {
			orgTreeLeftNodeIds = SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
		} else {
			orgTreeLeftNodeIds = new HashSet<>(16);
		}
		String orgTreeRootCache = this.getPageCache().get(treeNodeCacheKey);
		if (StringUtils.isNotEmpty(orgTreeRootCache)) {
			TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
			if (rootOrgNode != null) {
				rootOrgNode.setCheckable(true);
				rootOrgNode.getLabelPara();
				//根节点的下级节点
				List<TreeNode> childNodes_first = rootOrgNode.getChildren();
				if (!CollectionUtils.isEmpty(childNodes_first)) {
					tv.checkNodes(childNodes_first);//勾选下级节点
					for (TreeNode childNode : childNodes_first) {
						childNode.setCheckable(true);
						orgTreeLeftNodeIds.add(childNode.getId());
						childNode.getLabelPara();
						// The caches are written before each treeNodeCheck call, so the handling
						// of that child sees the ids gathered so far.
						this.getPageCache().put(leftTreeNodesCacheKey,SerializationUtils.toJsonString(orgTreeLeftNodeIds));
						this.getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
						tv.treeNodeCheck(childNode.getParentid(), childNode.getId(), true);//加载下下级业务单元
					}
				}
			}
		}
	}

	/**
	 * 左树节点的选中逻辑处理
	 *
	 * @param orgViewType  行政组织或非行政组织职能视图类型，行政组织-01，非行政组织-15
	 */
	private void checkLeftTreeNode(TreeView tv, String nodeId, String orgViewType) {
		// Checks a candidate node and all its descendants within the scope that bounds the
		// candidates. Loaded nodes are marked in the view, and every id is recorded.
		String leftNodesCacheKey = null;
		String orgRootNodeCacheKey = null;
		// Candidates are bounded by the parent's scope, so the parent is the record queried.
		String adminId = (String) this.getModel().getValue("parent");
		if (orgViewType.equals("15")) {// 非行政组织
			leftNodesCacheKey = "orgTreeLeftNodeIds";
			orgRootNodeCacheKey = "orgTreeLeftRoot";
		} else if (orgViewType.equals("01")) {// 行政组织
			leftNodesCacheKey = "AdminOrgTreeLeftNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
			// Administrative orgs use the nearest ancestor that has some, as the candidate tree
			// does.
			adminId=getSuitableAdminId(adminId);
		}
		String leftTreeNodeIdsJson = getPageCache().get(leftNodesCacheKey);
		Set<String> ids = new HashSet<>(1000);
		if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
			ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
		}
		ids.add(nodeId); // 左树选中

		List<Map<String, String>> childrenTreeDatas = getOrgChildrenTreeData(new ArrayList<>(),
				Long.parseLong(nodeId), adminId, getAdminTypeStr(), orgViewType);// 获取当前组织的所有下级数据
		TreeNode treeRootFromCache = SerializationUtils
				.fromJsonString(getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
		TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
		parentTreeNode.setCheckable(true);
		List<TreeNode> nodes2Check = new ArrayList<>(childrenTreeDatas.size());
		for (Map<String, String> childTreeDataMap : childrenTreeDatas) {
			String currentNodeId = childTreeDataMap.get("id");
			String parentNodeId = childTreeDataMap.get("parentid");
			TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
			if (treeNode != null) {
				nodes2Check.add(treeNode);
				treeNode.setCheckable(true);
			}
			ids.add(currentNodeId);
		}
		tv.checkNodes(nodes2Check);
		getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
		getPageCache().put(leftNodesCacheKey, SerializationUtils.toJsonString(ids));
	}


	/**
	 * 获取组织的所有下级数据,过滤已禁用和已冻结
	 * @param orgTreeData 左树数据
	 * @param parentid 组织ID
	 * @param adminId 授权者ID
	 * @param adminTypeValue 行政Or非行政组织
	 * @param orgViewType 行政或非行政组织下级
	 * @return 下级组织数据，父组织不存在时返回null
	 */
	public List<Map<String, String>> getOrgChildrenTreeData(List<Map<String, String>> orgTreeData, long parentid,
			String adminId, String adminTypeValue, String orgViewType) {
		// Appends to orgTreeData every enabled, unfrozen org below parentid in the given view,
		// limited to the administrator's scope unless it is the virtual administrator, and returns
		// the list. Returns null when the parent org is not in the default view.
		String langName = RequestContext.get().getLang().name();
		String entryTableName = "";
		String entryKeyField = "";
		String orgViewTypeValue = "";
		// View "01" uses administrative-org entries and view id 1, and "15" uses business-unit
		// entries and view id 15.
		if (orgViewType.equals("01")) {// 行政组织
			entryTableName = "t_perm_adminorgentry";
			entryKeyField = "fadminorgId";
			orgViewTypeValue = "1";
		} else if (orgViewType.equals("15")) {// 非行政组织
			entryTableName = "t_perm_adminbizentry";
			entryKeyField = "fbizorgId";
			orgViewTypeValue = "15";
		}

		// 获取父组织的longnumber
		DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber",
				new QFilter[] { new QFilter("view.isdefault", "=", "1"),
						new QFilter("view", "=", Long.valueOf(orgViewTypeValue)),
						new QFilter("org.id", "=", Long.valueOf(parentid)) });
		if (parentOrg == null) {
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(
				" select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
		sqlBuilder.append(" from t_org_structure os ");
		// The join to the scope entries is added only for a non-virtual administrator; the
		// matching filter and parameter below use the same test.
		if(!isVirtualAdmin(adminId)){
			sqlBuilder.append(" left join ").append(entryTableName);
			sqlBuilder.append(" pae on pae.").append(entryKeyField).append(" = os.FORGID ");
			sqlBuilder.append(" left join t_perm_admin pa on pa.fid = pae.fid ");
		}


		sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
		sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '")
				.append(langName).append("') ");
		// Descendants are found by a long-number prefix, bound as "<parent long number>!%".
		sqlBuilder.append(" where os.FVIEWID ='").append(orgViewTypeValue).append("' and os.FLONGNUMBER like  ? ");
		sqlBuilder.append(" and os.fisfreeze = '0' ");

		if(!isVirtualAdmin(adminId)){
			sqlBuilder.append(" and pa.fid = ? ");
		}
		sqlBuilder.append(" order by longnumber ");

		SqlParameter[] params = null;
		if(!isVirtualAdmin(adminId)){
			params =new SqlParameter[2];
			params[1]=new SqlParameter(":pa.fid", 12,adminId);
		}else{
			params =new SqlParameter[1];
		}
		// Example: parent long number "A" gives the pattern "A!%", which matches "A!B" and
		// "A!B!C".
		params[0]=new SqlParameter(":os.FLONGNUMBER", 12, parentOrg.getString("longnumber") + "!%");

		// The handler fills orgTreeData directly and returns null.
		DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws KDException {
				try {
					while (rs.next()) {
						Map<String, String> map = new HashMap<>();
						// Rows with a null or empty org id are skipped.
						if (rs.getString("org") == null
								|| (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org")))) {
							continue;
						}
						map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
						map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
						map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
						map.put("isleaf", rs.getString("isleaf"));
						map.put("longnumber", rs.getString("longnumber"));
						orgTreeData.add(map);
					}
				} catch (SQLException e) {
					throw new KDException(e, BosErrorCode.sQL,
							new Object[] { String.format("Error:%s", e.getMessage()) });
				}
				return null;
			}
		});
		return orgTreeData;
	}

	/**
	 * 添加至临时删除缓存
	 *
	 * @param ids          待删除的节点ids
	 * @param isToDelete   标识操作，true-标识添加至待删除，false-标识从待删除中移除，即如果之前标识待删除，现在改成不删除
	 * @param toDelCacheKey -树节点缓存id
	 */
	private void updateDelIdsCache(Set<String> ids, boolean isToDelete, String toDelCacheKey) {
		// Adds ids to, or removes them from, the set cached under toDelCacheKey, and writes the
		// cache only when the set changed. Example: with {a} cached and ids {a, b}, adding gives
		// {a, b} and a write; removing {c} changes nothing and skips the write.
		String toDeleteIdsJson = getPageCache().get(toDelCacheKey);
		Set<Object> toDeletegIdSet = new HashSet<>();
		if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
			toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
		}
		boolean idsChanged = false;
		if (isToDelete) {
			idsChanged = toDeletegIdSet.addAll(ids);
		} else {
			idsChanged = toDeletegIdSet.removeAll(ids);
		}
		if (idsChanged) {
			getPageCache().put(toDelCacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
		}
	}

	/**
	 * 添加至临时添加缓存
	 *
	 * @param ids          待添加的节点ids
	 * @param isToAdd      标识操作，true-标识添加至待添加，false-标识从待添加中移除，即如果之前标识带添加，现在改成不添加
	 * @param cacheKey     树节点缓存id
	 */
	private void updateAddIdsCache(Set<String> ids, boolean isToAdd, String cacheKey) {
		// Mirrors updateDelIdsCache for the pending-addition set.
		String toAddIdsJson = getPageCache().get(cacheKey);
		Set<Object> toAddIdSet = new HashSet<>();
		if (StringUtils.isNotEmpty(toAddIdsJson)) {
			toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
		}
		boolean idsChanged = false;
		if (isToAdd) {
			idsChanged = toAddIdSet.addAll(ids);
		} else {
			idsChanged = toAddIdSet.removeAll(ids);
		}
		if (idsChanged) {
			getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
		}
	}



    /*
     * 初始化管理员树
     */
    private boolean initSuperAdminTree(boolean isClick) {
        // Rebuilds the administrator tree: the root record of type "10", the login user's record
        // beneath it when different, and that record's children. It caches superAdminId and the
        // tree, and with isClick it clicks the login user's record. Returns false after an error
        // message when a record is missing.
        QFilter adminTypeFilter = getAdminTypeFilter();
        String userId = RequestContext.get().getUserId();
        TreeView adminTree = this.getView().getControl("administratortree");
        adminTree.deleteAllNodes();
        // 查询系统根管理员
        QFilter superadministratorfilter = new QFilter("type", "=", "10");
        DynamicObject superAdmin = null;
        try {
            superAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user",
                    new QFilter[] {adminTypeFilter, superadministratorfilter});
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！",
                "AdministratorEditNewPlugin_51", "bos-permission-formplugin", new Object[0]));
            logger.error("initSuperAdminTree方法通过loadSingleFromCache查询根管理员出现异常", e);
            return false;
        }
        if (superAdmin == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！",
                "AdministratorEditNewPlugin_51", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        // superAdminId is what getVirtualAdminId and isVirtualAdmin read.
        this.getPageCache().put("superAdminId", superAdmin.getString("id"));
        // 查询当前管理员
        DynamicObject curAdmin = null;
        // A login user who owns the root record uses the root itself as the current record.
        if (!superAdmin.getString("user_id").equals(userId)) {
            try {
                curAdmin =
                        BusinessDataServiceHelper.loadSingle("perm_admin", "id, user, parent",
                                new QFilter[] {adminTypeFilter, new QFilter("user", "=", Long.valueOf(userId))});
            } catch (Exception e) {
                logger.error("initSuperAdminTree方法通过loadSingleFromCache查询当前管理员出现异常", e);
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！",
                            "AdministratorEditNewPlugin_52", "bos-permission-formplugin", new Object[0]));
                return false;
            }
            if (null == curAdmin) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！",
                            "AdministratorEditNewPlugin_52", "bos-permission-formplugin", new Object[0]));
                return false;
            }
        } else {
            curAdmin = superAdmin;
        }

        // 构建根管理员树节点
        TreeNode rootNode = new TreeNode();
        DynamicObject superAdminUser = (DynamicObject)superAdmin.get("user");
        rootNode.setParentid("");
        rootNode.setId(superAdmin.getString("id"));
        rootNode.setText(superAdminUser.getString("name"));
        rootNode.setIsOpened(true);
        // The node data carries the user id.
        rootNode.setData(superAdminUser.getLong("id"));

        // 构建当前管理员树节点
        TreeNode curAdminNode = null;
        if (curAdmin != superAdmin) {
            DynamicObject curAdminUser = curAdmin.getDynamicObject("user");
            curAdminNode =
                    new TreeNode(superAdmin.getString("id"), curAdmin.getString("id"), curAdminUser.getString("name"));
            curAdminNode.setIsOpened(true);
            curAdminNode.setData(curAdminUser.getLong("id"));
            // 给model赋值
            if (curAdmin.getDynamicObject("parent") != null && null != curAdmin.getDynamicObject("parent").getPkValue()) {
                // The model's parent is set to the current record's parent.
                String parentid = curAdmin.getDynamicObject("parent").getPkValue().toString();
                this.getModel().setValue("parent", parentid);
            }
            rootNode.addChild(curAdminNode);
        }
        // 构建下级管理员树节点
        Set<Map<String, String>> datas = getAdminisByParentId(curAdmin.getString("id"));
        // Children hang under the current record's node, or straight under the root when the login
        // user owns the root.
        Iterator<Map<String, String>> nodeInfo = datas.iterator();
        while (nodeInfo.hasNext()) {
            TreeNode newNode = new TreeNode();
            Map<String, String> nodeData = nodeInfo.next();
            newNode.setParentid(curAdmin.getString("id"));
            newNode.setId(nodeData.get("id"));
            newNode.setText(nodeData.get("name"));
            // isleaf "false" or "0" gives an empty child list, so the expand arrow shows.
            if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
                newNode.addChildren(new ArrayList());
            }
            newNode.setExpend(true);
            if (curAdmin != superAdmin) {
                curAdminNode.addChild(newNode);
                continue;
            }
            rootNode.addChild(newNode);
        }
        adminTree.addNode(rootNode);
        adminTree.focusNode(rootNode);

        IPageCache pageCache = this.getPageCache();
        // adminTreeRootCache is the copy that refreshPageCache, addNewNode2AdminTree and
        // deleteAdmin later patch.
        pageCache.put("adminTreeRootCache", SerializationUtils.toJsonString(rootNode));

        // The click loads the current record into the form through treeNodeClick.
        if (isClick) {
            adminTree.treeNodeClick("", curAdmin.getString("id"));
        }
        return true;
    }

    /**
     * 初始化业务单元树
     */
    private void initBizUnitTree() {
        // Shows the full business-unit view (15) under root "-1": its root org and that org's
        // first level, excluding disabled and frozen orgs.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(15l);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(
                ResManager.loadKDString("待选业务单元", "AdministratorEditNewPlugin_41", "bos-permission-formplugin"));
        rootNode.addChildren(new ArrayList());
        rootNode.setIsOpened(true);
        rootNode.addChild(firstOrgNode);
        // With no root org, an error is shown and the view is left unchanged.
        if (firstOrgNode == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                    "AdministratorEditNewPlugin_53", "bos-permission-formplugin", new Object[0]));
            return;
        }
        param.setId(Long.parseLong(firstOrgNode.getId()));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        firstOrgNode.setChildren(childNodes);
        TreeView tv = this.getControl("orgtree");
        tv.deleteAllNodes();
        tv.addNode(rootNode);
        // The root org is reparented under "-1" before it is added to the view.
        firstOrgNode.setParentid("-1");
        tv.addNode(firstOrgNode);
        // The cached root holds the root org and its loaded children for later check handling.
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(rootNode));//缓存已经加载的树的组织层级，记录加载的组织节点
    }

    /*
     * 初始化行政组织树
     */
    private void initAdminOrgTree() {
        // Does for the administrative-org view (1) what initBizUnitTree does for business units.
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(1l);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(
                ResManager.loadKDString("待选行政组织", "AdministratorEditNewPlugin_43", "bos-permission-formplugin"));
        rootNode.setIsOpened(true);
        rootNode.addChild(firstOrgNode);
        if (firstOrgNode == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                    "AdministratorEditNewPlugin_54", "bos-permission-formplugin", new Object[0]));
            return;
        }
        param.setId(Long.parseLong(firstOrgNode.getId()));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        firstOrgNode.setChildren(childNodes);
        TreeView tv = this.getControl("adminorgtree");
        tv.deleteAllNodes();
        tv.addNode(rootNode);
        // 根组织节点挂到待选根节点下
        firstOrgNode.setParentid("-1");
        tv.addNode(firstOrgNode);
        getPageCache().put("AdminOrgTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
    }

    /*
     * 初始化应用树型
     */

    private void initAppTree(String treeViewKey, String adminId) {
        // Fills the app tree named by treeViewKey. The selected tree prefers the cached
        // "_AppDatas" copy and adminId "-1" skips loading; otherwise the tree is queried and, for
        // the selected tree with an id, cached.
        boolean needLoadFromDB = true;
        TreeNode rootNode = new TreeNode();
        if (treeViewKey.equals("selectedapptree")) {
            String appDataCache = getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataCache)) {
                rootNode = SerializationUtils.fromJsonString(appDataCache, TreeNode.class);
                needLoadFromDB = false;
            }
        }
        // adminId为-1时不从数据库中加载
        if ("-1".equals(adminId)) {
            needLoadFromDB = false;
        }
        if (needLoadFromDB) {
            rootNode = queryAppRootNodeByAdmin(adminId, treeViewKey);
            if (StringUtils.isNotEmpty(adminId) && treeViewKey.equals("selectedapptree")) {
                getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(rootNode));
            }
        }

        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        tv.addNode(rootNode);

    }

    /*
     * 初始化选中节点的基本信息
     */
    private void showBaseInfo(QFilter filter) {
        // Loads the record owned by the user in the filter and puts its user and type into the
        // form; the record is expected to exist.
        QFilter[] filters = {filter, getAdminTypeFilter()};
        DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user,type", filters);
        DynamicObject user = (DynamicObject)admin.get("user");
        this.getModel().setValue("user", user.getPkValue());
        this.getModel().setValue("type", admin.get("type"));
    }

    /**
     * 根据节点id获取管理员列表信息
     * 
     * @param parentId 父节点的id
     */
    private Set<Map<String, String>> getAdminisByParentId(String parentId) {
        // Returns one map per child of parentId that has a user, holding id, isleaf and the user
        // name in the current language. As a hash set it has no stable order.
        String langStr = RequestContext.get().getLang().name();
        QFilter adminTypeFilter = getAdminTypeFilter();
        // 查询下级管理员
        QFilter superadministratorfilter = new QFilter("parent", "=", parentId);
        DynamicObject[] userCollection =
                BusinessDataServiceHelper.load("perm_admin", "id, user, isleaf", new QFilter[] {superadministratorfilter,
                        adminTypeFilter});
        Set<Map<String, String>> administratorSet = new HashSet<>();
        for (DynamicObject administratorObject : userCollection) {
            Map<String, String> map = new HashMap<>();
            DynamicObject user = (DynamicObject)administratorObject.get("user");
            if (user == null) {
                continue;
            }
            map.put("isleaf", administratorObject.getString("isleaf"));
            map.put("id", administratorObject.getString("id"));
            map.put("name", ((ILocaleString)user.get("name")).get(langStr));
            administratorSet.add(map);
        }
        return administratorSet;
    }

    /**
     * Adds child nodes to treeView and to the cached tree. For the administrator tree each child
     * also goes through refreshPageCache and the first child is clicked; for the business-unit
     * candidate tree each child is checked.
     */
    private boolean addNodesToParent(Collection<Map<String, String>> dataInfo, TreeView treeView, String parentNodeId) {
        Iterator<Map<String, String>> nodeInfo = dataInfo.iterator();
        List<TreeNode> nodes = new ArrayList<>(dataInfo.size());
        TreeNode treeNode = null;
        String orgTreeRootStr = getPageCache().get("orgTreeLeftRoot");
        TreeNode orgTreeRoot = null;
        if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
            orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
            int maxDepth = 100;
            treeNode = orgTreeRoot.getTreeNode(parentNodeId, maxDepth);
        }
        String adminTreeRootJson = getPageCache().get("adminTreeRootCache");
        TreeNode adminTreeRoot = SerializationUtils.fromJsonString(adminTreeRootJson, TreeNode.class);
        TreeNode adminParentNode = adminTreeRoot.getTreeNode(parentNodeId, 100);
        TreeNode firstChildNode = null;
        while (nodeInfo.hasNext()) {
            TreeNode newNode = new TreeNode();
            Map<String, String> nodeData = nodeInfo.next();
            String nodeId = nodeData.get("id");
            // Id "0" is skipped.
            if ("0".equals(nodeId)) { // 跳过id为0的节点
                continue;
            }
            newNode.setParentid(parentNodeId);
            newNode.setId(nodeId);
            newNode.setText(nodeData.get("name"));
            if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
                newNode.addChildren(new ArrayList());
            }
            if (treeView.getKey().equals("orgtree")) {
                if (null != treeNode) {
                    treeNode.addChild(newNode);
                }

            } else if (treeView.getKey().equals("administratortree")) {
                adminParentNode.addChild(newNode);
                if (firstChildNode == null) {
                    firstChildNode = newNode;
                }
            }
            nodes.add(newNode);

            if ("administratortree".equals(treeView.getKey())) {
                // A false result from refreshPageCache stops adding the remaining children.
                boolean refreshPageCache = refreshPageCache(newNode, true, false);
                if (!refreshPageCache) {
                    return false;
                }
            } else if ("orgtree".equals(treeView.getKey())) {
                treeView.checkNode(newNode);
            }
        }
        // Both cached roots are written back from the local copies read at the start.
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(orgTreeRoot));
        getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeRoot));
        treeView.addNodes(nodes);
        // Clicking the first child loads it into the form.
        if (firstChildNode != null) {
            treeView.focusNode(firstChildNode);
            treeView.treeNodeClick(firstChildNode.getParentid(), firstChildNode.getId());
        }

        return true;
    }

    /*
     * 调整管理员所分管的组织并刷新已选组织树
     */
    private void adjustOrg(boolean isAdd, String orgViewType, Set<String> nodeIds) {
        // Updates the cached scope list, then rebuilds the selected tree from it.
        adjustEntry(nodeIds, isAdd, orgViewType);
        buildSelectedOrgTree(orgViewType);
    }

    /**
     * Adds the given org ids to the focused record's cached scope list for the view, with names
     * and long numbers read from the default view. Duplicates are removed and the list is sorted
     * by long number. With isAdd false the list is only rewritten unchanged.
     */
    private void adjustEntry(Set<String> nodeIds, final boolean isAdd, String orgViewType) {
        String langName = RequestContext.get().getLang().name();
        String orgCacheKeySuffix = null;

        if (orgViewType.equals("15")) {
            orgCacheKeySuffix = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgCacheKeySuffix = "_AdminOrgDatas";
        }

        List<String> orgDatas = new ArrayList();
        String adminId = (String)getModel().getValue("admintreefocus");
        String orgDataStr = getPageCache().get(adminId + orgCacheKeySuffix);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }

        if (isAdd) {
            StringBuilder sb = new StringBuilder();
            List<Object> orgIdParams = new ArrayList<>();
            Iterator<String> iterator = nodeIds.iterator();
            while (iterator.hasNext()) {
                orgIdParams.add(Long.valueOf(iterator.next()));
                sb.append("?,");
            }
            // There is one placeholder per id; nodeIds must not be empty, which addOrg checks
            // before calling.
            sb.deleteCharAt(sb.length() - 1);// 去掉最后一个“，”
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT os.forgid,o.fname,os.flongnumber FROM t_org_org_l o ");
            sql.append(" left join T_ORG_Structure os on (o.fid=os.forgid and o.flocaleid = ?) ");
            sql.append(" left join t_org_viewschema ov on ov.fid = os.fviewid ");
            sql.append(" where  ov.FTREETYPE = ? and ov.FISDEFAULT = '1' ");
            sql.append(" and o.fid in (").append(sb).append(')');
            sql.append(" and o.FLOCALEID=? ");
            sql.append(" order by os.flongnumber ");
            List<Object> params = new ArrayList<>();
            params.add(langName);
            params.add(orgViewType);
            params.addAll(orgIdParams);
            params.add(langName);
            // Each row becomes "orgId_split_name_split_longNumber", the format of every scope list
            // on this page.
            Set<String> orgAddDatas = DB.query(DBRoute.basedata, sql.toString(), params.toArray(),
            // 每条记录拼接为 组织id_split_名称_split_长编码
            new ResultSetHandler<Set<String>>() {
                public Set<String> handle(ResultSet rs) throws SQLException {
                    Set<String> set = new HashSet<>(1000);
                    while (rs.next()) {
                        String orgsAndLongNumber =
                                rs.getString(1) + "_split_" + rs.getString(2) + "_split_" + rs.getString(3);
                        set.add(orgsAndLongNumber);
                    }
                    return set;
                }
            });
            
            // The hash set drops duplicates, so an org added twice appears once.
            Set<String> orgDatas_ = new HashSet<>(orgDatas);
            orgDatas_.addAll(orgAddDatas);
            orgDatas = new ArrayList<String>(orgDatas_);
            // 按长编码排序
            orgDatas.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] orgFromArr = o1.split("_split_");
                    String[] orgToArr = o2.split("_split_");
                    // Sorting by long number keeps parents before their descendants, which the
                    // top-most filtering in the tree builders relies on.
                    if (orgFromArr.length >= 3 && orgToArr.length >= 3) {
                        String orgId1 = orgFromArr[2];
                        String orgId2 = orgToArr[2];
                        return orgId1.compareTo(orgId2);
                    }
                    return 0;
                }
                
            });
        }
        // The list is written back whether or not anything was added.
        getPageCache().put((adminId + orgCacheKeySuffix), SerializationUtils.toJsonString(orgDatas));
    }




	/**
	 * Redraws the view's selected tree from the focused record's scope list, showing only top-most
	 * orgs under root "-1" and caching the root. Does nothing for the virtual administrator.
	 */
	private void buildSelectedOrgTree(String orgViewType) {
		String adminId = (String) this.getModel().getValue("admintreefocus");
		if (this.isVirtualAdmin(adminId)) {
			return;
		}
		String selTreeKey = null;
		String rootNodeText = "";
		String orgDataCacheKey = "";
		String treeNodeRootCache = null;
		if (orgViewType.equals("15")) {
			selTreeKey = "selectedorgtree";
			rootNodeText = this.getSelBizUnitRootText();
			orgDataCacheKey = "_orgDatas";
			treeNodeRootCache = "orgTreeRightRoot";
		} else if (orgViewType.equals("01")) {
			selTreeKey = "selectedadminorgtree";
			rootNodeText = this.getSelAdminOrgRootNodeText();
			orgDataCacheKey = "_AdminOrgDatas";
			treeNodeRootCache = "AdminOrgTreeRightRoot";
		}

		TreeView tree = ((TreeView) (this.getControl(selTreeKey)));
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("-1");
		root.setText(rootNodeText);
		root.setIsOpened(true);
		// Starts as "_", so the first entry is never skipped.
		String lastLongNumber = "_";
		String orgDataStr = this.getPageCache().get(adminId + orgDataCacheKey);
		List<String> orgDatas = new ArrayList<String>();
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
		}
		int size = orgDatas.size();
		String firstOrgNodeId = null;
		String orgId = null;
		String orgName = "";
		String orglongNumber = "";
		int i = 0;
		for (String orgData : orgDatas) {
			String[] orgDataArr = orgData.split("_split_");
			if (orgDataArr.length < 3) {
				continue;
			}
			orgId = orgDataArr[0];
			orgName = orgDataArr[1];
			orglongNumber = orgDataArr[2];
			// skip orgs equal to or below the last added org
			if ((null == orgId) || orglongNumber.startsWith(lastLongNumber + "!") || orglongNumber.equals(lastLongNumber)) {
				// Orgs equal to or below the last added one are skipped.
				i++;
				continue;
			}
			else {
				TreeNode newNode = new TreeNode();
				newNode.setParentid("-1");
				newNode.setId(orgId);
				// Overwritten for every added node, so it ends as the last top-level org.
				firstOrgNodeId = orgId;
				newNode.setText(orgName);
				// An expandable empty child list is set when the next entry lies below this one.
				if ((i + 1) < size) {
					String nextOrgData = orgDatas.get(i + 1);
					String[] orgDataArrNext = nextOrgData.split("_split_");
					if (orgDataArrNext.length < 3) {
						continue;
					}
					String nextLongNumber = orgDataArrNext[2];
					if (nextLongNumber.startsWith(orglongNumber + "!")) {
						newNode.addChildren(new ArrayList<>());
					}

				}

				lastLongNumber = orglongNumber;
				root.addChild(newNode);
				i++;
			}
		}
		// An empty administrative-org list is labelled "same as parent"; business units keep their
		// own label.
		if (size == 0) {
			if (orgViewType.equals("15")) {
				root.setText(getSelBizUnitRootText());
			} else if (orgViewType.equals("01")) {
				root.setText(this.getSameAsParentRootNodeText());
			}
		} else {
			if (orgViewType.equals("15")) {
				root.setText(getSelBizUnitRootText());
			} else if (orgViewType.equals("01")) {
				root.setText(this.getSelAdminOrgRootNodeText());
			}
		}
		tree.addNode(root);
		this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
		// The last top-level org is asked for its children and expanded.
		if (StringUtils.isNotEmpty(firstOrgNodeId)) {
			tree.queryTreeNodeChildren("-1", firstOrgNodeId);
			tree.expand(firstOrgNodeId);
		}
	}

	private String getSelAdminOrgRootNodeText() {
		return ResManager.loadKDString("已选行政组织", "AdministratorEditNewPlugin_55",
				"bos-permission-formplugin", new Object[0]);
	}

	private String getSelBizUnitRootText() {
		return ResManager.loadKDString("已选业务单元", "AdministratorEditNewPlugin_56",
				"bos-permission-formplugin", new Object[0]);
	}

	private void buildSelectedAppTree() {

		String adminId = (String) this.getModel().getValue("admintreefocus");
		if (this.isVirtualAdmin(adminId)) {
			return;
		}
		this.loadSelAppTree(adminId);
	}

	/**
	 * Puts the record's extra users into the entry and refreshes both scope caches from the
	 * database.
	 */
	private void loadData(String adminId) {

		QFilter administratorfilter = new QFilter("id", "=", adminId);

		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,entryentity.admin_exception_user",
				new QFilter[] { administratorfilter, getAdminTypeFilter() });
		if (null == admin) {
			return;
		}
		// Existing rows are cleared, and the new ones are added while the model is in init mode.
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection extraUsers = admin.getDynamicObjectCollection("entryentity");
		this.getModel().beginInit();

		DynamicObject exceptUser = null;
		// TableValueSetter collects one row per user id for a single batch insert.
		TableValueSetter vs = new TableValueSetter(new String[] {});
		vs.addField("admin_exception_user", new Object[] {});

		for (DynamicObject extraUser : extraUsers) {
			if (extraUser == null) {
				continue;
			}
			exceptUser = extraUser.getDynamicObject("admin_exception_user");
			if (null != exceptUser && StringUtils.isNotEmpty(exceptUser.getString("id"))) {

				vs.addRow(new Object[] { exceptUser.getString("id") });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);

		// Called for their side effect: both scope lists are rewritten in the page cache from the
		// database, replacing any edits cached for this record.
		queryOrgLongNumberByAdmin(adminId, "15");// 已选业务单元的数据
		queryOrgLongNumberByAdmin(adminId, "01");// 已选行政组织的数据

		this.getModel().endInit();
		getView().updateView("entryentity");
	}

	/**
	 * Reads the record's stored scope for the view as "orgId_split_name_split_longNumber" strings,
	 * limited to enabled, unfrozen orgs of the default view and sorted by long number. The list is
	 * cached under "<adminId>_orgDatas" or "<adminId>_AdminOrgDatas".
	 */
	private List<String> queryOrgLongNumberByAdmin(String adminId, String orgViewType) {
		final String langName = RequestContext.get().getLang().name();
		String entryTableName = "";
		String entryKeyField = "";
		String orgDataCacheKey = "";
		if (orgViewType.equals("01")) {
			entryTableName = "t_perm_adminorgentry";
			entryKeyField = "fadminorgId";
			orgDataCacheKey = adminId + "_AdminOrgDatas";
		} else if (orgViewType.equals("15")) {
			entryTableName = "t_perm_adminbizentry";
			entryKeyField = "fbizorgId";
			orgDataCacheKey = adminId + "_orgDatas";
		}
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT os.forgid,o.fname,os.flongnumber ").append(" FROM ").append(entryTableName).append(" pa ")
				.append(" left join t_org_org org on (org.fid=pa.").append(entryKeyField)
				.append(" and org.fenable = '1')").append(
						" inner join t_org_org_l o on (org.fid = o.fid and o.FLOCALEID = ?) ")
				.append(" left join T_ORG_Structure os on pa.")
				.append(entryKeyField).append(" =os.forgid ").append(
						" left join t_org_viewschema ov on ov.fid = os.fviewid ")
				.append(" where  ov.FTREETYPE = ? and ov.FISDEFAULT = '1' ")
				.append(" and os.fisfreeze = '0' ").append(" and o.FLOCALEID = ? ")
				.append(" and pa.fid = ? ").append(" order by os.flongnumber ");

		// The parameter order follows the placeholders: language, tree type, language,
		// administrator id.
		Object[] params = new Object[] { langName, orgViewType, langName, adminId };
		List<String> orgDatas = DB.query(DBRoute.basedata, sql.toString(), params,
				new ResultSetHandler<List<String>>() {
					@Override
					public List<String> handle(ResultSet rs) throws SQLException {
						List<String> list = new ArrayList<String>(1000);
						while (rs.next()) {
							// 组织id,组织名称,组织长编码
							String orgsAndLongNumber = rs.getString(1) + "_split_" + rs.getString(2) + "_split_"
									+ rs.getString(3);
							list.add(orgsAndLongNumber);
						}
						return list;
					}
				});
		// 按组织长编码升序排序
		orgDatas.sort(new Comparator<String>() {

			@Override
			public int compare(String org1, String org2) {
				String[] orgFromArr = org1.split("_split_");
				String[] orgToArr = org2.split("_split_");
				// Malformed entries compare as equal.
				if (orgFromArr.length < 3 || orgToArr.length < 3) {
					return 0;
				}
				String orgId1 = orgFromArr[2];
				String orgId2 = orgToArr[2];
				return orgId1.compareTo(orgId2);
			}
		});
		// The cache is overwritten with the stored data on every call.
		this.getPageCache().put(orgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
		return orgDatas;
	}

	/**
	 * Deletes either the given ids or the focused node with its cached subtree. It then marks
	 * parents left without children as leaves, clears caches, updates the tree and clicks the
	 * parent of the focused node.
	 */
	private boolean deleteAdmin(String[] forDeleteIdsArr) {
		TreeView adminTree = ((TreeView) (getControl("administratortree")));
		String nodeId = adminTree.getTreeState().getFocusNodeId();

		Set<String> forDelAdminIds = null;
		if (forDeleteIdsArr != null && forDeleteIdsArr.length > 0) {
			forDelAdminIds = new HashSet<>(Arrays.asList(forDeleteIdsArr));
		} else {
			forDelAdminIds = toDeleteNodeIds(nodeId);
		}
		// Empty ids, such as the leading one from a "_"-prefixed callback id, are dropped.
		forDelAdminIds.removeIf((id) -> StringUtils.isEmpty(id));

		List<Long> userIds = new ArrayList<>();

		List<String> forUpdateParentAdminIds = new ArrayList<>();
		// The users of deleted records and of their parents are gathered for cache clearing, and
		// the parents are kept for the leaf update.
		DynamicObject[] forDelAdmins = BusinessDataServiceHelper.load("perm_admin", "user, parent",
				new QFilter[] { new QFilter("id", "in", forDelAdminIds), getAdminTypeFilter() });
		if (forDelAdmins != null && forDelAdmins.length > 0) {
			for (DynamicObject adminObj : forDelAdmins) {
				DynamicObject user = adminObj.getDynamicObject("user");
				if (user != null) {
					userIds.add(user.getLong("id"));
					DynamicObject parentAdminObj = adminObj.getDynamicObject("parent");
					if (parentAdminObj != null) {
						// 受影响的上级管理员
						forUpdateParentAdminIds.add(parentAdminObj.getString("id"));
						DynamicObject parentAdminUserObj = parentAdminObj.getDynamicObject("user");
						if (parentAdminUserObj != null) {
							// 受影响的上级管理员员工
							userIds.add(parentAdminUserObj.getLong("id"));
						}
					}
				}
			}
		}

		MainEntityType dt = EntityMetadataCache.getDataEntityType("perm_admin");
		// Records are deleted before the parents are checked, so the query below sees only the
		// surviving children.
		DeleteServiceHelper.delete(dt, forDelAdminIds.toArray());
		this.getPageCache().remove("dataChanged");
		if (userIds != null && userIds.size() > 0) {
			// 清除用户关联的缓存信息
			UserAppCache.removeCache(userIds);
			UserMenuCache.removeUserMenuAllCache();
		}
		// 受删除管理员影响，清除管理员缓存
		AdminUserCache.removeAllCache();

		// 更新上级管理员的树节点
		List<TreeNode> forUpdateParentNodes = new ArrayList<>();
		if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {

			// A parent still named by a remaining record keeps its children and is removed from
			// the list.
			DynamicObject[] parentsArr = BusinessDataServiceHelper.load("perm_admin", "parent",
					new QFilter[] { new QFilter("parent", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
			for (DynamicObject parentElement : parentsArr) {
				if (parentElement != null) {
					DynamicObject parentObj = parentElement.getDynamicObject("parent");
					if (parentObj != null) {
						forUpdateParentAdminIds.remove(parentObj.getString("id"));
					}
				}
			}
			if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {
				DynamicObject[] forUpdateParentAdmins = BusinessDataServiceHelper.load("perm_admin",
						"id, parent, isleaf, user",
						new QFilter[] { new QFilter("id", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
				if (forUpdateParentAdmins != null && forUpdateParentAdmins.length > 0) {
					for (DynamicObject forUpdateParentAdmin : forUpdateParentAdmins) {
						// Parents left without children become leaves and are saved together.
						forUpdateParentAdmin.set("isleaf", true);

						String parentAdminId = "", adminUserName = "";
						DynamicObject parentAdmin = forUpdateParentAdmin.getDynamicObject("parent");
						if (parentAdmin != null) {
							parentAdminId = parentAdmin.getString("id");
						}
						DynamicObject user = forUpdateParentAdmin.getDynamicObject("user");
						if (user != null) {
							adminUserName = user.getString("name");
						}
						forUpdateParentNodes.add(new TreeNode(parentAdminId, forUpdateParentAdmin.getString("id"),
								adminUserName, false));
					}
					SaveServiceHelper.save(forUpdateParentAdmins);
				}
			}
		}

		// 移除管理员的节点
		List<String> forDelAdminIdList = new ArrayList<>();
		if (forDelAdminIds != null && !forDelAdminIds.isEmpty()) {
			forDelAdminIdList = new ArrayList<>(forDelAdminIds);
		}
		adminTree.deleteNodes(forDelAdminIdList);
		if (forUpdateParentNodes != null && !forUpdateParentNodes.isEmpty()) {
			adminTree.updateNodes(forUpdateParentNodes);
		}
		String focusAdminId = this.getModel().getValue("admintreefocus").toString();
		// 聚焦到当前管理员的上级节点
		TreeNode adminRootNode = SerializationUtils
				.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);

		TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
		// Focus moves to the parent of the focused node, and a click reloads it; both nodes must
		// be in the cached tree.
		TreeNode focusParentAminNode = adminRootNode.getTreeNode(focusAminNode.getParentid(), 100);
		adminTree.focusNode(new TreeNode(focusParentAminNode.getParentid(), focusParentAminNode.getId(), focusParentAminNode.getText()));
		adminTree.treeNodeClick(focusParentAminNode.getParentid(), focusParentAminNode.getId());

		// 清除节点缓存
		deleteAdminNodeFromCache(forDelAdminIds);
		this.getPageCache().remove("addNew");
		this.getPageCache().remove("changeadmin");
		getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "AdministratorEditNewPlugin_57", "bos-permission-formplugin", new Object[0]));
		return true;
	}

	// 当前删除节点及其子节点
	private Set<String> toDeleteNodeIds(String nodeId) {
		// Collects the ids of the node's subtree in the cached tree, searching up to 100 levels
		// deep.
		TreeNode tn = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		TreeNode selNode = tn.getTreeNode(nodeId, 100);
		Set<String> set = new HashSet<>();
		if (selNode == null) {
			set.add("-2");// 不存在的删除条件，避免删除无效情况还是删除一片
			return set;
		}

		selNode.iterate(100, (n) -> set.add(n.getId()));
		return set;
	}

	// 清除节点缓存
	private void deleteAdminNodeFromCache(Set<String> forDelAdminIds) {
		// Removes each deleted id from the cached administrator tree.
		TreeNode tn = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		for (String forDelAdminId : forDelAdminIds) {
			tn.deleteChildNode(forDelAdminId);
		}
		this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(tn));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = this.getModel();
		// Closing with the dataChanged flag set raises a confirm and cancels the close;
		// confirmCallBack closes the form on Yes.
		boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
			// The button captions are replaced: Cancel returns to editing, and Yes leaves without
			// saving.
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "AdministratorEditNewPlugin_58", "bos-permission-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "AdministratorEditNewPlugin_59", "bos-permission-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdministratorEditNewPlugin_60",
					"bos-permission-formplugin", new Object[0]);
			this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
					btnNameMaps);
			e.setCancel(true);
		}
	}

	// 判断当前表单中焦点管理员，是否与其在表单上的用户字段里的用户一致
	private boolean checkIfFocusAdminUserHasChanged() {
		// True when the form's user differs from the user cached for the focused record.
		Long curFocusAdminUserId = getCurFocusAdminUserId();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null && curFocusAdminUserId != (user.getLong("id"))) {
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no record has been focused.
	 */
	private Long getCurFocusAdminUserId() {
		String strUserId = this.getPageCache().get("pgCache_focusAdmin_userId");
		if (StringUtils.isNotEmpty(strUserId)) {
			return Long.valueOf(strUserId);
		} else {
			return null;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		Control ctrl = (Control) (evt.getSource());
		String key = ctrl.getKey();
		if ("user".equals(key)) {
			ListShowParameter listShowPara = ((ListShowParameter) evt.getFormShowParameter());
			// Filters already on the list are kept. usertype "1" is added and any id filter
			// removed, so the id filter added below is the only one.
			List<QFilter> qFilters = listShowPara.getListFilterParameter().getQFilters();
			if (qFilters == null) {
				qFilters = new ArrayList<>();
			}
			qFilters.add(new QFilter("usertype", "in", ("1")));
			for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext();) {
				QFilter filter = it.next();
				if (filter.getProperty().equals("id")) {
					it.remove();
				}
			}

			// Users who own a record of any type are excluded.
			List<Long> allAdminUserIds = getAllAdminUserIds();

			// 当前正在设置用户的管理员，如果与用户字段用户已对应，其用户字段内对应用户应该可被选中
			if (checkIfFocusAdminUserHasChanged()) {
				// When the form user was changed, the newly chosen user is excluded as well and
				// the focused record's original user is allowed again, so the change can be
				// undone.
				Long curFocusAdminUserId = getCurFocusAdminUserId();
				DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
				if (userObj != null) {
					Long curSelUserId = userObj.getLong("id");
					if (curSelUserId != 0) {
						allAdminUserIds.add(curSelUserId);
					}
				}

				// user ids 集合中不包含当前聚焦的管理员用户
				allAdminUserIds.removeIf((userId) -> {
					return Long.valueOf(userId.toString()).equals(curFocusAdminUserId);
				});
			}

			qFilters.add(new QFilter("id", "not in", allAdminUserIds));
			// 虚拟管理员可以对所有用户设置可选范围
			String userId = RequestContext.get().getUserId();
			// A login user of type "10" sees all users; other users get the isOrgBaseAdmin
			// parameter passed to the list.
			boolean isVirtualAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
			if (!isVirtualAdmin) {
				listShowPara.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);// 只显示隶属于行政组织的员工
			}
		} else if ("admin_exception_user".equals(key)) {

			// Users already in other entry rows are excluded.
			List<Long> hasSelUsers = new ArrayList<>();
			int entryRowCount = this.getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
				if (curRowUser != null) {
					Long curRowUserId = curRowUser.getLong("id");
					if (curRowUserId != 0) {
						hasSelUsers.add(curRowUserId);
					}
				}
			}

			QFilter filter = new QFilter("id", "not in", hasSelUsers);
			ListShowParameter listShowPara = ((ListShowParameter) evt.getFormShowParameter());
			listShowPara.getListFilterParameter().getQFilters().add(filter);

		}
	}




	/**
	 * Returns the parent record's id, or null for an empty id or a record without a parent. The
	 * record is read through the cache and must exist.
	 */
	private String getParentAdminId(String adminId) {
		if(StringUtils.isEmpty(adminId)) {
			return null;
		}
		DynamicObject doc = BusinessDataServiceHelper.loadSingleFromCache(adminId, "perm_admin", "parent");
		DynamicObject parentDObj =  doc.getDynamicObject("parent");
		if (parentDObj != null) {
			return parentDObj.getString("id");
		}
		return null;
	}

	/**
	 * 判断是否新增管理员操作
	 */
	private boolean isNewAdminEdit() {
		// The "addNew" flag is set by addNewNode2AdminTree and removed by save, delete and
		// discard.
		String addNewAdminStatus = getPageCache().get("addNew");
		if (StringUtils.isNotEmpty(addNewAdminStatus)) {
			return true;
		}
		return false;
	}

	/**
	 * 还原取消新增管理员操作
	 */
	private void clearNewAdmin() {
		// Discards the pending new record: its flags and caches are removed, and the "-2" node
		// leaves the view.
		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		getPageCache().remove("dataChanged");
		getPageCache().remove("orgTreeRightRoot");
		getPageCache().remove("AdminOrgTreeRightRoot");
		getPageCache().remove("-2_orgDatas");
		getPageCache().remove("-2_AdminOrgDatas");
		getPageCache().remove("-2_AppDatas");
		TreeView adminTree = this.getControl("administratortree");
		adminTree.deleteNode("-2");
		TreeNode newAdminNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
		//更新树
		TreeNode adminRootNode = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);

		// The placeholder's parent comes from the cached focus node. If that parent has no
		// children left in the cached tree, its node is updated in the view.
		TreeNode forDelParentAminNode = adminRootNode.getTreeNode(newAdminNode.getParentid(), 100);
		List<TreeNode> childrenNodes = forDelParentAminNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			adminTree.updateNode(new TreeNode(forDelParentAminNode.getParentid(), forDelParentAminNode.getId(), forDelParentAminNode.getText(), false));
		}
	}

	/**
	 * 获取超级管理员的标识
	 */
	private String getVirtualAdminId() {
		// superAdminId is written by initSuperAdminTree.
		return this.getPageCache().get("superAdminId");
	}

	/**
	 * 判断是否超级管理员
	 */
	private boolean isVirtualAdmin(String adminId) {
		// Requires superAdminId in the page cache.
		return getVirtualAdminId().equals(adminId);
	}

	
	@Override
	public void tabSelected(TabSelectEvent e) {
		String tabKey = e.getTabKey();
		if (tabKey.equals("tabpage_app")) {
			// 第一次选择该标签页时,加载所有云和应用信息
			String allCloudCache = this.getPageCache().get("pgCache_allCloudInfo");
			// The cloud and app list is loaded once per page, on the first visit to the tab.
			if(StringUtils.isEmpty(allCloudCache)) {
				this.initialAllCloudAppCache();
			}
		}
	}

	/**
	 * 初始化所有的云和应用信息（存到缓存里）
	 */
	private void initialAllCloudAppCache() {
		// Reads every top-level app that is not for all users, with its cloud, in the current
		// language. Cloud nodes and app nodes are cached separately as JSON for addAppNode.
		String langName = RequestContext.get().getLang().name();
		StringBuilder sb  = new StringBuilder()
				.append("SELECT DISTINCT cloudl.fid AS cloudId, cloudl.fname AS cloudName, ")
				.append("app.fid AS appId, appl.fname as appName ")
				.append("FROM t_meta_bizapp app ")
				.append("INNER JOIN t_meta_bizapp_l appl ON (app.fid = appl.fid and appl.flocaleid = '").append(langName).append("') ")
				.append("INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.fbizcloudid and cloudl.flocaleid = '").append(langName).append("') ")
				.append("WHERE app.falluserapp = '0' and app.fparentid = ' ' order by cloudId ");
		// Clouds are created the first time they appear and reused through cloudMap.
		final Map<String, TreeNode>cloudMap = new HashMap<>();
		final List<TreeNode> cloudNodes = new ArrayList<>();
		final List<TreeNode> appNodes = new ArrayList<>();
		DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String cloudId = rs.getString("cloudId");
					String cloudName = rs.getString("cloudName");
					String appId = rs.getString("appId");
					String appName = rs.getString("appName");

					// 云节点
					TreeNode cloudNode = cloudMap.get(cloudId);
					if( cloudNode == null) {
						// 云节点的id为：cloudId#cloud
						cloudNode = new TreeNode("-1", cloudId+ "#cloud", cloudName, true);
						cloudNode.setChildren(new ArrayList<TreeNode>());
						cloudNodes.add(cloudNode);
						cloudMap.put(cloudId, cloudNode);
					}

					// 应用节点
					TreeNode appNode = new TreeNode(cloudId + "#cloud", appId + "#app", appName, false);
					// App nodes are kept both under their cloud and in the flat list; their ids
					// use the "#cloud" and "#app" forms of the selected-app tree.
					cloudNode.getChildren().add(appNode);
					appNodes.add(appNode);
				}
				return null;
			}
		});

		// 存到缓存
		this.getPageCache().put("pgCache_allCloudInfo", SerializationUtils.toJsonString(cloudNodes));
		// pgCache_allCloudInfo is also the marker that tabSelected tests.
		this.getPageCache().put("pgCache_allAppInfo", SerializationUtils.toJsonString(appNodes));
	}

	private String getSelAppRootNodeText() {
		return ResManager.loadKDString("已选应用", "AdministratorEditNewPlugin_61", "bos-permission-formplugin", new Object[0]);
	}

	private String getSameAsParentRootNodeText() {
		return ResManager.loadKDString("同上级管理员范围", "AdministratorEditNewPlugin_62", "bos-permission-formplugin", new Object[0]);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// When the old administrator page is not enabled, this page hands over to the
		// perm_useradmingroup list shown in the current form.
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			ListShowParameter lsp = new ListShowParameter();
			String pageId = "newAdmin_list" + this.getView().getPageId();
			// The page id is derived from this page's id, so a list opened earlier is found again.
			// If its tab exists, that tab is activated and this view is closed.
			IFormView newFv = this.getView().getView(pageId);//获取到的是缓存的视图
			if (newFv != null) {
				Tab tab = this.getView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(pageId);
					this.getView().sendFormAction(this.getView().getParentView());
					this.getView().close();
					return;
				}
			}
			lsp.setPageId(pageId);
			lsp.setBillFormId("perm_useradmingroup");
			lsp.getOpenStyle().setTargetKey("perm_admin_edit");
			// The list opens inside this form's perm_admin_edit target, with rights granted.
			lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
			lsp.setHasRight(true);
			this.getView().showForm(lsp);
		}
	}
}
