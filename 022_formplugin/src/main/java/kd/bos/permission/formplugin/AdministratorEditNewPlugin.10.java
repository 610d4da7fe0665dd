package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin implements TreeNodeQueryListener,
        TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	private void buildSelectedOrgTree(String orgViewType) {
		String adminId = (String) this.getModel().getValue("admintreefocus");
		if (this.isVirtualAdmin(adminId)) {
			return;
		}
		String selTreeKey = null;
		String rootNodeText = "";
		String orgDataCacheKey = "";
		String treeNodeRootCache = null;
		// "15" builds the business-unit tree and "01" the administrative-org tree. Each has its
		// own control, data cache key and root cache key.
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
		// The root id "-1" is the parent id given to every org node below.
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("-1");
		root.setText(rootNodeText);
		root.setIsOpened(true);
		String lastLongNumber = "_";
		// The org list is cached per admin and view. When it is absent and an admin id exists, it
		// is queried; otherwise only the root is shown.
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
				// i must advance in both branches, because it is the index used to peek at the
				// next entry.
				i++;
				continue;
			}
			else {
				TreeNode newNode = new TreeNode();
				newNode.setParentid("-1");
				newNode.setId(orgId);
				// This is overwritten for every added node, so after the loop it holds the last
				// top-level org, and that is the one expanded below.
				firstOrgNodeId = orgId;
				newNode.setText(orgName);
				// Peek at the next entry. If it lies under this org, the node gets an empty child
				// list, marking it as having children.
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
		// With no orgs, the administrative-org root shows the getSameAsParentRootNodeText text
		// instead of the selected-orgs text.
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

	private void loadData(String adminId) {

		QFilter administratorfilter = new QFilter("id", "=", adminId);

		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,entryentity.admin_exception_user",
				new QFilter[] { administratorfilter, getAdminTypeFilter() });
		if (null == admin) {
			return;
		}
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection extraUsers = admin.getDynamicObjectCollection("entryentity");
		// beginInit and endInit wrap the entry fill, and the rows are created in one batch from
		// the setter.
		this.getModel().beginInit();

		DynamicObject exceptUser = null;
		TableValueSetter vs = new TableValueSetter(new String[] {});
		vs.addField("admin_exception_user", new Object[] {});

		for (DynamicObject extraUser : extraUsers) {
			if (extraUser == null) {
				continue;
			}
			exceptUser = extraUser.getDynamicObject("admin_exception_user");
			// Rows with no exception user or an empty id are left out.
			if (null != exceptUser && StringUtils.isNotEmpty(exceptUser.getString("id"))) {

				vs.addRow(new Object[] { exceptUser.getString("id") });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);

		// These calls only fill the page cache for both views; their returned lists are not used.
		queryOrgLongNumberByAdmin(adminId, "15");// 已选业务单元的数据
		queryOrgLongNumberByAdmin(adminId, "01");// 已选行政组织的数据

		this.getModel().endInit();
		getView().updateView("entryentity");
	}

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

		// The order must match the placeholders: locale, tree type, locale, admin id. orgViewType
		// also serves as the view tree type. Only "01" and "15" set a table, key field and cache
		// key.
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
				if (orgFromArr.length < 3 || orgToArr.length < 3) {
					return 0;
				}
				String orgId1 = orgFromArr[2];
				String orgId2 = orgToArr[2];
				return orgId1.compareTo(orgId2);
			}
		});
		// The list is cached as JSON under adminId plus a suffix per view. buildSelectedOrgTree
		// reads this before querying again.
		this.getPageCache().put(orgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
		return orgDatas;
	}

	private boolean deleteAdmin(String[] forDeleteIdsArr) {
		TreeView adminTree = ((TreeView) (getControl("administratortree")));
		String nodeId = adminTree.getTreeState().getFocusNodeId();

		Set<String> forDelAdminIds = null;
		if (forDeleteIdsArr != null && forDeleteIdsArr.length > 0) {
			forDelAdminIds = new HashSet<>(Arrays.asList(forDeleteIdsArr));
		} else {
			forDelAdminIds = toDeleteNodeIds(nodeId);
		}
		// Empty ids are dropped before the in-filter and the delete.
		forDelAdminIds.removeIf((id) -> StringUtils.isEmpty(id));

		List<Long> userIds = new ArrayList<>();

		List<String> forUpdateParentAdminIds = new ArrayList<>();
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
		// Every id in the set is deleted, including descendants gathered by toDeleteNodeIds. The
		// user ids were collected above because these rows are gone after this call.
		DeleteServiceHelper.delete(dt, forDelAdminIds.toArray());
		// Clearing the changed flag keeps beforeClosed from prompting after a delete.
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

			// This runs after the delete, so only children that still exist are found. A parent
			// that still has one is dropped from the list, and the parents left are set to isleaf.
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
		TreeNode adminRootNode = (TreeNode) SerializationUtils
				.fromJsonString(this.getPageCache().get("adminTreeRootCache"), TreeNode.class);

		TreeNode focusAminNode = adminRootNode.getTreeNode(focusAdminId, 100);
		// Focus and a node click move to the parent of the focused admin.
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
		TreeNode tn = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		TreeNode selNode = tn.getTreeNode(nodeId, 100);
		Set<String> set = new HashSet<>();
		if (selNode == null) {
			set.add("-2");// 不存在的删除条件，避免删除无效情况还是删除一片
			return set;
		}

		// This collects the selected node and its descendants, down to depth 100.
		selNode.iterate(100, (n) -> set.add(n.getId()));
		return set;
	}

	// 清除节点缓存
	private void deleteAdminNodeFromCache(Set<String> forDelAdminIds) {
		TreeNode tn = (TreeNode) SerializationUtils.fromJsonString(this.getPageCache().get("adminTreeRootCache"),
				TreeNode.class);
		for (String forDelAdminId : forDelAdminIds) {
			tn.deleteChildNode(forDelAdminId);
		}
		this.getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(tn));
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = this.getModel();
		boolean ifChanged = StringUtils.isNotEmpty(this.getPageCache().get("dataChanged"));
		if (ifChanged) {
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("beforeCloseConfirm", this);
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
			// Closing is cancelled whenever changes are flagged. The "beforeCloseConfirm" callback
			// handles the user's answer.
			e.setCancel(true);
		}
	}

	// 判断当前表单中焦点管理员，是否与其在表单上的用户字段里的用户一致
	private boolean checkIfFocusAdminUserHasChanged() {
		Long curFocusAdminUserId = getCurFocusAdminUserId();
		DynamicObject user = (DynamicObject) this.getModel().getValue("user");
		// This is true only when the user field holds a user other than the one cached for the
		// focused admin.
		if (user != null && curFocusAdminUserId != (user.getLong("id"))) {
			return true;
		}
		return false;
	}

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
			List<QFilter> qFilters = listShowPara.getListFilterParameter().getQFilters();
			if (qFilters == null) {
				qFilters = new ArrayList<>();
			}
			// Existing id filters are removed so that the "not in" filter added below is the only
			// id condition.
			qFilters.add(new QFilter("usertype", "in", ("1")));
			for (Iterator<QFilter> it = qFilters.iterator(); it.hasNext();) {
				QFilter filter = it.next();
				if (filter.getProperty().equals("id")) {
					it.remove();
				}
			}

			List<Long> allAdminUserIds = getAllAdminUserIds();

			// 当前正在设置用户的管理员，如果与用户字段用户已对应，其用户字段内对应用户应该可被选中
			if (checkIfFocusAdminUserHasChanged()) {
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
			boolean isVirtualAdmin = PermissionServiceHelper.isAdminUser(Long.parseLong(userId), "10");
			if (!isVirtualAdmin) {
				listShowPara.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);// 只显示隶属于行政组织的员工
			}
		} else if ("admin_exception_user".equals(key)) {

			List<Long> hasSelUsers = new ArrayList<>();
			int entryRowCount = this.getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < entryRowCount; i++) {
				DynamicObject curRowUser = (DynamicObject) this.getModel().getValue("admin_exception_user", i);
				if (curRowUser != null) {
					Long curRowUserId = curRowUser.getLong("id");
					// An id of 0 counts as an empty row and is not excluded.
					if (curRowUserId != 0) {
						hasSelUsers.add(curRowUserId);
					}
				}
			}

			// Users already in the exception entry cannot be picked a second time.
			QFilter filter = new QFilter("id", "not in", hasSelUsers);
			ListShowParameter listShowPara = ((ListShowParameter) evt.getFormShowParameter());
			listShowPara.getListFilterParameter().getQFilters().add(filter);

		}
	}

}
