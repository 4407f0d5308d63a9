/*
 * Preset budget stages, by the number their pmbs_budgetstage record carries.
 */
package kd.pmgt.pmbs.common.enums;

public enum BudgetStageEnum {

    /**
     * 预置阶段
     */
    PREINSTALL_4("004");

    private final String value;

    BudgetStageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
