// Stand-in for the platform: the outcome of an operation — success, the ids it handled and the errors of its validators and plugins.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult implements kd.bos.entity.operate.IOperationResult {
    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<Object> getSuccessPkIds() { return successPkIds; }
    /** The validators' and plugins' error messages. */
    public List<String> getErrors() { return errors; }

    public void addSuccessPkId(Object pk) { successPkIds.add(pk); }

    /** The data entity an error is about, by its message (an error added without one has no key). */
    private final java.util.Map<String, Object> errorPkValues = new java.util.HashMap<>();

    /** An error on the data entity with this id. */
    public void addError(Object pkValue, String message) {
        errors.add(message);
        errorPkValues.put(message, pkValue);
    }

    @Override
    public String toString() {
        // its errors and the messages a plugin put into its validate result, as the platform shows them with the result
        List<String> messages = new ArrayList<>();
        getAllErrorOrValidateInfo().forEach(info -> messages.add(info.getMessage()));
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message) + (messages.isEmpty() ? "" : " " + messages);
    }

    /** The errors as error infos (the host records each as an error-level message). */
    public List<OperateErrorInfo> getAllErrorInfo() {
        List<OperateErrorInfo> infos = new ArrayList<>();
        for (String e : errors) {
            OperateErrorInfo info = new OperateErrorInfo("", kd.bos.entity.validate.ErrorLevel.Error, e);
            info.setPkValue(errorPkValues.get(e));
            infos.add(info);
        }
        return infos;
    }

    /** The errors and the validators' messages as operate infos. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>(getAllErrorInfo());
        for (kd.bos.entity.validate.ValidateResult r : getValidateResult().getValidateErrors()) {
            infos.addAll(r.getAllErrorInfo());
        }
        return infos;
    }

    /** The validators' results a plugin set (the host's own validators report through getAllErrorInfo). */
    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult != null ? validateResult : new kd.bos.entity.validate.ValidateResultCollection();
    }

    /** The validators' results a plugin set (a list plugin reporting its own checks). */
    private kd.bos.entity.validate.ValidateResultCollection validateResult;

    public void setValidateResult(kd.bos.entity.validate.ValidateResultCollection validateResult) { this.validateResult = validateResult; }

    /** The count of the data entities the operation ran on. */
    private int billCount;

    public int getBillCount() { return billCount; }
    public void setBillCount(int billCount) { this.billCount = billCount; }

    /** The numbers of the data entities the operation ran on, by id. */
    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();

    public java.util.Map<Object, String> getBillNos() { return billNos; }

    /** An error a plugin reports on a data entity: the operation fails with its message. */
    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info.getMessage());
        success = false;
    }

    public void addErrorInfo(kd.bos.entity.validate.ValidationErrorInfo info) {
        errors.add(info.getMessage());
        success = false;
    }

    private boolean showMessage;

    public boolean isShowMessage() { return showMessage; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }

    public void setSuccessPkIds(List<?> pkIds) {
        successPkIds.clear();
        successPkIds.addAll(pkIds);
    }
}
