// Stand-in for the platform: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Holds one validator's errors, its key and a success flag that starts true and is never derived
 * from the errors.
 */
public class ValidateResult {
    private List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    private String validatorKey;

    private boolean success = true;

    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        allErrorInfo = infos;
    }

    public String getValidatorKey() { return validatorKey; }

    public void setValidatorKey(String validatorKey) { this.validatorKey = validatorKey; }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }

    private boolean showMessage;
    private List<?> successPkIds = new ArrayList<>();

    public boolean isShowMessage() { return showMessage; }
    public void setShowMessage(boolean showMessage) { this.showMessage = showMessage; }
    public List<?> getSuccessPkIds() { return successPkIds; }
    public void setSuccessPkIds(List<?> successPkIds) { this.successPkIds = successPkIds; }
}
