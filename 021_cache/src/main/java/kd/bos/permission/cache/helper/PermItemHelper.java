/*
 * Loads the id and name of every perm_permitem record through BusinessDataServiceHelper and
 * returns them as an id-to-name map, or an empty map when nothing loads.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermItemHelper {

	public static Map<String, String> getAllPermitemMap() {
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_permitem", "id, name", null);
        if (null == dynamicObjects || 0 == dynamicObjects.length) {
            return new HashMap<>(1);
        }
        Map<String, String> map = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            String id = dynamicObject.getString("id");
            String name = dynamicObject.getString("name");

            // A repeated id keeps the last name read.
            map.put(id, name);
        }
        return map;
	}
}
