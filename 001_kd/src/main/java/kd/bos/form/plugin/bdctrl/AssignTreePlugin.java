/*
 * Lets the user type text into a search box and then jumps to and checks a matching organization
 * node in a tree view. afterCreateNewData stores two page-cache entries: an assignment mode taken
 * from the ctrlstrategy of the first record in the "ids" parameter, and the use-org id. Each
 * search unchecks what the last search checked and calls checkTreeNodes. That method either steps
 * to the next cached match when the same text is entered again, or runs a fresh LIKE query through
 * searchTreeNode. It then climbs the ancestors with getParentNode and queryNodeByOrgId, expands
 * them top-down and checks the match. All state lives in page-cache entries keyed by page id plus
 * a suffix, so afterCreateNewData must run before any search.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;

public class AssignTreePlugin extends AbstractTreeListPlugin {
	
	/**
	 * The logger is created for AbstractTreeListPlugin's class, so these entries are logged under
	 * that name.
	 */
	private static Log logger = LogFactory.getLog(AbstractTreeListPlugin.class);
	
	private static final String TREEVIEW = "treeviewap";
	
	/**
	 * Page-cache key suffix for the JSON list of nodes the last search checked: the match, plus
	 * its ancestors in mode "1".
	 */
	private static final String CHECKEDNODES = "checkedNodes";
	
	/**
	 * Page-cache key suffix for the JSON list of every match of the last fresh query; repeated
	 * searches cycle through it.
	 */
	private static final String SEARCHNODES = "searchNodes";
	
	/**
	 * Page-cache key suffix for the use-org id as a decimal string, parsed back with Long.valueOf.
	 */
	private static final String USEORGIDKEY = "useOrgIdKey";

	/**
	 * Bound to fisctrlunit in both queries, so only structure rows flagged "1" are found or
	 * climbed through.
	 */
	private static final String ISCTRlUNIT = "1";
	
	/**
	 * Page-cache key suffix for the last fresh search text; entering the same text again cycles
	 * instead of querying.
	 */
	private static final String SEARCHTEXTKEY = "searchTextKey";
	
	/**
	 * Page-cache key suffix for the id of the match currently checked, the starting point for
	 * cycling.
	 */
	private static final String SELECTED_NODEKEY = "selected_nodeKey";
	
	/**
	 * Page-cache key suffix for the mode: "1" also checks ancestors and limits matches to
	 * subordinates of the use org.
	 */
	private static final String ASIGNFREEORASIGNLEVEL = "asignFreeOrAsignLevel";
	
	public static final String ENTITY_NUMBER = "entityNumber";
	
	public static final String USEORGID = "useOrgId";
	
	public static final String BOS_FORM_BUSINESS = "bos-form-business";
	
	/**
	 * 自创建分配数据后事件
	 */
	@Override
	public void afterCreateNewData(EventObject eventObject){
		String entityNumber = null;//基础数据标识
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("ids");
		entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
		// Only the first id is read, so the "ids" parameter must hold at least one element.
		DynamicObject data = QueryServiceHelper.queryOne(entityNumber, "id, createorg, org, ctrlstrategy", new QFilter[]{new QFilter("id", "=", ids.get(0))});
		String ctrlType = data.getString("ctrlstrategy");
		
		// Any other ctrlstrategy value, null included, maps to mode "2".
		if("1".equals(ctrlType)){
			getPageCache().put(getView().getPageId()+ASIGNFREEORASIGNLEVEL, "1");
		}else{
			getPageCache().put(getView().getPageId()+ASIGNFREEORASIGNLEVEL, "2");
		}
		
		// The use-org id must arrive as an Integer or a Long; otherwise only a tip is shown and no
		// id is cached.
		if(!(getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Integer)
				&&!(getView().getFormShowParameter().getCustomParam(USEORGID) instanceof Long)){
			logger.error("############加载组织ID异常");
			getView().showTipNotification(ResManager.loadKDString("加载组织ID异常", "AssignTreePlugin_0", BOS_FORM_BUSINESS, new Object[0]));
		}else{
			getPageCache().put(getView().getPageId()+USEORGIDKEY, getView().getFormShowParameter().getCustomParam(USEORGID).toString());
		}
		
		
	}
	
	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin as the enter listener, so search(...) runs when Enter is pressed
		// in "searchap_tree".
		Search search_tree = this.<Search>getControl("searchap_tree");
		search_tree.addEnterListener(this);
	}

	@SuppressWarnings("unchecked")
	public void search(SearchEnterEvent searchEnterEvent){
		//1.获取查询文本
		String searchText = searchEnterEvent.getText();
		TreeView treeView = (TreeView) getView().getControl("treeviewap");
		//2.判断查询文本是否为空
		if(!StringUtils.isBlank(searchText)){
			//3.清空前面已经勾选的树节点
			String checkedNodesStr = getPageCache().get(getView().getPageId()+CHECKEDNODES);
			//如果上一次查询结果存在勾选节点
			if (StringUtils.isNotEmpty(checkedNodesStr)) {
				// Unchecks the nodes recorded by the previous search, whether those came from a
				// fresh query or from cycling.
				List<String> nodeIds = new ArrayList<String>(8);
				List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(checkedNodesStr, TreeNode.class);
				for (TreeNode node : nodes) {
					nodeIds.add(node.getId());
				}
				treeView.uncheckNodes(nodeIds);
			}
			//将原有的勾选清楚
			List<String> checkNodes = treeView.getTreeState().getCheckedNodeIds();
			treeView.uncheckNodes(checkNodes);
			
			//4.根据查询文本展开树节点并定位在查询到的第一条数据上
			checkTreeNodes(searchText,treeView);
		}else{
			//提示用户选择查询关键字
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字", "AssignTreePlugin_1", BOS_FORM_BUSINESS, new Object[0]));
		}
	}
	
	/**
	 * 递归查询父节点
	 * @param treeNode
	 * @param treeView
	 * @param parentNodes
	 */
	private void getParentNode(TreeNode treeNode,TreeView treeView,List<TreeNode> parentNodes){
		// The id is re-read and parsed at each recursion level.
		Long useOrgId = Long.valueOf(getPageCache().get(getView().getPageId()+USEORGIDKEY));
		String parentId = treeNode.getParentid();
		
		if(StringUtils.isNotEmpty(parentId)){
			// The parent's children are loaded and the parent is expanded before the parent row is
			// queried.
			treeView.queryTreeNodeChildren("", parentId);
			treeView.expand(parentId);
			//查询到父节点之后，如果父节点是使用组织则返回，否则继续递归查询
			TreeNode parentNode = this.queryNodeByOrgId(Long.valueOf(parentId));
			if(null != parentNode){
				parentNodes.add(parentNode);
				// The climb stops at the use org. Example: with match 30, chain 30→20→10 and use
				// org 10, the list collects [20, 10]. If the use org is never met, the climb runs
				// until the parent id is empty.
				if(Long.valueOf(parentNode.getId()).equals(useOrgId)){
					return;
				}else{
					getParentNode(parentNode,treeView,parentNodes);
				}
			}
		}
		
	}
	
	/**
	 * 节点勾选
	 * @param searchText
	 * @param treeView
	 */
	private void checkTreeNodes(String searchText,TreeView treeView){
		
		String asignFreeOrAsign = getPageCache().get(getView().getPageId()+ASIGNFREEORASIGNLEVEL);
		
		//判断当前查询文本与上一个查询的文本是否一致，如果一致就切换勾选
		String oldSearchText = getPageCache().get(getView().getPageId()+SEARCHTEXTKEY);
		// The cycling branch is taken only if the text matches and a selected id is cached;
		// otherwise a fresh query runs.
		if(StringUtils.isNotEmpty(oldSearchText) && searchText.equals(oldSearchText) ){
			//获取缓存里面已经查询到的数据
			String oldSearchNodes  = getPageCache().get(getView().getPageId()+SEARCHNODES);
			List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(oldSearchNodes, TreeNode.class);
			//获取被选中的树节点 id
			String oldSelectedNodeId = getPageCache().get(getView().getPageId()+SELECTED_NODEKEY);
			//获取被选中树节点在查询列表中的位置
			if(null != oldSelectedNodeId){
				switchCheckNode(treeView,treeNodes,oldSelectedNodeId);
				return;
			}
		}
		//1.根据查询文本，去数据库中查询组织机构的名称或编码为查询文本的数据
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();
		// searchTreeNode replaces the passed empty list with its own result.
		treeNodes = searchTreeNode(searchText,treeNodes);
		if(null != treeNodes && treeNodes.size() > 0){
			//2.查找第一条数据的父节点
			List<TreeNode> parentNodes = new ArrayList<TreeNode>(treeNodes.size()*2);
			getParentNode(treeNodes.get(0), treeView, parentNodes);
			//将查询到的父节点依次展开
			for(int i=parentNodes.size()-1; i>-1;i--){
				TreeNode parentNode = parentNodes.get(i);
				treeView.queryTreeNodeChildren("", parentNode.getId());
				treeView.expand(parentNode.getId());
				treeView.focusNode(parentNode);
				//分配方式为"1"时，父节点也做勾选标示
				if("1".equals(asignFreeOrAsign)){
					treeView.checkNode(parentNode);
				}
			}
			//3.定位和勾选查询到的第一条数据
			if("1".equals(asignFreeOrAsign)){//勾选数据的父节点
				
				parentNodes.add(treeNodes.get(0));
				getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(parentNodes));
			}else{
				List<TreeNode> nodes = new ArrayList<TreeNode>(1);
				nodes.add(treeNodes.get(0));
				getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(nodes));
			}
			
			treeView.focusNode(treeNodes.get(0));
			treeView.checkNode(treeNodes.get(0));
			
			// These three entries drive cycling: the selected id, the full match list and the text
			// that produced it.
			getPageCache().put(getView().getPageId()+SELECTED_NODEKEY, treeNodes.get(0).getId());
			getPageCache().put(getView().getPageId()+SEARCHNODES,SerializationUtils.toJsonString(treeNodes));
			getPageCache().put(getView().getPageId()+SEARCHTEXTKEY, searchText);
		}else{
			/**
			 * 提示用户未查询到数据
			 */
			getView().showTipNotification(ResManager.loadKDString("组织不存在", "AssignTreePlugin_2", BOS_FORM_BUSINESS, new Object[0]));
		}
		
	}
	
	/**
	 * 勾选下一个
	 * @param treeView
	 * @param treeNodes
	 * @param oldSelectedNodeId
	 */
	private void switchCheckNode(TreeView treeView,List<TreeNode> treeNodes,String oldSelectedNodeId){
		String asignFreeOrAsign = getPageCache().get(getView().getPageId()+ASIGNFREEORASIGNLEVEL);
		// Finds the cached selected id and moves to the next match, wrapping around. Example: with
		// 3 matches and index 2 selected, the next index is 0. With one match, the same node is
		// checked again. If the id is absent, nothing happens.
		for(int i = 0; i<treeNodes.size();i++){
			TreeNode node = treeNodes.get(i);
			String orgId = node.getId();
			if(orgId.equals(oldSelectedNodeId)){
				int index;//上一次被选中的节点在查询列表中的位置的下一个位置的索引
				if(i+1 >=treeNodes.size()){//判断上一次被选中的树节点是否是查询列表中的最后一条数据
					index = 0;//取得下一个位置为0
				}else{
					index = i+1;
				}
				TreeNode nextNode = treeNodes.get(index);
				String nextNodeId = nextNode.getId();
				//查询树节点在树形结构中的父节点，将父节点逐一展开,然后勾选下一个符合条件的树节点，并缓存当前选中的节点
				//1.查找下一个节点的父节点
				List<TreeNode> parentNodes = new ArrayList<TreeNode>(treeNodes.size()*2);
				getParentNode(nextNode, treeView, parentNodes);
				//将查询到的父节点依次展开
				for(int j=parentNodes.size()-1; j>-1;j--){
					TreeNode parentNode = parentNodes.get(j);
					treeView.queryTreeNodeChildren("", parentNode.getId());
					treeView.expand(parentNode.getId());
					treeView.focusNode(parentNode);
					if("1".equals(asignFreeOrAsign)){
						treeView.checkNode(parentNode);
					}
				}
				
				// The checked record is built the same way as in checkTreeNodes, so the next
				// search unchecks the right nodes.
				if("1".equals(asignFreeOrAsign)){
					parentNodes.add(nextNode);
					getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(parentNodes));
				}else{
					List<TreeNode> nodes = new ArrayList<TreeNode>(1);
					nodes.add(nextNode);
					getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(nodes));
				}
				
				treeView.focusNode(nextNode);
				treeView.checkNode(nextNode);
				
				// Only the selected id changes; the match list and search text stay, so further
				// repeats keep cycling.
				getPageCache().put(getView().getPageId()+SELECTED_NODEKEY, nextNodeId);
				return;
			}
		}
	}
	
	/**
	 * 模糊查询满足条件的组织
	 * @param searchText
	 * @param treeNodes
	 */
	private List<TreeNode> searchTreeNode(String searchText,List<TreeNode> treeNodes){
		String asignFreeOrAsign = getPageCache().get(getView().getPageId()+ASIGNFREEORASIGNLEVEL);
		Long useOrgId = Long.valueOf(getPageCache().get(getView().getPageId()+USEORGIDKEY));

		String entityNumber = (String)getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		// The primary key of the entity's control view is the view id bound to FVIEWID.
		DynamicObject ctrlview=BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId=(Long) ctrlview.getPkValue();
		
		StringBuilder bf = new StringBuilder();
		// Rows match when the org name or number contains the text anywhere; all values are passed
		// as bound parameters.
		bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
		bf.append("left join T_ORG_ORG o on t.forgid=o.fid ");
		bf.append("where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?)");
		bf.append(" and t.fisctrlunit = ?");
		SqlParameter[] params = null;
		params = new SqlParameter[4];
		params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
		params[1] = new SqlParameter(":fname", 12, "%"+searchText+"%");
		params[2] = new SqlParameter(":fnumber", 12, "%"+searchText+"%");
		params[3] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);

		// Sorting by org id fixes the order that cycling steps through.
		bf.append(" order by o.fid asc");
		String sql = bf.toString();
		
		treeNodes = DB.query(DBRoute.basedata, sql,params, new ResultSetHandler<List<TreeNode>>() {
			@Override
			public List<TreeNode> handle(ResultSet rs) throws Exception {
				List<TreeNode> treeNodes = new ArrayList<TreeNode>(8);
				
				// Each row becomes TreeNode(parentid, id, name), with ids read as strings.
				while(rs.next()){
					String id =rs.getString(1);//当前组织ID
					String name = rs.getString(2);//当前组织名称
					String parentid = rs.getString(3);//父节点ID
					TreeNode  treeNode = new TreeNode(parentid, id, name);
					treeNodes.add(treeNode);
				}
				
				return treeNodes;
			}
		});
		// Mode "1" drops matches outside the subordinate orgs of the use org, as returned for this
		// view.
		if("1".equals(asignFreeOrAsign)){
			//只保留使用组织下级范围内的数据
			List<Long> useOrgIds = new ArrayList<Long>(1);
			useOrgIds.add(useOrgId);
			List<Long> subOrgIds = OrgServiceHelper.getAllSubordinateOrgs(ctrlViewId, useOrgIds, true);
			
			Iterator<TreeNode> it = treeNodes.iterator();
			while(it.hasNext()){
				TreeNode node = it.next();
				// Ids are compared as Long values, so node ids must be numeric strings.
				if(!subOrgIds.contains(Long.valueOf(node.getId()))){
					it.remove();
				}
			}
		}
		return treeNodes;
	}
	
	/**
	 * 根据组织ID去数据库中查询组织机构
	 * @param currentOrgId
	 * @return
	 */
	private TreeNode queryNodeByOrgId(Long currentOrgId){
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam(ENTITY_NUMBER);
		DynamicObject ctrlview=BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId=(Long) ctrlview.getPkValue();
		SqlParameter[] params = new SqlParameter[3];
		
		// Looks up one org by id within the view, restricted to flagged units.
		String sql =  "SELECT o.fid,o.fname,t.fparentid from t_org_structure t inner join T_ORG_ORG o on t.forgid=o.fid where t.fviewid = ? "
				+ " and t.fisctrlunit = ? and o.fid = ?";
		params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
		params[1] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);
		params[2] = new SqlParameter(":fid", 12, currentOrgId);
		
		return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<TreeNode>() {
			@Override
			public TreeNode handle(ResultSet rs) throws Exception {
				TreeNode treeNode = null;
				
				// If several rows come back, the last one wins; no rows give null.
				while(rs.next()){
					String id =rs.getString(1);//当前组织ID
					String name = rs.getString(2);//当前组织名称
					String parentid = rs.getString(3);//父节点ID
					treeNode = new TreeNode(parentid, id, name);
				}
				
				return treeNode;
			}
		});
		
	}
	

}
