/*
 * Drives a tree-plus-list form that assigns users to license groups: the left tree lists groups
 * with their usage counts, optionally per legal-person company, and the right list shows
 * user-group rows for the focused node. Toolbar clicks in itemClick lead to adding users through a
 * user picker whose close callback calls addNewUserLicenseGroup, deleting rows after a
 * confirmation, syncing registered users on a thread pool, exporting, clearing caches, and opening
 * logs and the report. Adds and deletes run inside a required transaction under an account-scoped
 * distributed lock, write app logs, update the per-user group cache and the count tables, and then
 * rebuild the tree through refreshView. With legal-person assignment on, afterCreateNewData fills
 * the company combo, initializeLegalPersonTree builds the tree and stores its group ids under the
 * page-cache key "groupids", and setFilter reads that key to restrict the list.
 */
package kd.bos.license.formplugin;

import java.text.Collator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.license.ExportAllUserHelper;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseCacheMrg;
import kd.bos.license.util.LicenseGroupUtil;
import kd.bos.license.util.UserLicenseGroupUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class UserLicenseGroupListPlugin extends StandardTreeListPlugin {

    /**
     * Display duration passed to the tip and success notifications raised by this plugin.
     */
    private static final int SHOWTIPSTIME = 3000;

    /**
     * Key of the legal-person combo field. Its value is a company id string, "0" for the
     * all-companies item, or empty when the admin manages no company.
     */
    private static final String LEGALPERSON = "legalperson";

    /**
     * Used both as the toolbar item key that opens the license report and as a control key that is
     * hidden when legal-person assignment is off.
     */
    private static final String LICENSEREPORT = "licensereport";

    /**
     * 已经超过当前分组的最大许可数量。
     */
    private String OVERGROUPTOTALCOUNT = ResManager.loadKDString("已经超过当前分组的最大许可数量。",
            "UserLicenseGroupListPlugin_0", "bos-license-formplugin");

    private static Log logger = LogFactory.getLog(UserLicenseGroupListPlugin.class);

    /**
     * Pool for license sync tasks. executeLicenseSyn submits each task to it together with the
     * caller's request context.
     */
    private static final ThreadPool THREAD_POOL = ThreadPools.newCachedThreadPool("LIC_SYN_POOL", 0, 1);

    /**
     * Fields loaded for the license header and its detail entries in updateLicenseDetail. The
     * detail group, totalcount, assignedcount and remaincount are the ones read and rewritten
     * there.
     */
    private static final String SELECT_LICENSE_FIELDS = "softwarename,productno,type,activedate,expdate,industry," +
            "productversion,lic_licensedetail.group,lic_licensedetail.totalcount,lic_licensedetail.assignedcount," +
            "lic_licensedetail.remaincount";

    public static final String TREEVIEW_USERLICENSEGROUP = "treeview";

    public static final String OP_SUBMIT = "submit";

    public static final String OP_REGUSER = "btnreguser";

    public static final String OP_EXPORT = "exportuserlicense";

    public static final String OP_CLEARCACHE = "clearcache";

    public static final String OP_REGUSERLOG = "btnreguserlog";

    public static final String BTN_FRESH = "btnfresh";

    public static final String BTN_DELETE = "btndelete";

    /**
     * Bill list control. It is refreshed after sync, add and delete, and its selected rows supply
     * the primary keys for deletion.
     */
    private static final String LIC_LIST = "billlistap";//注册用户明细

    public static final String OP_ADDNEW = "btnaddnew";

    private static final String BTN_LICASSIGNLOG = "btnlicassignlog";

    public static final String LIC_USERLICENSEGROUP = "lic_userlicensegroup";

    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";

    /**
     * Close-callback id of the sync progress dialog. When that dialog closes and returns rows,
     * closedCallBack refreshes the tree and the list.
     */
    public static final String REFRESHCALLBACK = "refreshCallBack";

    public static final String REGUSERPERM = "/=HRYOD/F55R";

    /**
     * Default sync status for new rows. It is overwritten with "1" under amount control or public
     * cloud, and the recount queries count only rows with status "1".
     */
    public static final String SYNCSTATUS = "2";

    private static final String DELETEUSERLIC_CONFIRMCALLBACK = "deleteUserLic";

    /**
     * Custom tree-list view installed in createTreeListView, so tree-model access goes through it
     * rather than the framework default.
     */
    private UserLicenseGroupListView treeListView = new UserLicenseGroupListView();

    /**
     * Filled lazily by getTreeModel. refreshTree and initializeTree read this field directly, so
     * each of them calls getTreeModel before using it.
     */
    private ITreeModel treeModel;

    /**
     * Lets the base class build its view first, then swaps in treeListView as the view the event
     * hands back.
     */
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        super.createTreeListView(e);
        e.setView(treeListView);
    }

    /**
     * Hides the standard tree buttons, the tree search and the include-lower toggle, because the
     * groups here are not edited from the tree.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
        getView().setVisible(false, new String[]{"btnnew", "btnedit", "btndel", "searchap"});
        getView().setVisible(false, new String[]{"iscontainlower"});
    }

    /**
     * Caches the model of the custom view on first use. Later calls return the same instance, even
     * after the view rebuilds its root.
     */
    protected ITreeModel getTreeModel() {
        if (treeModel == null) {
            treeModel = getTreeListView().getTreeModel();
        }
        return treeModel;
    }

    /**
     * Without legal-person assignment, creates a plain root and makes it current. With assignment
     * on, nothing is built here, and afterCreateNewData builds the tree through
     * initializeLegalPersonTree.
     */
    public void initializeTree(EventObject e) {
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (!enableLegalPersonAssign) {
            TreeNode root = getTreeModel().createRootNode();
            treeModel.setRoot(root);
            treeModel.setCurrentNodeId(root.getId());
        }
    }

    /**
     * Dispatches toolbar items after the base handling has run. Branches guarded by hasRight
     * return early when the permission is missing; hasRight has already shown the error by then.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemkey = evt.getItemKey();
        super.itemClick(evt);
        // Keys are lower-cased before matching, so only lower-case constants can ever match.
        switch (itemkey.toLowerCase()) {
            // Reloads the control groups and clears the group and available-app caches. Then
            // evicts the cached lic_license and user-license-group entities, and the cached
            // t_sec_user entries of every user that appears in any group row.
            case OP_CLEARCACHE: {
                LicenseCache.reloadCtrlGroup();//重新获取控制权分组
                LicenseCache.clearCache4Group();//控制权分组的缓存
                LicenseCache.clearCache4AvailableApp(); //用户有权限的可用用户组缓存
                DataEntityCacheManager cacheManager = new DataEntityCacheManager(EntityMetadataCache.getDataEntityType("lic_license"));
                cacheManager.removeByDt();
                // No filter is given, so every user-license-group row is loaded just to collect
                // the distinct user ids. Rows without a user are skipped.
                DynamicObject[] load = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "user", new QFilter[]{});
                Set<Object> userIds = new HashSet<>(load.length);
                for (DynamicObject dynamicObject : load) {
                    DynamicObject user = dynamicObject.getDynamicObject("user");
                    if (user != null) {
                        userIds.add(user.getPkValue());
                    }
                }
                DataEntityCacheManager cache = new DataEntityCacheManager(BusinessDataServiceHelper.newDynamicObject(LIC_USERLICENSEGROUP).getDataEntityType());
                cache.removeByDt();
                DataEntityCacheManager userCache = new DataEntityCacheManager("t_sec_user");
                userCache.removeByPrimaryKey(new Object[]{userIds});
                break;
            }
            case OP_EXPORT: {
                try {
                    // The export name ends with the month and day, each zero-padded to two digits.
                    // For example, month 3 and day 7 give "0307", followed by ".xlsx".
                    LocalDate now = LocalDate.now();
                    String fileName = ResManager.loadKDString("引出列表_用户许可分组_", "UserLicenseGroupListPlugin_1",
                            "bos-license-formplugin") + String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
                    //引出当前账套下的所有用户
                    ExportAllUserHelper exportAllUserHelper = new ExportAllUserHelper(fileName);
                    String url = exportAllUserHelper.execute(LicenseServiceHelper.getCloudUserInfo());
                    IClientViewProxy service = getView().getService(IClientViewProxy.class);
                    // The returned url gets "&a=t" appended and is sent to the client as a
                    // download action.
                    service.addAction("download", url + "&a=t");
                } catch (Exception e) {
                    // An export failure is only logged. The user sees no message.
                    logger.error("UserLicenseGroupListPlugin.itemClick : e = " + e);
                }
                break;
            }
            // Needs the registration permission. Before starting synchronisation it writes log
            // entries for over-limit groups through overGroupTotal.
            case OP_REGUSER: {
                if (!hasRight(UserLicenseGroupListPlugin.REGUSERPERM)) {
                    return;
                }
                overGroupTotal();
                executeLicenseSyn();
                break;
            }
            // Requires the add permission and admin status. With legal-person assignment on, a
            // concrete company must be chosen. A group node other than the root must be focused,
            // and that group must have a non-zero total and remaining count, before the user
            // picker opens.
            case OP_ADDNEW: {
                if (!hasRight("47156aff000000ac")) {
                    return;
                }
                long userId = Long.parseLong(RequestContext.get().getUserId());
                boolean isAdminUser = PermissionServiceHelper.isAdminUser(userId);
                if (!isAdminUser) {
                    getView().showErrorNotification(ResManager.loadKDString("当前用户非管理员，无人员管理权，禁止新增",
                            "UserLicenseGroupListPlugin_5", "bos-license-formplugin"));
                    return;
                }
                boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
                if (enableLegalPersonAssign) {
                    String legalPernsonId = (String) this.getModel().getValue(LEGALPERSON);
                    // "0" is the all-companies item, which names no single company to charge the
                    // licenses to.
                    if ("0".equals(legalPernsonId)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择法人公司。",
                                "UserLicenseGroupListPlugin_41", "bos-license-formplugin"), SHOWTIPSTIME);
                        return;
                    }
                }
                TreeView tree = this.getControl(TREEVIEW_USERLICENSEGROUP);
                Map<String, Object> gourpmap = tree.getTreeState().getFocusNode();
                // A null focus, or the fixed root id used by both tree builders, means no group is
                // selected.
                if (gourpmap != null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(gourpmap.get("id"))) {
                    int totalNumber = UserLicenseGroupUtil.getTotalNumberNoUpdateCache(gourpmap.get("id"));
                    if (totalNumber == 0) {
                        this.getView().showTipNotification(OVERGROUPTOTALCOUNT, SHOWTIPSTIME);
                        return;
                    }
                    int remainNumber = UserLicenseGroupUtil.getRemainNumber(Long.valueOf(gourpmap.get("id").toString()));
                    if (remainNumber == 0) {
                        this.getView().showTipNotification(OVERGROUPTOTALCOUNT, SHOWTIPSTIME);
                        return;
                    }
                    // The picker closes with BOS_USERTREELISTF7, and closedCallBack then hands the
                    // picked rows to addNewUserLicenseGroup.
                    showUserF7TreeList(Long.valueOf(gourpmap.get("id").toString()));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择许可分组。",
                            "UserLicenseGroupListPlugin_42", "bos-license-formplugin"), SHOWTIPSTIME);
                    return;
                }
                break;
            }
            case OP_REGUSERLOG: {
                showDynamicForm("lic_reguserlog", null, null, ShowType.MainNewTabPage);
                break;
            }
            // Requires the delete permission and at least one selected row. checkDeleteUserRight
            // lists the users the operator does not manage. Only an empty list leads to the
            // confirmation dialog, whose Yes answer reaches confirmCallBack.
            case BTN_DELETE: {
                if (!hasRight("4715e1f1000000ac")) {
                    return;
                }
                List<Long> ids = getSelectedRowIds();
                if (ids == null || ids.isEmpty()) {
                    return;
                }
                List<String> userNames = checkDeleteUserRight(ids);
                if (userNames == null || userNames.isEmpty()) {
                    this.getView().showConfirm(ResManager.loadKDString("删除后用户将无法使用相关功能，确认删除？",
                            "UserLicenseGroupListPlugin_44", "bos-license-formplugin"), MessageBoxOptions.YesNo,
                            new ConfirmCallBackListener(DELETEUSERLIC_CONFIRMCALLBACK));
                } else {
                    StringBuilder msg = new StringBuilder();
                    msg.append(ResManager.loadKDString("无", "UserLicenseGroupListPlugin_8", "bos-license-formplugin"));
                    // With more than five names, the first five are joined with '、' and followed
                    // by the "and other users" suffix. Otherwise the list's toString is appended,
                    // for example "[A, B]".
                    if (userNames.size() > 5) {
                        msg.append(userNames.get(0)).append('、').append(userNames.get(1)).append('、')
                                .append(userNames.get(2)).append('、').append(userNames.get(3)).append('、')
                                .append(userNames.get(4)).append(ResManager.loadKDString("等用户",
                                        "UserLicenseGroupListPlugin_35", "bos-license-formplugin"));
                    } else {
                        msg.append(userNames);
                    }
                    msg.append(ResManager.loadKDString("管理权，删除失败",
                                    "UserLicenseGroupListPlugin_9", "bos-license-formplugin"));
                    this.getView().showTipNotification(msg.toString(), SHOWTIPSTIME);
                }
                break;
            }
            // Rebuilds the tree first, so the list refresh that follows uses the new tree state.
            case BTN_FRESH: {
                this.refreshTree();
                BillList billListap = (BillList) getView().getControl(LIC_LIST);
                billListap.refresh();
                break;
            }
            case LICENSEREPORT: {
                // The report page id is derived from this page's id. A second click therefore
                // finds the open page and activates its tab in the parent's "_submaintab_" control
                // instead of opening another one.
                ReportShowParameter rsp = new ReportShowParameter();
                String pageId = "licensereport-" + getView().getPageId();
                rsp.setPageId(pageId);
                IFormView fv = getView().getView(pageId);
                if (fv != null) {
                    Tab tab = getView().getParentView().getControl("_submaintab_");
                    if (tab != null) {
                        tab.activeTab(pageId);
                        getView().sendFormAction(getView().getParentView());
                    }
                    return;
                }
                rsp.setFormId("lic_licensereport");
                rsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                rsp.setHasRight(true);
                getView().showForm(rsp);
                break;
            }
            case BTN_LICASSIGNLOG: {
                showDynamicForm("lic_assignlog", null, null, ShowType.MainNewTabPage);
                break;
            }
        }

    }

    /**
     * 获取选中分录行id。
     *
     * @return 选中分录行id集合。
     */
    private List<Long> getSelectedRowIds() {
        // Returns an empty list, never null, when nothing is selected. Each primary key is cast to
        // Long, so the list's keys must be Long values.
        BillList billList = (BillList) getView().getControl(LIC_LIST);
        ListSelectedRowCollection rows = billList.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            logger.info("删除操作未选中数据");
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            Long userLicenseGroupId = (Long) row.getPrimaryKeyValue();
            ids.add(userLicenseGroupId);
        }
        return ids;
    }

    /**
     * The selection is read again when the answer arrives. The rows deleted are the ones selected
     * at that moment, not when the dialog opened.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (DELETEUSERLIC_CONFIRMCALLBACK.equals(e.getCallBackId())) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                List<Long> ids = getSelectedRowIds();
                deleteUserLicenseGroup(ids);
            }
        }
    }

    /**
     * Reads any cached sync progress, works out whether the tenant is public cloud, and submits
     * getLicenseSynTask to THREAD_POOL. Outside public cloud it logs the start and shows the modal
     * progress form, and returns without a new task when a sync is already running. On public
     * cloud it waits for the task and then refreshes. Any exception is logged and shown as a
     * failure dialog.
     */
    private void executeLicenseSyn() {
        try {
            //利用缓存判断有没有正在同步的数据
            String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();

            // An empty progress object stands in when nothing is cached, so the isInSync check
            // below never sees null.
            SyncLicenseProgressInfo syncProgress = new SyncLicenseProgressInfo();
            if (uploadRegUserProgress != null) {
                syncProgress = SerializationUtils.fromJsonString(uploadRegUserProgress, SyncLicenseProgressInfo.class);
            }
            String pubTenantType = LicenseServiceHelper.getPubTenantType();
            // A blank tenant type is only logged. The sync still runs, on the default path.
            if (StringUtils.isBlank(pubTenantType)){
                LicenseServiceHelper.addLog(
                        ResManager.loadKDString("判断是否是公有云",
                                "UserLicenseGroupListPlugin_31", "bos-license-formplugin"),
                        ResManager.loadKDString("从MC获取环境部署方式失败，走默认许可同步方式",
                                "UserLicenseGroupListPlugin_36", "bos-license-formplugin"));
            }
            // Boolean.parseBoolean returns true only for "true", ignoring case. Null, blank or any
            // other value takes the non-public-cloud path.
            boolean isPublicCloud = Boolean.parseBoolean(pubTenantType);
            if (!isPublicCloud) {
                LicenseServiceHelper.addLog(
                        ResManager.loadKDString("同步注册用户", "UserLicenseGroupListPlugin_3",
                                "bos-license-formplugin"),
                        ResManager.loadKDString("开始同步注册用户", "UserLicenseGroupListPlugin_4",
                                "bos-license-formplugin"));
                // The progress form opens even when a sync is already running, so the user can
                // watch the existing run before this method returns.
                showProgressForm();
                if (syncProgress.isInSync()) {
                    return;
                }
            }

            // The request context is passed with the task so that the pool thread acts as the
            // current user.
            Future<Map<String, Object>> future = THREAD_POOL
                    .submit(getLicenseSynTask(), RequestContext.get());

            if (isPublicCloud) {
                // Blocks on public cloud until the task ends. An exception inside the task comes
                // out of this get and is handled by the catch below.
                future.get();
                refreshTree();
                BillList billList = (BillList) getView().getControl(LIC_LIST);
                billList.refresh();
            }
        } catch (Exception e) {
            logger.error("同步许可发生异常," + e.getMessage(), e);
            this.getView().showConfirm(ResManager.loadKDString("同步许可失败，请联系管理员",
                    "UserLicenseGroupListPlugin_27", "bos-license-formplugin"), MessageBoxOptions.OK);
        }
    }

    private Callable<Map<String, Object>> getLicenseSynTask() {
        // The task counts as a success when the result's "success" flag parses as true and, on
        // public cloud only, exceptionGroupMsg is blank. Example: success "true" on public cloud
        // with a non-blank message gives no success notice; the message is logged and a dialog
        // points to the sync log.
        return () -> {
            Map<String, Object> result = LicenseServiceHelper.syncUserGroup();
            // The tenant type is read again inside the task instead of being taken from the
            // caller.
            boolean isPubCloud = Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType());
            Object success = result.get("success");
            boolean isSuccess = success != null && Boolean.parseBoolean(success.toString());
            Object exceptionGroupMsg = result.get("exceptionGroupMsg");
            // && binds tighter than ||, so this reads as (isSuccess && !isPubCloud) || (isSuccess
            // && message blank). Outside public cloud a failed sync shows nothing.
            boolean synSuccess = isSuccess && !isPubCloud || isSuccess && StringUtils.isBlank(exceptionGroupMsg);
            if (synSuccess) {
                this.getView().showSuccessNotification(ResManager.loadKDString("同步成功。",
                        "UserLicenseGroupListPlugin_37", "bos-license-formplugin"));
            } else if (isPubCloud && StringUtils.isNotBlank(exceptionGroupMsg)) {
                LicenseServiceHelper.addLog(
                        ResManager.loadKDString("同步许可部分信息异常",
                                "UserLicenseGroupListPlugin_28", "bos-license-formplugin"),
                        exceptionGroupMsg.toString());
                this.getView().showConfirm(ResManager.loadKDString("同步结束，部分许可同步信息有异常，详情请查看许可同步日志。",
                                "UserLicenseGroupListPlugin_29", "bos-license-formplugin"),
                        MessageBoxOptions.OK);
            } else if(isPubCloud){
                this.getView().showConfirm(ResManager.loadKDString("同步许可发生异常，详情请查看许可同步日志。",
                                "UserLicenseGroupListPlugin_30", "bos-license-formplugin"),
                        MessageBoxOptions.OK);
            }
            // The tree and list are refreshed whatever the outcome, so the counts reflect what the
            // sync actually wrote.
            refreshTree();
            BillList billList = (BillList) getView().getControl(LIC_LIST);
            billList.refresh();
            return result;
        };
    }


    /**
     * 查看组超量情况
     */
    private void overGroupTotal() {
        // 有效用户组内用户数量
        // 校验总数超限的组为哪些，写入日志
        QFilter filter = new QFilter("user.enable", "=", "1");
        // Puts the enabled users' rows into sets of distinct users per group id, compares each
        // set's size with the group's total, and writes a sync log entry for each group that
        // exceeds it. Example: a total of 5 with 6 distinct enabled users is logged; 6 with 6 is
        // not. Rows whose user is null or 0 are ignored.
        DynamicObjectCollection query = QueryServiceHelper.query(LIC_USERLICENSEGROUP, "group, user", new QFilter[]{filter});
        Map<String, Set<String>> map = new HashMap<>();
        for (DynamicObject dynamicObject : query) {
            String group = dynamicObject.getString("group");
            Long user = dynamicObject.getLong("user");
            if (user == null || user == 0) {
                continue;
            }
            map.computeIfAbsent(group, k -> new HashSet<>()).add(user.toString());
        }
        Map<String, String> licenseGroup = LicenseGroupUtil.getLicenseGroup(null);
        Map<String, String> licenseGroupV4 = LicenseGroupUtil.getLicenseGroupV4(null);
        for (Map.Entry<String, Set<String>> entry : map.entrySet()) {
            int totalNumber = LicenseServiceHelper.getTotalNumberNoUpdateCache(entry.getKey());
            Set<String> users = entry.getValue();
            if (users == null || totalNumber >= users.size()) {
                continue;
            }
            String groupId = entry.getKey();
            // The group name comes from the first group map when it is non-blank there, and from
            // the V4 map otherwise.
            String groupName = StringUtils.isNotBlank(licenseGroup.get(groupId)) ? licenseGroup.get(groupId) : licenseGroupV4.get(groupId);
            LicenseServiceHelper.addLog("同步许可", groupName + ResManager.loadKDString("已分配数量超出上限",
                    "UserLicenseGroupListPlugin_2", "bos-license-formplugin"));
        }
    }

    /**
     * When the product version is "1.0", rows whose group id is "2", "13" or "18" get a localized
     * group name before the row is packaged. Reading the group is guarded, so a failure only logs
     * and leaves the row as it was.
     */
    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        DynamicObject rowData = packageDataEvent.getRowData();

        DynamicObject group = null;
        try {
            group = rowData.getDynamicObject("group");
        } catch (Exception e) {
            logger.error("UserLicenseGroupListPlugin.packageData read group fail.", e);
        }

        if (group != null) {
            String productVersion = LicenseServiceHelper.getProductVersion();
            if ("1.0".equals(productVersion)) {
                String groupId = group.getPkValue().toString();
                if ("2".equals(groupId)) {
                    group.set("name", ResManager.loadKDString("员工服务云分组",
                            "UserLicenseGroupListPlugin_10", "bos-license-formplugin"));
                } else if ("13".equals(groupId)) {
                    group.set("name", ResManager.loadKDString("开发服务云分组",
                            "UserLicenseGroupListPlugin_11", "bos-license-formplugin"));
                } else if ("18".equals(groupId)) {
                    group.set("name", ResManager.loadKDString("CR项目管理云专业分组",
                            "UserLicenseGroupListPlugin_12", "bos-license-formplugin"));
                }
            }
        }
        // Runs after the rename so that the base packaging renders the replaced name.
        super.packageData(packageDataEvent);
    }

    /**
     * 检查删除人员，操作用户是否有权限
     */
    private List<String> checkDeleteUserRight(List<Long> ids) {
        // Returns the display names of users on the selected rows that the operator does not
        // manage; an empty list lets deletion go ahead. An admin that passes the "10" check gets
        // an empty list at once. Example: rows for users 101, 102 and 103, with a charge list of
        // [101, 103], return only the name of 102.
        List<String> userNames = new ArrayList<>(10);
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // 是否是超级管理员
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        if (isSuperAdmin) {
            return userNames;
        }
        List<Long> userIds = PermissionServiceHelper.getAdminChargeUsers(userId);
        Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper
                .loadFromCache(ids.toArray(), LIC_USERLICENSEGROUP);
        // Rows missing from the cache give no names, so the deletion is then allowed.
        if (loadFromCache == null || loadFromCache.size() == 0) {
            return userNames;
        }
        Set<Long> userIdSet = new HashSet<>(loadFromCache.size());
        for (DynamicObject userLicGroup : loadFromCache.values()) {
            DynamicObject user = userLicGroup.getDynamicObject("user");
            if (user == null) {
                continue;
            }
            userIdSet.add(Long.parseLong(user.getPkValue().toString()));
        }
        // Leaves only the users outside the operator's charge list. Their names are what block the
        // deletion.
        userIdSet.removeAll(userIds);
        Map<Object, DynamicObject> userCache = BusinessDataServiceHelper.loadFromCache(userIdSet.toArray(), "bos_user");
        if (userCache == null || userCache.size() == 0) {
            return userNames;
        }
        for (DynamicObject user : userCache.values()) {
            userNames.add(user.getLocaleString("name").getLocaleValue());
        }
        return userNames;
    }

    private void syncUserLic() {
        // Runs a user-group sync under the key "synUserGroup" on a pool thread with the request
        // context. On success it notifies the user and refreshes the tree and the list.
        ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {
            @Override
            public void run() {
                Map<String, Object> result = LicenseServiceHelper.syncUserGroup();
                Object success = result.get("success");
                if (success != null && Boolean.parseBoolean(success.toString())) {
                    getView().showSuccessNotification(ResManager.loadKDString("同步成功",
                            "UserLicenseGroupListPlugin_13", "bos-license-formplugin"));
                    refreshTree();
                    BillList billList = (BillList) getView().getControl(LIC_LIST);
                    billList.refresh();
                    success = true;
                } else {
                    success = false;
                }
            }
        });
    }

    /**
     * Checks the permission item on the user-license-group entity in the form's app, using the
     * DIM_ORG dimension and org 0. Only a result of 1 grants the right. A denial shows an error,
     * and a null user id returns false without any message.
     */
    private boolean hasRight(String permItem) {
        boolean hasRight = false;
        String userId = RequestContext.get().getUserId();
        if (userId != null) {
            hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", 0L,
                    getView().getFormShowParameter().getAppId(), LIC_USERLICENSEGROUP, permItem) == 1;
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("没有操作权限", "UserLicenseGroupListPlugin_14",
                        "bos-license-formplugin"));
            }
        }
        return hasRight;
    }

    /**
     * 显示进度条
     */
    private void showProgressForm() {
        // Opens the modal sync progress form with REFRESHCALLBACK. The tree and list are refreshed
        // on close only when the form returns a non-empty row collection, because closedCallBack
        // exits early otherwise.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_syncprogress");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, REFRESHCALLBACK));
        getView().showForm(parameter);
    }

    /**
     * 刷新左侧树
     */
    private void refreshTree() {
        // Without legal-person assignment, rebuilds the root and its child nodes through
        // UserLiscenseListModel using this page's cache, pushes the root to the tree view, and
        // refocuses the node that was current before. With assignment on, rebuilds through
        // initializeLegalPersonTree.
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (!enableLegalPersonAssign) {
            if (treeModel == null) {
                getTreeModel();
            }
            // Read before setRoot replaces the nodes, because the previous focus would be lost
            // otherwise.
            Object currentNodeId = this.treeModel.getCurrentNodeId();

            TreeNode root = getTreeModel().createRootNode();
            UserLiscenseListModel model = new UserLiscenseListModel(getView().getPageId(),
                    EntityMetadataCache.getDataEntityType(LIC_USERLICENSEGROUP));
            model.setCache(getPageCache());
            List<TreeNode> childNodes = model.getTreeNodeChildNodes(root.getId(), root.getLongNumber());
            root.addChildren(childNodes);
            this.treeModel.setRoot(root);
            TreeView tv = this.getControl(TREEVIEW_USERLICENSEGROUP);
            tv.updateNode(root);
            // The focus node is recreated under the fixed root id with the remembered id, so the
            // same group stays selected after the rebuild.
            tv.focusNode(new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689", String.valueOf(currentNodeId), ""));
            this.treeModel.setCurrentNodeId(currentNodeId);
        } else {
            initializeLegalPersonTree();
        }
    }

    /**
     * Both callback ids do nothing when no rows come back. The picker's rows go to
     * addNewUserLicenseGroup, and the progress form's close refreshes the tree and list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The cast assumes that every callback handled here returns a ListSelectedRowCollection or
        // null.
        ListSelectedRowCollection userIdS = (ListSelectedRowCollection) e.getReturnData();
        if (userIdS == null || userIdS.size() == 0) {
            return;
        }
        switch (actionId) {
            case BOS_USERTREELISTF7:
                addNewUserLicenseGroup(userIdS);
                break;
            case REFRESHCALLBACK:
                refreshTree();
                BillList billListap = (BillList) getView().getControl(LIC_LIST);
                billListap.refresh();
                break;
        }
    }

    /**
     * 将选中的用户添加到当前聚焦的许可分组
     */
    private void addNewUserLicenseGroup(ListSelectedRowCollection userIdS) {
        // Adds each picked user to the focused group until capacity runs out. This runs inside a
        // required transaction under the DLock key "UserLicenseGroup_" plus the account id, which
        // deleteUserLicenseGroup also takes. Afterwards it reports the outcome, recounts assigned
        // licenses under amount control or public cloud, and refreshes the view.
        TreeView tree = this.getControl(TREEVIEW_USERLICENSEGROUP);
        Map<String, Object> groupmap = tree.getTreeState().getFocusNode();
        final MainEntityType type = EntityMetadataCache.getDataEntityType(LIC_USERLICENSEGROUP);
        int insertNum = 0;
        boolean maxFlag = false;

        // The focused node was checked before the picker opened; here its id is parsed directly as
        // the Long group id.
        Long groupId = Long.valueOf(groupmap.get("id").toString());
        // 可分配数量
        int remainNumber = UserLicenseGroupUtil.getRemainNumber(groupId);
        if (remainNumber == 0) {
            this.getView().showErrorNotification(OVERGROUPTOTALCOUNT);
            return;
        }
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        String legalPersonId = (String) this.getModel().getValue(LEGALPERSON);
        // With legal-person assignment, the company's share replaces the remaining count:
        // assignednum minus usednum from its lic_legalassign row, or 0 when no row exists.
        // Example: 10 assigned and 8 used leave 2.
        if (enableLegalPersonAssign) {
            DynamicObject[] load = BusinessDataServiceHelper.load("lic_legalassign", "assignednum, usednum",
                    new QFilter("org", "=", Long.valueOf(legalPersonId))
                            .and("group", "=", groupId).toArray());
            if (load == null || load.length == 0) {
                remainNumber = 0;
            } else {
                DynamicObject legalassign = load[0];
                int assigned = legalassign.getInt("assignednum");
                int used = legalassign.getInt("usednum");
                remainNumber = assigned - used;
            }
            if (remainNumber <= 0) {
                this.getView().showErrorNotification(OVERGROUPTOTALCOUNT);
                return;
            }
        }
        List<AppLogInfo> appLogInfoList = new ArrayList<>();
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        // A blank tenant type adds a warning log entry and continues on the default,
        // non-public-cloud path.
        if (StringUtils.isBlank(pubTenantType)){
            String description = ResManager.loadKDString(
                    "未获取到环境部署方式，按默认方式分配许可，如果是公有云则本次分配许可可能无效",
                    "UserLicenseGroupListPlugin_33", "bos-license-formplugin");
            AppLogInfo appLogInfo = getAppLogInfo(description,
                    ResManager.loadKDString("新增", "UserLicenseGroupListPlugin_18",
                            "bos-license-formplugin"));
            appLogInfoList.add(appLogInfo);
        }
        TXHandle txHandle = TX.required();
        boolean isCtrlAmount = LicenseCache.isCtrlAmount();
        boolean isPubCloud = Boolean.parseBoolean(pubTenantType);
        // Taking the lock inside the try-with-resources releases it on exit. The transaction is
        // ended separately, in the finally block.
        try (DLock dlock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            final Set<Object> userIdSet = new HashSet<>();
            final List<Long> userLicGroup4Update = new ArrayList<>(userIdS.size());
            for (ListSelectedRow userId : userIdS) {
                String description = ResManager.loadKDString("添加用户(id:", "UserLicenseGroupListPlugin_15",
                        "bos-license-formplugin") + userId
                        + ResManager.loadKDString("),至分组(id:", "UserLicenseGroupListPlugin_16",
                        "bos-license-formplugin")
                        + groupmap.get("id") + ResManager.loadKDString(")成功", "UserLicenseGroupListPlugin_17",
                        "bos-license-formplugin");

                AppLogInfo logInfo = getAppLogInfo(description,
                        ResManager.loadKDString("新增", "UserLicenseGroupListPlugin_18",
                                "bos-license-formplugin"));
                appLogInfoList.add(logInfo);

                Map<String, String> map = new HashMap<>();
                map.put("groupId", (String) groupmap.get("id"));
                // Without legal-person assignment, capacity is checked again through
                // checkLicenseNumber for each user. With it, the local remainNumber counter is
                // used instead. Either limit stops the loop and sets maxFlag, which picks the
                // over-limit message when nothing was saved.
                if (!enableLegalPersonAssign) {
                    if (!UserLicenseGroupUtil.checkLicenseNumber(map)) {
                        maxFlag = true;
                        break;
                    }
                } else {
                    if (remainNumber <= 0){
                        maxFlag = true;
                        break;
                    }
                }

                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(LIC_USERLICENSEGROUP);
                dynamicObject.set("user", userId.getPrimaryKeyValue());
                dynamicObject.set("group", groupmap.get("id"));
                dynamicObject.set("syncstatus", SYNCSTATUS);
                if (enableLegalPersonAssign) {
                    dynamicObject.set("org", Long.valueOf(legalPersonId));
                }
                // Under amount control or public cloud the row is written as synced ("1"). The
                // user's cached group set gains this group id and is stored back as JSON under the
                // user id.
                if (isCtrlAmount || isPubCloud) {
                    dynamicObject.set("syncstatus", "1");
                    Set<String> groups = LicenseCache.getUserLicenseGroups(Long.parseLong(userId.getPrimaryKeyValue() + ""));
                    if (groups == null) {
                        groups = new HashSet<>();
                    }
                    groups.add(groupmap.get("id") + "");
                    String groupStr = SerializationUtils.toJsonString(groups);
                    String userLicGroupType = LicenseCacheMrg.getType4UserLicenseGroups();
                    LicenseCacheMrg.putCache(userLicGroupType, userId.getPrimaryKeyValue() + "", groupStr);
                }
                // Looks for an existing row for this user and group. Only when none exists is the
                // new row saved, so picking the same user twice does not create a duplicate.
                DynamicObject[] userlicensegroup = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP, "id",
                        new QFilter[]{new QFilter("user", "=", userId.getPrimaryKeyValue()),
                                new QFilter("group", "=", Long.valueOf(groupmap.get("id").toString()))});
                if (userlicensegroup == null || userlicensegroup.length <= 0) {
                    SaveServiceHelper.save(type, new DynamicObject[]{dynamicObject});
                    if (!isPubCloud) {
                        try {
                            LicenseServiceHelper.addUser2LicGroupDif(Long.parseLong(userId.getPrimaryKeyValue().toString()));
                        } catch (Exception e) {
                            logger.error("UserLicenseGroupListPlugin.addNewUserLicenseGroup : e = " + e);
                        }
                    }
                    // insertNum counts saved rows, and remainNumber drops with each save. Example:
                    // with 2 remaining and five picked users, the loop stops after the second
                    // save.
                    insertNum++;
                    remainNumber--;
                    userIdSet.add(userId.getPrimaryKeyValue());

                    // Under amount control, the users added so far are activated before the early
                    // break, as well as in the pass after the loop.
                    if (remainNumber <= 0) {
                        if (isCtrlAmount) {
                            autoActiveUser(userIdSet);
                        }
                        break;
                    }
                } else if (isCtrlAmount || isPubCloud) {
                    userIdSet.add(userId.getPrimaryKeyValue());
                }
            }
            // 更新法人公司分配许可数量
            if (enableLegalPersonAssign) {
                DynamicObject[] load = BusinessDataServiceHelper.load("lic_legalassign",
                        "assignednum, usednum",
                        new QFilter("org", "=", Long.valueOf(legalPersonId))
                                .and("group", "=", groupId).toArray());
                if (load != null && load.length > 0) {
                    int used = load[0].getInt("usednum");
                    load[0].set("usednum", used + insertNum);
                }
                SaveServiceHelper.save(load);
            }
            LogServiceHelper.addBatchLog(appLogInfoList);
            if (isCtrlAmount || isPubCloud) {
                if (isCtrlAmount) {
                    autoActiveUser(userIdSet);
                }
                if (!userLicGroup4Update.isEmpty()) {
                    // Builds one placeholder per id, drops the trailing comma, and binds the ids
                    // followed by the group id as one parameter row.
                    StringBuilder sql = new StringBuilder("update t_lic_userlicensegroup set FSYNCSTATUS = '1' where fuserid in (");
                    for (Long ignored : userLicGroup4Update) {
                        sql.append("?,");
                    }
                    sql.deleteCharAt(sql.length() - 1);
                    sql.append(") and fgroupid = ?");
                    List<Object> values = new ArrayList<>(userLicGroup4Update);
                    values.add(groupId);
                    List<Object[]> param = new ArrayList<>();
                    param.add(values.toArray());
                    DB.executeBatch(DBRoute.base, sql.toString(), param);
                    logger.info("addNewUserLicenseGroup.userLicGroup4Update -- " + userLicGroup4Update);
                }
            }
        } catch (Exception e) {
            // Any failure marks the transaction for rollback and is rethrown. The finally block
            // closes the handle in both cases.
            txHandle.markRollback();
            throw e;
        } finally {
            txHandle.close();
        }
        // With no inserts, maxFlag means the limit stopped the loop. Otherwise every picked user
        // already had a row, and the message depends on whether legal-person assignment is on.
        if (insertNum == 0) {
            if (maxFlag) {
                this.getView().showErrorNotification(OVERGROUPTOTALCOUNT);
            } else if (UserLicenseGroupUtil.isEnableLegalPersonAssign()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "您选中的用户已添加到该许可分组或在其它法人公司下已添加到该许可分组，无需重复添加。",
                        "UserLicenseGroupListPlugin_43", "bos-license-formplugin"));
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("您选中的用户已添加到该许可分组中，无需重复添加。",
                        "UserLicenseGroupListPlugin_21", "bos-license-formplugin"));
            }
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "UserLicenseGroupListPlugin_22",
                            "bos-license-formplugin"), SHOWTIPSTIME);
        }
        // 同步更新许可信息里已分配许可数量
        if (isCtrlAmount || isPubCloud) {
            // Recounts the group's synced rows and writes that count as assigned, with remaining =
            // total minus it. Example: 7 synced rows with a total of 10 give 7 assigned and 3
            // remaining.
            String sql = "SELECT count(1) from t_lic_userlicensegroup where fgroupid = ? and fsyncstatus = '1'";
            Integer assignNum = DB.query(DBRoute.base, sql, new Object[]{Long.valueOf(groupmap.get("id").toString())}, rs -> {
                if (rs.next()) {
                    return rs.getInt(1);
                }
                return null;
            });
            if (assignNum != null) {
                sql = "UPDATE T_LIC_LICENSEDETAIL set FASSIGNEDCOUNT = ? ,FREMAINCOUNT = FTOTALCOUNT - ? where fgroupid = ?";
                DB.execute(DBRoute.base, sql, new Object[]{assignNum, assignNum, Long.valueOf(groupmap.get("id").toString())});
            }
        }
        refreshView();
    }

    /**
     * 如果是启用控制权模式直接将添加的用户加入分组时无需用户手动激活
     */
    private void autoActiveUser(Set<Object> userIdSet) {
        // Marks every given user as activated and registered in one UPDATE with one placeholder
        // per id. Example: three ids give "fid in ( ?,?,? )", because a comma follows all but the
        // last placeholder. A null or empty set does nothing.
        if (userIdSet == null || userIdSet.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        sql.append(" UPDATE T_SEC_USER_U set FISACTIVED = 1,FISREGISTED = 1 ");
        sql.append(" where fid in ( ");
        int i = 0;
        for (int index = 0; index < userIdSet.size(); index++) {
            sql.append("?");
            if (i++ < userIdSet.size() - 1) {
                sql.append(",");
            }
        }
        sql.append(" ) ");
        DB.execute(DBRoute.base, sql.toString(), userIdSet.toArray());
    }


    /**
     * Opens the user list with the current user and disabled users filtered out. For group 412
     * only users whose usertype contains 3 are offered. The list closes with BOS_USERTREELISTF7.
     */
    private void showUserF7TreeList(Long groupId) {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        lsp.setCustomParam("isOrgBaseAdmin", true);
        lsp.setCustomParam("externalUserType", "all");
        lsp.setCustomParam("isOrgBaseAdmin", "true");
        List<QFilter> rangeFilterList = new ArrayList<>();
        rangeFilterList.add(new QFilter("id", "!=", Long.valueOf(RequestContext.get().getUserId())));
        rangeFilterList.add(new QFilter("enable", "=", "1"));
        if (groupId.equals(412L)){//分组412仅可选择用户类型含3的用户
            rangeFilterList.add(new QFilter("usertype", "like", "%3%"));
        }
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
        this.getView().showForm(lsp);
    }

    /**
     * Stores the clicked node id in the page cache, so refreshView can click it again when the
     * tree state reports no focus.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
        super.treeNodeClick(treeNodeEvent);
        getPageCache().put("licTreeFocusNode", treeNodeEvent.getNodeId() + "");
    }

    /**
     * With legal-person assignment, rebuilds through refreshTree. Otherwise the result depends on
     * the focus. With no focus, the root is recreated and the cached node is clicked, falling back
     * to the root when that throws or nothing is cached. With a group focused, its caption is
     * rebuilt with counts and clicked. With the root focused, the root is clicked.
     */
    private void refreshView() {
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign) {
            refreshTree();
        } else {
            TreeView tv = this.getView().getControl(TREEVIEW_USERLICENSEGROUP);
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            if (focusNode == null) {
                String focusNodeId = getPageCache().get("licTreeFocusNode");
                TreeNode root = getTreeModel().createRootNode();
                treeModel.setRoot(root);
                treeModel.setCurrentNodeId(root.getId());
                treeModel.refreshNode(root.getId());
                tv.updateNode(root);
                if (StringUtils.isNotBlank(focusNodeId)) {
                    try {
                        tv.treeNodeClick(root.getId(), focusNodeId);
                        TreeNode treeNode = new TreeNode(root.getId(), focusNodeId, "text");
                        // 聚焦节点
                        tv.focusNode(treeNode);
                    } catch (Exception e) {
                        tv.treeNodeClick(root.getParentid(), root.getId());
                        tv.focusNode(root);
                    }
                } else {
                    tv.treeNodeClick(root.getParentid(), root.getId());
                    tv.focusNode(root);
                }
            } else {
                Object focusNodeId = focusNode.get("id");
                if (focusNodeId != null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId.toString())) {
                    Long nodeId = Long.valueOf(focusNodeId.toString());
                    TreeNode treeNode;
                    // The group name comes from the cached lic_group entity when exactly one is
                    // found, and from LicenseCache otherwise.
                    Map<Object, DynamicObject> loadFromCache = BusinessDataServiceHelper.loadFromCache("lic_group",
                            new QFilter("id", "=", nodeId).toArray());
                    if (loadFromCache != null && loadFromCache.size() == 1) {
                        DynamicObject group = loadFromCache.get(nodeId);
                        String groupName = group.getLocaleString("name").getLocaleValue();
                        treeNode = new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689",
                                focusNodeId.toString(), groupName);
                    } else {
                        treeNode = new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689",
                                focusNodeId.toString(), LicenseCache.getGroupByID(nodeId).getString("name"));
                    }
                    treeNode = UserLicenseGroupUtil.getLicenseNum(treeNode);
                    tv.updateNode(treeNode);
                    // Clicking the node as well as focusing it makes the list reload for that
                    // group.
                    tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                    tv.focusNode(treeNode);
                } else {
                    TreeNode root = getTreeModel().createRootNode();
                    tv.treeNodeClick(root.getParentid(), root.getId());
                    tv.focusNode(root);
                }
            }
        }
    }

    /**
     * 删除分组用户
     */
    private void deleteUserLicenseGroup(List<Long> ids) {
        // Runs under the same transaction and DLock as adding. It loads the selected rows, counts
        // deletions per group, removes the group from each user's cached set, notes the
        // company-group pairs whose usage must be recounted, deletes the rows, and writes the
        // cache back. Logs and the success notice follow only after the transaction closes.
        List<AppLogInfo> appLogs = new ArrayList<>(ids.size()+1);
        // 是否是公有云、启用法人公司
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        if (StringUtils.isBlank(pubTenantType)) {
            String description = ResManager.loadKDString(
                    "未获取到环境部署方式，按默认方式删除，如果发现左树已分配数据异常，请同步许可",
                    "UserLicenseGroupListPlugin_34", "bos-license-formplugin");
            AppLogInfo appLogInfo = getAppLogInfo(description,
                    ResManager.loadKDString("删除", "UserLicenseGroupListPlugin_24",
                            "bos-license-formplugin"));
            appLogs.add(appLogInfo);
        }
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        Map<Long, Set<Long>> needUpdate = new HashMap<>(16); // key:公司ID value:分组ID
        TXHandle txHandle = TX.required();
        try (DLock dlock = DLock.create("UserLicenseGroup_" + RequestContext.get().getAccountId())) {
            dlock.lock();
            DynamicObject[] userLicenseGroups = BusinessDataServiceHelper.load(LIC_USERLICENSEGROUP,
                    "user, group, org", new QFilter[]{new QFilter("id", "in", ids)});
            // 是否公有云
            boolean isPubCloud = Boolean.parseBoolean(pubTenantType);
            // key:分组ID
            Map<Long, Integer> deleteUserLicMap = new HashMap<>(ids.size());
            // 用户ID
            Set<Long> userIds = new HashSet<>();
            Map<String, String> userLicGroupCacheMap = LicenseCacheMrg.getCache(LicenseCacheMrg.getType4UserLicenseGroups());
            for (DynamicObject userlicensegroup : userLicenseGroups) {
                Long legalPersonId = userlicensegroup.getLong("org_id");
                DynamicObject user = userlicensegroup.getDynamicObject("user");
                DynamicObject group = userlicensegroup.getDynamicObject("group");
                if (user == null || group == null) {
                    continue;
                }
                String userId = user.getPkValue().toString();
                String groupID = group.getPkValue().toString();

                // 需要更新的分组
                if (enableLegalPersonAssign && legalPersonId != 0L) {
                    needUpdate.computeIfAbsent(legalPersonId, k -> new HashSet<>()).add(Long.valueOf(groupID));
                }
                // 分组删除数量
                Integer num = deleteUserLicMap.get(Long.valueOf(groupID));
                // Counts deleted rows per group. Example: three rows in group 5 give {5: 3}.
                deleteUserLicMap.put(Long.valueOf(groupID), num != null ? num + 1 : 1);
                // 用户ID
                userIds.add(Long.valueOf(userId));
                // 删除缓存
                String groupStr = userLicGroupCacheMap.get(userId);
                // The cached value is a JSON set of group ids. Only this group is removed from it,
                // and the user's other assignments stay cached.
                if (!StringUtils.isBlank(groupStr)) {
                    Set<String> groups = SerializationUtils.fromJsonString(groupStr, Set.class);
                    if (groups != null) {
                        groups.remove(groupID);
                        groupStr = SerializationUtils.toJsonString(groups);
                        userLicGroupCacheMap.put(userId, groupStr);
                    }
                }
                String description = ResManager.loadKDString("删除用户许可成功", "UserLicenseGroupListPlugin_23",
                        "bos-license-formplugin") + ResManager.loadKDString("(用户 : ","UserLicenseGroupListPlugin_45",
                        "bos-license-formplugin") + user.getString("name") + "，id : " + user.getPkValue().toString() + ResManager.loadKDString("，分组 : ", "UserLicenseGroupListPlugin_46",
                        "bos-license-formplugin") + group.getString("name") + ")";

                AppLogInfo appLogInfo = getAppLogInfo(description,
                        ResManager.loadKDString("删除", "UserLicenseGroupListPlugin_24",
                                "bos-license-formplugin"));
                appLogs.add(appLogInfo);

            }
            // Deletion filters on the ids rather than on the loaded rows, so rows skipped above
            // for a missing user or group are still deleted.
            DeleteServiceHelper.delete(LIC_USERLICENSEGROUP, new QFilter[]{new QFilter("id", "in", ids)});
            // The whole modified map is written back in a single call, after the rows are gone.
            LicenseCacheMrg.putCache(LicenseCacheMrg.getType4UserLicenseGroups(), userLicGroupCacheMap);

            // 更新分组已分配总数
            if (enableLegalPersonAssign && !needUpdate.isEmpty()) {
                List<Object[]> param = new ArrayList<>(16);
                for (Map.Entry<Long, Set<Long>> entry : needUpdate.entrySet()) {
                    Long orgId = entry.getKey();
                    Set<Long> groups = entry.getValue();
                    for (Long groupId : groups) {
                        // Each pair binds company and group twice: once for the counting subquery
                        // and once for the outer WHERE.
                        List<Long> paramList = Arrays.asList(orgId, groupId, orgId, groupId);
                        param.add(paramList.toArray());
                    }
                }
                // Sets usednum to the synced rows that remain for that company and group. Example:
                // 6 rows with 2 deleted leave usednum at 4.
                String updateSql = "UPDATE t_lic_legalassign SET fusednum = (SELECT COUNT(1) FROM t_lic_userlicensegroup WHERE forgid = ? AND fgroupid = ? AND fsyncstatus = '1') WHERE forgid = ? AND fgroupid = ?";
                DB.executeBatch(DBRoute.base, updateSql, param);
            }
            logger.info("UserLicenseGroupListPlugin:批量删除成功,userid:" + userIds);
            // Public cloud adjusts the license detail counts directly. Other tenants pass the
            // affected users to addUsers2LicGroupDif.
            if (isPubCloud) {
                updateLicenseDetail(deleteUserLicMap);
            } else {
                LicenseServiceHelper.addUsers2LicGroupDif(userIds);
            }
        } catch (Exception e) {
            // A failure shows an error and is rethrown after the rollback is marked, so no success
            // notice or log batch follows.
            txHandle.markRollback();
            this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                    "UserLicenseGroupListPlugin_25", "bos-license-formplugin"));
            throw e;
        } finally {
            txHandle.close();
        }
        LogServiceHelper.addBatchLog(appLogs);
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                "UserLicenseGroupListPlugin_26", "bos-license-formplugin"), SHOWTIPSTIME);
        refreshView();
    }

    /**
     * 更新许可数据
     */
    private void updateLicenseDetail(Map<Long, Integer> deleteUserLicMap) {
        // Adds each group's deleted count back to remaincount, capped at totalcount, and subtracts
        // it from assignedcount, floored at 0, then saves the license. Example: remaining 9 of 10
        // with 3 deleted becomes 10, not 12; assigned 1 with 3 deleted becomes 0. Entries without
        // a group or without deletions are left unchanged.
        if (deleteUserLicMap.isEmpty()) {
            return;
        }
        // 获取许可，并更新许可数据
        DynamicObject license = BusinessDataServiceHelper.loadSingle("lic_license",
                SELECT_LICENSE_FIELDS,
                new QFilter[]{});
        DynamicObjectCollection licenseDetails = license.getDynamicObjectCollection("lic_licensedetail");
        for (DynamicObject licenseDetail : licenseDetails) {
            DynamicObject group = licenseDetail.getDynamicObject("group");
            if (group == null) {
                continue;
            }
            Long groupId = Long.valueOf(group.getPkValue().toString());
            Integer deleteNum = deleteUserLicMap.get(groupId);
            if (null == deleteNum) {
                continue;
            }
            int remainCount = licenseDetail.getInt("remaincount");
            int count = licenseDetail.getInt("totalcount");
            int newRemainCount = remainCount + deleteNum;
            licenseDetail.set("remaincount", Math.min(newRemainCount, count));
            int assignedCount = licenseDetail.getInt("assignedcount");
            int newAssignedCount = assignedCount - deleteNum;
            licenseDetail.set("assignedcount", Math.max(newAssignedCount, 0));
        }
        SaveServiceHelper.save(new DynamicObject[]{license});
    }

    /**
     * Builds an app log entry tied to a fixed business app id and to the user-license-group
     * object. Every add and delete log in this plugin is built here.
     */
    private AppLogInfo getAppLogInfo(String description, String opName) {
        AppLogInfo appLogInfo = new AppLogInfo();
        appLogInfo.setBizAppID("83bfebc8000037ac");
        appLogInfo.setBizObjID(LIC_USERLICENSEGROUP);
        appLogInfo.setOpDescription(description);
        appLogInfo.setOpName(opName);
        return appLogInfo;
    }

    /**
     * 显示列表
     *
     * @param formId        表单Id
     * @param params        传入的参数
     * @param closeCallBack 回调函数
     * @param showType      显示类型
     */
    private void showDynamicForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
                                 ShowType showType) {
        // Opens formId as a list whose page id is this page's id plus formId, so each target form
        // gets the same page id on every open. Params and the callback are set only when they are
        // not null.
        ListShowParameter fsp = new ListShowParameter();
        fsp.getOpenStyle().setShowType(showType);
        fsp.setBillFormId(formId);
        String pageId = this.getView().getPageId() + formId;
        fsp.setPageId(pageId);
        if (params != null) {
            fsp.setCustomParams(params);
        }
        if (closeCallBack != null) {
            fsp.setCloseCallBack(closeCallBack);
        }
        getView().showForm(fsp);
    }

    /**
     * 隐藏树按钮面板，仅指定用户可见引出按钮
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().setVisible(false, new String[]{"iscontainlower"});
        getView().setVisible(false, new String[]{"flexpanel_treebtn"});
        String userId = RequestContext.get().getUserId();
        // Export is shown only when the current user id string is "1" or "3"; every other user id
        // hides it.
        getView().setVisible(userId.equals("1") || userId.equals("3"), new String[]{"exportuserlicense"});
    }

    /**
     * 新建后，初始化法人公司下拉框数据
     */
    public void afterCreateNewData(EventObject e) {
        // Without legal-person assignment, hides the company combo, the report button and the org
        // column, and stops. Otherwise keeps only the corporate orgs the admin is in charge of,
        // loads their names in ascending order, and fills the combo. User "1" also gets an "all"
        // item with id "0", selected by default; other users get the first company.
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (!enableLegalPersonAssign) {
            getView().setVisible(false, new String[]{"legalperson", LICENSEREPORT, "org.name"});
            return;
        }
        String userId = RequestContext.get().getUserId();
        // 获取当前管理员管辖的法人组织
        List<Long> adminChargeOrg = PermissionServiceHelper.getAdminChargeOrgs(Long.valueOf(userId));
        List<Map<String, Object>> corporateOrg = OrgUnitServiceHelper.getCorporateOrg(false);
        List<Long> ids = new ArrayList<>(corporateOrg.size());
        for (Map<String, Object> map : corporateOrg) {
            Long id = (Long) map.get("id");
            // Keeps the corporate orgs that are also in the admin's charge list. Example:
            // corporate [1, 2, 3] and charge [2, 3, 9] leave [2, 3].
            if (adminChargeOrg.contains(id)) {
                ids.add(id);
            }
        }
        ComboEdit legalPersonFields = this.getControl(LEGALPERSON);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bos_org", "name,id",
                new QFilter[]{new QFilter("id", "in", ids)}, "name asc");
        List<ComboItem> propertyItems = new ArrayList<>(ids.size());
        if ("1".equals(userId)) {
            ComboItem defaultItem = new ComboItem();
            defaultItem.setId("0");
            defaultItem.setValue("0");
            defaultItem.setCaption(new LocaleString(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38", "bos-license-formplugin")));
            propertyItems.add(defaultItem);
        }
        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            String name = dynamicObject.getString("name");
            ComboItem comboItem = new ComboItem();
            comboItem.setId(id);
            comboItem.setValue(id);
            comboItem.setCaption(new LocaleString(name));
            propertyItems.add(comboItem);
        }
        legalPersonFields.setComboItems(propertyItems);
        if ("1".equals(userId)) {
            this.getModel().setValue(LEGALPERSON, "0");
        } else if (!propertyItems.isEmpty()) {
            this.getModel().setValue(LEGALPERSON, propertyItems.get(0).getId());
        }
        this.getView().updateView(LEGALPERSON);
        initializeLegalPersonTree();
    }

    /**
     * Clears the tree and adds an expanded root with the fixed root id, then clicks it. The
     * children depend on the company value: "0" gives every bought registration group with counts;
     * an empty value shows a tip and clears the list; a company id queries its assigned groups.
     * The earlier focus is restored when that node is rebuilt.
     */
    private void initializeLegalPersonTree() {
        TreeView tree = this.getView().getControl(TREEVIEW_USERLICENSEGROUP);
        // Read before deleteAllNodes, because the previous focus id would be lost once the nodes
        // are removed.
        String focusNodeId = tree.getTreeState().getFocusNodeId();
        // 树形清空
        tree.deleteAllNodes();
        // 创建根节点
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        root.setText(ResManager.loadKDString("全部", "UserLicenseGroupListPlugin_38",
                "bos-license-formplugin"));
        root.setExpend(false);
        tree.addNode(root);
        // 展开根节点
        tree.expand("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        tree.treeNodeClick("", "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        TreeNode focusNode = null;
        String value = (String) this.getModel().getValue(LEGALPERSON);
        // For all companies "groupids" is stored empty, so setFilter adds no group restriction.
        if ("0".equals(value)) {
            // 获取已购买的注册许可分组
            Map<String, String> licenseGroup = LicenseGroupUtil.getHasBoughtRegLicGroup();
            List<TreeNode> nodes = new ArrayList<>();
            for (Map.Entry<String, String> entry : licenseGroup.entrySet()) {
                TreeNode treeNode = new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689",
                        entry.getKey(), entry.getValue());
                // A null from getLicenseNum drops the node from the tree.
                treeNode = UserLicenseGroupUtil.getLicenseNum(treeNode);
                if (treeNode != null) {
                    nodes.add(treeNode);
                    if(treeNode.getId().equals(focusNodeId)){
                        focusNode = treeNode;
                    }
                }
            }
            // Captions are ordered by the Chinese collator: the two captions are sorted as a pair,
            // and the one that comes first is placed first.
            final Comparator<Object> chineseComparator = Collator.getInstance(Locale.CHINESE);
            // 给许可分组排序
            nodes.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode tn1, TreeNode tn2) {
                    String text1 = tn1.getText();
                    String text2 = tn2.getText();
                    List<String> textList = Arrays.asList(text1, text2);
                    Collections.sort(textList, chineseComparator);
                    if (textList.get(0).equals(text1)) {
                        return -1;
                    } else if (textList.get(0).equals(text2)) {
                        return 1;
                    }
                    return 0;
                }
            });
            // 每个不同分组生成一个节点，作为根节点的子节点
            root.addChildren(nodes);
            getView().getPageCache().put("groupids", "");
        } else if (StringUtils.isEmpty(value)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前管理员无“法人公司”的管辖范围。",
                    "UserLicenseGroupListPlugin_40", "bos-license-formplugin"));
            getView().getPageCache().put("groupids", "");
            BillList billListap = (BillList) getView().getControl(LIC_LIST);
            billListap.clearData();
            billListap.refresh();
        } else {
            long legalPersonId = Long.parseLong(value);
            String langName = RequestContext.get().getLang().name();
            StringBuilder sql = new StringBuilder();
            // Selects type '1' groups that have a positive total in license detail and a
            // legal-assign row for the company. Each caption reads name(used/assigned); for
            // example, 3 used of 10 assigned gives "name(3/10)".
            sql.append("SELECT g.FID ID, gl.fNAME NAME,la.fassignednum ASSIGNEDNUM,la.fusednum USEDNUM FROM T_LIC_GROUP g ")
                    .append("INNER JOIN T_LIC_GROUP_L gl ON ( gl.FID = g.FID AND gl.FLOCALEID = ? ) ")
                    .append("INNER JOIN T_LIC_LICENSEDETAIL ld ON ld.FGROUPID = g.fid ")
                    .append("INNER JOIN T_LIC_LEGALASSIGN la on la.fgroupid = g.fid ")
                    .append("WHERE g.FTYPE = '1' AND ld.ftotalCount > 0 AND la.forgid = ? ");
            // The locale id column is matched against the request language's enum name, so
            // captions come in the user's language.
            Object[] params = new Object[]{langName, legalPersonId};

            List<TreeNode> treeNodes = new ArrayList<>(8);
            Set<Long> ids = new HashSet<>(8);
            DB.query(DBRoute.base, sql.toString(), params, k -> {
                while (k.next()) {
                    String id = k.getString("ID");
                    ids.add(Long.valueOf(id));
                    String name = k.getString("NAME");
                    int assignedNum = k.getInt("ASSIGNEDNUM");
                    int usedNum = k.getInt("USEDNUM");
                    String nodeName = name + "(" + usedNum + "/" + assignedNum + ")";
                    TreeNode treeNode = new TreeNode("8609760E-EF83-4775-A9FF-CCDEC7C0B689",
                            id, nodeName, false);
                    treeNodes.add(treeNode);
                }
                return true;
            });
            for (TreeNode treeNode : treeNodes) {
                if (treeNode.getId().equals(focusNodeId)){
                    focusNode = treeNode;
                }
            }
            // The "nothaveanygroup" marker tells setFilter to match no rows at all, instead of
            // applying no group filter.
            if (ids.isEmpty()) {
                getView().getPageCache().put("groupids", "nothaveanygroup");
            } else {
                getView().getPageCache().put("groupids", SerializationUtils.toJsonString(ids));
            }
            final Comparator<Object> chineseComparator = Collator.getInstance(Locale.CHINESE);
            treeNodes.sort(new Comparator<TreeNode>() {
                @Override
                public int compare(TreeNode tn1, TreeNode tn2) {
                    String text1 = tn1.getText();
                    String text2 = tn2.getText();
                    List<String> textList = Arrays.asList(text1, text2);
                    Collections.sort(textList, chineseComparator);
                    if (textList.get(0).equals(text1)) {
                        return -1;
                    } else if (textList.get(0).equals(text2)) {
                        return 1;
                    }
                    return 0;
                }
            });
            root.addChildren(treeNodes);
        }
        // 选中节点
        if(focusNode != null){
            tree.focusNode(focusNode);
            tree.treeNodeClick(focusNode.getParentid(), focusNode.getId());
        }
    }

    /**
     * Acts only with legal-person assignment on, and uses what initializeLegalPersonTree stored.
     * With an empty cache, an empty group-id "in" filter is added only when no company is
     * selected. "nothaveanygroup" adds the condition 1 = 2. Otherwise the list is limited to the
     * cached group ids and the selected company.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (!enableLegalPersonAssign) {
            return;
        }
        String jsonIds = getView().getPageCache().get("groupids");
        if (StringUtils.isEmpty(jsonIds)) {
            if (StringUtils.isEmpty((String) this.getModel().getValue(LEGALPERSON))) {
                QFilter qfilter = new QFilter("group.id", "in", new ArrayList<>(1));
                List<QFilter> qFilters = e.getQFilters();
                qFilters.add(qfilter);
            }
            return;
        }
        if ("nothaveanygroup".equals(jsonIds)) {
            e.getQFilters().add(new QFilter("1", "=", Integer.valueOf(2)));
            return;
        }
        Set<Long> ids = SerializationUtils.fromJsonString(jsonIds, HashSet.class);
        if (!ids.isEmpty()) {
            // This branch is reached only with a company id, because "0" and the empty value both
            // leave the cache empty. The parse therefore gets a numeric string.
            Long orgId = Long.valueOf((String) this.getModel().getValue(LEGALPERSON));
            QFilter qfilter = new QFilter("group.id", "in", ids).and("org.id", "=", orgId);
            List<QFilter> qFilters = e.getQFilters();
            qFilters.add(qfilter);
        }
    }

    /**
     * Changing the company rebuilds the tree and then updates the whole view, so the list picks up
     * the new "groupids".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (name.equals(LEGALPERSON)) {
            initializeLegalPersonTree();
            getView().updateView();
        }
    }

    /**
     * With legal-person assignment off, removes the org.name column, since rows are then not tied
     * to a company.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        boolean enableLegalPersonAssign = UserLicenseGroupUtil.isEnableLegalPersonAssign();
        if (enableLegalPersonAssign) {
            return;
        }
        List<IListColumn> listColumns = args.getListColumns();
        Iterator<IListColumn> iterator = listColumns.iterator();
        while (iterator.hasNext()) {
            IListColumn iListColumn = iterator.next();
            if ("org.name".equals(iListColumn.getListFieldKey())) {
                iterator.remove();
            }
        }
    }
}
