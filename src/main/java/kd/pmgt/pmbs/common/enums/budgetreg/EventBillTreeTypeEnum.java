/*
 * The kinds of node in the tree of registered bills (pmbs_structofbill.billtype): the top nodes,
 * clouds, applications and bills.
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum EventBillTreeTypeEnum {

    ROOT("ROOT"),
    CLOUD("CLOUD"),
    APPLICATION("APPLICATION"),
    BILL("BILL");

    private final String number;

    EventBillTreeTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
