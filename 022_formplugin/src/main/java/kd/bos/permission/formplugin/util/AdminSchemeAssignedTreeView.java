/*
 * Keeps a tree of the nodes assigned to one or more admin schemes, backed by the page cache.
 * addNode sorts the selected nodes by id prefix into cloud, app and entity lists, merges the
 * entity ids into a set cached under each scheme id, and hands the lists to updateTree. updateTree
 * attaches any missing ancestors, adds only the new nodes to the control, and caches the whole
 * tree per scheme. removeNode removes ids from each scheme's set, from its cached tree and from
 * the control. Node labels and parent links come from the "nameMap" and "nodeMap" cache entries
 * that AdminSchemePermTreeView.recordCache writes, so addNode expects those entries to exist.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.util.StringUtils;

/*
 * 管理员权限方案时已分配视图
 *
 * **/
public class AdminSchemeAssignedTreeView {
	private static final String PREFIX_CLOUD = "cloud#";
    private static final String PREFIX_APP = "app#";
    private static final String PREFIX_ENTITY = "entity#";
    /**
     * Used as a key prefix: the serialized assigned tree of a scheme is stored under this value
     * plus "_" plus the scheme id.
     */
    private static final String PAGECACHE_TREENODE_ASSIGNED = "pagecache_treenode_assigned";
    private static final String PROP_PARENTID = "parentid";

	/*树控件*/
    private TreeView treeview;
    /*页面缓存*/
    private IPageCache pageCache = null;
   /* 节点名称变量*/
    private Map<String, String> nameMap = null;
    /* 节点的上级映射变量*/
	private Map<String, String> nodeMap = null;
	/* 当前选择的权限方案*/
	private Long curAdminType = null;
	/**
	 * Localized label shown on the root node built by createRootNode.
	 */
	private String getNAME_FUNCPERM(){
		return ResManager.loadKDString("已分配","AdminSchemeAssignedTreeView_0",
                "bos-permission-formplugin",new Object[0]);
	}

	public AdminSchemeAssignedTreeView(TreeView treeview, Long pAdminTypeId) {
		this.treeview = treeview;
		// The cache comes from the tree control's view, so this class shares entries with any
		// other helper on the same page, such as AdminSchemePermTreeView.
		pageCache = this.treeview.getView().getService(IPageCache.class);
		curAdminType = pAdminTypeId;
	}

	public void addNode(List<Long> adminTypeIds, List<Map<String, Object>> selectedNodes) {
		if (adminTypeIds == null || adminTypeIds.isEmpty() || selectedNodes == null || selectedNodes.isEmpty())
			return;

		// Reloaded on each call so that labels and parents reflect what the full-tree view last
		// cached.
		nameMap = SerializationUtils.fromJsonString(pageCache.get("nameMap"), Map.class);
		nodeMap = SerializationUtils.fromJsonString(pageCache.get("nodeMap"), Map.class);

		List<Map<String, Object>> cloudMap = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> appMap = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> entityMap = new ArrayList<Map<String, Object>>();

		// Ids that start with none of the three prefixes are dropped and are neither cached nor
		// drawn.
		for (Map<String, Object> nodeInfo : selectedNodes) {
			String id = nodeInfo.get("id").toString();
			if (id.startsWith(PREFIX_CLOUD)) {
				cloudMap.add(nodeInfo);
			} else if (id.startsWith(PREFIX_APP)) {
				appMap.add(nodeInfo);
			} else if (id.startsWith(PREFIX_ENTITY)) {
				entityMap.add(nodeInfo);
			}
		}

		// This local shadows the field of the same name; it is the first scheme of the list and
		// keys the cache checks below, while updateTree keys by the field set in the constructor.
		String curAdminType = adminTypeIds.get(0).toString();
		// 单一权限方案的时候，传入的就是当前权限方案
		if(adminTypeIds.size() == 1) {
			// When only one scheme is given, its earlier cached entity ids are turned back into
			// entity nodes, so a rebuilt tree shows old assignments along with the new ones. For
			// example, a cached id "entity#X@7" gets its parent id and text from nodeMap and
			// nameMap.
			String JsonStr = pageCache.get(curAdminType);
			Set<String> entityIds = null;
			if (StringUtils.isNotEmpty(JsonStr)) {
				entityIds = SerializationUtils.fromJsonString(JsonStr, Set.class);
				for (String entityId : entityIds) {
					Map<String, Object> entityNode = new HashMap<>();
					entityNode.put("id", entityId);

					String parentId = nodeMap.get(entityId);
					entityNode.put(PROP_PARENTID, parentId);

                    String text = nameMap.get(entityId);
					entityNode.put("text", text);

					// The node is built first but added only when both a parent id and a label
					// were found; ids unknown to the maps are skipped.
					if (StringUtils.isEmpty(parentId) || StringUtils.isEmpty(text)) {
						continue;
					}
					entityMap.add(entityNode);
				}
			}
		}

		// Runs before the tree is built so that every listed scheme's set already holds the new
		// entity ids.
		recordCache(adminTypeIds, entityMap);

        String assignTreeNodeCache = pageCache.get(PAGECACHE_TREENODE_ASSIGNED + "_" + curAdminType);
        // The tree is rebuilt from an empty root when no tree is cached for this scheme, when no
        // previous scheme is recorded, or when the recorded previous scheme differs from the
        // current one.
        boolean isNewTree = StringUtils.isEmpty(assignTreeNodeCache); // 当前权限方案下是否初始化过的变量

        // 切换权限方案加载实体时，判断权限方案是否发生变化
        if (!isNewTree) {
		    String cache_PreviousAdminType = pageCache.get("pgCache_previousAdminType");
            if (StringUtils.isNotEmpty(cache_PreviousAdminType)) {
                if (!curAdminType.equals(cache_PreviousAdminType)) {
                    isNewTree = true; // 权限方案有变化（切换），需要初始化树
                }
            }else {
                isNewTree = true;
            }
        }

        updateTree(cloudMap, appMap, entityMap, isNewTree);
    }

	/**
	 * Ids are collected once; then, for each scheme that has a cached entity set, they are removed
	 * from that set and from its cached tree, and both are written back. Schemes with no cached
	 * set are skipped entirely, including their cached tree.
	 */
	public void removeNode(List<Long> adminTypeIds, List<Map<String, Object>> selectedNodes) {
	    if (adminTypeIds == null || adminTypeIds.isEmpty() || selectedNodes == null || selectedNodes.isEmpty())
	        return;

		List<String> idsForRemove = new ArrayList<String>(selectedNodes.size());
        for (Map<String, Object> nodeInfo : selectedNodes) {
            String id = nodeInfo.get("id").toString();
            idsForRemove.add(id);
        }

        for (Long adminTypeId : adminTypeIds) {
            String jsonStr = pageCache.get(adminTypeId.toString());
            if (StringUtils.isEmpty(jsonStr))
                continue;

            String adminTypeAssignedCache = pageCache.get(PAGECACHE_TREENODE_ASSIGNED + "_" + adminTypeId);
            // No cached tree yields a null root, so tree deletion and the tree write-back are
            // guarded.
            TreeNode rootNode = SerializationUtils.fromJsonString(adminTypeAssignedCache, TreeNode.class);

            Set<String> entityIds = SerializationUtils.fromJsonString(jsonStr, Set.class);
            for (String id : idsForRemove) {
                entityIds.remove(id);
                if (rootNode != null)
                    rootNode.deleteChildNode(id);
            }

            pageCache.put(adminTypeId.toString(), SerializationUtils.toJsonString(entityIds));
            if (rootNode != null)
                pageCache.put(PAGECACHE_TREENODE_ASSIGNED + "_" + adminTypeId, SerializationUtils.toJsonString(rootNode));
        }

		// The control is updated once, after every scheme's cache has been changed.
		treeview.deleteNodes(idsForRemove);
    }

	/* 记录到权限方景下*/
	private void recordCache(List<Long> adminTypeIds, List<Map<String, Object>> entityMap) {
		if (adminTypeIds == null || adminTypeIds.isEmpty() || entityMap == null || entityMap.isEmpty())
			return;
		Set<String> entityIdForAdd = new HashSet<String>(entityMap.size());
		for (Map<String, Object> entityInfo : entityMap) {
			String id = entityInfo.get("id").toString();
			entityIdForAdd.add(id);
		}

		for (Long adminTypeId : adminTypeIds) {
			String JsonStr = pageCache.get(adminTypeId.toString());
			Set<String> entityIds = null;
			if (StringUtils.isNotEmpty(JsonStr)) {
				entityIds = SerializationUtils.fromJsonString(JsonStr, Set.class);
			} else {
				entityIds = new HashSet<String>();
			}
			entityIds.addAll(entityIdForAdd);
			pageCache.put(adminTypeId.toString(), SerializationUtils.toJsonString(entityIds));
		}
	}

	/* 添加到树*/
	private void updateTree(List<Map<String, Object>> cloudMap, List<Map<String, Object>> appMap, List<Map<String, Object>> entityMap, boolean isNewTree) {
		TreeNode rootNode = null;
		// A new tree starts from a fresh root and an emptied control; otherwise the cached tree
		// for the constructor's scheme is extended, and new nodes are appended to the control as
		// it stands.
		if (isNewTree == true) { // true-新权限方案，树需要刷新
			rootNode = refreshTreeView();
		} else {
			rootNode = SerializationUtils.fromJsonString(pageCache.get(PAGECACHE_TREENODE_ASSIGNED + "_" + curAdminType), TreeNode.class);
		}

		List<TreeNode> forAddNodes = new ArrayList<>();

		if (cloudMap != null && !cloudMap.isEmpty()) {
			for (Map<String, Object> cloudNode : cloudMap) {
				String id = cloudNode.get("id").toString();
                String parentId = rootNode.getId();
				String text = cloudNode.get("text").toString();

				// The second argument to getTreeNode rises with the expected level: 1 for clouds,
				// 2 for apps and 3 for entities. A cloud already in the tree is not added again.
				if (rootNode.getTreeNode(id,1)!=null)
					continue;

				TreeNode forAddNode = new TreeNode(parentId, id, text);

                rootNode.addChild(forAddNode);
                forAddNodes.add(forAddNode);
            }
		}

		// 挂载父节点
		if (appMap != null && !appMap.isEmpty()) {
			for (Map<String, Object> appNode : appMap) {
				String id = appNode.get("id").toString();
				String parentId = appNode.get(PROP_PARENTID).toString();
				String text = appNode.get("text").toString();

				if (rootNode.getTreeNode(id,2)!=null)
					continue;

                // When the app's cloud is missing, it is built from nameMap and attached under the
                // parent nodeMap records for it, falling back to the root id when none is
                // recorded.
                TreeNode parentNode = rootNode.getTreeNode(parentId, 1);
                if (parentNode == null) {
                    String parentName = nameMap.get(parentId);
                    String grantId = nodeMap.get(parentId);
                    if (StringUtils.isEmpty(grantId))
                        grantId = rootNode.getId();
                    parentNode = new TreeNode(grantId, parentId, parentName);

                    rootNode.addChild(parentNode);
                    forAddNodes.add(parentNode);
                }

                TreeNode forAddNode = new TreeNode(parentId, id, text);
                parentNode.addChild(forAddNode);
                forAddNodes.add(forAddNode);
            }
		}

		if (entityMap != null && !entityMap.isEmpty()) {
		    List<String> entityIds = new ArrayList<String>(entityMap.size());
			for (Map<String, Object> entityNode : entityMap) {
				String id = entityNode.get("id").toString();
				// Duplicate entity ids within the same call are processed once.
				if (entityIds.contains(id))
				    continue;
				entityIds.add(id);

				String parentId = entityNode.get(PROP_PARENTID).toString();
				String text = entityNode.get("text").toString();

                // A missing parent app is created together with its cloud ancestor from the two
                // maps, and the cloud is added directly under the root when it is not already
                // present.
                TreeNode parentNode = rootNode.getTreeNode(parentId, 2);
                if (parentNode == null) {
                    String parentName = nameMap.get(parentId);
                    String grantId = nodeMap.get(parentId);
                    parentNode = new TreeNode(grantId, parentId, parentName);

                    // 挂载上级节点
                    TreeNode grantNode = rootNode.getTreeNode(grantId, 1);
                    if (grantNode == null) {
                        String grantName = nameMap.get(grantId);
                        grantNode = new TreeNode(rootNode.getId(), grantId, grantName);
                        rootNode.addChild(grantNode);
                        forAddNodes.add(grantNode);
                    }
                    grantNode.addChild(parentNode);
                    forAddNodes.add(parentNode);
                }

                // The parent is ensured before this check, so an entity already in the tree is
                // skipped only after its ancestors exist.
                if (rootNode.getTreeNode(id, 3) != null)
                    continue;

                TreeNode forAddNode = new TreeNode(parentId, id, text);
                parentNode.addChild(forAddNode);
                forAddNodes.add(forAddNode);
			}
		}

        // Only the nodes created during this call are sent to the control; the whole tree,
        // including older nodes, is then cached for the constructor's scheme.
        treeview.addNodes(forAddNodes);

        pageCache.put(PAGECACHE_TREENODE_ASSIGNED + "_" + curAdminType, SerializationUtils.toJsonString(rootNode));
        treeview.expand("root#FIRST");
		// This id equals AdminSchemePermTreeView.ROOT_NODE, the system cloud node.
		treeview.expand("cloud#83bfebc800000bac");
	}

	/* 创建根节点*/
	private TreeNode createRootNode() {
		// The root has an empty parent id and the fixed id "root#FIRST", which updateTree expands.
		return new TreeNode("", "root#FIRST", new LocaleString(getNAME_FUNCPERM()).toString());
	}

	/* 刷新树*/
	public TreeNode refreshTreeView() {
		/* 创建首层*/
		TreeNode rootNode = createRootNode();
		// The control is cleared before the new root is added, so nodes from a previously shown
		// scheme disappear. The returned root is the node that updateTree builds on.
		treeview.deleteAllNodes();
		treeview.addNode(rootNode);
        return rootNode;
	}

	public void uncheckNode(String rootNodeId){
	    this.treeview.uncheckNode(rootNodeId);
    }

}
