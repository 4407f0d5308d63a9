// Stand-in for the host platform's BillList: the rows control of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private IListView listView() {
        return (IListView) getView();
    }

    public String getBillFormId() {
        return listView().getBillFormId();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return listView().getCurrentSelectedRowInfo();
    }

    /** Selects the list's rows of those records (records the list does not show are left out). */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        int[] indexes = rows.stream().mapToInt(row -> ((ListView) getView()).rowOf(row.getPrimaryKeyValue()))
                .filter(index -> index >= 0).toArray();
        ((ListView) getView()).select(indexes);
    }
}
