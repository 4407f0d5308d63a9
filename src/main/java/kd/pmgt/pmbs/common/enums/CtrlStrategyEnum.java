/*
 * Control strategies of contract items (ctrlstrategy): a strong one blocks a launch, a weak one asks first.
 */
package kd.pmgt.pmbs.common.enums;

public enum CtrlStrategyEnum {

    /**
     * 强控
     */
    STRONG("strong", "强控"),
    /**
     * 弱控
     */
    WEAK("weak", "弱控");

    private final String value;
    private final String name;

    CtrlStrategyEnum(String value, String name) {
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
    public static CtrlStrategyEnum getEnumByValue(String value) {
        for (CtrlStrategyEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
