/*
 * A password strategy list that assigns users to a strategy. The toolbar button, with exactly one
 * strategy row selected, opens a modal user list tagged with ACTION_ID_SHOW_UserF7. When that list
 * closes with a selection, closedCallBack loads those users, sets each one's pswstrategy_id to the
 * selected strategy's key, saves them in one batch and shows a success notice.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 密码策略分配成员
 */
public class AssignUserPlugin extends AbstractListPlugin {

    private static final String BT_ASSIGN_MEMBER = "bt_assign_member";// 分配成员

    private static final String USER_FORM_ID = "bos_user";//用户表单id
    private static final String ACTION_ID_SHOW_UserF7 = "showUserF7TreeList";//弹出用户列表成员分配
    /**
     * The same duration value is passed with every notification this plugin shows.
     */
    private static final Integer SHOW_TIME = 3000;

    @Override
    public void registerListener(EventObject e) {
        // Only items on the "toolbar" control raise itemClick here.
        this.addItemClickListeners(new String[]{"toolbar"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (BT_ASSIGN_MEMBER.equals(itemKey)) {// 选择密码策略分配成员
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            // With no row selected the click returns without any tip.
            if (size <= 0) {
                return;
            }
            if (size > 1) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只能选择一条密码策略分配成员。", "AssignUserPlugin_1",
                                "bos-permission-formplugin", new Object[0]), SHOW_TIME);
                return;
            }
            this.showUserF7();
        }
    }

    /**
     * Callbacks are told apart by action id; null return data means the user list closed without a
     * selection, so nothing is saved.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
       if (ACTION_ID_SHOW_UserF7.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            this.batchBindPswToUser(returnData);
        }
    }



    // 将密码与用户绑定存储
    private void batchBindPswToUser(ListSelectedRowCollection listSelectedUserRows) {
        MainEntityType userDataEntityType = EntityMetadataCache.getDataEntityType(USER_FORM_ID);
        // The strategy comes from the first row selected in this list at the moment the callback
        // runs.
        ListSelectedRow selectedPsw = this.getSelectedRows().get(0);
        DynamicObject[] users = BusinessDataServiceHelper.load(listSelectedUserRows.getPrimaryKeyValues(), userDataEntityType);
        for (DynamicObject user : users) {
            // Any strategy the user held before is overwritten with the selected strategy's
            // primary key.
            user.set("pswstrategy_id", selectedPsw.getPrimaryKeyValue());
        }
        // All loaded users are written in a single save call, and the success notice follows it.
        SaveServiceHelper.save(userDataEntityType, users);
        this.getView().showSuccessNotification(
                ResManager.loadKDString("分配成功。", "AssignUserPlugin_2",
                        "bos-permission-formplugin", new Object[0]), SHOW_TIME);
    }

    private void showUserF7() {
        ListShowParameter lsp = ShowFormHelper.createShowListForm(USER_FORM_ID, true);
        lsp.setCaption(ResManager.loadKDString("分配成员", "AssignUserPlugin_3",
                "bos-permission-formplugin", new Object[0]));
        // The "externalUserType" = "all" parameter is handed to the user list as it opens.
        lsp.setCustomParam("externalUserType", "all");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCloseCallBack(new CloseCallBack(this, ACTION_ID_SHOW_UserF7));
        this.getView().showForm(lsp);
    }
}
