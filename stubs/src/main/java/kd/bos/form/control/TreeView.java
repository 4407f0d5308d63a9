// Stand-in for the host platform's TreeView: the nodes the plug-ins add, the focused, selected, checked and expanded nodes, and the click and check listeners; a test or the example clicks and checks nodes as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;

public class TreeView extends Control {

    private final List<TreeNode> roots = new ArrayList<>();
    private final Set<String> expanded = new LinkedHashSet<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public TreeState getTreeState() {
        return treeState;
    }

    /** Clears the nodes and their focus, selection, checks and expansion. */
    public void deleteAllNodes() {
        roots.clear();
        expanded.clear();
        treeState.focus = null;
        treeState.selected.clear();
        treeState.checked.clear();
    }

    /** Adds the node with its children under the node its parentid names, or as a top node. */
    public void addNode(TreeNode node) {
        TreeNode parent = getNode(node.getParentid());
        if (parent == null) {
            roots.add(node);
            return;
        }
        if (parent.getChildren() == null) {
            parent.setChildren(new ArrayList<>());
        }
        parent.getChildren().add(node);
    }

    /** Puts the node in the place of the shown node with its id; a node not shown is ignored. */
    public void updateNode(TreeNode node) {
        if (node == null) {
            return;
        }
        replace(roots, node);
    }

    private static boolean replace(List<TreeNode> nodes, TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            TreeNode shown = nodes.get(i);
            if (shown.getId() != null && shown.getId().equals(node.getId())) {
                nodes.set(i, node);
                return true;
            }
            if (shown.getChildren() != null && replace(shown.getChildren(), node)) {
                return true;
            }
        }
        return false;
    }

    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public void focusNode(TreeNode node) {
        treeState.focus = node;
    }

    public void checkNode(TreeNode node) {
        if (node != null && !treeState.checked.contains(node.getId())) {
            treeState.checked.add(node.getId());
        }
    }

    /** Raises the click of a node, as the client does. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        ((FormView) getView()).guard(() -> new ArrayList<>(clickListeners).forEach(listener -> listener.treeNodeClick(event)));
    }

    // ---- the user's side

    /** A user clicks a shown node: it gets the focus and the selection, then the click is raised. */
    public void click(String nodeId) {
        TreeNode node = getNode(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("No node " + nodeId + " in " + getKey());
        }
        treeState.focus = node;
        treeState.selected.clear();
        treeState.selected.add(nodeId);
        treeNodeClick(node.getParentid(), nodeId);
    }

    /** A user selects these nodes (with the control key), without a click event. */
    public void select(String... nodeIds) {
        treeState.selected.clear();
        treeState.selected.addAll(Arrays.asList(nodeIds));
    }

    /** A user ticks or clears a node's check box. */
    public void check(String nodeId, boolean checked) {
        treeState.checked.remove(nodeId);
        if (checked) {
            treeState.checked.add(nodeId);
        }
        TreeNodeCheckEvent event = new TreeNodeCheckEvent(this, nodeId);
        ((FormView) getView()).guard(() -> new ArrayList<>(checkListeners).forEach(listener -> listener.treeNodeCheck(event)));
    }

    /** The top nodes shown. */
    public List<TreeNode> getRoots() {
        return roots;
    }

    /** The shown node with the id, at any depth, or null. */
    public TreeNode getNode(String nodeId) {
        for (TreeNode root : roots) {
            TreeNode node = root.getTreeNode(nodeId, Integer.MAX_VALUE);
            if (node != null) {
                return node;
            }
        }
        return null;
    }

    /** Expanded by expand(id) or shown with its opened flag. */
    public boolean isExpanded(String nodeId) {
        TreeNode node = getNode(nodeId);
        return expanded.contains(nodeId) || node != null && node.getIsOpened();
    }

    public static class TreeState {

        private TreeNode focus;
        private final List<String> selected = new ArrayList<>();
        private final List<String> checked = new ArrayList<>();

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        /** The focused node's id, parentid and text, or null. */
        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> node = new HashMap<>();
            node.put("id", focus.getId());
            node.put("parentid", focus.getParentid());
            node.put("text", focus.getText());
            return node;
        }

        public List<String> getSelectedNodeId() {
            return new ArrayList<>(selected);
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }
}
