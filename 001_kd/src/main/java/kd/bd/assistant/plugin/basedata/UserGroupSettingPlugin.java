/*
 * Links the current user to one user group through relation records, shown in the form's
 * "usergroup" field. afterBindData loads the user's relation records and shows the group from the
 * first one. On save, beforeDoOperation creates a relation when none exists and a group was
 * chosen. When relations exist, it deletes or updates the first one by direct SQL on
 * T_SEC_UserGroupStaff inside a new transaction. Only the first relation record is ever read or
 * changed.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

@Deprecated
public class UserGroupSettingPlugin extends AbstractFormPlugin {
    /**
     * Name of both the form's group field and the group property on the relation entity.
     */
    private static final String USERGROUP = "usergroup";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {
        // Only AbstractOperate sources expose an operate key, so other sources are ignored.
        if (!(event.getSource() instanceof AbstractOperate)) {
            return;
        }
        AbstractOperate oper = (AbstractOperate) event.getSource();
        if (oper.getOperateKey().equals("save")) {
            ORM orm = ORM.create();
            DynamicObjectCollection col =
                    orm.query(UserGroupUtil.USERGROUP_RELATION,
                            new QFilter[] {new QFilter("user", "=",
                                    this.getModel().getDataEntity().getPkValue())});
            DynamicObject relation = null;
            DynamicObject userGroup = (DynamicObject) this.getModel().getValue(USERGROUP);
            // With no existing relation and no group selected there is nothing to store.
            if (col.isEmpty()) {
                if (userGroup == null) {
                    return;
                }
                // 如果没有记录，就新增记录
                relation = BusinessDataServiceHelper
                        .newDynamicObject(UserGroupUtil.USERGROUP_RELATION);
                relation.set(USERGROUP, userGroup);
                // The relation's user is set to the form's whole data entity, not just its primary
                // key.
                relation.set("user", this.getModel().getDataEntity());
                SaveServiceHelper.save(new DynamicObject[] {relation});
            } else {
                // 如果有记录，直接更新记录
                try (TXHandle h = TX.beginNew()) {
                    try {
                        relation = col.get(0);
                        if (userGroup == null) {
                            // 如果选空了，删除关联关系表
                            String sql =
                                    "delete from T_SEC_UserGroupStaff where fid = "
                                            + relation.getPkValue();
                            // An emptied group field deletes the relation row by its id instead of
                            // saving an empty link.
                            DB.execute(DBRoute.basedata, sql, null);
                        } else {
                            // 直接修改
                            String sql =
                                    "update T_SEC_UserGroupStaff set FUserGroupID = "
                                            + userGroup.getPkValue() + " where fid = "
                                            + relation.getPkValue();
                            DB.execute(DBRoute.basedata, sql, null);
                        }
                    } catch (Exception e) {
                        // The transaction is marked for rollback before the exception is rethrown,
                        // so closing the handle does not commit a partial change.
                        h.markRollback();
                        throw e;
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        ORM orm = ORM.create();
        DynamicObjectCollection col =
                orm.query(UserGroupUtil.USERGROUP_RELATION,
                        new QFilter[] {new QFilter("user", "=",
                                this.getModel().getDataEntity().getPkValue())});
        if (col.size() > 0) {
            DynamicObject userGroup = (DynamicObject) col.get(0).get("usergroup");
            // The group's id, not the object, is written to the field.
            this.getModel().setValue(USERGROUP, userGroup.get("id"));
            // Loading the stored group should not mark the form as edited.
            this.getModel().setDataChanged(false);
        }
    }
}
