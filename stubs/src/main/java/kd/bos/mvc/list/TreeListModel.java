// Stand-in for the platform: the tree model of a tree list, kept per page.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
    private final String pageId;
    private final Object entityType;
    private IPageCache cache;
    private TreeNode root;
    private Object currentNodeId;
    private final List<QFilter> treeFilter = new ArrayList<>();
    private QFilter listFilter;
    private GroupProp groupProp;
    private String textFormat;

    public TreeListModel(String pageId, Object entityType) {
        this.pageId = pageId;
        this.entityType = entityType;
        // the group field of the entity: the tree shows its groups
        if (entityType instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : ((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) entityType).getProperties()) {
                if (p instanceof GroupProp) {
                    groupProp = (GroupProp) p;
                    break;
                }
            }
        }
    }

    public String getPageId() { return pageId; }
    public Object getEntityType() { return entityType; }
    public IPageCache getCache() { return cache; }
    public void setCache(IPageCache cache) { this.cache = cache; }

    @Override
    public TreeNode getRoot() { return root; }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
        if (currentNodeId == null && root != null) {
            currentNodeId = root.getId();
        }
    }

    @Override
    public Object getCurrentNodeId() { return currentNodeId; }

    @Override
    public void setCurrentNodeId(Object nodeId) { this.currentNodeId = nodeId; }

    @Override
    public List<QFilter> getTreeFilter() { return treeFilter; }

    @Override
    public QFilter getListFilter() { return listFilter; }

    public void setListFilter(QFilter listFilter) { this.listFilter = listFilter; }

    @Override
    public GroupProp getGroupProp() { return groupProp; }

    /** The children of a node: the ones the list's plugins give (their refreshNode), else, of a grouped list, the groups under it (below the root, those with no parent; all when groups have no parent). */
    @Override
    public TreeNode refreshNode(Object nodeId) {
        TreeNode asked = getRoot() == null ? null : getRoot().getTreeNode(String.valueOf(nodeId), 99);
        if (asked != null && pluginProxy != null) {
            kd.bos.form.control.events.RefreshNodeEvent e = new kd.bos.form.control.events.RefreshNodeEvent(this, nodeId);
            pluginProxy.fireRefreshNode(e);
            if (e.getChildNodes() != null) {
                asked.setChildren(new ArrayList<>(e.getChildNodes()));
                return asked;
            }
        }
        TreeNode node = ITreeModel.super.refreshNode(nodeId);
        // a tree base data's parent is its group field, but its rows are its own: no group entity
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType groups = groupProp == null || groupProp instanceof kd.bos.entity.property.ParentBasedataProp
                ? null : kd.bos.host.Registry.entity(groupProp.getBaseEntityId());
        if (node != null && groups == null && entityType instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) {
            // a tree base data (its parent is a row of its own): the rows under the node (below the root, those with no parent) the tree's filters let through
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) entityType;
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty parent = type.getProperty("parent");
            if (parent != null && type.getName().equalsIgnoreCase(parent.getRefEntity()) && type.getTable() != null) {
                boolean isRoot = root != null && node.getId().equals(root.getId());
                List<QFilter> filters = new ArrayList<>();
                filters.add(isRoot ? new QFilter("parent", "is null", null) : new QFilter("parent", "=", kd.bos.host.Values.coerce(node.getId(), "long")));
                for (QFilter f : treeFilter) {
                    if (f != null) {
                        filters.add(f);
                    }
                }
                for (kd.bos.dataentity.entity.DynamicObject o : kd.bos.host.Orm.query(type, filters.toArray(new QFilter[0]), "id")) {
                    node.addChild(new TreeNode(node.getId(), String.valueOf(o.getPkValue()),
                            o.containsProperty("name") ? String.valueOf(o.get("name")) : String.valueOf(o.getPkValue())));
                }
            }
        }
        if (node == null || groups == null) {
            return node;
        }
        boolean isRoot = root != null && node.getId().equals(root.getId());
        if (groups.getProperty("parent") == null && !isRoot) {
            return node;
        }
        QFilter[] filters = groups.getProperty("parent") == null ? new QFilter[0]
                : new QFilter[] {isRoot ? new QFilter("parent", "is null", null) : new QFilter("parent", "=", kd.bos.host.Values.coerce(node.getId(), "long"))};
        // the groups the tree's filters let through
        List<QFilter> all = new ArrayList<>(java.util.Arrays.asList(filters));
        treeFilter.stream().filter(java.util.Objects::nonNull).forEach(all::add);
        for (kd.bos.dataentity.entity.DynamicObject g : kd.bos.host.Orm.query(groups, all.toArray(new QFilter[0]), "id")) {
            TreeNode child = new TreeNode(node.getId(), String.valueOf(g.getPkValue()),
                    g.containsProperty("name") ? String.valueOf(g.get("name")) : String.valueOf(g.getPkValue()));
            node.addChild(child);
        }
        return node;
    }

    public void setGroupProp(GroupProp groupProp) { this.groupProp = groupProp; }

    public String getTextFormat() { return textFormat; }

    private boolean gobackToRoot = true;

    /** Whether the tree returns to its root when the list is refreshed. */
    public void setGobackToRoot(boolean gobackToRoot) { this.gobackToRoot = gobackToRoot; }

    public boolean isGobackToRoot() { return gobackToRoot; }

    @Override
    public void setTextFormat(String textFormat) { this.textFormat = textFormat; }

    private kd.bos.list.plugin.ListViewPluginProxy pluginProxy;

    public void setTreeFilter(List<QFilter> filters) {
        if (filters != treeFilter) {
            treeFilter.clear();
            treeFilter.addAll(filters);
        }
    }

    public kd.bos.list.plugin.ListViewPluginProxy getPluginProxy() { return pluginProxy; }
    public void setPluginProxy(kd.bos.list.plugin.ListViewPluginProxy pluginProxy) { this.pluginProxy = pluginProxy; }
}
