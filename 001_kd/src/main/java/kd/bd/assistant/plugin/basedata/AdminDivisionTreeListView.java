/*
 * Builds and searches a lazily loaded administrative division tree under one fixed root node.
 * Expanding the root loads the countries, either all of them or only the one given by custom
 * parameters. For CHINA_ID it also attaches that country's first-level divisions as children.
 * Expanding a country loads its first level, and expanding any other node loads that node's
 * children. The page cache holds the list of country ids (read by isCountry), the JSON of all
 * country nodes (read by search) and per-page search state (last text, matches, next index). On
 * the root's first expansion, a node named by the countryId and provinceId parameters can be
 * clicked and focused automatically. Repeated searches with the same text step through the matches
 * one at a time.
 */
package kd.bd.assistant.plugin.basedata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;

/**
 * 行政区划树
 */
public class AdminDivisionTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {

    /**
     * The three search-state keys are String.format patterns filled with the page id, so each page
     * keeps its own search state.
     */
    private static final String LAST_SEARCH_KEY_WORLD_CACHE_KEY = "%s_oldSearchText";
    private static final String MATCH_NODES_CACHE_KEY = "%s_matchNodes";
    private static final String SHOW_INDEX_CACHE_KEY = "%s_searchIndex";

    /**
     * Holds the JSON of all country nodes. It is written only when no "id" parameter restricts the
     * countries.
     */
    private static final String COUNTRY_TREE_NODE_CACHE_ALL = "allCountryTreeData";

    /**
     * Holds a JSON list of the country node ids loaded under the root. isCountry and
     * deleteAllNodeFromTreeView depend on it.
     */
    private static final String COUNTRY_TREE_NODE_CACHE_ID = "countryTreeData";

    /**
     * A parentid of "0" in the loaded data marks a top-level entry, and changeMapToTreeNode
     * re-parents it under the fixed root.
     */
    private static final String ROOTID = "0";
    private static final String CHINA_ID = "1000001";
    private static final String BOS_BD_FORMPLUGIN = "bos-bd-formplugin";

    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        tv.addTreeNodeQueryListener(this);
        FilterContainer filterContainer = (FilterContainer) this.view.getControl("filtercontainerap");
        filterContainer.setTitle(new LocaleString(ResManager.loadKDString("行政区划", "AdminDivisionTreeListView_0", BOS_BD_FORMPLUGIN)));
    }

    @Override
    public void refresh() {
        TreeNode rootNode = this.createRootNode();
        String focusNodeId = this.treeview.getTreeState().getFocusNodeId();
        List<String> selectedNodeId = this.treeview.getTreeState().getSelectedNodeId();
        // The root is installed only when there is neither a focused node nor a selection, so a
        // refresh keeps an existing tree state.
        if (!StringUtils.isNotBlank(focusNodeId) && selectedNodeId.isEmpty()) {
            this.treeModel.setRoot(rootNode);
            this.treeview.addNode(rootNode);
            this.treeview.focusNode(rootNode);
        }
    }

    @Override
    public void refreshTreeView() {
        this.refresh();
    }

    private TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode();
        // The same literal id is compared in changeMapToTreeNode and queryTreeNodeChildren to
        // recognise the root.
        rootNode.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        rootNode.setText(ResManager.loadKDString("行政区划", "AdminDivisionTreeListView_0", BOS_BD_FORMPLUGIN));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);
        rootNode.setChildren(new ArrayList<>(0));
        return rootNode;
    }

    //取出的多个数据封装为一个节点
    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map gives null. forceOnRootNode skips null nodes.
        if (map.isEmpty()) {
            return null;
        }

        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        String parentId = map.get("parentid");
        if (ROOTID.equals(parentId)) {
            parentId = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
        }
        node.setParentid(parentId);
        String isleaf = map.get("isleaf");
        // Only the literal "false" gives the node an empty child list, which marks it as
        // expandable. Any other value, or a missing one, leaves it as a leaf.
        if ("false".equals(isleaf)) {
            node.setChildren(new ArrayList<>());
        }

        return node;
    }

    @Override
    public void queryTreeNodeChildren(String nodeId, String parentId) {
        List<TreeNode> nodes = new ArrayList<>(16);
        // 仅对第一个层级进行处理
        List<TreeNode> provinceNodes = new ArrayList<>();

        // The custom parameter may be absent, in which case the value is null.
        String countryId = getStringParam("countryId");

        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            forceOnRootNode(countryId, nodes, provinceNodes);
        } else {
            forceOnCountryNode(nodeId, nodes);
        }

        List<String> nodeIds = new ArrayList<>();
        // 移除所有子节点
        nodes.forEach(item -> nodeIds.add(item.getId()));
        // Deleting the ids before adding them means re-expanding a node replaces its nodes rather
        // than duplicating them.
        treeview.deleteNodes(nodeIds);
        treeview.addNodes(nodes);

        // The parent id is "" only when the root itself is expanded. The auto-focus step therefore
        // runs only for a root expansion that returned nodes.
        if (!"".equals(parentId) || nodes.isEmpty()) {
            return;
        }

        // 接下来处理相关只需要被执行一遍的逻辑
        // 需要被执行最多一遍
        forceOnSecondLevel(countryId, nodes, provinceNodes);
    }

    private void forceOnCountryNode(String nodeId, List<TreeNode> nodes) {
        // isCountry reads the id list cached by forceOnRootNode, so the root must have been
        // expanded earlier on this page.
        if (isCountry(nodeId)) {
            // 代表为国家 获取国家下的第一层级
            List<Map<String, String>> adminDivisionTreeData = BaseDataUtils.getAdminDivisionTreeDataByCountryidWithEnabled(nodeId);
            for (Map<String, String> map : adminDivisionTreeData) {
                nodes.add(changeMapToTreeNode(map));
            }
        } else {
            List<Map<String, String>> adminDivisionTreeData = BaseDataUtils.getAdminDivisionTreeDataWithEnabled(nodeId);
            for (Map<String, String> map : adminDivisionTreeData) {
                nodes.add(changeMapToTreeNode(map));
            }
        }
    }

    private void forceOnRootNode(String countryId, List<TreeNode> nodes, List<TreeNode> provinceNodes) {
        Object selectF7Id = getStringParam("id");
        List<Map<String, String>> countryTreeData;
        // 如果有选择国家的id， 则仅显示那个国家的信息，没有则显示所有的国
        if (null != selectF7Id) {
            // When "id" is present, only the country given by "countryId" is loaded. Long.valueOf
            // throws if countryId is null or not numeric.
            countryTreeData = BaseDataUtils.getCountryTreeDataByCountryIdWithEnabled(Collections.singletonList(Long.valueOf(countryId)));
        } else {
            countryTreeData = BaseDataUtils.getCountryTreeDataWithEnabled();
        }
        // 代表为根节点，需要查国家
        List<String> countryIdList = new ArrayList<>(16);
        //将国家作为根节点提取出来
        for (Map<String, String> map : countryTreeData) {
            TreeNode treeNode = changeMapToTreeNode(map);
            if (treeNode == null) {
                continue;
            }
            nodes.add(treeNode);
            countryIdList.add(treeNode.getId());
        }
        // 当前为中国，额外构建层级关系
        if (CHINA_ID.equals(countryId)) {
            List<Map<String, String>> adminDivisionTreeData = BaseDataUtils.getAdminDivisionTreeDataByCountryidWithEnabled(countryId);
            // 没有勾选国家直接校验其他信息可能会出现没对应国家也有数据的情况
            for (Map<String, String> map : adminDivisionTreeData) {
                provinceNodes.add(changeMapToTreeNode(map));
            }
            // 添加到中国本身的下面
            for (TreeNode node : nodes) {
                if (CHINA_ID.equals(node.getId())) {
                    // The China node gets the first-level divisions as its children, so they are
                    // added to the tree together with it.
                    node.setChildren(provinceNodes);
                }
            }
        }

        IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        String countryIdListJson = JSON.toJSONString(countryIdList);
        // The id list is overwritten on every root expansion, even when it is restricted to one
        // country.
        pageCache.put(COUNTRY_TREE_NODE_CACHE_ID, countryIdListJson);

        // 缓存所有国家节点的信息
        if (null == selectF7Id) {
            // Search reads this full list, so it is not overwritten by a single-country view.
            pageCache.put(COUNTRY_TREE_NODE_CACHE_ALL, JSON.toJSONString(nodes));
        }
    }

    private void forceOnSecondLevel(String countryId, List<TreeNode> nodes, List<TreeNode> provinceNodes) {
        // 获取需要被选中的省份的id值
        String provinceId = this.getStringParam("provinceId");
        // 如果未指定省份，则额外执行手动点击事件， 回显树形结构
        if (countryId != null && provinceId == null) {
            for (TreeNode node : nodes) {
                if (node.getId().equals(countryId)) {
                    // 点击该节点
                    this.treeview.treeNodeClick(node.getParentid(), node.getId());
                    // 聚焦到改节点
                    this.treeview.focusNode(node);
                }
            }

        } else if (countryId != null) {
            // provinceNodes is filled only for CHINA_ID, so for any other country no province is
            // found and nothing happens.
            for (TreeNode provinceNode : provinceNodes) {
                if (provinceNode.getId().equals(provinceId)) {
                    // 展开中国节点
                    this.treeview.expand(CHINA_ID);
                    // 聚焦到改节点
                    this.treeview.focusNode(provinceNode);
                    // 触发该节点对应树形事件
                    this.treeview.treeNodeClick(provinceNode.getParentid(), provinceNode.getId());
                    break;
                }
            }
        }
    }

    private String getStringParam(String countryId) {
        FormShowParameter parameter = this.treeview.getView().getFormShowParameter();
        // The argument is used as the custom-parameter key. The value is returned through
        // toString, or null when the parameter is absent.
        Object customParam = parameter.getCustomParam(countryId);

        if (null == customParam) {
            return null;
        }

        return customParam.toString();
    }

    /**
     * 判断是否是国家ID
     *
     * @param nodeId 当前被展开节点的ID值
     * @return 是否是国家 布尔
     */
    private boolean isCountry(String nodeId) {
        IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        String countryIdListJson = pageCache.get(COUNTRY_TREE_NODE_CACHE_ID);
        List<String> countryIdList = JSON.parseObject(countryIdListJson, new TypeReference<List<String>>() {
        });
        // contains is an exact string match against the ids cached at root expansion.
        return countryIdList.contains(nodeId);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        this.queryTreeNodeChildren(nodeId, (String) nodeEvent.getParentNodeId());
    }

    //点击树形结构
    @Override
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        BillList billList = this.view.getControl("billlistap");
        FilterParameter fParameter = billList.getQueryFilterParameter();
        // A click on the root sets an always-true "1 = 1" filter, but only when the tree model has
        // no list filter of its own. Clicks on other nodes refresh with the existing filter
        // parameter unchanged. Both branches clear the selection and refresh the list.
        if ("".equals(nodeEvent.getParentNodeId())) {
            QFilter filter = new QFilter("1", "=", Integer.valueOf(1));
            QFilter liFilter = this.treeModel.getListFilter();
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
            billList.setQueryFilterParameter(fParameter);
            billList.setClearSelection(true);
            billList.refresh();
        } else {
            billList.setQueryFilterParameter(fParameter);
            billList.setClearSelection(true);
            billList.refresh();
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
    }

    @Override
    public ITreeModel getTreeModel() {
        // The model is created once and bound to the page cache. Later calls return the same
        // instance.
        if (this.treeModel == null) {
            this.treeModel = new TreeListModel(this.view.getPageId(), this.view.getListModel().getDataEntityType());
            IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
            ((TreeListModel) this.treeModel).setCache(pageCache);
        }

        return this.treeModel;
    }

    /**
     * Empty text restores the full country list, clears the search state and focuses the root.
     * Text with no matches leaves the country nodes removed. Otherwise the next match is focused.
     */
    void search(SearchEnterEvent evt) {
        String currSearchText = evt.getText();
        if (StringUtils.isEmpty(currSearchText)) {
            deleteAllNodeFromTreeView();
            treeview.addNodes(getAllCountryTreeNodes());
            clearPageCache();
            focusToRootNode();
            return;
        }

        List<TreeNode> treeNodes = searchNodes(currSearchText);
        if (CollectionUtils.isEmpty(treeNodes)) {
            deleteAllNodeFromTreeView();
            return;
        }

        focusSearchNode(treeNodes);
    }

    private void deleteAllNodeFromTreeView() {
        final IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        // 清理缓存的历史数据
        List<String> nodeIds = JSON.parseArray(pageCache.get(COUNTRY_TREE_NODE_CACHE_ID), String.class);
        treeview.deleteNodes(nodeIds);
    }

    private void clearPageCache() {
        String pageId = view.getPageId();
        final IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        // 清理缓存的数据
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, pageId);
        pageCache.remove(searchIndexCacheKey);
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        pageCache.remove(matchNodesCacheKey);
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);
        pageCache.remove(lastSearchTextCacheKey);
    }

    private void focusToRootNode() {
        TreeNode root = getTreeModel().getRoot();
        TreeView treeView = getTreeView();
        treeView.focusNode(root);
        treeView.treeNodeClick(root.getParentid(), root.getId());
    }

    private List<TreeNode> searchNodes(String currSearchText) {
        String pageId = view.getPageId();
        final IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        String matchNodesCacheKey = String.format(MATCH_NODES_CACHE_KEY, pageId);
        String lastSearchTextCacheKey = String.format(LAST_SEARCH_KEY_WORLD_CACHE_KEY, pageId);

        String lastSearchText = pageCache.get(lastSearchTextCacheKey);
        // Repeating the same text reuses the cached matches, so the stored index keeps advancing.
        // New text recomputes the matches and resets the index.
        if (!StringUtils.isBlank(lastSearchText) && lastSearchText.equals(currSearchText)) {
            // 使用历史数据
            return JSON.parseArray(pageCache.get(matchNodesCacheKey), TreeNode.class);
        }

        TreeNode rootNode = createRootNode();
        rootNode.addChildren(getAllCountryTreeNodes());

        // The search runs over a fresh root built from the cached country nodes, not over the
        // nodes currently shown.
        List<TreeNode> treeNodes = rootNode.getTreeNodeListByText(new LinkedList<>(), currSearchText, 16);
        // 缓存当前搜索结果
        pageCache.put(matchNodesCacheKey, JSON.toJSONString(treeNodes));
        pageCache.put(lastSearchTextCacheKey, currSearchText);
        // The index is removed so that the first enter with new text starts at match 0.
        pageCache.remove(String.format(SHOW_INDEX_CACHE_KEY, pageId));
        return treeNodes;
    }

    private void focusSearchNode(List<TreeNode> treeNodes) {
        final IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        // 清理缓存的历史数据
        deleteAllNodeFromTreeView();
        treeview.addNodes(treeNodes);
        String searchIndexCacheKey = String.format(SHOW_INDEX_CACHE_KEY, view.getPageId());
        String lastIndex = pageCache.get(searchIndexCacheKey);
        int index = StringUtils.isNotEmpty(lastIndex) ? Integer.parseInt(lastIndex) : 0;
        // The index cycles: with 3 matches, the first three enters focus indexes 0, 1 and 2. The
        // fourth finds 3 > 2, shows a tip and removes the index, so the next enter starts at 0
        // again.
        if (treeNodes.size() - 1 < index) {
            pageCache.remove(searchIndexCacheKey);
            this.view.showTipNotification(ResManager.loadKDString("已检索至最后一项", "AdminDivisionTreeListView_1", BOS_BD_FORMPLUGIN), 2000);
            return;
        }
        TreeView treeView = getTreeView();
        TreeNode focusNode = treeNodes.get(index);
        // 聚焦匹配节点并手动触发其点击事件，记录下一次检索的位置
        String parentId = focusNode.getParentid();
        // Showing the parent first makes the matched node visible before it is focused and
        // clicked.
        treeView.showNode(parentId);
        treeView.focusNode(focusNode);
        treeView.treeNodeClick(parentId, focusNode.getId());
        pageCache.put(searchIndexCacheKey, String.valueOf(++index));
    }

    private List<TreeNode> getAllCountryTreeNodes() {
        final IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
        String allCountryTreeData = pageCache.get(COUNTRY_TREE_NODE_CACHE_ALL);
        // The result is null if the full country list was never cached on this page.
        return JSON.parseArray(allCountryTreeData, TreeNode.class);
    }

}
