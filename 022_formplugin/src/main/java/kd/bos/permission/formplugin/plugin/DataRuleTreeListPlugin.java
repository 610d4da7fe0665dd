/*
 * Builds a left-hand tree of clouds, apps and forms beside the data rule list, and narrows the
 * list to the node the user clicks. Node ids take the form level, then "_split_", then the real
 * id: level 1 is a cloud, level 2 an app and level 3 a form, under a root with id "0".
 * afterCreateNewData loads the clouds. Expanding a node lazily loads its apps or forms through
 * queryTreeNodeChildren, and a per-node page cache flag makes each node load only once. A click
 * stores a serialized QFilter in the page cache, which setFilter later adds to the list query. A
 * refresh replays the click, and adding a new rule while a form node has focus passes that form's
 * app and entity to the new bill.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 数据规则树列表
 */
public class DataRuleTreeListPlugin extends StandardTreeListPlugin implements TreeNodeQueryListener,TreeNodeClickListener {
	private static final String	ID_SPLIT = "_split_";
	private static final Log	logger = LogFactory.getLog(DataRuleTreeListPlugin.class);
	private static final String	TREEVIEW_LEFTTREE = "treeview";
	public static final String	FSP_CUSTPARAM_ENTITYNUM = "formShowCustomParam_entityNum";
	public static final String	FSP_CUSTPARAM_APPID = "formShowCustomParam_appId";
	/**
	 * Page cache key for the serialized QFilter built by the last tree click; treeNodeClick writes
	 * or removes it, and setFilter reads it.
	 */
	public static final String	PGCACHE_LEFTTREE_QLIFTER_JSON = "pageCache_LeftTree_QFilter_Json";
	/**
	 * Prefix for the per-node "children loaded" flags; the full key is this prefix, "_" and the
	 * node id.
	 */
	public static final String	PGCACHE_HASQUERYCHILDREN_PREFIX = "pageCache_LeftTree_hasQueryChildren_prefix";
	private static final String PROP_NUMBER = "number";
	private static final String PROP_ENTITY = "entity";

	@Override
	public void registerListener(EventObject e) {
		// Listeners are registered only when the form actually has the tree control.
		TreeView tv = getControl(TREEVIEW_LEFTTREE);
		if (tv != null) {
			tv.addTreeNodeQueryListener(this);
			tv.addTreeNodeClickListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.initTree();
		this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanel_treebtn" });
	}

	/**
	 * 初始化索引树
	 */
	private void initTree() {
		TreeView tree = this.getView().getControl(TREEVIEW_LEFTTREE);
		if (tree != null) {
			// Clears existing nodes first, so running the init again does not add a second root.
			tree.deleteAllNodes();
			List<Map<String, String>> bizCloudNodeList = this.getBizCloud(); 
			this.loadTreeRootData(bizCloudNodeList);
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
		Map<String,Object> map = tv.getTreeState().getFocusNode();
		BillShowParameter bsp = e.getParameter();
		// Applies only when adding a new bill while the focused node is a form (level 3). For
		// example, focus "3_split_F" under parent "2_split_A" gives entityId F and appId A.
		if (bsp.getStatus().equals(OperationStatus.ADDNEW) && map != null && map.get("id") != null && "3".equals(String.valueOf(map.get("id")).split("_split_")[0])) {
			String entityId = String.valueOf(map.get("id")).split("_split_")[1];
			String appId = String.valueOf(map.get("parentid")).split("_split_")[1];
			// Creates the params map when there is none, so the setCustomParam calls below have a
			// map to write into.
			if (bsp.getCustomParams()==null){
				bsp.setCustomParams(new HashMap<>());
			}
			Map<String,String> entityInfoMap = this.getBizObjectById(entityId);
			bsp.setCustomParam(FSP_CUSTPARAM_APPID, appId);
			// The "number" value is the fid of the main entity info row. If no row matches,
			// getBizObjectById returns an empty map and null is passed.
			bsp.setCustomParam(FSP_CUSTPARAM_ENTITYNUM, entityInfoMap.get("number"));
		}
	}

	/**
	 * Returns the visible clouds, named in the current language. A cloud is kept only if it has a
	 * visible, deployed app with a non-template bill or base form. Blacklisted clouds and apps are
	 * excluded.
	 */
	private List<Map<String, String>> getBizCloud() {
		String localeid = RequestContext.get().getLang().name();
		StringBuilder sql = new StringBuilder();
		//拼装可视的云
		sql.append("select a.fid, al.fname ");
		sql.append(" from t_meta_bizcloud a ");
		sql.append(" inner join t_meta_bizcloud_l al ");
		sql.append(" on a.fid = al.fid ");
		// The language enum name is inserted directly as the locale id to match.
		sql.append(" where al.flocaleid = '").append(localeid).append("' ");
		sql.append(" and a.fvisible = '1' ");
		String cloudBlacklist = RunModeServiceHelper.getCloudIdsFromBlackList();
		if(StringUtils.isNotEmpty(cloudBlacklist)){
			sql.append(" and a.fid not in (").append(cloudBlacklist).append(") ");
		}
		//判断是否有扩展或下面是否有可用的单据或单据主实体
		sql.append(" and ( exists ( ");
		sql.append(" \tselect 1 from t_meta_entitydesign e ");
		sql.append(" \tleft join t_meta_bizunitrelform b ");
		sql.append(" \ton e.fid = b.fformid ");
		sql.append(" \tleft join t_meta_bizapp c ");
		sql.append(" \ton b.fbizappid = c.fid  ");
		sql.append(" \tLEFT JOIN t_meta_mainentityinfo f  ");
		sql.append(" \ton f.fdentityid = b.fformid  ");
		sql.append(" \twhere e.fmodeltype IN ('BillFormModel', 'BaseFormModel') ");
		sql.append(" \tand  c.fbizcloudid = a.fid ");
		sql.append(" \tand  c.fvisible = '1' ");
		sql.append(" \tand  c.fdeploystatus = '2' ");
		sql.append(" \tand  e.fistemplate = '0'  ");
		//过滤运行模式
		String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
		if(StringUtils.isNotEmpty(appBlacklist)){
			sql.append("    and  c.fid not in(").append(appBlacklist).append(") ");
		}
		sql.append("   )");
		// Closes the EXISTS and the surrounding AND group; ordering by fseq keeps the configured
		// cloud order.
		sql.append(" ) order by a.fseq asc");
		return DB.query(DBRoute.meta, sql.toString(), null,
				new ResultSetHandler<List<Map<String, String>>>() {
					@Override
					public List<Map<String, String>> handle(ResultSet resultSet) throws SQLException {
						List<Map<String, String>> bizCloudList = new ArrayList<>(50);
						while (resultSet.next()) {
							Map<String, String> bizCloudMap = new HashMap<>();
							// The "1_split_" prefix marks the node as a cloud, so the expand and
							// click handlers can split out the level and the cloud id.
							bizCloudMap.put("id", "1_split_"  + resultSet.getString(1));
							bizCloudMap.put("name", resultSet.getString(2));
							bizCloudList.add(bizCloudMap);
						}
						return bizCloudList;
					}
				});
	}

	/**
	 * 加载根节点
	 */
	private void loadTreeRootData(List<Map<String, String>> treeData) {
		TreeView tree = getView().getControl(TREEVIEW_LEFTTREE);
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setText(ResManager.loadKDString("全部", "DataRuleTreeListPlugin_0", "bos-permission-formplugin", new Object[0]));
		// Root id "0" is the value treeNodeClick treats as "show everything" and clears the tree
		// filter for.
		root.setId("0");
		root.setIsOpened(true);
		for (Map<String, String> subData : treeData) {
			TreeNode newNode = new TreeNode();
			String id = subData.get("id");
			String name = subData.get("name");
			newNode.setParentid("");
			newNode.setId(id);
			newNode.setText(name);
			// An empty child list lets the cloud node show as expandable before its apps have been
			// queried.
			newNode.addChildren(new ArrayList<>());
			newNode.setData(1);
			root.addChild(newNode);
		}
		tree.addNode(root);
		tree.focusNode(root);
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
		TreeView treeView = (TreeView) treeNodeEvent.getSource();
		String parentId = String.valueOf(treeNodeEvent.getNodeId());
		// Skips a node whose children are already loaded, so expanding it again adds no duplicate
		// children. The flag is set before loading, so a node that loads nothing is not queried
		// again.
		if (ifLeftTreeNodeHasLoadChildren(parentId)) {
			return;
		}
		recordLeftTreeNodeHasLoad(parentId);
		String localeid = RequestContext.get().getLang().name();
		// Splits, for example, "2_split_A" into level 2 and parentTrueId "A".
		int level = Integer.parseInt(parentId.split("_split_")[0]);
		String parentTrueId = parentId.split("_split_")[1];
		DynamicObject[] load = null;
		QFilter[] qfArr = new QFilter[1];
		if (level == 1) {
			// Under a cloud, loads the apps that have usable forms, ordered by sequence. The ids
			// are master ids, so an extension app shows as its original.
			List<String> ids = findBizappExistsEntity(parentTrueId);
			qfArr[0] = new QFilter("id", "in", ids);
			qfArr = RunModeServiceHelper.getAppIdBlacklistFilters(qfArr, "id");
			load = BusinessDataServiceHelper.load("bos_devportal_bizapp", "", qfArr, "sequence"); 
		} else if (level == 2) {
			// Under an app, collects the forms of the app and all its extension apps.
			List<String> allExtAppId = getAllExtAppId(parentTrueId);
			allExtAppId.add(parentTrueId);
			qfArr[0] = new QFilter("bizapp", "in", allExtAppId);
			qfArr = RunModeServiceHelper.getEntityIdBlacklistFilters(qfArr, "form");
			load = BusinessDataServiceHelper.load("bos_devportal_unitrelform", "form", qfArr);
			//过滤没有主实体的单据
			int loadSize = load.length;
			Set<Object> idSet = new HashSet<>(loadSize);
			for(DynamicObject dynamicObject : load) {
				idSet.add(dynamicObject.get("form"));
			}
			QFilter[] qFilters = {new QFilter("dentityid", "in", idSet)};
			DynamicObject[] entitys = BusinessDataServiceHelper.load("bos_entityinfo", "id,modeltype,dentityid", qFilters);
			int entitysSize = entitys.length;
			idSet = new HashSet<>(entitysSize);
			for(DynamicObject dynamicObject : entitys) {
				idSet.add(dynamicObject.get("dentityid"));
			}
			List<DynamicObject> list = new ArrayList<>();
			for (DynamicObject dynamicObject : load) {
				if (idSet.contains(dynamicObject.get("form"))) {
					list.add(dynamicObject);
				}
			}
			// Copies the filtered rows back into an array so the shared loop below can use load.
			load = new DynamicObject[list.size()];
			int i = 0;
			for (DynamicObject dynamicObject : list) {
				load[i++] = dynamicObject;
			}
		}
		// Nothing is added when no apps or forms were found. Nothing is added for a level-3 node
		// either, because load stays null.
		if (ArrayUtils.isEmpty(load)) {
			return;
		}
		for (DynamicObject obj : load) {
			TreeNode childrenDataTree = new TreeNode();
			childrenDataTree.setParentid(String.valueOf(parentId));
			ILocaleString name = null;
			if (level == 1) {
				childrenDataTree.addChildren(new ArrayList<>());
				childrenDataTree.setId("2_split_" + (String) obj.get("id"));
				// The app name comes from the app metadata cache and is shown in the current
				// locale.
				name = AppMetadataCache.getAppInfo(obj.get("id") + "").getName();
				childrenDataTree.setText(name.get(localeid));
			} 
			else if(level == 2){
				String formId = (String)obj.get("form");
				Map<String,String> map = this.getBizObjectById(formId);
				// An empty map means the form has no main entity info row matching the language,
				// non-template and model type rules, so no node is created for it.
				if(!map.isEmpty()) {
					childrenDataTree.setId("3_split_" + formId);
					childrenDataTree.setText(map.get("name"));
				}else {
					childrenDataTree = null;
				}
			}
			if(childrenDataTree != null) {
				treeView.addNode(childrenDataTree);
			}
		}
	}

	/**
	 * Finds deployed apps in the given cloud that own at least one non-template bill or base form.
	 * Each app contributes its master id when it has one, otherwise its own id; the set merges
	 * duplicates.
	 */
	private List<String> findBizappExistsEntity(String bizCloudId) {
		StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.FID, A.FMASTERID ");
        sql.append(" FROM T_META_BIZAPP A");
        sql.append(" WHERE A.FBIZCLOUDID = ?");
        //过滤掉未发布的应用
    	sql.append(" AND a.fdeploystatus = '2' ");
        //判断是否有扩展或下面是否有可用的单据或单据主实体
        sql.append(" AND ( EXISTS (  ");
        sql.append(" \tSELECT 1 FROM T_META_ENTITYDESIGN E");
        sql.append(" \tLEFT JOIN T_META_BIZUNITRELFORM B  ");
        sql.append(" \tON E.FID = B.FFORMID  ");
        sql.append(" \tLEFT JOIN t_meta_mainentityinfo f  ");
        sql.append(" \ton f.fdentityid = b.fformid  ");
        sql.append(" \tWHERE  B.FBIZAPPID = A.FID ");
        sql.append(" \tAND E.FMODELTYPE IN ('BillFormModel', 'BaseFormModel') ");
        sql.append(" \tAND e.FISTEMPLATE = '0' ) ");
        sql.append(" )");
        String[] filters = { bizCloudId};
		Set<String> idSet = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Set<String>>() {
			@Override
			public Set<String> handle(ResultSet resultSet) throws SQLException {
				Set<String> ids = new HashSet<>();
				while (resultSet.next()) {
					String id = resultSet.getString(1);
					String masterid = resultSet.getString(2);
					if (StringUtils.isNotEmpty(masterid))
						ids.add(masterid);
					else
						ids.add(id);
				}
				return ids;
			}
		});
		return new ArrayList<>(idSet);
	}

	/**
	 * 根据原始应用id获取到所有扩展应用id
	 * @param originalAppId
	 */
	private static List<String> getAllExtAppId(String originalAppId) {
        // Extension apps are those whose master is the given app, excluding the app itself. The
        // result is empty when the app has no extensions.
        StringBuilder sb = new StringBuilder("select fid from t_meta_bizapp where fmasterid = ? ").append(" and fid <> ? ");
        List<String> result = new ArrayList<>();
        Object[] params = {originalAppId, originalAppId};
        DB.query(DBRoute.meta, sb.toString(),params, new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet resultSet) throws SQLException {
                while (resultSet.next()) {
                    result.add(resultSet.getString("fid"));
                }
                return null;
            }
        });
        return result;
    }

	/**
	 * 根据单据id获取单据item
	 */
	private Map<String, String> getBizObjectById(String id) {
		// Returns "number" (the main entity info fid) and "name" (in the current language) for the
		// given form id. The map is empty when no row matches; if several rows match, the last one
		// read wins.
		Map<String, String> map = null;
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT a.fid, b.fname from t_meta_mainentityinfo a ");
		sql.append(" INNER JOIN t_meta_mainentityinfo_l b on (a.fid = b.fid and b.flocaleid = ?) ");
		sql.append(" where a.fdentityid = ? ");
		sql.append(" and a.fistemplate = '0'  ");
		sql.append(" and a.fmodeltype in ('BaseFormModel', 'BillFormModel') ");
		String[] filters = { RequestContext.get().getLang().name(), id};
		map = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<Map<String, String>>() {
                    @Override
                    public Map<String, String> handle(ResultSet resultSet) throws SQLException {
                    	Map<String, String> result = new HashMap<>(10000);
						while (resultSet.next()) {
							result.put(PROP_NUMBER, resultSet.getString("fid"));
							result.put("name", resultSet.getString("fname"));
						}
                        return result;
                    }
                });
		return map;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
		QFilter q = null;
		String nodeId = (String) treeNodeEvent.getNodeId();
		String parentNodeId = (String) treeNodeEvent.getParentNodeId();
		TreeView leftTree = (TreeView) treeNodeEvent.getSource();
		String id = String.valueOf(nodeId);
		// Clicking the root, or the fixed id checked here, removes the stored filter so the list
		// shows all rules.
		if ("0".equals(id) || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {//当点击根节点的时候
			getPageCache().remove(PGCACHE_LEFTTREE_QLIFTER_JSON);
			return;
		}
		// Any other node id must contain the separator; the level picks the branch below.
		int level = Integer.parseInt(id.split("_split_")[0]);
		String trueId = id.split("_split_")[1];

		// For a cloud, collects the numbers of all non-template forms in the cloud's visible apps.
		// App-blacklist filtering is applied only when a blacklist exists.
		if (level == 1) {//属于第一级的时候，表单应该包含该云下面的所有应用
            String sql = "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?"
                + "\tand  c.fvisible = '1' and a.fistemplate = '0' ";
            //过滤运行模式
            String appBlacklist = RunModeServiceHelper.getAppIdFromBlacklist();
            if(StringUtils.isNotEmpty(appBlacklist)){
            	sql = "select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid  left join t_meta_bizapp c on b.fbizappid = c.fid where c.fbizcloudid = ?"
        				+ "\tand  c.fvisible = '1' and a.fistemplate = '0' and c.fid not in (" + appBlacklist + ")";
            }
            String[] filters = { trueId };
            List<String> formIdList = DB.query(DBRoute.meta, sql, filters, new ResultSetHandler<List<String>>() {
                @Override
                public List<String> handle(ResultSet resultSet) throws SQLException {
                        List<String> result = new ArrayList<>(8000);
                        while (resultSet.next()) {
                            result.add(resultSet.getString("fnumber"));
                        }
                        return result;
                }
            });
            q = new QFilter(PROP_ENTITY, "in", formIdList);
            // The filter is stored in serialized form so setFilter can rebuild it on a later
            // request.
            this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
            // Requests the clicked node's children from the tree; the per-node flag keeps this
            // from loading them twice.
            leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
		} else if (level == 2) {//包含所有该扩展和原始应用下面的所有表单
			// Builds one placeholder per app. For example, with two extensions the clause becomes
			// "in (? ,? ,? )" and filters holds [trueId, ext1, ext2].
			StringBuilder sql = new StringBuilder("select a.fnumber from t_meta_entitydesign a left join t_meta_bizunitrelform b on a.fid = b.fformid where a.fistemplate = '0' and b.fbizappid in (?");
			List<String> allExtAppId = getAllExtAppId(trueId);
            String[] filters = new String[allExtAppId.size() + 1];
			for (int i = 0; i < allExtAppId.size() + 1; i++) {
				if (i == 0) {
					filters[0] = trueId;
				} else {
					sql.append(" ,? ");
					filters[i] = allExtAppId.get(i - 1);
				}
			}
			sql.append(" ) ");
			//过滤运行模式
			String appNumber = AppMetadataCache.getAppNumberById(trueId);
			String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
			if(StringUtils.isNotEmpty(entityNumBlacklist)) {
				sql.append(" and a.fnumber not in (").append(entityNumBlacklist).append(')');
			}
			List<String> formIdList = DB.query(DBRoute.meta, sql.toString(), filters, new ResultSetHandler<List<String>>() {
				@Override
				public List<String> handle(ResultSet resultSet) throws SQLException {
					List<String> result = new ArrayList<>(200);
					while (resultSet.next()) {
						result.add(resultSet.getString("fnumber"));
					}
					return result;
				}
			});
			q = new QFilter(PROP_ENTITY, "in", formIdList);
			this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
			leftTree.queryTreeNodeChildren(parentNodeId, nodeId);
		} else if (level == 3) {//该表单
			// For a form, the list is narrowed to rules whose entity equals the main entity info
			// fid; the value is null if no row matches.
			Map<String, String> map = this.getBizObjectById(trueId);
			q = new QFilter(PROP_ENTITY, "=", map.get(PROP_NUMBER));
			this.getPageCache().put(PGCACHE_LEFTTREE_QLIFTER_JSON, q.toSerializedString());
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String opKey = e.getOperateKey();
		// On refresh, the click on the focused node is replayed so the stored filter is rebuilt
		// from current metadata.
		if ("refresh".equals(opKey)) {
			TreeView tv = this.getControl(TREEVIEW_LEFTTREE);
			Map<String,Object> focusNode = tv.getTreeState().getFocusNode();
			String nodeId =  (String) focusNode.get("id");
			String parentId = (String)focusNode.get("parentid");
			tv.treeNodeClick(parentId, nodeId);
		} else if ("disable".equals(opKey) || "enable".equals(opKey)) {
			// Enabling or disabling rules drops all data rule cache entries, so cached rules do
			// not go stale.
			DataRuleCache.removeAllCache();
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		//加入关联表单过滤
		String leftTreeQFilterJson = this.getPageCache().get(PGCACHE_LEFTTREE_QLIFTER_JSON);
		if (StringUtils.isNotEmpty(leftTreeQFilterJson)) {
			// Adds the tree's filter only after a non-root node has been clicked; otherwise the
			// key is absent and no filter is added.
			e.getQFilters().add(QFilter.fromSerializedString(leftTreeQFilterJson));
		}
		//加入数据规则实体默认过滤条件
		e.getQFilters().add(new QFilter("isdetail", "=", "1"));
		e.getQFilters().add(new QFilter("id", "!=", -1L));
	}

	/**
	 * 记录树的节点已经载入过子节点数据
	 */
	private void recordLeftTreeNodeHasLoad(String parentNodeId) {
		// Written before the children are loaded; ifLeftTreeNodeHasLoadChildren checks this "1"
		// value.
		getPageCache().put(PGCACHE_HASQUERYCHILDREN_PREFIX + "_" + parentNodeId, "1");
	}

	/**
	 * 判断树的某个节点是否已经载入过子节点数据
	 */
	private boolean ifLeftTreeNodeHasLoadChildren(String parentNodeId) {
		// A missing key means the node has not been expanded yet on this page.
		String hasLoadFlag = getPageCache().get(PGCACHE_HASQUERYCHILDREN_PREFIX + "_" + parentNodeId);
		if ("1".equals(hasLoadFlag)) { // 已经载入过子节点数据
			return true;
		}
		return false;
	}
}
