/*
 * A project (bd_project) in a project tree, with its child projects.
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class Project {

    private final DynamicObject obj;
    private final List<Project> children = new ArrayList<>();

    public Project(DynamicObject obj) {
        this.obj = obj;
    }

    public DynamicObject getObj() {
        return obj;
    }

    public List<Project> getChildren() {
        return children;
    }
}
