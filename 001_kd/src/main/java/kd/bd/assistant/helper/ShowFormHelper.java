/*
 * Opens one base-data record for viewing: a base show parameter carries the form id, the primary
 * key, the view status and the requested show type, and the current view shows it.
 */
package kd.bd.assistant.helper;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 打开基础资料界面的帮助类
 */
public class ShowFormHelper {

    private ShowFormHelper() {
    }

    /**
     * 以查看状态打开一条基础资料
     * @param view 当前界面
     * @param formId 基础资料界面标识
     * @param showType 打开方式
     * @param pkId 基础资料主键
     */
    public static void viewBaseForm(IFormView view, String formId, ShowType showType, Object pkId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        // VIEW status opens the record for reading rather than editing.
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(showType);
        view.showForm(parameter);
    }
}
