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
     * (KeyFields, "+a+b") find; reference fields take an id, {"id": …} or {"number": …}. The result's data: the saved
     * rows, each {"id": …, "number": …}.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        List<Object> ids = new ArrayList<>();
        Object importType = ctx.getOption().get("importtype");
        Object keyFields = ctx.getOption().get("KeyFields");
        for (ImportBillData row : rowdatas) {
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
            if (data == null) {
                data = new DynamicObject(type);
            }
            for (Map.Entry<String, Object> f : row.getData().entrySet()) {
                DynamicProperty p = type.getProperty(f.getKey());
                if (p == null || p.getKind() == DynamicProperty.Kind.ENTRY || p.getKind() == DynamicProperty.Kind.MULTIREF) {
                    continue;
                }
                Object v = f.getValue();
                if (p.getKind() == DynamicProperty.Kind.REF && v instanceof Map && ((Map<?, ?>) v).get("id") != null) {
                    v = Orm.loadById(p.getRefEntity(), ((Map<?, ?>) v).get("id"));
                } else if (p.getKind() == DynamicProperty.Kind.REF && v instanceof Map) {
                    // by the referenced entity's number field (a bill's: its bill number, e.g. billno)
                    String numberField = Orm.type(p.getRefEntity()) instanceof kd.bos.entity.BillEntityType && ((kd.bos.entity.BillEntityType) Orm.type(p.getRefEntity())).getBillNo() != null
                            ? ((kd.bos.entity.BillEntityType) Orm.type(p.getRefEntity())).getBillNo() : "number";
                    List<DynamicObject> ref = Orm.query(p.getRefEntity(), new QFilter[] {new QFilter(numberField, "=", ((Map<?, ?>) v).get("number"))}, null);
                    v = ref.isEmpty() ? null : ref.get(0);
                } else if (p.getKind() == DynamicProperty.Kind.REF && v != null) {
                    v = Orm.loadById(p.getRefEntity(), v);
                } else if (p.getKind() == DynamicProperty.Kind.LOCALE && v instanceof Map) {
                    Object text = ((Map<?, ?>) v).get(kd.bos.lang.Lang.get().name());
                    v = text == null ? null : text.toString();
                }
                data.set(p.getName(), v);
            }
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
        }
        return ApiResult.success(ids);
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
