// Stand-in for the platform: MainEntityType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** The type of a main entity (not an entry): its main org property, if it has one. */
public class MainEntityType extends EntityType {
    private String mainOrg;

    public MainEntityType(String name, String table) {
        super(name, table);
    }

    /** The name of the main org property, or null. */
    public String getMainOrg() { return mainOrg; }
    public void setMainOrg(String mainOrg) { this.mainOrg = mainOrg; }

    /** The app the entity belongs to, or null. */
    private String appId;

    public String getAppId() { return appId; }
    public void setAppId(String appId) { this.appId = appId; }

    /** How permissions control this entity. */
    public PermissionControlType getPermissionControlType() {
        return EntityMetadataCache.getPermissionControlType(getName());
    }

    /** Every field by name: the entity's own and those of its entries (the entity's win on a clash). */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> all = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && p.getItemType() != null) {
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty ep : p.getItemType().getProperties()) {
                    all.putIfAbsent(ep.getName(), ep);
                }
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }

    /** The property with this name, on the entity or one of its entries; null when there is none. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicProperty findProperty(String name) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty e : getProperties()) {
            if (e.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && e.getItemType() != null
                    && e.getItemType().getProperty(name) != null) {
                return e.getItemType().getProperty(name);
            }
        }
        return null;
    }
}
