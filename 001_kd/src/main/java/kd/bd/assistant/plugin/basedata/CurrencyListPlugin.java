/*
 * Guards the currency sort toolbar button with a query-permission check and opens the sort form as
 * a modal dialog. beforeItemClick runs the check and cancels the click when the user has no
 * permission; itemClick opens the form for the sort button and ignores every other item.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CurrencyListPlugin extends AbstractListPlugin {

    /**
     * 币别排序按钮、排序表单及其查询权限项
     */
    private final static String BTN_SORT = "tblsort";
    private final static String SORTFORM = "bd_currency_sort";
    private final static String QUERY_PERM = ("47150e89000000ac");

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (evt.getItemKey().equals(BTN_SORT)) {
            // Permission is checked in the DIM_ORG dimension against the current request's org id.
            Long orgId = RequestContext.get().getOrgId();
            MainEntityType met = EntityMetadataCache.getDataEntityType(SORTFORM);
            String appNumber = this.getView().getFormShowParameter().getAppId();
            // The app id comes from the show parameter's app number. If that lookup throws, it
            // falls back to the sort entity's own app id. If the app number is blank, appid stays
            // null and is passed as null.
            String appid = null;
            if (!StringUtils.isBlank(appNumber))
                try {
                    appid = AppMetadataCache.getAppInfo(appNumber).getId();
                } catch (Exception ex) {
                    appid = met.getAppId();
                }
            int result = PermissionServiceHelper.checkPermission(Long.parseLong(RequestContext.get().getUserId())
                    , "DIM_ORG", orgId, appid, SORTFORM, QUERY_PERM);
            // A result of 0 means no permission: an error is shown and the click is cancelled. Any
            // other value lets the click proceed.
            if(result==0) {
                this.getView().showErrorNotification(ResManager.loadKDString("您没有“币别排序”的“查询”操作的功能权限。", "CurrencyListPlugin_0", "bos-bd-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
        }
    }
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BTN_SORT:
                showSortForm();
                break;
            default:
                break;
        }
    }

    private void showSortForm() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(SORTFORM);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
    }

}
