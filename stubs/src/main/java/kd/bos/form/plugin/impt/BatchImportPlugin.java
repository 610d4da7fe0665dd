// Stand-in for the platform: the base of import plugins — the records of a sheet are checked and saved through the entity's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.ComboItem;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class BatchImportPlugin {
    protected ImportContext ctx = new ImportContext();
    private String billFormId;

    public ImportContext getCtx() { return ctx; }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }

    /** The fields an override import may update: every field of the entity. */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicProperty p : Orm.type(getBillFormId()).getProperties()) {
            items.add(new ComboItem(new LocaleString(p.getName()), p.getName()));
        }
        return items;
    }

    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        return EntityMetadataCache.getDataEntityType(getBillFormId());
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Saves each record through the entity's save operation: an override import updates the record its key fields
     * (KeyFields, "+a+b") find, writing there only the fields of OverrideFields (when given); reference fields take an id, {"id": …} or {"number": …}, or {"importprop": p, p: …}
     * (a multi-reference: its values separated by ","); an entry takes its rows' fields. A record that fails is logged
     * on its row. The result's data: the saved rows, each {"id": …, "number": …}.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        Object importType = ctx.getOption().get("importtype");
        Object keyFields = ctx.getOption().get("KeyFields");
        for (ImportBillData row : rowdatas) {
            try {
                MainEntityType type = EntityMetadataCache.getDataEntityType(getBillFormId());
                DynamicObject data = null;
                if (keyFields != null && importType != null && importType.toString().startsWith("override")) {
                    List<QFilter> filters = new ArrayList<>();
                    for (String k : keyFields.toString().substring(1).split("\\+")) {
                        filters.add(new QFilter(k, "=", row.getData().get(k)));
                    }
                    List<DynamicObject> found = Orm.query(type, filters.toArray(new QFilter[0]), null);
                    data = found.size() == 1 ? found.get(0) : null;
                }
                Map<String, Object> fields = row.getData();
                if (data == null) {
                    data = new DynamicObject(type);
                } else if (ctx.getOption().get("OverrideFields") instanceof List) {
                    // an existing row: the override writes only the fields of OverrideFields (its key fields hold their values)
                    List<?> allowed = (List<?>) ctx.getOption().get("OverrideFields");
                    fields = new java.util.LinkedHashMap<>(fields);
                    fields.keySet().removeIf(k -> allowed.stream().noneMatch(a -> k.equalsIgnoreCase(String.valueOf(a))));
                }
                fill(data, fields);
                OperationResult result = OperationServiceHelper.executeOperate("save", type.getName(), new DynamicObject[] {data}, null);
                if (result.isSuccess()) {
                    // the saved row: its id and number
                    Map<String, Object> saved = new java.util.HashMap<>();
                    saved.put("id", data.getPkValue());
                    saved.put("number", type.getProperty("number") == null ? null : data.get("number"));
                    ids.add(saved);
                } else {
                    logger.log(row.getStartIndex(), String.valueOf(result)).fail();
                }
            } catch (RuntimeException e) {
                logger.log(row.getStartIndex(), String.valueOf(e)).fail();
            }
        }
        return ApiResult.success(ids);
    }

    /** Sets the record's fields on the data entity (an entry's rows and a multi-reference's rows included). */
    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject data, Map<String, Object> fields) {
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            DynamicProperty p = data.getDataEntityType().getProperty(f.getKey());
            if (p == null) {
                continue;
            }
            Object v = f.getValue();
            if (p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = data.getDynamicObjectCollection(p.getName());
                rows.clear();
                List<?> items = p.getKind() == DynamicProperty.Kind.ENTRY ? (List<?>) v : refs(v);
                for (Object item : items) {
                    DynamicObject r = new DynamicObject(p.getItemType());
                    if (p.getKind() == DynamicProperty.Kind.ENTRY) {
                        fill(r, (Map<String, Object>) item);
                    } else {
                        r.set("fbasedataid", ref(p.getRefEntity(), p.getName(), item));
                    }
                    rows.add(r);
                }
                continue;
            }
            if (p.getKind() == DynamicProperty.Kind.REF) {
                v = ref(p.getRefEntity(), p.getName(), v);
            } else if (p.getKind() == DynamicProperty.Kind.LOCALE && v instanceof Map) {
                Object text = ((Map<?, ?>) v).get(kd.bos.lang.Lang.get().name());
                v = text == null ? null : text.toString();
            }
            data.set(p.getName(), v);
        }
    }

    /** The references of a multi-reference's value: a list, or {"importprop": p, p: "a,b"} (one reference a value; none when empty). */
    private static List<?> refs(Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).get("importprop") != null) {
            String prop = ((Map<?, ?>) v).get("importprop").toString();
            List<Object> list = new ArrayList<>();
            for (String value : String.valueOf(((Map<?, ?>) v).get(prop)).split(",")) {
                if (!value.trim().isEmpty()) {
                    list.add(Map.of("importprop", prop, prop, value.trim()));
                }
            }
            return list;
        }
        return v instanceof List ? (List<?>) v : v == null ? List.of() : List.of(v);
    }

    /** The referenced object: by an id, {"id": …}, {"number": …} or {"importprop": p, p: …}; a value naming no data fails the row. */
    private static DynamicObject ref(String entity, String name, Object v) {
        if (v instanceof Map && ((Map<?, ?>) v).get("id") == null) {
            Object prop = ((Map<?, ?>) v).get("importprop");
            String key = prop == null ? "number" : prop.toString();
            // a number names a bill by its bill number field (e.g. billno)
            String field = "number".equals(key) && Orm.type(entity) instanceof kd.bos.entity.BillEntityType
                    && ((kd.bos.entity.BillEntityType) Orm.type(entity)).getBillNo() != null
                    ? ((kd.bos.entity.BillEntityType) Orm.type(entity)).getBillNo() : key;
            Object value = ((Map<?, ?>) v).get(key);
            List<DynamicObject> ref = Orm.query(entity, new QFilter[] {new QFilter(field, "=", value)}, null);
            if (ref.isEmpty() && value != null && !value.toString().isEmpty()) {
                throw new IllegalArgumentException(name + ": no " + entity + " with " + key + " " + value);
            }
            return ref.isEmpty() ? null : ref.get(0);
        }
        return v == null ? null : Orm.loadById(entity, v instanceof Map ? ((Map<?, ?>) v).get("id") : v);
    }

    /** The host runs an import: each row read into the entity's type (buildMainEntityType), beforeSave, then save. */
    public ApiResult importData(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (ImportBillData row : rowdatas) {
            buildMainEntityType(row.getData());
        }
        beforeSave(rowdatas, logger);
        return save(rowdatas, logger);
    }
}
