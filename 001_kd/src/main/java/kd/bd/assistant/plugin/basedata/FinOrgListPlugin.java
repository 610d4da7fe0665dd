/*
 * Hides the new, edit and delete buttons of a financial-organization list, and on a delete request
 * stops the operation if any selected row still has children in bd_finorg_tree. beforeDoOperation
 * walks the selected rows and calls isExistChildNode for each, which looks for a record whose
 * "parent" is that row's id.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * 金融组织结构 列表插件
 * 功能：	1.隐藏新增、修改、删除按钮。
 * 		2.有下级组织的，不能删除。
 *
 */
public class FinOrgListPlugin extends AbstractListPlugin {
    @Override
    public void afterBindData(EventObject e) {
        this.getView().setVisible(false, "btnnew");
        this.getView().setVisible(false, "btnedit");
        this.getView().setVisible(false, "btndel");
    }

    private static final String FINORG_ENTITY = "bd_finorg_tree";


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs event) {

        AbstractOperate oper = (AbstractOperate)event.getSource();

        // Only delete is checked; every other operation passes through.
        if (oper.getOperateKey().equals("delete")) {
            BillList grid =  this.getView().getControl("billlistap");
            ListSelectedRowCollection col = grid.getSelectedRows();

            for(ListSelectedRow obj:col) {
                // The cast needs the primary key to be a Long.
                long id = (long) obj.getPrimaryKeyValue();
                String name = obj.getName();
                if(isExistChildNode(id)) {
                    this.getView().showTipNotification(ResManager.loadKDString("操作失败，名称为:\"","FinOrgListPlugin_0",
                            "bos-bd-formplugin")+name+
                            ResManager.loadKDString("\"的金融机构存在下级，不能删除","FinOrgListPlugin_1",
                                    "bos-bd-formplugin"));
                    // The first row with children cancels the whole delete and is named in the
                    // tip; later rows are not checked.
                    event.setCancel(true);
                    return;
                }
            }
        }
    }
    private boolean isExistChildNode(long id) {
        ORM orm = ORM.create();
        QFilter[] qfArr = new QFilter[] {
                new QFilter("parent", "=", id) };
        // Runs an existence query only, without loading records.
        return orm.exists(FINORG_ENTITY, qfArr);
    }

}
