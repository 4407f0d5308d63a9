/*
 * Kinds of a budget's execution record (performentry.performamttype): OTHER is a bill that uses the
 * budget without a contract.
 */
package kd.pmgt.pmbs.common.enums;

public enum PerformAmountTypeEnum {

    /**
     * 其他
     */
    OTHER("OTHER");

    private final String value;

    PerformAmountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
