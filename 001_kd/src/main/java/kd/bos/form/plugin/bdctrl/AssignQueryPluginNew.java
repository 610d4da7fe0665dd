/*
 * Lists the base data records that the current use organization has assigned to other
 * organizations, and lets the user cancel selected assignments. On creation it builds a tree of
 * control-unit organizations from the entity's control view, caches it as JSON in the page cache,
 * and expands tree nodes and cascades checks from that cache. Each query, search or cancel takes
 * one of two paths chosen by BaseDataCommonService.isNewModel: parameterized SQL against the
 * entity's use-registration table with in-memory keyword filtering, or an AssignQueryService
 * lookup of use org to data ids with ORM filters. Page-cache entries (search fields and values,
 * current query result, org names, tree-type flag, org tree) carry state between events. The
 * old-model cancel reads the query result and org names that queryDB and getOrgNameByOrgId stored,
 * so a query must have run first.
 */
package kd.bos.form.plugin.bdctrl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.validator.BaseDataCancelAssignValidator;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.plugin.bdctrl.service.BaseDataCancelAssignService;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 基础资料分配信息查询
 */
public class AssignQueryPluginNew extends AbstractListPlugin implements TreeNodeQueryListener, SearchEnterListener, EntryGridBindDataListener, TreeNodeCheckListener {

	/** 树 */
	public static final String TREEVIEW = "treeviewap";

	/** 使用组织后缀 */
	public static final String BASEDATAUSEREGSUFFIX = "UseReg";
	/** 组织结构 */
	public static final String ENTITYID_ORG_STRUCTURE = "bos_org_structure";
	/** 基础资料扩展信息 后缀*/
	public static final String BASEDATAEXCSUFFIX = "Exc";
	/**
	 * 基础资料使用范围表后缀
	 */
	public static final String BASEDATAUSERANGESUFFIX = "_U";

	/**
	 * Custom parameter key whose value is a JSON list of data ids; afterCreateNewData preloads the
	 * grid only when this and ASIGNEDORGS are both non-empty.
	 */
	private static final String ASIGNEDDATAS = "asignedDatas";

	/**
	 * Custom parameter key whose value is a JSON list of use org ids, read as Long values and
	 * paired with ASIGNEDDATAS.
	 */
	private static final String ASIGNEDORGS = "asignedOrgs";
	/* 主界面所有查询结果 PAGEcache */
	private static final String CURRENTQUERYRES = "currentQueryResult";
	/** 组织名称 */
	private static final String ORGNAME = "orgname";
	/** 名称 */
	private static final String NAME = "name";

	/**
	 * Whether the entity type has this property decides if it is handled as tree-type base data,
	 * whose name column then shows the full name.
	 */
	private static final String KEY_FULL_NAME = "fullname";
	/** 主界面是树型基础资料key, 放在getPageCache中 */
	private static final String ISTREETYPEBASEDATA = "isTreeTypeBaseData";
	public static final String UNASSIGN_PERM = "80513209000000ac";
	public static final String ENTITY_NUMBER = "entityNumber";
	public static final String FILEDLIST = "filedList";
	public static final String SEARCHFILED = "searchfiled";
	public static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";
	public static final String ENTRYENTITY = "entryentity";
	public static final String NUMBER = "number";
	public static final String DATAID = "dataid";
	public static final String USEORGID = "useorgid";
	public static final String MASTERID = "masterid";
	/**
	 * Property path read from org-structure rows to get the organization id of each control unit.
	 */
	public static final String ORGID = "org.id";
	/**
	 * 组织结构的父ID
	 */
	private static final String ORGPARENTID = "parent.id";
	public static final String INNER_JOIN = " INNER JOIN ";
	private static final Log log = LogFactory.getLog(AssignQueryPluginNew.class);

	/**
	 * Big-object page-cache key for the JSON list of pruned org tree nodes; afterCreateNewData
	 * writes it, and queryTreeNodeChildren and treeNodeCheck rebuild nodes from it.
	 */
	private static final String ALLORGLIST_KEY = "allOrgListKey";

	@Override
	public void initialize() {
		// Wires lazy child loading for the org tree, the query and cancel buttons, and the search
		// box; the grid bind and tree check listeners are added in registerListener.
		super.initialize();
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		tvLeft.addTreeNodeQueryListener(this);
		addClickListeners("btn_query", "btn_assign_cancel");
		Search search = (Search) this.getControl("searchap");
		search.addEnterListener(this);
	}
	

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
		billList.addDataBindListener(this);
		tvLeft.addTreeNodeCheckListener(this);
	}
	
	/**
	 * 从组织控制视图中获取所有包含控制单元的组织
	 * @return
	 */
	private List<TreeNode> getAllOrg() {
		// Builds the org tree for the entity's control view and prunes it to control units,
		// returning a flat list of kept nodes whose children lists hold only control units.
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);

		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewNumber(String.valueOf(ctrlview.get(NUMBER)));
		param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_ALL);
		// Root and first-level children come from the org service for the control view's number;
		// both later checks compare their string ids with the control-unit ids below.
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		List<TreeNode> childOrgs =  OrgUnitServiceHelper.getTreeChildren(param);
		// 结果集不要递归
		List<TreeNode> allOrgs = new ArrayList<>(childOrgs.size());
		// 所有包含业务单元的组织
		List<String> allCtrlUintOrgIds = new ArrayList<>();
		// Only organizations flagged as control units in this view's org structure count; their
		// ids are kept as strings so they can be compared with TreeNode ids. The sort order does
		// not matter because the list is only used through contains.
		QFilter viewFilter = new QFilter("view.id", "=", ctrlview.getPkValue());
		QFilter orgFilter = new QFilter("isctrlunit", "=", "1");
		QFilter[] qfilters = null;
		qfilters = new QFilter[] { viewFilter, orgFilter };
		DynamicObject[] viewOrgs = BusinessDataServiceHelper.load(ENTITYID_ORG_STRUCTURE, "id,org.id", qfilters, "longnumber desc");
		if(viewOrgs != null && viewOrgs.length > 0) {
			for (DynamicObject viewOrg : viewOrgs) {
				String viewOrgId = viewOrg.getString(ORGID);
				allCtrlUintOrgIds.add(viewOrgId);
			}
		}
		// With no root or no control units the result is an empty list, and afterCreateNewData
		// then skips caching the tree.
		if (null != rootNode && !CollectionUtils.isEmpty(allCtrlUintOrgIds)) {
			// 根节点是否包含控制单元
			List<TreeNode> rootNodeChilds = new ArrayList<>(childOrgs.size());
			if(!CollectionUtils.isEmpty(childOrgs)){
				// 将全树结构拍平(顶层)
				List<TreeNode> ctrlUintChildOrgs = new ArrayList<>(childOrgs.size());
				for (TreeNode node : childOrgs) {
					// 仅考虑包含控制单元的组织
					if (allCtrlUintOrgIds.contains(node.getId())) {
						// 裁剪树结构，去掉父亲节点不包含控制单元的子元素
						if(!CollectionUtils.isEmpty(node.getChildren())){
							List<TreeNode> tempChildOrgs = new ArrayList<>(node.getChildren().size());
							for(TreeNode childrenNode : node.getChildren()){
								if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
									tempChildOrgs.add(childrenNode);
								}
							}
							// Leaving no child list when nothing survives makes the node show as a
							// leaf rather than as an expandable node with no children.
							if(tempChildOrgs.size() > 0){
								node.setChildren(tempChildOrgs);
							}else{
								node.setChildren(null);
							}
						}
						// Direct children of the root are gathered so the root can be given just
						// these pruned children if it is kept.
						if(node.getParentid().equals(rootNode.getId())){
							rootNodeChilds.add(node);
						}
						allOrgs.add(node);
						ctrlUintChildOrgs.add(node);
					}
				}
				// 挖掘叶子
				getChildNode(ctrlUintChildOrgs, allOrgs, allCtrlUintOrgIds);
			}
			// The root joins the list last, and only when it is itself a control unit. For
			// example, if root R is not a control unit and its child A is one with children B
			// (control unit) and C (not), the result is [A, B] with A's children [B], and R is
			// absent, which queryCheckedNode handles.
			if(allCtrlUintOrgIds.contains(rootNode.getId())){
				rootNode.setChildren(rootNodeChilds);
				allOrgs.add(rootNode);
			}
			return allOrgs;
			
		}
		return allOrgs;
	}

	/**
	 * 递归子树 保证 allOrgs 中含有所有的子节点
	 * @param orgChildrenTreeData
	 *            每层的子节点
	 * @param allOrgs
	 *            递归查询后保存的结果
	 * @param allCtrlUintOrgIds
	 *            所有的业务单元
	 */
	private void getChildNode(List<TreeNode> orgChildrenTreeData, List<TreeNode> allOrgs, List<String> allCtrlUintOrgIds) {
		// Depth-first pruning: each node's children are filtered to control units, kept ones are
		// appended to allOrgs, and the node's children are replaced by the filtered list or set to
		// null.
		for (TreeNode node : orgChildrenTreeData) {
			List<TreeNode> childNodes = node.getChildren();
			if (!CollectionUtils.isEmpty(childNodes)) {
				List<TreeNode> tempChildOrgs = new ArrayList<>(childNodes.size());
				for (TreeNode childrenNode : childNodes) {
					if (allCtrlUintOrgIds.contains(childrenNode.getId())) {
						allOrgs.add(childrenNode);
						tempChildOrgs.add(childrenNode);
					}
				}
				if(tempChildOrgs.size() > 0){
					node.setChildren(tempChildOrgs);
				}else{
					node.setChildren(null);
				}
				// Recursion walks the child list read before pruning, so it also visits dropped
				// children and collects the control units below them.
				getChildNode(childNodes, allOrgs, allCtrlUintOrgIds);
			}
		}
	}
	
	/**
	 * 尽量用click事件处理按钮类型的事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// The query button replays the last search held in the page cache; when nothing is cached,
		// empty lists mean no keyword filter is applied.
		if (control.getKey().equals("btn_query")) {
			// 查询
			String filedlistStr = this.getPageCache().get(FILEDLIST);
			String filedValueStr = this.getPageCache().get(SEARCHFILED);
			List<String> filedList = null;
			List<String> filedValueList = null;
			if (StringUtils.isNotBlank(filedlistStr)) {
				filedList = SerializationUtils.fromJsonString(filedlistStr, List.class);
			} else {
				filedList = new ArrayList<>(1);
			}
			if (StringUtils.isNotBlank(filedValueStr)) {
				filedValueList = SerializationUtils.fromJsonString(filedValueStr, List.class);
			} else {
				filedValueList = new ArrayList<>(1);
			}
			refresh(filedList, filedValueList);
		} else if (control.getKey().equals("btn_assign_cancel")) {
			String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
			// New-model entities cancel through the validator and the assignment service; the
			// others go through the SQL-based cancel service.
			if (BaseDataCommonService.isNewModel(entity)) {
				cancelAssignOnNewModel(entity);
			} else {
				// 取消分配
				cancelAssign();
			}

		}

	}

	private void cancelAssign() {
		/* 选中的数据集合 */
		Map<String, Set<Long>> dataids = new HashMap<>(16);
		Map<String, String> datas = new HashMap<>(16);
		Map<String, String> useOrgs = new HashMap<>();
		List<String> selectedKey = new ArrayList<>(10);
		//1.选中要取消分配的数据
		fillData(dataids, datas, useOrgs,selectedKey);
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		Object useOrgId = getView().getFormShowParameter().getCustomParam("useOrgId");
		BaseDataCancelAssignService service = new BaseDataCancelAssignService(getView(), dataids, useOrgs, datas);
		//2.取消分配
		boolean success = service.cancelAssign(entity, Long.valueOf(useOrgId.toString()));
		if (!success) {
			return;
		}
		//3.刷新列表
		List<String> failedKey = service.getFailedKey();
		// The grid is rebuilt from the cached result of the last query, not by querying again, so
		// queryDB and getOrgNameByOrgId must have cached their results earlier.
		this.getModel().deleteEntryData(ENTRYENTITY);
		String currentQueryStr = this.getPageCache().get(CURRENTQUERYRES);
		Map<String, Map<String, String>> currentQueryRes = SerializationUtils.fromJsonString(currentQueryStr, Map.class);
		String orgNameStr = this.getPageCache().get(ORGNAME);
		Map<String, String> orgNameMap = SerializationUtils.fromJsonString(orgNameStr, Map.class);

		// Keys the service reports as failed stay, so only the successfully cancelled data/use-org
		// pairs leave the cached result. Keys are the data id followed by the use org id, as built
		// in queryDB; for example data 100 in org 7 gives "1007".
		selectedKey.removeAll(failedKey);
		selectedKey.forEach(currentQueryRes::remove);
		String jsonString = SerializationUtils.toJsonString(currentQueryRes);
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, currentQueryRes);
		// Passing null for the search lists makes makeBillList keep every remaining entry, so any
		// keyword filter in use is not applied again.
		makeBillList(currentQueryRes, orgNameMap, nameNumberMap,null,null);
	}

	/* 根据选择框确定要取消分配的数据 */
	private void fillData(Map<String, Set<Long>> dataids, Map<String, String> datas, Map<String, String> useOrgs,List<String> selectedKey) {
		// For each selected row it records the row key, maps each data id to the set of its
		// selected use org ids, each data id to its number, and each use org id to the displayed
		// use org name. Example: rows (data 5, org 10) and (data 5, org 11) give dataids {"5":
		// [10, 11]}, datas {"5": number}, useOrgs {"10": name, "11": name} and keys ["510",
		// "511"].
		EntryGrid billList = (EntryGrid) this.getControl(ENTRYENTITY);
		DynamicObject[] objs = billList.getEntryData().getDataEntitys();
		int[] col = billList.getSelectRows();
		for (int i : col) {
			Object number = objs[i].get(NUMBER);
			Object useOrg = objs[i].get("useorg");
			Object dataid = objs[i].get(DATAID);
			Object orgId = objs[i].get(USEORGID);// 某个单据在某个组织使用的标识
			selectedKey.add(dataid + String.valueOf(orgId));
			// A data id's entry is created only on its first appearance, so repeated rows for the
			// same record share one org set and one number.
			if (dataid != null && !dataids.containsKey(dataid.toString())) {
				dataids.put(dataid.toString(), new HashSet<>());
				datas.put(dataid.toString(), String.valueOf(number));
			}
			if (orgId != null) {
				Set<Long> dataOrgs = dataids.get(String.valueOf(dataid));
				if (null == dataOrgs) {
					dataOrgs = new HashSet<>();
				}
				// A use org is added only when the row has a data id, and a duplicate org for the
				// same record is ignored.
				if (!dataOrgs.contains(Long.valueOf(orgId.toString())) && null != dataid) {
					dataOrgs.add(Long.valueOf(orgId.toString()));
					useOrgs.put(orgId.toString(), String.valueOf(useOrg));
					dataids.put(dataid.toString(), dataOrgs);
				}
			}
		}
	}

	/* 初始化组织树及已分配数据 */
	@Override
	public void afterCreateNewData(EventObject e) {
		String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);

		DynamicObject ctrlview = BaseDataServiceHelper.getCtrlview(entityNumber);
		// Without a control view for the entity the tree and grid stay empty.
		if (null == ctrlview) {
			return;
		}
		/* 获得所有组织 */
		List<TreeNode> orgList = getAllOrg();
		if (!CollectionUtils.isEmpty(orgList)) {
			// 将组织结构缓存, 避免每次查询利用树控件查询子节点都需要重新构造树
			this.getView().getPageCache().putBigObject(ALLORGLIST_KEY, SerializationUtils.toJsonString(orgList));
		}
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entityNumber);
		// The cast requires the entity to be a base data type.
		BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
		// 树型基础资料都有长名称
		DynamicProperty property = basedataEntityType.getProperty(KEY_FULL_NAME);
		EntryGrid entryGrid = (EntryGrid) this.getControl(ENTRYENTITY);
		String fieldName = null;
		if (null != property) {
			// The flag key is prefixed with the page id; isTreeTypeData reads it back to choose
			// between full name and name.
			this.getPageCache().put(this.getView().getPageId() + ISTREETYPEBASEDATA, "1");
			// 当前是树型结构
			fieldName = ResManager.loadKDString("长名称", "AssignQueryPluginNew_10", BOS_BD_FORMPLUGIN, new Object[] {});
		} else {
			// 当前非树型结构
			fieldName = ResManager.loadKDString("名称", "AssignQueryPluginNew_11", BOS_BD_FORMPLUGIN, new Object[] {});
		}
		// The name column header is changed to long name or name to match the field that will be
		// shown in it.
		entryGrid.setColumnProperty(NAME, "header", new LocaleString(fieldName));
		initCUAssignTree((Long) ctrlview.getPkValue());
		String asignDatasStr = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDDATAS);
		String useOrgIdsStrs = (String) this.getView().getFormShowParameter().getCustomParam(ASIGNEDORGS);
		// The caller can pass data ids and use orgs so the grid is filled on open; without both,
		// the grid stays empty until the user queries.
		if (StringUtils.isNotEmpty(asignDatasStr) && StringUtils.isNotEmpty(useOrgIdsStrs)) {
			List<Long> asignDataIds = SerializationUtils.fromJsonString(asignDatasStr, List.class);
			Set<Long> useOrgIds = new HashSet<>(SerializationUtils.fromJsonStringToList(useOrgIdsStrs, Long.class));
			queryBillListByMerialIds(asignDataIds, useOrgIds);
		}
	}

	/**
	 * 重写树查询子节点的方法
	 * @param treeNodeEvent
	 */
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		// Answers a tree expand request from the cached org list: every cached node whose parentid
		// equals the expanded node's id becomes a child. Cached nodes come back from JSON as maps
		// with the keys id, parentid, text and children.
		String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		List<LinkedHashMap<String, String>> allOrgList = SerializationUtils.fromJsonString(allOrgStr, List.class);
		// 节点ID
		String nodeId = treeNodeEvent.getNodeId().toString();
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		List<TreeNode> childList = new ArrayList<>(16);
		TreeNode childNode = null;
		for (int i=0;i<allOrgList.size();i++) {
			LinkedHashMap<String, String> node = allOrgList.get(i);
			String parentId = node.get("parentid");
			// 取得子节点
			if (nodeId.equals(parentId)) {
				String name = node.get("text");
				String id = node.get("id");
				childNode = new TreeNode(parentId, id, name);
				// The children value is converted with fastjson so it can be tested for emptiness
				// and serialized again.
				JSONArray childMapList = (JSONArray) JSONArray.toJSON(node.get("children"));
				
				if(!CollectionUtils.isEmpty(childMapList)){
					List<LinkedHashMap<String, String>> cChildList = SerializationUtils.fromJsonString(childMapList.toString(), List.class);
					// Grandchildren are rebuilt from the full cached list by id, so each added
					// child carries its complete cached subtree.
					List<TreeNode> cChildTreeList = converToTreeNode(cChildList, allOrgList);
					childNode.setChildren(cChildTreeList);
				}
				childList.add(childNode);
			}
		}
		if(!childList.isEmpty()){
			tvLeft.addNodes(childList);
		}
	}
	
	private List<TreeNode> converToTreeNode(List<LinkedHashMap<String, String>> list, List<LinkedHashMap<String, String>> allOrgList){
		TreeNode tempNode = null;
		// Rebuilds each listed child by id from the full cached list through queryNodeByOrgId, so
		// every returned node has its whole cached subtree; an id not found in the list adds a
		// null entry.
		List<TreeNode> nodeList = new ArrayList<>(list.size());
		for(int i=0; i<list.size();i++){
			LinkedHashMap<String,String> node = list.get(i);
			String id = node.get("id");
			tempNode = queryNodeByOrgId(id, allOrgList);
			nodeList.add(tempNode);
		}
		return nodeList;
	}

	// 根据组织视图加载组织
	private void initCUAssignTree(Long orgViewId) {
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		// Clears the tree before adding the root, so calling this again does not leave duplicate
		// nodes.
		tvLeft.deleteAllNodes();
		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(orgViewId);
		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (rootNode == null) {
			// A missing root for the control view is reported to the user as a business exception.
			throw new KDBizException(
					ResManager.loadKDString("查询业务单元根组织失败", "AssignQueryPluginNew_12", "bos-org-formplugin", new Object[] {}));
		}
		tvLeft.addNode(rootNode);
		// Asking for the root's children right away shows the first level without a click.
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	private void refresh(List<String> filedList, List<String> filedValueList) {
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// New-model entities take the keyword into the data query; only the first search value is
		// used, and exceptions are logged while the grid keeps whatever it showed.
		if (BaseDataCommonService.isNewModel(entity)) {
			// ob数据模型查询数据
			try {
				String filedValue = CollectionUtils.isEmpty(filedValueList) ? null : filedValueList.get(0);
				refreshOnNewModel(filedList, filedValue);
			} catch (Exception e) {
				log.error("按组织位图查询异常", e);
			}

			return;
		}
		List<Object> params = new ArrayList<>(16);
		// The old-model SQL selects by checked orgs only; the keyword lists are applied later in
		// makeBillList after names and numbers are known.
		String sql = makeSQLBySearchText(entity, filedList, filedValueList, params);
		Set<Long> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = queryDB(sql, entity, oidSet, params);
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, result);
		// queryDB fills oidSet with every create, admin and use org id it read, so the names of
		// all three org columns are fetched in one lookup.
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		makeBillList(result, orgNameMap, nameNumberMap,filedList,filedValueList);
	}
	/**
	 * getBdNameAndNumber - 获取基础资料数据
	 *
	 * @param entity
	 *
	 * @return Map<dataId,String[]>
	 */
	private Map<String, String[]> getBdNameNumberMap(String entity, Map<String, Map<String, String>> result) {
		// Maps each data id to {name, number} for the rows of a query result, using the full name
		// for tree-type data and the master record's values for entities whose masterid type is 2.
		Map<String, String[]> nameNumberMap = new HashMap<>(16);
		Set<String> dataIdUseOrgs = result.keySet();
		// An empty result returns before dataIds.get(0) below, which would fail on an empty list.
		if (CollectionUtils.isEmpty(dataIdUseOrgs)) {
			return nameNumberMap;
		}
		List<Long> dataIds = new ArrayList<>(10000);

		for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
			Map<String, String> map = entry.getValue();
			// The same data id appears once for each use org, so the list can hold duplicates;
			// they resolve to the same map entry.
			dataIds.add(Long.valueOf(map.get(DATAID)));
		}
		boolean isMaterialInfo = false;
		// Only the first record is loaded to learn the entity type, its table alias and whether
		// masterid type 2 applies.
		DynamicObject data = BusinessDataServiceHelper.loadSingle(dataIds.get(0), entity, "id, org, createorg,masterid");
		IDataEntityType dataEntityType = data.getDataEntityType();
		String dataTableName = dataEntityType.getAlias();
		if(dataEntityType instanceof BasedataEntityType){
			BasedataEntityType basedataEntityType = (BasedataEntityType)dataEntityType;
			if(2 == basedataEntityType.getMasteridType()){
				isMaterialInfo = true;
			}
		}
		String selectProperties = null;
		if (isTreeTypeData()) {
			// 树型基础资料 不需要查询name
			selectProperties = "id,number,fullname";
		} else {
			selectProperties = "id,number,name";
		}
		// 获得所有数据的 NAME
		QFilter filter = new QFilter("id", "in", dataIds);
		QFilter[] filters = { filter };
		// masterid is added to the selected fields only when numbers and names must come from the
		// master record.
		DynamicObject[] datas = BusinessDataServiceHelper.load(entity, isMaterialInfo ? selectProperties + ",masterid" : selectProperties, filters, "number asc");
		Map<String, DynamicObject> dataMap = new HashMap<>(10000);
		Set<Object> materialInfoIdSet = new HashSet<>(datas.length);
		Map<String,String> idMapper = new HashMap<>();
		Map<String, String> numberMap = new HashMap<>(16);
		for (DynamicObject obj : datas) {
			String dataid = obj.get("id").toString();
			dataMap.put(dataid, obj);
			// 物料基础资料的编号、名称从主数据中取
			if(isMaterialInfo){
				// For masterid type 2 the number comes from the master record, and the master id
				// is remembered so names can be looked up by it.
				String number = ((DynamicObject) obj.get(MASTERID)).getString(NUMBER);
				numberMap.put(dataid, number);
				String masterid = ((DynamicObject) obj.get(MASTERID)).getPkValue().toString();
				idMapper.put(dataid,masterid);
				materialInfoIdSet.add(masterid);
			}
		}
		Map<String, String> nameMap = null;
		if(isMaterialInfo){
			// Names are read by master id from the master's localized table. Example: data 100
			// with master 900 gives idMapper 100 to 900, and nameMap 900 to "X" yields {"100":
			// ["X", number]}.
			nameMap = getMaterialInfoNameNumber(dataTableName, materialInfoIdSet, data);
		}
		for (Long id : dataIds) {
			String dataId = id.toString();
			Object name = "";
			Object number = "";

			if(isMaterialInfo){
				// 如果是物料基础资料 按照物料变更表名称为准
				name = nameMap.get(idMapper.get(dataId));
				number = numberMap.get(dataId);
			}else{
				if (isTreeTypeData()) {
					name = dataMap.get(dataId).get(KEY_FULL_NAME);
				} else {
					name = dataMap.get(dataId).get(NAME);
				}
				number = dataMap.get(dataId).get(NUMBER);
			}
			// A missing name becomes an empty string so makeBillList can call contains on it; the
			// number is cast to String.
			if (name == null) {
				name = "";
			}
			nameNumberMap.put(dataId, new String[] { name.toString(), (String) number });
		}
		return nameNumberMap;
	}

	/**
	 * Returns master id to localized name, read straight from the master entity's localized table
	 * for the request's language and region code (for example "zh_CN").
	 */
	private Map<String, String> getMaterialInfoNameNumber(String dataTableName, Set<Object> oidSet, DynamicObject data) {
		Map<String, String> nameMap = new HashMap<>(16);
		Map<String, String> nameCNMap = new HashMap<>(16);
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
				+ RequestContext.get().getLang().getLocale().getCountry();
		String dataTableLName = dataTableName + "_l";
		// 物料基础资料表名称从主数据实体中取
		String originalDataTableName = data.getDynamicObject("masterid").getDataEntityType().getAlias();
		// The table name built from the data table is replaced by the master entity's alias plus
		// "_l", so names come from the master's localized rows.
		dataTableLName = originalDataTableName+"_l";
		// With no ids the query is skipped and an empty map is returned.
		if (oidSet.size() > 0) {
			StringBuilder orgIdsSet = new StringBuilder();
			for (Object orgid : oidSet) {
				if (orgIdsSet.length() > 0) {
					orgIdsSet.append(',');
				}
				orgIdsSet.append(orgid);
			}
			// The id list is joined into the IN clause and the locale code is quoted into the SQL
			// text rather than bound as parameters.
			String orgNameSql = "select fid,fname from " + dataTableLName + " where flocaleid = '" + lang + "' and fid in ("
					+ orgIdsSet + ")";
			nameMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {

				@Override
				public Map<String, String> handle(ResultSet rs) throws SQLException {
					Map<String, String> map = new HashMap<>(16);
					String orgId = null;
					String name = null;
					while (rs.next()) {
						orgId = rs.getString("fid");
						name = rs.getString("fname");
						map.put(orgId, name);
					}
					return map;
				}
			});
			// For an English session, ids whose English row has a null name take the Chinese name;
			// ids with no English row at all are not added here.
			if (lang.equals("en_US")) {
				orgNameSql = "select fid, fname from " + dataTableLName + " where flocaleid = 'zh_CN' and fid in ("
						+ orgIdsSet + ")";
				nameCNMap = DB.query(DBRoute.basedata, orgNameSql, null, new ResultSetHandler<Map<String, String>>() {

					@Override
					public Map<String, String> handle(ResultSet rs) throws SQLException {
						Map<String, String> map = new HashMap<>(16);
						String orgId = null;
						String name = null;
						while (rs.next()) {
							orgId = rs.getString("fid");
							name = rs.getString("fname");
							map.put(orgId, name);
						}
						return map;
					}
				});
				for (Map.Entry<String, String> entry : nameMap.entrySet()) {
					String dataid = entry.getKey();
					String name = entry.getValue();
					if (null == name) {
						nameMap.put(dataid, nameCNMap.get(dataid));
					}
				}
			}
		}
		return nameMap;
	}

	public void search(SearchEnterEvent searchEnterEvent) {

		// With no search fields the cached search is cleared and the grid is refreshed without a
		// keyword; otherwise only the first search field entry is used, and its field list and
		// values are cached as JSON so the query button can replay them.
		List<Map<String, Object>> searchFields = searchEnterEvent.getSearchFields();
		if (searchFields == null) {
			this.getPageCache().put(FILEDLIST, null);
			this.getPageCache().put(SEARCHFILED, null);
			List<String> filedList = new ArrayList<>(1);
			List<String> filedValueList = new ArrayList<>(1);
			refresh(filedList, filedValueList);
		} else {
			List<String> filedList = (List<String>) searchFields.get(0).get("fieldName");
			List<String> text = (List<String>) searchFields.get(0).get("value");
			String filelistStr = SerializationUtils.toJsonString(filedList);
			String textStr = SerializationUtils.toJsonString(text);
			this.getPageCache().put(FILEDLIST, filelistStr);
			this.getPageCache().put(SEARCHFILED, textStr);
			refresh(filedList, text);
		}

	}

	private String makeSQLBySearchText(String entity, List<String> filedList, List<String> filedValueList,
			List<Object> params) {
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		String dataTableName = dataEntityType.getAlias();
		// 已选择组织
		String useOrgId = this.getView().getFormShowParameter().getCustomParam("useOrgId").toString();
		String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
		TreeView treeView = (TreeView) this.getView().getControl(TREEVIEW);
		List<String> orgIDs = treeView.getTreeState().getCheckedNodeIds();
		StringBuilder useorgIdStr = new StringBuilder();
		// Each checked tree node adds a "?," placeholder and a Long parameter, in the same order
		// as the placeholders.
		for(String id : orgIDs){
			useorgIdStr.append('?').append(',');
			params.add(Long.valueOf(id));
		}
		// With nothing checked, a single placeholder bound to 0 keeps the IN list valid; its
		// trailing space is what the substring below removes.
		if (orgIDs.size() == 0) {
			useorgIdStr.append("? ");
			params.add(Long.valueOf(0));
		}
		params.add(Long.valueOf(useOrgId));
		StringBuilder sb = new StringBuilder();
		sb.append("select  mu.fdataid fdataid, mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid  ");
		sb.append("   from ").append(dataTableUseName).append(" mu ");
		// The substring removes the last character, for example "?,?," becomes "?,?". Rows where
		// the use org equals the create org are left out, so a record's own creator never appears
		// as an assignment.
		sb.append(" where mu.fuseorgid in(").append(useorgIdStr.substring(0, useorgIdStr.length() - 1))
				.append(") and mu.fuseorgid <> mu.fcreateorgid");
		sb.append(" and mu.fassignorgid = ? ");

		return sb.toString();
	}

	private Map<String, Map<String, String>> queryDB(String sql, String entity, Set<Long> oidSet, List<Object> params) {
		// The query runs on the entity's own database route, the same one its tables use.
		String dbRouteKey = ORM.create().getDataEntityType(entity).getDBRouteKey();
		DBRoute dbRoute = DBRoute.of(dbRouteKey);
		Map<String, Map<String, String>> result = DB.query(dbRoute, sql, params.toArray(),
				new ResultSetHandler<Map<String, Map<String, String>>>() {

					@Override
					public Map<String, Map<String, String>> handle(ResultSet rs) throws SQLException {
						Map<String, Map<String, String>> dataMap = new HashMap<>(16);
						while (rs.next()) {
							Map<String, String> map = new HashMap<>(16);
							// getLong returns 0 for a null column, so a missing org id puts 0 into
							// oidSet.
							oidSet.add(rs.getLong("coid"));
							oidSet.add(rs.getLong("aoid"));
							oidSet.add(rs.getLong("uoid"));
							map.put("createorgid", rs.getString("coid"));
							map.put("adminorgid", rs.getString("aoid"));
							map.put("useorgid", rs.getString("uoid"));
							map.put(DATAID, rs.getString("fdataid"));
							// 以数据id + 使用组织id 作为key
							dataMap.put(rs.getString("fdataid") + rs.getString("uoid"), map);
						}
						return dataMap;
					}
				});
		/* 本次查询结果 */
		String jsonString = SerializationUtils.toJsonString(result);
		// The full result is cached so cancelAssign can rebuild the grid without querying again.
		this.getPageCache().put(CURRENTQUERYRES, jsonString);
		return result;
	}

	private Map<String, String> getOrgNameByOrgId(Set<Long> oidSet) {
		Map<String, String> orgNameMap = new HashMap<>();
		if (oidSet != null && oidSet.size() > 0) {
			QFilter filter = new QFilter("id", "in", oidSet);
			QFilter[] filters = { filter };
			// Org names are read through the cached loader for the id list; ids it returns nothing
			// for have no name and show as empty cells.
			Map<Object, DynamicObject> dynamicObjects = BusinessDataServiceHelper.loadFromCache("bos_org", filters);
			Iterator<DynamicObject> orgs = dynamicObjects.values().iterator();
			while (orgs.hasNext()) {
				DynamicObject org = orgs.next();
				String id = org.getString("id");
				String name = org.getString(NAME);
				orgNameMap.put(id, name);
			}
		}
		String jsonString = SerializationUtils.toJsonString(orgNameMap);
		// The map is cached even when empty, because cancelAssign reads it back to rebuild the
		// grid.
		this.getPageCache().put(ORGNAME, jsonString);
		return orgNameMap;
	}

	private void makeBillList(Map<String, Map<String, String>> result, Map<String, String> orgNameMap,
			Map<String, String[]> nameNumberMap,List<String> filedList, List<String> filedValueList) {
		
		IDataModel model = this.getModel();
		// The grid is cleared first, so an empty or fully filtered result leaves it empty.
		model.deleteEntryData(ENTRYENTITY);
		if (result.size() > 0) {
			int index = 0;
			Iterator<Map.Entry<String, Map<String, String>>> iterator = result.entrySet().iterator();
			/*把符合查询条件即包含关键字的数据放入map里返回*/
			Map<String,Map<String,String>> newResult = new HashMap<>(result.size());
			while (iterator.hasNext()) {
				Map.Entry<String, Map<String, String>> entry = iterator.next();
				Map<String, String> map = entry.getValue();
				String dataId = map.get(DATAID);
				// Every data id in the result must have an entry from getBdNameNumberMap, which is
				// built from the same result.
				String[] nameNumber = nameNumberMap.get(dataId);
				String bdName = nameNumber[0];
				String bdNumber = nameNumber[1];
				// checkIfRefSearchKey also removes rejected entries from result through the
				// iterator, so the caller's map shrinks along with newResult.
				boolean refKey = checkIfRefSearchKey(filedList, filedValueList, iterator, bdName, bdNumber);
				if(refKey){
					newResult.put(entry.getKey(),map);
				}
			}
			
			if (newResult.size() > 0) {
				// Exactly newResult.size() rows are created, and index walks them in the order
				// newResult is iterated; as a HashMap its order is not the number order.
				model.batchCreateNewEntryRow(ENTRYENTITY, newResult.size());
				DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
				Iterator<Map.Entry<String, Map<String, String>>> iter = newResult.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, Map<String, String>> entry = iter.next();
					Map<String, String> map = entry.getValue();
					String dataId = map.get(DATAID);
					String[] nameNumber = nameNumberMap.get(dataId);
					String bdName = nameNumber[0];
					String bdNumber = nameNumber[1];
					doc.get(index).set(NAME, bdName);
					doc.get(index).set(NUMBER, bdNumber);
					doc.get(index).set("createorg", orgNameMap.get(map.get("createorgid")));
					doc.get(index).set("adminorg", orgNameMap.get(map.get("adminorgid")));
					doc.get(index).set("useorg", orgNameMap.get(map.get("useorgid")));
					doc.get(index).set(USEORGID, map.get("useorgid"));
					doc.get(index).set(DATAID, dataId);
					index++;
				}
				this.getModel().updateEntryCache(doc);
				this.getView().updateView(ENTRYENTITY);
			}

		}
	}
	/*检验组织位图查询出来的数据是否包含关键字,不包含则返回false并移除*/
	private boolean checkIfRefSearchKey(List<String> filedList, List<String> filedValueList,
			Iterator<Map.Entry<String, Map<String, String>>> iterator, String bdName, String bdNumber) {
		// Returns true unless both lists are non-empty. A field matches when its text contains at
		// least one search value; fields other than name and number are ignored.
		boolean refKey =true;
		//若filedList和filedValueList组成了关键字，判断是否有子元素不包含在内容中，都没包含返回false,并将map里当前元素移除
		if(!CollectionUtils.isEmpty(filedList) && !CollectionUtils.isEmpty(filedValueList)){
			boolean refName = true;
			boolean refNumber = true;
			for(int i=0;i<filedList.size();i++){
				//关键字 为名称
				if("name".equals(filedList.get(i))){
					int notRefNameSize=0;
					for(String filedValue:filedValueList){
						if(!bdName.contains(filedValue)){
							notRefNameSize++;
						}
					}
					if(notRefNameSize == filedValueList.size()){
						refName = false;
					}
				}
				//关键字为编号
				if("number".equals(filedList.get(i))){
					int notRefbdNumberSize =0;
					for(String filedValue:filedValueList){
						if(!bdNumber.contains(filedValue)){
							notRefbdNumberSize++;
						}
					}
					if(notRefbdNumberSize == filedValueList.size()){
						refNumber = false;
					}
				}
				
				// With two fields the entry goes only when neither matches. Example: fields [name,
				// number], value "ab", name "xabx", number "01" keeps the entry because the name
				// matches.
				if(filedList.size() == 2 && (!refName && !refNumber)){
					iterator.remove();
					refKey = false;
				}
				// With one field, that field alone decides; the entry is removed through the
				// shared iterator and false tells makeBillList to leave it out.
				if(filedList.size() == 1 && ("number".equals(filedList.get(0))) && !refNumber){
					iterator.remove();
					refKey = false;
				}
				if(filedList.size() == 1 && ("name".equals(filedList.get(0))) && !refName){
					iterator.remove();
					refKey = false;
				}
			}
		}
		return refKey;
		
	}

	public void queryBillListByMerialIds(List<Long> asignDataIds, Set<Long> orgIds) {
		// Loads the grid for given data ids and use orgs; new-model entities delegate to the
		// assignment service, and the rest query the use-registration table by SQL.
		String entity = (String) this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		if (BaseDataCommonService.isNewModel(entity)) {
			// ob数据模型查询数据
			queryBillListByMaterialIdsOnNewModel(asignDataIds, orgIds, entity);
			return;
		}
		String lang = RequestContext.get().getLang().getLocale().getLanguage() + "_"
				+ RequestContext.get().getLang().getLocale().getCountry();
		List<Object> params = new ArrayList<>(16);
		// The SQL binds the use org ids first and the data ids second, matching the order of their
		// placeholders.
		String sql = makeSQL(entity, lang, asignDataIds, orgIds,params);
		Set<Long> oidSet = new HashSet<>();
		Map<String, Map<String, String>> result = queryDB(sql, entity, oidSet,params);
		Map<String, String> orgNameMap = getOrgNameByOrgId(oidSet);
		// An empty result is safe here because getBdNameNumberMap returns early and makeBillList
		// only clears the grid.
		Map<String, String[]> nameNumberMap = getBdNameNumberMap(entity, result);
		makeBillList(result, orgNameMap, nameNumberMap,null,null);
	}

	private String makeSQL(String entity, String lang, List<Long> asignDataIds, Set<Long> useOrgIds,
			List<Object> params) {
		String dataTableName = ORM.create().getDataEntityType(entity).getAlias();
		String dataTableUseName = dataTableName + BASEDATAUSEREGSUFFIX;
		StringBuilder sb = new StringBuilder();
		sb.append(" SELECT mu.fdataid fdataid,mu.fcreateorgid coid, mu.fuseorgid uoid, mu.fadminorgid aoid");
		// Queries the use-registration table, whose name is the entity's table alias plus the
		// UseReg suffix.
		sb.append(" from ").append(dataTableUseName).append(" mu ");
		sb.append(" where mu.fuseorgid in (");
		for (Iterator<Long> iterator = useOrgIds.iterator(); iterator.hasNext();) {
			sb.append('?').append(',');
			params.add(iterator.next());
        }
		// Each org placeholder is followed by a comma, and the last comma is deleted. Example: two
		// orgs give "?,?," which becomes "?,?".
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(')');
		sb.append(" and mu.fdataid in (");
		// Data id placeholders get commas only between them, so no trimming is needed.
		for (int i = 0; i < asignDataIds.size(); i++) {
			sb.append('?');
			params.add(asignDataIds.get(i));
			if (i != asignDataIds.size() - 1) {
				sb.append(',');
			}
		}
		sb.append(')');
		// Rows where a record is used by its creating org are excluded, as in makeSQLBySearchText.
		sb.append(" and mu.fuseorgid<>mu.fcreateorgid");
		return sb.toString();
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		e.getStartIndex();
	}

	/**
	 * 树节点 check 事件, 默认复选框: 选中一个全组织树结构都被选中 <br>
	 * 原始逻辑: 触发 query 事件的 TreeView 只构建需要的数,未加载的树节点由TreeView 构建完成
	 */
	public void treeNodeCheck(TreeNodeCheckEvent treeNodeCheckEvent) {
		// The include-children checkbox decides whether checking or unchecking a node spreads to
		// all its cached descendants.
		boolean isIncludechild = (Boolean) this.getModel().getValue("chkincludechild");
		TreeView tvLeft = (TreeView) this.getControl(TREEVIEW);
		String checkedNodeId = treeNodeCheckEvent.getNodeId().toString();
		String allOrgStr = this.getView().getPageCache().getBigObject(ALLORGLIST_KEY);
		List<LinkedHashMap<String, String>> allOrgList = SerializationUtils.fromJsonString(allOrgStr, List.class);
		// 1. 查询 选中节点
		boolean ischecked = treeNodeCheckEvent.getChecked();
		if (ischecked) {
			List<TreeNode> needCheckNodes = new ArrayList<>(16);
			// 查询当前选中节点
			TreeNode checkedNode = queryCheckedNode(checkedNodeId, allOrgList);
			needCheckNodes.add(checkedNode);
			// 3. 查询子节点
			if (isIncludechild) {
				List<TreeNode> treeNodes = new ArrayList<>(1);
				treeNodes.add(checkedNode);
				queryChildrenNodesByOrgIds(treeNodes, needCheckNodes);
			}
			// Nodes with cached children that are not yet opened are expanded first so the tree
			// has their children loaded when they are checked.
			for(TreeNode node : needCheckNodes){
				if(!CollectionUtils.isEmpty(node.getChildren()) && !node.getIsOpened()){
					// 4.如果有节点没有打开(部分树结构) 则打开
					tvLeft.queryTreeNodeChildren("", node.getId());
				}
			}
			tvLeft.checkNodes(needCheckNodes);
		} else {
			List<TreeNode> treeNodes = new ArrayList<>();
			List<TreeNode> unCheckNodes = new ArrayList<>();
			TreeNode checkedNode = queryCheckedNode(checkedNodeId, allOrgList);
			treeNodes.add(checkedNode);
			unCheckNodes.add(checkedNode);
			if (isIncludechild) {
				queryChildrenNodesByOrgIds(treeNodes, unCheckNodes);
			}
			// 取消选中
			List<String> uncheckNodeIds = new ArrayList<>(unCheckNodes.size());
			for (TreeNode node : unCheckNodes) {
				uncheckNodeIds.add(node.getId());
			}
			// Unchecking works on ids, so the nodes do not need to be loaded in the tree.
			tvLeft.uncheckNodes(uncheckNodeIds);
		}
	}

	/**
	 * 
	 * @param currentOrgId
	 *            当前组织id
	 * @param allOrgList
	 *            所有数据
	 * @return 当前组织id的数据
	 */
	private TreeNode queryNodeByOrgId(String currentOrgId, List<LinkedHashMap<String, String>> allOrgList) {
		// Finds the cached map with the given id and rebuilds it as a TreeNode, recursively
		// rebuilding its children by id from the same list; returns null when the id is not
		// cached.
		TreeNode node = null;
		for (LinkedHashMap<String, String> map : allOrgList) {
			if (currentOrgId.equals(map.get("id"))) {
				String parentId = map.get("parentid");
				String name = map.get("text");
				String id = map.get("id");
				node = new TreeNode(parentId, id, name);
				// Each child entry is read as a fastjson object only for its id; the child itself
				// is rebuilt from its own cached map.
				JSONArray childMapList = (JSONArray) JSONArray.toJSON(map.get("children"));
				if(!CollectionUtils.isEmpty(childMapList)){
					List<TreeNode> cChildList = new ArrayList<>(childMapList.size());
					for (Object jsonObj : childMapList) {
						String tempNodeId = String.valueOf(((JSONObject) jsonObj).get("id"));
						TreeNode cChild = queryNodeByOrgId(tempNodeId, allOrgList);
						cChildList.add(cChild);
					}
					node.setChildren(cChildList);
				}
				break;
			}
		}
		return node;
	}

	/**
	 * 递归树结构,保存子节点
	 * @param treeNodes 下一层父节点
	 * @param childrenNodes 子节点
	 */
	private void queryChildrenNodesByOrgIds(List<TreeNode> treeNodes, List<TreeNode> childrenNodes) {
		// Depth-first: each node's children are appended before recursing into them. Example: A
		// with child B, whose child is C, appends B then C; null nodes and nodes with empty ids
		// are skipped.
		for (TreeNode node : treeNodes) {
			if(null != node){
				String nodeId = node.getId();
				if(StringUtils.isNotEmpty(nodeId)){
					List<TreeNode> chilrens = node.getChildren(); 
					if (!CollectionUtils.isEmpty(chilrens)) {
						childrenNodes.addAll(chilrens);
						queryChildrenNodesByOrgIds(chilrens, childrenNodes);
					}
				}
			}
		}
	}

	/**
	 * 查询勾选节点, 未缓存的节点(如非控制单元的根组织)以缓存中的直接下级作为子节点
	 */
	private TreeNode queryCheckedNode(String nodeId, List<LinkedHashMap<String, String>> allOrgList) {
		// Cached nodes are used as they are; an uncached id gets a node with empty parent and text
		// whose children are the cached nodes whose parentid equals the id. Example: root R not
		// cached, A and D cached with parentid R, gives R with children [A, D].
		TreeNode node = queryNodeByOrgId(nodeId, allOrgList);
		if (null == node) {
			node = new TreeNode("", nodeId, "");
			List<LinkedHashMap<String, String>> childMaps = allOrgList.stream()
					.filter(m -> nodeId.equals(m.get("parentid"))).collect(Collectors.toList());
			node.setChildren(converToTreeNode(childMaps, allOrgList));
		}
		return node;
	}

	/**
	 * 是否时树型基础资料
	 * 
	 * @return
	 */
	private boolean isTreeTypeData() {
		// The flag is written in afterCreateNewData under a key prefixed with the page id; when it
		// is absent the data is treated as not tree-type.
		String isTreetypeBaseData = this.getPageCache()
				.get(this.getView().getPageId() + ISTREETYPEBASEDATA);
		return "1".equals(isTreetypeBaseData);
	}
	
	/**
	 * 新模型刷新
	 * @param filedList 选择的名称/编号
	 * @param filedValue 搜索的内容
	 * @throws Exception
	 */
	private void refreshOnNewModel(List<String> filedList, String filedValue) throws Exception {
		// Gets a map of use org id to assigned data ids from the service for the checked orgs and
		// the current org, then fills the grid; an empty map just clears it.
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// 已选择组织
		Long useOrgId = Long.valueOf(getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		TreeView treeView = (TreeView) getView().getControl(TREEVIEW);
		List<String> orgIds = treeView.getTreeState().getCheckedNodeIds();
		Set<Long> selectOrgIds = new HashSet<>(orgIds.size());
		// Checked node ids come as strings from the tree state and are converted to Long for the
		// service.
		orgIds.forEach(orgId -> selectOrgIds.add(Long.valueOf(orgId)));
		AssignQueryService service = new AssignQueryService();
		Map<Long, Set<Long>> assignDataMap = service.assignQueryByOrg(entity, useOrgId, selectOrgIds);
		if (assignDataMap.isEmpty()) {
			this.getModel().deleteEntryData(ENTRYENTITY);
			return;
		}
		refreshOnNewModel(filedList, filedValue, selectOrgIds, assignDataMap);
	}
	
	private void refreshOnNewModel(List<String> filedList, String filedValue, Set<Long> selectOrgIds,
			Map<Long, Set<Long>> assignDataMap) {
		String entity = (String) getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// 已选择组织
		Long useOrgId = Long.valueOf(getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		Locale locale = RequestContext.get().getLang().getLocale();
		String lang = locale.getLanguage() + "_" + locale.getCountry();
		Set<Long> dataIds = new HashSet<>(16);
		// All data ids from all use orgs are merged so the records load in a single query.
		assignDataMap.values().forEach(dataIds::addAll);
		boolean isTreeType = isTreeTypeData();
		String selectProperties = isTreeType ? "id,number,fullname,createorg,org" : "id,number,name,createorg,org";
		// Unlike the old model, the keyword is part of the load filter, so records that do not
		// match are absent from dataMap and their rows are skipped below.
		QFilter searchFilter = getSearchFilter(filedList, filedValue, isTreeType);
		QFilter idFilter = new QFilter("id", "in", dataIds);
		// The id filter and the keyword filter are passed together, so a record must meet both.
		QFilter[] filters = null == searchFilter ? new QFilter[] { idFilter } : new QFilter[] { idFilter, searchFilter };
		DynamicObject[] dataArr = BusinessDataServiceHelper.load(entity, isMaterialInfo(entity) ? selectProperties + ",masterid" : selectProperties, filters, "number asc");
		Map<Long, DynamicObject> dataMap = new HashMap<>(16);
		Set<Long> allOrgSet = new HashSet<>(selectOrgIds);
		// useOrgId可能不在treeview加载过的组织中
		allOrgSet.add(useOrgId);
		Map<String, String> materialInfoNumber = new HashMap<>(16);
		Map<String, String> materialInfoName = new HashMap<>(16);
		boolean isMaterialInfo = isMaterialInfo(entity);
		for (DynamicObject baseData : dataArr) {
			Long dataId = (Long) baseData.getLong("id");
			dataMap.put(dataId, baseData);
			// Create and admin org ids of every loaded record join the org set so their names come
			// from one lookup; a missing org adds 0.
			allOrgSet.add(getOrgIdFromDynamicObject("createorg", baseData));
			allOrgSet.add(getOrgIdFromDynamicObject("org", baseData));
			if (isMaterialInfo) {

				DynamicObject mainData = baseData.getDynamicObject("masterid");
				String number = mainData.getString(NUMBER);
				materialInfoNumber.put(dataId.toString(), number);
				// The name is read from the master's localized name: the English value for an
				// en_US session when it is not blank, otherwise the Chinese value.
				String name = mainData.getLocaleString(NAME).getLocaleValue_zh_CN();
				String enName = mainData.getLocaleString(NAME).getLocaleValue_en();
				if ("en_US".equals(lang) && StringUtils.isNotBlank(enName)) {
					materialInfoName.put(dataId.toString(), enName);
				} else {
					materialInfoName.put(dataId.toString(), name);
				}
			}
		}
		Map<String, String> orgNameMap = getOrgNameByOrgId(allOrgSet);
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		// Entry type of the grid rows, used to create each row object directly.
		EntryProp entryProp = (EntryProp) model.getDataEntityType().getProperty(ENTRYENTITY);
		EntryType entryType = (EntryType) entryProp.getItemType();
		DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
		// One row per pair of use org and data id. Records the keyword filter removed have no
		// entry in dataMap and are skipped.
		for (Map.Entry<Long, Set<Long>> entry : assignDataMap.entrySet()) {
			Long useOrg = entry.getKey();
			for (Long dataId : entry.getValue()) {
				DynamicObject baseData = dataMap.get(dataId);
				if (null == baseData) {
					continue;
				}
				DynamicObject dynamicObject = new DynamicObject(entryType);
				if (isMaterialInfo) {
					dynamicObject.set(NAME, materialInfoName.get(dataId.toString()));
					dynamicObject.set(NUMBER, materialInfoNumber.get(dataId.toString()));
				} else {
					// 树型基础资料 Name字段取长名称
					if (isTreeType) {
						dynamicObject.set(NAME, baseData.getString(KEY_FULL_NAME));
					} else {
						dynamicObject.set(NAME, baseData.getString(NAME));
					}
					dynamicObject.set(NUMBER, baseData.getString(NUMBER));
				}
				long createOrgId = getOrgIdFromDynamicObject("createorg", baseData);
				dynamicObject.set("createorg", orgNameMap.get(Long.toString(createOrgId)));
				long adminOrgId = getOrgIdFromDynamicObject("org", baseData);
				dynamicObject.set("adminorg", orgNameMap.get(Long.toString(adminOrgId)));
				dynamicObject.set("useorg", orgNameMap.get(useOrg.toString()));
				dynamicObject.set(USEORGID, useOrg);
				dynamicObject.set(DATAID, dataId);
				doc.add(dynamicObject);
			}
			// 行数超过上限后不再继续加载
			if (doc.size() > 15000) {
				break;
			}
		}
		this.getModel().updateEntryCache(doc);
		this.getView().updateView(ENTRYENTITY);
	}

	private Long getOrgIdFromDynamicObject(String property, DynamicObject data) {
		// Returns 0 when the property is empty, the primary key when it holds a referenced object,
		// and otherwise the value parsed as a Long.
		Object object = data.get(property);
		if (null == object) {
			return 0L;
		} else if (object instanceof DynamicObject) {
			return (Long) ((DynamicObject) object).getPkValue();
		}
		return Long.valueOf(object.toString());
	}

	private boolean isMaterialInfo(String entity) {
		// Only base data types whose masterid type is 2 take numbers and names from the master
		// record; any other type returns false.
		IDataEntityType dataEntityType = ORM.create().getDataEntityType(entity);
		if (dataEntityType instanceof BasedataEntityType) {
			BasedataEntityType basedataEntityType = (BasedataEntityType) dataEntityType;
			return 2 == basedataEntityType.getMasteridType();
		}
		return false;
	}
	
	private QFilter getSearchFilter(List<String> filedList, String filedValue, boolean isTreeType){
		// Returns null, meaning no keyword filter, when no fields are given or the value is null.
		if (CollectionUtils.isEmpty(filedList) || null == filedValue) {
			return null;
		}
		QFilter searchFilter = null;
		// The value is wrapped for a contains match, and the field conditions are joined with OR;
		// for tree-type data name is replaced by fullname. Example: fields [number, name], value
		// "01", tree-type gives number like %01% OR fullname like %01%.
		String value = "%" + filedValue + "%";
		for (String field : filedList) {
			if (isTreeType && NAME.equals(field)) {
				if (null == searchFilter) {
					searchFilter = new QFilter("fullname", "like", value);
				} else {
					searchFilter.or(new QFilter("fullname", "like", value));
				}
			} else {
				if (null == searchFilter) {
					searchFilter = new QFilter(field, "like", value);
				} else {
					searchFilter.or(new QFilter(field, "like", value));
				}
			}
		}
		return searchFilter;
	}
	
	/**
	 * 查询已分配到其他组织的基础资料数据
	 * @param assignDataIds 当前组织下已分配的基础资料数据
	 * @param orgIds 选中的其他组织
	 * @param entity 基础资料标识
	 */
	private void queryBillListByMaterialIdsOnNewModel(List<Long> assignDataIds, Set<Long> orgIds, String entity) {
		// The data ids are copied into a set for the service.
		Set<Long> dataId = new HashSet<>(assignDataIds);
		Long useOrgId = Long.valueOf(getView().getFormShowParameter().getCustomParam("useOrgId").toString());
		// 排除当前组织
		orgIds.remove(useOrgId);
		if (CollectionUtils.isEmpty(assignDataIds) || CollectionUtils.isEmpty(orgIds)) {
			return;
		}
		try {
			AssignQueryService service = new AssignQueryService();
			Map<Long, Set<Long>> assignData = service.assignQuery(entity, dataId, orgIds);
			// Null search arguments mean no keyword filter; failures are logged and the grid is
			// left unchanged.
			refreshOnNewModel(null, null, orgIds, assignData);
		} catch (Exception e) {
			log.error("从位图信息中获取已分配数据异常", e);
		}
	}
	
	private void cancelAssignOnNewModel(String entity) {
		// The validator works out what to cancel and returns false to stop; its cancel data maps
		// use org id to the data ids cancelled for it.
		BaseDataCancelAssignValidator validator = new BaseDataCancelAssignValidator(getView());
		try {
			if (!validator.validate(entity)) {
				return;
			}
			Map<Long, Set<Long>> cancelData = validator.getCancelData();
			BaseDataAssignService service = new BaseDataAssignService(entity);
			service.cancelAssign(cancelData);
			// The grid is trimmed only after the service call returns, so a thrown exception
			// leaves the grid unchanged and shows an error instead.
			refreshBillListAfterCancelAssign(cancelData);
		} catch (Exception e) {
			log.error("取消分配是失败", e);
			getView().showErrorNotification(ResManager.loadKDString("取消分配失败。", "AssignQueryPluginNew_16",
					BOS_BD_FORMPLUGIN, new Object[] {}));
			return;
		}
		// The validator's summary tip is shown only after a successful cancel.
		validator.showCancelTipNotification();
	}
	
	private void refreshBillListAfterCancelAssign(Map<Long, Set<Long>> cancelData) {
		EntryGrid billList = (EntryGrid) getView().getControl(ENTRYENTITY);
		// Rows and selection are read before the grid is cleared, since clearing would empty the
		// entry data.
		DynamicObject[] objs = billList.getEntryData().getDataEntitys();
		Set<Integer> selectRows = Arrays.stream(billList.getSelectRows()).boxed().collect(Collectors.toSet());
		IDataModel model = this.getModel();
		model.deleteEntryData(ENTRYENTITY);
		DynamicObjectCollection doc = model.getEntryEntity(ENTRYENTITY);
		for (int i = 0; i < objs.length; i++) {
			DynamicObject obj = objs[i];
			// Unselected rows are kept; a selected row is dropped only when its data id is in the
			// cancel data under its own use org. Example: cancel data {7: [100]} drops the
			// selected row (org 7, data 100) but keeps a selected row (org 8, data 100).
			if (!selectRows.contains(i)) {
				doc.add(obj);
			} else {
				Long orgId = obj.getLong(USEORGID);
				Long dataId = obj.getLong(DATAID);
				Set<Long> dataIds = cancelData.get(orgId);
				if (CollectionUtils.isEmpty(dataIds) || !dataIds.contains(dataId)) {
					doc.add(obj);
				}
			}
		}
		model.updateEntryCache(doc);
		getView().updateView(ENTRYENTITY);
	}
}
