// Stand-in for the platform: an operation of a form called as a web API — builds the data entities from the data pack ("data": one entity's values, "id" to change a saved one; "ids": saved ones) and runs the operation.
package kd.bos.form.operate.webapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Orm;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public abstract class AbstractOperateWebApi {
    private final String operationKey;
    private String formId;
    private Map<String, Object> dataPack;

    protected AbstractOperateWebApi(String operationKey) {
        this.operationKey = operationKey;
    }

    public void initialize(String formId, Map<String, Object> dataPack) {
        this.formId = formId;
        this.dataPack = dataPack;
    }

    public ApiResult execute() {
        List<DynamicObject> entities = new ArrayList<>();
        Object data = dataPack.get("data");
        Object ids = dataPack.get("ids");
        if (data instanceof Map) {
            entities.add(entity((Map<?, ?>) data));
        } else if (ids instanceof List) {
            for (Object id : (List<?>) ids) {
                DynamicObject o = Orm.loadById(formId, id);
                if (o == null) {
                    return ApiResult.fail("no " + formId + " with id " + id);
                }
                entities.add(o);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, formId,
                entities.toArray(new DynamicObject[0]), OperateOption.create());
        if (result.isSuccess()) {
            return ApiResult.success(result);
        }
        ApiResult fail = ApiResult.fail(result.getMessage());
        fail.setData(result);
        return fail;
    }

    /** The saved entity with the data's id (changed by the data's values), or a new one with a new id. */
    private DynamicObject entity(Map<?, ?> data) {
        Object id = data.get("id");
        DynamicObject o = null;
        if (id != null && !"0".equals(id.toString()) && !id.toString().isEmpty()) {
            o = Orm.loadById(formId, Long.valueOf(id.toString()));
        }
        if (o == null) {
            o = new DynamicObject(Orm.type(formId));
            o.set("id", id != null && !"0".equals(id.toString()) && !id.toString().isEmpty()
                    ? Long.valueOf(id.toString()) : DB.genLongId(formId));
        }
        fill(o, data);
        return o;
    }

    private static void fill(DynamicObject o, Map<?, ?> data) {
        DynamicObjectType type = o.getDataEntityType();
        for (Map.Entry<?, ?> e : data.entrySet()) {
            String name = String.valueOf(e.getKey());
            if ("id".equalsIgnoreCase(name)) {
                continue;
            }
            DynamicProperty p = type.getProperty(name);
            if (p != null && p.getKind() == DynamicProperty.Kind.ENTRY && e.getValue() instanceof List) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(name);
                rows.clear();
                for (Object r : (List<?>) e.getValue()) {
                    DynamicObject row = new DynamicObject(p.getItemType());
                    row.set(p.getItemType().getPkName(), DB.genLongId(p.getItemType().getName()));
                    if (r instanceof Map) {
                        fill(row, (Map<?, ?>) r);
                    }
                    rows.add(row);
                }
            } else {
                o.set(name, e.getValue());
            }
        }
    }
}
