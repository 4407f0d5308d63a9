/*
 * Yes/no flags as the flag fields (islatest, isvalid) store them: "1" for yes.
 */
package kd.pmgt.pmbs.common.enums;

public enum DefaultEnum {

    /**
     * 是
     */
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
