// Stand-in for the platform: DeleteServiceHelper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Orm;

/** Deletes saved objects with their entries. */
public class DeleteServiceHelper {
    /** Returns how many objects were deleted. */
    public static int delete(DynamicObjectType type, Object[] pks) {
        return Orm.delete(type, pks);
    }

    public static int delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        return delete((DynamicObjectType) type, pks);
    }

    /** Deletes every object of the entity that passes the filters; returns how many there were. */
    public static int delete(String entityName, kd.bos.orm.query.QFilter[] filters) {
        java.util.List<Object> pks = new java.util.ArrayList<>();
        for (kd.bos.dataentity.entity.DynamicObject o : Orm.query(entityName, filters, null)) {
            pks.add(o.getPkValue());
        }
        return Orm.delete(Orm.type(entityName), pks.toArray());
    }
}
