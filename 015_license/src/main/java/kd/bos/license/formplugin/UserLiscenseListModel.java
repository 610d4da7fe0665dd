/*
 * Backs a tree list page whose tree nodes are license function groups, each labelled with its
 * assigned and total seat counts. getTreeNodeChildNodes builds child nodes from LicenseGroupUtil
 * maps, using the key as the id and the value as the text. It extends each text through
 * UserLicenseGroupUtil.getLicenseNum and sorts the nodes by numeric id. The root tree and the
 * current node id live in fields and are mirrored into the page cache under keys derived from
 * pageId, so they outlive one model instance. setCache and setPluginProxy must run before the
 * methods that use pageCache or proxy. The proxy gets the first say in refreshNode and
 * getListFilter through events.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.ParentBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;

/**
 * 在线坐席分配列表模型
 *
 */
public class UserLiscenseListModel extends TreeListModel {
	/**
	 * getListFilter treats a current node with this id like the root and builds no group filter
	 * for it.
	 */
	public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	private String pageId;
	private ListViewPluginProxy proxy;
	private TreeNode rootNode;
	/**
	 * Holds "<pageId>.root", for example "p1.root" for page "p1", where the root tree is stored as
	 * JSON.
	 */
	private String rootNodeCacheKey;
	// 代理的页面缓存
	private IPageCache pageCache;
	/**
	 * Filled lazily from the cache key "<pageId>.currentnodeid"; after a reload from the cache it
	 * is a String even if a number was set.
	 */
	private Object currentNodeId;

	@Override
	public TreeNode getRoot() {
		// The in-memory root wins, and the cache is read only on a miss; with nothing cached the
		// result stays null.
		if (rootNode != null) {
			return rootNode;
		}
		String rootNodeStr = pageCache.get(rootNodeCacheKey);
		if (StringUtils.isNotBlank(rootNodeStr)) {
			rootNode = (TreeNode) SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
		}
		return rootNode;
	}

	public UserLiscenseListModel(String pageId, EntityType dataEntityType) {
		super(pageId, dataEntityType);
		this.pageId = pageId;
		rootNodeCacheKey = String.format("%s.root", pageId);
	}

	private TreeNode getTreeNode(Object nodeId) {
		// Without any root, whatever createRootNode builds is returned, whatever nodeId is asked
		// for.
		if (getRoot() == null) {
			return createRootNode();
		}
		return getRoot().getTreeNode(nodeId.toString(), 10);
	}

	/**
	 * 刷新指定的树节点
	 *
	 * @param nodeId 节点ID
	 * @return 刷新的节点
	 */
	@Override
	public TreeNode refreshNode(Object nodeId) {
		TreeNode node = getTreeNode(nodeId);
		if (node == null) {
			return node;
		}
		// Plugins may fill the child nodes through the event. Only a null list falls back to the
		// built-in lookup, so a plugin's empty list is kept.
		RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
		this.proxy.fireRefreshNode(e);
		List<TreeNode> list = e.getChildNodes();
		if (list == null) {
			list = getTreeNodeChildNodes(nodeId, node.getLongNumber());
		}
		// An empty child list is stored as null children, not as an empty list.
		if (list.size() > 0) {
			node.setChildren(list);
		} else {
			node.setChildren(null);
		}
		// The whole root tree is re-serialized so that the refreshed children survive into later
		// requests on the same page.
		pageCache.put(rootNodeCacheKey, SerializationUtils.toJsonString(rootNode));
		return node;
	}

	@Override
	public List<QFilter> getTreeFilter() {
		List<QFilter> filter = super.getTreeFilter();
		// Groups whose type equals "2" are kept out of the tree query.
		filter.add(new QFilter("type", "!=", "2"));
		return filter;
	}

	public List<TreeNode> getTreeNodeChildNodes(Object parentId, String longNumber) {
		GroupProp group = getGroupProp();
		if (group == null || parentId == null) {
			return new ArrayList<>(0);
		}
		// The root's children are the groups already bought. Deeper nodes list the type "1"
		// groups, and only if the group entity has a parent base-data property on its main entity.
		if (isRootTreeNode(parentId)) {
			Map<String, String> licenseGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
			List<TreeNode> nodes = new ArrayList<>();
			for (Map.Entry<String, String> entry : licenseGroup.entrySet()) {
				TreeNode treeNode = new TreeNode(parentId.toString(), entry.getKey(), entry.getValue());
				// Appends "(assigned/total)" to the text. getLicenseNum parses the id as a long,
				// so a non-numeric group key throws here.
				treeNode = UserLicenseGroupUtil.getLicenseNum(treeNode);
				if (treeNode != null) {
					nodes.add(treeNode);
				}
			}
			// Sorts ascending by integer id, so "3" comes before "12". If either id is not an int,
			// the pair counts as equal.
			nodes.sort(new Comparator<TreeNode>() {

				@Override
				public int compare(TreeNode tn1, TreeNode tn2) {
					int id1;
					int id2;
					try {
						id1 = Integer.parseInt(tn1.getId());
						id2 = Integer.parseInt(tn2.getId());
					} catch (NumberFormatException e) {
						return 0; // 转换失败,则认为两个值相同
					}
					return id1 - id2;
				}
			});
			return nodes;
		} else {
			boolean existParentFiled = false;
			for (IDataEntityProperty prop : group.getEntityType().getProperties()) {
				if ((prop.getParent() instanceof MainEntityType) && (prop instanceof ParentBasedataProp)) {
					existParentFiled = true;
					break;
				}
			}
			if (!existParentFiled) {
				return new ArrayList<>();
			}
			Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup("1");
			List<TreeNode> nodes = new ArrayList<>();
			for (Map.Entry<String, String> entry : licenseGroup.entrySet()) {
				TreeNode treeNode = new TreeNode(parentId.toString(), entry.getKey(), entry.getValue());
				treeNode = UserLicenseGroupUtil.getLicenseNum(treeNode);

				if (treeNode != null) {
					nodes.add(treeNode);
				}
			}
			nodes.sort(new Comparator<TreeNode>() {

				@Override
				public int compare(TreeNode tn1, TreeNode tn2) {
					int id1;
					int id2;
					try {
						id1 = Integer.parseInt(tn1.getId());
						id2 = Integer.parseInt(tn2.getId());
					} catch (NumberFormatException e) {
						return 0; // 转换失败,则认为两个值相同
					}
					return id1 - id2;
				}
			});
			return nodes;
		}
	}

	private boolean isRootTreeNode(Object nodeId) {
		if (this.getRoot() == null) {
			return false;
		}
		// Compares the root id with nodeId.toString() as strings, so a Long 5 matches a root id of
		// "5".
		return this.getRoot().getId().compareTo(nodeId.toString()) == 0;

	}

	public void setCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}

	private IPageCache getPageCache() {
		if (pageCache == null) {
			pageCache = new PageCache(pageId);
		}
		return pageCache;
	}

	public void setPluginProxy(ListViewPluginProxy proxy) {
		this.proxy = proxy;
	}

	@Override
	public Object getCurrentNodeId() {
		if (currentNodeId == null) {
			currentNodeId = pageCache.get(String.format("%s.currentnodeid", pageId));
		}
		return currentNodeId;
	}

	@Override
	public void setCurrentNodeId(Object currentNodeId) {
		this.currentNodeId = currentNodeId;
		// currentNodeId must be non-null, since its toString() is what gets cached.
		pageCache.put(String.format("%s.currentnodeid", pageId), currentNodeId.toString());
	}

	@Override
	public void setRoot(TreeNode root) {
		this.rootNode = root;
		pageCache.put(rootNodeCacheKey, SerializationUtils.toJsonString(root));
	}

	/**
	 * Reads the field directly, not getCurrentNodeId, so the result is null until this instance
	 * has set or loaded an id.
	 */
	public QFilter getListFilter() {
		if (currentNodeId == null) {
			return null;
		}

		BuildTreeListFilterEvent args = new BuildTreeListFilterEvent(this, currentNodeId);
		this.proxy.fireBuildTreeListFilter(args);
		// A cancelled event means the plugin decides: its first filter is used, or null if it
		// supplied none.
		if (args.isCancel()) {
			if (!args.getFilters().isEmpty()) {
				return ((QFilter) args.getFilters().get(0));
			}
			return null;
		}

		GroupProp prop = getGroupProp();
		// The root and ROOTNODEID select everything, so they get no filter.
		if ((prop != null) && !isRootTreeNode(currentNodeId) && !currentNodeId.equals(ROOTNODEID)) {
			Class<?> pkClass = prop.getDynamicComplexPropertyType().getPrimaryKey().getPropertyType();
			// A numeric primary key turns "1001" into Long 1001 for the filter; any other key type
			// is compared as a string.
			boolean number = (pkClass == int.class) || (pkClass == Integer.class) || (pkClass == long.class)
					|| (pkClass == Long.class);
			Object currNodeId = number ? Long.valueOf(Long.parseLong(String.valueOf(currentNodeId)))
					: currentNodeId.toString();
			return new QFilter(prop.getName(), "=", currNodeId);
		}
		return null;
	}

}
