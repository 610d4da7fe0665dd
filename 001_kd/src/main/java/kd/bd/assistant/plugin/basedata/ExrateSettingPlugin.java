/*
 * Decides, when the page opens, whether to go straight to the bd_exrate_config form or to ask for
 * confirmation first. afterCreateNewData reads the isenabled flag of a fixed bd_enabledexrule
 * record; when the flag is off, a modal bd_exrate_confirm form opens with action id "cancle", and
 * closedCallBack then either closes this view or opens the config form, depending on whether data
 * came back.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 操作开关规则
 */
public class ExrateSettingPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The rule record is loaded by a fixed primary key, and only its isenabled flag is read.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("1144203535143950336", "bd_enabledexrule");
        boolean isenabled = dynamicObject.getBoolean("isenabled");
        //未启用跳出提示框
        if (!isenabled) {
            FormShowParameter formShowParameter = new FormShowParameter();
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.Modal);
            formShowParameter.setOpenStyle(openStyle);
            formShowParameter.setFormId("bd_exrate_confirm");
            // The modal's close is routed to closedCallBack under the action id "cancle".
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "cancle"));
            getView().showForm(formShowParameter);
        }
        //直接启用
        else {
            // Already enabled: hides the flexpanelap panel, closes this view and opens the config
            // form in a new main tab.
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId(ExrateConfigRulePlugin.BD_EXRATE_CONFIG);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            formShowParameter.setOpenStyle(openStyle);
            getView().setVisible(Boolean.FALSE, "flexpanelap");
            getView().close();
            getView().showForm(formShowParameter);
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //终止
        if (returnData == null && "cancle".equals(actionId.toString())) {
            // Closing the modal without return data just closes this view.
            getView().close();
        }
        //开始
        if (returnData != null && "cancle".equals(actionId.toString())) {
            // Any returned data counts as confirmation: the config form opens in a new main tab
            // and this view closes.
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId(ExrateConfigRulePlugin.BD_EXRATE_CONFIG);
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            formShowParameter.setOpenStyle(openStyle);
            getView().showForm(formShowParameter);
            getView().close();
        }
    }
}
