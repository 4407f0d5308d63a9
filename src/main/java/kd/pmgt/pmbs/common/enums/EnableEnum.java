/*
 * Usage status values as the enable fields of base data store them: "1" for an enabled record.
 */
package kd.pmgt.pmbs.common.enums;

public enum EnableEnum {

    /**
     * 可用
     */
    ENABLE("1");

    private final String value;

    EnableEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
