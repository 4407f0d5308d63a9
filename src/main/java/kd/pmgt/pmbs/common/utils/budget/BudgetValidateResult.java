/*
 * The outcome of a budget check: the warning text, empty when the budget holds.
 */
package kd.pmgt.pmbs.common.utils.budget;

public class BudgetValidateResult {

    private final String msg;

    public BudgetValidateResult(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
