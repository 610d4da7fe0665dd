// Stand-in for the platform: the base of form data models; adds entry rows from a table of values.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Adds one entry row for each row of the values and sets its fields. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        int[] rows = batchCreateNewEntryRow(entryKey, values.getCount());
        for (int r = 0; r < rows.length; r++) {
            for (String f : values.getFields()) {
                setValue(f, values.get(f, r), rows[r]);
            }
        }
        return rows;
    }
}
