/*
 * Drives a user-group management page: a tree of user groups beside a paged list of users, where
 * the focused group decides which users are listed. A tree-node click stores the focused node id
 * in the page cache. The tree buttons, toolbar checks, list filter and refresh read that id back,
 * falling back to the tree state, and keep only the part before the first hyphen as the group id.
 * Toolbar items are vetted in beforeItemClick and carried out in itemClick, which opens assignment
 * forms through showDynamicForm or runs unlock, cache and permission actions. Deleting a group and
 * clearing permissions complete in confirmCallBack once the user confirms.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Also receives filter-container searches through click(SearchClickEvent) and the closing of child
 * forms through closedCallBack, where the "refresh" action reloads the list and the tree.
 */
public class UserGroupTreeListPlugin extends AbstractTreeListPlugin implements AfterSearchClickListener, RowClickEventListener, ICloseCallBack {

	/**
	 * Id of the synthetic "all" root node. Every handler treats it as "no group selected" and
	 * refuses group-specific work on it.
	 */
	private final static String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	private final static String TREE_USERGROUP = "treeview";
	/**
	 * Holds the same control key as BILLLIST; both name the user list control.
	 */
	private final static String USER_LIST = "billlistap";
	private final static String BARITEM_ASSIGNROLE = "btn_allocprem";
	private static final String BARITEM_ASSIGN_BIZROLE = "btn_assign_bizrole";
	protected final static String BARITEM_ASSIGNPERM = "baritem_assignperm";
	protected final static String BARITEM_COPYPERM = "btn_copyperm";
	private final static String BARITEM_CLEARCACHE = "btn_clearcache";
	protected final static String BARITEM_SHARE = "tbn_share";
	private final static String BARITEM_UNLOCK = "btn_unlock";
	private final static String BARITEM_CLEARPERM = "btn_clearperm";
	private final static String BARITEM_REFRESH = "btn_refresh";
	private final static String BARITEM_CLOSE = "btn_close";
	private final static String CTRL_FILTERCONTAINER = "filtercontainerap";
	private final static String BARITEM_ALERTUSERPERM = "baritem_alteruserperm";
	private final static String BARITEM_USERASSIGNUSRGRP = "btn_userassignusrgrp";
	private final static String BARITEM_USRGRPASSIGNUSER = "btn_usrgrpassignuser";
	private final static String BARITEM_MORE = "baritem_more";
	private final static String BTN_NEW = "btnnew";
	private final static String BTN_EDIT = "btnedit";
	private final static String BTN_DEL = "btndel";
	private final static String BTN_SEARCH = "searchap";
	
	/**
	 * Custom parameter keys that a caller can put in this page's show parameter to replace the
	 * form id that showDynamicForm opens for assigning roles, business roles and permissions.
	 */
	private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
	private static final String FSP_FORMNAME_ASSIGNBIZROLE = "formShowParam_formName_assignBizRole";
	private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
	/**
	 * Page-cache key that the data provider sets to "0" when the user query returns no rows.
	 */
	private static final String PGCACHE_BILLLIST_SIZE = "pgcache_billlist_size";
	public static final String BILLLIST = "billlistap";
	
	/**
	 * Callback id for the clear-permission confirmation; confirmCallBack routes on it.
	 */
	private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static final String BOS_USER_ENTITY = "bos_user";
	private static final String PROP_DPT_NAME = "dpt.name";
	/**
	 * Callback id for the delete-group confirmation; confirmCallBack routes on it.
	 */
	private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
	private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);
	

	/**
	 * Decides whether the page may open. Special-user mode skips every check. A non-empty "unable"
	 * message cancels the opening and shows that message. Otherwise, a list that is not in lookup
	 * mode goes through PermCommonUtil's admin check.
	 */
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		
		FormShowParameter fsp = e.getFormShowParameter(); 
		String showFormSpecial = (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		
		String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		
		// The cast assumes this form is always opened with a list show parameter.
		ListShowParameter lsp = (ListShowParameter) fsp;
		if (!lsp.isLookUp()) {
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
		}
	}
	
	@Override
	public void registerListener(EventObject e){
		super.registerListener(e);
		FilterContainer fc = (FilterContainer) this.getControl(CTRL_FILTERCONTAINER);
		fc.addAfterSearchClickListener(this);
		this.addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL);
		
		
		Search userGroupTreeSearch = (Search) this.getControl(BTN_SEARCH);
		if(userGroupTreeSearch != null){
			// Enter with empty text rebuilds the full group tree. Any other text replaces the tree
			// with a flat list of matching groups.
			userGroupTreeSearch.addEnterListener(enterEvent -> {
				String text = enterEvent.getText();
				TreeView tree = (TreeView) getControl(TREE_USERGROUP);
				if (StringUtils.isEmpty(text)){
					UserGroupService.initTree(tree, ID_ROOTNODE);
				} else {
					// show the matching groups as a flat list under the root node
					tree.deleteAllNodes();
					
					TreeNode root = new TreeNode();
					root.setParentid("");
					root.setId(ID_ROOTNODE);
					root.setText(ResManager.loadKDString("全部","UserGroupTreeListPlugin_1",SYSTEM_TYPE));
					tree.addNode(root);
					
					// Group names are stored once per locale, so the search only matches names in
					// the current request language.
					String lang = RequestContext.get().getLang().name();
					
					String sql = "select fid,fname from t_sec_usergroup_l where fname like ? and flocaleid = ? ";
					// The text is wrapped for a substring match and bound as a parameter rather
					// than spliced into the SQL. For example, "sal" becomes "%sal%".
					Object[] params = new Object[] { "%" + text + "%", lang};
					DB.query(DBRoute.basedata, sql, params,
							resultSet -> {
								while (resultSet.next()){
									String id = resultSet.getString("fid");
									String name = resultSet.getString("fname");
									
									// Each match is added as a leaf directly under the root, so
									// search results show no hierarchy, and these node ids are
									// plain group ids.
									TreeNode treeNode = new TreeNode(ID_ROOTNODE, id, name, false);
									tree.addNode(treeNode);
								}
								return Boolean.TRUE;
							});
					// Expands the root so the matches are visible without a further click.
					tree.expand(ID_ROOTNODE);
				}
			});
		}
		
	}

	@Override
	public void initTreeToolbar(EventObject e) {
		// Makes sure the new, edit and delete buttons and the search box are visible once the base
		// toolbar is built.
		super.initTreeToolbar(e);
		this.getView().setVisible(Boolean.TRUE, BTN_NEW, BTN_EDIT, BTN_DEL, BTN_SEARCH);
	}

	@Override
	public void click(EventObject evt) {
		// Handles the three tree buttons. Each reads the focused group from the page cache first
		// and falls back to the tree state when no click was recorded.
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		if(BTN_NEW.equals(ctrlKey)){
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("bos_usergroup");
			bsp.setStatus(OperationStatus.ADDNEW);
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			
			TreeView userGroupTree = (TreeView)getControl(TREE_USERGROUP);
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");
			if(StringUtils.isEmpty(focusNodeId)){
				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
			}
			// The root id itself contains hyphens, so it is excluded before splitting; otherwise
			// its first segment would be taken as a group id. A node id such as "12345-2" yields
			// the group id "12345".
			if(focusNodeId != null && !ID_ROOTNODE.equals(focusNodeId)){
				focusNodeId = focusNodeId.split("-")[0];
				// The new group is created under the focused group. With the root or nothing
				// focused, no parent parameter is passed.
				bsp.setCustomParam("focusNodeToBeParent", focusNodeId);
			}
			this.getView().showForm(bsp);
		}else if(BTN_EDIT.equals(ctrlKey)){
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");
			if(StringUtils.isEmpty(focusNodeId)){
				TreeView userGroupTree = (TreeView)getControl(TREE_USERGROUP);
				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
			}
			
			// Editing needs a real group, not the root and not an empty focus.
			if(focusNodeId == null || ID_ROOTNODE.equals(focusNodeId)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
				return;
			}
			focusNodeId = focusNodeId.split("-")[0];
			
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("bos_usergroup");
			bsp.setPkId(focusNodeId);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(bsp);
		}else if(BTN_DEL.equals(ctrlKey)){
			TreeView userGroupTreeView = (TreeView)getControl(TREE_USERGROUP);
			
			// Delete reads the focus node directly from the tree state, not from the page cache
			// that the other buttons prefer.
			Map<String, Object> focusNode = userGroupTreeView.getTreeState().getFocusNode();
			
			if(focusNode == null){
				this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
				return;
			}
			
			String curUserGroupName = (String)focusNode.get("text");
			// The root is recognised here by its display text in the current language, "全部",
			// rather than by its id.
			if(ResManager.loadKDString("全部", "UserGroupTreeListPlugin_1", SYSTEM_TYPE).equals(curUserGroupName)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选中用户组节点。", "UserGroupTreeListPlugin_42", SYSTEM_TYPE));
				return;
			}
			
			// Long.valueOf throws NumberFormatException if the part before the first hyphen is not
			// numeric.
			Long nodeId = Long.valueOf(((String)focusNode.get("id")).split("-")[0]);
			// Deletion is refused while any enabled user still belongs to the group. Memberships
			// of disabled users do not block it; they are removed together with the group in
			// confirmCallBack.
			DynamicObject dynamicObject =BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id",new QFilter[]{new QFilter("usergroup","=",nodeId).and(new QFilter("user.enable","=", Boolean.TRUE))});
			if(dynamicObject != null){
				this.getView().showTipNotification(ResManager.loadResFormat(ResManager.loadKDString("用户组“%1”删除不成功，因为该用户组下还存在用户。", "UserGroupTreeListPlugin_50", SYSTEM_TYPE ), "UserGroupTreeListPlugin_50", SYSTEM_TYPE , curUserGroupName));
				return;
			}
			
			
			
			// Nothing is deleted yet. The removal runs under CONFIRMCALLBACK_DELUSERGROUP in
			// confirmCallBack after the user answers.
			this.getView().showConfirm(ResManager.loadResFormat(
					ResManager.loadKDString("您确认删除用户分组 “%1”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。", 
							"UserGroupTreeListPlugin_49", SYSTEM_TYPE), 
						"UserGroupTreeListPlugin_49", SYSTEM_TYPE, curUserGroupName), 
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
		}
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		super.treeNodeClick(e);
		TreeView source = (TreeView) e.getSource();
		String focusNodeId = source.getTreeState().getFocusNodeId();
		this.getView().getPageCache().put("focusNodeId", focusNodeId);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemkey = evt.getItemKey();
		BillList billList = (BillList) this.getView().getControl(USER_LIST);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		Map<String, Object> params = new HashMap<String, Object>();
		Long userIdl = 0L;
		if (rows != null && rows.size() > 0) {
			String userId = String.valueOf(rows.get(0).getPrimaryKeyValue());
			// The cast assumes the list's primary key values are Long.
			userIdl = (Long)rows.get(0).getPrimaryKeyValue();
			params.put("paramUserId", userId);
		}

		Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter().getCustomParams();
		// Supplies "DIM_ORG" only when the caller gave no dimension. The caller's custom
		// parameters are merged over params later in showDynamicForm.
		if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
			params.put("FormShowParam_dimension", "DIM_ORG");
		}
		
		Long adminId = Long.parseLong(RequestContext.get().getUserId());
		
		// The item key is lower-cased before matching, so every case constant must be lower-case
		// to be reached.
		switch (itemkey.toLowerCase()) {
		case BARITEM_ASSIGNROLE:
			// Robot users listed by PermCommonUtil cannot receive general roles. The admin also
			// cannot assign to their own account; both ids are compared as strings.
			if(PermCommonUtil.getRobotIds().contains(userIdl)){
				this.getView().showErrorNotification(ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "RoleAssignUserPlugin_48", SYSTEM_TYPE));
				return;
			}
			if(adminId.toString().equals(params.get("paramUserId"))){
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", SYSTEM_TYPE));
				return;
			}
			this.showDynamicForm("perm_user_assignrole", params, null, ShowType.MainNewTabPage);
			break;
		case BARITEM_ASSIGN_BIZROLE:
			// The same two guards as for general roles apply to business roles.
			if(PermCommonUtil.getRobotIds().contains(userIdl)){
				this.getView().showErrorNotification(ResManager.loadKDString("““机器人用户”不可通过“业务角色”进行授权。", "RoleAssignUserPlugin_50", SYSTEM_TYPE));
				return;
			}
			if(adminId.toString().equals(params.get("paramUserId"))){
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", SYSTEM_TYPE));
				return;
			}
			this.showDynamicForm("perm_user_assignbizrole", params, null, ShowType.MainNewTabPage);
			break;
		case BARITEM_ASSIGNPERM:
			// Only the self-assignment guard applies to direct permission assignment; robot users
			// are not checked here.
			if(adminId.toString().equals(params.get("paramUserId"))){
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_51", SYSTEM_TYPE));
				return;
			}
			this.showDynamicForm("perm_user_assignperm", params, null, ShowType.MainNewTabPage);
			break;
		case BARITEM_COPYPERM:
			this.showDynamicForm("bos_copyperm", params, null, ShowType.Modal);
			break;
		case BARITEM_SHARE:
			// Unlike the assignment items, sharing gathers every selected user id, not just the
			// first, and hands them all to chatYZJ.
			if ((rows == null) || (rows.size() == 0)){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","UserGroupTreeListPlugin_56",SYSTEM_TYPE),2500);
				return;
			}
			int rowSize = rows.size();
			List<Long> lstUserId = new ArrayList<>(rowSize);
			for (int i = 0; i < rowSize; i++) {
				final ListSelectedRow linen = rows.get(i);
				long userId = (long) linen.getPrimaryKeyValue();
				lstUserId.add(userId);
			}
			this.chatYZJ(lstUserId);
			break;
		case BARITEM_CLEARCACHE:
			// Clears every permission cache held by CacheMrg, not only the entries for the
			// selected users.
			CacheMrg.clearAllCache();
			this.getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理。","UserGroupTreeListPlugin_3",SYSTEM_TYPE),2500);
			break;
		case BARITEM_UNLOCK:
			if ((rows == null) || rows.isEmpty()){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","UserGroupTreeListPlugin_56",SYSTEM_TYPE),2500);
				return;
			}
			// Unlocking runs in one transaction. Any exception is only logged and marks the
			// transaction for rollback; the user gets no error message.
			try (TXHandle txHandle = TX.required()) {
				try {
					int notLockedCount = 0;
					List<Long> userIds = new ArrayList<>(rows.size());
					for (ListSelectedRow row : rows) {
						userIds.add((Long) row.getPrimaryKeyValue());
					}
					// Loads all selected users with their lock fields in one call instead of one
					// call per row.
					DynamicObject[] objects = BusinessDataServiceHelper.load(BOS_USER_ENTITY, "id,islocked,errcount,lockedtime,username", new QFilter[] { new QFilter("id", "in", userIds) });
					for (DynamicObject user : objects) {
						// A user who is not locked is counted and logged. A locked user has the
						// lock flag, error count and lock time reset, and also has the web-login
						// password failure count cleared through StrategeUtils.
						boolean isLocked = (boolean) user.get("islocked");
						if (!isLocked) {
							notLockedCount++;
							// With a single selection, the result is shown at once for that user.
							// With several, one summary follows the loop.
							if (rows.size() == 1) {
								getView().showTipNotification(ResManager.loadKDString("用户未锁定，无需解锁。", "UserGroupTreeListPlugin_5", SYSTEM_TYPE), 7000);
							}
							LogServiceHelper.addLog(wrapLogInfo("83bfebc8000037ac", BOS_USER_ENTITY, ResManager.loadKDString("解锁", "UserGroupTreeListPlugin_23", SYSTEM_TYPE),
									ResManager.loadKDString("用户：" + user.get("username") + ":用户未锁定，无需解锁！", "UserGroupTreeListPlugin_25", SYSTEM_TYPE), 0L));
						} else {
							user.set("islocked", false);
							user.set("errcount", 0);
							user.set("lockedtime", null);
							if (rows.size() == 1) {
								getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "UserGroupTreeListPlugin_4", SYSTEM_TYPE), 2500);
							}					
						    Account currentAccount = AccountUtils.getAccountById(RequestContext.get().getAccountId());
							StrategeUtils.clearPasswordWrongTimes(currentAccount,user.get("id").toString(), LoginClientEnum.WEB.toString());
							
							LogServiceHelper.addLog(wrapLogInfo("83bfebc8000037ac", BOS_USER_ENTITY, ResManager.loadKDString("解锁", "UserGroupTreeListPlugin_23", SYSTEM_TYPE),
									ResManager.loadKDString("用户：" + user.get("username") + ":解锁成功！", "UserGroupTreeListPlugin_24", SYSTEM_TYPE), 0L));
						}
					}
					// The save is skipped when no selected user was locked. For example, 3
					// selected and 3 already unlocked gives notLockedCount 3, which equals the row
					// count, so nothing is saved.
					if (notLockedCount != rows.size()) {
						SaveServiceHelper.save(objects);
					}
					// The summary derives the unlocked count as selected rows minus not-locked
					// users. For example, 5 selected with 2 not locked reads
					// "共5个用户，成功解锁3个用户，2个用户未锁定".
					if (rows.size() != 1) {
						this.getView().showConfirm(
								ResManager.loadKDString("共", "UserGroupTreeListPlugin_6", SYSTEM_TYPE) + rows.size() + ResManager.loadKDString("个用户，成功解锁", "UserGroupTreeListPlugin_7", SYSTEM_TYPE)
										+ (rows.size() - notLockedCount) + ResManager.loadKDString("个用户，", "UserGroupTreeListPlugin_8", SYSTEM_TYPE) + notLockedCount + ResManager.loadKDString("个用户未锁定", "UserGroupTreeListPlugin_9", SYSTEM_TYPE),
								MessageBoxOptions.OKCancel);
					}
					// Reloads the list so the changed lock state shows.
					billList.refresh();
				} catch (Exception ex) {
					logger.error(ex.getMessage());
					txHandle.markRollback();
				}
			}
			break;
		case BARITEM_REFRESH:
			refresh();
			break;
		case BARITEM_CLEARPERM:
			if ((rows == null) || rows.isEmpty()){
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","UserGroupTreeListPlugin_56",SYSTEM_TYPE),2500);
				return;
			}
			// Clearing permissions works on exactly one user. The confirmation leads to
			// CONFIRMCALLBACK_CLEARPERM in confirmCallBack.
			if (rows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选中一条数据。","UserGroupTreeListPlugin_24",SYSTEM_TYPE),2500);
				return;
			}
			this.getView().showConfirm(ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？","UserGroupTreeListPlugin_32",SYSTEM_TYPE), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
			break;
		case BARITEM_USERASSIGNUSRGRP:{
			// Builds comma-joined ids and names of every selected row and trims the trailing
			// comma. beforeItemClick cancels this item without a selection, which matters because
			// an empty builder would make substring(0, -1) throw.
			params = new HashMap<>();
			StringBuilder userIds = new StringBuilder();
			StringBuilder userNames = new StringBuilder();
			for (ListSelectedRow row : rows) {
				String userId = String.valueOf(row.getPrimaryKeyValue());
				String userName = String.valueOf(row.getName());
				userIds.append(userId).append(',');
				userNames.append(userName).append(',');
			}
			params.put("userIds", userIds.substring(0, userIds.length() - 1));
			params.put("userNames", userNames.substring(0, userNames.length() - 1));
			
			this.showDynamicForm("bos_usergrouptree", params, null, ShowType.Modal);
			break;
		}
		// Opens the form that adds users to the focused group, with a "refresh" close callback, so
		// closedCallBack reloads the list and tree when it closes.
		case BARITEM_USRGRPASSIGNUSER :{
			params = new HashMap<>(8);
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");
			if(StringUtils.isEmpty(focusNodeId)){
				TreeView userGroupTree = (TreeView)getControl(TREE_USERGROUP);
				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
			}
			// The split happens before the root check. beforeItemClick has already cancelled this
			// item when no group or only the root is focused.
			params.put("usrgrpid", focusNodeId.split("-")[0]);
			if(StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)){
				this.showDynamicForm("perm_usrgrpassignuser", params, new CloseCallBack(this, "refresh"), ShowType.Modal);
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * The three per-user assignment forms get the page id "<current page>|<form id>|<user id>",
	 * for example "P1|perm_user_assignrole|1001", so each user and form pair has a single tab. If
	 * that page is already open, its tab in the parent's "_submaintab_" (or the grandparent's) is
	 * activated and nothing new opens.
	 */
	private void showDynamicForm(String formId, Map<String, Object> params,
			CloseCallBack closeCallBack, ShowType showType) {
		FormShowParameter fsp = new FormShowParameter();
		if ("perm_user_assignperm".equals(formId) || "perm_user_assignrole".equals(formId)
				|| "perm_user_assignbizrole".equals(formId)) {
			String pageId = this.getView().getPageId();
			String userId = (String) params.get("paramUserId");
			String newPageId = pageId + "|" + formId + "|" + userId;
			fsp.setPageId(newPageId);
			IFormView iformView = this.getView().getView(newPageId);
			if (iformView != null) {
				Tab tab = (Tab) getView().getParentView().getControl("_submaintab_");
				if (tab != null) {
					tab.activeTab(newPageId);
					getView().sendFormAction(getView().getParentView());
				} else {
					logger.info("parentView的tab控件为null,再取上一层的View的Tab");
					logger.info("parentView的tab控件为null,再取上一层的View的Tab");
					tab = (Tab) getView().getParentView().getParentView().getControl("_submaintab_");
					if (tab != null) {
						tab.activeTab(newPageId);
						getView().sendFormAction(getView().getParentView().getParentView());
					}
				}
				return;
			} else {
				if ("perm_user_assignperm".equals(formId)) {
					StringBuilder sbErrorInfo = new StringBuilder();
					// Takes a mutex on the user record for this operation. If another session
					// holds it, that session's message is shown and the form opens read-only
					// (VIEW) instead of EDIT.
					boolean require = MutexHelper.require("bos_usergroup_user", userId, "directassign", sbErrorInfo);
					if (!require) {
						getView().showMessage(sbErrorInfo.toString());
						fsp.setStatus(OperationStatus.VIEW);
					} else {
						fsp.setStatus(OperationStatus.EDIT);
					}
					
				}else if ("perm_user_assignrole".equals(formId)){
					StringBuilder sbErrorInfo = new StringBuilder();
					// The same mutex rule applies, keyed on the "assignrole" operation.
					boolean require = MutexHelper.require("bos_usergroup_user", userId, "assignrole", sbErrorInfo);
					if (!require) {
						getView().showMessage(sbErrorInfo.toString());
						fsp.setStatus(OperationStatus.VIEW);
					} else {
						fsp.setStatus(OperationStatus.EDIT);
					}
				} else if("perm_user_assignbizrole".equals(formId)){
					StringBuilder sbErrorInfo = new StringBuilder();
					// The same mutex rule applies, keyed on the "assignbizrole" operation.
					boolean require = MutexHelper.require("bos_usergroup_user", userId, "assignbizrole", sbErrorInfo);
					if (!require) {
						getView().showMessage(sbErrorInfo.toString());
						fsp.setStatus(OperationStatus.VIEW);
					} else {
						fsp.setStatus(OperationStatus.EDIT);
					}
				}
			}
		}else if("bos_usergrouptree".equals(formId)){
			// The caption names at most three users, each in quotes. For example, "A,B,C,D" gives
			// “A”, “B”, “C” plus the total 4; "A,B" gives only “A”, “B”.
			String[] userNames = ((String)params.get("userNames")).split(",");
			int count = userNames.length;
			StringBuilder user = new StringBuilder();
			count = Math.min(3, count);
			for(int i = 0; i < count; i++){
				user.append(" “").append(userNames[i]).append("”,");
			}
			// Drops the trailing comma left by the loop.
			user.deleteCharAt(user.length() -1);
			String caption;
			if(userNames.length > 3){
				caption = ResManager.loadKDString("对 %s 等%s个用户分配用户组", "UserGroupTreeListPlugin_54", SYSTEM_TYPE, user.toString(), userNames.length);
			}else{
				caption = ResManager.loadKDString("对 %s 分配用户组", "UserGroupTreeListPlugin_55", SYSTEM_TYPE, user.toString());
			}
			fsp.setCaption(caption);
		}
		
		// The caller's custom parameters are copied over params, replacing keys that match, so the
		// child form sees the context this page was opened with.
		Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
		if (params != null){
			params.putAll(originalCustParams);
			fsp.setCustomParams(params);
		}
		
		// A caller may swap in a different form id through the FSP_FORMNAME_* parameters. The page
		// id and mutex above were already computed with the standard id.
		if (formId.equals("perm_user_assignrole")){
			String assignRoleFormName = (String)originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
			if (StringUtils.isNotEmpty(assignRoleFormName))
				formId = assignRoleFormName;
		}
		else if (formId.equals("perm_user_assignperm")){
			String assignPermFormName = (String)originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
			if (StringUtils.isNotEmpty(assignPermFormName))
				formId = assignPermFormName;
		}
		else if (formId.equals("perm_user_assignbizrole")){
			String assignPermFormName = (String)originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
			if (StringUtils.isNotEmpty(assignPermFormName))
				formId = assignPermFormName;
		}
		
		if (closeCallBack != null) {
			fsp.setCloseCallBack(closeCallBack);
		}
		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(showType);
		this.getView().showForm(fsp);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {

		String itemKey = evt.getItemKey();

		BillList billList = (BillList) this.getView().getControl(USER_LIST);
		ListSelectedRowCollection listSelectRows = billList.getSelectedRows();

		if (!BARITEM_REFRESH.equals(itemKey)
				&& !BARITEM_CLOSE.equals(itemKey)
				&& !BARITEM_CLEARCACHE.equals(itemKey) && !BARITEM_USRGRPASSIGNUSER.equals(itemKey)) {
			if (listSelectRows == null || listSelectRows.isEmpty()) {
				this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_2", SYSTEM_TYPE));
				evt.setCancel(true);
				return;
			}
		}

		// Collects the outcome of the per-item checks so the event is cancelled in one place.
		boolean ifNeedCancel = false;
		switch (itemKey) {
		case BARITEM_ASSIGNROLE:
		case BARITEM_ASSIGN_BIZROLE:
		case BARITEM_COPYPERM:
		case BARITEM_ASSIGNPERM:
		case BARITEM_ALERTUSERPERM:
			if (listSelectRows.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("只能选择一个用户。", "UserGroupTreeListPlugin_33", SYSTEM_TYPE));
				ifNeedCancel = true;
			}
			break;
		case BARITEM_USRGRPASSIGNUSER :
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");
			if(StringUtils.isEmpty(focusNodeId)){
				TreeView userGroupTree = (TreeView)getControl(TREE_USERGROUP);
				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
			}
			if(focusNodeId == null || focusNodeId.equals(ID_ROOTNODE)){
				this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”。", "UserGroupTreeListPlugin_57", SYSTEM_TYPE));
				ifNeedCancel = true;
			}
			break;
		}

		if (ifNeedCancel) {
			evt.setCancel(true);
		}
	}

	/**
	 * Maps the user ids to open ids through OrgViewServiceHelper and joins the non-empty ones with
	 * commas, so ["a", "", "b"] gives "a,b". It returns an empty string when the service returns
	 * nothing.
	 */
	private String getOpenIdString(List<Long> lstUserId) {
		StringBuilder result = new StringBuilder();
		List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
		if (userOpenIdList == null || userOpenIdList.size() == 0)
			return result.toString();
		
		boolean isFirst = true;
		boolean hasEmptyOpenId = false;
		for (String openId : userOpenIdList) {
			if (StringUtils.isEmpty(openId)){
				hasEmptyOpenId = true;
				continue;
			}
			if (isFirst) {
				isFirst = false;
				result.append(openId);
			} else {
				result.append(',').append(openId);
			}
		}
		
		// If any user lacks an open id, an error asking for an account sync is shown, even though
		// the ids that were found are still returned.
		if(hasEmptyOpenId){
			String SuName = "";
			String phoneNumber = "";
			String Email = "";
			
			DynamicObject[] adminIdObjects = BusinessDataServiceHelper.load("perm_admin",
					"user_id",
					new QFilter[] { new QFilter("admintype", "=", Long.valueOf(AdminType.Administrator.toString())),
					new QFilter("type", "=", "10")});
			
			Long SuperAdminId = adminIdObjects[0].getLong("user_id");
			
			DynamicObject[] adminObjects = BusinessDataServiceHelper.load(BOS_USER_ENTITY,
					"name,phone,email",
					new QFilter[] { new QFilter("id", "=", SuperAdminId)});
			if(adminObjects != null && adminObjects.length > 0){

				SuName = adminObjects[0].getString("name");
				phoneNumber = adminObjects[0].getString("phone");
				Email = adminObjects[0].getString("email");
			}
			
			this.getView().showErrorNotification(ResManager.loadKDString("获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。", "UserGroupTreeListPlugin_43", SYSTEM_TYPE));
		}
		return result.toString();
	}

	/**
	 * Starts a chat with the given users through YzjContextMenuClickPlugin's "createAndChat",
	 * bound to this view. It does nothing when no open id is found.
	 */
	private void chatYZJ(List<Long> lstUserId){
		String openId = getOpenIdString(lstUserId);
		if(StringUtils.isEmpty(openId)) return;
		YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
		yzj.setView(this.getView());
		Map<String, Object> mData = new HashMap<String, Object>();
		mData.put("openId", openId);
		mData.put("userName", "");
		mData.put("chattype", "chat_pc");
		yzj.yzjInterface("createAndChat",mData);
	}
	
	/**
	 * Builds the list's base filter: it drops the fixed ids 1, 2, 3 and 10 and keeps enabled
	 * users. Outside special-user mode, a list that is not in lookup mode is also limited to the
	 * users the current admin is in charge of.
	 */
	public void setFilter(SetFilterEvent e) {
		
		List<Long> notAllowShowUserIds = new ArrayList<Long>();
		notAllowShowUserIds.add(1L);
		notAllowShowUserIds.add(2L);
		notAllowShowUserIds.add(3L);
		notAllowShowUserIds.add(10L);
		QFilter staffFilter =new QFilter("id","not in",notAllowShowUserIds);
		QFilter enableFilter =new QFilter("enable","=",Boolean.TRUE);
		staffFilter = staffFilter.and(enableFilter);
		
		String showForSpecial = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if(!"true".equals(showForSpecial)){
			ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
			if (!lsp.isLookUp()) {
				QFilter adminChargeUsersFilter = this.getAdminChargeUserQFilter();
				if(adminChargeUsersFilter != null)
					staffFilter = staffFilter.and(adminChargeUsersFilter);
			}
		}
		
		e.getQFilters().add(staffFilter);
		
		// Keeps only the department entry that is not a part-time job, or users with no department
		// at all.
		e.getQFilters().add(new QFilter("entryentity.ispartjob", "=", Boolean.FALSE).or(QFilter.isNull("entryentity.dpt")));

	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String proName = e.getProperty().getName();
		if ("chkincludechild".equals(proName)) {
			String currentNodeId = (String) getTreeModel().getCurrentNodeId();
			if (StringUtils.isNotEmpty(currentNodeId)) {
				TreeView treeView = this.treeListView.getTreeView();
				treeView .treeNodeClick("", currentNodeId);
			}
		}
	}
	
	/**
	 * Returns true when the checkbox has no value, so subgroups are included by default.
	 */
	private boolean isIncludeNextLevel() {
		boolean isIncludeNextLevel = true;
		Object includeChild = getModel().getValue("chkincludechild");
		if (includeChild != null)
			isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString());
		return isIncludeNextLevel;
	}
	
	/**
	 * Returns null, meaning no group restriction, for the root or an empty focus. Otherwise it
	 * returns an id filter over the group's users, taken either from the group alone or from the
	 * group and its subgroups, depending on isIncludeNextLevel.
	 */
	protected QFilter nodeClickFilter() {
		QFilter resultFilter = null;
		String focusNodeId = this.getView().getPageCache().get("focusNodeId");
		if (StringUtils.isEmpty(focusNodeId)){
			TreeView userGroupTree = (TreeView) getControl(TREE_USERGROUP);
			focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
		}
		if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
			focusNodeId = focusNodeId.split("-")[0];
			
			Set<Long> userIds = null;
			if (isIncludeNextLevel()) {
				userIds = UserGroupService.getAllUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
			}else
				userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
			
			QFilter groupFilter = new QFilter("id", "in", userIds);
			resultFilter = groupFilter;
		}
		return resultFilter;
	}
		
	/**
	 * Returns null, meaning no restriction, when isAdminUser(userId, "10") holds or the admin's
	 * scope covers all users. A listed scope becomes an id-in filter. An empty list and a missing
	 * scope both produce the same id-in-null filter.
	 */
	private QFilter getAdminChargeUserQFilter(){
		QFilter adminChargeUserQFilter = null;
		
		Long userId = Long.parseLong(RequestContext.get().getUserId());
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId,
				"10");
		
		if (isSuperAdmin) {
			return null;
		}
		
		UserScopeResult userScopeResult = PermissionServiceHelper.getAdminChargeUser(userId);
		if (userScopeResult != null) {
			if (!userScopeResult.isAllUser()) {
				List<Long> adminChargeUsers = userScopeResult.getUserIDs();
				if (adminChargeUsers.size() == 0) {
					adminChargeUserQFilter = new QFilter("id", "in", null);
				} else {
					adminChargeUserQFilter = new QFilter("id", "in", adminChargeUsers);
				}
			}
		}else{
			adminChargeUserQFilter = new QFilter("id", "in", null);
		}
		
		return adminChargeUserQFilter;
	}
	
	/**
	 * Completes the actions that asked for confirmation, switching on the callback id set when the
	 * dialog was shown.
	 */
	public void confirmCallBack(MessageBoxClosedEvent event) {
		String callBackId = event.getCallBackId();
		
		TreeView userGroupTree = (TreeView) this.getControl(TREE_USERGROUP);
		switch(callBackId){
		case CONFIRMCALLBACK_DELUSERGROUP:
			if(event.getResult() == MessageBoxResult.Yes){
                String strNodeId = this.getView().getPageCache().get("focusNodeId");
                if(StringUtils.isEmpty(strNodeId)){
                    strNodeId = userGroupTree.getTreeState().getFocusNodeId();
                }
                // Stops if the root is focused; it is never deleted.
                if(strNodeId.equals(ID_ROOTNODE)){
                        return;
                }
                strNodeId = strNodeId.split("-")[0];
				
                Long nodeId = Long.parseLong(strNodeId);
                // Removes, in one transaction, the inheritance links where the group is parent or
                // child, then its user memberships, then the group itself. Any failure rolls back
                // all three and shows an error.
                try(TXHandle txHandle = TX.required()){
                	try {
						DeleteServiceHelper.delete("perm_usrgrp_inh", new QFilter[]{new QFilter("parent", "=", nodeId).or(new QFilter("children", "=", nodeId))});
						
						DeleteServiceHelper.delete("bos_usergroupstaff", new QFilter[]{new QFilter("usergroup", "=", nodeId)});
						
						DeleteServiceHelper.delete("bos_usergroup", new QFilter[]{new QFilter("id", "=", nodeId)});
						
						this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "UserGroupTreeListPlugin_34", SYSTEM_TYPE));
                	} catch(Exception ex){
                		logger.error("删除用户组失败", ex);
                		txHandle.markRollback();
                		this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "UserGroupTreeListPlugin_40", SYSTEM_TYPE));
                	}
                }
				// Rebuilds the full tree whether the delete succeeded or not, which also discards
				// any search-result view.
				UserGroupService.initTree((TreeView) getControl(TREE_USERGROUP), ID_ROOTNODE);
            }
            break;
		case CONFIRMCALLBACK_CLEARPERM:
			if (event.getResult() == MessageBoxResult.Yes) {
				BillList billList = (BillList) this.getControl(BILLLIST);
				if (billList == null){ 
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "UserGroupTreeListPlugin_56", SYSTEM_TYPE));
					return;
				}
				 ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				 
				 if(selectedRows ==null || selectedRows.isEmpty()){
					 this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","UserGroupTreeListPlugin_56",SYSTEM_TYPE));
						return;
				 }else{
					Long userId = Long.valueOf(selectedRows.get(0).toString());
					String name = selectedRows.get(0).getName();
					List<Long> userIDs = new ArrayList<>(1);
					userIDs.add(userId);
					StringBuilder errorInfo = new StringBuilder();
					// Deletes all permission data for the one user. On failure, errorInfo is
					// filled, then written to the log and the audit entry.
					boolean isSuccess = PermissionServiceHelper.deleteUserPermission(userIDs, errorInfo);
					if (isSuccess){
						this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。","UserGroupTreeListPlugin_28",SYSTEM_TYPE));
						PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限","UserGroupTreeListPlugin_35",SYSTEM_TYPE),
								ResManager.loadKDString("清除用户：","UserGroupTreeListPlugin_36",SYSTEM_TYPE) + name + "(id = " + userId + ") 所有权限配置 成功",
										"perm_userperm");
					}else{
						this.getView().showErrorNotification(ResManager.loadKDString("执行失败。","UserGroupTreeListPlugin_29",SYSTEM_TYPE));
						logger.error(new StringBuilder("清除缓存执行失败：")
							.append(errorInfo).toString());
						PermFormCommonUtil.addLog(ResManager.loadKDString("清除权限","UserGroupTreeListPlugin_35",SYSTEM_TYPE),
								ResManager.loadKDString("清除用户：","UserGroupTreeListPlugin_36",SYSTEM_TYPE) + name + "(id = " + userId + ") 所有权限配置 失败",
	                            "perm_userperm");
					}
				}

			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * For filter-container searches, a non-admin outside special-user mode only gets a notice.
	 * Otherwise it ORs a like filter over each fast-filter field and warns when the search matches
	 * exactly the current user. The list search itself is not stopped.
	 */
	public void click(SearchClickEvent e) {
		Object source = e.getSource();
		if (source instanceof FilterContainer) {
			Long curUserId = Long.parseLong(RequestContext.get().getUserId());
			String showFormSpecial = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
			boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
			if(StringUtils.isEmpty(showFormSpecial) && !isAdminUser){
				this.getView().showTipNotification(ResManager.loadKDString("当前用户不是管理员，不能授权。", "UserGroupTreeListPlugin_20", SYSTEM_TYPE));
				return;
			}
			Map<String, List<Map<String, List<Object>>>> filterValues = e.getFilterValues();
			List<Map<String, List<Object>>> list = filterValues.get("fastfilter");
			if (list == null || list.size() == 0) 
				return;
			Map<String, List<Object>> map = list.get(0);
			List<Object> fieldNames = map.get("FieldName");
			List<Object> values = map.get("Value");
			if (fieldNames == null || fieldNames.size() == 0)
				return;
			if (values == null || values.size() == 0)
				return;
			QFilter qFilter = null;
			for (int i = 0; i < fieldNames.size(); i++) {
				QFilter curFilter = new QFilter(fieldNames.get(i).toString(), "like", "%" + values.get(0) + "%");
				if (qFilter == null) {
					qFilter = curFilter;
				} else {
					qFilter = qFilter.or(curFilter);
				}
			}

			DynamicObjectCollection doc = QueryServiceHelper.query("bos_usergroup_user", "id", new QFilter[] { qFilter });
			// Only a single match is checked; zero or several matches return silently.
			if (doc == null || doc.size() == 0 || doc.size() > 1)
				return;
			List<Long> queryUserIds = new ArrayList<Long>();
			for (DynamicObject row : doc) {
				queryUserIds.add(row.getLong("id"));
			}
			if (queryUserIds == null || queryUserIds.size() == 0)
				return;
			if (queryUserIds.contains(curUserId)) {
				this.getView().showTipNotification(ResManager.loadKDString("管理员不能给自己授权。", "UserGroupTreeListPlugin_21", SYSTEM_TYPE));
			}
		}
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
	}
	
	/**
	 * Queries every matching user in one call, then builds the requested page itself. For rows
	 * start through start+limit, it resolves department objects and group names and sets the
	 * result count and collection.
	 */
	class UserDataProvider extends ListDataProvider {
		public DynamicObjectCollection getData(int start, int limit) {

			String orderByExpr = getOrderByExpr();
			if (StringUtils.isEmpty(orderByExpr)) {
				// Falls back to ordering by name when the list supplies no sort.
				orderByExpr = "name asc";
			}
			
			DynamicObjectCollection col = QueryServiceHelper.query("bos_usergroup_user",
					"id, photo, name, phone, email, gender, '1' as list_usergoup, number, entryentity.dpt as dpt.name, entryentity.position as position, islocked",
					getQFilters().toArray(new QFilter[0]),
					orderByExpr
					);

			List<Long> deptIds = new ArrayList<>();
			List<Long> userIds = new ArrayList<>();
			// On an empty result, stores "0" in the page cache and reports zero rows.
			if (col == null || col.isEmpty()) {
				UserGroupTreeListPlugin.this.getPageCache().put(PGCACHE_BILLLIST_SIZE, String.valueOf("0"));
				getQueryResult().setDataCount(0);
				getQueryResult().setCollection(col);
				return col;
			}
			
			// A new collection of the same row type holds only the current page.
			DynamicObjectCollection curPageUsers = new DynamicObjectCollection(col.get(0).getDynamicObjectType(), null);
			// The loop stops at the page end or the collection end, whichever comes first. For
			// example, start 20, limit 20 and 25 rows gives rows 20 to 24.
			for (int i = start; i < start + limit && i < col.size(); i++) {
				DynamicObject userObj = col.get(i);
				if (userObj == null) {
					continue;
				}
				userIds.add(userObj.getLong("id"));
				deptIds.add(userObj.getLong(PROP_DPT_NAME));
			}
			// Loads all departments of the page in one cached call keyed by id. Each row's
			// dpt.name id is later replaced with the loaded org object.
			Map<Object, DynamicObject> deptMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,number,name",
					new QFilter[] { new QFilter("id", "in", deptIds) });
			
			// Fetches all group memberships of the page's users in one query and groups the names
			// into a set per user, which drops duplicate names.
			DynamicObjectCollection userGroupRels = QueryServiceHelper.query("bos_usergroupstaff", 
					"usergroup.name userGroupName, user", 
					new QFilter[]{new QFilter("user", "in", userIds)});
			Map<Long, Set<String>> userAndUserGroupMap = new HashMap<>();
			for(DynamicObject userGroupRel : userGroupRels){
				if(userGroupRel == null)
					continue;
				String userGroupName = userGroupRel.getString("userGroupName");
				long userId = userGroupRel.getLong("user");
				userAndUserGroupMap.computeIfAbsent(userId, key -> new HashSet<>()).add(userGroupName);
			}
			
			for (int i = start; i < start + limit && i < col.size(); i++) {
				DynamicObject userObj = col.get(i);
				Long userId = userObj.getLong("id");
				Object deptId = userObj.get(PROP_DPT_NAME);
				userObj.set(PROP_DPT_NAME, deptMap.get(deptId));
				
				Set<String> groupNames = userAndUserGroupMap.get(userId);
				if(groupNames != null && !groupNames.isEmpty()){
					StringBuilder sb = new StringBuilder();
					int j = 0;
					// Joins the names with commas and no trailing comma. The order follows HashSet
					// iteration, so it is not fixed.
					for(String groupName : groupNames){
						sb.append(groupName);
						if(j != groupNames.size() - 1){
							sb.append(',');
						}
						j++;
					}
					userObj.set("list_usergoup", sb.toString());
				}else{
					// Users in no group get an empty string rather than a null cell.
					userObj.set("list_usergoup", "");
				}
				
				curPageUsers.add(userObj);
				col.add(userObj);
			}
			
			// The reported count comes from the full collection's size, while only the page rows
			// are returned.
			getQueryResult().setDataCount(col.size());
			getQueryResult().setCollection(curPageUsers);
			return curPageUsers;
		}
	}
	
	/**
	 * Builds an audit record carrying the current user, client type, login IP and the current
	 * time. Unlocking passes org id 0.
	 */
	private static AppLogInfo wrapLogInfo(String bizAppId, String bizObjId, String opName, String message, Long orgId) {
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
		logInfo.setBizAppID(bizAppId);
		logInfo.setBizObjID(bizObjId);
		logInfo.setOrgID(orgId);
		logInfo.setOpTime(new Date());
		logInfo.setClientType(RequestContext.get().getClient());
		logInfo.setClientIP(RequestContext.get().getLoginIP());
		logInfo.setOpName(opName);
		logInfo.setOpDescription(message);
		return logInfo;
	}

	
	@Override
	public void initializeTree(EventObject e) {
		super.initializeTree(e);
		UserGroupService.initTree((TreeView) getControl(TREE_USERGROUP), ID_ROOTNODE);
	}
	
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		if ("refresh".equals(actionId)) {
			refresh();
		}
	}
	
	/**
	 * Clears the selection and reloads the list. It then re-clicks the focused node, using the id
	 * before its first hyphen, so the group filter is applied again; nothing more happens when the
	 * root is focused.
	 */
	private void refresh() {
		BillList billList = (BillList) this.getView().getControl(BILLLIST);
		billList.clearSelection();
		billList.refresh();
		TreeView tv = (TreeView) getControl(TREE_USERGROUP);
		if (tv != null && tv.getTreeState().getFocusNode() != null) {
			Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
			String id = focusNode.get("id").toString();
			if (ID_ROOTNODE.equals(id))
				return;
			tv.treeNodeClick(focusNode.get("parentid").toString(), id.split("-")[0]);
		}
	}

}
