/*
 * Builds organization tree nodes as maps with the keys id, number, name, text, parentid,
 * longnumber and isleaf, from queries on bos_org driven by the OrgTreeParam held in the param
 * field. buildRootNode returns one root node, and build returns child nodes using one of three
 * strategies chosen by the tree build type. Every query starts from the common filter built by
 * getTreeCommonFilter, which holds the status, view, enable and freeze conditions. The strategies
 * rely on structure.longnumber being a '!'-separated path of org numbers from the top of the view.
 * Child lists rely on query ordering (level first, or longnumber) so that ancestors are processed
 * before their descendants.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 独立构建组织树
 */
public class OrgTreeBuilder {

	private static final Log log = LogFactory.getLog(OrgTreeBuilder.class);

	/**
	 * Read by every private method, and null-checked only in the two public entry points, so
	 * private methods must not be called before those checks.
	 */
	private OrgTreeParam param;

	public OrgTreeBuilder(OrgTreeParam param) {
		this.param = param;
	}

	/**
	 * 构建组织树根节点
	 * 
	 * @return Map key：id、number、name、text、parentid、longnumber、isleaf
	 */
	public Map<String, Object> buildRootNode() {
		// A null param yields null here but an empty list in build, so callers must handle both.
		if (param == null) {
			log.error("参数为空，构建组织树根节点失败。");
			return null;
		}
		return getTreeRootNodeMapById();
	}

	/**
	 * 构建组织树下级节点集合
	 * 
	 * @return List {key：id、number、name、text、parentid、longnumber、isleaf}
	 */
	public List<Map<String, Object>> build() {
		if (param == null) {
			log.error("参数为空，构建组织树下级节点失败。");
			return new ArrayList<>(0);
		}
		return getTreeChildrenMap();
	}

	/**
	 * 构建根据id获取树根节点Map
	 *
	 * @return
	 */
	private Map<String, Object> getTreeRootNodeMapById() {
		// An id of 0 asks for the top-level org of the view (no view parent, level 1); any other
		// id selects that org directly, still subject to the common filter.
		QFilter commonFilter = getTreeCommonFilter();
		long orgId = param.getId();
		if (orgId == 0L) {// 构建根节点
			QFilter parentFilter = new QFilter("structure.viewparent", "=", 0L); // 一级组织没有上级组织
			commonFilter = commonFilter.and(parentFilter);
			commonFilter = commonFilter.and(new QFilter("structure.level", "=", 1));
		} else {
			QFilter orgFilter = new QFilter("id", "=", orgId);
			commonFilter = commonFilter.and(orgFilter);
		}
		String selectFields = getTreeNodeFields();
		QFilter[] filters = new QFilter[] { commonFilter };
		DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", selectFields, filters);
		if (orgObj == null) {
			log.error("查询组织根节点失败，过滤条件：" + commonFilter);
			return null;
		}

		Map<String, Object> node = genTreeNodeMap(orgObj);
		// parentid is cleared so the node is shown as a root even when the org has a real view
		// parent.
		node.put("parentid", "");
		return node;
	}

	/**
	 * 构建根据父节点获取树下级节点集合，按直接下级构建且没有指定父节点时，构建的为顶级根节点
	 *
	 * @return
	 */
	private List<Map<String, Object>> getTreeChildrenMap() {
		OrgTreeBuildType treeType = param.getTreeBuildType();
		// A null type or FILL_HIDDEN_PARENT_DIRECT falls to the direct strategy,
		// FILL_HIDDEN_PARENT_ALL fills every hidden ancestor, and any other type skips hidden
		// ancestors.
		if (treeType != null && !OrgTreeBuildType.FILL_HIDDEN_PARENT_DIRECT.equals(treeType)) {
			if (OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL.equals(treeType)) {
				return getTreeChildrenFillHiddenParent();
			} else {// 隐藏跳过无权限的上级组织
				return getTreeChildrenSkipHiddenParent();
			}
		} else {// 填充直接的无权限的上级组织
			return getDirectChildrenFillHiddenParent();
		}
	}

	/**
	 * 获取组织树节点查询字段
	 *
	 * @return
	 */
	private String getTreeNodeFields() {
		// Every query uses this field list, and genTreeNodeMap reads from it, so a new node key
		// needs its field added here.
		return "id,number,name,structure.view,structure.viewparent,structure.level,structure.longnumber,structure.isleaf,structure.isfreeze,structure.isctrlunit";
	}

	private Map<String, Object> genTreeNodeMap(DynamicObject orgObj) {
		return genTreeNodeMap(orgObj, OrgTreeUtils.getOrgTreeNodeFormat());
	}

	/**
	 * isleaf is taken from the stored structure flag here, and each strategy may overwrite it;
	 * parentid is the raw view parent value.
	 */
	private Map<String, Object> genTreeNodeMap(DynamicObject orgObj, String orgTreeNodeFormat) {
		Map<String, Object> node = new HashMap<>();
		String number = orgObj.getString("number");
		String name = orgObj.getString("name");
		node.put("id", orgObj.getLong("id"));
		node.put("number", number);
		node.put("name", name);
		node.put("text", OrgTreeUtils.formatOrgTreeNodeName(number, name, orgTreeNodeFormat));
		node.put("parentid", orgObj.get("structure.viewparent"));
		node.put("longnumber", orgObj.getString("structure.longnumber"));
		node.put("isleaf", orgObj.getBoolean("structure.isleaf"));
		return node;
	}

	/**
	 * 构建树下级数据，基于真实直接下级构建
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getDirectChildrenFillHiddenParent() {
		List<Map<String, Object>> treeNodeList = new ArrayList<>();
		long orgId = param.getId();
		// With id 0 this strategy returns a one-element list holding the root node instead of
		// children.
		if (orgId == 0L) {// 构建根节点
			Map<String, Object> rootNode = getTreeRootNodeMapById();
			if (rootNode != null) {
				treeNodeList.add(rootNode);
			}
			return treeNodeList;
		}
		/**
		 * 第一步：查询当前节点及其直接下级
		 */
		QFilter commonFilter = getTreeCommonFilter();
		DynamicObjectCollection directSubOrgCol = getOrgTreeDirectSubordinate(commonFilter); // 获取父级及其直接下级列表
		if (CollectionUtils.isEmpty(directSubOrgCol)) {
			return treeNodeList;
		}

		int parentLevel = 0;
		String parentLongNumber = "";
		Iterator<DynamicObject> direStructItr = directSubOrgCol.iterator();
		// Counted before the parent is removed, on the assumption that the parent row is in the
		// result; if it is missing, parentLevel stays 0 and the method returns below anyway.
		int directSubOrgCount = directSubOrgCol.size() - 1; // 真实子节点数量，减1用于排除父节点
		while (direStructItr.hasNext()) {
			DynamicObject orgObj = direStructItr.next();
			String longNumber = orgObj.getString("structure.longnumber");
			if (orgId == orgObj.getLong("id")) {
				parentLevel = orgObj.getInt("structure.level");
				parentLongNumber = longNumber;
				// After removal the collection holds only direct children, which the second
				// overload walks.
				direStructItr.remove();// 移除父节点自身
				break;
			}
		}
		// Levels start at 1, so 0 means the parent row was not found.
		if (parentLevel == 0) {
			log.error(orgId + "：查询当前组织树节点信息失败：" + commonFilter);
			return treeNodeList;
		}

		if (directSubOrgCount <= 0) {
			log.info(orgId + "：查询当前组织树节点直接下级数量为0" + commonFilter);
			return treeNodeList;
		}
		/**
		 * 第二步：获取全部下级长编码集合
		 */
		List<QFilter> childrenFilters = getSubOrgFilterByParam(commonFilter, parentLongNumber);
		// A direct child gets a key if it passes the filters itself or if any deeper descendant
		// does, which is how hidden direct parents are filled in.
		Map<String, Boolean> longNumberLeafMap = getOrgLongNumberLeafMap(directSubOrgCount, parentLevel, childrenFilters);
		if (longNumberLeafMap.isEmpty()) {
			return new ArrayList<>(0);
		}
		return getDirectChildrenFillHiddenParent(directSubOrgCol, longNumberLeafMap);
	}

	/**
	 * Children keep the sort order of the direct-subordinate query, and only those whose
	 * longnumber is a key of the leaf map are kept. Removing each key means a repeated longnumber
	 * yields one node, and the loop stops once every key is used.
	 */
	private List<Map<String, Object>> getDirectChildrenFillHiddenParent(DynamicObjectCollection directSubOrgCol, Map<String, Boolean> longNumberLeafMap) {
		String orgTreeNodeFormat = OrgTreeUtils.getOrgTreeNodeFormat();
		List<Map<String, Object>> treeNodeList = new ArrayList<>(directSubOrgCol.size());
		for (DynamicObject orgObj : directSubOrgCol) {
			if (longNumberLeafMap.isEmpty()) {
				break;
			}
			String longNumber = orgObj.getString("structure.longnumber");
			Boolean isLeaf = longNumberLeafMap.remove(longNumber);
			if (isLeaf == null) {
				continue;
			}
			Map<String, Object> node = genTreeNodeMap(orgObj, orgTreeNodeFormat);
			// The computed flag replaces the stored one: a child is a leaf here when no visible
			// descendant lies below it.
			node.put("isleaf", isLeaf);
			// When freeze marking is on, a localized suffix is appended to the display text.
			if (param.isMarkFreeze() && orgObj.getBoolean("structure.isfreeze")) {
				String nodeName = node.get("text").toString();
				nodeName += ResManager.loadKDString("（封存）", "OrgTreeBuilder_0", "bos-org-common", new Object[0]);
				node.put("text", nodeName);
			}
			treeNodeList.add(node);
		}

		return treeNodeList;
	}

	private List<QFilter> getSubOrgFilterByParam(QFilter commonFilter, String parentLongNumber) {
		List<QFilter> childrenFilters = new ArrayList<>();
		childrenFilters.add(commonFilter);
		childrenFilters.addAll(getOrgFiltersByCustomFilter());
		if (StringUtils.isNotBlank(parentLongNumber)) {
			// The pattern parent!% matches strict descendants only, not the parent itself; with a
			// blank parent longnumber no subtree limit is applied.
			QFilter longNumberFilter = QFilter.like("structure.longnumber", parentLongNumber + "!" + "%");
			childrenFilters.add(longNumberFilter);
		}
		return childrenFilters;
	}

	/**
	 * 获取业务筛选条件
	 *
	 * @return
	 */
	private List<QFilter> getOrgFiltersByCustomFilter() {
		List<Long> orgRangeList = param.getOrgRangeList();
		List<QFilter> filters = new ArrayList<>();
		if (orgRangeList != null) {
			// An empty range list still adds its id filter and returns at once, so custom filters
			// are not added in that case; a null list adds no range filter at all.
			if (orgRangeList.isEmpty()) {// 无任何管理范围权限
				filters.add(new QFilter("id", "in", orgRangeList));
				return filters;
			}
			filters.add(new QFilter("id", "in", orgRangeList));
		}
		if (Utils.isListNotEmpty(param.getCustomFilterList())) {
			filters.addAll(param.getCustomFilterList());
		}
		return filters;
	}

	/**
	 * 获取直接下级长编码-是否是叶子
	 *
	 * Map：key-组织长编码，value-是否是叶子
	 *
	 * @param directSubOrgCount
	 * @param parentLevel
	 * @param childrenFilters
	 * @return
	 */
	private Map<String, Boolean> getOrgLongNumberLeafMap(int directSubOrgCount, int parentLevel, List<QFilter> childrenFilters) {
		Map<String, Boolean> longNumberLeafMap = new HashMap<>(directSubOrgCount);
		// try-with-resources closes the DataSet even if reading a row throws. No sort order is
		// given, so rows arrive in any order.
		try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeBuilder.getOrgLongNumberLeafMap", "bos_org",
				"structure.longnumber,structure.level", childrenFilters.toArray(new QFilter[childrenFilters.size()]), "")) {
			int directSubOrgLevel = parentLevel + 1;
			for (Row row : ds) {
				String rowLongNumber = row.getString("structure.longnumber");
				// A row at the direct-child level marks itself as a leaf only if no deeper row has
				// already marked it.
				if (row.getInteger("structure.level") == directSubOrgLevel) {
					if (!longNumberLeafMap.containsKey(rowLongNumber)) {// 表示直接子级
						longNumberLeafMap.put(rowLongNumber, Boolean.TRUE);
					}
					continue;
				}

				// A deeper row is cut back to its direct-child ancestor and marks it as non-leaf,
				// overwriting any TRUE. For example, with parent level 2, the row A!B!D!E maps to
				// A!B!D with FALSE, whatever order the rows come in.
				longNumberLeafMap.put(getLongNumberByLevel(rowLongNumber, directSubOrgLevel), Boolean.FALSE);
			}
		}
		return longNumberLeafMap;
	}

	/**
	 * 根据层级前缀获取长编码
	 *
	 * @param longNumber
	 * @param level
	 * @return
	 */
	private String getLongNumberByLevel(String longNumber, int level) {
		// Keeps the characters before the level-th '!'. For A!B!D!E and level 3, the third '!' is
		// reached after D, giving A!B!D. A string with fewer separators is returned whole.
		char[] lnChars = longNumber.toCharArray();
		StringBuilder directLnSb = new StringBuilder();
		int splitCount = 0;
		for (char c : lnChars) {
			if (c == '!') {
				splitCount++;
			}
			if (splitCount == level) {
				break;
			}
			directLnSb.append(c);
		}

		return directLnSb.toString();
	}

	/**
	 * 获取组织树下的直接下属列表，包括当前组织本身
	 *
	 * @param commonFilter
	 * @return
	 */
	private DynamicObjectCollection getOrgTreeDirectSubordinate(QFilter commonFilter) {
		// Selects the org itself or any org whose view parent is it, and the result is ordered by
		// getTreeOrderByFields.
		QFilter orgFilter = new QFilter("id", "=", param.getId());
		orgFilter = orgFilter.or(new QFilter("structure.viewparent", "=", param.getId()));
		QFilter[] filters = new QFilter[] { commonFilter, orgFilter };
		String selectFields = getTreeNodeFields();
		String orderBy = getTreeOrderByFields();
		return QueryServiceHelper.query("bos_org", selectFields, filters, orderBy);
	}

	/**
	 * 构建组织树类型为填充全部隐藏上级的下级集合
	 * 
	 * 构建树下级数据，按长编码补出全部上级节点
	 *
	 * @return
	 */
	private List<Map<String, Object>> getTreeChildrenFillHiddenParent() {
		// Fetches the visible descendants of the parent, breaks each longnumber into its number
		// segments below the parent, and then queries those numbers with only the common filter,
		// so ancestors hidden by the range or custom filters come back as nodes.
		QFilter commonFilter = getTreeCommonFilter();
		DynamicObject parentOrgObj = getParentOrgObj(commonFilter);
		if (parentOrgObj == null) {
			return new ArrayList<>(0);
		}
		String parentLongNumber = parentOrgObj.getString("structure.longnumber");
		DynamicObjectCollection subOrgCol = getSubOrgObj(commonFilter, parentLongNumber);
		if (CollectionUtils.isEmpty(subOrgCol)) {
			return new ArrayList<>(0);
		}
		String parentLongNumberPre = parentLongNumber + "!";
		Set<String> orgNumbers = new HashSet<>(subOrgCol.size());
		for (DynamicObject orgObj : subOrgCol) {
			String subLongNumber = orgObj.getString("structure.longnumber");
			// For parent A and descendant A!B!C this yields B!C, which adds B and C.
			String splitLongNumber = StringUtils.substringAfter(subLongNumber, parentLongNumberPre);
			if (StringUtils.isNotBlank(splitLongNumber)) {
				orgNumbers.addAll(Arrays.asList(splitLongNumber.split("!")));
			}
		}
		String selectFields = getTreeNodeFields();
		QFilter numberFilter = new QFilter("number", "in", orgNumbers);
		QFilter[] filters = new QFilter[] { commonFilter, numberFilter };
		String orderBy = getTreeOrderByFields();
		DynamicObjectCollection orgObjCol = QueryServiceHelper.query("bos_org", selectFields, filters, orderBy);
		if (CollectionUtils.isEmpty(orgObjCol)) {
			return new ArrayList<>(0);
		}
		int count = orgObjCol.size();
		Map<Long, Map<String, Object>> orgNodeMap = new HashMap<>(count);
		List<Map<String, Object>> treeNodeList = new ArrayList<>(count);
		String orgTreeNodeFormat = OrgTreeUtils.getOrgTreeNodeFormat();
		// The order by level puts parents before children, so each parent's node is already in
		// orgNodeMap when its first child arrives and can be flipped to non-leaf.
		for (DynamicObject orgObj : orgObjCol) {// 先标记为叶子，出现下级时回填上级
			Map<String, Object> node = genTreeNodeMap(orgObj, orgTreeNodeFormat);
			node.put("isleaf", Boolean.TRUE);
			treeNodeList.add(node);
			orgNodeMap.put(orgObj.getLong("id"), node);
			Long parentId = orgObj.getLong("structure.viewparent");
			Map<String, Object> parentNodeMap = orgNodeMap.get(parentId);
			if (parentNodeMap != null) {// 查询到上级已经有第一层下级，计算isLeaf
				parentNodeMap.put("isleaf", Boolean.FALSE);
			}
		}
		return treeNodeList;
	}

	private DynamicObject getParentOrgObj(QFilter commonFilter) {
		long orgId = param.getId();
		QFilter parentFilter;
		// With id 0 this picks an org with no view parent, which is the top-level org.
		if (orgId == 0L) {
			parentFilter = new QFilter("structure.viewparent", "=", orgId);
		} else {
			parentFilter = new QFilter("id", "=", orgId);
		}
		QFilter[] filters = new QFilter[] { commonFilter, parentFilter };
		String selectFields = getTreeNodeFields();
		return QueryServiceHelper.queryOne("bos_org", selectFields, filters);
	}

	/**
	 * 获取直接上级的下级集合
	 *
	 * @param commonFilter
	 * @param parentLongNumber
	 * @return
	 */
	private DynamicObjectCollection getSubOrgObj(QFilter commonFilter, String parentLongNumber) {
		List<QFilter> childrenFilters = getSubOrgFilterByParam(commonFilter, parentLongNumber);
		String selectFields = getTreeNodeFields();
		// Sorted by longnumber, so a prefix comes before its extensions and ancestors are
		// registered in the map before their descendants.
		return QueryServiceHelper.query("bos_org", selectFields, childrenFilters.toArray(new QFilter[childrenFilters.size()]), "structure.longnumber");
	}

	/**
	 * 组织树类型为隐藏上级无权限的下级集合
	 * 
	 * 构建树下级数据，上级节点不在结果中时，挂到最近的已有上级下
	 * 
	 * @return
	 */
	private List<Map<String, Object>> getTreeChildrenSkipHiddenParent() {
		// Keeps only visible descendants and attaches each one to its nearest visible ancestor, or
		// to the parent org when it has none, rewriting parentid and longnumber to match.
		QFilter commonFilter = getTreeCommonFilter();
		DynamicObject parentOrgObj = getParentOrgObj(commonFilter);
		if (parentOrgObj == null) {
			return new ArrayList<>(0);
		}
		String parentLongNumber = parentOrgObj.getString("structure.longnumber");
		DynamicObjectCollection subOrgCol = getSubOrgObj(commonFilter, parentLongNumber);
		if (CollectionUtils.isEmpty(subOrgCol)) {
			return new ArrayList<>(0);
		}
		int count = subOrgCol.size();
		Map<String, Map<String, Object>> longnumberNodeMap = new HashMap<>(count);
		String orgTreeNodeFormat = OrgTreeUtils.getOrgTreeNodeFormat();
		// Not added to the list; it only serves as the fallback parent for nodes that have no
		// visible ancestor.
		Map<String, Object> firstNode = genTreeNodeMap(parentOrgObj, orgTreeNodeFormat);// 第一层数据就当做根
		List<Map<String, Object>> treeNodeList = new ArrayList<>(count);
		for (DynamicObject orgObj : subOrgCol) {
			String nodeLongnumber = orgObj.getString("structure.longnumber");
			Map<String, Object> node = genTreeNodeMap(orgObj, orgTreeNodeFormat);
			// Keyed by the stored longnumber, while the node's own longnumber may be rewritten
			// below, so deeper nodes chain off the rewritten paths.
			longnumberNodeMap.put(nodeLongnumber, node);
			if (!firstNode.get("id").equals(node.get("id"))) {
				findParentByLongnumber(node, nodeLongnumber, longnumberNodeMap, firstNode);// 当前节点非第一级，逐级查找已有的父级
			}
			treeNodeList.add(node);
		}
		return treeNodeList;
	}

	/**
	 * 获取组织树通用过滤条件
	 * 
	 * @return
	 */
	private QFilter getTreeCommonFilter() {
		// The view is chosen by id first, then number, then tree type together with the default
		// flag, and otherwise view 1.
		QFilter filter = new QFilter("status", "=", "C");
		long orgViewId = param.getOrgViewId();
		QFilter viewFilter;
		if (orgViewId != 0L) {
			viewFilter = new QFilter("structure.view", "=", orgViewId);
		} else if (StringUtils.isNotBlank(param.getOrgViewNumber())) {
			String orgViewNumber = param.getOrgViewNumber();
			viewFilter = new QFilter("structure.view.number", "=", orgViewNumber);
		} else if (StringUtils.isNotBlank(param.getOrgViewType())) {
			String orgViewType = param.getOrgViewType();
			viewFilter = new QFilter("structure.view.treetype", "=", orgViewType);
			viewFilter = viewFilter.and(new QFilter("structure.view.isdefault", "=", Boolean.TRUE));
		} else {
			viewFilter = new QFilter("structure.view", "=", 1L); // 默认组织视图id为1
		}
		filter = filter.and(viewFilter);

		// Unless disabled orgs are requested, both the org and its place in the view must be
		// enabled.
		if (!param.isIncludeDisable()) {
			filter = filter.and(new QFilter("enable", "=", true));
			filter = filter.and(new QFilter("structure.viewenable", "=", true));
		}
		if (!param.isIncludeFreeze()) {
			filter = filter.and(new QFilter("structure.isfreeze", "=", false));
		}

		return filter;
	}

	/**
	 * A blank orderBy uses the default org sort fields. Otherwise, each field found only on the
	 * structure entity gets the structure. prefix, and structure.level is then forced to the
	 * front, which the fill-all strategy depends on.
	 */
	private String getTreeOrderByFields() {

		String orderBy = param.getOrderBy();

		if (StringUtils.isBlank(orderBy)) {
			orderBy = OrgUtils.getOrgSortFields();
		} else {
			String[] orderFields = orderBy.split(",");
			StringJoiner orderBySj = new StringJoiner(",");

			MainEntityType orgEntityType = EntityMetadataCache.getDataEntityType("bos_org");
			MainEntityType structEntityType = EntityMetadataCache.getDataEntityType("bos_org_structure");
			String proPre = "structure.";

			for (String field : orderFields) {
				field = field.trim();

				if (orgEntityType.getProperty(field) == null && structEntityType.getProperty(field) != null) {
					field = proPre + field;
				}

				orderBySj.add(field);
			}

			orderBy = orderBySj.toString();
		}

		if (orderBy.indexOf("structure.level") == -1) {
			orderBy = "structure.level," + orderBy;
		} else {
			String levelOrder = ",structure.level";
			// For number,structure.level the ',structure.level' part is removed and put first,
			// giving structure.level,number.
			if (orderBy.indexOf(levelOrder) != -1) {// structure.level不在首位时移到首位
				orderBy = orderBy.replace(levelOrder, "");
				orderBy = "structure.level," + orderBy;
			}
		}

		return orderBy;
	}

	/**
	 * 组织树为只显示有权限节点时，查找父级
	 * 
	 * @param currentNode
	 * @param longnumber
	 * @param longnumberNodeMap
	 * @param firstNode
	 */
	private void findParentByLongnumber(Map<String, Object> currentNode, String longnumber,
			Map<String, Map<String, Object>> longnumberNodeMap, Map<String, Object> firstNode) {
		// Strips the last segment and looks up that prefix. If no node is found, it recurses one
		// level up until the top segment, where the node hangs under firstNode. For A!B!C!D with
		// only A!B present, A!B!C misses, A!B hits, and the node gets A!B's id with longnumber set
		// to A!B's longnumber + !D.
		String parentLongnumber = StringUtils.substringBeforeLast(longnumber, "!");
		Map<String, Object> parentNodeMap = longnumberNodeMap.get(parentLongnumber);
		if (StringUtils.isBlank(parentNodeMap)) {
			if (parentLongnumber.indexOf("!") == -1) {
				currentNode.put("parentid", firstNode.get("id"));
				// The rebuilt longnumber uses the node's own number as its last segment, under the
				// fallback parent's longnumber.
				currentNode.put("longnumber", firstNode.get("longnumber") + "!" + currentNode.get("number"));
				return;// 第一层
			} else {// 继续加载上一层直到第一层为止
				findParentByLongnumber(currentNode, parentLongnumber, longnumberNodeMap, firstNode);
			}
		} else {
			currentNode.put("parentid", parentNodeMap.get("id"));
			currentNode.put("longnumber", parentNodeMap.get("longnumber") + "!" + currentNode.get("number"));
		}
	}
}
