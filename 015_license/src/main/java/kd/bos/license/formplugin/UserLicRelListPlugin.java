/*
 * Backs a user list that shows only users linked to a license group or picked by hand in this page
 * session, and manages those links. setFilter builds the shown ids from the user-license-group
 * records plus a JSON set kept in the page cache; addUser2Cache adds to that set and refreshes the
 * list, which runs setFilter again. Clicking a row fills the entry grid with that user's groups
 * and sync status. Toolbar actions open pickers or confirm dialogs whose results come back through
 * closedCallBack or confirmCallBack under fixed callback ids. The sync action checks permission,
 * opens a progress dialog and runs the sync on a pooled thread that ends with a notification and a
 * text message.
 */
package kd.bos.license.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.license.api.bean.SyncLicenseProgressInfo;
import kd.bos.license.service.cache.LicenseCache;
import kd.bos.license.service.cache.LicenseLocaleCache;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

public class UserLicRelListPlugin extends AbstractListPlugin {
    /**
     * Page cache key for the JSON set of hand-added user ids; addUser2Cache writes it and
     * setFilter reads it through getUserAddIdCache, so both must use this same key.
     */
    private static final String USERIDADDSET = "userIdAddSet";
    /**
     * Entity of user-to-license-group records; it is queried, deleted from, and also passed as the
     * entity in the permission check.
     */
    private static final String USERLICGROUP = "lic_userlicensegroup";

    @Override
    public void registerListener(EventObject e) {
        // Makes itemClick also receive the entry toolbar buttons, such as addrow, besides the list
        // toolbar.
        addItemClickListeners("entrytoolbar");
        super.registerListener(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //筛选查询关联过用户的
        Map<Object, DynamicObject> map =
            BusinessDataServiceHelper.loadFromCache(USERLICGROUP, null);
        // The null filter loads every record; a set is used so a user linked to several groups
        // gives one id, and records without a user are skipped.
        Set<Object> userIds = new HashSet<>();
        for (DynamicObject dynamicObject : map.values()) {
            DynamicObject user = dynamicObject.getDynamicObject("user");
            if (user != null)
                userIds.add(user.getPkValue());
        }
        //增加已经手动关联过的用户
        userIds.addAll(getUserAddIdCache());
        // The list is limited to the union of linked and hand-added users, so a picked user shows
        // up only once it is in the cache set and the list is refreshed.
        QFilter filter = new QFilter("id", "in", userIds);
        e.addCustomQFilter(filter);

        super.setFilter(e);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        ListSelectedRowCollection collection = evt.getListSelectedRowCollection();
        // The grid is cleared before anything else so it never keeps rows from an earlier
        // selection; with nothing selected it stays empty.
        getModel().deleteEntryData("entryentity");
        if (collection == null || collection.size() == 0) {
            return;
        }
        // Each selected user adds one row per linked record that has a group, in selection order;
        // for example two users with 2 and 3 groups give 5 rows.
        for (ListSelectedRow row : collection) {
            Object userId = row.getPrimaryKeyValue();
            Map<Object, DynamicObject> loadFromCache =
                BusinessDataServiceHelper.loadFromCache(USERLICGROUP, new QFilter[] {new QFilter("user", "in", userId)});
            for (DynamicObject dynamicObject : loadFromCache.values()) {
                DynamicObject group = dynamicObject.getDynamicObject("group");
                if (group != null) {
                    int entryRow = this.getModel().createNewEntryRow("entryentity");
                    getModel().setValue("licgroup", group, entryRow);
                    getModel().setValue("syncstatus", dynamicObject.get("syncstatus"), entryRow);
                }
            }
        }
        super.listRowClick(evt);
    }

    @SuppressWarnings("unchecked")
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_sync": {
                // hasRight shows its own error notification, so a denied check only needs to
                // return here.
                if (!this.hasRight("/=HRYOD/F55R")) {
                    return;
                }
                LicenseServiceHelper.addLog(ResManager.loadKDString("同步注册用户", "UserLicRelListPlugin_2", "bos-license-formplugin",
                        new Object[0]), ResManager.loadKDString("开始同步注册用户", "UserLicRelListPlugin_3", "bos-license-formplugin", new Object[0]));
                // 正在同步的校验
                String uploadRegUserProgress = LicenseCache.getUploadRegUserProgress();
                // A fresh progress object is used when the cache holds no progress string.
                SyncLicenseProgressInfo syncProgress = new SyncLicenseProgressInfo();
                if (uploadRegUserProgress != null) {
                    syncProgress =
                        (SyncLicenseProgressInfo)SerializationUtils.fromJsonString(uploadRegUserProgress,
                            SyncLicenseProgressInfo.class);
                }
                //定时更新进度
                showProgressForm();
                // The progress dialog is already open at this point, so a click while a sync runs
                // only shows progress and starts no second sync.
                if (syncProgress.isInSync()) {
                    return;
                }
                // Returns at once; the sync and its notifications run on a pooled thread.
                syncUserLic();
                break;
            }
            case "btn_refresh": {
                refreshUserList();
                break;
            }
            case "addrow": {
                //关联特殊用户组
                showLicGroupList();
                break;
            }
            case "btn_new": {
                //展示用户列表
                showUserF7TreeList();
                break;
            }
            case "btn_del": {
                //清除用户下的所有许可分组
                BillList billList = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection collection = billList.getSelectedRows();
                // Nothing is deleted here; confirmCallBack does the work under the id "delUserLic"
                // and reads the selection again at that time.
                if (collection == null || collection.size() == 0) {
                    this.getView()
                        .showTipNotification(
                            ResManager.loadKDString("请选择用户", "UserLicRelListPlugin_0", "bos-license-formplugin",
                                new Object[0]),
                            2000);
                    return;
                }
                this.getView().showConfirm(
                    ResManager.loadKDString("是否删除该用户所有许可分组", "UserLicRelListPlugin_1", "bos-license-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delUserLic"));
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showLicGroupList() {
        // Opens a multi-select group list limited to type 1; the chosen rows return to
        // closedCallBack under "lic_grouplist".
        ListShowParameter lsp = ShowFormHelper.createShowListForm("lic_group", true);
        // 设置过滤条件，限制数据范围
        List<QFilter> typeFilter = new ArrayList<>();
        typeFilter.add(new QFilter("type", "=", 1));
        ListFilterParameter listFilterParameter = new ListFilterParameter(typeFilter, null);
        lsp.setListFilterParameter(listFilterParameter);
        lsp.setCloseCallBack(new CloseCallBack(this, "lic_grouplist"));
        this.getView().showForm(lsp);
    }

    private void syncUserLic() {
        // The task runs with the request context, which is why RequestContext.get() inside run can
        // give the id of the user who clicked.
        ThreadPools.executeOnceIncludeRequestContext("synUserGroup", new Runnable() {
            @Override
            public void run() {
                Map<String, Object> result = LicenseServiceHelper.syncUserGroup();
                Object success = result.get("success");
                String userId = RequestContext.get().getUserId();
                // Only a "success" value whose text parses as true counts; a missing key or any
                // other text takes the failure path. success is then reset to a Boolean so the
                // message choice below can parse it again.
                if (success != null && Boolean.parseBoolean(success.toString())) {
                    UserLicRelListPlugin.this.getView().showSuccessNotification(
                        ResManager.loadKDString("同步成功", "UserLicRelListPlugin_4", "bos-license-formplugin", new Object[0]));
                    BillList billList = (BillList)UserLicRelListPlugin.this.getView().getControl("billlistap");
                    billList.refresh();
                    LicenseLocaleCache.remove("ProductInfo");
                    success = true;
                } else {
                    success = false;
                }
                // The text message goes to the current user's phone; with no user row or a blank
                // phone the task ends after the on-screen notification, sending nothing.
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "phone", new QFilter[] {new QFilter("id", "=", userId)});
                if (user == null) {
                    return;
                }
                String phone = user.getString("phone");
                if (StringUtils.isBlank(phone)) {
                    return;
                }
                ShortMessageInfo shortMessageInfo = new ShortMessageInfo();
                shortMessageInfo.setCountryCode("86");
                List<String> phones = new ArrayList<>();
                phones.add(phone);
                shortMessageInfo.setPhone(phones);
                shortMessageInfo
                    .setSignature(ResManager.loadKDString("金蝶云", "UserLicRelListPlugin_5", "bos-license-formplugin", new Object[0]));
                // The failure text is the default and is replaced only when the sync succeeded.
                String msg = ResManager.loadKDString("同步失败，请查阅日志。", "UserLicRelListPlugin_6", "bos-license-formplugin", new Object[0]);
                if (Boolean.parseBoolean(success.toString())) {
                    msg =
                        ResManager.loadKDString("同步成功，请前往用户分配许可中查看。", "UserLicRelListPlugin_7", "bos-license-formplugin", new Object[0]);
                }
                shortMessageInfo.setMessage(msg);
                MessageServiceHelper.sendShortMessage(shortMessageInfo);
            }
        });
    }

    private void showProgressForm() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("lic_syncprogress");
        // The dialog is modal, so the user waits on it while the sync thread runs.
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "refreshCallBack"));
        getView().showForm(parameter);
    }

    /**
     * Only a result of exactly 1 grants the right; the check uses the DIM_ORG dimension with org 0
     * and this form's app id. With no user id in the context it returns false without showing a
     * message.
     */
    private boolean hasRight(String permItem) {
        boolean hasRight = false;
        String userId = RequestContext.get().getUserId();
        if (userId != null) {
            hasRight = PermissionServiceHelper.checkPermission(Long.parseLong(userId), "DIM_ORG", 0L, getView()
                .getFormShowParameter().getAppId(), USERLICGROUP, permItem) == 1;
            if (!hasRight) {
                getView().showErrorNotification(ResManager.loadKDString("没有操作权限", "UserLicRelListPlugin_8", "bos-license-formplugin", new Object[0]));
            }
        }
        return hasRight;
    }

    @SuppressWarnings("unchecked")
    private void showUserF7TreeList() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
        // 获取当前用户，即设置过滤条件，限制数据范围
        long userId = Long.parseLong(RequestContext.get().getUserId());
        // Users that fail this admin check see only enabled users they are in charge of; otherwise
        // every enabled user is offered.
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
        List<QFilter> rangeFilterList = new ArrayList<>();
        QFilter enableFilter = new QFilter("enable", "=", true);
        if (!isSuperAdmin) {
            List<Long> userIds = PermissionServiceHelper.getAdminChargeUsers(userId);
            // 管理员只能看到自己管理的用户
            rangeFilterList.add(enableFilter.and(new QFilter("id", "in", userIds)));

        } else {
            rangeFilterList.add(enableFilter);
        }
        lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
        // The picked user ids return to closedCallBack under "bos_userlistf7", which stores them
        // in the page cache set.
        lsp.setCloseCallBack(new CloseCallBack(this, "bos_userlistf7"));
        getView().showForm(lsp);
    }

    private void importData() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importdata");
        showParameter.setCustomParam("BillFormId", "lic_userlicensegroup");
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("ImportPlugin", "kd.bos.license.formplugin.UserLicenseGroupImportPlugin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "refresh");
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // Only the "delUserLic" confirmation with a Yes result deletes anything, and it uses the
        // rows selected at that moment.
        if ("delUserLic".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRowCollection collection = billList.getSelectedRows();
            Object[] keyValues = collection.getPrimaryKeyValues();
            if (keyValues == null || keyValues.length == 0) {
                return;
            }
            Set<Long> userIdSet = new HashSet<>(keyValues.length);
            for (Object userId : keyValues) {
                // The cast needs Long primary keys; any other key type throws ClassCastException
                // before anything is deleted.
                userIdSet.add((Long)userId);
            }
            // The link records are deleted first and then the users' license assignments, both for
            // the same id set.
            DeleteServiceHelper.delete(USERLICGROUP, new QFilter[] {new QFilter("user", "in", userIdSet)});
            LicenseServiceHelper.deleteUserLic(userIdSet);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Both pickers return a row collection; a null or empty result, as when the dialog is
        // closed without a choice, ends handling here.
        ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
        if (rows == null || rows.size() <= 0) {
            return;
        }
        switch (actionId) {
            case "bos_userlistf7": {
                addUser2Cache(rows.getPrimaryKeyValues());
                break;
            }
            case "lic_grouplist": {
                boolean success = true;
                BillList billList = (BillList)getView().getControl("billlistap");
                // The chosen groups apply to the list's current row, one user. success turns false
                // if any group returns a null or empty list; for example with three groups and one
                // empty result, "save failed" is shown even though the other two calls ran.
                Object userIdStr = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
                if (StringUtils.isNotBlank(userIdStr)) {
                    List<Long> userIds = new ArrayList<>();// 用户
                    userIds.add(Long.valueOf(Long.parseLong(userIdStr + "")));
                    List<Long> result;
                    for (ListSelectedRow row : rows) {
                        result = LicenseServiceHelper.addUserListByGroupId(row.getPrimaryKeyValue(), userIds);
                        if (result == null || result.size() == 0) {
                            success = false;
                        }
                    }
                }
                String msg = success
                        ? ResManager.loadKDString("保存成功", "UserLicRelListPlugin_9", "bos-license-formplugin", new Object[0])
                        : ResManager.loadKDString("保存失败", "UserLicRelListPlugin_10", "bos-license-formplugin", new Object[0]);
                getView().showTipNotification(msg, 2000);
                break;
            }
            default:
                break;
        }
    }

    private void addUser2Cache(Object[] userIdS) {
        // New ids are merged into the stored set, so repeated picks add up and duplicates
        // collapse; the refresh then reruns setFilter with the larger set.
        Set<Object> userIdAddSet = getUserAddIdCache();
        userIdAddSet.addAll(Arrays.asList(userIdS));

        getPageCache().put(USERIDADDSET, SerializationUtils.toJsonString(userIdAddSet));

        refreshUserList();
    }

    private Set<Object> getUserAddIdCache() {
        String userIdCache = getPageCache().get(USERIDADDSET);
        Set<Object> userIdSet = new HashSet<>();
        // Without a cache entry an empty mutable set is returned, so addUser2Cache can add to it
        // and store it.
        if (userIdCache != null) {
            userIdSet = SerializationUtils.fromJsonString(userIdCache, Set.class);
        }

        return userIdSet;
    }

    private void refreshUserList() {
        BillList billList = (BillList)this.getView().getControl("billlistap");
        billList.refresh();
    }

}
