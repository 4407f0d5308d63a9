/*
 * One node of a Tree: its id, its parent's id, a display text and the data it carries. Tree fills
 * in the children and the level (1 for a root).
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {

    private final String id;
    private final String pid;
    private final String text;
    private final Object data;
    private final List<TreeNode> children = new ArrayList<>();
    private int level = 1;

    public TreeNode(String id, String pid, String text, Object data) {
        this.id = id;
        this.pid = pid;
        this.text = text;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    public String getPid() {
        return pid;
    }

    public Object getData() {
        return data;
    }

    /**
     * 层级: 1 for a root, one more for each level below.
     */
    public int getLevel() {
        return level;
    }

    void setLevel(int level) {
        this.level = level;
    }

    /**
     * Direct children, in the order of the list the tree was built from.
     */
    public List<TreeNode> getChildren() {
        return children;
    }
}
