// Stand-in for the platform: the grid of an entry of the form's model (its key is the entry's name) and its selected rows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends AbstractGrid {
    /** The field controls of the grid's columns (the fields of the entry's rows). */
    public java.util.List<kd.bos.form.field.FieldEdit> getFieldEdits() {
        java.util.List<kd.bos.form.field.FieldEdit> edits = new java.util.ArrayList<>();
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getView() == null ? null : getView().getModel().getEntryEntity(getKey());
        if (rows != null && rows.getDynamicObjectType() != null) {
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : rows.getDynamicObjectType().getProperties()) {
                kd.bos.form.field.FieldEdit edit = fieldEdits.computeIfAbsent(p.getName(), k -> {
                    if (getView().getControl(k) instanceof kd.bos.form.field.FieldEdit) {
                        // the column's control as the form declares it (an org field's OrgEdit)
                        return (kd.bos.form.field.FieldEdit) getView().getControl(k);
                    }
                    kd.bos.form.field.FieldEdit e = new kd.bos.form.field.FieldEdit();
                    e.setKey(k);
                    e.setView(getView());
                    return e;
                });
                edits.add(edit);
            }
        }
        return edits;
    }

    private final java.util.Map<String, kd.bos.form.field.FieldEdit> fieldEdits = new java.util.HashMap<>();

    /** The grid's selected rows: the one selection of its state, whoever set it. */
    public int[] getSelectRows() { return getEntryState().getSelectedRows(); }

    /** The grid's state; its selected rows are rows the entry has (those past its last row, deleted, are dropped). */
    @Override
    public GridState getEntryState() {
        GridState state = super.getEntryState();
        state.setSelectedRows(existing(state.getSelectedRows()));
        return state;
    }

    private int[] existing(int[] rows) {
        int count;
        try {
            count = getView() == null ? Integer.MAX_VALUE : getView().getModel().getEntryRowCount(getKey());
        } catch (RuntimeException notAnEntry) {
            return rows;
        }
        return java.util.Arrays.stream(rows).filter(r -> r < count).toArray();
    }

    /** Column properties set by the plugins: column -> property -> value. */
    private final java.util.Map<String, java.util.Map<String, Object>> columnProperties = new java.util.LinkedHashMap<>();

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new java.util.LinkedHashMap<>()).put(property, value);
    }

    public java.util.Map<String, java.util.Map<String, Object>> getColumnProperties() { return columnProperties; }

    private final java.util.List<kd.bos.form.control.events.EntryGridBindDataListener> dataBindListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.form.events.HyperLinkClickListener> hyperClickListeners = new java.util.ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener l) { dataBindListeners.add(l); }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener l) { hyperClickListeners.add(l); }

    private final java.util.List<kd.bos.form.control.events.CellClickListener> cellClickListeners = new java.util.ArrayList<>();

    public void addCellClickListener(kd.bos.form.control.events.CellClickListener l) { cellClickListeners.add(l); }

    /** Whether the column's cells are links: not when a plugin switched its link off (column property "ln" false). */
    public boolean isHyperLink(String fieldName) {
        return !Boolean.FALSE.equals(columnProperties.getOrDefault(fieldName, java.util.Map.of()).get("ln"));
    }

    /** A click on a hyperlink cell of the row; a cell whose link is off is plain text and raises nothing. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        if (!isHyperLink(fieldName)) {
            return;
        }
        kd.bos.host.Forms.renew(getView());
        for (kd.bos.form.events.HyperLinkClickListener l : new java.util.ArrayList<>(hyperClickListeners)) {
            l.hyperLinkClick(new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, rowIndex));
        }
    }

    /** Selects rows (indexes into the entry). */
    /** Selects these rows; the focus goes to focusRow. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
        getEntryState().setFocusRow(focusRow);
    }

    public void selectRows(int[] rows) { getEntryState().setSelectedRows(rows == null ? new int[0] : rows); }

    /** Clears the grid's selection and focus. */
    public void clearEntryState() {
        selectRows(new int[0]);
        getEntryState().setSelectedRows(new int[0]);
    }

    /** The rows of the entry shown in the grid. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getDataEntity(true).getDynamicObjectCollection(getKey()).toArray(new DynamicObject[0]));
    }

    private final java.util.List<kd.bos.form.control.events.RowClickEventListener> rowClickListeners = new java.util.ArrayList<>();

    public void addRowClickListener(kd.bos.form.control.events.RowClickEventListener l) { rowClickListeners.add(l); }

    /** A click on a row of the grid: the row is selected and focused, the row-click listeners hear it. */
    public void entryRowClick(int row) {
        kd.bos.host.Forms.renew(getView());
        selectRows(new int[] {row});
        selectRows(row, true);
        getView().getModel().setEntryCurrentRowIndex(getKey(), row);
        for (kd.bos.form.control.events.RowClickEventListener l : new java.util.ArrayList<>(rowClickListeners)) {
            l.entryRowClick(new kd.bos.form.control.events.RowClickEvent(this, row));
        }
    }

    /** A click on a cell of the grid. */
    public void cellClick(String fieldKey, int row) {
        kd.bos.host.Forms.renew(getView());
        for (kd.bos.form.control.events.CellClickListener l : new java.util.ArrayList<>(cellClickListeners)) {
            l.cellClick(new kd.bos.form.control.events.CellClickEvent(this, fieldKey, row));
        }
    }
}
