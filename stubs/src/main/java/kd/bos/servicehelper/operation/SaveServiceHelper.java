// Stand-in for the platform: saves entities directly, or through the registered save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Orm;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    /** Saves the data entities of an entity type given as objects. */
    public static Object[] save(kd.bos.dataentity.metadata.IDataEntityType type, Object[] dataEntities) {
        return save((kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) type, dataEntities);
    }

    /** Saves the data entities given as objects (each a DynamicObject of the type). */
    public static Object[] save(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        Orm.save(objects);
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }

    /** Writes the properties set on each object onto its stored row (a new row when there is none). */
    public static void update(DynamicObject[] dataEntities) {
        DynamicObject[] merged = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject o = dataEntities[i];
            DynamicObject stored = kd.bos.host.Orm.loadById(o.getDataEntityType().getName(), o.getPkValue());
            if (stored == null) {
                merged[i] = o;
                continue;
            }
            for (String name : o.getChangedProperties()) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDataEntityType().getProperty(name);
                if (!name.equalsIgnoreCase(o.getDataEntityType().getPkName())) {
                    stored.set(name, p != null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF
                            ? o.getRefId(name) : o.get(name));
                }
            }
            merged[i] = stored;
        }
        kd.bos.host.Orm.save(merged);
    }

    /** Writes the properties set on the object (see update(DynamicObject[])). */
    public static void update(DynamicObject dataEntity) {
        update(new DynamicObject[] {dataEntity});
    }
}
