/*
 * Lets a form edit the members of one user group, whose id comes from the usrgrpid custom
 * parameter. On open it fills the entryentity grid with the current members and each one's main
 * department and job. The user_add toolbar item opens a list of enabled users not yet in the grid,
 * and closedCallBack appends the chosen users. Pressing btnok writes the grid back to
 * bos_usergroupstaff in one transaction and closes the form. Loading and saving are both skipped
 * when the id is empty or equals ID_ROOTNODE.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 *  此类用户组插件用来新增用户的操作
 */
public class UsrGrpAssignUserPlugin extends AbstractFormPlugin {

    /**
     * Group id for which afterCreateNewData loads nothing and save writes nothing.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";


    @Override
    public void initialize() {
        super.initialize();
        // Registers btnok so its clicks reach click(), which saves and closes.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //根据当前所选的用户组，加载组内已有的用户
        this.getModel().deleteEntryData("entryentity");
        //当前用户组id
        String usrGrpId = (String) this.getView().getFormShowParameter().getCustomParam("usrgrpid");

        if (StringUtils.isEmpty(usrGrpId) || usrGrpId.equals(ID_ROOTNODE)) {
            return;
        }

        // Stored members of the group; rows are built in this set's iteration order.
        Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId));
        this.getModel().deleteEntryData("entryentity");
        this.getModel().beginInit();
        // Columns are declared as user, department, job, and each addRow array must give its
        // values in that same order.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("user");
        vs.addField("department");
        vs.addField("job");
        ArrayList<Long> userIdList = new ArrayList<>(userIds);
        // Main orgs and jobs are fetched once for all users, so the loop below only looks values
        // up.
        List<Map<Long, Long>> mainOrgList = UserServiceHelper.getUserMainOrgId(userIdList);
        Map<Long, String> mainJobMap = UserServiceHelper.getUserMainJob(userIdList);

        for (Long userId : userIds) {
            // Takes the value from the first map in mainOrgList whose keys include this user, and
            // 0 when none does. For [{5=100},{6=200}], user 6 yields 200 and user 7 yields 0.
            long mainOrg = mainOrgList.stream().filter(x -> {
                for (Map.Entry<Long, Long> map : x.entrySet()) {
                    if (userId.equals(map.getKey())) {
                        return true;
                    }
                }
                return false;
            }).map(x -> x.get(userId)).findFirst().orElseGet(() -> 0L);
            // Null when the user has no main job, which leaves the job cell empty.
            String mainJob = mainJobMap.get(userId);
            vs.addRow(new Object[]{userId, mainOrg, mainJob});
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final IFormView currentView = this.getView();
        //user_add操作
        Toolbar tb = this.getControl("usertoolbar");
        tb.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {

                String itemKey = evt.getItemKey();
                if ("user_add".equals(itemKey)) {
                    // Only enabled users are offered. When the grid has rows, their ids are also
                    // excluded: rows for users 4 and 9 give enable = true and id not in [4, 9].
                    QFilter userF7QFilter = new QFilter("enable", "=", Boolean.TRUE);
                    int rowCount = UsrGrpAssignUserPlugin.this.getModel().getEntryRowCount("entryentity");
                    if (rowCount != 0) {
                        List<Long> userList = new ArrayList<>(8);
                        for (int i = 0; i < rowCount; i++) {
                            DynamicObject user = (DynamicObject) UsrGrpAssignUserPlugin.this.getModel().getValue("user", i);
                            Long userId = user.getLong("id");
                            userList.add(userId);
                        }
                        userF7QFilter.and(new QFilter("id", "not in", userList));
                    }
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_user", true);
                    lsp.getListFilterParameter().getQFilters().add(userF7QFilter);
                    // closedCallBack handles the selection only for the action id userAdd, so the
                    // two strings must match.
                    lsp.setCloseCallBack(new CloseCallBack(UsrGrpAssignUserPlugin.this, "userAdd"));
                    currentView.showForm(lsp);
                }
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isNotEmpty(actionId)) {
            if (actionId.equals("userAdd")) {
                //新增操作
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (returnData != null) {
                    this.getModel().beginInit();
                    TableValueSetter vs = new TableValueSetter();
                    vs.addField("user");
                    vs.addField("department");
                    vs.addField("job");
                    // The set serves only the bulk lookups; the loop still adds one row per
                    // returned selection, after the rows already in the grid.
                    Set<Long> collect = returnData.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toSet());
                    ArrayList<Long> userIdList = new ArrayList<>(collect);
                    List<Map<Long, Long>> mainOrgList = UserServiceHelper.getUserMainOrgId(userIdList);
                    Map<Long, String> mainJobMap = UserServiceHelper.getUserMainJob(userIdList);
                    for (ListSelectedRow row : returnData) {
                        Long userId = (Long) row.getPrimaryKeyValue();
                        // Same lookup as on open: the first map holding this user's key, or 0.
                        long mainOrg = mainOrgList.stream().filter(x -> {
                            for (Map.Entry<Long, Long> map : x.entrySet()) {
                                if (userId.equals(map.getKey())) {
                                    return true;
                                }
                            }
                            return false;
                        }).map(x -> x.get(userId)).findFirst().orElseGet(() -> 0L);
                        String mainJob = mainJobMap.get(userId);
                        vs.addRow(new Object[]{userId, mainOrg, mainJob});
                    }
                    ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", vs);
                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            String key = btn.getKey();
            // save runs before close, so an exception from save leaves the form open.
            if (key.equals("btnok")) {
                save();
                this.getView().close();
            }
        }
    }

    public void save() {
        //保存用户信息到中间表
        int count = this.getModel().getEntryRowCount("entryentity");
        String usrGrpId = (String) this.getView().getFormShowParameter().getCustomParam("usrgrpid");
        if (StringUtils.isEmpty(usrGrpId) || usrGrpId.equals(ID_ROOTNODE)) {
            return;
        }
        HashSet<Long> userSet = new HashSet<>(8);
        for (int i = 0; i < count; i++) {
            // Grid user ids go into a set, so a user listed twice is saved once.
            userSet.add((Long) this.getModel().getValue("user_id", i));
        }
        //需要删除的用户
        HashSet<Long> delSet = new HashSet<>(8);
        //保存当前用户组之前，已经存在的用户
        Set<Long> preUserIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId));

        // Deletion and insertion share one transaction. Any exception marks it for rollback and is
        // rethrown, wrapped if it is checked, so neither step is kept alone.
        try (final TXHandle txHandle = TX.required()) {
            try {
                if (!preUserIds.isEmpty()) {
                    for (Long userId : preUserIds) {
                        // remove both tests and consumes. After the loop, userSet holds only users
                        // new to the group and delSet holds members gone from the grid. Stored
                        // {1,2,3} with grid {2,3,4} gives delSet {1} and userSet {4}.
                        if (!userSet.remove(userId)) {
                            //说明此用户需要被删除
                            delSet.add(userId);
                        }
                    }
                    //需要删除不在界面上显示的用户
                    if (!delSet.isEmpty()) {
                        QFilter qFilter = new QFilter("usergroup", "=", Long.valueOf(usrGrpId))
                                .and(new QFilter("user", "in", delSet));
                        // Deletes only this group's rows for the removed users.
                        DeleteServiceHelper.delete("bos_usergroupstaff", new QFilter[]{qFilter});
                    }
                }

                MainEntityType bos_usergroupstaff = EntityMetadataCache.getDataEntityType("bos_usergroupstaff");
                // Builds one new bos_usergroupstaff object per new user, with the group set from
                // the parameter string; an empty userSet yields an empty array.
                DynamicObject[] dynamicObjects = userSet.stream().map(x -> {
                    DynamicObject usergroupstaff = new DynamicObject(bos_usergroupstaff);
                    usergroupstaff.set("usergroup", usrGrpId);
                    usergroupstaff.set("user", x);
                    return usergroupstaff;
                }).toArray(DynamicObject[]::new);
                SaveServiceHelper.save(dynamicObjects);
            } catch (Exception ex) {
                txHandle.markRollback();
                if (ex instanceof RuntimeException) {
                    throw (RuntimeException) ex;
                }
                throw new RuntimeException(ex);
            }
        }
    }
}
