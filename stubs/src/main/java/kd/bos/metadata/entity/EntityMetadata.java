// Stand-in for the platform: an entity's design-time metadata — its items (fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {
    private String id;
    private String key;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }

    public List<EntityItem<?>> getItems() {
        return items;
    }

    /** The item with this id, or null. */
    public EntityItem<?> getFieldById(String id) {
        for (EntityItem<?> item : items) {
            if (id != null && id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }
}
