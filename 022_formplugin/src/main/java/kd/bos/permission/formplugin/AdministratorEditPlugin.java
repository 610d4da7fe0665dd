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
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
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
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员编辑界面插件。
 */
@SuppressWarnings("deprecation")
public class AdministratorEditPlugin extends AbstractFormPlugin 
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,TabSelectListener {

	
	private final static String SYSTEM_TYPE = "bos-permission-formplugin";//多语资源使用，系统类型

	private final static String KEY_LOGIN_USER_2_ADMIN_ID = "loginUser2AdminId";
	
	/**
	 * The administrator type value that gets the virtual-administrator type text.
	 */
	private final static String KEY_FIRST_SAVE = "firstSave";
	/**
	 * 管理员类型
	 */
	private final static String SUPERADMIN = "10";
	
	private final static String CHANGEADMIN = "changeadmin";
	/**
	 * 业务单元的树
	 */
	private final static String TREE_BIZUNIT = "orgtree";
	/**
	 * 业务单元节点添加按钮
	 */
	private final static String BTN_ADDBIZUNIT = "btn_addorg";
	/**
	 * 已添加业务单元树
	 */
	private final static String TREE_SELBIZUNIT = "selectedorgtree";
	/**
	 * 已选业务单元树节点的删除按钮
	 */
	private final static String BTN_DELBIZUNIT = "btn_deleteorg";
	/**
	 * 管理员树
	 */
	private final static String TREE_ADMIN = "administratortree";
	/**
	 * 管理员
	 */
	private final static String PROP_USER = "user";
	
	/**
	 * 附加管理员用户
	 */
	private final static String PROP_ADD_USER = "admin_exception_user";
	
	private final static String VALUE_FALSE = "false";
	/**
	 * 管理员分录的实体
	 */
	private final static String ENTRY_USER = "entryentity";
	/**
	 * 数据变更标识
	 */
	private final static String FLAG_DATACHANGED = "dataChanged";
	
	/**
	 * 系统应用树
	 */
	private final static String TREE_APP = "apptree";
	
	/**
	 * 已添加系统应用树
	 */
	private final static String TREE_SELAPP = "selectedapptree";
	
	/**
	 * 当前用户可管理的管理员ID的缓存key
	 */
	private final static String ABLEUSERIDS = "ableUserIds";
	
	/**
	 * 上级管理员属性
	 */
	private final static String PROP_PARENT = "parent";
	
	/**
	 * 管理范围属性
	 */
	private final static String PROP_ADMINORG = "adminorg";
	
	/**
	 * 当前管理员类型的缓存key
	 */
	private final static String PGCACHE_KEY_ADMINTYPE = "pgCache_key_adminType";
	
	/**
	 * 超级管理员ID的缓存key
	 */
	private final static String PGCACHE_SUPERADMINID = "superAdminId";
	
	private static final String TAB_MAIN = "tabap";

	/**
	 * 管理范围树
	 */
	private final static String TREE_ADMINORG = "adminorgtree";
	/**
	 * 已添加管理范围树
	 */
	private final static String TREE_SELADMINORG = "selectedadminorgtree";
	private final static String BTN_ADDADMINORG = "btn_addadminorg";
	private final static String BTN_DELADMINORG = "btn_deleteadminorg";
	private final static String BTN_ADDAPP = "btn_addapp";
	private final static String BTN_DELAPP = "btn_delapp";
	/**
	 * 新增管理员按钮
	 */
	private final static String BTN_ADDADMIN = "btn_addnew";
	/**
	 * 删除管理员按钮
	 */
	private final static String BTN_DELADMIN = "btn_delete";
	private final static String ENTRY_ADMINORG = "entry_adminorg";
	private final static String ENTRY_APP = "entry_app";
	private final static String NODEID_ADMINTREE_FOCUS = "admintreefocus";
	private final static String NODEID_ADMINTREE_FOCUS_PREV = "admintreefocus_previous";
	private final static String PGCACHE_ADMINTREE = "adminTreeRootCache";
	private final static String TREENODE_ADMINTREE_FOCUS = "focus_AdminTreeNode";
	private final static String TODEL_BIZUNIT_IDS = "todel_bizunitIds";
	private final static String TOADD_BIZUNIT_IDS = "toadd_bizunitIds";
	private final static String TODEL_ADMINORG_IDS = "todel_adminOrgIds";
	private final static String TOADD_ADMINORG_IDS = "toadd_adminOrgIds";
	private final static String TODEL_APP_IDS = "todel_appIds";
	private final static String TOADD_APP_IDS = "toadd_appIds";
	private final static String TODEL_ADMINOBJSNAMES = "toDeleteAdminObjsName";
	private final static String TODEL_ADMINOBJSIDS = "toDeleteAdminObjsIds";
	/**
	 * 新增管理员的节点ID
	 */
	private final static String NODEID_NEWADMIN = "-2";
	private final static String PGCACHE_FOCUSADMIN_USERID = "pgCache_focusAdmin_userId";
	private final static String ORGTREE_ROOTCACHE = "orgTreeRoot";
	private final static String ORGTREE_CHILDNODEIDS_CACHE = "orgTreeNodeIds";
	private final static String ORGTREE_SELNODEIDS_CACHE = "orgTreeSelectedNodeIds";
	private final static String ADMINORGTREE_ROOTCACHE = "AdminOrgTreeRoot";
	private final static String ADMINORGTREE_CHILDNODEIDS_CACHE = "AdminOrgTreeNodeIds";
	private final static String ADMINORGTREE_SELNODEIDS_CACHE = "AdminOrgTreeSelectedNodeIds";
	private final static String APPTREE_ROOTCACHE = "AppTreeRoot";
	private final static String APPTREE_CHILDNODEIDS_CACHE = "AppTreeNodeIds";
	private final static String APPTREE_SELNODEIDS_CACHE = "AppTreeSelectedNodeIds";
	/**
	 * Per-node data caches are keyed as node id plus one of these suffixes.
	 */
	private final static String PGCACHE_ORGDATA_SUFFIX = "_orgDatas";
	private final static String PGCACHE_ADMINORGDATA_SUFFIX = "_AdminOrgDatas";
	private final static String PGCACHE_APPDATA_SUFFIX = "_AppDatas";
	/**
	 * Tree node ids get these suffixes to tell cloud nodes from application nodes.
	 */
	private final static String SUFFIX_CLOUDNODEID = "#cloud";
	private final static String SUFFIX_APPNODEID = "#app";
	private final static String PGCACHE_STATUS_ADDNEW_ADMIN = "addNew";
	private final static String PGCACHE_PERM2OTHER = "perm2Other";
	private final static String CLOSECALLBACKID_DEL = "deleteCallBack";
	private final static String CLOSECALLBACKID_DELADMIN = "deleteAdminCallBack";
	private final static String CONFIRMCALLBACKID_BEFORECLOSE = "beforeCloseConfirm";
	private final static String EVTID_NEWADMIN_CONTINUEEDIT = "newAdminContinueEdit";
	private final static String EVTID_CURADMIN_CONTINUEEDIT = "curAdminContinueEdit";
	private final static String EVTID_QUERYTREENODECHILDREN_ADMINTREE_NEWADMIN = "queryTreeNodeChildren_AdminTree_NewAdmin";
	private final static String EVTID_QUERYTREENODECHILDREN_ADMINTREE_CURADMIN = "queryTreeNodeChildren_AdminTree_CurAdmin";
	private final static String EVTID_DELNEWADMIN = "eventId_delNewAdmin";
	private final static String TABPAGE_APP = "tabpage_app";
	private final static String TABPAGE_BIZUNIT = "tabpage_bizunit";
	private final static String ENTITY_USERASSIGNPERM = "bos_usergroup_user";
	private final static String KEY_PARENTID = "parentid";
	private final static String KEY_TREE_NODE_CLICK_USER_RELATION = "treeNodeClickUserRelation";
	private final static String PROP_TYPETEXT = "typetext";
	private final static String KEY_ADD_NEW_NODE = "addNewNode";
	private final static String PROP_NUMBER = "number";
	private final static String PROP_LONGNUMBER = "longnumber";
	private final static String PROP_APP_ID = "app_id";
	private final static String LONGNUMBER = "longNumber";
	private final String USERCONFIGKEY = "appPersonalList";
	private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
	/**
	 * Separator placed between ids that are joined into one string.
	 */
	public static final String ID_SPLIT = "_split_";
	/**
	 * Organization management mode value meaning single-level.
	 */
	private static final int ORG_MANAGE_MODE_SINGLE = 1;
	private static final String NOT_RESTRICT_USER_PANEL = "advconap";
	private static final String ALLCLOUDINFO = "pgCache_allCloudInfo";
	private static final String ALLAPPINFO = "pgCache_allAppInfo";

	/** 取消新增管理员的本地化资源(放弃保存新增管理员?) */
	private String getMSG_CANCEL_EDITNEWADMIN() {
		return ResManager.loadKDString("新增管理员未保存，是否放弃保存？", "AdministratorEditPlugin_0", SYSTEM_TYPE,
				new Object[0]);
	}
	
	/** 提示本地化资源(当前管理员未保存，是否放弃保存？) */
	private String getMSG_CURADMIN_SAVEORNOT(){
		return ResManager.loadKDString("当前管理员未保存，是否放弃保存？", "AdministratorEditPlugin_1", SYSTEM_TYPE,
				new Object[0]);
	}
	
	@SuppressWarnings("unchecked")
	public void initialize() {
		super.initialize();
		
		// 注册本页面动态树的事件
		TreeView adminiTree = (TreeView) this.getControl(TREE_ADMIN);
		// The administrator tree gets query and click listeners but no check listener, so its
		// nodes are focused, not checked.
		adminiTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		adminiTree.addTreeNodeClickListener(this);

	}
	
	/**
	 * 初始化时注册界面与代码事件绑定。
	 */
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// The business-unit and management-scope trees, both source and selected, take lazy child
		// queries and check events here. The application trees register nothing.
		TreeView bizunitTree = (TreeView) this.getControl(TREE_BIZUNIT);
		bizunitTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		bizunitTree.addTreeNodeCheckListener(this);
		
		TreeView adminOrgTree = (TreeView) this.getControl("adminorgtree");
		adminOrgTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		adminOrgTree.addTreeNodeCheckListener(this);

		TreeView selBizUnitTree = (TreeView) this.getControl(TREE_SELBIZUNIT);
		selBizUnitTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		selBizUnitTree.addTreeNodeCheckListener(this);

		TreeView selAdminOrgTree = (TreeView) this.getControl("selectedadminorgtree");
		selAdminOrgTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		selAdminOrgTree.addTreeNodeCheckListener(this);
		
		Tab mainTab = (Tab) this.getControl(TAB_MAIN);
		mainTab.addTabSelectListener(this);
		
		// 管理员字段注册界面与后台 F7 事件绑定
		BasedataEdit user = (BasedataEdit) this.getControl(PROP_USER);
		user.addBeforeF7SelectListener(this);
		
		BasedataEdit additionUser = (BasedataEdit) this.getControl(PROP_ADD_USER);
		additionUser.addBeforeF7SelectListener(this);
		// 注册界面与代码事件绑定。
		addClickListeners(new String[] { 
				BTN_ADDBIZUNIT, BTN_DELBIZUNIT,
				"btn_addadminorg", "btn_deleteadminorg",
				"btn_addapp","btn_delapp" });
		
		// Both toolbars route their buttons to itemClick.
		addItemClickListeners(new String[] { "tbmain", "toolbarap" });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Runs before the form opens so the open arguments can still be changed.
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// In single-level organization mode the business-unit tab is hidden.
		if (PermFormCommonUtil.isSingleOrg()) { // 单级模式下，不显示业务单元
			IFormView view = this.getView();
			
			view.setVisible(Boolean.FALSE, new String[] { "tabpage_bizunit" });
		}
	}
	
	/**
	 * <b>检查编辑新管理员是否需要用户确认是否继续编辑。</b><br>
	 * 
	 * @param adminId 待编辑的管理员的ID
	 * @param eventInfo 待确认事件的相关信息
	 * @return 已弹出确认框时返回 true
	 */
	private boolean checkNeedContinueEditNewAdmin(String adminId, String eventInfo){
		// 检查新管理员编辑内容是否被保存。
		if(isNewAdminEdit() && !NODEID_NEWADMIN.equals(adminId)){
			this.getView().showConfirm(getMSG_CANCEL_EDITNEWADMIN(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(eventInfo, this));
			// The confirm dialog is asynchronous; a caller that gets true must stop and resume in
			// the callback.
			return true;
		}
		
		return false;
	}
	
	/**
	 * 检查已选管理员编辑内容是否已保存
	 * @param adminId
	 * @param eventInfo
	 * @return 已弹出确认框时返回 true
	 */
	private boolean checkNeedContinueEditCurAdmin(String adminId, String eventInfo){
		// 检查已选管理员的编辑内容是否被保存。
		if(StringUtils.isNotEmpty(this.getPageCache().get(FLAG_DATACHANGED))){
			this.getView().showConfirm(getMSG_CURADMIN_SAVEORNOT(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(eventInfo, this));
			return true;
		}
		
		return false;
	}
	
	// 按钮的点击事件处理。
	public void itemClick(ItemClickEvent evt) {

		String itemkey = evt.getItemKey();

		// 获取权限管理员缓存key
		@SuppressWarnings("unchecked")
		Set<String> ableUserIds = (Set<String>) SerializationUtils.fromJsonString(this.getPageCache().get(ABLEUSERIDS),
				Set.class);

		String curUserId = RequestContext.get().getUserId();

		TreeNode focusAdminTreeNode = this.getFocusAdminTreeNodeFromCache();
		// Every button, save included, needs a focused administrator node; without one the click
		// ends with a tip.
		if (focusAdminTreeNode == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选中管理员。", "AdministratorEditPlugin_67",
					SYSTEM_TYPE, new Object[] {}));
			return;
		}

		String focusId = focusAdminTreeNode.getId();
		
		// toolbarap、tbmain
		switch ((String) itemkey.toLowerCase()) {
		case BTN_ADDADMIN: // 新增
			// 新增初始化参数
			this.getModel().setValue("id", "0");
			String toAdminId = this.getPageCache().get(KEY_LOGIN_USER_2_ADMIN_ID);
			if (StringUtils.isEmpty(toAdminId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditPlugin_3", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}
			// The login user's own administrator id joins the manageable set, so a subordinate can
			// be added under the user's own node. The addition lives only for this click; the
			// cached JSON is not rewritten.
			ableUserIds.add(SerializationUtils.fromJsonString(toAdminId, String.class));

			if (!ableUserIds.contains(focusId)) {
				// 不让添加上级跟同级
				this.getView().showTipNotification(
						ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditPlugin_3", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			// 检查新管理员编辑内容是否被保存。
			if(isNewAdminEdit()){
				this.getView().showTipNotification(
						ResManager.loadKDString("【", "AdministratorEditPlugin_4", SYSTEM_TYPE, new Object[0])
								+ this.getPageCache().get("parentText")
								+ ResManager.loadKDString("】存在下级管理员未完成编辑，请完成后再新增其他下级管理员。",
										"AdministratorEditPlugin_68", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			// 设置父ID。
			this.getPageCache().put(KEY_PARENTID, String.valueOf(this.getModel().getDataEntity().getPkValue()));

			// 设置新增状态。
			this.getModel().setDataChanged(false);
			setFormEnable(true);
			this.getPageCache().put(FLAG_DATACHANGED, "true");
			
			this.getPageCache().remove("treeNodeClickUserRelation");

			// 设置新增节点。
			String focusNodeId = addNewNode2AdminTree();
			
			// A focused node with a parent id loads the trees scoped to the new node; a root node
			// gets the full unscoped trees.
			if(StringUtils.isNotEmpty(focusAdminTreeNode.getParentid())){// 非根管理员
				loadBizUnitTree(focusNodeId);
				loadAdminOrgTree(focusNodeId);
				initAppTree(TREE_APP, focusNodeId);
			}else{
				initBizUnitTree();
				initAdminOrgTree();
				initAppTree(TREE_APP, null);
			}

			// 设置默认值。
			this.getModel().setValue("type", 20);// 设置默认类型

			// 管理员类型文本字段的赋值。
			Object type = this.getModel().getValue("type");
			if (SUPERADMIN.equals(type))
				this.getModel().setValue("typetext",
						ResManager.loadKDString("虚拟管理员", "AdministratorEditPlugin_6", SYSTEM_TYPE, new Object[0]));
			else
				this.getModel().setValue("typetext",
						ResManager.loadKDString("实体管理员", "AdministratorEditPlugin_7", SYSTEM_TYPE, new Object[0]));

			// 赋予新建的管理员上级节点。
			this.getModel().setValue(PROP_PARENT, focusId);

			this.getModel().setValue(PROP_USER, null);

			// 置空及刷新新增所需的树。
			this.getModel().deleteEntryData(ENTRY_USER); // 管理员页签,管理员分录
			buildSelectedOrgTree("15"); // 业务单元页签,已选业务单元树视图
			buildSelectedOrgTree("01");  // 管理范围页签,已选管理范围树视图
			buildSelectedAppTree();  // 系统应用页签,已选系统应用树视图
			
			// 提示聚焦设置。
			FieldTip ft = new FieldTip();
			ft.setFieldKey(PROP_USER);
			ft.setSuccess(true);
			this.getView().showFieldTip(ft);
			
			// 显示主页签
			this.getView().setVisible(Boolean.TRUE, new String[] { TAB_MAIN });
			
			break;
		case BTN_DELADMIN: // 删除

			// 检查选中的是否是根管理员(根管理员不能删除)
			Object value = this.getModel().getValue("admintreefocus");
			// A focus value equal to the administrator type string marks the root node, which
			// cannot be deleted.
			if (value != null && this.getAdminTypeStr().equals(value)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不能删除根管理员。", "AdministratorEditPlugin_8", SYSTEM_TYPE, new Object[0]));
				return;
			}

			// 是否可以删除自己(不可以删除自己)
			DynamicObject userObj = (DynamicObject) this.getModel().getValue(PROP_USER);
			if (userObj != null) {
				String curAdminUserId = userObj.getString("id");
				// Compares the login user id with the user of the loaded administrator, so users
				// cannot remove their own administrator record.
				if (curUserId.equals(curAdminUserId)) {
					this.getView().showErrorNotification(ResManager.loadKDString("不能删除自己。",
							"AdministratorEditPlugin_9", SYSTEM_TYPE, new Object[0]));
					return;
				}
			}

			StringBuilder errMsg = new StringBuilder();
			Object adminId = this.getModel().getValue("admintreefocus");
			// A modify lock on this perm_admin record is taken before any confirm dialog. On
			// failure errMsg holds the text shown to the user.
			boolean require = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
			if (!require) {
				// 锁定失败
				this.getView().showTipNotification(errMsg.toString());
				return;
			}

			// 查询是否存在下一级管理员
			QFilter[] qFilter = new QFilter[] {new QFilter(PROP_PARENT, "=", focusId),
					this.getAdminTypeFilter()};
			DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load(
					"perm_admin",
					"id," + PROP_USER + "," + PROP_PARENT + ","
					+ "isleaf", qFilter);
			if (null != childAdminObjs && 1 <= childAdminObjs.length) {
				// 如果是，删除时提示
				this.getView().showConfirm(ResManager.loadKDString("删除管理员还有下级,请确认是否删除？",
						"AdministratorEditPlugin_10", SYSTEM_TYPE, new Object[0]), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(CLOSECALLBACKID_DEL, this));
			} else if (isNewAdminEdit()) {
				// 检查新管理员编辑内容是否被保存。
				this.getView().showConfirm(getMSG_CANCEL_EDITNEWADMIN(), MessageBoxOptions.OKCancel,
						new ConfirmCallBackListener(EVTID_DELNEWADMIN, this));
			}else {
				this.getView().showConfirm(
						ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "AdministratorEditPlugin_11",
								SYSTEM_TYPE, new Object[0]),
						MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CLOSECALLBACKID_DEL, this));

			}

			// 清空新增管理员的组织数据缓存
			getPageCache().remove(NODEID_NEWADMIN + PGCACHE_ORGDATA_SUFFIX);
			getPageCache().remove(NODEID_NEWADMIN + PGCACHE_ADMINORGDATA_SUFFIX);
			break;
		case "btn_save": //保存
			// 保存管理员信息。
			saveAdmin();
			break;

		case "add_user": // 添加人员

			// 只能给下级管理员添加人员
			if (!ableUserIds.contains(focusId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能给下级管理员添加人员。", "AdministratorEditPlugin_12", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			// The page is marked unsaved before the picker opens, even if the user then closes it
			// without choosing.
			this.getPageCache().put(FLAG_DATACHANGED, "true");

			// This id must match the one the close-callback handler checks for the user picker.
			final String CLOSECALLBACKID_ADDUSER = "addUser";
			// 添加列表界面
			ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);

			// 分录行数
			int rowCount = this.getModel().getEntryRowCount(ENTRY_USER);
			// 填充默认选中
			List<Object> selectedRowIds = new ArrayList<Object>(rowCount);
			// Rows are read from the last index down. With 3 rows, indices 2, 1 and 0 are visited;
			// rows with no user are skipped.
			while (rowCount > 0) {
				DynamicObject user = (DynamicObject) this.getModel().getValue(PROP_ADD_USER, --rowCount);
				if (user == null) {
					continue;
				}

				selectedRowIds.add(user.getPkValue());
			}

			Object[] selectRowIds = selectedRowIds.toArray();
			listForm.setSelectedRows(selectRowIds);

			// 只显示启用状态的用户
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			// The picker lists only users whose enable value is "1".
			QFilter f1 = new QFilter("enable", "=", "1");
			listFilterParameter.setFilter(f1);
			listForm.setCustomParam("externalUserType", "all");
			listForm.setListFilterParameter(listFilterParameter);
			// 设置回调动作标识
			listForm.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_ADDUSER));
			this.getView().showForm(listForm);

			break;
		case "del_user":// 删除人员

			// 只能给下级管理员移除人员
			if (!ableUserIds.contains(focusId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能给下级管理员移除人员。", "AdministratorEditPlugin_13", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			// The unsaved flag is set even when no row is selected and nothing is deleted.
			this.getPageCache().put(FLAG_DATACHANGED, "true");

			// 删除选中的分录行
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_USER);
			int[] rowIndex = entryGrid.getSelectRows();
			// A null or empty selection only shows a tip.
			if (rowIndex != null && rowIndex.length > 0) {
				this.getModel().deleteEntryRows(ENTRY_USER, rowIndex);
			} else {
				this.getView().showTipNotification(
						ResManager.loadKDString("请选择要执行的数据。", "AdministratorEditPlugin_90", SYSTEM_TYPE, new Object[0]),
						2000);
			}

			break;
		default:
			break;
		}
	}
}
