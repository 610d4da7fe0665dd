package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 行政组织树、非行政组织树处理逻辑
 */
public class AdministratorEditNewPlugin extends AbstractFormPlugin
		implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,TabSelectListener {

/*缓存：
	orgTreeLeftNodeIds 非行政组织树选中数据的id
	orgTreerRightNodeIds 已选非行政组织id

	AdminOrgTreeLeftNodeIds 行政组织树选中数据的id
	AdminOrgTreeRightNodeIds 已选行政组织id

	_orgDatas  已选的非行政组织下的业务单元(tree)
	_AdminOrgDatas  已选的行政组织下的业务单元(tree)
*/

	private void treeNodeUncheckAtRoot(String treeViewKey){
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
		// Unchecks the root and every loaded descendant. The whole selected-id cache for this tree
		// is removed, not just the ids of loaded nodes.
		treeNodeRoot.setCheckable(false);
		List<TreeNode> children = treeNodeRoot.getChildren();
		uncheckChildNodes(children);
		this.getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
	}

	//递归取消左侧树、已选树的子节点选中
	private void uncheckChildNodes(List<TreeNode> nodes) {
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
		// Org data is cached per admin under the admin id followed by the suffix, so switching the
		// focused admin reads a different entry.
		String orgDataStr = this.getPageCache().get(adminId + orgDataCacheKey);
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
		// Unloaded descendants of a collapsed node are not in the cached tree. They are removed
		// from the selected ids by matching long numbers in the admin's org data instead.
		if (!treeNode.getIsOpened() && children != null && children.size() == 0) {
			String longNumber = treeNode.getLongNumber();
			for (String orgData : orgDatas) {
				// Each org data entry is "id_split_..._split_longnumber": index 0 is the
				// organization id and index 2 is its long number. Entries with fewer than three
				// parts are skipped.
				String[] orgDataArr = orgData.split("_split_");
				if(orgDataArr.length<3){ // 数据错误
					continue;
				}
				String orgId = orgDataArr[0];
				String orglongNumber = orgDataArr[2];
				// The "!" separator limits the match to real descendants. "01!02" matches
				// "01!02!05" but not the sibling "01!020".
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
		// An empty property map means the organization is not in this view. The node is then left
		// unchecked and a tip is shown.
		if (map != null && map.size() > 0){
			List<String> orgDatas = new ArrayList<>();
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
				// The "number" entry of the view properties is used as a long-number prefix to
				// find every descendant in the admin's org data.
				if (number != null && number.startsWith(map.get("number") + "!")) {
					TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100);
					if (currentNode != null) {
						currentNode.setCheckable(true);
						nodeList.add(currentNode);
					}
					// The id is recorded even when the node is not loaded in the tree, so
					// descendants that were never expanded still count as selected.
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
			// The view type is chosen from the cache key, so it always matches the suffix used for
			// the org data entry.
			if("orgTreerRightNodeIds".equals(treeNodeIdsCacheKey)){
				orgDatas = queryOrgLongNumberByAdmin(adminId,"15");
			}else if ("AdminOrgTreeRightNodeIds".equals(treeNodeIdsCacheKey)){
				orgDatas = queryOrgLongNumberByAdmin(adminId,"01");
			}
		}

		TreeNode treeNodeRoot = SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
		List<TreeNode> nodes = new ArrayList<>(orgDatas.size());
		// Every organization in the admin's org data is checked, and the first segment of each
		// entry is taken as its id.
		for (String orgData : orgDatas) {
			String[] orgDataArr = orgData.split("_split_");
			TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100);
			if (currentNode != null) {
				nodes.add(currentNode);
				currentNode.setCheckable(true);
			}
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
		String orgTreeLeftNodeIdsJson = this.getPageCache().get(leftTreeNodesCacheKey);
		Set<String> orgTreeLeftNodeIds = null;
		// Only a missing entry starts a new set; an empty string is still deserialized.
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
						// The cache is written before treeNodeCheck, so the child's check is
						// processed against the current ids and tree.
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
		String leftNodesCacheKey = null;
		String orgRootNodeCacheKey = null;
		String adminId = (String) this.getModel().getValue("parent");
		if (orgViewType.equals("15")) {// 非行政组织
			leftNodesCacheKey = "orgTreeLeftNodeIds";
			orgRootNodeCacheKey = "orgTreeLeftRoot";
		} else if (orgViewType.equals("01")) {// 行政组织
			leftNodesCacheKey = "AdminOrgTreeLeftNodeIds";
			orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
			// Only the administrative tree replaces the parent admin id before querying
			// descendants.
			adminId=getSuitableAdminId(adminId);
		}
		String leftTreeNodeIdsJson = getPageCache().get(leftNodesCacheKey);
		Set<String> ids = new HashSet<>(1000);
		if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
			ids = SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
		}
		// The clicked node is recorded even when it has no descendants.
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
			// Descendant ids are recorded whether or not their nodes are loaded in the cached
			// tree.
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
		String langName = RequestContext.get().getLang().name();
		String entryTableName = "";
		String entryKeyField = "";
		String orgViewTypeValue = "";
		// The view type "01" maps to view id "1" in the organization structure table, while "15"
		// is used unchanged.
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
		// Returns null when the parent has no row in the default view of this type, so callers get
		// null here rather than an empty list.
		if (parentOrg == null) {
			return null;
		}
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append(
				" select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
		sqlBuilder.append(" from t_org_structure os ");
		// A virtual admin is not limited by the permission entry tables and sees every descendant
		// in the view. Any other admin only gets organizations linked to its own t_perm_admin row.
		if(!isVirtualAdmin(adminId)){
			sqlBuilder.append(" left join ").append(entryTableName);
			sqlBuilder.append(" pae on pae.").append(entryKeyField).append(" = os.FORGID ");
			sqlBuilder.append(" left join t_perm_admin pa on pa.fid = pae.fid ");
		}


		// Disabled organizations are dropped because this left join leaves torg null for them, and
		// the inner join on orgl.fid = torg.fid then removes those rows.
		sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and torg.fenable = '1') ");
		// The inner join on the current language also drops any organization that has no name in
		// that language.
		sqlBuilder.append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '")
				.append(langName).append("') ");
		sqlBuilder.append(" where os.FVIEWID ='").append(orgViewTypeValue).append("' and os.FLONGNUMBER like  ? ");
		sqlBuilder.append(" and os.fisfreeze = '0' ");

		if(!isVirtualAdmin(adminId)){
			sqlBuilder.append(" and pa.fid = ? ");
		}
		// Sorting by long number puts each parent before its descendants, because "01!02" sorts
		// before "01!02!05".
		sqlBuilder.append(" order by longnumber ");

		SqlParameter[] params = null;
		// The array size must match the placeholders in the SQL. That is two when the admin filter
		// "pa.fid = ?" was appended, and one for a virtual admin. The admin id goes at index 1
		// because its placeholder comes after the long-number one.
		if(!isVirtualAdmin(adminId)){
			params =new SqlParameter[2];
			params[1]=new SqlParameter(":pa.fid", 12,adminId);
		}else{
			params =new SqlParameter[1];
		}
		// This pattern matches every descendant at any depth but not the parent itself; for
		// example, long number "01!02" becomes "01!02!%". It must stay at index 0 because its
		// placeholder comes first in the SQL.
		params[0]=new SqlParameter(":os.FLONGNUMBER", 12, parentOrg.getString("longnumber") + "!%");

		DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {
			@Override
			public Map<String, String> handle(ResultSet rs) throws KDException {
				try {
					while (rs.next()) {
						Map<String, String> map = new HashMap<>();
						// Rows with a null or empty organization id are skipped, so no entry ever
						// gets the "0" fallback id.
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
				// The handler's return value is ignored. Rows are collected into the orgTreeData
				// list passed in, and that same list is returned.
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
		String toDeleteIdsJson = getPageCache().get(toDelCacheKey);
		Set<Object> toDeletegIdSet = new HashSet<>();
		if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
			toDeletegIdSet = SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
		}
		boolean idsChanged = false;
		if (isToDelete) {
			// addAll and removeAll report whether the set changed, and the cache is rewritten only
			// when it did.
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
		String toAddIdsJson = getPageCache().get(cacheKey);
		Set<Object> toAddIdSet = new HashSet<>();
		if (StringUtils.isNotEmpty(toAddIdsJson)) {
			toAddIdSet = SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
		}
		boolean idsChanged = false;
		if (isToAdd) {
			// addAll and removeAll report whether the set changed, and the cache is rewritten only
			// when it did.
			idsChanged = toAddIdSet.addAll(ids);
		} else {
			idsChanged = toAddIdSet.removeAll(ids);
		}
		if (idsChanged) {
			getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
		}
	}
}
