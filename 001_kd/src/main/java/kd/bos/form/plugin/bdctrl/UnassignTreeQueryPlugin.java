/*
 * Shows, for an organization picked in an org tree, the base data records of one entity that are
 * not yet assigned to it. The entity number is read from the form's custom parameter
 * "entityNumber", and its control view id roots the tree built by initTree. A search runs a
 * contains query over the view's org structure, rebuilds the tree with the matches under the root,
 * and selects one match. Repeated searches with the same text step through the matches using the
 * page cache. Each selected match goes to querydata, which puts an id filter, narrowed by any
 * cached field search, into the "billlistap" list.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class UnassignTreeQueryPlugin extends AbstractTreeListPlugin {

	private static final String TREEVIEW = "treeviewap";
	/**
	 * Appended to the entity's table alias to name the table queried in querydata, whose rows pair
	 * FDATAID with FUSEORGID.
	 */
	private static final String baseDataUseRegSuffix = "UseReg"; // 基础资料使用登记表
	private static final String baseDataExcSuffix = "Exc"; // 未指定例外表
	/**
	 * Page-cache key for the last search text; with the per-page selected-node key it lets
	 * hanleMultiSearchResult tell a repeated search from a new one.
	 */
	private static final String searchTextKey = "searchTextKey";
    /**
     * Prefix joined with the page id to form the cache key of the node last chosen among several
     * matches.
     */
    private static final String selected_nodeKey_pre = "selectedNodeKey_";

	@Override
	public void afterCreateNewData(EventObject e) {
		// The entity number is read from the show parameter at each use rather than stored, so
		// each method loads the control view again.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");

		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Without a control view no tree is built and the form stays empty.
		if (null == ctrlview) {
			return;
		}

		this.initTree((Long) ctrlview.getPkValue());
	}

	@Override
	public void registerListener(EventObject e) {
		// 组织树模糊搜索框
		Search searchTree = this.getControl("searchap_tree");
		// Registering this plugin as the enter listener routes the search box's enter key to
		// search.
		searchTree.addEnterListener(this);
	}

	/**
	 * Non-blank text searches and selects matches; blank text shows a tip, restores the full tree
	 * from the control view and empties the list.
	 */
	public void search(SearchEnterEvent searchEnterEvent) {
		String searchText = searchEnterEvent.getText();
		if (!StringUtils.isBlank(searchText)) {// 模糊查询
			TreeView treeView = this.getView().getControl(TREEVIEW);
			refreshBySearchOrg(searchText, treeView);
		} else {// 如果搜索框输入为空，则显示全部组织信息
			// 显示全部组织信息
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字", "UnassignTreeQueryPlugin_0", "bos-form-business", new Object[0]));

			String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
			DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
			// Rebuilding from the root discards any tree that an earlier search reduced to its
			// matches.
			this.initTree((Long) ctrlview.getPkValue());

			BillList billList = this.getControl("billlistap");
			billList.clearData();
			
		}
	}

	/**
	 * 根据关键字搜索组织，重构组织树并选中搜索到的节点。
	 * 
	 * @param searchText
	 *            输入的关键字
	 * @param treeView
	 *            组织树控件
	 */
	private void refreshBySearchOrg(String searchText, TreeView treeView) {
		// The empty list passed in is replaced by the query result, so only the returned list
		// matters.
		List<TreeNode> treeNodes = new ArrayList<>();
		treeNodes = searchTreeNode(searchText, treeNodes);
		// One match is shown, focused and its data loaded at once; several matches leave the
		// choice to hanleMultiSearchResult; none shows a tip.
		if (null != treeNodes && treeNodes.size() == 1) {
			// 重构树
			rebuildTree(treeView, treeNodes);

			TreeNode node = treeNodes.get(0);
			String orgId = node.getId();
			treeView.expand(orgId);
			treeView.showNode(orgId);
			treeView.focusNode(node);
			querydata(orgId);
		} else if (null != treeNodes && treeNodes.size() > 1) {
			rebuildTree(treeView, treeNodes);

			// 增加搜索结果处理；
			hanleMultiSearchResult(treeView, treeNodes, searchText);
		} else {
			getView().showTipNotification(ResManager.loadKDString("组织不存在", "UnassignTreeQueryPlugin_1", "bos-form-business", new Object[0]));
		}
	}

	/**
	 * 处理多余一条搜索结果 思路：
	 * 当修改搜索内容时，选择第一条节点，并缓存此时的关键字和节点id；当相同关键字被再次搜索时，通过缓存节点id和关键字找到搜索结果所对应的节点，将下一条结果作为选中节点；
	 * 关键字变化时，为新关键字结果的第一条。
	 * 
	 * @param treeView
	 * @param treeNodes
	 * @param searchText
	 */
	private void hanleMultiSearchResult(TreeView treeView, List<TreeNode> treeNodes, String searchText) {

		String oldSearchText = getPageCache().get(searchTextKey);
		// The selected-node key includes the page id while searchTextKey does not; both live in
		// the same page cache.
		String selectedNodeKey = selected_nodeKey_pre + getView().getPageId();
		// 判断是否相同搜索结果，是则选中下一条搜索结果，页面缓存新搜索结果和选中节点
		if (null != oldSearchText && searchText.equals(oldSearchText)) {
			String oldSelectedNodeId = getPageCache().get(selectedNodeKey);
			// 此时选中缓存id和搜索结果所在节点
			for (int i = 0; i < treeNodes.size(); i++) {
				TreeNode node = treeNodes.get(i);
				String orgId = node.getId();
				if (orgId.equals(oldSelectedNodeId)) {
					// 找到了;加1处理，超过节点最大id,取第一条
					int index = (i + 1 >= treeNodes.size()) ? 0 : (i + 1);
					TreeNode nextNode = treeNodes.get(index);
					String nextNodeId = nextNode.getId();
					treeView.expand(nextNodeId);
					treeView.showNode(nextNodeId);
					treeView.focusNode(nextNode);
					querydata(nextNodeId);
					// 更新缓存数据
					getPageCache().put(selectedNodeKey, nextNodeId);
					// 结束循环
					break;
				}
			}
		} else {
			// New text, or no text cached yet, selects the first match, which has the lowest org
			// id since the search query sorts by o.fid.
			TreeNode node = treeNodes.get(0);
			String orgId = node.getId();
			treeView.expand(orgId);
			treeView.showNode(orgId);
			treeView.focusNode(node);
			querydata(orgId);

			// 更新缓存数据
			getPageCache().put(searchTextKey, searchText);
			getPageCache().put(selectedNodeKey, orgId);
		}
	}

	/**
	 * 重构树
	 * 
	 * @param treeView
	 * @param treeNodes
	 */
	private void rebuildTree(TreeView treeView, List<TreeNode> treeNodes) {
		// Clears the tree and reloads the root of the control view's org tree, then sets the
		// matches as the root's children, so matches appear directly under the root whatever their
		// depth.
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// 根据业务单元加载组织树
		OrgTreeParam param = new OrgTreeParam();
		long orgViewId = (long) ctrlview.getPkValue();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		String newRootId = rootNode.getId();

		// 搜索节点仅有一条并且就是搜索树node，直接加载；
		if (null != treeNodes && treeNodes.size() == 1 && treeNodes.get(0).getId().equals(newRootId)) {
			tvLeft.addNode(rootNode);
		} else {
			rootNode.setChildren(treeNodes);
			tvLeft.addNode(rootNode);
		}
	}

	/**
	 * 初始化树型控件
	 * 
	 * @param orgViewId
	 */
	private void initTree(Long orgViewId) {
		// Throws KDBizException when the view has no root org, after the old nodes are already
		// deleted.
		TreeView tvLeft = this.getControl(TREEVIEW);
		tvLeft.deleteAllNodes();
		// 根据业务单元加载组织树
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

		if (rootNode == null) {
			throw new KDBizException(ResManager.loadKDString("查询业务单元根组织失败", "UnassignTreeQueryPlugin_2", "bos-org-formplugin", new Object[0]));
		}

		tvLeft.addNode(rootNode);
		tvLeft.focusNode(rootNode);

		// 展开根节点下的第二级子节点
		tvLeft.queryTreeNodeChildren("", rootNode.getId());

	}

	/**
	 * Entities on the new model go to queryDataOnNewModel. Otherwise the candidates are audited
	 * records with control strategy 2, plus records the parent org shares, minus records already
	 * registered for the selected org.
	 */
	private void querydata(String selectedOrg) {

		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		// 取得当前组织视图下的全局数据
		if (BaseDataCommonService.isNewModel(entityNumber)) {
			queryDataOnNewModel(Long.valueOf(selectedOrg), entityNumber);
			return;
		}
		// A set keeps an id once when several steps add it.
		Set<Long> ids = new HashSet<Long>(16);
		DynamicObject[] freeCUDatas = BusinessDataServiceHelper.load(entityNumber, "id",
				new QFilter[] { new QFilter("ctrlstrategy", "=", "2"), new QFilter("status", "=", "C") });
		for (DynamicObject data : freeCUDatas) {
			ids.add((Long) data.getPkValue());
		}

		// The use-registration and exception table names derive from the entity's table alias, and
		// their queries run on the entity's own database route.
		String dataTableName = ORM.create().getDataEntityType(entityNumber).getAlias();
		String dataTableUseName = dataTableName + baseDataUseRegSuffix;
		String dataTableExcName = dataTableName + baseDataExcSuffix;
		String dbRouteKey = ORM.create().getDataEntityType(entityNumber).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);

		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Finds the selected org's row in the control view's org structure to get its parent; with
		// no row, only the strategy-2 records remain candidates.
		DynamicObject parOrg = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "parent.id",
				new QFilter[] { new QFilter("view", "=", ctrlview.getPkValue()),
						new QFilter("org", "=", Long.valueOf((selectedOrg == null) ? 0L : Long.parseLong(selectedOrg))) });
		if (parOrg != null) {
			Long parentOrgId = Long.valueOf(parOrg.getLong("parent.id"));

			// 在父组织视图下的公共数据
			DynamicObject[] CUDatas = BusinessDataServiceHelper.load(entityNumber, "id",
					new QFilter[] { new QFilter("ctrlstrategy", "=", "1"), new QFilter("createorg", "=", parentOrgId),
							new QFilter("status", "=", "C") });
			for (DynamicObject data : CUDatas) {
				ids.add((Long) data.getPkValue());
			}

			// Records the parent uses under strategy 1 according to the use-registration table.
			String sql = "SELECT FDATAID FROM " + dataTableUseName + " WHERE FUSEORGID =" + parentOrgId
					+ " AND FCTRLSTRATEGY = '1' ";
			List<Long> result = DB.query(dbRoute, sql, null, new ResultSetHandler<List<Long>>() {

				@Override
				public List<Long> handle(ResultSet rs) throws Exception {
					List<Long> list = new ArrayList<>(16);
					while (rs.next()) {
						list.add(Long.valueOf(rs.getLong(1)));
					}
					return list;
				}
			});
			// Skipped when the parent has none, which also keeps the IN list from being empty.
			// Example: three ids build "in ( ?,?,?)" with parameters parentOrgId followed by the
			// three ids.
			if (result.size() > 0) {
				StringBuilder excTableSql = new StringBuilder();
				excTableSql.append("SELECT FDATAID FROM ").append(dataTableExcName)
						.append(" WHERE FUSEORGID = ? AND FDATAID in ( ?");
				for (int i = 1; i < result.size(); i++) {
					excTableSql.append(",?");
				}
				excTableSql.append(")");
				List<Object> params = new ArrayList<>();
				params.add(parentOrgId);
				params.addAll(result);
				List<Long> excdatas = DB.query(dbRoute, excTableSql.toString(), params.toArray(),
						new ResultSetHandler<List<Long>>() {

							@Override
							public List<Long> handle(ResultSet rs) throws Exception {
								List<Long> list = new ArrayList<>(16);
								while (rs.next()) {
									list.add(Long.valueOf(rs.getLong(1)));
								}
								return list;
							}
						});
				// 已指定数据中去除例外表中的对应数据，加入全局数据中
				result.removeAll(excdatas);
				// Only ids of audited records are added after exceptions are removed.
				DynamicObject[] assignCUDatas = BusinessDataServiceHelper.load(entityNumber, "id",
						new QFilter[] { new QFilter("id", "in", result), new QFilter("status", "=", "C") });
				for (DynamicObject data : assignCUDatas) {
					ids.add((Long) data.getPkValue());
				}
			}
		}

		// Every record already registered for the selected org, under any strategy, is removed
		// from the candidates.
		String sql = "SELECT FDATAID FROM " + dataTableUseName + " WHERE FUSEORGID =" + selectedOrg;
		List<Long> result = DB.query(dbRoute, sql, null, new ResultSetHandler<List<Long>>() {

			@Override
			public List<Long> handle(ResultSet rs) throws Exception {
				List<Long> list = new ArrayList<>(16);
				while (rs.next()) {
					list.add(Long.valueOf(rs.getLong(1)));
				}
				return list;
			}
		});
		// 去除已指定数据
		ids.removeAll(result);

		BillList billList = this.getControl("billlistap");
		// Existing list filters are cleared first so filters from an earlier selection do not
		// accumulate.
		billList.getFilterParameter().getQFilters().clear();
		QFilter idFilter = packSearchFilter(ids);
		billList.getFilterParameter().getQFilters().add(idFilter);
		// Selection is cleared because selected rows may not be in the newly filtered list.
		billList.clearSelection();
		billList.refresh();
	}

	/**
	 * Matches the text as a substring of org name or number, limited to orgs in the control view,
	 * and makes one TreeNode per row from parent id, org id and a display name built from number
	 * and name.
	 */
	private List<TreeNode> searchTreeNode(String searchText, List<TreeNode> treeNodes) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId = (Long) ctrlview.getPkValue();

		// 根据传入的关键字进行模糊搜索，返回搜索到的结果所在的树节点；
		String sql = "SELECT o.fid,o.fname,t.fparentid,t.fviewid,o.fnumber"
				+ " from t_org_structure t "
				+ " left join T_ORG_ORG o "
				+ " on t.forgid=o.fid " + " where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?) "
				+ "order by o.fid asc";
		SqlParameter[] params = new SqlParameter[3];
		// Type code 12 is java.sql.Types.VARCHAR; the text is wrapped in % for a contains match,
		// so "01" matches number "1010".
		params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
		params[1] = new SqlParameter(":fname", 12, "%" + searchText + "%");
		params[2] = new SqlParameter(":fnumber", 12, "%" + searchText + "%");
		treeNodes = DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<List<TreeNode>>() {
			@Override
			public List<TreeNode> handle(ResultSet rs) throws Exception {
				List<TreeNode> treeNodes = new ArrayList<>(16);
				// The display format is read once per query, not once per row.
				String format = OrgUnitServiceHelper.getOrgTreeNodeFormat();
				while (rs.next()) {
					String id = rs.getString(1);
					String name = rs.getString(2);
					String parentid = rs.getString(3);
					String number = rs.getString(5);
					String formatName = OrgUnitServiceHelper.formatOrgTreeNodeName(number, name, format);
					TreeNode treeNode = new TreeNode(parentid, id, formatName);
					treeNodes.add(treeNode);
				}
				return treeNodes;
			}
		});

		return treeNodes;
	}

	/**
	 * Returns an id IN filter, ANDed with a contains match on cached fields when the page cache
	 * holds both "filedList", a JSON list of field names, and "searchfiled"; otherwise returns the
	 * bare id filter.
	 */
	private QFilter packSearchFilter(Collection<Long> ids) {
		QFilter idFilter = new QFilter("id", "in", ids);

		String filedlistStr = getPageCache().get("filedList");
		String filedValue = getPageCache().get("searchfiled");
		if (null == filedlistStr || null == filedValue) {
			return idFilter;
		}
		List<String> filedList = null;
		if (StringUtils.isNotBlank(filedlistStr)) {
			filedList = (List<String>) SerializationUtils.fromJsonString(filedlistStr, List.class);
		}
		if (null == filedList) {
			return idFilter;
		}
		// Example: fields [name, number] and value "ab" give id in ids AND (name like "%ab%" OR
		// number like "%ab%").
		QFilter orFilter = new QFilter(filedList.get(0), "like", "%" + filedValue + "%");
		for (int i = 1; i < filedList.size(); i++) {
			QFilter filter = new QFilter(filedList.get(i), "like", "%" + filedValue + "%");
			orFilter = QFilter.or(orFilter, filter);
		}
		idFilter = idFilter.and(orFilter);

		return idFilter;

	}

	/**
	 * Unassigned ids come from AssignQueryService; the combined filter is also saved as JSON under
	 * "idFilter" in the page cache, which only this path writes.
	 */
	private void queryDataOnNewModel(Long selectedOrg, String entity) {
		AssignQueryService service = new AssignQueryService();
		Collection<Long> dataIds = service.queryUnAssignData(entity, selectedOrg);
		BillList billList = this.getControl("billlistap");
		billList.getFilterParameter().getQFilters().clear();

		QFilter filter = packSearchFilter(dataIds);
		String idFilterStr = SerializationUtils.toJsonString(filter);
		getPageCache().put("idFilter", idFilterStr);
		billList.clearSelection();
		billList.getFilterParameter().getQFilters().add(filter);
		billList.refresh();
	}
}
