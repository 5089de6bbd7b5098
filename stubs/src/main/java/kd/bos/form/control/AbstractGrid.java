// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

public abstract class AbstractGrid extends Control {
    /** Selection state of a grid. */
    public static class GridState {
        private int[] selectedRows = new int[0];
        private boolean selectAllRows;
        public int[] getSelectedRows() { return selectedRows; }
        public void setSelectedRows(int[] rows) { this.selectedRows = rows; }
        public boolean isSelectAllRows() { return selectAllRows; }
        public void setSelectAllRows(boolean all) { this.selectAllRows = all; }
    }

    protected final GridState state = new GridState();
    protected final List<CellStyle> cellStyles = new ArrayList<>();

    public GridState getEntryState() { return state; }
    public void setCellStyle(List<CellStyle> styles) { cellStyles.addAll(styles); }
}
