// Stand-in for the platform: data entities to and from text (JSON), with their entries.
package kd.bos.servicehelper.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.DcJsonSerializer;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objects, DynamicObjectType type) {
        StringBuilder sb = new StringBuilder("[");
        DcJsonSerializer serializer = new DcJsonSerializer(null);
        for (int i = 0; i < objects.length; i++) {
            sb.append(i == 0 ? "" : ",").append(serializer.serializeToString((DynamicObject) objects[i], null));
        }
        return sb.append(']').toString();
    }

    public static Object[] deserialize(String text, DynamicObjectType type) {
        com.alibaba.fastjson.JSONArray array = com.alibaba.fastjson.JSON.parseArray(text);
        DcJsonSerializer serializer = new DcJsonSerializer(new kd.bos.dataentity.serialization.ListDcxmlBinder(false, java.util.Collections.singletonList(type)));
        Object[] objects = new Object[array.size()];
        for (int i = 0; i < objects.length; i++) {
            objects[i] = serializer.deserializeFromString(array.getString(i), type);
        }
        return objects;
    }
}
