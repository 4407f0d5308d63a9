/*
 * Search in a tree view whose root is cached as JSON in the page cache: the nodes whose text holds
 * the search text are kept (under the side's "list" key, the current one under its "focus" key) and
 * the first is focused; the arrow buttons move the focus to the previous or next match.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

public class TreeSearchUtil {

    public enum SearchBtnStatus {
        LEFT, RIGHT
    }

    public static class TreeSearchParam {

        private final String treeKey;
        private final String rootCacheKey;
        private final String side;
        private final SearchBtnStatus status;

        public TreeSearchParam(String treeKey, String rootCacheKey, String side) {
            this(treeKey, rootCacheKey, side, null);
        }

        public TreeSearchParam(String treeKey, String rootCacheKey, String side, SearchBtnStatus status) {
            this.treeKey = treeKey;
            this.rootCacheKey = rootCacheKey;
            this.side = side;
            this.status = status;
        }

        private String listKey() {
            return side.charAt(0) + "list";
        }

        private String focusKey() {
            return side.charAt(0) + "focus";
        }
    }

    /**
     * Keeps the ids of the nodes whose text contains the text (any case) and focuses the first.
     */
    public static void searchMember(String text, IFormView view, IPageCache cache, TreeSearchParam param) {
        String rootJson = cache.get(param.rootCacheKey);
        if (rootJson == null) {
            return;
        }
        List<String> matches = new ArrayList<>();
        for (TreeNode node : getQueue(SerializationUtils.fromJsonString(rootJson, TreeNode.class))) {
            if (!text.isEmpty() && node.getText() != null && node.getText().toLowerCase().contains(text)) {
                matches.add(node.getId());
            }
        }
        cache.put(param.listKey(), SerializationUtils.toJsonString(matches));
        focus(view, cache, param, matches, 0);
    }

    /**
     * Focuses the previous (LEFT) or next (RIGHT) match; the first and last stay where they are.
     */
    public static void getLeftOrRight(IPageCache cache, IFormView view, TreeSearchParam param) {
        String list = cache.get(param.listKey());
        String current = cache.get(param.focusKey());
        if (list == null || current == null) {
            return;
        }
        List<String> matches = SerializationUtils.fromJsonStringToList(list, String.class);
        int index = Integer.parseInt(current) + (param.status == SearchBtnStatus.LEFT ? -1 : 1);
        focus(view, cache, param, matches, Math.max(0, Math.min(index, matches.size() - 1)));
    }

    private static void focus(IFormView view, IPageCache cache, TreeSearchParam param, List<String> matches, int index) {
        if (matches.isEmpty()) {
            cache.put(param.focusKey(), null);
            return;
        }
        TreeNode root = SerializationUtils.fromJsonString(cache.get(param.rootCacheKey), TreeNode.class);
        ((TreeView) view.getControl(param.treeKey)).focusNode(root.getTreeNode(matches.get(index), Integer.MAX_VALUE));
        cache.put(param.focusKey(), String.valueOf(index));
    }

    /**
     * Every node of the tree, breadth first from the root.
     */
    public static Queue<TreeNode> getQueue(TreeNode root) {
        Queue<TreeNode> queue = new LinkedList<>();
        Queue<TreeNode> pending = new LinkedList<>();
        pending.add(root);
        while (!pending.isEmpty()) {
            TreeNode node = pending.poll();
            queue.add(node);
            if (node.getChildren() != null) {
                pending.addAll(node.getChildren());
            }
        }
        return queue;
    }
}
