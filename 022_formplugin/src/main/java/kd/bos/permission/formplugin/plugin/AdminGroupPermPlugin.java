/*
 * Lets an operator edit the permission scope of one admin group and save it. The scope has five
 * sections: function permissions, business units (org view "15"), administrative orgs (view "01"),
 * apps, and an entry grid of exception users. On new data the plugin builds a left tree of what
 * may be assigned and a right tree of what is assigned for each section. The left range comes from
 * the nearest ancestor group that has one, or the full range for top levels. All working state
 * lives as JSON in the page cache: origin snapshots, current sets, pending add/delete id sets,
 * checked node ids and serialized tree roots. Add and remove buttons only change that cache and
 * redraw the right trees. Save writes the changed sections in one new transaction, cascades
 * deletions to descendant groups, prunes descendant scope that now exceeds this group, then
 * rebuilds the trees and clears the cache.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 
 * @Description: 管理员权限设置插件
 *
 */
public class AdminGroupPermPlugin extends AbstractFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener,
        TreeNodeCheckListener, BeforeF7SelectListener, TabSelectListener {
    
    /**
     * Used only by save, to log a failed save before it rolls back.
     */
    private static final Log logger = LogFactory.getLog(AdminGroupPermPlugin.class);

    /**
     * 系统id映射到系统的中文名称
     */
    private Map<String, String> sysNodeNameMap;
    
    /**
     * 应用id映射到应用的中文名称
     */
    private Map<String, String> appNodeNameMap;

    /**
     * Data-type codes passed to getExcessData, which use them to choose the table, the compared
     * columns and the shape of the result map. BIZ also serves as the level threshold 2 in the app
     * and system tree logic.
     */
    private static final int SYS = 1;

    private static final int BIZ = 2;

    private static final int ADMIN = 3;

    private static final int APP = 4;

    /**
     * Keys of the map returned by getExcessData. KEY_GROUP always holds the offending descendant
     * group ids. Exactly one of KEY_ORG, KEY_BIZAPP or KEY_PERMITEM holds the matching values,
     * depending on the data type.
     */
    private static final String KEY_GROUP = "key_group";

    private static final String KEY_ORG = "key_org";

    private static final String KEY_BIZAPP = "key_bizapp";

    private static final String KEY_PERMITEM = "key_permitem";

    @SuppressWarnings("unchecked")
    @Override
    public void initialize() {
        super.initialize();
        // The id-to-name maps are restored from the page cache on every initialize. The tree
        // builders that fill them write them back, so later events that rebuild right trees still
        // have labels for ids not present in the current request.
        String sysNodeNameMapStr = getView().getPageCache().get("sysNodeNameMap");
        if (StringUtils.isNotEmpty(sysNodeNameMapStr)) {
            this.sysNodeNameMap = (Map<String, String>)SerializationUtils.fromJsonString(sysNodeNameMapStr, Map.class);
        } else {
            this.sysNodeNameMap = new HashMap<>(16);
        }
        
        String appNodeNameMapStr = getView().getPageCache().get("appNodeNameMap");
        if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
            this.appNodeNameMap = (Map<String, String>)SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
        } else {
            this.appNodeNameMap = new HashMap<>(16);
        }
        addListener();
    }

    private void addListener() {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // 获取路由参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The route parameters arrive as strings. Long.parseLong throws NumberFormatException on a
        // missing or non-numeric value, so the caller must pass numeric ids and level.
        String adminGroupStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        String levelStr = (String)customParams.get("level");

        // 对应的管理员权限组id
        Long adminGroupId = Long.parseLong(adminGroupStr);
        // The group must be in the model before initSysLeftTree, which reads its admin scheme and
        // admin type from this field.
        getModel().setValue("usergroup", adminGroupId);

        Long level = Long.parseLong(levelStr);
        // A level-1 group has no superior, so the parent id is forced to 0 before parsing. At
        // level 1 every left-tree builder takes the full-range branch and never queries by this
        // id.
        if (level.longValue() == 1) {
            adminGroupParentIdStr = "0";
        }
        Long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);

        // The left system tree must be built first. It fills sysNodeNameMap, and the right tree
        // takes its labels from that map.
        initSysLeftTree(adminGroupId, level);
        initSysRightTree(adminGroupId, level);

        // 初始化业务单元树
        initUnitTree("15", adminGroupParentId, level);
        buildSelectedOrgTree(adminGroupId, "15", level);

        // 初始化行政组织树
        initUnitTree("01", adminGroupParentId, level);
        buildSelectedOrgTree(adminGroupId, "01", level);

        // 初始化应用树
        initAppTree(adminGroupParentId, level);
        buildSelectedAppTree(adminGroupId, level);

        // 获取异常用户信息
        loadExtraUser(adminGroupId);
    }

    /**
     * 加载异常用户信息
     * 
     * @param adminGroupId
     */
    private void loadExtraUser(Long adminGroupId) {
        // Holds user ids as strings, because the page-cache JSON round-trip and the pending
        // add/delete sets all work with strings.
        Set<String> currentExtraUser = new HashSet<>(16);

        DynamicObject[] extraUsers = BusinessDataServiceHelper.load("perm_admingroupadduser", "user",
            new QFilter[] {new QFilter("usergroup", QCP.equals, adminGroupId)});

        // Clearing first lets save call this again to reload the grid without duplicating rows.
        getModel().deleteEntryData("entryentity"); // 先删除所有行
        getModel().beginInit();

        // The rows are created in one batch between beginInit and endInit. updateView then pushes
        // the whole grid to the client.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("admin_exception_user");

        for (DynamicObject extraUser : extraUsers) {
            long userId = extraUser.getLong("user.id");
            vs.addRow(new Object[]{userId});
            currentExtraUser.add(String.valueOf(userId));
        }
        ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);

        getModel().endInit();
        getView().updateView("entryentity");

        // Both snapshots start equal. Origin lets saveExtraUser skip no-op inserts and deletes.
        // Current follows the grid and keeps already listed users out of the user picker.
        getPageCache().put("Origin_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
        getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(currentExtraUser));
    }

    /**
     * 生成右边应用树
     * 
     * @param adminGroupId
     */
    private void buildSelectedAppTree(Long adminGroupId, Long level) {
        // Entries in Current_AppData are "cloudId|appId". Node ids are "cloud#<cloudId>" and
        // "app#<appId>|<cloudId>", which addApp and removeSelApp parse back. Labels are looked up
        // in appNodeNameMap.
        TreeView tv = this.getControl("selectedapptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode();
        rootNode.setId("-1");
        rootNode.setParentid("");
        rootNode.setText(getSelectAppRootNodeText());
        rootNode.setIsOpened(true);

        Set<String> appRanges = null;

        // Only groups of level 2 or deeper have their own app rows shown. A level-1 group always
        // sees the "same as superior" root text.
        if (level >= BIZ) {
            String appRangeStr = getPageCache().get("Current_AppData");
            if (StringUtils.isNotEmpty(appRangeStr)) {
                appRanges = (Set<String>)SerializationUtils.fromJsonString(appRangeStr, Set.class);
            } else {
                // On the first build the group's assigned apps are queried and both Current and
                // Origin are seeded. Later rebuilds read Current, so unsaved edits survive a
                // redraw.
                appRanges = queryAssignableAppRange("selectedapptree",adminGroupId, false);
                getPageCache().put("Current_AppData", SerializationUtils.toJsonString(appRanges));
                getPageCache().put("Origin_AppData", SerializationUtils.toJsonString(appRanges));
            }

            // An empty range keeps a childless root with the "same as superior" text.
            if (CollectionUtils.isEmpty(appRanges)) {
                rootNode.setText(getCommonRootText());
            } else {
                String cloudId = null;
                String cloudName = null;
                String appId = null;
                String appName = null;

                Map<String, TreeNode> cloudNodes = new HashMap<>(16);

                for (String appRange : appRanges) {
                    String[] appInfo = appRange.split("\\|");
                    cloudId = appInfo[0];
                    cloudName = appNodeNameMap.get(cloudId);
                    appId = appInfo[1];
                    appName = appNodeNameMap.get(appId);
                    // A cloud node is created the first time one of its apps is met, so each cloud
                    // appears once whatever the order of the set.
                    TreeNode treeNode = cloudNodes.get(cloudId);
                    if (treeNode == null) {
                        treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                        cloudNodes.put(cloudId, treeNode);
                        rootNode.addChild(treeNode);
                    }
                    TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
                    treeNode.addChild(children);
                }
            }
        } else {
            rootNode.setText(getCommonRootText());
        }
        tv.addNode(rootNode);
    }

    /**
     * 初始化左边应用树
     * 
     * @param adminGroupId
     * @param level
     */
    private void initAppTree(Long adminGroupId, Long level) {
        // Walks up from the superior while the level is above 2 and uses the first ancestor that
        // has app rows. For example, a level-4 group queries its parent; if that is empty it
        // queries the grandparent with level 3; if that is also empty the level drops to 2. The
        // loop then stops and the full assignable range (isTopTree) is used.
        TreeView tv = this.getControl("apptree");
        tv.deleteAllNodes();
        TreeNode rootNode = new TreeNode("", "-1", getAppRootNodeText(), true);
        rootNode.setIsOpened(true);

        Set<String> appRanges = null;

        Long currentGroupId = adminGroupId;
        while (level > BIZ) {
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
                "id, parent ,level", new QFilter[] {new QFilter("id", QCP.equals, currentGroupId)});
            // In "apptree" mode each entry is "cloudId|cloudName|appId|appName", so the names
            // travel with the ids.
            appRanges = queryAssignableAppRange("apptree", currentGroupId, false);

            if (!CollectionUtils.isEmpty(appRanges)) {
                break;
            }
            currentGroupId = adminGroup.getLong("parent.id");
            // The level is counted down per step rather than read from the loaded group, so at
            // most level-2 ancestors are tried.
            level--;
        }

        // Reached when the walk ran out without finding rows, or when the edited group itself is
        // level 1 or 2.
        if (level <= 2 && CollectionUtils.isEmpty(appRanges)) {
            appRanges = queryAssignableAppRange("apptree", currentGroupId, true);
        }

        String cloudId = null;
        String cloudName = null;
        String appId = null;
        String appName = null;

        Map<String, TreeNode> cloudNodes = new HashMap<>(16);

        for (String appRange : appRanges) {
            String[] appInfo = appRange.split("\\|");
            cloudId = appInfo[0];
            cloudName = appInfo[1];
            appId = appInfo[2];
            appName = appInfo[3];
            TreeNode treeNode = cloudNodes.get(cloudId);
            if (treeNode == null) {
                treeNode = new TreeNode("-1", "cloud#" + cloudId, cloudName, true);
                cloudNodes.put(cloudId, treeNode);
                // Cloud and app names are recorded here so the right tree, which only stores ids,
                // can label its nodes.
                appNodeNameMap.put(cloudId, cloudName);
                rootNode.addChild(treeNode);
            }
            TreeNode children = new TreeNode(treeNode.getId(), "app#" + appId + "|" + cloudId, appName, false);
            treeNode.addChild(children);
            appNodeNameMap.put(appId, appName);
        }
        tv.addNode(rootNode);
        // Persisted because initialize restores the map on later requests, where
        // rebuildAppRightTree needs it.
        getPageCache().put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));
    }

    /**
     * 生成右边已选的组织树
     * 
     * @param adminGroupId
     * @param viewType
     */
    private void buildSelectedOrgTree(Long adminGroupId, String viewType, long level) {

        /**
         * 如果找不到上级的权限才去查询，新增的权限不用去找
         */
        String selTreeKey = null;
        String rootNodeText = "";
        String currentOrgDataCacheKey = "";
        String originOrgDataCacheKey = "";
        String treeNodeRootCache = null;

        if (viewType.equals("15")) {
            selTreeKey = "selectedorgtree";
            rootNodeText = getSelBizUnitRootText();
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
            treeNodeRootCache = "orgTreeRightRoot";
        } else {
            selTreeKey = "selectedadminorgtree";
            rootNodeText = getSelAdminOrgRootNodeText();
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
            treeNodeRootCache = "AdminOrgTreeRightRoot";
        }

        TreeView tree = this.getControl(selTreeKey);
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("-1");
        root.setIsOpened(true);
        // A level-1 group's scope is shown only as the "same as superior" root. That root is still
        // cached, because the check handlers read it.
        if (level == 1) {
            // 如果是管理员，直接展示管理员范围
            root.setText(getCommonRootText());
            tree.addNode(root);
            getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));
            return;
        }

        root.setText(rootNodeText);

        // The first entry is compared against this placeholder, which no real long number is
        // expected to equal or extend.
        String lastLongNumber = "_";
        // The current list is keyed by group id, for example "42_current_BizDatas". The first load
        // also stores the origin list "42_BizDatas", which saveUnit later compares against.
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        List<String> orgDatas = new ArrayList<>();
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType);

            getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
            getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
        }

        int size = orgDatas.size();
        int i = 0;
        String firstOrgNodeId = null;
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            String orgId = orgDataArr[0];
            String orgName = orgDataArr[1];
            String orglongNumber = orgDataArr[2];
            // An entry that equals the last added node's number, or starts with it plus "!", is
            // its descendant and is left for expansion. For example, with "A", "A!B", "A!B!C", "D"
            // only A and D become nodes.
            if (null == orgId || orglongNumber.startsWith(lastLongNumber + "!")
                || orglongNumber.equals(lastLongNumber)) {
                // i follows the entry's position so that the lookahead below can read the next
                // entry.
                i++;
                continue;
            }
            TreeNode newNode = new TreeNode();
            newNode.setParentid("-1");
            newNode.setId(orgId);
            firstOrgNodeId = orgId;
            newNode.setText(orgName);

            // Because "!" sorts before letters and digits, a node's descendants come directly
            // after it in the sorted list. Peeking at the next entry is therefore enough to decide
            // whether to give the node an empty child list, which makes it expandable.
            if (i + 1 < size) {// 看下一个结点是不是当前结点的子结点
                String nextOrgData = orgDatas.get(i + 1);
                String[] orgDataArrNext = nextOrgData.split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orglongNumber + "!")) {
                    newNode.addChildren(new ArrayList<TreeNode>());
                }
            }
            // Only added nodes move lastLongNumber, so skipped descendants never become the
            // reference for later entries.
            lastLongNumber = orglongNumber;
            root.addChild(newNode);
            i++;
        }

        /**
         * 这里处理没有任何权限的场景
         * 如果是superManger或者businessManager，当前操作人不作为管理员，该管理员虽然没有任何业务单元以及行政组织范围
         * 但是由于页面要展示的是分配给这些管理员已交予的权限，所以展示“同上级管理员范围”
         */
        if (size == 0) {
            root.setText(getCommonRootText());
        }
        tree.addNode(root);
        // The serialized root is what the check and expand handlers later look nodes up in and
        // mark as checkable.
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(root));

        // 展开第一个根节点结点
        if (StringUtils.isNotEmpty(firstOrgNodeId)) {
            // firstOrgNodeId is reassigned for every added node. When the loop ends it holds the
            // last top-level node, and that node's children are loaded and the node is expanded.
            tree.queryTreeNodeChildren("-1", firstOrgNodeId);
            tree.expand(firstOrgNodeId);
        }
    }

    /**
     * Root labels come from ResManager under the bos-permission-formplugin resource keys; the
     * first argument is the default text.
     */
    private String getSelectAppRootNodeText() {
        return ResManager.loadKDString("已选应用", "AdminGroupPermPlugin_0", "bos-permission-formplugin");
    }

    private String getAppRootNodeText() {
        return ResManager.loadKDString("待选应用", "AdminGroupPermPlugin_1", "bos-permission-formplugin");
    }

    private String getSelAdminOrgRootNodeText() {
        return ResManager.loadKDString("已选行政组织", "AdminGroupPermPlugin_2", "bos-permission-formplugin");
    }

    private String getSelBizUnitRootText() {
        return ResManager.loadKDString("已选业务单元", "AdminGroupPermPlugin_3", "bos-permission-formplugin");
    }

    private String getCommonRootText() {
        return ResManager.loadKDString("同上级管理员范围", "AdminGroupPermPlugin_4", "bos-permission-formplugin");
    }

    private String getSelectSysRootNodeText() {
        return ResManager.loadKDString("已分配权限", "AdminGroupPermPlugin_5", "bos-permission-formplugin");
    }

    private String getSysRootNodeText() {
        return ResManager.loadKDString("可分配权限", "AdminGroupPermPlugin_6", "bos-permission-formplugin");
    }

    /**
     * 初始化左侧要分配的组织树
     * 
     * @param viewType
     * @param adminGroupParentId
     *            上级管理员
     * @param level
     *            超级管理员标识为1，业务经理，行政经理为2，普通管理员 >2
     */
    private void initUnitTree(String viewType, Long adminGroupParentId, Long level) {
        // 1.超级管理员/业务经理/行政经理
        if (level <= 2) {
            initUnitTreeSuper(viewType);
        }
        // 2.普通管理员
        else {
            initUnitTreeNormal(viewType, adminGroupParentId, level - 1);
        }

    }

    /**
     * 一般场景
     * 
     * @param viewType
     * @param adminGroupParentId
     * @param level
     */
    private void initUnitTreeNormal(String viewType, Long adminGroupParentId, Long level) {
        String currentOrgDataCacheKey = null;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupParentId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupParentId + "_current_AdminOrgDatas";
        }
        List<String> orgDatas = null;

        Long currentGroupId = adminGroupParentId;

        // Queries each group upward until one has org rows. After an empty result the group is
        // loaded, and the walk moves to its parent, taking the level of the group just left. The
        // walk therefore ends once a level-2 group has been stepped past and the level-1 group has
        // been queried.
        while (level > 1) {
            orgDatas = queryOrgLongNumberByAdminGroupId(currentGroupId, viewType);

            if (!CollectionUtils.isEmpty(orgDatas)) {
                break;
            }
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup",
                "id, parent ,level", new QFilter[] {new QFilter("id", QCP.equals, currentGroupId)});
            currentGroupId = adminGroup.getLong("parent.id");
            level = adminGroup.getLong("level");
        }
        // 给普通管理员展示其所有的权限
        if (level == 1 && CollectionUtils.isEmpty(orgDatas)) {
            initUnitTreeSuper(viewType);
        } else {
            loadUnitTree(viewType, orgDatas);
        }

        // The list found for an ancestor is stored under the superior's key even when it came from
        // further up, so expansion uses the same range.
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    /**
     * Builds the left org tree from a range list, adding only entries that are not covered by an
     * earlier added node. The tree and its root cache are written only after the loop completes.
     */
    private void loadUnitTree(String viewType, List<String> orgDatas) {
        String treeViewKey = null;
        String rootNodeText = null;
        String errorMsg = null;
        String rootNodeCacheKey = null;

        if ("15".equals(viewType)) {
            treeViewKey = "orgtree";
            rootNodeText = ResManager.loadKDString("待选业务单元", "AdminGroupPermPlugin_7", "bos-permission-formplugin");
            errorMsg =
                ResManager.loadKDString("部分业务单元不在视图中。", "AdminGroupPermPlugin_8", "bos-permission-formplugin");
            rootNodeCacheKey = "orgTreeLeftRoot";
        } else {
            treeViewKey = "adminorgtree";
            rootNodeText = ResManager.loadKDString("待选行政组织", "AdminGroupPermPlugin_9", "bos-permission-formplugin");
            errorMsg =
                ResManager.loadKDString("部分行政组织不在视图中。", "AdminGroupPermPlugin_10", "bos-permission-formplugin");
            rootNodeCacheKey = "AdminOrgTreeLeftRoot";
        }
        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        TreeNode node = new TreeNode();
        node.setParentid("");
        node.setId("-1");
        node.setText(rootNodeText);
        node.setIsOpened(true);

        int size = orgDatas.size();
        int i = 0;
        String lastLongNumber = "";
        String longNumber = "";
        Map<String, String> orgNumber = new HashMap<>();
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            longNumber = orgDataArr[2];
            if (StringUtils.isEmpty(longNumber)) {
                i++;
                continue;
            }

            // 编码存在，并且编码的上一级在组织里面，说明这是一个子组织
            if (longNumber.lastIndexOf('!') > 0
                && orgNumber.containsValue(longNumber.substring(0, longNumber.lastIndexOf('!')))) {
                i++;
                continue;
            }

            // 编码相等视为子级
            // 编码以'lastLongNumber！'的格式开始的，视为多级子级
            // 编码包含'lastLongNumber！'的格式，但是去除'lastLongNumber！'后还有一层，视为多级子级
            if (i > 0 && (longNumber.equals(lastLongNumber) || longNumber.startsWith(lastLongNumber + "!")
                || (longNumber.contains((lastLongNumber + "!"))
                    && longNumber.replace(lastLongNumber + "!", "").contains("!")))) {
                i++;
                continue;
            }
            lastLongNumber = longNumber;

            TreeNode childNode = new TreeNode();
            childNode.setText(orgData.split("_split_")[1]);
            childNode.setParentid("-1");
            childNode.setId(orgData.split("_split_")[0]);
            if (i + 1 < size) {// 看下一个结点是不是当前结点的子结点
                String[] orgDataArrNext = orgDatas.get(i + 1).split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (StringUtils.isEmpty(nextLongNumber)) {
                    // A next entry with a blank long number means it is not in the view. The tip
                    // is shown and the method returns before the tree and root cache are written,
                    // so the left tree stays empty.
                    this.getView().showTipNotification(errorMsg, Integer.valueOf(2000));
                    return;
                }
                // The same lookahead as in buildSelectedOrgTree: an empty child list marks the
                // node as having children that load on expand.
                if (nextLongNumber.startsWith(longNumber + "!")) {
                    childNode.setChildren(new ArrayList<TreeNode>());
                }
            }
            node.addChild(childNode);
            i++;
        }
        // The root is cached before being added so later check and expand handlers can locate
        // these nodes by id.
        getPageCache().put(rootNodeCacheKey, SerializationUtils.toJsonString(node));
        tv.addNode(node);
        String firstNodeId = null;
        List<TreeNode> childNodes = node.getChildren();
        if (!CollectionUtils.isEmpty(childNodes)) {
            firstNodeId = childNodes.get(0).getId();
        }
        // Here the first child really is the first added node. Its children are queried right away
        // so it opens with content.
        if (StringUtils.isNotEmpty(firstNodeId)) {
            tv.expand(firstNodeId);
            tv.queryTreeNodeChildren("-1", firstNodeId);
        }
    }

    /**
     * 超级管理员初始化树
     */
    private void initUnitTreeSuper(String viewType) {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(Long.parseLong(viewType));
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (firstOrgNode == null) {
            if ("15".equals(viewType)) {
                this.getView().showErrorNotification(
                    ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。", "AdminGroupPermPlugin_11",
                        "bos-permission-formplugin"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                    "AdminGroupPermPlugin_12", "bos-permission-formplugin"));
            }
            return;
        }
        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.addChildren(new ArrayList<TreeNode>());
        rootNode.setIsOpened(true);
        rootNode.addChild(firstOrgNode);

        String treeViewKey = null;
        String rootCacheKey = null;
        if ("15".equals(viewType)) {
            treeViewKey = "orgtree";
            rootNode.setText(
                ResManager.loadKDString("待选业务单元", "AdminGroupPermPlugin_13", "bos-permission-formplugin"));
            rootCacheKey = "orgTreeLeftRoot";
        } else {
            treeViewKey = "adminorgtree";
            rootNode.setText(
                ResManager.loadKDString("待选行政组织", "AdminGroupPermPlugin_14", "bos-permission-formplugin"));
            rootCacheKey = "AdminOrgTreeLeftRoot";
        }

        // The org root's direct children are fetched ordered by long number, so they already sit
        // under it when the tree is drawn.
        param.setId(Long.parseLong(firstOrgNode.getId()));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        firstOrgNode.setChildren(childNodes);

        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        tv.addNode(rootNode);
        // The org root gets "-1" as its parent before being added, so the client places it under
        // the synthetic root node.
        firstOrgNode.setParentid("-1");
        tv.addNode(firstOrgNode);
        getPageCache().put(rootCacheKey, SerializationUtils.toJsonString(rootNode));

        // 如果是业务经理，行政经理
        getPageCache().put(viewType + "_super", "true");
    }



    /**
     * 初始化右边已分配权限树
     * 
     */
    private void initSysRightTree(Long adminGroupId, Long level) {
        TreeView sysTvRight = this.getControl("selectedsystree");
        sysTvRight.deleteAllNodes();

        TreeNode rootNode = null;

        IPageCache pageCache = this.getPageCache();
        String rootNodeStr = pageCache.get("sysTreeRightRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            sysTvRight.addNode(rootNode);
            return;
        }

        // 如果是超级管理员
        if (level <= 1) {
            rootNode = getCommonRightRootNode();
        } else {
            Set<String> groupPerm = new HashSet<>(16);
            DynamicObject[] adminGroupPerm = null;
            // 获取当前管理员权限组对应的权限
            adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm",
                "app, entitynum, permitem", new QFilter[] {new QFilter("usergroup", QCP.equals, adminGroupId)},
                "app, entitynum");
            // Current_SysData and Origin_SysData are seeded only on this branch.
            // rebuildSysRightTree and saveSysPerm read them later, and both handle an absent value
            // as empty.
            if (adminGroupPerm.length > 0) {
                for (DynamicObject perm : adminGroupPerm) {
                    String appId = perm.getString("app.id");
                    String entityNum = perm.getString("entitynum.number");
                    String permitemId = perm.getString("permitem.id");
                    String permKey = appId + '|' + entityNum + '|' + permitemId;
                    groupPerm.add(permKey);
                }
                // Labels come from sysNodeNameMap, so a permission that the left tree did not name
                // gets no text.
                rootNode = getSelectPermRootNode(sysTvRight, groupPerm, getSelectSysRootNodeText());
            } else {
                rootNode = getCommonRightRootNode();
            }
            getPageCache().put("Current_SysData", SerializationUtils.toJsonString(groupPerm));
            getPageCache().put("Origin_SysData", SerializationUtils.toJsonString(groupPerm));
        }

        rootNode.setIsOpened(true);
        sysTvRight.addNode(rootNode);
        // The root is cached so a later initSysRightTree in the same page reuses it instead of
        // querying again.
        this.getView().getPageCache().put("sysTreeRightRoot", SerializationUtils.toJsonString(rootNode));
    }

    private TreeNode getCommonRightRootNode() {
        return new TreeNode("", "-1", getCommonRootText(), false);
    }

    /**
     * 初始化左侧要要分配的权限树
     * 
     */
    private void initSysLeftTree(Long adminGroupId, Long level) {
        TreeView sysTvLeft = this.getControl("systree");
        sysTvLeft.deleteAllNodes();
        // 确定是否能查询当前管理员分配的权限，还是要向上寻找
        IPageCache pageCache = this.getPageCache();
        String rootNodeStr = pageCache.get("sysTreeLeftRoot");
        if (StringUtils.isNotEmpty(rootNodeStr)) {
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            sysTvLeft.addNode(rootNode);
            return;
        }
        String langStr = RequestContext.get().getLang().name();
        DynamicObject adminGroup = (DynamicObject)getModel().getValue("usergroup");
        Long adminScheme = adminGroup.getLong("adminscheme.id");
        Long adminType = adminGroup.getLong("admintype.id");
        // 1.超级管理员/业务经理/行政经理
        if (level <= BIZ) {
            initSysLeftTreeSuper(sysTvLeft, adminScheme, adminType, langStr);
        }
        // 2.普通管理员
        else {
            initSysLeftTreeNormal(sysTvLeft, adminScheme, adminType, langStr, adminGroupId);
        }
    }

    /**
     * 普通管理员的权限
     */
    private void initSysLeftTreeNormal(TreeView sysTvLeft, long adminScheme, long adminType, String langStr,
        Long adminGroupId) {
        // The level starts at 3 only so the loop runs at least once.
        long level = 3;
        DynamicObject[] adminGroupPerm = null;
            // Each pass checks the current group's parent for permission rows, then steps to that
            // parent and takes the level of the group just left. The walk therefore stops right
            // after the parent of a level-2 group has been checked.
            while (level > 2) {
                // 查询上级是否有配置
                DynamicObject adminGroup = QueryServiceHelper.queryOne("perm_admingroup",
                    "id, parent, level", new QFilter[] {new QFilter("id", QCP.equals, adminGroupId)});
                long parent = adminGroup.getLong("parent");
                adminGroupPerm = BusinessDataServiceHelper.load("perm_admingroupfunperm",
                    "app, entitynum, permitem", new QFilter[] {new QFilter("usergroup", QCP.equals, parent)},
                    "app, entitynum");
                if (adminGroupPerm.length > 0) {
                    break;
                }
                level = adminGroup.getLong("level");
                adminGroupId = adminGroup.getLong("parent");
            }

        // 如果在追溯父级的过程中还是level<=2，且没有查询到分配的权限
        // 说明这是一个顶级管理员，不去查询角色权限，直接加载全权限
        if (level <= 2 && (adminGroupPerm == null || adminGroupPerm.length == 0)) {
            initSysLeftTreeSuper(sysTvLeft, adminScheme, adminType, langStr);
            return;
        }

        Set<String> groupPerm = new HashSet<>(16);
        for (DynamicObject perm : adminGroupPerm) {
            String appId = perm.getString("app.id");
            String appName = perm.getString("app.name");
            String entityNum = perm.getString("entitynum.number");
            String entityName = perm.getString("entitynum.name");
            String permitemId = perm.getString("permitem.id");
            String permitemName = perm.getString("permitem.name");
            String permKey = appId + '|' + entityNum + '|' + permitemId;
            // Names are keyed by app id, entity number and permission item id. These are the three
            // parts of each permission key, so getSelectPermRootNode can label every level.
            sysNodeNameMap.putIfAbsent(appId, appName);
            sysNodeNameMap.putIfAbsent(entityNum, entityName);
            sysNodeNameMap.putIfAbsent(permitemId, permitemName);
            groupPerm.add(permKey);
        }
        getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
        TreeNode rootNode = getSelectPermRootNode(sysTvLeft, groupPerm, getSysRootNodeText());
        getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
    }

    /**
     * 生成已附权限树
     * 
     * @param tv
     * @param adminGroupPerm
     * @param rootName
     */
    private TreeNode getSelectPermRootNode(TreeView tv, Set<String> adminGroupPerm, String rootName) {
        TreeNode rootNode = new TreeNode("", "-1", rootName, true);
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        TreeNode cloudNode = new TreeNode("-1", "cloud#83bfebc800000bac", getSysCloudName(), true);
        cloudNode.setIsOpened(true);
        // 系统云放到次级
        rootNode.addChild(cloudNode);

        Set<Object> appIds = new HashSet<>(16);
        Set<Object> entityIds = new HashSet<>(16);

        TreeNode appNode = null;
        TreeNode entityNode = null;

        for (String perm : adminGroupPerm) {
            String[] ids = perm.split("\\|");

            String appId = ids[0];
            String appName = sysNodeNameMap.get(appId);

            String entityId = ids[1];
            String entityName = sysNodeNameMap.get(entityId);

            String permitemId = ids[2];
            String permitemName = sysNodeNameMap.get(permitemId);

            // The two sets remember which app and entity nodes exist, so each is created once and
            // then found with getTreeNode.
            if (appIds.contains(appId)) {
                appNode = cloudNode.getTreeNode("app#" + appId, 100);
            } else {
                appIds.add(appId);
                appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
                cloudNode.addChild(appNode);
            }

            // Entities are keyed with their app, so the same entity under two apps gets two
            // separate nodes.
            if (entityIds.contains(entityId + '@' + appId)) {
                entityNode = appNode.getTreeNode("entity#" + entityId + '@' + appId, 100);
            } else {
                entityIds.add(entityId + '@' + appId);
                entityNode = new TreeNode("app#" + appId, "entity#" + entityId + '@' + appId, entityName, true);
                appNode.addChild(entityNode);
            }

            TreeNode permItemNode =
                new TreeNode("entity#" + entityId + '@' + appId, "permitem#" + permitemId + '@' + entityId + '|' + appId,
                    permitemName);
            entityNode.addChild(permItemNode);
        }
        return rootNode;
    }

    /**
     * 超级管理员初始化左侧树容器
     */
    private void initSysLeftTreeSuper(TreeView sysTvLeft, long adminScheme, long adminType, String langStr) {
        // 1.根据方案id + 管理员类型 查询 当前方案下的可分配权限范围
        String selectEntryIdSql = " SELECT fentryid From t_perm_adminschemeentry where fid = ? AND fadmintype = ? ";
        Long entryId =
            DB.query(DBRoute.permission, selectEntryIdSql, new Object[] {adminScheme, adminType}, new ResultSetHandler<Long>() {
                @Override
                public Long handle(ResultSet rs) throws Exception {
                    Long entryId = null;
                    while (rs.next()) {
                        entryId = rs.getLong("fentryid");
                        if (entryId != null) {
                            break;
                        }
                    }
                    return entryId;
                }
            });
        TreeNode rootNode = new TreeNode("", "-1", getSysRootNodeText(), true);
        rootNode.setIsOpened(true);
        sysTvLeft.addNode(rootNode);
        TreeNode cloudNode = new TreeNode("-1", "cloud#83bfebc800000bac", getSysCloudName(), true);
        cloudNode.setIsOpened(true);
        // 系统云放到次级
        rootNode.addChild(cloudNode);

        DataSet hasPermEntityDS = null;
        DataSet appDS = null;
        DataSet hasPermEntityAppDS = null;
        DataSet entityDS = null;
        DataSet hasPermEntityEntityDS = null;
        DataSet funcPermDS = null;

        DataSet finalDS = null;

        try {
            String selectHasPermEntitySql =
                " SELECT fbizappid app_id, fentitynum entity_num FROM t_perm_adminschemedetail WHERE fentryid = ? ";
            hasPermEntityDS = DB.queryDataSet("hasPermEntityDS", DBRoute.permission, selectHasPermEntitySql,
                new Object[] {entryId});

            /** 查询所有应用范围 **/
            String selectAppSql =
                " SELECT app.fid app_id, app.fnumber app_num, l.fname app_name FROM t_meta_bizapp app "
                + " LEFT JOIN t_meta_bizapp_l l ON (app.fid = l.fid and l.flocaleid = '" + langStr + "') "
                + " WHERE app.fdeploystatus = '2' ";
            appDS = DB.queryDataSet("appDS", DBRoute.meta, selectAppSql);

            /** 查询所有实体范围 **/
            String selectEntitySql =
                " SELECT e.fid entity_id, e.fnumber entity_num, el.fname entity_name FROM t_meta_entitydesign e "
                + " LEFT JOIN t_meta_entitydesign_l el ON (e.fid = el.fid and el.flocaleid = '" + langStr + "') ";
            entityDS = DB.queryDataSet("entityDS", DBRoute.meta, selectEntitySql);

            // 2.根据上面的个数结果，查询相关的范围，应用实体 和 应用权限项
            hasPermEntityAppDS = hasPermEntityDS.join(appDS).on("app_id", "app_id")
                .select(new String[] {"app_id", "entity_num"}, new String[] {"app_num", "app_name"}).finish();

            // Entity numbers are resolved to design ids and localised names, because function
            // permissions are keyed by entity id.
            hasPermEntityEntityDS = hasPermEntityAppDS.join(entityDS).on("entity_num", "entity_num")
                .select(new String[] {"app_id", "app_num", "app_name", "entity_num"}, new String[] {"entity_id", "entity_name"})
                .finish();

            // 3.查询功能权限的有权限的实体 和 权限项
            // 注意：只要返回功能权限中的实体，不去获取权限项！！！
            funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission,
                "select distinct funcperm.FDENTITYTYPEID funcperm_entid from t_perm_functionperm funcperm "
                    + " INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ");

            // 4.最终结果，有分配权限的实体 & 功能权限的实体
            hasPermEntityEntityDS = hasPermEntityEntityDS.join(funcPermDS).on("entity_id", "funcperm_entid")
                .select(new String[] {"app_id", "app_num", "app_name", "entity_id", "entity_num", "entity_name"})
                .finish();

            // 5.左连接，获取这些实体下有哪些功能权限项
            String selectFuncPermSql = "SELECT DISTINCT funcperm.fdentitytypeid funcperm_entid, funcperm.fid funcperm_id, "
                + " permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num "
                + " FROM t_perm_functionperm funcperm  INNER JOIN t_perm_permitem permitem ON permitem.fid = funcperm.fpermitemid "
                + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.fid = permitem.fid AND permiteml.flocaleid = '"
                + langStr + "') ";
            funcPermDS = DB.queryDataSet("funcPermDS", DBRoute.permission, selectFuncPermSql);

            // The left join fans each entity out to one row per localised permission item, and
            // those rows become the leaves.
            finalDS = hasPermEntityEntityDS.leftJoin(funcPermDS).on("entity_id", "funcperm_entid")
                .select(new String[] {"app_id", "app_num", "app_name", "entity_id", "entity_num", "entity_name"},
                    new String[] {"permiteml_id", "permiteml_name"})
                .finish();

            // 变量迭代，树组装
            Set<Object> appIds = new HashSet<>(16);
            Set<Object> entityIds = new HashSet<>(16);
            TreeNode appNode = null;
            TreeNode entityNode = null;
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String appId = row.getString("app_id");
                String appNum = row.getString("app_num");
                String appName = row.getString("app_name");
                String entityId = row.getString("entity_id");
                String entityNum = row.getString("entity_num");
                String entityName = row.getString("entity_name");
                String permitemId = row.getString("permiteml_id");
                String permitemName = row.getString("permiteml_name");

                sysNodeNameMap.putIfAbsent(appId, appName);
                sysNodeNameMap.putIfAbsent(entityNum, entityName);
                sysNodeNameMap.putIfAbsent(permitemId, permitemName);

                if (appIds.contains(appId)) {
                    appNode = cloudNode.getTreeNode("app#" + appId, 100);
                } else {
                    appIds.add(appId);
                    appNode = new TreeNode("cloud#83bfebc800000bac", "app#" + appId, appName, true);
                    cloudNode.addChild(appNode);
                }

                if (entityIds.contains(entityId + '@' + appId)) {
                    // Entity node ids use the entity number, not the id, so they match the keys
                    // initSysRightTree builds from entitynum.number.
                    entityNode = appNode.getTreeNode("entity#" + entityNum + '@' + appId, 100);
                } else {
                    entityIds.add(entityId + '@' + appId);
                    entityNode = new TreeNode("app#" + appId, "entity#" + entityNum + '@' + appId, entityName, true);
                    appNode.addChild(entityNode);
                }

                TreeNode permItemNode =
                    new TreeNode("entity#" + entityNum + '@' + appId, "permitem#" + permitemId + '@' + entityNum + '|' + appId,
                        permitemName);
                entityNode.addChild(permItemNode);
            }

            getPageCache().put("sysNodeNameMap", SerializationUtils.toJsonString(sysNodeNameMap));
            getPageCache().put("sysTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
        } finally {
            // Every DataSet opened here, including the derived join results, is closed even when a
            // query or join throws.
            PermCommonUtil.closeDataSet(hasPermEntityDS, appDS, hasPermEntityAppDS, entityDS, hasPermEntityEntityDS,
                funcPermDS, finalDS);
        }
    }

    /**
     * Reads the name of the cloud numbered "SYS" for the cloud node label. If no such cloud
     * exists, indexing the empty array throws.
     */
    private String getSysCloudName() {
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_devportal_bizcloud", "name",
            new QFilter[] {new QFilter("number", QCP.equals, "SYS")});
        return load[0].getString("name");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All four org trees share this plugin's expand and check handlers, which branch on the
        // tree key.
        TreeView bizUnitTree = (TreeView)this.getControl("orgtree");
        bizUnitTree.addTreeNodeQueryListener(this);
        bizUnitTree.addTreeNodeCheckListener(this);

        TreeView adminOrgTree = (TreeView)this.getControl("adminorgtree");
        adminOrgTree.addTreeNodeQueryListener(this);
        adminOrgTree.addTreeNodeCheckListener(this);

        TreeView selBizUnitTree = (TreeView)this.getControl("selectedorgtree");
        selBizUnitTree.addTreeNodeQueryListener(this);
        selBizUnitTree.addTreeNodeCheckListener(this);

        TreeView selAdminOrgTree = (TreeView)this.getControl("selectedadminorgtree");
        selAdminOrgTree.addTreeNodeQueryListener(this);
        selAdminOrgTree.addTreeNodeCheckListener(this);

        Tab mainTab = (Tab)this.getControl("tabap");
        mainTab.addTabSelectListener(this);

        BasedataEdit additionUser = (BasedataEdit)this.getControl("admin_exception_user");
        additionUser.addBeforeF7SelectListener(this);

        this.addClickListeners("btn_addorg", "btn_deleteorg", // 目标业务单元
            "btn_addadminorg", "btn_deleteadminorg",// 目标行政组织
            "btn_addapp", "btn_delapp", "btn_addsys", "btn_delsys");

        this.addItemClickListeners("tbmain", "toolbarap");// 对工具栏添加监听
    }

    /**
     * A special-user marker skips every check. Otherwise a passed "unable" message cancels the
     * opening with that text, and only then is the current user checked for admin rights.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // 是否是特殊账套需要特殊过滤处理的标识
        String showFormSpecial =
            (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        // 传入了不可打开的提示信息
        String unableShowInfo =
            (String)e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            // 取消后续的打开操作界面操作
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // 当前用户不是管理员时给出提示
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 单组织模式下，隐藏业务单元。
        if (PermFormCommonUtil.isSingleOrg()) {
            IFormView view = this.getView();
            view.setVisible(Boolean.FALSE, new String[]{"tabpage_bizunit"});
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {

    }

    @Override
    public void click(EventObject evt) {
        // The group id and level are read from the model on each click because the plugin instance
        // keeps no group fields.
        DynamicObject adminGroup = (DynamicObject)getModel().getValue("usergroup");
        Long adminGroupId = adminGroup.getLong("id");
        Long level = adminGroup.getLong("level");

        Control c = (Control)evt.getSource();
        String ctrlKey = c.getKey();
        switch (ctrlKey) {
            case "btn_addorg":// 添加业务单元
                addOrg(adminGroupId, level, "15");
                break;
            case "btn_deleteorg":// 删除业务单元
                removeSelOrg(adminGroupId, level, "15");
                break;
            case "btn_addadminorg":// 添加行政组织
                addOrg(adminGroupId, level, "01");
                break;
            case "btn_deleteadminorg":// 删除行政组织
                removeSelOrg(adminGroupId, level, "01");
                break;
            case "btn_addapp":
                addApp();
                break;
            case "btn_delapp":
                removeSelApp();
                break;
            case "btn_addsys":// 添加系统权限
                addSys();
                break;
            case "btn_delsys":// 删除系统权限
                removeSys();
                break;
            default:
                break;
        }

    }

    /**
     * Removes the checked "app#<app>|<cloud>" nodes from the assigned apps. Each becomes
     * "cloud|app", for example "app#A1|C9" gives "C9|A1", matching Current_AppData and the pending
     * sets.
     */
    private void removeSelApp() {
        TreeView tv = (TreeView)this.getControl("selectedapptree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();

        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“已选应用”节点。", "AdminGroupPermPlugin_30", "bos-permission-formplugin"));
            return;
        }

        // dataChanged makes beforeClosed ask for confirmation; app_change makes save write the app
        // section.
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> removeIds = new HashSet<>(16);
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("app#")) {
                continue;
            }
            int app = nodeId.lastIndexOf('#');
            int cloud = nodeId.lastIndexOf('|');

            String appSub = nodeId.substring(app + 1, cloud);
            String cloudSub = nodeId.substring(cloud + 1);

            removeIds.add(cloudSub + '|' + appSub);

        }
        // Dropping from the add set and then adding to the delete set cancels an unsaved addition.
        // Save deletes the delete set and inserts only the add set entries not in Origin, so the
        // pair nets out.
        updateAddCache(removeIds, false, "app_add_ids");
        updateDelCache(removeIds, true, "app_del_ids");
        rebuildAppRightTree(false, removeIds);
    }

    private void addApp() {
        TreeView tv = (TreeView)this.getControl("apptree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“待选应用”节点。", "AdminGroupPermPlugin_27", "bos-permission-formplugin"));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("app_change", "true");
        Set<String> addIds = new HashSet<>(16);
        // Cloud nodes are checked along with their apps but carry no app id, so only "app#" nodes
        // are taken.
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("app#")) {
                continue;
            }
            int app = nodeId.lastIndexOf('#');
            int cloud = nodeId.lastIndexOf('|');

            String appSub = nodeId.substring(app + 1, cloud);
            String cloudSub = nodeId.substring(cloud + 1);
            
            addIds.add(cloudSub + '|' + appSub);            
            
        }
        updateAddCache(addIds, true, "app_add_ids");
        updateDelCache(addIds, false, "app_del_ids");
        rebuildAppRightTree(true, addIds);
        // Clearing the left checks stops a second click from adding the same apps again.
        tv.uncheckNodes(checkedNodeIds);     
    }

    /**
     * 右边视图里面加了一个应用之后，重建树结构
     */
    @SuppressWarnings("unchecked")
    private void rebuildAppRightTree(boolean isAdd, Set<String> apps) {
        // Applies the change to Current_AppData and redraws. An empty result shows the common
        // root. Otherwise buildSelectedAppTree reads the set just written, and it does so only for
        // groups of level 2 or deeper.
        IPageCache pageCache = this.getPageCache();
        TreeNode rootNode = null;
        String appDataStr = pageCache.get("Current_AppData");
        Set<String> appData = new HashSet<>(16);
        if (StringUtils.isNotEmpty(appDataStr)) {
            appData = (Set<String>)SerializationUtils.fromJsonString(appDataStr, Set.class);
        }
        if (isAdd) {
            appData.addAll(apps);
        } else {
            appData.removeAll(apps);
        }
        pageCache.put("Current_AppData", SerializationUtils.toJsonString(appData));
        TreeView tv = (TreeView)this.getControl("selectedapptree");
        tv.deleteAllNodes();
        if (appData.size() == 0) {
            TreeNode commonRightRootNode = getCommonRightRootNode();
            tv.addNode(commonRightRootNode);
        } else {
            DynamicObject adminGroup = (DynamicObject)getModel().getValue("usergroup");
            Long adminGroupId = adminGroup.getLong("id");
            Long level = adminGroup.getLong("level");
            buildSelectedAppTree(adminGroupId, level);
        }
    }

    /**
     * right指的是已选的树，所以这里面去除的叫removeSelOrg
     * @param adminGroupId
     * @param level
     * @param viewType
     */
    private void removeSelOrg(Long adminGroupId, Long level, String viewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        
        if (viewType.equals("15")) {
            treeViewKey = "selectedorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选业务单元”节点。", "AdminGroupPermPlugin_28", "bos-permission-formplugin");
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            treeViewKey = "selectedadminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“已选行政组织”节点。", "AdminGroupPermPlugin_29", "bos-permission-formplugin");
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        String rightNodeIds = getPageCache().get(rightNodeIdCacheKey);
        if (StringUtils.isEmpty(rightNodeIds)) {
            this.getView().showTipNotification(noticeMsg);
            return;
        }
        @SuppressWarnings("unchecked")
        Set<String> rightNodeIdSets = (Set<String>)SerializationUtils.fromJsonString(rightNodeIds, Set.class);
        if (rightNodeIdSets.size() == 0) {
            this.getView().showTipNotification(noticeMsg);
            return;
        }
        getPageCache().put("dataChanged", "true");
        getPageCache().put(modelChangeKey, "true");
        // The current list is shortened before the tree is rebuilt, because buildSelectedOrgTree
        // draws from that list.
        updateAddCache(rightNodeIdSets, false, toAddIdCacheKey);
        updateDelCache(rightNodeIdSets, true, toDelIdCacheKey);
        deleteEntryByList(adminGroupId, rightNodeIdSets, viewType);
        buildSelectedOrgTree(adminGroupId, viewType, level);
        // The checked ids now refer to removed nodes, so they are dropped.
        getPageCache().remove(rightNodeIdCacheKey);
    }

    /**
     * Filters the current org data list by id. If the list is not cached, the group's saved rows
     * are loaded and used instead.
     */
    private void deleteEntryByList(Long adminGroupId, Set<String> toDeleteIds, String viewType) {
        String currentOrgDataCacheKey = null;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
        }

        List<String> orgDatas = new ArrayList<>();
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType);
        }

        Iterator<String> it = orgDatas.iterator();
        while (it.hasNext()) {
            String orgData = it.next();
            String orgId = orgData.split("_split_")[0];
            if (StringUtils.isEmpty(orgId) || !toDeleteIds.contains(orgId)) {
                continue;
            } else {
                it.remove();
            }
        }
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    /**
     * 
     * @param adminGroupId
     * @param level
     * @param viewType
     * 15为业务单元，01为行政组织
     */
    private void addOrg(Long adminGroupId, Long level, String viewType) {
        String treeViewKey = null;
        String noticeMsg = null;
        String rootTreeNodeCacheKey = null;
        String leftNodeIdCacheKey = null;
        String rightNodeIdCacheKey = null;
        String toDelIdCacheKey = null;
        String toAddIdCacheKey = null;
        String modelChangeKey = null;
        
        if (viewType.equals("15")) {
            treeViewKey = "orgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选业务单元”节点。", "AdminGroupPermPlugin_15", "bos-permission-formplugin");
            rootTreeNodeCacheKey = "orgTreeLeftRoot";
            leftNodeIdCacheKey = "orgTreeLeftNodeIds";
            rightNodeIdCacheKey = "orgTreeRightNodeIds";
            toDelIdCacheKey = "biz_del_ids";
            toAddIdCacheKey = "biz_add_ids";
            modelChangeKey = "biz_change";
        } else {
            treeViewKey = "adminorgtree";
            noticeMsg = ResManager.loadKDString("请先选择“待选行政组织”节点。", "AdminGroupPermPlugin_16", "bos-permission-formplugin");
            rootTreeNodeCacheKey = "AdminOrgTreeLeftRoot";
            leftNodeIdCacheKey = "AdminOrgTreeLeftNodeIds";
            rightNodeIdCacheKey = "AdminOrgTreeRightNodeIds";
            toDelIdCacheKey = "admin_del_ids";
            toAddIdCacheKey = "admin_add_ids";
            modelChangeKey = "admin_change";
        }
        String leftNodeIdCacheJson = getPageCache().get(leftNodeIdCacheKey);
        if (StringUtils.isEmpty(leftNodeIdCacheJson)) {
            this.getView().showTipNotification(noticeMsg);
            return;
        }
        @SuppressWarnings("unchecked")
        Set<String> leftNodeIds = (Set<String>)SerializationUtils.fromJsonString(leftNodeIdCacheJson, Set.class);
        if (leftNodeIds.size() == 0) {
            this.getView().showTipNotification(noticeMsg);
            return;
        }

        getPageCache().put("dataChanged", "true");
        getPageCache().put(modelChangeKey, "true");
        updateAddCache(leftNodeIds, true, toAddIdCacheKey);
        updateDelCache(leftNodeIds, false, toDelIdCacheKey);
        // Both checked caches are cleared because their nodes were just moved or redrawn.
        getPageCache().remove(leftNodeIdCacheKey);
        getPageCache().remove(rightNodeIdCacheKey);
        adjustEntry(adminGroupId, leftNodeIds, true, viewType);
        buildSelectedOrgTree(adminGroupId, viewType, level);
        TreeView tree = this.getControl(treeViewKey);
        List<String> checkedNodeIdList = tree.getTreeState().getCheckedNodeIds();
        tree.uncheckNodes(checkedNodeIdList);

        TreeNode rootTreeNode =
            SerializationUtils.fromJsonString(getPageCache().get(rootTreeNodeCacheKey), TreeNode.class);
        // In the cached trees, "checkable" is used as the checked marker that the expand handlers
        // test before auto-checking newly loaded children.
        rootTreeNode.setCheckable(false);
        List<TreeNode> children = rootTreeNode.getChildren();
        this.uncheckChildNodes(children);
        getPageCache().put(rootTreeNodeCacheKey, SerializationUtils.toJsonString(rootTreeNode));
    }

    /**
     * 
     * @param adminGroupId
     * @param nodeIds
     * @param isAdd
     *            true add false remove
     * @param viewType
     */
    private void adjustEntry(Long adminGroupId, Set<String> nodeIds, boolean isAdd, String viewType) {
        String langName = RequestContext.get().getLang().name();
        String currentOrgDataCacheKey = null;
        if ("15".equals(viewType)) {
            currentOrgDataCacheKey = adminGroupId + "_current_BizDatas";
        } else {
            currentOrgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
        }
        List<String> orgDatas = new ArrayList<>();
        String orgDataStr = getPageCache().get(currentOrgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, viewType);
        }
        if (isAdd) {
            // Parameters follow the placeholder order: the language for the join, then one id per
            // '?', then the language again for the final locale filter. Ids must parse as longs,
            // and the set must not be empty, because the trailing comma is removed
            // unconditionally.
            List<Object> sqlParams = new ArrayList<>(nodeIds.size() + 2);
            sqlParams.add(langName);
            StringBuilder sb = new StringBuilder();
            for (Iterator<String> iterator = nodeIds.iterator(); iterator.hasNext();) {
                sqlParams.add(Long.valueOf(iterator.next()));
                sb.append('?').append(',');
            }
            sb.deleteCharAt(sb.length() - 1);
            sqlParams.add(langName);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT os.forgid,o.fname,os.flongnumber FROM t_org_org_l o ");
            sql.append(" left join T_ORG_Structure os on (o.fid = os.forgid and o.flocaleid = ?) ");
            sql.append(" left join t_org_viewschema ov on ov.fid = os.fviewid ");
            // Only structure rows of the view's default schema are returned, so ids outside that
            // view add nothing.
            sql.append(" where  ov.FTREETYPE = '").append(viewType).append("' and ov.FISDEFAULT = '1' ");
            sql.append(" and o.fid in (").append(sb).append(')');
            sql.append(" and o.FLOCALEID = ? "); // 小心t_org_org_l表存在重复数据
            sql.append(" order by os.flongnumber ");
            Set<String> orgAddDatas = DB.query(DBRoute.basedata, sql.toString(), sqlParams.toArray(), new ResultSetHandler<Set<String>>() {

                @Override
                public Set<String> handle(ResultSet rs) throws SQLException {
                    Set<String> set = new HashSet<>(1000);
                    while (rs.next()) {
                        String orgsAndLongNumber =
                            (rs.getString(1) + "_split_" + rs.getString(2) + "_split_" + rs.getString(3));
                        set.add(orgsAndLongNumber);
                    }
                    return set;
                }

            });
            // A set merge removes entries already present in the list, and the sort restores the
            // long-number order the tree builders rely on.
            Set<String> orgDatas_ = new HashSet<>(orgDatas);
            orgDatas_.addAll(orgAddDatas);
            orgDatas = new ArrayList<>(orgDatas_);
            orgDatas.sort(new Comparator<String>() {

                @Override
                public int compare(String org1, String org2) {
                    String[] orgFromArr = org1.split("_split_");
                    String[] orgToArr = org2.split("_split_");
                    if (orgFromArr.length >= 3 && orgToArr.length >= 3) {
                        String orgId1 = orgFromArr[2];
                        String orgId2 = orgToArr[2];
                        return orgId1.compareTo(orgId2);
                    }
                    return 0;
                }
            });
        } 
        getPageCache().put(currentOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
    }

    /**
     * 删除功能权限
     */
    private void removeSys() {
        TreeView tv = (TreeView)this.getControl("selectedsystree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“已分配权限”节点。", "AdminGroupPermPlugin_32", "bos-permission-formplugin"));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("sys_change", "true");
        Set<String> removeIds = new HashSet<>(16);
        for (String nodeId : checkedNodeIds) {
            // App and entity nodes are group nodes, so only leaf items are turned into keys.
            if (!nodeId.startsWith("permitem#")) {
                continue;
            }
            int permItem = nodeId.lastIndexOf('#');
            int entity = nodeId.lastIndexOf('@');
            int app = nodeId.lastIndexOf('|');

            String permItemSub = nodeId.substring(permItem + 1, entity);
            String entitySub = nodeId.substring(entity + 1, app);
            String appSub = nodeId.substring(app + 1);

            removeIds.add(appSub + '|' + entitySub + '|' + permItemSub);
        }
        updateAddCache(removeIds, false, "sys_add_ids");
        updateDelCache(removeIds, true, "sys_del_ids");
        rebuildSysRightTree(false, removeIds);
    }

    /**
     * 添加功能权限
     */
    private void addSys() {
        TreeView tv = (TreeView)this.getControl("systree");
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        if (CollectionUtils.isEmpty(checkedNodeIds)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择“可分配权限”节点。", "AdminGroupPermPlugin_31", "bos-permission-formplugin"));
            return;
        }
        IPageCache pageCache = this.getPageCache();
        getPageCache().put("dataChanged", "true");
        pageCache.put("sys_change", "true");
        Set<String> addIds = new HashSet<>(16);
        for (String nodeId : checkedNodeIds) {
            if (!nodeId.startsWith("permitem#")) {
                continue;
            }
            int permItem = nodeId.lastIndexOf('#');
            int entity = nodeId.lastIndexOf('@');
            int app = nodeId.lastIndexOf('|');

            String permItemSub = nodeId.substring(permItem + 1, entity);
            String entitySub = nodeId.substring(entity + 1, app);
            String appSub = nodeId.substring(app + 1);
            
            addIds.add(appSub + '|' + entitySub + '|' + permItemSub);

        }
        updateAddCache(addIds, true, "sys_add_ids");
        updateDelCache(addIds, false, "sys_del_ids");
        rebuildSysRightTree(true, addIds);
        tv.uncheckNodes(checkedNodeIds);

    }

    /**
     * 处理完选中后重建右树
     * @param isAdd
     * @param perms
     */
    @SuppressWarnings("unchecked")
    private void rebuildSysRightTree(boolean isAdd, Set<String> perms) {
        IPageCache pageCache = this.getPageCache();
        TreeNode rootNode = null;
        String adminGroupPermStr = pageCache.get("Current_SysData");
        Set<String> adminGroupPerm = new HashSet<>(16);
        if (StringUtils.isNotEmpty(adminGroupPermStr)) {
            adminGroupPerm = (Set<String>)SerializationUtils.fromJsonString(adminGroupPermStr, Set.class);
        }
        if (isAdd) {
            adminGroupPerm.addAll(perms);
        } else {
            adminGroupPerm.removeAll(perms);
        }
        pageCache.put("Current_SysData", SerializationUtils.toJsonString(adminGroupPerm));
        TreeView tv = (TreeView)this.getControl("selectedsystree");
        tv.deleteAllNodes();
        if (adminGroupPerm.size() == 0) {
            // 生成通用的树
            TreeNode commonRightRootNode = getCommonRightRootNode();
            tv.addNode(commonRightRootNode);
        } else {
            getSelectPermRootNode(tv, adminGroupPerm, getSelectSysRootNodeText());
        }

    }

    /**
     * 维护待删除ID的缓存
     * @param ids
     * @param isDelete
     * @param cacheKey
     */
    @SuppressWarnings("unchecked")
    private void updateDelCache(Set<String> ids, boolean isDelete, String cacheKey) {
        String toDeleteIdsJson = getPageCache().get(cacheKey);
        Set<String> toDeletegIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toDeleteIdsJson)) {
            toDeletegIdSet = (Set<String>)SerializationUtils.fromJsonString(toDeleteIdsJson, Set.class);
        }
        boolean idsChanged = false;
        if (isDelete) {
            idsChanged = toDeletegIdSet.addAll(ids);
        } else {
            idsChanged = toDeletegIdSet.removeAll(ids);
        }
        if (idsChanged) {
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(toDeletegIdSet));
        }
    }

    @SuppressWarnings("unchecked")
    private void updateAddCache(Set<String> ids, boolean isAdd, String cacheKey) {
        String toAddIdsJson = getPageCache().get(cacheKey);
        Set<String> toAddIdSet = new HashSet<>(16);
        if (StringUtils.isNotEmpty(toAddIdsJson)) {
            toAddIdSet = (Set<String>)SerializationUtils.fromJsonString(toAddIdsJson, Set.class);
        }
        boolean idsChanged = false;
        if (isAdd) {
            idsChanged = toAddIdSet.addAll(ids);
        } else {
            idsChanged = toAddIdSet.removeAll(ids);
        }
        if (idsChanged) {
            getPageCache().put(cacheKey, SerializationUtils.toJsonString(toAddIdSet));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_save":
                save();
                break;
            case "add_user":
                // 对用户添加异常用户
                showUserList();
                break;
            case "del_user":
                // 对用户删除异常用户
                deleteExtraUser();
                break;
            default:
                break;
        }
    }

    /**
     * 删除异常用户
     */
    private void deleteExtraUser() {
        // Removes the selected grid rows and records their user ids as pending deletes. With
        // nothing selected, only a tip is shown.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] rowIndex = entryGrid.getSelectRows();
        if (rowIndex != null && (rowIndex.length > 0)) {
            String currentExtraUserIds = getPageCache().get("Current_ExtraUser");
            @SuppressWarnings("unchecked")
            Set<String> curExtraUserIds =
                (Set<String>)SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);

            Set<String> delIds = new HashSet<>(16);
            for (int index : rowIndex) {
                // The ids are read before deleteEntryRows, because the row indexes refer to the
                // grid as it is before the deletion.
                Long userId =
                    (Long)getModel().getEntryRowEntity("entryentity", index).get("admin_exception_user.id");
                delIds.add(String.valueOf(userId));
            }

            getPageCache().put("dataChanged", "true");
            getPageCache().put("extraUser_change", "true");
            updateAddCache(delIds, false, "user_add_ids");// 更新add缓存
            updateDelCache(delIds, true, "user_del_ids");// 更新del缓存

            getModel().deleteEntryRows("entryentity", rowIndex);// 表格中删除
            curExtraUserIds.removeAll(delIds);
            getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(curExtraUserIds));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminGroupPermPlugin_17", "bos-permission-formplugin"),
                Integer.valueOf(2000));
        }
    }

    /**
     * Opens a multi-select user list limited to enabled users not already in the grid. The
     * "addUser" callback id routes the selection to closedCallBack.
     */
    private void showUserList() {
        String currentExtraUserIds = getPageCache().get("Current_ExtraUser");
        Set<String> extraUserIdsStr =
            (Set<String>)SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
        Set<Long> extraUserIds =
            extraUserIdsStr.stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());

        ListShowParameter listForm = ShowFormHelper.createShowListForm("bos_user", true);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        QFilter f1 = new QFilter("enable", QCP.equals, "1"); // 只取有效的用户
        if (!CollectionUtils.isEmpty(extraUserIds)) {
            f1.and(new QFilter("id", QCP.not_in, extraUserIds));
        }
        listFilterParameter.setFilter(f1);
        listForm.setCustomParam("externalUserType", "all");
        listForm.setListFilterParameter(listFilterParameter);
        listForm.setCloseCallBack(new CloseCallBack(this, "addUser"));
        listForm.setCustomParam("isOrgBaseAdmin", true);
        this.getView().showForm(listForm);
    }

    /**
     * 根据业务经理或者行政经理，获取对应的权限范围
     * 
     * @param adminGroupId
     *            管理员权限组id
     * @param orgViewType
     *            15指业务单元/01指行政组织
     * @return {"org0_split_org0_split_org0.longnumber,"}
     */
    private List<String> queryOrgLongNumberByAdminGroupId(Long adminGroupId, String orgViewType) {
        // Returns the group's saved orgs for view "15" or "01" as
        // "orgId_split_name_split_longNumber". Disabled orgs drop out, because the enabled-only
        // left join leaves their id null and the inner name join then removes them. As a side
        // effect, the result is stored as the origin list for that group id.
        String langName = RequestContext.get().getLang().name();
        String entryTableName = "";// t_perm_admingrouporg/t_perm_admingroupbizunit
        String entryKeyField = "forgId";// forgid
        String originOrgDataCacheKey = "";
        if (orgViewType.equals("01")) {
            entryTableName = "t_perm_admingrouporg";
            originOrgDataCacheKey = adminGroupId + "_AdminOrgDatas";
        } else if (orgViewType.equals("15")) {
            entryTableName = "t_perm_admingroupbizunit";
            originOrgDataCacheKey = adminGroupId + "_BizDatas";
        }

        StringBuilder sql = new StringBuilder();
        // 这里判断依据是组织是否被禁用，有长编码判断
        sql.append("SELECT os.forgid,o.fname,os.flongnumber ").append(" FROM ").append(entryTableName).append(" pa ")
            .append(" left join t_org_org org on (org.fid=pa.").append(entryKeyField)
            .append(" and " + "org.fenable = '1')").append(" inner join t_org_org_l o on (org.fid = o.fid and o.FLOCALEID = '").append(langName)
            .append("') ")
            .append(" left join T_ORG_Structure os on pa.").append(entryKeyField).append(" =os.forgid ")
            .append(" left join t_org_viewschema ov on ov.fid = os.fviewid ")
            .append(" where  ov.FTREETYPE = '").append(orgViewType).append("' and ov.FISDEFAULT = '1' ")
            .append(" and o.FLOCALEID='").append(langName).append("' ") // 只要当前环境的语言
            .append(" and pa.fusergroupid = ").append(adminGroupId).append(" order by os.flongnumber ");

        // 查询orgDatas
        List<String> orgDatas = DB.query(DBRoute.basedata, sql.toString(), null, new ResultSetHandler<List<String>>() {

            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> list = new ArrayList<>(1000);
                while (rs.next()) {
                    String orgsAndLongNumber =
                        (rs.getString(1) + "_split_" + rs.getString(2) + "_split_" + rs.getString(3));
                    list.add(orgsAndLongNumber);
                }
                return list;
            }

        });

        // Re-sorting with Java string order keeps the '!'-prefix adjacency that the tree builders
        // depend on, whatever order the database returns.
        orgDatas.sort(new Comparator<String>() {

            @Override
            public int compare(String org1, String org2) {
                String[] orgFromArr = org1.split("_split_");
                String[] orgToArr = org2.split("_split_");
                if (orgFromArr.length >= 3 && orgToArr.length >= 3) {
                    String orgId1 = orgFromArr[2];
                    String orgId2 = orgToArr[2];
                    return orgId1.compareTo(orgId2);
                }
                return 0;
            }
        });

        getPageCache().put(originOrgDataCacheKey, SerializationUtils.toJsonString(orgDatas));
        return orgDatas;
    }

    /**
     * Returns the apps a group may assign. With isTopTree it is every deployed, non-all-user app
     * outside the fixed system cloud and the blacklists. Otherwise the range is limited to the
     * group's own app rows. "apptree" callers get "cloudId|cloudName|appId|appName"; others get
     * "cloudId|appId".
     */
    private Set<String> queryAssignableAppRange(String treeView,Long adminGroupId, boolean isTopTree) {
        /**
         * 普通管理员能分配的应用范围取决于他的上级分配给他的应用范围，如果上级没有配，则需要往上
         */
        String langName = RequestContext.get().getLang().name();
        String algoPrefixKey = this.getClass().getName() + '.';
        algoPrefixKey += "queryAssignableAppRange.";

        DataSet cloudAppDS = null;
        DataSet adminAppDS = null;

        DataSet finalDS = null;
        try {
            // The union yields one row per app. Apps with a non-blank master id are reported under
            // that master id, and the others under their own id. Both branches drop apps that are
            // parents of other apps.
            StringBuilder sbCloudAppSql = new StringBuilder().append(
                "SELECT t.cloudl_id, t.cloudl_name, t.cloud_seq, t.app_id, t.app_name, t.app_seq, t.temp_id FROM ")
                // temp_id就是用来区分应用组的
                .append("(SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fmasterid app_id, b.fname app_name, a.fseq app_seq, a.fid temp_id ")
                .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid and b.flocaleid = ?) ")
                .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
                .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                .append("WHERE NOT EXISTS (SELECT 1 FROM t_meta_appruntime c WHERE (a.fid = c.fid OR a.fmasterid = c.fid) AND c.falluserapp = '1') ")
                .append("AND a.fdeploystatus = '2' ")
                .append("AND a.falluserapp = '0' ")
                .append("AND a.fmasterid <> ' ' ")
                .append("AND a.fid NOT IN (SELECT a.fparentid FROM t_meta_bizapp a) ")
                .append("AND cloud.fid != '83bfebc800000bac' ")
                .append("UNION ")
                .append("SELECT DISTINCT cloudl.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, a.fid app_id, b.fname app_name, a.fseq app_seq, a.fmasterid temp_id ")
                .append("FROM t_meta_bizapp a JOIN t_meta_bizapp_l b ON (a.fid = b.fid AND b.flocaleid = ?) ")
                .append("JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = a.fbizcloudid AND cloudl.flocaleid = ?) ")
                .append("JOIN t_meta_bizcloud cloud ON cloud.FID = cloudl.FID ")
                .append("WHERE a.fmasterid = ' ' ")
                .append("AND a.fid NOT IN (select a.fparentid from t_meta_bizapp a) ")
                .append("AND a.fdeploystatus = '2' ")
                .append("AND a.falluserapp = '0' ")
                .append("AND cloud.fid != '83bfebc800000bac') t");

            // The cloud filter must be appended first, because it decides whether the app filter
            // starts with WHERE or AND.
            boolean hasCloudFilter = appendCloudFilter(sbCloudAppSql);
            appendAppFilter(sbCloudAppSql, hasCloudFilter);
            // One language parameter is needed for each of the four locale placeholders in the two
            // union branches.
            cloudAppDS = DB.queryDataSet(algoPrefixKey + ".cloudAppDS", DBRoute.meta, sbCloudAppSql.toString(),
                new Object[] {langName, langName, langName, langName});
            // 查询该管理员的可分配范围，以应用为主项
            finalDS = null;
            if (!isTopTree) {
                String adminAppEntrySql = "SELECT paae.fappid paae_appid FROM t_perm_admingroupapp paae where paae.fusergroupid = ? ";
                adminAppDS = DB.queryDataSet(algoPrefixKey + ".adminAppDS", DBRoute.permission, adminAppEntrySql,
                    new Object[] {adminGroupId});
                // The join keeps only apps the group has rows for. The ordering is lost below,
                // because rows are collected into a HashSet.
                finalDS = cloudAppDS.join(adminAppDS).on("app_id", "paae_appid")
                    .select(new String[] {"cloudl_id", "cloudl_name", "cloud_seq", "app_id", "app_name", "app_seq"},
                        new String[] {})
                    .finish().orderBy(new String[] {"cloud_seq", "app_seq"});
            } else {
                // 顶级树直接使用全部可分配应用
                finalDS = cloudAppDS;
            }
            Set<String> appRange = new HashSet<>(16);
            if ("apptree".equals(treeView)) {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String info =
                        row.getString("cloudl_id") + '|' + row.getString("cloudl_name") + '|' + row.getString("app_id") + '|' + (StringUtils.isNotEmpty(row.getString("app_name")) ? row.getString("app_name") : row.getString("app_id")) ;
                    appRange.add(info);
                }
            } else {
                while (finalDS.hasNext()) {
                    Row row = finalDS.next();
                    String info = row.getString("cloudl_id") + '|' + row.getString("app_id");
                    appRange.add(info);
                }
            }
            return appRange;
        } finally {
            PermCommonUtil.closeDataSet(cloudAppDS, adminAppDS, finalDS);
        }
    }

    /**
     * 
     * @param sb
     * @param hasCloudFilter
     */
    private void appendAppFilter(StringBuilder sb, boolean hasCloudFilter) {
        StringBuilder app = new StringBuilder();
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            app.append(appIdBlackList);
        }
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                // The quoting replaces elements of the list returned by PermFormCommonUtil in
                // place.
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }
            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                if (StringUtils.isNotEmpty(app.toString())) {
                    app.append(',').append(appIds);
                } else {
                    app.append(appIds);
                }
            }
        }
        String appStr = app.toString();
        if (StringUtils.isNotEmpty(appStr)) {
            if (hasCloudFilter) {
                sb.append(" AND");
            } else {
                sb.append(" WHERE");
            }

            sb.append(" t.app_id NOT IN (").append(appStr).append(')');
        }
    }

    /**
     * Same as appendAppFilter for cloud ids. It always starts the clause with WHERE and reports
     * whether it did, so the app filter can continue with AND.
     */
    private boolean appendCloudFilter(StringBuilder sb) {
        boolean hasCloudFilter = false;
        StringBuilder cloud = new StringBuilder();
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            cloud.append(cloudIdBlackList);
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                if (StringUtils.isNotEmpty(cloud.toString())) {
                    cloud.append(',').append(cloudIds);
                } else {
                    cloud.append(cloudIds);
                }
            }
        }

        String cloudStr = cloud.toString();

        if (StringUtils.isNotEmpty(cloudStr)) {
            hasCloudFilter = true;
            sb.append(" WHERE t.cloudl_id NOT IN (").append(cloudStr).append(')');
        }
        return hasCloudFilter;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        IDataModel model = getModel();
        // Any pending edit cancels the close and asks first. Only a clean close releases the edit
        // lock here; a confirmed discard releases it in confirmCallBack.
        boolean ifChanged = StringUtils.isNotEmpty(getPageCache().get("dataChanged"));
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks =
                new ConfirmCallBackListener("beforeCloseConfirm", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();

            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                .loadKDString("返回编辑", "AdminGroupPermPlugin_18", "bos-permission-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出",
                "AdminGroupPermPlugin_19", "bos-permission-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;

            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AdminGroupPermPlugin_20", "bos-permission-formplugin");
            this.getView().showConfirm(msg, model.getChangeDesc(), options, ConfirmTypes.Save, confirmCallBacks,
                btnNameMaps);
            e.setCancel(true);// 取消动作
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String adminGroupStr = (String)customParams.get("adminGroupId");
            // The group lock is held only when the form was opened for editing, so it is released
            // only in that status.
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "beforeCloseConfirm":
                // Only the "exit anyway" answer closes; the cancel answer leaves the form open
                // with its edits.
                if (event.getResult() == MessageBoxResult.Yes) {
                    PermFormCommonUtil.closeClientForm(this.getView());
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    String adminGroupStr = (String)customParams.get("adminGroupId");
                    if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                        MutexHelper.release("perm_useradmingroup", "groupassignperm", adminGroupStr);
                    }
                }
                break;
            default:
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A null return means the picker was closed without a selection, so the grid is left
        // untouched.
        if ("addUser".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection source = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
            // The grid is cleared and refilled from the union of existing and newly picked users,
            // so the row order follows the set's iteration order.
            getModel().deleteEntryData("entryentity");
            if (source == null) {
                return;
            } else {
                getPageCache().put("dataChanged", "true");
                getPageCache().put("extraUser_change", "true");
                String currentExtraUserIds = getPageCache().get("Current_ExtraUser");
                Set<String> extraUserIdsStr =
                    (Set<String>)SerializationUtils.fromJsonString(currentExtraUserIds, Set.class);
                Set<Long> extraUserIds =
                    extraUserIdsStr.stream().map(x -> Long.parseLong(x)).collect(Collectors.toSet());
                Set<String> addUserIds = new HashSet<>(16);// 维护add缓存的区分

                getModel().beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("admin_exception_user");
                for (ListSelectedRow row : source) {
                    Long userId = (Long)row.getPrimaryKeyValue();
                    addUserIds.add(String.valueOf(userId));
                    extraUserIds.add(userId);
                    extraUserIdsStr.add(String.valueOf(userId));
                }
                extraUserIds.forEach(x -> vs.addRow(new Object[] {x}));
                ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("entryentity", vs);

                getModel().endInit();
                getView().updateView("entryentity");
                // Only the newly picked ids go into the pending sets. Users already saved are
                // filtered out by the Origin check in saveExtraUser.
                updateAddCache(addUserIds, true, "user_add_ids");// 更新add缓存
                updateDelCache(addUserIds, false, "user_del_ids");// 更新del缓存
                getPageCache().put("Current_ExtraUser", SerializationUtils.toJsonString(extraUserIdsStr));
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent event) {
        TreeView tv = (TreeView)event.getSource();
        String nodeId = (String)event.getNodeId();
        Boolean checked = event.getChecked();
        String treeViewKey = tv.getKey();
        tv.getTreeState().getFocusNode();
        if ("-1".equals(nodeId)) {
            if (checked) {
                if ("orgtree".equals(treeViewKey)) {
                    this.leftTreeNodeCheckAtRoot(tv, "orgTreeLeftRoot", "orgTreeLeftNodeIds");
                } else if ("adminorgtree".equals(treeViewKey)) {
                    this.leftTreeNodeCheckAtRoot(tv, "AdminOrgTreeLeftRoot", "AdminOrgTreeLeftNodeIds");
                } else if ("selectedorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "15");
                } else if ("selectedadminorgtree".equals(treeViewKey)) {
                    rightTreeNodeCheckAtRoot(tv, "01");
                }
            } else {
                // Unchecking the root clears all client checks as well as the cached ids and
                // checkable marks.
                tv.uncheckNodes(tv.getTreeState().getCheckedNodeIds());
                treeNodeUncheckAtRoot(treeViewKey);
            }
        } else {
            if (checked) {
                if ("orgtree".equals(treeViewKey)) {
                    checkLeftTreeNode(tv, nodeId, "15");
                } else if ("adminorgtree".equals(treeViewKey)) {
                    checkLeftTreeNode(tv, nodeId, "01");
                } else if ("selectedorgtree".equals(treeViewKey)) {
                    boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "15");
                    // A node missing from the org view stops here with the tip already shown.
                    if (!checkSelOrgTreeNode) {
                        return;
                    }
                } else if ("selectedadminorgtree".equals(treeViewKey)) {
                    boolean checkSelOrgTreeNode = checkRightTreeNode(tv, nodeId, "01");
                    if (!checkSelOrgTreeNode) {
                        return;
                    }
                }
            } else {
                uncheckTreeNode(tv, nodeId, treeViewKey);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void uncheckTreeNode(TreeView tv, String nodeId, String treeViewKey) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        Long adminGroupId = Long.parseLong(adminGroupIdStr);

        String nodesCacheKey = null;
        String orgRootNodeCacheKey = null;
        String orgDataCacheKey = null;
        String orgViewType = null;

        if ("orgtree".equals(treeViewKey)) {
            nodesCacheKey = "orgTreeLeftNodeIds";
            orgRootNodeCacheKey = "orgTreeLeftRoot";
            orgDataCacheKey = "_current_BizDatas";
            orgViewType = "15";
        } else if ("adminorgtree".equals(treeViewKey)) {
            nodesCacheKey = "AdminOrgTreeLeftNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
            orgDataCacheKey = "_current_AdminOrgDatas";
            orgViewType = "01";
        } else if ("selectedorgtree".equals(treeViewKey)) {
            nodesCacheKey = "orgTreeRightNodeIds";
            orgRootNodeCacheKey = "orgTreeRightRoot";
            orgDataCacheKey = "_current_BizDatas";
            orgViewType = "15";
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            nodesCacheKey = "AdminOrgTreeRightNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeRightRoot";
            orgDataCacheKey = "_current_AdminOrgDatas";
            orgViewType = "01";
        }

        String orgDataStr = getPageCache().get(adminGroupId + orgDataCacheKey);
        // {"org0_split_org0_split_org0.longnumber,"}
        List<String> orgDatas = new ArrayList<>();
        // An empty JSON array is treated like a missing entry, and the group's saved rows are
        // loaded instead.
        if (StringUtils.isEmpty(orgDataStr) || "[]".equals(orgDataStr)) {  // 缓存中没有组织数据时重新查询
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType);
        } else {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        }
        TreeNode rootNodeCache =
            SerializationUtils.fromJsonString(getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
        Set<String> nodeIds = (Set<String>)SerializationUtils.fromJsonString(getPageCache().get(nodesCacheKey), Set.class);
        
        TreeNode treeNode = rootNodeCache.getTreeNode(nodeId, 100);
        treeNode.setCheckable(false);
        nodeIds.remove(nodeId);
        List<TreeNode> children = treeNode.getChildren();
        // 该节点未展开且没有已加载的子节点时，按长编码把其下级组织一并移除
        if (!treeNode.getIsOpened() && children != null && children.size() == 0) {
            String longNumber = treeNode.getLongNumber();
            if (longNumber == null) {
                // Nodes built by buildSelectedOrgTree or loadUnitTree carry no long number, so it
                // is looked up from the org view.
                Map<String, Object> longInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
                if (longInfo != null) {
                    longNumber = (String)longInfo.get("number");
                }
            }
            for (String orgData : orgDatas) {
                String[] orgDataArr = orgData.split("_split_");
                if (orgDataArr.length < 3) {
                    continue;
                }
                // {"org0_split_org0_split_org0.longnumber,"}
                String orgId = orgDataArr[0];
                String orglongNumber = orgDataArr[2];
                if (!orglongNumber.startsWith(longNumber + '!')) {
                    continue;
                }
                nodeIds.remove(orgId); // 连同子级一起移除
            }
        }
        getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(rootNodeCache));
        getPageCache().put(nodesCacheKey, SerializationUtils.toJsonString(nodeIds));
    }

    /**
     * 点勾右侧的已选业务单元或者已选行政组织，子级自动勾选
     * 
     * @param tv
     * @param nodeId
     * @param orgViewType
     */
    @SuppressWarnings("unchecked")
    public boolean checkRightTreeNode(TreeView tv, String nodeId, String orgViewType) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        String treeNodeIdsCacheKey = null;
        String treeNodeRootCache = null;
        String orgdataCacheKey = null;
        String errMsgNotExist = null;

        if (orgViewType.equals("01")) {
            errMsgNotExist =
                ResManager.loadKDString("视图中不存在该行政组织。", "AdminGroupPermPlugin_21", "bos-permission-formplugin");
            orgdataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            treeNodeIdsCacheKey = "AdminOrgTreeRightNodeIds";
        } else if (orgViewType.equals("15")) {
            errMsgNotExist =
                ResManager.loadKDString("视图中不存在该业务单元。", "AdminGroupPermPlugin_22", "bos-permission-formplugin");
            orgdataCacheKey = adminGroupId + "_current_BizDatas";
            treeNodeRootCache = "orgTreeRightRoot";
            treeNodeIdsCacheKey = "orgTreeRightNodeIds";
        }
        // The org must exist in the view, otherwise there is no long number to cascade from.
        Map<String, Object> map = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));
        if (map == null || map.size() <= 0) {
            this.getView().showTipNotification(errMsgNotExist, Integer.valueOf(7000));
            return false;
        }

        List<String> orgDatas = new ArrayList<>();
        String orgDataStr = getPageCache().get(orgdataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType);
        }
        Set<String> ids = new HashSet<>(100);

        String nodeIdsCache = getPageCache().get(treeNodeIdsCacheKey);
        if (StringUtils.isNotEmpty(nodeIdsCache)) {
            ids = (Set<String>)SerializationUtils.fromJsonString(nodeIdsCache, Set.class);
        }
        ids.add(nodeId);

        TreeNode treeNodeRoot =
            SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
            TreeNode parentNode = treeNodeRoot.getTreeNode(nodeId, 100);
        // The cached node is marked checkable so that its children, loaded later on expand, are
        // auto-checked.
        parentNode.setCheckable(true);

        List<TreeNode> nodeList = new ArrayList<>();
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            if (orgDataArr.length < 3) {
                continue;
            }
            String number = orgDataArr[2]; // 下级的组织longNumber
            if (null != number && number.startsWith(map.get("number") + "!")) {
                TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100);
                if (currentNode != null) {
                    currentNode.setCheckable(true);
                    nodeList.add(currentNode);
                }
                ids.add(orgDataArr[0]);
            }
        }
        
        tv.checkNodes(nodeList);
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
        getPageCache().put(treeNodeIdsCacheKey, SerializationUtils.toJsonString(ids));
        return true;
    }

    /**
     * 勾选左侧树节点后，子级节点也勾选
     * 
     * @param tv
     * @param nodeId
     * @param orgViewType
     */
    @SuppressWarnings("unchecked")
    private void checkLeftTreeNode(TreeView tv, String nodeId, String orgViewType) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(adminGroupParentIdStr)) {
            adminGroupParentIdStr = "0";
        }
        Long adminGroupParentId = Long.parseLong(adminGroupParentIdStr);

        String leftNodesCacheKey = null;
        String orgRootNodeCacheKey = null;

        if (orgViewType.equals("15")) {
            leftNodesCacheKey = "orgTreeLeftNodeIds";
            orgRootNodeCacheKey = "orgTreeLeftRoot";
        } else if (orgViewType.equals("01")) {
            leftNodesCacheKey = "AdminOrgTreeLeftNodeIds";
            orgRootNodeCacheKey = "AdminOrgTreeLeftRoot";
        }
        String leftTreeNodeIdsJson = getPageCache().get(leftNodesCacheKey);
        Set<String> ids = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(leftTreeNodeIdsJson)) {
            ids = (Set<String>)SerializationUtils.fromJsonString(leftTreeNodeIdsJson, Set.class);
        }
        ids.add(nodeId);

        List<Map<String, String>> childrenTreeDatas =
            getOrgChildrenTreeData(Long.parseLong(nodeId), adminGroupParentId, orgViewType);
        TreeNode treeRootFromCache =
            SerializationUtils.fromJsonString(getPageCache().get(orgRootNodeCacheKey), TreeNode.class);
        TreeNode parentTreeNode = treeRootFromCache.getTreeNode(nodeId, 100);
        parentTreeNode.setCheckable(true);

        List<TreeNode> nodes2Check = new ArrayList<>(childrenTreeDatas.size());
        for (Map<String, String> childTreeDataMap : childrenTreeDatas) {
            String currentNodeId = childTreeDataMap.get("id");
            String parentNodeId = childTreeDataMap.get("parentid");
            // Descendants not yet loaded into the cached tree are still recorded by id, so addOrg
            // receives them.
            TreeNode treeNode = treeRootFromCache.getTreeNode(currentNodeId, 100);
            if (treeNode != null) {
                nodes2Check.add(treeNode);
                treeNode.setCheckable(true);
            }
            ids.add(currentNodeId);
        }
        tv.checkNodes(nodes2Check);
        getPageCache().put(orgRootNodeCacheKey, SerializationUtils.toJsonString(treeRootFromCache));
        getPageCache().put(leftNodesCacheKey, SerializationUtils.toJsonString(ids));
    }

    /**
     * 获取组织下一级的组织树数据
     * 
     * @param parentId
     * @return List< Map< String,String > > 可以转成idTree
     */
    public List<Map<String, String>> getOrgChildrenTreeData(long parentId, long adminGroupId, String orgViewType) {

        List<Map<String, String>> orgTreeData = new ArrayList<>(10);
        if (adminGroupId == 0) {
            return orgTreeData;
        }

        String topTree;
        if ("15".equals(orgViewType)) {
            topTree = getPageCache().get("15_super");
        } else {
            topTree = getPageCache().get("01_super");
        }

        String langName = RequestContext.get().getLang().name();
        String entryTableName = "";// t_perm_admingrouporg/t_perm_admingroupbizunit
        String entryKeyField = "forgid";// forgid
        String orgViewTypeValue = "";// orgtree/adminorgtree
        if (orgViewType.equals("01")) {
            entryTableName = "t_perm_admingrouporg";
            // The admin-org view id is 1 as a number, not "01", because it is compared against
            // numeric view ids.
            orgViewTypeValue = "1";
        } else if (orgViewType.equals("15")) {
            entryTableName = "t_perm_admingroupbizunit";
            orgViewTypeValue = "15";
        }

        DynamicObject parentOrg = BusinessDataServiceHelper.loadSingle("bos_org_structure", "longnumber",
            new QFilter[] {new QFilter("view.isdefault", QCP.equals, "1"),
                new QFilter("view", QCP.equals, Long.valueOf(orgViewTypeValue)),
                new QFilter("org.id", QCP.equals, Long.valueOf(parentId))});

        if (parentOrg == null) {
            // This returns an empty list when the parent is not in the default view; callers
            // iterate the result directly.
            return orgTreeData;
        }

        StringBuilder sqlBuilder = new StringBuilder();

        sqlBuilder.append(
            " select DISTINCT os.FORGID org,orgl.fname name,os.fparentid parent,os.fisleaf isleaf, os.FLONGNUMBER longnumber ");
        sqlBuilder.append(" from t_org_structure os ");
        // Without the top-tree flag, the org rows are joined to the group's entry table so the
        // filter on pa.fid below limits the range to that group.
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" left join ").append(entryTableName).append(" pae on pae.").append(entryKeyField)
                .append(" = os.FORGID ");
            sqlBuilder.append(" left join t_perm_admingroup pa on pa.fid = pae.fusergroupid ");
        }
        sqlBuilder.append(" left join t_org_org torg on (torg.fid = os.FORGID and " + "torg.fenable = '1') ")
            .append(" inner join t_org_org_l orgl on (orgl.fid = torg.fid and orgl.flocaleid = '").append(langName)
            .append("') ") // 小心t_org_org_l表存在重复数据
            .append(" where os.FVIEWID ='").append(orgViewTypeValue)
            .append("' and os.FLONGNUMBER like  ? and os.fisfreeze = '0' ");
        if (StringUtils.isEmpty(topTree)) {
            sqlBuilder.append(" and pa.fid = ? ");
        }
        sqlBuilder.append(" order by longnumber ");

        // Parameters follow the placeholder order: the like pattern "longNumber!%" first, then the
        // group id when the range join is present.
        SqlParameter[] params = null;
        if (StringUtils.isEmpty(topTree)) {
            params = new SqlParameter[2];
            params[1] = new SqlParameter(":pa.fid", Types.BIGINT, adminGroupId);
        } else {
            params = new SqlParameter[1];
        }
        // {"org.fid,org.fname,org.fparent,org.fisleaf,org.flongnumber"}
        params[0] = new SqlParameter(":os.FLONGNUMBER", Types.VARCHAR, parentOrg.getString("longnumber") + "!%");
        // The handler fills the list captured from the enclosing method and returns null, so the
        // DB.query result itself is discarded.
        DB.query(DBRoute.basedata, sqlBuilder.toString(), params, new ResultSetHandler<Map<String, String>>() {
            @Override
            public Map<String, String> handle(ResultSet rs) throws KDException {
                try {
                    while (rs.next()) {
                        Map<String, String> map = new HashMap<>();
                        // Rows whose org id is null or empty, such as structure rows without a
                        // matching enabled org, are skipped.
                        if (rs.getString("org") == null) {
                            continue;
                        }
                        if (rs.getString("org") != null && StringUtils.isEmpty(rs.getString("org"))) {
                            continue;
                        }
                        map.put("id", rs.getString("org") == null ? "0" : rs.getString("org"));
                        map.put("name", rs.getString("name") == null ? "" : rs.getString("name"));
                        map.put("parentid", rs.getString("parent") == null ? "0" : rs.getString("parent"));
                        map.put("isleaf", rs.getString("isleaf"));
                        map.put("longnumber", rs.getString("longnumber"));
                        orgTreeData.add(map);
                    }
                    return null;
                } catch (SQLException e) {
                    throw new KDException(e, BosErrorCode.sQL, "Error:" + e.getMessage());
                }
            }
        });
        return orgTreeData;
    }

    /**
     * 
     * @param treeViewKey
     */
    @SuppressWarnings("unchecked")
    private void treeNodeUncheckAtRoot(String treeViewKey) {
        String treeNodeRootCache = null;
        if ("selectedorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeRightRoot";
            getPageCache().remove("orgTreeRightNodeIds");
        } else if ("orgtree".equals(treeViewKey)) {
            treeNodeRootCache = "orgTreeLeftRoot";
            getPageCache().remove("orgTreeLeftNodeIds");
        } else if ("selectedadminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeRightRoot";
            getPageCache().remove("AdminOrgTreeRightNodeIds");
        } else if ("adminorgtree".equals(treeViewKey)) {
            treeNodeRootCache = "AdminOrgTreeLeftRoot";
            getPageCache().remove("AdminOrgTreeLeftNodeIds");
        }
        TreeNode treeNodeRoot =
            SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);
        treeNodeRoot.setCheckable(false);
        List<TreeNode> children = treeNodeRoot.getChildren();
        this.uncheckChildNodes(children);

        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    /**
     * Walks the node list recursively and clears each node's checkable mark. Null or empty child
     * lists end the recursion.
     */
    private void uncheckChildNodes(List<TreeNode> nodes) {
        if (!CollectionUtils.isEmpty(nodes)) {
            nodes.forEach(x -> {
                x.setCheckable(false);
                List<TreeNode> children = x.getChildren();
                uncheckChildNodes(children);
            });
        }
    }

    /**
     * 右侧树被点根节点选中之后，其下级全部勾选
     * 
     * @param tv
     * @param orgViewType
     */
    @SuppressWarnings("unchecked")
    public void rightTreeNodeCheckAtRoot(TreeView tv, String orgViewType) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        Long adminGroupId = Long.parseLong(adminGroupIdStr);
        String treeNodeIdsCacheKey = "";
        String orgDataCacheKey = "";
        String treeNodeRootCache = null;

        if (orgViewType.equals("15")) {
            treeNodeIdsCacheKey = "orgTreeRightNodeIds";
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            treeNodeRootCache = "orgTreeRightRoot";
        } else if (orgViewType.equals("01")) {
            treeNodeIdsCacheKey = "AdminOrgTreeRightNodeIds";
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            treeNodeRootCache = "AdminOrgTreeRightRoot";
        }

        String treeNodeIdsJson = getPageCache().get(treeNodeIdsCacheKey);
        Set<String> treeNodeIds = new HashSet<>(1000);
        if (StringUtils.isNotEmpty(treeNodeIdsJson)) {
            treeNodeIds = (Set<String>)SerializationUtils.fromJsonString(treeNodeIdsJson, Set.class);
        } 

        List<String> orgDatas = new ArrayList<>(100);
        String orgDataStr = getPageCache().get(orgDataCacheKey);
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            if ("orgTreeRightNodeIds".equals(treeNodeIdsCacheKey)) {
                orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, "15");
            } else if ("AdminOrgTreeRightNodeIds".equals(treeNodeIdsCacheKey)) {
                orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, "01");
            }
        }
        TreeNode treeNodeRoot =
            SerializationUtils.fromJsonString(getPageCache().get(treeNodeRootCache), TreeNode.class);

        List<TreeNode> nodes = new ArrayList<>(orgDatas.size());
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            TreeNode currentNode = treeNodeRoot.getTreeNode(orgDataArr[0], 100); // orgId
            if (currentNode != null) {
                nodes.add(currentNode);
                currentNode.setCheckable(true);
            }
            treeNodeIds.add(orgDataArr[0]);
        }
        tv.checkNodes(nodes);
        getPageCache().put(treeNodeIdsCacheKey, SerializationUtils.toJsonString(treeNodeIds));
        getPageCache().put(treeNodeRootCache, SerializationUtils.toJsonString(treeNodeRoot));
    }

    /**
     * 左侧侧树被点根节点选中之后，其下级全部勾选
     * 
     * @param tv
     * @param treeNodeCacheKey
     * @param leftTreeNodesCacheKey
     */
    @SuppressWarnings("unchecked")
    public void leftTreeNodeCheckAtRoot(TreeView tv, String treeNodeCacheKey, String leftTreeNodesCacheKey) {
        String orgTreeLeftNodeIdsJson = getPageCache().get(leftTreeNodesCacheKey);
        Set<String> orgTreeLeftNodeIds = null;
        if (orgTreeLeftNodeIdsJson != null) {
            orgTreeLeftNodeIds = (Set<String>)SerializationUtils.fromJsonString(orgTreeLeftNodeIdsJson, Set.class);
        } else {
            orgTreeLeftNodeIds = new HashSet<>(16);
        }

        String orgTreeRootCache = getPageCache().get(treeNodeCacheKey);
        if (StringUtils.isNotEmpty(orgTreeRootCache)) {
            TreeNode rootOrgNode = SerializationUtils.fromJsonString(orgTreeRootCache, TreeNode.class);
            if (rootOrgNode != null) { // 所有的业务单元或者行政组织都可以去勾选
                rootOrgNode.setCheckable(true);
                List<TreeNode> childNodes_first = rootOrgNode.getChildren();
                if (!CollectionUtils.isEmpty(childNodes_first)) {
                    
                    tv.checkNodes(childNodes_first);
                    for (TreeNode childNode : childNodes_first) {
                        childNode.setCheckable(true);
                        orgTreeLeftNodeIds.add(childNode.getId());
                        // The caches are written inside the loop, before each simulated check, so
                        // a check handler that reads them sees this child already recorded.
                        getPageCache().put(leftTreeNodesCacheKey, SerializationUtils.toJsonString(orgTreeLeftNodeIds));
                        getPageCache().put(treeNodeCacheKey, SerializationUtils.toJsonString(rootOrgNode));
                        // 给根节点的子级在界面树中执行一次子节点勾选的操作，模拟勾选
                        tv.treeNodeCheck(childNode.getParentid(), childNode.getId(), true);
                    }
                }
            }
        }
    }
    
    // 节点展开时会触发该事件
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {

        // Left trees show the superior's range, so expansion uses the parent group id. Right trees
        // use the edited group's own id. The fixed marker parent value maps to 0 as in
        // checkLeftTreeNode.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String adminGroupIdStr = (String)customParams.get("adminGroupId");
        String adminGroupParentIdStr = (String)customParams.get("adminGroupParentId");
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupParentIdStr)) {
            adminGroupParentIdStr = "0";
        }
        Long adminGroupId = Long.parseLong(adminGroupIdStr);

        TreeView tv = (TreeView)e.getSource();
        String nodeId = (String)e.getNodeId();
        String key = tv.getKey();

        switch (key) {
            case "orgtree":
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topBizTree = getPageCache().get("15_super");
                // Top-level groups load children straight from the org service. Other groups
                // filter children from the cached range list.
                if (StringUtils.isNotEmpty(topBizTree)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "15");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeLeftRoot");
                }
                break;
            case "adminorgtree":
                adminGroupId = Long.parseLong(adminGroupParentIdStr);
                String topAdminTree = getPageCache().get("01_super");
                if (StringUtils.isNotEmpty(topAdminTree)) {
                    querySpecificTreeNodeChildren(tv, nodeId, "01");
                } else {
                    commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeLeftRoot");
                }
                break;
            case "selectedorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "15", adminGroupId, "orgTreeRightRoot");
                break;
            case "selectedadminorgtree":
                commonQueryTreeNodeChildren(tv, nodeId, "01", adminGroupId, "AdminOrgTreeRightRoot");
                break;
            default:
                break;
        }
    }

    /**
     * 查询指定层级后面的子级
     * 
     * @param tv
     * @param nodeId
     * @param orgViewType
     */
    public void querySpecificTreeNodeChildren(TreeView tv, String nodeId, String orgViewType) {
        Long orgViewTypeLong = 15L;
        String orgRootCacheKey = null;
        if (orgViewType.equals("15")) {
            orgViewTypeLong = 15L;
            orgRootCacheKey = "orgTreeLeftRoot";
        } else if (orgViewType.equals("01")) {
            orgViewTypeLong = 1L;
            orgRootCacheKey = "AdminOrgTreeLeftRoot";
        }

        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(orgViewTypeLong);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        param.setId(Long.parseLong(nodeId));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        tv.addNodes(childNodes);

        String orgTreeRootStr = getPageCache().get(orgRootCacheKey);
        TreeNode treeNode = null;
        TreeNode orgTreeRoot = null;
        // The literal "null" text covers a root serialized from null by the put at the end of an
        // earlier call.
        if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
            orgTreeRoot = SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
            treeNode = orgTreeRoot.getTreeNode(nodeId, 100);
            if (treeNode.isCheckable()) {
                childNodes.forEach(x -> x.setCheckable(true));
                tv.checkNodes(childNodes);
            }
            treeNode.addChildren(childNodes);
        }
        getPageCache().put(orgRootCacheKey, SerializationUtils.toJsonString(orgTreeRoot));
    }

    /**
     * Builds the children of an expanded node from the cached range list, not from the org
     * service. An in-range entry under the node attaches directly even if its true parent is
     * outside the range. For example, expanding "A" over "A", "A!B", "A!B!C", "A!D!E" yields B and
     * E.
     */
    private void commonQueryTreeNodeChildren(TreeView tv, String nodeId, String orgViewType, Long adminGroupId,
        String treeRootCache) {
        String orgDataCacheKey = null;

        String errorMsgNotInView = null;
        String errorMsgNotInView2 = null;

        // 根据组织级别更新缓存
        if (orgViewType.equals("15")) {
            orgDataCacheKey = adminGroupId + "_current_BizDatas";
            errorMsgNotInView =
                ResManager.loadKDString("该业务单元不在视图中。", "AdminGroupPermPlugin_23", "bos-permission-formplugin");
            errorMsgNotInView2 = ResManager.loadKDString("部分业务单元不在视图中。",
                "AdminGroupPermPlugin_8", "bos-permission-formplugin");
        } else if (orgViewType.equals("01")) {
            orgDataCacheKey = adminGroupId + "_current_AdminOrgDatas";
            errorMsgNotInView =
                ResManager.loadKDString("该行政组织不在视图中。", "AdminGroupPermPlugin_24", "bos-permission-formplugin");
            errorMsgNotInView2 =
                ResManager.loadKDString("部分行政组织不在视图中。", "AdminGroupPermPlugin_10", "bos-permission-formplugin");
        }
        String orgDataStr = getPageCache().get(orgDataCacheKey);
        List<String> orgDatas = new ArrayList<>();
        // An empty array counts as missing, so the group's saved rows are queried instead.
        if (StringUtils.isNotEmpty(orgDataStr) && !"[]".equals(orgDataStr)) {
            orgDatas = SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else {
            orgDatas = queryOrgLongNumberByAdminGroupId(adminGroupId, orgViewType);
        }
        Map<String, Object> checkedNodeLongInfo = OrgServiceHelper.getOrgLongProperty(orgViewType, Long.parseLong(nodeId));

        String checkedNodeLongNumber = (String)checkedNodeLongInfo.get("number");
        if (checkedNodeLongNumber == null) {
            this.getView().showTipNotification(errorMsgNotInView, Integer.valueOf(7000));
            return;
        }

        TreeNode treeRootNodeCache =
            SerializationUtils.fromJsonString(getPageCache().get(treeRootCache), TreeNode.class);
        TreeNode parentTreeNode = treeRootNodeCache.getTreeNode(nodeId, 100);

        int size = orgDatas.size();
        int i = 0;
        List<TreeNode> nodes = new ArrayList<>(10);
        String lastLongNumber = "_";
        for (String orgData : orgDatas) {
            String[] orgDataArr = orgData.split("_split_");
            String orgName = orgDataArr[1];
            if (orgDataArr.length < 3) {
                continue;
            }
            String orgLongNumber = orgDataArr[2];// 业务单元/行政组织的long Number
            if (null == orgLongNumber || orgName == null) {
                this.getView().showTipNotification(errorMsgNotInView2, Integer.valueOf(7000));
                i++;
                continue;
            }
            // The expanded node's own entry is skipped, and so are entries outside its subtree.
            if (orgLongNumber.equals(checkedNodeLongNumber)) { // 数值相等视为本身结点
                i++;
                continue;
            }
            if (!orgLongNumber.startsWith(checkedNodeLongNumber + '!')) { // 不是子级以'nodeLongNumber!'开头
                i++;
                continue;
            }

            // Descendants of a child added earlier are left for that child's own expansion.
            if (orgLongNumber.startsWith(lastLongNumber + '!') || orgLongNumber.equals(lastLongNumber)) {
                i++;
                continue;
            }
            TreeNode node = new TreeNode();
            node.setParentid(nodeId);

            // A child gets an empty child list, which marks it as expandable, when the next entry
            // in the sorted list lies under it.
            if (i + 1 < size) {// 看下一个结点是不是当前结点的子结点
                String nextOrg = orgDatas.get(i + 1);
                String[] orgDataArrNext = nextOrg.split("_split_");
                if (orgDataArrNext.length < 3) {
                    continue;
                }
                String nextLongNumber = orgDataArrNext[2];
                if (nextLongNumber.startsWith(orgLongNumber + '!')) {
                    node.setChildren(new ArrayList<TreeNode>());
                }
            }
            node.setId(orgDataArr[0]); // orgId
            node.setText(orgDataArr[1]); // orgName
            // The long number is kept on the node so uncheckTreeNode can cascade without another
            // lookup.
            node.setLongNumber(orgDataArr[2]);

            nodes.add(node);
            lastLongNumber = orgLongNumber;
            i++;
        }

        tv.addNodes(nodes);
        if (parentTreeNode.isCheckable()) {
            tv.checkNodes(nodes); 
            nodes.stream().forEach(x -> x.setCheckable(true));
        }
        // The cached parent gets the new children only when some were found, which keeps
        // checked-state lookups working for them.
        if (!CollectionUtils.isEmpty(nodes)) {
            parentTreeNode.getChildren().addAll(nodes);
            getPageCache().put(treeRootCache, SerializationUtils.toJsonString(treeRootNodeCache));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    private void save() {
        // All sections are written in one new transaction. A failure marks it for rollback and
        // skips removeCache, so the pending add/delete sets stay in the page cache.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                DynamicObject currentAdminGroup = (DynamicObject)getModel().getValue("usergroup");
                Long adminGroupId = currentAdminGroup.getLong("id");
                Long level = currentAdminGroup.getLong("level");

                String longNumber = currentAdminGroup.getString("longnumber");
                // The like filter on longNumber with a trailing '%' matches this group, its
                // descendants and groups that only share the prefix; only groups whose parent chain
                // reaches this group are kept. Deletes go to the whole set, so removing scope from a
                // group also removes it from its subordinates.
                DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id, parent",
                    new QFilter[] {new QFilter("longNumber", QCP.like, longNumber + '%')}, "longnumber");

                List<Long> adminGroupIds = new ArrayList<>(10);
                adminGroupIds.add(adminGroupId);
                // One pass is enough, because ordering by long number visits each parent before
                // its children. Prefix-only matches are dropped, because their parent never enters
                // the list.
                for (DynamicObject adminGroup : adminGroups) {
                    if (adminGroupIds.contains(adminGroup.getLong("parent.id"))) {
                        adminGroupIds.add(adminGroup.getLong("id"));
                    }
                }
                IPageCache pageCache = this.getPageCache();

                // 分配权限
                String sys_change = pageCache.get("sys_change");
                if (StringUtils.isNotEmpty(sys_change)) {
                    saveSysPerm(adminGroupId, adminGroupIds);
                }
                // 1.业务单元范围
                String biz_change = pageCache.get("biz_change");
                if (StringUtils.isNotEmpty(biz_change)) {
                    saveUnit("15", adminGroupId, adminGroupIds);
                }
                // 2.行政组织范围
                String admin_change = pageCache.get("admin_change");
                if (StringUtils.isNotEmpty(admin_change)) {
                    saveUnit("01", adminGroupId, adminGroupIds);
                }
                // 3.应用范围
                String app_change = pageCache.get("app_change");
                if (StringUtils.isNotEmpty(app_change)) {
                    saveApp(adminGroupId, adminGroupIds);
                }
                // 4.用户异常添加
                String extraUser_change = pageCache.get("extraUser_change");
                if (StringUtils.isNotEmpty(extraUser_change)) {
                    saveExtraUser(adminGroupId);
                }

                // The views and origin caches are refreshed only after every section has been saved.
                if (StringUtils.isNotEmpty(sys_change)) {
                    pageCache.remove("sysTreeRightRoot");
                    initSysRightTree(adminGroupId, level);
                }
                if (StringUtils.isNotEmpty(biz_change)) {
                    pageCache.remove("orgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_BizDatas");
                    buildSelectedOrgTree(adminGroupId, "15", level);
                }
                if (StringUtils.isNotEmpty(admin_change)) {
                    pageCache.remove("AdminOrgTreeRightRoot");
                    pageCache.remove(adminGroupId + "_current_AdminOrgDatas");
                    buildSelectedOrgTree(adminGroupId, "01", level);
                }
                if (StringUtils.isNotEmpty(app_change)) {
                    pageCache.remove("Current_AppData");
                    buildSelectedAppTree(adminGroupId, level);
                }
                if (StringUtils.isNotEmpty(extraUser_change)) {
                    loadExtraUser(adminGroupId);
                }

                removeCache();
                this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "AdminGroupPermPlugin_25", "bos-permission-formplugin"),
                    Integer.valueOf(2000));
            } catch (Exception e) {
                logger.error("管理员权限配置保存失败," + e.getMessage(), e);
                txHandle.markRollback();
                this.getView().showErrorNotification(
                    ResManager.loadKDString("保存失败。", "AdminGroupPermPlugin_26", "bos-permission-formplugin"));
            }
        }
    }

    /**
     * Deletes only pending-delete users that were in the origin snapshot; the others were never
     * saved. Inserts only pending-add users not already in the origin snapshot.
     */
    @SuppressWarnings("unchecked")
    private void saveExtraUser(Long adminGroupId) {
        IPageCache pageCache = this.getPageCache();
        String user_add_set = pageCache.get("user_add_ids");
        String user_del_set = pageCache.get("user_del_ids");
        Set<String> originUser =
            (Set<String>)(SerializationUtils.fromJsonString(pageCache.get("Origin_ExtraUser"), Set.class));

        if (StringUtils.isNotEmpty(user_del_set)) {
            Set<String> delUsersStr = (Set<String>)SerializationUtils.fromJsonString(user_del_set, Set.class);
            Set<String> delUsers = new HashSet<>(originUser);
            delUsers.retainAll(delUsersStr);
            Set<Long> delUserIds =
                delUsers.stream().map(Long::parseLong).collect(Collectors.toSet());
            if (delUserIds.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupadduser",
                    new QFilter[] {new QFilter("usergroup", QCP.in, adminGroupId).and("user", QCP.in, delUserIds)});
            }
        }
        if (StringUtils.isNotEmpty(user_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupadduser");
            Set<String> addUsers = (Set<String>)SerializationUtils.fromJsonString(user_add_set, Set.class);
            addUsers.removeAll(originUser);

            List<DynamicObject> addList = new ArrayList<>(10);
            for (String userId : addUsers) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("user", Long.parseLong(userId));
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void saveApp(Long adminGroupId, List<Long> adminGroupIds) {
        IPageCache pageCache = this.getPageCache();
        String app_add_set = pageCache.get("app_add_ids");
        String app_del_set = pageCache.get("app_del_ids");
        Set<String> originApp = (Set<String>)(SerializationUtils.fromJsonString(pageCache.get("Origin_AppData"), Set.class));

        if (StringUtils.isNotEmpty(app_del_set)) {
            Set<String> appFilter = new HashSet<>(16);
            Set<String> delApps = (Set<String>)SerializationUtils.fromJsonString(app_del_set, Set.class);
            for (String app : delApps) {
                String[] info = app.split("\\|");
                appFilter.add(info[1]);
            }
            if (appFilter.size() > 0) {
                DeleteServiceHelper.delete("perm_admingroupapp",
                    new QFilter[] {new QFilter("usergroup", QCP.in, adminGroupIds).and("app", QCP.in, appFilter)});
            }
        }
        if (StringUtils.isNotEmpty(app_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupapp");
            Set<String> addApps = (Set<String>)SerializationUtils.fromJsonString(app_add_set, Set.class);
            addApps.removeAll(originApp);

            List<DynamicObject> addList = new ArrayList<>(10);
            for (String app : addApps) {
                String[] info = app.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[1]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            // Pruning sits inside the add branch and runs only when there are descendants. It
            // deletes, across the subtree, every app a descendant holds that the edited group does
            // not.
            if (adminGroupIds.size() > 1) {
                Map<String, Object> excessData = getExcessData(APP, adminGroupId, adminGroupIds);
                Set<Long> groupFilter = (Set<Long>)excessData.get(KEY_GROUP);
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<String> appFilter = (Set<String>)excessData.get(KEY_BIZAPP);
                    DeleteServiceHelper.delete("perm_admingroupapp",
                        new QFilter[] {new QFilter("usergroup", QCP.in, adminGroupIds).and("app", QCP.in, appFilter)});
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void saveUnit(String viewType, Long adminGroupId, List<Long> subAdminGroups) {
        String meta;
        String orginDataKey;// 用来去掉没改变的
        String addKey;// 原始add
        String delKey;// 原始del
        int excessType = 0;
        if ("15".equals(viewType)) {
            meta = "perm_admingroupbizunit";
            orginDataKey = "_BizDatas";
            addKey = "biz_add_ids";
            delKey = "biz_del_ids";
            excessType = BIZ;
        } else {
            meta = "perm_admingrouporg";
            orginDataKey = "_AdminOrgDatas";
            addKey = "admin_add_ids";
            delKey = "admin_del_ids";
            excessType = ADMIN;
        }
        IPageCache pageCache = this.getPageCache();
        String add_set = pageCache.get(addKey);
        String del_set = pageCache.get(delKey);
        Set<String> originData =
            (Set<String>)(SerializationUtils.fromJsonString(pageCache.get(adminGroupId + orginDataKey), Set.class));
        Set<String> originOrg = originData.stream().map(x -> x.split("_split_")[0]).collect(Collectors.toSet());

        if (StringUtils.isNotEmpty(del_set)) {
            Set<Long> orgFilter = new HashSet<>(16);
            Set<String> delOrgs = (Set<String>)SerializationUtils.fromJsonString(del_set, Set.class);
            for (String orgId : delOrgs) {
                orgFilter.add(Long.parseLong(orgId));
            }
            if (orgFilter.size() > 0) {
                DeleteServiceHelper.delete(meta,
                    new QFilter[] {new QFilter("usergroup", QCP.in, subAdminGroups).and("org", QCP.in, orgFilter)});
            }
        }
        if (StringUtils.isNotEmpty(add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(meta);
            Set<String> addOrgs = (Set<String>)SerializationUtils.fromJsonString(add_set, Set.class);
            addOrgs.removeAll(originOrg);
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String orgId : addOrgs) {
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("org", orgId);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }

            if (subAdminGroups.size() > 1) {
                Map<String, Object> excessData = getExcessData(excessType, adminGroupId, subAdminGroups);
                Set<Long> groupFilter = (Set<Long>)excessData.get(KEY_GROUP);
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    // Deleting the cross product of offending groups and orgs is exact. Every org
                    // in orgFilter is absent from the edited group, so it is excess in any
                    // descendant that holds it.
                    Set<Long> orgFilter = (Set<Long>)excessData.get(KEY_ORG);
                    DeleteServiceHelper.delete(meta,
                        new QFilter[] {
                            new QFilter("usergroup", QCP.in, groupFilter).and("org", QCP.in, orgFilter)});
                }
            }
        }
    }

    /**
     * 获取下级管理员中超出当前管理员范围的多余权限
     * 
     * @param dataType
     *            1功能权限，2业务单元，3行政组织，4应用
     * @param adminGroupId
     *            管理员ID
     * @param subAdminGroups
     *            所有下级管理员ID集合
     * @return
     */
    private Map<String, Object> getExcessData(int dataType, Long adminGroupId, List<Long> subAdminGroups) {

        StringBuilder adminGroupIdsBf = new StringBuilder();
        for (Long subAdminGroup : subAdminGroups) {
            adminGroupIdsBf.append(subAdminGroup).append(',');
        }
        adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
        String adminGroupIds = adminGroupIdsBf.toString();

        String table = "";
        String field1 = "";
        String field2 = "";
        switch (dataType) {
            case SYS:
                table = "t_perm_admingroupfunperm ";
                field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
                field2 =
                    "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
                break;
            case BIZ:
                table = "t_perm_admingroupbizunit ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case ADMIN:
                table = "t_perm_admingrouporg ";
                field1 = "t1.fusergroupid, t1.forgid ";
                field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
                break;
            case APP:
                table = "t_perm_admingroupapp ";
                field1 = "t1.fusergroupid, t1.fappid ";
                field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
                break;
            default:
                break;
        }

        StringBuilder sql = new StringBuilder().append("SELECT ").append(field1).append("FROM ").append(table)
            .append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds)
            .append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId).append(")");

        return DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, Object>>() {
            @Override
            public Map<String, Object> handle(ResultSet rs) throws Exception {

                Map<String, Object> result = new HashMap<>(16);

                // The result shape follows the data type. An unlisted type returns an empty map,
                // and the callers then find no KEY_GROUP set.
                switch (dataType) {
                    case SYS:
                        Set<Long> sysGroupFilter = new HashSet<>(16);
                        result.put(KEY_GROUP, sysGroupFilter);
                        // Each perm is kept whole as "app|entity|item".
                        Set<String> sysPermFilter = new HashSet<>(100);
                        result.put(KEY_PERMITEM, sysPermFilter);

                        while (rs.next()) {
                            sysGroupFilter.add(rs.getLong("fusergroupid"));
                            sysPermFilter.add(rs.getString("fappid") + '|' + rs.getString("fentitynum") + '|'
                                + rs.getString("fpermitemid"));
                        }
                        break;
                    case BIZ:
                    case ADMIN:
                        Set<Long> orgGroupFilter = new HashSet<>(16);
                        result.put(KEY_GROUP, orgGroupFilter);
                        Set<Long> orgOrgFilter = new HashSet<>(100);
                        result.put(KEY_ORG, orgOrgFilter);
                        while (rs.next()) {
                            orgGroupFilter.add(rs.getLong("fusergroupid"));
                            orgOrgFilter.add(rs.getLong("forgid"));
                        }
                        break;
                    case APP:
                        Set<Long> appGroupFilter = new HashSet<>(16);
                        result.put(KEY_GROUP, appGroupFilter);
                        Set<String> appFilter = new HashSet<>(100);
                        result.put(KEY_BIZAPP, appFilter);
                        while (rs.next()) {
                            appGroupFilter.add(rs.getLong("fusergroupid"));
                            appFilter.add(rs.getString("fappid"));
                        }
                        break;
                    default:
                        break;
                }
                return result;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void saveSysPerm(Long adminGroupId, List<Long> adminGroupIds) {
        IPageCache pageCache = this.getPageCache();
        String sys_add_set = pageCache.get("sys_add_ids");
        String sys_del_set = pageCache.get("sys_del_ids");
        Set<String> originPerm = (Set<String>)(SerializationUtils.fromJsonString(pageCache.get("Origin_SysData"), Set.class));

        if (StringUtils.isNotEmpty(sys_del_set)) {
            Set<String> delPerms = (Set<String>)SerializationUtils.fromJsonString(sys_del_set, Set.class);
            if (delPerms.size() > 0) {
                // Each perm is matched on its app, entity and item together, so only the removed
                // combinations are deleted.
                DeleteServiceHelper.delete("perm_admingroupfunperm",
                    new QFilter[] {
                        new QFilter("usergroup", QCP.in, adminGroupIds).and(buildPermFilter(delPerms))});
            }
        }
        if (StringUtils.isNotEmpty(sys_add_set)) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_admingroupfunperm");
            // Despite its name, this set holds the pending additions.
            Set<String> delPerms = (Set<String>)SerializationUtils.fromJsonString(sys_add_set, Set.class);
            delPerms.removeAll(originPerm);   // 去除没改变的
            List<DynamicObject> addList = new ArrayList<>(10);
            for (String delPerm : delPerms) {
                String[] info = delPerm.split("\\|");
                DynamicObject dynamicObject = new DynamicObject(dataEntityType);
                dynamicObject.set("usergroup", adminGroupId);
                dynamicObject.set("app", info[0]);
                dynamicObject.set("entitynum", info[1]);
                dynamicObject.set("permitem", info[2]);
                addList.add(dynamicObject);
            }
            if (addList.size() > 0) {
                SaveServiceHelper.save(addList.toArray(new DynamicObject[0]));
            }
            if (adminGroupIds.size() > 1) {
                // 多级管理员，下级超出当前管理员范围的权限需要删除
                Map<String, Object> excessData = getExcessData(SYS, adminGroupId, adminGroupIds);
                Set<Long> groupFilter = (Set<Long>)excessData.get(KEY_GROUP);
                if (!CollectionUtils.isEmpty(groupFilter)) {
                    Set<String> permItemFilter = (Set<String>)excessData.get(KEY_PERMITEM);
                    DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[] {
                        new QFilter("usergroup", QCP.in, groupFilter).and(buildPermFilter(permItemFilter))});

                }
            }
        }
    }

    /**
     * ORs one app, entity and item conjunction per key. An empty set returns null, so callers pass
     * only non-empty sets.
     */
    private QFilter buildPermFilter(Set<String> perms) {
        QFilter permFilter = null;
        for (String perm : perms) {
            String[] info = perm.split("\\|");
            QFilter filter = new QFilter("app", QCP.equals, info[0]).and("entitynum", QCP.equals, info[1])
                .and("permitem", QCP.equals, info[2]);
            permFilter = permFilter == null ? filter : permFilter.or(filter);
        }
        return permFilter;
    }

    /**
     * 清理缓存
     */
    private void removeCache() {
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.remove("dataChanged");
        // sys
        pageCache.remove("sys_change");
        pageCache.remove("sys_add_ids");
        pageCache.remove("sys_del_ids");
        // biz
        pageCache.remove("biz_change");
        pageCache.remove("biz_add_ids");
        pageCache.remove("biz_del_ids");
        // admin
        pageCache.remove("admin_change");
        pageCache.remove("admin_add_ids");
        pageCache.remove("admin_del_ids");
        // app
        pageCache.remove("app_change");
        pageCache.remove("app_add_ids");
        pageCache.remove("app_del_ids");
        // extraUser
        pageCache.remove("extraUser_change");
        pageCache.remove("user_add_ids");
        pageCache.remove("user_del_ids");
        CacheMrg.clearAllCache();
    }
}
