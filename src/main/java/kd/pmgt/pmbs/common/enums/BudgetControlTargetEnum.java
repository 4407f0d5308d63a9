/*
 * What a bill's budget control checks: the occupied amount, the used amount, or both.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetControlTargetEnum {

    /**
     * 预算占用
     */
    BUDGETOCCUPY("OCCUPY"),
    /**
     * 预算使用
     */
    BUDGETUSE("USE"),
    /**
     * 预算占用和使用
     */
    BUDGETOCCUPYANDUSE("OCCUPYANDUSE");

    private final String value;

    BudgetControlTargetEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
