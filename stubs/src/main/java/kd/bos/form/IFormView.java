// Stand-in for the platform: an open form as its plugins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    FormShowParameter getFormShowParameter();

    String getEntityId();

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer ms);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer ms);

    void showErrorNotification(String msg);

    void showMessage(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    <T> T getService(Class<T> cls);

    OperationResult invokeOperation(String operateKey);

    void close();
}
