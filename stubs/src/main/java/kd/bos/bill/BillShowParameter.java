// Stand-in for the host platform's BillShowParameter: shows a bill, new or by primary key.
package kd.bos.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private DynamicObject convertedData;
    private BillOperationStatus billStatus;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** The state the caller showed the bill in; when it named none, the form's status (new, edit or view). */
    public BillOperationStatus getBillStatus() {
        return billStatus != null ? billStatus : BillOperationStatus.valueOf(getStatus().name());
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The new bill a push built, which the shown bill opens with (the stand-in's conversion runtime sets it). */
    public DynamicObject getConvertedData() {
        return convertedData;
    }

    public void setConvertedData(DynamicObject convertedData) {
        this.convertedData = convertedData;
    }
}
