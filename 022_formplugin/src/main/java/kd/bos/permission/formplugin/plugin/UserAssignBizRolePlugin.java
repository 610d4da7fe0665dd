/*
 * Lets an administrator view and edit which business roles one user holds, optionally with a start
 * and end time per role, and save them as a whole. preOpenForm decides whether the form opens at
 * all. afterCreateNewData loads the user's stored assignments into the entry through
 * fillBizRoleList, and the add button and the role field open a picker filtered by
 * remainBizRoleId, whose picks closedCallBack appends. Changing the user field re-targets the page
 * by rewriting the user id inside the page id and moving an edit lock from the old user to the new
 * one. Saving replaces all of the user's bindings in one transaction, then writes a permission
 * log, clears permission caches, grants licences on a background thread and pushes rights-change
 * notices based on the preBizRole snapshot; the lock keyed by user id is released again in
 * beforeClosed or confirmCallBack.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 用户分配业务角色
 *
 */

public class UserAssignBizRolePlugin extends AbstractFormPlugin {
    // 操作：编辑/查看权限分配
    private static final String ASSIGN_BIZROLE = "assignbizrole";
    /**
     * Used as the tag for the dataset query in afterCreateNewData and as the task name of the
     * background licence job started on save.
     */
    private static final String CLASS_NAME = "UserAssignBizRolePlugin";

    /**
     * Receives errors from permission-log writing, which are logged here rather than thrown so
     * that a logging failure cannot abort the save.
     */
    private static Log logger = LogFactory.getLog(UserAssignBizRolePlugin.class);

    // 建表名
    public static final String ENTITYNAME = "perm_userbizrole";
    // 主工具栏标识
    public static final String TOOLBARMAIN = "maintoolbar";
    // 保存按钮
    public static final String BARITEM_SAVE = "baritem_save";
    // 选择的用户
    public static final String SELECTED_USER = "user";
    // 已选择业务角色简单操作栏
    public static final String BIZROLETOOLBAR = "bizroletoolbar";
    // 已选择业务角色列表
    public static final String BIZROLE_ENTRY = "bizrole_entry";
    // 添加按钮
    public static final String ADD_BIZROLE = "add_bizrole";
    //业务角色
    public static final String BIZROLE = "bizrole";
    //用户分配业务角色开始时间
    public static final String STARTTIME = "starttime";
    //用户分配业务角色结束时间
    public static final String ENDTIME = "endtime";

    /**
     * Callback id for the discard-changes confirmation raised in beforeClosed and answered in
     * confirmCallBack.
     */
    public static final String CALLBACKID_UPDATE_CHECK = "continue_close";
    /**
     * Callback id that ties the business-role picker opened from the entry toolbar to its handling
     * in closedCallBack.
     */
    private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";

    /**
     * Business roles the user held before the latest save, captured just before the save
     * transaction and compared with the post-save list to find roles whose assignment changed;
     * null until the first save.
     */
    List<LogBusiRole> preBizRole = null;

    /**
     * Hides the start and end time columns when the platform's validity-time option is off; the
     * load and save paths skip those fields in the same case, so the three must stay in step.
     */
    @Override
    public void initialize() {
        super.initialize();
        //有效性检查
        if (!PermCommonUtil.isEnableValidateTime()) {
            getView().setVisible(false, new String[]{STARTTIME, ENDTIME});
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 获取控件
        IFormView currentView = this.getView();
        // Main toolbar clicks go to this plugin's itemClick, where only the save button is
        // handled.
        this.addItemClickListeners(new String[]{"maintoolbar"});

        Toolbar bizroletoolbar = (Toolbar) this.getControl(BIZROLETOOLBAR);
        // 添加业务角色按钮
        bizroletoolbar.addItemClickListener(new ItemClickListener() {

            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_BIZROLE.equals(itemKey)) {
                    // Opens the business-role list; its result reaches closedCallBack as a
                    // collection of selected rows.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
                    lsp.setCloseCallBack(new CloseCallBack(UserAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));
                    // Restricts the picker to enabled roles not yet in the entry, so adding
                    // through this picker does not create duplicate rows.
                    remainBizRoleId(lsp);
                    currentView.showForm(lsp);
                }
            }
        });
        // The same filters apply when a role is picked directly in a row's role field.
        BasedataEdit bde = (BasedataEdit) this.getControl(BIZROLE);
        bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                remainBizRoleId(lsp);
            }
        });
        BasedataEdit user = (BasedataEdit) this.getControl(SELECTED_USER);
        user.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                List<Long> robotIds = PermCommonUtil.getRobotIds();//得到平台机器人用户id
                // Robot accounts are removed from the user picker; save separately rejects role
                // rows for a robot user.
                e.getCustomQFilters().add(new QFilter("id","not in",robotIds));//过滤掉平台机器人用户id

                remainBizRoleId(lsp);
            }
        });
    }

    /**
     * Reacts only to changes of the user field, reading just the first entry of the change set;
     * every other property stops after the base handling.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();
        if (propName.equals(UserAssignBizRolePlugin.SELECTED_USER)) {
            // Clearing the user is undone when there was a previous one: it is written back and
            // the changed flag reset, so the restore itself does not count as an unsaved edit.
            if (newValue == null) {
                if (oldValue != null) {
                    getModel().setValue(e.getProperty().getName(), oldValue);
                    getModel().setDataChanged(false);
                }
            } else {
                //判断平台角色 是否允许切换
                boolean canSwitchToAnotherUser = false;

                Long newUserId = ((DynamicObject) newValue).getLong("id");
                // Selecting user id 1 is refused: from an empty field or from another user the
                // field is put back to its previous value, and choosing 1 while 1 is already
                // selected just returns. Only ids other than 1 reach the page switch below.
                if (newUserId.equals(1L)) {//分配管理员,禁止切换
                    if (oldValue == null) {
                        getModel().setValue(SELECTED_USER, oldValue);
                    } else {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        //之前不是管理员,禁止切换
                        if (!oldUserId.equals(1L)) {
                            getModel().setValue(SELECTED_USER, oldValue);
                        } else {
                            return;
                        }
                    }
                } else {//分配普通用户

                    canSwitchToAnotherUser = true;
                }
                //切换用户
                if (canSwitchToAnotherUser) {
                    FormShowParameter param = this.getView().getFormShowParameter();
                    String pageId = this.getView().getPageId();
                    // The page id is split on '|' and its third segment is taken as the current
                    // user id, so the page id needs at least three segments. Example: "a|b|100|c"
                    // with new user 200 becomes "a|b|200|c", and "100" is kept as the old id.
                    String[] pageIdSplit = pageId.split("\\|");
                    String oldUserId = pageIdSplit[2];
                    pageIdSplit[2] = String.valueOf(newUserId);

                    String newPageId = String.join("|", pageIdSplit);
                    // If a page for the new user is already open, that tab is activated instead of
                    // loading a second copy.
                    IFormView newFv = this.getView().getView(newPageId);
                    if (newFv != null) {
                        Tab tab = (Tab) this.getView().getParentView().getParentView().getControl("_submaintab_");
                        if (tab != null) {
                            // Before closing, the field is set back to the old user and marked
                            // unchanged: closing runs beforeClosed, which would otherwise show the
                            // unsaved-changes prompt and would release the lock under the new
                            // user's id rather than the old one.
                            getModel().setValue(SELECTED_USER, oldUserId);
                            getModel().setDataChanged(false);
                            this.getView().close();
                            tab.activeTab(newPageId);

                            // Pushes the pending tab activation to the grandparent view that owns
                            // the tab control.
                            this.getView().sendFormAction(this.getView().getParentView().getParentView());

                        }
                    } else {
                        // Otherwise the current form is reloaded in place under the new page id,
                        // carrying the new user in paramUserId for afterCreateNewData.
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);
                        StringBuilder sbErrorInfo = new StringBuilder();

                        // This view is replaced, not closed, so beforeClosed does not run; the old
                        // user's lock is released here instead, and only when the page is in edit
                        // status.
                        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            // 释放旧用户锁
                            MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, oldUserId);
                        }
                        // Whether the lock for the new user is obtained decides edit or view
                        // status, so a user whose lock is held elsewhere opens read-only here.
                        if (MutexHelper.require("bos_usergroup_user", newUserId, ASSIGN_BIZROLE, true, sbErrorInfo)) {
                            getView().setStatus(OperationStatus.EDIT);
                        } else {
                            getView().setStatus(OperationStatus.VIEW);
                        }

                        param.setCustomParam("paramUserId", String.valueOf(newUserId));
                        this.getView().showForm(param);
                        getModel().setDataChanged(false);
                    }
                }
            }
        }
    }

    /**
     * Handles only the business-role picker: each selected primary key becomes a one-element row
     * with no start or end time, which fillBizRoleList then appends to the entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (CLSCALLBCKID_ADDBIZROLE.equals(actionId)) {
            if (e.getReturnData() instanceof ListSelectedRowCollection) {
                List<Object[]> selectedRowIds = new ArrayList<>(10);
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
                for (ListSelectedRow row : selectRows) {
                    // The primary key is cast straight to Long, so the role entity's key has to be
                    // a long.
                    Long bizRoleID = (Long) row.getPrimaryKeyValue();
                    selectedRowIds.add(new Object[]{bizRoleID});
                }
                fillBizRoleList(selectedRowIds);
            }
        }

    }

    /**
     * Loads the stored assignments of the user named by the paramUserId custom parameter, which
     * must hold a numeric id, into the entry in descending role-id order. With validity time on,
     * each row carries id, start and end; otherwise only the id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String userID = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        // 使用service查询分录
        getModel().setValue("user", userID);
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<Object[]> bizRoleList = new ArrayList<>(100);
        String selectFields = "bizrole.id";
        if (enableValidateTime) {
            selectFields += (",starttime,endtime");
        }
        DataSet queryDataSet = QueryServiceHelper.queryDataSet(CLASS_NAME + ".afterCreateNewData", ENTITYNAME,
                selectFields, new QFilter[]{new QFilter("user", "=", Long.valueOf(userID))}, "bizrole.id desc");
        // The dataset is closed in finally even when reading a row throws.
        try {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long roleID = row.getLong("bizrole.id");
                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    bizRoleList.add(new Object[]{roleID, startTime, endTime});
                } else {
                    bizRoleList.add(new Object[]{roleID});
                }
            }
        } finally {
            if (queryDataSet != null) {
                queryDataSet.close();
            }
        }

        fillBizRoleList(bizRoleList);
    }

    /**
     * Appends one entry row per array: element 0 is the role id, and optional elements 1 and 2 are
     * start and end times, applied only when validity time is on and the value is not null. For
     * example {5} from the picker yields a role-only row, while {5, start, null} sets just the
     * start time. Existing rows are kept, and an empty or null list leaves the entry untouched.
     */
    private void fillBizRoleList(List<Object[]> bizRoleList) {
        if (bizRoleList == null || bizRoleList.isEmpty()) {
            return;
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Rows are created between beginInit and endInit, and the entry control is refreshed once
        // afterwards with updateView.
        getModel().beginInit();
        for (int i = 0; i < bizRoleList.size(); i++) {
            int newEntryRow = getModel().createNewEntryRow(UserAssignBizRolePlugin.BIZROLE_ENTRY);
            // Each new row is made current before its values are set.
            getModel().setEntryCurrentRowIndex(UserAssignBizRolePlugin.BIZROLE_ENTRY, newEntryRow);
            getModel().setValue(UserAssignBizRolePlugin.BIZROLE, bizRoleList.get(i)[0], newEntryRow);
            if (enableValidateTime) {
                if (bizRoleList.get(i).length > 1 && bizRoleList.get(i)[1] != null) {
                    getModel().setValue(UserAssignBizRolePlugin.STARTTIME, bizRoleList.get(i)[1], newEntryRow);
                }
                if (bizRoleList.get(i).length > 2 && bizRoleList.get(i)[2] != null) {
                    getModel().setValue(UserAssignBizRolePlugin.ENDTIME, bizRoleList.get(i)[2], newEntryRow);
                }
            }

        }
        getModel().endInit();
        getView().updateView(UserAssignBizRolePlugin.BIZROLE_ENTRY);
    }

    /**
     * Handles only the save button. The entry becomes a map from role id to times, then the user's
     * bindings are rebuilt in one transaction: every existing binding cleared, the map's contents
     * bound, followed by logging, cache clearing, licensing and change notices.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<Long> robotIds = PermCommonUtil.getRobotIds();//得到平台机器人用户id
        if (BARITEM_SAVE.equals(itemKey)) {
            DynamicObject userObj = (DynamicObject) getModel().getValue(UserAssignBizRolePlugin.SELECTED_USER);
            Long userID = userObj.getLong("id");
            String userName =userObj.getString("name");
            //组装分配业务角色信息：业务角色id，生效/失效时间
            Set<Long> bizRoleIds = new HashSet<>(16);
            Map<Long, Object[]> assignInfo = new HashMap<>();
            DynamicObjectCollection bizroleCol = getModel()
                    .getEntryEntity(UserAssignBizRolePlugin.BIZROLE_ENTRY);
            // A robot user may not hold business roles; any row at all stops the save, while
            // saving an empty entry for a robot is allowed.
            if (robotIds.contains(userID)&&bizroleCol.size()>0){//设置用户为机器人用户，且对该机器人用户分配权限
                this.getView().showErrorNotification(ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。", "RoleAssignUserPlugin_50",
                        "bos-permission-formplugin"));
                return;
            }
            for (DynamicObject object : bizroleCol) {
                Long objId = ((DynamicObject) object.get(BIZROLE)).getLong("id");
                bizRoleIds.add(objId);
                if (enableValidateTime) {
                    Date startTime = object.getDate(STARTTIME);
                    Date endTime = object.getDate(ENDTIME);
                    // A row whose start is after its end stops the whole save before anything is
                    // written; a missing start or end passes the check.
                    if (startTime != null && endTime != null && startTime.after(endTime)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("存在不合法的权限分配有效期。", "UserAssignBizRolePlugin_5",
                                "bos-permission-formplugin"));
                        return;
                    }
                    // If the same role appears in two rows, the later row's times overwrite the
                    // earlier one's in the map, so the role is bound once.
                    assignInfo.put(objId, new Object[]{startTime, endTime});
                } else {
                    // With validity time off, each role maps to an empty array, so no times are
                    // passed to the binding call.
                    assignInfo.put(objId, new Object[]{});
                }
            }
            // The pre-save role list is read before the transaction starts, from still-unchanged
            // data, for the comparison in the change-notice step.
            String langStr = RequestContext.get().getLang().name();
            //保存用户分配业务角色日志预准备
            preBizRole = PermDirectLogHelper.getBusiRoleList(userID,langStr);
            try (final TXHandle h1 = TX.required()) {
                try {
                    String preData = "";
                    if (PermCommonUtil.isEnablePermLog()) {
                        //保存用户分配业务角色前镜像
                        preData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID,langStr,false);
                    }
                    //移除用户角色
                    boolean clearResult = BizRoleService.clearBizRoleUserBundingByUserId(userID, new StringBuilder());
                    String errorInfo = ResManager.loadKDString("用户分配业务角色失败", "UserAssignBizRolePlugin_3",
                            "bos-permission-formplugin");
                    // Clearing comes first; a false result here or from binding throws, which the
                    // catch below turns into a rollback so the user keeps the old roles.
                    if (!clearResult) {
                        throw new KDException(new ErrorCode("UserAssignBizRolePlugin", errorInfo), errorInfo);
                    }
                    // With an empty map nothing is bound after clearing, so saving an empty entry
                    // leaves the user with no business roles.
                    if (!assignInfo.isEmpty()) {
                        boolean saveResult = BizRoleService.userBundleBizRole(userID, assignInfo,
                                new StringBuilder());
                        if (!saveResult) {
                            throw new KDException(new ErrorCode("UserAssignBizRolePlugin", errorInfo), errorInfo);
                        }
                    }

                    if (PermCommonUtil.isEnablePermLog()) {
                        //保存用户分配业务角色后镜像
                        String afterData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID,langStr,true);
                        String userNumber = userObj.getString("number");
                        String opbtn = ConstantsHelper.getSave();
                        // Both images are read inside the transaction, so the after-image reflects
                        // the bindings just written.
                        userAssignBusiRoleSave2PermLog(itemKey, opbtn, String.valueOf(userID), userNumber,  userName,preData, afterData);
                    }
                    this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "UserAssignBizRolePlugin_0", "bos-permission-formplugin"));
                    // The changed flag is reset so a later close does not prompt.
                    getModel().setDataChanged(false);

                    // Per-user caches are dropped first, then the licence grant runs on a pool
                    // thread that keeps the request context; it receives the role ids collected
                    // from the entry.
                    UserHasPermOrgCache.clearUserLoginOrgs(userID);
                    UserHasPermDimObjCache.removeCache(userID);
                    ThreadPools.executeOnceIncludeRequestContext(CLASS_NAME,
                            () -> asyncLicGroupByBizAppAndBizObj(userID, bizRoleIds));

                    // Field, data and data-rule permission caches are cleared as a whole, followed
                    // by the role, user and menu cache groups kept by CacheMrg.
                    FieldPermissionCache.removeAllCache();
                    DataPermissionCache.removeAllCache();
                    DataRuleCache.removeAllCache();
                    CacheMrg.clearCache(CacheMrg.getType4Role());
                    CacheMrg.clearCache(CacheMrg.getType4RolePerm());
                    CacheMrg.clearCache(CacheMrg.getType4UserRole());
                    CacheMrg.clearCache(CacheMrg.getType4DisFunPerm());
                    CacheMrg.clearCache(CacheMrg.getType4UserApp());
                    CacheMrg.clearCache(CacheMrg.getType4UserMenu());
                    CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
                    CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
                    CacheMrg.clearCache(CacheMrg.getType4UserApp());
                    // When change notices are enabled, the user's cached form rights are cancelled
                    // outright, while data rights are cancelled only for app and entity pairs
                    // reached through roles affected by this save.
                    if (PermCommonUtil.isEnableAuthorityChangeNotice()){
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userID);
                        FormConfigFactory.cancelShowFormRights(userIds);
                        //保存用户分配角色日志修改后内容差异化方法，为了判断有那些角色经过分配后用户相关权限发生改变了。
                        // 权限发生了变动的角色取出得到实体
                        List<LogBusiRole> afterBizRole = PermDirectLogHelper.getBusiRoleList(userID,langStr);
                        // logCompare on the before and after snapshots yields the business roles
                        // whose assignment differs; their member roles with enable "1" are
                        // gathered, reduced to distinct role ids, and their data-rule app-entity
                        // keys merged into one set.
                        List<LogBusiRole> diffBizRole = LogBusiRole.logCompare(preBizRole, afterBizRole);
                        if (!CollectionUtils.isEmpty(diffBizRole)){
                            Set<String> appEntityAllSet = new HashSet<>(16);
                            Set<LogCommonRole> commonRoles = new HashSet<>(16);
                            Set<String> roleIds = new HashSet<>(16);
                            for (LogBusiRole bizRole : diffBizRole) {
                                List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(Long.parseLong(bizRole.getBizRoleId()),langStr);
                                //只取出业务角色内角色启用的角色
                                Set<LogCommonRole> collect = commonRoleList.stream().filter(x -> "1".equals(x.getEnable())).collect(Collectors.toSet());
                                commonRoles .addAll(collect);
                            }
                            for ( LogCommonRole commonRole : commonRoles){
                                roleIds.add(commonRole.getRoleId());
                            }
                            for (String roleId : roleIds){
                                appEntityAllSet.addAll(PermRoleLogHelper.getNewDataRule(roleId,langStr).getNewDRAppEntitySet());
                            }
                            if (!CollectionUtils.isEmpty(appEntityAllSet)){
                                // Each key is split at its first '|' into a one-entry map of app
                                // to entity, so it must contain '|'. Example: "app1|ent1" becomes
                                // {app1=ent1}, and "app1|ent1|x" becomes {app1=ent1|x}.
                                List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
                                    String[] split = x.split("\\|", 2);
                                    Map<String, String> map = new HashMap<>(2);
                                    map.put(split[0], split[1]);
                                    return map;
                                }).collect(Collectors.toList());
                                FormConfigFactory.cancelShowFormDataRights(userIds,appEntityAllList);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception in the block, including one from logging, cache clearing or
                    // notices after the success message, is written to the operation log, rolls
                    // the transaction back and shows a failure message.
                    PermFormCommonUtil.addLog(
                            ResManager.loadKDString("分配业务角色", "UserAssignBizRolePlugin_4", "bos-permission-formplugin"),
                            "对用户：" + userName + "(" + "id = " + userID + ") " + ResManager.loadKDString("分配业务角色失败", "UserAssignBizRolePlugin_7",
                                    "bos-permission-formplugin"),
                            "perm_userbizrole");
                    h1.markRollback();
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败。", "UserAssignBizRolePlugin_1", "bos-permission-formplugin"));
                }
            }
        }
    }

    /**
     * 用户分配业务角色操作保存和分配为权限日志
     * @param op 日志操作项标识
     * @param opbtn 日志操作按钮
     * @param opItemId 日志操作项id
     * @param opItemNumber 日志操作项编码
     * @param opItemName 日志操作项名称
     * @param preData 日志操作前数据镜像
     * @param afterData 日志操作后数据镜像
     */
    private  void userAssignBusiRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData) {
        // Builds one permission-log record with the user's id, number and name plus the before and
        // after images, and submits it as a PERM business-data log. Exceptions are only logged, so
        // they never reach the save transaction's catch and never roll it back.
        try {
            //报文需要的appId和cloudid
            String appId = getView().getFormShowParameter().getAppId();
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String formNum = getModel().getDataEntityType().getName();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getUserAssignBusiRoleSaveBusifrom());
            map.put("busi_type", EnumPermBusiType.USERASSIGNBUSIROLE_SAVE.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", BizAppServiceHelp.getAppIdByFormNum(formNum));
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.error("UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * @return void
     * @Description 根据用户信息和其被分配的业务角色，按业务应用和业务对象分组，添加用户许可
     * @Param userid
     * @Param bizRoleIds
     **/
    private static void asyncLicGroupByBizAppAndBizObj(Long userid, Set<Long> bizRoleIds) {
        // Runs on a pool thread after save. With no roles in the entry it returns at once, so
        // removing all roles neither grants nor revokes anything here.
        if (bizRoleIds == null || bizRoleIds.isEmpty()) {
            return;
        }
        Set<String> commonRoleIds = new HashSet<>(16);
        Map<String, List<String>> allowAppEntityMap = new HashMap<>(16);

        // For each business role, its member role ids are collected and its own permissions
        // grouped as app id to distinct entity type ids.
        for (Long bizRoleId : bizRoleIds) {
            DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            bizRoleCommRoleDoc.stream()
                    .forEach(bizRoleCommRole -> commonRoleIds.add(bizRoleCommRole.getDynamicObject("role").getString("id")));

            List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
            bizRolePermList.stream().forEach(bizRolePerm -> {
                List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new ArrayList<>(16));
                // The contains check keeps each entity id once per app; the lists are scanned
                // linearly.
                if (!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())) {
                    entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
                }
            });

        }
        List<String> commonRoleIdList = new ArrayList<>();
        commonRoleIdList.addAll(commonRoleIds);
        if (!commonRoleIdList.isEmpty()) {
            // The member roles' function permissions are then read from the permission tables and
            // merged into the same map, so the licence request covers both the business role's own
            // permissions and those of its roles. Example: own perms {appA=[e1]} plus a
            // member-role row (appA, e2) give {appA=[e1, e2]}.
            StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
            roleFunSB.append(" from t_perm_roleperm rp ");
            roleFunSB.append(" inner join t_perm_rolepermdetial rpd on rp.fid = rpd.fid ");
            // The ids are joined as a quoted list; ids 11 and 12 give '11','12'.
            String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
            roleFunSB.append(" where rp.froleid in(").append(commonRoleIdStr).append(")");
            DB.query(DBRoute.permission, roleFunSB.toString(), rs -> {
                while (rs.next()) {
                    String appid = rs.getString("fbizappid");
                    String entityTypeID = rs.getString("fentitytypeid");
                    List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid,
                            k -> new ArrayList<>(16));
                    if (!entityTypeIdlist.contains(entityTypeID)) {
                        entityTypeIdlist.add(entityTypeID);
                    }
                }
                return null;
            });
        }

        // A licence request is made only if at least one app and entity pair was found.
        if (!allowAppEntityMap.isEmpty()) {
            LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userid, allowAppEntityMap);
        }
    }

    /**
     * 关闭页面前判断数据是否changed，做对应的提示
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // If this close checks data changes and the model is dirty, the close is cancelled and a
        // Yes/No prompt shown, answered in confirmCallBack. Otherwise the edit lock for the
        // current user is released when the page is in edit status, which is why the user switch
        // resets the field to the old user first.
        super.beforeClosed(e);
        IDataModel model = this.getModel();
        boolean ifChanged = e.isCheckDataChange() && model.getDataChanged();

        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    CALLBACKID_UPDATE_CHECK, this);
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？",
                            "UserAssignBizRolePlugin_2", "bos-permission-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
        }
        //释放分配角色互斥锁（切换分配角色时，关闭之前页面也会触发此方法）
        DynamicObject user = (DynamicObject) getModel().getValue(SELECTED_USER);//获取用户id
        // The user field must be set here, since it names whose lock to release.
        Long userId = (Long) user.getLong("id");
        if (getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
            // 操作结束后自己解锁
            MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(userId));
        }
    }

    /**
     * Choosing No leaves the form open with its changes; only Yes releases the lock and closes the
     * client form directly.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if (callBackId.equals(CALLBACKID_UPDATE_CHECK) && e.getResult() == MessageBoxResult.Yes) {
            // The form is closed on the client side without beforeClosed, so the lock is released here.
            DynamicObject user = (DynamicObject) getModel().getValue(SELECTED_USER);
            if (user != null && getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(user.getLong("id")));
            }
            PermFormCommonUtil.closeClientForm(getView());
        }
    }

    /**
     * Loads the user's assignment rows with only the business-role reference, in the shape
     * calcDiff reads.
     */
    private DynamicObject[] loadUserBizRoleInfo(Long userId) {
        QFilter[] arrQf = new QFilter[1];
        arrQf[0] = new QFilter("user", "=", userId);
        StringBuilder sbSelectedField = new StringBuilder("bizrole");
        String selectedField = sbSelectedField.toString();

        return BusinessDataServiceHelper.load("perm_userbizrole", selectedField,
                arrQf);
    }

    /**
     * Compares the assignment rows passed in with a fresh load and builds a message with removed
     * and added counts and their numbers. Rows with a null or zero role id are ignored on both
     * sides. Example: old roles {1,2} and new {2,3} give one removed (1) and one added (3).
     */
    private String calcDiff(Long userId, DynamicObject[] oldUserBizRoleData) {
        // 查询新的对象
        DynamicObject[] newUserBizRoleData = loadUserBizRoleInfo(userId);
        // 新的对象与老的对象比较，进行差异化处理，统计增加的业务角色ID以及删除的业务角色ID
        int delRoleCount = 0;
        int newRoleCount = 0;
        String delRoleInfo = "";
        String newRoleInfo = "";
        Set<Long> delRoleIds = new HashSet<>();
        Set<Long> newRoleIds = new HashSet<>();
        for (DynamicObject oldObj : oldUserBizRoleData) {
            Long oldRoleId = oldObj.getLong("bizrole_id");
            if (oldRoleId == null || oldRoleId.equals(0L))
                continue;
            boolean ifFound = false;
            for (DynamicObject newObj : newUserBizRoleData) {
                Long newRoleId = newObj.getLong("bizrole_id");
                if (newRoleId != null && !newRoleId.equals(0L) && oldRoleId.equals(newRoleId)) {
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                delRoleIds.add(oldRoleId);
            }
        }

        for (DynamicObject newObj : newUserBizRoleData) {
            Long newRoleId = newObj.getLong("bizrole_id");
            if (newRoleId == null || newRoleId.equals(0L))
                continue;
            boolean ifFound = false;
            for (DynamicObject oldObj : oldUserBizRoleData) {
                Long oldRoleId = oldObj.getLong("bizrole_id");
                if (oldRoleId != null && !oldRoleId.equals(0L) && oldRoleId.equals(newRoleId)) {
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound) {
                newRoleIds.add(newRoleId);
            }
        }
        // 统计变化数量
        delRoleCount = delRoleIds.size();
        newRoleCount = newRoleIds.size();
        // 根据ID拼接变化信息
        Map<Object, DynamicObject> delRoleMap = null;
        // Numbers are loaded only for a side with changes; a side left null becomes an empty
        // string in getChangeInfo.
        if (delRoleCount > 0) {
            delRoleMap = BusinessDataServiceHelper.loadFromCache(delRoleIds.toArray(new Long[delRoleCount]),
                    "perm_role");
        }
        Map<Object, DynamicObject> newRoleMap = null;
        if (newRoleCount > 0) {
            newRoleMap = BusinessDataServiceHelper.loadFromCache(newRoleIds.toArray(new Long[newRoleCount]),
                    "perm_role");
        }
        // 标识
        delRoleInfo = getChangeInfo(delRoleMap);
        newRoleInfo = getChangeInfo(newRoleMap);
        return ResManager.loadResFormat(
                ResManager.loadKDString("删除业务角色：%1个；新增业务角色：%2个；删除业务角色：[%3]；新增业务角色：[%4]",
                        "UserAssignBizRolePlugin_9", "bos-permission-formplugin"),
                "UserAssignBizRolePlugin_", SubSystemType.BASE, delRoleCount, newRoleCount,
                delRoleInfo, newRoleInfo);
    }


    /**
     * Joins the numbers of all entries with commas and no trailing comma, in the map's iteration
     * order; a null map gives an empty string. Example: three roles A, B, C yield "A,B,C".
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
        if (map == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (DynamicObject obj : map.values()) {
            sb.append(obj.getString("number"));
            if (i < map.size() - 1) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * Builds picker filters from the current entry: only enabled records, and none whose id
     * already sits in a row. Every row must hold a role, since its id is read without a null
     * check.
     */
    private void remainBizRoleId(ListShowParameter lsp) {
        List<Long> bizRoleList = new ArrayList<>(50);
        int rowCount = getModel().getEntryRowCount(UserAssignBizRolePlugin.BIZROLE_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject bizRoleObj = (DynamicObject) this.getModel().getValue(BIZROLE, i);
            Long bizRoleId = bizRoleObj.getLong("id");
            bizRoleList.add(bizRoleId);
        }
        //过滤禁用角色
        QFilter bizrolef7QFilter = new QFilter("enable", "=", Boolean.TRUE);
        lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
        lsp.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", bizRoleList));
    }

    /**
     * Gate run before the form opens. FormShowParam_ShowForSpecialUser set to "true" skips the
     * checks; a non-empty formShowParm_show_unableInfo cancels the open with that text; otherwise
     * the current user must be a super user or an administrator.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String showFormSpecial = (String) e.getFormShowParameter()
                .getCustomParam("FormShowParam_ShowForSpecialUser");
        // 特殊用户不检查权限
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter()
                .getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // 判断用户是否为全功能用户或者管理员
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "none_super_and_admin", "bos-permission-formplugin"));
            return;
        }
    }
}
