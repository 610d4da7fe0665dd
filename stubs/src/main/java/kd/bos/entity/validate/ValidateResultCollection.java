// Stand-in for the platform: ValidateResultCollection.
package kd.bos.entity.validate;

public class ValidateResultCollection {
    private final java.util.List<ValidateResult> validateErrors = new java.util.ArrayList<>();

    /** The validators' results that hold errors. */
    public java.util.List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    private java.util.Set<Object> errorPkIds = new java.util.HashSet<>();

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
    }

    public java.util.Set<Object> getErrorPkIds() { return errorPkIds; }

    /** The places (in the batch) of the data entities the validators so far failed. */
    private final java.util.HashSet<Integer> errorDataIndexs = new java.util.HashSet<>();

    public java.util.HashSet<Integer> getErrorDataIndexs() { return errorDataIndexs; }

    public void setErrorPkIds(java.util.Set<Object> errorPkIds) { this.errorPkIds = errorPkIds; }
}
