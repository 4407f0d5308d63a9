/*
 * The tree of registered bills from pmbs_structofbill: a root over the top nodes (inside and outer
 * bills), their clouds, applications and bills. Each node's data carries id, number, billType,
 * isFromOuter and, for bills, the control settings formulajson, controltarget and initstatus.
 */
package kd.pmgt.pmbs.common.tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;

public class BillListUtil {

    /**
     * 根节点 id
     */
    public static final String ROOT_ID = "0";

    /**
     * The whole tree under a root node (id "0"); nodes whose parent is missing hang under the root.
     */
    public TreeNode getUserBillTree() {
        TreeNode root = node(ROOT_ID, null, ResManager.loadKDString("单据", "BillListUtil_0", "pmgt-pmbs-common"), "ROOT",
                EventBillTreeTypeEnum.ROOT.getNumber());
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        DynamicObject[] records = BusinessDataServiceHelper.load("pmbs_structofbill",
                "number,name,parent,billtype,isfromouter,formulajson,controltarget,initstatus", new QFilter[0], "id");
        for (DynamicObject record : records) {
            String id = record.getString("id");
            TreeNode node = node(id, record.getString("parent"), record.getString("name"),
                    record.getString("number"), record.getString("billtype"));
            Map<String, String> data = (Map<String, String>) node.getData();
            data.put("isFromOuter", String.valueOf(record.getBoolean("isfromouter")));
            if (EventBillTreeTypeEnum.BILL.getNumber().equals(record.getString("billtype"))) {
                data.put("formulajson", record.getString("formulajson") == null ? "" : record.getString("formulajson"));
                data.put("controltarget", record.getString("controltarget"));
                data.put("initstatus", record.getString("initstatus"));
            }
            nodes.put(id, node);
        }
        hangNodes(root, nodes);
        return root;
    }

    /**
     * Hangs each node of the map (by id) under the node its parent id names, else under the root, and
     * sets its parent id to that of the node it hangs under.
     */
    public static void hangNodes(TreeNode root, Map<String, TreeNode> nodes) {
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.getOrDefault(node.getParentid(), root);
            node.setParentid(parent.getId());
            if (parent.getChildren() == null) {
                parent.setChildren(new ArrayList<>());
            }
            parent.getChildren().add(node);
        }
    }

    private static TreeNode node(String id, String parentId, String text, String number, String billType) {
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setParentid(parentId);
        node.setText(text);
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("number", number);
        data.put("billType", billType);
        node.setData(data);
        return node;
    }

    /**
     * The first bill node, depth first, or null.
     */
    public static TreeNode getFirstBillNode(TreeNode node) {
        if (node == null) {
            return null;
        }
        if (EventBillTreeTypeEnum.BILL.getNumber().equals(((Map<String, String>) node.getData()).get("billType"))) {
            return node;
        }
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                TreeNode bill = getFirstBillNode(child);
                if (bill != null) {
                    return bill;
                }
            }
        }
        return null;
    }

    /**
     * The node's record with its id, parent, billtype, number and fieldtable, or null.
     */
    public DynamicObject queryFieldTableByID(Long id) {
        return QueryServiceHelper.queryOne("pmbs_structofbill", "id,parent,billtype,number,fieldtable",
                new QFilter[]{new QFilter("id", "=", id)});
    }
}
