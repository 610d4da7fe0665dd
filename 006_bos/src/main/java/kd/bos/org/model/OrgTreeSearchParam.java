/*
 * Carries the inputs of an organization tree search: the search text, the form and tree views, a
 * page cache, the view number, the visible org range and search flags. The ListView constructor
 * takes the page cache, tree view and tree model from the list's tree view. The other two
 * constructors take the page cache from the form view and a key under which the root node is
 * cached as JSON. The one with a schema id also resolves the view number by loading it.
 * getRootNode uses the tree model when present and otherwise the cached JSON.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgTreeSearchParam {
	public static final String CACHE_KEY_SEARCH_NODES = "_searchNodes";
	public static final String CACHE_KEY_OLD_SEARCH_TEXT = "_oldSearchText";
	public static final String CACHE_KEY_OLD_VIEW_SCHEMA = "_oldSearchViewSchema";
	public static final String CACHE_KEY_PARENTID = "_parentIdCacheKey";
	public static final String CACHE_KEY_RESULT_TOTAL = "_resultTotalCacheKey";
	private boolean searchById;
	private String searchText;
	private IFormView formView;
	private TreeView treeView;
	private ITreeModel treeModel;
	/**
	 * 使用页面缓存，存放的是TreeNode的序列化字符串
	 */
	private String rootNodeCacheKey;
	/**
	 * 组织架构视图NUMBER
	 */
	private String orgViewNumber;
	/**
	 * 可见范围的组织列表
	 */
	private List<Long> orgRangeList;

	/**
	 * Starts as an empty list, so its getter returns non-null until a setter replaces it; the same
	 * holds for the structure filter list below.
	 */
	@Deprecated
	private List<QFilter> orgFilterList = new ArrayList<QFilter>();
	
	@Deprecated
	private List<QFilter> orgStructureFilterList = new ArrayList<QFilter>();
	/**
	 * 是否为点击节点检索
	 */
	private boolean clickNode;

	/**
	 * Read by getRootNode when there is no tree model; it stays null if the ListView constructor
	 * gets a null view.
	 */
	private IPageCache pageCache;

	/**
	 * 使用ListView，直接从ListView获取PageCache和TreeModel
	 * 
	 * @param orgViewNumber 组织架构视图编码
	 */
	public OrgTreeSearchParam(String searchText,ListView listView, String orgViewNumber) {
		this.searchText = searchText;
		this.formView = listView;
		this.orgViewNumber=orgViewNumber;
		// treeView is still null here, so initParam takes it from the list's tree view; no root
		// cache key is set, so getRootNode relies on the tree model.
		initParam(listView);
	}

	/**
	 * 使用IFormView和PageCache
	 * 
	 * @param orgViewNumber 组织架构视图编码
	 */
	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, String rootNodeCacheKey,String orgViewNumber) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		// formView must be non-null here; treeModel stays null, so getRootNode reads the root from
		// this page cache under rootNodeCacheKey.
		this.pageCache = formView.getPageCache();
		this.orgViewNumber=orgViewNumber;
	}
	
	/**
	 * 使用IFormView和PageCache
	 * 
	 * @param orgViewSchemaId 组织架构视图ID
	 */
	public OrgTreeSearchParam(String searchText, IFormView formView, TreeView treeView, String rootNodeCacheKey,long orgViewSchemaId) {
		this.searchText = searchText;
		this.formView = formView;
		this.treeView = treeView;
		this.rootNodeCacheKey = rootNodeCacheKey;
		this.pageCache = formView.getPageCache();
		// Sets orgViewNumber from the schema record instead of taking it as an argument.
		initParam(orgViewSchemaId);
	}

	private void initParam(ListView listView){
		// A null list view, or one without a tree list view, leaves the page cache, tree view and
		// tree model unchanged.
		if (listView != null) {
			this.pageCache = listView.getPageCache();
			ITreeListView treeListView = listView.getTreeListView();
			if (treeListView != null) {
				if (this.treeView == null) {
					this.treeView = treeListView.getTreeView();
				}
				this.treeModel=treeListView.getTreeModel();
			}
		}
	}
	
	private void initParam(long orgViewSchemaId){
		// Loads only the number field through the cache, and when no record has this id the number
		// falls back to "15".
		DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(orgViewSchemaId, "bos_org_viewschema", "number");
		if(viewObj==null){
			this.orgViewNumber="15";
		}else{
			this.orgViewNumber=viewObj.getString("number");
		}
	}
	
	public boolean isSearchById() {
		return searchById;
	}

	public void setSearchById(boolean searchById) {
		this.searchById = searchById;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public IFormView getFormView() {
		return formView;
	}

	public void setFormView(IFormView formView) {
		this.formView = formView;
	}

	public TreeView getTreeView() {
		return treeView;
	}

	public void setTreeView(TreeView treeView) {
		this.treeView = treeView;
	}

	public String getRootNodeCacheKey() {
		return rootNodeCacheKey;
	}

	public void setRootNodeCacheKey(String rootNodeCacheKey) {
		this.rootNodeCacheKey = rootNodeCacheKey;
	}

	public TreeNode getRootNode() {
		// The live tree model wins over the cache; only without it are the cache key and the
		// cached string checked, and either one being blank gives null.
		if(treeModel!=null){
			return treeModel.getRoot();
		}else{
			if(StringUtils.isBlank(rootNodeCacheKey)){
				return null;
			}
			String rootNodeCache = getPageCache().get(rootNodeCacheKey);
			if (StringUtils.isNotBlank(rootNodeCache)) {
				// Deserializes a fresh TreeNode on each call, so edits to the returned node do not
				// reach the cache.
				return SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
			}else{
				return null;
			}
		}
	}

	public String getOrgViewNumber() {
		return orgViewNumber;
	}

	public void setOrgViewNumber(String orgViewNumber) {
		this.orgViewNumber = orgViewNumber;
	}

	public List<Long> getOrgRangeList() {
		return orgRangeList;
	}

	public void setOrgRangeList(List<Long> orgRangeList) {
		this.orgRangeList = orgRangeList;
	}

	@Deprecated
	public List<QFilter> getOrgFilterList() {
		return orgFilterList;
	}

	@Deprecated
	public void setOrgFilterList(List<QFilter> orgFilterList) {
		this.orgFilterList = orgFilterList;
	}

	@Deprecated
	public List<QFilter> getOrgStructureFilterList() {
		return orgStructureFilterList;
	}

	@Deprecated
	public void setOrgStructureFilterList(List<QFilter> orgStructureFilterList) {
		this.orgStructureFilterList = orgStructureFilterList;
	}

	public boolean isClickNode() {
		return clickNode;
	}

	public void setClickNode(boolean clickNode) {
		this.clickNode = clickNode;
	}

	public IPageCache getPageCache() {
		return pageCache;
	}

	public void setPageCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}
}
