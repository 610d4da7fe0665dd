/*
 * Drives a list page whose left tree groups code rules by cloud, application and entity. Clicking
 * a node filters the bill list, while Enter in the search box or a click on a list row moves tree
 * focus. Every node id except the root "0" takes the form level_split_id, where level 1 is a
 * cloud, 2 an application and 3 an entity, and the handlers branch on that prefix. Children are
 * added to the tree on expansion or on demand, and the set of loaded node ids read from the page
 * cache under "coderule_tree_nodes" decides whether a hit can be focused. Search hits for each
 * text are kept in the page cache as a rotating queue, so repeated Enter presses step through
 * them.
 */
package kd.bos.coderule;

import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.coderule.util.TreeListQueryUtil;
import kd.bos.coderule.util.TreeListUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
*
* 编码规则的树形列表_插件
* 
*/
public abstract class AbstractCodeRuleTreeListPlugin extends AbstractListPlugin implements TreeNodeQueryListener,TreeNodeClickListener, SearchEnterListener{
	
	
	public static final String TREE_NUMBER = "subsystemtree";
	public static final String BILLLISTAP  = "billlistap";

	/**
	 * Prefixes for page-cache keys: the search text is appended, so each distinct text keeps its
	 * own hit queue and its own searched-before flag.
	 */
	public static final String CODERULE_TREE_SEARCH_NODES = "coderule_tree_search_nodes_";
	public static final String CODERULE_TREE_SEARCH_TEXT = "coderule_tree_search_text_";
	
	/**
	 * Appended after the last hit of a fresh search; meeting it again in searchNodeFromTree means
	 * every remaining hit has been visited once.
	 */
	public static final String TREE_SEARCH_QUEUE_END_FLAG = "QUEUE_END";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		// The tree control is used without a null check, while the search box is optional.
		TreeView systeTtree = this.getControl(TREE_NUMBER);
        systeTtree.addTreeNodeQueryListener(this);
        systeTtree.addTreeNodeClickListener(this);
        
        Search search = getView().getControl("searchap");
        if (search != null) {
    		search.addEnterListener(this);
    	}
	}
    
	/**
	 * 创建完成数据
	 * @param e
	 */
	public void afterCreateNewData(EventObject e) {
		// Rebuilds the tree whenever new list data is created: the root first, then the cloud
		// nodes under it.
		initTree();
	}
	
	/**
	 * 初始化树
	 */
	private void initTree() {
		TreeView tree = getView().getControl(TREE_NUMBER);
		tree.deleteAllNodes();

		//树的根节点"全部"
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(ResManager.loadKDString("全部", "AbstractCodeRuleTreeListPlugin_0", "bos-coderule-formplugin", new Object[0]));
		// The id "0" is the one refreshNode treats as "all", clearing the category filter.
		root.setId("0");
		root.setIsOpened(true);
		tree.addNode(root);
		
		//云
		List<TreeNode> cloudNodes = TreeListUtil.getAllCloudNodes(getPageCache());
		TreeListUtil.addNodes(getPageCache(), tree, cloudNodes);
		
        tree.focusNode(root);
	}

	
	public void treeNodeClick(TreeNodeEvent treeNodeEvent)
	  {
	    refreshNode(treeNodeEvent.getNodeId().toString());
	  }
	
	/**
	 * Builds the filter for the clicked category and hands it to the list. The root "0" passes an
	 * empty filter, so every rule shows.
	 */
	private void refreshNode(String nodeid) {
		BillList billList = getView().getControl(BILLLISTAP);
        
        String id = nodeid;
        String filterString = "";
        if("0".equals(id)){
        	//根节点，全部
        	TreeListQueryUtil.afterTreeNodeClick(getPageCache(), billList, filterString);
        	return;
        }
        
        // Example: "2_split_abc" gives level 2 and trueId "abc", filtered by application. A level
        // outside 1 to 3 leaves the filter empty. Any id other than "0" must contain the
        // separator, or index 1 throws.
        int level = Integer.parseInt(id.split("_split_")[0]);
        String trueId = id.split("_split_")[1];
        
        if(level == 1){//云
  			filterString = TreeListQueryUtil.getFilterByCloud(billList, trueId);
  		}else if(level == 2){//应用
  			filterString = TreeListQueryUtil.getFilterByApp(billList, trueId);
  		}else if(level == 3){//实体
  			filterString = TreeListQueryUtil.getFilterByForm(billList, trueId);
  		}

        TreeListQueryUtil.afterTreeNodeClick(getPageCache(), billList, filterString);
	}
	
	/**
	 * Adds the children of an expanded node: applications for a cloud and entities for an
	 * application. The full level_split_id is passed on, so new nodes hang under that exact id.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		
		TreeView treeView = (TreeView) treeNodeEvent.getSource();
		
		String parentId = String.valueOf(treeNodeEvent.getNodeId());
		
		int level = Integer.parseInt(parentId.split("_split_")[0]);
		List<TreeNode> treeNodes = null;
		if(level == 1){//云
  			treeNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), parentId);
  		}else if(level == 2){//应用
  			treeNodes = TreeListUtil.getFormNodesByAppId(getPageCache(), parentId);
  		}
		
		TreeListUtil.addNodes(getPageCache(), treeView, treeNodes, parentId);
	}
	
	/**
	 * Moves tree focus to the entity of the clicked code rule without refiltering the list. The
	 * rule's bizobjectid holds an entity number, which t_meta_formdesign maps to the form id used
	 * in level-3 node ids.
	 */
	public void listRowClick(ListRowClickEvent evt) {
		ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
		if(null == currentListSelectedRow){
			return;
		}
		Object value = currentListSelectedRow.getPrimaryKeyValue();
		
		//id => bizobjectid
		DynamicObject dynamicObject = QueryServiceHelper.queryOne(
				"bos_coderule", 
				"id, bizobjectid", 
				new QFilter("id", "=", value.toString()).toArray());
		
		if(null == dynamicObject) {
			return;
		}
		
		//实体number
		String bizobjectNumber = dynamicObject.getString("bizobjectid");
		if(StringUtils.isBlank(bizobjectNumber)) {
			return;
		}
		
		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fnumber");
		sql.append(" from t_meta_formdesign");
		sql.append(" where fnumber = ? ");//fnumber => bizobjectid
		
		//实体id
		String bizobjectId = DB.query(DBRoute.meta, sql.toString(), new Object[]{bizobjectNumber}, rs -> {
			String result = "";
			while (rs.next()) {
				String id = rs.getString(1);
				if(StringUtils.isBlank(id)) {
					continue;
				}
				result = "3_split_" + id;
			}
			return result;
		});
		
		if(StringUtils.isBlank(bizobjectId)) {
			return;
		}
		
		Queue<Object> queue = new LinkedList<>();
		queue.offer(bizobjectId);
		// With empty text, the one-element queue is saved under the key for the empty text.
		// Passing false keeps the list's current filter.
		tryFocusNode("", queue, false);
	}
	
	/**
	 * The first Enter for a text queries clouds, applications and entities by name and caches the
	 * hits. Later Enters reuse the cached queue, which searchNodeFromTree has rotated, so each
	 * press moves on to the next hit.
	 */
	public void search(SearchEnterEvent evt) {
		String text = evt.getText();//搜索文本
		
		Queue<Object> nodeIdQueueInDB;
		String flagStr = this.getPageCache().get(CODERULE_TREE_SEARCH_TEXT + text);
		
		//是否已搜索过
		if(StringUtils.isBlank(flagStr) || String.valueOf(false).equals(flagStr)) {
			//未搜索过，重新查询
			this.getPageCache().put(CODERULE_TREE_SEARCH_TEXT + text, String.valueOf(true));
			List<String> cloudIds = TreeListQueryUtil.searchCloudByName(text);
			List<String> appIds = TreeListQueryUtil.searchBizappByName(text);
			List<String> entityIds = TreeListQueryUtil.searchEntityByName(text);
			
			nodeIdQueueInDB = new LinkedList<>();
			nodeIdQueueInDB.addAll(cloudIds);
			nodeIdQueueInDB.addAll(appIds);
			nodeIdQueueInDB.addAll(entityIds);
			
			// The marker is added only when something matched. An empty result therefore stays
			// empty and shows the tip below on this Enter and on every later one for the same
			// text.
			if(!nodeIdQueueInDB.isEmpty()) {
				nodeIdQueueInDB.offer(TREE_SEARCH_QUEUE_END_FLAG);//在最后加上个标记。作用：判断是否已经搜索了一遍
			}
			PageCacheUtil.putQueueToPageCache(this.getPageCache(), 
					CODERULE_TREE_SEARCH_NODES + text, 
					nodeIdQueueInDB);
		} else {
			//已经搜索过
			nodeIdQueueInDB = PageCacheUtil.getQueueFromPageCache(this.getPageCache(), 
					CODERULE_TREE_SEARCH_NODES + text);
		}
		
		if(CollectionUtils.isEmpty(nodeIdQueueInDB)) {
			getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据", "AbstractCodeRuleTreeListPlugin_1", "bos-coderule-formplugin", new Object[0]));
			return;
		}

		tryFocusNode(text, nodeIdQueueInDB, true);
		
	}

	/**
	 * Focuses the first queued id that is, or can be made, visible on the tree. When isRefreshList
	 * is true, the list is also refiltered as a click would do.
	 */
	protected void tryFocusNode(String text, Queue<Object> nodeIdQueueInDB, boolean isRefreshList) {
		//搜索树上加载的节点
		Set<Object> loadNodes = PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes");
		
		//搜索
		String nodeId = this.searchNodeFromTree(nodeIdQueueInDB, loadNodes, text);
		
		// An empty id means no queued id could be shown, so focus is left unchanged.
		if(!"".equals(nodeId)) {
			TreeView tree = this.getView().getControl(TREE_NUMBER);
			TreeNode node = new TreeNode();
			node.setId(nodeId);
			tree.focusNode(node);
			
			if(isRefreshList) {//是否要更新billlist
				this.refreshNode(nodeId);
			}
			
		}
	}
	
	/**
	 * Polls ids in order until one can be shown, then puts that id back at the tail so the next
	 * call starts from the following one. Ids that cannot be shown are dropped for good. Example:
	 * [1_a, 3_b, END] focuses 1_a and becomes [3_b, END, 1_a], then [END, 1_a, 3_b], then the
	 * marker is met and 1_a is taken again.
	 */
	private String searchNodeFromTree(Queue<Object> nodeIdQueueInDB, Set<Object> loadNodes, String text) {
		String nodeId = "";
		
		while(!nodeIdQueueInDB.isEmpty()) {
			Object searchNodeIdObj = nodeIdQueueInDB.poll();
			String searchNodeId = searchNodeIdObj.toString();
			
			//搜索完一遍后，重置搜索
			if(TREE_SEARCH_QUEUE_END_FLAG.equals(searchNodeId)) {
				// Here the marker was reached with nothing else left, meaning every hit has been
				// dropped. Otherwise a full pass is done: the marker is requeued and the next id
				// is taken at once. Because an id remained, the size is at least 2 at that point.
				if(nodeIdQueueInDB.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("搜索不到符合条件的数据", "AbstractCodeRuleTreeListPlugin_1", "bos-coderule-formplugin", new Object[0]));
					return "";
				} else {
					this.getView().showSuccessNotification(ResManager.loadKDString("已完成搜索", "AbstractCodeRuleTreeListPlugin_2", "bos-coderule-formplugin", new Object[0]));
					nodeIdQueueInDB.offer(searchNodeIdObj);//放到尾巴后
					if(!nodeIdQueueInDB.isEmpty()) {//同文本，重复搜索
						if(nodeIdQueueInDB.size() > 1) {
							searchNodeIdObj = nodeIdQueueInDB.poll();
							searchNodeId = searchNodeIdObj.toString();
						}
					}
				}
			}
			
			//节点编号的前缀
			String nodePre = searchNodeId.split("_split_")[0];
			
			boolean flag = false;
			
			// A cloud counts only if it is already loaded. Applications and entities are made
			// loadable by expanding their ancestors.
			if(nodePre.equals("1")) {//云
				//若已经加载，获取成功
				flag = loadNodes.contains(searchNodeId);
			} else if(nodePre.equals("2")) {//应用
				//自动展开云，加载应用节点
				flag = tryExpandCloudByAppId(searchNodeId);
			} else if(nodePre.equals("3")) {//实体
				//自动展开应用+云，加载实体节点
				flag = tryExpandAppByEntityId(searchNodeId);
			}
			
			if(flag) {
				nodeId = searchNodeId;
				nodeIdQueueInDB.offer(searchNodeIdObj);//放到尾巴后
				break;
			}
			
		}
		PageCacheUtil.putQueueToPageCache(this.getPageCache(), 
				CODERULE_TREE_SEARCH_NODES + text, 
				nodeIdQueueInDB);
		
		return nodeId;
	}

	/**
	 * Loads the application nodes of the app's cloud, then expands that cloud. Returns false when
	 * the cloud is not loaded or when the app is missing among the loaded children.
	 */
	private boolean tryExpandCloudByAppId(String appId) {
		//获取云id
		String cloudId = TreeListQueryUtil.searchCloudIdByAppId(appId.split("_split_")[1]);
		
		//云id是否已经加载再树上
		if(!PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes").contains(cloudId)) {
			return false;
		}
		
		//获取tree
		TreeView tree = getView().getControl(TREE_NUMBER);
		//加载云的子节点，也就是应用节点
		List<TreeNode> treeNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), cloudId);
		TreeListUtil.addNodes(getPageCache(), tree, treeNodes, cloudId);
		
		//应用节点是否加载上
		if(!PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes").contains(appId)) {
			return false;
		}
		
		//展开云节点
		tree.expand(cloudId);
		return true;
		
	}
	
	/**
	 * Works like tryExpandCloudByAppId one level deeper. It loads the cloud's applications, then
	 * the application's entities, and checks after each load that the needed node appeared. Both
	 * ancestors are expanded only when the entity is present.
	 */
	private boolean tryExpandAppByEntityId(String entityId) {
		//获取应用id
		String appId = TreeListQueryUtil.searchAppIdByEntityId(entityId.split("_split_")[1]);
		// The application id must be in node-id form to match the loaded-node set and to serve as
		// the parent id in getFormNodesByAppId.
		if(StringUtils.isBlank(appId) || !appId.contains("_split_")){
			//应用为空，或者应用不是树上的节点
			return false;
		}
		
		//获取云id
		String cloudId = TreeListQueryUtil.searchCloudIdByAppId(appId.split("_split_")[1]);
		
		//云是否已经加载在树上
		if(!PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes").contains(cloudId)) {
			return false;
		}
		
		//获取tree，并加载云的子节点，也就是应用节点
		TreeView tree = getView().getControl(TREE_NUMBER);
		List<TreeNode> appNodes = TreeListUtil.getAppNodesByCloudId(getPageCache(), cloudId);
		TreeListUtil.addNodes(getPageCache(), tree, appNodes, cloudId);
		
		//应用节点是否加载上
		if(!PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes").contains(appId)) {
			return false;
		}
		
		//加载应用节点的子节点，也就是实体节点
		List<TreeNode> entityNodes = TreeListUtil.getFormNodesByAppId(getPageCache(), appId);
		TreeListUtil.addNodes(getPageCache(), tree, entityNodes, appId);
		
		//实体节点是否加载上
		if(!PageCacheUtil.getSetFromPageCache(this.getPageCache(), 
				"coderule_tree_nodes").contains(entityId)) {
			return false;
		}
		
		//展开云+应用
		tree.expand(cloudId);
		tree.expand(appId);
		return true;
		
	}
	
}
