// Stand-in for the platform: ORM utilities (a data set as flat objects of an entity's query).
package kd.bos.orm.impl;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ORMUtil {

    /** The rows of the data set as flat objects whose properties are its columns. */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet dataSet, String entityName) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        DynamicObjectType rowType = new DynamicObjectType(entityName, null);
        for (String name : names) {
            rowType.addProperty(new DynamicProperty(name, DynamicProperty.Kind.SIMPLE, "object", null, false));
        }
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row.get(i));
            }
            c.add(o);
        }
        return c;
    }
}
