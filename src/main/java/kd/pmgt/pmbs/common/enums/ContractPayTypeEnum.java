/*
 * Pay and collection types of contract items as the paytype and collecttype combos store them.
 */
package kd.pmgt.pmbs.common.enums;

public enum ContractPayTypeEnum {

    /**
     * 预付款
     */
    PREPAYMENT("prepayment"),
    /**
     * 预收款
     */
    PRECOLLECTMENT("precollectment");

    private final String value;

    ContractPayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
