/*
 * Backs a user list whose left pane is a lazily loaded organization tree with an extra branch for
 * business-partner user types. initializeTree picks either a partner-type root or an organization
 * root. refreshNode supplies children on expansion and adds an unassigned-department node and,
 * when allowed, a partner node under the root. buildTreeListFilter turns the clicked node into
 * department and user-type filters, and setFilter further limits rows to the subtree of a
 * configured root organization. State passes between requests through the page cache:
 * afterCreateNewData parses the custom parameters once and caches flags that refreshNode and
 * getOtherUserTypeNode read later.
 */
package kd.bos.sec.user.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.task.SynDingTalkTask;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 人员分组树列表插件
 */
public class UserTreeListPlugin extends StandardTreeListPlugin implements ListRowClickListener {
    /**
     * Logger used only for the debug line in initRootNode that records the left tree's root node
     * id.
     */
    private static final Log log = LogFactory.getLog(UserTreeListPlugin.class);
    /**
     * 组织视图类型(管理视图)
     */
    private static final String orgViewType = "01";
    /**
     * Id of the synthetic node for users without a department; refreshNode gives it no children
     * and buildTreeListFilter maps it to a null-department filter.
     */
    private static final String NO_ORG = "noOrg";
    /**
     * Label of the NO_ORG node, loaded per instance through ResManager so it follows the request
     * language.
     */
    private String NODE_NAME_UNKNOWN = ResManager.loadKDString("未分配部门", "UserTreeListPlugin_0", "bos-sec-user");

    /**
     * Id of the partner root node and prefix of every partner-type child id, e.g. type id 7 gives
     * "externalUserType7"; the code tests startsWith, so any id carrying this prefix is treated as
     * part of the partner branch. The same text is also the page cache key for the allowed partner
     * types.
     */
    public static final String NODE_ID_EXTERNAL_USER_TYPE = "externalUserType";
    /**
     * Custom-parameter key under which buildTreeListFilter stores the id of the clicked partner
     * node.
     */
    public static final String EXTERNAL_NODE_ID = "buildTreeListFilter_External_nodeId";
    /**
     * Custom-parameter key holding the user-type id list chosen for the current node; the stored
     * value may be null.
     */
    public static final String BUILD_TREE_USERTYPE_FILTER = "buildTreeUserTypeFilter";

    /**
     * Page cache entry that beforeShowAddNewPage removes before an add-new bill form opens;
     * nothing in this class writes it.
     */
    private static final String CACHE_CHARGE_USER = "cache_charge_user";

    /**
     * Both the custom-parameter name and the page cache key for the organization to highlight;
     * initAdminOrgRootTreeNode caches it and focusInitOrgTreeNode consumes it.
     */
    private static final String PARAM_INIT_ORG_ID = "initOrgId";
    /**
     * Custom parameter naming the organization to use as tree root; addSubOrgFilter and showAllOrg
     * also read it.
     */
    private static final String PARAM_INIT_ROOT_ORG_ID = "initRootOrgId";
    private static final String CHECKBOX_SHOWALLORG = "showallorg";
    private static final String PARAM_IS_INCLUDE_ALLSUB = "isIncludeAllSub";
    private static final String CHK_INCLUDE_CHILD = "chkincludechild";
    private static final String IS_SHOW_DISABLED = "isshowdisabled";
    /**
     * F7 style value for which addOrgByListFilterParameter narrows the department children by the
     * list's filters; any other style skips that step.
     */
    private static final int F7_STYLE_CONTROLLED = 3;
    private static final String BTN_BAR_SHARE = "bar_share";
    /**
     * Department property inside the user's entry rows; every department filter in this class is
     * built on this path.
     */
    private static final String PROP_ENTRY_ENTITY_DPT = "entryentity.dpt";

    //当前操作是否是快速查询产生的
    private boolean isFilterContainerSearchClick;

    /**
     * 初始化左边组织树
     */
    @Override
    public void initializeTree(EventObject e) {
        // Choosing between the partner-only root and the organization root happens once here;
        // isOnlyShowExternalUser also writes its result to the page cache as a side effect.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (this.isOnlyShowExternalUser(customParams)) {
            //仅显示商务伙伴人员，设置外部用户根节点
            this.initExternalUserRootTreeNode();
        } else {
            //初始化左边组织树
            this.initAdminOrgRootTreeNode(customParams);
        }
    }

    /**
     * parseCustomParams fills the page cache flags that refreshNode and getOtherUserTypeNode read;
     * if they are absent, refreshNode adds no partner node under the root.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //获取自定义入参数据
        this.parseCustomParams();

        //根据系统参数，显示"分享到云之家"按钮，启用"同步到钉钉"按钮
        this.initButtonBySystemParam();
    }

    /**
     * Reads the cached application parameters and hides or enables toolbar buttons; a missing key
     * counts as the feature being off.
     */
    private void initButtonBySystemParam() {
        Map<String, Object> paramMap = BaseAppParameterServiceHelper.getParameterFromCache();

        //是否启用第三方平台，选择"不同步"时隐藏"云平台同步"
        Object syncMode = paramMap.get("syncmode");
        // A blank sync mode hides the share button in the same way "1" does; any other value keeps
        // it visible and only switches whether it is enabled.
        if (!StringUtils.isBlank(syncMode) && !"1".equals(syncMode.toString())) {//1:不同步
            String loginUserId = RequestContext.get().getUserId();
            if ("1".equals(loginUserId)) {//超级管理员不可设置云平台同步
                this.getView().setEnable(Boolean.FALSE, new String[]{BTN_BAR_SHARE});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{BTN_BAR_SHARE});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_BAR_SHARE});
        }

        //启用钉钉平台
        Object isenableding = paramMap.get("isenableding");
        // Boolean.parseBoolean accepts only the text "true" ignoring case, so "TRUE" keeps the
        // button visible while "1" or "yes" hides it; the same rule applies to the two checks
        // below.
        if (StringUtils.isBlank(isenableding) || !Boolean.parseBoolean(isenableding.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_synding"});
        }

        //启用企业微信
        Object isenablewxqyh = paramMap.get("isenablewxqyh");
        if (StringUtils.isBlank(isenablewxqyh) || !Boolean.parseBoolean(isenablewxqyh.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_synwxqyh"});
        }


        //启用WeLink
        Object isenablewelink = paramMap.get("isenablewelink");
        if (StringUtils.isBlank(isenablewelink) || !Boolean.parseBoolean(isenablewelink.toString())) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_synwelink"});
        }
    }

    /**
     * 获取自定义入参数据。
     */
    private void parseCustomParams() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null) {
            return;
        }
        // A local that is passed by value, so the reassignments inside parseExternalUserTypeParam
        // do not flow back here.
        boolean isShowOtherTypeNode = false;
        String isShowOtherTypeNodeCache = this.getPageCache().get("isShowOtherTypeNode");
        // A non-blank cached flag means an earlier request already parsed the parameters, so the
        // checkbox setting and cache writes below run only once per page.
        if (StringUtils.isNotBlank(isShowOtherTypeNodeCache)) {
            return;
        }

        // Also writes the isOnlyShowExternalUser flag to the page cache.
        boolean isOnlyShowExternalUser = this.isOnlyShowExternalUser(customParams);
        //是否包含全部下级
        this.parseIncludeSubAllParam(customParams);

        this.parseExternalUserTypeParam(customParams, isOnlyShowExternalUser, isShowOtherTypeNode);
    }
    /**
     * 是否包含全部下级，集团模式下默认包含
     */
    private void parseIncludeSubAllParam(Map<String, Object> customParams) {
        // Galaxy mode forces the option on; otherwise only a value whose text is "true" in any
        // case turns it on, e.g. a Boolean true or the string "TRUE".
        boolean isIncludeAllSub = false;
        //是否是集团模式
        if (RunModeServiceHelper.isGalaxyMode()) {
            isIncludeAllSub = true;
        } else {

            Object isIncludeAllSubObj = customParams.get(PARAM_IS_INCLUDE_ALLSUB);
            if (StringUtils.isNotBlank(isIncludeAllSubObj)) {
                isIncludeAllSub = Boolean.parseBoolean(customParams.get(PARAM_IS_INCLUDE_ALLSUB).toString());
            }
        }
        // The checkbox is only ever ticked here; a false result leaves the field's existing value
        // untouched.
        if (isIncludeAllSub) {
            this.getView().getModel().setValue(CHK_INCLUDE_CHILD, Boolean.TRUE);
            this.getView().updateView(CHK_INCLUDE_CHILD);
        }
    }

    /**
     * Decides whether the partner node appears and which types it lists. For a lookup with
     * externalUserType "5,6" the cache gets "5,6"; for a lookup without that parameter the node
     * shows only when partner-only mode is on, with "all"; outside a lookup the partner view
     * permission decides, again with "all".
     */
    private void parseExternalUserTypeParam(Map<String, Object> customParams, boolean isOnlyShowExternalUser, boolean isShowOtherTypeNode) {
        Object externalUserType = "all";
        if (this.isUserF7()) {
            Object externalUserTypeParam = customParams.get("externalUserType");
            if (StringUtils.isBlank(externalUserTypeParam)) {
                if (isOnlyShowExternalUser) {
                    isShowOtherTypeNode = true;
                }
            } else {
                isShowOtherTypeNode = true;
                externalUserType = externalUserTypeParam.toString();
            }
        } else {
            isShowOtherTypeNode = UserOperationUtils.hasViewPermissionOfBizPartner(this.getPageCache());
        }
        // When the node is hidden the externalUserType entry is removed, so
        // getExternalUserTypeFilter returns null and the partner branch yields no type nodes.
        if (isShowOtherTypeNode) {
            //是否显示其它类型人员
            this.getPageCache().put("externalUserType", externalUserType.toString().trim());
        } else {
            this.getPageCache().remove("externalUserType");
        }
        // Written unconditionally; its presence is the marker parseCustomParams checks to skip
        // later parsing.
        this.getPageCache().put("isShowOtherTypeNode", Boolean.toString(isShowOtherTypeNode));
    }

    /**
     * The parameter value must be a Boolean object: it is cast, not parsed. The result is cached
     * on every call, including calls from getFocusNodeIdByUserType.
     */
    private boolean isOnlyShowExternalUser(Map<String, Object> customParams) {
        boolean isOnlyShowExternalUser = false;
        if (customParams != null) {
            //是否仅显示商务伙伴人员
            Object isOnlyShowExternalUserParam = customParams.get("isOnlyShowExternalUser");
            if (StringUtils.isNotBlank(isOnlyShowExternalUserParam)) {
                isOnlyShowExternalUser = (Boolean) isOnlyShowExternalUserParam;
            }
        }
        this.getPageCache().put("isOnlyShowExternalUser", Boolean.toString(isOnlyShowExternalUser));

        return isOnlyShowExternalUser;
    }

    private void initExternalUserRootTreeNode() {
        // The root has an empty parent id; initRootNode replaces its children with an empty list
        // so the type nodes load through refreshNode, and passing true hides the
        // show-all-organization checkbox.
        TreeNode root = new TreeNode("", NODE_ID_EXTERNAL_USER_TYPE, this.getExternalUserTypeNodeName(), true);
        root.setIsOpened(true);
        this.initRootNode(root, true);
    }

    private String getExternalUserTypeNodeName() {
        return ResManager.loadKDString("商务伙伴人员","UserTreeListPlugin_1",
                "bos-sec-user");
    }

    /**
     * 初始化左边组织树
     */
    private void initAdminOrgRootTreeNode(Map<String, Object> customParams) {
        //是否集团模式或者根节点是集团，隐藏"显示全部组织"复选框
        boolean isHideShowAllOrgCheckbox = true;
        // param keeps its default id unless initRootOrgId names an organization other than the
        // root organization.
        OrgTreeParam param = new OrgTreeParam();
        if (customParams != null) {
            //性能方案：获取根组织默认为集团，通过入参切换到某一部门。
            Object paramInitRootOrgId = customParams.get(PARAM_INIT_ROOT_ORG_ID);
            if (StringUtils.isNotBlank(paramInitRootOrgId)) {
                long initRootOrgId = Long.parseLong(paramInitRootOrgId.toString());
                // Example: if initRootOrgId equals the root organization id, the id is left unset
                // and the show-all checkbox stays hidden; any other id becomes the tree root and
                // the checkbox is shown.
                if (OrgUnitServiceHelper.getRootOrgId() != initRootOrgId) {
                    isHideShowAllOrgCheckbox = false;
                    param.setId(initRootOrgId);
                }
            }

            /*
             * 将"初始高亮显示组织"作为左侧组织树默认焦点节点。
             * 如果入参"初始高亮显示组织"与"最小根组织"一致，则不处理。
             * */
            Object initOrgId = customParams.get(PARAM_INIT_ORG_ID);
            // The raw parameter objects are compared with equals, so both must be of the same type
            // to count as equal; a matching value is not cached and no initial focus happens.
            if (StringUtils.isNotBlank(initOrgId)
                && !initOrgId.equals(paramInitRootOrgId)) {
                this.getPageCache().put(PARAM_INIT_ORG_ID, initOrgId.toString());
            }

        }
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);

        if (root == null) { // 权限平面被删掉
            isHideShowAllOrgCheckbox = true;// 如果权限平面被删掉，隐藏"显示全部组织"
            param.setId(0);// 将模糊组织id 封装进param

            // Second lookup with id 0; if it too returns null, initRootNode sets no root but still
            // hides the checkbox.
            root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        }

        this.initRootNode(root, isHideShowAllOrgCheckbox);
    }

    /**
     * A null root is tolerated: the model is then left unchanged and only the checkbox visibility
     * is applied.
     */
    private void initRootNode(TreeNode root, boolean isHideShowAllOrgCheckbox) {
        if (root != null) {
            // 根节点的下级节点延迟加载
            root.setChildren(new ArrayList<>(0));
            this.getTreeModel().setRoot(root);

            // 设置根节点为当前组织
            String rootId = root.getId();
            // Making the root the current node means the first list load filters by the root.
            this.getTreeModel().setCurrentNodeId(rootId);
            log.debug("左树根节点ID为：" + rootId);
        }

        //是否隐藏"显示全部组织"复选框
        if (isHideShowAllOrgCheckbox) {
            this.getView().setVisible(Boolean.FALSE, new String[] {CHECKBOX_SHOWALLORG});
        }
    }

    /**
     * Lazy loading entry point: called with the id of the node being expanded, it hands back its
     * children through e.setChildNodes.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();

        // The unassigned node is a leaf, so no children are set.
        if (NO_ORG.equalsIgnoreCase(nodeId)) {
            return;
        }
        //选择分组之后刷新左侧
        if (nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            // Only the partner root loads children, namely the allowed user types; the type nodes
            // under it are leaves and return nothing.
            if (NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {
                //展开商务伙伴人员分类节点
                List<TreeNode> treeNodes = this.getOtherUserTypeNode();
                e.setChildNodes(treeNodes);
            }
            return;
        }

        //判断是否是虚拟根节点
        boolean isRootNode = nodeId.equals(this.getTreeModel().getRoot().getId());

        OrgTreeParam param = new OrgTreeParam();

        // Every remaining node id must be numeric; any other text throws NumberFormatException
        // here.
        param.setId(Long.parseLong(nodeId));
        param.setIncludeFreeze(false);
        //传入授权数据范围
        param.setOrgRangeList(
            UserOperationUtils.getAdminChargeOrgs((ListShowParameter) this.getView().getFormShowParameter(),
                getPageCache()));


        //部门F7（管理员分配用户），根据列表过滤条件过滤出有权限的部门
        addOrgByListFilterParameter(param);


        // The list is extended below, so the order becomes organization children, then the
        // unassigned node, then the partner node when shown.
        List<TreeNode> treeNodes = OrgUnitServiceHelper.getTreeChildren(param);
        if (isRootNode) {
            //增加未分配部门节点
            TreeNode noOrgNode = new TreeNode(nodeId, NO_ORG, NODE_NAME_UNKNOWN,
                false);
            treeNodes.add(noOrgNode);

            boolean isShowOtherTypeNode = false;
            String isShowOtherTypeNodeCache = this.getPageCache().get("isShowOtherTypeNode");
            if (StringUtils.isNotBlank(isShowOtherTypeNodeCache)) {
                isShowOtherTypeNode = Boolean.parseBoolean(isShowOtherTypeNodeCache);
            }
            // The flag comes from the cache written in parseExternalUserTypeParam; a missing entry
            // counts as false.
            if (isShowOtherTypeNode) {
                //增加商务伙伴人员节点
                TreeNode otherTypeNode = new TreeNode(nodeId, NODE_ID_EXTERNAL_USER_TYPE, this.getExternalUserTypeNodeName(),
                    true);
                treeNodes.add(otherTypeNode);
            }
        }
        e.setChildNodes(treeNodes);
    }

    /**
     * 部门F7（管理员分配用户），根据列表过滤条件过滤出有权限的部门
     */
    private void addOrgByListFilterParameter(OrgTreeParam param) {
        // The cast assumes the form was opened with a ListShowParameter.
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        if (F7_STYLE_CONTROLLED != listShowParameter.getF7Style()) {
            //用户列表F7样式，直接表格
            return ;
        }

        // null means the list filters need no extra narrowing, so the organization range set
        // earlier stays as is.
        List<Long> orgIds = this.getOrgByListFilterParameter(param, listShowParameter.getListFilterParameter().getQFilters());
        if (orgIds == null) {
            return ;
        }
        List<Long> orgRangeList = param.getOrgRangeList();
        // Intersection example: orgIds [11,12,13] and range [12,13,14] give [12,13]; a null range
        // means the found ids become the range unchanged.
        if (orgRangeList != null){
            orgIds.retainAll(orgRangeList);
        }
        param.setOrgRangeList(orgIds);
    }

    /**
     * 部门F7（管理员分配用户），根据除"启用"、"状态"外的列表过滤条件过滤出有权限的部门
     * @return 部门ID列表，无需附加条件时返回null
     */
    private List<Long> getOrgByListFilterParameter(OrgTreeParam param, List<QFilter> listFilters) {

        // Returns null when no filter other than enable or status exists, an empty list when
        // nothing matches, and otherwise department ids that may repeat.
        if (listFilters == null || listFilters.isEmpty()) {
            return null;
        }
        boolean hasCustomFilter = false;
        String proName = "";
        // Stops at the first filter on a property other than enable or status; e.g. [enable, name]
        // counts as custom, while [enable, status] does not.
        for (QFilter filter : listFilters) {
            proName = filter.getProperty();
            if ("enable".equals(proName) || "status".equals(proName)) {
                continue;
            }
            hasCustomFilter = true;
            break;
        }

        if (!hasCustomFilter) {
            //不需要附加自定义条件，返回null即可。
            return null;
        }
        // The search is limited to the subordinates of the node being expanded.
        List<Long> parentIds = new ArrayList<>(1);
        parentIds.add(param.getId());
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, parentIds, false);
        if (CollectionUtils.isEmpty(subOrgIds)) {
            return new ArrayList<>(0);
        }

        // Copied so the dpt condition is not appended to the list parameter's own filter list.
        List<QFilter> filters = new ArrayList<>(listFilters);
        QFilter dptFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgIds);
        filters.add(dptFilter);

        // Loads only the department field of users that match the list filters and have a
        // department in that subtree.
        Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", PROP_ENTRY_ENTITY_DPT, filters.toArray(new QFilter[filters.size()]));
        if (CollectionUtils.isEmpty(userMap)) {
            return new ArrayList<>(0);
        }
        // Ids are gathered from every job row, so a department shared by several users appears
        // several times.
        List<Long> orgIds = new ArrayList<>(userMap.size());

        for (DynamicObject userObj : userMap.values()) {
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject jobObj : entryEntity) {
                DynamicObject orgObj = jobObj.getDynamicObject("dpt");
                if (orgObj != null) {
                    orgIds.add(orgObj.getLong("id"));
                }
            }
        }
        // Drops departments outside the subtree that come from a user's other job rows, e.g. rows
        // in 12 and 99 with subordinates [12,13] keep only 12.
        orgIds.retainAll(subOrgIds);
        return orgIds;
    }

    private List<TreeNode> getOtherUserTypeNode() {
        QFilter externalUserTypeFilter = this.getExternalUserTypeFilter();
        // No cached partner type setting means the partner node has no children.
        if (externalUserTypeFilter == null) {
            return new ArrayList<>();
        }
        //过滤条件：启用
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter visibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        QFilter[] filters = {enableFilter, visibleFilter, externalUserTypeFilter};
        //查询条件，用户类型分类
        Map<Object, DynamicObject> typeMap = BusinessDataServiceHelper.loadFromCache("bos_usertype",
            "id,number,name", filters);
        if (typeMap == null || typeMap.isEmpty()) {
            //未找到数据
            return new ArrayList<>();
        }
        List<TreeNode> typeNodes = new ArrayList<>(typeMap.size());
        // Each child id is the prefix plus the type id, e.g. "externalUserType7";
        // buildTreeListFilter later strips the prefix to filter by that type. Order follows the
        // map's iteration.
        for (DynamicObject typeObj : typeMap.values()) {
            TreeNode typeNode = new TreeNode(NODE_ID_EXTERNAL_USER_TYPE, NODE_ID_EXTERNAL_USER_TYPE + typeObj.getString("id"),
                typeObj.getString("name"));
            typeNodes.add(typeNode);
        }
        return typeNodes;
    }

    /**
     * 获取商务伙伴人员过滤条件
     */
    private QFilter getExternalUserTypeFilter() {
        // Returns null when no partner types are allowed, which getOtherUserTypeNode turns into an
        // empty child list.
        QFilter idFilter = null;
        String externalUserType = this.getPageCache().get("externalUserType");
        if (StringUtils.isBlank(externalUserType)) {
            return idFilter;
        }
        // "all" in any case selects every user type of category "2"; any other value is treated as
        // a set of type ids.
        if ("all".equalsIgnoreCase(externalUserType)) {
            //全部用户类型条件，如外部用户分配用户权限
            idFilter = new QFilter("category", "=", "2");

        } else {
            //参数带进来的特定的用户类型条件
            Set<String> usertyepSet = UserOperationUtils.getExternalUserTypeSet(externalUserType);
            // An empty set gives no filter, so no type nodes are shown.
            if (usertyepSet.isEmpty()) {
                return idFilter;
            }
            List<Long> ids = new ArrayList<>(usertyepSet.size());
            for (String userTypeId : usertyepSet) {
                // Each entry must be numeric text, otherwise Long.valueOf throws.
                ids.add(Long.valueOf(userTypeId));
            }
            idFilter = new QFilter("id", "in", ids);
        }
        return idFilter;
    }

    /**
     * 判断节点是否在控制组织范围内
     *
     * @param chargeOrgList 控制组织范围
     * @param nodeId        当前节点ID
     * @return boolean  true:表示控制组织范围中；false:表示不在控制组织范围中
     */
    private boolean isOrgInCharge(List<Long> chargeOrgList, String nodeId) {
        // 用户中心超级管理员已获取所有节点数据
        if (chargeOrgList == null) {
            return true;
        }

        // Linear scan comparing each id's text with the node id, e.g. node "12" and list [11,12]
        // gives true; an empty list gives false.
        boolean isInitDepartment = false;
        int max = chargeOrgList.size();
        for (int i = 0; i < max; i++) {
            Object orgId = chargeOrgList.get(i);

            if (nodeId.equals(orgId.toString())) {
                isInitDepartment = true;
                break;
            }
        }
        return isInitDepartment;
    }

    /**
     * Lookup mode decides in parseExternalUserTypeParam whether the partner types come from the
     * caller's parameter or from the user's permission.
     */
    private boolean isUserF7() {
        return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
    }

    @Override
    public void expendTreeNode(TreeNodeEvent e) {
        // Each expansion also tries to focus the initial organization; that runs only once because
        // focusInitOrgTreeNode removes its cache key before querying.
        this.treeListView.getTreeView().expand(e.getNodeId().toString());
        //显示初始组织树节点
        this.focusInitOrgTreeNode();
    }

    /**
     * 显示初始组织树节点
     */
    private void focusInitOrgTreeNode() {
        String initOrgId = this.getPageCache().get(PARAM_INIT_ORG_ID);
        if (StringUtils.isBlank(initOrgId)) {
            return;
        }
        String rootId = this.getTreeModel().getRoot().getId();
        // When the initial organization is the root, the key is left in the cache and this early
        // return repeats on every expansion.
        if (initOrgId.equals(rootId)) {
            return;
        }
        // Removed before the queries, so a failed lookup below is not retried on later expansions.
        this.getPageCache().remove(PARAM_INIT_ORG_ID);
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter(orgViewType);
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(initOrgId));
        QFilter[] filters = {viewFilter, orgFilter};
        // The organization's longnumber in the management view is used to find all of its
        // superiors.
        DynamicObject strucObj = QueryServiceHelper.queryOne("bos_org_structure", "longnumber", filters);
        if (strucObj == null) {
            //未找到初始组织
            return;
        }
        String longnumber = strucObj.getString("longnumber");
        List<String> longnumberList = OrgViewUtils.getAllSuperiorLongnumber(longnumber);
        if (Utils.isListEmpty(longnumberList)) {
            return;
        }
        QFilter longnumFilter = new QFilter("longnumber", "in", longnumberList);
        filters = new QFilter[] {viewFilter, longnumFilter};
        DynamicObjectCollection struCol =
            QueryServiceHelper.query("bos_org_structure", "parent,org", filters, "longnumber");
        if (Utils.isListEmpty(struCol)) {
            return;
        }
        TreeView treeView = this.treeListView.getTreeView();
        String nodeId = "";
        String parentId = "";
        for (DynamicObject orgObj : struCol) {
            nodeId = orgObj.getString("org");
            // The root is already loaded, so it is skipped.
            if (nodeId.equals(rootId)) {
                continue;
            }
            parentId = orgObj.getString("parent");
            treeView.queryTreeNodeChildren(parentId, nodeId);
            treeView.expand(nodeId);
        }
        //选中初始组织节点
        treeView.treeNodeClick(parentId, initOrgId);
    }

    /**
     * A click loads the clicked node's children into the tree view.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        this.treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()),
            String.valueOf(e.getNodeId()));
    }

    /**
     * 触发刷新列表的事件
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        // The event's default handling is cancelled; the filter added at the end of this method is
        // the one this method contributes.
        e.setCancel(true);
        // A quick search sets this flag for its own request only (the plugins are made anew for
        // each request), so a later tree click filters by its node again.
        if (this.isFilterContainerSearchClick) {
            return;
        }

        String nodeId = e.getNodeId().toString();
        QFilter treeListFilter = null;
        List<Long> userTypeIds = null;//角色列表+左侧选中节点对用户类型
        // Unassigned: users with no department, limited to the user types of category "1".
        if (NO_ORG.equals(nodeId)) {
            //未分配部门，查询这些人员没有部门
            treeListFilter = QFilter.isNull(PROP_ENTRY_ENTITY_DPT);
            userTypeIds = UserUtils.getUserTypeByCategory("1");
        } else if (nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            // The partner node id is stored in the custom parameters for use by other code reading
            // that key.
            this.getView().getFormShowParameter().setCustomParam(EXTERNAL_NODE_ID, nodeId);
            if (NODE_ID_EXTERNAL_USER_TYPE.equals(nodeId)) {
                //外部用户，过滤出所有有权限类型的外部用户
                // 未勾选"包含下级"时不显示任何类型
                if ((Boolean) this.getModel().getValue(CHK_INCLUDE_CHILD)) {
                    // With include-children ticked, the partner root lists every user type of
                    // category "2"; unticked, it passes an empty list.
                    userTypeIds = UserUtils.getUserTypeByCategory("2");

                } else {
                    userTypeIds = new ArrayList<>(0);
                }
            } else {
                //外部用户单个类型点击左侧树，过滤出此类型的外部用户
                String userTypeId = StringUtils.substringAfterLast(nodeId, NODE_ID_EXTERNAL_USER_TYPE);

                // Example: "externalUserType7" yields "7"; a blank remainder leaves userTypeIds
                // null, so no type filter applies.
                if (StringUtils.isNotBlank(userTypeId)) {
                    userTypeIds = new ArrayList<>(1);
                    userTypeIds.add(Long.valueOf(userTypeId));
                }
            }

        } else {
            // Organization nodes have numeric ids; the unassigned and partner cases were handled
            // above.
            long orgId = Long.parseLong(nodeId);

            // 包含下级
            if (Boolean.parseBoolean(this.getModel().getValue(CHK_INCLUDE_CHILD).toString())) {
                // 不是根节点继续添加下级过滤
                if (100000L != orgId) {
                    // For node id 100000 no department filter is added, so all departments are
                    // listed; for other ids the node and all its subordinates are used.
                    treeListFilter = this.getNotRootNodeFilter(orgId);
                }
            } else {
                // 不显示下级人员信息过滤
                treeListFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "=", orgId);
            }
        }
        // Stored even when null so the value reflects the current node.
        this.getView().getFormShowParameter().setCustomParam(BUILD_TREE_USERTYPE_FILTER, userTypeIds);

        //角色列表+左侧选中节点对用户类型
        QFilter userTypesFilter = UserUtils.getUserTypesLikeFilter(userTypeIds);
        // Combination example: for the unassigned node the result is a null department and the
        // category "1" user types; either part may be null, and when both are, no filter is added.
        if (treeListFilter == null) {
            treeListFilter = userTypesFilter;
        } else if (userTypesFilter != null) {
            treeListFilter = treeListFilter.and(userTypesFilter);
        }
        if (treeListFilter != null) {
            e.addQFilter(treeListFilter);
        }
    }

    /**
     * 根据组织节点ID获取人员列表的左侧过滤条件（包含所有下级组织）
     */
    private QFilter getNotRootNodeFilter(long orgId) {
        // Collects the organization and all subordinates in the management view.
        List<Long> orgIds = new ArrayList<>(1);
        orgIds.add(orgId);
        List<Long> orgIncludeSubs = OrgViewUtils.getSubOrgIdIncludeGrand(orgViewType, orgIds, true, null);
        // A null result becomes an empty list, giving an "in" filter with no values.
        if (Objects.isNull(orgIncludeSubs)) {
            orgIncludeSubs = Collections.emptyList();
        }
        return new QFilter(PROP_ENTRY_ENTITY_DPT, "in", orgIncludeSubs);
    }

    /**
     * 快速查询
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // Set before the super call so that buildTreeListFilter, when reached during this search,
        // adds no node filter.
        isFilterContainerSearchClick = true;
        super.filterContainerSearchClick(args);
        // Clears the cached row-click state after the search.
        OrgTreeUtils.removeListRowClickCache(getPageCache());
    }

    /**
     * 设置过滤条件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Conditions are added to the event's own filter list in place.
        List<QFilter> filters = e.getQFilters();
        this.addSubOrgFilter(filters);
    }

    /**
     * 获取根节点配置组织下的所有组织ID
     */
    private void addSubOrgFilter(List<QFilter> filters) {
        // The value is cast to a primitive boolean, so the field must hold a non-null Boolean.
        Object isDisplayAllOrg = this.getModel().getValue(CHECKBOX_SHOWALLORG);
        //勾选显示全部组织时不根据根组织过滤，否则只显示"最大根组织"下的所有的组织人员
        if ((boolean) isDisplayAllOrg) {
            return;
        }

        //如果焦点节点是商务伙伴人员分组节点，不过滤"最大根组织"下的所有的组织人员
        String focusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
        // Partner users have no departments in the configured tree, so the root-organization limit
        // would hide them.
        if (StringUtils.isNotBlank(focusNodeId) && focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            return;
        }

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object initRootOrgId = customParams.get(PARAM_INIT_ROOT_ORG_ID);
        // Without a configured root organization, no limit is applied.
        if (StringUtils.isBlank(initRootOrgId)) {
            return;
        }

        // 获取根节点配置组织下的所有组织ID
        String cacheKey = "initRootOrgId_subOrgQFilter";
        String subOrgQFilterCache = this.getPageCache().get(cacheKey);
        QFilter subOrgFilter = null;
        if (StringUtils.isBlank(subOrgQFilterCache)) {
            List<Long> subOrgList = OrgUnitServiceHelper.getAllSubordinateOrgs(1L,
                Collections.singletonList(Long.valueOf(initRootOrgId.toString())), true);
            subOrgFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgList);
            this.getPageCache().put(cacheKey, SerializationUtils.toJsonString(subOrgFilter));
        } else {
            subOrgFilter = SerializationUtils.fromJsonString(subOrgQFilterCache, QFilter.class);
        }

        // 追加过滤无部门的人员
        subOrgFilter = subOrgFilter.or(QFilter.isNull(PROP_ENTRY_ENTITY_DPT));

        //查询"根组织配置"下的所有的组织人员
        filters.add(subOrgFilter);
    }

    /**
     * 属性改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to three fields: include-children, show-all-organization and show-disabled.
        String proName = e.getProperty().getName();
        if (CHK_INCLUDE_CHILD.equals(proName)) {
            // 点击"包含下级"，强制刷新列表
            TreeView tv = this.treeListView.getTreeView();
            Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
            // Re-clicking the focused node reruns the list filter with the new checkbox value;
            // with no focused node nothing is refreshed.
            if (focusMap != null) {
                tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
            }

        } else if (CHECKBOX_SHOWALLORG.equals(proName)) {
            showAllOrg();
        } else if (IS_SHOW_DISABLED.equals((proName))) {
            // Only the list data is reloaded; the tree stays unchanged.
            BillList billList = (BillList) this.getControl("billlistap");
            //刷新列表
            billList.refreshData();
        }
    }

    /**
     * 显示全部组织：切换后重建左侧组织树
     */
    private void showAllOrg() {
        //未传入根节点配置组织时不处理。
        //勾选显示全部组织：从最大根组织开始构建树；不勾选：从根节点配置组织开始构建树。
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without a configured root organization there is nothing to toggle between.
        Object paramInitRootOrgId = customParams.get(PARAM_INIT_ROOT_ORG_ID);
        if (paramInitRootOrgId == null) {
            return;
        }
        TreeView treeView = this.getTreeListView().getTreeView();
        String oldFocusNodeId = treeView.getTreeState().getFocusNodeId();

        // All nodes are removed before the new root is added, so the tree is rebuilt from scratch.
        treeView.deleteAllNodes();
        OrgTreeParam param = new OrgTreeParam();

        //未勾选显示全部组织时，从根节点配置组织开始构建树
        if (!(Boolean) this.getModel().getValue(CHECKBOX_SHOWALLORG)) {
            param.setId(Long.parseLong(paramInitRootOrgId.toString()));
        }

        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);
        if (root == null) {
            return;
        }
        this.getTreeModel().setRoot(root);
        treeView.addNode(root);
        // A blank or non-numeric focus, e.g. the unassigned or a partner node, falls back to the
        // configured root, which is clicked to reload the list.
        if (StringUtils.isBlank(oldFocusNodeId) || !StringUtils.isNumeric(oldFocusNodeId)) {
            oldFocusNodeId = paramInitRootOrgId.toString();
            treeView.treeNodeClick("", oldFocusNodeId);
        }
        this.getTreeModel().setCurrentNodeId(oldFocusNodeId);

        // Clears the cached search parent ids so the search below works on the rebuilt tree.
        OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_parentIdCacheKey");

        // Searching by id loads the lazy tree down to the previous focus node.
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(oldFocusNodeId, (ListView) this.getView(), orgViewType);
        searchParam.setSearchById(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }


    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // The form parameter is adjusted in place before the bill form opens.
        BillShowParameter parameter = e.getParameter();
        this.beforeShowAddNewPage(parameter);
    }

    private void beforeShowAddNewPage(BillShowParameter parameter) {
        // Add-new is detected either by the status object or by its numeric value.
        if (BillOperationStatus.ADDNEW.equals(parameter.getBillStatus())
            || BillOperationStatus.ADDNEW.getValue() == parameter.getBillStatusValue().intValue()) {
            this.getPageCache().remove(CACHE_CHARGE_USER);
        }
        //默认根节点的初始也不存在，设置为空进入查询
        String nodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();

        // With no focused node the orgId parameter is not set at all.
        if (StringUtils.isBlank(nodeId)) {
            return;
        }
        boolean isInitDepartment = false;
        // Only organization nodes in the admin's charge pass an orgId; the unassigned node,
        // partner nodes and organizations out of charge all pass "".
        if (!NO_ORG.equalsIgnoreCase(nodeId) && !nodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            isInitDepartment = this.isOrgInCharge(
                UserOperationUtils.getAdminChargeOrgs((ListShowParameter) this.getView().getFormShowParameter(),
                    getPageCache()),
                nodeId);
        }
        if (isInitDepartment) {
            parameter.setCustomParam("orgId", nodeId);
        } else {
            parameter.setCustomParam("orgId", "");
        }
    }

    /**
     * 列表工具栏的按钮控制
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // The syncToYzj flag is put in the page cache for every toolbar item, not only the share
        // button.
        this.getPageCache().put("syncToYzj", "1");
        switch (evt.getItemKey()) {
            case "bar_share":
                //分享到云之家
                chatYZJ(evt);
                break;
            case "bar_synding":
                //同步到钉钉
                ThreadPools.executeOnceIncludeRequestContext("syn-dingding", new SynDingTalkTask());
                showSynProgress();
                break;
            case "bar_synwxqyh":
                //同步到企业微信
                if (UserOperationUtils.synWxqyh(this.getView())) {
                    this.getView().showSuccessNotification(UserMessage.getMessage("M00058"));
                }

                break;
            case "bar_synwelink":
                //同步到WeLink
                if (UserOperationUtils.synWeLink()) {
                    this.getView().showSuccessNotification(UserMessage.getMessage("M00059"));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 分享到云之家
     *
     * @param evt 事件源对象
     */
    private void chatYZJ(BeforeItemClickEvent evt) {
        // Shares the selected users; with no selection it shows a tip and cancels.
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelect = billList.getSelectedRows();
        if (Utils.isListEmpty(listSelect)) {
            this.getView().showTipNotification(UserMessage.getMessage("M00056"));
            evt.setCancel(true);
            return;
        }
        int count = listSelect.size();
        List<Long> lstUserId = new ArrayList<>(count);
        for (ListSelectedRow row : listSelect) {
            // Each selected row's primary key must be a Long, as it is cast.
            long userId = (Long) row.getPrimaryKeyValue();
            lstUserId.add(userId);
        }
        UserOperationUtils.chatYZJ(this.getView(), lstUserId);
        // Cancelled after sharing as well, so the item's default handling does not run.
        evt.setCancel(true);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first, then this class handles only bar_director.
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "bar_director":
                showOrgDirectorForm();
                break;
            default:
                break;
        }
    }

    /**
     * 打开组织负责人页面
     */
    private void showOrgDirectorForm() {
        // Opens a modal director form for the focused node; that id may also be the unassigned or
        // a partner node id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bos_user_director");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("org", this.getTreeListView().getTreeView().getTreeState().getFocusNodeId());

        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        // The user parameter is passed only when a list row is selected.
        if (row != null) {
            formShowParameter.setCustomParam("user", row.getPrimaryKeyValue());
        }
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        // Default handling is cancelled; OrgTreeUtils decides whether the tree focus should follow
        // the clicked row.
        evt.setCancel(true);
        if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
            return;
        }

        ListSelectedRow row = evt.getCurrentListSelectedRow();
        // The entry key identifies which job row of the user was clicked; without it the focus
        // stays.
        Object entityId = row.getEntryPrimaryKeyValue();
        if (entityId == null) {
            return;
        }
        Object userId = row.getPrimaryKeyValue();
        Object[] userInfo = this.getListRowClickOrgId(userId, (Long) entityId);
        // userInfo holds [orgId, usertype]; a null user type counts as "1".
        String userType = userInfo[1] == null ? "1" : userInfo[1].toString();
        //默认选中组织
        String focusNodeId = this.getDefaultFocusNodeIdByUserType(userType);
        if (StringUtils.isBlank(focusNodeId)) {
            long orgId = (Long) userInfo[0];
            // 0 means the clicked job row has no department, so a user-type node is chosen
            // instead, e.g. type "1" leads to the unassigned node.
            if (orgId == 0L) {
                focusNodeId = this.getFocusNodeIdByUserType(userType);
            } else {
                focusNodeId = Long.toString(orgId);
            }
        }
        // Searching by id loads the lazy tree down to the chosen node.
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(focusNodeId, (ListView) this.getView(), orgViewType);
        searchParam.setSearchById(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    /**
     * 获取默认选中组织
     *
     * @param userType 用户类型
     * @return 选中组织
     */
    private String getDefaultFocusNodeIdByUserType(String userType) {
        // Example: focus "externalUserType7" and user types "1,7" return the focus; focus on an
        // organization or a non-matching type returns "".
        TreeView treeView = this.getTreeListView().getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (focusNodeId == null || !focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            return "";
        }
        if (!focusNodeId.startsWith(NODE_ID_EXTERNAL_USER_TYPE)) {
            return "";
        }
        String[] userTypes = userType.split(",");

        for (String type : userTypes) {
            if (focusNodeId.equals(NODE_ID_EXTERNAL_USER_TYPE + type)) {
                return focusNodeId;
            }
        }
        return "";
    }

    /**
     * Collects candidate nodes for the user types, e.g. "1,7" gives [noOrg, externalUserType7]
     * unless partner-only mode drops noOrg. The current focus is kept when it is a candidate;
     * otherwise noOrg wins, then the first partner type.
     */
    private String getFocusNodeIdByUserType(String userType) {
        String focusUserTypeNodeId = null;
        List<String> userTypeNodeIds = new ArrayList<>(16);
        if ("1".equals(userType) || "6".equals(userType)) {
            userTypeNodeIds.add(NO_ORG);
        } else {
            // This call also rewrites the isOnlyShowExternalUser cache entry.
            boolean onlyShowExternalUser = this.isOnlyShowExternalUser(
                this.getView().getFormShowParameter().getCustomParams());
            String[] userTypeArr = userType.split(",");
            for (String type : userTypeArr) {
                if (StringUtils.isBlank(type)) {
                    continue;
                }
                if ("1".equals(type)) {
                    if (!onlyShowExternalUser) {
                        userTypeNodeIds.add(NO_ORG);
                    }
                } else {
                    String userTypeNodeId = NODE_ID_EXTERNAL_USER_TYPE
                        + type;
                    if (focusUserTypeNodeId == null) {
                        focusUserTypeNodeId = userTypeNodeId;
                    }
                    userTypeNodeIds.add(userTypeNodeId);
                }
            }
        }
        TreeView treeView = this.getTreeListView().getTreeView();
        String focusNodeId = treeView.getTreeState().getFocusNodeId();
        if (userTypeNodeIds.contains(focusNodeId)) {
            return focusNodeId;
        }
        TreeNode rootNode = this.getTreeModel().getRoot();
        // With no root loaded, the current focus is returned unchanged, possibly null.
        if (rootNode == null) {
            // 树根节点都未加载
            return focusNodeId;
        }

        if (userTypeNodeIds.contains(NO_ORG)) {
            // 内部用户优先，一次只能选择一个节点
            focusNodeId = NO_ORG;
        } else {
            // focusUserTypeNodeId is null when no partner type was listed, e.g. a user type of
            // only commas.
            focusNodeId = focusUserTypeNodeId;
        }
        return focusNodeId;
    }

    /**
     * Returns [orgId, usertype]; orgId stays 0 when the user is missing, has no job rows, no row
     * matches entityId or the matching row has no department.
     */
    private Object[] getListRowClickOrgId(Object userId, long entityId) {
        long orgId = 0L;

        QFilter idFilter = new QFilter("id", "=", userId);
        QFilter[] filters = {idFilter};
        DynamicObject userObj =
            BusinessDataServiceHelper.loadSingleFromCache("bos_user", "usertype,entryentity.dpt", filters);
        if (userObj == null) {
            // A missing user is treated as type "1".
            return new Object[] {orgId, "1"};
        }
        DynamicObjectCollection posEntryColObj = userObj.getDynamicObjectCollection("entryentity");
        if (Utils.isListEmpty(posEntryColObj)) {
            return new Object[] {orgId, userObj.getString("usertype")};
        }
        for (DynamicObject posEntryObj : posEntryColObj) {
            // Stops at the first job row whose id matches the clicked entry.
            if (entityId != posEntryObj.getLong("id")) {
                continue;
            }
            DynamicObject orgObj = posEntryObj.getDynamicObject("dpt");
            if (orgObj != null) {
                orgId = orgObj.getLong("id");
            }
            break;
        }
        return new Object[] {orgId, userObj.getString("usertype")};
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The base handler runs first; operations started from this page then carry the
        // isFrom_bos_user_Page variable set to "1".
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof EntityOperate) {
            EntityOperate opService = (EntityOperate) source;
            OperateOption op = opService.getOption();
            op.setVariableValue("isFrom_bos_user_Page", "1");
        }
    }

    @Override
    public void search(SearchEnterEvent evt) {
        // A blank search text does nothing.
        if (StringUtils.isBlank(evt.getText())) {
            return;
        }
        OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) this.getView(), orgViewType);
        // Search text is matched against the tree and the found node is clicked, unlike the
        // id-based searches elsewhere.
        searchParam.setClickNode(true);
        OrgTreeUtils.searchFromLazyOrgTree(searchParam);
    }

    /**
     * 同步界面
     */
    private void showSynProgress() {
        // Opens the modal sync progress form with the isOpenNewTab parameter set to true.
        FormShowParameter para = new FormShowParameter();
        para.getOpenStyle().setShowType(ShowType.Modal);
        para.setFormId("bos_user_syn_third_app");
        para.setCustomParam("isOpenNewTab", Boolean.TRUE);
        this.getView().showForm(para);
    }
}
