/*
 * Handles the end of an operation on this form: a failed operation does nothing, submitandnew
 * shows a message and opens a new bd_accountbookstype form floating, submit shows a message and
 * closes the page, and save closes it silently. Operation keys are compared without regard to
 * case.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AccountBooksTypeEditPlugin extends AbstractFormPlugin implements ClickListener {
    private String SUBMITANDNEW = "submitandnew";
    private String SUBMIT = "submit";
    private String SAVE = "save";

    @Override
    public void initialize() {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IOperationResult iOperationResult = afterDoOperationEventArgs.getOperationResult();
        boolean isSuccess = iOperationResult.isSuccess();
        // 操作失败时不提示成功也不关闭页面
        if (!isSuccess) {
            // Returning here means a failed operation neither shows a success message nor closes
            // or opens any form.
            return;
        }
        if (SUBMITANDNEW.equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
            getView().showMessage(ResManager.loadKDString("新增成功", "AccountBooksTypeEditPlugin_0", "bos-bd-formplugin"));
            Map parameter = new HashMap();
            parameter.put("formId", "bd_accountbookstype");
            FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(parameter);
            formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
            // The new form opens floating over this page, which stays open so more entries can be
            // added.
            this.getView().showForm(formShowParameter);
        } else if (SUBMIT.equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
            getView().showMessage(ResManager.loadKDString("提交成功","AccountBooksTypeEditPlugin_1", "bos-bd-formplugin"));
            this.getView().close();
        } else if (!SUBMIT.equalsIgnoreCase(afterDoOperationEventArgs.getObjectId()) && SAVE.equalsIgnoreCase(afterDoOperationEventArgs.getObjectId())) {
            // A plain save closes the page without showing a message.
            this.getView().close();
        }
    }
}
