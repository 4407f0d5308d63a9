/*
 * A project budget (pmas_projectbudget) as a node of the budget tree.
 */
package kd.pmgt.pmbs.business.report;

import kd.bos.dataentity.entity.DynamicObject;

public class Budget {

    private final DynamicObject obj;

    public Budget(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public String getName() {
        return obj.getString("name");
    }

    public String getNumber() {
        return obj.getString("number");
    }

    public DynamicObject getProject() {
        return obj.getDynamicObject("project");
    }
}
