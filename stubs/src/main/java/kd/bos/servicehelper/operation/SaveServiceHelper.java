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

    /** Writes the changed objects back (the host saves them whole). */
    public static void update(DynamicObject[] dataEntities) {
        kd.bos.host.Orm.save(dataEntities);
    }
}
