// Stand-in for the platform: the event arguments of one step of an operation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() { return operationKey; }
    public DynamicObject[] getDataEntities() { return dataEntities; }

    /** The rows the operation ran on. */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getSelectedRows() {
        java.util.List<kd.bos.entity.ExtendedDataEntity> rows = new java.util.ArrayList<>(dataEntities.length);
        for (int i = 0; i < dataEntities.length; i++) {
            rows.add(new kd.bos.entity.ExtendedDataEntity(dataEntities[i], i));
        }
        return rows;
    }
}
