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

    /** The operation on the saved data with these ids (ids with no data are left out). */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks, OperateOption option) {
        List<DynamicObject> dataEntities = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Orm.loadById(entityNumber, pk);
            if (o != null) {
                dataEntities.add(o);
            }
        }
        return executeOperate(operationKey, entityNumber, dataEntities.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        // one option for the plugins, the validators and the host's checks: what a plugin sets there, they all read
        if (option == null) {
            option = OperateOption.create();
        }
        // each object keeps the state it had when the operation began (new, or read from the database) until its
        // plugins are done; then it counts as what the operation made it (saved: from the database)
        java.util.Map<DynamicObject, Boolean> fromDatabase = new java.util.IdentityHashMap<>();
        for (DynamicObject o : dataEntities) {
            fromDatabase.put(o, o.getDataEntityState().getFromDatabase());
        }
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
                if (Registry.entity(entityNumber) != null) {
                    p.setBillEntityType(kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNumber));
                }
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
        // a plugin may ask to skip the operation's validation
        if ("true".equalsIgnoreCase(option.getVariableValue("ignoreValidation", "false"))) {
            validators.clear();
        } else if ("delete".equals(type)) {
            referenceErrors(entityNumber, dataEntities, option).forEach((message, pk) -> result.addError(pk, message));
        }
        kd.bos.entity.validate.ValidateResultCollection validateResults = new kd.bos.entity.validate.ValidateResultCollection();
        for (AbstractValidator v : validators) {
            v.setValidateResults(validateResults);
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
        // as the platform's save, new data has its id after the validators (they see it new) and before the transaction events
        // (a refused save gives them back the id and master id they had: new data stays without an id)
        java.util.Map<DynamicObject, Object[]> unsaved = new java.util.IdentityHashMap<>();
        for (int i = 0; "save".equals(type) && i < dataEntities.length; i++) {
            unsaved.put(dataEntities[i], new Object[] {dataEntities[i].getPkValue(), dataEntities[i].containsProperty("masterid") ? dataEntities[i].get("masterid") : null});
            Orm.ensurePk(dataEntities[i]);
        }
        // a status change writes the status and what the plugins change on the data entities, over what is stored
        // (what a plugin saved itself before stays)
        java.util.Map<DynamicObject, java.util.Map<String, Object>> startValues = "enable".equals(type) || "disable".equals(type) ? startValues(dataEntities) : null;
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
        }
        if (before.isCancel()) {
            unsave(unsaved);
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
                if (startValues != null) {
                    saveStatusChange(type, entityNumber, begin.getDataEntities(), startValues);
                } else {
                    execute(type, entityNumber, begin.getDataEntities());
                }
                fromDatabase = swapFromDatabase(fromDatabase);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, begin.getDataEntities()));
                }
            } catch (RuntimeException e) {
                h.markRollback();
                unsave(unsaved);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.rollbackOperation(new kd.bos.entity.plugin.args.RollbackOperationArgs(operationKey, dataEntities));
                }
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
        swapFromDatabase(fromDatabase);
        return result;
    }

    private static void unsave(java.util.Map<DynamicObject, Object[]> unsaved) {
        for (java.util.Map.Entry<DynamicObject, Object[]> e : unsaved.entrySet()) {
            e.getKey().setPkValue(e.getValue()[0]);
            if (e.getKey().containsProperty("masterid")) {
                e.getKey().set("masterid", e.getValue()[1]);
            }
        }
    }

    /** Gives each object the from-database state the map holds for it; returns the states they had. */
    private static java.util.Map<DynamicObject, Boolean> swapFromDatabase(java.util.Map<DynamicObject, Boolean> states) {
        java.util.Map<DynamicObject, Boolean> had = new java.util.IdentityHashMap<>();
        for (java.util.Map.Entry<DynamicObject, Boolean> e : states.entrySet()) {
            had.put(e.getKey(), e.getKey().getDataEntityState().getFromDatabase());
            e.getKey().getDataEntityState().setFromDatabase(e.getValue());
        }
        return had;
    }

    /**
     * The delete's reference check: a row that a row (or entry row) of another entity refers to is not deleted,
     * unless the option "ignorerefentityids" (entity numbers, comma-separated) names that entity. Rows deleted
     * together with it do not count. Each refusal is given with the id of the data it refuses.
     */
    private static java.util.Map<String, Object> referenceErrors(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        java.util.Map<String, Object> errors = new java.util.LinkedHashMap<>();
        java.util.Set<String> ignored = new java.util.HashSet<>();
        for (String id : option.getVariableValue("ignorerefentityids", "").split(",")) {
            ignored.add(id.trim().toLowerCase(java.util.Locale.ROOT));
        }
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType target = Orm.type(entityNumber);
        java.util.Map<Object, DynamicObject> deleted = new java.util.LinkedHashMap<>();
        for (DynamicObject o : dataEntities) {
            deleted.put(kd.bos.host.Values.key(o.getPkValue()), o);
        }
        if (deleted.isEmpty() || target.getTable() == null) {
            return errors;
        }
        java.util.Set<String> checked = new java.util.HashSet<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType main : Registry.entities()) {
            if (!ignored.contains(main.getName().toLowerCase(java.util.Locale.ROOT))) {
                references(main.getName(), main, main.getTable(), target, deleted, checked, errors);
            }
        }
        return errors;
    }

    private static void references(String refEntity, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t, String mainTable,
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType target, java.util.Map<Object, DynamicObject> deleted,
            java.util.Set<String> checked, java.util.Map<String, Object> errors) {
        if (t.getTable() == null || t.isReadOnly()) {
            return;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : t.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY
                    || p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.MULTIREF) {
                references(refEntity, p.getItemType(), mainTable, target, deleted, checked, errors);
                continue;
            }
            if (p.getKind() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF || !p.isPersisted() || p.getColumn() == null) {
                continue;
            }
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType refType = Registry.entity(p.getRefEntity());
            if (refType == null || !target.getTable().equalsIgnoreCase(refType.getTable())
                    || !checked.add(t.getTable().toLowerCase(java.util.Locale.ROOT) + "." + p.getColumn().toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            // the row holding the reference: the main row's id (an entry row's parent); rows of the deleted data's own
            // tables (its main table, its entries, whatever entity maps them) go with it
            String owner = t.getParentColumn() != null ? t.getParentColumn() : t.getPkColumn();
            boolean ownerDeleted = mainTable != null && mainTable.equalsIgnoreCase(target.getTable());
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty own : target.getProperties()) {
                if (own.getItemType() != null && t.getTable().equalsIgnoreCase(own.getItemType().getTable())) {
                    owner = own.getItemType().getParentColumn();
                    ownerDeleted = true;
                }
            }
            List<Object[]> rows = kd.bos.db.DB.query(kd.bos.db.DBRoute.basedata,
                    "SELECT " + p.getColumn() + ", " + owner + " FROM " + t.getTable() + " WHERE " + p.getColumn() + " IS NOT NULL", null, rs -> {
                        List<Object[]> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(new Object[] {rs.getObject(1), rs.getObject(2)});
                        }
                        return list;
                    });
            for (Object[] row : rows) {
                DynamicObject o = deleted.get(kd.bos.host.Values.key(row[0]));
                if (o == null || ownerDeleted && deleted.containsKey(kd.bos.host.Values.key(row[1]))) {
                    continue;
                }
                String name = o.containsProperty("number") && kd.bos.dataentity.utils.StringUtils.isNotBlank(o.getString("number")) ? o.getString("number") : String.valueOf(o.getPkValue());
                String message = String.format("%s is referenced by %s and cannot be deleted.", name, refEntity);
                errors.putIfAbsent(message, o.getPkValue());
            }
        }
    }

    /** The data work of the standard operation types; other types change no data. */
    /** The values of the plain fields and references of each data entity. */
    private static java.util.Map<DynamicObject, java.util.Map<String, Object>> startValues(DynamicObject[] dataEntities) {
        java.util.Map<DynamicObject, java.util.Map<String, Object>> values = new java.util.IdentityHashMap<>();
        for (DynamicObject o : dataEntities) {
            java.util.Map<String, Object> v = new java.util.HashMap<>();
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : o.getDataEntityType().getProperties()) {
                if (p.getKind() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY
                        && p.getKind() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.MULTIREF) {
                    v.put(p.getName(), kd.bos.host.Values.key(storedValue(o, p.getName())));
                }
            }
            values.put(o, v);
        }
        return values;
    }

    /** The value a field stores: a reference's id as set (even of data not there, e.g. the acting user), else the value. */
    private static Object storedValue(DynamicObject o, String name) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDataEntityType().getProperty(name);
        return p != null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF ? o.getRefId(name) : o.get(name);
    }

    /** Enable or disable: the stored object gets the status and the fields the plugins changed on the data entity. */
    private static void saveStatusChange(String type, String entityNumber, DynamicObject[] dataEntities,
            java.util.Map<DynamicObject, java.util.Map<String, Object>> startValues) {
        for (DynamicObject o : dataEntities) {
            o.set("enable", "enable".equals(type) ? "1" : "0");
            DynamicObject stored = Orm.loadById(entityNumber, o.getPkValue());
            java.util.Map<String, Object> start = startValues.get(o);
            if (stored == null || start == null) {
                Orm.save(new DynamicObject[] {o});
                continue;
            }
            for (java.util.Map.Entry<String, Object> e : start.entrySet()) {
                Object now = kd.bos.host.Values.key(storedValue(o, e.getKey()));
                if (now == null ? e.getValue() != null : !now.equals(e.getValue())) {
                    stored.set(e.getKey(), storedValue(o, e.getKey()));
                }
            }
            stored.set("enable", o.get("enable"));
            Orm.save(new DynamicObject[] {stored});
        }
    }

    private static void execute(String type, String entityNumber, DynamicObject[] dataEntities) {
        switch (type) {
            case "save":
                numberByCodeRule(entityNumber, dataEntities);
                treeFields(dataEntities);
                Orm.save(dataEntities);
                break;
            case "delete":
                Object[] pks = new Object[dataEntities.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = dataEntities[i].getPkValue();
                }
                Orm.delete(Orm.type(entityNumber), pks);
                // the parent of a deleted tree row is a leaf again when it has no other child
                kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = Orm.type(entityNumber);
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = t.getProperty("parent");
                if (p != null && t.getName().equals(p.getRefEntity()) && t.getProperty("isleaf") != null) {
                    for (DynamicObject o : dataEntities) {
                        Object was = kd.bos.host.Values.key(o.getRefId("parent"));
                        kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "UPDATE " + t.getTable() + " SET " + t.getProperty("isleaf").getColumn() + " = '1' WHERE "
                                + t.getPkColumn() + " = ? AND NOT EXISTS (SELECT 1 FROM " + t.getTable() + " c WHERE c." + p.getColumn() + " = ?)", new Object[] {was, was});
                    }
                }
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

    /**
     * A saved object whose parent is a row of its own entity: its level and long number ("." between the numbers) from
     * its parent's; a new one is a leaf, and its parent no longer.
     */
    private static void treeFields(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = o.getDataEntityType();
            kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = t.getProperty("parent");
            if (p == null || p.getKind() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF || !t.getName().equals(p.getRefEntity())) {
                continue;
            }
            DynamicObject parent = Orm.loadById(t.getName(), o.getRefId("parent"));
            // the old parent of a moved row is a leaf again when it has no other child
            DynamicObject stored = Orm.loadById(t.getName(), o.getPkValue());
            Object was = stored == null ? null : kd.bos.host.Values.key(stored.getRefId("parent"));
            if (was != null && !was.equals(kd.bos.host.Values.key(o.getRefId("parent"))) && t.getProperty("isleaf") != null) {
                String isleaf = t.getProperty("isleaf").getColumn(), parentColumn = p.getColumn(), pk = t.getPkColumn();
                kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "UPDATE " + t.getTable() + " SET " + isleaf + " = '1' WHERE " + pk + " = ? AND NOT EXISTS (SELECT 1 FROM "
                        + t.getTable() + " c WHERE c." + parentColumn + " = ? AND c." + pk + " <> ?)", new Object[] {was, was, o.getPkValue()});
            }
            if (o.containsProperty("level")) {
                o.set("level", parent == null ? 1 : parent.getInt("level") + 1);
            }
            if (o.containsProperty("longnumber") && o.containsProperty("number")) {
                o.set("longnumber", parent == null ? o.getString("number") : parent.getString("longnumber") + "." + o.getString("number"));
                if (stored != null && o.containsProperty("level") && !o.getString("longnumber").equals(stored.getString("longnumber"))) {
                    below(t, o.getPkValue(), o.getString("longnumber"), o.getInt("level"));
                }
            }
            if (o.containsProperty("isleaf") && !o.getDataEntityState().getFromDatabase()) {
                o.set("isleaf", true);
            }
            if (parent != null && parent.containsProperty("isleaf") && parent.getBoolean("isleaf")) {
                kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "UPDATE " + t.getTable() + " SET " + t.getProperty("isleaf").getColumn()
                        + " = '0' WHERE " + t.getPkColumn() + " = ?", new Object[] {parent.getPkValue()});
            }
        }
    }

    /** The rows below one whose long number changed take it before their numbers, and the levels below its level. */
    private static void below(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t, Object id, String longNumber, int level) {
        for (DynamicObject c : Orm.query(t, new kd.bos.orm.query.QFilter[] {new kd.bos.orm.query.QFilter("parent", "=", id)}, null)) {
            kd.bos.db.DB.execute(kd.bos.db.DBRoute.basedata, "UPDATE " + t.getTable() + " SET " + t.getProperty("longnumber").getColumn() + " = ?, " + t.getProperty("level").getColumn()
                    + " = ? WHERE " + t.getPkColumn() + " = ?", new Object[] {longNumber + "." + c.getString("number"), level + 1, c.getPkValue()});
            below(t, c.getPkValue(), longNumber + "." + c.getString("number"), level + 1);
        }
    }

    /** A saved object with no number gets one from the entity's code rule, when it has one (the code-rule service). */
    private static void numberByCodeRule(String entityNumber, DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            if (!o.containsProperty("number") || (o.getString("number") != null && !o.getString("number").isEmpty())
                    || kd.bos.host.Services.get("kd.bos.coderule.api.ICodeRuleService") == null) {
                continue;
            }
            if (kd.bos.servicehelper.coderule.CodeRuleServiceHelper.isExist(entityNumber, o, null)) {
                o.set("number", kd.bos.servicehelper.coderule.CodeRuleServiceHelper.getNumber(entityNumber, o, null));
            }
        }
    }
}
