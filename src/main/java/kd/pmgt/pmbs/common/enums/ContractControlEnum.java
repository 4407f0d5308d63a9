/*
 * Amount control modes of a contract type, as its amount control combos store them.
 */
package kd.pmgt.pmbs.common.enums;

public enum ContractControlEnum {

    /**
     * 不控制
     */
    NOTCONTROL("notcontrol");

    private final String value;

    ContractControlEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
