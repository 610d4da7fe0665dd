/*
 * Builds and searches organization trees for forms and lists, reading rows from the organization
 * structure entity filtered by a view scheme and turning them into TreeNode objects. The lazy-tree
 * loaders fill in one level at a time and mark a node as expandable by giving it an empty child
 * list, or non-expandable with null or no list. The search flow keeps its state in the page cache
 * between calls: the last search text, the view scheme, the remaining matched nodes as JSON and
 * the total match count. Each repeated search with the same text focuses the next remaining match.
 * A separate pair of cache keys tracks list row clicks, and the format helpers turn the
 * node-format application parameter into a number/name display string.
 */
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织树形控件工具类
 */
public class OrgTreeUtils {
    /**
     * Application parameter key read by getOrgTreeNodeFormat; its value is a pattern in which the
     * words number and name mark where the organization number and name go.
     */
    private static final String PARAM_ORG_TREENODE_FORMAT = "orgtreenodeformat";

    /**
     * Placeholder tokens that getOrgTreeNodeFormat puts in place of the words number and name, so
     * that formatOrgTreeNodeName can substitute real values without clashing with other text in
     * the pattern.
     */
    private static final String FORMAT_NODE_NUMBER = "!_!number!_!";
    private static final String FORMAT_NODE_NAME = "!_!name!_!";

    /**
     * Page cache keys holding the primary key of the last clicked list row and the selected row
     * count at that click; written by focusTreeNodeAfterListRowClick and cleared by
     * removeListRowClickCache.
     */
    private static final String LASTTIME_SELECTED_PK_CACHE = "lasttimeSelectedPKCache";
    private static final String LASTTIME_SELECTED_COUNT_CACHE = "lasttimeSelectedCountCache";
    
    /**
     * Id prefix for nodes of the external user branch; searchNodeForStringId asks the tree to load
     * this branch under the root when such an id is not yet in the loaded tree.
     */
    private static final String NODE_ID_EXTERNAL_USER_TYPE = "externalUserType";

    /**
     * 通过id得到组织名称
     * @param nodeId 节点id
     * @return 组织名称，未找到时返回“全部”
     */
    public static String getOrgNameByNodeId(long nodeId) {
        // Only the first matching row is used; with no row, the localized label keyed
        // OrgTreeUtils_0 is returned instead of a name.
        String selectFields = "id,name";
        QFilter idFilter = new QFilter("id", QCP.equals, nodeId);
        QFilter[] filters = new QFilter[] {idFilter};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectFields, filters);
        
        if (Utils.isListEmpty(orgCol)) {
            return ResManager.loadKDString("全部", "OrgTreeUtils_0", "bos-org-common");
        } else {
            return orgCol.get(0).getString("name");
        }
    }

    /**
     * 创建默认的树形根节点
     * @param nodeId 节点id
     * @return 节点对象
     */
    private static TreeNode getDefaultRootNode(String nodeId) {
        // Fallback root with an empty parent id and the localized OrgTreeUtils_0 label as text;
        // the id is whatever the caller passed, for example "-1" from queryRootNode.
        return new TreeNode("", nodeId, ResManager.loadKDString("全部", "OrgTreeUtils_0", "bos-org-common"));
    }
    
    /**
     * 通过id得到树形根节点
     * @param nodeId 节点id
     * @return 节点对象
     */
    public static TreeNode genRootNodeByNodeId(String nodeId, String orgViewType) {
        // Looks up the structure row of this organization inside the given view, so the root shows
        // the name and long number the view holds; nodeId must parse as a long or Long.valueOf
        // throws.
        String selectFields = "id,org.name name,longnumber";
        QFilter idFilter = new QFilter("org", QCP.equals, Long.valueOf(nodeId));
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter[] filters = new QFilter[] {idFilter, viewFilter};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        
        if (Utils.isListEmpty(orgCol)) {
            return getDefaultRootNode(nodeId);
        } else {
            DynamicObject org = orgCol.get(0);
            // The node id stays the caller's string and not the row id, so later lookups by
            // organization id still match the root.
            TreeNode root = new TreeNode("", nodeId, org.getString("name"));
            root.setLongNumber(org.getString("longnumber"));
            root.setIsOpened(true);
            return root;
        }
    }
    
    /**
     * 查询组织树根节点
     * @param parentId 父节点id
     * @param orgViewType 视图方案
     * @return 树形节点
     */
    public static TreeNode queryRootNode(String parentId, String orgViewType) {
        TreeNode root = null;
        // The first child of parentId in level order becomes the root; for example with parentId
        // blank, getSubOrgByParentId queries rows with parent 0 and the shallowest one is taken.
        List<TreeNode> rootNodeList = queryChildNodes(parentId, orgViewType, null, "level");
        if (!Utils.isListNotEmpty(rootNodeList)) {
            // No row under the view, so a placeholder root with id "-1" is shown and not opened.
            root = getDefaultRootNode("-1");
        } else {
            root = rootNodeList.get(0);
            // Cleared so the chosen node acts as a top node even though its row has a real parent.
            root.setParentid("");
            root.setIsOpened(true);
        }
        
        return root;
    }

    /**
     * 查询下级组织节点
     * @param parentId 父节点id
     * @param orgViewType 视图方案
     * @param otherFilter 附加过滤条件
     * @param orderBy 排序字段
     * @return 组织节点集合
     */
    public static List<TreeNode> queryChildNodes(String parentId, String orgViewType, QFilter otherFilter,
                                                 String orderBy) {
        List<TreeNode> childNodes = new ArrayList<>();
        // Passing false leaves the parent row itself out, so only direct children are returned;
        // expandability comes from each row's isleaf flag through genTreeNode.
        DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, false);
        if (Utils.isListEmpty(subOrgCol)) {
            return childNodes;
        }
        
        for (DynamicObject orgObj : subOrgCol) {
            childNodes.add(genTreeNode(orgObj));
        }
        
        return childNodes;
    }
    
    /**
     * 树形查询下级节点，叶子组织若存在商务伙伴用户，则标识为存在下级节点
     * @param parentId 父节点id
     * @param orgViewType 视图方案
     * @param otherFilter 附加过滤条件
     * @param orderBy 排序字段
     * @return 组织节点集合
     */
    public static List<TreeNode> queryChildNodesForUser(String parentId, String orgViewType, QFilter otherFilter,
                                                        String orderBy) {
        List<TreeNode> childNodes = new ArrayList<>();
        // Same query as queryChildNodes; leaf organizations are then checked for business partner
        // users so a leaf that has such users can still be opened in a user tree.
        DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, false);
        if (Utils.isListEmpty(subOrgCol)) {
            return childNodes;
        }
        
        List<Long> leafOrgIds = new ArrayList<>(subOrgCol.size());
        for (DynamicObject orgObj : subOrgCol) {
            childNodes.add(genTreeNode(orgObj));
            if (orgObj.getBoolean("isleaf")) {
                // The org id is collected, not the structure row id, since partner users are
                // linked to the organization.
                leafOrgIds.add(orgObj.getLong("org"));
            }
        }
        
        if (leafOrgIds.isEmpty()) {
            return childNodes;
        }
        
        String selectFields = "id,org";
        QFilter orgFilter = new QFilter("org", QCP.in, leafOrgIds);
        QFilter[] filters = new QFilter[] {orgFilter};
        DynamicObjectCollection partnerCol = QueryServiceHelper.query("bos_bizpartneruser", selectFields, filters);
        if (Utils.isListEmpty(partnerCol)) {
            return childNodes;
        }
        
        // Org ids come back as strings so they compare directly with TreeNode ids, which
        // genTreeNode also sets from the org field.
        List<String> hasPartnerList = new ArrayList<>(partnerCol.size());
        for (DynamicObject partnerObj : partnerCol) {
            hasPartnerList.add(partnerObj.getString("org"));
        }
        
        for (TreeNode orgNode : childNodes) {
            if (hasPartnerList.contains(orgNode.getId())) {
                // An empty child list turns the leaf into an expandable node; its children are
                // loaded later by the caller.
                orgNode.setChildren(new ArrayList<TreeNode>());
            }
        }
        
        return childNodes;
    }

    /**
     * 树形查询下级节点，若树形节点存在下级节点，则标识出来
     * @param parentId 父节点id
     * @param orgViewType 视图方案
     * @param otherFilter 附加过滤条件
     * @param orderBy 排序字段
     * @param parentNode 若父节点id与对应的树形节点id一致，则此入参为被赋值后的组织树形父节点
     * @return 下级组织节点集合
     */
    public static List<TreeNode> queryChildNodes(String parentId, String orgViewType, QFilter otherFilter,
                                                 String orderBy, TreeNode parentNode) {
        // isIncludeCur is true, so the row of parentId itself comes back with its children and can
        // be used to fill parentNode.
        DynamicObjectCollection subOrgCol = getSubOrgByParentId(parentId, orgViewType, otherFilter, orderBy, true);
        if (Utils.isListEmpty(subOrgCol)) {
            return new ArrayList<>(0);
        }
        
        int count = subOrgCol.size();
        List<Long> notLeafOrgList = new ArrayList<>(count);
        List<TreeNode> nodeList = new ArrayList<>(count);
        for (DynamicObject orgObj : subOrgCol) {
            Long orgId = orgObj.getLong("org");
            // isleaf alone is not trusted for the final flag; non-leaf ids are checked below
            // against the view and otherFilter to see whether any child is actually visible.
            if (!orgObj.getBoolean("isleaf")) {
                notLeafOrgList.add(orgId);
            }
            // The row for the parent organization fills the caller's node in place and is kept out
            // of the returned list, so the result holds children only.
            if (parentNode != null && parentId.equals(Long.toString(orgId))) {
                // 将父节点添加值
                genTreeNode(orgObj, parentNode);
            } else {
                nodeList.add(genTreeNode(orgObj));
            }
        }
        
        // Ids of organizations that have at least one child row passing the same view and extra
        // filter; one query covers all non-leaf children instead of one per node.
        Set<String> parentNodes = new HashSet<>();
        
        if (!notLeafOrgList.isEmpty()) {
            String selectFields = "parent";
            QFilter parentFilter = new QFilter("parent", QCP.in, notLeafOrgList);
            QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
            QFilter[] filters = new QFilter[] {parentFilter, viewFilter, otherFilter};
            
            try (DataSet ds =
                QueryServiceHelper.queryDataSet(OrgTreeUtils.class.getName() + ".queryChildNodes", "bos_org_structure",
                    selectFields, filters, null)) {
                for (Row row : ds) {
                    parentNodes.add(row.getString("parent"));
                }
            }
        }
        
        // Example: children A and B are both non-leaf, but only A has a child passing otherFilter;
        // A gets an empty list and stays expandable, B gets null and shows no expander.
        List<TreeNode> childNodes = new ArrayList<>(nodeList.size());
        for (TreeNode node : nodeList) {
            String nodeId = node.getId();
            if (parentNodes.contains(nodeId)) {
                node.setChildren(new ArrayList<TreeNode>());
            } else {
                node.setChildren(null);
            }
            childNodes.add(node);
        }
        
        return childNodes;
    }

    /**
     * 查询组织树下级节点
     * @param parentId 父节点id
     * @param orgViewType 视图方案
     * @param otherFilter 附加过滤条件
     * @param orderBy 排序字段
     * @return 下级组织数据
     */
    public static DynamicObjectCollection getSubOrgByParentId(String parentId, String orgViewType, QFilter otherFilter,
                                                              String orderBy, boolean isIncludeCur) {
        // Blank parentId maps to 0, and parent 0 is the value genTreeNode treats as no parent, so
        // a blank id selects top-level rows; a non-numeric id throws NumberFormatException.
        long parentOrgId = 0L;
        if (StringUtils.isNotBlank(parentId)) {
            parentOrgId = Long.parseLong(parentId);
        }
        
        // Aliases map the nested org fields to org, name and parent, the keys genTreeNode and the
        // callers read.
        String selectFields = "id,org.id org,org.name name,parent.id parent,longNumber,isleaf,isfreeze";
        QFilter parentFilter = new QFilter("parent", QCP.equals, parentOrgId);
        // 包含当前节点，那么在父节点的过滤条件加上查询当前节点
        if (isIncludeCur) {
            QFilter orgFilter = new QFilter("org", QCP.equals, parentOrgId);
            // With isIncludeCur the filter becomes parent = id OR org = id, returning the children
            // plus the parent's own row.
            parentFilter = parentFilter.or(orgFilter);
        }
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        // otherFilter is placed in the filter array as given, alongside the view filter.
        QFilter[] filters = new QFilter[] {parentFilter, viewFilter, otherFilter};
        
        if (StringUtils.isBlank(orderBy)) {
            // Default order puts shallower levels first and then follows long number order within
            // a level.
            orderBy = "level,longNumber";
        }
        return QueryServiceHelper.query("bos_org_structure", selectFields, filters, orderBy);
    }

    /**
     * 生成组织节点
     * @param orgObj 组织数据
     * @return 组织树形节点
     */
    private static TreeNode genTreeNode(DynamicObject orgObj) {
        TreeNode node = new TreeNode();
        genTreeNode(orgObj, node);
        return node;
    }

    /**
     * 设置组织节点信息
     * @param orgObj 组织数据
     * @param node 组织树形节点
     */
    private static void genTreeNode(DynamicObject orgObj, TreeNode node) {
        // The node id is the organization id, not the structure row id, so the same organization
        // keeps one id across views.
        node.setId(orgObj.getString("org"));
        String name = orgObj.getString("name");
        if (orgObj.getBoolean("isfreeze")) {
            // Frozen organizations keep their name with the localized suffix keyed OrgTreeUtils_1
            // appended.
            name = name + ResManager.loadKDString("（封存）", "OrgTreeUtils_1", "bos-org-common");
        }
        node.setText(name);
        String parentId = orgObj.getString("parent");
        // Parent id 0 marks a top row and becomes an empty parent id on the node.
        if ("0".equals(parentId)) {
            parentId = "";
        }
        node.setParentid(parentId);
        node.setLongNumber(orgObj.getString("longnumber"));
        // Non-leaf rows get an empty child list, the marker the tree uses to show the node as
        // expandable; leaf rows leave the children unset.
        if (!orgObj.getBoolean("isleaf")) {
            node.setChildren(new ArrayList<TreeNode>());
        }
    }
    
    public static void removeSearchTreeNodeCache(IFormView formView, String key) {
        // Resolves the page cache service from the view and removes one key, such as one of the
        // search cache keys.
        removeSearchTreeNodeCache(formView.getService(IPageCache.class), key);
    }
    
    public static void removeSearchTreeNodeCache(IPageCache pageCache, String key) {
        pageCache.remove(key);
    }
    
    public static void removeAllSearchTreeNodeCache(IPageCache pageCache) {
        // Clears every key the search flow stores, forcing the next search to start from a fresh
        // query.
        pageCache.remove("_searchNodes");
        pageCache.remove("_oldSearchText");
        pageCache.remove("_oldSearchViewSchema");
        pageCache.remove("_resultTotalCacheKey");
    }
    
    public static void removeLoopSearchTreeNodeCache(IPageCache pageCache) {
        // Drops only the remaining match list, keeping the search text, view scheme and total
        // count.
        pageCache.remove("_searchNodes");
    }
    
    /**
     * 树形查找节点
     * @param searchParam 查询参数
     */
    @SuppressWarnings("unchecked")
    public static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam) {
        // Null parameters or blank text end the search silently; a missing form view throws, while
        // a missing tree, root or view scheme only shows a tip, since the view is needed to show
        // tips.
        if (searchParam == null) {
            return;
        }
        
        String searchText = searchParam.getSearchText();
        if (StringUtils.isBlank(searchText)) {
            return;
        }
        
        IFormView formView = searchParam.getFormView();
        if (formView == null) {
            throw new KDBizException(BaseMessage.getMessage(
                "M00028", ResManager.loadKDString("表单视图", "OrgTreeUtils_2", "bos-org-common")));
        }
        TreeView treeView = searchParam.getTreeView();
        if (treeView == null) {
            formView.showTipNotification(BaseMessage.getMessage(
                "M00028", ResManager.loadKDString("组织树形控件", "OrgTreeUtils_3", "bos-org-common")));
            return;
        }
        TreeNode rootNode = searchParam.getRootNode();
        if (rootNode == null) {
            formView.showTipNotification(BaseMessage.getMessage(
                "M00028", ResManager.loadKDString("组织根节点", "OrgTreeUtils_4", "bos-org-common")));
            return;
        }
        
        String orgViewNumber = searchParam.getOrgViewNumber();
        if (StringUtils.isBlank(orgViewNumber)) {
            formView.showTipNotification(BaseMessage.getMessage(
                "M00028", ResManager.loadKDString("视图方案", "OrgTreeUtils_5", "bos-org-common")));
            return;
        }
        
        // Id searches with non-numeric text are handled entirely by searchNodeForStringId and stop
        // here.
        if (searchNodeForStringId(searchParam)) {
            return;
        }
        
        List<TreeNode> treeNodes = null;
        String oldSearchTextCacheKey = "_oldSearchText";
        IPageCache pageCache = searchParam.getPageCache();
        // A change of view scheme invalidates every cached match, since the old nodes belong to a
        // different tree.
        if (!orgViewNumber.equals(pageCache.get("_oldSearchViewSchema"))) {
            removeAllSearchTreeNodeCache(pageCache);
        }
        pageCache.put("_oldSearchViewSchema", orgViewNumber);
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is cached before comparison, so the next call with the same text takes the
        // continue branch.
        pageCache.put(oldSearchTextCacheKey, searchText);
        // Same text as last time: continue from the cached remaining matches, whose head is the
        // next node to show.
        if (searchText.equals(oldSearchText)) {
            // 继续查询
            String searchNodesCache = pageCache.get("_searchNodes");
            if (StringUtils.isNotBlank(searchNodesCache)) {
                treeNodes = SerializationUtils.fromJsonStringToList(searchNodesCache, TreeNode.class);
            }
        } else {
            // 重新查询
            removeLoopSearchTreeNodeCache(pageCache);
            
            // New text: query all matches; with none found finishSearch shows the no-result tip
            // and the method stops.
            treeNodes = searchTreeNode(searchParam);
            if (finishSearch(searchParam, treeNodes, true)) {
                return;
            }
            // 将本次查询的总结果数存入缓存，便于“没有更多了”提示
            pageCache.put("_resultTotalCacheKey", Integer.toString(treeNodes.size()));
        }
        
        // The cached list was used up, so finishSearch is called with noResult false and reports
        // the search as complete.
        if (CollectionUtils.isEmpty(treeNodes)) {
            finishSearch(searchParam, treeNodes, false);
        } else {
            searchFromLazyOrgTree(searchParam, treeNodes);
        }
    }

    private static void searchFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        IPageCache pageCache = searchParam.getPageCache();
        String resultTotal = pageCache.get("_resultTotalCacheKey");
        // True only while no match has been removed yet; for example with total 5 and 5 nodes
        // left, a failure to locate any node is reported as no result, while with 3 left it is
        // reported as finished.
        boolean firstTimeCheck =
            StringUtils.isNotBlank(resultTotal) && Integer.parseInt(resultTotal) == treeNodes.size();
        
        TreeView treeView = searchParam.getTreeView();
        // Clears the previous check marks before checking the found node.
        treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
        
        // 查找已存在的TreeNode
        TreeNode node = searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
        if (node == null) {
            finishSearch(searchParam, treeNodes, firstTimeCheck);
        } else {
            // 用于展开懒加载的树
            treeView.expand(searchParam.getRootNode().getId());
            
            if (searchParam.isClickNode()) {
                // 模拟点击一次树节点，便于单据界面在找到相关组织后及时响应
                treeView.treeNodeClick(node.getParentid(), node.getId());
            }
            treeView.checkNode(node);
            focusNodeAfterSearch(searchParam, node);
            
            // 移除非组织id搜索的组织节点
            if (!searchParam.isSearchById() && treeNodes != null && !treeNodes.isEmpty()) {
                // For text search the shown match is removed, so the next call with the same text
                // moves on to the following match; id searches keep it.
                treeNodes.remove(0);
            }
        }
        // The remaining list is stored even when emptied, so the next call with the same text ends
        // through finishSearch.
        pageCache.put("_searchNodes", SerializationUtils.toJsonString(treeNodes));
    }
    
    private static void focusNodeAfterSearch(OrgTreeSearchParam searchParam, TreeNode node) {
        searchParam.getTreeView().focusNode(node);
        
        IFormView formView = searchParam.getFormView();
        // Only list views have a tree model to update; other forms just focus the tree control.
        if (formView instanceof ListView) {
            // 列表界面同步设置树模型的当前节点id
            ITreeListView treeListView = ((ListView) formView).getTreeListView();
            treeListView.getTreeModel().setCurrentNodeId(node.getId());
        }
    }
    
    private static boolean searchNodeForStringId(OrgTreeSearchParam searchParam) {
        if (!searchParam.isSearchById()) {
            return false;
        }
        
        String searchText = searchParam.getSearchText();
        // Numeric ids go through the normal query search, which looks them up as organization ids.
        if (StringUtils.isNumeric(searchText)) {
            // 查询id为long型的组织
            return false;
        }
        
        TreeView treeView = searchParam.getTreeView();
        TreeNode rootNode = searchParam.getRootNode();
        
        // Non-numeric ids are looked up only among the nodes already loaded under the root.
        TreeNode node = getNode(rootNode, searchText);
        if (node == null) {
            if (searchText.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
                // External user ids are loaded on demand: the tree loads that branch under the
                // root, then the root is read again so the new children are searched.
                treeView.queryTreeNodeChildren(rootNode.getId(), NODE_ID_EXTERNAL_USER_TYPE);
                rootNode = searchParam.getRootNode();
                node = getNode(rootNode, searchText);
            }
            
            if (node == null) {
                // When the id is still not found, the root itself is checked and focused.
                node = rootNode;
            }
        } else {
            TreeNode parentNode = getNode(rootNode, node.getParentid());
            // A closed parent is expanded once and marked opened so later searches do not expand
            // it again.
            if (parentNode != null && !parentNode.getIsOpened()) {
                // 用于展开懒加载的树，将父节点默认展开
                treeView.expand(parentNode.getId());
                parentNode.setIsOpened(true);
            }
        }
        // 用于展开懒加载的树
        treeView.expand(node.getId());
        
        treeView.checkNode(node);
        if (searchParam.isClickNode()) {
            // 模拟点击一次树节点，便于单据界面在找到相关组织后及时响应
            treeView.treeNodeClick(node.getParentid(), node.getId());
        }
        focusNodeAfterSearch(searchParam, node);
        
        // true tells searchFromLazyOrgTree the search is handled and no query should follow.
        return true;
    }

    private static boolean finishSearch(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes, boolean noResult) {
        // A non-empty list means there are still matches, so nothing is finished and the caller
        // goes on.
        if (!CollectionUtils.isEmpty(treeNodes)) {
            return false;
        }
        
        // Emptying the match list and dropping the old text make the next search with the same
        // text start a fresh query.
        searchParam.getPageCache().put("_searchNodes", "");
        searchParam.getPageCache().remove("_oldSearchText");
        
        if (!searchParam.isSearchById()) {
            // 仅仅名称或编码搜索时，才提示查询完成
            if (noResult) {
                // noResult true shows the tip message M00030; false, meaning matches were shown
                // before, shows the success message M00029.
                searchParam.getFormView().showTipNotification(BaseMessage.getMessage("M00030"));
            } else {
                searchParam.getFormView().showSuccessNotification(BaseMessage.getMessage("M00029"));
            }
            
            TreeView treeView = searchParam.getTreeView();
            TreeNode rootNode = searchParam.getRootNode();
            // 模拟点击根节点
            if (!rootNode.getId().equals(treeView.getTreeState().getFocusNodeId())) {
                treeView.uncheckNodes(treeView.getTreeState().getSelectedNodeId());
                treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
                focusNodeAfterSearch(searchParam, rootNode);
            }
        }
        
        return true;
    }

    /**
     * 懒加载树形控件查找组织节点
     * @param searchParam 查询参数
     * @param treeNodes 匹配的组织节点
     * @return 树形控件查找结果节点
     */
    private static TreeNode searchExistsNodeFromLazyOrgTree(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        if (CollectionUtils.isEmpty(treeNodes)) {
            return null;
        }
        
        // Only the head of the list is located per call; the rest waits for later searches.
        TreeNode node = treeNodes.get(0);
        
        // 父节点已加载该子节点时，直接向上展开父节点；否则逐级加载父节点
        String parentId = node.getParentid();
        TreeNode parentNode = getNode(searchParam.getRootNode(), parentId);
        // When the parent already has this child loaded, expanding the ancestors upward is enough;
        // otherwise the chain from the root down is loaded by queryTreeNodeWithParent.
        if (isChildNode(parentNode, node)) {
            // 向上查找父节点
            List<String> loopController = new ArrayList<>();
            expandParentNode(searchParam, parentId, loopController);
        } else {
            queryTreeNodeWithParent(searchParam, node);
        }
        // 重新获取节点信息，查找树形节点
        node = getNode(searchParam.getRootNode(), node.getId());
        
        if (node == null) {
            // 移除无法找到的组织树形节点及其下级节点，重新查找
            TreeNode removeNode = treeNodes.remove(0);
            // Trailing separator makes the prefix match descendants only; for example removing
            // 01!02 also removes 01!02!05 but not 01!020.
            String subNodeLongNumber = removeNode.getLongNumber() + "!";
            List<TreeNode> removeSubNodes = new ArrayList<>(treeNodes.size());
            for (TreeNode subNode : treeNodes) {
                if (subNode.getLongNumber() != null && subNode.getLongNumber().startsWith(subNodeLongNumber)) {
                    removeSubNodes.add(subNode);
                }
            }
            treeNodes.removeAll(removeSubNodes);
            
            // Recursion ends when a node is found or the list is empty; each step removes at least
            // one node.
            return searchExistsNodeFromLazyOrgTree(searchParam, treeNodes);
        }
        return node;
    }
    
    /**
     * 判断父节点中是否存在子树形节点
     */
    private static boolean isChildNode(TreeNode parentNode, TreeNode node) {
        // A null parent or an unloaded or empty child list counts as not containing the node.
        if (parentNode == null || CollectionUtils.isEmpty(parentNode.getChildren())) {
            return false;
        }
        for (TreeNode child : parentNode.getChildren()) {
            if (node.getId().equals(child.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 懒加载模式，逐级向上展开节点及其父节点
     * @param searchParam 查询参数
     * @param nodeId 组织节点id
     * @param loopController 已处理的节点id，防止循环展开
     */
    public static void expandParentNode(OrgTreeSearchParam searchParam, String nodeId, List<String> loopController) {
        if (searchParam == null || StringUtils.isBlank(nodeId)) {
            return;
        }
        
        // Each id is handled at most once per walk, which stops the recursion if parent ids form a
        // loop.
        if (loopController == null || loopController.contains(nodeId)) {
            return;
        }
        
        TreeNode rootNode = searchParam.getRootNode();
        if (rootNode == null) {
            return;
        }
        
        loopController.add(nodeId);
        
        TreeNode treeNode = getNode(rootNode, nodeId);
        // The walk stops at a node already marked expanded, assuming its ancestors were expanded
        // with it, or at an id not in the loaded tree.
        if (treeNode == null || treeNode.isExpend()) {
            return;
        }
        
        searchParam.getTreeView().expand(nodeId);
        treeNode.setExpend(true);
        
        // Climbs to the parent; a top node has a blank parent id, which ends the recursion at the
        // first check.
        expandParentNode(searchParam, treeNode.getParentid(), loopController);
    }

    /**
     * 用于展开树形控件的父节点
     */
    public static void expandParentNode(TreeView treeView, ITreeModel treeModel, String nodeId,
            List<String> loopController) {
        if (treeView == null || treeModel == null || StringUtils.isBlank(nodeId)) {
            return;
        }

        if (loopController == null || loopController.contains(nodeId)) {
            return;
        }

        // Same upward walk as the search overload, but the root comes from the tree model, for
        // callers outside the search flow.
        TreeNode rootNode = treeModel.getRoot();
        if (rootNode == null) {
            return;
        }

        loopController.add(nodeId);

        TreeNode treeNode = getNode(rootNode, nodeId);
        if (treeNode == null || treeNode.isExpend()) {
            return;
        }

        treeView.expand(nodeId);
        treeNode.setExpend(true);

        expandParentNode(treeView, treeModel, treeNode.getParentid(), loopController);
    }

    private static List<TreeNode> searchTreeNode(OrgTreeSearchParam searchParam) {
        List<TreeNode> treeNodes = new ArrayList<>();
        
        // An id search that names the root returns the root alone with no query.
        searchRootNodeId(searchParam, treeNodes);
        if (!treeNodes.isEmpty()) {
            return treeNodes;
        }
        
        String searchText = searchParam.getSearchText();
        
        String orgViewNumber = searchParam.getOrgViewNumber();
        String selectFields = "id,org,org.name name,parent,longnumber";
        QFilter viewFilter = new QFilter("view.number", QCP.equals, orgViewNumber);
        if (searchParam.isSearchById()) {
            // Id searches reaching here have numeric text, since non-numeric ids were handled by
            // searchNodeForStringId; Long.valueOf would throw otherwise.
            QFilter idFilter = new QFilter("org", QCP.equals, Long.valueOf(searchText));
            viewFilter = viewFilter.and(idFilter);
        } else {
            // Text search matches the text anywhere in the organization name or number, both
            // restricted to the chosen view scheme.
            QFilter nameFilter = new QFilter("org.name", QCP.like, "%" + searchText + "%");
            QFilter numberFilter = new QFilter("org.number", QCP.like, "%" + searchText + "%");
            nameFilter = nameFilter.or(numberFilter);
            viewFilter = viewFilter.and(nameFilter);
        }
        QFilter[] filters = new QFilter[] {viewFilter};
        
        String orderBy = OrgUnitServiceHelper.getOrgStructureSortFields();
        // Level is put first when the configured sort lacks it, so shallower matches come first
        // and a parent match is shown before its children.
        if (!orderBy.contains("level")) {
            orderBy = "level," + orderBy;
        }
        
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.searchTreeNode", "bos_org_structure",
            selectFields, filters, orderBy)) {
            TreeNode treeNode;
            String orgId;
            for (Row structObj : ds) {
                orgId = structObj.getString("org");
                // The parent id is taken as stored, so top rows keep parent 0 here rather than the
                // empty id genTreeNode uses.
                treeNode = new TreeNode(structObj.getString("parent"), orgId, structObj.getString("name"));
                treeNode.setExpend(true);
                treeNode.setLongNumber(structObj.getString("longnumber"));
                treeNodes.add(treeNode);
            }
        }
        
        return treeNodes;
    }

    private static void searchRootNodeId(OrgTreeSearchParam searchParam, List<TreeNode> treeNodes) {
        if (!searchParam.isSearchById()) {
            return;
        }
        
        TreeNode rootNode = searchParam.getRootNode();
        if (rootNode.getId().equals(searchParam.getSearchText())) {
            treeNodes.add(rootNode);
        }
    }

    private static void queryTreeNodeWithParent(OrgTreeSearchParam searchParam, TreeNode node) {
        TreeView treeView = searchParam.getTreeView();
        
        String orgViewNumber = searchParam.getOrgViewNumber();
        QFilter viewFilter = new QFilter("view.number", QCP.equals, orgViewNumber);
        
        // Ancestor numbers from the node's long number; with none there is nothing to load and the
        // node stays unfound.
        List<String> longNumList = getParentNumbers(searchParam, node, viewFilter);
        if (longNumList.isEmpty()) {
            return;
        }
        
        String selectFields = "id,org,parent";
        // Long number segments are used as organization numbers, so one query returns every
        // ancestor row in this view.
        QFilter numberFilter = new QFilter("org.number", QCP.in, longNumList);
        QFilter[] filters = new QFilter[] {numberFilter, viewFilter};
        
        // 查询，并遍历触发加载从根节点到对应树形节点的组织树形节点
        try (DataSet ds = QueryServiceHelper.queryDataSet("OrgTreeUtils.queryTreeNodeWithParent", "bos_org_structure",
            selectFields, filters, "longnumber")) {
            // Rows sorted by long number come top-down, so each step looks for the next ancestor
            // under the previous one.
            TreeNode parentNode = searchParam.getRootNode();
            String orgId;
            for (Row row : ds) {
                orgId = row.getString("org");
                // Once an ancestor is not found, parentNode stays null and every later row
                // triggers a child load.
                parentNode = getNode(parentNode, orgId);
                // Children are loaded when the ancestor is missing or has no loaded children, and
                // always for the target's direct parent so the target itself appears.
                if (parentNode == null || parentNode.getChildren() == null || parentNode.getChildren().isEmpty()
                    || node.getParentid().equals(orgId)) {
                    // 节点的下级尚未加载时，触发加载下级节点
                    String parentId = row.getString("parent");
                    treeView.queryTreeNodeChildren(parentId, orgId);
                }
                treeView.expand(orgId);
            }
        }
    }
    
    private static List<String> getParentNumbers(OrgTreeSearchParam searchParam, TreeNode node, QFilter viewFilter) {
        List<String> longNumList = new ArrayList<>();
        String longNumber = node.getLongNumber();
        if (StringUtils.isBlank(longNumber)) {
            // Search results can lack a long number, so it is read from the structure row of this
            // view and stored on the node for later use.
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(node.getId()));
            QFilter[] filters = new QFilter[] {viewFilter, orgFilter};
            DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
                "longnumber", filters);
            if (structObj != null) {
                longNumber = structObj.getString("longnumber");
                node.setLongNumber(longNumber);
            }
        }
        if (StringUtils.isNotBlank(longNumber)) {
            String[] numbers = longNumber.split("!");
            // 父节点为根节点时从下标0开始，否则跳过最上级编码；不含节点自身的编码
            for (int i = searchParam.getRootNode().getId().equals(node.getParentid()) ? 0 : 1; i < numbers.length - 1; i++) {
                longNumList.add(numbers[i]);
            }
        }
        return longNumList;
    }
    
    /**
     * 通过id得到树形节点
     * @param nodeId 节点id
     * @param treeModel 树形模型
     * @return 树形节点对象
     */
    public static TreeNode getNode(Object nodeId, ITreeModel treeModel) {
        if (treeModel == null) {
            return null;
        }
        // A null model returns null; otherwise the search starts at the model's root.
        return getNode(treeModel.getRoot(), nodeId);
    }
    
    /**
     * 通过id得到树形节点
     * @param nodeId 节点id
     * @param rootNode 树形根节点
     * @return 树形节点对象
     */
    public static TreeNode getNode(TreeNode rootNode, Object nodeId) {
        // A null root or blank id returns null before the lookup; the id is searched by its string
        // form.
        if (rootNode == null || StringUtils.isBlank(nodeId)) {
            return null;
        }
        return rootNode.getTreeNode(nodeId.toString(), 20);
    }
    
    /**
     * 列表行点击事件后，是否需要定位组织树形焦点
     * @param evt 行点击事件
     * @param pageCache 页面缓存
     * @return true：定位组织树形焦点；false：无需定位组织树形焦点
     */
    public static boolean focusTreeNodeAfterListRowClick(ListRowClickEvent evt, IPageCache pageCache) {
        ListSelectedRow row = evt.getCurrentListSelectedRow();
        // Without a current row the click cache is cleared, so the next click is compared from
        // scratch.
        if (row == null) {
            removeListRowClickCache(pageCache);
            return false;
        }
        
        String lasttimeSelectedCountCache = pageCache.get(LASTTIME_SELECTED_COUNT_CACHE);
        int lasttimeSelectedCount = 0;
        if (StringUtils.isNotBlank(lasttimeSelectedCountCache)) {
            lasttimeSelectedCount = Integer.parseInt(lasttimeSelectedCountCache);
        }
        
        ListSelectedRowCollection listSelectedRowCollection = evt.getListSelectedRowCollection();
        int currentSelectedCount = 0;
        if (!CollectionUtils.isEmpty(listSelectedRowCollection)) {
            currentSelectedCount = listSelectedRowCollection.size();
        }
        // The raw count is stored before any deduplication below, and becomes the comparison base
        // for the next click.
        pageCache.put(LASTTIME_SELECTED_COUNT_CACHE, Integer.toString(currentSelectedCount));
        
        boolean focus = false;
        String pk = row.getPrimaryKeyValue().toString();
        // With one row selected, focus moves only when the clicked row differs from the last one,
        // so clicking the same row again does nothing.
        if (currentSelectedCount == 1) {
            // 单选时，仅当与上次点击的行不同时才定位
            if (!pk.equals(pageCache.get(LASTTIME_SELECTED_PK_CACHE))) {
                focus = true;
            }
        } else if (Math.abs(currentSelectedCount - lasttimeSelectedCount) == 1) {
            focus = true;
        } else {
            // 按去重后的主键数量与上次选中数量比较
            Set<Object> pkSet = new HashSet<>(listSelectedRowCollection.size());
            for (ListSelectedRow selectedRow : listSelectedRowCollection) {
                pkSet.add(selectedRow.getPrimaryKeyValue());
            }
            
            currentSelectedCount = pkSet.size();
            focus = Math.abs(currentSelectedCount - lasttimeSelectedCount) == 1;
        }
        // The clicked key is stored in every case, so the next single-row click compares against
        // it.
        pageCache.put(LASTTIME_SELECTED_PK_CACHE, pk);
        
        return focus;
    }
    
    public static void removeListRowClickCache(IPageCache pageCache) {
        // Clears both row-click keys so the next click is treated as the first.
        pageCache.remove(LASTTIME_SELECTED_PK_CACHE);
        pageCache.remove(LASTTIME_SELECTED_COUNT_CACHE);
    }
    
    /**
     * 获取组织树形节点格式，如“编号-名称”
     * @return 组织树形节点字符串格式，仅编号用number表示，仅名称用name表示
     */
    public static String getOrgTreeNodeFormat() {
        // Read from the parameter cache; a missing parameter gives an empty format, which makes
        // formatOrgTreeNodeName return the plain name.
        Object orgTreeNodeFormatParam = BaseAppParameterServiceHelper.getParameterFromCache(PARAM_ORG_TREENODE_FORMAT);
        
        return orgTreeNodeFormatParam == null ? ""
            : orgTreeNodeFormatParam.toString().trim().replace("number", FORMAT_NODE_NUMBER).replace("name",
                FORMAT_NODE_NAME);
    }
    
    /**
     * 格式化组织树形节点显示
     * @param number 组织编号
     * @param name 组织名称
     * @return 格式化后的组织树形节点
     */
    public static String formatOrgTreeNodeName(String number, String name) {
        // Reads the format parameter on each call; callers formatting many nodes can fetch it once
        // and use the three-argument overload.
        return formatOrgTreeNodeName(number, name, getOrgTreeNodeFormat());
    }
    
    /**
     * 格式化组织树形节点显示
     * @param number 组织编号
     * @param name 组织名称
     * @param format 树形组织格式
     * @return 格式化后的组织树形节点，name或format为空时返回name
     */
    public static String formatOrgTreeNodeName(String number, String name, String format) {
        if (StringUtils.isBlank(name) || StringUtils.isBlank(format)) {
            return name;
        }
        
        // Lower-cased so placeholders match whatever case the parameter used.
        format = format.toLowerCase();
        // A format that is only the name placeholder, or has no name placeholder, shows the plain
        // name.
        if (FORMAT_NODE_NAME.equals(format) || format.indexOf(FORMAT_NODE_NAME) == -1) {
            return name;
        }
        
        // Example: with format number token, hyphen, name token, number 1001 and name Sales, the
        // name goes in first, then the number, giving 1001-Sales.
        name = format.replace(FORMAT_NODE_NAME, name);
        // The number token is replaced only when a number is given and the format has the token.
        if (StringUtils.isNotBlank(number) && format.indexOf(FORMAT_NODE_NUMBER) != -1) {
            name = name.replace(FORMAT_NODE_NUMBER, number);
        }
        return name;
    }
}
