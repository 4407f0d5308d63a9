/*
 * A forest of TreeNodes linked by id and pid. A node whose pid names no other node of the list is a
 * root, so a subset of a larger tree keeps the nesting it has. Children keep the order of the list.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tree {

    private final List<TreeNode> roots = new ArrayList<>();

    /**
     * 按 id/pid 构建树
     */
    public static Tree buildTreeByPid(List<TreeNode> nodes) {
        Tree tree = new Tree();
        Map<String, TreeNode> byId = new HashMap<>(nodes.size());
        for (TreeNode node : nodes) {
            byId.put(node.getId(), node);
        }
        for (TreeNode node : nodes) {
            TreeNode parent = node.getPid() == null ? null : byId.get(node.getPid());
            if (parent == null || parent == node) {
                tree.roots.add(node);
            } else {
                parent.getChildren().add(node);
            }
        }
        for (TreeNode root : tree.roots) {
            setLevels(root, 1);
        }
        return tree;
    }

    private static void setLevels(TreeNode node, int level) {
        node.setLevel(level);
        for (TreeNode child : node.getChildren()) {
            setLevels(child, level + 1);
        }
    }

    public List<TreeNode> getAllRootNode() {
        return roots;
    }

    /**
     * All nodes in pre-order: each node, then its subtree, then its next sibling.
     */
    public List<TreeNode> getList() {
        List<TreeNode> list = new ArrayList<>();
        for (TreeNode root : roots) {
            addAll(root, list);
        }
        return list;
    }

    private static void addAll(TreeNode node, List<TreeNode> list) {
        list.add(node);
        for (TreeNode child : node.getChildren()) {
            addAll(child, list);
        }
    }
}
