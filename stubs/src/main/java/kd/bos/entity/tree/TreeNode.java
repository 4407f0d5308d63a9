// Stand-in for the host platform's TreeNode: one node of a tree view (id, parent id, text, data, children, long number, opened flag); it survives a JSON round trip.
package kd.bos.entity.tree;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeNode {

    private String id;
    private String parentid;
    private String text;
    private String longNumber;
    private Object data;
    private List<TreeNode> children;
    private boolean isOpened;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public Object getData() {
        return data;
    }

    /** Map data is kept as a plain HashMap, also when it is read back from JSON. */
    public void setData(Object data) {
        this.data = data instanceof Map && !(data instanceof HashMap) ? new HashMap<>((Map<?, ?>) data) : data;
    }

    /** Null for a node that never had children. */
    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    /** This node or a descendant at most maxDepth levels below it with the id, or null. */
    public TreeNode getTreeNode(String id, int maxDepth) {
        if (id != null && id.equals(this.id)) {
            return this;
        }
        if (maxDepth <= 0 || children == null) {
            return null;
        }
        for (TreeNode child : children) {
            TreeNode found = child.getTreeNode(id, maxDepth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
