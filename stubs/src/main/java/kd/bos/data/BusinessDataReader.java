// Stand-in for the platform: reads entities by id through the host's ORM.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return kd.bos.host.Orm.loadById(type.getName(), pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.loadFromCache(pks, type);
    }

    /** The objects of the entity that pass the filters, by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, kd.bos.orm.query.QFilter[] filters) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        for (DynamicObject o : kd.bos.host.Orm.query(entityName, filters, "id")) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /**
     * This stub ignores loadReferenceData, which the platform uses to load referenced data.
     */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return loadFromCache(pks, type).values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type, boolean loadReferenceData) {
        return loadFromCache(pks, type);
    }
}
