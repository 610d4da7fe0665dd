// Stand-in for the platform: the editor of a field.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }

    private String text;
    private kd.bos.dataentity.entity.LocaleString caption;
    private final java.util.Map<Integer, Boolean> rowEnable = new java.util.HashMap<>();

    /** The field the control edits: its key. */
    public String getFieldKey() { return getKey(); }

    public void setText(String text) { this.text = text; }

    public String getText() { return text; }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) { this.caption = caption; }

    public kd.bos.dataentity.entity.LocaleString getCaption() { return caption; }

    /** Locks (or unlocks) the field in one entry row. */
    public void setEnable(String property, boolean enable, int row) { rowEnable.put(row, enable); }

    public boolean isEnable(int row) { return rowEnable.getOrDefault(row, Boolean.TRUE); }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    /** The entry whose column the field is (the row of setEnable(…, row) is a row of it). */
    private String entryKey;

    public void setEntryKey(String entryKey) { this.entryKey = entryKey; }

    public String getEntryKey() { return entryKey; }
}
