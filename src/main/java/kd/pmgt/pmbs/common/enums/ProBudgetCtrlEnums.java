/*
 * Budget control types of a project, as its project kind's control setting stores them
 * (pmbs_prokindctrlsetting.budgetcontrolmode): "1" controls against the total budget, "2" against the
 * current year's budget.
 */
package kd.pmgt.pmbs.common.enums;

public enum ProBudgetCtrlEnums {

    /**
     * 总预算控制
     */
    TOTAL("1"),
    /**
     * 年度预算控制
     */
    YEAR("2");

    private final String value;

    ProBudgetCtrlEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
