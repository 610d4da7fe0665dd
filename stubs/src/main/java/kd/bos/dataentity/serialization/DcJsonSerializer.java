// Stand-in for the platform: writes a data entity as JSON (references as ids, texts per language) and reads it back into the binder's type.
package kd.bos.dataentity.serialization;

import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public String serializeToString(DynamicObject obj, Object baseObj) {
        return toJson(obj).toJSONString();
    }

    private static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        for (DynamicProperty p : obj.getDataEntityType().getProperties()) {
            switch (p.getKind()) {
                case REF:
                    json.put(p.getName(), obj.getRefId(p.getName()));
                    break;
                case ENTRY:
                case MULTIREF:
                    JSONArray rows = new JSONArray();
                    for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                        rows.add(toJson(row));
                    }
                    json.put(p.getName(), rows);
                    break;
                default:
                    Object v = obj.get(p.getName());
                    json.put(p.getName(), v instanceof Date ? ((Date) v).getTime() : v);
            }
        }
        return json;
    }

    public Object deserializeFromString(String text, Object baseObj) {
        return fromJson(binder.getTypes().get(0), JSONObject.parseObject(text));
    }

    private static DynamicObject fromJson(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (DynamicProperty p : type.getProperties()) {
            if (!json.containsKey(p.getName())) {
                continue;
            }
            Object v = json.get(p.getName());
            switch (p.getKind()) {
                case LOCALE:
                    LocaleString ls = new LocaleString();
                    if (v instanceof Map) {
                        for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                            ls.put(e.getKey(), String.valueOf(e.getValue()));
                        }
                    }
                    obj.set(p.getName(), v instanceof Map || v == null ? (ILocaleString) ls : new LocaleString(v.toString()));
                    break;
                case ENTRY:
                case MULTIREF:
                    for (Object row : (JSONArray) v) {
                        obj.getDynamicObjectCollection(p.getName()).add(fromJson(p.getItemType(), (JSONObject) row));
                    }
                    break;
                default:
                    obj.set(p.getName(), v);
            }
        }
        return obj;
    }
}
