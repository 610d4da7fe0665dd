// Stand-in for the platform: the outcome of an operation — success, the ids it handled and the errors of its validators and plugins.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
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

    @Override
    public String toString() {
        return (success ? "success" : "failed") + (message == null ? "" : ": " + message) + (errors.isEmpty() ? "" : " " + errors);
    }
}
