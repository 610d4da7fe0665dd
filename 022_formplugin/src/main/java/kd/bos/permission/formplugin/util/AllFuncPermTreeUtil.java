/*
 * Builds the function-permission tree shown in a TreeView, with cloud, app, entity and
 * permission-item levels, loading each level on demand and also offering a one-shot search tree.
 * Every loader runs the same DataSet pipeline: app-to-form rows are unioned with
 * app-to-business-object rows mapped to entity ids, joined with the entity ids that have
 * function-permission rows, then joined with a cloud or app query that carries level-specific
 * filters. Node ids carry their level as a suffix ("#cloud", "#app", "#entity", "#permItem") and
 * their parents through '|' and '@', and queryTreeNodeChildren parses them to pick the next
 * loader. The page cache is the shared state: it supplies filter settings, and addCloudNode writes
 * the entity control-dimension map that later levels read back through getIfSkipMap. Call
 * initListener after construction so expansions reach queryTreeNodeChildren.
 */
package kd.bos.permission.formplugin.util;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Implements TreeNodeQueryListener so that, once registered through initListener, expanding a node
 * in the bound TreeView calls queryTreeNodeChildren; each instance serves one tree view and that
 * view's page cache.
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {

	/**
	 * Loaded through ResManager so the label follows the request language; createRootNode falls
	 * back to it when given a null name.
	 */
	public static String getNAME_FUNCPERM() {
		return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", "bos-permission-formplugin");
	}
	
	/**
	 * Same resource key as the root label that searchAllFuncPermTreeByText uses when its app
	 * filter holds "FIRST" or the tree key is "tree_datarule".
	 */
	public static String getDataRuleRootNodeName() {
		
		return ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", "bos-permission-formplugin");
	}

	/**
	 * Page-cache key whose value, when Boolean.parseBoolean reads it as true, makes app and entity
	 * labels end with their number in parentheses.
	 */
	private static final String ISSHOWNUM = "isShowNum";
	private static Log logger = LogFactory.getLog(AllFuncPermTreeUtil.class);
	
	/**
	 * Contains none of the level suffixes, so expanding the root makes queryTreeNodeChildren load
	 * nothing; cloud nodes built in addCloudNode use this id as their parent id.
	 */
	public static final String ID_ROOTNODE = "root#FIRST";
	
	public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;
	/**
	 * Level suffixes appended to raw ids. queryTreeNodeChildren tests them with indexOf greater
	 * than zero and cuts the raw id at the first '#', so a raw id must be non-empty and must not
	 * itself contain '#'.
	 */
	public static final String NODESUFFIX_CLOUD = "#cloud";
	public static final String NODESUFFIX_APP = "#app";
	public static final String NODESUFFIX_ENTITY = "#entity";
	public static final String NODESUFFIX_PERMITEM = "#permItem";
	
	@Deprecated
	public static final String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";
	
	/**
	 * Entry that getIfSkipMap adds, with value "1", to a map deserialized from the page cache,
	 * marking that the map was read back rather than built fresh.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	
	/**
	 * Page-cache keys holding JSON lists of form numbers that addEntityNode turns into IN and NOT
	 * IN conditions on the entity query.
	 */
	private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums"; 
	private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";
	
	public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
	
	/**
	 * Entity number of the industry records addAppNode loads from cache to append industry names
	 * to app labels.
	 */
	private static final String INDUSTRY = "bos_devp_industry";
	
	/**
	 * Receives every node built here; its key also decides the root label of the search tree.
	 */
	private TreeView treeView = null;
	/**
	 * Mapped through getUserTypesByAppNum by appendUserType to decide which app user types are
	 * kept.
	 */
	private String appNum = null;
	/**
	 * Passed to PermCommonUtil.ifCtrlAndMatchDim at every level; the constructors leave it
	 * non-null.
	 */
	private String dimension = null;
	/**
	 * Wraps the view's page cache, which carries filter settings in and the control-dimension and
	 * cloud-order maps out between requests.
	 */
	private PermPageCacheUtil permPageCacheUtil = null;
	/**
	 * When non-empty, addCloudNode, addAppNode and addEntityNode keep only rows whose burf_appid
	 * is in this set; the search method and addPermItemNode do not read it.
	 */
	private Set<String> filterAppIds = null;
	/**
	 * When non-empty, addCloudNode, addAppNode and addEntityNode keep only rows whose entd_num is
	 * in this set.
	 */
	private Set<String> filterEntNums = null;
	/**
	 * Passed as the last TreeNode argument for entity nodes; permission-item nodes always get
	 * false, while cloud and app nodes get true.
	 */
	private boolean ifShowPermItemNode = true;//是否显示权限项节点
	
	public Set<String> getFilterAppIds() {
		return filterAppIds;
	}

	public void setFilterAppIds(Set<String> filterAppIds) {
		this.filterAppIds = filterAppIds;
	}

	public Set<String> getFilterEntNums() {
		return filterEntNums;
	}

	public void setFilterEntNums(Set<String> filterEntNums) {
		this.filterEntNums = filterEntNums;
	}

	/**
	 * Runs the three-argument constructor first, so dimension and page cache are set before the
	 * flag is overridden.
	 */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode){
		this(pTreeView, pAppNum, pDimension);
		this.ifShowPermItemNode = pIfShowPermItemNode;
	}
	
	/**
	 * A null dimension, or one for which PermCommonUtil.getSuitableDimType returns null or an
	 * empty array, becomes "DIM_ORG"; otherwise the first suitable type is kept. The page cache is
	 * fetched from the tree's view, so the TreeView must already belong to a view.
	 */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension){
		this.treeView = pTreeView;
		this.appNum = pAppNum;
		if(pDimension == null){
			this.dimension = "DIM_ORG";
		}else{
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
			if(suitableDimType != null && suitableDimType.length > 0){
				this.dimension = suitableDimType[0];
			}else{
				this.dimension = "DIM_ORG";
			}
		}
		
		IPageCache pageCache = (IPageCache) pTreeView.getView().getService(IPageCache.class);
		this.permPageCacheUtil = new PermPageCacheUtil(pageCache);
	}
	
	/**
	 * Must run before users expand nodes; without it queryTreeNodeChildren is never invoked and
	 * only the levels already built are shown.
	 */
	public void initListener(){
		treeView.addTreeNodeQueryListener(this);
	}
	
	public TreeNode createRootNode(){
		return createRootNode(null);
	}
	
	/**
	 * The root has an empty parent id and the fixed id ID_ROOTNODE; a null name falls back to the
	 * localized function-permission label.
	 */
	public TreeNode createRootNode(String nodeName){

		if(nodeName == null) {
			
			nodeName = getNAME_FUNCPERM();
		}
		
		return new TreeNode("", ID_ROOTNODE, nodeName, true);
	}
	
	/**
	 * 通过appnum 获取usertype。
	 * @param pAppNum
	 * @return
	 */
	public static String getUserTypesByAppNum(String pAppNum){
		// Example: "BASE" gives "1,5", "SCP" gives "3", and any other value or null gives null,
		// leaving appendUserType to rely only on the assigned user's type.
		if("BASE".equals(pAppNum)){
			return "1,5";
		}
		
		if("SCP".equals(pAppNum)){
			return "3";
		}
		
		return null;
	}

	
	/**
	 * Only the cloud level is built here; app, entity and permission-item levels arrive later
	 * through queryTreeNodeChildren. With ifShow true, addCloudNode also puts the root into the
	 * tree view.
	 */
	public TreeNode initTree(boolean ifShow, String rootNodeName) {
		TreeNode rootNode = createRootNode(rootNodeName);
		rootNode.setIsOpened(true);
		this.addCloudNode(rootNode, null, ifShow);
		return rootNode;
	}
	
	/**
	 * Uses the default localized root label.
	 */
	public TreeNode initTree(boolean ifShow) {

		return initTree(ifShow, null);
	}
	
	
	
	/**
	 * Returns the control-dimension map that addCloudNode stored under "pgcache_EntityCtrlDim", or
	 * a new empty map before any cloud load. Callers pass it to PermCommonUtil.ifCtrlAndMatchDim
	 * and then skip each entity number whose value is "false".
	 */
	public Map<String, String> getIfSkipMap() {
		Map<String, String> ifSkipMap = null;
		String ifSkipMapCacheStr = permPageCacheUtil.get("pgcache_EntityCtrlDim");
		// 如果有缓存。直接使用
		if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
			ifSkipMap = new HashMap<String, String>();
		} else {
			ifSkipMap = (Map<String, String>) SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
			ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
		}

		return ifSkipMap;
	}

	/**
	 * Appends up to four AND conditions on alias app, so the query must name t_meta_bizapp as app
	 * and already have a WHERE. The cached app-number filter is skipped when showAll is true; the
	 * charged-app range, the run-mode blacklist and the standard blacklist apply whenever present.
	 */
	private void appendAppFilter(StringBuilder sb, boolean showAll) {
		//appNum
		String filterAppNum = permPageCacheUtil.get("FormShowParam_appNum");
		if(StringUtils.isNotEmpty(filterAppNum) && !showAll) {
			// Example: cached "a1,,b2" gives " and app.fnumber in('a1','b2') "; the empty middle
			// entry is skipped before its comma is written, and String.split drops trailing empty
			// entries.
			if(filterAppNum.contains(",")) {
				String[] filterAppNumArr = filterAppNum.split(",");
				sb.append(" and app.fnumber in(");
				for(int i = 0 ; i < filterAppNumArr.length; i++) {
					
					if(StringUtils.isEmpty(filterAppNumArr[i])) {
						continue;
					}
					
					sb.append('\'').append(escapeSqlLiteral(filterAppNumArr[i].trim())).append('\'');
					if(i != filterAppNumArr.length - 1){
						sb.append(',');
					}
				}
				sb.append(") ");
			}else {
				// A single value equal to "BASE" or "SCP", the two numbers getUserTypesByAppNum
				// knows, adds no app-number condition.
				if(!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)) {
					sb.append(" and app.fnumber = '").append(escapeSqlLiteral(filterAppNum)).append("' ");
				}
			}
		}
		
		//过滤应用id
		String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			List<String> filterAppIds = (List<String>)SerializationUtils.fromJsonString( filterAppIdRangeCache, List.class);
			
			if(filterAppIds != null && !filterAppIds.isEmpty()) {
				
				// The list deserialized from JSON is extended in place with every extension app id
				// of the charged apps, so extension apps of a charged app also pass the IN filter.
				Map<String,List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
				for(List<String> list: allExtAppIds.values()) {
					filterAppIds.addAll(list);
				}
				
				// Ids are quoted and escaped; example ["x","y"] gives " and app.fid in('x','y') ".
				sb.append(" and app.fid in(");
				for(int i = 0 ; i < filterAppIds.size(); i++) {
					String filterAppId = filterAppIds.get(i);
					sb.append('\'').append(escapeSqlLiteral(filterAppId)).append('\'');
					if(i != filterAppIds.size() - 1){
						sb.append(',');
					}
				}
				sb.append(") ");
			}
		}
		
		// 应用id黑名单
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			// Appended verbatim, so getAppIdFromBlacklist must return an already quoted,
			// comma-separated SQL list.
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}
	
		// 根据权限标准的“不支持分配权限列表”过滤应用id
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		
		// Standard-blacklist ids are rewritten in place into quoted, escaped literals and joined
		// with commas before becoming a NOT IN condition.
		if(!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			for(int i = 0; i < appIdsBlackListFromStd.size(); i ++) {
				appIdsBlackListFromStd.set(i, "'" + escapeSqlLiteral(appIdsBlackListFromStd.get(i)) + "'");
			}
			
			String appIds = String.join(",", appIdsBlackListFromStd);
			if(StringUtils.isNotEmpty(appIds)) {
				sb.append(" and app.fid not in (").append(appIds).append(')');
			}
		}
		
	}

	/**
	 * Applies all four app conditions, including the cached app-number filter.
	 */
	private void appendAppFilter(StringBuilder sb){
		appendAppFilter(sb, false);
	}
	
	/**
	 * 将字符串转为SQL单引号字面量中的内容（单引号加倍）。
	 */
	private static String escapeSqlLiteral(String value) {
		// Example: "o'k" becomes "o''k", which a single-quoted SQL literal reads back as o'k; null
		// passes through unchanged.
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * 生成云的排序值缓存。
	 */
	private void generateCloudSeqCache() {
		// Runs once per page cache: an existing "pgcache_cloudseq" entry stops it. The map key is
		// the cloud id plus "#cloud", the same form cloud nodes use, and the value is the cloud's
		// sequence; when no clouds come back nothing is cached and the next call queries again.
		String cloudSeqCache= permPageCacheUtil.get("pgcache_cloudseq");
		//如果已经存在则不再生成
		
		if(StringUtils.isNotEmpty(cloudSeqCache)) {
			return;
		}
		
		Map<String,Integer> cloudSeqMap = new HashMap<String,Integer>();
		DynamicObjectCollection bizClouds = BizCloudServiceHelp.getAllBizClouds();

		if (bizClouds == null || bizClouds.isEmpty()) {
			return;
		}
	    
		for (DynamicObject bizCloud : bizClouds) {

			Integer cloudSeq = bizCloud.getInt("sequence");

			String id = bizCloud.getString("id")+ NODESUFFIX_CLOUD;
			
			cloudSeqMap.put(id, cloudSeq);
			
		}
		permPageCacheUtil.put("pgcache_cloudseq", SerializationUtils.toJsonString(cloudSeqMap));
	}
	
	/**
	 * Adds an OR group keeping apps whose comma-separated fusertype shares a type with those from
	 * appNum plus the usertype of the user cached under TO_BE_ASSIGNED_USER_ID; that cached id
	 * must parse as a long.
	 */
	private void appendUserType(StringBuilder sb){
		
		String userTypes = getUserTypesByAppNum(appNum);
		String userIdStr = permPageCacheUtil.get(TO_BE_ASSIGNED_USER_ID);
		String toBeAssignUser_Types = "";
		
		if(StringUtils.isNotEmpty(userIdStr)){
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user", "usertype");
			if(user != null){
				toBeAssignUser_Types = user.getString("usertype");
			}
		}

		// Example: appNum "BASE" with no cached user gives "1,5," and split drops the empty tail,
		// so types 1 and 5 are tested; with neither source the string stays empty and no condition
		// is added.
		if(StringUtils.isEmpty(userTypes)){
			userTypes = toBeAssignUser_Types;
		}else{
			userTypes = userTypes + "," + toBeAssignUser_Types;
		}
		
		if(userTypes != null && StringUtils.isNotEmpty(userTypes)){
			// 应用的usertype满足这个就行：包含相同的元素的都满足
			sb.append(" and (");

			String[] arrUserType = userTypes.split(",");
			for(int i = 0; i < arrUserType.length; i ++){
				String userType = arrUserType[i];
				if(i != 0){
					sb.append(" or ");
				}
				// Four patterns cover the type being the whole list, the first, the last or a
				// middle element; for "5": fusertype = '5', like '5,%', like '%,5', like '%,5,%'.
				sb.append(" app.fusertype = '").append(userType).append("' ")
				.append(" or app.fusertype like '").append(userType).append(",%' ")
				.append(" or app.fusertype like '%,").append(userType).append("' ")
				.append(" or app.fusertype like '%,").append(userType).append(",%' ");
			}

			sb.append(')');
			
		}
	
	}
	
	/**
	 * Dispatches on the expanded node's suffix, passing the raw id before the first '#'. Examples:
	 * "c1#cloud" loads the apps of cloud c1, "a1#app" loads the entities of app a1, and
	 * "e1|bd_x@a1#entity" loads permission items with parentId "e1|bd_x@a1". Root and "#permItem"
	 * ids match nothing, so nothing loads.
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		if(e.getNodeId() == null){
			return;
		}
		
		String nodeId = e.getNodeId().toString();
		// Every node id reaching this line must contain '#', since indexOf returning -1 would make
		// the substring end negative.
		String parentId = nodeId.substring(0, nodeId.indexOf('#'));
		
		if(nodeId.indexOf(NODESUFFIX_CLOUD) > 0){
			addAppNode(parentId, null);
		}else if(nodeId.indexOf(NODESUFFIX_APP) > 0){
			addEntityNode(parentId);
		}else if(nodeId.indexOf(NODESUFFIX_ENTITY) > 0){
			addPermItemNode(parentId);
		}
	}

	/**
	 * 通过权限treenode的nodeid,解析出实体编码
	 * @param nodeId
	 * @return
	 */
	public static String getEntityNumFromNodeId(String nodeId){
		String result = null;
		if(StringUtils.isEmpty(nodeId)){
			return null;
		}

		// Returns the text between the first '|' and the first '@'; example "e1|bd_x@a1#entity"
		// gives "bd_x". Cloud and app ids lack both separators and give null.
		if(nodeId.indexOf('|') != -1 && nodeId.indexOf('@') != -1){
			result = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
		}else{
			return null;
		}
		
		return result;
	}
	
	/**
	 * 从权限树treeNode的nodeid中解析出应用id
	 * @param nodeId
	 * @return
	 */
	public static String getAppIdFromNodeId(String nodeId){
		String result = null;
		if(StringUtils.isEmpty(nodeId)){
			return null;
		}

		// Returns the text between the first '@' and the first '#'; "e1|bd_x@a1#entity" gives
		// "a1", and a permission-item id "f1|p1@a1#permItem" also gives "a1".
		if(nodeId.indexOf('@') != -1 && nodeId.indexOf('#') != -1){
			result = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
		}else{
			return null;
		}
		
		return result;
	}
	
	/**
	 * Replaces the whole tree with a fully expanded tree of matches: entities whose name in the
	 * request language contains searchText, where % and _ in searchText act as LIKE wildcards. An
	 * empty filterAppIdList or one holding "FIRST" means no app restriction; otherwise its ids
	 * become an IN list. The filterAppIds and filterEntNums fields are not read here.
	 */
	public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList){
		// 只显示查询结果的树
		// 如果filterAppId为空，查询时也不用考虑应用和云。
		
		String langStr = RequestContext.get().getLang().name();
		String rootNodeName = null;
		String filterAppIds = null;
		StringBuilder filterAppIdsBuilder = new StringBuilder();
		if(!CollectionUtils.isEmpty(filterAppIdList)) {
			// Example: ["a1","b2"] builds "('a1','b2')"; with "FIRST" anywhere in the list only
			// the root label changes and no app condition is built.
			if(filterAppIdList.contains("FIRST")) {
				rootNodeName = ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", "bos-permission-formplugin");
			}else {
				
				filterAppIdsBuilder.append('(');
				for(int i = 0; i < filterAppIdList.size(); i ++ ) {
					filterAppIdsBuilder.append('\'').append(escapeSqlLiteral(filterAppIdList.get(i))).append('\'');
					if(i != filterAppIdList.size() -1) {
						filterAppIdsBuilder.append(',');
					}
				}
				filterAppIdsBuilder.append(')');
				filterAppIds = filterAppIdsBuilder.toString();
			}
		}
		
		//搜索树 要考虑一下数据规则的搜索。
		
		String curTreeViewKey = treeView.getKey();
		// The data-rule tree always gets the localized "all" root label, replacing a null one.
		if("tree_datarule".equals(curTreeViewKey)) {
			rootNodeName = ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", "bos-permission-formplugin");
		}
		
		// 查询
		String algoKeyPrefix = this.getClass().getName() + '.' + "searchAllFuncPermTreeByText" + '.' ;
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS =  null;
		DataSet appEntDS = null;
		
		DataSet funcPermDS = null;
		
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		// Unioning the two relation sources gives (app id, entity id) pairs that keep the first
		// data set's aliases, so later joins use BURF_APPID and BURF_FORMID; the join with
		// distinct function-permission entity ids drops entities without permission rows, and the
		// name query excludes templates and ReportQueryListModel.
		try{
			//t_meta_bizunitrelform
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid "+ BURF_APPID + ", fformid "+ BURF_FORMID +" FROM t_meta_bizunitrelform");
			
			//t_perm_bizobjapp
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid "+ ENTAPP_APPID + ", fbizobjid "+ ENTAPP_ENTNUM +" FROM t_perm_bizobjapp");
			
			//t_meta_entitydesign
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid "+ ENT_ID +", fnumber "+ ENT_NUM +" from t_meta_entitydesign");
			
			//bizobjapp_filter 把业务对象-应用关系过滤出来
			
			
			bizObjAppJoinEntityDesignDS = bizObjAppDS
				.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
				.select(new String[]{ENTAPP_APPID, ENT_ID}).finish();
			
			//appEnt
		     appEntDS =	bizUnitRelFormDS
				.union(bizObjAppJoinEntityDesignDS);
		    
		    //t_perm_functionperm
			funcPermDS= DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID "+ FUNCPERM_ENTID +" from t_perm_functionperm funcperm ");
			
			//appEntPermItem
			appEntPermItemDS = appEntDS
				.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
				.select(new String[]{BURF_APPID},new String[]{FUNCPERM_ENTID})
			.finish();
				

			//实体 通过多语言信息是否包含查询内容，和搜索到的多语言对应上。 
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, "select entd.FID "+ ENTD_ID +", entd.fnumber "+ ENTD_NUM +", entdl.fname  from t_meta_entitydesign entd " +
					" INNER JOIN t_meta_mainentityinfo_l entdl " +
					" ON (entdl.FID = entd.fnumber AND entdl.FLOCALEID = ?  and entdl.fname like ?) " +
					" where entd.FISTEMPLATE = '0' " +
					" and fmodeltype <> 'ReportQueryListModel' ", new Object[] {langStr, "%" + searchText + "%"});
			
			// Carries the app id plus entity number, id and the unaliased fname column, which
			// ENTD_FNAME names.
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID).select(new String[] {BURF_APPID},new String[] {ENTD_NUM, ENTD_ID, FIELD_FNAME}).finish();
			
			//云和应用
			StringBuilder sbSql = new StringBuilder(1300)
					.append("select cloudl.fid " + CLOUD_ID + ", cloudl.fname " + CLOUD_NAME + ", cloud.fseq " + CLOUD_SEQ + ", ")
					.append(" app.FID " + APP_ID + ", app.fnumber "+ APP_NUM + ", app.fmasterid AS " + MASTER_ID + " ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
					.append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")// t_meta_bizapp.fdeploystatus
					.append(" AND app.fdeploystatus = '2' ");
			
			//过滤 云
			appendCloudFilter(sbSql);
			
			// Cloud, user-type, app-list and app filters all append AND conditions after the WHERE
			// built above, so their order does not change the result.
			appendUserType(sbSql);
			// Only the locale is bound as a parameter; every other filter is inlined as escaped or
			// preformatted literals.
			Object[] params = new Object[]{langStr};
			
			// 要加app过滤条件
			if(StringUtils.isNotEmpty(filterAppIds)) {
				sbSql.append(" AND app.fId IN ").append(filterAppIds);
			}
			
			appendAppFilter(sbSql);
			// The final join on app id attaches cloud id, name, app number and master id to each
			// matched entity.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbSql.toString(), params);
			
			// 最终ds
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
			.select(new String[] {ENTD_NUM, ENTD_ID, FIELD_FNAME}, 
					new String[] {CLOUD_ID, CLOUD_NAME, MASTER_ID, APP_ID, APP_NUM})
			.finish();
		
			// 添加节点到树上
			treeView.deleteAllNodes();
			
			//添加云节点
			TreeNode rootNode = createRootNode(rootNodeName);
			// The tree was just cleared, so this root becomes the only top node; cloudIds and
			// appIds record which node ids already exist so each row adds only what is missing.
			String rootNodeId = rootNode.getId();
			treeView.addNode(rootNode);
			Set<Object> cloudIds = new HashSet<Object>();
			Set<Object> appIds = new HashSet<Object>();
			
			// 实体控制维度
			Map<String,String> ifControlMap = getIfSkipMap();
					
			// 表单控制黑名单
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
			
			// ifControlMap, the standard form blacklist and this name map are loaded once before
			// the loop, and ifCtrlAndMatchDim applies the current dimension to the control map.
			Map<String,String> appIdNameMap = AppHelper.getAllAppIdNameMap();		
			PermCommonUtil.ifCtrlAndMatchDim(dimension, ifControlMap);
			
			while(finalDS.hasNext()) {
				Row row = finalDS.next();
				
				String entityNum = row.getString(ENTD_NUM);
				// 根据实体控制维度和标准黑名单控制表单
				if("false".equals(ifControlMap.get(entityNum))
						|| 
						formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty() && formNumsFromStdBlackList.contains(entityNum)) {
					// Skips entities whose control-dimension value is "false" or whose number is
					// on the standard form blacklist.
					continue;
				}
				
				String cloudid = row.getString(CLOUD_ID) + NODESUFFIX_CLOUD;
				String cloudName = row.getString(CLOUD_NAME);
				
				String tempAppId = row.getString(APP_ID);
				String appMasterId = row.getString(MASTER_ID);
				// A non-empty master id replaces the app id, so node ids and names use the master
				// app and rows of related apps merge under one node.
				if(StringUtils.isNotEmpty(appMasterId)) {
					tempAppId = appMasterId;
				}
				String appLongId = tempAppId + NODESUFFIX_APP;
				String appNum = row.getString(APP_NUM);
				String appName = appIdNameMap.get(tempAppId);
				
				String entityName = row.getString(ENTD_FNAME);
				String entityId = row.getString(ENTD_ID);
				// Example: entity id e1, number bd_x and app a1 give "e1|bd_x@a1#entity", the
				// shape getEntityNumFromNodeId and getAppIdFromNodeId parse.
				String entityLongID= entityId + "|" + entityNum + "@" + tempAppId + NODESUFFIX_ENTITY;
				
				// When numbers are shown, an app labelled "Sales" with number "sd" becomes
				// "Sales(sd)"; entity labels get the same treatment.
				if(permPageCacheUtil.get(ISSHOWNUM) != null  && Boolean.parseBoolean(permPageCacheUtil.get(ISSHOWNUM))) {
					appName = appName + "(" + appNum + ")";
					
					entityName = entityName + "(" + entityNum + ")";
				}
				
				// Three cases: cloud and app both present adds only the entity, cloud present adds
				// app and entity, and neither present adds all three; getTreeNode looks nodes up
				// at depth 1 for clouds and 2 for apps.
				if(cloudIds.contains(cloudid)) {
					// 云和应用节点都已存在，只加实体节点
					if(appIds.contains(appLongId)) {
						TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
						// 如果实体节点已经有了，不需再添加
						boolean duplicateFlag = false;
						// The same entity can arrive through both relation sources or through apps
						// sharing a master, so existing children are scanned to avoid a duplicate
						// node.
						for(TreeNode child:appNode.getChildren()) {
							if(child.getId().equals(entityLongID)) {
								duplicateFlag = true;
								break;
							}
						}
						if(duplicateFlag) {
							continue;
						}else {
							TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, ifShowPermItemNode);
							appNode.addChild(entityNode);
							// Each expand call opens the path to the new node so the search result
							// shows without further clicks.
							treeView.expand(appLongId);
						}
					}else {
					// 云节点已经有了，但应用不同，加应用和实体节点
						TreeNode cloudNode = rootNode.getTreeNode(cloudid, 1);
						TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
						appIds.add(appLongId);
						cloudNode.addChild(appNode);
						treeView.expand(cloudid);
						
						TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, ifShowPermItemNode);
						appNode.addChild(entityNode);
						
						treeView.expand(appLongId);
						
					}
					
				}else {
				// 如果没有，三个节点都加上去
					TreeNode cloudNode = new TreeNode(rootNodeId, cloudid, cloudName, true);
					cloudIds.add(cloudid);
					rootNode.addChild(cloudNode);
					
					treeView.expand(rootNodeId);
					
					TreeNode appNode = new TreeNode(cloudid, appLongId, appName, true);
					appIds.add(appLongId);
					cloudNode.addChild(appNode);
					
					treeView.expand(cloudid);
					
					TreeNode entityNode = new TreeNode(appLongId, entityLongID, entityName, ifShowPermItemNode);
					appNode.addChild(entityNode);
					
					treeView.expand(appLongId);
				}
				
			}
			// The returned root is already in the tree view; callers need not add it again.
			return rootNode;
			
		}
		finally {
			// All data sets, including intermediate join results, are closed here even when a
			// query or join throws.
			PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
		}
	}
	
	/**
	 * 添加云节点。
	 * @param rootNode
	 * @param nodeId
	 * @param ifShow
	 */
	public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
		// 先生产云的排序seq的缓存。
		generateCloudSeqCache();
		
		// Builds one cloud node per cloud that holds at least one permission-bearing entity,
		// optionally only the cloud whose id equals nodeId, ordered by the cloud's fseq ascending.
		// It also stores the control-dimension map for later levels and, with ifShow true, adds
		// rootNode to the tree view.
		String langStr = RequestContext.get().getLang().name();
		
		
		String algoKeyPrefix = this.getClass().getName() + '.' + "addCloudNode" + '.' ;
		
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS =  null;
		DataSet appEntDS = null;
		
		DataSet funcPermDS = null;
		
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		try{
			//t_meta_bizunitrelform
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid "+ BURF_APPID + ", fformid "+ BURF_FORMID +" FROM t_meta_bizunitrelform");
			
			//t_perm_bizobjapp
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid "+ ENTAPP_APPID + ", fbizobjid "+ ENTAPP_ENTNUM +" FROM t_perm_bizobjapp");
			
			//t_meta_entitydesign
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid "+ ENT_ID +", fnumber "+ ENT_NUM +" from t_meta_entitydesign ");
			
			//bizobjapp_filter 把业务对象-应用关系过滤出来
			
			
			bizObjAppJoinEntityDesignDS = bizObjAppDS
				.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
				.select(new String[]{ENTAPP_APPID, ENT_ID}).finish();
			
			//appEnt
		     appEntDS =	bizUnitRelFormDS
				.union(bizObjAppJoinEntityDesignDS);
		    
		    //t_perm_functionperm
			funcPermDS= DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID "+ FUNCPERM_ENTID +" from t_perm_functionperm funcperm ");
			
			//appEntPermItem
			appEntPermItemDS = appEntDS
				.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
				.select(new String[]{BURF_APPID},new String[]{FUNCPERM_ENTID})
			.finish();
				

			//实体
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, "select entd.FID "+ ENTD_ID +", entd.fnumber "+ ENTD_NUM +"  from t_meta_entitydesign entd " +
					" where entd.FISTEMPLATE = '0' ");
			
			// Unlike addAppNode and addEntityNode, this entity query has no FTYPE condition, so
			// any non-template entity can make a cloud appear.
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID).select(new String[] {BURF_APPID},new String[] {ENTD_NUM}).finish();
			
			// 考虑单回车页面的搜索功能
			// 加入搜索框过滤实体
			if(!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				// The filter expression names the burf_appid alias literally, so it must stay
				// equal to FIELD_BURF_APPID.
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
			}
			
			if(!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterEntNums) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				// The filter expression names the entd_num alias literally, so it must stay equal
				// to FIELD_ENTD_NUM.
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
			}
			
			//云和应用过滤
			StringBuilder sb = new StringBuilder(1400)
					.append("select cloudl.fid " + CLOUD_ID + ", cloudl.fname " + CLOUD_NAME + ", cloud.fseq " + CLOUD_SEQ + ", ")
					.append(" app.FID " + APP_ID + " ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
					.append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) AND appr.falluserapp = '1')")// t_meta_bizapp.fdeploystatus
					.append(" AND app.fdeploystatus = '2' ");
			Object[] params = new Object[]{langStr};
			// A non-empty nodeId limits the query to one cloud and adds a second bound parameter
			// after the locale.
			if(StringUtils.isNotEmpty(nodeId)){
				sb.append(" and cloudl.fid = ? ");
				params = new Object[]{langStr, nodeId};
			}
			
			//过滤 云
			appendCloudFilter(sb);
			
			// 分配权限界面的 全部显示 （只用控制上级应用）
			boolean chkincludeall = false;
			// When "pageCache_chkincludeall" parses as true, appendAppFilter skips only the cached
			// app-number filter, while the charged-app range and blacklists still apply.
			String includeall = permPageCacheUtil.get("pageCache_chkincludeall");
			if(StringUtils.isNotEmpty(includeall)) {
				chkincludeall = Boolean.parseBoolean(includeall);
			}
				
			appendAppFilter(sb, chkincludeall);
			
			appendUserType(sb);
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(), params);
			
			// 最终ds
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
			.select(new String[] {ENTD_NUM}, 
					new String[] {CLOUD_ID, CLOUD_NAME, CLOUD_SEQ})
			.finish()
			.orderBy(new String[] {"cloud_seq asc"});
		
			// 添加节点到树上
			List<TreeNode> list = new ArrayList<TreeNode>(50);

			// 实体控制维度
			Map<String,String> ifControlMap = getIfSkipMap();
			
			// Because the final data set is ordered by cloud_seq, the first row of each cloud
			// creates its node and later rows for that cloud are skipped, so list order follows
			// the sequence.
			Set<String> cloudIdSet = new HashSet<String>(50);
			// ifControlMap may be empty or read from cache here; after ifCtrlAndMatchDim it is
			// written back below so app and entity loads reuse it.
			PermCommonUtil.ifCtrlAndMatchDim(dimension, ifControlMap);
			
			while(finalDS.hasNext()) {
				Row row = finalDS.next();
				
				// 根据实体控制维度控制 云
				String entityNum = row.getString(ENTD_NUM);
				// A cloud appears only if at least one of its entities is not marked "false" in
				// the control-dimension map.
				if("false".equals(ifControlMap.get(entityNum))){
					continue;
				}
				
				String id = row.getString(CLOUD_ID) + NODESUFFIX_CLOUD;
				
				// 如果没加过就加。去重
				if(cloudIdSet.contains(id)) {
					continue;
				}
				cloudIdSet.add(id);
				
				String name = row.getString(CLOUD_NAME);
				
				// Cloud nodes hang under ID_ROOTNODE regardless of the id of the rootNode
				// argument.
				TreeNode cloudNode = new TreeNode(ID_ROOTNODE, id, name, true);
				list.add(cloudNode);
			}

			// 缓存实体控制维度
			permPageCacheUtil.put("pgcache_EntityCtrlDim", SerializationUtils.toJsonString(ifControlMap));
			
			// 按云排序值的顺序放入根节点
			for(TreeNode cloudNode: list){
				rootNode.addChild(cloudNode);
			}

			
			// With ifShow false the root is only filled, and the caller decides whether to show
			// it.
			if(ifShow){
				treeView.addNode(rootNode);
			}

		}finally {
			
			PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
		}
	}

	/**
	 * 添加应用节点
	 * @param parentNodeId 要展开的树节点 父节点id
	 * @param nodeId 要展开的树节点id
	 */
	public void addAppNode(String parentNodeId, String nodeId) {
		// Loads the app nodes of the cloud whose raw id is parentNodeId, optionally only the app
		// nodes whose id equals nodeId, and adds them to the tree sorted by node id. Rows of
		// extension apps are mapped to their original app id so extensions merge into one node;
		// the extension-to-original map is loaded first.
		Map<String,String> extAppAndOrgnlAppRel = PermFormCommonUtil.getExtAppAndOrgnlAppRel();

		String algoKeyPrefix = this.getClass().getName() + '.' + "addAppNode" + '.' ;
		
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS =  null;
		DataSet appEntDS = null;
		
		DataSet funcPermDS = null;
		
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		try{
			//t_meta_bizunitrelform
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid "+ BURF_APPID + ", fformid "+ BURF_FORMID +" FROM t_meta_bizunitrelform");
			
			//t_perm_bizobjapp
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid "+ ENTAPP_APPID + ", fbizobjid "+ ENTAPP_ENTNUM +" FROM t_perm_bizobjapp");
			
			//t_meta_entitydesign
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid "+ ENT_ID +", fnumber "+ ENT_NUM +" from t_meta_entitydesign  ");
			// The entity query below keeps non-template entities with FTYPE '0', so the app level
			// and the entity level agree on which entities count.
			bizObjAppJoinEntityDesignDS = bizObjAppDS
				.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
				.select(new String[]{ENTAPP_APPID, ENT_ID}).finish();
			
			//appEnt
		     appEntDS =	bizUnitRelFormDS
				.union(bizObjAppJoinEntityDesignDS);
		    
		    //t_perm_functionperm
			funcPermDS= DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID "+ FUNCPERM_ENTID +" from t_perm_functionperm funcperm ");
			
			//appEntPermItem
			appEntPermItemDS = appEntDS
				.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
				.select(new String[]{BURF_APPID},new String[]{FUNCPERM_ENTID})
			.finish();
				

			//实体  还是基本档案不显示的过滤
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, "select entd.FID "+ ENTD_ID +", entd.fnumber "+ ENTD_NUM +"  from t_meta_entitydesign entd " +
					" where entd.FISTEMPLATE = '0' " +
					" AND entd.FTYPE = '0' ");
			
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID).select(new String[] {BURF_APPID},new String[] {ENTD_NUM}).finish();
			
			// 考虑单回车页面的搜索功能
			// 加入搜索框过滤实体
			if(!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
			}
			
			if(!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterEntNums) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
			}
			
			//云和应用
			StringBuilder sb = new StringBuilder()
					.append("select app.fid " + APP_ID + ", app.fnumber "+ APP_NUM + ", app.findustry " + APP_INDUSTRY + " ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime appr ")
					.append(" WHERE (app.fid = appr.fid OR app.fmasterid = appr.fid) ")
					.append(" AND appr.falluserapp = '1') ")// t_meta_bizapp.fdeploystatus
					.append(" AND app.fdeploystatus = '2' ")
					.append(" AND cloud.FID = ? ");
			// The cloud id is always the first bound parameter; a non-empty nodeId adds the app id
			// as the second.
			Object[] params = new Object[]{parentNodeId};
			if(StringUtils.isNotEmpty(nodeId)){
				sb.append(" and app.fid = ? ");
				params = new Object[]{parentNodeId, nodeId};
			}
			
			// 分配权限界面的 全部显示 （只用控制上级应用）
			boolean chkincludeall = false;
			String includeall = permPageCacheUtil.get("pageCache_chkincludeall");
			if(StringUtils.isNotEmpty(includeall)) {
				chkincludeall = Boolean.parseBoolean(includeall);
			}
			
		    // This query has no cloudl alias, so appendCloudFilter is not applied here; app
		    // filters and user types are.
		    appendAppFilter(sb, chkincludeall);
			
			
			// 按用户类型过滤应用
			appendUserType(sb);
			
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(), params);
			
			// app最终ds
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
			.select(new String[] {ENTD_NUM}, 
					new String[] {APP_ID, APP_NUM, APP_INDUSTRY})
			.finish();
			
			
			// Industry ids are mapped to names once so each app row can look up its label suffix
			// without another load.
			Map<Object,DynamicObject> industries = BusinessDataServiceHelper.loadFromCache(INDUSTRY, "id, name", new QFilter[] {});
			
			Map<Long,String> industryMap = new HashMap<Long,String>(industries.size());
			for (Map.Entry<Object, DynamicObject> entry : industries.entrySet()) {
				DynamicObject industry = entry.getValue();
				Long industryId = industry.getLong("id");
				String industryName = industry.getString("name");
				industryMap.put(industryId, industryName);
			}
			
			// 添加节点到树上
			List<TreeNode> listNode = new ArrayList<TreeNode>(20);

			// 实体控制维度
			Map<String,String> ifControlMap = getIfSkipMap();
			
			// appIdSet deduplicates by the mapped id, because several entities and several
			// extension apps produce rows for the same app.
			Set<String> appIdSet = new HashSet<String>(20);
			Map<String,String> appIdNameMap = AppHelper.getAllAppIdNameMap();
			PermCommonUtil.ifCtrlAndMatchDim(dimension, ifControlMap);
			// Read once before the loop; each app label then gets its number appended when the
			// value parses as true.
			String isShowNum = permPageCacheUtil.get(ISSHOWNUM);
			
			while(finalDS.hasNext()) {
				Row row = finalDS.next();
				
				// 根据实体控制维度过滤
				String entityNum = row.getString(ENTD_NUM);
				if("false".equals(ifControlMap.get(entityNum))){
					continue;
				}
				
				// The row's app id is replaced by its original app id from extAppAndOrgnlAppRel
				// before the node id is built, so an extension app's rows fall under the original
				// app's node.
				String appId = row.getString(APP_ID);
				// 根据应用的扩展应用关系，用原始应用id生成树节点
				appId = extAppAndOrgnlAppRel.get(appId);
				
				String id = appId + NODESUFFIX_APP;
				
				String num = row.getString(APP_NUM);
				
				// 如果没加过就加。去重
				if(appIdSet.contains(id)) {
					continue;
				}
				
				appIdSet.add(id);
				
				String name = appIdNameMap.get(appId);
						
				//行业控制显示
				Long appIndustryId = row.getLong(APP_INDUSTRY);
				//如果id!=0，去map中根据id取行业名称，如果能取到且不为空加上
				if(appIndustryId != null && appIndustryId != 0L) {
					// Example: app "Sales" with industry "Retail" and numbers shown gives
					// "Sales(Retail)(sd)"; an industry id of 0 or a missing name leaves the label
					// unchanged.
					String industryName = industryMap.get(appIndustryId);
					if(StringUtils.isNotEmpty(industryName)) {
						name = name + "(" + industryName + ")";
					}
				}
				
				if(isShowNum != null  && Boolean.parseBoolean(isShowNum)){
					name = name + "(" + num + ")";
				}
				
				// The parent id re-adds "#cloud" to the raw cloud id so it equals the expanded
				// cloud node's id.
				TreeNode appNode = new TreeNode(parentNodeId + NODESUFFIX_CLOUD, id, name, true);
				listNode.add(appNode);
			}
			
			if(listNode.size()>0){
				// Apps are ordered by node id string, not by display name.
				listNode.sort(Comparator.comparing(TreeNode::getId));
				treeView.addNodes(listNode);
			}
			
			
		}finally {
			PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
		}
	}
		
	/**
	 * @param appId
	 */
	public void addEntityNode(String appId) {
		// Loads entity names through PermCommonUtil.getAllEntNumAndNameMap, since no preloaded map
		// is passed.
		this.addEntityNode(appId, null);
	}
	
	/**
	 * @param appId
	 * @param customParam 形参：
	 * 					0：key:功能权限实体编码,value:功能权限实体名称
	 */
	public void addEntityNode(String appId,Object[] customParam) {
		
		//应用id对应的所有扩展应用id
		List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		// Loads the entity nodes of appId and all its extension apps, all attached under appId's
		// node. customParam[0], when given, is a preloaded entity-number-to-name map. Entities in
		// the app's menu come first in menu order, and the rest follow sorted by display name. The
		// add below needs getAllExtAppId to return a modifiable list.
		forQueryAppIds.add(appId);
		
		Map<String,String> pAllEntNumAndNameMap = null;
		
		if(customParam!=null&&customParam.length>=1) {
			pAllEntNumAndNameMap = (Map<String,String>)customParam[0];
		}
		
		String algoKeyPrefix = this.getClass().getName() + '.' + "addEntityNode" + '.' ;
		
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS =  null;
		DataSet appEntDS = null;
		
		DataSet funcPermDS = null;
		
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		try{
			//t_meta_bizunitrelform
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid "+ BURF_APPID + ", fformid "+ BURF_FORMID +" FROM t_meta_bizunitrelform");
			
			//t_perm_bizobjapp
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid "+ ENTAPP_APPID + ", fbizobjid "+ ENTAPP_ENTNUM +" FROM t_perm_bizobjapp");
			
			//t_meta_entitydesign
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid "+ ENT_ID +", fnumber "+ ENT_NUM +" from t_meta_entitydesign  ");
			bizObjAppJoinEntityDesignDS = bizObjAppDS
				.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
				.select(new String[]{ENTAPP_APPID, ENT_ID}).finish();
			
			//appEnt
		     appEntDS =	bizUnitRelFormDS
				.union(bizObjAppJoinEntityDesignDS);
		    
		    //t_perm_functionperm
			funcPermDS= DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID "+ FUNCPERM_ENTID +" from t_perm_functionperm funcperm ");
			
			//appEntPermItem
			appEntPermItemDS = appEntDS
				.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
				.select(new String[]{BURF_APPID},new String[]{FUNCPERM_ENTID})
			.finish();
				

			//实体 根据缓存中的需要显示的form number做过滤
			StringBuilder sb = new StringBuilder()
					.append(" select entd.FID "+ ENTD_ID +", entd.fnumber "+ ENTD_NUM)
					.append(", entd.fmodeltype " + ENTD_MODELTYPE + " ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					// 只显示单据和基本档案
					.append(" AND entd.FTYPE = '0' ")
					.append(" and fmodeltype <> 'ReportQueryListModel' ");
			
			//增加过滤设置的form_nums
			String strShowFormNums = permPageCacheUtil.get(CACHE_SHOW_FORMNUMS);
			// The cached show list narrows the entity query to those form numbers; each is quoted,
			// escaped and followed by a comma, and the final comma is cut, so ["x","y"] gives "
			// AND entd.fnumber in ('x','y') ".
			if(StringUtils.isNotEmpty(strShowFormNums)) {
				List<String> formNums = (List<String>) SerializationUtils.fromJsonString(strShowFormNums, List.class);
				StringBuilder sbStrFornum = new StringBuilder();
				for (String formNum : formNums) {
					sbStrFornum.append('\'').append(escapeSqlLiteral(formNum)).append("',");
				}
				String strFormNum = sbStrFornum.substring(0, sbStrFornum.length()-1);
				sb.append(" AND entd.fnumber in (").append(strFormNum).append(") ");
			}
			
			String strNotShowFormNums = permPageCacheUtil.get(CACHE_NOTSHOW_FORMNUMS);
			// The cached hide list becomes a NOT IN condition built the same way.
			if(StringUtils.isNotEmpty(strNotShowFormNums)) {
				List<String> formnums = (List<String>) SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
				StringBuilder sbStrFornum = new StringBuilder();
				for (String formnum : formnums) {
					sbStrFornum.append('\'').append(escapeSqlLiteral(formnum)).append("',");
				}
				String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);
				sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
			}
			
			// 增加全局参数里面的entityNum的黑名单
			String appNumber = AppMetadataCache.getAppNumberById(appId);
			// The run-mode entity blacklist for this app's number is appended verbatim, so it must
			// already be a quoted SQL list.
			String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);
			if(StringUtils.isNotEmpty(formBlacklist)) {
				sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
			}
			
			
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString());
			
			// ENTD_MODELTYPE is carried here but the final select keeps only entity number and id.
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID).select(new String[] {BURF_APPID},new String[] {ENTD_NUM, ENTD_ID, ENTD_MODELTYPE}).finish();
			
			// 考虑单回车页面的搜索功能
			// 加入搜索框过滤实体
			if(!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" burf_appid in (").append(sbFilterStr).append(") ").toString());
			}
			
			if(!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for(String filterIds:filterEntNums) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if(sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				
				appEntPermItemDS2 = appEntPermItemDS2.filter(new StringBuilder(" entd_num in (").append(sbFilterStr).append(") ").toString());
			}
			
			//应用和扩展应用
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid " + APP_ID + ", app.fnumber "+ APP_NUM + ", app.findustry " + APP_INDUSTRY + " ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
			// The app-id condition sits in the INNER JOIN's ON clause, which for an inner join
			// filters rows like a WHERE would; no deploy-status or user-type filter applies at
			// this level.
			sbCloudAppSql.append(" AND app.FID in (");
			for(int i=0;i<forQueryAppIds.size();i++) {
				String forQueryAppId = forQueryAppIds.get(i);
				sbCloudAppSql.append('\'').append(escapeSqlLiteral(forQueryAppId)).append('\'');
				if(i != forQueryAppIds.size() - 1) {
					sbCloudAppSql.append(',');
				}
			}
			sbCloudAppSql.append(") ");
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString());
			
			// app最终ds
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
			.select(new String[] {ENTD_NUM, ENTD_ID}, 
					new String[] {})
			.finish();
			
			// 添加节点到树上
			List<TreeNode> listNodeInMenu = new ArrayList<TreeNode>();
			// listNode gathers every entity node; menu matching later moves nodes from it into
			// listNodeInMenu.
			List<TreeNode> listNode = new ArrayList<TreeNode>(500);

			// 实体控制维度
			Map<String,String> ifControlMap = getIfSkipMap();
			// The standard form blacklist is fetched per app here, unlike the global list used by
			// the search.
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			
			Set<String> entityNumSet = new HashSet<String>(500);
			// Without a preloaded map, all entity names are loaded once for the whole loop.
			if(pAllEntNumAndNameMap==null) {
				pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			}
			PermCommonUtil.ifCtrlAndMatchDim(dimension, ifControlMap);

			String isShowNum = permPageCacheUtil.get(ISSHOWNUM);
			while(finalDS.hasNext()) {
				Row row = finalDS.next();
				
				// 根据实体控制维度和标准黑名单过滤
				String entityNum = row.getString(ENTD_NUM);
				
				// Besides the control-dimension and blacklist checks, entityNumSet drops repeats,
				// because the same entity can come from the original app and its extensions or
				// from both relation sources.
				if("false".equals(ifControlMap.get(entityNum))
						|| formNumsFromStdBlackList != null && !formNumsFromStdBlackList.isEmpty() && formNumsFromStdBlackList.contains(entityNum)
						// 根据实体去重
						|| entityNumSet.contains(entityNum)) {
					continue;
				}
				
				entityNumSet.add(entityNum);
				
				// The node id uses the appId argument, not the row's app id, so extension-app
				// entities hang under the original app and addPermItemNode receives this app id.
				String id = row.getString(ENTD_ID) + "|" + entityNum + "@" + appId + NODESUFFIX_ENTITY;
				
				//通过实体编码获取实体名称
				String name = pAllEntNumAndNameMap.get(entityNum);
				
				// Falls back to the runtime form name when the name map has no entry for the
				// entity number.
				if(StringUtils.isEmpty(name)) {
					name = PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				
				if(isShowNum != null && Boolean.parseBoolean(isShowNum)) {
					name = name + "(" + entityNum + ")";
				}

				TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, ifShowPermItemNode);
				listNode.add(entityNode);
			}
			
			//获取实体菜单，判断是否在实体菜单中
			List<AppMenuElement> listMenuNode = PermTreeUtil.getSortedMenuList(appId);
			
			// Form numbers are collected first so PermCommonUtil.getEntityNumsByFormNums can
			// resolve them all in one call.
			List<String> formNums = new ArrayList<String>(8);
			for(AppMenuElement menuNode : listMenuNode) {
				//优先取formNumber
				String formNum = menuNode.getFormNumber();
				if(StringUtils.isEmpty(formNum)) {
					continue;
				}
				formNums.add(formNum);
			}
			
			Map<String,String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);
			
			for(AppMenuElement menuNode : listMenuNode) {
				//优先取formNumber
				String formNum = menuNode.getFormNumber();
				if(StringUtils.isEmpty(formNum)) {
					continue;
				}
				
				//获取实体编码
				String entityNum = formNumAndEntNumsMap.get(formNum);
				
				if(StringUtils.isEmpty(entityNum)) {
					continue;
				}
				// When the lookup returns the literal "empty", the menu's form number itself is
				// used as the entity number.
				if("empty".equals(entityNum)) {
					entityNum = menuNode.getFormNumber();
				}
				
				if(StringUtils.isEmpty(entityNum)) {
					continue;
				}
				
				//遍历实体节点
				Iterator<TreeNode> iter = listNode.iterator();
				// Matching nodes are removed from listNode as they move, so each node is placed
				// once and a later menu entry for the same entity finds nothing.
				while(iter.hasNext()) {
					TreeNode treeNode = iter.next();
					String entityNumFromTreeNode = treeNode.getId();
					
					entityNumFromTreeNode = getEntityNumFromNodeId(entityNumFromTreeNode);
					
					if(entityNumFromTreeNode != null && entityNumFromTreeNode.equals(entityNum)) {
						listNodeInMenu.add(treeNode);
						iter.remove();
					}
				}
			}
			
			// 先按菜单顺序加菜单中的实体节点，其余按名称排序
			if(listNodeInMenu.size() > 0){
				// Menu-ordered nodes are added first so they appear above the alphabetically
				// sorted remainder.
				treeView.addNodes(listNodeInMenu);
			}
			
			if(listNode.size() > 0){
				// A Collator for the request locale gives language-aware ordering of display names
				// instead of raw char order.
				Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
				listNode.sort(new Comparator<TreeNode>() {
			          @Override
			          public int compare(TreeNode o1, TreeNode o2) {
			            return cltr.compare(o1.getText(), o2.getText());
			          }
			        });
				treeView.addNodes(listNode);
			}
			
		
			
		}finally {
			PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
		}
	}
	
	/**
	 * 查询结果的字段别名 */
	private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
	/**
	 * Column aliases shared by the SQL selects, DataSet joins and the literal filter expressions,
	 * so a rename must be made in all of those places.
	 */
	private static final String FIELD_ENT_NUM = "ent_num";
	private static final String FIELD_ENTAPP_APPID = "entapp_appid";
	private static final String FIELD_ENT_ID = "ent_id";

	private static final String FIELD_FUNCPERM_ENTID = "funcperm_entid";

	private static final String FIELD_BURF_FORMID = "burf_formid";
	private static final String FIELD_BURF_APPID = "burf_appid";

	private static final String FIELD_ENTD_ID = "entd_id";
	private static final String FIELD_ENTD_NUM = "entd_num";
	
	private static final String FIELD_ENTD_MODELTYPE = "entd_modeltype";
	private static final String FIELD_FNAME = "fname";

	private static final String FIELD_APP_ID = "app_id";
	private static final String FIELD_CLOUD_NAME = "cloud_name";
	private static final String FIELD_CLOUD_ID = "cloud_id";
	private static final String FIELD_APP_NUM = "app_num";
	private static final String FIELD_PERMITEML_NAME = "permiteml_name";
	private static final String FIELD_PERMITEM_NUM = "permitem_num";
	private static final String FIELD_FUNCPERM_ID = "funcperm_id";
	private static final String FIELD_PERMITEML_ID = "permiteml_id";

	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ENTITY_DESIGN_DS = "entityDesignDS";
	private static final String FUNC_PERM_DS = "funcPermDS";
	private static final String ENT_DS = "entDS";
	private static final String CLOUD_APP_DS = "cloudAppDS";

	private static final String ENTAPP_ENTNUM = FIELD_ENTAPP_ENTNUM;
	private static final String ENT_NUM = FIELD_ENT_NUM;
	private static final String ENTAPP_APPID = FIELD_ENTAPP_APPID;
	private static final String ENT_ID = FIELD_ENT_ID;
	
	private static final String FUNCPERM_ENTID = FIELD_FUNCPERM_ENTID;

	private static final String BURF_FORMID = FIELD_BURF_FORMID;
	private static final String BURF_APPID = FIELD_BURF_APPID;
	
	private static final String ENTD_ID = FIELD_ENTD_ID;
	private static final String ENTD_NUM = FIELD_ENTD_NUM;
	private static final String ENTD_MODELTYPE = FIELD_ENTD_MODELTYPE;
	/**
	 * The search method selects entdl.fname without an alias, so this constant must stay the plain
	 * column name.
	 */
	private static final String ENTD_FNAME = FIELD_FNAME;
	
	private static final String APP_ID = FIELD_APP_ID;
	private static final String MASTER_ID = "app_masterid";
	private static final String APP_NUM = FIELD_APP_NUM;
	private static final String APP_INDUSTRY = "app_industry";
	
	private static final String CLOUD_NAME = FIELD_CLOUD_NAME;
	private static final String CLOUD_ID = FIELD_CLOUD_ID;
	/**
	 * addCloudNode sorts with the literal "cloud_seq asc", which must match this alias.
	 */
	private static final String CLOUD_SEQ = "cloud_seq";
	
	
	/**
	 * Loads the permission-item leaves of one entity node; parentNodeId is the raw entity id, e.g.
	 * "e1|bd_x@a1" gives entity id "e1" and app id "a1". Function-permission rows are joined with
	 * permission items and their names in the request language, kept for that entity and for the
	 * app (deploy status '2') or any of its extension apps, then sorted by permission-item number.
	 */
	public void addPermItemNode(String parentNodeId) {
		
		String langStr = RequestContext.get().getLang().name();
		
		//取到实体id
		String entityId = parentNodeId.substring(0, parentNodeId.indexOf('|'));
		//应用id
		String appId = parentNodeId.substring(parentNodeId.indexOf('@') + 1);
		//应用的所有扩展应用id
		List<String> extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		
		String algoKeyPrefix = this.getClass().getName() + '.' + "addEntityNode" + '.' ;
		
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
		DataSet bizObjAppJoinEntityDesignDS =  null;
		DataSet appEntDS = null;
		
		DataSet funcPermDS = null;
		
		DataSet appEntPermItemDS = null;
		DataSet entDS = null;
		DataSet appEntPermItemDS2 = null;
		
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		try{
			//t_meta_bizunitrelform----应用-实体（单据）关系 
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta, "SELECT fbizappid "+ BURF_APPID + ", fformid "+ BURF_FORMID +" FROM t_meta_bizunitrelform");
			
			//t_perm_bizobjapp--应用-实体（基本档案）关系
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission, "SELECT fbizappid "+ ENTAPP_APPID + ", fbizobjid "+ ENTAPP_ENTNUM +" FROM t_perm_bizobjapp");
			
			//t_meta_entitydesign---实体信息(单据和基本档案)
			entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta, "select fid "+ ENT_ID +", fnumber "+ ENT_NUM +" from t_meta_entitydesign ");
			bizObjAppJoinEntityDesignDS = bizObjAppDS
				.join(entityDesignDS).on(ENTAPP_ENTNUM, ENT_NUM)
				.select(new String[]{ENTAPP_APPID, ENT_ID}).finish();
			
			//appEnt----应用实体联表结果
		     appEntDS =	bizUnitRelFormDS
				.union(bizObjAppJoinEntityDesignDS);
		    
		    //t_perm_functionperm--功能权限关系
			funcPermDS= DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, "select distinct funcperm.FDENTITYTYPEID "+ FUNCPERM_ENTID + ", funcperm.FID "+ FUNCPERM_ID 
					+ ",  permiteml.fid "+ PERMITEML_ID + ", permiteml.fname "+ PERMITEML_NAME + ", permitem.fnumber " + PERMITEM_NUM
					+ " FROM t_perm_functionperm funcperm "
					+ " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID "
					+ " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) " , new Object[] {langStr});
			
			//appEntPermItem----上一步的应用实体关联和功能权限表关联的结果 join一次
			appEntPermItemDS = appEntDS
				.join(funcPermDS).on(BURF_FORMID, FUNCPERM_ENTID)
				.select(new String[]{BURF_APPID},new String[]{FUNCPERM_ENTID, FUNCPERM_ID, PERMITEML_ID, PERMITEML_NAME, PERMITEM_NUM})
			.finish();
				
			// Binding the entity id as a parameter makes the entity query return at most the one
			// expanded entity.
			StringBuilder sbEntSql = new StringBuilder()
					.append(" select entd.FID "+ ENTD_ID +", entd.fnumber "+ ENTD_NUM + " ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					// 只显示单据和基本档案
					.append(" AND entd.FTYPE = '0' ")
					// 根据父节点id（实体id） 过滤实体
					.append(" AND entd.FID = ? ");
			
			// 实体
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntSql.toString(), new Object[] {entityId});
			
			//权限和权限项 连接树节点上一层，实体的树节点
			appEntPermItemDS2 = appEntPermItemDS.join(entDS).on(FUNCPERM_ENTID, ENTD_ID)
			.select(new String[] {BURF_APPID, FUNCPERM_ID, PERMITEML_ID, PERMITEML_NAME, PERMITEM_NUM},
					new String[] {}).finish();
			
			
			//应用和扩展应用
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid " + APP_ID + ", app.fnumber "+ APP_NUM + ", app.findustry " + APP_INDUSTRY + " ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ")
					.append("AND ((app.FID = ? and app.FDEPLOYSTATUS = '2') ");
					
					// 扩展应用
					if(extAppIds.size() > 0) {
						// Example: extension ids [x1] make the join condition "AND ((app.FID = ?
						// and app.FDEPLOYSTATUS = '2')  OR app.FID in ('x1'))"; extension apps
						// carry no deploy-status check.
						sbCloudAppSql.append(" OR app.FID in (");
						for(int i=0;i<extAppIds.size();i++) {
							String forQueryAppId = extAppIds.get(i);
							sbCloudAppSql.append('\'').append(escapeSqlLiteral(forQueryAppId)).append('\'');
							if(i != extAppIds.size() - 1) {
								sbCloudAppSql.append(',');
							}
						}
						sbCloudAppSql.append(')');
					}
					sbCloudAppSql.append(')');
					
			// Only appId is bound; the extension ids are inlined as escaped literals.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(), new Object[] {appId});
			
			// app最终ds
			finalDS = appEntPermItemDS2.join(cloudAppDS).on(BURF_APPID, APP_ID)
			.select(new String[] {FUNCPERM_ID, PERMITEML_ID, PERMITEML_NAME, PERMITEM_NUM}, 
					new String[] {APP_ID})
			.finish();
			
			// 添加节点到树上
			Map<String,String> permItemMap = new HashMap<String,String>(20);
			// permItemMap keeps each node id's permission-item number so the comparator can sort
			// without parsing ids.
			List<TreeNode> listNode = new ArrayList<TreeNode>(20);

			while(finalDS.hasNext()) {
				Row row = finalDS.next();
				
				// Example: function-permission id f1, item-name id p1 and app a1 give
				// "f1|p1@a1#permItem".
				String id = new StringBuilder(row.getString(FUNCPERM_ID)).append('|')
						.append(row.getString(PERMITEML_ID))
						.append('@').append(appId)
						.append(NODESUFFIX_PERMITEM).toString();
				
				String name = row.getString(FIELD_PERMITEML_NAME);
				
				String permItemNum = row.getString(PERMITEM_NUM);
				permItemMap.put(id, permItemNum);
				
				// The parent id re-adds "#entity" so it equals the expanded entity node's id;
				// false marks these nodes as leaves.
				TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false);

				listNode.add(permItemNode);
			}
			
			if(listNode.size() > 0){
				listNode.sort(new Comparator<TreeNode>() {
			          @Override
			          public int compare(TreeNode o1, TreeNode o2) {
			        	String id1 = o1.getId();
			        	String id2 = o2.getId();
			        	
			        	String permItemNum1 = permItemMap.get(id1);
			        	String permItemNum2 = permItemMap.get(id2);
			        	
			            // Items are ordered by their number with String.compareTo, so the order is
			            // by char value, not locale.
			            return permItemNum1.compareTo(permItemNum2);
			          }
			        });
				treeView.addNodes(listNode);
			}
		}finally {
			PermCommonUtil.closeDataSet(new DataSet[] {bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS,appEntDS, funcPermDS, appEntPermItemDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
		}
	}
	
	/**
	 * Aliases for the permission-item columns used in addPermItemNode.
	 */
	private static final String FUNCPERM_ID = FIELD_FUNCPERM_ID;
	private static final String PERMITEML_NAME = FIELD_PERMITEML_NAME;
	private static final String PERMITEML_ID = FIELD_PERMITEML_ID;
	private static final String PERMITEM_NUM = FIELD_PERMITEM_NUM;

	/**
	 * 给云增加过滤条件（黑名单和第三方标准）
	 * @param sb 
	 */
	private void appendCloudFilter(StringBuilder sb) {
		// 云黑名单
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		// Conditions refer to the cloudl alias, so only queries joining t_meta_bizcloud_l as
		// cloudl after a WHERE can use this; the run-mode blacklist is appended verbatim as an
		// already quoted list.
		if(StringUtils.isNotEmpty(cloudIdBlackList)) {
			sb.append(" and cloudl.fid not in (").append(cloudIdBlackList).append(')');
		}
		
		// 根据第三方的“不支持分配权限列表”，过滤对应的云id
		// 注意云id要加单引号才能通过后边的where条件
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		
		if(!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			// Standard-blacklist cloud ids are rewritten in place into quoted, escaped literals
			// and joined with commas, e.g. [c1, c2] gives " and cloudl.fid not in ('c1','c2')".
			for(int i = 0; i < cloudIdsBlackListFromStd.size(); i ++) {
				cloudIdsBlackListFromStd.set(i, "'" + escapeSqlLiteral(cloudIdsBlackListFromStd.get(i)) + "'");
			}
			
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if(StringUtils.isNotEmpty(cloudIds)) {
				sb.append(" and cloudl.fid not in (").append(cloudIds).append(')');
			}
		}
		
	}
}
