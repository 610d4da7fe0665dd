/*
 * Opens the bd_bebank list in multi-select mode as soon as this form binds, passes the "finType"
 * parameter on to it, and writes the chosen primary keys into the "resin" field when that list
 * closes. The close callback tagged KEY_RESIN links the two steps. Closing the list without a
 * selection closes this form as well.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

import org.apache.commons.collections.CollectionUtils;

/**
 * 打开银行列表进行多选，选中结果回填到 resin 字段；未选择时关闭页面
 */
public class FinOrgResInFormPlugin extends AbstractFormPlugin {
    public static final String RESIN_MULTIBASEEDIT = "resin";
    public static final String KEY_RESIN = "KEY_RESIN";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The cast works only when "finType" was passed as a String or was not passed at all.
        String typeStr = (String) this.getView().getFormShowParameter().getCustomParam("finType");
        ListShowParameter showPara = ShowFormHelper.createShowListForm("bd_bebank", true);
        // This action id routes the list's result back to closedCallBack.
        showPara.setCloseCallBack(new CloseCallBack(this, FinOrgResInFormPlugin.KEY_RESIN));
        // 传参：资金类型
        showPara.setCustomParam("finType", typeStr);
        this.getView().showForm(showPara);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, FinOrgResInFormPlugin.KEY_RESIN)) {
            ListSelectedRowCollection dataList = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty result means nothing was selected.
            if (CollectionUtils.isNotEmpty(dataList)) {
                List<Object> idList = dataList.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                Object[] idArray = idList.toArray(new Object[0]);
                // The multi-value field takes the array of keys in the order the list returned
                // them.
                this.getModel().setValue("resin", idArray); 
            } else {
                // With nothing chosen this form closes instead of staying open empty.
                this.getView().close();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Only delegates; no extra handling follows an operation.
        super.afterDoOperation(afterDoOperationEventArgs);

    }
}
