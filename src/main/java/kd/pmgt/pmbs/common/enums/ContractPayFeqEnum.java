/*
 * Pay and collection frequencies of contract items (payfeq, collectfeq).
 */
package kd.pmgt.pmbs.common.enums;

public enum ContractPayFeqEnum {

    /**
     * 一次性
     */
    ONCE("once", "一次性"),
    /**
     * 多次
     */
    MULTIPLE("multiple", "多次");

    private final String value;
    private final String name;

    ContractPayFeqEnum(String value, String name) {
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
    public static ContractPayFeqEnum getEnumByValue(String value) {
        for (ContractPayFeqEnum item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
