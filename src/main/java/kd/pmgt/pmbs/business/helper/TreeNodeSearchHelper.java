/*
 * Walks a tree base data held as flat records linked by their parent reference. The records passed
 * may come from another entity than the node (a project-cloud category against the system
 * categories): they are matched by id.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class TreeNodeSearchHelper {

    private static final String PARENT_ID = "parent_id";

    /**
     * The node's ancestors among all, its parent first, up to the top record.
     */
    public static List<DynamicObject> findParentNode(DynamicObject[] all, DynamicObject node) {
        Map<Long, DynamicObject> byId = new HashMap<>(all.length);
        for (DynamicObject record : all) {
            byId.put(id(record), record);
        }
        List<DynamicObject> parents = new ArrayList<>();
        for (DynamicObject parent = byId.get(node.getLong(PARENT_ID)); parent != null;
             parent = byId.get(parent.getLong(PARENT_ID))) {
            parents.add(parent);
        }
        return parents;
    }

    /**
     * The node's descendants among all, level by level.
     */
    public static List<DynamicObject> findChildTreeNode(DynamicObject[] all, DynamicObject node) {
        List<DynamicObject> children = new ArrayList<>();
        Deque<Long> parentIds = new ArrayDeque<>();
        parentIds.add(id(node));
        while (!parentIds.isEmpty()) {
            long parentId = parentIds.poll();
            for (DynamicObject record : all) {
                if (record.getLong(PARENT_ID) == parentId) {
                    children.add(record);
                    parentIds.add(id(record));
                }
            }
        }
        return children;
    }

    private static long id(DynamicObject record) {
        return Long.parseLong(record.getPkValue().toString());
    }
}
