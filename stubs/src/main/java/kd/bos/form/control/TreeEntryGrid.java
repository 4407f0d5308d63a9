// Stand-in for the host platform's TreeEntryGrid: a tree entry's grid; it records which rows are collapsed.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {

    private final Set<Integer> collapsed = new TreeSet<>();
    private boolean collapseAll;

    public void setCollapse(boolean collapse) {
        collapseAll = collapse;
        collapsed.clear();
    }

    public void collapse(int[] rows) {
        for (int row : rows) {
            collapsed.add(row);
        }
    }

    public void expand(int row) {
        collapsed.remove(row);
    }

    public boolean isCollapsed(int row) {
        return collapseAll || collapsed.contains(row);
    }

    public Set<Integer> getCollapsedRows() {
        return collapsed;
    }
}
