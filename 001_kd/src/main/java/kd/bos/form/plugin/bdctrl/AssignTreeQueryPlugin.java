/*
 * Searches an organization tree for text and checks a match, with no assignment mode and no
 * use-org limit. search unchecks the nodes recorded by the previous search and calls
 * checkTreeNodes. That method either cycles to the next cached match for a repeated text, or
 * queries with searchTreeNode. For a fresh query it expands the ancestors of every match up to the
 * root, then focuses and checks the first match. getParentNode climbs through queryNodeByOrgId.
 * State between searches lives in page-cache entries keyed by page id plus a suffix.
 */
package kd.bos.form.plugin.bdctrl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class AssignTreeQueryPlugin extends AbstractTreeListPlugin{
	
	private static final String TREEVIEW = "treeviewap";
	
	/**
	 * Page-cache key suffix for the JSON list of the node the last search checked; only the match
	 * is ever recorded.
	 */
	private static final String CHECKEDNODES = "checkedNodes";
	
	/**
	 * Page-cache key suffix for the JSON list of all matches of the last fresh query; cycling
	 * steps through it.
	 */
	private static final String SEARCHNODES = "searchNodes";

	/**
	 * Bound to fisctrlunit, so only structure rows flagged "1" are found or climbed through.
	 */
	private static final String ISCTRlUNIT = "1";
	
	/**
	 * Page-cache key suffix for the last fresh search text; the same text again triggers cycling.
	 */
	private static final String SEARCHTEXTKEY = "searchTextKey";
	
	/**
	 * Page-cache key suffix for the id of the currently checked match.
	 */
	private static final String SELECTED_NODEKEY = "selected_nodeKey";
	
	
	@Override
	public void registerListener(EventObject e) {
		// Registers this plugin so search(...) runs when Enter is pressed in "searchap_tree".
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
				// Only the recorded match is unchecked; nodes checked by hand stay checked.
				List<String> nodeIds = new ArrayList<String>(8);
				List<TreeNode> nodes = SerializationUtils.fromJsonStringToList(checkedNodesStr, TreeNode.class);
				for (TreeNode node : nodes) {
					nodeIds.add(node.getId());
				}
				treeView.uncheckNodes(nodeIds);
			}
			
			//4.根据查询文本展开树节点并定位在查询到的第一条数据上
			checkTreeNodes(searchText,treeView);
		}else{
			//提示用户选择查询关键字
			this.getView().showTipNotification(ResManager.loadKDString("请输入查询关键字", "AssignTreeQueryPlugin_0", "bos-bd-formplugin", new Object[0]));
		}
	}
	
	/**
	 * 节点勾选
	 * @param searchText
	 * @param treeView
	 */
	private void checkTreeNodes(String searchText,TreeView treeView){
		//判断是否是同一次查询，如果是就切换勾选
		String oldSearchText = getPageCache().get(getView().getPageId()+SEARCHTEXTKEY);
		// The cycling branch needs both a matching text and a cached selected id; otherwise a
		// fresh query runs.
		if(StringUtils.isNotEmpty(oldSearchText) && searchText.equals(oldSearchText) ){
			//获取缓存里面已经查询到的数据
			String oldSearchNodes  = getPageCache().get(getView().getPageId()+SEARCHNODES);
			List<TreeNode> treeNodes = SerializationUtils.fromJsonStringToList(oldSearchNodes, TreeNode.class);
			//获取被选中的树节点 id
			String oldSelectedNodeId = getPageCache().get(getView().getPageId()+SELECTED_NODEKEY);
			if(null != oldSelectedNodeId){
				switchCheckNode(treeView,treeNodes,oldSelectedNodeId);
				return;
			}
		}
		//1.根据查询文本，去数据库中查询组织机构的名称或编码为查询文本的数据
		List<TreeNode> treeNodes = new ArrayList<TreeNode>();
		treeNodes = searchTreeNode(searchText,treeNodes);
		if(treeNodes.size() > 0){
			// The ancestors of every match are expanded, not only the first one's, so all matches
			// become visible.
			for(TreeNode node:treeNodes){
				//2.查找每条数据的父节点
				List<TreeNode> parentNodes = new ArrayList<TreeNode>(treeNodes.size()*2);
				getParentNode(node, treeView, parentNodes);
				//将查询到的父节点依次展开
				for(int i=parentNodes.size()-1; i>-1;i--){
					TreeNode parentNode = parentNodes.get(i);
					// Here the parent's own parent id is passed to queryTreeNodeChildren;
					// switchCheckNode passes "".
					treeView.queryTreeNodeChildren(parentNode.getParentid(), parentNode.getId());
					treeView.expand(parentNode.getId());
					treeView.focusNode(parentNode);
				}
			}
			//3.定位和勾选查询到的第一条数据
			treeView.focusNode(treeNodes.get(0));
			treeView.checkNode(treeNodes.get(0));
		}else{
			/**
			 * 提示用户未查询到数据
			 */
			this.getView().showTipNotification(ResManager.loadKDString("组织不存在", "AssignTreeQueryPlugin_1", "bos-bd-formplugin", new Object[0]));
			// Returning here skips the cache writes, so the previous match list, selected id and
			// text stay in place.
			return;
		}
		//缓存勾选节点与查询结果
		List<TreeNode> tempList = new ArrayList<TreeNode>(1);
		tempList.add(treeNodes.get(0));
		getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(tempList));
		
		getPageCache().put(getView().getPageId()+SELECTED_NODEKEY, treeNodes.get(0).getId());
		getPageCache().put(getView().getPageId()+SEARCHNODES,SerializationUtils.toJsonString(treeNodes));
		getPageCache().put(getView().getPageId()+SEARCHTEXTKEY, searchText);
		
	}
	
	/**
	 * 勾选下一个
	 * @param treeView
	 * @param treeNodes
	 * @param oldSelectedNodeId
	 */
	private void switchCheckNode(TreeView treeView,List<TreeNode> treeNodes,String oldSelectedNodeId){
		// Steps from the cached id to the next match, wrapping around. Example: with 4 matches and
		// index 3 selected, the next index is 0. If the id is missing, nothing changes.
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
				}
				List<TreeNode> nodes = new ArrayList<TreeNode>(1);
				nodes.add(nextNode);
				getPageCache().put(getView().getPageId()+CHECKEDNODES,SerializationUtils.toJsonString(nodes));
				treeView.focusNode(nextNode);
				treeView.checkNode(nextNode);
				
				// Only the selected id is updated; the match list and text are kept for further
				// cycling.
				getPageCache().put(getView().getPageId()+SELECTED_NODEKEY, nextNodeId);
				return;
			}
		}
	}
	
	/**
	 * 模糊查询满足条件的组织
	 * @param searchText
	 * @param treeNodes
	 * @return 
	 */
	private List<TreeNode> searchTreeNode(String searchText,List<TreeNode> treeNodes){
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview=BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId=(Long) ctrlview.getPkValue();
		StringBuilder bf = new StringBuilder();
		bf.append("SELECT o.fid,o.fname,t.fparentid,t.fviewid from t_org_structure t ");
		bf.append("left join T_ORG_ORG o ");
		bf.append("on t.forgid=o.fid ");
		// Matches orgs whose name or number contains the text, inside the entity's control view.
		bf.append("where t.FVIEWID = ? and (o.fname like ? or o.fnumber like ?)");
		bf.append(" and fisctrlunit =?");
		// Sorting by org id fixes the cycling order.
		bf.append(" order by o.fid asc");
		String sql = bf.toString();
		
		SqlParameter[] params = new SqlParameter[4];
		params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
		params[1] = new SqlParameter(":fname", 12, "%"+searchText+"%");
		params[2] = new SqlParameter(":fnumber", 12, "%"+searchText+"%");
		params[3] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);
		treeNodes = DB.query(DBRoute.basedata, sql,params, new ResultSetHandler<List<TreeNode>>() {
			@Override
			public List<TreeNode> handle(ResultSet rs) throws Exception {
				List<TreeNode> treeNodes = new ArrayList<TreeNode>(8);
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
		return treeNodes;
	}
	
	/**
	 * 递归查询父节点
	 * @param treeNode
	 * @param treeView
	 * @param parentNodes
	 */
	private void getParentNode(TreeNode treeNode,TreeView treeView,List<TreeNode> parentNodes){
		// The climb has no stop org: it runs until the parent id is empty or the parent is not a
		// flagged unit in this view.
		String parentId = treeNode.getParentid();
		if(StringUtils.isNotEmpty(parentId)){
			TreeNode parentNode = this.queryNodeByOrgId(Long.valueOf(parentId));
			if(null != parentNode){
				parentNodes.add(parentNode);
				getParentNode(parentNode,treeView,parentNodes);
			}
		}
	}
	
	/**
	 * 根据组织ID去数据库中查询组织机构
	 * @param currentOrgId
	 * @return
	 */
	private TreeNode queryNodeByOrgId(Long currentOrgId){
		String entityNumber = (String)this.getView().getFormShowParameter().getCustomParam("entityNumber");
		DynamicObject ctrlview=BaseDataServiceHelper.getCtrlview(entityNumber);
		Long ctrlViewId=(Long) ctrlview.getPkValue();
		
		SqlParameter[] params = new SqlParameter[3];
		String sql =  "SELECT o.fid,o.fname,t.fparentid from t_org_structure t inner join T_ORG_ORG o on t.forgid=o.fid where t.fviewid = ? "
				+ " and t.fisctrlunit = ? and o.fid = ?";
		params[0] = new SqlParameter(":fviewid", 12, ctrlViewId);
		params[1] = new SqlParameter(":fisctrlunit", 12, ISCTRlUNIT);
		params[2] = new SqlParameter(":fid", 12, currentOrgId);
		
		
		return DB.query(DBRoute.basedata, sql, params,new ResultSetHandler<TreeNode>() {
			@Override
			public TreeNode handle(ResultSet rs) throws Exception {
				TreeNode treeNode = null;
				// With several rows the last one is returned; with none the result is null, which
				// ends the climb.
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
