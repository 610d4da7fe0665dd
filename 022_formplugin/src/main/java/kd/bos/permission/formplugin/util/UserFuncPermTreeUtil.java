/*
 * Keeps the "assigned permission" side of a permission assignment form: up to three tree controls
 * (function, field and data permission) drawn from a cloud, app, entity and permission-item
 * hierarchy held in page-cache maps. Database loads and nodes copied from the full permission tree
 * both go through queryDataBySQL. It fills nodeMap (parent to child ids), parentMap (child to
 * parent) and nodeIdAndNameMap from rows sorted by cloud, app, entity and item. Trees fill lazily:
 * after initListener, each expansion reads nodeMap through queryNode. Mutating methods end with
 * updateCache, which writes the maps back under keys built in the constructor.
 */
package kd.bos.permission.formplugin.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String CLOUD_APP_DS = "cloudAppDS";
    /**
     * Resolved on every call rather than held in a constant, so the root label follows the current
     * request's language; createRootNode uses it as the text of the root node.
     */
    public static String getNAME_ASSIGNED(){
        return ResManager.loadKDString("已分配", "UserFuncPermTreeUtil_0", SYSTEM_TYPE,new Object[0]);
    }
    private static final String STR_ADD_NODES = "_addNodes_";
    private static final String  STR_EXPAND = "_expand_";
    /**
     * Column aliases from here down are shared by the SQL select lists and by the DataSet join,
     * select and orderBy calls; the joins match columns by these exact names, so an alias must be
     * changed everywhere it appears.
     */
    private static final String FIELD_PARENTID = "parentid";
    private static final String  FIELD_FUNCPERM_ENTID = "funcperm_entid";
    private static final String FIELD_BURF_APPID = "burf_appid";
    private static final String FIELD_FUNCPERM_ID = "funcperm_id";
    private static final String FIELD_PERMITEML_NAME = "permiteml_name";
    private static final String FIELD_PERMITEM_NUM = "permitem_num";
    private static final String FIELD_PERMITEML_ID = "permiteml_id";
    private static final String FIELD_ENTD_ID = "entd_id";
    private static final String FIELD_ENTD_NUM = "entd_num";
    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_APP_NUM = "app_num";
    private static final String FIELD_CLOUDL_ID = "cloudl_id";
    private static final String FIELD_CLOUDL_NAME = "cloudl_name";
    private static final String FIELD_APP_INDUSTRY = "app_industry";
    private static final String ENTITY_DS = "entityDS";
    private static final String PERM_ITEM_DS = "permItemDS";
    private static final String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";
    private static final String FIELD_ROLEPD_ENTNUM="rolepd_entnum";
    /**
     * The ORDER_BY_* forms carry an explicit "asc" and are used by the role and user loaders,
     * while addFuncPermNode and the addXxxNodeDataToCache helpers sort by the bare column names.
     */
    private static final String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";
    private static final String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";
    private static final String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";
    private static final String ORDER_BY_APP_ID_ASC = "app_id asc";
    private static final String FIELD_DFP_PERMITEMID = "dfp_permitemid";
    private static final String FIELD_USERPD_PERMITEMID = "userpd_permitemid";
    private static final String FIELD_USERPD_ENTNUM = "userpd_entnum";
    
    /**
     * Page-cache flag; when it parses as true, entity node texts get their number appended in
     * parentheses and app nodes use the "name(number)" text from appNodeNameMap.
     */
    private static final String ISSHOWNUM = "isShowNum";

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * 功能权限、字段权限、数据权限
     */
    private TreeView[] userTreeViews = null;

    /**
     * Always the first element of userTreeViews.
     */
    private TreeView funcPermTreeView = null;
    
    /**
     * Set only when userTreeViews has exactly three elements; with any other length both stay
     * null, though the extra views still get listeners and redraws through the loops over
     * userTreeViews.
     */
    private TreeView fieldPermTreeView = null;
    
    private TreeView dataPermTreeView = null;
    
    /**
     * Source tree: addFuncPermNode and addRightTreeNode read its selected nodes, and
     * addFuncPermNode unchecks its root afterwards.
     */
    private TreeView allFuncPermTreeView = null;
    /**
     * Parent node id to ordered child ids, deserialized from the page cache in the constructor,
     * grown in place by queryDataBySQL, pruned by recursionDel and written back only by
     * updateCache.
     */
    private Map<String, List<String>> nodeMap = null;
    /**
     * Same shape as nodeMap and parentMap but holds only entries touched by queryDataBySQL on this
     * instance; updateCache never stores it, so it lives as long as the instance or as the map a
     * caller installs through the setter.
     */
    private Map<String, List<String>> addNodeMap = new HashMap<>(8);
    /**
     * Child node id to parent id; its size serves as the number of assigned permission rows in the
     * limit checks, and its entries with parent "root#FIRST" are the top-level clouds.
     */
    private Map<String, String> parentMap = null;
    private Map<String, String> addParentMap =  new HashMap<>(8);
    /**
     * Display names keyed by node id for clouds, apps and entities, except that an entity maps to
     * its entity number and a permission item is keyed by its bare item id rather than by its node
     * id.
     */
    private Map<String, String> nodeIdAndNameMap = null;
    // 应用节点id与“应用名称(应用编码)”的映射
    private static Map<String, String> appNodeNameMap =  new ConcurrentHashMap<>(8);
    
    /**
     * Chooses which page-cache key holds nodeIdAndNameMap: PGCACHE_NODEIDANDNAMEMAP when true,
     * PGCACHE_NODEIDANDNAMEMAP_FORBID when false, both when the constructor reads it and when
     * updateCache writes it.
     */
    private boolean enable = true;

    public static final String PGCACHE_NODEMAP = "nodeMap";
    public static final String PGCACHE_PARENTMAP = "parentMap";
    public static final String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
    public static final String PGCACHE_NODEIDANDNAMEMAP_FORBID = "nodeIdAndNameMapForbid";

    /**
     * Separates a map prefix from the id part of a page-cache key, e.g. "nodeMap$100_30";
     * getTreeCacheNodeMap and getTreeCacheParentMap treat a key that already contains it as
     * complete.
     */
    public static final String DELIMITER = "$";

    public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";//基础应用ID
    
    /**
     * Suffixes that mark node kinds. Ids built in queryDataBySQL look like "c1#cloud", "a1#app",
     * "e1|bd_x@a1#entity" (entity id, entity number, app id) and "bd_x|p1@a1#permItem" (entity
     * number, item id, app id); the parsing throughout relies on where '|', '@' and '#' sit.
     */
    public static final String NODESUFFIX_CLOUD = "#cloud";
    public static final String NODESUFFIX_APP = "#app";
    public static final String NODESUFFIX_ENTITY = "#entity";
    public static final String NODESUFFIX_PERMITEM = "#permItem";
    
    /**
     * Prefixes for per-id map keys; addFuncPermNode also scans every page-cache key starting with
     * the parentMap prefix to total all cached assignments in the page.
     */
    public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap" + DELIMITER;
    public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap" + DELIMITER;

    /**
     * Initialization flags are stored with "_<userId>_<orgId>" appended, so a load queries the
     * database at most once per user and org within a page.
     */
    public static final String PGCACHE_USERFUNCPERM_INITIALED = "PageCache_UserFuncPerm_Initialed";
    public static final String PGCACHE_USERDISPERM_INITIALED = "PageCache_UserDisablePerm_Initialed";
    public static final String PGCACHE_ROLEPERM_INITIALED = "PageCache_RolePerm_Initialed";
    public static final String PGCACHE_CUSTOMPERM_INITIALED = "PageCache_CustomPerm_Initialed";
    
    /**
     * Page-cache key of the permission item id to item number map that queryDataBySQL fills and
     * sortForAddNodes uses to order item nodes.
     */
    public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";
    
    /**
     * Both keys are fixed by the constructor and used by updateCache; nothing changes them
     * afterwards.
     */
    private String nodeMapPgKey = "";
    
    private String parentMapPgKey = "";
    
    /**
     * Resolved in the constructor and passed to PermCommonUtil.ifCtrlAndMatchDim when rows are
     * filtered in queryDataBySQL.
     */
    private String dimension = "";
    
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * String copies of the ids given to the constructor; batchAddOrgsPermCache treats them as org
     * ids and does nothing unless there are at least two.
     */
    private List<String> orgIds = null;

    /**
     * Current org as text: empty when the constructor got null and "-1" when it got -1, which
     * queryNode treats like no org when choosing the "has set" cache key.
     */
    private String orgId = ""; 

    /**
     * App number handed to AllFuncPermTreeUtil.getUserTypesByAppNum when the cloud and app query
     * is filtered by user type.
     */
    private String appNum = null;

    /**
     * Marker that getIfSkipMap puts into the control map when that map came from the page cache.
     */
    private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";

    /**
     * Enabled variant; delegates with pEnable set to true.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds, String pAppNum, String pDimension, Long curorgId) {
        this(allFuncPermTreeView, userTreeViews, pOrgIds, pAppNum, pDimension, curorgId, true);  
    }

    /**
     * Turns the Long ids into a Set of strings, so duplicates collapse; the list must not be null
     * because it is streamed here.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds, String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
       this(allFuncPermTreeView, userTreeViews, pOrgIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet()), pAppNum, pDimension, curorgId, pEnable);
    }
    
    /**
     * No custom parameters: the page cache is taken from the full tree's view and the name map
     * from that cache.
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, Set<String> pIds, String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
        this(allFuncPermTreeView, userTreeViews, pIds, pAppNum, pDimension, curorgId, pEnable, null);
    }

    /**
     * @param allFuncPermTreeView 全部功能权限树控件
     * @param userTreeViews 全部树控件
     * @param pIds 用户或角色ids
     * @param pAppNum 应用编码
     * @param pDimension 维度
     * @param curorgId 当前用户组织id
     * @param pEnable 是否可用 可用/禁用
     * @param customParam 特殊参数，用于缓存
     *            customParam[0] 缓存工具
     *            customParam[1] 节点和名称的缓存
     */
    public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, Set<String> pIds, String pAppNum, String pDimension, Long curorgId, boolean pEnable, Object[] customParam) {
        // allFuncPermTreeView must be non-null when customParam supplies no cache utility, because
        // its view provides the page cache below.
        this.enable = pEnable;
        this.allFuncPermTreeView = allFuncPermTreeView;
        this.userTreeViews = userTreeViews;
        
        if(null != curorgId && StringUtils.isNotEmpty(curorgId.toString())) {
            this.orgId = curorgId.toString();
        }

        // userTreeViews must have at least one element; index 0 is always taken as the function
        // tree.
        this.funcPermTreeView = userTreeViews[0];
        if(userTreeViews.length == 3){
            this.fieldPermTreeView = userTreeViews[1];
            this.dataPermTreeView = userTreeViews[2];
        }
        
        // pIds must not be null since it is copied here; an empty set is allowed and leads to the
        // tree-key branch below.
        this.orgIds = new ArrayList<>(pIds.size());
        this.orgIds.addAll(pIds);
        PermPageCacheUtil pPermPageCacheUtil = null;
        // customParam[0], when given and non-null, replaces the page-cache wrapper, so several
        // instances can work on one cache object.
        if(ArrayUtils.isNotEmpty(customParam)) {
            pPermPageCacheUtil = (PermPageCacheUtil) customParam[0];
        }
        if(pPermPageCacheUtil == null) {
            IPageCache pageCache = (IPageCache)allFuncPermTreeView.getView().getService(IPageCache.class);
            this.permPageCacheUtil = new PermPageCacheUtil(pageCache);
        }else {
            this.permPageCacheUtil = pPermPageCacheUtil;
        }
        // The key is the ids sorted as strings and joined by '_', so the same set gives the same
        // key in any order: {"30","100"} sorts to "100","30" and yields "nodeMap$100_30" and
        // "parentMap$100_30".
        if(pIds != null && !pIds.isEmpty()) {
            List<String> pIdsList = pIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toList());
            Collections.sort(pIdsList);
            StringBuilder sbOrgId = new StringBuilder();
            for (int i = 0; i < pIdsList.size(); i++) {
                sbOrgId.append(pIdsList.get(i));
                if(i != pIdsList.size() - 1){
                    sbOrgId.append('_');
                }
            }
            String strOrg = sbOrgId.toString();
            
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
        }else {
            nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
            parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
        }
        // orgId is passed as null, so the keys are used exactly as built; a missing entry gives an
        // empty map that is only stored when updateCache runs.
        nodeMap = getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
        parentMap = getTreeCacheParentMap(permPageCacheUtil, parentMapPgKey, null);
        Map<String, String> pNodeIdAndNameMap = null;
        // customParam[1], when present, is used as the name map itself, so names added by this
        // instance land in the caller's map as well.
        if(ArrayUtils.isNotEmpty(customParam) && customParam.length>=2) {
            pNodeIdAndNameMap = (Map<String, String>) customParam[1];
        }
        if(pNodeIdAndNameMap == null) {
            if(pEnable) {
                nodeIdAndNameMap = getNodeIdAndNameMap();
            }else {
                nodeIdAndNameMap = getNodeIdAndNameMapForbid();
            }
        }else {
            nodeIdAndNameMap = pNodeIdAndNameMap;
        }
        this.appNum = pAppNum;
        // A null dimension means DIM_ORG; otherwise the first entry
        // PermCommonUtil.getSuitableDimType returns is used, falling back to DIM_ORG when it
        // returns null or an empty array.
        if(pDimension == null){
            this.dimension = "DIM_ORG";
        }
        else{
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
            if(suitableDimType != null && suitableDimType.length > 0){
                this.dimension = suitableDimType[0];
            }
            else {
                this.dimension = "DIM_ORG";
            }
        }
    }

    public Map<String, List<String>> getNodeMap() {
        return nodeMap;
    }
    
    public Map<String, String> getParentMap() {
        return parentMap;
    }
    
    /**
     * Returns the live map, so entries added by later queryDataBySQL runs show up in it.
     */
    public Map<String, List<String>> getAddNodeMap() {
        return addNodeMap;
    }
    
    public void setAddNodeMap(Map<String, List<String>> addNodeMap) {
        this.addNodeMap = addNodeMap;
    }
    
    public Map<String, String> getAddParentMap() {
        return addParentMap;
    }
    
    public void setAddParentMap(Map<String, String> addParentMap) {
        this.addParentMap = addParentMap;
    }
    
    /**
     * Zero when no map was loaded; otherwise the number of cached child-to-parent entries, used as
     * a row count in the limit checks.
     */
    public int getParentMapSize(){
        if(this.parentMap == null){
            return 0;
        }
        else{
            return this.parentMap.size();
        }
    }

    /**
     * Builds the key, then reads and deserializes it. A non-null orgId other than -1 is appended
     * with '$' only if the key has none yet: ("parentMap", 5) gives "parentMap$5", while
     * ("parentMap$5", 7) stays "parentMap$5". A missing entry yields a new empty map that is not
     * stored.
     */
    public static Map<String, String> getTreeCacheParentMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey, Long orgId) {
        Map<String, String> map = null;
        String mapPgKey = "";
        if(orgId != null && orgId != -1L) {
            if(!cacheKey.contains(DELIMITER)) {
                mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
            }else {
                mapPgKey = cacheKey;
            }
        }else {
            mapPgKey = cacheKey;
        }
         
        if (pPermPageCacheUtil.get(mapPgKey) == null) {
            map = new HashMap<>();
        } else {
            map = (Map<String, String>)SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
        }
        return map;
    }
    
    /**
     * Same key rule and empty-on-miss behaviour as getTreeCacheParentMap, for the
     * parent-to-children map.
     */
    public static Map<String, List<String>> getTreeCacheNodeMap(PermPageCacheUtil pPermPageCacheUtil, String cacheKey, Long orgId) {
        Map<String, List<String>> map = null;
        String mapPgKey = "";
        if(orgId != null && orgId != -1L) {
            if(!cacheKey.contains(DELIMITER)) {
                mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
            }else {
                mapPgKey = cacheKey;
            }
        }else {
            mapPgKey = cacheKey;
        }
         
        if (pPermPageCacheUtil.get(mapPgKey) == null) {
            map = new HashMap<>();
        } else {
            map = (Map<String, List<String>>)SerializationUtils.fromJsonString(pPermPageCacheUtil.get(mapPgKey), Map.class);
        }
        return map;
    }
    
    /**
     * Reads the name map for this instance's enabled or disabled state from the given cache; on a
     * miss it stores a serialized empty map before returning, so the key exists for later readers.
     */
    public  Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil pPermPageCacheUtil) {
        String key = null;
        if(this.enable) {
            key =  PGCACHE_NODEIDANDNAMEMAP;
        }
        else {
            key =  PGCACHE_NODEIDANDNAMEMAP_FORBID;
        }
        Map<String, String> map = null;
        String nodeIdAndNameMap = pPermPageCacheUtil.get(key);
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            pPermPageCacheUtil.put(key, SerializationUtils.toJsonString(map));
        } else {
            map = (Map<String, String>)SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }
    
   /**
    * Always reads PGCACHE_NODEIDANDNAMEMAP whatever enable says; the constructor calls it only for
    * enabled instances.
    */
   private final Map<String, String> getNodeIdAndNameMap() {
        Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP);
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP, SerializationUtils.toJsonString(map));
        } else {
            map = (Map<String, String>)SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }
    
    /**
     * Counterpart for disabled instances, using PGCACHE_NODEIDANDNAMEMAP_FORBID, with the same
     * store-on-miss step.
     */
    private final Map<String, String> getNodeIdAndNameMapForbid() {
        Map<String, String> map = null;
        String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP_FORBID);
        if (StringUtils.isEmpty(nodeIdAndNameMap)) {
            map = new HashMap<>();
            permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP_FORBID, SerializationUtils.toJsonString(map));
        } else {
            map = (Map<String, String>)SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
        }
        return map;
    }

    /**
     * Every tree in this class hangs off a node with id "root#FIRST" and an empty parent id; the
     * load methods find top-level clouds by that parent id in parentMap.
     */
    public static TreeNode createRootNode() {
        return new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
    }

    /**
     * Registers this object on each non-null user tree; until it is called, expanding a node in
     * those trees never reaches queryTreeNodeChildren, so lazily loaded children do not appear.
     */
    public void initListener() {
        for (TreeView userTreeView:userTreeViews) {
            if(userTreeView != null){
                userTreeView.addTreeNodeQueryListener(this);
            }
        }
    }

    /**
     * userTreeAddNode方法拆分
     * 功能权限树添加节点
     * @param tvForSingleShow
     * @param addNodeList
     * @param ifListLikeTree
     * @param hasDoneTreeViewEvents
     */
    private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents){
        // Acts only when no single tree is targeted (null) or the target is the function tree.
        if(tvForSingleShow != null && tvForSingleShow != this.funcPermTreeView) return;

        int addNodeListSize = addNodeList.size();
        Set<String> needExpandNodeIds = new HashSet<>(addNodeListSize);
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        TreeNode newAddNode = null;
        for (TreeNode addNode : addNodeList) {
            // Copies each node so the function tree does not share a TreeNode object with the
            // field and data trees, which clear children on their own copies.
            newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            newAddNodeList.add(newAddNode);
            // Collects each parent id once, for expansion after the add.
            needExpandNodeIds.add(newAddNode.getParentid());
        }

        int newAddNodeListCount = newAddNodeList.size();
        //功能权限树中先删除再添加节点
        if (newAddNodeListCount > 0) {
            List<String> nodeIds=new ArrayList<>(newAddNodeListCount);
            for (TreeNode treeNode : newAddNodeList) {
                nodeIds.add(treeNode.getId());
            }
            // Deletes before adding so nodes that already exist are replaced rather than
            // duplicated. The event string embeds the id list's text, so within one
            // hasDoneTreeViewEvents set an identical delete or add is sent only once.
            String delNodesEventStr = this.funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
            if(hasDoneTreeViewEvents.add(delNodesEventStr))
                this.funcPermTreeView.deleteNodes(nodeIds);

            String addNodesEventStr = this.funcPermTreeView.getKey() + STR_ADD_NODES + newAddNodeList;
            if(hasDoneTreeViewEvents.add(addNodesEventStr))
                this.funcPermTreeView.addNodes(newAddNodeList);
        }

        //展开新加的节点
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        // Sorts parents by the level PermTreeUtil reports, smallest first, so an ancestor is
        // expanded before its descendants.
        needExpandNodeIdList.sort(new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);

                return l1-l2;
            }

        });

        // Expansion of the same sorted parent list is also done at most once per event set.
        String expandEventStr = this.funcPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
        if(!hasDoneTreeViewEvents.contains(expandEventStr)){
            for (String nodeId : needExpandNodeIdList) {
                this.funcPermTreeView.expand(nodeId);
            }

            hasDoneTreeViewEvents.add(expandEventStr);
        }

    }

    /**
     * 字段权限树添加节点
     * @param tvForSingleShow
     * @param addNodeList
     * @param ifListLikeTree
     * @param hasDoneTreeViewEvents
     */
    private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents){
        // Acts only for a null target or the field tree; fieldPermTreeView must be set, which
        // userTreeAddNode checks before calling.
        if(tvForSingleShow != null && tvForSingleShow != this.fieldPermTreeView) return;

        int addNodeListSize = addNodeList.size();
        Set<String> needExpandNodeIds = new HashSet<>(addNodeListSize);
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        TreeNode newAddNode = null;
        // Works on copies, so clearing an entity's children here leaves the node objects used by
        // the other trees intact.
        for (TreeNode addNode : addNodeList) {
            newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = addNode.getId();
            if(addNodeId.contains(NODESUFFIX_PERMITEM)){
                continue;
            }
            //字段权限树中只显示只显示#cloud，#app，#entity，不显示#permItem
            if(addNodeId.contains(NODESUFFIX_ENTITY)){
                newAddNode.setChildren(null);
            }
            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }

        String addNodesEvtInfo = this.fieldPermTreeView.getKey() + STR_ADD_NODES + newAddNodeList;


        // With ifListLikeTree, nodes are added one by one and only the last is deleted first, e.g.
        // for A, B, C: add A, add B, delete C, add C. Every caller in this class passes false, so
        // the batch addNodes path runs; unlike the function tree, it adds without deleting first.
        if(!hasDoneTreeViewEvents.contains(addNodesEvtInfo)){
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                if(ifListLikeTree){
                    for(int i=0; i<newAddNodeListCount; i++){
                        newAddNode = newAddNodeList.get(i);
                        if(i == newAddNodeListCount - 1){
                            String nodeId = newAddNode.getId();
                            this.fieldPermTreeView.deleteNode(nodeId);
                            this.fieldPermTreeView.addNode(newAddNode);
                        }
                        else{
                            this.fieldPermTreeView.addNode(newAddNode);
                        }
                    }
                }
                else{
                    this.fieldPermTreeView.addNodes(newAddNodeList);
                }
            }
            // The add is recorded even when the filtered list was empty, so a repeat with the same
            // text is skipped as well.
            hasDoneTreeViewEvents.add(addNodesEvtInfo);

        }

        // Same ancestor-first expansion as the function tree, deduplicated per event set.
        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        Collections.sort(needExpandNodeIdList, new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);

                return l1-l2;
            }

        });

        String expandEvtStr = this.fieldPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
        if(!hasDoneTreeViewEvents.contains(expandEvtStr)){
            for (String nodeId : needExpandNodeIdList) {
                this.fieldPermTreeView.expand(nodeId);
            }

            hasDoneTreeViewEvents.add(expandEvtStr);
        }
    }

    /**
     * 数据权限树添加节点
     * @param tvForSingleShow
     * @param addNodeList
     * @param ifListLikeTree
     * @param hasDoneTreeViewEvents
     */
    private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents){
        // Returns at once without a data tree, then applies the same target rule as the other two
        // trees.
        if(this.dataPermTreeView == null) return;
        if(tvForSingleShow != null && tvForSingleShow != this.dataPermTreeView) return;

        int addNodeListSize = addNodeList.size();
        Set<String> needExpandNodeIds = new HashSet<>(addNodeListSize);
        List<TreeNode> newAddNodeList = new ArrayList<>(addNodeListSize);
        TreeNode newAddNode = null;
        for (TreeNode addNode : addNodeList) {
            newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
            String addNodeId = newAddNode.getId();
            if(addNodeId.contains(NODESUFFIX_PERMITEM)){
                continue;
            }
            if(addNodeId.contains(NODESUFFIX_ENTITY)){
                //数据权限树中只显示只显示#cloud，#app，#entity，不显示#permItem
                newAddNode.setChildren(null);
            }
            newAddNodeList.add(newAddNode);
            needExpandNodeIds.add(newAddNode.getParentid());
        }

        // From here it mirrors addNodeToFieldTree: the add and the expansion are each sent once
        // per event set.
        String addNodesStr = this.dataPermTreeView.getKey() + STR_ADD_NODES + newAddNodeList;

        if(!hasDoneTreeViewEvents.contains(addNodesStr)){
            int newAddNodeListCount = newAddNodeList.size();
            if (newAddNodeListCount > 0) {
                if(ifListLikeTree){
                    for(int i=0; i<newAddNodeListCount; i++){
                        newAddNode = newAddNodeList.get(i);
                        String nodeId = newAddNode.getId();
                        if(i == newAddNodeListCount - 1){
                            this.dataPermTreeView.deleteNode(nodeId);
                            this.dataPermTreeView.addNode(newAddNode);
                        }
                        else{
                            this.dataPermTreeView.addNode(newAddNode);
                        }
                    }
                }
                else{
                    this.dataPermTreeView.addNodes(newAddNodeList);
                }
            }
            hasDoneTreeViewEvents.add(addNodesStr);
        }

        List<String> needExpandNodeIdList = new ArrayList<>(needExpandNodeIds);
        Collections.sort(needExpandNodeIdList, new Comparator<String>() {

            @Override
            public int compare(String s1, String s2) {
                int l1 = PermTreeUtil.getTreeNodeLevel(s1);
                int l2 = PermTreeUtil.getTreeNodeLevel(s2);

                return l1-l2;
            }

        });

        String expandEvtStr = this.dataPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
        if(!hasDoneTreeViewEvents.contains(expandEvtStr)){
            for (String nodeId : needExpandNodeIdList) {
                this.dataPermTreeView.expand(nodeId);
            }
            hasDoneTreeViewEvents.add(expandEvtStr);
        }
    }

    /**
     * 在用户树（功能权限树/字段权限树/数据权限树）中添加树节点数据
     * @param addNodeList
     * @param tvForSingleShow
     * @param ifNeedExpand
     * @param ifListLikeTree 三棵树节点关系是否相同，相同：true  不相同：false
     * @param hasDoneTreeViewEvents
     */
    private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand, boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
        // The function tree always gets the call; the field and data trees only when they exist.
        // Each helper applies the tvForSingleShow filter itself, so a non-null target updates just
        // that tree.
        addNodeToFuncTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        if(this.fieldPermTreeView != null){
            addNodeToFieldTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
        if(this.dataPermTreeView != null){
            addNodeToDataTree(tvForSingleShow, addNodeList, ifListLikeTree, hasDoneTreeViewEvents);
        }
    }
       
    /**
     * 在各用户树中添加云节点
     * @param forAddCloudNode
     */
    private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
        // The function tree gets the given node and the field and data trees get copies, picked by
        // control key. A tree with some other key gets whichever node the previous iteration
        // picked, the original for the first tree.
        TreeNode treeNodeForFuncPermTree = forAddCloudNode;
        TreeNode newNodeForFieldPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
        TreeNode newNodeForDataPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
        for (TreeView userTreeView:userTreeViews) {
            if(userTreeView != null){
                String treeViewKey = userTreeView.getKey();


                if("tree_funcperm".equals(treeViewKey)){
                    forAddCloudNode = treeNodeForFuncPermTree;
                }
                else if("tree_fieldperm".equals(treeViewKey)){
                    forAddCloudNode = newNodeForFieldPermTree;
                }
                else if("tree_dataperm".equals(treeViewKey)){
                    forAddCloudNode = newNodeForDataPermTree;
                }

                userTreeView.addNode(forAddCloudNode);
                // 展开根节点
                userTreeView.expand("root#FIRST");
            }
        }
    }
    
    /**
     * 移除功能权限树中选中节点的数据
     * @param selectedNodes
     */
    public void removeFuncPermNode(List<Map<String, Object>> selectedNodes){
        // Removes the selected user-tree nodes from nodeMap and parentMap and from every user
        // tree, then saves the maps. A null or empty selection does nothing.
        if(selectedNodes == null || selectedNodes.size() == 0){
            return;
        }
        String isSearchMode = this.permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
        List<String> nodeIds = new ArrayList<>(selectedNodes.size());
        List<String> entityNodeIds = new ArrayList<>();
        boolean isContainRoot = false;
        boolean isInSearch =  "true".equals(isSearchMode);
        // In search mode a first pass keeps only entity and permission item ids as removable and
        // records the parent entity of each selected item.
        if(isInSearch) {
            for (Map<String, Object> selectNode : selectedNodes) {
                String id = selectNode.get("id").toString();
                if(id.equals("root#FIRST")){
                    isContainRoot = true;
                    continue;
                }
                if(!id.endsWith(NODESUFFIX_CLOUD) && !id.endsWith(NODESUFFIX_APP)) {
                    if(id.contains(NODESUFFIX_PERMITEM)) {
                        String parentId = selectNode.get(FIELD_PARENTID).toString();
                        entityNodeIds.add(parentId);
                    }
                    nodeIds.add(id);
                }
            } 
        }
        List<String> ids = new ArrayList<>(selectedNodes.size());
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            ids.add(id);
            if(id.equals("root#FIRST")){
                isContainRoot = true;
            }
            // In search mode clouds, apps and the root are skipped, as is any entity whose item is
            // selected too, so picking an entity and one of its items drops just the item from the
            // maps. Outside search mode every selected id is processed.
            if(isInSearch && (!nodeIds.contains(id) || entityNodeIds.contains(id))) {
                continue;
            }
            
            String parentId = selectNode.get(FIELD_PARENTID).toString();
            
            // Drops the whole subtree below a node that has children, then removes the node from
            // its parent's child list; that list is the nodeMap entry itself, so the map is edited
            // in place.
            if(this.nodeMap.containsKey(id)){
                recursionDel(id, nodeMap, parentMap);
            }


            List<String> childSet = this.nodeMap.get(parentId);
            if(childSet != null){
                childSet.remove(id);
            }
        }
        // The trees delete every selected id, including ones skipped above; with the root selected
        // each tree is reset to a bare root instead.
        if(!ids.isEmpty()) {
            for (TreeView userTreeView:userTreeViews) {
                if(userTreeView != null){
                    if(!isContainRoot) {
                        userTreeView.deleteNodes(ids);
                    }
                    else {
                        TreeNode userTree = UserFuncPermTreeUtil.createRootNode();
                        userTreeView.deleteAllNodes();
                        userTreeView.addNode(userTree);
                    }
                    userTreeView.uncheckNode("root#FIRST");
                }
            }
        }

        // Persists the pruned maps under this instance's keys.
        updateCache();
        
    }
    
    /**
     * Empties each given tree; a null or empty argument does nothing.
     */
    public void clearAllTreeNode(TreeView ... tvs) {
        if(ArrayUtils.isEmpty(tvs)) {
            return;
        }
        for (TreeView tv:tvs) {
            tv.deleteAllNodes();
        }
    }
    
    /**
     * Depth-first: each child's subtree goes first, then the child's entries in both maps, then
     * the node's own. A node with no nodeMap entry returns at once, so a leaf's parentMap entry is
     * removed by its parent's loop, not by its own call.
     */
    private void recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap){
        List<String> childs = pNodeMap.get(id);
        if(childs == null) {
            return;
        }
        for (String key : childs) {
            recursionDel(key, pNodeMap, pParentMap);
            pNodeMap.remove(key);
            pParentMap.remove(key);
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);
    }
    
    /**
     * Appends an OR-group that keeps apps whose comma-separated fusertype holds any wanted type,
     * whether equal to it or at the start, end or middle of the list.
     */
    private void appendUserType(StringBuilder sb) {
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(this.appNum);
        String userIdStr = this.permPageCacheUtil.get("to_be_assigned_user_id");//权限需要分配给哪个用户
        String  toBeAssignUser_Types = "";//权限需要分配给的那个用户的用户类型
        
        // The user the permissions are for is read from the page cache, and its usertype is merged
        // with the app's types.
        if(StringUtils.isNotEmpty(userIdStr)){
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user", "usertype");
            if(user != null){
                toBeAssignUser_Types = user.getString("usertype");
            }
        }
        
        if(StringUtils.isEmpty(userTypes)) {
            userTypes = toBeAssignUser_Types;
        }
        else {//应用对应的用户类型与待分配用户的用户类型合并
            // If the user type is empty the trailing comma adds nothing, because String.split
            // drops trailing empty strings.
            userTypes = userTypes + "," + toBeAssignUser_Types;
        }
        
        if(StringUtils.isNotEmpty(userTypes)) {
            sb.append(" and (");
            String userType = null;
            // For types "1,2" the text becomes " and ( app.fusertype = '1' or ... like '%,1,%' or
            // app.fusertype = '2' ... )": four tests per type, types joined by " or ". The values
            // are written into the SQL as literals.
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                userType = arrUserType[i];
                if(i != 0) {
                    sb.append(" or ");
                }
                sb.append(" app.fusertype = '").append(userType).append("' ")
                .append(" or app.fusertype like '").append(userType).append(",%' ")
                .append(" or app.fusertype like '%,").append(userType).append("' ")
                .append(" or app.fusertype like '%,").append(userType).append(",%' ");
            }
            sb.append(')');
        }
    }
    
    /**
     * 把全部功能权限树中选中的节点添加到已分配树中
     * @param filterAppId
     */
    public void addFuncPermNode(String filterAppId) {
        // Copies the nodes selected in the full permission tree into this instance's maps and
        // trees: checks the row limit, works out which clouds, apps, entities and items were
        // picked, runs one joined query and feeds filtered slices of it to queryDataBySQL, then
        // draws the result and saves the cache.
        int assignPermCount = 0;
        List<String> keyList = this.permPageCacheUtil.getKeyList();
        Map<String, String> curParentMap = null;
        // Sums the sizes of every cached parentMap in the page, not only this instance's, and
        // throws as soon as the running total passes AssignPermConst.MAXCOUNT_ASSIGNPERM.
        for (String key : keyList) {
            if(key.startsWith(PGCACHE_PARENTMAP_PREFIX)) {
                curParentMap = getTreeCacheParentMap(this.permPageCacheUtil, key, null);
                if(curParentMap != null) {
                    assignPermCount+=curParentMap.size();
                }
                if(assignPermCount>AssignPermConst.MAXCOUNT_ASSIGNPERM) {
                    throwPermformanceExcepion(assignPermCount);
                }
            }
        }
        List<String> filterAppIds = new ArrayList<>();
        List<String> customFilterAppNums = new ArrayList<>();
        String customFilterAppNumCache = this.permPageCacheUtil.get("FormShowParam_appNum");
        // An app filter passed in the form's show parameters restricts the query unless it is
        // empty, "BASE" or "SCP"; a comma-separated value is split, trimmed and each number turned
        // into an app id through AppMetadataCache.
        if(StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache) && !"SCP".equals(customFilterAppNumCache)) {
            if(customFilterAppNumCache.contains(",")) {
                customFilterAppNums = Arrays.asList(customFilterAppNumCache.split(","));
                if(!CollectionUtils.isEmpty(customFilterAppNums)) {
                    for (String customFilterAppNum : customFilterAppNums) {
                        if(StringUtils.isEmpty(customFilterAppNum)) {
                            continue;
                        }
                        customFilterAppNum = customFilterAppNum.trim();
                        filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNum).getId());
                    }
                }
            }else {
                filterAppIds.add(AppMetadataCache.getAppInfo(customFilterAppNumCache).getId());
            }
        }
        // When the admin's chargeable apps are cached, the filter defaults to the given
        // filterAppId if nothing else set it, and is then cut down to the chargeable apps with
        // retainAll.
        String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
        if(StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> adminChargeAppIds = (List<String>)SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            if(CollectionUtils.isEmpty(filterAppIds)) {
                filterAppIds.add(filterAppId);
            }
            filterAppIds.retainAll(adminChargeAppIds);
        }
        List<Map<String, Object>> selectedNodes = this.allFuncPermTreeView.getTreeState().getSelectedNodes();
        //Map key 节点id，value 父节点id
        Map<String, String> appInfos = new HashMap<>();
        Map<String, String> entityInfos = new HashMap<>();
        Map<String, String> permItemInfos = new HashMap<>();
        //CloudInfos List内容：CloudId#cloud。AppInfos List内容：AppId#app。EntityInfos List内容：EntityId|EntityNum@AppId#entity。
        //PermItemInfos List内容：EntityNum|PermItemId@AppId#permItem。
        List<String> cloudIds = new ArrayList<>();
        List<String> appIds = new ArrayList<>();
        List<String> entityKeys = new ArrayList<>();
        List<String> funcPermIds = new ArrayList<>();
        String nodeType = null;
        String parentId;//父节点id
        Iterator<Map.Entry<String, String>> iter;
        for (Map<String, Object> selectNode : selectedNodes) {
            String nodeId = selectNode.get("id").toString();
            parentId = selectNode.get(FIELD_PARENTID).toString();
            if(nodeId.equals("root#FIRST")){
                continue;
            }
            // The suffix starts at the first '#', e.g. "a1#app" gives "#app"; selections with any
            // other suffix are ignored.
            nodeType = nodeId.substring(nodeId.indexOf('#'));

            if(nodeType.equals(NODESUFFIX_CLOUD)){
                //点击的节点是云节点
                String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
                cloudIds.add(cloudId);
            }
            else if(nodeType.equals(NODESUFFIX_APP)){
                //点击的节点是应用节点
                appInfos.put(nodeId, parentId);
            }
            else if(nodeType.equals(NODESUFFIX_ENTITY)){
                //点击的节点是实体节点
                entityInfos.put(nodeId, parentId);
            }
            else if(nodeType.equals(NODESUFFIX_PERMITEM)) {
                //点击的节点是功能权限项节点
                permItemInfos.put(nodeId, parentId);
            }
        }
        // Outside search mode a node is dropped when its direct parent is also selected, since
        // loading the parent brings in the child: an item under a selected entity, an entity under
        // a selected app, an app under a selected cloud. Only the direct parent is checked.
        String isSearchMode = this.permPageCacheUtil.get("isSearchMode");
        if(StringUtils.isEmpty(isSearchMode)) {
            iter = permItemInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                // Splits a source-tree item id into the text before '|' and the app id between '@'
                // and '#', stored as "<text>@<appId>" for addPermItemNodeDataToCache.
                String appId = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
                String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
                if(entityInfos.containsKey(parentId)){
                    iter.remove();//父实体已选中，去掉该权限项
                }
                else{
                    funcPermIds.add(funcPermId+"@"+appId);
                }
            }
            iter = entityInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                // The entity key is everything before '#', "<entityId>|<entityNum>@<appId>", the
                // form addEntNodeDataToCache parses.
                String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                if(appInfos.containsKey(parentId)){
                    iter.remove();
                }
                else{
                    //只把应用没有被选中的实体加入待处理集合
                    entityKeys.add(entityKey);
                }
            }
            iter = appInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                String cloudId = parentId.substring(0,parentId.indexOf('#'));
                String appId = nodeId.substring(0, nodeId.indexOf('#'));
                if(cloudIds.contains(cloudId)){
                    iter.remove();
                }
                else{
                    appIds.add(appId);
                }
            }
        }else {
            iter = appInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                String cloudId = parentId.substring(0,parentId.indexOf('#'));
                String appId = nodeId.substring(0, nodeId.indexOf('#'));
                appIds.add(appId);
                if(cloudIds.contains(cloudId)){
                    cloudIds.remove(cloudId);
                }
            }
            iter = entityInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                String appId = parentId.substring(0,parentId.indexOf('#'));
                String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                entityKeys.add(entityKey);
                if(appIds.contains(appId)){
                    appIds.remove(appId);
                }
            }
            iter = permItemInfos.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                parentId = entry.getValue();
                // Here the entity key and app id come from the parent id, so they match the keys
                // collected in the entity loop.
                String entityKey = parentId.substring(0,parentId.indexOf('#'));
                String appId = parentId.substring(parentId.indexOf('@') + 1, parentId.indexOf('#'));
                String funcPermId = nodeId.substring(0, nodeId.indexOf('|'));
                funcPermIds.add(funcPermId+"@"+appId);
                if(entityKeys.contains(entityKey)){
                    entityKeys.remove(entityKey);
                }
            }
        }

        // The request language is bound into the localized name joins below.
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".addFuncPermNode.";

        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        // 应用和实体的关系数据
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet copyDS = null;

        // Builds the app-to-entity relation from two sources: form registrations per app, and
        // object-to-app rows joined to entity designs by number. The join below refers to the
        // union by the first dataset's column names.
        try{
            bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,  
                    "SELECT fbizappid " + FIELD_BURF_APPID +", fformid burf_formid FROM t_meta_bizunitrelform");

            //应用-视图+实体
            bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,  
                   "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            //实体设计器ds
            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,  
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                    .on("entapp_entnum", "ent_num")
                    .select(new String[] {"entapp_appid", "ent_id"})
                    .finish();
            //应用-页面+实体
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            //功能权限项数据，只包含有权限项的功能权限
            StringBuilder funcPermSql = new StringBuilder()
                    .append("select distinct funcperm.FDENTITYTYPEID " + FIELD_FUNCPERM_ENTID + ", funcperm.fid " + FIELD_FUNCPERM_ID + ", ")
                    .append(" permitem.fnumber " + FIELD_PERMITEM_NUM + ", permiteml.fid " + FIELD_PERMITEML_ID + ", permiteml.FNAME " + FIELD_PERMITEML_NAME + " ")
                    .append(" from t_perm_functionperm funcperm ")
                    .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                    .append(" INNER JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");

            // Function permissions with their item names in the current language; distinct removes
            // repeated combinations.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission,   
                    funcPermSql.toString(), new Object[] {langStr});


            // Matches each relation row with the function permissions whose entity type equals the
            // form id.
            appEntPermItemDS = appEntDS
                    .join(funcPermDS)
                    .on("burf_formid", FIELD_FUNCPERM_ENTID)
                    .select(new String[] {FIELD_BURF_APPID}, new String[] {FIELD_FUNCPERM_ENTID, FIELD_FUNCPERM_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_ID, FIELD_PERMITEML_NAME})
                    .finish();


            //实体数据 
            StringBuilder sbEntSql = new StringBuilder()
                    .append("select entd.FID " + FIELD_ENTD_ID + ", entd.fnumber " + FIELD_ENTD_NUM + " ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ")
                    .append(" and fmodeltype <> 'ReportQueryListModel' ");

            // Template designs and report query list models are left out here, so their
            // permissions never reach the tree.
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,  
                    sbEntSql.toString(), null);


            //所有关系数据
            appEntPermItemDS2 = appEntPermItemDS.join(entDS)
                    .on(FIELD_FUNCPERM_ENTID, FIELD_ENTD_ID)
                    .select(new String[] {FIELD_BURF_APPID, FIELD_FUNCPERM_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_ID, FIELD_PERMITEML_NAME},
                            new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID})
                    .finish();


            //所有应用数据
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select cloudl.fid " + FIELD_CLOUDL_ID + ", cloudl.fname " + FIELD_CLOUDL_NAME + ", ")
                    .append(" app.FID " + FIELD_APP_ID + ", app.fnumber " + FIELD_APP_NUM + ", app.findustry " + FIELD_APP_INDUSTRY + ", app.FDEPLOYSTATUS app_deploy ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (app.fbizcloudid = cloudl.fid and cloudl.FLOCALEID = ?)")
                    .append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
                    .append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")
                    .append(" AND app.fdeploystatus = '2' ");

            // Blacklists, the app filter and the user-type group are appended after the
            // deploy-status condition; only the language is a bound parameter, the rest is literal
            // text.
            appendCloudFilter(sbCloudAppSql);
            appendAppFilter(sbCloudAppSql, filterAppIds);
            //应用中用户类型的影响
            appendUserType(sbCloudAppSql);

            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,  
                    sbCloudAppSql.toString(), new Object[] {langStr});



            //最后的数据就是所有云->应用>实体->功能权限项树
            finalDS = appEntPermItemDS2.join(cloudAppDS)
            .on(FIELD_BURF_APPID, FIELD_APP_ID)
            .select(new String[] {FIELD_FUNCPERM_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_ID, FIELD_PERMITEML_NAME, FIELD_ENTD_NUM, FIELD_ENTD_ID},
                    new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME,FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, "app_deploy"})
            .finish()
            .orderBy(
                    new String[] {
                            FIELD_CLOUDL_ID, 
                            FIELD_APP_ID,
                            FIELD_ENTD_ID,
                            FIELD_ENTD_NUM, 
                            FIELD_PERMITEM_NUM
                    });

            // Each addXxx helper filters and reads the dataset it is given. A fresh copy of
            // finalDS is taken only after a helper used one (returned true); when a helper returns
            // false the untouched copy passes on. The last copy is closed when the entity step did
            // not use it, and finalDS itself goes to the item step.
            copyDS = finalDS.copy();
            // Entities whose form number is in the standard blacklist are skipped row by row in
            // queryDataBySQL.
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            boolean addCloudFlag = addCloudNodeDataToCache(cloudIds, copyDS, formNumsFromStdBlackList);
            if(addCloudFlag){
                copyDS = finalDS.copy();
            }
            boolean addAppFlag = addAppNodeDataToCache(appIds, copyDS, formNumsFromStdBlackList);
            if(addAppFlag){
                copyDS = finalDS.copy();
            }
            boolean addEntFlag = addEntNodeDataToCache(entityKeys, copyDS, formNumsFromStdBlackList);
            if(!addEntFlag){
                copyDS.close();
            }
            boolean addPermItemFlag = addPermItemNodeDataToCache(funcPermIds, finalDS, formNumsFromStdBlackList);
            if(!addPermItemFlag){
                finalDS.close();
            }

            //查询数据
            addRightTreeNode();

            //取消全部功能权限树和已分配树的勾选状态
            this.allFuncPermTreeView.uncheckNode("root#FIRST");
            this.funcPermTreeView.uncheckNode("root#FIRST");
            
            // Checked again with this instance's grown parentMap; throwing here happens before
            // updateCache, so the new entries stay out of the page cache.
            assignPermCount+=this.parentMap.size();
            if(assignPermCount>AssignPermConst.MAXCOUNT_ASSIGNPERM) {
                throwPermformanceExcepion(assignPermCount);
            }
            
            updateCache();

        }
        finally{
            // Closes every intermediate dataset, whichever step failed.
            PermCommonUtil.closeDataSet(bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,
                    appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS, copyDS);
        }

    }

    /**
     * 添加云数据到缓存中
     * @param cloudIds
     * @param ds
     * @return
     */
    private boolean addCloudNodeDataToCache(List<String> cloudIds, DataSet ds, List<String> formNumsFromStdBlackList){
        // Filters by cloud and reads the rows; returns false without touching the dataset when the
        // list is empty. For ["c1","c2"] the expression is " cloudl_id IN ('c1','c2')".
        if(CollectionUtils.isEmpty(cloudIds)) return false;
        StringBuilder sbWhereExpr = new StringBuilder();
        sbWhereExpr.append(" " + FIELD_CLOUDL_ID + " IN (");
        String id = null;

        for (int i=0; i<cloudIds.size();i++) {
            id = cloudIds.get(i);
            sbWhereExpr.append('\'').append(id).append('\'');
            if(i != cloudIds.size() - 1){
                sbWhereExpr.append(',');
            }

        }
        sbWhereExpr.append(')');

        ds = ds.where(sbWhereExpr.toString());
        // Sorted again by cloud, app, entity and item because queryDataBySQL detects a new node
        // only by comparing each row with the previous one.
        ds = ds.orderBy(new String[] {
                FIELD_CLOUDL_ID, 
                FIELD_APP_ID,
                FIELD_ENTD_ID,
                FIELD_ENTD_NUM, 
                FIELD_PERMITEM_NUM
        });

        this.queryDataBySQL(ds, formNumsFromStdBlackList);
        return true;
    } 

    /**
     * 添加权限项数据到缓存中
     * @param funcPermIds
     * @param ds
     * @return
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds, DataSet ds, List<String> formNumsFromStdBlackList){
        // Each entry "<funcPermId>@<appId>" is split at its first '@', and extension apps are
        // looked up once per app through tempMap.
        if(CollectionUtils.isEmpty(funcPermIds)) return false;
        StringBuilder sbWhereExpr = new StringBuilder();
        String id = null;
        Map<String, List<String>> tempMap = new HashMap<>();
        for (int i=0; i<funcPermIds.size();i++) {
            id = funcPermIds.get(i);
            String funcPermId = id.substring(0, id.indexOf('@'));
            String appId = id.substring(id.indexOf('@')+1);
            List<String> extAppIds = tempMap.get(appId);
            if(extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }
            // One clause per entry, joined by OR: "f1@a1" with extension app x1 gives "
            // (funcperm_id = 'f1' AND ((app_id = 'a1' AND app_deploy = '2' ) OR app_id in ('x1')))
            // "; the deploy test applies only to the original app.
            sbWhereExpr.append(" (" + FIELD_FUNCPERM_ID + " = '").append(funcPermId).append('\'');
            sbWhereExpr.append(" AND ((" + FIELD_APP_ID + " = '").append(appId).append('\'');
            sbWhereExpr.append(" AND app_deploy = '2' ) ");
            if(extAppIds.size() > 0) {
                sbWhereExpr.append(" OR " + FIELD_APP_ID + " in (");
                for (int j = 0; j < extAppIds.size(); j++) {
                    String extAppId = extAppIds.get(j);
                    sbWhereExpr.append('\'').append(extAppId).append('\'');
                    if(j != extAppIds.size() - 1){
                        sbWhereExpr.append(',');
                    }
                }
                sbWhereExpr.append(')');
            }
            sbWhereExpr.append(")) ");
          
            if(i != funcPermIds.size() - 1){
                sbWhereExpr.append(" OR ");
            }
        }

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {
                FIELD_CLOUDL_ID, 
                FIELD_APP_ID,
                FIELD_ENTD_ID,
                FIELD_ENTD_NUM, 
                FIELD_PERMITEM_NUM
        });

        this.queryDataBySQL(ds, formNumsFromStdBlackList);
        return true;
    } 


    /**
     * 添加应用数据到缓存中
     * @param appIds
     * @param ds
     * @return
     */
    private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds, List<String> formNumsFromStdBlackList){
        // Widens the app list with each app's extension apps so rows stored under them load too:
        // ["a1"] with extensions x1 and x2 gives " app_id IN ('a1','x1','x2')".
        if(CollectionUtils.isEmpty(appIds)) return false;
        StringBuilder sbWhereExpr = new StringBuilder();
        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
        sbWhereExpr.append(" " + FIELD_APP_ID + " IN (");
        List<String>  finalFilterAppIds = new ArrayList<>();
        finalFilterAppIds.addAll(appIds);
        if(allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (int i = 0; i < appIds.size(); i++) {
                List<String> extAppIds = allExtAppIdMap.get(appIds.get(i));
                if(extAppIds != null && !extAppIds.isEmpty()) {
                    finalFilterAppIds.addAll(extAppIds);
                }
            }
        }
        String id = null;
        for (int i=0; i<finalFilterAppIds.size();i++) {
            id = finalFilterAppIds.get(i);
            sbWhereExpr.append('\'').append(id).append('\'');
            if(i != finalFilterAppIds.size() - 1){
                sbWhereExpr.append(',');
            }
        }


        sbWhereExpr.append(')');

        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {
                FIELD_CLOUDL_ID, 
                FIELD_APP_ID,
                FIELD_ENTD_ID,
                FIELD_ENTD_NUM, 
                FIELD_PERMITEM_NUM
        });

        this.queryDataBySQL(ds, formNumsFromStdBlackList);
        return true;
    }

    /**
     * 将未加载的组织权限加载到缓存中，并把当前权限批量填充到各组织的缓存中
     * @param userId
     * @param hasLoadedOrgIds 已经加载过的组织
     */
    public void batchAddOrgsPermCache(Long userId, Set<String> hasLoadedOrgIds) {
        // Loads every org not yet in hasLoadedOrgIds into its own cache, then merges this
        // instance's maps into each org's cache. Does nothing for fewer than two org ids.
        if(this.orgIds.size()<=1) {//只选了一个组织，不需要批量
            return;
        }
        // Iterates over a copy while the caller's set receives each newly loaded org.
        Set<String> cloneHasLoadedOrgIds = new HashSet<>(hasLoadedOrgIds);
        String strCurOrgId = null;
        // Limit check before loading: rows directly assigned to the user plus the rows held here.
        int assignPermCount = PermCommonUtil.queryDirectAssignPermSize(userId);
        int parentMapSize = this.getParentMapSize();
        assignPermCount+=parentMapSize;
        if(assignPermCount>AssignPermConst.MAXCOUNT_ASSIGNPERM) {
            throwPermformanceExcepion(assignPermCount);
        }
        for (int i = 0; i < this.orgIds.size(); i++) {
            strCurOrgId = this.orgIds.get(i);
            if(!cloneHasLoadedOrgIds.contains(strCurOrgId)) {
                //加载该组织下已分配的权限
                List<String> oneOrgIds = new ArrayList<>();
                oneOrgIds.add(strCurOrgId);
                // The single-id Long list constructor yields the keys "nodeMap$<org>" and
                // "parentMap$<org>", the same keys the merge loop below reads; a non-numeric id
                // throws NumberFormatException here.
                List<Long> orgIds = oneOrgIds.stream().map(k -> Long.valueOf(k)).collect(Collectors.toList());
                UserFuncPermTreeUtil tmpTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, userTreeViews, orgIds, appNum, dimension, -1L);
                
                // Batch mode only fills and saves that org's cache; no tree is redrawn.
                tmpTreeUtil.loadUserPermFromDB(userId, Long.valueOf(strCurOrgId), true);
                hasLoadedOrgIds.add(strCurOrgId);
            }
        }
        // Estimate after copying to every org: 100 existing rows and 50 held here across 3 orgs
        // give 100 + 50 × 3 = 250, compared with the limit.
        int batchAssignSize = assignPermCount + parentMapSize*this.orgIds.size();
        if(batchAssignSize>AssignPermConst.MAXCOUNT_ASSIGNPERM) {
            throwPermformanceExcepion(batchAssignSize);
        }
        //批量处理
        String curNodeMapPgKey = null;
        String curParentMapPgKey = null;
        Map<String, List<String>> curNodeMap = null;
        Map<String, String> curParentMap = null;
        for (int i = 0; i < this.orgIds.size(); i++) {
            curNodeMapPgKey = PGCACHE_NODEMAP_PREFIX + String.valueOf(this.orgIds.get(i));
            curParentMapPgKey = PGCACHE_PARENTMAP_PREFIX + String.valueOf(this.orgIds.get(i));
            curNodeMap = getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);
            curParentMap = getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
            // putAll lets this instance's entries win: a child list held here replaces the org's
            // list for the same parent instead of being merged with it.
            curNodeMap.putAll(nodeMap);
            curParentMap.putAll(parentMap);
            permPageCacheUtil.put(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeMap));
            permPageCacheUtil.put(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
        }
    }
    
    /**
     * Always throws; the localized message is filled with the count and the limit.
     */
    private void throwPermformanceExcepion(int batchAssignSize) {
        throw new KDBizException(String.format(ResManager.loadKDString("当前添加权限将产生的较大数据量(%s行数据，超过预设上限%s行)，考虑性能问题，不允许继续添加。建议使用角色授权或全功能用户", 
                "UserFuncPermTreeUtil_1",SYSTEM_TYPE,new Object[0]),
                batchAssignSize, AssignPermConst.MAXCOUNT_ASSIGNPERM));
    }
    
    /**
     * 添加实体数据到缓存中
     * @param entityKeys
     * @param ds
     * @return
     */
    private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds, List<String> formNumsFromStdBlackList){
        // Turns entity keys into one OR-clause per app, limited to the app with its extension apps
        // and to the app's entities that pass the blacklists, then loads the rows. Returns false
        // when no key is given or none survives the filtering.
        if(CollectionUtils.isEmpty(entityKeys)) return false;
        Map<String, List<String>> orgnlAppExtAppMap = new HashMap<>();//原始应用的全部扩展应用
        StringBuilder sbWhereExpr = new StringBuilder();
        String key = null;
        String entityId = null;
        String entityNum = null;
        String appId = null;
        //key为应用id，value为该应用下的实体id
        Map<String, List<String>> appEntMap = new HashMap<>();
        int defaultEntCapcity = entityKeys.size();
        Map<String, String> entIdAndEntNumMap = new HashMap<>(defaultEntCapcity);//实体集合，key为实体id，value为实体num
        for (int i=0; i<entityKeys.size();i++) {
            key = entityKeys.get(i);
            // Parses "<entityId>|<entityNum>@<appId>" and groups entity ids by app.
            entityId = key.substring(0, key.indexOf('|'));
            entityNum = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
            appId = key.substring(key.indexOf('@') + 1);
            entIdAndEntNumMap.put(entityId, entityNum);
            appEntMap.computeIfAbsent(appId, k -> new ArrayList<>())
            .add(entityId);
        }
        int index = 0;
        List<String> allExtAppIds = null;
        int subIndex = 0;
        List<String> runtimeEntBlackList = new ArrayList<>();
        List<String> stdEntBlackList = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : appEntMap.entrySet()) {
            appId = entry.getKey();
            allExtAppIds = orgnlAppExtAppMap.get(appId);
            if(allExtAppIds == null) {
                allExtAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                orgnlAppExtAppMap.put(appId, allExtAppIds);
            }
            // The original app joins its extension list so the clause covers both.
            allExtAppIds.add(appId);//原始应用及其扩展应用
            runtimeEntBlackList.addAll(PermFormCommonUtil.getEntNumByAppFromRunModeBlackList(appId));
            if(!CollectionUtils.isEmpty(formNumsFromStdBlackList)) {
                stdEntBlackList.addAll(formNumsFromStdBlackList);
            }
            List<String> entityIds = entry.getValue();//一个应用对应的多个实体
            String entNum = null;
            Iterator<String> iterator = entityIds.iterator();
            // Entities with no number, or listed in the run-mode or standard blacklist, are
            // removed before the clause is built.
            while (iterator.hasNext()) {
                String entityIdSingle = iterator.next();
                entNum = entIdAndEntNumMap.get(entityIdSingle);
                if(StringUtils.isEmpty(entNum)){
                    iterator.remove();
                }
                else if(runtimeEntBlackList.contains(entNum)) {
                    iterator.remove();
                }
                else if (stdEntBlackList.contains(entNum)) {
                    iterator.remove();
                }
            }
            subIndex = 0;
            for (String entityIdSingle : entityIds) {
                // For app a1 with extension x1 and entities e1, e2 the clause is " ( app_id in
                // ('x1','a1') AND entd_id in( 'e1','e2' )) "; an app with no entity left adds
                // nothing.
                if(subIndex == 0){//一个应用对应多个实体id，应用条件只拼接一次
                    if(sbWhereExpr.length() > 0) {
                        sbWhereExpr.append(" OR ");
                    }
                    if(allExtAppIds.size() > 0) {
                        sbWhereExpr.append(" ( " + FIELD_APP_ID + " in (");
                        for (int j = 0; j < allExtAppIds.size(); j++) {
                            String extAppId = allExtAppIds.get(j);
                            sbWhereExpr.append('\'').append(extAppId).append('\'');
                            if(j != allExtAppIds.size() - 1){
                                sbWhereExpr.append(',');
                            }
                        }
                        sbWhereExpr.append(')');
                    }
                    sbWhereExpr.append(" AND " + FIELD_ENTD_ID + " in( ");
                }
               
                sbWhereExpr.append('\'').append(entityIdSingle).append('\'');
                if(subIndex != entityIds.size() - 1){//一个应用对应多个实体id
                    sbWhereExpr.append(',');
                }
                else {
                    sbWhereExpr.append(" )) ");
                }
                subIndex++;
            }
            
            index++;
        }
        // Nothing survived filtering; on false the caller closes the unused copy.
        if(sbWhereExpr.length() == 0) {
            return false;
        }
        
        
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[] {
                FIELD_CLOUDL_ID, 
                FIELD_APP_ID,
                FIELD_ENTD_ID,
                FIELD_ENTD_NUM, 
                FIELD_PERMITEM_NUM
        });

        this.queryDataBySQL(ds, formNumsFromStdBlackList);
        return true;
    } 
    
    

    /**
     * Reads the cached entity control map; when it came from the cache the FLAG_HASLOADEDFROMCACHE
     * marker is set to "1" before the map is handed to PermCommonUtil.ifCtrlAndMatchDim.
     */
    private Map<String, String> getIfSkipMap() {
        Map<String, String> ifSkipMap = null;
        String ifSkipMapCacheStr = permPageCacheUtil.get("pgcache_EntityCtrlDim");
        if(StringUtils.isEmpty(ifSkipMapCacheStr)) {
            ifSkipMap = new HashMap<>();
        }
        else {
            ifSkipMap = (Map<String, String>)SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
            ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
        }
        return ifSkipMap;
    }
    
    /**
     * No form-number blacklist.
     */
    private void queryDataBySQL(DataSet ds){
        queryDataBySQL(ds, null);
    }

    /**
     * 通过SQL查询出来的数据，构造树
     * @param ds
     */
    private void queryDataBySQL(DataSet ds, List<String> entNumsBlackList){
        // Walks rows sorted by cloud, app, entity and item, growing nodeMap, parentMap,
        // nodeIdAndNameMap and the add* maps. A node is written only when its id differs from the
        // previous row's, and each child attaches to the parent id remembered from the row that
        // started that parent, so unsorted input would scatter children. Existing entries are
        // kept: an id is appended to a child list only if absent.
        Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        Row row;
        String newCloudId;
        String newAppId;
        String newAppNodeId;
        String preCloudId = "";
        String preAppNodeId = "";
        String newEntityNum;
        String newEntityId;
        String newEntityName;
        String preEntityId = "";
        String permItemId;
        String permItemNum;
        String newPermItemId;
        String newPermItemName;
        String prePermItemId = "";
        String cloudName;
        List<String> cloudNodeIds;
        List<String> appNodeIds;
        String newAppName;
        Long appIndustryId;
        String industryName;
        List<String> entityNodeIds;
        List<String> permItemIds;
        Map<String, String> permItemInfoMap;
        Map<String, String> ifControlMap = getIfSkipMap();
        permItemInfoMap = getPermItemInfoMap();
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        PermCommonUtil.ifCtrlAndMatchDim(this.dimension, ifControlMap);
        while (ds.hasNext()) {
            row = ds.next();
            // Rows whose entity has control entry "false" are skipped; a missing entry does not
            // skip the row.
            if("false".equals(ifControlMap.get(row.getString(FIELD_ENTD_NUM)))) {
                continue;//平台策略设置了用户不是全功能类型应用的功能权限，实体屏蔽
            }
            newEntityNum = row.getString(FIELD_ENTD_NUM);
            if(entNumsBlackList != null && !entNumsBlackList.isEmpty() && entNumsBlackList.contains(newEntityNum)) {
                continue;
            }
            // A new cloud is added under the root only if it is not listed there yet; its name is
            // refreshed from the row.
            newCloudId = row.getString(FIELD_CLOUDL_ID) + NODESUFFIX_CLOUD;
            if(!preCloudId.equals(newCloudId)){
                cloudNodeIds = nodeMap.get("root#FIRST");
                if(cloudNodeIds == null){
                    cloudNodeIds = new ArrayList<>();
                }

                cloudName = row.getString(FIELD_CLOUDL_NAME);

                if(!cloudNodeIds.contains(newCloudId)){
                    cloudNodeIds.add(newCloudId);
                }

                nodeIdAndNameMap.put(newCloudId, cloudName);

                nodeMap.put("root#FIRST", cloudNodeIds);//缓存

                updateParent(newCloudId, "root#FIRST");//缓存

                addNodeMap.put("root#FIRST", cloudNodeIds);//增量节点前端判断，右树
                addParentMap.put(newCloudId, "root#FIRST");//增量节点前端判断，右树
                preCloudId = newCloudId;
            }

            newAppId = row.getString(FIELD_APP_ID);
            // Extension app ids are mapped through AppHelper.getExtAppAndOrgnlAppRel, so rows of
            // an extension app land under the original app's node.
            newAppId = extAppAndOrgnlAppRel.get(newAppId);
            newAppNodeId = newAppId
                    + NODESUFFIX_APP;

            if(!preAppNodeId.equals(newAppNodeId)){
                appNodeIds = nodeMap.get(preCloudId);
                if(appNodeIds == null){
                    appNodeIds = new ArrayList<>();
                }

                newAppName = appIdNameMap.get(newAppId);
                //名称后面加上行业信息，格式为“实际名字（行业）”
                appIndustryId = row.getLong(FIELD_APP_INDUSTRY);
                if(appIndustryId != null && appIndustryId != 0L){
                    industryName = industryMap.get(appIndustryId);
                    if(StringUtils.isNotEmpty(industryName)){
                        newAppName += "（" + industryName + "）";
                    }
                }
                
                if(!appNodeIds.contains(newAppNodeId)){
                    appNodeIds.add(newAppNodeId);
                }
                
                appNodeNameMap.put(newAppNodeId, newAppName+"("+row.getString(FIELD_APP_NUM)+")");
                nodeMap.put(preCloudId, appNodeIds);//缓存
                addNodeMap.put(preCloudId, appNodeIds);//增量节点前端判断，右树

                nodeIdAndNameMap.put(newAppNodeId, newAppName);
                parentMap.put(newAppNodeId, preCloudId);//缓存
                addParentMap.put(newAppNodeId, preCloudId);//增量节点前端判断，右树
                preAppNodeId = newAppNodeId;
            }
    
            // The entity's name slot holds its number; display names are looked up from the number
            // when nodes are drawn.
            newEntityName = newEntityNum;
            newEntityId = row.getString(FIELD_ENTD_ID) + "|" + newEntityNum + "@" + newAppId + "#entity";
            if(!preEntityId.equals(newEntityId)){
                entityNodeIds = nodeMap.get(preAppNodeId);
                if(entityNodeIds == null){
                    entityNodeIds = new ArrayList<>();
                }

                if(!entityNodeIds.contains(newEntityId)){
                    entityNodeIds.add(newEntityId);
                }

                nodeMap.put(preAppNodeId, entityNodeIds);//缓存
                addNodeMap.put(preAppNodeId, entityNodeIds);//增量节点前端判断，右树
                addParentMap.put(newEntityId, preAppNodeId);//增量节点前端判断，右树
                nodeIdAndNameMap.put(newEntityId, newEntityName);

                updateParent(newEntityId, preAppNodeId);//缓存
                preEntityId = newEntityId;
            }

            permItemId = row.getString(FIELD_PERMITEML_ID);
            permItemNum = row.getString(FIELD_PERMITEM_NUM);
            // Records item id to item number for every row, repeated items included, so the saved
            // map covers all loaded items.
            permItemInfoMap.put(permItemId, permItemNum);
            // For entity number bd_x, item p1 and app a1 the id is "bd_x|p1@a1#permItem"; the
            // item's name is stored under the bare id p1.
            StringBuilder sbNewPermItemId = new StringBuilder(newEntityNum).append('|').append(permItemId).append('@').append(newAppId).append(NODESUFFIX_PERMITEM);
            newPermItemId = sbNewPermItemId.toString();
            if(!prePermItemId.equals(newPermItemId)){
                permItemIds = nodeMap.get(preEntityId);
                if(permItemIds == null){
                    permItemIds = new ArrayList<>();
                }

                newPermItemName = row.getString(FIELD_PERMITEML_NAME);

                if(!permItemIds.contains(newPermItemId)){
                    permItemIds.add(newPermItemId);
                }

                nodeMap.put(preEntityId, permItemIds);//缓存
                nodeIdAndNameMap.put(permItemId, newPermItemName);

                updateParent(newPermItemId, preEntityId);//缓存
                addNodeMap.put(preEntityId, permItemIds);//增量节点前端判断，右树
                addParentMap.put(newPermItemId, preEntityId);//增量节点前端判断，右树
                prePermItemId = newPermItemId;
            }
        }
        
        // Saved once after the loop rather than per row.
        updatePermItemInfoMap(permItemInfoMap);

    }
 
    /**
     * On a miss an empty map is stored, so the key exists for later readers.
     */
    private Map<String, String> getPermItemInfoMap() {
        Map<String, String> permItemInfoMap = null;
        String cache = this.permPageCacheUtil.get(PGCACHE_PERMITEMIDNUMMAP);
        if(StringUtils.isEmpty(cache)) {
            permItemInfoMap = new HashMap<>();
            this.permPageCacheUtil.put(PGCACHE_PERMITEMIDNUMMAP, SerializationUtils.toJsonString(permItemInfoMap));
        }
        else {
            permItemInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(cache, Map.class);
        }
        return permItemInfoMap;
    }
    
    private void updatePermItemInfoMap(Map<String, String> permItemInfoMap) {
        if(permItemInfoMap == null) {
            permItemInfoMap = new HashMap<>();
        }
        this.permPageCacheUtil.put(PGCACHE_PERMITEMIDNUMMAP, SerializationUtils.toJsonString(permItemInfoMap));
    }

    /**
     * 在右边的树上添加刚从数据库查出来的数据
     */
    private void addRightTreeNode(){
        // Draws each node selected in the full tree into the user trees, along with its ancestors
        // and every cached sibling at each level, using the maps queryDataBySQL just filled.
        // hasDoneEvents is shared across all selections, so a parent's siblings are supplied once
        // and repeated tree operations are skipped.
        String nodeType = null;
        String nodeId;
        String parentId;
        String name;
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        Set<String> hasDoneEvents = new HashSet<>();
        Map<String, String> allEntNumAndNameMap = null;
        for (Map<String, Object> selectNode : selectedNodes) {
            nodeId = selectNode.get("id").toString();
            if(nodeId.equals("root#FIRST")){
                continue;
            }
            nodeType = nodeId.substring(nodeId.indexOf('#'));

            parentId = selectNode.get(FIELD_PARENTID).toString();
            name = selectNode.get("text").toString();
            List<TreeNode> addNodeList = new ArrayList<>();
            // A cloud is drawn alone, marked as having children; its contents arrive when the user
            // expands it.
            if(nodeType.equals(NODESUFFIX_CLOUD)){
                TreeNode cloudNode = new TreeNode(parentId, nodeId, name, true);
                addNodeList.add(cloudNode);
                userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
                continue;
            }
            else if(nodeType.equals(NODESUFFIX_APP)){
                String cloudNodeId = parentId;
                String cloudNodeName = null;
                String appNodeId = nodeId;
                
                try {
                    cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
                }catch(Exception e) {
                    logger.info(ResManager.loadResFormat("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_2", SYSTEM_TYPE, new Object[] {cloudNodeId}));
                    DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", new QFilter[] {
                            new QFilter("id","=",cloudNodeId.subSequence(0 , cloudNodeId.indexOf(NODESUFFIX_CLOUD)))
                    });
                    cloudNodeName = bizcloud.getString("name");
                }
                
                // Ancestors are sent opened so the newly added node is visible.
                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
                cloudNode.setIsOpened(true);
                addNodeList.add(cloudNode);

                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

                userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);

                continue;
            }
            else if(nodeType.equals(NODESUFFIX_ENTITY)){
                String entityNodeId = nodeId;
                String appNodeId = parentId;
                String cloudNodeId = null;
                String cloudName = null;
                try {
                    cloudNodeId = this.parentMap.get(appNodeId);
                }catch(Exception e) {
                    logger.info(ResManager.loadResFormat("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_2", SYSTEM_TYPE, new Object[] {appNodeId}));
                    DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud", new QFilter[] {
                            new QFilter("id","=",appNodeId.subSequence(0 , appNodeId.indexOf(NODESUFFIX_APP)))
                    });
                    cloudNodeId = bizapp.getString("bizcloud") + NODESUFFIX_CLOUD;
                }
                // Nothing was loaded for an entity whose app is not cached (all of its selected
                // entities were blacklisted), so there is nothing to draw.
                if(cloudNodeId == null) {
                    continue;
                }
                
                try {
                    cloudName = this.nodeIdAndNameMap.get(cloudNodeId);
                }catch(Exception e) {
                    logger.info(ResManager.loadResFormat("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_2", SYSTEM_TYPE, new Object[] {cloudNodeId}));
                    DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", new QFilter[] {
                            new QFilter("id","=",cloudNodeId.subSequence(0 , cloudNodeId.indexOf(NODESUFFIX_CLOUD)))
                    });
                    cloudName = bizcloud.getString("name");
                }

                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
                cloudNode.setIsOpened(true);
                addNodeList.add(cloudNode);

                // The app's name comes from the name map; the entity's own node uses the selected
                // node's text, while its siblings get names resolved by supplyOtherEntityByApp.
                String appName = this.nodeIdAndNameMap.get(appNodeId);
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                appNode.setIsOpened(true);
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);


                TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
                if(allEntNumAndNameMap == null) allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode, allEntNumAndNameMap);

                userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);

                continue;
            }
            else if(nodeType.equals(NODESUFFIX_PERMITEM)){
                String entityNodeId = parentId;
                String permItemNodeId = nodeId;

                // Walks up through parentMap, entity to app to cloud, so the entity and app must
                // already be in the maps.
                String appNodeId = this.parentMap.get(entityNodeId);
                String cloudNodeId = this.parentMap.get(appNodeId);
                String cloudName = this.nodeIdAndNameMap.get(cloudNodeId);

                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
                cloudNode.setIsOpened(true);
                addNodeList.add(cloudNode);

                String appName = this.nodeIdAndNameMap.get(appNodeId);
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                appNode.setIsOpened(true);
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);


                // The name map holds the entity number; the display name is looked up from it,
                // falling back to the runtime form name.
                String entityNum = this.nodeIdAndNameMap.get(entityNodeId);
                if(allEntNumAndNameMap == null) allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                String entityName = allEntNumAndNameMap.get(entityNum);
                if(StringUtils.isEmpty(entityName)) {
                    entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
                entityNode.setIsOpened(true);
                supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode, allEntNumAndNameMap);


                TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);
                supplyOtherPermItemByApp(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode);

                userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);

                continue;
            }

        }
    }


    /**
     * 权限项节点如果当前提交了某个节点，则需要给将其作为子节点添加到第三棵树，本方法的作用是补充将未选择的其他子节点也添加进第三棵树
     * @param hasDoneEvents
     * @param addNodeList
     * @param entityNodeId
     * @param permItemNodeId
     * @param permItemNode
     */
    private void supplyOtherPermItemByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId, String permItemNodeId, TreeNode permItemNode) {
        // Adds every cached item of the entity, sorted, with the selected one's prepared node in
        // its place; done once per entity per event set. When the entity has no cached items
        // nothing is added, not even the selected item, and no marker is set.
        String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
        if(!hasDoneEvents.contains(hasSupplyOtherPermItemStr)){
            List<String> permItemNodeIdSet = this.nodeMap.get(entityNodeId);
            if(permItemNodeIdSet == null || permItemNodeIdSet.isEmpty()){
                return;
            }
            List<String> permItemNodeIdList = new ArrayList<>(permItemNodeIdSet);
            permItemNodeIdList = sortForAddNodes(permItemNodeIdList);

            TreeNode otherPermItemNode;
            String tempPermItemNodeId;
            String permItemId;
            String permItemNodeName;

            for (String nodeId : permItemNodeIdList) {
                tempPermItemNodeId = nodeId;
                if(tempPermItemNodeId.equals(permItemNodeId)){
                    addNodeList.add(permItemNode);
                    continue;
                }

                // Item names are stored under the bare item id found between '|' and '@'.
                permItemId = tempPermItemNodeId.substring(tempPermItemNodeId.indexOf('|') + 1, tempPermItemNodeId.indexOf('@'));
                permItemNodeName = this.nodeIdAndNameMap.get(permItemId);
                otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
                addNodeList.add(otherPermItemNode);
            }
            hasDoneEvents.add(hasSupplyOtherPermItemStr);
        }
    }

    /**
     * 实体节点如果当前提交了某个节点，则需要给将其作为子节点添加到第三棵树，本方法的作用是补充将未选择的其他子节点也添加进第三棵树
     * @param hasDoneEvents
     * @param addNodeList
     * @param appNodeId
     * @param entityNodeId
     * @param entityNode
     * @param allEntNumAndNameMap
     */
    private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String appNodeId, String entityNodeId, TreeNode entityNode, Map<String, String> allEntNumAndNameMap) {
        // Same pattern for the entities of an app: every cached entity, ordered by
        // sortForAddNodes, with names resolved from entity numbers.
        String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
        if(!hasDoneEvents.contains(hasSupplyOtherEntityStr)){
            List<String> entityNodeIds = this.nodeMap.get(appNodeId);
            if(entityNodeIds == null || entityNodeIds.isEmpty()){
                return;
            }
            List<String> entityIdList = new ArrayList<>(entityNodeIds);
            entityIdList = sortForAddNodes(entityIdList);

            TreeNode otherEntityNode;

            String tempEntityNodeId;
            String entityNum;
            String entityName;

            for (String nodeId : entityIdList) {
                tempEntityNodeId = nodeId;
                if(tempEntityNodeId.equals(entityNodeId)){
                    addNodeList.add(entityNode);
                    continue;
                }

                entityNum = this.nodeIdAndNameMap.get(tempEntityNodeId);
                if(allEntNumAndNameMap == null) allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                entityName = allEntNumAndNameMap.get(entityNum);
                if(StringUtils.isEmpty(entityName)) {
                    entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityName, true);
                addNodeList.add(otherEntityNode);
            }
            hasDoneEvents.add(hasSupplyOtherEntityStr);

        }
    }

    /**
     * 云节点如果当前提交了某个节点，则需要给将其作为子节点添加到第三棵树，本方法的作用是补充将未选择的其他子节点也添加进第三棵树
     * @param hasDoneEvents
     * @param addNodeList 最外层集合
     * @param cloudNodeId
     * @param appNodeId
     * @param cloudNode
     * @param appNode
     */
    private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String cloudNodeId, String appNodeId, TreeNode cloudNode , TreeNode appNode) {
        // Same pattern for the apps of a cloud, once per cloud per event set; with no cached apps
        // it returns before adding even the selected app.
        String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
        if(!hasDoneEvents.contains(hasSupplyOtherAppStr)){
            List<TreeNode> otherAppNodes = new ArrayList<>();
            List<String> appIds = this.nodeMap.get(cloudNodeId);
            if(appIds == null || appIds.isEmpty()){
                return;
            }
            List<String> appIdList = new ArrayList<>(appIds);
            appIdList = sortForAddNodes(appIdList);

            TreeNode otherAppNode;

            String tempAppNodeId;
            String appNodeName;
            for (String nodeId : appIdList) {
                tempAppNodeId = nodeId;
                if(tempAppNodeId.equals(appNodeId)){
                    otherAppNodes.add(appNode);
                    addNodeList.add(appNode);
                    continue;
                }

                appNodeName = this.nodeIdAndNameMap.get(tempAppNodeId);
                otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
                otherAppNodes.add(otherAppNode);
                addNodeList.add(otherAppNode);
            }
            // The cloud node also carries its full app list as children, besides the flat entries
            // in addNodeList.
            cloudNode.setChildren(otherAppNodes);
            hasDoneEvents.add(hasSupplyOtherAppStr);
        }
    }

    private void updateParent(String id, String parentId){
        this.parentMap.put(id, parentId);
    }

    /**
     * Called when a user tree asks for a node's children; a null id is ignored and the event
     * source must be a TreeView.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        if(e.getNodeId() == null) return;
        String nodeId = e.getNodeId().toString();

        TreeView tv = (TreeView)e.getSource();
        queryNode(nodeId, tv);
    }

    /**
     * Rebuilds the function tree as search results: entity names containing the text in the
     * current language are matched to entity nodes in parentMap by entity number, and cloud, app
     * and entity nodes are hung under a fresh root.
     */
    public void searchUserFuncPermTreeByText(String text) {
        String langStr = RequestContext.get().getLang().name();
        String sql;
        DataSet dataSet = null;
        try {
            sql = "SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L WHERE FNAME LIKE ? AND FLOCALEID = ?";
            // A failed query is logged and leaves the tree with only the root.
            try {
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta, sql,
                        new Object[] {"%" + text + "%", langStr});
            }catch(Exception e) {
                logger.error("搜索" + text + "查询失败", e);
            }
            this.funcPermTreeView.deleteAllNodes();
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            this.funcPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();
            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            String entityNum;
            String entityName;
            String nodeKey;
            String tempEntityNum;
            String appId;
            String cloudId;
            String appName;
            String cloudName;
            if(dataSet != null) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    entityNum = row.getString("FID");
                    entityName = row.getString("FNAME");
                    // isShowNum appends the number to the entity name and switches app names to
                    // the "name(number)" text from appNodeNameMap.
                    boolean isShowNum = this.permPageCacheUtil.get(ISSHOWNUM)==null?false: Boolean.parseBoolean(this.permPageCacheUtil.get(ISSHOWNUM));
                    if(isShowNum) {
                        entityName = entityName+"(" + entityNum+")";
                    }
                    // Scans all of parentMap for each hit, so an entity cached under several apps
                    // is added under each.
                    for(Map.Entry<String, String> entry : this.parentMap.entrySet()) {
                        nodeKey = entry.getKey();
                        if(!nodeKey.endsWith(NODESUFFIX_ENTITY)) {
                            continue;
                        }
                        tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                        if(!tempEntityNum.equals(entityNum)) {
                            continue;
                        }
                        appId = entry.getValue();
                        cloudId = this.parentMap.get(appId);
                        appName = isShowNum?appNodeNameMap.get(appId):this.nodeIdAndNameMap.get(appId);
                        cloudName = this.nodeIdAndNameMap.get(cloudId);
                        TreeNode cloudNode = null;
                        TreeNode appNode = null;
                        // Clouds and apps already placed are found again with getTreeNode at depth
                        // 1 and 2 and reused, so each appears once.
                        if(cloudIds.contains(cloudId)) {
                            if(appIds.contains(appId)) {
                                appNode = rootNode.getTreeNode(appId, 2);
                                // Entity nodes in this search are marked as having children.
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                this.funcPermTreeView.expand(appId);
                               
                                continue;
                            }
                            else {
                                cloudNode= rootNode.getTreeNode(cloudId, 1);
                                appNode = new TreeNode(cloudId, appId, appName, true);
                                appIds.add(appId);
                                cloudNode.addChild(appNode);
                                this.funcPermTreeView.expand(cloudId);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                this.funcPermTreeView.expand(appId);
                                continue;
                            }
                        }
                        else {
                            cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                            cloudIds.add(cloudId);
                            rootNode.addChild(cloudNode);
                            this.funcPermTreeView.expand(rootNodeId);
                            appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            this.funcPermTreeView.expand(cloudId);
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            this.funcPermTreeView.expand(appId);
                        }
                    }
                }

            }  
        }finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * 对子节点排序：实体节点按菜单顺序排在前面，其余按名称排序；其他节点按权限项编码或节点id排序。
     *
     * @param childNodeIdList
     */
    private List<String> sortForAddNodes(List<String> childNodeIdList) {
        // Orders sibling ids; the branch depends on the first id, so the list is expected to hold
        // one kind. A null or empty list gives a new empty list.
        if(CollectionUtils.isEmpty(childNodeIdList)) {
            return new ArrayList<>();
        }
        
        String childNodeId = childNodeIdList.get(0);

        if(childNodeId.contains(NODESUFFIX_ENTITY)) {//处理应用下的实体节点
            // Menu order is taken from the app of the first id only.
            String appId = childNodeId.substring(childNodeId.indexOf('@') + 1, childNodeId.indexOf('#'));
            List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);
            List<String> newChildNodeIdList = new ArrayList<>(8);
            String formNum;
            List<String> formNumsFromMenu = new ArrayList<>(8);
            for (AppMenuElement menuNode : listMenuNode) {
                formNum = menuNode.getFormNumber();
                if(StringUtils.isEmpty(formNum)) {
                    continue;
                }
                formNumsFromMenu.add(formNum);
                
            }
            // Form numbers from the app's menu map to entity numbers; the value "empty" means the
            // form number itself is used.
            Map<String, String> formNumAndEntNumMap = PermCommonUtil.getEntityNumsByFormNums(formNumsFromMenu);
            String entityNum;
            for (AppMenuElement menuNode : listMenuNode) {
                formNum = menuNode.getFormNumber();
                if(StringUtils.isEmpty(formNum)) {
                    continue;
                }
                entityNum = formNumAndEntNumMap.get(formNum);
                if(StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                if("empty".equals(entityNum)) {
                    entityNum = formNum;
                }
                // For each menu entry the first remaining id containing the entity number moves to
                // the result and is removed from the input list. E.g. ids for bd_a and bd_b with a
                // menu listing only bd_b's form give bd_b's id, then bd_a's.
                Iterator<String> iter = childNodeIdList.iterator();
                while(iter.hasNext()) {
                    String key = iter.next();
                    if(key.contains(entityNum)) {
                        newChildNodeIdList.add(key);
                        iter.remove();
                        break;
                    }
                }
            }
            
            if(!childNodeIdList.isEmpty()) {
                // 菜单中没有的节点按名称排序
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                // Entities not in the menu follow, sorted by a collator for the request locale on
                // their stored names, which for entities are their numbers.
                childNodeIdList.sort(new Comparator<String>() {

                    @Override
                    public int compare(String e1, String e2) {
                        String value1 = nodeIdAndNameMap.get(e1);
                        String value2 = nodeIdAndNameMap.get(e2);
                        return cltr.compare(value1, value2);
                    }

                });
            }
            newChildNodeIdList.addAll(childNodeIdList);
            
            return newChildNodeIdList;
        }
        else {//处理其他节点
            // Other kinds: permission items by their cached item numbers, falling back to the bare
            // item ids when either number is missing; anything else by node id. The list is sorted
            // in place and returned.
            final Map<String, String> permItemInfoMap = getPermItemInfoMap();
            childNodeIdList.sort(new Comparator<String>() {

                @Override
                public int compare(String key1, String key2) {
                    if(key1.contains(NODESUFFIX_PERMITEM)) {
                        String permItem1 = key1.substring(key1.indexOf('|') + 1, key1.indexOf('@'));
                        String permItem2 = key2.substring(key2.indexOf('|') + 1, key2.indexOf('@'));
                        if(permItemInfoMap == null || permItemInfoMap.get(permItem1) == null || permItemInfoMap.get(permItem2) == null) {
                            return permItem1.compareTo(permItem2);
                        }
                        else {
                            return permItemInfoMap.get(permItem1).compareTo(permItemInfoMap.get(permItem2));
                        }
                    }
                    return key1.compareTo(key2);//按节点id排序
                }

            });
            return childNodeIdList;
        }
    }

    /**
     * Supplies a node's children from nodeMap to the tree that asked. When the field or data
     * tree's show-setup checkbox is on, only children tied to entities listed under the "has set"
     * cache key, per org when one is known, are kept. Names and child flags are then set per kind.
     */
    private void queryNode(String nodeId, TreeView tv){
        List<String> childNodeIds = this.nodeMap.get(nodeId);
        if(CollectionUtils.isEmpty(childNodeIds)){
            return;
        }
        TreeNode newChildNode = null;
        String curTreeViewKey = tv.getKey();
        List<String> childNodeIdList = new ArrayList<>(childNodeIds);
        boolean hasSetPerm = false;
        List<String> hasSetEntityKeys = null;
        boolean flag = false;
        if(curTreeViewKey.equals("tree_fieldperm")) {
            // The model values fieldshowsetup and datashowsetup are cast to boolean, so they must
            // be set.
            hasSetPerm = (boolean)tv.getModel().getValue("fieldshowsetup");
            if(StringUtils.isNotEmpty(this.orgId) && !"-1".equals(this.orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm_" + this.orgId);
            }
            else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetFieldPerm");
            }
            
            flag = true;
            
        }
        else if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (boolean)tv.getModel().getValue("datashowsetup");
            if(StringUtils.isNotEmpty(this.orgId) && !"-1".equals(this.orgId)) {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + this.orgId);
            }
            else {
                hasSetEntityKeys = getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            }
            
            flag = true;
        }
        
        if(hasSetPerm && flag) {
            childNodeIdList.clear();
            String entityKey = "";
            String newChildNodeId;
            String entityNum;
            String appId;
            for (String newChildNodeIdSingle : childNodeIds) {
                newChildNodeId = newChildNodeIdSingle;
                // An entity child stays when "entityNum@appId" is in the list; any other child
                // stays when one of its own children is such an entity, checked one level down by
                // getPermSetupList.
                if(newChildNodeId != null && newChildNodeId.contains(NODESUFFIX_ENTITY)) {
                    entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
                    appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
                    entityKey = entityNum + "@" + appId;
                }
                else {
                    entityNum = null;
                }
                if(StringUtils.isNotEmpty(entityNum)) {
                    for (String hasSetEntityKey : hasSetEntityKeys) {
                        if(entityKey.equals(hasSetEntityKey)) {
                            childNodeIdList.add(newChildNodeId);
                        }
                    }
                }
                else {
                    getPermSetupList(newChildNodeId, newChildNodeId, hasSetEntityKeys, childNodeIdList);
                }
            } 
        }
        childNodeIdList = sortForAddNodes(childNodeIdList);
        Map<String, String> allEntNumAndNameMap = null;
        List<TreeNode> addNodeList = new ArrayList<>(childNodeIdList.size());
        
        boolean hasChild;
        String nodeName;
        String permItemId;
        String entityNum;
        for (String newChildNodeId : childNodeIdList) {
            hasChild = true;
            // Items are always leaves; entities are leaves in the field and data trees.
            if((flag && newChildNodeId.contains(NODESUFFIX_ENTITY)) || newChildNodeId.contains(NODESUFFIX_PERMITEM)) {
                hasChild = false;
            }
            nodeName = "";
            boolean isShowNum = this.permPageCacheUtil.get(ISSHOWNUM)==null?false:Boolean.parseBoolean(this.permPageCacheUtil.get(ISSHOWNUM));
            if(newChildNodeId.endsWith(NODESUFFIX_PERMITEM)) {//权限项名称不显示编号
                permItemId = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf('@')); 
                nodeName = this.nodeIdAndNameMap.get(permItemId);
            }
            else if(newChildNodeId.endsWith(NODESUFFIX_ENTITY)) {//实体名称取不到时取运行时表单名称
                entityNum = newChildNodeId.substring(newChildNodeId.indexOf('|') + 1, newChildNodeId.indexOf('@'));
                if(allEntNumAndNameMap == null) allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                nodeName = allEntNumAndNameMap.get(entityNum);
                if(StringUtils.isEmpty(nodeName)) {
                    nodeName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                if(isShowNum) {
                    nodeName = nodeName + "("+entityNum+")";
                }
            }else {
                // Other nodes use the app's "name(number)" text when isShowNum is on, otherwise
                // the stored name.
                nodeName = isShowNum?appNodeNameMap.get(newChildNodeId):this.nodeIdAndNameMap.get(newChildNodeId);
            }
            newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
            addNodeList.add(newChildNode);
        } 
        // Targets only the tree that asked, with a fresh event set.
        userTreeAddNode(addNodeList, tv, false, false,new HashSet<>());

    }
    
    /**
     * Adds childEntry to childNodeIdList once for each child of newChildNodeId that is an entity
     * in the "has set" list; newChildNodeId must have a nodeMap entry.
     */
    private void getPermSetupList(String newChildNodeId, String childEntry, List<String> hasSetEntityKeys, List<String> childNodeIdList) {
        List<String> tempChildNodeSet = this.nodeMap.get(newChildNodeId);
        List<String> tempNodeIdList = new ArrayList<>(tempChildNodeSet);
        String entityNum;
        String appId;
        String entityKey;
        for (String newChildChildNodeIdSingle : tempNodeIdList) {
            newChildNodeId = newChildChildNodeIdSingle;
            entityNum = "";
            appId = "";
            entityKey = "";
            if(newChildNodeId != null && newChildNodeId.contains(NODESUFFIX_ENTITY)) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
                entityKey = entityNum + "@" + appId;
            }
            else {
                entityNum = null;
            }
            if(StringUtils.isNotEmpty(entityNum)) {
                for (String tempEntityKey : hasSetEntityKeys) {
                    if(entityKey.equals(tempEntityKey)) {
                        childNodeIdList.add(childEntry);
                    }
                }
            }
        }
    }
    
    /**
     * 获取当前已挂载权限项的实体数据
     * 
     * @return List<Map>，每个Map包含 entityNumber、permItemId、appId
     */
    public List<Map<String, String>> getCurPermData(){
        // Lists one row per permission item under each cached entity, skipping entities with no
        // items. A child "bd_x|p9@a1#permItem" gives permItemId "p9", while entityNumber and appId
        // come from the entity node id through AllFuncPermTreeUtil.
        List<Map<String, String>> dataLists = new ArrayList<>();
        
        String nodeId;
        List<String> permItemSet;
        String permItemNodeId;
        Map<String, String> data = null;
        for (Map.Entry<String, List<String>> entry : this.nodeMap.entrySet()) {
            nodeId = entry.getKey();
            permItemSet = entry.getValue();
            if(CollectionUtils.isEmpty(permItemSet) || !nodeId.contains(NODESUFFIX_ENTITY)) {
                continue;
            }
            Iterator<String> it = permItemSet.iterator();
            String entityNum;
            String appId;
            String permItemId;
            while (it.hasNext()) {
                data = new HashMap<>();
                permItemNodeId = it.next();
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                permItemId = permItemNodeId.substring(permItemNodeId.indexOf('|') + 1, permItemNodeId.indexOf('@'));
                data.put("entityNumber", entityNum);
                data.put("permItemId", permItemId);
                data.put("appId", appId);
                dataLists.add(data);
            }
        }
        return dataLists;
    }

    /**
     * Shows a business role's permissions: resets the function tree to a bare root, even for an
     * empty id, then loads the role's rows from the given table, merges them into the maps and
     * adds the clouds as top-level nodes.
     */
    public void loadBizRolePermFromDB(String bizRoleId, String table){
        TreeNode funcPermTree = UserFuncPermTreeUtil.createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);

        if(StringUtils.isEmpty(bizRoleId)) return;
        // bizRoleId is bound as a Long, so it must be numeric; the table name is written into the
        // SQL as given.
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".loadBizRolePermFromDB.";

        DataSet bizRolePermDS = null;
        DataSet entityDS = null;
        DataSet permItemDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;

        try{

            //业务角色权限数据
            bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission,   
                    " SELECT rolepd.fentitytypeid " + FIELD_ROLEPD_ENTNUM + ",  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID "
                            + FIELD_ROLEPD_PERMITEMID + "  FROM " + table + " rolepd "
                            + "  INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID  WHERE bizrole.FID = ?", 
                            new Object[] {Long.valueOf(bizRoleId)});

            //所有应用数据
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,  
                    " SELECT cloudl.fid " + FIELD_CLOUDL_ID + ", cloudl.fname " + FIELD_CLOUDL_NAME + ", "
                            + " app.fid " + FIELD_APP_ID + ", app.fnumber " + FIELD_APP_NUM + ", app.findustry " + FIELD_APP_INDUSTRY + " "
                            + " FROM t_meta_bizapp app  "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ", 
                            new Object[] {langStr});      

            //实体数据 
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,  
                    " SELECT entd.FID " + FIELD_ENTD_ID + ", entd.FNumber " + FIELD_ENTD_NUM + " "
                            + " FROM t_meta_entitydesign entd "
                            + " WHERE entd.FTYPE = '0' ");

            permItemDS = DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission,  
                    " SELECT permiteml.fid " + FIELD_PERMITEML_ID + ", permiteml.FNAME " + FIELD_PERMITEML_NAME + ", "
                            + " permitem.fnumber " + FIELD_PERMITEM_NUM + " "
                            + " FROM t_perm_permitem permitem "
                            + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
                            new Object[] {langStr});

            // Each step is an inner join, so only rows with a deployed app, an entity design whose
            // FTYPE is '0' and an item named in the current language survive.
            tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", FIELD_APP_ID)
                    .select(
                            new String[] {FIELD_ROLEPD_ENTNUM, FIELD_ROLEPD_PERMITEMID},
                            new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY}
                            )
                    .finish();
            tempDS2 = tempDS1.join(entityDS).on(FIELD_ROLEPD_ENTNUM, FIELD_ENTD_NUM)
                    .select(
                            new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ROLEPD_PERMITEMID},
                            new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID}
                            )
                    .finish();
            finalDS = tempDS2.join(permItemDS).on(FIELD_ROLEPD_PERMITEMID, FIELD_PERMITEML_ID)
                    .select(
                            new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ENTD_NUM, FIELD_ENTD_ID},
                            new String[] {FIELD_PERMITEML_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_NAME}
                            )
                    .finish()
                    .orderBy(
                            new String[] {
                                    ORDER_BY_CLOUDL_ID_ASC, 
                                    ORDER_BY_APP_ID_ASC,
                                    ORDER_BY_ENTD_NUM_ASC, 
                                    ORDER_BY_PERMITEML_ID_ASC
                            });

            // Merges into whatever this instance already holds; nothing is cleared first.
            this.queryDataBySQL(finalDS);
            //先添加第一级：云
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            rootNode.setIsOpened(true);
            String cloudName;
            List<String> cloudIds = new ArrayList<>();
            String nodeId;
            String parentNodeId;
            // Top-level clouds are the parentMap entries whose parent is "root#FIRST".
            for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                nodeId = entry.getKey();
                parentNodeId = entry.getValue();
                if(StringUtils.isEmpty(parentNodeId) || !"root#FIRST".equals(parentNodeId)) {
                    continue;
                }
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            TreeNode cloudNode;
            for (String tempCloudId : cloudIds) {
                cloudName = this.nodeIdAndNameMap.get(tempCloudId);
                cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            List<TreeNode> addNodeList = rootNode.getChildren();
            if(addNodeList != null && addNodeList.size()>0){
                // Only clouds are drawn now; deeper levels come from queryNode on expansion.
                this.userTreeAddNode(addNodeList, null, false, false, new HashSet<>());
                this.funcPermTreeView.expand("root#FIRST");

            }
            
            updateCache();

        }
        finally{
            PermCommonUtil.closeDataSet( bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS, tempDS1, tempDS2);

        }
    }

    /**
     * Shows a role's permissions in every user tree. initialTreeView and the expansions below use
     * fieldPermTreeView without a check, so a field tree must be present.
     */
    public void loadRolePermFromDB(String roleId){
        initialTreeView();

        if(StringUtils.isEmpty(roleId)) return;
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";

        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet permItemDS = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;

        try{

            //角色权限数据
            rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission,   
                    " SELECT rolepd.fentitytypeid " + FIELD_ROLEPD_ENTNUM + ",  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID "
                            + FIELD_ROLEPD_PERMITEMID + "  FROM t_perm_roleperm rolep  "
                            + " INNER JOIN t_perm_rolepermdetial rolepd ON (rolepd.FID = rolep.FID)  "
                            + " WHERE rolep.FROLEID = ?", 
                            new Object[] {roleId});

            //所有应用数据
            cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,  
                    " SELECT cloudl.fid " +FIELD_CLOUDL_ID + ", cloudl.fname " + FIELD_CLOUDL_NAME + ", "
                            + " app.fid " + FIELD_APP_ID + ", app.fnumber " + FIELD_APP_NUM + ", app.findustry " + FIELD_APP_INDUSTRY + " "
                            + " FROM t_meta_bizapp app  "
                            + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                            + " WHERE app.FDEPLOYSTATUS = '2' ", 
                            new Object[] {langStr}); 

            //实体数据 
            entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,  
                    " SELECT entd.FID " + FIELD_ENTD_ID + ", entd.FNumber " + FIELD_ENTD_NUM + " "
                            + " FROM t_meta_entitydesign entd "
                            + " WHERE entd.FTYPE = '0' ");

            permItemDS = DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission,  
                    " SELECT permiteml.fid " + FIELD_PERMITEML_ID + ", permiteml.FNAME " + FIELD_PERMITEML_NAME + ", "
                            + " permitem.fnumber " + FIELD_PERMITEM_NUM + " "
                            + " FROM t_perm_permitem permitem "
                            + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
                            new Object[] {langStr});


            tempDS1 = rolePermDS.join(cloudAppDS)
                    .on("rolepd_appid", FIELD_APP_ID)
                    .select(new String[] {FIELD_ROLEPD_ENTNUM, FIELD_ROLEPD_PERMITEMID},
                            new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY})
                    .finish();

            tempDS2 = tempDS1.join(entityDS)
                    .on(FIELD_ROLEPD_ENTNUM, FIELD_ENTD_NUM)
                    .select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ROLEPD_PERMITEMID},
                            new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID})
                    .finish();


            finalDS = tempDS2.join(permItemDS)
                    .on(FIELD_ROLEPD_PERMITEMID, FIELD_PERMITEML_ID)
                    .select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ENTD_NUM, FIELD_ENTD_ID},
                            new String[] {FIELD_PERMITEML_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_NAME})
                    .finish()
                    .orderBy(new String[] {
                            ORDER_BY_CLOUDL_ID_ASC, 
                            ORDER_BY_APP_ID_ASC,
                            ORDER_BY_ENTD_NUM_ASC, 
                            ORDER_BY_PERMITEML_ID_ASC});

            // Same merge and cloud drawing as loadBizRolePermFromDB, with the root expanded in
            // each tree present.
            this.queryDataBySQL(finalDS);
            //先添加第一级：云
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            rootNode.setIsOpened(true);
            String cloudName;
            List<String> cloudIds = new ArrayList<>();
            String nodeId;
            String parentNodeId;
            for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                nodeId = entry.getKey();
                parentNodeId = entry.getValue();
                if(StringUtils.isEmpty(parentNodeId) || !parentNodeId.equals("root#FIRST")){
                    continue;
                }
                cloudIds.add(nodeId);
            }
            sortCloudIdBySeq(cloudIds);
            TreeNode cloudNode;
            for (String tempCloudId : cloudIds) {
                cloudName = this.nodeIdAndNameMap.get(tempCloudId);
                cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }
            List<TreeNode> addNodeList = rootNode.getChildren();
            if(addNodeList != null && addNodeList.size()>0){
                this.userTreeAddNode(addNodeList, null, false, false, new HashSet<>());
                this.funcPermTreeView.expand("root#FIRST");
                this.fieldPermTreeView.expand("root#FIRST");
                if(this.dataPermTreeView != null) {
                    this.dataPermTreeView.expand("root#FIRST");
                }

            }
            
            updateCache();

        }
        finally{
            PermCommonUtil.closeDataSet( rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);

        }
    }

    /**
     * Each tree gets its own root instance; the data tree is reset only if it exists, while the
     * field tree must exist.
     */
    public void initialTreeView(){
        TreeNode funcPermTree = UserFuncPermTreeUtil.createRootNode();
        TreeNode fieldPermTree = UserFuncPermTreeUtil.createRootNode();
        TreeNode dataPermTree = UserFuncPermTreeUtil.createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        this.fieldPermTreeView.addNode(fieldPermTree);
        if(this.dataPermTreeView != null) {
            this.dataPermTreeView.deleteAllNodes();
            this.dataPermTreeView.addNode(dataPermTree);
        }

    }

    /**
     * Shows a user's disabled function permissions for one org. The database is read only when
     * nodeMap is empty and the user/org flag is absent, e.g.
     * "PageCache_UserDisablePerm_Initialed_10_20" for user 10 and org 20; the flag is set even
     * when no rows come back.
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId){
        this.funcPermTreeView.deleteAllNodes();

        String userDisPermHasInitial = this.permPageCacheUtil.get(PGCACHE_USERDISPERM_INITIALED +"_"+ userId +"_" + orgId);
        if(nodeMap.size() == 0 && userDisPermHasInitial == null){//未初始化时查库
            String langStr = RequestContext.get().getLang().name();
            String algoKeyPrefix = this.getClass().getName() + ".loadUserDisPermFromDB.";

            DataSet disfuncPermDS = null;
            DataSet entityDS = null;
            DataSet permItemDS = null;
            DataSet cloudAppDS = null;
            DataSet finalDS = null;
            DataSet tempDS1 = null;
            DataSet tempDS2 = null;


            try{
                //所有禁用功能权限数据
                disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission, 
                        " select fentitytypeid dfp_entnum, fbizappid dfp_appid, fpermitemid " + FIELD_DFP_PERMITEMID
                                + " from t_perm_disfunperm where fid in( "
                                + " select fid from t_perm_disfunperm a where a.fuserid = ? and a.forgid = ? "
                                + " ) and fsource <> ? ", 
                                new Object[] {userId, orgId, "3"});
                //所有应用数据
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,  
                        " SELECT cloudl.fid " + FIELD_CLOUDL_ID + ", cloudl.fname " + FIELD_CLOUDL_NAME + ", "
                                + " app.fid " + FIELD_APP_ID + ", app.fnumber " + FIELD_APP_NUM + ", app.findustry " + FIELD_APP_INDUSTRY + " "
                                + " FROM t_meta_bizapp app  "
                                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                                + " WHERE app.FDEPLOYSTATUS = '2' ", 
                                new Object[] {langStr}); 
                //实体数据 
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,  
                        " SELECT entd.FID " + FIELD_ENTD_ID + ", entd.FNumber " + FIELD_ENTD_NUM + " "
                                + " FROM t_meta_entitydesign entd "
                                + " WHERE entd.FTYPE = '0' ");

                permItemDS = DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission,  
                        " SELECT permiteml.fid " + FIELD_PERMITEML_ID + ", permiteml.FNAME " + FIELD_PERMITEML_NAME + ", "
                                + " permitem.fnumber " + FIELD_PERMITEM_NUM + " "
                                + " FROM t_perm_permitem permitem "
                                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
                                new Object[] {langStr});

                // Rows with source "3" were excluded in the query above; these inner joins then
                // keep deployed apps, FTYPE '0' entities and items named in the current language.
                tempDS1 = disfuncPermDS.join(cloudAppDS)
                        .on("dfp_appid", FIELD_APP_ID)
                        .select(new String[] {"dfp_entnum", FIELD_DFP_PERMITEMID},
                                new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY})
                        .finish();
                tempDS2 = tempDS1.join(entityDS)
                        .on("dfp_entnum", FIELD_ENTD_NUM)
                        .select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_DFP_PERMITEMID},
                                new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID})
                        .finish();


                finalDS = tempDS2.join(permItemDS)
               		.on(FIELD_DFP_PERMITEMID, FIELD_PERMITEML_ID)
               		.select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ENTD_NUM, FIELD_ENTD_ID},
               		        new String[] {FIELD_PERMITEML_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_NAME})
               		.finish()
                        .orderBy(new String[] {
                                ORDER_BY_CLOUDL_ID_ASC, 
                                ORDER_BY_APP_ID_ASC,
                                ORDER_BY_ENTD_NUM_ASC, 
                                ORDER_BY_PERMITEML_ID_ASC
                        });

                this.queryDataBySQL(finalDS);
                this.permPageCacheUtil.put(PGCACHE_USERDISPERM_INITIALED +"_"+ userId +"_" + orgId, "1");
            }
            finally{
                PermCommonUtil.closeDataSet(disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);
            }
        }

        // Builds a root holding the sorted clouds, adds each cloud to every user tree, then adds
        // the root to every tree.
        TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
        rootNode.setIsOpened(true);
        String cloudName;
        List<String> cloudIds = new ArrayList<>();
        String nodeId;
        String parentId;
        for (Map.Entry<String, String> entry : this.parentMap.entrySet()) {
            nodeId = entry.getKey();
            parentId = entry.getValue();
            if(StringUtils.isEmpty(parentId) || !parentId.equals("root#FIRST")) {
                continue;
            }
            cloudIds.add(nodeId);
             
        }
        sortCloudIdBySeq(cloudIds);
        TreeNode cloudNode;
        for (String tempCloudId : cloudIds) {
            cloudName = this.nodeIdAndNameMap.get(tempCloudId);
            cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
            rootNode.addChild(cloudNode);
            userTreeAddCloudNode(cloudNode);
        }
        for (int i = 0; i < this.userTreeViews.length; i++) {
            if(this.userTreeViews[i] != null){
                this.userTreeViews[i].addNode(rootNode);
            }
        }
        updateCache();
    }

    /**
     * Loads a user's directly assigned function permissions for one org, excluding source "3",
     * with the same once-per-user-and-org guard. The maps are saved in every case; batch mode
     * skips the redraw.
     */
    public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode){

        String userPermHasInitial = this.permPageCacheUtil.get(PGCACHE_USERFUNCPERM_INITIALED+ "_" + userId + "_"+orgId);
        if(nodeMap.size() == 0 && userPermHasInitial == null){//未初始化时查库
            String langStr = RequestContext.get().getLang().name();
            String algoKeyPrefix = this.getClass().getName() + ".loadUserPermFromDB.";
            DataSet userPermDS = null;
            DataSet entityDS = null;
            DataSet permItemDS = null;
            DataSet cloudAppDS = null;
            DataSet finalDS = null;
            DataSet tempDS1 = null;
            DataSet tempDS2 = null;

            try{
                //用户权限数据
                userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,   
                        " SELECT userpd.fentitytypeid " + FIELD_USERPD_ENTNUM + ",  userpd.FBIZAPPID userpd_appid, userpd.FPERMITEMID "
                                + FIELD_USERPD_PERMITEMID + "  FROM t_perm_userperm userperm  "
                                + " INNER JOIN t_perm_userpermdetail userpd ON (userpd.FID = userperm.FID)  "
                                + " WHERE userperm.FUSERID = ? "
                                + " AND userperm.FORGID = ? "
                                + " AND userpd.FSource <> ? ", 
                                new Object[] {userId, orgId, "3"});
                //所有应用数据
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + CLOUD_APP_DS, DBRoute.meta,  
                        " SELECT cloudl.fid " + FIELD_CLOUDL_ID + ", cloudl.fname " + FIELD_CLOUDL_NAME + ", "
                                + " app.fid " + FIELD_APP_ID + ", app.fnumber " + FIELD_APP_NUM + ", app.findustry " + FIELD_APP_INDUSTRY + " "
                                + " FROM t_meta_bizapp app  "
                                + " INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                                + " WHERE app.FDEPLOYSTATUS = '2' ", 
                                new Object[] {langStr}); 
                //实体数据
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,  
                        " SELECT entd.FID " + FIELD_ENTD_ID + ", entd.FNumber " + FIELD_ENTD_NUM + " "
                                + " FROM t_meta_entitydesign entd "
                                + " WHERE entd.FTYPE = '0' ");
                //权限项数据
                permItemDS = DB.queryDataSet(algoKeyPrefix + PERM_ITEM_DS, DBRoute.permission,  
                        " SELECT permiteml.fid " + FIELD_PERMITEML_ID + ", permiteml.FNAME " + FIELD_PERMITEML_NAME + ", "
                                + " permitem.fnumber " + FIELD_PERMITEM_NUM + " "
                                + " FROM t_perm_permitem permitem "
                                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", 
                                new Object[] {langStr});
                //形成缓存数据
                tempDS1 = userPermDS.join(cloudAppDS)
                        .on("userpd_appid", FIELD_APP_ID)
                        .select(new String[] {FIELD_USERPD_ENTNUM, FIELD_USERPD_PERMITEMID},
                                new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY})
                        .finish();
                tempDS2 = tempDS1.join(entityDS)
                        .on(FIELD_USERPD_ENTNUM, FIELD_ENTD_NUM)
                        .select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_USERPD_PERMITEMID},
                                new String[] {FIELD_ENTD_NUM, FIELD_ENTD_ID})
                        .finish();
                finalDS = tempDS2.join(permItemDS)
                        .on(FIELD_USERPD_PERMITEMID, FIELD_PERMITEML_ID)
                        .select(new String[] {FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NUM, FIELD_APP_INDUSTRY, FIELD_ENTD_NUM, FIELD_ENTD_ID},
                                new String[] {FIELD_PERMITEML_ID, FIELD_PERMITEM_NUM, FIELD_PERMITEML_NAME})
                        .finish()
                        .orderBy(new String[] {
                                ORDER_BY_CLOUDL_ID_ASC, 
                                ORDER_BY_APP_ID_ASC,
                                ORDER_BY_ENTD_NUM_ASC, 
                                ORDER_BY_PERMITEML_ID_ASC
                        });
                this.queryDataBySQL(finalDS);
                this.permPageCacheUtil.put(PGCACHE_USERFUNCPERM_INITIALED + "_" + userId + "_"+orgId, "1");
            }
            finally{
                PermCommonUtil.closeDataSet(userPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2);

            }
        }
        updateCache();
        if(ifBatchMode) {
            return;//批量模式不刷新树
        }
        refreshTreeByParentMap();
    }
    
    /**
     * Redraws every user tree from parentMap: each tree's contents are replaced by a fresh open
     * root holding the sorted clouds.
     */
    public void refreshTreeByParentMap() {
        TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
        rootNode.setIsOpened(true);
        String cloudName;
        List<String> cloudIds = new ArrayList<>();
        String nodeId;
        String parentId;
        for (Map.Entry<String, String> entry : this.parentMap.entrySet()) {
            nodeId = entry.getKey();
            parentId = entry.getValue();
            if(StringUtils.isEmpty(parentId) || !parentId.equals("root#FIRST")) {
                continue;
            }
            cloudIds.add(nodeId);
        }
        sortCloudIdBySeq(cloudIds);
        TreeNode cloudNode;
        for (String tempCloudId : cloudIds) {
            cloudName = this.nodeIdAndNameMap.get(tempCloudId);
            cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
            rootNode.addChild(cloudNode);
            userTreeAddCloudNode(cloudNode);
        }
        for (int i = 0; i < this.userTreeViews.length; i++) {
            if(this.userTreeViews[i] != null){
                this.userTreeViews[i].deleteAllNodes();
                this.userTreeViews[i].addNode(rootNode);
            }
        }
    }

    /**
     * 将云按缓存中的云顺序排序，无顺序的排在前面
     * @param cloudIds
     */
    private void sortCloudIdBySeq(List<String> cloudIds) {
        // Sorts in place by the sequence map cached under "pgcache_cloudseq", looked up with full
        // cloud node ids; clouds without a number come first in their existing order. E.g.
        // {"c2#cloud":1, "c1#cloud":2} turns [c1, c2, c3] into [c3, c2, c1]. Without a cached map
        // the order is untouched.
        final Map<String, Integer> cloudSeqMap;
        String cloudSeq = this.permPageCacheUtil.get("pgcache_cloudseq");
        if(StringUtils.isNotEmpty(cloudSeq)) {
            cloudSeqMap = (Map<String, Integer>)SerializationUtils.fromJsonString(cloudSeq, Map.class);
            if(!CollectionUtils.isEmpty(cloudSeqMap)) {
                Collections.sort(cloudIds, new Comparator<String>(){

                   @Override
                   public int compare(String o1, String o2){
                       Integer integer1 = cloudSeqMap.get(o1);
                       Integer integer2 = cloudSeqMap.get(o2);
                       if(integer1 == null && integer2 == null) {
                           return 0;
                       }
                       if(integer1 == null) {
                           return -1;
                       }
                       if(integer2 == null) {
                           return 1;
                       }
                       return integer1.compareTo(integer2);
                   }
                });
            }
        }
    }

    /**
     * True when a perm_userperm record exists for this user and org.
     */
    public boolean existUserPerm(Long userId, Long orgId){
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {
                new QFilter("user","=",userId),
                new QFilter("org","=",orgId),
        });
    }

    /**
     * Writes nodeMap and parentMap under this instance's keys and the name map under the key
     * chosen by enable; the add* maps are not saved.
     */
    private void updateCache(){
        this.permPageCacheUtil.put(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
        this.permPageCacheUtil.put(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
        if(enable) {
            this.permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP, SerializationUtils.toJsonString(nodeIdAndNameMap));
        }
        else {
            this.permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP_FORBID, SerializationUtils.toJsonString(nodeIdAndNameMap));
        }
    }

    /**
     * Entries are "entityNum@appId" strings; a missing cache entry gives an empty list.
     */
    public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
        List<String> hasSetEntityKeys = new ArrayList<>();
        String hasSetPermCache = this.permPageCacheUtil.get(hasSetCacheKey);
        if(StringUtils.isNotEmpty(hasSetPermCache)) {
            hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
        }
        return hasSetEntityKeys;
    }
    
    /**
     * Adds the app restrictions: the run-mode blacklist text as is inside NOT IN, the standard
     * blacklist with each id quoted, and, unless the include-all flag is cached as true, an IN
     * list of the filter apps plus their extension apps.
     */
    private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if(StringUtils.isNotEmpty(appIdBlackList)) {
            sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
        }
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if(!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                // Quotes the ids in place in the list returned by PermFormCommonUtil.
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i)+"'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                sb.append(" and app.fid not in (").append(appIds).append(')');
            }
        }
        boolean chkincludeall = false;
        String includeall = this.permPageCacheUtil.get("pageCache_chkincludeall");
        if(StringUtils.isNotEmpty(includeall)) {
            chkincludeall = Boolean.parseBoolean(includeall);
        }
        if(filterAppIds != null && !filterAppIds.isEmpty() && !chkincludeall) {
            Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
            sb.append(" AND app.FID IN (");
            List<String>  finalFilterAppIds = new ArrayList<>();
            finalFilterAppIds.addAll(filterAppIds);
            if(allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
                for (int i = 0; i < filterAppIds.size(); i++) {
                    List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
                    if(extAppIds != null && !extAppIds.isEmpty()) {
                        finalFilterAppIds.addAll(extAppIds);
                    }
                }
            }
            String id = null;
            for (int i=0; i<finalFilterAppIds.size();i++) {
                id = finalFilterAppIds.get(i);
                sb.append('\'').append(id).append('\'');
                if(i != finalFilterAppIds.size() - 1){
                    sb.append(',');
                }
            }
            sb.append(')');
        }
    }
    
    /**
     * Cloud counterpart: the run-mode blacklist text goes in as is, the standard blacklist ids are
     * quoted.
     */
    private void appendCloudFilter(StringBuilder sb) {
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if(StringUtils.isNotEmpty(cloudIdBlackList)) {
            sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if(!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i)+"'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                sb.append(" and cloudl.fid not in (").append(cloudIds).append(')');
            }
        }
    }

    /**
     * Same search as searchUserFuncPermTreeByText against any given tree; here entity nodes are
     * leaves and isShowNum is read once before the loop.
     */
    public void searchPermTreeWithTreeView(String text, TreeView treeView) {
        String langStr = RequestContext.get().getLang().name();
        String sql;
        DataSet dataSet = null;
        try {
            sql = "SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L WHERE FNAME LIKE ? AND FLOCALEID = ?";
            try {
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta, sql,
                        new Object[] {"%" + text + "%", langStr});
            }catch(Exception e) {
                logger.error("搜索" + text + "查询失败", e);
            }
            treeView.deleteAllNodes();
            TreeNode rootNode = UserFuncPermTreeUtil.createRootNode();
            treeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();
            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            String entityNum;
            String entityName;
            String nodeKey;
            String tempEntityNum;
            String appId;
            String cloudId;
            String appName;
            String cloudName;
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            boolean isShowNum = this.permPageCacheUtil.get(ISSHOWNUM)==null?false:Boolean.parseBoolean(this.permPageCacheUtil.get(ISSHOWNUM));
            if(dataSet != null) {
                while(dataSet.hasNext()) {
                    Row row = dataSet.next();
                    entityNum = row.getString("FID");
                    entityName = row.getString("FNAME");
                    if(isShowNum) {
                        entityName = entityName+"(" + entityNum+")";
                    }
                    for(Map.Entry<String, String> entry : this.parentMap.entrySet()) {
                        nodeKey = entry.getKey();
                        if(!nodeKey.endsWith(NODESUFFIX_ENTITY)) {
                            continue;
                        }
                        tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                        if(!tempEntityNum.equals(entityNum)) {
                            continue;
                        }
                        appId = entry.getValue();
                        cloudId = this.parentMap.get(appId);
                        appName = isShowNum?appNodeNameMap.get(appId):this.nodeIdAndNameMap.get(appId);
                        cloudName = this.nodeIdAndNameMap.get(cloudId);
                        if(cloudIds.contains(cloudId)) {
                            if(appIds.contains(appId)) {
                                appNode = rootNode.getTreeNode(appId, 2);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, false);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                                
                                continue;
                            }
                            else {
                                cloudNode = rootNode.getTreeNode(cloudId, 1);
                                appNode = new TreeNode(cloudId, appId, appName, true);
                                appIds.add(appId);
                                cloudNode.addChild(appNode);
                                treeView.expand(cloudId);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, false);
                                appNode.addChild(entityNode);
                                treeView.expand(appId);
                                continue;
                            }
                        }
                        else {
                            cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                            cloudIds.add(cloudId);
                            rootNode.addChild(cloudNode);
                            treeView.expand(rootNodeId);
                            appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            treeView.expand(cloudId);
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, false);
                            appNode.addChild(entityNode);
                            treeView.expand(appId);
                        }
                    }
                }

            }  
        }finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }
}
