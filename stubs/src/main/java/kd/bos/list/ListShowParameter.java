// Stand-in for the host platform's ListShowParameter: shows the list (or lookup list) of a bill entity.
package kd.bos.list;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean multiSelect;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
        setStatus(OperationStatus.VIEW);
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /** Whether a filter panel opened the lookup; the stand-in's lookups are the same either way, so it is not kept. */
    public void setF7ClickByFilter(boolean f7ClickByFilter) {
    }

    /** How the lookup shows its rows (e.g. 3); the stand-in's lookups show the same rows whatever it is. */
    public void setF7Style(int f7Style) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }
}
