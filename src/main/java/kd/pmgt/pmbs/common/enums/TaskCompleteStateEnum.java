/*
 * Completion states of a contract item's task node (taskcompletestatus).
 */
package kd.pmgt.pmbs.common.enums;

public enum TaskCompleteStateEnum {

    /**
     * 已完成
     */
    COMPLETE("complete", "已完成"),
    /**
     * 未完成
     */
    INCOMPLETE("incomplete", "未完成");

    private final String value;
    private final String name;

    TaskCompleteStateEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the constant whose value equals the given one, or null when none does.
     */
    public static TaskCompleteStateEnum getEnumByValue(String value) {
        for (TaskCompleteStateEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
