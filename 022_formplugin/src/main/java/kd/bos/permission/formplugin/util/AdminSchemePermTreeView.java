/*
 * Builds the full tree of system-cloud apps and their entities from which admin schemes are
 * assigned, and caches it for the page. refreshTreeView first reuses a serialized tree from the
 * page cache. Otherwise it joins metadata and permission queries into app and entity rows, filters
 * them, and builds a root, app, entity tree through createNode. createNode also fills nameMap
 * (node id to label) and nodeMap (node id to parent id). After a build, the tree, both maps and
 * the entity number set are written to the page cache, where AdminSchemeAssignedTreeView reads
 * nameMap and nodeMap.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class AdminSchemePermTreeView {
    private static final String SYS_CLOUD_ID = "83bfebc800000bac";
    private static final String PREFIX_CLOUD = "cloud#";
    /**
     * Root node id; the cloud app query below filters on the same SYS_CLOUD_ID.
     */
    public static final String ROOT_NODE = PREFIX_CLOUD+SYS_CLOUD_ID;
    private static final String PREFIX_APP = "app#";
    private static final String PREFIX_ENTITY = "entity#";
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
    private static final String PROP_ENTD_ID = "entd_id";
    private static final String PROP_ENTD_NUM = "entd_num";
    private static final String PROP_APP_ID = "app_id";

    /*树控件*/
    private TreeView treeview;
    /*页面缓存*/
    private IPageCache pageCache = null;
    /*节点的名称Map*/
    private Map<String, String> nameMap = null;
    /* 节点的上级映射*/
    private Map<String, String> nodeMap = null;
    /* 实体id*/
    private Set<String> entityIdSet = null;
    /**
     * Key under which the serialized full tree is kept, so later refreshes on the page skip the
     * queries.
     */
    private static final String PGCACHE_TREENODE_ALL_ADMINSCHEME = "pgcache_treenode_all_adminscheme";

	private static Log logger = LogFactory.getLog(AdminSchemePermTreeView.class);

    public AdminSchemePermTreeView(TreeView treeview) {
        this.treeview = treeview;
        pageCache = this.treeview.getView().getService(IPageCache.class);
    }

    /**
     * Loads the business cloud whose number is "SYS" and returns the name of the first result;
     * createRootNode calls it twice.
     */
    private String getSysCloudName() {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name", new QFilter[] {
                new QFilter("number", "=", "SYS")
        });
        return load[0].getString("name");
    }

    public void refreshTreeView() {
        nameMap = new HashMap<String, String>();
        nodeMap = new HashMap<String, String>();
        entityIdSet = new HashSet<String>();

        String allAdminSchemeTreeNodeCache = pageCache.get(PGCACHE_TREENODE_ALL_ADMINSCHEME);
        // On a cache hit the control is cleared and refilled from the cached tree. The maps were
        // just reset and recordCache is not called, so the earlier cached maps stay in place.
        if (StringUtils.isNotEmpty(allAdminSchemeTreeNodeCache)) {
            treeview.deleteAllNodes();
            TreeNode rootNode = SerializationUtils.fromJsonString(allAdminSchemeTreeNodeCache, TreeNode.class);
            treeview.addNode(rootNode);
            treeview.expand(ROOT_NODE);
            return;
        }

        // App ids that already have a node, so later entities of the same app go under the
        // existing node.
        Set<Object> appIds = new HashSet<Object>();

        String algoKeyPrefix = this.getClass().getName()+".adminSchemePermTreeViewRefresh.";
        DataSet bizUnitRelFormDS=null;
        DataSet bizObjAppDS=null;
        DataSet entityDesignDS=null;
        DataSet bizObjAppJoinEntityDesignDS=null;
        DataSet appEntDS=null;
        DataSet funcPermDS=null;
        DataSet entDS=null;
        DataSet appEntPermItemDS=null;
        DataSet cloudAppDS=null;
        DataSet finalDS=null;
        try {
            // App to form pairs: when the app's master id is a single space, the form's own app id
            // is used; otherwise the master id is used.
            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix+"bizUnitRelFormDS", DBRoute.meta, "SELECT case b.fmasterid when ' ' then a.fbizappid else b.fmasterid end burf_appid, a.fformid burf_formid FROM t_meta_bizunitrelform a left join t_meta_bizapp b on a.fbizappid = b.fid");
            // Permission app to entity-number rows joined with entity designs by number; the
            // result is app id and entity id pairs, combined with the rows above.
            bizObjAppDS = DB.queryDataSet(algoKeyPrefix+"bizObjAppDS", DBRoute.permission, "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            entityDesignDS = DB.queryDataSet(algoKeyPrefix+"entityDesignDS", DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS).on("entapp_entnum", "ent_num").select(new String[]{"entapp_appid", "ent_id"}).finish();
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
            StringBuilder sbEntSql = new StringBuilder()
                    .append(" select entd.FID entd_id, entd.fnumber entd_num ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ");
            // Only entity designs whose template flag is '0' are kept.
            entDS= DB.queryDataSet(algoKeyPrefix+"entDS", DBRoute.meta, sbEntSql.toString());
            // Matches form ids to entity design ids, keeping the app id with the entity number and
            // id.
            appEntPermItemDS = appEntDS
                    .join(entDS)
                    .on("burf_formid", "entd_id")
                    .select(new String[]{"burf_appid"},new String[]{"entd_num","entd_id"})
                    .finish();

            // Apps of the system cloud, restricted to the type, visibility and deploy status
            // values shown; the final join keeps only entities of these apps.
            StringBuilder sbCloudAppSql = new StringBuilder(300).append("select app.fid app_id, app.fnumber app_num ")
                    .append(" from t_meta_bizapp app ")
                    .append(" WHERE app.ftype = '0'  ")
                    .append(" AND app.FVISIBLE = '1' ")
                    .append(" AND app.FDEPLOYSTATUS = '2' ")
                    .append(" AND app.FBIZCLOUDID = ? ");
            cloudAppDS = DB.queryDataSet(algoKeyPrefix+"cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[]{SYS_CLOUD_ID});
            finalDS = appEntPermItemDS.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[]{"entd_num","entd_id"},new String[]{"app_id","app_num"})
                    .finish();


            // The control map comes from the page cache when present, and is then passed to
            // ifCtrlAndMatchDim with "DIM_ORG" before the rows are filtered.
            Map<String, String> ifControlMap = this.getIfSkipMap();
            TreeNode rootNode = createRootNode(); // 根节点名称
            List<String> entityHasLoad = new ArrayList<>(1000); // 树已加载的实体

            PermCommonUtil.ifCtrlAndMatchDim("DIM_ORG", ifControlMap);
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String entityNum = row.getString("entd_num");
                    // The excluded list is fetched again for every row.
                    List<String> excludedEntitys = PermCommonUtil.getAdminPermExcludedEntities();
                    // A row is skipped when its entity maps to "false", is excluded, or was
                    // already placed. Each entity therefore appears under only the first app row
                    // that reaches it: an entity in apps A and B with A's row first ends up only
                    // under A.
                    if ("false".equals(ifControlMap.get(entityNum)) || excludedEntitys.contains(entityNum) || entityHasLoad.contains(entityNum))
                        continue;
                    entityHasLoad.add(entityNum);
                    String appId = row.getString("app_id");
                    String appNum = row.getString("app_num");
                    String appLongId = PREFIX_APP + appId;
                    String appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();
                    String entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                    // Entity node id joins prefix, number and app id, e.g. number "ab" in app "12"
                    // gives "entity#ab@12".
                    String entityLongID = PREFIX_ENTITY + entityNum + "@" + appId;
                    entityIdSet.add(entityNum);
                    if (appIds.contains(appId)) {
                        TreeNode appNode = rootNode.getTreeNode(appLongId,1);
                        TreeNode entityNode = createNode(appLongId, entityLongID, entityName);
                        appNode.addChild(entityNode);
                    } else {
                        TreeNode appNode = createNode(ROOT_NODE, appLongId, appName);
                        rootNode.addChild(appNode);
                        TreeNode entityNode = createNode(appLongId, entityLongID, entityName);
                        appNode.addChild(entityNode);
                        appIds.add(appId);
                    }
                }

            // Unlike the cache-hit path, the control is not cleared before the built tree is
            // added.
            treeview.addNode(rootNode);
            treeview.expand(ROOT_NODE);

            pageCache.put(PGCACHE_TREENODE_ALL_ADMINSCHEME, SerializationUtils.toJsonString(rootNode));

            recordCache();
        }finally {
            // Every DataSet is closed here, whether the build finished or threw.
            PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS,funcPermDS,entDS,
                    appEntPermItemDS,cloudAppDS,finalDS});
        }
    }

    /* 记录缓存数据*/
    private void recordCache() {
        // These keys are the ones AdminSchemeAssignedTreeView reads back.
        pageCache.put("nameMap", SerializationUtils.toJsonString(nameMap));
        pageCache.put("nodeMap", SerializationUtils.toJsonString(nodeMap));
        pageCache.put("entityIdSet", SerializationUtils.toJsonString(entityIdSet));
    }

    /* 创建树节点*/
    private TreeNode createNode(String parentId, String nodeId, String nodeText) {
        // Every node built through here is recorded in both maps, which later lets the assigned
        // view rebuild ancestors from an id alone.
        TreeNode node = new TreeNode(parentId, nodeId, nodeText);
        nameMap.put(nodeId, nodeText);
        nodeMap.put(nodeId, parentId);
        return node;
    }

    /* 创建根节点*/
    private TreeNode createRootNode() {
        // The root gets the SYS cloud name and a nameMap entry, but no nodeMap entry, since its
        // parent id is empty.
        TreeNode rootNode = new TreeNode("", ROOT_NODE, getSysCloudName());
        nameMap.put(ROOT_NODE, getSysCloudName());
        return rootNode;
    }

    /**
     * Returns the map cached under "pgcache_EntityCtrlDim", or a new empty map. A map read from
     * the cache gets the marker FLAG_HASLOADEDFROMCACHE set to "1"; the marker goes only into the
     * returned map and is not written back.
     */
    public Map<String,String> getIfSkipMap(){
        Map<String,String> ifSkipMap=null;
        String ifSkipMapCacheStr = pageCache.get("pgcache_EntityCtrlDim");
        if(StringUtils.isEmpty(ifSkipMapCacheStr)){
            ifSkipMap = new HashMap<>();
        }else {
            ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr,Map.class);
            ifSkipMap.put(FLAG_HASLOADEDFROMCACHE,"1");
        }
        return ifSkipMap;
    }

    public void uncheckNode(String rootNodeId){
        this.treeview.uncheckNode(rootNodeId);
    }

}
