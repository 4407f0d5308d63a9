/*
 * Preset project statuses: the id of their bd_projectstatus record.
 */
package kd.pmgt.pmbs.common.enums;

public enum ProjectStatusEnum {

    /**
     * 审批通过
     */
    APPROVAL_SUCC("1");

    private final String id;

    ProjectStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
