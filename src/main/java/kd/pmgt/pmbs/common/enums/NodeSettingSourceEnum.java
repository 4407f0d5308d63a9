/*
 * Sources of a contract item's pay or collection node (nodesettingsource); the value is the entity
 * the node (nodesetting) is a record of.
 */
package kd.pmgt.pmbs.common.enums;

public enum NodeSettingSourceEnum {

    /**
     * 任务
     */
    PMBS_TASK("pmpt_task");

    private final String value;

    NodeSettingSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
