// Stand-in for the platform: the base of operation validators; errors added here fail the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    protected String entityKey;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    /** The fields the validator needs loaded. */
    public java.util.Set<String> preparePropertys() { return new java.util.HashSet<>(); }

    public ExtendedDataEntity[] getDataEntities() { return dataEntities; }
    public void setDataEntities(ExtendedDataEntity[] dataEntities) { this.dataEntities = dataEntities; }
    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityKey() { return entityKey; }
    public void setEntityKey(String entityKey) { this.entityKey = entityKey; }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
        if (validateResults != null && dataEntity != null) {
            validateResults.getErrorDataIndexs().add(dataEntity.getDataEntityIndex());
        }
    }

    /** The messages added by validate. */
    public List<String> getErrors() { return errors; }

    private kd.bos.dataentity.OperateOption option = kd.bos.dataentity.OperateOption.create();

    public kd.bos.dataentity.OperateOption getOption() { return option; }

    public void setOption(kd.bos.dataentity.OperateOption option) { this.option = option; }

    /** An error message on a data entity. */
    public void addMessage(ExtendedDataEntity dataEntity, String message) { addErrorMessage(dataEntity, message); }

    /** The context: the type of the entity checked (entityKey). */
    public ValidateContext getValidateContext() {
        ValidateContext context = new ValidateContext(entityKey == null ? null : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityKey));
        context.setValidateResults(validateResults);
        return context;
    }

    /** The results the validators of one operation share (the rows failed so far). */
    private ValidateResultCollection validateResults;

    public void setValidateResults(ValidateResultCollection validateResults) { this.validateResults = validateResults; }
}
