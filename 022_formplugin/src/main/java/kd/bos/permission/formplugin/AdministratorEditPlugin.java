/*
 * Drives the administrator maintenance form. The left tree holds perm_admin records linked by
 * parent. For the focused admin the form shows tabs for business units (org view "15"),
 * administrative orgs (view "01"), apps and exception users. Clicking an admin loads its
 * selections into page-cache entries keyed by admin id plus a suffix. It fills the candidate trees
 * from the parent admin's range. Add and remove buttons change only those cached lists and the
 * todel_/toadd_ id sets, and set the dataChanged flag. Save checks everything, cascades removals
 * to lower admins, writes the record and clears caches. Id "-2" is an unsaved new admin.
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
import kd.bos.entity.datamodel.ListSelectedRow;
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
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.model.AdminType;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import java.util.Iterator;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.org.OrgServiceHelper;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import kd.bos.dataentity.SqlParameter;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import java.util.Collection;
import java.util.Comparator;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;

/**
 * 管理员编辑界面插件。
 */
@SuppressWarnings("deprecation")
public class AdministratorEditPlugin extends AbstractFormPlugin 
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,TabSelectListener {

	
	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message in this
	 * class; most later methods repeat the same literal instead of the constant.
	 */
	private final static String SYSTEM_TYPE = "bos-permission-formplugin";//多语资源使用，系统类型

	/**
	 * Page-cache key for the login user's own admin id. getEnableIdsPutIntoPageCache stores it
	 * JSON-serialized, so readers decode it with fromJsonString before comparing. It stays absent
	 * when the login user has no admin record of the current admin type, and itemClick then
	 * refuses to add any admin.
	 */
	private final static String KEY_LOGIN_USER_2_ADMIN_ID = "loginUser2AdminId";
	
	/**
	 * Names the flag admin2Other sets when it shows the hand-over confirmation, so the
	 * confirmation appears only once per round; confirmCallBack removes it when the user declines,
	 * and admin2Other removes it on any save that needs no confirmation.
	 */
	private final static String KEY_FIRST_SAVE = "firstSave";
	/**
	 * 管理员类型
	 */
	private final static String SUPERADMIN = "10";
	
	/**
	 * Names the flag addNewNode2AdminTree sets to "true" for a new node. While it is "true",
	 * refreshPageCache rebuilds the whole admin tree from the database instead of patching the
	 * cached copy. For a virtual-admin login, adminTreeNodeClick resets it for each clicked node.
	 */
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
	
	/**
	 * Matches the text form of isleaf that marks a node as having children; the node-building
	 * loops also accept "0" and a boolean false.
	 */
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
	
	/**
	 * Key of the tab container; it is hidden as a whole for the virtual admin and is enabled or
	 * disabled together with the user field by setFormEnable.
	 */
	private static final String TAB_MAIN = "tabap";

	/**
	 * 管理范围树
	 */
	private final static String TREE_ADMINORG = "adminorgtree";
	/**
	 * 已添加管理范围树
	 */
	private final static String TREE_SELADMINORG = "selectedadminorgtree";
	/**
	 * Keys of the add and remove buttons for the administrative-org and app tabs; click sends them
	 * to addOrg/removeSelOrg with view type "01" or to addApp/removeSelApp.
	 */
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
	/**
	 * Entry collections on perm_admin with one row per managed administrative org and per app;
	 * save clears and rebuilds both from the page cache on every save.
	 */
	private final static String ENTRY_ADMINORG = "entry_adminorg";
	private final static String ENTRY_APP = "entry_app";
	/**
	 * Model field holding the id of the admin shown in the tabs. Most cache keys are this id plus
	 * a suffix. It is "-2" while a new admin is being added.
	 */
	private final static String NODEID_ADMINTREE_FOCUS = "admintreefocus";
	/**
	 * Key where treeNodeClick and queryTreeNodeChildren store the previously focused admin id,
	 * before any confirmation dialog is raised.
	 */
	private final static String NODEID_ADMINTREE_FOCUS_PREV = "admintreefocus_previous";
	/**
	 * Key of the JSON copy of the whole admin tree. Node edits are applied to this copy and
	 * written back, so later getTreeNode lookups see them even for nodes the control has not
	 * loaded.
	 */
	private final static String PGCACHE_ADMINTREE = "adminTreeRootCache";
	/**
	 * Key of the JSON TreeNode of the focused admin. Its id picks the cache entries save reads.
	 * The delete cascades use its id to tell the focused admin from lower ones.
	 */
	private final static String TREENODE_ADMINTREE_FOCUS = "focus_AdminTreeNode";
	/**
	 * Sets of node ids the user removed or added since the last save, one pair per tab.
	 * updateDelIdsCache and updateAddIdsCache move an id out of one set when it goes into the
	 * other. saveAdmin cascades removals to lower admins from the todel_ sets.
	 */
	private final static String TODEL_BIZUNIT_IDS = "todel_bizunitIds";
	private final static String TOADD_BIZUNIT_IDS = "toadd_bizunitIds";
	private final static String TODEL_ADMINORG_IDS = "todel_adminOrgIds";
	private final static String TOADD_ADMINORG_IDS = "toadd_adminOrgIds";
	private final static String TODEL_APP_IDS = "todel_appIds";
	private final static String TOADD_APP_IDS = "toadd_appIds";
	/**
	 * Keys through which deleteSelBizUnitTreeNodeCasacade passes to saveAdmin the names and
	 * '_'-joined ids of admins whose business units would all go; the ids then travel inside the
	 * confirmation's callback id.
	 */
	private final static String TODEL_ADMINOBJSNAMES = "toDeleteAdminObjsName";
	private final static String TODEL_ADMINOBJSIDS = "toDeleteAdminObjsIds";
	/**
	 * 新增管理员的节点ID
	 */
	private final static String NODEID_NEWADMIN = "-2";
	/**
	 * Key for the user id of the focused admin as loaded; checkIfFocusAdminUserHasChanged compares
	 * it with the user field to detect an unsaved change of user.
	 */
	private final static String PGCACHE_FOCUSADMIN_USERID = "pgCache_focusAdmin_userId";
	/**
	 * Keys for the business-unit candidate tree: its cached root, the ids collected when candidate
	 * nodes are checked, and the ids checked in the selected tree. The three AdminOrg keys below
	 * play the same roles for the administrative-org tabs.
	 */
	private final static String ORGTREE_ROOTCACHE = "orgTreeRoot";
	private final static String ORGTREE_CHILDNODEIDS_CACHE = "orgTreeNodeIds";
	private final static String ORGTREE_SELNODEIDS_CACHE = "orgTreeSelectedNodeIds";
	private final static String ADMINORGTREE_ROOTCACHE = "AdminOrgTreeRoot";
	private final static String ADMINORGTREE_CHILDNODEIDS_CACHE = "AdminOrgTreeNodeIds";
	private final static String ADMINORGTREE_SELNODEIDS_CACHE = "AdminOrgTreeSelectedNodeIds";
	/**
	 * Keys for the app trees following the same naming; the app tabs keep each admin's pending
	 * tree under the admin id plus _AppDatas.
	 */
	private final static String APPTREE_ROOTCACHE = "AppTreeRoot";
	private final static String APPTREE_CHILDNODEIDS_CACHE = "AppTreeNodeIds";
	private final static String APPTREE_SELNODEIDS_CACHE = "AppTreeSelectedNodeIds";
	/**
	 * Appended to an admin id, or "-2", to key that admin's pending selections: a JSON list of
	 * "id_split_name_split_longnumber" strings for the two org tabs, and a JSON TreeNode for apps.
	 */
	private final static String PGCACHE_ORGDATA_SUFFIX = "_orgDatas";
	private final static String PGCACHE_ADMINORGDATA_SUFFIX = "_AdminOrgDatas";
	private final static String PGCACHE_APPDATA_SUFFIX = "_AppDatas";
	/**
	 * Appended to cloud and app ids to form node ids in the app trees, so one tree holds both
	 * kinds. On save, the part before "#app" is cut out to get the app id.
	 */
	private final static String SUFFIX_CLOUDNODEID = "#cloud";
	private final static String SUFFIX_APPNODEID = "#app";
	/**
	 * Flag key present while an unsaved new admin node exists; isNewAdminEdit only tests whether
	 * it is non-empty.
	 */
	private final static String PGCACHE_STATUS_ADDNEW_ADMIN = "addNew";
	/**
	 * Flag key set when the focused admin's user was changed to another user; saveAdmin then
	 * relabels the focused node instead of inserting or updating it.
	 */
	private final static String PGCACHE_PERM2OTHER = "perm2Other";
	/**
	 * Callback ids matched in confirmCallBack. The delete-admin and continue-edit ids get data
	 * appended (ids after '_', or '$'-separated node ids), and the callback parses that data back
	 * out.
	 */
	private final static String CLOSECALLBACKID_DEL = "deleteCallBack";
	private final static String CLOSECALLBACKID_DELADMIN = "deleteAdminCallBack";
	private final static String CONFIRMCALLBACKID_BEFORECLOSE = "beforeCloseConfirm";
	private final static String EVTID_NEWADMIN_CONTINUEEDIT = "newAdminContinueEdit";
	private final static String EVTID_CURADMIN_CONTINUEEDIT = "curAdminContinueEdit";
	private final static String EVTID_QUERYTREENODECHILDREN_ADMINTREE_NEWADMIN = "queryTreeNodeChildren_AdminTree_NewAdmin";
	private final static String EVTID_QUERYTREENODECHILDREN_ADMINTREE_CURADMIN = "queryTreeNodeChildren_AdminTree_CurAdmin";
	private final static String EVTID_DELNEWADMIN = "eventId_delNewAdmin";
	/**
	 * Tab page keys. afterCreateNewData shows the app page every time, and afterBindData hides the
	 * business-unit page in single-org mode.
	 */
	private final static String TABPAGE_APP = "tabpage_app";
	private final static String TABPAGE_BIZUNIT = "tabpage_bizunit";
	private final static String ENTITY_USERASSIGNPERM = "bos_usergroup_user";
	/**
	 * Key for the parent admin id of the node being edited or created.
	 */
	private final static String KEY_PARENTID = "parentid";
	/**
	 * Key holding the serialized user of the admin as it was when its node was clicked;
	 * admin2Other compares it with the chosen user to detect a hand-over.
	 */
	private final static String KEY_TREE_NODE_CLICK_USER_RELATION = "treeNodeClickUserRelation";
	private final static String PROP_TYPETEXT = "typetext";
	/**
	 * Flag telling refreshPageCache to add the saved node under its parent in the cached admin
	 * tree; refreshPageCache removes it after use, so the node is added once.
	 */
	private final static String KEY_ADD_NEW_NODE = "addNewNode";
	private final static String PROP_NUMBER = "number";
	private final static String PROP_LONGNUMBER = "longnumber";
	private final static String PROP_APP_ID = "app_id";
	private final static String LONGNUMBER = "longNumber";
	/**
	 * User setting key for personal apps, read in getAppsAfterFilters; when the setting is
	 * present, its JSON replaces the full app list before filtering.
	 */
	private final String USERCONFIGKEY = "appPersonalList";
	private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);
	/**
	 * Separator inside the cached org strings; the parts are org id, localized name and long
	 * number, in that order.
	 */
	public static final String ID_SPLIT = "_split_";
	private static final int ORG_MANAGE_MODE_SINGLE = 1;
	private static final String NOT_RESTRICT_USER_PANEL = "advconap";
	/**
	 * Page-cache keys for every cloud node and every app node. initialAllCloudAppCache fills them
	 * once per page, the first time the app tab is selected, and addAppNode reads them to build
	 * nodes for checked ids.
	 */
	private static final String ALLCLOUDINFO = "pgCache_allCloudInfo";
	private static final String ALLAPPINFO = "pgCache_allAppInfo";

	/** 取消新增管理员的本地化资源(放弃保存新增管理员?) */
	private String getMSG_CANCEL_EDITNEWADMIN() {
		// Loaded on each call so the text follows the language of the current request.
		return ResManager.loadKDString("新增管理员未保存，是否放弃保存？", "AdministratorEditPlugin_0", SYSTEM_TYPE,
				new Object[0]);
	}
	
	/** 提示本地化资源(当前管理员未保存，是否放弃保存？) */
	private String getMSG_CURADMIN_SAVEORNOT(){
		return ResManager.loadKDString("当前管理员未保存，是否放弃保存？", "AdministratorEditPlugin_1", SYSTEM_TYPE,
				new Object[0]);
	}
	
	/**
	 * Registers the admin tree for lazy child loading and clicks; unlike the org trees registered
	 * in registerListener, it needs no check events.
	 */
	@SuppressWarnings("unchecked")
	public void initialize() {
		super.initialize();
		
		// 注册本页面动态树的事件
		TreeView adminiTree = (TreeView) this.getControl(TREE_ADMIN);
		adminiTree.addTreeNodeQueryListener((TreeNodeQueryListener) this);
		adminiTree.addTreeNodeClickListener(this);

	}
	
	/**
	 * 初始化时注册界面与代码事件绑定。
	 */
	public void registerListener(EventObject e) {
		// Wires the two candidate and two selected org trees for both lazy expansion and check
		// events; the app trees get no listeners and change only through the add and remove
		// buttons.
		super.registerListener(e);
		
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
		
		// Tab selection fills the cloud and app caches that the app add button depends on.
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
		
		// Toolbar items go to itemClick; the plain buttons registered above go to click, and
		// beforeClick guards the business-unit pair.
		addItemClickListeners(new String[] { "tbmain", "toolbarap" });
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// Runs before the form is built, so a login user who fails the helper's admin check never
		// reaches the tree setup in afterCreateNewData.
		PermCommonUtil.showMesIfUserIsNotAdmin(e);
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// In single-org mode save always writes the root org as the only business unit, so the tab
		// has nothing to edit and is hidden.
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
			// Moving to any node other than the new one while it is unsaved asks first. eventInfo
			// becomes the callback id, so confirmCallBack knows which node was clicked and can
			// finish or undo the move; true tells the caller to stop.
			this.getView().showConfirm(getMSG_CANCEL_EDITNEWADMIN(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(eventInfo, this));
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
			// Any pending change marked by dataChanged raises the prompt, whatever node was
			// targeted; the callback id carries the clicked node and the previous focus to jump
			// back to.
			this.getView().showConfirm(getMSG_CURADMIN_SAVEORNOT(), MessageBoxOptions.OKCancel,
					new ConfirmCallBackListener(eventInfo, this));
			return true;
		}
		
		return false;
	}
	
	// 按钮的点击事件处理。
	public void itemClick(ItemClickEvent evt) {

		// Handles the toolbar. Every branch needs a focused admin from the cache. The set of
		// admins the login user may manage (lower admins plus "-2") is decoded from JSON on each
		// call, so it reflects additions made by earlier saves.
		String itemkey = evt.getItemKey();

		// 获取权限管理员缓存key
		@SuppressWarnings("unchecked")
		Set<String> ableUserIds = (Set<String>) SerializationUtils.fromJsonString(this.getPageCache().get(ABLEUSERIDS),
				Set.class);

		String curUserId = RequestContext.get().getUserId();

		// The focus comes from the cache rather than the tree control, so the placeholder "-2"
		// counts as focused while a new admin is being added.
		TreeNode focusAdminTreeNode = this.getFocusAdminTreeNodeFromCache();
		if (focusAdminTreeNode == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选中管理员。", "AdministratorEditPlugin_67",
					SYSTEM_TYPE, new Object[] {}));
			return;
		}

		String focusId = focusAdminTreeNode.getId();
		
		// toolbarap、tbmain
		switch (itemkey.toLowerCase()) {
		// Adding is allowed under the login user's own admin or any lower one. The own id is added
		// to a local copy only for this check, because the cached set leaves it out so that other
		// actions cannot edit one's own admin.
		case BTN_ADDADMIN: // 新增
			// 新增初始化参数
			this.getModel().setValue("id", "0");
			String toAdminId = this.getPageCache().get(KEY_LOGIN_USER_2_ADMIN_ID);
			// A login user without an admin record of this type may not add any admin.
			if (StringUtils.isEmpty(toAdminId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只允许新增自己的下级管理员。", "AdministratorEditPlugin_3", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}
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
				// Only one unsaved new admin may exist at a time; the message names the parent
				// remembered in parentText by addNewNode2AdminTree.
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
			// Marks the form dirty through the page-cache flag, which drives the continue-edit
			// prompts, while the model's own dirty state is cleared so its change tracking starts
			// fresh.
			setFormEnable(true);
			this.getPageCache().put(FLAG_DATACHANGED, "true");
			
			// Dropping the remembered user means admin2Other sees no hand-over when the new admin
			// is first saved.
			this.getPageCache().remove("treeNodeClickUserRelation");

			// 设置新增节点。
			String focusNodeId = addNewNode2AdminTree();
			
			// addNewNode2AdminTree returns the parent id. Below a non-root admin, the candidate
			// trees are limited to that parent's range. Under the root, the full org trees and all
			// apps are offered.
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
			// type was just set to 20, so this branch labels the new admin as an entity admin.
			if (SUPERADMIN.equals(type))
				this.getModel().setValue("typetext",
						ResManager.loadKDString("虚拟管理员", "AdministratorEditPlugin_6", SYSTEM_TYPE, new Object[0]));
			else
				this.getModel().setValue("typetext",
						ResManager.loadKDString("实体管理员", "AdministratorEditPlugin_7", SYSTEM_TYPE, new Object[0]));

			// 赋予新建的管理员上级节点。
			this.getModel().setValue(PROP_PARENT, focusId);

			// Clears the user so one must be picked in the F7. The entry and the three selected
			// trees are then rebuilt for admintreefocus, which addNewNode2AdminTree set to "-2".
			this.getModel().setValue(PROP_USER, null);

			// 置空及刷新新增所需的树。
			this.getModel().deleteEntryData(ENTRY_USER); // 管理员页签,管理员分录
			// The codes "15" and "01" select the business-unit and administrative-org variants
			// throughout this class.
			buildSelectedOrgTree("15"); // 业务单元页签,已选业务单元树视图
			buildSelectedOrgTree("01");  // 管理范围页签,已选管理范围树视图
			buildSelectedAppTree();  // 系统应用页签,已选系统应用树视图
			
			// 提示聚焦设置。
			FieldTip ft = new FieldTip();
			// Highlights the user field as the next field to fill in.
			ft.setFieldKey(PROP_USER);
			ft.setSuccess(true);
			this.getView().showFieldTip(ft);
			
			// 显示主页签
			this.getView().setVisible(Boolean.TRUE, new String[] { TAB_MAIN });
			
			break;
		// This branch only checks and locks; the record is removed in confirmCallBack after the
		// user agrees.
		case BTN_DELADMIN: // 删除

			// 检查选中的是否是根管理员(根管理员不能删除)
			Object value = this.getModel().getValue("admintreefocus");
			if (value != null && this.getAdminTypeStr().equals(value)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("不能删除根管理员。", "AdministratorEditPlugin_8", SYSTEM_TYPE, new Object[0]));
				return;
			}

			// 是否可以删除自己(不可以删除自己)
			DynamicObject userObj = (DynamicObject) this.getModel().getValue(PROP_USER);
			if (userObj != null) {
				String curAdminUserId = userObj.getString("id");
				// An admin may not delete the record that holds their own user.
				if (curUserId.equals(curAdminUserId)) {
					this.getView().showErrorNotification(ResManager.loadKDString("不能删除自己。",
							"AdministratorEditPlugin_9", SYSTEM_TYPE, new Object[0]));
					return;
				}
			}

			StringBuilder errMsg = new StringBuilder();
			Object adminId = this.getModel().getValue("admintreefocus");
			// Takes the modify mutex on the focused perm_admin record so another session cannot
			// edit it while it is deleted; on failure the helper's message is shown and nothing
			// else happens.
			boolean require = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
			if (!require) {
				// 锁定失败
				this.getView().showTipNotification(errMsg.toString());
				return;
			}

			// 查询是否存在下一级管理员
			QFilter[] qFilter = new QFilter[] {new QFilter(PROP_PARENT, "=", focusId),
					this.getAdminTypeFilter()};
			// Loads direct children only to choose the prompt; deleteAdmin later collects the
			// whole subtree from the cached admin tree.
			DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load(
					"perm_admin",
					"id," + PROP_USER + "," + PROP_PARENT + ","
					+ "isleaf", qFilter);
			// With children, the user is warned that they go too. An unsaved new admin is dropped
			// through EVTID_DELNEWADMIN without touching the database. Otherwise a plain
			// irreversible-delete prompt is shown.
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
			// The placeholder's cached org lists are dropped on every delete request, before the
			// user has answered.
			getPageCache().remove(NODEID_NEWADMIN + PGCACHE_ADMINORGDATA_SUFFIX);
			break;
		case "btn_save": //保存
			// 保存管理员信息。
			saveAdmin();
			break;

		// Opens the user list in multi-select mode with the current exception users preselected;
		// the choice comes back in closedCallBack under the addUser id.
		case "add_user": // 添加人员

			// 只能给下级管理员添加人员
			if (!ableUserIds.contains(focusId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能给下级管理员添加人员。", "AdministratorEditPlugin_12", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			this.getPageCache().put(FLAG_DATACHANGED, "true");

			final String CLOSECALLBACKID_ADDUSER = "addUser";
			// 添加列表界面
			ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);

			// 分录行数
			int rowCount = this.getModel().getEntryRowCount(ENTRY_USER);
			// 填充默认选中
			List<Object> selectedRowIds = new ArrayList<Object>(rowCount);
			// Walks rows from last to first; rows without a user are skipped, so only real user
			// ids are preselected.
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
			// Lists only enabled users; externalUserType is passed to the list as "all".
			QFilter f1 = new QFilter("enable", "=", "1");
			listFilterParameter.setFilter(f1);
			listForm.setCustomParam("externalUserType", "all");
			listForm.setListFilterParameter(listFilterParameter);
			// 设置回调动作标识
			listForm.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACKID_ADDUSER));
			this.getView().showForm(listForm);

			break;
		// Removing rows only changes the model and marks the page dirty; save copies the entry
		// into the record.
		case "del_user":// 删除人员

			// 只能给下级管理员移除人员
			if (!ableUserIds.contains(focusId)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("只能给下级管理员移除人员。", "AdministratorEditPlugin_13", SYSTEM_TYPE, new Object[0]),
						2000);
				return;
			}

			this.getPageCache().put(FLAG_DATACHANGED, "true");

			// 删除选中的分录行
			EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRY_USER);
			// Uses the grid's selected rows; deleteEntryRows removes all of them in one call, and
			// an empty selection only shows a tip.
			int[] rowIndex = entryGrid.getSelectRows();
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



    /**
     * @param curAndChildAdminObjs：当前管理员及其下级管理员对象
     * @description 校验下级管理员的权限管理范围包含当前管理员的直接权限（仅包含管理组织和应用2个权限维度的管理范围）
     */
    private boolean checkChildAdminChargeNotRight(DynamicObject[] curAndChildAdminObjs) {
        // 业务单元范围的校验目前不支持
        List<String> adminOrgDatas = new ArrayList<>();
        // Returns true and shows a message when a lower admin holds an administrative org or an
        // app outside the focused admin's range. The focused range comes from pending page-cache
        // data when present, else from the database, so unsaved removals count. Each comparison is
        // skipped when either side is empty, and business units are not compared.
        List<String> adminOrgIdsFromCache = new ArrayList<>();
        String focusAdminId = this.getModel().getValue("admintreefocus").toString();
        // A new admin has no lower admins yet, so there is nothing to compare.
        if (focusAdminId.equals("-2")) {
            return false;
        }
        TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else {
            if (StringUtils.isNotEmpty(focusAdminId)) {
                adminOrgDatas = queryOrgLongNumberByAdmin(focusAdminId, "01");
            }
        }
        for (String adminOrgData : adminOrgDatas) {
            // Only the id part of each "id_split_name_split_longnumber" entry is needed for the
            // comparison.
            String[] adminOrgInfo = adminOrgData.split("_split_");
            if (adminOrgInfo != null && adminOrgInfo.length > 0) {
                adminOrgIdsFromCache.add(adminOrgInfo[0]);
            }
        }
        // 应用权限范围的校验
        TreeNode appRootNode = null;
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else {
            if (StringUtils.isNotEmpty(focusAdminId)) {
                appRootNode = queryAppRootNodeByAdmin(focusAdminId, "selectedapptree");
            }
        }
        List<String> appIdsFromCache = new ArrayList<>();
        // Without an app tree there is no app range to compare, so the check passes after logging.
        if (appRootNode == null) {
            logger.info("appRootNode为空");
            return false;
        }
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if (cloudNodes != null && !cloudNodes.isEmpty()) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    String appNodeId = appNode.getId();
                    // App node ids look like "<appId>#app", and the suffix is cut off to get the
                    // id stored on entry_app; for example "1abc#app" gives "1abc".
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    appIdsFromCache.add(appId);
                }
            }
        }
        // 比较权限管理范围
        for (DynamicObject adminObj : curAndChildAdminObjs) {
            // The focused admin itself is in the array and is skipped; only lower admins are
            // measured against its range.
            if (adminObj.getString("id").equals(focusAdminId)) {
                continue;
            }
            String adminName = adminObj.getString("user.name");
            DynamicObjectCollection adminOrgs = adminObj.getDynamicObjectCollection("entry_adminorg");
            Map<String, String> adminOrgIds = new HashMap<>(16);
            for (DynamicObject adminOrg : adminOrgs) {
                DynamicObject adminOrgObj = adminOrg.getDynamicObject("adminorg");
                if (adminOrgObj != null) {
                    adminOrgIds.put(adminOrgObj.getString("id"), adminOrgObj.getString("name"));
                }
            }
            if (adminOrgIdsFromCache != null && !adminOrgIdsFromCache.isEmpty()
                    && adminOrgIds != null && !adminOrgIds.isEmpty()) {
                // The first lower admin with an out-of-range org ends the check, with its name and
                // the org name in the message; apps are compared only when the orgs pass.
                for (Map.Entry<String, String> orgInfo : adminOrgIds.entrySet()) {
                    if (!adminOrgIdsFromCache.contains(orgInfo.getKey())) {
                        String orgName = orgInfo.getValue();
                        StringBuilder errorStr = new StringBuilder();
                        // 下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。
                        errorStr.append(ResManager.loadKDString("下级管理员的行政组织管辖范围存在当前管理员未分配的行政组织。",
                                "AdministratorEditPlugin_14", "bos-permission-formplugin", new Object[0]));
                        errorStr.append("\r\n").append('[').append(adminName).append("]-[").append(orgName).append(']');
                        this.getView().showMessage(errorStr.toString());
                        return true;
                    }
                }
            }
            DynamicObjectCollection apps = adminObj.getDynamicObjectCollection("entry_app");
            Map<String, String> appIdsFromDB = new HashMap<>(16);
            for (DynamicObject app : apps) {
                DynamicObject appObjObj = app.getDynamicObject("app");
                if (appObjObj != null) {
                    appIdsFromDB.put(appObjObj.getString("id"), appObjObj.getString("name"));
                }
            }
            if (appIdsFromCache != null && !appIdsFromCache.isEmpty()
                    && appIdsFromDB != null && !appIdsFromDB.isEmpty()) {
                for (Map.Entry<String, String> appInfo : appIdsFromDB.entrySet()) {
                    if (!appIdsFromCache.contains(appInfo.getKey())) {
                        String appName = appInfo.getValue();
                        StringBuilder errorStr = new StringBuilder();
                        // 下级管理员的应用管辖范围存在当前管理员未分配的应用。
                        errorStr.append(ResManager.loadKDString("下级管理员的应用管辖范围存在当前管理员未分配的应用。",
                                "AdministratorEditPlugin_15", "bos-permission-formplugin", new Object[0]));
                        errorStr.append("\r\n").append('[').append(adminName).append("]-[").append(appName).append(']');
                        this.getView().showMessage(errorStr.toString());
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @description 保存管理员信息
     */
    private void saveAdmin() {
        // Runs the whole save under one distributed lock, so saves of any admin run one at a time.
        // The steps go in order: basic checks, cascading pending removals to lower admins, range
        // and business-unit checks, a possible hand-over prompt, the record save, and finally tree
        // and cache refresh. Several steps stop early with a message.
        String adminId = null;
        TreeView adminTree = getControl("administratortree");
        try (DLock dl = DLock.create("bas/permissinon/administrator")) {
            dl.lock();
            DynamicObject user = (DynamicObject) this.getModel().getValue("user");
            if (user == null) {
                this.getView().showTipNotification(ResManager.loadKDString("“用户名”不能为空。",
                        "AdministratorEditPlugin_71", "bos-permission-formplugin", new Object[0]));
                return;
            }
            Long curUserId = user.getLong("id");
            // A user may hold only one admin record. This is enforced only for new admins (id
            // "0"), and getAllAdminUserIds covers every admin type.
            List<Long> allAdminUserIds = getAllAdminUserIds();
            adminId = this.getModel().getDataEntity().getString("id");
            if ("0".equals(adminId) && allAdminUserIds.contains(curUserId)) { //新增时校验该用户是否已经是管理员
                this.getView().showErrorNotification(ResManager.loadKDString("当前用户已经是管理员，请重新选择。",
                        "AdministratorEditPlugin_72", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // The set holds the login user's lower admins plus "-2" but not the login user's own
            // admin, so nobody can save their own record here.
            Set<String> ids = SerializationUtils.fromJsonString(this.getPageCache().get("ableUserIds"), Set.class);
            String focusId = this.getModel().getValue("admintreefocus").toString();// 当前管理树焦点
            // 校验当前保存管理员是否为当前登录管理员的子节点
            if (!ids.contains(focusId)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能修改当前管理员的下级管理员。",
                        "AdministratorEditPlugin_18", "bos-permission-formplugin", new Object[0]), 7000);
                return;
            }
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            // Every exception-user row must hold a user; the message gives a 1-based row number,
            // so the third row is reported as 3.
            for (int i = 0; i < entryRowCount; i++) {
                DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
                if (curRowUser == null || curRowUser.getLong("id") == 0) {
                    String errInfo = ResManager.loadKDString("行政组织管辖范围外用户分录的第%s行的人员不能为空。",
                            "AdministratorEditPlugin_19", "bos-permission-formplugin", new Object[0]);
                    this.getView().showErrorNotification(String.format(errInfo, String.valueOf(i + 1)));
                    return;
                }
            }
            String type = (String) this.getModel().getValue("type");//"10":虚拟
            // Only a virtual-admin login may save type "10".
            if (!this.ifLoginUserIsSuperAdmin() && "10".equals(type)) {
                this.getView().showTipNotification(ResManager.loadKDString("您不能设置虚拟管理员。",
                        "AdministratorEditPlugin_73", "bos-permission-formplugin", new Object[0]));
                return;
            }
            // 查询当前节点及其下级所有管理员
            DynamicObject[] nodeAndChildren = loadFocusNodeAndChildren();
            // Cascades run only for existing admins, since a new one has no lower admins.
            if (!"-2".equals(focusId)) {
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的业务单元
                String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                if (StringUtils.isNotEmpty(toDeleteBizUnitIdsJson)) {
                    Set<Object> toDelBizUnits = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                    if (toDelBizUnits != null && !toDelBizUnits.isEmpty()) {
                        // 前台再次确认是否需要删除更新的管理员
                        if (deleteSelBizUnitTreeNodeCasacade(nodeAndChildren)) {
                            // When removing the business units would empty some admin's list, the
                            // save stops and asks. The ids travel in the callback id as
                            // "deleteAdminCallBack_" plus ids joined by '_', and confirmCallBack
                            // finishes the job.
                            String toDeleteAdminObjsName = this.getPageCache().get("toDeleteAdminObjsName");
                            String toDeleteAdminObjIds = this.getPageCache().get("toDeleteAdminObjsIds");
                            // Drops the trailing '、' that follows every collected name.
                            String toDeleteName = toDeleteAdminObjsName.substring(0, toDeleteAdminObjsName.length() - 1);
                            this.getView().showConfirm(
                                    ResManager.loadKDString("刚移除的业务单元，将导致当前或下级管理员被删除, 是否确定？",
                                            "AdministratorEditPlugin_22", "bos-permission-formplugin", new Object[0]),
                                    ResManager.loadKDString("管理员 ", "AdministratorEditPlugin_23",
                                            "bos-permission-formplugin", new Object[0])
                                            + toDeleteName
                                            + ResManager.loadKDString(" 管辖的业务单元范围为空，将被删除",
                                            "AdministratorEditPlugin_74", "bos-permission-formplugin", new Object[0]),
                                    MessageBoxOptions.OKCancel, null,
                                    new ConfirmCallBackListener("deleteAdminCallBack_" + toDeleteAdminObjIds, this));
                            return;
                        } else {
                            // Otherwise the trimmed lists of the focused admin and lower admins
                            // are saved right away, before the remaining checks.
                            if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                                SaveServiceHelper.save(nodeAndChildren);
                            }
                        }
                    }
                    this.getPageCache().remove("todel_bizunitIds");
                }
                //>>>>>>>>>>>>>>>> 删除刚才全量删除的业务单元
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的管理组织
                String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                if (StringUtils.isNotEmpty(toDelAdminOrgIdsJson)) {
                    Set<Object> toDelAdminOrgIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);
                    if (toDelAdminOrgIds != null && !toDelAdminOrgIds.isEmpty()) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        // Administrative orgs are removed from the same loaded admins. No prompt
                        // is raised here, whatever the method returns, and the result is saved
                        // directly.
                        deleteSelAdminOrgTreeNode(nodeAndChildren);
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                        }
                    }
                    this.getPageCache().remove("todel_adminOrgIds");
                }
                //>>>>>>>>>>>>>>>> 删除刚才全量删除的管理组织
                //<<<<<<<<<<<<<<<< 删除刚才全量删除的应用
                String toDelAppIdsJson = this.getPageCache().get("todel_appIds");
                if (StringUtils.isNotEmpty(toDelAppIdsJson)) {
                    Set<Object> toDelAppIds = SerializationUtils.fromJsonString(toDelAppIdsJson, Set.class);
                    if (toDelAppIds != null && !toDelAppIds.isEmpty()) {
                        if (nodeAndChildren == null) {
                            nodeAndChildren = loadFocusNodeAndChildren();
                        }
                        deleteSelAppTreeNode(nodeAndChildren);
                        if (nodeAndChildren != null && nodeAndChildren.length > 0 && nodeAndChildren[0] != null) {
                            SaveServiceHelper.save(nodeAndChildren);
                            // After app removals, the cached app trees of the other admins are
                            // dropped so they reload from the database; the edited admin's own
                            // cache is kept because save reads it next.
                            for (DynamicObject curAdmin : nodeAndChildren) {
                                String curAdminId = (String) curAdmin.getPkValue();
                                // 不会移除用于缓存当前管理员的应用管理范围的缓存
                                if (!curAdminId.equalsIgnoreCase(adminId)) {
                                    this.getPageCache().remove(curAdminId + "_AppDatas");
                                }
                            }
                        }
                    }
                    this.getPageCache().remove("todel_appIds");
                }
            }
            //>>>>>>>>>>>>>>>> 删除刚才全量删除的应用
            // 子管理员分配管理范围的合法性校验：如果子管理员直接授予了应用权限，那么当前管理权应具备相应应用的权限
            // 不在父管理员权限范围内的项不允许保存
            if (checkChildAdminChargeNotRight(nodeAndChildren)) {
                return;
            }
            // The range check above runs on the admins as trimmed by the cascades. Next, the
            // business units pending for the focused node, or else the stored ones, must not be
            // empty unless the admin is virtual or the system runs in single-org mode.
            List<String> orgDatas = new ArrayList<>();

            String adminId_ = (String) this.getModel().getValue("admintreefocus");
            String orgDataStr = this.getPageCache().get(adminId_ + "_orgDatas");
            if (StringUtils.isNotEmpty(orgDataStr)) {
                orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
            } else {
                if (StringUtils.isNotEmpty(adminId_)) {
                    orgDatas = queryOrgLongNumberByAdmin(adminId_, "15");
                }
            }

            if ((orgDatas.size() == 0) && ("10".equals(type) == false) && !PermFormCommonUtil.isSingleOrg()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请分配“业务单元管辖范围”。",
                        "AdministratorEditPlugin_25", "bos-permission-formplugin", new Object[0]));
                return;
            }

            // Handing over one's own admin role to another user stops here for confirmation; see
            // admin2Other.
            boolean admin2Other = admin2Other(user);
            if(admin2Other){
            	return;
            }
            String parentid = (String) this.getModel().getValue("parent");
            // For an existing admin, the cached focus is replaced by the node from the cached
            // tree, which has the right parent id for refreshPageCache; the new-admin node is used
            // as cached.
            TreeNode treeNode = SerializationUtils.fromJsonString(this.getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
            String focusNodeId = treeNode.getId();
            if (!focusNodeId.equals("-2")) {
                // 如果不是新增，需设置正确的treeNode对象
                TreeNode adminRootNode = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                treeNode = adminRootNode.getTreeNode(focusNodeId, 100);
            }
            // Saving a new admin makes refreshPageCache patch the cached tree instead of
            // rebuilding it from the database.
            if (treeNode != null && "-2".equals(treeNode.getId())){
                // 当前为新增的管理员节点
                this.getPageCache().put("changeadmin", "false");
            }
            // Without a parent id or a node, nothing is written.
            if (StringUtils.isEmpty(parentid) || treeNode == null) {
                return;
            } else {
                // save returns the admin id, newly generated for a new admin. The chosen user's
                // app and menu caches are dropped so the changed range takes effect at once.
                adminId = this.save(treeNode, parentid);
                Object value = user.getPkValue();
                Long tempUserId = Long.valueOf(value.toString());
                UserAppCache.removeCache(tempUserId);
                UserMenuCache.removeCache(tempUserId);

                //获取树节点刷新数据
                TreeView tree = getControl("administratortree");
                String username = ((DynamicObject) this.getModel().getValue("user")).getString("name");
                Long userId = ((DynamicObject) this.getModel().getValue("user")).getLong("id");
                // A changed user name is written into the cached tree, and the whole tree control
                // is redrawn from it.
                if (!username.equals(treeNode.getText())) {
                    if (!"-2".equals(focusNodeId)) {
                        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusNodeId, 100);
                        treeFocus.setText(username);
                        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                        tree.deleteAllNodes();
                        tree.addNode(root);
                    }
                }
                // The new admin becomes editable by the login user. The placeholder's caches are
                // freed so a later new admin starts empty.
                if ("-2".equals(focusNodeId)) {
                    ids.add(adminId);
                    this.getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
                    // 重新新增后清除-2的页面缓存
                    this.getPageCache().remove("-2" + "_orgDatas");
                    this.getPageCache().remove("-2" + "_AdminOrgDatas");
                    this.getPageCache().remove("-2" + "_AppDatas");
                }

                // Reloads the candidate trees after the save: from the parent's stored range when
                // there is a parent id not equal to the admin-type string, otherwise from the full
                // org trees and all apps.
                if (StringUtils.isNotEmpty(parentid) && !this.getAdminTypeStr().equals(parentid)) { // 当前管理员的上级管理员有变化，需要重新加载业务单元，管理组织和应用管理范围树
                    loadBizUnitTree(parentid);
                    loadAdminOrgTree(parentid);
                    loadAppTree(parentid);
                } else {
                    initBizUnitTree();
                    initAdminOrgTree();
                    initAppTree("apptree", null);
                }

                // Points the form at the saved id, so the next save updates this record instead of
                // inserting another.
                this.getModel().setValue("admintreefocus", adminId);
                this.getModel().getDataEntity().set("id", adminId);
                MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                DynamicObject admin = BusinessDataServiceHelper.loadSingle(adminId, entityType);

                // After a change of user the node keeps its id and only its text changes.
                // Otherwise the node takes the saved id, which for a new admin replaces "-2" in
                // the tree.
                if (this.getPageCache().get("perm2Other") != null) {
                    TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                        TreeNode treeFocus = root.getTreeNode(focusId, 100);
                    treeFocus.setText(username);
                    this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(root));
                    tree.deleteAllNodes();
                    tree.addNode(root);
                    tree.focusNode(treeNode);
                    this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(userId));
                } else {
                    treeNode.setId(admin.getString("id"));
                    treeNode.setText(admin.getString("user.name"));
                    if (isNewAdminEdit()) {
                        this.getPageCache().put("addNewNode", "true");
                        // refreshPageCache returns false only when rebuilding the admin tree
                        // failed, and its error is already shown.
                        boolean refreshPageCache = refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.deleteNode("-2");
                        adminTree.addNode(treeNode);
                    } else {
                        boolean refreshPageCache = refreshPageCache(treeNode, true, false);
                        if (!refreshPageCache) {
                            return;
                        }
                        adminTree.updateNode(treeNode);
                    }
                    tree.focusNode(treeNode);
                }


                // Clears every pending-change key so the page is clean. AdminUserCache is flushed
                // because it reflects admin ranges that may have just changed.
                this.getPageCache().remove("addNew");       // 表示新增单据的标志
                //清除页面cache里面待删除的业务单元id和管理组织id
                this.getPageCache().remove("todel_bizunitIds");
                this.getPageCache().remove("todel_adminOrgIds");
                this.getPageCache().remove("todel_appIds");
                this.getPageCache().remove("dataChanged");
                this.getPageCache().remove("perm2Other");
                //用于初次进入当前管理员的应用管理范围时能够缓存先用的所有应用数据，该应用管理范围树的数据发生了保存操作，需要删除缓存
                this.getPageCache().remove(adminId + "_AppDatas");
                AdminUserCache.removeAllCache();
                this.getModel().setDataChanged(false);
                //保存管理员时同步处理下级管理员的数据联动，即处理管理范围不在当前管理员范围内的下级管理员的分配情况
                StringBuilder sbErrorMsg = new StringBuilder();
                // Runs the linkage step for lower admins; its result only picks between the
                // success message and the warning, because the record is already saved.
                boolean processRangeDataResult = processRangeData(adminId, sbErrorMsg);
                if (processRangeDataResult) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdministratorEditPlugin_75",
                            "bos-permission-formplugin", new Object[0]), 7000);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("当前管理员保存成功, 但下级管理员的数据联动处理存在异常，请注意检查下级分配情况。",
                            "AdministratorEditPlugin_27", "bos-permission-formplugin", new Object[0]), 7000);
                }
            }

        }
    }





    /**
     * Runs the business-unit, administrative-org and app linkage steps in that order inside a
     * required transaction. The result is true only when all three report true. An exception is
     * logged with the message built so far and leaves the remaining flags false.
     */
    private boolean processRangeData(String adminId, StringBuilder errorMsg) {
        boolean processResult1 = false;
        boolean processResult2 = false;
        boolean processResult3 = false;

        errorMsg.append(ResManager.loadKDString("联动处理下级管理员出现异常：", "AdministratorEditPlugin_64", "bos-permission-formplugin"));

        try (TXHandle tx = TX.required()) {
            try {
                processResult1 = processBizUnitRangeData(adminId, errorMsg);
                processResult2 = processAdminOrgRangeData(adminId, errorMsg);
                processResult3 = processAppRangeData(adminId, errorMsg);
            } catch (Exception e) {
                logger.error(errorMsg.toString());
            }
        }

        return processResult1 && processResult2 && processResult3;
    }

    private boolean processBizUnitRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    private boolean processAdminOrgRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    private boolean processAppRangeData(String adminId, StringBuilder errorMsg) {
        return true;
    }

    /**
     * Writes one perm_admin record from the form and page cache and returns its id. Node id "-2"
     * creates a record below parentid; any other id reloads and overwrites that record. Business
     * units, administrative orgs and apps come from the cached lists when present, else from the
     * stored ones. Exception users come from the form entry.
     */
    private String save(TreeNode treeNode, String parentid) {
        DynamicObject dot = null;
        Date now = TimeServiceHelper.now();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
        // The parent record supplies a new admin's level and longnumber, and is marked as non-leaf
        // below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentid, entityType);
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        String type = (String) this.getModel().getValue("type");
        String adminId = null;
        String adminTypeValue = this.getAdminTypeStr();
        // id为-2表示新增节点
        if (!"-2".equals(treeNode.getId())) {
            adminId = treeNode.getId();
            dot = BusinessDataServiceHelper.loadSingle(adminId, entityType);
        } else {
            dot = BusinessDataServiceHelper.newDynamicObject("perm_admin");
            // 新增子节点
            if (StringUtils.isNotEmpty(parentid)) {
                // A parent that gets a new child is no longer a leaf, so it is saved first with
                // isleaf false.
                dynamicObject.set("isleaf", Boolean.FALSE);
                SaveServiceHelper.save(entityType, new DynamicObject[] { dynamicObject });
                dot.set("parent", parentid);
            }

            // The generated id also serves as number and masterid. The longnumber extends the
            // parent's with '.', so parent "A.B" and id "X" give "A.B.X", and the level is the
            // parent's plus one.
            adminId = DB.genStringId("perm_admin");
            dot.set("creator", RequestContext.get().getUserId());
            dot.set("createtime", now);
            dot.set("id", adminId);
            dot.set("number", adminId);
            dot.set("longnumber", dynamicObject.getString("longnumber") + "." + adminId);
            dot.set("masterid", adminId);
            dot.set("disabler", "0");
            dot.set("disabledate", null);
            dot.set("type", type);
            dot.set("level", dynamicObject.getInt("level") + 1);
            dot.set("isleaf", Boolean.TRUE);
            dot.set("enable", "1");
            dot.set("fullname", "null.null");
            // Records the login user's admin type; every query in this class filters on it.
            dot.set("admintype", adminTypeValue);
        }

        dot.set("user", user);

        // 业务单元
        DynamicObjectCollection orgs = dot.getDynamicObjectCollection("bizlist");
        DynamicObjectType orgsType = orgs.getDynamicObjectType();
        // Entries are cleared and fully rebuilt, so the record ends up with exactly the cached
        // selection.
        orgs.clear();
        List<String> orgDatas = new ArrayList<String>();
        //使用原生方式获取缓存
        String orgDataStr = this.getPageCache().get(treeNode.getId() + "_orgDatas");
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = this.queryOrgLongNumberByAdmin(adminId, "15");
        }
        // 单组织就固定加根组织为数据范围
        if (!PermFormCommonUtil.isSingleOrg()) {
            // Only the org id part of each cached string is stored in the entry row.
            for (String org : orgDatas) {
                DynamicObject newOrg = new DynamicObject(orgsType);
                newOrg.set("biznumber", org.split("_split_")[0]);
                orgs.add(newOrg);
            }
        } else {
            // In single-org mode the record always gets exactly the root org, whatever was cached.
            Long rootOrgPK = OrgUnitServiceHelper.getRootOrgId();
            DynamicObject newOrg = new DynamicObject(orgsType);
            newOrg.set("biznumber", rootOrgPK);
            orgs.add(newOrg);
        }

        // 管理组织
        DynamicObjectCollection adminOrgEntry = dot.getDynamicObjectCollection("entry_adminorg");
        DynamicObjectType adminOrgType = adminOrgEntry.getDynamicObjectType();
        adminOrgEntry.clear();
        List<String> adminOrgDatas = new ArrayList<String>();
        //使用原生方式获取缓存
        String adminOrgDataStr = this.getPageCache().get(treeNode.getId() + "_AdminOrgDatas");
        if (StringUtils.isNotEmpty(adminOrgDataStr)) {
            adminOrgDatas = SerializationUtils.fromJsonStringToList(adminOrgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            adminOrgDatas = this.queryOrgLongNumberByAdmin(adminId, "01");
        }
        // 单组织就固定加根组织为管理组织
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

        // 管理应用
        DynamicObjectCollection appEntry = dot.getDynamicObjectCollection("entry_app");
        DynamicObjectType appEntryRowType = appEntry.getDynamicObjectType();
        appEntry.clear();
        TreeNode appRootNode = null;
        //使用原生方式获取缓存
        String appDataStr = this.getPageCache().get(treeNode.getId() + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            appRootNode = this.queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        if (appRootNode == null) {
            return null;
        }
        /*
         * 云节点粒度不保存，直接保存所有应用信息
         */
        List<TreeNode> cloudNodes = appRootNode.getChildren();
        if (cloudNodes != null && !cloudNodes.isEmpty()) {
            for (TreeNode cloudNode : cloudNodes) {
                List<TreeNode> appNodes = cloudNode.getChildren();
                for (TreeNode appNode : appNodes) {
                    DynamicObject newAppObj = new DynamicObject(appEntryRowType);
                    String appNodeId = appNode.getId();
                    // Cloud nodes are not stored; only the app id before "#app" goes into each
                    // entry row.
                    String appId = appNodeId.substring(0, appNodeId.indexOf("#app"));
                    newAppObj.set("app", appId);
                    appEntry.add(newAppObj);
                }
            }
        }

        // 例外人员实体
        DynamicObjectCollection eus = dot.getDynamicObjectCollection("entryentity");
        eus.clear();
        DynamicObjectType eusType = eus.getDynamicObjectType();
        DynamicObjectCollection extraUsers = this.getModel().getEntryEntity("entryentity");
        // Rows without a user are dropped, and only the user's primary key is copied into the
        // record's entry.
        for (DynamicObject extraUser : extraUsers) {
            DynamicObject newEu = new DynamicObject(eusType);
            if (extraUser != null && extraUser.getDynamicObject("admin_exception_user") != null) {
                newEu.set("admin_exception_user", extraUser.getDynamicObject("admin_exception_user").getPkValue());
                eus.add(newEu);
            }
        }
        dot.set("modifier", RequestContext.get().getUserId());
        dot.set("modifytime", now);

        SaveServiceHelper.save(entityType, new DynamicObject[]{dot});
        return adminId;
    }

    /**
     * Appends a WHERE clause that excludes blacklisted clouds from the wrapped query, and reports
     * whether it did so that appendAppFilter knows whether to continue with AND. The run-mode
     * blacklist string is used as returned. The standard list entries are quoted here, so [a, b]
     * becomes 'a','b'.
     */
    private boolean appendCloudFilter(StringBuilder sb) {
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        // 追加标准云黑名单
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                }else {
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

    // 拼应用黑名单命令
    private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
        // Same pattern for apps: the run-mode list as returned, the standard list quoted, all
        // joined by commas. The clause starts with AND after a cloud filter and with WHERE
        // otherwise, for example " WHERE t.cloudl_id NOT IN (..) AND t.app_id NOT IN (..)".
        StringBuilder app = new StringBuilder();
        // 添加应用黑名单
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        // 追加标准应用黑名单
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
     * 查询管理员所有可支配的应用范围
     * maxLevel 最大递归层次，为0时直接返回null
     */
    private List<TreeNode> queryAssignableAppRange(String adminId, int maxLevel) {
        // Zero returns null; otherwise maxLevel plays no further part, and the caller's loop
        // counter is what limits the walk up the parents.
        if (maxLevel == 0) {
            return null;
        }
        // Builds cloud-to-app nodes from app metadata in the request language. Each half of the
        // union handles one kind of app row: rows with a master id report that id as app_id, rows
        // with a blank one report their own id. Both halves keep apps that have no child app and
        // that meet the shown deploy-status and falluserapp conditions.
        String langName = RequestContext.get().getLang().name();
        String algoPrefixKey = this.getClass().getName() + ".queryAssignableAppRange.";
        DataSet cloudAppDS = null;
        DataSet adminAppDS = null;
        DataSet finalDS = null;
        try {

            // 查询有效的云-应用信息
            StringBuilder sbCloudAppSql = new StringBuilder();
            sbCloudAppSql.append("select t.cloudl_id, t.cloudl_name, t.cloud_seq, ").append(" t.app_id, t.app_name, t.app_seq ,t.temp_id from ( ")
                    .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ").append(" a.fmasterid app_id, b.fname app_name, a.fseq app_seq ,a.fid temp_id ").append("FROM ")
                    .append(" t_meta_bizapp a ").append("JOIN ").append(" t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ")
                    .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ").append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c ")
                    .append("WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ").append("AND a.fdeploystatus = '2' ")
                    .append("AND a.falluserapp = '0' ")
                    .append("AND a.fmasterid <> ' ' ")
                    .append("AND a.fid not in (select a.fparentid from t_meta_bizapp a) ")
                    .append("union ")
                    .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ").append("a.fid app_id, b.fname app_name, a.fseq app_seq ,a.fmasterid temp_id ")
                    .append("FROM ").append(" t_meta_bizapp a ").append("JOIN ").append(" t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid= ?) ")
                    .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid and cloudl.flocaleid = ?) ").append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                    .append("where a.fmasterid = ' ' ")
                    .append("and a.fid not in (select a.fparentid from t_meta_bizapp a) ")
                    .append("AND a.fdeploystatus = '2' ").append("AND a.falluserapp = '0') t");
            boolean hasCloudFilter = this.appendCloudFilter(sbCloudAppSql);
            this.appendAppFilter(sbCloudAppSql, hasCloudFilter);

            // All four placeholders take the language name, for the two localized joins in each
            // half of the union.
            cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta,
                    sbCloudAppSql.toString(), new Object[]{langName, langName,langName, langName});

            finalDS = null;
            if (StringUtils.isNotEmpty(adminId)) {
                String adminAppEntrySql = "select paae.fappid paae_appid from t_perm_adminappentry paae where paae.fid = ? ";
                // The admin's app rows come from the permission route and the app rows from the
                // meta route, so they are joined as data sets. The join keeps only apps on the
                // admin's entry rows and orders them by cloud and app sequence.
                adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql, new Object[]{adminId});
                // 过滤
                finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                        .select(new String[]{"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"}, new String[]{}).finish()
                        .orderBy(new String[]{"cloud_seq", "app_seq"});// 排一次序
            } else {
                // Without an admin id, every assignable app is returned in query order.
                finalDS = cloudAppDS;
            }
            Map<String, TreeNode> cloudMap = new HashMap();
            List<TreeNode> cloudNodes = new ArrayList();
            // Groups rows into one node per cloud, in first-seen order. Rows (c1,a1), (c1,a2),
            // (c2,a3) give c1#cloud with a1#app and a2#app, then c2#cloud with a3#app.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString("cloudl_id");
                String cloudName = row.getString("cloudl_name");
                String appId = row.getString("app_id");
                String appName = row.getString("app_name");
                TreeNode cloudNode = cloudMap.get(cloudId);
                if (cloudNode == null) {
                    cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
                    cloudNode.setChildren(new ArrayList());
                    cloudNodes.add(cloudNode);
                    cloudMap.put(cloudId, cloudNode);
                }
                cloudNode.getChildren().add(new TreeNode(cloudId + "#cloud", appId + "#app", appName, false));
            }

            return cloudNodes;
        } finally {
            // All three data sets are closed, even when the query fails.
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }
    }

    /*
     * 管理员的应用是其父管理员的应用的子集，故待选应用树找不到可处理的应用范围时直接考察其上级管理员
     */
    private TreeNode queryAppRootNodeByAdmin(String adminId, String treeViewKey) {
        // For the candidate tree, an admin with no apps offers its nearest ancestor's, walking up
        // at most 50 levels and stopping at the virtual root; if still empty, all apps are
        // offered. The selected tree uses only the admin's own apps, and an empty result shows a
        // root labeled as the parent's range.
        List<TreeNode> appList = this.queryAssignableAppRange(adminId, 1);
        if (treeViewKey.equals("apptree")) {
            String parentAdminId = null;
            for (int maxRecursiveLevel = 50;
                 (appList == null || appList.isEmpty()) && maxRecursiveLevel > 0; maxRecursiveLevel--) {
                parentAdminId = this.getParentAdminId(adminId);
                if (parentAdminId == null || "0".equals(parentAdminId)
                        || this.isVirtualAdmin(parentAdminId)) {
                    break;
                }
                appList = this.queryAssignableAppRange(parentAdminId, maxRecursiveLevel);
                adminId = parentAdminId;
            }
        }
        String treeRootText = null;
        if (treeViewKey.equals("apptree")) {
            if (appList == null || appList.isEmpty()) {
                appList = this.queryAssignableAppRange(null, 1);
            }
            treeRootText = ResManager.loadKDString("待选应用", "AdministratorEditPlugin_28", "bos-permission-formplugin");
        } else if (treeViewKey.equals("selectedapptree")) {
            treeRootText = this.getSelAppRootNodeText();
        }
        TreeNode rootNode = this.getRootTreeNode(treeRootText);

        if (appList != null && !appList.isEmpty()) {
            rootNode.setChildren(appList);
        } else {
            rootNode.setText(this.getSameAsParentRootNodeText());
        }

        return rootNode;
    }

    /*
     * 构造云应用树根节点
     */
    private TreeNode getRootTreeNode(String treeRootText) {
        // Every app tree uses "-1" as root id, which is also the parentid given to every cloud
        // node built elsewhere.
        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(treeRootText);
        rootNode.setIsOpened(true);
        return rootNode;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The list returns the full selection, preselected rows included, so the entry is emptied
        // and refilled rather than merged.
        String actionId = closedCallBackEvent.getActionId();
        if ("addUser".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection source = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int entryCount = this.getModel().getEntryRowCount("entryentity");
            // 清空entryentity
            if (entryCount != 0) {
                // Deletes from the last row down so the indices of the rows still to delete stay
                // valid.
                entryCount = entryCount - 1;
                for (; entryCount >= 0; entryCount--) {
                    this.getModel().deleteEntryRow("entryentity", entryCount);
                }
            }
            if (source == null) {
                return;
            }
            Object[] ids = new Object[source.size()];
            for (int i = 0; i < source.size(); i++) {
                ListSelectedRow listSelectedRow = source.get(i);
                ids[i] = listSelectedRow.getPrimaryKeyValue();
            }

            // Users are reloaded so the base-data field gets full objects; rows are created in one
            // batch and then filled by index.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_user", "id, name, phone, email",
                    new QFilter[]{new QFilter("id", "in", ids)});
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                this.getModel().batchCreateNewEntryRow("entryentity", dynamicObjects.length);
            }
            if (dynamicObjects != null) {
                for (int i = 0; i < dynamicObjects.length; i++) {
                    this.getModel().setValue("admin_exception_user", dynamicObjects[i], i);
                }
            }
        }
    }



    /**
     * 添加管理员就树节点
     * @return 返回父节点id
     */
    private String addNewNode2AdminTree() {
        // Inserts the placeholder "-2" under the focused admin and returns that admin's id. The
        // focus comes from the tree control, with the model as fallback, and an exception is
        // thrown when both are empty. First the parent's stored children not yet in the cached
        // tree are added, so an unexpanded parent shows them beside the new node.
        TreeView adminTreeView = (TreeView)getControl("administratortree");
        String focusAdminId = adminTreeView.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusAdminId)) {
            focusAdminId = (String)this.getModel().getValue("admintreefocus");
        }
        if (StringUtils.isEmpty(focusAdminId)) {
            throw new KDBizException(ResManager.loadKDString("未能获取到当前左树选中节点，请检查程序逻辑", "AdministratorEditPlugin_30", "bos-permission-formplugin", new Object[0]));
        }
        DynamicObject single = BusinessDataServiceHelper.loadSingle(focusAdminId, "perm_admin");
        // Keeps the parent's user name for the "unfinished new admin" message in itemClick.
        this.getPageCache().put("parentText", single.getDynamicObject("user").get("name").toString());
        adminTreeView.expand(focusAdminId);
        TreeNode node = new TreeNode();
        node.setText(ResManager.loadKDString("新增管理员", "AdministratorEditPlugin_31", "bos-permission-formplugin", new Object[0]));
        node.setParentid(focusAdminId);
        node.setId("-2");
        // Sets the add-mode flags; with admintreefocus "-2", every tab cache key resolves to the
        // placeholder.
        this.getPageCache().put("changeadmin", "true");
        this.getPageCache().put("addNew", "true");
        this.getModel().setValue("admintreefocus", "-2");
        // 重新根据选中节点加载子节点
        DynamicObject[] childAdminObjs = BusinessDataServiceHelper.load("perm_admin", "id,user,parent,isleaf",
                new QFilter[] {new QFilter("parent", "=", focusAdminId), getAdminTypeFilter()});
        TreeNode adminTreeNodes = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode focusNode = adminTreeNodes.getTreeNode(focusAdminId, 100);
        for (DynamicObject childAdminObj : childAdminObjs) {
            TreeNode childNode = new TreeNode();
            childNode.setId(childAdminObj.getPkValue().toString());
            if (childAdminObj.getDynamicObject("user") != null) {
                childNode.setText(childAdminObj.getDynamicObject("user").getString("name"));
                childNode.setParentid(focusAdminId);
                // isleaf may come back as text or as a boolean, so all three forms are accepted; a
                // node given an empty children list shows as expandable.
                if ("false".equals(childAdminObj.get("isleaf")) || "0".equals(childAdminObj.get("isleaf")) || !childAdminObj.getBoolean("isleaf")) {
                    childNode.setChildren(new ArrayList<>());
                }
                // Children already in the cached tree are skipped, so a parent expanded earlier
                // does not get duplicates.
                if (adminTreeNodes.getTreeNode(childAdminObj.getPkValue().toString(), 100) == null) {
                    focusNode.addChild(childNode);
                    adminTreeView.addNode(childNode);
                }
            }
        }
        adminTreeView.addNode(node);
        adminTreeView.focusNode(node);
        // The placeholder becomes the cached focus, which save and the delete cascades read.
        this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeNodes));
        return focusAdminId;
    }

    /**
     * 刷新管理员树节点
     */
    private boolean refreshPageCache(TreeNode node, boolean isAdd, boolean refreshAdminTree) {
        // Applies a saved or removed node to the cached admin tree. In add mode (changeadmin
        // "true") the whole tree is rebuilt from the database, and the node only becomes the
        // cached focus. Otherwise, when isAdd is set, a leftover "-2" child is removed and the
        // node is added once if addNewNode is set; when it is not set, every child with the node's
        // id is dropped.
        String changeadmin = this.getPageCache().get("changeadmin");
        TreeNode rootNodeFromCache = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
        TreeNode toChangeParentNode = rootNodeFromCache.getTreeNode(node.getParentid(), 100);
        if ("true".equals(changeadmin)) {
            boolean initSuperAdminTree = this.initSuperAdminTree(false);
            if (!initSuperAdminTree) {
                return false;
            }
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            return true;
        }
        if (toChangeParentNode != null) {
            if (isAdd) {
                List<TreeNode> children = toChangeParentNode.getChildren();
                if (children != null) {
                    // Walks backwards so a removal does not shift the children still to visit.
                    for (int i = children.size(); i > 0; i--) {
                        if (children.get(i - 1).getId().equals(node.getId()) && node.getId().equals("-2")) {
                            children.remove(children.get(i - 1));
                        }
                    }
                }
                if (this.getPageCache().get("addNewNode") != null) {
                    toChangeParentNode.addChild(node);
                    this.getPageCache().remove("addNewNode");
                }
                toChangeParentNode.setIsOpened(true);
                this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            } else {
                List<TreeNode> children = toChangeParentNode.getChildren();
                for (int i = children.size(); i > 0; i--) {
                    TreeNode treeNode = children.get(i - 1);
                    String treeNodeId = treeNode.getId();
                    String nodeId = node.getId();
                    if (treeNodeId.equals(nodeId)) {
                        children.remove(treeNode);
                    }
                }
                if (children.size() == 0) {
                    children = new ArrayList<>();
                }
                toChangeParentNode.setChildren(children);
            }
        }
        this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(rootNodeFromCache));
        return true;
    }
    /**
     * 判断是否是超级管理员权限
     */
    private boolean ifLoginUserIsSuperAdmin(){
        // True when the login user is an admin of type "10", the virtual type; only such a login
        // may save virtual admins or keep the changeadmin flag per click.
        String userId = RequestContext.get().getUserId();
        return PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
    }

    /**
     * 从缓存中获取选中的树节点
     */
    private TreeNode getFocusAdminTreeNodeFromCache() {
        // Returns null when no admin was ever focused in this page; callers then show "select an
        // admin first" or ignore the event.
        String focusNodeCache = this.getPageCache().get("focus_AdminTreeNode");
        TreeNode treeNode = null;
        if (StringUtils.isNotEmpty(focusNodeCache)) {
            treeNode = SerializationUtils.fromJsonString(focusNodeCache, TreeNode.class);
        }
        return treeNode;
    }

    /**
     * 处理各确认框的回调
     */
     @Override
     public void confirmCallBack(MessageBoxClosedEvent mbce) {
         // Dispatches every confirmation by callback id. Ids that carry data are parsed here: the
         // delete-admin id ends with '_'-joined admin ids, and the continue-edit and expand ids
         // carry '$'-separated node ids. A No usually refocuses the previous node, so the tree
         // keeps matching the form's contents.
         super.confirmCallBack(mbce);
         String callBackId = mbce.getCallBackId();
         // Read before any branch, because the branches that call save need the parent of the
         // focused admin.
         String parentid = (String)this.getModel().getValue("parent");
         // 从缓存中获取选中的树节点
         TreeNode focusAdminTreeNode = getFocusAdminTreeNodeFromCache();
         if (callBackId.equals("deleteCallBack")) {
             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 // With no ids given, deleteAdmin removes the focused node and its cached subtree.
                 boolean deleteAdmin = deleteAdmin(null);
                 if (!deleteAdmin) {
                     return;
                 }
             }
         }else if(callBackId.startsWith("deleteAdminCallBack")){

             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 // Takes the text after the prefix. "deleteAdminCallBack_12_34" gives "_12_34",
                 // which splits on '_' into "", "12" and "34"; deleteAdmin drops the empty id.
                 String forDeleteAdminIdsStr = callBackId.substring(
                         callBackId.indexOf("deleteAdminCallBack") + "deleteAdminCallBack".length());
                 String focusAdminId = this.getModel().getValue("admintreefocus").toString();
                 TreeNode adminRootNode = SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);
                 TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
                 String[] forDeleteAdminIdsArr = forDeleteAdminIdsStr.split("_");
                 boolean deleteAdmin = deleteAdmin(forDeleteAdminIdsArr);
                 if (!deleteAdmin) {
                     return;
                 }

                 // If the focused admin itself was deleted, there is nothing left to save.
                 if (Arrays.asList(forDeleteAdminIdsArr).contains(focusAdminId)) {
                     return;
                 }
                 String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
                 // Without pending business-unit removals, the rest of the cascade is skipped.
                 if(toDeleteBizUnitIdsJson == null){
                     return ;
                 }
                 // Reloads the focused admin and its remaining subtree after the deletion, so the
                 // pending removals are applied only to surviving lower admins.
                 DynamicObject[] curOrChildAdminObjs = loadFocusNodeAndChildren();
                 StringBuilder idString = new StringBuilder();
                 StringBuilder parentIds = new StringBuilder();
                 List<Long> userIds = new ArrayList<Long>();
                 Set<Object> toDeleteBizUnitIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
                 adminLoop:
                 for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs) {
                     // 本级管理员无需处理这些主责
                     if(focusAdminId.equals(curOrChildAdminObj.getString("id")))
                     {
                         continue;
                     }
                     DynamicObjectCollection orgCol = curOrChildAdminObj.getDynamicObjectCollection("bizlist");
                     if(orgCol == null)
                     {
                         continue;
                     }
                     // Iterates backwards so removing a row does not skip the one after it.
                     for(int index = orgCol.size() - 1; index >= 0; index--)
                     {
                         DynamicObject orgObj = orgCol.get(index);
                         if(orgObj != null && orgObj.getDynamicObject("biznumber") != null)
                         {
                             String selectedOrgId = orgObj.getDynamicObject("biznumber").getPkValue().toString();
                             if(toDeleteBizUnitIds.contains(selectedOrgId))
                             {
                                 orgCol.remove(index);
                             }
                             // This runs after each row. As soon as the collection is empty, the
                             // admin is queued for deletion with its parent and user, and the rest
                             // of its handling is skipped; it is deleted after the save below.
                             if(orgCol.size() == 0)
                             {
                                 // 主责全部被移除的管理员记为待删除
                                 idString.append('_').append(curOrChildAdminObj.getPkValue());
                                 parentIds.append('_').append(curOrChildAdminObj.getDynamicObject("parent").getPkValue());
                                 userIds.add((Long)curOrChildAdminObj.getDynamicObject("user").getPkValue());
                                 continue adminLoop;
                             }
                         }
                     } 
                     curOrChildAdminObj.set("bizlist", orgCol);
                 }
                 // 移除需要删除的管理组织
                 String toDeleteAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
                 if(StringUtils.isNotEmpty(toDeleteAdminOrgIdsJson))
                 {
                     Set<Object> toDeleteAdminOrgIds = (Set<Object>)SerializationUtils.fromJsonString(toDeleteAdminOrgIdsJson, Set.class);
                     adminOrgLoop:
                     for(DynamicObject curOrChildAdminObj : curOrChildAdminObjs) {
                         // 本级管理员无需处理这些主责
                         if(focusAdminId.equals(curOrChildAdminObj.getString("id")))
                         {
                             continue;
                         }
                         DynamicObjectCollection adminOrgs = curOrChildAdminObj.getDynamicObjectCollection("entry_adminorg");
                         if(adminOrgs == null)
                         {
                             continue;
                         }
                         for(int index = adminOrgs.size() - 1; index >= 0; index--)
                         {
                             DynamicObject adminOrgObj = adminOrgs.get(index);
                             if(adminOrgObj != null && adminOrgObj.getDynamicObject("adminorg") != null)
                             {
                                 String selAdminOrgId = adminOrgObj.getDynamicObject("adminorg").getPkValue().toString();
                                 if(toDeleteAdminOrgIds.contains(selAdminOrgId))
                                 {
                                     adminOrgs.remove(index);
                                 }
                                 // An admin left with no admin orgs skips the set (the removals
                                 // are already on the collection that is saved), but unlike the
                                 // bizlist case it is not queued for deletion.
                                 if(adminOrgs.size() == 0)
                                 {
                                     continue adminOrgLoop;
                                 }
                             }
                         } 
                         curOrChildAdminObj.set("entry_adminorg", adminOrgs);
                     }
                 }
                 // The edited child admins and the focused admin are saved before the emptied child
                 // admins are deleted and parents are re-flagged.
                 SaveServiceHelper.save(curOrChildAdminObjs);
                 // save rewrites the focused admin from the page cache, so its own pending
                 // selections are stored too.
                 save(focusAdminTreeNode, parentid);
                 MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
                 // idString starts with '_', so a length above one means at least one admin was
                 // emptied; substring(1) drops the leading separator before splitting.
                 if(idString != null && idString.length() > 1)
                 {
                     DeleteServiceHelper.delete(entityType, idString.substring(1).split("_"));
                     // Parents of deleted admins that no longer have a child of the current type
                     // are flagged as leaves. Parents {P1, P2}, where only P2 still has a child,
                     // leave {P1} to save.
                     DynamicObject[] parentAdminObjs = BusinessDataServiceHelper.load(parentIds.toString().split("_"), entityType);
                     Set<Object> ids = new HashSet<>(parentAdminObjs.length);
                     for(DynamicObject parentAdminObj : parentAdminObjs)
                     {
                         ids.add(parentAdminObj.getPkValue());
                     }
                     DynamicObject[] load = BusinessDataServiceHelper.load("perm_admin", "isleaf", 
                             new QFilter[] {new QFilter("parent", "in", ids),
                                     getAdminTypeFilter()});
                     for(DynamicObject dynamicObject : load)
                     {
                         ids.remove(dynamicObject.getPkValue());
                     }
                     DynamicObject[] toSaveObject = new DynamicObject[ids.size()];
                     int i = 0;
                     for(DynamicObject parentAdminObj : parentAdminObjs)
                     {
                         Object pkValue = parentAdminObj.getPkValue();
                         if(ids.contains(pkValue))
                         {
                             parentAdminObj.set("isleaf", true);
                             toSaveObject[i] = parentAdminObj;
                             i++;
                         }
                     }
                     SaveServiceHelper.save(toSaveObject);
                     // 清理用户应用、个人应用、用户菜单缓存
                     if (userIds != null && userIds.size() > 0) {
                         // The deleted admins' users lose their admin rights, so their app caches
                         // and all menu caches are cleared.
                         UserAppCache.removeCache(userIds);
                         UserMenuCache.removeUserMenuAllCache();
                     }
                     // 清理用户权限缓存
                     AdminUserCache.removeAllCache();
                     this.getPageCache().remove("dataChanged");
                     TreeView treeView = (TreeView)getControl("administratortree");
                     // Removes the deleted nodes from the tree, then clicks the focused admin
                     // again to reload its tabs.
                     treeView.deleteNodes(Arrays.asList(forDeleteAdminIdsArr));
                     treeView.treeNodeClick(focusAminNode.getParentid(), focusAminNode.getId());
                 }
                 this.getPageCache().remove("toDeleteAdminObjsName");
                 this.getPageCache().remove("toDeleteAdminObjsIds");
             }
         }

         else if (callBackId.equals("exitCallBack")) {
             if (mbce.getResult().equals(MessageBoxResult.Yes)) {
                 // Yes confirms the hand-over. The admin is saved, the parent view is closed, and
                 // the app and menu caches of the login user and the new user are cleared. The
                 // portal's app list is rebuilt from all apps, filtered for the login user, and
                 // pushed to the main view's app page.
                 save(focusAdminTreeNode, parentid);
                 IFormView view = this.getView().getParentView();
                 view.close();
                 this.getView().sendFormAction(view);
                 // 清空缓存中的应用信息
                 Long userId = Long.valueOf(RequestContext.get().getUserId());
                 UserAppCache.removeCache(userId);
                 UserMenuCache.removeCache(userId);
                 DynamicObject user = (DynamicObject)this.getModel().getValue("user");
                 Long targetUserId = (Long)user.getPkValue();
                 UserAppCache.removeCache(targetUserId);
                 UserMenuCache.removeCache(targetUserId);
                 JSONArray resultApps = getAllAppsInSystem();
                 resultApps = this.getAppsAfterFilters(resultApps);
                 IPageCache appViewCache = this.getView().getMainView().getService(IPageCache.class);
                 // The app page id is read from the main view's page cache under
                 // appPageId2MainPage.
                 IFormView appView = this.getView().getMainView().getView(appViewCache.get("appPageId2MainPage"));
                 appView.getService(IClientViewProxy.class).addAction("APPSTORELIST", resultApps);
                 this.getView().sendFormAction(appView);
            }else {
				  // No keeps the change as a pending hand-over and resets the once-per-round flag,
				  // so the next save asks again.
				  getPageCache().put("perm2Other", "true");
				  getPageCache().remove("firstSave");
			}
        }  else if (callBackId.startsWith("newAdminContinueEdit")){
       	   if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       		 // The id is "newAdminContinueEdit$parent$node", so parts 1 and 2 are the clicked
       		 // node's parent and id; Yes drops the placeholder and completes the click.
       		 String[] eventInfo = callBackId.split("\\$");
       		 clearNewAdmin();
       		 this.adminTreeNodeClick(eventInfo[1],eventInfo[2]);
	       	 } 
	       	 else {
	       		// 选中新增管理员
	       		     jumpBackToPreviousAdminNode("-2");
	       	     }
       	  
		}else if (callBackId.startsWith("curAdminContinueEdit")) {
       	 // Part 3 is the previously focused admin. On No it is refocused, so the tree keeps
       	 // showing the admin whose edits are unsaved.
       	 String[] eventInfo = callBackId.split("\\$");
       	 if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       			  this.getPageCache().remove("dataChanged");
       			  this.adminTreeNodeClick(eventInfo[1],eventInfo[2]);
       	 } 
       	 else {
       		// 选中老管理员
       		jumpBackToPreviousAdminNode(eventInfo[3]);
       	}
		}else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_NewAdmin")) {
			 // For expands, part 1 is the expanded node; No collapses it again and returns focus
			 // to the placeholder.
			 String[] eventInfo = callBackId.split("\\$");
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
       		 clearNewAdmin();
       		 this.queryAdminTreeNodeChildren(eventInfo[1]);
	       	 } 
	       	 else {
		       	TreeView adminTreeView = (TreeView) this.getControl("administratortree");
		       	adminTreeView.collapse(eventInfo[1]);
	       		// 选中新增管理员
	       		jumpBackToPreviousAdminNode("-2");
	       	     }
		}else if (callBackId.startsWith("queryTreeNodeChildren_AdminTree_CurAdmin")) {
			 // Part 2 is the previously focused admin, refocused on No after the expanded node is
			 // collapsed.
			 String[] eventInfo = callBackId.split("\\$");
			if (mbce.getResult().equals(MessageBoxResult.Yes)) {
				this.getPageCache().remove("dataChanged");
			    this.queryAdminTreeNodeChildren(eventInfo[1]);
	       		} 
	       	 else {
	       		TreeView adminTreeView = (TreeView) this.getControl("administratortree");
	       		adminTreeView.collapse(eventInfo[1]);
	       		// 选中老管理员
	       		jumpBackToPreviousAdminNode(eventInfo[2]);
	       	}
		}else if (callBackId.startsWith("eventId_delNewAdmin")) {
  		 // Dropping the unsaved admin leaves nothing focused, so the root admin is clicked to
  		 // reload the form.
  		 if (mbce.getResult().equals(MessageBoxResult.Yes)) {
  			 clearNewAdmin();
			 // 选中超级管理员
			   TreeView adminTree = this.getControl("administratortree");
			   adminTree.treeNodeClick("", this.getPageCache().get("superAdminId"));
       		} 
       	}
  	  else if(callBackId.equals("beforeCloseConfirm")) {
				// Yes is the "exit directly" button defined in beforeClosed; the form closes
				// without saving.
				if (mbce.getResult() == MessageBoxResult.Yes) {
					PermFormCommonUtil.closeClientForm(this.getView());
				}
		  }
     }

	 /**
	  * Only moves the tree's focus mark; nothing is reloaded, because the form still holds that
	  * admin's data.
	  */
	 private void jumpBackToPreviousAdminNode(String adminNodeId) {
		TreeView adminiTree = getControl("administratortree");
		adminiTree.focusNode(new TreeNode("",adminNodeId,""));	
	 }
	 
    /**
     * 从系统的全部应用中获取应用的ID集合
     * @return 系统中全部应用的ID集合
     */
    private JSONArray getAppIds(JSONArray apps){
        // Flattens the two-level array of clouds and apps into app ids; entries with an iscloud
        // key are clouds and are skipped.
        JSONArray appIds = new JSONArray();
        for(int i = 0;i < apps.size();i++){
            JSONArray cloudAndApp = apps.getJSONArray(i);
            for(int j = 0;j < cloudAndApp.size();j++){
                JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
                // 只取应用，跳过云
                if(cloudOrApp.getString("iscloud") == null){
                    appIds.add(cloudOrApp.getString("id"));
                }
            }
        }
        return appIds;
    }
    /**
     * 此方法仅仅在保存的时候进行过滤使用，若是要在其他情况下使用，需要修改调用位置。
     * 过滤集合中应用数据，依照以下顺序依次过滤
     * 1：有个人应用时，过滤不在系统全部应用中的应用
     * 2：过滤应用不在用户授权应用，若是全部应用可以访问的不在授权应用也不会被过滤
     * 3：过滤应用不在用户类型设置内
     *
     * 查询授权应用或用户类型失败时，不做过滤直接返回
     * @param allApps 中间层中数据类型为二维数组的全部应用
     * @return 过滤后的应用
     */
    private JSONArray getAppsAfterFilters(JSONArray allApps){
        // appIds is taken from the full system list before the personal list may replace allApps,
        // so the first filter tests personal apps against all apps in the system.
        boolean hasPersonalApps = false;
        JSONArray appIds = this.getAppIds(allApps);
        // 获取用户个人应用，若是key值没有配置的话，apps应该是null
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        String apps = UserConfigServiceHelper.getSetting(userId, "appPersonalList");
        if(apps != null && !apps.trim().isEmpty()){
            allApps = JSONArray.parseArray(apps);
            hasPersonalApps = true;
        }
        // 用户的业务应用ID，非CloudAndApp层次结构集合
        List<String> userBizApps = PermissionServiceHelper.getUserBizApps(userId);
        if(userBizApps == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询用户权限应用失败，请稍后再试...", "AdministratorEditPlugin_32", "bos-permission-formplugin", new Object[0]));
            return allApps;
        }

        String userTypeInContext = RequestContext.get().getUserType();
        if(userTypeInContext == null){
            this.getView().showTipNotification(ResManager.loadKDString("查询用户类型失败。", "AdministratorEditPlugin_76", "bos-permission-formplugin", new Object[0]));
            return allApps;
        }
        String[] userType = userTypeInContext.split(",");
        List<String> userTypeList = new ArrayList<>(Arrays.asList(userType));

        // After a removal, j or i steps back one so the element that slid into that position is
        // not skipped. A group left with one element is dropped, so [cloud, appA] with appA
        // filtered out loses the whole group.
        for(int i = 0;i < allApps.size();i++){
            JSONArray cloudAndApp = allApps.getJSONArray(i);
            for(int j = 0;j < cloudAndApp.size();j++){
                JSONObject cloudOrApp = cloudAndApp.getJSONObject(j);
                // 集合中已经区分应用及云，得到应用
                if(cloudOrApp.get("iscloud") == null){
                    if(this.filterApp(cloudOrApp, hasPersonalApps, appIds, userBizApps, userTypeList)){
                        cloudAndApp.remove(j);
                        j--;
                    }
                }
            }
            if(cloudAndApp.size() == 1){
                allApps.remove(i);
                i--;
            }
        }
        return allApps;
    }


    /**
     * 过滤应用使用
     * @param appObject 应用信息
     * @param hasPersonalApps 是否有个人应用
     * @param appIds 系统全部应用的ID集合
     * @param userBizApps 用户授权应用
     * @param userTypeList 用户类型
     * @return 是否进行过滤操作
     */
    private boolean filterApp(JSONObject appObject,boolean hasPersonalApps,JSONArray appIds,List<String> userBizApps,List<String> userTypeList){
        // Each test runs only if no earlier test removed the app. usertype is a comma list, and
        // the app stays only if it shares at least one type with the login user, so app "1,3" and
        // user "3" keep it. alluserapp must equal "true" to bypass the authorized-app test.
        boolean isRemoveApp = false;
        String appId = appObject.getString("id");
        String allUserApp = appObject.getString("alluserapp");
        String[] appUserType = appObject.getString("usertype").split(",");
        List<String> appUserTypeList = new ArrayList<>(Arrays.asList(appUserType));
        // 集合不包含需要过滤
        if(hasPersonalApps && !appIds.contains(appId)){
            isRemoveApp = true;
        }
        // 不在用户授权应用中且非全员可用的应用需要过滤
        if(!isRemoveApp && userBizApps != null && (!userBizApps.contains(appId)) && (!allUserApp.equals("true"))){
            isRemoveApp = true;
        }
        if(!isRemoveApp && Collections.disjoint(appUserTypeList,userTypeList)){
            isRemoveApp = true;
        }
        return isRemoveApp;
    }




    private JSONArray getAllAppsInSystem() {
        // Reads the shared portal app cache only to pick the log label (before or after caching),
        // then times BizAppServiceHelp.getAllAppInfo and logs the elapsed seconds as a warning.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("AppMetadata");
        String portalAppInfo = (String) cache.get("Runtime-AppMetadata-" + CacheKeyUtil.getAcctId() + "-portalapp");
        String log = ResManager.loadKDString("整体缓存后耗时 :", "AdministratorEditPlugin_34", "bos-permission-formplugin", new Object[0]);
        if (StringUtils.isBlank(portalAppInfo)) {
            log = ResManager.loadKDString("整体缓存前耗时 :", "AdministratorEditPlugin_35", "bos-permission-formplugin", new Object[0]);
        }
        long start = System.currentTimeMillis();
        JSONArray allAppsInSystem = BizAppServiceHelp.getAllAppInfo();
        logger.warn(log + (System.currentTimeMillis() - start) / 1000.0D + "秒");
        return allAppsInSystem;
    }

    private String getAdminTypeStr() {
        // Looks up the login user's admin type once per page and caches its text form; every
        // perm_admin load in this class filters on it through getAdminTypeFilter.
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
        // Restricts loads to records whose admintype equals the login user's type, so the tree,
        // the checks and the cascades all see the same set of admins.
        String adminTypeValue = getAdminTypeStr();
        return new QFilter("admintype", "=", Long.valueOf(adminTypeValue));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the admin tree and the manageable-id set only on the first call per page, marked
        // by firstinit. A failed tree build leaves the flag unset, so a later call tries again.
        if (StringUtils.isEmpty(getPageCache().get("firstinit"))) {

            boolean initSuperAdminTree = initSuperAdminTree(true);
            if (!initSuperAdminTree) {
                return;
            }
            getPageCache().put("firstinit", "1");
            getEnableIdsPutIntoPageCache();
        }
        String loginUserId = RequestContext.get().getUserId();
        // Checks the login user's admin permission for a fixed permission item on
        // bos_usergroup_user before the app tab is shown.
        AdminPermCache.checkAdminPerm(Long.valueOf(Long.parseLong(loginUserId)),
                "83bfebc8000037ac",
                "bos_usergroup_user");
        getView().setVisible(Boolean.TRUE, new String[]{"tabpage_app"});
    }

    // Caches the login user's admin id and the ids of the admins below it.
    private void getEnableIdsPutIntoPageCache() {
        // Finds the admin whose user is the login user, then collects every admin below it through
        // parent links. The own id is removed at the end and "-2" always stays, so new nodes count
        // as editable. When the login admin is the virtual one, findChildren adds every admin.
        String loginUserId = RequestContext.get().getUserId();
        String id = null;
        Set<String> ids = new HashSet<>();
        ids.add("-2");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "id,user,parent.user", new QFilter[]{getAdminTypeFilter()});
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user != null && user.getPkValue() != null)
                if (loginUserId.equals(dynamicObject.getDynamicObject("user").getPkValue().toString())) {
                    id = dynamicObject.getPkValue().toString();
                    getPageCache().put("loginUser2AdminId", SerializationUtils.toJsonString(id));
                    ids.add(id);
                    // Only the first admin record of the login user counts.
                    break;
                }
        }
        if (id != null)
            findChildren(dynamicObjects, id, ids, false);
        ids.remove(id);
        getPageCache().put("ableUserIds", SerializationUtils.toJsonString(ids));
    }

    // Recursively collects the admins below curId: user ids if isUserNode, otherwise admin ids.
    private void findChildren(DynamicObject[] allAdmins, String curId, Set<String> ids, boolean isUserNode) {
        // With admin ids, children are found by parent id and each is followed recursively, so
        // termination relies on parent links forming a tree. With user ids, an admin qualifies
        // when its parent's user or its own user is curId, and recursion continues only for newly
        // added users, which bounds the walk.
        for (DynamicObject adminObj : allAdmins) {
            if (isUserNode) {
                DynamicObject adminUserObj = adminObj.getDynamicObject("user");
                if (adminUserObj != null)
                    if (isVirtualAdmin(curId)) {
                        ids.add(adminUserObj.getPkValue().toString());
                    } else {
                        DynamicObject parentAdmin = adminObj.getDynamicObject("parent");
                        if (parentAdmin != null) {
                            DynamicObject parentAdminUser = parentAdmin.getDynamicObject("user");
                            if (parentAdminUser != null && (curId.equals(parentAdminUser.getPkValue().toString()) || curId.equals(adminUserObj.getPkValue().toString()))) {
                                boolean add = ids.add(adminUserObj.getPkValue().toString());
                                if (add)
                                    findChildren(allAdmins, adminUserObj.getPkValue().toString(), ids, isUserNode);
                            }
                        }
                    }
            } else if (isVirtualAdmin(curId)) {
                ids.add(adminObj.getPkValue().toString());
            } else {
                DynamicObject parent = adminObj.getDynamicObject("parent");
                if (parent != null && curId.equals(parent.getPkValue().toString())) {
                    ids.add(adminObj.getPkValue().toString());
                    findChildren(allAdmins, adminObj.getPkValue().toString(), ids, isUserNode);
                }
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Cancels the business-unit add and remove buttons unless the focused admin is a lower
        // admin of the login user. The login user's own admin id is removed from the decoded set
        // before the test.
        Object source = evt.getSource();
        if (source instanceof Button && (
                "btn_addorg".equals(((Button) source).getKey()) || "btn_deleteorg".equals(((Button) source).getKey()))) {
            Object adminId = getModel().getValue("admintreefocus");
            String ableUserIds = getPageCache().get("ableUserIds");
            // With no cached set, the click is allowed.
            if (ableUserIds != null) {
                Set<String> ids = SerializationUtils.fromJsonString(ableUserIds, Set.class);
                String toAdminId = getPageCache().get("loginUser2AdminId");
                if (toAdminId != null)
                    ids.remove(SerializationUtils.fromJsonString(toAdminId, String.class));
                if (!ids.contains(adminId.toString())) {
                    getView().showTipNotification(
                            ResManager.loadKDString("只能给下级管理员分配业务单元管辖范围。", "AdministratorEditPlugin_77", "bos-permission-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        // Dispatches on the control key; "15" and "01" pick the business-unit or
        // administrative-org variant of the shared add and remove logic.
        Control c = (Control) evt.getSource();
        String ctrlKey = c.getKey();
        if ("btn_addorg".equals(ctrlKey)) {
            addOrg("15");
        } else if ("btn_deleteorg".equals(ctrlKey)) {
            removeSelOrg("15");
        } else if ("btn_addadminorg".equals(ctrlKey)) {
            addOrg("01");
        } else if ("btn_deleteadminorg".equals(ctrlKey)) {
            removeSelOrg("01");
        } else if ("btn_addapp".equals(ctrlKey)) {
            addApp();
        } else if ("btn_delapp".equals(ctrlKey)) {
            removeSelApp();
        }
    }

    private void removeSelApp() {
        // Removes checked nodes from the focused admin's pending app tree. That tree comes from
        // the page cache, from an empty root for "-1" or no admin, or else from the database. A
        // cloud whose apps were all removed goes too, and its id joins the list so the pending
        // sets and the control cover it.
        TreeView tv = (TreeView) getControl("selectedapptree");
        List<Map<String, Object>> checkedNodes = tv.getTreeState().getCheckedNodes();
        List<String> checkedNodeIdList = tv.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“已选应用”中的节点。", "AdministratorEditPlugin_78", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String adminId = (String) getModel().getValue("admintreefocus");
        TreeNode appRootNode = null;
        String appDataStr = getPageCache().get(adminId + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
            appRootNode = getRootTreeNode(getSelAppRootNodeText());
        } else {
            appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        for (String forDelNodeId : checkedNodeIdList)
            appRootNode.deleteChildNode(forDelNodeId);
        Set<String> tempDelNodeIds = new HashSet<>(checkedNodes.size());
        for (Map<String, Object> checkedNodeMap : checkedNodes)
            tempDelNodeIds.add((String) checkedNodeMap.get("parentid"));
        // Removing both apps of c1#cloud leaves it without children, so c1#cloud is deleted and
        // recorded as well.
        for (String tempDelNodeId : tempDelNodeIds) {
            TreeNode queryParentNode = appRootNode.getTreeNode(tempDelNodeId, 100);
            if (queryParentNode != null && queryParentNode.getChildren() != null &&
                    queryParentNode.getChildren().isEmpty()) {
                appRootNode.deleteChildNode(tempDelNodeId);
                checkedNodeIdList.add(tempDelNodeId);
            }
        }
        Set<String> removeNodeId = new HashSet<>(checkedNodeIdList);
        // Removed ids go into the pending-delete set and leave the pending-add set; saveAdmin
        // matches stored apps as "id#app" against the delete set.
        updateDelIdsCache(removeNodeId, true, "todel_appIds");
        updateAddIdsCache(removeNodeId, false, "toadd_appIds");
        getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
        getPageCache().put("dataChanged", "true");
        // An emptied selection is labeled as the parent's range, the same text
        // queryAppRootNodeByAdmin gives such admins.
        if (appRootNode.getChildren() == null || appRootNode.getChildren().isEmpty()) {
            tv.deleteAllNodes();
            tv.addNode(getRootTreeNode(getSameAsParentRootNodeText()));
        } else {
            tv.deleteNodes(checkedNodeIdList);
            tv.addNode(getRootTreeNode(getSelAppRootNodeText()));
        }
        tv.uncheckNodes(checkedNodeIdList);
    }

    private void addApp() {
        // Adds checked candidate nodes to the focused admin's pending app tree, loaded the same
        // way as in removeSelApp. It then records their ids as pending adds, caches the tree and
        // clears the check marks.
        TreeView tree = (TreeView) getControl("apptree");
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        if (checkedNodeIdList.size() == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择“待选应用”中的节点。", "AdministratorEditPlugin_79", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String rootNodeText = getSelAppRootNodeText();
        String adminId = (String) getModel().getValue("admintreefocus");
        TreeNode appRootNode = null;
        String appDataStr = getPageCache().get(adminId + "_AppDatas");
        if (StringUtils.isNotEmpty(appDataStr)) {
            appRootNode = SerializationUtils.fromJsonString(appDataStr, TreeNode.class);
        } else if ("-1".equals(adminId) || StringUtils.isEmpty(adminId)) {
            appRootNode = getRootTreeNode(rootNodeText);
        } else {
            appRootNode = queryAppRootNodeByAdmin(adminId, "selectedapptree");
        }
        addAppNode(appRootNode);
        Set<String> addNodeId = new HashSet<>(checkedNodeIdList);
        updateDelIdsCache(addNodeId, false, "todel_appIds");
        updateAddIdsCache(addNodeId, true, "toadd_appIds");
        getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(appRootNode));
        tree.uncheckNodes(checkedNodeIdList);
        getPageCache().put("dataChanged", "true");
    }

    private void addAppNode(TreeNode appRootNode) {
        // Resolves checked ids against the cloud and app lists cached when the app tab was first
        // shown. A checked cloud adds only the cloud node, while a checked app adds its cloud too.
        // Nodes already in the tree, searched four levels deep, are not added again, and the first
        // new node's cloud is expanded.
        TreeView tree = (TreeView) getControl("apptree");
        List<Map<String, Object>> allCloudNodes = SerializationUtils.fromJsonString(getPageCache().get("pgCache_allCloudInfo"), List.class);
        List<Map<String, Object>> allAppNodes = SerializationUtils.fromJsonString(getPageCache().get("pgCache_allAppInfo"), List.class);
        Set<String> forAddCloudNodeIds = new HashSet<>();
        Set<String> forAddAppNodeIds = new HashSet<>();
        List<Map<String, Object>> checkedNodes = tree.getTreeState().getCheckedNodes();
        for (Map<String, Object> map : checkedNodes) {
            String checkedNodeId = (String) map.get("id");
            if (checkedNodeId.endsWith("#cloud")) {
                forAddCloudNodeIds.add(checkedNodeId);
                continue;
            }
            if (checkedNodeId.endsWith("#app")) {
                String cloudNodeId = (String) map.get("parentid");
                forAddCloudNodeIds.add(cloudNodeId);
                forAddAppNodeIds.add(checkedNodeId);
            }
        }
        List<TreeNode> forAddCloudNodes = new ArrayList<>();
        List<TreeNode> forAddAppNodes = new ArrayList<>();
        String needExpandNodeId = null;
        // Clouds are added before apps, so each app finds its parent cloud in the tree.
        for (String forAddCloudNodeId : forAddCloudNodeIds) {
            if (appRootNode.getTreeNode(forAddCloudNodeId, 4) == null)
                for (Map<String, Object> allCloudMap : allCloudNodes) {
                    if (forAddCloudNodeId.equals(allCloudMap.get("id").toString())) {
                        String newCloudNodeId = allCloudMap.get("id").toString();
                        TreeNode newCloudNode = new TreeNode(allCloudMap.get("parentid").toString(),
                                newCloudNodeId,
                                allCloudMap.get("text").toString(), true);
                        appRootNode.addChild(newCloudNode);
                        forAddCloudNodes.add(newCloudNode);
                        forAddAppNodes.add(newCloudNode);
                        if (needExpandNodeId == null)
                            needExpandNodeId = newCloudNodeId;
                        break;
                    }
                }
        }
        for (String forAddAppNodeId : forAddAppNodeIds) {
            if (appRootNode.getTreeNode(forAddAppNodeId, 4) == null)
                for (Map<String, Object> allAppMap : allAppNodes) {
                    if (forAddAppNodeId.equals(allAppMap.get("id").toString())) {
                        String cloudNodeId = allAppMap.get("parentid").toString();
                        TreeNode cloudNode = appRootNode.getTreeNode(cloudNodeId, 4);
                        TreeNode newAppNode = new TreeNode(cloudNodeId,
                                allAppMap.get("id").toString(),
                                allAppMap.get("text").toString(), false);
                        cloudNode.addChild(newAppNode);
                        forAddAppNodes.add(newAppNode);
                        if (needExpandNodeId == null)
                            needExpandNodeId = cloudNodeId;
                        break;
                    }
                }
        }
        TreeView selAppTree = (TreeView) getControl("selectedapptree");
        // If nothing is new, the control is left unchanged.
        if (forAddCloudNodes.size() == 0 && forAddAppNodes.size() == 0)
            return;
        appRootNode.setText(getSelAppRootNodeText());
        selAppTree.updateNode(appRootNode);
        selAppTree.addNodes(forAddCloudNodes);
        selAppTree.addNodes(forAddAppNodes);
        selAppTree.expand(needExpandNodeId);
    }

    private void removeSelOrg(String orgViewType) {
        // Removes the checked nodes of a selected org tree from the focused admin's pending list.
        // The ids come from the cache kept by treeNodeCheck rather than from the control, so
        // lazily loaded descendants checked with a parent count too. They move into the
        // pending-delete set before the list is trimmed and the tree rebuilt.
        String treeViewKey = null;
        String noticeMsg = null;
        String selNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "selectedorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdministratorEditPlugin_80", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "orgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "selectedadminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdministratorEditPlugin_81", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }
        TreeView tree = (TreeView) getControl(treeViewKey);
        List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
        if (selectedNode.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }

        getPageCache().put("dataChanged", "true");
        String orgTreeSelectedNodeIds = getPageCache().get(selNodeIdCacheKey);
        Set<String> selNodeIdSets = new HashSet<>();
        if (orgTreeSelectedNodeIds != null) {
            selNodeIdSets = SerializationUtils.fromJsonString(orgTreeSelectedNodeIds, Set.class);
            updateDelIdsCache(selNodeIdSets, true, toDelIdCacheKey);
            updateAddIdsCache(selNodeIdSets, false, toAddIdCacheKey);
        }
        List<String> ids = tree.getTreeState().getCheckedNodeIds();
        if (ids != null) {
            // The root "-1" is not an org, so it is unchecked.
            ids.remove("-1");
            tree.uncheckNode("-1");
        }
        deleteEntryByList(selNodeIdSets, orgViewType);
        buildSelectedOrgTree(orgViewType);
        // The selection cache is cleared because the nodes it named are gone.
        getPageCache().remove(selNodeIdCacheKey);
    }

    private void addOrg(String orgViewType) {
        // Adds the checked candidate orgs to the focused admin's pending list for the tab given by
        // the view type. The pending sets change only when a selection cache exists; adjustOrg
        // then queries and merges the orgs and redraws the selected tree.
        String treeViewKey = null;
        String noticeMsg = null;
        String selNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        if (orgViewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdministratorEditPlugin_82", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "orgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_bizunitIds";
            toAddIdCacheKey = "toadd_bizunitIds";
        } else if (orgViewType.equals("01")) {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdministratorEditPlugin_83", "bos-permission-formplugin", new Object[0]);
            selNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
            toDelIdCacheKey = "todel_adminOrgIds";
            toAddIdCacheKey = "toadd_adminOrgIds";
        }
        TreeView tree = (TreeView) getControl(treeViewKey);
        List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
        if (selectedNode.size() == 0) {
            getView().showTipNotification(noticeMsg);
            return;
        }
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        getPageCache().put("dataChanged", "true");
        String selectedNodeIds = getPageCache().get(selNodeIdCacheKey);
        if (selectedNodeIds != null) {
            Set<String> checkNodeIdSet = new HashSet<>(checkedNodeIdList);
            updateDelIdsCache(checkNodeIdSet, false, toDelIdCacheKey);
            updateAddIdsCache(checkNodeIdSet, true, toAddIdCacheKey);
        }
        adjustOrg(true, orgViewType);
        getPageCache().remove(selNodeIdCacheKey);
        tree.uncheckNodes(checkedNodeIdList);
    }




    /**
     * 从当前管理员缓存的组织数据中删除指定id的组织
     */
    private void deleteEntryByList(Set<String> toDeleteIds, String orgViewType) {
        // Drops cached entries whose id part is in toDeleteIds, reading the stored list when
        // nothing is cached, and writes the result back under the admin's key. Removing {"7"} from
        // ["5_split_A_split_1", "7_split_B_split_1!2"] leaves the first.
        String orgDataSuffixCacheKey = null;
        if (orgViewType.equals("15")) {
            orgDataSuffixCacheKey = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgDataSuffixCacheKey = "_AdminOrgDatas";
        }
        List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        String adminId = (String) this.getModel().getValue("admintreefocus");
        String orgDataStr = this.getPageCache().get(adminId + orgDataSuffixCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
        Iterator<String> it = orgDatas.iterator();
        while (it.hasNext()) {
            String orgData = it.next();
            if (StringUtils.isEmpty(orgData.split("_split_")[0]) || !toDeleteIds.contains(orgData.split("_split_")[0])) {
                continue;
            }
            it.remove();
        }
        this.getPageCache().put(adminId + orgDataSuffixCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    private void setFormEnable(boolean enable) {
        // Enables or disables the whole tab container and the user field together.
        this.getView().setEnable(Boolean.valueOf(enable), new String[]{"tabap", "user"});
    }

    @Override
    public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
        // Handles admin-tree clicks only. Unsaved work is checked first: a pending new admin, then
        // any dirty flag. Each raises a dialog whose callback id encodes the clicked node, and the
        // click is applied only when neither fires. In single-org mode the administrative-org tab
        // is then brought forward.
        final TreeView treeView = (TreeView) treeNodeEvent.getSource();
        final String adminId = (String) treeNodeEvent.getNodeId();
        String parentNodeId = (String) treeNodeEvent.getParentNodeId();
        switch (treeView.getKey()) {
            case "administratortree":
                final String preFocusAdminId = (String) this.getModel().getValue("admintreefocus");
                this.getPageCache().put("admintreefocus_previous", preFocusAdminId);
                final String eventInfo1 = "newAdminContinueEdit$" + parentNodeId + "$" + adminId;
                final String eventInfo2 = "curAdminContinueEdit$" + parentNodeId + "$" + adminId + "$" + preFocusAdminId;
                if (!this.checkNeedContinueEditNewAdmin(adminId, eventInfo1) && !this.checkNeedContinueEditCurAdmin(adminId,
                        eventInfo2)) {
                    this.adminTreeNodeClick(parentNodeId, adminId);
                }
                if (PermFormCommonUtil.isSingleOrg()) {
                    final Tab tab = (Tab) getView().getControl("tabap");
                    tab.activeTab("tabpage_adminorg");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads one admin into the form. A real admin gets the edit mutex, its exception users and
     * stored org lists, three rebuilt selected trees, and candidate trees from the nearest
     * non-virtual parent's range or the full trees. The virtual admin shows only its user, with
     * the tabs hidden. Both paths cache the focused node and clear the org check caches.
     */
    private void adminTreeNodeClick(String parentNodeId, String adminId) {
        if (isVirtualAdmin(adminId)) {
            getView().setVisible(Boolean.FALSE, new String[]{"tabap"});
        } else {
            getView().setVisible(Boolean.TRUE, new String[]{"tabap"});
        }
        final TreeView tree = (TreeView) this.getControl("administratortree");
        String curLoginUserIdStr = RequestContext.get().getUserId();
        String parentid = (String) this.getModel().getValue("parent");
        // A click without a parent id, as issued by initSuperAdminTree and confirmCallBack, keeps
        // the model's current parent, except for the virtual admin.
        if (StringUtils.isEmpty(parentNodeId) && !isVirtualAdmin(adminId)) {
            this.getModel().setValue("parent", parentid);
            parentNodeId = parentid;
        } else {
            this.getModel().setValue("parent", parentNodeId);
        }

        //可编辑的管理员ID集合
        final String ableUserIds = this.getPageCache().get("ableUserIds");
        // The user field is editable only for admins the login user may manage.
        if (StringUtils.isNotEmpty(ableUserIds))//为空时为全部
        {
            final Set<String> ids = SerializationUtils.fromJsonString(ableUserIds, Set.class);
            if (ids.contains(adminId)) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"user"});
            } else {
                this.getView().setEnable(Boolean.FALSE, new String[]{"user"});
            }
        }

        if (!isVirtualAdmin(adminId)) {
            StringBuilder errMsg = new StringBuilder();
            // A real admin is editable only while this session holds its modify mutex; otherwise
            // the form becomes read-only and the helper's message is shown.
            boolean isMutexLocked = MutexHelper.require(this.getView(), "perm_admin", adminId, "modify", errMsg);
            if (!isMutexLocked) {
                getView().showTipNotification(errMsg.toString());
                this.setFormEnable(false);
            } else {
                this.setFormEnable(true);
            }
        }

        String curFocusAdminId = (String) this.getModel().getValue("admintreefocus");
        // Pending business-unit removals belong to the previous admin and are dropped when the
        // focus moves.
        if (!adminId.equals(curFocusAdminId)) {
            this.getPageCache().remove("todel_bizunitIds");
        }
        // For the placeholder, the user and exception users are cleared and the parent is
        // remembered.
        if ("-2".equals(adminId)) {
            this.getModel().setValue("user", null);
            this.getPageCache().put("parentid", parentNodeId);
            this.getModel().deleteEntryData("entryentity");
        }
        if (!isVirtualAdmin(adminId)) {
            this.loadData(adminId);
            final QFilter[] filters = {new QFilter("id", "=", adminId), this.getAdminTypeFilter()};
            final DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                final DynamicObject user = (DynamicObject) admin.get("user");
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                // An admin may not edit the record holding their own user, so the form is
                // disabled.
                if (curFocusAdminUserId == Long.parseLong(curLoginUserIdStr)) {
                    this.setFormEnable(false);
                }
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));
                this.showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                this.getPageCache().remove("treeNodeClickUserRelation");
            }
            // The placeholder maps to id 0, which saveAdmin reads as a new record.
            if ("-2".equals(adminId)) {
                this.getModel().getDataEntity().set("id", 0);
            } else {
                this.getModel().getDataEntity().set("id", adminId);
            }
            this.getModel().setValue("admintreefocus", adminId);
            this.buildSelectedOrgTree("15");
            this.buildSelectedOrgTree("01");
            this.buildSelectedAppTree();
            //加载待选业务单元树
            if (StringUtils.isNotEmpty(parentNodeId) && !isVirtualAdmin(parentNodeId)) {
                this.loadBizUnitTree(parentNodeId);
                this.loadAdminOrgTree(parentNodeId);
                this.loadAppTree(parentNodeId);
            } else {
                String parentAdminId = null;
                if ("-2".equals(adminId)) {
                    parentAdminId = parentNodeId;
                } else {
                    parentAdminId = getParentAdminId(adminId);
                }
                if (StringUtils.isNotEmpty(parentAdminId) && !isVirtualAdmin(parentAdminId)) {
                    this.loadBizUnitTree(parentAdminId);
                    this.loadAdminOrgTree(parentAdminId);
                    this.loadAppTree(parentAdminId);
                } else {
                    this.initBizUnitTree();
                    this.initAdminOrgTree();
                    this.initAppTree("apptree", null);
                }
            }
            this.getModel().setValue("type", "20");
            final TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if (StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().put("parentid", node.getParentid());
        } else {
            //虚拟管理员
            this.setFormEnable(false);
            final QFilter[] filters = {new QFilter("id", "=", adminId), this.getAdminTypeFilter()};
            final DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user", filters);
            String userName = "";
            if (admin != null) {
                final DynamicObject user = (DynamicObject) admin.get("user");
                userName = user.getString("name");
                long curFocusAdminUserId = user.getLong("id");
                this.getPageCache().put("treeNodeClickUserRelation", DataEntitySerializer.serializerToString(user));
                this.getPageCache().put("pgCache_focusAdmin_userId", String.valueOf(curFocusAdminUserId));
                this.showBaseInfo(new QFilter("user", "=", Long.valueOf(user.getPkValue().toString())));
            } else {
                this.getPageCache().remove("treeNodeClickUserRelation");
            }
            final TreeNode node = new TreeNode(String.valueOf(parentNodeId), String.valueOf(adminId), userName);
            if (StringUtils.isNotEmpty(parentNodeId)) {
                node.setParentid(parentNodeId);
            }
            tree.focusNode(node);
            this.getPageCache().put("focus_AdminTreeNode", SerializationUtils.toJsonString(node));
            this.getPageCache().remove("parentid");
            this.getModel().setValue("admintreefocus", adminId);
            this.buildSelectedOrgTree("15");
            this.buildSelectedOrgTree("01");
            this.buildSelectedAppTree();
        }
        // Check selections belong to the previous admin's trees and are cleared.
        this.getPageCache().remove("orgTreeSelectedNodeIds");
        this.getPageCache().remove("orgTreeNodeIds");
        this.getPageCache().remove("AdminOrgTreeSelectedNodeIds");
        this.getPageCache().remove("AdminOrgTreeNodeIds");
        //根据管理员类型设置文本内容
        final Object type = this.getModel().getValue("type");
        if ("10".equals(type)) {
            this.getModel().setValue("typetext", ResManager.loadKDString("虚拟管理员", "AdministratorEditPlugin_6",
                    "bos-permission-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("typetext", ResManager.loadKDString("实体管理员", "AdministratorEditPlugin_7",
                    "bos-permission-formplugin", new Object[0]));
        }

        // Only a virtual-admin login updates changeadmin here; for other logins it keeps whatever
        // value it had.
        boolean isSuperAdmin = this.ifLoginUserIsSuperAdmin();
        if (!isSuperAdmin) {
            return;
        }
        //根据点击的节点缓存changeadmin标识
        if ("-2".equals(adminId)) {
            this.getPageCache().put("changeadmin", "true");
        } else {
            this.getPageCache().put("changeadmin", "false");
        }
    }

    /**
     * 加载待选业务单元树
     */
    private void loadBizUnitTree(String parentNodeId) {
        // Fills the business-unit candidate tree from an admin's stored units. The list is sorted
        // by long number, so a unit whose long number extends the last shown one with '!' is its
        // descendant and is skipped. Only top-most units sit under root "-1". The first unit is
        // expanded and its children requested at once.
        TreeView tv = (TreeView) this.getControl("orgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选业务单元", "AdministratorEditPlugin_43", "bos-permission-formplugin", new Object[0]));
        node.setIsOpened(true);
        final List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        // 取管理员的业务单元
        if (StringUtils.isNotEmpty(parentNodeId)) {
            orgDatas.addAll(queryOrgLongNumberByAdmin(parentNodeId, "15"));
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
            // An org missing from the default view has no long number; it is skipped but still
            // counted in i.
            if (StringUtils.isEmpty(longNumber)) {
                i++;//集合下标累计
                continue;
            }
            // 33 is the char code of '!', the long-number separator, so this takes the long number
            // of the org's parent.
            int lastIndexOf = longNumber.lastIndexOf(33);
            if (lastIndexOf > 0 && orgNumber.containsValue(longNumber.substring(0, lastIndexOf))) {
                i++;//上级已在树中,跳过
                continue;
            }
            // After "A!B", the entries "A!B" and "A!B!C" are skipped, while "A!D" starts a new
            // node.
            boolean skip = i > 0 && (longNumber.equals(lastLongNumber) ||
                    longNumber.startsWith(lastLongNumber + "!") ||
                    (longNumber.contains(lastLongNumber + "!")
                            && longNumber.replace(lastLongNumber + "!", "").contains("!")));
            if (skip) {
                i++;//与上一节点相同或是其下级,跳过
                continue;
            }
            lastLongNumber = longNumber;
            final TreeNode childNode = new TreeNode();
            childNode.setText(orgData.split("_split_")[1]);
            childNode.setParentid("-1");
            childNode.setId(orgData.split("_split_")[0]);
            // Looks at the next entry: if its long number starts with this one plus '!', the node
            // gets an empty children list, so the tree shows it as expandable and loads it on
            // demand.
            if (i + 1 < size) {
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                // A following unit outside the view stops the build with a tip; the root is added
                // only at the end, so the control stays empty.
                if (StringUtils.isEmpty(nextLongNumber)) {
                    getView().showTipNotification(ResManager.loadKDString("部分业务单元不在视图中。",
                            "AdministratorEditPlugin_44", "bos-permission-formplugin", new Object[0]),
                            Integer.valueOf(2000));
                    return;
                }
                //如果nextlongnumber以当前的orgnumber+"!"开头则说明有下级。
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }
            node.addChild(childNode);
            i++;//集合下标累计
        }
        final List<TreeNode> childNodes = node.getChildren();
        String firstNodeId = null;
        if (childNodes != null && !childNodes.isEmpty()) {
            firstNodeId = childNodes.get(0).getId();
        }
        // The root is cached for querySpecificTreeNodeChildren and for the root check in
        // orgTreeNodeCheckAtRoot.
        this.getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            // Requesting the first node's children runs queryTreeNodeChildren as if the user had
            // expanded it.
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    /**
     * 加载待选行政组织
     */
    private void loadAdminOrgTree(String adminId) {
        // Builds like loadBizUnitTree, but for administrative orgs. An admin without any walks up
        // its parents, at most 100 steps and stopping at the virtual admin, to borrow the nearest
        // range. It falls back to the full administrative-org tree when none is found, and no node
        // is auto-expanded.
        TreeView tv = (TreeView) this.getControl("adminorgtree");
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(ResManager.loadKDString("待选行政组织", "AdministratorEditPlugin_45", "bos-permission-formplugin", new Object[0]));
        node.setIsOpened(true);
        String parentId = adminId;
        List<String> orgDatas = new ArrayList<>();
        if (StringUtils.isNotEmpty(parentId)) {
            orgDatas = queryOrgLongNumberByAdmin(parentId, "01");
            //向上递归查找父级管理员直到拿到行政组织
            if (orgDatas == null || orgDatas.isEmpty()) {
                String newParentAdminId = null;
                //向上递归次数上限
                int maxRecursiveLevel = 100;
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = this.getParentAdminId(parentId);
                    if (StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    maxRecursiveLevel--;
                    parentId = newParentAdminId;
                }
            }
        }
        if (orgDatas == null || orgDatas.isEmpty()) {
            this.initAdminOrgTree();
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
                i++;//集合下标累计
                continue;
            }
            int lastIndexOf = longNumber.lastIndexOf(33);
            if (lastIndexOf > 0 && orgNumber.containsValue(longNumber.substring(0, lastIndexOf))) {
                i++;//上级已在树中,跳过
                continue;
            }
            boolean skip = i > 0 && (longNumber.equals(lastLongNumber) ||
                    longNumber.startsWith(lastLongNumber + "!") ||
                    (longNumber.contains(lastLongNumber + "!")
                            && longNumber.replace(lastLongNumber + "!", "").contains("!")));
            if (skip) {
                i++;//与上一节点相同或是其下级,跳过
                continue;
            }
            lastLongNumber = longNumber;
            final TreeNode childNode = new TreeNode();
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
                    getView().showTipNotification(ResManager.loadKDString("部分行政组织不在视图中。",
                            "AdministratorEditPlugin_46", "bos-permission-formplugin", new Object[0]),
                            Integer.valueOf(2000));
                    return;
                }
                //如果nextlongnumber以当前的orgnumber+"!"开头则说明有下级。
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<>());
                }
            }
            node.addChild(childNode);
            i++;//集合下标累计
        }
        this.getPageCache().put("AdminOrgTreeRoot", SerializationUtils.toJsonString(node));
        tv.addNode(node);
    }

    /**
     * The candidate apps follow the given admin's range through initAppTree, with ancestor
     * fallback in queryAppRootNodeByAdmin.
     */
    private void loadAppTree(String parentAdminId) {
        //加载待选应用树
        this.initAppTree("apptree", parentAdminId);
    }

    /**
     * The selected tree prefers the admin's cached pending tree over the database.
     */
    private void loadSelAppTree(String adminId) {
        //加载已选应用树
        this.initAppTree("selectedapptree", adminId);
    }

    /**
     * Loads the stored children of an admin node and adds them under it; addNodesToParent also
     * clicks the first child.
     */
    private void queryAdminTreeNodeChildren(String nodeId) {
        final TreeView adminTreeView = (TreeView) this.getControl("administratortree");
        final Set<Map<String, String>> adminDatas = this.getAdminisByParentId(nodeId);
        final boolean addNodesToParent = this.addNodesToParent(adminDatas, adminTreeView, nodeId);
        if (!addNodesToParent) {
            return;
        }
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {
        // Lazy expansion for every registered tree. First it works out the focused admin and its
        // parent, trusting the stored parent over the one cached in the node. Admin-tree expands
        // go through the same unsaved-work dialogs as clicks. Candidate org trees expand from the
        // parent admin's range, or from the full view under the virtual admin; selected trees
        // expand from the focused admin's own list.
        final TreeView tv = (TreeView) treeNodeEvent.getSource();
        final String nodeId = (String) treeNodeEvent.getNodeId();
        final TreeNode focusAdminTreeNode = this.getFocusAdminTreeNodeFromCache();
        if (focusAdminTreeNode == null) {
            return;
        }
        String focusAdminId = focusAdminTreeNode.getId();

        //获取管理员树上的选中节点id
        TreeView adminTree = (TreeView) this.getView().getControl("administratortree");
        String curFocusNodeId = adminTree.getTreeState().getFocusNodeId();
        String curFocusParentNodeId = "";
        if (StringUtils.isEmpty(curFocusNodeId)) {
            curFocusNodeId = focusAdminId;
            curFocusParentNodeId = focusAdminTreeNode.getParentid();
        } else {
            curFocusParentNodeId = (String) adminTree.getTreeState().getFocusNode().get("parentid");
        }

        //该选中节点的上级管理员
        String parentAdminId = null;
        // The placeholder has no stored record, so its parent comes from the tree state alone.
        if (!curFocusNodeId.equals("-2")) {
            parentAdminId = getParentAdminId(curFocusNodeId);
        }
        if (StringUtils.isNotEmpty(parentAdminId) && !curFocusParentNodeId.equals(parentAdminId)) {
            //用获取到的上级管理员id替换掉缓存中的父级管理员id
            curFocusParentNodeId = parentAdminId;
        }
        switch (tv.getKey()) {
            case "administratortree":
                final String preFocusAdminId = focusAdminId;
                this.getPageCache().put("admintreefocus_previous", preFocusAdminId);
                final String eventInfo1 = "queryTreeNodeChildren_AdminTree_NewAdmin$" + nodeId;
                final String eventInfo2 = "queryTreeNodeChildren_AdminTree_CurAdmin$" + nodeId + "$" + preFocusAdminId;
                if (this.checkNeedContinueEditNewAdmin(nodeId, eventInfo1) || this.checkNeedContinueEditCurAdmin(nodeId,
                        eventInfo2)) {
                    break;
                }
                this.queryAdminTreeNodeChildren(nodeId);
                break;
            case "orgtree":
                // 当父级管理员是虚拟管理员的时候单独处理
                if (isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "15");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusParentNodeId);
                }
                break;
            case "adminorgtree":
                // 根节点不需要展开
                if (nodeId.equals("-1")) {
                    return;
                }
                // 当父级管理员是虚拟管理员的时候单独处理
                if (isVirtualAdmin(curFocusParentNodeId)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "01");
                } else {
                    // An admin without administrative orgs borrows the nearest ancestor's, as
                    // loadAdminOrgTree did when building the tree; getSuitableAdminId returns the
                    // virtual admin id when no ancestor has any.
                    curFocusParentNodeId = this.getSuitableAdminId(curFocusParentNodeId);
                    if (isVirtualAdmin(curFocusParentNodeId)) {
                        querySpecificTreeNodeChildren(tv, nodeId, "01");
                    } else {
                        commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusParentNodeId);
                    }
                }
                break;
            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", curFocusNodeId);
                break;
            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", curFocusNodeId);
                break;
            // App trees are built whole, so expanding needs no loading.
            case "apptree":
                break;
            case "selectedapptree":
                break;
        }
    }

    /**
     * 获取有行政组织的管理员id
     * 当前管理员没有行政组织时向上查找父级管理员,找不到时返回虚拟管理员id
     */
    private String getSuitableAdminId(String adminId) {
        List<String> orgDatas = new ArrayList<>();//0:id,1:name,2:longnumber
        if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
            if (orgDatas == null || orgDatas.isEmpty()) {
                String newParentAdminId = null;
                //向上递归次数上限
                int maxRecursiveLevel = 100;
                // Bounded at 100 steps, so the walk ends even if parent links loop.
                while ((orgDatas == null || orgDatas.isEmpty()) && (maxRecursiveLevel > 0)) {
                    newParentAdminId = this.getParentAdminId(adminId);
                    if (StringUtils.isEmpty(newParentAdminId) || "0".equals(newParentAdminId) || isVirtualAdmin(newParentAdminId)) {
                        // 没有可用的父级管理员,返回虚拟管理员id
                        adminId = this.getVirtualAdminId();
                        break;
                    }
                    orgDatas = queryOrgLongNumberByAdmin(newParentAdminId, "01");
                    maxRecursiveLevel--;
                    adminId = newParentAdminId;
                }
            }
        }
        return adminId;
    }



	/**
	 * 展现某一层级展开的树形数据，不影响其他已展开的子树
	 * @param tv          树视图
	 * @param nodeId      展开的节点id
	 * @param orgViewType 组织视图类型
	 * @param adminId     管理员id
	 */
	public void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, String adminId) {
		// Adds the direct children of an expanded node from the admin's org list: entries whose
		// long number lies under the node's and not under the last one added. A child gets an
		// empty children list when the next entry extends it. If the root or the expanded node is
		// checked, the new nodes are checked too, so a checked parent keeps its subtree checked.
		String lastLongNumber = "_";
		String orgDataCacheKey =null;
		String errorMsgNotInView = null;
		String errorMsgNotInView2 = null;
		
		if (orgViewType.equals("15")) {
			// 业务单元
			orgDataCacheKey = "_orgDatas";
			errorMsgNotInView = ResManager.loadKDString("该业务单元不在视图中。", "AdministratorEditPlugin_47", "bos-permission-formplugin", new Object[0]);
			errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。", "AdministratorEditPlugin_44", "bos-permission-formplugin", new Object[0]);
		} else if (orgViewType.equals("01")) {
			// 行政组织
			orgDataCacheKey = "_AdminOrgDatas";
			errorMsgNotInView = ResManager.loadKDString("该行政组织不在视图中。", "AdministratorEditPlugin_48", "bos-permission-formplugin", new Object[0]);
			errorMsgNotInView2 = ResManager.loadKDString("部分行政组织不在视图中。", "AdministratorEditPlugin_46", "bos-permission-formplugin", new Object[0]);
		}
		
		// 展开已选组织视图中某一树形子节点
		String orgDataStr = getPageCache().get(adminId + orgDataCacheKey);
		List<String> orgDatas = new ArrayList<>();
		// An empty JSON list "[]" counts as no cache, and the stored list is used instead.
		if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
		}
		// 待查询子节点信息行政组织&业务单元 id对应的长编码
		Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
		// This is the long number of the expanded node in the default view; when it is null, the
		// node is not in that view and nothing is added.
		String checkedNodeLongNumber = (String) checkedNodeLongInfo.get("number"); // null为不在对应视图中
		if (checkedNodeLongNumber == null) {
			getView().showTipNotification(errorMsgNotInView, 7000);
			return;
		}
		int size = orgDatas.size();
		int i = 0;

		List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
		boolean isCheck = false;
		for (String checkedNodeId : checkedNodeIds) {
			if ("-1".equals(checkedNodeId) || nodeId.equals(checkedNodeId)) {
				isCheck = true;
				break;
			}
		}
		List<TreeNode> nodes = new ArrayList<>();
		for (String orgData : orgDatas) {
			String orgName = orgData.split("_split_")[1];
			String[] orgDataArr = orgData.split("_split_");
			if (orgDataArr.length < 3) continue;
			String orgLongNumber = orgDataArr[2];
			if (null == orgLongNumber || orgName == null) {
				getView().showTipNotification(errorMsgNotInView2, 7000);// 存在组织不属于指定的视图中。
				i++;
				continue;
			}
			// 此单元位于此次展开的树形根节点下 && 产生新的不同的树形结构
			if (!orgLongNumber.equals(checkedNodeLongNumber) && orgLongNumber.startsWith(checkedNodeLongNumber + "!") 
					&& !orgLongNumber.startsWith(lastLongNumber + "!") && !orgLongNumber.equals(lastLongNumber) ) {
				// Expanding "A" with [A!B, A!B!C, A!D] adds A!B and A!D; A!B!C lies under A!B and
				// is skipped, and A!B gets a children list because A!B!C follows it.
				TreeNode node = new TreeNode();
				node.setParentid(nodeId);
				if (i + 1 < size) {
					// 查看下一个节点的信息，若其作为本节点的子节点，则将本节点的children设为空集合
					String nextOrg = orgDatas.get(i + 1);
					String[] orgDataArrNext = nextOrg.split("_split_");
					if (orgDataArrNext.length < 3) continue;
					String nextLongNumber = orgDataArrNext[2];
					if (nextLongNumber.startsWith(orgLongNumber + "!")) {
						node.setChildren(new ArrayList<TreeNode>());
					}
				}
				node.setId(orgData.split("_split_")[0]);
				node.setText(orgData.split("_split_")[1]);
				nodes.add(node);
				lastLongNumber = orgLongNumber;
			}
			i++;
		}
		tv.addNodes(nodes);
		if (isCheck) {
			tv.checkNodes(nodes);
		}
	}

	/**
	 * 展开某一层级下的树形树结构，不影响其他已展开的子树
	 * @param tv          树视图
	 * @param nodeId      展开的节点id
	 * @param orgViewType 业务单元/行政组织类型id
	 */
	public void querySpecificTreeNodeChildren(TreeView tv, String nodeId, String orgViewType) {

		// Used under the virtual admin, whose range is the whole view. The children come straight
		// from the org service, without disabled or frozen orgs and ordered by long number. They
		// are also grafted into the cached root so later check handling finds them. View type "01"
		// is passed as view id 1.
		Long orgViewTypeLong = 15L;
		String orgRootCacheKey = null;
		if (orgViewType.equals("15")) {
			orgViewTypeLong = 15L;
			orgRootCacheKey = "orgTreeRoot";
		} else if (orgViewType.equals("01")) {
			orgViewTypeLong = 1L;
			orgRootCacheKey = "AdminOrgTreeRoot";
		}
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewTypeLong);
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		param.setId(Long.parseLong(nodeId));
		param.setOrderBy("longNumber");       // 按长编码排序
		List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
		tv.addNodes(childNodes);


		String orgTreeRootStr = getPageCache().get(orgRootCacheKey);

		TreeNode treeNode = null;
		TreeNode orgTreeRoot = null;
		// A cached "null", written when no root was known, is treated as empty.
		if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
			orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
			// 1.获取缓存中的树形根节点
			// 2.查看缓存中根节点对应的树形结构中是否包含展开节点
			treeNode = orgTreeRoot.getTreeNode(nodeId, 100);
			// 3.将子节点添加到所选根节点的对应树结构下
			treeNode.addChildren(childNodes);
		}

		// 4.更新页面缓存
		this.getPageCache().put(orgRootCacheKey, SerializationUtils.toJsonString(orgTreeRoot));

	}



	/**
	 * Returns, keyed by org id as text, the long number and full name of each org in the default
	 * view of the given tree type; a null or empty id set returns an empty map without querying.
	 */
	public static Map<String, Map<String, Object>> getOrgLongProperty(String ovType, Set<Long> orgIds) {
		Map<String, Map<String, Object>> mp = new HashMap<>();
		if (orgIds == null || orgIds.size() == 0)
			return mp;
		QFilter viewDefaultFilter = new QFilter("view.isdefault", "=", "1");
		QFilter viewTypeFilter = new QFilter("view.treetype", "=", ovType);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		ORM ormOV = ORM.create();
		try (DataSet ds = ormOV.queryDataSet(OrgServiceHelper.class.getName(), "bos_org_structure",
				"org,longnumber,fullname",
				new QFilter[] { viewDefaultFilter, viewTypeFilter, orgFilter })) { // 通过orgid获取默认视图中的长编码
			Map<String, Object> map;
			for (Iterator<Row> iter = ds.iterator(); iter.hasNext();) {
				map = new HashMap<>();
				Row row = iter.next();
				map.put("number", row.getString("longnumber"));
				map.put("name", row.getString("fullname"));
				mp.put(row.getString("org"), map);
			}
		}
		return mp;
	}
	
	
	/**
	 * 从管理员一已改为管理员二，二重新选树进行保存（保存前为管理员一）
	 * @param  user  当前选定的管理员对象
	 * @return true 为登录用户移交自身管理员职能时已弹出确认框
	 */
	private boolean admin2Other(DynamicObject user) {		
		// Compares the chosen user with the one remembered when the node was clicked. A different
		// user marks a hand-over (perm2Other). When the admin being handed over is the login
		// user's own, the first save of the round asks for confirmation. In every other case the
		// once-per-round flag is cleared and saving continues.
		Long userId = user.getLong("id");
		
		// 管理员二 执行 “管理员职能转移”
		String tree2UserJson = getPageCache().get("treeNodeClickUserRelation");
		if (tree2UserJson != null) {
			// The stored user is deserialized with the current user's entity type, so the two can
			// be compared by primary key.
			DynamicObject treeNodeClickUserRelation = (DynamicObject) DataEntitySerializer.deSerializerFromString(tree2UserJson, user.getDataEntityType());
			String treeNodeClickUserId = treeNodeClickUserRelation.getPkValue().toString();
			
			// 登录用户非被转移权限用户 验证此登录用户权限保存后是否合法
			String loginUserId = RequestContext.get().getUserId();
			
			// 判断在此轮单个用户职能转移操作中是否已经弹出确认对话框
			String isFirstSave = getPageCache().get("firstSave");
			
			if (treeNodeClickUserId.equals(userId.toString()) == false) {
				getPageCache().put("perm2Other", "true");
				if (isFirstSave == null && loginUserId.equals(treeNodeClickUserId)) {
					// 登录用户执行管理员职能转移操作
					getPageCache().put("firstSave", "true");
					this.getView().showConfirm(ResManager.loadKDString("若把管理员职能移交给", "AdministratorEditPlugin_49", "bos-permission-formplugin", new Object[0]) + user.get("name") + ResManager.loadKDString("，需立即退出基础服务", "AdministratorEditPlugin_50", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
							new ConfirmCallBackListener("exitCallBack", this));
					return true;
				}
			}
			getPageCache().remove("firstSave"); 	// 不论是否进入上面条分支，最后都删除缓存
		}
		return false;
	}
	
	/**
	 * 去除已选业务单元列表中没有选中的业务单元信息
	 */
	private boolean deleteSelBizUnitTreeNodeCasacade(DynamicObject[] adminObjs) {
		
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;
		
		// Removes pending-deleted business units from each loaded admin, unless the same id was
		// added again. An admin left with none is reported for deletion, with names joined by '、'
		// and ids by '_'. The focused admin is not reported when it has pending additions, since
		// save gives it new units. Returns whether any admin was reported.
		String toDeleteBizUnitIdsJson = this.getPageCache().get("todel_bizunitIds");
		if (StringUtils.isEmpty(toDeleteBizUnitIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDeleteBizUnitIds = SerializationUtils.fromJsonString(toDeleteBizUnitIdsJson, Set.class);
		
		// 级联删除，收集没有任何权限的用户名进行提示
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		
		String toAddBizUnitIdsJson = this.getPageCache().get("toadd_bizunitIds");
		Set<String> toAddBizUnitIds = new HashSet<>();
		if (toAddBizUnitIdsJson != null) {
			toAddBizUnitIds = SerializationUtils.fromJsonString(toAddBizUnitIdsJson, Set.class);
		}
		
		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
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
					if (toAddBizUnitIds.contains(selBizUnitId) || !toDeleteBizUnitIds.contains(selBizUnitId)) {
						continue; 
					}
					bizUnitObjs.remove(i);
					
					// Focused admin with {U1}, U1 removed and U2 pending add: its list empties but
					// it is not reported, while a lower admin holding only U1 is reported.
					if (bizUnitObjs.size() == 0 && (((adminId.equals(focusNodeId)) && toAddBizUnitIds.isEmpty()) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName);
						name.append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
					}
				}

				if (bizUnitObjs != null && bizUnitObjs.size() != 0) {
					adminObj.set("bizlist", bizUnitObjs);
				} else {
					// An emptied list is stored on the object as null.
					adminObj.set("bizlist", null);
				}
			
			}
		}
		
		this.getPageCache().put("toDeleteAdminObjsName", name.toString());
		this.getPageCache().put("toDeleteAdminObjsIds", sbid.toString());
		
		return isEmpty;
	}
	
	/**
	 *  管理组织（行政组织）权限 去除已选行政组织列表中没有选中的行政组织信息
	 * @param adminObjs
	 */
	private boolean deleteSelAdminOrgTreeNode(DynamicObject[] adminObjs) {
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;

		// Removes pending-deleted administrative orgs from every loaded admin. When an admin's
		// list empties, the loop moves to the next admin without the write-back, since the
		// removals are already on the collection that will be saved. Returns whether any admin's
		// list emptied.
		String toDelAdminOrgIdsJson = this.getPageCache().get("todel_adminOrgIds");
		if (StringUtils.isEmpty(toDelAdminOrgIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelAdminOrgIdsJson, Set.class);

		// 级联删除，收集没有任何权限的用户名进行提示
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		

		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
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
					} else {
						continue;
					}
					
					if (adminOrgObjs.size() == 0 && (((adminId.equals(focusNodeId)) ) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName).append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
						// 列表已清空，跳过回写直接处理下一个管理员
						continue adminLoop;
					}
				}

				if (adminOrgObjs != null && adminOrgObjs.size() != 0) {
					adminObj.set("entry_adminorg", adminOrgObjs);
				} else {
					adminObj.set("entry_adminorg", null);
				}

			}
		}
		
		return isEmpty;

	}
	
	
	/**
	 * 应用列表中去除选定节点对应的应用信息
	 */
	private boolean deleteSelAppTreeNode(DynamicObject[] adminObjs) {
		
		// 根据去除后的结果更新或删除对应管理员的职能
		boolean isEmpty = false;
		
		// Same as for administrative orgs but with apps; stored app ids are compared as "id#app"
		// because the pending set holds tree node ids.
		String toDelIdsJson = this.getPageCache().get("todel_appIds");
		if (StringUtils.isEmpty(toDelIdsJson)) {
			return isEmpty;
		}
		Set<Object> toDelIds = SerializationUtils.fromJsonString(toDelIdsJson, Set.class);
		
		StringBuilder name = new StringBuilder();
		StringBuilder sbid = new StringBuilder();
		
		String focusNodeJson = this.getPageCache().get("focus_AdminTreeNode");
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
					if (toDelIds.contains(selId + "#app")) {
						appObjs.remove(i);
					}
					
					if (appObjs.size() == 0 && (((adminId.equals(focusNodeId))) || (!adminId.equals(focusNodeId))) ) {
						name.append(adminUserName).append('、');
						if (sbid.length() > 0) {
							sbid.append('_');
						}
						sbid.append(adminId);
						isEmpty = true;
						// 列表已清空，跳过回写直接处理下一个管理员
						continue adminLoop;
					}
				}

				if (appObjs != null && appObjs.size() != 0) {
					adminObj.set("entry_app", appObjs);
				} else {
					adminObj.set("entry_app", null);
				}
			}
		}
		
		return isEmpty;

	}
	
	/**
	 * 获取当前管理员及其所有下级管理员对象及其相关信息
	 */
	private DynamicObject[] loadFocusNodeAndChildren() {
		// Loads all admins of the current type and collects the user ids reachable from the form's
		// user: that user and the users of admins below it. It then reloads those admins with
		// business units, administrative orgs and apps. The lookup follows the user selected in
		// the form, which may differ from the stored one.
		DynamicObject[] allAdminObjs = BusinessDataServiceHelper.load("perm_admin", "id,user,parent", new QFilter[] { this.getAdminTypeFilter() });

		// 获取当前操作节点id
		Set<String> userIds = new HashSet<String>();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null) {
			this.findChildren(allAdminObjs, user.getPkValue().toString(), userIds, true);
		}
		Set<Long> userLongIds = new HashSet<>(userIds.size());
		for (String userId : userIds) {
			userLongIds.add(Long.valueOf(userId));
		}
		
		QFilter userFilter = new QFilter("user", "in", userLongIds);
		QFilter[] filters = new QFilter[] { userFilter, this.getAdminTypeFilter() };
		
		return BusinessDataServiceHelper.load("perm_admin", "id,bizlist,user,bizlist.biznumber,parent,entry_adminorg.adminorg, entry_app.app", filters);

	}
	
   private List<Long> getAllAdminUserIds() {
		// Reads the user of every perm_admin across all admin types, skipping empty ids; callers
		// use it so one user cannot hold two admin records.
		List<Long> ids = new ArrayList<>();
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_admin", "user", null);
		if (dynamicObjects != null && dynamicObjects.length > 0) {
			for (DynamicObject dObj : dynamicObjects) {
				Long userId = dObj.getLong("user_id");
				if (userId != null && userId != 0L) {
					ids.add(userId);
				}
			}
		}
		return ids;
	}
	
   @Override
   public void treeNodeCheck(TreeNodeCheckEvent event) {
	    // Keeps check marks and selection caches in step. Checking root "-1" checks all top-level
	    // candidate nodes, each raising its own check event, or every org in the selected list.
	    // Unchecking it clears all marks and that tree's cache. Checking a candidate org pulls in
	    // its stored descendants. Checking a selected org checks its descendants in the list, and
	    // an org not in the view ends the handling.
	    TreeView tv = (TreeView) event.getSource();
		String nodeId = (String) event.getNodeId();
		Boolean checked = event.getChecked();
		String treeViewKey = tv.getKey();
   
		String selectedOrgTreeNodeIds = "selectedorgtree";
		String selectedAdminOrgTreeNodeIds = "selectedadminorgtree";
		
		String treeNodeCacheKey = null;
		String orgViewType = "15"; // 01、15 代表行政组织、业务单元
		
		if ("-1".equals(nodeId)) {
			// 点击【全部...】选项进行根节点触发而触发的勾选事件
			if (checked) {
				if ("orgtree".equals(treeViewKey)) {
					treeNodeCacheKey = "orgTreeRoot";
					this.orgTreeNodeCheckAtRoot(tv, treeNodeCacheKey);
				} else if ("adminorgtree".equals(treeViewKey)) {
					treeNodeCacheKey = "AdminOrgTreeRoot";
					this.orgTreeNodeCheckAtRoot(tv, treeNodeCacheKey);
				} else if (selectedOrgTreeNodeIds.equals(treeViewKey)) {
					orgViewType = "15";
					this.selTreeNodeCheckAtRoot(tv, orgViewType);
				} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey)) {
					orgViewType = "01";
					this.selTreeNodeCheckAtRoot(tv, orgViewType);
				}
			} else {
				// 已选tab对应组织树取消根节点对应的勾选动作
				// 1.将目前树中已选择的节点取消选中
				tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
				// 2.清除对应的pagecache信息
				if (selectedOrgTreeNodeIds.equals(treeViewKey))
					getPageCache().remove("orgTreeSelectedNodeIds");
				else if ("orgtree".equals(treeViewKey))
					getPageCache().remove("orgTreeNodeIds");
				else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey))
					getPageCache().remove("AdminOrgTreeSelectedNodeIds");
				else if ("adminorgtree".equals(treeViewKey))
					getPageCache().remove("AdminOrgTreeNodeIds");
			}
			return;
		}

		// 树形结构勾选状态变动的处理
		if ("orgtree".equals(treeViewKey) && checked) {
			checkOrgTreeNode(tv, nodeId, "15");
		} else if ("adminorgtree".equals(treeViewKey) && checked) {
			checkOrgTreeNode(tv, nodeId, "01");
		} else if (selectedOrgTreeNodeIds.equals(treeViewKey) && checked) {
			boolean checkSelOrgTreeNode = this.checkSelOrgTreeNode(tv, nodeId, "15");
			if (!checkSelOrgTreeNode) {
				return;
			}
		} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey) && checked) {
			boolean checkSelOrgTreeNode = this.checkSelOrgTreeNode(tv, nodeId, "01");
			if (!checkSelOrgTreeNode) {
				return;
			}
		}

		// 执行上述步骤后，更新已选的视图缓存数据
		if (selectedOrgTreeNodeIds.equals(treeViewKey)) {
			orgViewType = "15";
			modifySelNodesCache(tv, nodeId, checked, orgViewType);
		} else if (selectedAdminOrgTreeNodeIds.equals(treeViewKey)) {
			orgViewType = "01";
			modifySelNodesCache(tv, nodeId, checked, orgViewType);
		}
		
	}



  public void modifySelNodesCache(TreeView tv, String nodeId, Boolean checked, String orgViewType) {
    // On uncheck only the node's own id leaves the set, so descendants checked with it stay; on
    // check every id currently checked in the tree is added.
    String orgTreeSelNodesCacheKey = null;
    if (orgViewType.equals("01")) {
      orgTreeSelNodesCacheKey = "AdminOrgTreeSelectedNodeIds";
    } else if (orgViewType.equals("15")) {
      orgTreeSelNodesCacheKey = "orgTreeSelectedNodeIds";
    }
    String orgTreeSelectedNodeIdsJson = this.getPageCache().get(orgTreeSelNodesCacheKey);
    Set<String> orgTreeSelectedIds = new HashSet<String>();
    if (orgTreeSelectedNodeIdsJson != null) {
      orgTreeSelectedIds = SerializationUtils.fromJsonString(orgTreeSelectedNodeIdsJson, Set.class);
    }
    if (checked == false) {
      orgTreeSelectedIds.remove(nodeId);
    } else {
      List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
      for (String id : checkedNodeIds) {
        orgTreeSelectedIds.add(id);
      }

    }
    this.getPageCache().put(orgTreeSelNodesCacheKey, SerializationUtils.toJsonString(orgTreeSelectedIds));
  }

  public boolean checkSelOrgTreeNode(TreeView tv, String nodeId, String orgViewType) {
    // Checks every entry in the focused admin's org list whose long number starts with the node's
    // plus '!'. Checking "A!B" also checks "A!B!C" but not "A!BC". Returns false with a tip when
    // the node is not in the default view.
    String errMsgNotExist = null;
    String orgdataCacheKey = null;
    if (orgViewType.equals("01")) {
      errMsgNotExist = ResManager.loadKDString("视图中不存在该行政组织。", "AdministratorEditPlugin_51", "bos-permission-formplugin");
      orgdataCacheKey = "_AdminOrgDatas";
    } else if (orgViewType.equals("15")) {
      errMsgNotExist = ResManager.loadKDString("视图中不存在该业务单元。", "AdministratorEditPlugin_52", "bos-permission-formplugin");
      orgdataCacheKey = "_orgDatas";
    }

    Map<String, Object> map = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
    if (map != null && map.size() > 0) {
      List<String> orgDatas = new ArrayList<>();
      String adminId = (String) this.getModel().getValue("admintreefocus");
      String orgDataStr = this.getPageCache().get(adminId + orgdataCacheKey);
      if (StringUtils.isNotEmpty(orgDataStr)) {
        orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
      } else {
        if (StringUtils.isNotEmpty(adminId)) {
          orgDatas = this.queryOrgLongNumberByAdmin(adminId, orgViewType);
        }
      }
      List<TreeNode> nodeList = new ArrayList<>();
      for (String orgData : orgDatas) {
          String[] orgDataArr = orgData.split("_split_");
          if (orgDataArr.length < 3) {// 如果从缓存获得orgData，并且没有行政组织的长编码
              continue;
          }
          Object number = orgDataArr[2];
        if (number != null && number.toString().startsWith(map.get("number") + "!")) {
          TreeNode treeNode = new TreeNode("-1", orgData.split("_split_")[0], orgData.split("_split_")[1]);

          nodeList.add(treeNode);
        }
      }

      tv.checkNodes(nodeList);
      return true;
    }
    this.getView().showTipNotification(errMsgNotExist, 7000);
    return false;
  }

  public void selTreeNodeCheckAtRoot(TreeView tv, String orgViewType) {
    // Checks every org in the focused admin's list and adds all their ids to the selection cache,
    // merged with the ids already there.
    String treeCacheKey = "";
    String orgCacheKeySuffix = "";
    if (orgViewType.equals("15")) {
      treeCacheKey = "orgTreeSelectedNodeIds";
      orgCacheKeySuffix = "_orgDatas";
    } else if (orgViewType.equals("01")) {
      treeCacheKey = "AdminOrgTreeSelectedNodeIds";
      orgCacheKeySuffix = "_AdminOrgDatas";
    }

    String orgTreeSelectedNodeIdsJson = this.getPageCache().get(treeCacheKey);

    Set<String> orgTreeSelectedIds = new HashSet<String>(1000);
    if (StringUtils.isNotEmpty(orgTreeSelectedNodeIdsJson)) {
      orgTreeSelectedIds = SerializationUtils.fromJsonString(orgTreeSelectedNodeIdsJson, Set.class);
    }

    List<String> orgDatas = new ArrayList<>();

    String adminId = (String) this.getModel().getValue("admintreefocus");
    String orgDataStr = this.getPageCache().get(adminId + orgCacheKeySuffix);
    if (StringUtils.isNotEmpty(orgDataStr)) {
      orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
    } else {
      if (StringUtils.isNotEmpty(adminId)) {
        if ("orgTreeSelectedNodeIds".equals(treeCacheKey)) {
          orgDatas = queryOrgLongNumberByAdmin(adminId, "15");
        } else if ("AdminOrgTreeSelectedNodeIds".equals(treeCacheKey)) {
          orgDatas = queryOrgLongNumberByAdmin(adminId, "01");
        }
      }
    }

    List<TreeNode> nodes = new ArrayList<>(orgDatas.size());
    for (String orgData : orgDatas) {
      TreeNode treeNode = new TreeNode("-1", String.valueOf(orgData.split("_split_")[0]), orgData.split("_split_")[1]);
      orgTreeSelectedIds.add(orgData.split("_split_")[0]);
      nodes.add(treeNode);
    }

    tv.checkNodes(nodes);

    this.getPageCache().put(treeCacheKey, SerializationUtils.toJsonString(orgTreeSelectedIds));
  }

  
  // 根节点默认是勾选状态
  public void orgTreeNodeCheckAtRoot(TreeView tv, String treeNodeCacheKey) {
    // Uses the cached candidate root. A real org root is checked and a check event raised for it.
    // Under the virtual root "-1", each child is checked and gets its own event, so
    // checkOrgTreeNode pulls in each child's descendants.
    String orgTreeRootCache = this.getPageCache().get(treeNodeCacheKey);
    if (StringUtils.isNotEmpty(orgTreeRootCache)) {
      TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
      if (rootOrgNode != null) {
        // 非虚拟行政组织节点，单独处理
        if (!rootOrgNode.getId().equals("-1")) {
          tv.checkNode(rootOrgNode);
          tv.treeNodeCheck(rootOrgNode.getParentid(), rootOrgNode.getId(), Boolean.TRUE);
        }
        // 若是虚拟行政组织节点，直接获取子节点进行勾选
        else {
          List<TreeNode> childNodes = rootOrgNode.getChildren();
          if (childNodes != null && !childNodes.isEmpty()) {
            tv.checkNodes(childNodes);
            for (int i = 0; i < childNodes.size(); i++) {
              TreeNode childNode = childNodes.get(i);
              tv.treeNodeCheck(childNode.getParentid(), childNode.getId(), Boolean.TRUE);
            }
          }
        }
      }
    }
  }
  

  private void checkOrgTreeNode(TreeView tv, String nodeId, String orgViewType) {
    // Checks a candidate org and every descendant the range admin holds. Descendants come from the
    // database rather than the loaded nodes, so unexpanded ones count. Those missing from the
    // cached tree are grafted under their parent, and are marked expandable when not leaves. The
    // same id set is written to the selection key that addOrg reads and to the tree's own id key.
    String orgChildNodesCacheKey = null;
    String orgRootNodeCacheKey = null;
    String orgSelNodeIdCacheKey = null;
    // The range admin is the focused admin's parent; for administrative orgs it moves up to the
    // nearest ancestor that has any.
    String adminId = (String) this.getModel().getValue("parent");
    if (orgViewType.equals("15")) {
      orgChildNodesCacheKey = "orgTreeNodeIds";
      orgRootNodeCacheKey = "orgTreeRoot";
      orgSelNodeIdCacheKey = "orgTreeSelectedNodeIds";
    } else if (orgViewType.equals("01")) {
      orgChildNodesCacheKey = "AdminOrgTreeNodeIds";
      orgRootNodeCacheKey = "AdminOrgTreeRoot";
      orgSelNodeIdCacheKey = "AdminOrgTreeSelectedNodeIds";
      adminId = this.getSuitableAdminId(adminId);
    }
    String orgTreeNodeIdsJson = this.getPageCache().get(orgChildNodesCacheKey);

    Set<String> ids = new HashSet<String>(1000);
    if (StringUtils.isNotEmpty(orgTreeNodeIdsJson)) {
      ids = SerializationUtils.fromJsonString(orgTreeNodeIdsJson, Set.class);
    }
    List<Map<String, String>> childrenTreeDatas =
        this.getOrgChildrenTreeData(new ArrayList<Map<String, String>>(), Long.parseLong(nodeId), adminId,
            this.getAdminTypeStr(), orgViewType);
    TreeNode treeRootFromCache =
        SerializationUtils.fromJsonString(this.getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
    List<TreeNode> forAddTreeNodes = new ArrayList<>(childrenTreeDatas.size());
    List<TreeNode> nodes2Check = new ArrayList<>(childrenTreeDatas.size());
    for (Map<String, String> childTreeDataMap : childrenTreeDatas) {
      TreeNode childNode = new TreeNode(childTreeDataMap.get("parentid"), childTreeDataMap.get("id"), childTreeDataMap.get("name"));
      
      // 缓存中存在此节点时不进行任何操作
      TreeNode treeNode = treeRootFromCache.getTreeNode(childTreeDataMap.get("id"), 100);
      if (treeNode == null) {
          TreeNode addChildNode = treeRootFromCache.getTreeNode(childTreeDataMap.get("parentid"), 100);
          if (addChildNode != null) {
              addChildNode.addChild(childNode);
              if ("false".equals(childTreeDataMap.get("isleaf")) || "0".equals(childTreeDataMap.get("isleaf"))) {
                  childNode.setChildren(new ArrayList<TreeNode>());
              }
          }
      }
      
      forAddTreeNodes.add(childNode);
      nodes2Check.add(childNode);
      ids.add(childNode.getId());
    }
    tv.addNodes(forAddTreeNodes);
    tv.checkNodes(nodes2Check);

    this.getPageCache().put(orgSelNodeIdCacheKey, SerializationUtils.toJsonString(ids));
    this.getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
    this.getPageCache().put(orgChildNodesCacheKey, SerializationUtils.toJsonString(ids));
  }

  public List<Map<String, String>> getOrgChildrenTreeData(final List<Map<String, String>> orgTreeData,
      final long parentid, final String adminId, final String adminTypeValue, final String orgViewType) {
    // Queries all enabled, unfrozen orgs in the view whose long number starts with the parent's
    // plus '!', which means every descendant, ordered by long number. For a real admin only orgs
    // on that admin's entry rows are returned, and the virtual admin gets all. View "01" maps to
    // view id 1 and "15" to 15. Returns null when the parent is not in the default view.
    final String langName = RequestContext.get().getLang().name();
    String entryTableName = "";
    String entryKeyField = "";
    String orgViewTypeValue = "";
    if (orgViewType.equals("01")) {
      entryTableName = "t_perm_adminorgentry";
      entryKeyField = "fadminorgId";
      orgViewTypeValue = "1";
    } else if (orgViewType.equals("15")) {
      entryTableName = "t_perm_adminbizentry";
      entryKeyField = "fbizorgId";
      orgViewTypeValue = "15";
    }
    DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber", new QFilter[] {
        new QFilter("view.isdefault", "=", "1"), new QFilter("view", "=", Long.valueOf(orgViewTypeValue)),
        new QFilter("org.id", "=", Long.valueOf(parentid)) });
    if (parentOrg == null) {
      return null;
    }
    
    // 虚拟管理员下不需要考虑管理员与行政组织的关联关系
    StringBuilder sqlBuilder = new StringBuilder();
    sqlBuilder.append(
        " select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
    sqlBuilder.append(" from t_org_structure os ");
	 if (!(isVirtualAdmin(adminId))) {
			  sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.")
					  .append(entryKeyField).append(" = os.FORGID ");
	 	     sqlBuilder.append(" left join t_perm_admin pa on pa.fid = pae.fid "); 
	 }
    sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
    sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName)
        .append("') ");
    sqlBuilder.append(" where os.FVIEWID ='").append(orgViewTypeValue).append("' and os.FLONGNUMBER like  ? ")
        .append(" and os.fisfreeze = '0' ");
    
    if (!(isVirtualAdmin(adminId))) {
    	sqlBuilder.append(" and pa.fid = ? ");
    }
    
    sqlBuilder.append(" order by longnumber ");
    // Parameters follow the placeholders: first the LIKE pattern, built as parent long number
    // "A!B" giving "A!B!%", then the admin id when the join on admin entries is present.
    SqlParameter[] params = null;
    if (!(isVirtualAdmin(adminId))) {
    	params = new SqlParameter[2];
    	params[1] = new SqlParameter(":pa.fid", Types.VARCHAR, (Object)adminId);
    } else {
    	params = new SqlParameter[1];
    } 
    { params[0] = new SqlParameter(":os.FLONGNUMBER", Types.VARCHAR, parentOrg.getString("longnumber") + "!%"); }
    
    DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {

      @Override
      public Map<String, String> handle(ResultSet rs) throws KDException {
        try {
          while (rs.next()) {
            Map<String, String> map = new HashMap<String, String>();
            // Rows without an org id are skipped; the handler fills orgTreeData directly and
            // returns null.
            if (rs.getString("org") == null
                || (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org")))) {
              continue;
            }
            map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
            map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
            map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
            map.put("isleaf", rs.getString("isleaf"));
            orgTreeData.add(map);
          }
          return null;
        } catch (SQLException e) {
          throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        }
      }
    });
    return orgTreeData;
  }

  
  private void updateDelIdsCache(Set<String> ids, boolean isToDelete, String toDelCacheKey) {
      // Adds or removes the ids in a JSON set stored under the key, and writes it back only when
      // the set changed.
      String toDeleteIdsJson = this.getPageCache().get(toDelCacheKey);// 缓存中存储的待删除节点ID
      Set<Object> toDeletegIdSet = new HashSet<>();
      if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
          toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
      }
      
      boolean idsChanged = false;
      if(isToDelete) {
          idsChanged = toDeletegIdSet.addAll(ids);
      } else {
          idsChanged = toDeletegIdSet.removeAll(ids);
      }
      if(idsChanged) {
          this.getPageCache().put(toDelCacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
      }
  }
  
  private void updateAddIdsCache(Set<String> ids, boolean isToAdd, String cacheKey) {
      // Same as updateDelIdsCache, for the pending-add set.
      String toAddIdsJson = this.getPageCache().get(cacheKey);
      Set<Object> toAddIdSet = new HashSet<>();
      if(StringUtils.isNotEmpty(toAddIdsJson)) {
          toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
      }
      
      boolean idsChanged = false;
      if (isToAdd) {
          idsChanged = toAddIdSet.addAll(ids);
      } else {
          idsChanged = toAddIdSet.removeAll(ids);
      }
      if (idsChanged) {
          this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
      }
  }
  
  /**
   * 初始化管理员树
   * @param isClick 是否触发当前管理员节点的点击
   * @return 
   */
  private boolean initSuperAdminTree(final boolean isClick) {
      // Rebuilds the admin tree from the database. The single type-"10" admin is the root, the
      // login user's admin is its only child when different, and that admin's direct children sit
      // below. The tree is cached as adminTreeRootCache. With isClick, the login user's admin is
      // clicked to load the form. A missing root or login admin shows an error and returns false.
      final QFilter adminTypeFilter = this.getAdminTypeFilter();
      final String userId = RequestContext.get().getUserId();
      TreeView adminTree  = this.getView().getControl("administratortree");
      adminTree.deleteAllNodes();
	  
	  QFilter superadministratorfilter=new QFilter("type", "=","10");		  //根管理员，只能有一个
	  DynamicObject superAdmin = null;
      try {
    	  superAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user", new QFilter[] {adminTypeFilter,superadministratorfilter});
	} catch (Exception e) {
		this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！", "AdministratorEditPlugin_84", "bos-permission-formplugin"));
		logger.error("initSuperAdminTree方法通过loadSingleFromCache查询根管理员出现异常", e);
		return false;
	}
      
	  if(superAdmin == null) {
		  this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！", "AdministratorEditPlugin_84", "bos-permission-formplugin"));
		  return false;
	  }
	  // The root's id is cached as superAdminId, and isVirtualAdmin compares against it
	  // everywhere.
	  this.getPageCache().put("superAdminId", superAdmin.getString("id"));
	  
	  DynamicObject curAdmin = null;
	  // The login user's admin is loaded only when it is not the root's user; otherwise the root
	  // object is reused, and the later reference checks against superAdmin tell the two cases
	  // apart.
	  if (!superAdmin.getString("user_id").equals(userId)) {
		  try {
			  curAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user, parent", new QFilter[] {adminTypeFilter,new QFilter("user", "=", Long.valueOf(userId))});
		} catch (Exception e) {
			logger.error("initSuperAdminTree方法通过loadSingleFromCache查询当前管理员出现异常", e);
			this.getView().showErrorNotification(ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！", "AdministratorEditPlugin_85", "bos-permission-formplugin"));
			return false;
		}
		  if(curAdmin == null) {
			  this.getView().showErrorNotification(ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！", "AdministratorEditPlugin_85", "bos-permission-formplugin"));
			  return false;
		  }
	  } else {
		  curAdmin = superAdmin;
	  }
	  
	  TreeNode rootNode = new TreeNode();
	  DynamicObject superAdminUser = (DynamicObject) superAdmin.get("user");
	  rootNode.setParentid("");
	  rootNode.setId(superAdmin.getString("id"));
	  rootNode.setText(superAdminUser.getString("name"));
	  rootNode.setIsOpened(true);
	  rootNode.setData(superAdminUser.getLong("id"));
	
	  TreeNode curAdminNode = null;
	  
	  if(curAdmin != superAdmin) {
		  // 如果当前用户本身不是根管理员
		  DynamicObject curAdminUser = curAdmin.getDynamicObject("user");
		  curAdminNode = new TreeNode(superAdmin.getString("id"), curAdmin.getString("id"), curAdminUser.getString("name"));
		  curAdminNode.setIsOpened(true);
		  curAdminNode.setData(curAdminUser.getLong("id"));
		  if(curAdmin.getDynamicObject("parent") != null && curAdmin.getDynamicObject("parent").getPkValue() != null){
			  String parentid = curAdmin.getDynamicObject("parent").getPkValue().toString();
		      this.getModel().setValue("parent",parentid);
		  }
		  
		  rootNode.addChild(curAdminNode);
	  }
	  
	  Set<Map<String, String>> datas = this.getAdminisByParentId(curAdmin.getString("id"));
	  Iterator<Map<String, String>> nodeInfo = datas.iterator();
	  while (nodeInfo.hasNext()) {
		  TreeNode newNode = new TreeNode();
		  Map<String, String> nodeData = nodeInfo.next();
		  newNode.setParentid(curAdmin.getString("id"));// 上级节点
		  newNode.setId(nodeData.get("id"));
		  newNode.setText(nodeData.get("name"));
		  if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
			  // 判断该节点是否叶子节点
			  newNode.addChildren(new ArrayList<TreeNode>());
		  }
		  newNode.setExpend(true);
		  if(curAdmin != superAdmin) {
		      curAdminNode.addChild(newNode);
		  } else {
			  rootNode.addChild(newNode);
		  }
	  }
	  adminTree.addNode(rootNode);
	  adminTree.focusNode(rootNode);
	  IPageCache pageCache = this.getPageCache();
	  pageCache.put("adminTreeRootCache", SerializationUtils.toJsonString(rootNode));
	  if(isClick) {
		  adminTree.treeNodeClick("", curAdmin.getString("id"));
	  }
	  return true;
  }



	// 构建组织树
	private void initBizUnitTree() {
		// 查询出业务单元
		OrgTreeParam param = new OrgTreeParam();
		// Builds the full business-unit candidate tree: a root "-1" above the view's top org, plus
		// that org's direct children. Only the top org's subtree, not "-1", is cached as
		// orgTreeRoot, so orgTreeNodeCheckAtRoot checks that org directly.
		param.setOrgViewId(15L);
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		TreeNode rootNode = new TreeNode();
		rootNode.setParentid("");
		rootNode.setId("-1");
		rootNode.setText(ResManager.loadKDString("待选业务单元", "AdministratorEditPlugin_43", "bos-permission-formplugin"));
		rootNode.addChildren(new ArrayList<TreeNode>());// 标识有子节点
		rootNode.setIsOpened(true);
		rootNode.addChild(firstOrgNode);
		// When the view has no top org, the error is shown and the control is left as it was.
		if (firstOrgNode == null) {
			getView().showErrorNotification(ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
					"AdministratorEditPlugin_86", "bos-permission-formplugin"));
			return;
		}
		param.setId(Long.parseLong(firstOrgNode.getId()));
		param.setOrderBy("longNumber");
		List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
		firstOrgNode.setChildren(childNodes);
		TreeView tv = getControl("orgtree");
		tv.deleteAllNodes();
		tv.addNode(rootNode);
		firstOrgNode.setParentid("-1");
		tv.addNode(firstOrgNode);// 业务组织根节点的父节点设为组织树根
		this.getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(firstOrgNode));
	}

	// 构建组织树
	private void initAdminOrgTree() {
		// 查询出行政组织
		OrgTreeParam param = new OrgTreeParam();
		// Same as initBizUnitTree for the administrative-org view, id 1, cached as
		// AdminOrgTreeRoot.
		param.setOrgViewId(1L);
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		TreeNode rootNode = new TreeNode();
		rootNode.setParentid("");
		rootNode.setId("-1");
		rootNode.setText(ResManager.loadKDString("待选行政组织", "AdministratorEditPlugin_45", "bos-permission-formplugin"));
		rootNode.setIsOpened(true);
		rootNode.addChild(firstOrgNode);
		if (firstOrgNode == null) {
			getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
					"AdministratorEditPlugin_87", "bos-permission-formplugin"));
			return;
		}
		param.setId(Long.parseLong(firstOrgNode.getId()));
		param.setOrderBy("longNumber");
		List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
		firstOrgNode.setChildren(childNodes);
		TreeView tv = getControl("adminorgtree");
		tv.deleteAllNodes();
		tv.addNode(rootNode);
		firstOrgNode.setParentid("-1");
		tv.addNode(firstOrgNode);// 行政组织根节点的父节点设为组织树根
		this.getPageCache().put("AdminOrgTreeRoot", SerializationUtils.toJsonString(firstOrgNode));
	}

	// 初始化应用树
	private void initAppTree(String treeViewKey, String adminId) {
		// For the selected tree, a pending cached tree wins over the database. Id "-1" skips the
		// database and shows an empty node. A freshly loaded selected tree is cached so later add
		// and remove actions work on it.
		boolean needLoadFromDB = true;
		TreeNode rootNode = new TreeNode();
		if (treeViewKey.equals("selectedapptree")) {
			String appDataCache = this.getPageCache().get(adminId + "_AppDatas");

			if (StringUtils.isNotEmpty(appDataCache)) {
				rootNode = SerializationUtils.fromJsonString(appDataCache,
						TreeNode.class);

				needLoadFromDB = false;
			}
		}
		if ("-1".equals(adminId)) {
			needLoadFromDB = false;
		}
		if (needLoadFromDB) {
			rootNode = queryAppRootNodeByAdmin(adminId, treeViewKey);
			// 把应用树的树形结构放入page cache里
			if (StringUtils.isNotEmpty(adminId) && treeViewKey.equals("selectedapptree")) {
				this.getPageCache().put(adminId + "_AppDatas",
						SerializationUtils.toJsonString(rootNode));
			}

		}
		TreeView tv = getControl(treeViewKey);
		tv.deleteAllNodes();
		tv.addNode(rootNode);
	}

	// 显示基本信息
	private void showBaseInfo(QFilter filter) {
		// Loads the admin matching the filter within the current admin type, and shows its user
		// and type.
		QFilter[] filters = new QFilter[] { filter, getAdminTypeFilter() };
		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,type", filters);
		DynamicObject user = (DynamicObject) admin.get("user");
		getModel().setValue("user", user.getPkValue());
		getModel().setValue("type", admin.get("type"));
	}

	// 获取指定超级管理员下的授权管理员
	private Set<Map<String, String>> getAdminisByParentId(String parentId) {
		// Returns one map per direct child that has a user: id, isleaf as text, and the user name
		// in the request language. A set has no order, so children appear in hash order.
		String langStr = RequestContext.get().getLang().name();
		// 过滤类型
		QFilter adminTypeFilter = getAdminTypeFilter();
		// 父ID过滤
		QFilter superadministratorfilter = new QFilter("parent", "=", parentId);
		DynamicObject[] userCollection = BusinessDataServiceHelper.load(
				"perm_admin", "id, user, isleaf", new QFilter[] { superadministratorfilter, adminTypeFilter });
		Set<Map<String, String>> administratorSet = new HashSet<Map<String, String>>();
		for (DynamicObject administratorObject : userCollection) {
			Map<String, String> map = new HashMap<String, String>();
			DynamicObject user = (DynamicObject) administratorObject.get("user");
			if (user != null) {
				map.put("isleaf", administratorObject.getString("isleaf"));
				// id作为name的标识
				map.put("id", administratorObject.getString("id"));
				map.put("name", ((ILocaleString) user.get("name")).get(langStr));
				administratorSet.add(map);
			}
		}
		return administratorSet;
	}

	// 添加节点到父亲节点上去
	private boolean addNodesToParent(Collection<Map<String, String>> dataInfo, TreeView treeView, String parentNodeId) {
		// Adds child nodes under parentNodeId in the control and in the cached trees. For the
		// admin tree, each child goes under the cached parent and through refreshPageCache, and
		// the first child is then clicked. For orgtree, the children are grafted into the cached
		// org root and checked.
		Iterator<Map<String, String>> nodeInfo = dataInfo.iterator();
		List<TreeNode> nodes = new ArrayList<>(dataInfo.size());
		// 获取缓存里的组织树
		String orgTreeRootStr = getPageCache().get("orgTreeRoot");
		TreeNode treeNode = null;
		TreeNode orgTreeRoot = null;
		if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
			orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
			treeNode = orgTreeRoot.getTreeNode(parentNodeId, 100);
		}
		// 获取缓存里的管理员树
		String adminTreeRootJson = getPageCache().get("adminTreeRootCache");

		TreeNode adminTreeRoot = SerializationUtils.fromJsonString(adminTreeRootJson, TreeNode.class);
		TreeNode adminParentNode = adminTreeRoot.getTreeNode(parentNodeId, 100);

		// 定义选中管理员树，第一个子节点
		TreeNode firstChildNode = null;
		while (nodeInfo.hasNext()) {
			TreeNode newNode = new TreeNode();
			Map<String, String> nodeData = nodeInfo.next();
			String nodeId = nodeData.get("id");
			if ("0".equals(nodeId)) {
				continue;
			}
			newNode.setParentid(parentNodeId);
			// id作为name的标识
			newNode.setId(nodeId);
			newNode.setText(nodeData.get("name"));
			if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
				// 非叶子节点标识有子节点
				newNode.addChildren(new ArrayList<TreeNode>());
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
				boolean refreshPageCache = refreshPageCache(newNode, true, false);
				if (!refreshPageCache) {
					return false;
				}
			} else if ("orgtree".equals(treeView.getKey())) {
				treeView.checkNode(newNode);
			}
		}
		// Both caches are written back after the loop; a missing org root is stored as null.
		getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(orgTreeRoot));
		getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeRoot));
		treeView.addNodes(nodes);
		// 选中第一个子节点
		if (firstChildNode != null) {
			treeView.focusNode(firstChildNode);
			treeView.treeNodeClick(firstChildNode.getParentid(), firstChildNode.getId());
		}
		return true;
	}

	private void adjustOrg(boolean isAdd, String orgViewType) {
		// Picks the candidate or the selected tree by isAdd, folds its checked nodes into the
		// pending list, and redraws the selected tree.
		String treeViewKey = null;
		String selTreeViewKey = null;
		if (orgViewType.equals("15")) {
			treeViewKey = "orgtree";
			selTreeViewKey = "selectedorgtree";
		} else if (orgViewType.equals("01")) {
			treeViewKey = "adminorgtree";
			selTreeViewKey = "selectedadminorgtree";
		}
		TreeView tree = isAdd ? (TreeView) getControl(treeViewKey) : (TreeView) getControl(selTreeViewKey);
		List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
		// 更新已选组织缓存
		adjustEntry(selectedNode, isAdd, orgViewType);
		buildSelectedOrgTree(orgViewType);

	}

	private void adjustEntry(List<Map<String, Object>> selectedNode, boolean isAdd, String orgViewType) {
		// For adds, queries the id, localized name and long number of each checked org in the
		// default view of the type. It merges them with the pending list through a set, so
		// duplicates vanish, and sorts by long number so the tree builders see parents before
		// children. For removals the list is only written back unchanged.
		String langName = RequestContext.get().getLang().name();
		String orgCacheKeySuffix = null;
		if (orgViewType.equals("15")) {
			orgCacheKeySuffix = "_orgDatas";
		}else if(orgViewType.equals("01")) {
			orgCacheKeySuffix = "_AdminOrgDatas";
		}

		List<String> orgDatas = new ArrayList<String>();
		// 构建页面缓存中的已选用户授权组织，存放长编码
		String adminId = (String) this.getModel().getValue("admintreefocus");
		String orgDataStr = this.getPageCache().get(adminId + orgCacheKeySuffix);
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId,orgViewType);
		}
		if (isAdd) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < selectedNode.size(); i++) {
				// The root "-1" is not an org and is left out of the id list.
				if (Long.parseLong(selectedNode.get(i).get("id").toString()) != -1) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(selectedNode.get(i).get("id"));
				}
			}
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT os.forgid,o.fname,os.flongnumber FROM t_org_org_l o ");
			sql.append(" left join T_ORG_Structure os on (o.fid=os.forgid and o.flocaleid = '").append(langName)
					.append("') ");
			sql.append(" left join t_org_viewschema ov on ov.fid = os.fviewid ");
			sql.append(" where  ov.FTREETYPE = '").append(orgViewType).append("' and ov.FISDEFAULT = '1' ");
			sql.append(" and o.fid in (").append(sb).append(')');
			sql.append(" and o.FLOCALEID='").append(langName).append("' ");
			sql.append(" order by os.flongnumber ");
			Set<String> orgAddDatas = DB.query(DBRoute.basedata, sql.toString(), null,
					new ResultSetHandler<Set<String>>() {
						@Override
						public Set<String> handle(ResultSet rs) throws SQLException {
							Set<String> set = new HashSet<String>(1000);
							while (rs.next()) {
								String orgsAndLongNumber = rs.getString(1) + "_split_" + rs.getString(2) + "_split_"
										+ rs.getString(3);
								set.add(orgsAndLongNumber);
							}
							return set;
						}
					});
			Set<String> orgDatas_ = new HashSet<String>(orgDatas);
			orgDatas_.addAll(orgAddDatas);
			orgDatas = new ArrayList<String>(orgDatas_);
			// Sorting by long number puts each org right before its descendants, as in "A", "A!B",
			// "A!B!C", "A!D"; entries with fewer than three parts compare as equal.
			orgDatas.sort(new Comparator<String>() {

				@Override
				public int compare(String org1, String org2) {
					String[] orgFromArr = org1.split("_split_");
					String[] orgToArr = org2.split("_split_");
					if(orgFromArr.length<3||orgToArr.length<3) return 0;
					String orgId1 = orgFromArr[2];
					String orgId2 = orgToArr[2];
					return orgId1.compareTo(orgId2);
				}
			});
		}
		// 存入页面缓存
		this.getPageCache().put(adminId + orgCacheKeySuffix, SerializationUtils.toJsonString(orgDatas));
	}

	private void buildSelectedOrgTree(String orgViewType) {
		// Redraws a selected org tree for the focused admin from the pending list, or else the
		// stored one. Only orgs not under the last added one become children of "-1", each
		// expandable when the next entry lies under it, and descendants load on expand. An empty
		// administrative-org list is labeled as the parent's range.
		String adminId = (String) this.getModel().getValue("admintreefocus");
		// 选中根节点不需要处理
		if (isVirtualAdmin(adminId)) {
			return;
		}
		String selTreeKey = null;
		String rootNodeText = "";
		String orgDataCacheKey = "";
		if (orgViewType.equals("15")) {
			selTreeKey = "selectedorgtree";
			rootNodeText = getSelBizUnitRootText();
			orgDataCacheKey = "_orgDatas";
		} else if (orgViewType.equals("01")) {
			selTreeKey = "selectedadminorgtree";
			rootNodeText = getSelAdminOrgRootNodeText();
			orgDataCacheKey = "_AdminOrgDatas";
		}
		TreeView tree = (TreeView) getControl(selTreeKey);
		tree.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("-1");
		root.setText(rootNodeText);
		root.setIsOpened(true);

		String lastLongNumber = "_";

		String orgDataStr = this.getPageCache().get(adminId + orgDataCacheKey);
		List<String> orgDatas = new ArrayList<String>();
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId,orgViewType);
		}

		int size = orgDatas.size();
		int i = 0;
		String firstOrgNodeId = null;
		for (String orgData : orgDatas) {
			String[] orgDataArr = orgData.split("_split_");
			if(orgDataArr.length<3) {
				continue;
			}
			String orgId = orgDataArr[0];
			String orgName = orgDataArr[1];
			String orglongNumber = orgDataArr[2];
			// 跳过已添加节点的下级组织
			if (null != orgId
					&& (!orglongNumber.startsWith(lastLongNumber + "!") && !orglongNumber.equals(lastLongNumber))) {
				TreeNode newNode = new TreeNode();
				newNode.setParentid("-1");
				newNode.setId(orgId);
				firstOrgNodeId = orgId;
				newNode.setText(orgName);
				if (i + 1 < size) {
					String nextOrgData = orgDatas.get(i + 1);
					String[] orgDataArrNext = nextOrgData.split("_split_");
					if (orgDataArrNext.length<3) {
						continue;
					}
					String nextLongNumber = orgDataArrNext[2];
					if (nextLongNumber.startsWith(orglongNumber + "!")) {
						newNode.addChildren(new ArrayList<TreeNode>());// 标识有子节点
					}
				}
				lastLongNumber = orglongNumber;
				root.addChild(newNode);
				i++;
			} else {
				i++;
			}
		}
		if (size == 0) {
			if (orgViewType.equals("15")) {
				root.setText(getSelBizUnitRootText());
			} else if (orgViewType.equals("01")) {
				root.setText(getSameAsParentRootNodeText());
			}
		} else {
			if (orgViewType.equals("15")) {
				root.setText(getSelBizUnitRootText());
			} else if (orgViewType.equals("01")) {
				root.setText(getSelAdminOrgRootNodeText());
			}
		}

		tree.addNode(root);

		// Expands the last top-level org added and loads its children.
		if (StringUtils.isNotEmpty(firstOrgNodeId)) {
			tree.queryTreeNodeChildren("-1", firstOrgNodeId);
			tree.expand(firstOrgNodeId);
		}
	}

	/**
	 * @return : String 行政组织树的根节点的文本
	 */
	private String getSelAdminOrgRootNodeText() {
		return ResManager.loadKDString("已选行政组织", "AdministratorEditPlugin_58", "bos-permission-formplugin");
	}

	/**
	 * @return : String 业务单元树的根节点的文本
	 */
	private String getSelBizUnitRootText() {
		return ResManager.loadKDString("已选业务单元", "AdministratorEditPlugin_57", "bos-permission-formplugin");
	}

	private void buildSelectedAppTree() {
		String adminId = (String) this.getModel().getValue("admintreefocus");
		// 选中根节点不需要处理
		if (!isVirtualAdmin(adminId)) {
			loadSelAppTree(adminId);
		}
	}

	private void loadData(String adminId) {
		// Loads the admin's exception users into the entry between beginInit and endInit, so no
		// change events fire, then refreshes the entry view. The two org queries run for their
		// side effect of caching the stored lists under the admin id, which replaces any pending
		// lists for it.
		QFilter administratorfilter = new QFilter("id", "=", adminId);
		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,entryentity.admin_exception_user",
				new QFilter[] { administratorfilter, getAdminTypeFilter() });
		if (null == admin) {
			return;
		}
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection extraUsers = admin.getDynamicObjectCollection("entryentity");
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("admin_exception_user");
		for (DynamicObject extraUser : extraUsers) {
			if (extraUser == null) {
				continue;
			}
			DynamicObject user = extraUser.getDynamicObject("admin_exception_user");
			if (null == user || StringUtils.isEmpty(user.getString("id"))) {
				continue;
			}
			vs.addRow(user.getString("id"));
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
		// 构建已选组织树缓存
		queryOrgLongNumberByAdmin(adminId, "15");
		// 构建已选行政组织树缓存
		queryOrgLongNumberByAdmin(adminId, "01");
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	private List<String> queryOrgLongNumberByAdmin(String adminId,String orgViewType) {
		// 组织名称取用户当前语言，并带出长编码
		String langName = RequestContext.get().getLang().name();
		// Reads an admin's business units ("15") or administrative orgs ("01") as
		// "id_split_name_split_longnumber" strings. It keeps enabled, unfrozen orgs in the default
		// view of that type, with names in the request language, sorted by long number. The result
		// also overwrites the admin's cache entry for that tab, replacing pending edits.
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
		sql.append(
				"SELECT os.forgid,o.fname,os.flongnumber ")
		.append(" FROM ").append(entryTableName).append(" pa ")
		.append(" left join t_org_org org on (org.fid=pa.").append(entryKeyField).append(" and org.fenable = '1')")
		.append(" inner join t_org_org_l o on (org.fid = o.fid and o.FLOCALEID = ?) ")
		.append(" left join T_ORG_Structure os on pa.").append(entryKeyField).append(" =os.forgid ")
		.append(" left join t_org_viewschema ov on ov.fid = os.fviewid ")
		.append(" where  ov.FTREETYPE = ? and ov.FISDEFAULT = '1' ")
		.append(" and os.fisfreeze = '0' ")
		.append(" and o.FLOCALEID = ? ")
		.append(" and pa.fid = ? ")
		.append(" order by os.flongnumber ");
		// Values follow the placeholders in order: locale for the name join, tree type, locale
		// again, admin id.
		Object[] params = new Object[] { langName, orgViewType, langName, adminId };
		List<String> orgDatas = DB.query(DBRoute.basedata,sql.toString(),params,new ResultSetHandler<List<String>>() {
			@Override
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> list = new ArrayList<String>(1000);
				while (rs.next()) {
					String orgsAndLongNumber = rs.getString(1)+"_split_"+rs.getString(2)+"_split_"+rs.getString(3);
					list.add(orgsAndLongNumber);
				}
				return list;
			}
		});
		orgDatas.sort(new Comparator<String>() {

			@Override
			public int compare(String org1, String org2) {
				String[] orgFromArr = org1.split("_split_");
				String[] orgToArr = org2.split("_split_");
				if(orgFromArr.length<3||orgToArr.length<3) return 0;
				String orgId1 = orgFromArr[2];
				String orgId2 = orgToArr[2];
				return orgId1.compareTo(orgId2);
			}
		});
		this.getPageCache().put(orgDataCacheKey,SerializationUtils.toJsonString(orgDatas));
		return orgDatas;
	}




	private boolean deleteAdmin(String[] forDeleteIdsArr) {
		// Deletes the given admins, or the focused node and its cached subtree when none are
		// given. It clears the user and admin caches and flags parents left without children as
		// leaves. It then removes the nodes from the control and the cache, clicks the focused
		// admin's parent, and returns true.
		TreeView adminTree = ((TreeView) this.getControl("administratortree"));
		String nodeId = adminTree.getTreeState().getFocusNodeId();
		Set<String> forDelAdminIds = null;
		if (forDeleteIdsArr != null && forDeleteIdsArr.length > 0) {
			forDelAdminIds = new HashSet<>(Arrays.asList(forDeleteIdsArr));
		} else {
			forDelAdminIds = toDeleteNodeIds(nodeId);
		}
		// Empty ids, such as the leading one from a split delete callback id, are dropped before
		// querying.
		forDelAdminIds.removeIf(id -> StringUtils.isEmpty(id));

		List<Long> userIds = new ArrayList<>();
		// 记录需要进行更新isleaf属性的父管理员ID
		List<String> forUpdateParentAdminIds = new ArrayList<>();
		DynamicObject[] forDelAdmins = BusinessDataServiceHelper.load(
				"perm_admin", "user, parent", new QFilter[] { new QFilter("id", "in", forDelAdminIds), getAdminTypeFilter() });
		if (forDelAdmins != null && forDelAdmins.length > 0) {
			for (DynamicObject adminObj : forDelAdmins) {
				DynamicObject user = adminObj.getDynamicObject("user");
				if (user != null) {
					userIds.add(user.getLong("id"));
					DynamicObject parentAdminObj = adminObj.getDynamicObject("parent");
					if (parentAdminObj != null) {
						// 记录下此管理员ID，待删除节点后再查其是否存在子节点，若不存在，则需要更新其isleaf属性
						forUpdateParentAdminIds.add(parentAdminObj.getString("id"));
						DynamicObject parentAdminUserObj = parentAdminObj.getDynamicObject("user");
						if (parentAdminUserObj != null) {
							// Parents' users are also cleared from the app cache, since their
							// admin's children change.
							userIds.add(parentAdminUserObj.getLong("id"));
						}
					}
				}
			}
		}

		MainEntityType dt = EntityMetadataCache.getDataEntityType("perm_admin");
		DeleteServiceHelper.delete(dt, forDelAdminIds.toArray());
		getPageCache().remove("dataChanged");

		if (userIds != null && userIds.size() > 0) {
			UserAppCache.removeCache(userIds);
			UserMenuCache.removeUserMenuAllCache();
		}
		AdminUserCache.removeAllCache();
		// 删除节点后，可能相关联的父管理员ID已没有任何管理员，因此需查询一下，如果确实没有管理员数据，则需要把此父节点的isleaf属性更新为T
		List<TreeNode> forUpdateParentNodes = new ArrayList<TreeNode>();
		if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {
			// Any remaining child removes its parent from the update list, so parents [P1, P2]
			// where P2 still has a child leave only P1 to be flagged as a leaf.
			DynamicObject[] parentsArr = BusinessDataServiceHelper.load(
					"perm_admin", "parent", new QFilter[] { new QFilter("parent", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
			for (DynamicObject parentElement : parentsArr) {
				if (parentElement != null) {
					DynamicObject parentObj = parentElement.getDynamicObject("parent");
					if (parentObj != null) {
						forUpdateParentAdminIds.remove(parentObj.getString("id"));
					}
				}
			}
			if (forUpdateParentAdminIds != null && !forUpdateParentAdminIds.isEmpty()) {
				// 代表剩余管理员父节点，目前实际上是没有子数据的
				DynamicObject[] forUpdateParentAdmins = BusinessDataServiceHelper.load("perm_admin", "id, parent, isleaf, user",
						new QFilter[] { new QFilter("id", "in", forUpdateParentAdminIds), getAdminTypeFilter() });
				if (forUpdateParentAdmins != null && forUpdateParentAdmins.length > 0) {
					for (DynamicObject forUpdateParentAdmin : forUpdateParentAdmins) {
						forUpdateParentAdmin.set("isleaf", true);
						String parentAdminId = "";
						String adminUserName = "";
						DynamicObject parentAdmin = forUpdateParentAdmin.getDynamicObject("parent");
						if (parentAdmin != null) {
							parentAdminId = parentAdmin.getString("id");
						}
						DynamicObject user = forUpdateParentAdmin.getDynamicObject("user");
						if (user != null) {
							adminUserName = user.getString("name");
						}
						forUpdateParentNodes.add(new TreeNode(parentAdminId, forUpdateParentAdmin.getString("id"), adminUserName, false));
					}
					SaveServiceHelper.save(forUpdateParentAdmins);
				}
			}
		}

		List<String> forDelAdminIdList = new ArrayList<String>();
		if (forDelAdminIds != null && !forDelAdminIds.isEmpty()) {
			forDelAdminIdList = new ArrayList<>(forDelAdminIds);
		}
		adminTree.deleteNodes(forDelAdminIdList);
		if (forUpdateParentNodes != null && !forUpdateParentNodes.isEmpty()) {
			adminTree.updateNodes(forUpdateParentNodes);
		}

		String focusAdminId = this.getModel().getValue("admintreefocus").toString();
		TreeNode adminRootNode = SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
		// The focused admin's parent node gets focus and is clicked, so the form reloads on an
		// admin that still exists.
		TreeNode focusParentAminNode = adminRootNode.getTreeNode(focusAminNode.getParentid(), 100);
		adminTree.focusNode(new TreeNode(focusParentAminNode.getParentid(), focusParentAminNode.getId(),
				focusParentAminNode.getText()));
		adminTree.treeNodeClick(focusParentAminNode.getParentid(), focusParentAminNode.getId());

		deleteAdminNodeFromCache(forDelAdminIds);

		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		this.getView().showSuccessNotification(
				ResManager.loadKDString("删除成功。", "AdministratorEditPlugin_88", "bos-permission-formplugin", new Object[0]));
		return true;
	}

	private Set<String> toDeleteNodeIds(String nodeId) {
		// Collects the node and all its descendants, down to 100 levels, from the cached tree; a
		// node missing from the cache is taken to be the unsaved "-2".
		TreeNode tn = SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"), TreeNode.class);
		TreeNode selNode = tn.getTreeNode(nodeId, 100);
		Set<String> set = new HashSet<>();
		if (selNode == null) {
			set.add("-2");
			return set;
		}
		selNode.iterate(100, n -> set.add(n.getId()));
		return set;
	}

	private void deleteAdminNodeFromCache(Set<String> forDelAdminIds) {
		// Keeps the cached admin tree in line with the deletions, so later lookups do not find
		// removed nodes.
		TreeNode tn = SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"), TreeNode.class);
		for (String forDelAdminId : forDelAdminIds) {
			tn.deleteChildNode(forDelAdminId);
		}
		getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(tn));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// Closing with pending changes is cancelled, and a confirmation with "back to edit" and
		// "exit directly" buttons is shown, with the model's change description as detail; the
		// form closes in confirmCallBack.
		IDataModel model = this.getModel();
		boolean ifChanged = StringUtils.isNotEmpty(getPageCache().get("dataChanged"));
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
					ResManager.loadKDString("返回编辑", "AdministratorEditPlugin_60", "bos-permission-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("直接退出", "AdministratorEditPlugin_61", "bos-permission-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
					"AdministratorEditPlugin_62", "bos-permission-formplugin", new Object[0]);
			getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
			e.setCancel(true);
		}
	}

	private boolean checkIfFocusAdminUserHasChanged() {
		// True when the user field holds a user other than the one loaded with the focused admin;
		// an empty field counts as unchanged.
		Long curFocusAdminUserId = getCurFocusAdminUserId();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		if (user != null) {
			if (curFocusAdminUserId.longValue() != user.getLong("id")) {
				return true;
			}
		}
		return false;
	}

	private Long getCurFocusAdminUserId() {
		String strUserId = getPageCache().get("pgCache_focusAdmin_userId");
		if (StringUtils.isNotEmpty(strUserId)) {
			return Long.valueOf(strUserId);
		}
		return null;
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// Limits the user F7 to users of usertype 1 who are not admins yet, after dropping any
		// existing id filter. When the form's user was changed without saving, the newly chosen
		// user is excluded too and the focused admin's original user is let back in. Non-virtual
		// logins also pass isOrgBaseAdmin to the list.
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if ("user".equals(key)) {
			ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
			List<QFilter> qFilters = listShowPara.getListFilterParameter().getQFilters();
			if (qFilters == null) {
				qFilters = new ArrayList<>();
			}
			qFilters.add(new QFilter("usertype", "in", "1"));
			Iterator<QFilter> it = qFilters.iterator();
			while (it.hasNext()) {
				QFilter filter = it.next();
				if (filter.getProperty().equals("id")) {
					it.remove();
				}
			}

			// 排除掉已有的管理员用户
			List<Long> allAdminUserIds = getAllAdminUserIds();
			if (checkIfFocusAdminUserHasChanged())// 如果用户发生了更改，并且还没保存，还需要加上当前已选择的，待更改的管理员项
			{
				Long curFocusAdminUserId = getCurFocusAdminUserId();
				DynamicObject userObj = (DynamicObject) this.getModel().getValue("user");
				if (userObj != null) {
					Long curSelUserId = userObj.getLong("id");
					if (curSelUserId != 0L) {
						allAdminUserIds.add(curSelUserId);
					}
				}
				// 将原始的选择项从列表中移除掉
				allAdminUserIds.removeIf(userId -> (Long.valueOf(userId.toString())).equals(curFocusAdminUserId));
			}
			// Admins {5, 8} with original user 5 and chosen user 9 give a filter that excludes {8,
			// 9}, so 5 can be picked again.
			qFilters.add(new QFilter("id", "not in", allAdminUserIds));

			// 若非虚拟管理员，则增加只显示属于其管理的组织下的用户列表
			String userId = RequestContext.get().getUserId();
			boolean isVirtualAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
			if (!isVirtualAdmin) {
				listShowPara.setCustomParam("isOrgBaseAdmin", true);
			}
		} else if ("admin_exception_user".equals(key)) {
			// The exception-user F7 hides users already in the entry, so each user appears there
			// at most once.
			List<Long> hasSelUsers = new ArrayList<>();
			int entryRowCount = getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
				if (curRowUser != null) {
					Long curRowUserId = curRowUser.getLong("id");
					if (curRowUserId != 0L) {
						hasSelUsers.add(curRowUserId);
					}
				}
			}
			QFilter filter = new QFilter("id", "not in", hasSelUsers);

			ListShowParameter listShowPara = (ListShowParameter) evt.getFormShowParameter();
			listShowPara.getListFilterParameter().getQFilters().add(filter);
		}
	}

	private String getParentAdminId(String adminId) {
		// Reads the parent from the cached record; returns null for an empty id or when there is
		// no parent.
		if (StringUtils.isEmpty(adminId))
			return null;
		DynamicObject doc = BusinessDataServiceHelper.loadSingleFromCache(adminId, "perm_admin", "parent");
		DynamicObject parentDObj = doc.getDynamicObject("parent");
		if (parentDObj != null) {
			return parentDObj.getString("id");
		}
		return null;
	}

	private boolean isNewAdminEdit() {
		String addNewAdminStatus = getPageCache().get("addNew");
		if (StringUtils.isNotEmpty(addNewAdminStatus)) {
			return true;
		}
		return false;
	}

	private void clearNewAdmin() {
		// Removes the placeholder node and the add-mode flags. The cached focus still points at
		// "-2", and its parent is found in the cached tree; if that parent has no children there,
		// its node is redrawn as a leaf.
		getPageCache().remove("addNew");
		getPageCache().remove("changeadmin");
		getPageCache().remove("dataChanged");
		TreeView adminTree = ((TreeView) this.getControl("administratortree"));
		adminTree.deleteNode("-2");
		TreeNode newAdminNode = SerializationUtils.fromJsonString(
				getPageCache().get("focus_AdminTreeNode"), TreeNode.class);
		TreeNode adminRootNode = SerializationUtils.fromJsonString(getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		// 判断父节点下面是否还有子节点，若没有，则需要重新调整isleaf状态
		TreeNode forDelParentAminNode = adminRootNode.getTreeNode(newAdminNode.getParentid(), 100);
		List<TreeNode> childrenNodes = forDelParentAminNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			adminTree.updateNode(new TreeNode(forDelParentAminNode.getParentid(), forDelParentAminNode.getId(),
					forDelParentAminNode.getText(), false));
		}
	}

	/**
	 * 获取虚拟管理员Id
	 */
	private String getVirtualAdminId() {
		// The root admin id stored by initSuperAdminTree.
		return getPageCache().get("superAdminId");
	}

	/**
	 * 是否是虚拟管理员
	 */
	private boolean isVirtualAdmin(String adminId) {
		// Needs superAdminId in the page cache, which the first afterCreateNewData fills.
		return getVirtualAdminId().equals(adminId);
	}

	@Override
	public void tabSelected(TabSelectEvent e) {
		// Fills the cloud and app caches once per page, on the first visit to the app tab.
		String tabKey = e.getTabKey();
		if (tabKey.equals("tabpage_app")) {
			String allCloudCache = getPageCache().get("pgCache_allCloudInfo");
			if (StringUtils.isEmpty(allCloudCache)) {
				// 初始化所有的云、应用
				initialAllCloudAppCache();
			}
		}
	}

	// 初始化管理员可授权的所有云、应用
	private void initialAllCloudAppCache() {
		// Reads every app with a blank parent and falluserapp '0', with its cloud, in the request
		// language, ordered by cloud. The nodes use the same "#cloud" and "#app" ids and "-1" root
		// as the assignable-range query, so addAppNode can match checked ids against them.
		String langName = RequestContext.get().getLang().name();
		StringBuilder sb = new StringBuilder()
				.append("SELECT DISTINCT cloudl.fid AS cloudId, cloudl.fname AS cloudName, ")
				.append("app.fid AS appId, appl.fname as appName ")
				.append("FROM t_meta_bizapp app ")
				.append("INNER JOIN t_meta_bizapp_l appl ON (app.fid = appl.fid and appl.flocaleid = '")
				.append(langName).append("') ")
				.append("INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.fbizcloudid and cloudl.flocaleid = '")
				.append(langName).append("') ")
				.append("WHERE app.falluserapp = '0' and app.fparentid = ' ' order by cloudId ");
		Map<String, TreeNode> cloudMap = new HashMap<>();
		List<TreeNode> cloudNodes = new ArrayList<>();
		List<TreeNode> appNodes = new ArrayList<>();
		DB.query(DBRoute.meta, sb.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				while (rs.next()) {
					String cloudId = rs.getString("cloudId");
					String cloudName = rs.getString("cloudName");
					String appId = rs.getString("appId");
					String appName = rs.getString("appName");
					TreeNode cloudNode = cloudMap.get(cloudId);
					if (cloudNode == null) {
						cloudNode = new TreeNode("-1", cloudId + "#cloud", cloudName, true);
						cloudNode.setChildren(new ArrayList<>());
						cloudNodes.add(cloudNode);
						cloudMap.put(cloudId, cloudNode);
					}
					TreeNode appNode = new TreeNode(cloudId + "#cloud", appId + "#app", appName, false);
					cloudNode.getChildren().add(appNode);
					appNodes.add(appNode);
				}
				return null;
			}
		});
		getPageCache().put("pgCache_allCloudInfo", SerializationUtils.toJsonString(cloudNodes));
		getPageCache().put("pgCache_allAppInfo", SerializationUtils.toJsonString(appNodes));
	}

	private String getSelAppRootNodeText() {
		return ResManager.loadKDString("已选应用", "AdministratorEditPlugin_29", "bos-permission-formplugin",
				new Object[0]);
	}

	/**
	 * Label for a root whose admin has no range of its own of that kind, meaning the parent
	 * admin's range applies.
	 */
	private String getSameAsParentRootNodeText() {
		return ResManager.loadKDString("同上级管理员范围", "AdministratorEditPlugin_89", "bos-permission-formplugin",
				new Object[0]);
	}
}
