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
}
