// Stand-in for the platform: the grid of an entry of the form's model (its key is the entry's name) and its selected rows.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() { return selectRows; }

    /** Selects rows (indexes into the entry). */
    public void selectRows(int[] rows) { this.selectRows = rows == null ? new int[0] : rows; }

    /** The rows of the entry shown in the grid. */
    public EntryData getEntryData() {
        return new EntryData(getView().getModel().getDataEntity(true).getDynamicObjectCollection(getKey()).toArray(new DynamicObject[0]));
    }
}
