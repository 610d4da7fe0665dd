// Stand-in for the platform: the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    private String validatorKey;

    private boolean success = true;

    public void setAllErrorInfo(List<OperateErrorInfo> infos) {
        allErrorInfo.clear();
        allErrorInfo.addAll(infos);
    }

    public String getValidatorKey() { return validatorKey; }

    public void setValidatorKey(String validatorKey) { this.validatorKey = validatorKey; }

    public boolean isSuccess() { return success; }

    public void setSuccess(boolean success) { this.success = success; }
}
