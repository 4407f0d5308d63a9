// Stand-in for the host platform's BillList: the rows control of a list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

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

    public ListSelectedRowCollection getSelectedRows() {
        return listView().getSelectedRows();
    }
}
