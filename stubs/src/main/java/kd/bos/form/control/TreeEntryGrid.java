// Stand-in for the host platform's TreeEntryGrid: a tree entry's grid; it records which rows are collapsed and, when shown, packages its cells.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PackageDataEvent;

public class TreeEntryGrid extends EntryGrid {

    private final Set<Integer> collapsed = new TreeSet<>();
    private final List<Consumer<PackageDataEvent>> packageDataListeners = new ArrayList<>();
    private final List<Set<String>> noLinkKeys = new ArrayList<>();

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        packageDataListeners.add(listener);
    }

    /** The view shows the grid: each cell of a field that has a control is packaged by the listeners (source: that control). */
    public void packageData() {
        noLinkKeys.clear();
        for (DynamicObject row : getModel().getEntryEntity(getKey())) {
            Set<String> keys = new LinkedHashSet<>();
            for (IDataEntityProperty field : row.getDynamicObjectType().getProperties()) {
                Control control = getView().getControl(field.getName());
                if (control != null) {
                    PackageDataEvent event = new PackageDataEvent(control, row, row.get(field.getName()), keys);
                    packageDataListeners.forEach(listener -> listener.accept(event));
                }
            }
            noLinkKeys.add(keys);
        }
    }

    /** The columns of that row shown without a link when the grid was last shown. */
    public Set<String> getNoLinkKeys(int row) {
        return noLinkKeys.get(row);
    }

    /** All rows collapsed or expanded: the rows collapsed one by one are cleared. */
    public void setCollapse(boolean collapse) {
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

    public Set<Integer> getCollapsedRows() {
        return collapsed;
    }
}
