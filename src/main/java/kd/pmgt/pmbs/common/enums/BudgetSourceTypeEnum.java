/*
 * Source types of budgets and budget templates: income (IN) and expense (OUT), as the sourcetype
 * fields store them.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetSourceTypeEnum {

    /**
     * 收入
     */
    IN("IN"),
    /**
     * 支出
     */
    OUT("OUT");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
