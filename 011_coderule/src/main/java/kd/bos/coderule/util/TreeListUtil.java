package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.newedit.PageCacheUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;

/**
 * The cloud → app → form tree of the code-rule lists, read from the design-time metadata. Node ids
 * carry their level: "1_split_" a cloud, "2_split_" an app, "3_split_" a form. Every node put on
 * the tree is remembered in the page cache under "coderule_tree_nodes", so a node is added once.
 */
public class TreeListUtil {

	/**
	 * The page-cache key of the set of node ids already on the tree. addNodes reads it and adds to
	 * it.
	 */
	public static final String TREE_NODES = "coderule_tree_nodes";

	private static final String SPLIT = "_split_";

	/** Opens the form with the parameters, the close callback and, when given, the status. */
	public static void showForm(IFormView view, String formId, Map<String, Object> params, CloseCallBack closeCallBack,
			ShowType showType, OperationStatus status) {
		// A null params, callback or status leaves that part of the parameter as a new
		// FormShowParameter has it.
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(formId);
		parameter.getOpenStyle().setShowType(showType);
		if (params != null) {
			parameter.setCustomParams(params);
		}
		if (closeCallBack != null) {
			parameter.setCloseCallBack(closeCallBack);
		}
		if (status != null) {
			parameter.setStatus(status);
		}
		view.showForm(parameter);
	}

	/** Every cloud not on the blacklist, by number; each can be expanded to its apps. */
	public static List<TreeNode> getAllCloudNodes(IPageCache pageCache) {
		StringBuilder sql = new StringBuilder("select a.fid, al.fname, a.fnumber from t_meta_bizcloud a left join t_meta_bizcloud_l al on a.fid = al.fid and al.flocaleid = ?");
		// trimList turns a null list into "", and a blank list adds no filter, so "not in ()" is
		// never written. For example, ",C9," becomes "C9".
		String blacklist = trimList(StandradSettingUtil.getBlackListIdsAtCloud());
		if (StringUtils.isNotBlank(blacklist)) {
			sql.append(" where a.fid not in (").append(blacklist).append(')');
		}
		sql.append(" order by a.fnumber");
		// The only parameter is the locale of the name join. Clouds hang under the root id "0" at
		// level "1".
		return nodes(sql.toString(), new Object[] { RequestContext.get().getLang().name() }, "0", "1");
	}

	/** The visible apps of the cloud (not extensions of another app) that are not on the blacklist. */
	public static List<TreeNode> getAppNodesByCloudId(IPageCache pageCache, String cloudNodeId) {
		StringBuilder sql = new StringBuilder("select a.fid, al.fname, a.fnumber from t_meta_bizapp a left join t_meta_bizapp_l al on a.fid = al.fid and al.flocaleid = ?"
				+ " where a.fbizcloudid = ? and a.fvisible = '1' and (a.fmasterid is null or a.fmasterid = '' or a.fmasterid = a.fid)");
		String blacklist = trimList(StandradSettingUtil.getBlackListIdsAtApp());
		if (StringUtils.isNotBlank(blacklist)) {
			sql.append(" and a.fid not in (").append(blacklist).append(')');
		}
		sql.append(" order by a.fnumber");
		// The cloud's node id, e.g. "1_split_C1", is stripped to "C1" for the query. The node
		// itself stays the parent id.
		return nodes(sql.toString(), new Object[] { RequestContext.get().getLang().name(), trueId(cloudNodeId) }, cloudNodeId, "2");
	}

	/** The forms of the app and of its extension apps that are not templates nor on the blacklist. */
	public static List<TreeNode> getFormNodesByAppId(IPageCache pageCache, String appNodeId) {
		String appId = trueId(appNodeId);
		List<Object> params = new ArrayList<>();
		params.add(RequestContext.get().getLang().name());
		params.add(appId);
		// distinct, because a form related both to the app and to one of its extensions would come
		// back twice.
		StringBuilder sql = new StringBuilder("select distinct f.fid, fl.fname, f.fnumber from t_meta_formdesign f"
				+ " inner join t_meta_bizunitrelform r on f.fid = r.fformid"
				+ " left join t_meta_entitydesign e on e.fid = f.fid"
				+ " left join t_meta_formdesign_l fl on f.fid = fl.fid and fl.flocaleid = ?"
				+ " where (e.fistemplate is null or e.fistemplate = '0') and r.fbizappid in (?");
		// One placeholder per extension app. For example, master A1 with extensions E1 and E2
		// gives "in (?, ?, ?)" and params [lang, A1, E1, E2].
		for (String extAppId : getAllExtAppId(appId)) {
			sql.append(", ?");
			params.add(extAppId);
		}
		sql.append(')');
		// This blacklist holds form numbers, not ids, and is looked up by the master app's id.
		String blacklist = trimList(StandradSettingUtil.getBlackListNumbersAtEntity(appId));
		if (StringUtils.isNotBlank(blacklist)) {
			sql.append(" and f.fnumber not in (").append(blacklist).append(')');
		}
		sql.append(" order by f.fnumber");
		return nodes(sql.toString(), params.toArray(), appNodeId, "3");
	}

	private static List<TreeNode> nodes(String sql, Object[] params, String parentId, String level) {
		return DB.query(DBRoute.meta, sql, params, rs -> {
			List<TreeNode> nodes = new ArrayList<>();
			while (rs.next()) {
				// The name join is a left join, so a form, app or cloud with no name in the
				// request language shows its number.
				String name = StringUtils.isBlank(rs.getString(2)) ? rs.getString(3) : rs.getString(2);
				// The id is level, separator and fid. For example, level "3" and fid "F1" give
				// "3_split_F1".
				TreeNode node = new TreeNode(parentId, level + SPLIT + rs.getString(1), name);
				if (!"3".equals(level)) {
					// clouds and apps load their children when expanded
					node.setChildren(new ArrayList<TreeNode>());
				}
				nodes.add(node);
			}
			return nodes;
		});
	}

	/** The number and name of the form with this id; an unknown id gives an empty map. */
	public static Map<String, String> getBizObjectById(String formId) {
		// Only the first row is read. Without a localized name, "name" maps to null.
		return DB.query(DBRoute.meta, "select f.fnumber, fl.fname from t_meta_formdesign f left join t_meta_formdesign_l fl on f.fid = fl.fid and fl.flocaleid = ? where f.fid = ?",
				new Object[] { RequestContext.get().getLang().name(), formId }, rs -> {
					Map<String, String> map = new HashMap<>(2);
					if (rs.next()) {
						map.put("number", rs.getString(1));
						map.put("name", rs.getString(2));
					}
					return map;
				});
	}

	/** The ids of the apps that extend the app (their master is it). */
	public static List<String> getAllExtAppId(String appId) {
		// Excludes the app itself, since a master may carry its own id as fmasterid.
		return DB.query(DBRoute.meta, "select fid from t_meta_bizapp where fmasterid = ? and fid <> ?", new Object[] { appId, appId }, rs -> {
			List<String> ids = new ArrayList<>();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			return ids;
		});
	}

	public static void addNodes(IPageCache pageCache, TreeView tree, List<TreeNode> nodes) {
		addNodes(pageCache, tree, nodes, null);
	}

	/** Adds the nodes not on the tree yet (under the parent, when given) and remembers them. */
	public static void addNodes(IPageCache pageCache, TreeView tree, List<TreeNode> nodes, String parentId) {
		// Nothing to add: the tree is not called and the cached set is left unchanged.
		if (nodes == null || nodes.isEmpty()) {
			return;
		}
		Set<Object> loaded = PageCacheUtil.getSetFromPageCache(pageCache, TREE_NODES);
		List<TreeNode> added = new ArrayList<>();
		Set<Object> ids = new LinkedHashSet<>();
		for (TreeNode node : nodes) {
			// Only ids from earlier calls are checked here, not repeats within this list.
			if (loaded.contains(node.getId())) {
				continue;
			}
			// A given parent replaces the parent the node was built with.
			if (parentId != null) {
				node.setParentid(parentId);
			}
			added.add(node);
			ids.add(node.getId());
		}
		tree.addNodes(added);
		// Only the ids added by this call are put into the cached set.
		PageCacheUtil.addSetToPageCache(pageCache, TREE_NODES, ids);
	}

	private static String trueId(String nodeId) {
		// "2_split_A1" gives "A1". An id without the separator is used as it is.
		return nodeId.contains(SPLIT) ? nodeId.split(SPLIT)[1] : nodeId;
	}

	/** A blacklist as the settings give it, without the separators left at its ends. */
	private static String trimList(String list) {
		// A null list counts as "no blacklist".
		if (list == null) {
			return "";
		}
		String trimmed = list.trim();
		// The outer whitespace is trimmed first, then stray commas at both ends. For example, "
		// ,a,b, " becomes "a,b".
		while (trimmed.startsWith(",")) {
			trimmed = trimmed.substring(1);
		}
		while (trimmed.endsWith(",")) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		return trimmed;
	}
}
