/*
 * Fills a tree view control with the records of a tree base data that the filters select: one
 * node per record (its text the name, or the number and the name), under its parent's node, and
 * under the root node "001" when its parent is not among them. The records' ids come back
 * comma-joined, in number order.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.tree.BillListUtil;

public class ConstructorTreeDataHelper {

    public static final String ROOT_ID = "001";

    private final IFormView view;
    private final String treeKey;
    private final String entityId;
    private final String rootNodeName;
    private QFilter[] qFilters = new QFilter[0];

    public ConstructorTreeDataHelper(IFormView view, String treeKey, String entityId, String rootNodeName) {
        this.view = view;
        this.treeKey = treeKey;
        this.entityId = entityId;
        this.rootNodeName = rootNodeName;
    }

    public void setQFilters(QFilter[] qFilters) {
        this.qFilters = qFilters;
    }

    /**
     * Replaces the tree's nodes with the selected records under the expanded root; returns their ids.
     */
    public String constructorTreeData(boolean showNumber) {
        return constructorTreeData(showNumber, "");
    }

    /**
     * As constructorTreeData(showNumber); with a search text every node is expanded and the first
     * node whose text holds it gets the focus.
     */
    public String constructorTreeData(boolean showNumber, String searchText) {
        DynamicObject[] records = BusinessDataServiceHelper.load(entityId, "number,name,parent", qFilters, "number");
        TreeNode root = newNode(ROOT_ID, rootNodeName);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            String name = record.getString("name");
            String text = showNumber ? record.getString("number") + " " + name : name;
            TreeNode node = newNode(record.getPkValue().toString(), text);
            node.setParentid(String.valueOf(record.getLong("parent_id")));
            nodes.put(node.getId(), node);
        }
        BillListUtil.hangNodes(root, nodes);
        TreeView treeView = view.getControl(treeKey);
        treeView.deleteAllNodes();
        treeView.addNode(root);
        treeView.expand(ROOT_ID);
        if (searchText != null && !searchText.isEmpty()) {
            nodes.keySet().forEach(treeView::expand);
            nodes.values().stream().filter(node -> node.getText().contains(searchText)).findFirst()
                    .ifPresent(treeView::focusNode);
        }
        return String.join(",", nodes.keySet());
    }

    private static TreeNode newNode(String id, String text) {
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setText(text);
        return node;
    }
}
