// Stand-in for the host platform's EntryGrid: an entry's grid, its row selection and its click listeners; a test or the example clicks it as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.form.FormView;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    private final Map<String, Object> columnProperties = new HashMap<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows == null ? new int[0] : rows.clone();
        if (focusRow >= 0 && focusRow < getModel().getEntryRowCount(getKey())) {
            getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public void selectRows(int row) {
        selectRows(new int[]{row}, row);
    }

    public void clearEntryState() {
        selectRows = new int[0];
    }

    /** Sets a property of a column (e.g. its "header"). */
    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.put(column + "/" + property, value);
    }

    public Object getColumnProperty(String column, String property) {
        return columnProperties.get(column + "/" + property);
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    /** A user clicks a cell: the checkbox column "0" ticks or clears the row, another cell selects only that row. */
    public void clickCell(String fieldKey, int row) {
        if ("0".equals(fieldKey)) {
            Set<Integer> rows = new LinkedHashSet<>();
            for (int selected : selectRows) {
                rows.add(selected);
            }
            if (!rows.remove(row)) {
                rows.add(row);
            }
            selectRows(rows.stream().mapToInt(Integer::intValue).toArray(), row);
        } else {
            selectRows(row);
        }
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        ((FormView) getView()).guard(() -> cellClickListeners.forEach(listener -> listener.cellClick(event)));
    }

    /** A user ticks exactly these rows. */
    public void tick(int... rows) {
        selectRows(rows, rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    public void doubleClickCell(String fieldKey, int row) {
        CellClickEvent event = new CellClickEvent(this, fieldKey, row);
        ((FormView) getView()).guard(() -> cellClickListeners.forEach(listener -> listener.cellDoubleClick(event)));
    }

    public void clickHyperLink(String fieldName, int row) {
        getModel().setEntryCurrentRowIndex(getKey(), row);
        HyperLinkClickEvent event = new HyperLinkClickEvent(this, fieldName, row);
        ((FormView) getView()).guard(() -> hyperLinkListeners.forEach(listener -> listener.hyperLinkClick(event)));
    }
}
