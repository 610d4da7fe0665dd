/*
 * Drives the edit form of one user group and its inheritance links to other groups. Opening is
 * gated by the user's role or the calling form. On load, rows of perm_usrgrp_inh that name this
 * group fill a parents grid and a children grid. The toolbar add items open a multi-select list of
 * bos_usergroup, and the closed callback appends the picked groups to the matching grid. Pressing
 * save first rejects a duplicate number or name; after the save operation, save() rewrites both
 * relation sets in one transaction, and the parent view's tree is rebuilt or an error is shown
 * there.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组编辑插件
 */
public class UserGroupEditPlugin extends AbstractBasePlugIn {
    private static final Log logger = LogFactory.getLog(UserGroupEditPlugin.class);
    /**
     * 用户组树根节点Id
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    public static final String FIELD_LONGNUMBER = "longnumber";

    /**
     * 用户组实体名称
     */
    public static final String ENTITY_USERGROUP = "bos_usergroup";

    /**
     * Superusers and admin users may open the form from anywhere. Anyone else is let in only when
     * the parent form id is bos_usergroup_treelist or ide_formdesigner, so a null parent id also
     * cancels with the no-access message.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId());
        if (isSuperUser) {
            return;
        }
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId());
        if (isAdminUser) {
            return;
        }
        String formId = e.getFormShowParameter().getParentFormId();
        if (formId == null || (!formId.equals("bos_usergroup_treelist") && !formId.equals("ide_formdesigner"))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("对不起，您无权访问当前页面。", "ExceptRoleEditPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
    }

    /**
     * Only for a new group: the caller may pass focusNodeToBeParent, and that group is preset as
     * the first parent row. Nothing is added when the id is absent, is "0", or matches no cached
     * bos_usergroup; for example "1001" adds one parententity row pointing at group 1001.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            String parentId = (String) fsp.getCustomParam("focusNodeToBeParent");
            if (parentId == null || "0".equals(parentId)) {
                return;
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(parentId), "bos_usergroup");
            if (dynamicObject == null) {
                return;
            }
            int mainRowIndex = this.getModel().createNewEntryRow("parententity");
            this.getModel().setValue("parentnum", parentId, mainRowIndex);
        }
    }

    /**
     * Unsaved groups, with a null or 0 primary key, have no relations to list.
     */
    @Override
    public void afterBindData(EventObject e) {
        Long userGroupId = (Long) this.getModel().getDataEntity().getPkValue();
        if (userGroupId == null || userGroupId == 0L) {
            return;
        }
        // One query covers both directions, because this group can appear on either side of a link
        // row.
        QFilter qFilter = (new QFilter("parent", "=", userGroupId)).or(new QFilter("children", "=", userGroupId));
        DynamicObject[] objects = BusinessDataServiceHelper.load("perm_usrgrp_inh", "parent,children", new QFilter[]{qFilter});

        for (DynamicObject object : objects) {
            DynamicObject parent = object.getDynamicObject("parent");
            DynamicObject children = object.getDynamicObject("children");
            Long parentId = parent.getLong("id");
            int mainRowIndex;
            // A link whose parent is this group supplies a child, and any other matching link
            // supplies a parent. For example, group 5 with links 5→8 and 3→5 gets child 8 and
            // parent 3.
            if (userGroupId.equals(parentId)) {
                mainRowIndex = this.getModel().createNewEntryRow("childrenentity");
                this.getModel().setValue("childnum", children, mainRowIndex);
            } else {
                mainRowIndex = this.getModel().createNewEntryRow("parententity");
                this.getModel().setValue("parentnum", parent, mainRowIndex);
            }
        }

        // Filling the grids marks the model as changed, so the flag is cleared and loading alone
        // does not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * The two add items lead to the picker logic, and btnsave leads to the duplicate checks in
     * beforeClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar parentTb = this.getControl("parenttoolbar");
        this.addItemClickListener(parentTb, "parentadd");
        Toolbar childTb = this.getControl("childtoolbar");
        this.addItemClickListener(childTb, "childadd");
        this.addClickListeners(new String[]{"btnsave"});
    }

    /**
     * The listener acts only on its own item key. That key also becomes the close-callback action
     * id, which tells closedCallBack which grid to fill.
     */
    private void addItemClickListener(Toolbar tb, final String key) {
        tb.addItemClickListener(new ItemClickListener() {
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (key.equals(itemKey)) {
                    // objList starts with this group's own id, so it is never empty and the picker
                    // never offers the group itself.
                    List<Long> objList = new ArrayList(8);
                    List<Long> parentList = new ArrayList(8);
                    List<Long> childrenList = new ArrayList(8);
                    objList.add((Long) UserGroupEditPlugin.this.getModel().getDataEntity().getPkValue());
                    int parentRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("parententity");
                    int i;
                    DynamicObject obj;
                    Long objId;
                    // The exclusion is built from the current grid rows, not from saved data, so
                    // groups picked moments ago are hidden as well.
                    if (parentRowCount != 0) {
                        for (i = 0; i < parentRowCount; ++i) {
                            obj = (DynamicObject) UserGroupEditPlugin.this.getModel().getValue("parentnum", i);
                            objId = obj.getLong("id");
                            parentList.add(objId);
                        }
                    }

                    int childrenRowCount = UserGroupEditPlugin.this.getModel().getEntryRowCount("childrenentity");
                    if (childrenRowCount != 0) {
                        for (i = 0; i < childrenRowCount; ++i) {
                            obj = (DynamicObject) UserGroupEditPlugin.this.getModel().getValue("childnum", i);
                            objId = obj.getLong("id");
                            childrenList.add(objId);
                        }
                    }

                    // The mode argument is 0 for parent adds and 1 for child adds. The ids
                    // returned by UserGroupService.getAllRelativeGroup are excluded alongside the
                    // grid rows.
                    if (key.equals("parentadd")) {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 0));
                    } else {
                        objList.addAll(UserGroupService.getAllRelativeGroup(parentList, childrenList, 1));
                    }

                    // The true flag opens the list for multiple selection.
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usergroup", true);
                    if (!objList.isEmpty()) {
                        // Besides excluding the collected ids, the list is limited to one fixed
                        // usergrouptypeid value.
                        QFilter f7QFilter = (new QFilter("id", "not in", objList)).and("usergrouptypeid", "=", 1153540503615065088L);
                        lsp.getListFilterParameter().getQFilters().add(f7QFilter);
                    }

                    lsp.setCloseCallBack(new CloseCallBack(UserGroupEditPlugin.this, key));
                    UserGroupEditPlugin.this.getView().showForm(lsp);
                }
            }
        });
    }

    /**
     * An empty action id, or a null return when nothing was picked, leaves the grids unchanged.
     * Any action id other than parentadd fills the children grid. For example, childadd with two
     * picks appends two childrenentity rows, each with childnum set to a picked primary key.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.isEmpty(actionId)) {
            return;
        }
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (returnData != null) {
            String entryName = actionId.equals("parentadd") ? "parententity" : "childrenentity";
            String numName = actionId.equals("parentadd") ? "parentnum" : "childnum";

            for (ListSelectedRow row : returnData) {
                Long usrGrpId = (Long) row.getPrimaryKeyValue();
                int mainRowIndex = this.getModel().createNewEntryRow(entryName);
                this.getModel().setValue(numName, usrGrpId, mainRowIndex);
            }
        }
    }

    /**
     * Before save runs, the click is cancelled if another group, meaning any id other than this
     * one, already has the same number, or failing that the same name. Only the first clash found
     * is reported.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        Object id = this.getModel().getDataEntity().getPkValue();
        if ("btnsave".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            // Names are compared on the current-locale value only.
            String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_usergroup", new QFilter[]{(new QFilter("number", "=", number)).and("id", "!=", id)});
            if (dynamicObject != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在与当前用户组编码相同的用户组，请修改“编码”后重试。", "UserGroupEditPlugin_2", "bos-permission-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("bos_usergroup", new QFilter[]{(new QFilter("name", "=", name)).and("id", "!=", id)});
            if (dynamicObject != null) {
                this.getView().showErrorNotification(ResManager.loadKDString("已存在与当前用户组名称相同的用户组，请修改“名称”后重试。", "UserGroupEditPlugin_3", "bos-permission-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }

    }

    /**
     * After the save operation, relations are written only when a parent view exists. On success
     * the parent's treeview is rebuilt from the root node id; on failure the error text is
     * appended to the failure message. The form closes either way, and the changed flag is cleared
     * first so closing does not treat it as holding unsaved edits.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IFormView parentView = this.getView().getParentView();
        if ("save".equals(operateKey)) {
            if (parentView != null) {
                String message = this.save();
                if (message == null) {
                    parentView.showSuccessNotification(ResManager.loadKDString("用户组信息保存成功。", "UserGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                    UserGroupService.initTree((TreeView) parentView.getControl("treeview"), "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
                } else {
                    parentView.showErrorNotification(ResManager.loadKDString("用户组信息保存失败:", "UserGroupEditPlugin_1", "bos-permission-formplugin", new Object[0]) + message + "。");
                }

                // Pushes the notification and tree changes made on the parent view out to that
                // view.
                this.getView().sendFormAction(parentView);
            }
            this.getModel().setDataChanged(false);
            this.getView().close();
        }

    }

    /**
     * Returns null when the relations are stored, and otherwise the collected error text after
     * marking the transaction for rollback. Ids are read from the grid rows, and each row must
     * have its parentnum or childnum set.
     */
    private String save() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        Long usrGrpId = (Long) this.getModel().getDataEntity().getPkValue();
        EntryGrid parentEntity = this.getControl("parententity");
        DynamicObject[] parents = parentEntity.getEntryData().getDataEntitys();
        EntryGrid childrenEntity = this.getControl("childrenentity");
        DynamicObject[] children = childrenEntity.getEntryData().getDataEntitys();
        List<Long> childUserGroupIds = new ArrayList(8);
        List<Long> parentUserGroupIds = new ArrayList(8);

        for (DynamicObject parent : parents) {
            parentUserGroupIds.add((Long) ((DynamicObject) parent.get("parentnum")).getPkValue());
        }

        for (DynamicObject child : children) {
            childUserGroupIds.add((Long) ((DynamicObject) child.get("childnum")).getPkValue());
        }

        StringBuilder wrongMessage = new StringBuilder();
        // Every path below closes this handle in finally, and markRollback makes that close undo
        // any relation writes already done.
        TXHandle h = TX.required();
        Throwable throwable = null;

        String s;
        try {
            try {
                // Only in EDIT status, both existing relation sets are first cleared by calling
                // ASSIGNMODE_CANCEL with a null list. If either call fails, nothing more is
                // written.
                if (status.equals(OperationStatus.EDIT) && (!UserGroupService.userGroupBeInherited(usrGrpId, (List) null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage) || !UserGroupService.userGroupInherit(usrGrpId, (List) null, AssignModEnum.ASSIGNMODE_CANCEL, wrongMessage))) {
                    logger.error(wrongMessage.toString());
                    h.markRollback();
                    s = wrongMessage.toString();
                    return s;
                }

                // A grid with no rows skips its REPLACE call and that side stays cleared. For
                // example, an edit with 2 parents and 0 children clears both sides, then sets
                // exactly those 2 parents.
                int parentCount = this.getModel().getEntryRowCount("parententity");
                int childrenCount = this.getModel().getEntryRowCount("childrenentity");
                // both relations are always written, even if the first one fails
                if ((parentCount != 0 && !UserGroupService.userGroupInherit(usrGrpId, parentUserGroupIds, AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage)) | (childrenCount != 0 && !UserGroupService.userGroupBeInherited(usrGrpId, childUserGroupIds, AssignModEnum.ASSIGNMODE_REPLACE, wrongMessage))) {
                    logger.error(wrongMessage.toString());
                    h.markRollback();
                    s = wrongMessage.toString();
                    return s;
                }

                s = null;
            } catch (Exception ex) {
                // Rollback is marked when a service call throws, as it is when one returns false.
                logger.error(wrongMessage.toString(), ex);
                h.markRollback();
                s = wrongMessage.toString();
                return s;
            }
        } catch (Throwable t) {
            // Anything thrown is rethrown after the handle closes. A failure while closing is
            // attached as suppressed, so the first error stays the one reported.
            throwable = t;
            throw t;
        } finally {
            if (h != null) {
                if (throwable != null) {
                    try {
                        h.close();
                    } catch (Throwable closeEx) {
                        throwable.addSuppressed(closeEx);
                    }
                } else {
                    h.close();
                }
            }

        }

        return s;
    }
}
