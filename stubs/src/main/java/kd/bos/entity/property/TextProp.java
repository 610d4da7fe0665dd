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

    public boolean isMustInput() { return mustInput; }
    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
