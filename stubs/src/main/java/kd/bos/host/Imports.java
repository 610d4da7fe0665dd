// Stand-in for the platform: the import of rows into an entity — each row goes through the import plugins of the entity's "importdata" operation (check, import, after), and a row no plugin imports is saved by the host.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.orm.query.QFilter;

public final class Imports {
    private Imports() {
    }

    /**
     * Imports the rows (field -> value; a reference as a map with its "number" or "id") into the entity,
     * with the import type ("new" or "override"). Returns, per row, the ids written and the plugins' logs.
     */
    public static List<Map<String, Object>> run(String entity, String importType, List<Map<String, Object>> rows) {
        DynamicObjectType type = Registry.entity(entity);
        if (type == null) {
            throw new IllegalArgumentException("entity not defined: " + entity);
        }
        List<IImportPlugin> plugins = new ArrayList<>();
        Registry.OpDef op = Registry.op(entity, "importdata");
        for (String cls : op == null ? new ArrayList<String>() : op.plugins) {
            Object p = Registry.create(cls);
            if (p instanceof IImportPlugin) {
                plugins.add((IImportPlugin) p);
            } else if (p instanceof kd.bos.form.plugin.impt.BatchImportPlugin) {
                return runBatch(entity, importType, rows, (kd.bos.form.plugin.impt.BatchImportPlugin) p);
            }
        }
        Map<String, Object> option = new LinkedHashMap<>();
        option.put("importtype", importType);
        // the entity's own form, when its plugins hear the import: it hears the rows once, then each row before and after
        kd.bos.form.AbstractFormView form = importForm(entity);
        if (form != null) {
            kd.bos.entity.datamodel.events.InitImportDataEventArgs init = new kd.bos.entity.datamodel.events.InitImportDataEventArgs(form.getModel(), rows);
            for (kd.bos.form.plugin.IFormPlugin p : form.getPlugins()) {
                p.initImportData(init);
            }
        }
        List<Map<String, Object>> results = new ArrayList<>();
        for (Map<String, Object> data : rows) {
            List<ImportLog> logs = new ArrayList<>();
            List<Object> ids = null;
            boolean pass = refsFound(type, data, logs);
            for (IImportPlugin p : plugins) {
                pass &= p.beforeImportData(data, option, logs);
            }
            if (pass && form != null) {
                kd.bos.entity.datamodel.events.BeforeImportDataEventArgs before = new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(form.getModel(), data);
                for (kd.bos.form.plugin.IFormPlugin p : form.getPlugins()) {
                    p.beforeImportData(before);
                }
                if (before.isCancel()) {
                    pass = false;
                    logs.add(new ImportLog(before.getCancelMessage()));
                }
            }
            if (pass) {
                for (IImportPlugin p : plugins) {
                    List<Object> written = p.importData(data, option, logs);
                    if (written != null) {
                        ids = written;
                    }
                }
                if (ids == null && form != null) {
                    // the row becomes the form's data (an override's: the stored data its number finds, the row then carrying
                    // its id); after the form's plugins heard it, it is saved
                    List<DynamicObject> stored = importType.startsWith("override") ? Orm.query(type, new QFilter[] {new QFilter("number", "=", data.get("number"))}, null) : new ArrayList<>();
                    if (stored.size() == 1) {
                        data.put("id", stored.get(0).getPkValue());
                    }
                    DynamicObject o = build(stored.size() == 1 ? stored.get(0) : new DynamicObject(type), data);
                    form.getFormModel().setDataEntity(o);
                    kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs(form.getModel(), data);
                    for (kd.bos.form.plugin.IFormPlugin p : form.getPlugins()) {
                        p.afterImportData(after);
                    }
                    Orm.save(new DynamicObject[] {o});
                    ids = new ArrayList<>();
                    ids.add(o.getPkValue());
                }
                if (ids == null) {
                    ids = new ArrayList<>();
                    ids.add(save(type, data));
                }
                for (IImportPlugin p : plugins) {
                    p.afterImportData(ids, logs);
                }
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("imported", pass);
            result.put("ids", ids);
            List<String> messages = new ArrayList<>();
            for (ImportLog l : logs) {
                messages.add(l.getMsg());
            }
            result.put("logs", messages);
            results.add(result);
        }
        return results;
    }

    /** The entity's own form with its plugins (new data), when a plugin of it hears imports; else null. */
    private static kd.bos.form.AbstractFormView importForm(String entity) {
        Registry.FormDef def = Registry.form(entity);
        if (def == null || def.model == null || !entity.equals(def.model.getName())) {
            return null;
        }
        for (String cls : def.plugins) {
            for (java.lang.reflect.Method m : Registry.create(cls).getClass().getMethods()) {
                if (m.getName().endsWith("ImportData") && m.getDeclaringClass() != kd.bos.form.plugin.IFormPlugin.class
                        && m.getDeclaringClass() != kd.bos.form.plugin.AbstractFormPlugin.class) {
                    return Forms.open(entity, null, null);
                }
            }
        }
        return null;
    }

    /** False, with a log naming the field and the value, when a reference the row gives by its "number" names no data. */
    private static boolean refsFound(DynamicObjectType type, Map<String, Object> data, List<ImportLog> logs) {
        boolean found = true;
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            Object number = e.getValue() instanceof Map && ((Map<?, ?>) e.getValue()).get("id") == null ? ((Map<?, ?>) e.getValue()).get("number") : null;
            if (p != null && p.getKind() == DynamicProperty.Kind.REF && number != null && !number.toString().isEmpty()
                    && refId(p, (Map<?, ?>) e.getValue()) == null) {
                logs.add(new ImportLog(p.getName() + ": no " + p.getRefEntity() + " with number " + number));
                found = false;
            }
        }
        return found;
    }

    private static Object save(DynamicObjectType type, Map<String, Object> data) {
        DynamicObject o = build(new DynamicObject(type), data);
        Orm.save(new DynamicObject[] {o});
        return o.getPkValue();
    }

    /** The data entity with the row's values (a reference by its "id" or "number"). */
    private static DynamicObject build(DynamicObject o, Map<String, Object> data) {
        DynamicObjectType type = o.getDataEntityType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p == null) {
                continue;
            }
            Object v = e.getValue();
            if (p.getKind() == DynamicProperty.Kind.REF && v instanceof Map) {
                o.set(p.getName(), refId(p, (Map<?, ?>) v));
            } else {
                o.set(p.getName(), v);
            }
        }
        return o;
    }

    /** The id a reference's value names: its "id", else the id of the data with its "number"; null when none has it. */
    private static Object refId(DynamicProperty p, Map<?, ?> ref) {
        Object id = ref.get("id");
        if (id == null && ref.get("number") != null) {
            List<DynamicObject> found = Orm.query(p.getRefEntity(), new QFilter[] {new QFilter("number", "=", ref.get("number"))}, null);
            id = found.isEmpty() ? null : found.get(0).getPkValue();
        }
        return id;
    }

    /**
     * The sheet import of a list (BatchImportPlugin): the rows, numbered from 1, go to the plugin as one batch; the
     * option KeyFields of an override import is "+" and the number field, its OverrideFields the plugin's
     * getOverrideFieldsConfig. One result: the ids saved and the log.
     */
    private static List<Map<String, Object>> runBatch(String entity, String importType, List<Map<String, Object>> rows,
            kd.bos.form.plugin.impt.BatchImportPlugin plugin) {
        plugin.setBillFormId(entity);
        plugin.getCtx().getOption().put("importtype", importType);
        if (importType != null && importType.startsWith("override")) {
            plugin.getCtx().getOption().put("KeyFields", "+number");
            // the fields an override may write on an existing row: the plugin's answer, asked once
            List<String> overrideFields = new ArrayList<>();
            plugin.getOverrideFieldsConfig().forEach(i -> overrideFields.add(i.getValue()));
            plugin.getCtx().getOption().put("OverrideFields", overrideFields);
        }
        List<kd.bos.form.plugin.impt.ImportBillData> data = new ArrayList<>();
        int row = 1;
        for (Map<String, Object> r : rows) {
            // a multi-reference given as a list of {"number": …} reaches the plugins as a sheet's column does:
            // {"importprop": "number", "number": "a,b"}
            r = new LinkedHashMap<>(r);
            for (DynamicProperty p : Registry.entity(entity).getProperties()) {
                if (p.getKind() == DynamicProperty.Kind.MULTIREF && r.get(p.getName()) instanceof List) {
                    java.util.StringJoiner numbers = new java.util.StringJoiner(",");
                    for (Object ref : (List<?>) r.get(p.getName())) {
                        numbers.add(String.valueOf(ref instanceof Map ? ((Map<?, ?>) ref).get("number") : ref));
                    }
                    r.put(p.getName(), Map.of("importprop", "number", "number", numbers.toString()));
                }
            }
            data.add(new kd.bos.form.plugin.impt.ImportBillData(new com.alibaba.fastjson.JSONObject(r), row, row));
            row++;
        }
        kd.bos.entity.plugin.ImportLogger logger = new kd.bos.entity.plugin.ImportLogger();
        kd.bos.entity.api.ApiResult r = plugin.importData(data, logger);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("ids", r.getData());
        result.put("failed", logger.getFailed());
        result.put("logs", logger.getMessages());
        List<Map<String, Object>> results = new ArrayList<>();
        results.add(result);
        return results;
    }
}
