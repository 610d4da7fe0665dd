// Stand-in for the platform: the type field of a multi-type reference (which entity its value field points at).
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

public class ItemClassTypeProp extends TextProp {
    private MainEntityType itemEntityType;

    public ItemClassTypeProp(String name, String column, boolean persisted) {
        super(name, column, persisted);
    }

    public void setItemType(MainEntityType itemEntityType) { this.itemEntityType = itemEntityType; }

    public MainEntityType getItemEntityType() { return itemEntityType; }
}
