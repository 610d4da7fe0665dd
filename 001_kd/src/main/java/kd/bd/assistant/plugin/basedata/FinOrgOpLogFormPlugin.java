/*
 * Shows operation-log records for one business object, filtered by the custom parameters the form
 * was opened with, and opens the acting user from a user-name link. beforeBindData sets the list
 * filter before data binds, and registerListener attaches the link handler.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bd.assistant.helper.ShowFormHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金融机构操作日志列表插件
 **/
public class FinOrgOpLogFormPlugin extends AbstractFormPlugin {
    public static final String BILL_LIST = "billlistap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        addLogFilter();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = this.getControl(FinOrgOpLogFormPlugin.BILL_LIST);
        // Only clicks on "user_name" are handled; the log record is loaded from cache by the
        // current row's key, and its "user" reference opens bos_user in a modal window.
        billList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();

            if (StringUtils.equals(fieldName, "user_name")) {
                ListSelectedRow currRow = billList.getCurrentSelectedRowInfo();
                DynamicObject log = BusinessDataServiceHelper.loadSingleFromCache(currRow.getPrimaryKeyValue(),
                        "bos_log_operation");
                DynamicObject user = log.getDynamicObject("user");

                ShowFormHelper.viewBaseForm(this.getView(), "bos_user", ShowType.Modal,
                        user.getPkValue());
            }
        });

    }

    private void addLogFilter() {
        FormShowParameter showPara = this.getView().getFormShowParameter();
        Object number = showPara.getCustomParam("number");
        Object bizApp = showPara.getCustomParam("biz_app");
        Object bizObj = showPara.getCustomParam("biz_obj");

        QFilter filter;
        // When biz_app is given, both the app and the object number must match; otherwise only the
        // object number is compared.
        if (bizApp != null) {
            filter = new QFilter("bizapp.number", "=", bizApp).and(new QFilter("bizobj.number", "=", bizObj));
        } else {
            filter = new QFilter("bizobj.number", "=", bizObj);
        }
        // "number" keeps only logs whose description starts with the localized label
        // FinOrgOpLogFormPlugin_0 followed by that number; number 1001 matches descriptions
        // beginning with the label and then "1001".
        if (number != null) {
            filter = filter.and(new QFilter("opdescription", "like",
                    ResManager.loadKDString("编号", "FinOrgOpLogFormPlugin_0", "bos-bd-formplugin") + number + "%"));
        }
        BillList billList = this.getControl(FinOrgOpLogFormPlugin.BILL_LIST);
        // The filter is set on the list before binding, so the first load is already filtered.
        billList.setFilter(filter);
    }

}
