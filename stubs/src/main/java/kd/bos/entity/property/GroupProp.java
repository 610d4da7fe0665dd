// Stand-in for the platform: GroupProp.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

    public GroupProp() {
    }

    public GroupProp(String name, String column, boolean persisted, String baseEntityId) {
        super(name, column, persisted, baseEntityId);
    }

    /** The type of the group entity the field refers to. */
    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getEntityType() {
        return getDynamicComplexPropertyType();
    }

    /** Whether the tree of a tree list is drawn again when the group field changes. */
    private boolean needRefreshTree = true;

    public boolean isNeedRefreshTree() { return needRefreshTree; }

    public void setNeedRefreshTree(boolean needRefreshTree) { this.needRefreshTree = needRefreshTree; }
}
