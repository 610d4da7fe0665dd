// Stand-in for the platform: the form operation that moves the selected rows of an entry to its bottom.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class SetEntryBottom extends FormOperate {
    private final String entryKey;

    public SetEntryBottom(String entryKey, IFormView view) {
        super("setentrybottom", view);
        this.entryKey = entryKey;
    }

    /** Moves the selected rows, in their order, after the other rows. */
    public void invokeOperation() {
        move(getView(), entryKey, false);
    }

    /** The selected rows of the entry's grid move to the top or the bottom; they stay selected. */
    static void move(IFormView view, String entryKey, boolean top) {
        EntryGrid grid = view.getControl(entryKey);
        int[] selected = grid == null ? new int[0] : grid.getSelectRows();
        if (grid != null && selected.length == 0) {
            selected = grid.getEntryState().getSelectedRows();
        }
        DynamicObjectCollection rows = view.getModel().getEntryEntity(entryKey);
        int[] sorted = selected.clone();
        java.util.Arrays.sort(sorted);
        List<DynamicObject> moved = new ArrayList<>();
        List<DynamicObject> others = new ArrayList<>(rows);
        for (int r : sorted) {
            if (r >= 0 && r < rows.size()) {
                moved.add(rows.get(r));
            }
        }
        others.removeAll(moved);
        rows.clear();
        rows.addAll(top ? moved : others);
        rows.addAll(top ? others : moved);
        int[] now = new int[moved.size()];
        for (int i = 0; i < now.length; i++) {
            now[i] = top ? i : others.size() + i;
        }
        if (grid != null) {
            grid.selectRows(now);
        }
    }
}
