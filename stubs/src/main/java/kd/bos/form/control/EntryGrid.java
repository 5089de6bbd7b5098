// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The grid of an entry: rows are the model's entry rows; keeps selection, column properties, hidden operation items. */
public class EntryGrid extends AbstractGrid {
    /** The rows shown by the grid. */
    public class EntryData {
        public DynamicObject[] getDataEntitys() {
            DynamicObjectCollection rows = view.getModel().getEntryEntity(key);
            return rows.toArray(new DynamicObject[0]);
        }
    }

    private final Map<String, Object> columnProperties = new LinkedHashMap<>();
    private final Map<Integer, List<String>> hiddenOperateItems = new LinkedHashMap<>();

    public EntryData getEntryData() { return new EntryData(); }
    public int[] getSelectRows() { return state.getSelectedRows(); }

    public void selectRows(int row) { selectRows(new int[] {row}, row); }
    public void selectRows(int[] rows, int focusRow) {
        state.setSelectedRows(rows);
        view.getModel().setEntryCurrentRowIndex(key, focusRow);
    }
    public void setColumnProperty(String column, String property, Object value) { columnProperties.put(column + "." + property, value); }
    public void hideOperateItems(String operationColumn, int row, List<String> items) {
        hiddenOperateItems.put(row, new ArrayList<>(items));
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder();
        if (state.getSelectedRows().length > 0) sb.append("selected=").append(Arrays.toString(state.getSelectedRows())).append(' ');
        if (!columnProperties.isEmpty()) sb.append("columns=").append(columnProperties).append(' ');
        if (!hiddenOperateItems.isEmpty()) sb.append("hiddenItems=").append(hiddenOperateItems).append(' ');
        if (!cellStyles.isEmpty()) sb.append("cellStyles=").append(cellStyles);
        return sb.toString().trim();
    }
}
