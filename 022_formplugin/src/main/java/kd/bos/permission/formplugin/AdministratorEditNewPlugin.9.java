package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;

public class AdministratorEditNewPlugin extends AbstractFormPlugin
        implements TreeNodeQueryListener, TreeNodeClickListener, TreeNodeCheckListener, BeforeF7SelectListener,
        TabSelectListener {
    private static final Log logger = LogFactory.getLog(AdministratorEditPlugin.class);

    /*
     * 初始化管理员树
     */
    private boolean initSuperAdminTree(boolean isClick) {
        QFilter adminTypeFilter = getAdminTypeFilter();
        String userId = RequestContext.get().getUserId();
        TreeView adminTree = this.getView().getControl("administratortree");
        adminTree.deleteAllNodes();
        // 查询系统根管理员
        QFilter superadministratorfilter = new QFilter("type", "=", "10");
        DynamicObject superAdmin = null;
        try {
            superAdmin = BusinessDataServiceHelper.loadSingle("perm_admin", "id, user",
                    new QFilter[] {adminTypeFilter, superadministratorfilter});
        } catch (Exception e) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！",
                "AdministratorEditNewPlugin_51", "bos-permission-formplugin", new Object[0]));
            logger.error("initSuperAdminTree方法通过loadSingleFromCache查询根管理员出现异常", e);
            return false;
        }
        if (superAdmin == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("未找到根管理员，请修复数据记录！",
                "AdministratorEditNewPlugin_51", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        this.getPageCache().put("superAdminId", superAdmin.getString("id"));
        // 查询当前管理员
        DynamicObject curAdmin = null;
        // When the current user is the root admin, curAdmin is the same object as superAdmin. The
        // checks below compare references to decide whether an extra level for the current admin
        // is needed.
        if (!superAdmin.getString("user_id").equals(userId)) {
            try {
                curAdmin =
                        BusinessDataServiceHelper.loadSingle("perm_admin", "id, user, parent",
                                new QFilter[] {adminTypeFilter, new QFilter("user", "=", Long.valueOf(userId))});
            } catch (Exception e) {
                logger.error("initSuperAdminTree方法通过loadSingleFromCache查询当前管理员出现异常", e);
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！",
                            "AdministratorEditNewPlugin_52", "bos-permission-formplugin", new Object[0]));
                return false;
            }
            if (null == curAdmin) {
                this.getView()
                    .showErrorNotification(
                        ResManager.loadKDString("未找到当前管理员记录，请修复数据记录！",
                            "AdministratorEditNewPlugin_52", "bos-permission-formplugin", new Object[0]));
                return false;
            }
        } else {
            curAdmin = superAdmin;
        }

        // 构建根管理员树节点
        TreeNode rootNode = new TreeNode();
        DynamicObject superAdminUser = (DynamicObject)superAdmin.get("user");
        rootNode.setParentid("");
        rootNode.setId(superAdmin.getString("id"));
        rootNode.setText(superAdminUser.getString("name"));
        rootNode.setIsOpened(true);
        rootNode.setData(superAdminUser.getLong("id"));

        // 构建当前管理员树节点
        TreeNode curAdminNode = null;
        // For a non-root user the tree is root, then the current admin, then its subordinates, and
        // the parent field of the model is filled from the current admin.
        if (curAdmin != superAdmin) {
            DynamicObject curAdminUser = curAdmin.getDynamicObject("user");
            curAdminNode =
                    new TreeNode(superAdmin.getString("id"), curAdmin.getString("id"), curAdminUser.getString("name"));
            curAdminNode.setIsOpened(true);
            curAdminNode.setData(curAdminUser.getLong("id"));
            // 给model赋值
            if (curAdmin.getDynamicObject("parent") != null && null != curAdmin.getDynamicObject("parent").getPkValue()) {
                String parentid = curAdmin.getDynamicObject("parent").getPkValue().toString();
                this.getModel().setValue("parent", parentid);
            }
            rootNode.addChild(curAdminNode);
        }
        // 构建下级管理员树节点
        Set<Map<String, String>> datas = getAdminisByParentId(curAdmin.getString("id"));
        Iterator<Map<String, String>> nodeInfo = datas.iterator();
        while (nodeInfo.hasNext()) {
            TreeNode newNode = new TreeNode();
            Map<String, String> nodeData = (Map<String, String>)nodeInfo.next();
            newNode.setParentid(curAdmin.getString("id"));
            newNode.setId(nodeData.get("id"));
            newNode.setText(nodeData.get("name"));
            // An empty child list marks a node that has children so it can be expanded later.
            // isleaf may come back as "false" or "0".
            if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
                newNode.addChildren(new ArrayList());
            }
            newNode.setExpend(true);
            if (curAdmin != superAdmin) {
                curAdminNode.addChild(newNode);
                continue;
            }
            rootNode.addChild(newNode);
        }
        adminTree.addNode(rootNode);
        adminTree.focusNode(rootNode);

        IPageCache pageCache = this.getPageCache();
        // The serialized tree lets addNodesToParent find a parent by id when subordinate admins
        // are loaded later.
        pageCache.put("adminTreeRootCache", SerializationUtils.toJsonString(rootNode));

        // Simulating a click on the current admin loads its details right after the tree is built.
        if (isClick) {
            adminTree.treeNodeClick("", curAdmin.getString("id"));
        }
        return true;
    }

    /**
     * 初始化业务单元树
     */
    private void initBizUnitTree() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(15l);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById(param);

        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        // "-1" is a placeholder root id and not a real org.
        rootNode.setId("-1");
        rootNode.setText(
                ResManager.loadKDString("待选业务单元", "AdministratorEditNewPlugin_41", "bos-permission-formplugin"));
        rootNode.addChildren(new ArrayList());
        rootNode.setIsOpened(true);
        // firstOrgNode is added by reference, so the children set on it below also appear in the
        // serialized root cached at the end.
        rootNode.addChild(firstOrgNode);
        if (firstOrgNode == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("获取业务单元根组织失败，请确认业务单元视图是否正确。",
                    "AdministratorEditNewPlugin_53", "bos-permission-formplugin", new Object[0]));
            return;
        }
        param.setId(Long.parseLong(firstOrgNode.getId()));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren(param);
        firstOrgNode.setChildren(childNodes);
        TreeView tv = this.getControl("orgtree");
        tv.deleteAllNodes();
        tv.addNode(rootNode);
        // The parent id is set to the placeholder "-1" so the view attaches the org root under the
        // placeholder node.
        firstOrgNode.setParentid("-1");
        tv.addNode(firstOrgNode);
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(rootNode));//缓存已经加载的树的组织层级，记录加载的组织节点
    }

    /*
     * 初始化行政组织树
     */
    private void initAdminOrgTree() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewId(1l);
        param.setIncludeDisable(false);
        param.setIncludeFreeze(false);
        TreeNode firstOrgNode = OrgUnitServiceHelper.getTreeRootNodeById((OrgTreeParam)param);

        TreeNode rootNode = new TreeNode();
        rootNode.setParentid("");
        rootNode.setId("-1");
        rootNode.setText(
                ResManager.loadKDString("待选行政组织", "AdministratorEditNewPlugin_43", "bos-permission-formplugin"));
        rootNode.setIsOpened(true);
        rootNode.addChild(firstOrgNode);
        if (firstOrgNode == null) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("获取行政组织根节点失败，请联系技术人员修复数据。",
                    "AdministratorEditNewPlugin_54", "bos-permission-formplugin", new Object[0]));
            return;
        }
        param.setId(Long.parseLong(firstOrgNode.getId()));
        param.setOrderBy("longNumber");
        List<TreeNode> childNodes = OrgUnitServiceHelper.getTreeChildren((OrgTreeParam)param);
        firstOrgNode.setChildren(childNodes);
        TreeView tv = this.getControl("adminorgtree");
        tv.deleteAllNodes();
        tv.addNode(rootNode);
        // 根组织节点挂到待选根节点下
        firstOrgNode.setParentid("-1");
        tv.addNode(firstOrgNode);
        getPageCache().put("AdminOrgTreeLeftRoot", SerializationUtils.toJsonString(rootNode));
    }

    /*
     * 初始化应用树型
     */

    private void initAppTree(String treeViewKey, String adminId) {
        boolean needLoadFromDB = true;
        TreeNode rootNode = new TreeNode();
        if (treeViewKey.equals("selectedapptree")) {
            // Only the selected app tree is cached, one entry per admin. A cache hit skips the
            // database.
            String appDataCache = getPageCache().get(adminId + "_AppDatas");
            if (StringUtils.isNotEmpty(appDataCache)) {
                rootNode = (TreeNode)SerializationUtils.fromJsonString(appDataCache, TreeNode.class);
                needLoadFromDB = false;
            }
        }
        // adminId为-1时不从数据库中加载
        if ("-1".equals(adminId)) {
            needLoadFromDB = false;
        }
        if (needLoadFromDB) {
            rootNode = queryAppRootNodeByAdmin(adminId, treeViewKey);
            // Results are cached only for a non-empty adminId, so an empty id never creates a
            // cache entry.
            if (StringUtils.isNotEmpty(adminId) && treeViewKey.equals("selectedapptree")) {
                getPageCache().put(adminId + "_AppDatas", SerializationUtils.toJsonString(rootNode));
            }
        }

        TreeView tv = this.getControl(treeViewKey);
        tv.deleteAllNodes();
        tv.addNode(rootNode);

    }

    /*
     * 初始化选中节点的基本信息
     */
    private void showBaseInfo(QFilter filter) {
        QFilter[] filters = {filter, getAdminTypeFilter()};
        DynamicObject admin = BusinessDataServiceHelper.loadSingle("perm_admin", "id,user,type", filters);
        DynamicObject user = (DynamicObject)admin.get("user");
        this.getModel().setValue("user", user.getPkValue());
        this.getModel().setValue("type", admin.get("type"));
    }

    /**
     * 根据节点id获取管理员列表信息
     * 
     * @param parentId 父节点的id
     */
    private Set<Map<String, String>> getAdminisByParentId(String parentId) {
        String langStr = RequestContext.get().getLang().name();
        QFilter adminTypeFilter = getAdminTypeFilter();
        // 查询下级管理员
        QFilter superadministratorfilter = new QFilter("parent", "=", parentId);
        DynamicObject[] userCollection =
                BusinessDataServiceHelper.load("perm_admin", "id, user, isleaf", new QFilter[] {superadministratorfilter,
                        adminTypeFilter});
        // Admins without a user are skipped. The result is a hash set, so subordinates come back
        // in no fixed order.
        Set<Map<String, String>> administratorSet = new HashSet<>();
        for (DynamicObject administratorObject : userCollection) {
            Map<String, String> map = new HashMap<>();
            DynamicObject user = (DynamicObject)administratorObject.get("user");
            if (user == null) {
                continue;
            }
            map.put("isleaf", administratorObject.getString("isleaf"));
            map.put("id", administratorObject.getString("id"));
            // Names are taken in the language of the current request.
            map.put("name", ((ILocaleString)user.get("name")).get(langStr));
            administratorSet.add(map);
        }
        return administratorSet;
    }

    private boolean addNodesToParent(Collection<Map<String, String>> dataInfo, TreeView treeView, String parentNodeId) {
        Iterator<Map<String, String>> nodeInfo = dataInfo.iterator();
        List<TreeNode> nodes = new ArrayList<>(dataInfo.size());
        TreeNode treeNode = null;
        String orgTreeRootStr = getPageCache().get("orgTreeLeftRoot");
        TreeNode orgTreeRoot = null;
        // The org tree root may be stored as the text "null" when no org tree was loaded, because
        // the serialized root is always written back below.
        if (StringUtils.isNotEmpty(orgTreeRootStr) && !"null".equals(orgTreeRootStr)) {
            orgTreeRoot = (TreeNode)SerializationUtils.fromJsonString(orgTreeRootStr, TreeNode.class);
            int maxDepth = 100;
            // Only nodes within 100 levels of the cached root can be found. If the parent is not
            // found, org nodes are still sent to the view but are not added to the cache.
            treeNode = orgTreeRoot.getTreeNode(parentNodeId, maxDepth);
        }
        String adminTreeRootJson = getPageCache().get("adminTreeRootCache");
        TreeNode adminTreeRoot = (TreeNode)SerializationUtils.fromJsonString(adminTreeRootJson, TreeNode.class);
        TreeNode adminParentNode = adminTreeRoot.getTreeNode(parentNodeId, 100);
        TreeNode firstChildNode = null;
        while (nodeInfo.hasNext()) {
            TreeNode newNode = new TreeNode();
            Map<String, String> nodeData = (Map<String, String>)nodeInfo.next();
            String nodeId = nodeData.get("id");
            // An id of "0" never becomes a tree node.
            if ("0".equals(nodeId)) { // 跳过id为0的节点
                continue;
            }
            newNode.setParentid(parentNodeId);
            newNode.setId(nodeId);
            newNode.setText(nodeData.get("name"));
            if ("false".equals(nodeData.get("isleaf")) || "0".equals(nodeData.get("isleaf"))) {
                newNode.addChildren(new ArrayList());
            }
            if (treeView.getKey().equals("orgtree")) {
                if (null != treeNode) {
                    treeNode.addChild(newNode);
                }

            } else if (treeView.getKey().equals("administratortree")) {
                adminParentNode.addChild(newNode);
                if (firstChildNode == null) {
                    firstChildNode = newNode;
                }
            }
            nodes.add(newNode);

            if ("administratortree".equals(treeView.getKey())) {
                // Returning false here stops before the caches are written back, so the cached
                // trees keep their earlier content.
                boolean refreshPageCache = refreshPageCache(newNode, true, false);
                if (!refreshPageCache) {
                    return false;
                }
            } else if ("orgtree".equals(treeView.getKey())) {
                treeView.checkNode(newNode);
            }
        }
        // Both caches are rewritten on every call, even when only one tree changed, so that nodes
        // added here can be found as parents on later expansions.
        getPageCache().put("orgTreeLeftRoot", SerializationUtils.toJsonString(orgTreeRoot));
        getPageCache().put("adminTreeRootCache", SerializationUtils.toJsonString(adminTreeRoot));
        treeView.addNodes(nodes);
        // Clicking the first new child selects and shows that admin right after its parent is
        // expanded.
        if (firstChildNode != null) {
            treeView.focusNode(firstChildNode);
            treeView.treeNodeClick(firstChildNode.getParentid(), firstChildNode.getId());
        }

        return true;
    }

    /*
     * 调整管理员所分管的组织并刷新已选组织树
     */
    private void adjustOrg(boolean isAdd, String orgViewType, Set<String> nodeIds) {
        adjustEntry(nodeIds, isAdd, orgViewType);
        buildSelectedOrgTree(orgViewType);
    }

    private void adjustEntry(Set<String> nodeIds, final boolean isAdd, String orgViewType) {
        String langName = RequestContext.get().getLang().name();
        String orgCacheKeySuffix = null;

        // "15" matches the business unit view used by initBizUnitTree and "01" the administrative
        // org view, so each view keeps a separate cache entry per admin.
        if (orgViewType.equals("15")) {
            orgCacheKeySuffix = "_orgDatas";
        } else if (orgViewType.equals("01")) {
            orgCacheKeySuffix = "_AdminOrgDatas";
        }

        List<String> orgDatas = new ArrayList();
        String adminId = (String)getModel().getValue("admintreefocus");
        String orgDataStr = getPageCache().get(adminId + orgCacheKeySuffix);
        // The cache takes precedence over the database, and an empty adminId leaves the list
        // empty.
        if (StringUtils.isNotEmpty(orgDataStr)) {
            orgDatas = (List<String>)SerializationUtils.fromJsonStringToList(orgDataStr, String.class);
        } else if (StringUtils.isNotEmpty(adminId)) {
            orgDatas = queryOrgLongNumberByAdmin(adminId, orgViewType);
        }

        if (isAdd) {
            StringBuilder sb = new StringBuilder();
            List<Object> orgIdParams = new ArrayList<>();
            Iterator<String> iterator = nodeIds.iterator();
            while (iterator.hasNext()) {
                orgIdParams.add(Long.valueOf(iterator.next()));
                sb.append("?,");
            }
            // nodeIds must hold at least one id, because this drops the trailing comma of the
            // placeholder list and an empty set leaves nothing to drop. Each id must parse as a
            // long.
            sb.deleteCharAt(sb.length() - 1);// 去掉最后一个“，”
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT os.forgid,o.fname,os.flongnumber FROM t_org_org_l o ");
            sql.append(" left join T_ORG_Structure os on (o.fid=os.forgid and o.flocaleid = ?) ");
            sql.append(" left join t_org_viewschema ov on ov.fid = os.fviewid ");
            sql.append(" where  ov.FTREETYPE = ? and ov.FISDEFAULT = '1' ");
            sql.append(" and o.fid in (").append(sb).append(')');
            sql.append(" and o.FLOCALEID=? ");
            sql.append(" order by os.flongnumber ");
            // The parameters must follow the placeholder order: the locale for the join, the tree
            // type, one value per org id, then the locale again for the final filter.
            List<Object> params = new ArrayList<>();
            params.add(langName);
            params.add(orgViewType);
            params.addAll(orgIdParams);
            params.add(langName);
            Set<String> orgAddDatas = (Set<String>)DB.query(DBRoute.basedata, sql.toString(), params.toArray(),
            // 每条记录拼接为 组织id_split_名称_split_长编码
            new ResultSetHandler<Set<String>>() {
                public Set<String> handle(ResultSet rs) throws SQLException {
                    Set<String> set = new HashSet<>(1000);
                    while (rs.next()) {
                        String orgsAndLongNumber =
                                rs.getString(1) + "_split_" + rs.getString(2) + "_split_" + rs.getString(3);
                        set.add(orgsAndLongNumber);
                    }
                    return (Set<String>)set;
                }
            });
            
            // Merging through a set drops entries whose id, name and long number text are all
            // equal, but it loses the order, so the list is sorted again below.
            Set<String> orgDatas_ = new HashSet<>(orgDatas);
            orgDatas_.addAll(orgAddDatas);
            orgDatas = new ArrayList<String>(orgDatas_);
            // 按长编码排序
            orgDatas.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    String[] orgFromArr = o1.split("_split_");
                    String[] orgToArr = o2.split("_split_");
                    if (orgFromArr.length >= 3 && orgToArr.length >= 3) {
                        String orgId1 = orgFromArr[2];
                        String orgId2 = orgToArr[2];
                        return orgId1.compareTo(orgId2);
                    }
                    return 0;
                }
                
            });
        }
        // The list is written back even when isAdd is false. The first call per admin then stores
        // what was read from the database, and later calls read the cache instead.
        getPageCache().put((adminId + (String)orgCacheKeySuffix), SerializationUtils.toJsonString(orgDatas));
    }

}
