// Stand-in for the platform: helpers over entity types.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class EntityTypeUtil {

    /** The entity's key fields (property name to column): its primary key. */
    public static Map<String, String> getKeyFields(MainEntityType entityType) {
        Map<String, String> keys = new LinkedHashMap<>();
        keys.put(entityType.getPkName(), entityType.getPkColumn());
        return keys;
    }

    /** The columns a filter grid offers for the entity: its fields and its entries' fields ("entry.field"), each with its caption. */
    public java.util.List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        java.util.List<Map<String, Object>> columns = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : entityType.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && p.getItemType() != null) {
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ep : p.getItemType().getProperties()) {
                    // an entry's field by its own key, as the entity's fields (getAllFields) hold it
                    columns.add(filterColumn(ep.getName(), ep));
                }
            } else if (p.getKind() != kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.MULTIREF) {
                columns.add(filterColumn(p.getName(), p));
            }
        }
        return columns;
    }

    private static Map<String, Object> filterColumn(String fieldName, kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", p.getDisplayName() == null ? p.getName() : p.getDisplayName().toString());
        return column;
    }
}
