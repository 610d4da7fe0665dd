/*
 * Form plugin that reacts after operations. It ignores close and failed operations, and after a
 * successful saveandnew it opens a fresh bd_exratetable form in floating style.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ExRateTableEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();

        // Close is checked first, so its operation result is never read.
        if ("close".equals(operationKey)){
            return;
        }
        boolean result = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (!result){
            return;
        }

        // The new form is opened from a parameter map holding only formId, then shown floating
        // over the current view.
        if ("saveandnew".equals(operationKey)) {
            Map<String, Object> para = new HashMap<>();
            para.put("formId", "bd_exratetable");
            FormShowParameter showParameter = FormShowParameter
                    .createFormShowParameter(para);
            showParameter.getOpenStyle().setShowType(ShowType.Floating);
           getView().showForm(showParameter);
        }
    }
}
