/*
 * Edit form for a role group (perm_rolegroup) that keeps each group's dot-separated long number in
 * step with its parent. On creation it presets the parent from the node focused in the calling
 * tree. After binding it limits the parent picker to groups outside the current subtree. Before a
 * save it rejects a parent inside that subtree and caches the old long number. After a successful
 * save it rebuilds the long number from the parent and rewrites every descendant's prefix in one
 * transaction, while preOpenForm decides who may open the form at all.
 */
package kd.bos.permission.formplugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ParentBasedataEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 *  角色分组Edit
 */

public class RoleGroupEditPlugin extends AbstractFormPlugin {
    public static final String FIELD_PARENT = "parent";
    public static final String FIELD_LONGNUMBER = "longnumber";
    public static final String ENTITY_ROLEGROUP = "perm_rolegroup";

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // The parent view is the form that opened this one; when there is none, the parent field
        // is left as the model created it.
        IFormView parentFormView = this.getView().getParentView();
        if (parentFormView != null) {
            // 角色分组tree
            TreeView tv = parentFormView.getControl("treeview");
            if(tv == null){
                return;
            }
            // The focused node's id is written straight into the parent basedata field, so the
            // group is created under whatever node the user last selected.
            String focusNodeId = tv.getTreeState().getFocusNodeId();
            getModel().setValue(FIELD_PARENT, focusNodeId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        String curLongNum = (String) getModel().getValue(FIELD_LONGNUMBER);
        if(StringUtils.isNotEmpty(curLongNum))
        {
            ParentBasedataEdit parentEdit = (ParentBasedataEdit)this.getControl(FIELD_PARENT);
            // For a current long number "A.B" this hides "A.B" itself and "A.B.C", but still
            // offers "A.BC", because the dot is part of the pattern.
            parentEdit.setQFilter(new QFilter(FIELD_LONGNUMBER, "not like", curLongNum + ".%").and(FIELD_LONGNUMBER, "!=", curLongNum));
        }
        // Clears the dirty flag so the parent preset during creation does not count as a user edit
        // when the form is closed.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        // 是否点击保存按钮
        if(operateKey.equals("save"))
        {
            // Read before the save runs, so this is the long number as loaded; a null is cached as
            // an empty string, which updateChildLongNumbers treats as having no descendants to
            // move.
            String curLongNum = (String) getModel().getValue(FIELD_LONGNUMBER);
            // Kept for afterDoOperation: the save may rewrite the long number before the subgroups follow it.
            getPageCache().put(FIELD_LONGNUMBER, curLongNum == null ? "" : curLongNum);
            DynamicObject parent = (DynamicObject)getModel().getValue("parent");
            if(parent != null && StringUtils.isNotEmpty(curLongNum)) // a new group has no long number yet
            {
                String parentLongNum = parent.getString(FIELD_LONGNUMBER);
                // With current "A.B", a parent "A.B.C" starts with "A.B." and is rejected, and so
                // is choosing "A.B" itself; "A.BC" passes.
                if(parentLongNum.equals(curLongNum) || parentLongNum.startsWith(curLongNum + "."))
                {
                    args.setCancel(true);
                    getView().showErrorNotification(ResManager.loadKDString("上级角色分组不能是当前分组的下级！", "RoleGroupEditPlugin_0", "bos-permission-formplugin", new Object[0]));
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String objectId = e.getOperateKey();
        if(objectId.equals("save"))
        {
            // Only the first saved key is used, since this form saves one group at a time.
            List<Object> pkIds = e.getOperationResult().getSuccessPkIds();
            if(pkIds != null && pkIds.size() > 0)
            {
                String pkId = (String)pkIds.get(0);
                // Reloads the saved row so the number and parent reflect what was actually stored.
                DynamicObject dObj = BusinessDataServiceHelper.loadSingle(pkId, ENTITY_ROLEGROUP, FIELD_PARENT + "," + "number" + "," + FIELD_LONGNUMBER);
                DynamicObject parentObj = dObj.getDynamicObject(FIELD_PARENT);
                String number = dObj.getString("number");
                String oldLongNum = getPageCache().get(FIELD_LONGNUMBER);
                if(parentObj != null)
                {
                    String parentId = parentObj.getString("id");
                    if(StringUtils.isNotEmpty(parentId))
                    {
                        DynamicObject qParentObj = QueryServiceHelper.queryOne("perm_rolegroup", FIELD_LONGNUMBER, new QFilter[] {new QFilter("id", "=", parentId)});
                        String parentLongNum = qParentObj.getString(FIELD_LONGNUMBER);
                        // With parent "A" and number "B" the result is "A.B"; if the cached old
                        // value was "X.B", a child "X.B.C" later becomes "A.B.C".
                        String newLongNum = parentLongNum + "." + number;
                        dObj.set(FIELD_LONGNUMBER, newLongNum);
                        // TX.required joins or opens a transaction so the group and its
                        // descendants are saved together; on any exception both are rolled back
                        // and the exception is not rethrown.
                        try (TXHandle txHandle = TX.required()) {
                            try {
                                SaveServiceHelper.save(new DynamicObject[] {dObj});
                                updateChildLongNumbers(oldLongNum, newLongNum);
                            } catch (Exception ex) {
                                txHandle.markRollback();

                            }
                        }
                    }
                }
                else
                {
                    // A group without a parent is a root, so its long number is just its own
                    // number.
                    dObj.set(FIELD_LONGNUMBER, number);
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            SaveServiceHelper.save(new DynamicObject[] {dObj});
                            updateChildLongNumbers(oldLongNum, number);
                        } catch (Exception ex) {
                            txHandle.markRollback();

                        }
                    }
                }
            }
        }
    }

    private void updateChildLongNumbers(String oldLongNum, String newLongNum) {
        // Nothing moves for a new group (empty old value) or when the long number did not change,
        // for example after a name-only edit.
        if (StringUtils.isEmpty(oldLongNum) || oldLongNum.equals(newLongNum)) {
            return;
        }
        // The "old.%" pattern matches descendants at any depth; only the long number field is
        // loaded because it is the only one rewritten.
        DynamicObject[] children = BusinessDataServiceHelper.load(ENTITY_ROLEGROUP, FIELD_LONGNUMBER,
                new QFilter[] {new QFilter(FIELD_LONGNUMBER, "like", oldLongNum + ".%")});
        for (DynamicObject child : children) {
            String childLongNum = child.getString(FIELD_LONGNUMBER);
            // Keeps the tail after the old prefix: old "A.B", new "C.B", child "A.B.D.E" gives
            // ".D.E" and so "C.B.D.E".
            if (childLongNum != null && childLongNum.startsWith(oldLongNum + ".")) {
                child.set(FIELD_LONGNUMBER, newLongNum + childLongNum.substring(oldLongNum.length()));
            }
        }
        SaveServiceHelper.save(children);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String parentPageId = formShowParameter.getParentPageId();
        // The parent page is looked up in the session by id; when it was opened for the special
        // user, every check below is skipped.
        IFormView parentFormView = SessionManager.getCurrent().getView(parentPageId);
        if (null != parentFormView) {
            String parentShowFormSpecial = (String) parentFormView.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
            if ("true".equals(parentShowFormSpecial)) {
                return;
            }
        }

        String showFormSpecial = (String) formShowParameter.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }

        // A caller-supplied message cancels opening and is shown as the reason.
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        } else {
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // Otherwise only a super user or an admin user may open the form.
            if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId.longValue())) {
                return;
            } else {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                        "none_super_and_admin", "bos-permission-formplugin", new Object[0]));

            }
        }
    }


}
