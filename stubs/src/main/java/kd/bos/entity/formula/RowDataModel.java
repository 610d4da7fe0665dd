// Stand-in for the platform: reads the fields of one row (the row context) of an entity by name.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {
    private final String entityKey;
    private final MainEntityType entityType;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, MainEntityType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    /** The row the next reads come from. */
    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }

    /** The value of the field in the current row (a reference as its object). */
    public Object getValue(String fieldKey) {
        return rowContext == null ? null : rowContext.get(fieldKey);
    }
}
