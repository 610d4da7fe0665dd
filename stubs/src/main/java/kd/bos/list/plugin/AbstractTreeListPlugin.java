// Stand-in for the platform: the base of tree-list plugins — the tree beside the list, its events and the filter a node puts on the list.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.ListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin implements kd.bos.form.control.events.SearchEnterListener {
    /** The id of the root node the host gives a tree list. */
    public static final String ROOT_ID = "0";

    /** The id of the root node of a list's group tree. */
    public static final String GROUP_ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    protected AbstractTreeListView treeListView;

    public AbstractTreeListView getTreeListView() {
        if (treeListView == null && getView() instanceof kd.bos.list.IListView) {
            // the plugin has its tree-list view from the start (asked for before the host draws the tree, in initialize): the default view, kept when the tree is drawn
            treeListView = new AbstractTreeListView() { };
            treeListView.initialize((kd.bos.list.IListView) getView(), null);
        }
        return treeListView;
    }

    public void setTreeListView(AbstractTreeListView treeListView) { this.treeListView = treeListView; }

    protected ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    @Override
    public void createTreeListView(CreateTreeListViewEvent e) { }

    public void initializeTree(EventObject e) { }

    /** The toolbar of the tree is set up. */
    public void initTreeToolbar(EventObject e) { }

    /** A button of the tree's toolbar was clicked. */
    public void treeToolbarClick(EventObject e) { }

    public void refreshNode(RefreshNodeEvent e) { }

    public void treeNodeClick(TreeNodeEvent e) { }

    public void expendTreeNode(TreeNodeEvent e) { }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) { }

    /** The filter of the clicked node on the list's rows (none by default). */
    protected kd.bos.orm.query.QFilter nodeClickFilter() { return null; }

    public void beforeBuildTreeNode(kd.bos.form.events.BeforeBuildTreeNodeEvent e) { }

    private static List<AbstractTreeListPlugin> plugins(ListView view) {
        List<AbstractTreeListPlugin> list = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractTreeListPlugin) {
                list.add((AbstractTreeListPlugin) p);
            }
        }
        return list;
    }

    /** The host opens the tree of a tree list: its view, root and first level; a click on a node loads its children and filters the list. */
    public static void openTree(ListView view) {
        List<AbstractTreeListPlugin> plugins = plugins(view);
        CreateTreeListViewEvent ce = new CreateTreeListViewEvent(view);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).createTreeListView(ce);
            }
        }
        if (ce.getView() == null && view.getDef().treeListView != null) {
            ce.setView((AbstractTreeListView) kd.bos.host.Registry.create(view.getDef().treeListView));
        }
        if (plugins.isEmpty() && ce.getView() == null) {
            return;
        }
        TreeView tv = view.getControl("treeview");
        if (tv == null) {
            tv = new TreeView();
            tv.setKey("treeview");
            view.addControl(tv);
        }
        AbstractTreeListView tlv = ce.getView();
        for (AbstractTreeListPlugin p : plugins) {
            if (tlv == null && p.treeListView != null) {
                tlv = p.treeListView;
            }
        }
        if (tlv == null) {
            tlv = new AbstractTreeListView() { };
        }
        openTree(view, plugins, tlv);
    }

    private static void openTree(ListView view, List<AbstractTreeListPlugin> plugins, AbstractTreeListView tlv) {
        TreeView tv = view.getControl("treeview");
        boolean blank = tv.getNodes().isEmpty();
        tlv.initialize(view, tv);
        // a tree-list view that fires initializeTree itself has its tree drawn now: the host adds no root and fires it no second time
        boolean drawn = blank && !tv.getNodes().isEmpty();
        view.setTreeListView(tlv);
        for (AbstractTreeListPlugin p : plugins) {
            p.setTreeListView(tlv);
        }
        if (tlv.getTreeModel() instanceof kd.bos.mvc.list.TreeListModel && ((kd.bos.mvc.list.TreeListModel) tlv.getTreeModel()).getPluginProxy() == null) {
            // the tree's model asks the list's plugins for a node's children (their refreshNode)
            ((kd.bos.mvc.list.TreeListModel) tlv.getTreeModel()).setPluginProxy(new ListViewPluginProxy(view));
        }
        if (tlv.getTreeModel().getRoot() == null && !drawn) {
            // a list's group tree has the platform's root id (a root its plugins drew under that id is its root); other trees the host's "0"
            kd.bos.entity.property.GroupProp group = tlv.getTreeModel().getGroupProp();
            String rootId = group != null && !(group instanceof kd.bos.entity.property.ParentBasedataProp) ? GROUP_ROOT_ID : ROOT_ID;
            TreeNode root = GROUP_ROOT_ID.equals(rootId) && tv.getNodes().get(rootId) != null ? tv.getNodes().get(rootId) : new TreeNode("", rootId, view.getDef().model.getName(), true);
            if (root.getChildren() == null) {
                root.setChildren(new ArrayList<TreeNode>());
            }
            tlv.getTreeModel().setRoot(root);
        }
        EventObject e = new EventObject(view);
        for (AbstractTreeListPlugin p : drawn ? new ArrayList<AbstractTreeListPlugin>() : plugins) {
            p.initializeTree(e);
        }
        tlv.setReload(() -> {
            TreeNode r = tlv.getTreeModel().getRoot();
            loadChildren(view, plugins(view), r);
            tv.addNode(r);
        });
        TreeNode hostRoot = tlv.getTreeModel().getRoot();
        tlv.refresh();
        // a view that draws a root of its own in refresh() (not the model's): the tree's root is the one it drew
        TreeNode viewRoot = hostRoot == null ? null : tv.getNodes().get(hostRoot.getId());
        if (viewRoot != null && viewRoot != hostRoot && tlv.getTreeModel().getRoot() == hostRoot) {
            tlv.getTreeModel().setRoot(viewRoot);
            hostRoot = viewRoot;
        }
        // the list opens on the rows of the node the plugins start on
        List<kd.bos.orm.query.QFilter> startFilters = new ArrayList<>();
        for (AbstractTreeListPlugin p : plugins) {
            kd.bos.orm.query.QFilter nodeFilter = p.nodeClickFilter();
            if (nodeFilter != null) {
                startFilters.add(nodeFilter);
            }
        }
        if (!startFilters.isEmpty()) {
            view.setTreeFilters(startFilters);
        }
        tv.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                nodeClicked(view, tlv, evt);
            }
        });
        if (tlv instanceof TreeNodeClickListener) {
            tv.addTreeNodeClickListener((TreeNodeClickListener) tlv);
        }
        // the client asks for the children of a node it has not loaded: the tree list reads them
        tv.addTreeNodeQueryListener(new kd.bos.form.control.events.TreeNodeQueryListener() {
            @Override
            public void queryTreeNodeChildren(TreeNodeEvent evt) {
                nodeQueried(view, tlv, evt);
            }
        });
        // the tree's search box: the platform hands its enter to the tree-list plugins that listen to no search box of their own
        if (view.getControl("searchap") instanceof kd.bos.form.control.Search) {
            kd.bos.form.control.Search search = view.getControl("searchap");
            search.addEnterListener(new kd.bos.form.control.events.SearchEnterListener() {
                @Override
                public void search(kd.bos.form.control.events.SearchEnterEvent evt) {
                    for (AbstractTreeListPlugin p : plugins(view)) {
                        boolean own = view.getControls().values().stream().anyMatch(c -> c instanceof kd.bos.form.control.Search && ((kd.bos.form.control.Search) c).hasEnterListener(p));
                        if (!own) {
                            p.search(evt);
                        }
                    }
                }
            });
        }
        // the buttons of the tree's toolbar: a click reaches the tree-list plugins (treeToolbarClick)
        for (String key : new String[] {"btnnew", "btnedit", "btndel"}) {
            if (view.getControl(key) == null) {
                kd.bos.form.control.Button b = new kd.bos.form.control.Button();
                b.setKey(key);
                view.addControl(b);
            }
            kd.bos.form.control.Control button = view.getControl(key);
            button.addClickListener(new kd.bos.form.control.events.ClickListener() {
                @Override
                public void click(EventObject evt) {
                    new ListViewPluginProxy(view).fireTreeToolbarClick(new EventObject(button));
                }
            });
        }
        // the client shows the tree: it asks for the children of a root the view drew opened without them (parent id "")
        TreeNode shown = tlv.getTreeModel().getRoot();
        if (shown != hostRoot && shown != null && shown.getIsOpened() && shown.getChildren() != null && shown.getChildren().isEmpty()) {
            tv.queryTreeNodeChildren(shown.getParentid(), shown.getId());
        }
    }

    /** The nodes whose children are being read: a plugin that clicks such a node meanwhile only selects it. */
    private static final ThreadLocal<java.util.Set<TreeNode>> LOADING = ThreadLocal.withInitial(
            () -> java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));

    /** Per tree: the children the host drew under a node when it last read it (a node read anew with its parent has none in the model). */
    private static final java.util.Map<TreeView, java.util.Map<String, List<TreeNode>>> DRAWN = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private static void loadChildren(ListView view, List<AbstractTreeListPlugin> plugins, TreeNode node) {
        if (!LOADING.get().add(node)) {
            return;
        }
        java.util.Map<String, List<TreeNode>> drawn = DRAWN.computeIfAbsent(((AbstractTreeListView) view.getTreeListView()).getTreeView(), t -> new java.util.HashMap<>());
        List<TreeNode> had = new ArrayList<>(drawn.getOrDefault(node.getId(), new ArrayList<>()));
        had.addAll(node.getChildren() == null ? new ArrayList<>() : node.getChildren());
        try {
            readChildren(view, plugins, node);
        } finally {
            LOADING.get().remove(node);
        }
        drawn.put(node.getId(), node.getChildren() == null ? new ArrayList<>() : new ArrayList<>(node.getChildren()));
        // the node is drawn with the children the plugins give now: the ones drawn under it and it has no more are drawn no more
        for (TreeNode c : had) {
            if (c != null && (node.getChildren() == null || node.getChildren().stream().noneMatch(k -> k != null && c.getId().equals(k.getId())))) {
                undraw(((AbstractTreeListView) view.getTreeListView()).getTreeView(), c);
            }
        }
    }

    private static void undraw(TreeView tv, TreeNode node) {
        TreeNode drawn = tv.getNodes().get(node.getId());
        if (drawn != null && !java.util.Objects.equals(drawn.getParentid(), node.getParentid())) {
            return; // the node is drawn under another parent by now (moved there): it stays there
        }
        tv.deleteNode(node.getId());
        for (TreeNode c : node.getChildren() == null ? new ArrayList<TreeNode>() : node.getChildren()) {
            undraw(tv, c);
        }
    }

    private static void readChildren(ListView view, List<AbstractTreeListPlugin> plugins, TreeNode node) {
        if (view.getTreeListView().getTreeModel() instanceof kd.bos.mvc.list.TreeListModel) {
            // the model asks the plugins (their refreshNode) and reads the children none gives
            view.getTreeListView().getTreeModel().refreshNode(node.getId());
            return;
        }
        RefreshNodeEvent re = new RefreshNodeEvent(view, node.getId());
        for (AbstractTreeListPlugin p : plugins) {
            p.refreshNode(re);
        }
        for (AbstractTreeListPlugin p : plugins) {
            if (p instanceof StandardTreeListPlugin) {
                ((StandardTreeListPlugin) p).readChildren(re);
            }
        }
        if (re.getChildNodes() != null) {
            node.setChildren(new ArrayList<>(re.getChildNodes()));
        } else if (view.getTreeListView() != null && view.getTreeListView().getTreeModel() != null) {
            // no plugin gave the children: the tree's model reads them (a model of the list's own may)
            view.getTreeListView().getTreeModel().refreshNode(node.getId());
        }
    }

    private static void nodeQueried(ListView view, AbstractTreeListView tlv, TreeNodeEvent evt) {
        TreeNode root = tlv.getTreeModel().getRoot();
        TreeNode node = root == null ? null : root.getTreeNode(String.valueOf(evt.getNodeId()), 99);
        if (node != null) {
            List<AbstractTreeListPlugin> plugins = plugins(view);
            loadChildren(view, plugins, node);
            tlv.getTreeView().addNode(node);
            for (AbstractTreeListPlugin p : plugins) {
                p.expendTreeNode(evt);
            }
        }
    }

    private static void nodeClicked(ListView view, AbstractTreeListView tlv, TreeNodeEvent evt) {
        List<AbstractTreeListPlugin> plugins = plugins(view);
        String nodeId = String.valueOf(evt.getNodeId());
        tlv.getTreeModel().setCurrentNodeId(nodeId);
        TreeNode root = tlv.getTreeModel().getRoot();
        TreeNode node = root == null ? null : root.getTreeNode(nodeId, 99);
        if (node != null && node.getChildren() != null && node.getChildren().isEmpty()) {
            loadChildren(view, plugins, node);
            tlv.getTreeView().addNode(node);
            for (AbstractTreeListPlugin p : plugins) {
                p.expendTreeNode(evt);
            }
        }
        for (AbstractTreeListPlugin p : plugins) {
            p.treeNodeClick(evt);
        }
        buildTreeFilter(view, nodeId);
        view.refresh();
    }

    /** The list's filter of the tree's current node (none clicked: the one it has), built anew by the plugins. */
    public static void buildTreeFilter(ListView view) {
        AbstractTreeListView tlv = (AbstractTreeListView) view.getTreeListView();
        if (tlv.getTreeModel() != null && tlv.getTreeModel().getCurrentNodeId() != null) {
            buildTreeFilter(view, String.valueOf(tlv.getTreeModel().getCurrentNodeId()));
        }
    }

    /** The list's filter of a node: the plugins' (buildTreeListFilter here, setFilter when the list reads its rows). */
    private static void buildTreeFilter(ListView view, String nodeId) {
        AbstractTreeListView tlv = (AbstractTreeListView) view.getTreeListView();
        List<AbstractTreeListPlugin> plugins = plugins(view);
        TreeNode root = tlv.getTreeModel().getRoot();
        BuildTreeListFilterEvent fe = new BuildTreeListFilterEvent(view, nodeId);
        for (AbstractTreeListPlugin p : plugins) {
            p.buildTreeListFilter(fe);
        }
        for (AbstractTreeListPlugin p : plugins) {
            kd.bos.orm.query.QFilter nodeFilter = p.nodeClickFilter();
            if (nodeFilter != null) {
                fe.addQFilter(nodeFilter);
            }
        }
        kd.bos.entity.property.GroupProp group = tlv.getTreeModel() == null ? null : tlv.getTreeModel().getGroupProp();
        if (group != null && !(group instanceof kd.bos.entity.property.ParentBasedataProp) && !fe.isCancel() && root != null && !nodeId.equals(root.getId()) && nodeId.matches("-?\\d+")) {
            // a group node of a grouped list: the rows of that group
            fe.addQFilter(new kd.bos.orm.query.QFilter(group.getName(), "=", kd.bos.host.Values.coerce(nodeId, "long")));
        }
        // the node's filter is the plugins' (buildTreeListFilter here, setFilter when the list reads its rows)
        view.setTreeFilters(new ArrayList<>(fe.getQFilters()));
    }

    /** A search in the tree's search box. */
    @Override
    public void search(kd.bos.form.control.events.SearchEnterEvent e) { }
}
