// Stand-in for the platform: an open form as its plugins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    /** The main view the form was opened in: the view at the root of its openers. */
    default IFormView getMainView() {
        IFormView p = getParentView();
        while (p != null && p.getParentView() != null) {
            p = p.getParentView();
        }
        return p;
    }

    FormShowParameter getFormShowParameter();

    /** Shows the result of an operation: its message as a success, else its errors. */
    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result, String operateName) {
        java.util.List<kd.bos.entity.operate.result.IOperateInfo> infos = result.getAllErrorOrValidateInfo();
        if (infos.isEmpty()) {
            showOperationResult(result);
            return;
        }
        StringBuilder msg = new StringBuilder(operateName == null ? "" : operateName + ":");
        for (kd.bos.entity.operate.result.IOperateInfo info : infos) {
            msg.append(' ').append(info.getMessage());
        }
        showErrorNotification(msg.toString());
    }

    default void updateView(String key, int rowIndex) {
        updateView(key);
    }

    default void showOperationResult(kd.bos.entity.operate.result.OperationResult result) {
        if (result.isSuccess()) {
            showSuccessNotification(result.getMessage());
        } else {
            StringBuilder msg = new StringBuilder(result.getMessage() == null ? "" : result.getMessage());
            for (kd.bos.entity.operate.result.IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msg.append(msg.length() == 0 ? "" : " ").append(info.getMessage());
            }
            showErrorNotification(msg.toString());
        }
    }

    /** Sets the form's title (kept as the caption of its show parameter). */
    default void setFormTitle(kd.bos.dataentity.entity.LocaleString title) {
        getFormShowParameter().setCaption(title == null ? null : title.getLocaleValue());
    }

    /** Sets the form's status (add new, edit, view). */
    default void setStatus(kd.bos.bill.OperationStatus status) {
        getFormShowParameter().setStatus(status);
    }

    String getEntityId();

    void showTipNotification(String msg);

    void showTipNotification(String msg, Integer ms);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, Integer ms);

    void showErrorNotification(String msg);

    /** An error message with its detail. */
    default void showErrMessage(String errorCode, String msg) { showErrorNotification(msg + (errorCode == null || errorCode.isEmpty() ? "" : " " + errorCode)); }

    void showMessage(String msg);

    void showMessage(String msg, String detail, MessageTypes type);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void sendFormAction(IFormView view);

    <T> T getService(Class<T> cls);

    OperationResult invokeOperation(String operateKey);

    void close();

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void showFieldTip(FieldTip tip);

    void showConfirm(String msg, MessageBoxOptions options);

    /** A confirm of a type. */
    default void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        // The confirm type is ignored in this stub; only the message, the buttons and the listener
        // reach the plain confirm.
        showConfirm(msg, options, listener);
    }

    /** A confirm with details, of a type. */
    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    /** A confirm with details, of a type, whose buttons carry the given names (by answer code). */
    default void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> buttonNames) {
        // The detail, the type and the button names are all dropped in this stub, unlike the
        // platform, which shows the detail and labels the buttons as given.
        showConfirm(msg, options, listener);
    }

    IPageCache getPageCache();

    /** The id of the page the form is shown in. */
    default String getPageId() {
        // the page id the form was shown under, else one of its own
        FormShowParameter p = getFormShowParameter();
        return p != null && p.getPageId() != null ? p.getPageId() : getClass().getSimpleName() + "-" + System.identityHashCode(this);
    }

    /** Changes a control's metadata on the client (its caption, items, ...). */
    default void updateControlMetadata(String key, java.util.Map<String, Object> metadata) { }

    default void executeClientCommand(String command, Object... args) { }

    /**
     * Opens nothing in this stub, unlike the platform, which opens the url on the client.
     */
    default void openUrl(String url) { }

    /** Asks the client to call back once (clientCallBack with this name). */
    default void addClientCallBack(String name) { }

    /** Shows the loading mask with the text. */
    default void showLoading(kd.bos.dataentity.entity.LocaleString text) { }

    /**
     * No loading mask is shown or hidden in this stub, unlike the platform.
     */
    default void hideLoading() { }

    /** Enables or disables fields of one entry row. */
    default void setEnable(Boolean enable, int row, String... keys) { setEnable(enable, keys); }

    /** The open view with this page id (no plugin events): here the parent when its page id matches, else null. */
    /** An open view with that page id (this one or one it was opened from), or null. */
    default IFormView getView(String pageId) {
        return getViewNoPlugin(pageId);
    }

    default IFormView getViewNoPlugin(String pageId) {
        IFormView p = getParentView();
        while (p != null && !p.getPageId().equals(pageId)) {
            p = p.getParentView();
        }
        return p;
    }

    /** The data the form hands back to its parent when it closes. */
    default void setReturnData(Object data) { returnDataToParent(data); }
}
