// Stand-in for the host platform's BillEntityType: a bill's type, naming its status field.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    /** The key of the status field, or null when the bill has none. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
