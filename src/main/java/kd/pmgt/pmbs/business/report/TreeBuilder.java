/*
 * Builds the tree of a set of projects by their parent project (bd_project.parent).
 */
package kd.pmgt.pmbs.business.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeBuilder {

    /**
     * The top projects of the set (those whose parent is not in it), each with its child projects.
     */
    public static List<Project> buildProjectTree(List<DynamicObject> projects) {
        Map<Long, Project> nodes = new LinkedHashMap<>();
        for (DynamicObject project : projects) {
            nodes.put(project.getLong("id"), new Project(project));
        }
        List<Project> roots = new ArrayList<>();
        for (Project node : nodes.values()) {
            Project parent = nodes.get(node.getObj().getLong("parent"));
            if (parent == null) {
                roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        return roots;
    }
}
