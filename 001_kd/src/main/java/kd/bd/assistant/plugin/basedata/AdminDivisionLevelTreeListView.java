/*
 * Supplies the tree side of the page: one fixed root whose children are countries from
 * BaseDataUtils, with each node click filtering the bill list on the same form. The last selected
 * node id is kept in the page cache under one key. The first load of the root's children reads it
 * to decide whether to select the first country automatically.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

public class AdminDivisionLevelTreeListView extends AbstractTreeListView implements TreeNodeQueryListener, TreeNodeClickListener {


    private static final String ROOT_NODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String TREE_TREE_SEL_ID = "adminDivisionLevelId";

    // 初始化树形列表，注册节点查询和点击监听
    @Override
    public void initialize(IListView view, TreeView tv) {
        super.initialize(view, tv);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
    }

    public void refresh() {
        //重建根节点
        TreeNode rootNode = new TreeNode();
        rootNode.setId(ROOT_NODE_ID);
        rootNode.setText(ResManager.loadKDString("国家地区", "AdminDivisionLevelTreeListView_0", "bos-bd-formplugin", new Object[0]));
        rootNode.setParentid("");
        rootNode.setIsOpened(true);//默认展开
        // The root starts with an empty child list, so countries are added only when
        // queryTreeNodeChildren is called for it.
        rootNode.setChildren(Collections.emptyList());//默认传入空

        // The model may not exist yet, while the tree control is updated in every case.
        if (null != treeModel) {
            treeModel.setRoot(rootNode);
        }
        treeview.addNode(rootNode);
    }

    public void refreshTreeView() {
        refresh();
    }

    private TreeNode changeMapToTreeNode(Map<String, String> map) {
        // An empty map yields null, and the caller skips it.
        if (map.isEmpty()) {
            return null;
        }
        TreeNode node = new TreeNode();
        node.setId(map.get("id"));
        node.setText(map.get("name"));
        node.setParentid(map.get("parentid"));
        String isleaf = map.get("isleaf");
        // Giving the node a non-null child list marks it as expandable. Leaves keep no child list.
        if ("false".equals(isleaf)) {
            node.setChildren(new ArrayList<TreeNode>());
        }
        return node;
    }

    public void queryTreeNodeChildren(String nodeId, String parentId) {
        List<Map<String, String>> countryTreeData;
        List<TreeNode> nodes = new ArrayList();
        // Only the root has children. Any other node id adds an empty list.
        if (ROOT_NODE_ID.equals(nodeId)) {
            countryTreeData = BaseDataUtils.getCountryTreeData();
            for (Map<String, String> map : countryTreeData) {
                TreeNode treeNode = changeMapToTreeNode(map);
                if (treeNode == null) {
                    continue;
                }
                // Each country's children are set to null after conversion, so countries show as
                // leaves whatever isleaf said.
                treeNode.setChildren((List<TreeNode>) null);
                nodes.add(treeNode);
            }
        }
        treeview.addNodes(nodes);
        //新增首次加载时选中树节点
        if ("".equals(parentId)) {
            Boolean isClickRoot = false;
            // 从缓存中获取选中节点
            IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
            Object node_id = pageCache.get(TREE_TREE_SEL_ID);
            if (node_id == null) {
                isClickRoot = true;
            }

            if (isClickRoot && !nodes.isEmpty()) {
                // 默认选中第一个节点
                treeview.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
                treeview.focusNode(nodes.get(0));
            }

            // 缓存选中节点
            if (!nodes.isEmpty()) {
                // The first country's id is cached even when a selection was already cached, so it
                // replaces the earlier value.
                pageCache.put(TREE_TREE_SEL_ID, nodes.get(0).getId());
            }
        }
    }

    public void queryTreeNodeChildren(TreeNodeEvent nodeEvent) {
        String nodeId = (String) nodeEvent.getNodeId();
        queryTreeNodeChildren(nodeId, (String) nodeEvent.getParentNodeId());
    }

    // 树节点选中才触发此方法，所以在初始化后树节点初次选中需要触发此方法
    public void treeNodeClick(TreeNodeEvent nodeEvent) {
        // 获取选中节点
        String nodeId = (String) nodeEvent.getNodeId();

        // 缓存选中节点
        IPageCache pageCache = (IPageCache) view.getService(IPageCache.class);
        // The clicked id is cached so a later first load does not auto-select again.
        pageCache.put(TREE_TREE_SEL_ID, nodeId);

        // 获取列表过滤条件
        treeModel = this.getTreeModel();
        QFilter liFilter = treeModel.getListFilter();
        FilterParameter fParameter = new FilterParameter();

        // 如果选中的是根节点，则只显示已审核数据
        if ("".equals(nodeEvent.getParentNodeId())) {
            QFilter filter = new QFilter("status", "=", "C");
            // The filter is set only when the model has no list filter. Otherwise fParameter stays
            // empty and the list is not narrowed.
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
        } else {
            // 按国家过滤
            QFilter filter = new QFilter("country", "=", Long.valueOf(nodeId));
            if (liFilter == null) {
                fParameter.setFilter(filter);
            }
        }

        // 设置 BillList 过滤参数
        BillList billList = (BillList) this.view.getControl("billlistap");
        billList.setQueryFilterParameter(fParameter);

        // 去除选中
        billList.setClearSelection(true);

        // 刷新 BillList
        billList.refresh();
    }

    public ITreeModel getTreeModel() {
        // The model is created lazily and bound to the page cache, so later calls reuse one model.
        if (treeModel == null) {
            treeModel = new TreeListModel(this.view.getPageId(), this.view.getListModel().getDataEntityType());
            IPageCache pageCache = (IPageCache) this.view.getService(IPageCache.class);
            ((TreeListModel) treeModel).setCache(pageCache);
        }
        return treeModel;
    }
}
