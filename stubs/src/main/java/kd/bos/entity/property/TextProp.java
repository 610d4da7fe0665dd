// Stand-in for the platform: TextProp.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A text field; it may be marked as one that must be filled in. */
public class TextProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty {
    private boolean mustInput;

    public TextProp() {
        this(null, null, false);
    }

    public TextProp(String name, String column, boolean persisted) {
        super(name, Kind.SIMPLE, "string", column, persisted);
    }

    /** A text field of the given kind (a multi-language text is a LOCALE field). */
    protected TextProp(String name, Kind kind, String column, boolean persisted) {
        super(name, kind, "string", column, persisted);
    }

    /** The longest text the column holds (its size in the host's table; 0 when the field has no column there). */
    public int getMaxLenth() {
        kd.bos.dataentity.metadata.IDataEntityType parent = getParent();
        if (parent == null || parent.getAlias() == null || getAlias() == null) {
            return 0;
        }
        Integer size = kd.bos.db.DB.query(kd.bos.db.DBRoute.base,
                "SELECT CHARACTER_MAXIMUM_LENGTH FROM INFORMATION_SCHEMA.COLUMNS WHERE UPPER(TABLE_NAME) = UPPER(?) AND UPPER(COLUMN_NAME) = UPPER(?)",
                new Object[] {parent.getAlias(), getAlias()}, rs -> rs.next() ? rs.getInt(1) : null);
        return size == null ? 0 : size;
    }

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
