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

/**
 * Handles the administrator tree, the four organisation trees, the F7 user pickers and the
 * toolbars of the administrator editing form. An administrator that has not been saved yet always
 * sits in the tree under the node id "-2".
 */
public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
    /**
     * 初始化事件，为管理员树注册节点查询和节点点击监听
     */
    @Override
    public void initialize() {
        // The administrator tree gets its listeners here, before the other trees. Its query and
        // click events therefore work from the moment the form is initialised.
        super.initialize();
        TreeView adminiTree = (TreeView) this.getControl("administratortree");
        adminiTree.addTreeNodeQueryListener(this);//树节点展开查询监听事件
        adminiTree.addTreeNodeClickListener(this); // 树单点事件
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 系统业务单元树注册查询监听事件、节点选中事件
        TreeView bizUnitTree = (TreeView) this.getControl("orgtree");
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
        mainTab.addTabSelectListener(this);
        // 管理员用户F7选择监听
        BasedataEdit user = this.getControl("user");
        user.addBeforeF7SelectListener(this);
        // 增加特殊管理员
        BasedataEdit additionUser = this.getControl("admin_exception_user");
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
        // Returns true when the caller must stop and wait for the confirm callback named by
        // eventInfo. Moving to the "-2" node itself is let through, so the open new administrator
        // can be reselected without a prompt.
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
        // Any non-empty "dataChanged" page-cache value counts as unsaved edits. This flag is
        // separate from the model's own dirty state.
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
        if (source instanceof Button) {
            // Only the business-unit add and remove buttons are checked here. The
            // administrative-org buttons are not.
            if ("btn_addorg".equals(((Button)source).getKey())
                    || "btn_deleteorg".equals(((Button)source).getKey())) {
                Object adminId = this.getModel().getValue("admintreefocus");// 获取当前的定位
                String ableUserIds = (String)this.getPageCache().get("ableUserIds");
                // With no cached "ableUserIds" the check is skipped and the click goes ahead.
                if (ableUserIds != null) {
                    Set<String> ids = (Set<String>)SerializationUtils.fromJsonString(ableUserIds, Set.class);
                    String toAdminId = (String)this.getPageCache().get("loginUser2AdminId");
                    if (toAdminId != null) {
                        // The operator's own administrator node is removed from the set. This
                        // means no one can widen or shrink their own business-unit scope.
                        ids.remove(SerializationUtils.fromJsonString(toAdminId, String.class));//去掉自己对应的管理员节点，也即当前操作人的管理员id
                    }
                    if (!ids.contains(adminId.toString())) {// 当前管理员不在可操作的下级管理员中
                        this.getView()
                                .showTipNotification(ResManager.loadKDString("只能给下级管理员分配业务单元管辖范围。",
                                        "AdministratorEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));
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

        // The code "15" selects the business-unit trees and "01" the administrative-org trees, as
        // the button comments show.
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
        String itemKey = evt.getItemKey();
        Set<String> ableUserIds =
                (Set<String>)SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"),
                        Set.class);
        String curUserId = RequestContext.get().getUserId();// 当前线程对应的用户ID
        TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();// 获取管理员树选中节点
        // Every toolbar action, including save, needs a focused administrator node.
        if (focusAdminTreeNode == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中管理员。",
                    "AdministratorEditNewPlugin_2", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String focusId = focusAdminTreeNode.getId();// 当前左侧树定位的管理者id

        switch (itemKey.toLowerCase()) {// 新增、保存、删除、增加人员、移除人员 等按钮的事件
            case "btn_addnew":

                // The id is reset to "0" before the permission checks below. It stays reset even
                // when one of them returns early.
                this.getModel().setValue("id", "0");
                String toAdminId = (String)this.getPageCache().get("loginUser2AdminId");
                if (StringUtils.isEmpty(toAdminId)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditNewPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // Unlike beforeClick, the operator's own administrator id is added here, so new
                // administrators may be created directly under oneself.
                ableUserIds.add(SerializationUtils.fromJsonString(toAdminId, String.class));
                if (!ableUserIds.contains(focusId)) {// 当前管理员不在可操作的管理员中
                    this.getView().showTipNotification(
                            ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditNewPlugin_3", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

                // Only one unsaved new administrator may exist at a time. "parentText" is the
                // parent's user name, cached by addNewNode2AdminTree.
                if (this.isNewAdminEdit()) {
                    this.getView()
                            .showTipNotification(ResManager.loadKDString("“", "AdministratorEditNewPlugin_64", "bos-permission-formplugin", new Object[0])
                                    + this.getPageCache().get("parentText")
                                    + ResManager.loadKDString("“存在下级管理员未完成编辑，请完成后再新增其他下级管理员。", "AdministratorEditNewPlugin_5", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // The current record's key must be cached as "parentid" before the model is reset
                // for the new record.
                this.getPageCache().put("parentid",
                        String.valueOf(this.getModel().getDataEntity().getPkValue()));
                // The model's dirty flag is cleared, but the page-cache flag is set.
                // checkNeedContinueEditCurAdmin still treats the form as unsaved, while the model
                // starts clean.
                this.getModel().setDataChanged(false);
                setFormEnable(true);
                this.getPageCache().put("dataChanged", "true");
                this.getPageCache().remove("treeNodeClickUserRelation");// 清除节点点击时缓存的人员关系
                String focusNodeId = addNewNode2AdminTree();
                // focusNodeId is the parent's id, not "-2". Under a non-root parent the trees are
                // limited to that parent's scope. Under the root the full trees are built.
                if (StringUtils.isNotEmpty(focusAdminTreeNode.getParentid())) {
                    loadBizUnitTree(focusNodeId);
                    loadAdminOrgTree(focusNodeId);
                    this.initAppTree("apptree", focusNodeId);// 生成兼管应用树
                } else {
                    this.initBizUnitTree();
                    this.initAdminOrgTree();
                    this.initAppTree("apptree", null);// 生成兼管应用树
                }
                this.getModel().setValue("type", 20);
                Object type = this.getModel().getValue("type");
                if ("10".equals(type)) {
                    this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员",
                            "AdministratorEditNewPlugin_6", "bos-permission-formplugin", new Object[0]));
                } else {
                    this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员",
                            "AdministratorEditNewPlugin_7", "bos-permission-formplugin", new Object[0]));
                }
                // The new administrator's parent is the node that was focused when "add new" was
                // pressed.
                this.getModel().setValue("parent", focusId);
                this.getModel().setValue("user", null);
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
                Object value = this.getModel().getValue("admintreefocus");// 获取当前定位
                // 增加限制：不能删除根结点
                if (value != null && this.getAdminTypeStr().equals(value)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("不能删除根管理员。", "AdministratorEditNewPlugin_8", "bos-permission-formplugin", new Object[0]));
                    return;
                }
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
                // Takes the "modify" mutex on the focused perm_admin record. If another session
                // holds it, errMsg explains why and nothing is deleted.
                boolean require =
                        MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
                if (require) {
                    DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                            "id,user,parent,isleaf",
                            new QFilter[]{new QFilter("parent", "=", focusId),
                                    this.getAdminTypeFilter()});
                    // The actual delete runs in the confirm callback. Children only change the
                    // wording. An unsaved new administrator gets its own event id, so cancelling
                    // drops the draft instead of deleting a record.
                    if (null != childAdminObjs && childAdminObjs.length >= 1) {
                        this.getView().showConfirm(
                                ResManager.loadKDString("删除管理员还有下级,请确认是否删除？", "AdministratorEditNewPlugin_10", "bos-permission-formplugin", new Object[0]),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("deleteCallBack", this));

                    } else {// 没有下级管理员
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
                // These caches are cleared as soon as the confirm box is shown, whether or not the
                // user then confirms.
                this.getPageCache().remove("-2_orgDatas");
                this.getPageCache().remove("-2_AdminOrgDatas");
                break;
            case "btn_save":// 保存

                saveAdmin();

                break;
            case "add_user":// 增加人员
                // Unlike beforeClick, the operator's own administrator id is not removed from the
                // set here.
                if (!ableUserIds.contains(focusId)) {// 当前管理员不在可操作的管理员中
                    this.getView().showTipNotification(ResManager.loadKDString("只能给下级管理员添加人员。",
                            "AdministratorEditNewPlugin_12", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }
                // The form is marked as changed before the picker opens. It stays marked even if
                // the picker is closed without a choice.
                this.getPageCache().put("dataChanged", "true");
                ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);
                // 构画已选中用户
                int rowCount = this.getModel().getEntryRowCount("entryentity");
                List<Object> selectedRowIds = new ArrayList(rowCount);
                // Rows are read from last to first. Rows without a user are skipped, so only real
                // users are preselected in the list.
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
                QFilter f1 = new QFilter("enable", "=", "1");// 保证选中的数据是启用的
                listFilterParameter.setFilter(f1);
                // The picker lists only enabled users, including all external user types. The
                // result comes back through the "addUser" close callback.
                listForm.setCustomParam("externalUserType", "all");
                listForm.setListFilterParameter(listFilterParameter);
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
                int[] rowIndex = entryGrid.getSelectRows();
                // Null and an empty array both mean nothing is selected.
                if (rowIndex == null || rowIndex.length <= 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据。", "AdministratorEditNewPlugin_63", "bos-permission-formplugin", new Object[0]), 2000);
                    return;
                }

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
        // Adds a "-2" placeholder under the focused administrator and focuses it. It also merges
        // that administrator's saved children into the cached tree. Returns the parent's id and
        // throws if no node is focused.
        TreeView adminTreeView = (TreeView) this.getControl("administratortree");
        String focusAdminId = adminTreeView.getTreeState().getFocusNodeId();// 获取当前树的定位节点
        if (StringUtils.isEmpty(focusAdminId)) {
            // The tree state can have no focus node id, for example before the tree has been
            // clicked. The model field is the fallback.
            focusAdminId = (String) this.getModel().getValue("admintreefocus");// 从模型上重新获取数据
        }
        if (StringUtils.isEmpty(focusAdminId)) {
            throw new KDBizException(ResManager.loadKDString("未能获取到当前左树选中节点，请检查程序逻辑",
                    "AdministratorEditNewPlugin_14", "bos-permission-formplugin", new Object[0]));
        }

        DynamicObject single = BusinessDataServiceHelper.loadSingle(focusAdminId, "perm_admin");
        // Caches the parent's user name for the "unfinished new administrator" warning.
        this.getPageCache().put("parentText",
                single.getDynamicObject("user").get("name").toString());

        // The parent is expanded first so the placeholder and loaded children appear under an open
        // node.
        adminTreeView.expand(focusAdminId);
        TreeNode node = new TreeNode();
        node.setText(ResManager.loadKDString("新增管理员", "AdministratorEditNewPlugin_15", "bos-permission-formplugin", new Object[0]));
        node.setParentid(focusAdminId);
        node.setId("-2");// 新增节点
        this.getPageCache().put("changeadmin", "true");
        this.getPageCache().put("addNew", "true");
        // From here on the model's focus is the placeholder, so isNewAdminEdit-style checks see a
        // draft in progress.
        this.getModel().setValue("admintreefocus", "-2");// 存放到模型中
        // 获取当前定位节点下的下级节点（管理者id=当前定位id的所有节点集合）
        DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin",
                "id,user,parent,isleaf", new QFilter[] {
                        new QFilter("parent", "=", focusAdminId), this.getAdminTypeFilter()});// 按管理员类型过滤

        TreeNode adminTreeNodes = (TreeNode) SerializationUtils
                .fromJsonString((String) this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode focusNode = adminTreeNodes.getTreeNode(focusAdminId, 100);// 获取当前定位节点

        // Children without a user are skipped entirely and are not added to the view.
        for (DynamicObject childAdminObj : childAdminObjs) {
            TreeNode childNode = new TreeNode();
            childNode.setId(childAdminObj.getPkValue().toString()); // 这里加上下级节点ID
            if (childAdminObj.getDynamicObject("user") != null) {
                childNode.setText(childAdminObj.getDynamicObject("user").getString("name"));
                childNode.setParentid(focusAdminId);// 设置上级节点
                // isleaf can come back as a string or a boolean, so all three forms are tested. A
                // non-leaf gets an empty child list so the tree shows an expand arrow.
                if ("false".equals(childAdminObj.get("isleaf")) || "0".equals(childAdminObj.get("isleaf"))
                        || !childAdminObj.getBoolean("isleaf")) {
                    childNode.setChildren(new ArrayList());
                }
                // Only children missing from the cached tree are added. This avoids duplicating
                // nodes that are already cached or already shown. The search depth of 100 levels
                // is the deepest it looks.
                if (adminTreeNodes.getTreeNode(childAdminObj.getPkValue().toString(), 100) == null){//含未保存数据则更新缓存（缓存只缓存保存之前的数据，这里需要加上未保存的数据）
                    focusNode.addChild(childNode);
                    adminTreeView.addNode(childNode);
                }
            }
        }
        // The placeholder is added only to the view, not to adminTreeRootCache. It is tracked
        // separately through "focus_AdminTreeNode".
        adminTreeView.addNode(node);
        adminTreeView.focusNode(node);
        this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));

        // The cached tree is written back so that later expands see the merged children.
        this.getPageCache().put("adminTreeRootCache",
                SerializationUtils.toJsonString(adminTreeNodes));

        return focusAdminId;
    }


}
