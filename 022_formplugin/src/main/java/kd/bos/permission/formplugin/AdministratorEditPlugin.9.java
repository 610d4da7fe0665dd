package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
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
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
		TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {

	// 构建组织树
	private void initBizUnitTree() {
		// 查询出业务单元
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(15L);
		param.setIncludeDisable(false);
		param.setIncludeFreeze(false);
		TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		TreeNode rootNode = new TreeNode();
		rootNode.setParentid("");
		rootNode.setId("-1");
		rootNode.setText(ResManager.loadKDString("待选业务单元", "AdministratorEditPlugin_43", "bos-permission-formplugin"));
		// An empty child list makes the tree show the node as expandable before its children are
		// loaded.
		rootNode.addChildren(new ArrayList<TreeNode>());// 标识有子节点
		rootNode.setIsOpened(true);
		rootNode.addChild(firstOrgNode);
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
		// The parent id is set only after the virtual root has been added, so the real root hangs
		// under "-1".
		firstOrgNode.setParentid("-1");
		tv.addNode(firstOrgNode);// 业务组织根节点的父节点设为组织树根
		// addNodesToParent later reads this cache to attach lazily loaded children.
		this.getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(firstOrgNode));
	}

	// 构建组织树
	private void initAdminOrgTree() {
		// 查询出行政组织
		OrgTreeParam param = new OrgTreeParam();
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
		boolean needLoadFromDB = true;
		TreeNode rootNode = new TreeNode();
		// Only the selected-app tree is served from the page cache. The admin id "-1" never reads
		// the database and shows an empty root.
		if (treeViewKey.equals("selectedapptree")) {
			String appDataCache = this.getPageCache().get(adminId + "_AppDatas");

			if (StringUtils.isNotEmpty(appDataCache)) {
				rootNode = (TreeNode) SerializationUtils.fromJsonString(appDataCache,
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
		QFilter[] filters = new QFilter[] { filter, getAdminTypeFilter() };
		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,type", filters);
		DynamicObject user = (DynamicObject) admin.get("user");
		getModel().setValue("user", user.getPkValue());
		getModel().setValue("type", admin.get("type"));
	}

	// 获取指定超级管理员下的授权管理员
	private Set<Map<String, String>> getAdminisByParentId(String parentId) {
		String langStr = RequestContext.get().getLang().name();
		// 过滤类型
		QFilter adminTypeFilter = getAdminTypeFilter();
		// 父ID过滤
		QFilter superadministratorfilter = new QFilter("parent", "=", parentId);
		DynamicObject[] userCollection = BusinessDataServiceHelper.load(
				"perm_admin", "id, user, isleaf", new QFilter[] { superadministratorfilter, adminTypeFilter });
		// Maps with identical contents collapse into one entry, and iteration order is not kept.
		Set<Map<String, String>> administratorSet = new HashSet<Map<String, String>>();
		for (DynamicObject administratorObject : userCollection) {
			Map<String, String> map = new HashMap<String, String>();
			DynamicObject user = (DynamicObject) administratorObject.get("user");
			if (user != null) {
				map.put("isleaf", administratorObject.getString("isleaf"));
				// id作为name的标识
				map.put("id", administratorObject.getString("id"));
				// The user name is shown in the current request language.
				map.put("name", ((ILocaleString) user.get("name")).get(langStr));
				administratorSet.add(map);
			}
		}
		return administratorSet;
	}

	// 添加节点到父亲节点上去
	private boolean addNodesToParent(Collection<Map<String, String>> dataInfo, TreeView treeView, String parentNodeId) {
		Iterator<Map<String, String>> nodeInfo = dataInfo.iterator();
		List<TreeNode> nodes = new ArrayList<>(dataInfo.size());
		// 获取缓存里的组织树
		String orgTreeRootStr = getPageCache().get("orgTreeRoot");
		TreeNode treeNode = null;
		TreeNode orgTreeRoot = null;
		// The cached value can be the text "null", because it is written back below even when the
		// org tree was never loaded.
		if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
			orgTreeRoot = (TreeNode) SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
			// The search for the parent goes at most 100 levels deep.
			treeNode = orgTreeRoot.getTreeNode(parentNodeId, 100);
		}
		// 获取缓存里的管理员树
		String adminTreeRootJson = getPageCache().get("adminTreeRootCache");

		TreeNode adminTreeRoot = (TreeNode) SerializationUtils.fromJsonString(adminTreeRootJson, TreeNode.class);
		TreeNode adminParentNode = adminTreeRoot.getTreeNode(parentNodeId, 100);

		// 定义选中管理员树，第一个子节点
		TreeNode firstChildNode = null;
		while (nodeInfo.hasNext()) {
			TreeNode newNode = new TreeNode();
			Map<String, String> nodeData = nodeInfo.next();
			String nodeId = nodeData.get("id");
			// An id of "0" never becomes a tree node.
			if ("0".equals(nodeId)) {
				continue;
			}
			newNode.setParentid(parentNodeId);
			// id作为name的标识
			newNode.setId(nodeId);
			newNode.setText(nodeData.get("name"));
			// isleaf may come back as "false" or "0". Either one marks the node as expandable.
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
				// If the refresh fails, the method returns before the caches are written and
				// before the nodes are added, so the in-memory changes are lost.
				boolean refreshPageCache = refreshPageCache(newNode, true, false);
				if (!refreshPageCache) {
					return false;
				}
			} else if ("orgtree".equals(treeView.getKey())) {
				treeView.checkNode(newNode);
			}
		}
		// The caches are written back so that later lazy loads can find these children under their
		// parent.
		getPageCache().put("orgTreeRoot", SerializationUtils.toJsonString(orgTreeRoot));
		getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeRoot));
		treeView.addNodes(nodes);
		// 选中第一个子节点
		if (firstChildNode != null) {
			treeView.focusNode(firstChildNode);
			// Clicking the first child programmatically makes its details load, just as a user
			// click would.
			treeView.treeNodeClick(firstChildNode.getParentid(), firstChildNode.getId());
		}
		return true;
	}

	private void adjustOrg(boolean isAdd, String orgViewType) {
		String treeViewKey = null;
		String selTreeViewKey = null;
		// Only "15" and "01" are mapped. Any other value leaves both tree keys null.
		if (orgViewType.equals("15")) {
			treeViewKey = "orgtree";
			selTreeViewKey = "selectedorgtree";
		} else if (orgViewType.equals("01")) {
			treeViewKey = "adminorgtree";
			selTreeViewKey = "selectedadminorgtree";
		}
		// When adding, the checked nodes come from the source tree. Otherwise they come from the
		// selected tree.
		TreeView tree = isAdd ? (TreeView) getControl(treeViewKey) : (TreeView) getControl(selTreeViewKey);
		List<Map<String, Object>> selectedNode = tree.getTreeState().getCheckedNodes();
		// 更新已选组织缓存
		adjustEntry(selectedNode, isAdd, orgViewType);
		buildSelectedOrgTree(orgViewType);

	}

	private void adjustEntry(List<Map<String, Object>> selectedNode, boolean isAdd, String orgViewType) {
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
		// The page cache is read first. The database query is the fallback, and it fills the cache
		// itself.
		String orgDataStr = this.getPageCache().get(adminId + orgCacheKeySuffix);
		if (StringUtils.isNotEmpty(orgDataStr)) {
			orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
		} else if (StringUtils.isNotEmpty(adminId)) {
			orgDatas = queryOrgLongNumberByAdmin(adminId,orgViewType);
		}
		if (isAdd) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < selectedNode.size(); i++) {
				// The virtual root "-1" is never sent to the query. A non-numeric id here throws
				// NumberFormatException.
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
			// Only the default view schema of the given tree type is used.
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
								// Each entry has the form "id_split_name_split_longNumber". Every
								// reader splits it back into exactly three parts, and a NULL
								// column becomes the text "null".
								String orgsAndLongNumber = rs.getString(1) + "_split_" + rs.getString(2) + "_split_"
										+ rs.getString(3);
								set.add(orgsAndLongNumber);
							}
							return set;
						}
					});
			// Merging through a set drops any entry already selected, since identical id, name and
			// long number give an identical string. The order is then restored by the sort below.
			Set<String> orgDatas_ = new HashSet<String>(orgDatas);
			orgDatas_.addAll(orgAddDatas);
			orgDatas = new ArrayList<String>(orgDatas_);
			// Entries are sorted by their third part, the long number, using plain string order.
			// Entries with fewer than three parts compare as equal.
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

		// The "_" starting value can never prefix a real long number, so the first entry is always
		// added. The skip test depends on the list being sorted by long number, so that
		// descendants come right after their ancestor. For example, once "A!B" is added, "A!B!C"
		// is skipped because it starts with "A!B!".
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
		// Despite its name, this ends up holding the id of the last top-level node added, and that
		// node is the one expanded below.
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
				// A node is marked expandable only when the very next entry in the sorted list is
				// one of its descendants.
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
		// With nothing selected, the administrative org tree shows the "same as parent" text
		// instead.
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
		QFilter administratorfilter = new QFilter("id", "=", adminId);
		DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin",
				"id,user,entryentity.admin_exception_user",
				new QFilter[] { administratorfilter, getAdminTypeFilter() });
		if (null == admin) {
			return;
		}
		// Old rows are cleared first so that loading a different admin does not append to the
		// previous admin's rows.
		this.getModel().deleteEntryData("entryentity");
		DynamicObjectCollection extraUsers = admin.getDynamicObjectCollection("entryentity");
		// The rows are filled between beginInit and endInit, and the view is refreshed only after
		// endInit.
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("admin_exception_user");
		for (DynamicObject extraUser : extraUsers) {
			if (extraUser == null) {
				continue;
			}
			DynamicObject user = extraUser.getDynamicObject("admin_exception_user");
			// Exception rows without a user, or with an empty user id, are skipped.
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
		// The order must match the placeholders: locale, tree type, locale, admin id.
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

}
