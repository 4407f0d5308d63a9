/*
 * Bill status values as the status fields store them: "A" for a temporarily saved bill and "C" for
 * an audited one.
 */
package kd.pmgt.pmbs.common.enums;

public enum StatusEnum {

    /**
     * 暂存
     */
    TEMPSAVE("A", "暂存"),
    /**
     * 已审核
     */
    CHECKED("C", "已审核");

    private final String value;
    private final String name;

    StatusEnum(String value, String name) {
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
     * Returns the status whose value equals the given one, or null when none does.
     */
    public static StatusEnum getEnumByValue(Object value) {
        for (StatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
