/*
 * Pay directions of contracts as their paydirection field stores them: income (IN) and expense
 * (OUT).
 */
package kd.pmgt.pmbs.common.enums;

public enum PayDirectionEnum {

    /**
     * 收入
     */
    IN("in"),
    /**
     * 支出
     */
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
