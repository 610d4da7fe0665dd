/*
 * Runs the administrator-permission page: a tree of administrator groups on the left and a list of
 * user-to-group rows (perm_useradmingroup) on the right. Clicking a tree node caches the focused
 * group's node id, parent id, number, name and long number in the page cache, and most handlers
 * read those keys back. The handlers also read keys this file reads but never writes, such as
 * superiorGroupIds, adminScheme, adminType, currentUserInGroup, treeNodeInfos and
 * adminGroupCanSee. Adding, editing or deleting groups and users is refused or downgraded to view
 * when the group id is in superiorGroupIds. Changes clear the permission cache, write a permission
 * log when that is enabled, and refresh the list. Apart from the root id string, tree node ids
 * have the form "<groupId>_<level>".
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员权限分配主界面
 */
public class AdminGroupTreeListPlugin extends AbstractTreeListPlugin {

    private static final Log logger = LogFactory.getLog(AdminGroupTreeListPlugin.class);

    /**
     * Action id of the user picker's close callback; closedCallBack matches on it to save the
     * picked users.
     */
    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
    /**
     * Control key of the administrator-group tree; several methods below use the literal
     * "treeview" for the same control.
     */
    private static final String TREE_ADMIN_GROUP = "treeview";
    //菜单
    private static final String BAR_ADD = "bar_add";
    private static final String BAR_DEL = "bar_del";
    private static final String BAR_CLEANCACHE = "bar_cleancache";
    private static final String BAR_ASSGINPERM = "bar_assginperm";
    private static final String BAR_REFRESH = "bar_refresh";
    //树头按钮
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_SETTING = "btnsetting";
    //搜索
    private static final String BTN_SEARCH = "searchap";

    /**
     * Callback id of the delete-group confirmation; confirmCallBack matches on it before deleting
     * anything.
     */
    private static final String CONFIRM_CALLBACK_DELETE_ADMIN_GROUP = "confirm_callBack_delete_admin_group";

    /**
     * Before the page opens, passes the open arguments to PermCommonUtil.showMesIfUserIsNotAdmin
     * so it can check whether the current user is an administrator.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * Registers clicks for the four tree-header buttons and an Enter listener on the search box.
     * The search walks the cached tree node list without any database call.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL, BTN_SETTING);
        Search search = this.getControl(BTN_SEARCH);
        // Search keeps three page-cache keys: searchResult holds the matching node entries,
        // lastSearchText holds the text that produced them, and searchIndex holds the position of
        // the next hit to show.
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                IPageCache pageCache = getView().getPageCache();
                TreeView tv = getView().getControl(TREE_ADMIN_GROUP);
                String searchText = see.getText();
                // An empty search text does nothing, so the previous cached result and position
                // stay as they are.
                if (StringUtils.isNotEmpty(searchText)) {
                    String lastSearchText = pageCache.get("lastSearchText");
                    //按回车后的第2-n次查询
                    if (searchText.equals(lastSearchText)) {
                        String searchResultStr = pageCache.get("searchResult");
                        if (StringUtils.isNotEmpty(searchResultStr)) {
                            List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
                            // searchIndex is the next hit to show, and it wraps at the end. For
                            // example, with 3 hits the stored values go 1, 2, 3; at 3 the index
                            // equals the size, resets to 0, and the first hit is shown again.
                            int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                            if (searchIndex == searchResult.size()) {
                                searchIndex = 0;
                            }
                            String[] searchInfo = searchResult.get(searchIndex);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // The index after the one being shown is stored, so the next Enter
                            // moves forward by one.
                            pageCache.put("searchIndex", (searchIndex + 1) + "");
                            tv.focusNode(treeNode);
                            // Clicking the node after focusing it runs treeNodeClick, so the focus
                            // page-cache keys and the list follow the found group.
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        } else {
                            getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin"));
                        }
                    } else {
                        //按回车后的第1次查询
                        List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
                        List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
                        for (String[] treeNodeInfo : treeNodeInfos) {
                            if (treeNodeInfo[0].contains(searchText)) {
                                searchResult.add(treeNodeInfo);
                            }
                        }
                        // When nothing matches, lastSearchText is not updated, so pressing Enter
                        // again with the same text runs a fresh search rather than reusing an old
                        // result.
                        if (CollectionUtils.isEmpty(searchResult)) {
                            getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。",
                                    "AdminGroupTreeListPlugin_13", "bos-permission-formplugin"));
                        } else {
                            //缓存起来
                            pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                            pageCache.put("lastSearchText", searchText);
                            //跳转到第一个找到的节点
                            String[] searchInfo = searchResult.get(0);
                            TreeNode treeNode = new TreeNode();
                            treeNode.setId(searchInfo[1]);
                            treeNode.setParentid(searchInfo[2]);
                            // The first hit (index 0) is shown now, so the next Enter must start
                            // at index 1.
                            pageCache.put("searchIndex", "1");
                            tv.focusNode(treeNode);
                            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                        }

                    }
                }
            }
        });
    }

    /**
     * Builds the group tree through AdminGroupService using this page's cache. If building fails,
     * the error message is shown and the tree model is left without a root.
     */
    @Override
    public void initializeTree(EventObject e) {
        TreeNode root = null;
        try {
            root = AdminGroupService.initAdminGroupTree(this.getControl(TREE_ADMIN_GROUP), this.getView().getPageCache());
        } catch (Exception ex) {
            this.getView().showErrorNotification(ex.getMessage());
            return;
        }
        // Makes the root the current node, so the first list load goes through the root branch of
        // nodeClickFilter and shows an empty list.
        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().setVisible(Boolean.FALSE, "cardview");
    }

    /**
     * Makes the new, edit and delete buttons visible. The setting button keeps whatever visibility
     * the form gives it.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(Boolean.TRUE, BTN_NEW, BTN_EDIT, BTN_DEL);
    }

    /**
     * Before the donothing_delete operation runs, cancels it when the focused group is a superior
     * group outside the user's control range. When the root is focused, the check is skipped.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) e.getSource();
            String opKey = operate.getOperateKey();
            if("donothing_delete".equals(opKey)){
                IPageCache pageCache = this.getPageCache();
                TreeView tv = (TreeView) this.getControl("treeview");
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                // The part before "_" is the group id. For example, node "123_2" gives "123",
                // which is then parsed as a Long.
                String[] nodeId = focusNodeId.split("_");
                String adminGroupId = nodeId[0];
                if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
                    List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
                    // 只能删除下级控制范围内的管理员分组
                    if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
                        // 当前分组不在您的控制范围内，您无权进行新增、删除等操作。
                        this.getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * After a successful donothing_delete, this method removes the rows reported in successPkIds
     * from perm_useradmingroup. It collects the affected user ids, logs the change, clears
     * permission caches and refreshes. Under a normal group every row is deleted; under the root
     * each row is checked against superiorGroupIds.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate) e.getSource();
            String opKey = operate.getOperateKey();
            if("donothing_delete".equals(opKey) && e.getOperationResult().isSuccess()) {
                List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                TreeView tv = (TreeView) this.getControl("treeview");
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                List<Long> userIds = new ArrayList<>(10);
                // The whole focused id is compared, so any group node (which carries a "_level"
                // suffix) goes down the plain-delete branch.
                if(!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(focusNodeId)){
                    //非所有管理员普通删除
                    DynamicObject[] userAdminGroups = BusinessDataServiceHelper.load("perm_useradmingroup",
                            "id, user.id",new QFilter[]{new QFilter("id", "in", successPkIds)});
                    for (DynamicObject userAdminGroup : userAdminGroups) {
                        userIds.add(userAdminGroup.getLong("user.id"));
                    }
                    DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[]{new QFilter("id", "in", successPkIds)});
                    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminGroupTreeListPlugin_6", "bos-permission-formplugin"));
                }else {
                    //所有管理员删除需要做权限判断
                    List<Long> deleteList = new ArrayList<>(successPkIds.size());
                    boolean delAll = true;
                    StringBuilder notDelData = new StringBuilder();
                    // Under the root the list can hold rows from many groups, so superiorGroupIds
                    // is checked row by row instead of once for the focused group.
                    List<Long> superiorGroupId = SerializationUtils.fromJsonString(this.getPageCache().get("superiorGroupIds"), List.class);
                    DynamicObject[] userAdminGroups = BusinessDataServiceHelper.load("perm_useradmingroup",
                            "id, user.id, user.name, usergroup.id, usergroup.name",
                            new QFilter[]{new QFilter("id", "in", successPkIds)});
                    for (DynamicObject userAdminGroup : userAdminGroups) {
                        Long id = userAdminGroup.getLong("id");
                        Long adminGroupId = userAdminGroup.getLong("usergroup.id");
                        String adminGroupName = userAdminGroup.getString("usergroup.name");
                        Long userId = userAdminGroup.getLong("user.id");
                        String name = userAdminGroup.getString("user.name");
                        //只能删除下级控制范围内的管理员分组用户
                        if (!superiorGroupId.contains(adminGroupId)) {
                            deleteList.add(id);
                            userIds.add(userId);
                        } else {
                            delAll = false;
                            // Each skipped row adds one line of the form [group name - user name]
                            // to the message shown to the user.
                            notDelData.append('[').append(adminGroupName).append(" - ").append(name).append("]\r\n");
                        }
                    }
                    // The delete runs only when at least one row passed, so no filter with an
                    // empty id list is sent.
                    if (deleteList.size() > 0) {
                        DeleteServiceHelper.delete("perm_useradmingroup", new QFilter[]{new QFilter("id", "in", deleteList)});
                    }
                    if (delAll) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminGroupTreeListPlugin_6", "bos-permission-formplugin"));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // The message reports how many rows were deleted, followed by the list of
                        // skipped group/user pairs. For example, deleting 5 rows with 2 skipped
                        // shows a count of 3 and two bracketed lines.
                        sb.append(ResManager.loadResFormat(
                                ResManager.loadKDString("成功删除%1条数据，控制范围外数据无法删除：", "AdminGroupTreeListPlugin_12", "bos-permission-formplugin"),
                                "AdminGroupTreeListPlugin_12", "bos-permission-formplugin", new Object[]{deleteList.size()}));
                        sb.append("\r\n").append(notDelData);
                        this.getView().showMessage(sb.toString());
                    }
                }
                // 日志
                String adminGroupId = focusNodeId.split("_")[0];
                if (PermCommonUtil.isEnablePermLog()) {
                    // The after-image is built from the distinct ids of the removed users.
                    String afterData = PermAdminLogHelper.adminEventImage(adminGroupId, RequestContext.get().getLang().name(), new HashSet<>(userIds));
                    String focusAdgNumber = this.getView().getPageCache().get("focusAdgNumber");
                    String focusAdgName = this.getView().getPageCache().get("focusAdgName");
                    String opbtn = ConstantsHelper.getDel();
                    adminEvent2PermLog(opKey, opbtn, adminGroupId, focusAdgNumber, focusAdgName, "", afterData,
                            kd.bos.permission.log.helper.ConstantsHelper.getAdminDelBusifrom(), EnumPermBusiType.ADMIN_DEL);
                }
                // 删除控制范围后，去除bftip
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception ex) {
                        logger.error("[clearDynamicCache]清除领域缓存异常", ex);
                    }
                }
                // The cache is cleared before refresh so that the reloaded list and the re-clicked
                // node see the new assignments.
                clearCache();
                refresh();
            }
        }
    }


    /**
     * Dispatches the list toolbar items: add users, open the group permission page, clear the
     * permission cache, or refresh.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            //添加用户
            case BAR_ADD:
                showUserF7TreeList();
                break;
            //分组设置权限
            case BAR_ASSGINPERM:
                showAdminGroupDetail();
                break;
            //清理缓存
            case BAR_CLEANCACHE:
                clearCache();
                this.getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理。", "AdminGroupTreeListPlugin_1", "bos-permission-formplugin"));
                break;
            case BAR_REFRESH:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * 刷新列表并重新点击当前树节点
     */
    private void refresh() {
        BillList billList = this.getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
        TreeView tv = (TreeView) getControl("treeview");
        if (tv != null && tv.getTreeState().getFocusNode() != null) {
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String id = focusNode.get("id").toString();
            //根节点不触发节点点击
            if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
                return;
            }
            tv.treeNodeClick(focusNode.get("parentid").toString(), id);
        }
    }

    /**
     * Clears every permission cache through CacheMrg. It is called after each change to user
     * assignments and by the clean-cache button.
     */
    private void clearCache() {
        CacheMrg.clearAllCache();
    }

    /**
     * 分组设置权限
     */
    private void showAdminGroupDetail() {
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        //获取当前选择的管理分组
        IPageCache pageCache = this.getPageCache();
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        // When the tree state has no focus, the id cached by the last treeNodeClick is used
        // instead.
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = pageCache.get("focusNodeId");
        }
        String parentNodeId = pageCache.get("focusNodeParentId");
        String focusNodeLongNumber = pageCache.get("focusNodeLongNumber");
        //管理员分组参数,不能选择根节点
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(focusNodeId)) {
            this.getView().showTipNotification(getNotRootNodeText(), 2000);
            return;
        }
        // Only a group parent id carries a level suffix; the root id is passed on unchanged.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(parentNodeId)) {
            String[] nodeId = parentNodeId.split("_");
            parentNodeId = nodeId[0];
        }
        FormShowParameter lsp = new FormShowParameter();
        String[] nodeInfo = focusNodeId.split("_");
        String adminGroupId = nodeInfo[0];
        //分组设置权限界面的父界面加上管理分组id标识
        String newPageId = adminGroupId + "|" + this.getView().getPageId();
        lsp.setPageId(newPageId);
        lsp.setFormId("perm_admin_group_detail");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        /**授权方案与类型由父界面带入，父界面不可修改，所以不存在多界面有不同的授权方案及类型**/
        lsp.getCustomParams().put("adminScheme", pageCache.get("adminScheme"));
        lsp.getCustomParams().put("adminType", pageCache.get("adminType"));
        List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
        //设置状态：控制范围外的分组设置权限为查看态
        if (superiorGroupId.contains(Long.valueOf(adminGroupId)) || OperationStatus.VIEW.equals(lsp.getStatus())) {
            lsp.setStatus(OperationStatus.VIEW);
        } else {
            lsp.setStatus(OperationStatus.EDIT);
        }
        IFormView fv = this.getView().getView(newPageId);
        // The lock is taken only when no tab for this group is open yet and edit mode is wanted.
        // Reopening an existing tab does not try to lock the group a second time.
        if (fv == null && OperationStatus.EDIT.equals(lsp.getStatus())) {
            StringBuilder sbErrorInfo = new StringBuilder();
            //有修改的话加编辑态的操作互斥，根据当前编辑的分组给实体加锁
            boolean require = MutexHelper.require("perm_useradmingroup", adminGroupId, "groupassignperm", sbErrorInfo);
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                lsp.setStatus(OperationStatus.VIEW);
            } else {
                lsp.setStatus(OperationStatus.EDIT);
            }
        }
        lsp.getCustomParams().put("adminGroupId", adminGroupId);
        lsp.getCustomParams().put("adminGroupParentId", parentNodeId);
        // Passes the level part of the node id. For example, "123_2" sends level "2".
        lsp.getCustomParams().put("level", nodeInfo[1]);
        lsp.getCustomParams().put("adminGroupLongNumber", focusNodeLongNumber);
        this.getView().showForm(lsp);
    }

    /**
     * 添加用户（用户树结构）
     */
    private void showUserF7TreeList() {
        IPageCache pageCache = this.getPageCache();
        Long adminScheme = Long.parseLong(pageCache.get("adminScheme"));
        Long adminType = Long.parseLong(pageCache.get("adminType"));
        //过滤掉已存在的数据
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        String adminGroupId = focusNodeId.split("_")[0];
        // Both the root and superior groups are refused here, and a tip is shown.
        if(!verifyAdmin(pageCache, adminGroupId)){
            return;
        }
        //1)给当前分组添加用户时，需要过滤下当前分组已有的用户（当前的用户已在概览页面展示）
        String groupFilterSql = "SELECT FUSERID FROM T_PERM_USERADMINGROUP WHERE FADMINGROUPID = ?";
        Set<Long> filterUserIds = DB.query(DBRoute.base, groupFilterSql, new Object[]{Long.valueOf(adminGroupId)}, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> userIds = new HashSet<>(16);
                while (rs.next()) {
                    Long userId = rs.getLong("FUSERID");
                    userIds.add(userId);
                }
                return userIds;
            }
        });
        //2)同一授权方案下其他分组类型中的用户也需要过滤
        String schemeFilterSql = " SELECT DISTINCT uap.fuserid FROM t_perm_useradmingroup uap " +
                " INNER JOIN t_perm_admingroup ug ON uap.fadmingroupid = ug.fid " +
                " WHERE ug.fadminscheme = ? AND ug.fadmintype != ? ";
        Set<Long> schemeFilterUserIds = DB.query(DBRoute.base, schemeFilterSql, new Object[]{adminScheme, adminType}, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                Set<Long> userIds = new HashSet<>(16);
                while (rs.next()) {
                    Long userId = rs.getLong("fuserid");
                    userIds.add(userId);
                }
                return userIds;
            }
        });

        //合并过滤条件
        filterUserIds.addAll(schemeFilterUserIds);

        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        List<QFilter> rangeFilterList = new ArrayList<>(10);
        // The not-in filter is added only when there is something to exclude, so an empty id list
        // never reaches the query.
        if (!CollectionUtils.isEmpty(filterUserIds)) {
            rangeFilterList.add(new QFilter("id", "not in", filterUserIds));
        }
        //过滤掉无效用户与外部用户
        rangeFilterList.add(new QFilter("enable", "=", "1"));
        rangeFilterList.add(new QFilter("usertype", "=", "1"));//只显示普通用户,不包括外部用户
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
        // Sets the isOrgBaseAdmin custom parameter on the picker; the returned rows come back to
        // closedCallBack under BOS_USERTREELISTF7.
        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
        getView().showForm(lsp);
    }

    /**
     * 判断是否可以操作指定管理员分组
     */
    private boolean verifyAdminGroup(IPageCache pageCache, String adminGroupId) {
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
            getView().showTipNotification(getNotRootNodeText(), 2000);
            return false;
        }
        Set<String> currentUserInGroup = SerializationUtils.fromJsonString(pageCache.get("currentUserInGroup"), Set.class);
        String focusNodeLongNumber = pageCache.get("focusNodeLongNumber");
        //当前用户所在的分组允许操作
        if (currentUserInGroup.contains(focusNodeLongNumber)) {
            return true;
        }
        //上级分组不可操作
        List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
        if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
            this.getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
            return false;
        }
        return true;
    }

    /**
     * 判断是否加载用户到指定管理员分组
     */
    private boolean verifyAdmin(IPageCache pageCache, String adminGroupId) {
        // 根节点不可新增
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
            this.getView().showTipNotification(getNotRootNodeText(), 2000);
            return false;
        }
        List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
        // 只能操作下级控制范围内的管理员分组
        if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
            this.getView().showTipNotification(getOnlyModifySubGroupText(), 2000);
            return false;
        }
        return true;
    }

    /**
     * Handles the tree-header buttons. New and edit open the group form as a modal, delete checks
     * its preconditions and then asks for confirmation, and setting opens the group permission
     * page.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control) evt.getSource();
        String ctrlKey = ctrl.getKey();
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        //添加分组
        if (BTN_NEW.equals(ctrlKey)) {
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("perm_admingroup");
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            IPageCache pageCache = this.getPageCache();
            // Falls back to the id cached by treeNodeClick when the tree reports no focus.
            if (StringUtils.isEmpty(focusNodeId)) {
                focusNodeId = pageCache.get("focusNodeId");
            }
            String[] arr = focusNodeId.split("_");
            String adminGroupId = arr[0];
            //在当前分组之外的分组添加分组
            if (!verifyAdminGroup(pageCache, adminGroupId)) {
                return;
            }
            // The second part of the node id is the level. A focused node at level 5 or deeper
            // cannot get a child; for example, "45_5" is blocked and "45_4" is allowed.
            int level = Integer.parseInt(arr[1]);
            if (level >= 5) {
                this.getView().showTipNotification(getLevelLimitText());
                return;
            }
            // The new group gets the focused group as its parent, plus the page's scheme and type,
            // so it matches its parent.
            bsp.setCustomParam("focusNodeToBeParent", adminGroupId);
            // 添加的要与上级保持一致授权方案与分组类型
            bsp.setCustomParam("adminScheme", pageCache.get("adminScheme"));
            bsp.setCustomParam("adminType", pageCache.get("adminType"));
            this.getView().showForm(bsp);
        }
        //编辑分组
        else if (BTN_EDIT.equals(ctrlKey)) {
            IPageCache pageCache = this.getPageCache();
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(focusNodeId)) {
                focusNodeId = pageCache.get("focusNodeId");
            }
            //根节点不可编辑
            if (focusNodeId == null || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                this.getView().showTipNotification(getNotRootNodeText());
                return;
            }
            String adminGroupIdStr = focusNodeId.split("_")[0];
            Long adminGroupId = Long.parseLong(adminGroupIdStr);
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("perm_admingroup");
            bsp.setPkId(adminGroupId);
            //当前分组之外的节点直接变成查看态
            if (!verifyAdminGroup(pageCache, adminGroupIdStr)) {
                bsp.setStatus(OperationStatus.VIEW);
            } else {
                bsp.setStatus(OperationStatus.EDIT);
            }
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        }
        //删除分组
        else if (BTN_DEL.equals(ctrlKey)) {
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String focusNodeId = (String) focusNode.get("id");
            //根分组不可删除
            if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                this.getView().showTipNotification(getNotRootNodeText());
                return;
            }
            String adminGroupIdStr = ((String) focusNode.get("id")).split("_")[0];
            Long adminGroupId = Long.parseLong(adminGroupIdStr);
            //在当前分组之外的分组不可删除
            if (!verifyAdminGroup(getPageCache(), adminGroupIdStr)) {
                return;
            }
            String name = (String) focusNode.get("text");
            //子节点存在不可以删除
            DynamicObject subAdminGroup = BusinessDataServiceHelper.loadSingle("perm_admingroup", "id",
                    new QFilter[]{new QFilter("parent", "=", adminGroupId)});
            if (subAdminGroup != null) {
                this.getView().showTipNotification(ResManager.loadResFormat(
                        ResManager.loadKDString("管理员分组“%1”删除不成功，因为该组下还存在下级分组。", "AdminGroupTreeListPlugin_3", "bos-permission-formplugin"),
                        "UserGroupTreeListPlugin_50", "bos-permission-formplugin", new Object[]{name}));
                return;
            }
            //用户分组存在用户不可删除
            DynamicObject user = BusinessDataServiceHelper.loadSingle("perm_useradmingroup", "id",
                    new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
            if (user != null) {
                this.getView().showTipNotification(ResManager.loadResFormat(
                        ResManager.loadKDString("管理员分组“%1”删除不成功，因为该组下还存在用户。", "AdminGroupTreeListPlugin_4", "bos-permission-formplugin"),
                        "UserGroupTreeListPlugin_50", "bos-permission-formplugin", new Object[]{name}));
                return;
            }
            // Nothing is deleted here; the delete runs in confirmCallBack only after the user
            // confirms.
            this.getView().showConfirm(ResManager.loadResFormat(
                    ResManager.loadKDString("您确认删除管理员分组 “%1”？\r\n删除管理员分组代表删除该分组对应的组与组的全部授权信息。", "AdminGroupTreeListPlugin_5", "bos-permission-formplugin"),
                    "UserGroupTreeListPlugin_49", "bos-permission-formplugin", new Object[]{name}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_ADMIN_GROUP));
        }
        //分组设置权限
        else if (BTN_SETTING.equals(ctrlKey)) {
            showAdminGroupDetail();
        }
    }

    /**
     * On a Yes to the delete-group confirmation, deletes the group's function, business unit, org,
     * app and add-user records, and then the group itself. All six deletes run in one new
     * transaction, and the tree is rebuilt afterwards.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        switch (callBackId) {
            case CONFIRM_CALLBACK_DELETE_ADMIN_GROUP:
                if (event.getResult() == MessageBoxResult.Yes) {
                    // Unlike the other handlers, the cached focus id is tried first and the tree
                    // state is only the fallback.
                    String focusNodeId = this.getView().getPageCache().get("focusNodeId");
                    if (StringUtils.isEmpty(focusNodeId)) {
                        focusNodeId = tv.getTreeState().getFocusNodeId();
                    }
                    String[] arr = focusNodeId.split("_");
                    Long adminGroupId = Long.parseLong(arr[0]);
                    try (TXHandle h = TX.requiresNew()) {
                        try {
                            DeleteServiceHelper.delete("perm_admingroupfunperm", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
                            DeleteServiceHelper.delete("perm_admingroupbizunit", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
                            DeleteServiceHelper.delete("perm_admingrouporg", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
                            DeleteServiceHelper.delete("perm_admingroupapp", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
                            DeleteServiceHelper.delete("perm_admingroupadduser", new QFilter[]{new QFilter("usergroup", "=", adminGroupId)});
                            DeleteServiceHelper.delete("perm_admingroup", new QFilter[]{new QFilter("id", "=", adminGroupId)});
                            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminGroupTreeListPlugin_6", "bos-permission-formplugin"));
                        } catch (Exception e) {
                            // Any failure marks the whole new transaction for rollback, so the
                            // related records and the group are removed together or not at all.
                            h.markRollback();
                            logger.error("删除管理员组失败", e);
                            this.getView().showErrorNotification(ResManager.loadKDString("删除失败。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin"));
                        }
                    }
                    // The tree is rebuilt whether or not the delete succeeded, so it matches what
                    // is stored.
                    try {
                        AdminGroupService.initAdminGroupTree(tv, this.getView().getPageCache());
                    } catch (Exception e) {
                        this.getView().showErrorNotification(e.getMessage());
                        logger.error("[AdminGroupTreeListPlugin]重新加载管理员组树异常：", e);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * When the user picker closes with rows selected, saves them as members of the cached focused
     * group, logs the addition when logging is enabled, and re-clicks the focused node to reload
     * the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection userIds = (ListSelectedRowCollection) e.getReturnData();
        //选中了用户
        if (BOS_USERTREELISTF7.equals(actionId) && !CollectionUtils.isEmpty(userIds)) {
            //保存
            if (!CollectionUtils.isEmpty(userIds)) {
                // Each returned primary key is cast to Long and collected into a set, so a user
                // picked twice is saved once.
                Set<Long> userIdSet = userIds.stream().map(userId -> (Long) userId.getPrimaryKeyValue()).collect(Collectors.toSet());
                String focusNodeId = this.getView().getPageCache().get("focusNodeId");
                String adminGroupId = focusNodeId.split("_")[0];
                saveUserAdminGroup(adminGroupId, userIdSet);
                // 日志
                if (PermCommonUtil.isEnablePermLog()) {
                    String afterData = PermAdminLogHelper.adminEventImage(adminGroupId, RequestContext.get().getLang().name(), userIdSet);
                    //操作的数据
                    String focusAdgNumber = this.getView().getPageCache().get("focusAdgNumber");
                    String focusAdgName = this.getView().getPageCache().get("focusAdgName");
                    String opbtn = ConstantsHelper.getAdd();
                    adminEvent2PermLog(BAR_ADD, opbtn, adminGroupId, focusAdgNumber, focusAdgName, "", afterData,
                            kd.bos.permission.log.helper.ConstantsHelper.getAdminAddBusifrom(), EnumPermBusiType.ADMIN_ADD);
                }
            }
            //刷新用户分组树
            TreeView tv = this.getControl(TREE_ADMIN_GROUP);
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            tv.treeNodeClick((String) focusNode.get("parentid"), (String) focusNode.get("id"));
        }
    }

    /**
     * 管理员添加日志
     */
    private void adminEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData,
                                    String busiFrom, EnumPermBusiType enumPermBusiType) {
        try {
            String appId = this.getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = "perm_useradmingroup";
            Map<String, Object> map = new HashMap<>();
            // A new log number is taken for each entry.
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", busiFrom);
            map.put("busi_type", enumPermBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);

            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.AdminGroupTreeListPlugin.adminEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);//操作的对象
            map.put("op_item_name", opItemName);//操作的对象
            map.put("pre_data", preData);
            map.put("after_data", afterData);

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("AdminGroupTreeListPlugin.adminEvent2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }


    /**
     * Creates one new perm_useradmingroup row per user, linked to the given group, and saves them
     * all in one call. It then clears the permission cache, reports success and cancels the users'
     * form-rights notices.
     */
    private void saveUserAdminGroup(String adminGroupId, Set<Long> userIdSet) {
        List<DynamicObject> saveList = new ArrayList<>(10);
        List<Long> saveUserIds = new ArrayList<>(10);
        userIdSet.stream().forEach(primaryKeyValue -> {
            DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
            userAdminGroup.set("user", primaryKeyValue);
            userAdminGroup.set("usergroup", Long.valueOf(adminGroupId));
            saveList.add(userAdminGroup);
            saveUserIds.add(primaryKeyValue);
        });
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        clearCache();
        this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "AdminGroupTreeListPlugin_8", "bos-permission-formplugin"));
        // 添加控制范围时，差异比较去除打开过的bftip
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            try {
                FormConfigFactory.cancelShowFormRights(saveUserIds);
            } catch (Exception e) {
                logger.error("[clearDynamicCache]清除领域缓存异常", e);
            }
        }
    }

    /**
     * Caches the clicked node's id, parent id, number, name and long number for the other
     * handlers. The root stores empty strings for number, name and long number.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String nodeId = (String) e.getNodeId();
        String parentNodeId = (String) e.getParentNodeId();
        String longNumber = "";
        String adgNumber = "";
        String adgName = "";
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            adgNumber = "";
            adgName = "";
            longNumber = "";
        } else {
            // The group id comes from before the "_". For example, node "123_2" loads group 123's
            // number, name and long number from the cache.
            Long adminGroupId = Long.parseLong(nodeId.split("_")[0]);
            DynamicObject adg = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "number, name, longnumber");
            adgNumber = adg.getString("number");
            adgName = adg.getString("name");
            longNumber = adg.getString("longnumber");
        }
        //缓存当前选中分组信息
        this.getPageCache().put("focusNodeId", nodeId);
        this.getPageCache().put("focusNodeParentId", parentNodeId);
        this.getPageCache().put("focusAdgNumber", adgNumber);
        this.getPageCache().put("focusAdgName", adgName);
        this.getPageCache().put("focusNodeLongNumber", longNumber);
    }

    /**
     * Builds the list filter for the focused node, reading the cached id first and the tree state
     * second. With no focus, or with the root focused, it filters on id = 0 to get an empty list;
     * for a group node it shows that group's rows.
     */
    protected QFilter nodeClickFilter() {
        String focusNodeId = this.getView().getPageCache().get("focusNodeId");
        if (StringUtils.isEmpty(focusNodeId)) {
            TreeView tv = this.getControl(TREE_ADMIN_GROUP);
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }
        QFilter filter;
        if (StringUtils.isEmpty(focusNodeId)) {
            //如果节点为空(主页面初始化)返回空的列表
            filter = new QFilter("id", "=", 0L);
        } else if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
            String adminGroupId = focusNodeId.split("_")[0];
            filter = new QFilter("usergroup", "=", Long.parseLong(adminGroupId));
        } else {
            //根节点返回空的列表
            filter = new QFilter("id", "=", 0L);
        }
        return filter;
    }


    /**
     * 到查看分组权限
     * 已经定位的分组则直接弹消息，否则到所在的分组
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //检查是不是已经定位到分组
        Object primaryKeyValue = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_useradmingroup", "usergroup");
        DynamicObject adminGroup = dynamicObject.getDynamicObject("usergroup");
        long level = adminGroup.getLong("level");
        long adminGroupId = adminGroup.getLong("id");
        long parentAdminGroupId = adminGroup.getLong("parent.id");
        TreeView tv = (TreeView) this.getControl("treeview");
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        // The node id is rebuilt as "<groupId>_<level>". For example, group 77 at level 3 with
        // parent 12 gives node "77_3" with parent "12_2", while a level-1 group gets the root as
        // its parent.
        String nodeId = adminGroupId + "_" + level;
        if (nodeId.equals(focusNodeId)) {
            this.getView().showTipNotification(ResManager.loadKDString("已经定位在当前分组，无需跳转。", "AdminGroupTreeListPlugin_14", "bos-permission-formplugin"));
        } else {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeId);
            if (level > 1) {
                treeNode.setParentid(parentAdminGroupId + "_" + (level - 1));
            } else {
                treeNode.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
            }
            tv.focusNode(treeNode);
            // Clicking the node after focusing it runs treeNodeClick, which updates the cached
            // focus and the list.
            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }
        args.setCancel(true);
    }

    /**
     * Limits the list to rows whose group is in the cached adminGroupCanSee list. When the key is
     * missing or the list is empty, no extra filter is added.
     */
    public void setFilter(SetFilterEvent e) {
        String adminGroupCanSee = this.getPageCache().get("adminGroupCanSee");
        if (StringUtils.isNotEmpty(adminGroupCanSee)) {
            List<Long> adminGroupIdCanSee = SerializationUtils.fromJsonString(adminGroupCanSee, List.class);
            if (!CollectionUtils.isEmpty(adminGroupIdCanSee)) {
                QFilter adminGroupCanSeeFilter = new QFilter("usergroup.id", "in", adminGroupIdCanSee);
                e.getCustomQFilters().add(adminGroupCanSeeFilter);
            }
        }
    }

    /**
     * The message shown whenever the root node is chosen for an action that needs a real group.
     */
    private String getNotRootNodeText() {
        return ResManager.loadKDString("请选择非根节点。", "AdminGroupTreeListPlugin_9", "bos-permission-formplugin");
    }

    /**
     * The message shown when a superior group is refused.
     */
    private String getOnlyModifySubGroupText() {
        return ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。",
                "AdminGroupTreeListPlugin_10", "bos-permission-formplugin");
    }

    /**
     * The message shown when a new group would go past the level limit checked in click.
     */
    private String getLevelLimitText() {
        return ResManager.loadKDString("只允许创建五级管理员。",
                "AdminGroupTreeListPlugin_11", "bos-permission-formplugin");
    }

    /**
     * Cancels every chat event raised from this list.
     */
    @Override
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}
