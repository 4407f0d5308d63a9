/*
 * Preset project stages: the id and the number of their pmbs_projectstage record.
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStageEnum {

    /**
     * 立项阶段
     */
    PROPOSALSTAGE_S("1", "001");

    private final String id;
    private final String value;

    ProjectStageEnum(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
