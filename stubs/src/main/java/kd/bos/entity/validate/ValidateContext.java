// Stand-in for the platform: what a validator runs in — the type of the entity it checks.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    /** The type of the data entities, with the properties the operation loaded. */
    public MainEntityType getSubEntityType() { return subEntityType; }

    /** The results of the validators that ran before in the same operation (null when run alone). */
    private ValidateResultCollection validateResults;

    public ValidateResultCollection getValidateResults() { return validateResults; }
    public void setValidateResults(ValidateResultCollection validateResults) { this.validateResults = validateResults; }
}
