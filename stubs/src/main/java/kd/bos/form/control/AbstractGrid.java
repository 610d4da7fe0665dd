// Stand-in for the platform: a grid control (entry or list) and its paging state.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    /** The paging and selection state of a grid. */
    public static class GridState {
        private Integer currentPageIndex = 1;
        private int pageRows = 20;
        private int[] selectedRows = new int[0];

        public Integer getCurrentPageIndex() { return currentPageIndex; }
        public void setCurrentPageIndex(Integer currentPageIndex) { this.currentPageIndex = currentPageIndex; }
        public int getPageRows() { return pageRows; }
        public void setPageRows(int pageRows) { this.pageRows = pageRows; }
        public int[] getSelectedRows() { return selectedRows; }
        public void setSelectedRows(int[] selectedRows) { this.selectedRows = selectedRows; }
        /** The focused row: the first selected row, -1 when none. */
        public int getFocusRow() { return selectedRows.length == 0 ? -1 : selectedRows[0]; }

        private String focusField;

        /** The field (column) that has the focus, or null. */
        public String getFocusField() { return focusField; }
        public void setFocusField(String focusField) { this.focusField = focusField; }

        /** Focuses the row: it becomes the first selected row. */
        public void setFocusRow(int row) {
            java.util.List<Integer> rows = new java.util.ArrayList<>();
            rows.add(row);
            for (int r : selectedRows) {
                if (r != row) {
                    rows.add(r);
                }
            }
            selectedRows = rows.stream().mapToInt(Integer::intValue).toArray();
        }

        /** Adds the row to the selected rows. */
        public void selectRow(int row) {
            for (int r : selectedRows) {
                if (r == row) {
                    return;
                }
            }
            int[] rows = java.util.Arrays.copyOf(selectedRows, selectedRows.length + 1);
            rows[selectedRows.length] = row;
            selectedRows = rows;
        }
    }

    private final GridState entryState = new GridState();

    public GridState getEntryState() { return entryState; }

    /** Selects a row of the grid; with clearOthers the other rows are unselected. */
    public void selectRows(int row, boolean clearOthers) {
        int[] old = entryState.getSelectedRows();
        if (clearOthers) {
            entryState.setSelectedRows(new int[] {row});
        } else {
            int[] rows = java.util.Arrays.copyOf(old, old.length + 1);
            rows[old.length] = row;
            entryState.setSelectedRows(rows);
        }
    }

    public void selectRows(int row) {
        selectRows(row, true);
    }

    /** The focused row of the grid: its first selected row, -1 when none. */
    public int getFocusRow() {
        int[] rows = entryState.getSelectedRows();
        return rows.length == 0 ? -1 : rows[0];
    }
}
