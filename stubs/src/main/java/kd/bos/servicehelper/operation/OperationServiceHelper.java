// Stand-in for the platform: runs an entity's operation — its registered plugins and validators in the platform's order, inside a transaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Orm;
import kd.bos.host.Registry;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        Registry.OpDef def = Registry.op(entityNumber, operationKey);
        String type = def == null ? operationKey : def.type;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        if (def != null) {
            for (String c : def.plugins) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Registry.create(c);
                p.setOption(option == null ? OperateOption.create() : option);
                p.setOperationResult(result);
                p.setDataEntities(dataEntities);
                java.util.Map<String, Object> meta = new java.util.HashMap<>();
                meta.put("type", type);
                meta.put("key", operationKey);
                p.setOperateMeta(meta);
                plugins.add(p);
            }
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
            p.onAddValidators(addValidators);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        if (def != null) {
            for (String c : def.validators) {
                validators.add((AbstractValidator) Registry.create(c));
            }
        }
        validators.addAll(addValidators.getValidators());
        ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extended[i] = new ExtendedDataEntity(dataEntities[i], i);
        }
        for (AbstractValidator v : validators) {
            v.setDataEntities(extended);
            v.setOperateKey(operationKey);
            v.setEntityKey(entityNumber);
            v.setOption(option == null ? OperateOption.create() : option);
            try {
                v.validate();
            } catch (kd.bos.exception.KDException e) {
                v.getErrors().add(e.getMessage());
            }
            result.getErrors().addAll(v.getErrors());
        }
        if (!result.getErrors().isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            return result;
        }
        // a plugin may have taken rows out of the operation (getSelectedRows)
        dataEntities = before.selectedDataEntities();
        try (TXHandle h = TX.required()) {
            try {
                // one event for every plugin: the entities a plugin sets there are the ones the operation works on
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, dataEntities);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                execute(type, entityNumber, begin.getDataEntities());
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, begin.getDataEntities()));
                }
            } catch (RuntimeException e) {
                h.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
                return result;
            }
        }
        for (DynamicObject o : dataEntities) {
            result.getSuccessPkIds().add(o.getPkValue());
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
        }
        return result;
    }

    /** The data work of the standard operation types; other types change no data. */
    private static void execute(String type, String entityNumber, DynamicObject[] dataEntities) {
        switch (type) {
            case "save":
                Orm.save(dataEntities);
                break;
            case "delete":
                Object[] pks = new Object[dataEntities.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = dataEntities[i].getPkValue();
                }
                Orm.delete(Orm.type(entityNumber), pks);
                break;
            case "enable":
            case "disable":
                for (DynamicObject o : dataEntities) {
                    o.set("enable", "enable".equals(type) ? "1" : "0");
                }
                Orm.save(dataEntities);
                break;
            case "submit":
            case "audit":
            case "unaudit":
                for (DynamicObject o : dataEntities) {
                    o.set("status", "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "A");
                }
                Orm.save(dataEntities);
                break;
            default:
                break;
        }
    }
}
