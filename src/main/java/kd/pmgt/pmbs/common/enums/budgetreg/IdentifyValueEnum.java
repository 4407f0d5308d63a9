/*
 * Where a registered budget field takes its value: from a field of the source bill, or from a
 * constant (its default value).
 */
package kd.pmgt.pmbs.common.enums.budgetreg;

public enum IdentifyValueEnum {

    SOURCEBILLFIELD("SOURCEBILLFIELD"),
    CONSTANT("CONSTANT");

    private final String value;

    IdentifyValueEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
