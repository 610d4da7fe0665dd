/*
 * Builds and lazily fills a three-level permission tree of clouds, apps and bill or base-data
 * entities in a TreeView, and can rebuild the whole tree from a name search. Each level works the
 * same way. It merges app-to-entity links from the business-unit relation table with links from
 * the permission biz-object table, which are joined to entity designs by number. It keeps only
 * non-template entities of bill or base form model, joins them to deployed apps and their clouds,
 * and then adds extra nodes found through devportal queries and app menus. Node ids carry their
 * level as a suffix ("#cloud", "#app", "#entity"), and queryTreeNodeChildren reads that suffix to
 * decide which level to load when a node is expanded. App ranges are read from the view's page
 * cache, and a per-app entity name map is stored there.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as the tree's node-query listener. initListener must be called before expansions reach
 * queryTreeNodeChildren.
 */
public class OpRuleLeftTreeUtil implements TreeNodeQueryListener {
    /**
     * Suffixes appended to the per-method algo key prefix to name each DataSet query. For example,
     * the cloud/app query in addCloudNode is keyed "<class name>.addCloudNode.cloudAppDS".
     */
    private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
    private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
    private static final String ENTITY_DESIGN_DS = "entityDesignDS";
    private static final String ENT_DS = "entDS";
    private static final String CLOUD_APP_DS = "cloudAppDS";

    /**
     * Column aliases written into the SQL below. Joins and row reads use these strings, so
     * changing one here also means changing the alias text in every query that produces it.
     */
    private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
    private static final String FIELD_ENT_NUM = "ent_num";
    private static final String FIELD_ENTAPP_APPID = "entapp_appid";
    private static final String FIELD_ENT_ID = "ent_id";
    private static final String FIELD_BURF_FORMID = "burf_formid";
    private static final String FIELD_ENTD_ID = "entd_id";
    private static final String FIELD_ENTD_NUM = "entd_num";
    private static final String FIELD_BURF_APPID = "burf_appid";
    private static final String FIELD_APP_ID = "app_id";
    private static final String FIELD_CLOUDL_ID = "cloudl_id";
    private static final String FIELD_CLOUDL_NAME = "cloudl_name";
    private static final String FIELD_APP_NAME = "app_name";
    private static final String FIELD_ENTDL_NAME = "entdl_name";


    /**
     * 实体名称映射缓存在页面缓存中的键前缀，避免重复查询数据库
     */
    private static final String PAGECACHE_ENTITYNAMEMAP = "pagecache_entitynamemap_";

    /**
     * Logger used when metadata or name lookups fail; those failures are logged and the affected
     * node is skipped.
     */
    private static Log logger = LogFactory.getLog(OpRuleLeftTreeUtil.class);
    /**
     * Id of the virtual root, used as the parent id of every cloud node. The text after its '#' is
     * neither "cloud" nor "app", so expanding it loads nothing through queryTreeNodeChildren.
     */
    public static final String ROOTNODE_ID = "root#FIRST";

    /**
     * Localized label of the root node. It is loaded on each call, so it follows the language of
     * the current request.
     */
    public static String getROOTNODE_NAME() {
        return ResManager.loadKDString("全部", "OpRuleLeftTreeUtil_0", "bos-permission-formplugin"); //全部
    }


    /**
     * Tree control that every add method writes into. Its view also supplies the page cache.
     */
    private TreeView treeView = null;
    /**
     * Page cache of the same view. addEntityNode uses it for the entity name map, while
     * appendAppFilter and getAdminChargeAppIds look the cache up again from the view.
     */
    private IPageCache pageCache = null;

    /**
     * Needs a TreeView already bound to a view, because the page cache is fetched from
     * treeView.getView() here.
     */
    public OpRuleLeftTreeUtil(TreeView treeView) {
        this.treeView = treeView;
        this.pageCache = (IPageCache) treeView.getView().getService(IPageCache.class);
    }

    /**
     * Registers this object so that expanding a cloud or app node calls queryTreeNodeChildren.
     * Without it, only nodes added directly by the other methods appear.
     */
    public void initListener() {
        treeView.addTreeNodeQueryListener(this);
    }

    /**
     * The root has an empty parent id and is marked as having children, so the tree shows it as
     * expandable.
     */
    public TreeNode createRootNode() {
        return new TreeNode("", ROOTNODE_ID, getROOTNODE_NAME(), true);
    }

    /**
     * 创建权限树根结点及其下面的第一级分类菜单（云）
     *
     * @return 根结点
     */
    public TreeNode initTree(boolean ifShow) {
        TreeNode rootNode = createRootNode();
        rootNode.setIsOpened(true);
        // A null nodeId loads every cloud. ifShow decides whether addCloudNode adds the root to
        // the tree itself; otherwise the caller must add the returned node.
        addCloudNode(rootNode, null, ifShow);
        return rootNode;
    }

    /**
     * 附加应用对应的过滤条件。包括管家负责的应用范围、运行时类型应用黑名单和标准版本应用黑名单。
     */
    private void appendAppFilter(StringBuilder sb) {
        // The admin-charge app range is a JSON list of app ids read from the page cache under this
        // key; this class only reads it. An absent or empty value adds no range clause.
        IPageCache pageCache = (IPageCache) treeView.getView().getService(IPageCache.class);
        String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");

        // 管家负责应用范围缓存存在
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            @SuppressWarnings("unchecked")
            List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            // 管家负责应用不为空
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                // Each id is quoted and separated by commas; for example ["a","b"] yields " and
                // app.fid in('a','b') ". The clause expects the query to alias t_meta_bizapp as
                // app.
                sb.append(" and app.fid in(");
                for (int i = 0; i < filterAppIds.size(); i++
                ) {
                    String filterAppId = filterAppIds.get(i);
                    sb.append('\'')
                            .append(filterAppId)
                            .append('\'');
                    if (i != filterAppIds.size() - 1) {
                        sb.append(',');
                    }
                }
                sb.append(") ");
            }
        }

        /*************** 增加过滤运行时类型应用的过滤条件 ***************/
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        // The run-mode app blacklist arrives as ready SQL list text and is appended unchanged.
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            sb.append(" and app.fid not in (")
                    .append(appIdBlackList)
                    .append(')');
        }
        /*************** 增加过滤运行时类型应用的过滤条件 ***************/

        /******************标准版本黑名单******************/
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            // Each entry of the returned list is wrapped in single quotes in place and then
            // joined; for example [x, y] becomes 'x','y' inside the not-in clause.
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                sb.append(" and app.fid not in (")
                        .append(appIds)
                        .append(')');
            }
        }
        /******************标准版本黑名单******************/
    }

    /**
     * Returns null when the page cache holds no admin-charge range, which callers treat as no
     * restriction. Otherwise it returns the cached ids plus every id from
     * PermCommonUtil.getAllUserAppIds, so those apps also pass the range check.
     */
    private List<String> getAdminChargeAppIds() {
        List<String> filterAppIds = null;
        IPageCache pageCache = (IPageCache) treeView.getView().getService(IPageCache.class);
        String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");

        // 管家负责应用范围缓存存在
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            @SuppressWarnings("unchecked")
            List<String> temp = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            filterAppIds = temp;
        }

        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        // The user app ids are added only when a range exists; with no cached range the method
        // still returns null.
        if (null != filterAppIds) {
            filterAppIds.addAll(allUserAppIds);
        }
        return filterAppIds;
    }

    /**
     * 添加一级云节点
     *
     * @param rootNode 根节点对象
     * @param nodeId   云节点Id，为空时不限定
     * @param ifShow   是否将根节点添加到树上
     */
    public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {
        // Locale name bound to the cloud-name join, so cloud names come back in the request
        // language.
        final String langStr = RequestContext.get().getLang().name();
        // Prefix of the algo keys for this method; each DataSet query appends one of the key
        // constants to it.
        final String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
        // All DataSets are declared before the try block so the finally block can close each one,
        // including any created before an exception.
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        try {
            // App-to-form pairs from the business-unit relation table, where the form is given by
            // id.
            bizUnitRelFormDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_UNIT_REL_FORM_DS,
                    DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
            // App-to-biz-object pairs from the permission database. These objects are given by
            // number, so the join below maps them to entity ids.
            bizObjAppDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_OBJ_APP_DS,
                    DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(
                    algoKeyPrefix + ENTITY_DESIGN_DS,
                    DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

            // Turns (app id, entity number) into (app id, entity id), so both link sources have
            // the same shape before the union.
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                    .on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
                    .select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID})
                    .finish();

            // Union of both link sources. Later joins address its columns by the burf_ aliases of
            // the first data set.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
            // Only non-template entities of bill or base form model count as permission objects.
            entDS = DB.queryDataSet(
                    algoKeyPrefix + ENT_DS,
                    DBRoute.meta,
                    "select entd.FID entd_id, entd.fnumber entd_num  " +
                            "from t_meta_entitydesign entd  " +
                            "where entd.FISTEMPLATE = '0'  " +
                            "and entd.fmodeltype in('BillFormModel', 'BaseFormModel') "
            );
            // inner join
            appEntPermItemDS2 = appEntDS.join(entDS)
                    .on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
                    .select(new String[]{FIELD_BURF_APPID}, new String[]{FIELD_ENTD_NUM})
                    .finish();

            // Deployed apps (status '2') with their cloud, its sequence and its name in the
            // request language. The only placeholder here is the locale, and the filters appended
            // later add none, so params stays aligned with the '?' marks.
            StringBuilder sb = new StringBuilder()
                    .append("SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, ")
                    .append(" app.FID app_id ")
                    .append(" FROM t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                    .append(" WHERE app.fdeploystatus = '2' ");
            Object[] params = new Object[]{langStr};
            // With a cloud id the result is narrowed to that one cloud. Its '?' comes after the
            // locale one; for example nodeId "c1" binds [lang, "c1"].
            if (StringUtils.isNotEmpty(nodeId)) {
                sb.append(" and cloudl.fid = ? ");
                params = new Object[]{langStr, nodeId};
            }
            // 附加云和应用的过滤条件
            appendCloudFilter(sb);
            // The cloud blacklists are appended just before this, then the app range and app
            // blacklists, all as literal SQL text.
            appendAppFilter(sb);
            cloudAppDS = DB.queryDataSet(
                    algoKeyPrefix + CLOUD_APP_DS,
                    DBRoute.meta,
                    sb.toString(),
                    params);


            // The inner join keeps only apps that own at least one qualifying entity. Clouds whose
            // apps have none are dropped here and can reach the tree only through
            // addExtraCloudNode.
            finalDS = appEntPermItemDS2.join(cloudAppDS)
                    .on(FIELD_BURF_APPID, FIELD_APP_ID)
                    .select(
                            new String[]{},
                            new String[]{FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, "cloud_seq"})
                    .finish()
                    .orderBy(new String[]{"cloud_seq asc"});
            List<TreeNode> list = new ArrayList<>(30);
            Set<String> cloudIds = new HashSet<>(30);
            // { cloudNodeId: cloudSeq }
            Map<String, String> cloudSeqMap = new HashMap<>(30);
            // Each row stands for one app-entity link, so a cloud appears many times; the set
            // keeps only its first row.
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String cloudId = row.getString(FIELD_CLOUDL_ID);
                // 去重
                if (cloudIds.contains(cloudId)) {
                    continue;
                }
                cloudIds.add(cloudId);
                // The node id is the cloud id plus '#cloud', for example "c1#cloud".
                // queryTreeNodeChildren relies on this suffix to load apps when the node is
                // expanded.
                String id = cloudId + "#cloud"; // 节点类型
                String name = row.getString(FIELD_CLOUDL_NAME);
                String seq = row.getString("cloud_seq");

                TreeNode cloudNode = new TreeNode(ROOTNODE_ID, id, name, true);
                list.add(cloudNode);
                // The sequence text is stored per node id for the sort below. Nodes added by
                // addExtraCloudNode get no entry.
                cloudSeqMap.put(id, seq);
            }

            // Runs before the sort so extra clouds are ordered together with the found ones. It
            // needs the found list to know which clouds to exclude.
            addExtraCloudNode(ROOTNODE_ID, list);

            // 按云的序号排序
            Collections.sort(list, new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode o1, TreeNode o2) {

                    String seq1 = cloudSeqMap.get(o1.getId());
                    String seq2 = cloudSeqMap.get(o2.getId());
                    // If either sequence is missing, as it is for every extra cloud node, the pair
                    // compares as equal. Otherwise sequences compare as integers, so "10" sorts
                    // after "9", the reverse of a text compare.
                    if (StringUtils.isEmpty(seq1) || StringUtils.isEmpty(seq2)) {
                        return 0;
                    }
                    return Integer.valueOf(seq1).compareTo(Integer.valueOf(seq2));
                }
            });

            // Children are attached to the root in sorted order.
            for (TreeNode cloudNode : list) {
                rootNode.addChild(cloudNode);
            }

            // With ifShow false, the filled root reaches the caller through initTree, and the
            // caller adds it to the tree.
            if (ifShow) {
                treeView.addNode(rootNode);
            }
        } finally {
            // Closes every DataSet declared above, whether the method ends normally or by
            // exception.
            PermCommonUtil.closeDataSet(new DataSet[]{
                    bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
        }
    }

    /**
     * Adds cloud nodes that the join in addCloudNode missed. A cloud qualifies if it is not yet in
     * the list and has a deployed, visible app within the admin-charge range whose menus expose at
     * least one non-template bill or base form. When the list is empty it returns without adding
     * anything.
     */
    private void addExtraCloudNode(String rootnodeId, List<TreeNode> list) {
        // Null means there is no range restriction on apps.
        List<String> adminChargeAppIds = getAdminChargeAppIds();
        List<String> notInCloudIds = new ArrayList<>(20);
        for (TreeNode node : list) {
            String nodeId = node.getId();
            // The cloud id is the text before the first '#'; for example "c1#cloud" gives "c1".
            String cloudId = nodeId.substring(0, nodeId.indexOf('#'));
            notInCloudIds.add(cloudId);
        }

        // 没有已找到的云节点时不再补充
        if (notInCloudIds.size() == 0) return;
        /******************标准版本云id黑名单start******************/
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        // Standard-edition blacklisted clouds are excluded through the same not-in list as the
        // clouds already found.
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            notInCloudIds.addAll(cloudIdsBlackListFromStd);
        }
        /******************标准版本云id黑名单end******************/

        QFilter notInCloudFilter = new QFilter("id", "not in", notInCloudIds);
        // The filter array is then extended with the run-mode cloud blacklist before the devportal
        // query.
        QFilter[] filters = new QFilter[]{notInCloudFilter};
        /********************过滤重用云黑名单start*********************/
        filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
        /********************过滤重用云黑名单end*********************/

        DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizcloud", "id,name", filters); //缺的节点信息
        // No remaining cloud means nothing to add.
        if (doc == null || doc.size() == 0)
            return;

        // [keys:云id, values:云name]
        Map<String, String> extraCloudInfos = new HashMap<>();
        for (DynamicObject dObj : doc) {
            // Map of cloud id to cloud name for the candidates.
            extraCloudInfos.put(dObj.getString("id"), dObj.getString("name"));
        }
        // [keys:应用id, values:应用name]
        Map<String, String> extraAppInfos = new HashMap<>();


        // Each candidate cloud is checked on its own through its apps.
        for (Map.Entry<String, String> extraCloudInfo : extraCloudInfos.entrySet()) {
            String extraCloudId = extraCloudInfo.getKey();
            String extraCloudName = extraCloudInfo.getValue();

            // 找云id下已发布且可见的应用
            QFilter cloudIdFilter = new QFilter("bizcloud", "in", extraCloudId);
            QFilter deployFilter = new QFilter("deploystatus", "=", "2");
            QFilter visibleFilter = new QFilter("visible", "=", "1");
            // Deployed ('2') and visible ('1') apps of this cloud.
            DynamicObjectCollection docapps = QueryServiceHelper.query("bos_devportal_bizapp", "id,name", new QFilter[]{cloudIdFilter, deployFilter, visibleFilter});
            if (docapps == null || docapps.size() == 0)
                continue;
            // The map is reused for every cloud, so it is cleared before it is filled.
            extraAppInfos.clear();
            for (DynamicObject dObj : docapps) {
                String appId = dObj.getString("id");
                // A null range lets every app through; otherwise apps outside the range are
                // ignored.
                if (null != adminChargeAppIds && !adminChargeAppIds.contains(appId)) {
                    continue;
                }
                extraAppInfos.put(appId, dObj.getString("name"));
            }

            // 云下任一应用有单据实体即补充该云节点
            for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
                String extraAppId = extraAppInfo.getKey();

                //根据应用id，找实体
                List<String> formNums = new ArrayList<>();

                // The app's menu entries supply the forms to check.
                List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);
                for (AppMenuElement menuElement : menuElementlist) {
                    String formId = menuElement.getFormId();
                    String visible = menuElement.getVisible(); // 0 是隐藏，1显示
                    String parameter = menuElement.getParameter();
                    String formNum = null;
                    // A menu with a form number adds it to the candidates. Because formNum is then
                    // non-null, the menu skips the metadata lookup below, unless the parameter
                    // step clears it.
                    if (StringUtils.isNotEmpty(menuElement.getFormNumber())) {
                        formNum = menuElement.getFormNumber();
                        formNums.add(formNum);
                    }

                    // This assignment replaces any form number set above. A formId in the
                    // parameter makes formNum non-null and the menu is skipped without adding that
                    // formId. A parameter without formId sets formNum back to null, so the
                    // metadata lookup still runs.
                    if (StringUtils.isNotEmpty(parameter)) {
                        JSONObject paramJsonObj = JSON.parseObject(parameter);
                        // 根据菜单参数获取关联的实体标识
                        formNum = paramJsonObj.getString("formId");
                    }

                    // Menus without a form id, or marked hidden with '0', are skipped.
                    boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
                    if (needSkip || formNum != null) continue;
                    try {
                        // Only forms whose main entity type is a bill entity contribute their
                        // entity name.
                        MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
                        if (met instanceof BillEntityType) {
                            formNum = met.getName();
                            formNums.add(formNum);
                        }
                    } catch (Exception e) {
                        // 元数据读取失败时只记录日志，不影响后续节点
                        logger.info(String.format("读取 %s的元数据信息时出错", formId));
                    }

                }
                // An app with no candidate forms is passed over, so properBillForm is never called
                // with an empty list.
                if (formNums.size() == 0) continue;

                // Keeps only the candidates that are non-template bill or base forms in the form
                // design table.
                List<String> properBillFormNums = properBillForm(formNums);
                if (properBillFormNums != null && properBillFormNums.size() != 0) {
                    String id = extraCloudId + "#cloud"; // 节点类型
                    TreeNode newNode = new TreeNode(rootnodeId, id, extraCloudName, true);
                    list.add(newNode);
                    // One qualifying app is enough. The cloud node is added once, and the
                    // remaining apps of this cloud are not examined.
                    break;
                }
            }
        }

    }


    /**
     * 添加二级应用节点
     *
     * @param parentNodeId 父Id
     * @param nodeId       节点id
     */
    public void addAppNode(String parentNodeId, String nodeId) {
        // Locale name bound twice, once for each localized app name join.
        final String langStr = RequestContext.get().getLang().name();
        final String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";
        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        try {
            // The same two link sources and entity rule as in addCloudNode; only the final join
            // differs.
            bizUnitRelFormDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_UNIT_REL_FORM_DS,
                    DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

            bizObjAppDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_OBJ_APP_DS,
                    DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

            entityDesignDS = DB.queryDataSet(
                    algoKeyPrefix + ENTITY_DESIGN_DS,
                    DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                    .on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
                    .select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID})
                    .finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            entDS = DB.queryDataSet(
                    algoKeyPrefix + ENT_DS,
                    DBRoute.meta,
                    "SELECT entd.FID entd_id, entd.fnumber entd_num  " +
                            "FROM t_meta_entitydesign entd  " +
                            "WHERE entd.FISTEMPLATE = '0'  " +
                            "AND entd.fmodeltype in('BillFormModel', 'BaseFormModel') "
            );

            // inner join
            appEntPermItemDS2 = appEntDS.join(entDS)
                    .on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
                    .select(new String[]{FIELD_BURF_APPID}, new String[]{FIELD_ENTD_NUM})
                    .finish();


            // Apps of one cloud that are deployed ('2') and of type '0'. The runtime app name
            // comes from a left join and may be null; the bizapp name comes from an inner join.
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, appl.fname app_name, appl2.fname app_name2, app.findustry app_industry, app.fseq app_seq ")
                    .append(" from t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
                    .append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" WHERE cloud.FID = ? ")
                    .append(" AND app.fdeploystatus = '2' ")
                    .append(" AND app.ftype = '0'  ");

            // Binds, in order, the locale for appl, the locale for appl2 and the cloud id. An app
            // id, when given, is bound last to match the appended '?'.
            Object[] params = new Object[]{langStr, langStr, parentNodeId};

            if (StringUtils.isNotEmpty(nodeId)) {
                sbCloudAppSql.append(" and app.fid = ? ");
                params = new Object[]{langStr, langStr, parentNodeId, nodeId};
            }
            // 附加管家负责应用范围和其它过滤条件
            appendAppFilter(sbCloudAppSql);

            cloudAppDS = DB.queryDataSet(
                    algoKeyPrefix + CLOUD_APP_DS,
                    DBRoute.meta,
                    sbCloudAppSql.toString(),
                    params
            );


            // Keeps apps that own at least one qualifying entity, ordered by app sequence.
            finalDS = appEntPermItemDS2.join(cloudAppDS)
                    .on(FIELD_BURF_APPID, FIELD_APP_ID)
                    .select(
                            new String[]{},
                            new String[]{FIELD_APP_ID, "app_num", FIELD_APP_NAME, "app_name2", "app_industry", "app_seq"})
                    .finish()
                    .orderBy(new String[]{"app_seq asc"});

            List<TreeNode> resultList = new ArrayList<>(20);
            Set<String> hasAddAppIds = new HashSet<>(20);
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString(FIELD_APP_ID);
                // Set.add returns false for an app already seen; this is needed because each
                // entity link produces its own row.
                if (!hasAddAppIds.add(appId)) {
                    continue;
                }

                String id = appId + "#app"; // 节点类型
                // The runtime name is preferred, and the bizapp name is used when it is empty.
                String name = row.getString("app_name2");
                if (StringUtils.isEmpty(name)) {
                    name = row.getString(FIELD_APP_NAME);
                }
                // The parent id is rebuilt from the raw cloud id, so "c1" gives "c1#cloud", the
                // same id addCloudNode created.
                TreeNode appNode = new TreeNode(parentNodeId + "#cloud", id, name, true);
                resultList.add(appNode);
            }

            // Extra apps are appended before sorting so they take part in the ordering.
            addExtraAppNode(parentNodeId, resultList);

            if (resultList.size() > 0) {
                // Sorting is by node id text, so the final order follows app ids rather than
                // app_seq.
                resultList.sort(Comparator.comparing(TreeNode::getId));
                // Nodes are added only when the list is not empty.
                treeView.addNodes(resultList);
            }
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{
                    bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
        }

    }

    /**
     * Appends app nodes of the cloud that the join missed. An app qualifies if it is deployed,
     * visible and of type '0', not already listed, not blacklisted, within the admin-charge range,
     * and has at least one menu form whose metadata is a bill entity that passes properBillForm.
     */
    private void addExtraAppNode(String cloudId, List<TreeNode> listNode) {
        List<String> adminChargeAppIds = getAdminChargeAppIds();
        List<String> notInAppIds = new ArrayList<>(20);
        for (TreeNode node : listNode) {
            String nodeId = node.getId();
            // The app id is the text before '#'; for example "a1#app" gives "a1".
            String appId = nodeId.substring(0, nodeId.indexOf('#'));
            notInAppIds.add(appId);
        }

        /******************标准版本应用id黑名单start******************/
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            // Standard-edition blacklisted apps join the not-in list.
            notInAppIds.addAll(appIdsBlackListFromStd);
        }
        /******************标准版本应用id黑名单end******************/

        List<QFilter> qf = new ArrayList<>();
        // The not-in filter is left out when the list is empty, so the query is then limited only
        // by cloud, status, visibility and type.
        if (null != notInAppIds && notInAppIds.size() > 0) {
            QFilter notInAppFilter = new QFilter("id", "not in", notInAppIds);
            qf.add(notInAppFilter);
        }

        QFilter cloudIdFilter = new QFilter("bizcloud", "in", cloudId);
        QFilter deployFilter = new QFilter("deploystatus", "=", "2");
        QFilter visibleFilter = new QFilter("visible", "=", "1");
        QFilter notExtendFilter = new QFilter("type", "=", "0");
        qf.add(cloudIdFilter);
        qf.add(deployFilter);
        qf.add(visibleFilter);
        qf.add(notExtendFilter);

        QFilter[] filters = qf.toArray(new QFilter[0]);
        /********************过滤重用应用黑名单start*********************/
        filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters, "id");
        /********************过滤重用应用黑名单end*********************/
        DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizapp", "id,name", filters); //缺的节点信息
        // No candidate apps means nothing to add.
        if (doc == null || doc.size() == 0)
            return;

        // [keys:应用id, values:应用name]
        Map<String, String> extraAppInfos = new HashMap<>();
        for (DynamicObject dObj : doc) {
            String appId = dObj.getString("id");
            // A null range lets every app through; otherwise apps outside the range are dropped.
            if (null != adminChargeAppIds && !adminChargeAppIds.contains(appId)) {
                continue;
            }
            extraAppInfos.put(appId, dObj.getString("name"));
        }

        for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
            String extraAppId = extraAppInfo.getKey();
            String extraAppName = extraAppInfo.getValue();

            //根据应用id，找实体
            List<String> formNums = new ArrayList<>();

            List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);
            // Unlike addExtraCloudNode, menu form numbers are not collected here. Only bill-entity
            // metadata found by form id counts.
            for (AppMenuElement menuElement : menuElementlist) {
                String formId = menuElement.getFormId();
                String visible = menuElement.getVisible(); // 0 是隐藏，1显示
                String parameter = menuElement.getParameter();
                String formNum = null;
                // A parameter carrying a formId makes formNum non-null, so that menu is skipped.
                if (StringUtils.isNotEmpty(parameter)) {
                    JSONObject paramJsonObj = JSON.parseObject(parameter);
                    // 根据菜单参数获取关联的实体标识
                    formNum = paramJsonObj.getString("formId");
                }

                // Menus without a form id, or hidden with '0', are skipped.
                boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
                if (needSkip || formNum != null) continue;
                try {
                    // Metadata lookup by form id; a failure is logged and only that menu is
                    // dropped.
                    MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
                    if (met instanceof BillEntityType) {
                        formNum = met.getName();
                        formNums.add(formNum);
                    }
                } catch (Exception e) {
                    // 元数据读取失败时只记录日志，不影响后续节点
                    logger.info(String.format("读取 %s的元数据信息时出错", formId));
                }
            }
            // properBillForm is called only with a non-empty list.
            if (formNums.size() == 0) continue;

            List<String> properBillFormNums = properBillForm(formNums);

            // Each qualifying app is added; unlike the cloud case there is no early break.
            if (properBillFormNums != null && properBillFormNums.size() != 0) { // 找到额外的应用了
                String newParentNodeId = cloudId + "#cloud";
                String newNodeId = extraAppId + "#app";
                TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, extraAppName, true);
                listNode.add(newNode);
            } else {
                // An app without a qualifying form is skipped; the remaining apps are still
                // examined.
                continue;
            }
        }

    }

    /**
     * Returns the given form numbers that exist in the form design table as non-template bill or
     * base form models. For example ["a","b"] builds FNumber in('a','b') and may return ["a"].
     * Callers pass non-empty lists only; the handler returns a list, which may be empty.
     */
    private List<String> properBillForm(List<String> pFormNums) {

        StringBuilder sbNums = new StringBuilder();
        int formNumsSize = pFormNums.size();
        for (int i = 0; i < formNumsSize; i++) {
            sbNums.append('\'')
                    .append(pFormNums.get(i))
                    .append('\'');
            if (i != formNumsSize - 1) {
                sbNums.append(',');
            }
        }
        String nums = sbNums.toString();

        // 筛选出非模板的单据或基础资料表单
        StringBuilder sbSql = new StringBuilder()
                .append("SELECT FNumber ")
                .append("FROM t_meta_formdesign t  ")
                .append("WHERE t.FISTEMPLATE = '0' ")
                .append("AND t.fmodeltype in('BillFormModel', 'BaseFormModel')  ")
                .append("AND t.FNumber in(")
                .append(nums)
                .append(") ");

        return DB.query(
                DBRoute.meta,
                sbSql.toString(),
                null,
                new ResultSetHandler<List<String>>() {
                    @Override
                    public List<String> handle(ResultSet rs) throws SQLException {
                        // The capacity is only a sizing hint taken from the input size.
                        List<String> resultList = new ArrayList<String>(formNumsSize);
                        while (rs.next()) {
                            resultList.add(rs.getString(1));
                        }
                        return resultList;
                    }
                });
    }

    /**
     * 添加三级实体节点
     *
     * @param appId 应用id
     */
    public void addEntityNode(String appId) {
        // Prefix of the algo keys for this method.
        final String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";

        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet entityDesignDS = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;

        try {
            // The same two link sources as the upper levels, merged into app-to-entity rows.
            bizUnitRelFormDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_UNIT_REL_FORM_DS,
                    DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
            bizObjAppDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_OBJ_APP_DS,
                    DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            entityDesignDS = DB.queryDataSet(
                    algoKeyPrefix + ENTITY_DESIGN_DS,
                    DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
                    .on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
                    .select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID})
                    .finish();

            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);

            // The same entity rule as the upper levels, plus FTYPE '0'. The app's runtime entity
            // blacklist is added by app number.
            StringBuilder sbEntSql = new StringBuilder()
                    .append(" select entd.FID entd_id, entd.fnumber entd_num ")
                    .append(" from t_meta_entitydesign entd ")
                    .append(" where entd.FISTEMPLATE = '0' ")
                    .append(" and entd.fmodeltype in('BillFormModel', 'BaseFormModel') ")
                    .append(" AND entd.FTYPE = '0' ");
            // 附加应用的单据黑名单
            String appNnum = AppMetadataCache.getAppNumberById(appId);
            // The blacklist arrives as ready SQL list text and is appended unchanged.
            String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNnum);
            if (StringUtils.isNotEmpty(entityNumBlacklist)) {
                sbEntSql.append(" and entd.FNUMBER not in (")
                        .append(entityNumBlacklist)
                        .append(") ");
            }
            entDS = DB.queryDataSet(
                    algoKeyPrefix + ENT_DS,
                    DBRoute.meta,
                    sbEntSql.toString()
            );

            // inner join
            appEntPermItemDS2 = appEntDS.join(entDS)
                    .on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
                    .select(new String[]{FIELD_BURF_APPID}, new String[]{"entd_num", "entd_id"})
                    .finish();

            // A single-row set for the requested app; joining with it keeps only this app's entity
            // links.
            StringBuilder sbCloudAppSql = new StringBuilder()
                    .append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
                    .append(" from t_meta_bizapp app ")
                    .append(" WHERE app.FID = ? ");

            cloudAppDS = DB.queryDataSet(
                    algoKeyPrefix + CLOUD_APP_DS,
                    DBRoute.meta,
                    sbCloudAppSql.toString(),
                    new Object[]{appId}
            );


            // Keeps the entity number and id of the links that belong to this app.
            finalDS = appEntPermItemDS2.join(cloudAppDS)
                    .on(FIELD_BURF_APPID, FIELD_APP_ID)
                    .select(
                            new String[]{"entd_num", "entd_id"},
                            new String[]{})
                    .finish();

            List<TreeNode> listNode = new ArrayList<>(50);

            // Standard-edition form numbers blacklisted for this app. They are used to skip rows
            // here and in both supplement steps.
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);

            // Reads a copy, because reading a DataSet consumes it and finalDS is read again in the
            // loop below.
            List<String> entityNumList = getEntityNumList(finalDS.copy());

            String langStr = RequestContext.get().getLang().name();
            // 优先从页面缓存中取 { entityNum: entityName }
            String entitynamemapCache = pageCache.get(PAGECACHE_ENTITYNAMEMAP + appId);
            // The name map is cached per app id in the page cache as JSON, so later expansions of
            // the same app skip the lookup. Within the page the cached map is not rebuilt.
            Map<String, String> entityNameMap = null;
            if (StringUtils.isEmpty(entitynamemapCache)) {
                // 重新查
                entityNameMap = FormHelper.getEntityNameMap(entityNumList, langStr);
                // Stored as JSON and read back later as a plain Map of entity number to name.
                pageCache.put(PAGECACHE_ENTITYNAMEMAP + appId, SerializationUtils.toJsonString(entityNameMap));
            } else {
                entityNameMap = SerializationUtils.fromJsonString(entitynamemapCache, Map.class);
            }

            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String entityNum = row.getString("entd_num");

                // Blacklisted entity numbers produce no node.
                if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)) {
                    continue;
                }
                // The entity node id packs the entity id, number and app id, for example
                // "e1|bill_x@a1#entity". The supplement methods parse it back by '|' and '@'.
                String id = row.getString("entd_id") + "|" + entityNum + "@" + appId + "#entity";

                String name;
                // If the name lookup throws, the error is logged and only that row is dropped.
                try {
                    name = entityNameMap.get(entityNum);
                } catch (Exception e) {
                    logger.info("获取实体名称出错：", e);
                    continue;
                }
                // Entity nodes are leaves (false) under "appId#app".
                TreeNode entityNode = new TreeNode(appId + "#app", id, name, false);
                listNode.add(entityNode);
            }

            // Runtime forms of the app that are not yet present are added first, then menu forms.
            // Each step reads the nodes collected so far to avoid adding ids again.
            addExraEntityNodeFromRuntime(appId, listNode, formNumsFromStdBlackList);

            addExtraEntityNodeFromMenuMeta(appId, listNode, formNumsFromStdBlackList);


            if (listNode.size() > 0) {
                // Sorted by id text before being added to the tree.
                listNode.sort(Comparator.comparing(TreeNode::getId));

                treeView.addNodes(listNode);
            }

        } finally {
            PermCommonUtil.closeDataSet(new DataSet[]{
                    bizUnitRelFormDS, bizObjAppDS, entityDesignDS, bizObjAppJoinEntityDesignDS, appEntDS, funcPermDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
        }

    }

    /**
     * Collects the distinct entity numbers of the data set and consumes it. The order of the
     * returned list is unspecified because it comes from a HashSet.
     */
    private List<String> getEntityNumList(DataSet ds) {
        Set<String> set = new HashSet<>(64);
        while (ds.hasNext()) {
            Row row = ds.next();
            String entityNum = row.getString(FIELD_ENTD_NUM);
            set.add(entityNum);
        }
        return new ArrayList<>(set);
    }

    private boolean addEntityNodeShouldSkip(String entityNum) {
        // 单据操作
        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(entityNum);

        if (dataEntityOperate.isEmpty()) {
            return true;
        }


        return false;
    }

    /**
     * Adds entity nodes for the app's runtime form ids that are not yet in listNode and are type
     * '0' bill or base form entities in the entity design table. Rows are handled inside the query
     * handler and appended straight to listNode.
     */
    private void addExraEntityNodeFromRuntime(String appNodeId, List<TreeNode> listNode, List<String> formNumsFromStdBlackList) {

        List<String> runTimeFormIds = BizAppServiceHelp.getFormsIdByAppId(appNodeId);


        // Without runtime forms there is nothing to add.
        if (runTimeFormIds == null || runTimeFormIds.size() == 0) {
            return;
        }
        List<String> existFormIds = new ArrayList<>(listNode.size());

        for (TreeNode node : listNode) {
            String nodeId = node.getId();
            // The existing id is the text before '|', the entity id part of "e1|num@a1#entity".
            // Every node in listNode at this point has that shape.
            String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
            existFormIds.add(existFormId);
        }
        // Drops form ids already shown; the list returned by the service is changed in place.
        runTimeFormIds.removeAll(existFormIds);

        // Returns when every runtime form already appears, which also keeps the in-list below from
        // being empty.
        if (runTimeFormIds.size() == 0) {
            return;
        }

        StringBuilder sbSql = new StringBuilder()
                .append("select fid, fnumber from t_meta_entitydesign ")
                .append(" where ftype = '0' ")
                .append("and fmodeltype in('BillFormModel', 'BaseFormModel') ")
                .append("and fid in(");
        // Builds "'f1', 'f2')". The closing parenthesis is written with the last id, so the list
        // must not be empty, which the check above guarantees.
        for (int i = 0; i < runTimeFormIds.size(); i++) {
            sbSql.append('\'')
                    .append(runTimeFormIds.get(i))
                    .append('\'');
            if (i != runTimeFormIds.size() - 1) {
                sbSql.append(", ");
            } else {
                sbSql.append(')');
            }
        }
        // 结果直接添加到 listNode 中
        DB.query(
                DBRoute.meta,
                sbSql.toString(),
                null,
                new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws SQLException {
                        while (rs.next()) {
                            String entityId = rs.getString("fid");
                            String entityNum = rs.getString("fnumber");
                            // Blacklisted entity numbers are skipped.
                            if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) &&
                                    formNumsFromStdBlackList.contains(entityNum)) {
                                continue;
                            }
                            // The id is built from the design number before entityNum is replaced
                            // by the entity type id for the caption lookup.
                            String id = entityId + "|" + entityNum + "@" + appNodeId + "#entity";
                            String name = "";
                            try {
                                // The caption comes from the form config of the entity type id.
                                // Any failure is logged and that form is skipped.
                                entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
                                name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
                            } catch (Exception e) {
                                logger.info(e.getMessage());
                                continue;
                            }
                            TreeNode entityNode = new TreeNode(appNodeId + "#app", id, name, false);
                            listNode.add(entityNode);
                        }
                        // The return value is not used; results go into listNode.
                        return null;
                    }
                });

    }

    /**
     * 根据应用菜单补充尚未添加的实体节点
     *
     * @param appNodeId                应用id
     * @param listNode                 已有的实体节点
     * @param formNumsFromStdBlackList 标准版本表单黑名单
     */
    private void addExtraEntityNodeFromMenuMeta(String appNodeId, List<TreeNode> listNode,
                                                List<String> formNumsFromStdBlackList) {

        // Collects the form ids and entity numbers already in the tree, so menu forms that
        // duplicate either are skipped.
        int listNodeSize = listNode.size();
        List<String> existFormIds = new ArrayList<>(listNodeSize);
        List<String> existEntityNums = new ArrayList<>(listNodeSize);
        for (TreeNode node : listNode) { // 目前为止已经找出来的节点信息
            String nodeId = node.getId();
            String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
            // The entity number is the text between '|' and '@'; for example "e1|bill_x@a1#entity"
            // gives "bill_x".
            String existEntityNum = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
            existFormIds.add(existFormId);
            existEntityNums.add(existEntityNum);
        }


        // The app's menu entries are the source of extra forms.
        List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(appNodeId);
        int menuElementListSize = menuElementlist.size();
        // [keys:表单number, {表单id: 表单名称}]
        Map<String, Map<String, String>> formMapInfo = new HashMap<>(menuElementListSize);
        List<String> formNums = new ArrayList<>(menuElementListSize);
        List<String> allMenuFormIds = new ArrayList<>(menuElementListSize);
        // All menu form ids are collected first, so getFormInfoMap can resolve their numbers in
        // one query.
        for (AppMenuElement menuElement : menuElementlist) {
            String formId = menuElement.getFormId();
            allMenuFormIds.add(formId);
        }
        // Maps each form id to [number, localized name] in the request language.
        Map<String, String[]> formInfoMap = getFormInfoMap(allMenuFormIds);
        for (AppMenuElement menuElement : menuElementlist) {
            String formId = menuElement.getFormId();
            String formName = menuElement.getFormName();
            String visible = menuElement.getVisible(); // 0 是隐藏，1显示
            String formNum = null;
            // Menus without a form id are skipped.
            if (StringUtils.isEmpty(formId)) continue;
            // If the form id is not found, formNum and entityNum stay null.
            String[] arrValue = formInfoMap.get(formId);
            String entityNum = null;
            if (arrValue != null && arrValue.length > 0) {
                formNum = arrValue[0];
                try {
                    // Entity type id of the form; a failure is logged and the menu is skipped.
                    entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
                } catch (Exception e) {
                    logger.info("获取"+formNum+"的实体标识出错：", e);
                    continue;
                }
            }

            // Hidden menus, and forms whose id or entity number is already in the tree, are
            // skipped.
            boolean needSkip = "0".equals(visible) || existFormIds.contains(formId) || existEntityNums.contains(entityNum);
            if (needSkip) continue;
            formNums.add(formNum);
            Map<String, String> idNameMap = new HashMap<>();
            idNameMap.put(formId, formName);
            // Keyed by form number; a later menu with the same number replaces the earlier form id
            // and name.
            formMapInfo.put(formNum, idNameMap);
        }

        // properBillForm is only called with a non-empty list.
        if (formNums.size() == 0) return;

        // Narrows the candidates to non-template bill or base forms.
        List<String> properBillFormNums = properBillForm(formNums);
        if (properBillFormNums == null || properBillFormNums.size() == 0) {
            return;
        } else {
            for (String billFormNum : properBillFormNums) {
                // Standard-edition blacklisted forms are skipped.
                if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) &&
                        formNumsFromStdBlackList.contains(billFormNum)) {
                    continue;
                }
                String newParentNodeId = appNodeId + "#app";
                Map<String, String> idNameMap = formMapInfo.get(billFormNum);
                // Each inner map holds exactly one entry, put there above.
                Map.Entry<String, String> entry = idNameMap.entrySet().iterator().next();
                String formId = entry.getKey();
                String formName = "";
                try {
                    // The node uses the form's entity type id and its caption, not the menu form
                    // name stored above. A failed lookup is logged and the form is skipped.
                    billFormNum = FormMetadataCache.getFormConfig(billFormNum).getEntityTypeId();
                    formName = FormMetadataCache.getFormConfig(billFormNum).getCaption().getLocaleValue();
                } catch (Exception e) {
                    logger.info(e.getMessage());
                    continue;
                }
                // The id follows the "formId|entityNum@appId#entity" layout of the other entity
                // nodes.
                String newNodeId = formId + "|" + billFormNum + "@" + appNodeId + "#entity";
                TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, formName, false);
                listNode.add(newNode);
            }
        }
    }


    /**
     * Lazy-loading entry point. The text before the first '#' is the raw id, so "a1#app" loads the
     * entities of app "a1" and "c1#cloud" loads the apps of cloud "c1". Entity and root nodes load
     * nothing, and a null node id is ignored.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        if (e.getNodeId() == null) {
            return;
        }

        String nodeId = e.getNodeId().toString();
        String parentId = nodeId.substring(0, nodeId.indexOf('#'));
        // The checks need at least one character before the suffix, since they test for an index
        // greater than zero.
        boolean isCloudNode = nodeId.indexOf("#cloud") > 0;
        boolean isAppNode = nodeId.indexOf("#app") > 0;
        if (isCloudNode) {
            addAppNode(parentId, null);
        } else if (isAppNode) {
            addEntityNode(parentId);
        }
    }

    /**
     * Loads the id, number and localized name of form designs in the request language, limited to
     * the given ids. With a null or empty list, no id restriction is added. The handler fills the
     * map captured from this method, and that same map is returned.
     */
    private static Map<String, String[]> getFormInfoMap(
            List<String> formIds) {
        final String langStr = RequestContext.get().getLang().name();

        // { id : [number, name]}
        Map<String, String[]> entityIdNumMap = new HashMap<>();
        StringBuilder sb = new StringBuilder()
                .append("SELECT                     ")
                .append("\tt.fid     id,           ")
                .append("\tt.fnumber number,       ")
                .append("\tl.fname   name          ")
                .append("FROM                       ")
                .append("\tt_meta_formdesign t,    ")
                .append("\tt_meta_formdesign_l l   ")
                .append("WHERE                      ")
                .append("\tt.fid = l.fid           ")
                .append(" AND l.flocaleid = '")
                .append(langStr)
                .append("' ");
        // Each id is quoted and separated by commas, for example ('f1','f2').
        if (formIds != null && formIds.size() > 0) {
            sb.append(" AND t.fid in (");
            int size = formIds.size();
            for (int i = 0; i < size; i++) {
                sb.append('\'')
                        .append(formIds.get(i))
                        .append('\'');
                if (i != size - 1) {
                    sb.append(',');
                }
            }
            sb.append(") ");
        }

        String sql = sb.toString();
        DB.query(
                DBRoute.meta,
                sql,
                null,
                new ResultSetHandler<Map<String, String[]>>() {

                    @Override
                    public Map<String, String[]> handle(ResultSet rs)
                            throws SQLException {
                        // Each row maps a form id to [number, name].
                        while (rs.next()) {
                            entityIdNumMap.put(
                                    rs.getString("id"),
                                    new String[]{rs.getString("number"), rs.getString("name")});
                        }
                        return entityIdNumMap;
                    }
                });

        return entityIdNumMap;
    }


    /**
     * 单据树查询
     *
     * @param searchText 文本内容
     */
    public void searchBillTreeByText(String searchText) {
        // Locale bound to the entity name join and to the three localized joins of the cloud/app
        // query.
        final String langStr = RequestContext.get().getLang().name();
        final String algoKeyPrefix = this.getClass().getName() + ".searchBillTreeByText.";

        DataSet bizUnitRelFormDS = null;
        DataSet bizObjAppDS = null;
        DataSet menuEntNumDS = null;
        DataSet entityDesignDS = null;
        DataSet entityDesignDSCopy = null;
        DataSet bizObjAppJoinEntityDesignDS = null;
        DataSet appEntDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;

        try {
            // DISTINCT removes repeated links within each source.
            bizUnitRelFormDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_UNIT_REL_FORM_DS,
                    DBRoute.meta,
                    "SELECT distinct fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
            bizObjAppDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_OBJ_APP_DS,
                    DBRoute.permission,
                    "SELECT distinct fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            entityDesignDS = DB.queryDataSet(
                    algoKeyPrefix + ENTITY_DESIGN_DS,
                    DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
            // 关联运行时菜单所指向的实体
            entityDesignDSCopy = entityDesignDS.copy();
            // Third link source: runtime menus that point at a form, matched to entity designs by
            // number. Blank form ids (' ') are excluded.
            menuEntNumDS = DB.queryDataSet(
                    algoKeyPrefix + BIZ_OBJ_APP_DS,
                    DBRoute.meta,
                    "select distinct ar.fid app_id, mr.fformid menu_ent_num" +
                            " from t_meta_menuruntime mr " +
                            " inner join t_meta_appruntime ar on mr.fappid = ar.fappid " +
                            " where mr.fformid <> ' ' ");
            // Maps (app id, menu form number) to (app id, entity id), the same shape as the other
            // sources.
            menuEntNumDS = menuEntNumDS.join(entityDesignDS)
                    .on("menu_ent_num", FIELD_ENT_NUM)
                    .select(new String[]{"app_id", FIELD_ENT_ID})
                    .finish();
            // Joins against the copy, so this join reads its own instance rather than the one
            // joined above.
            bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDSCopy)
                    .on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
                    .select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID})
                    .finish();

            // Union of all three sources, addressed later by the burf_ aliases.
            appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).union(menuEntNumDS);

            // Keeps only entities whose localized name contains the search text. The text is bound
            // as a parameter with wildcards on both sides; for example "order" becomes "%order%".
            entDS = DB.queryDataSet(
                    algoKeyPrefix + ENT_DS,
                    DBRoute.meta,
                    "SELECT entd.FID entd_id, entd.fnumber entd_num, entdl.fname entdl_name " +
                            " FROM t_meta_entitydesign entd " +
                            " INNER JOIN t_meta_entitydesign_l entdl " +
                            " ON (entdl.FID = entd.FID and entdl.FLOCALEID = ? ) " +
                            " WHERE entd.FISTEMPLATE = '0' " +
                            " AND entd.fmodeltype in('BillFormModel', 'BaseFormModel') " +
                            " AND entd.ftype = '0' " +
                            " AND entdl.fname like ?",
                    new Object[]{langStr, "%" + searchText + "%"}
            );

            // inner join
            appEntPermItemDS2 = appEntDS.join(entDS)
                    .on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
                    .select(new String[]{FIELD_BURF_APPID}, new String[]{FIELD_ENTD_NUM, FIELD_ENTDL_NAME, FIELD_ENTD_ID})
                    .finish();

            // Three locale placeholders, bound in order for appl, appl2 and cloudl. The filters
            // appended below contain none.
            StringBuilder sb = new StringBuilder()
                    .append("SELECT cloudl.fid cloudl_id, ")
                    .append("cloudl.fname cloudl_name, ")
                    .append("cloud.fseq cloud_seq, ")
                    .append(" app.FID app_id, appl.fname app_name, appl2.fname app_name2 ")
                    .append(" FROM t_meta_bizapp app ")
                    .append(" INNER JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
                    .append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ")
                    .append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
                    .append(" INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
                    .append(" WHERE app.fdeploystatus = '2' ");
            // 附加管家负责应用范围与其它过滤
            appendCloudFilter(sb);
            appendAppFilter(sb);
            cloudAppDS = DB.queryDataSet(
                    algoKeyPrefix + CLOUD_APP_DS,
                    DBRoute.meta,
                    sb.toString(),
                    new Object[]{langStr, langStr, langStr});


            // Each row carries a full cloud, app and entity path for one matching entity.
            finalDS = appEntPermItemDS2.join(cloudAppDS)
                    .on(FIELD_BURF_APPID, FIELD_APP_ID)
                    .select(
                            new String[]{FIELD_ENTD_NUM, FIELD_ENTDL_NAME, FIELD_ENTD_ID},
                            new String[]{FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID, FIELD_APP_NAME, "app_name2"})
                    .finish();

            // 清空节点
            treeView.deleteAllNodes();
            // 设置虚拟根节点
            TreeNode rootNode = createRootNode();
            // Id of the new root, used as the parent of each cloud node created below.
            final String rootNodeId = rootNode.getId();
            treeView.addNode(rootNode);
            List<String> cloudIds = new ArrayList<>();
            List<String> appIds = new ArrayList<>();
            Set<String> appEntSet = new HashSet<>(50);
            // A blacklist across all apps, unlike the per-app list in addEntityNode.
            List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                // Ids use the same suffix formats as the lazily loaded nodes.
                final String cloudId = row.getString(FIELD_CLOUDL_ID) + "#cloud";
                final String cloudName = row.getString(FIELD_CLOUDL_NAME);
                final String appId = row.getString("app_id");
                final String appLongId = appId + "#app";

                // Here the bizapp name is preferred and the runtime name is the fallback, the
                // reverse of addAppNode.
                final String appName = StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name") : row.getString("app_name2");
                final String entityNum = row.getString("entd_num");
                // Same layout as addEntityNode, for example "e1|bill_x@a1#entity".
                final String entityNodeId = row.getString("entd_id") + "|" + entityNum + "@" + appId + "#entity"; // 三级节点内容
                final String entityName = row.getString("entdl_name");
                if (!CollectionUtils.isEmpty(formNumsFromStdBlackList) &&
                        formNumsFromStdBlackList.contains(entityNum)) {
                    continue;
                }
                // 同一应用下的实体去重
                String appIdEntNumStr = appId + "_" + entityNum;
                // Keyed by app and entity number, for example "a1_bill_x", this drops rows
                // repeated by the three link sources.
                if (appEntSet.contains(appIdEntNumStr)) {
                    continue;
                }
                appEntSet.add(appIdEntNumStr);

                // Three cases follow: the cloud and app both exist, only the cloud exists, or
                // neither exists.
                if (cloudIds.contains(cloudId)) {
                    if (appIds.contains(appLongId)) {
                        // 应用已有，业务实体信息添加到应用上
                        TreeNode appNode = rootNode.getTreeNode(appLongId, 2); // 节点id，树的层级
                        TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
                        appNode.addChild(entityNode);
                        // Expanding each touched level shows the matches without further clicks.
                        treeView.expand(appLongId);
                        continue;
                    }
                    // 添加应用节点
                    TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                    TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
                    appIds.add(appLongId);
                    cloudNode.addChild(appNode);
                    treeView.expand(cloudId);

                    // 添加业务实体节点
                    TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
                    appNode.addChild(entityNode);
                    treeView.expand(appLongId);
                    continue;
                }
                // 添加云、应用、业务实体三级节点
                TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                cloudIds.add(cloudId);
                rootNode.addChild(cloudNode);
                treeView.expand(rootNodeId);

                TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
                appIds.add(appLongId);
                cloudNode.addChild(appNode);
                treeView.expand(cloudId);

                TreeNode entityNode = new TreeNode(appLongId, entityNodeId, entityName, false);
                appNode.addChild(entityNode);
                treeView.expand(appLongId);
            }
        } finally {
            // Closes every DataSet declared above, including the copy, on every exit path.
            PermCommonUtil.closeDataSet(new DataSet[]{
                    bizUnitRelFormDS, bizObjAppDS, entityDesignDS, entityDesignDSCopy, bizObjAppJoinEntityDesignDS, appEntDS, entDS, appEntPermItemDS2, cloudAppDS, finalDS});
        }

    }

    /**
     * 附加云过滤条件
     */
    private void appendCloudFilter(StringBuilder sb) {
        /*************** 增加过滤运行时类型应用所属云的过滤条件 ***************/
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        // The run-mode cloud blacklist arrives as ready SQL list text and is appended unchanged.
        // The clause expects the query to alias the cloud locale table as cloudl.
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            sb.append(" and cloudl.fid not in (")
                    .append(cloudIdBlackList)
                    .append(')');
        }
        /*************** 增加过滤运行时类型应用所属云的过滤条件 ***************/

        /******************标准版本云id黑名单******************/
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            // Each entry is wrapped in single quotes in place and then joined; for example [c1,
            // c2] becomes 'c1','c2'.
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                sb.append(" and cloudl.fid not in (")
                        .append(cloudIds)
                        .append(')');
            }
        }
        /******************标准版本云id黑名单******************/
    }
}
