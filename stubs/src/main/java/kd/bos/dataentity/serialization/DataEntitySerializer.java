// Stand-in for the platform: writes a data entity as text and reads it back into its type.
package kd.bos.dataentity.serialization;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DataEntitySerializer {
    public static String serializerToString(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        return new DcJsonSerializer(new ListDcxmlBinder(false, Collections.singletonList(obj.getDynamicObjectType()))).serializeToString(obj, null);
    }

    public static Object deSerializerFromString(String text, IDataEntityType type) {
        return new DcJsonSerializer(new ListDcxmlBinder(false, Collections.singletonList((DynamicObjectType) type))).deserializeFromString(text, null);
    }
}
