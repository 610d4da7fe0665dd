// Stand-in for the platform: the base of operation plugins; the host calls these steps in the platform's order.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;

public abstract class AbstractOperationServicePlugIn {
    private OperateOption option = OperateOption.create();
    protected OperationResult operationResult;

    public OperateOption getOption() { return option; }
    public void setOption(OperateOption option) { this.option = option; this.operateOption = option; }

    /** The operation's option (the same as getOption). */
    protected OperateOption operateOption = option;
    public OperationResult getOperationResult() { return operationResult; }
    public void setOperationResult(OperationResult operationResult) { this.operationResult = operationResult; }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /** Called when the operation's transaction was rolled back. */
    public void rollbackOperation(RollbackOperationArgs e) {
    }

    /** The operation's settings: type (save, delete, ...) and key. */
    protected java.util.Map<String, Object> operateMeta;

    private kd.bos.dataentity.entity.DynamicObject[] dataEntities = new kd.bos.dataentity.entity.DynamicObject[0];

    public void setOperateMeta(java.util.Map<String, Object> operateMeta) { this.operateMeta = operateMeta; }

    /** The data entities the operation runs on. */
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() { return dataEntities; }

    public void setDataEntities(kd.bos.dataentity.entity.DynamicObject[] dataEntities) { this.dataEntities = dataEntities; }

    /** The entity type the operation runs on. */
    protected kd.bos.entity.MainEntityType billEntityType;

    public void setBillEntityType(kd.bos.entity.MainEntityType billEntityType) { this.billEntityType = billEntityType; }
}
