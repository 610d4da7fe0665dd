// Stand-in for the platform: the fields a filter may use on an entity.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterObject {
    private final MainEntityType entityType;
    private final boolean includeEntry;

    public FilterObject(MainEntityType entityType, boolean includeEntry) {
        this.entityType = entityType;
        this.includeEntry = includeEntry;
    }

    public MainEntityType getEntityType() { return entityType; }
    public boolean isIncludeEntry() { return includeEntry; }
}
