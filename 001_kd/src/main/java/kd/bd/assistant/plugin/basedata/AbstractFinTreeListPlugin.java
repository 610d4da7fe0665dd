/*
 * Serves as the base for finance tree-list pages: subclasses supply the node types, the child
 * records under a node and the bill-list filter for a node, and this class turns them into a
 * lazily built tree. When the page initializes, the node-type list is checked. Each time a node is
 * refreshed, loadChildTreeNode asks the subclass for references and transferTreeNodeList turns
 * them into TreeNode objects. A page-cache flag, set by forceRefreshTree when a Refresh or New
 * operation runs, makes the next refreshNode rebuild children instead of reusing them, and that
 * call then clears the flag. Clicking a node reloads the bill list from page 0 with the subclass
 * filter and collapses that node's whole subtree.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bd.assistant.plugin.model.TreeNodeModel;
import kd.bd.assistant.plugin.model.TreeNodeRefModel;
import kd.bd.assistant.plugin.model.TreeNodeTypeModel;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 描写叙述：财务云通用树列表页抽象类
 */
public abstract class AbstractFinTreeListPlugin extends StandardTreeListPlugin {

	/**
	 * 树的最大深度
	 */
	public static final int MAX_LEVEL = 99;
	/**
	 * Resource project name passed to every ResManager.loadKDString call in this class.
	 */
	private static final String ENTITY_NAME = "bos-bd-formplugin";

	/**
	 * 强制刷新树显示的操作
	 */
	protected static final Set<String> FORCE_REFRESH_TREE_OP_LIST = new LinkedHashSet<>(
			Arrays.asList("kd.bos.form.operate.formop.Refresh", "kd.bos.form.operate.New"));

	/**
	 * Page-cache key used only as a presence flag: any value makes the next refreshNode discard
	 * cached children, and refreshNode removes it straight after.
	 */
	public static final String KEY_FORECE_REFRESH = "key_forece_refresh";

	@Override
	public void initialize() {
		super.initialize();
		// Runs the node-type checks during initialize, so a wrongly configured subclass fails
		// before any tree event; getTreeNodeTypeList must already return its list at this point.
		checkNodeType();
	}

	@Override
	public void createTreeListView(CreateTreeListViewEvent e) {
		// 设置树结构数据隐藏动态树两个页面，只显示普通树
		super.createTreeListView(e);
		// Hides the two panels with these keys so only the ordinary tree stays visible.
		this.getView().setVisible(false, new String[]{"flexpanelap11", "flexpanel_treebtn"});
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Matching uses the exact runtime class name of the operation source, so a subclass of
		// either listed operation class does not trigger a forced refresh.
		String opClzName = args.getSource().getClass().getName();
		if (FORCE_REFRESH_TREE_OP_LIST.contains(opClzName)) {
			// 强制刷新树显示（新增，刷新重新计算树显示和状态
			this.forceRefreshTree(false);
		}
	}

	/**
	 * 计算所需子节点列表处理
	 * @param e 触发事件，包含节点ID信息
	 */
	@Override
	public void refreshNode(RefreshNodeEvent e) {
		super.refreshNode(e);
		TreeNode currNode = getNodeById(e.getNodeId());
		// The flag is read before children are built and removed only afterwards, so a single
		// forced refresh applies to this one call; later refreshes reuse cached children again.
		boolean forceRefreshNode = getPageCache().get(KEY_FORECE_REFRESH) != null;
		e.setChildNodes(this.loadChildTreeNode(currNode, forceRefreshNode));
		if (forceRefreshNode) {
			this.getPageCache().remove(KEY_FORECE_REFRESH);
		}
	}

	/**
	 * 强制服务端重新计算树, 同时历史展开状态失效
	 */
	protected void forceRefreshTree(boolean refresh) {
		// 服务端重新刷新树
		this.getPageCache().put(KEY_FORECE_REFRESH, "true");
		// Besides setting the flag, this moves the current node back to the root; with refresh
		// false, as beforeDoOperation passes, the view itself is not refreshed here.
		this.getTreeModel().setCurrentNodeId(this.getTreeModel().getRoot().getId());
		// 前端强制清除树展开状态
		if (refresh) {
			this.getTreeListView().refresh();
		}
	}

	/**
	 * <p>
	 * loadChildTreeNode:在当前节点状态下, 获取当前节点的子结点列表. <br/>
	 * </p>
	 * @param currNode 预显示的父结点
	 * @param discardCache 是否忽略已计算的子结点
	 * @return 当前节点的子结点列表
	 */
	private List<TreeNode> loadChildTreeNode(TreeNode currNode, boolean discardCache) {
		TreeNode root = this.getTreeModel().getRoot();
		// The model combines the node, the root and the type list; its leaf mode decides whether
		// children are loaded at all.
		TreeNodeModel treeNodeModel = new TreeNodeModel(currNode, root, this.getTreeNodeTypeList());

		List<TreeNode> childList;
		// 非强制刷新，且已经计算过则直接返回
		if (currNode.getChildren() != null && !currNode.getChildren().isEmpty() && !discardCache) {
			// Cached children are reused only when the list is non-empty, so a non-leaf node
			// created by transferTreeNodeList with an empty list is loaded on its first refresh.
			childList = currNode.getChildren();
		} else if (TreeNodeTypeModel.LeafMode.LEAF.equals(treeNodeModel.getLeafMode())) {
			// 叶节点，直接返回
			childList = null;
		} else {
			// Subclass query for the child records; the else-if above returns null children for
			// leaf-type nodes without calling it.
			List<TreeNodeRefModel> list = this.loadTreeNodeList(treeNodeModel);

			// Becomes null when the subclass returns null or an empty list, the same result a leaf
			// gives.
			List<TreeNode> childTreeNodeList = this.transferTreeNodeList(treeNodeModel, list);
			childList = childTreeNodeList;
		}
		return childList;
	}

	/**
	 * <p>
	 * getChildTreeNode:获取当前节点及其所有后代节点列表. <br/>
	 * </p>
	 */
	protected List<TreeNode> getChildTreeNode(TreeNode node) {
		// Collects nodes depth-first, each node before its descendants: A with children B and C,
		// where B has child D, gives [A, B, D, C]; a null node gives an empty list and null
		// children are skipped.
		List<TreeNode> nodeList = new ArrayList<>();
		if (node != null) {
			nodeList.add(node);
			List<TreeNode> children = node.getChildren();
			if (!CollectionUtils.isEmpty(children)) {
				children.stream().filter(v -> null != v).forEach(o -> nodeList.addAll(this.getChildTreeNode(o)));
			}
		}
		return nodeList;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		// 增加页面左树单击查询获取节点子子结点的触发器
		treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);

		// The bill list is reloaded from the first page before the subtree is collapsed and before
		// the parent handler runs.
		refreshBillList();
		// 单击节点时收起当前节点及其所有后代节点

		TreeNode currNode = getNodeById(nodeId);
		// The clicked node is in this list too, so it and every descendant are marked closed.
		List<TreeNode> allChildrenNode = getChildTreeNode(currNode);

		for (TreeNode childNode : allChildrenNode) {
			boolean isOpened = childNode.getIsOpened();
			if (isOpened) {
				childNode.setIsOpened(false);
			}
		}
		super.treeNodeClick(e);
	}

	@Override
	public void expendTreeNode(TreeNodeEvent e) {
		super.expendTreeNode(e);
		String nodeId = e.getNodeId().toString();
		// 获取当前节点
		TreeNode root = this.getTreeModel().getRoot();
		// Looks the node up from the root, searching at most MAX_LEVEL levels deep; if no node is
		// found, nothing is marked open.
		TreeNode currNode = root.getTreeNode(nodeId, MAX_LEVEL);
		if (currNode != null) {
			// 体现在前端树子结点是否收起还是展开
			currNode.setIsOpened(true);
			// 维护树的缓存，避免出现树的展开状态丢失，导致设置的上一个展开的变成收起，体现在后台是是否展开
			currNode.setExpend(true);
		}
	}

	/**
	 * 打开单据列表前处理<br>
	 * 取消默认过滤, 由子类根据当前节点提供过滤条件
	 * @param e 触发事件，包含分录列表过滤信息
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// Cancelling drops the default filter, so the bill list is filtered only by the condition
		// the subclass builds for the clicked node.
		e.setCancel(true);
		TreeNode treeNode = getNodeById(e.getNodeId());
		TreeNodeModel nodeModel = new TreeNodeModel(treeNode, this.getTreeModel().getRoot(), this.getTreeNodeTypeList());
		QFilter qFilter = this.getBillListFilter(nodeModel);
		e.addQFilter(qFilter);

	}

	/**
	 * 获取节点类型列表
	 * @return 节点类型列表
	 */
	protected abstract List<TreeNodeTypeModel> getTreeNodeTypeList();

	/**
	 * 获取某节点所有子节点。<br>
	 * 业务逻辑主要由子类实现。
	 * @param nodeModel 节点对象
	 * @return 业务实体形成的节点对象
	 */
	protected abstract List<TreeNodeRefModel> loadTreeNodeList(TreeNodeModel nodeModel);

	/**
	 * 打开单据列表前处理，获取用户选择的父节点过滤条件<br>
	 * 业务逻辑主要由子类实现。
	 * @param nodeModel 当前节点数据模型
	 * @return 过滤条件
	 */
	protected abstract QFilter getBillListFilter(TreeNodeModel nodeModel);

	/**
	 * 刷新单据列表显示
	 */
	private void refreshBillList() {
		// Resetting the page index to 0 makes the reloaded list start at its first page under the
		// new node's filter.
		BillList billList = (BillList)this.getControl("billlistap");
		billList.getEntryState().setCurrentPageIndex(0);
		billList.refresh();
	}

	/**
	 * Builds one TreeNode per reference; the id comes from the parent's model and the parent id is
	 * the parent node's id, and null or empty input returns null.
	 */
	private List<TreeNode> transferTreeNodeList(TreeNodeModel pNodeModel, List<TreeNodeRefModel> childList) {
		if (CollectionUtils.isEmpty(childList)) {
			return null;
		}
		List<TreeNode> nodeList = new ArrayList<>(childList.size());
		for (TreeNodeRefModel treeNodeRef : childList) {
			TreeNodeTypeModel childNodeType = treeNodeRef.getNodeType();
			TreeNode node = new TreeNode();
			// 节点编码，必须以父节点为基础计算
			String nodeID = pNodeModel.generateChildNodeId(treeNodeRef);
			String nodeName = treeNodeRef.getNodeName();
			// A reference with no name is shown with the localized default text.
			node.setText(nodeName == null ? ResManager.loadKDString("未命名", "AbstractFinTreeListPlugin_0", ENTITY_NAME) : nodeName);
			node.setParentid(pNodeModel.getNodeId());
			node.setId(nodeID);
			// 是否叶节点可由子类进一步判断
			boolean isLeaf = childNodeType.getLeafMode().equals(TreeNodeTypeModel.LeafMode.LEAF) || this.getNodeIsLeaf(treeNodeRef);
			if (!isLeaf) {
				// Giving non-leaf nodes an empty children list marks them as expandable, and
				// loadChildTreeNode later treats that empty list as not yet loaded.
				node.setChildren(new ArrayList<TreeNode>());
			}
			nodeList.add(node);
		}
		return nodeList;
	}

	protected TreeNodeModel getCurrentNodeModel() {
		TreeNode currNode = getCurrentNode();
		return new TreeNodeModel(currNode, this.getTreeModel().getRoot(), this.getTreeNodeTypeList());
	}

	protected TreeNode getCurrentNode() {
		Object currNodeId = this.getTreeModel().getCurrentNodeId();
		return getNodeById(currNodeId);
	}

	protected TreeNode getNodeById(Object nodeId) {
		TreeNode root = this.getTreeModel().getRoot();
		// The id is cast to String, and MAX_LEVEL limits how deep the search goes.
		return root.getTreeNode((String)nodeId, MAX_LEVEL);
	}

	/**
	 * 指定当前节点类型条件下采用业务实体是否叶节点的方式
	 * @param nodeRefModel 节点对象
	 * @return true为叶节点
	 */
	protected boolean getNodeIsLeaf(TreeNodeRefModel nodeRefModel) {
		// Returns false by default, so unless a subclass overrides it only the type's leaf mode
		// decides.
		return false;
	}

	/**
	 * Rejects the type list with a KDException if it is null, or if any type has an empty name, a
	 * name containing '#' or '/', a name used earlier in the list, or a null parent.
	 */
	private void checkNodeType() {
		List<TreeNodeTypeModel> treeNodeTypeList = this.getTreeNodeTypeList();
		if (treeNodeTypeList == null) {
			throw new KDException(BosErrorCode.beanNotOfRequiredType,
					ResManager.loadKDString("节点类型不能为空", "AbstractFinTreeListPlugin_1", ENTITY_NAME));
		}

		List<String> nameList = new ArrayList<>(treeNodeTypeList.size());
		for (TreeNodeTypeModel typeModel : treeNodeTypeList) {
			String typeName = typeModel.getName();
			if (StringUtils.isEmpty(typeName)) {
				throw new KDException(BosErrorCode.beanNotOfRequiredType,
						ResManager.loadKDString("节点类型名称不能为空", "AbstractFinTreeListPlugin_2", ENTITY_NAME));
			}
			if (typeName.contains("#") || typeName.contains("/")) {
				throw new KDException(BosErrorCode.beanNotOfRequiredType,
						ResManager.loadKDString("节点名称不能包含特殊字符:%s或%s", "AbstractFinTreeListPlugin_3", ENTITY_NAME), "/",
						"#");
			}
			// Names are added only after every check passes, so in ["A", "A"] the second entry
			// fails here as a duplicate.
			if (nameList.contains(typeName)) {
				throw new KDException(BosErrorCode.beanNotOfRequiredType,
						ResManager.loadKDString("节点类型名称不能重复", "AbstractFinTreeListPlugin_4", ENTITY_NAME));
			}

			// The error message tells first-level types to use the ROOT value of TreeNodeTypeModel
			// as their parent.
			if (typeModel.getParent() == null) {
				throw new KDException(BosErrorCode.beanNotOfRequiredType,
						ResManager.loadKDString("父节点不能为空, 如果为一级节点, 请指定父节点为:%s#ROOT",
								"AbstractFinTreeListPlugin_5", ENTITY_NAME),
						TreeNodeTypeModel.class.getName());
			}
			nameList.add(typeName);
		}
	}
}
