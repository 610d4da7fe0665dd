// Stand-in for the platform: the event arguments of one step of an operation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    public boolean cancel;
    private String cancelMessage;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() { return operationKey; }
    public DynamicObject[] getDataEntities() { return dataEntities; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }

    private java.util.List<kd.bos.entity.ExtendedDataEntity> selectedRows;

    /** The rows the operation will run on; a plugin may remove rows from it. */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getSelectedRows() {
        if (selectedRows == null) {
            selectedRows = new java.util.ArrayList<>();
            for (int i = 0; i < dataEntities.length; i++) {
                selectedRows.add(new kd.bos.entity.ExtendedDataEntity(dataEntities[i], i));
            }
        }
        return selectedRows;
    }

    /** The rows that passed the validators (the rows the operation runs on). */
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getValidExtDataEntities() {
        return getSelectedRows();
    }

    /** The data entities the operation goes on with: those still in getSelectedRows when a plugin used it. */
    public DynamicObject[] selectedDataEntities() {
        if (selectedRows == null) {
            return dataEntities;
        }
        DynamicObject[] rows = new DynamicObject[selectedRows.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = selectedRows.get(i).getDataEntity();
        }
        return rows;
    }
}
