/*
 * Shows a fixed list of message variables as a tree and, when message editing is enabled, inserts
 * a clicked variable into the message text of the current tab. The click listener is attached in
 * initialize, and the tree is built when new data is created. Each click reads a flag from the
 * page cache to decide whether to act, then hands the current tab key and the node id to the
 * helper, which does the text update on the view.
 */
package kd.pmgt.pmbs.formplugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.pmgt.pmbs.business.helper.FieldRegisterMsgTreeHelper;
import kd.pmgt.pmbs.formplugin.AbstractPmbsFormPlugin;

/**
 * 变量注册表的变量列表界面
 */
public class FieldRegisterMsgTreeFromPlugin extends AbstractPmbsFormPlugin implements TreeNodeClickListener {
    /**
     * Key of the tree control looked up both when registering the listener and when building the
     * nodes.
     */
    private final static String MSG_TREE = "treeviewmessage";

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        Tab tab = this.getControl("msgtabap");
        String currentTab = tab.getCurrentTab();
        // Node ids are the variable keys such as ProjectNumber, so the id is what gets inserted.
        String nodeId = String.valueOf(evt.getNodeId());
        String enableModifyMsg = this.getPageCache().get("cacheenablemodifymsg");
        // Insertion happens only when the cached flag reads true in any letter case; a missing
        // flag or any other value makes clicks do nothing.
        if (enableModifyMsg != null && StringUtils.equalsIgnoreCase(enableModifyMsg,"true")){
            // The helper picks the text to update from the active tab key, then inserts the node
            // id into it on the view.
            String toUpdateText = FieldRegisterMsgTreeHelper.getUpdateText(currentTab);

            FieldRegisterMsgTreeHelper.insertStrToText(getView(),nodeId,toUpdateText);
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        // The null check lets the form open when the tree control is absent.
        TreeView msgTreeView = this.getView().getControl(MSG_TREE);
        if (msgTreeView != null) {
            msgTreeView.addTreeNodeClickListener(this);
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The tree is filled only for newly created data, so each new page starts with the full
        // list.
        initTreeViewMessage();
    }


    private void initTreeViewMessage() {

        // The root node with id 1 is not added itself; only its children are added, and the root
        // id is then expanded.
        TreeNode rootNode = new TreeNode();
        rootNode.setId("1");
        rootNode.setText(ResManager.loadKDString("变量列表","FieldRegisterMsgTreeFromPlugin_0",
                "pmgt-pmbs-formplugin", new Object[0]));

        List<TreeNode> childList = new ArrayList<>();

        // Each label is the localized name with the key appended, so this node shows
        // 项目编号(ProjectNumber).
        childList.add(buildTreeNode("ProjectNumber",
                String.format(ResManager.loadKDString("项目编号(%s)","FieldRegisterMsgTreeFromPlugin_12",
                        "pmgt-pmbs-formplugin", new Object[0]), "ProjectNumber")));
        childList.add(buildTreeNode("ProjectName",
                String.format(ResManager.loadKDString("项目名称(%s)","FieldRegisterMsgTreeFromPlugin_1",
                        "pmgt-pmbs-formplugin", new Object[0]), "ProjectName")));
        childList.add(buildTreeNode("BudgetItemNumber",
                String.format(ResManager.loadKDString("预算项编号(%s)","FieldRegisterMsgTreeFromPlugin_2",
                        "pmgt-pmbs-formplugin", new Object[0]), "BudgetItemNumber")));
        childList.add(buildTreeNode("BudgetItemName",
                String.format(ResManager.loadKDString("预算项名称(%s)","FieldRegisterMsgTreeFromPlugin_3",
                        "pmgt-pmbs-formplugin", new Object[0]), "BudgetItemName")));
        childList.add(buildTreeNode("OccupancyReminderBalance",
               String.format( ResManager.loadKDString("占用提醒余额(%s)","FieldRegisterMsgTreeFromPlugin_4",
                        "pmgt-pmbs-formplugin", new Object[0]),"OccupancyReminderBalance")));
        childList.add(buildTreeNode("OccupancyBalance",
                String.format(ResManager.loadKDString("占用余额(%s)","FieldRegisterMsgTreeFromPlugin_5",
                        "pmgt-pmbs-formplugin", new Object[0]),"OccupancyBalance")));
        childList.add(buildTreeNode("UsageReminderBalance",
                String.format(ResManager.loadKDString("使用提醒余额(%s)","FieldRegisterMsgTreeFromPlugin_6",
                        "pmgt-pmbs-formplugin", new Object[0]),"UsageReminderBalance")));
        childList.add(buildTreeNode("UsageBalance",
                String.format(ResManager.loadKDString("使用余额(%s)","FieldRegisterMsgTreeFromPlugin_7",
                        "pmgt-pmbs-formplugin", new Object[0]), "UsageBalance")));
        childList.add(buildTreeNode("ExceedOccupancyReminderAmount",
                String.format(ResManager.loadKDString("超占用提醒金额(%s)","FieldRegisterMsgTreeFromPlugin_8",
                        "pmgt-pmbs-formplugin", new Object[0]),"ExceedOccupancyReminderAmount")));
        childList.add(buildTreeNode("ExceedOccupancyAmount",
                String.format(ResManager.loadKDString("超占用金额(%s)","FieldRegisterMsgTreeFromPlugin_9",
                        "pmgt-pmbs-formplugin", new Object[0]),"ExceedOccupancyAmount")));
        childList.add(buildTreeNode("ExceedUsageReminderAmount",
                String.format(ResManager.loadKDString("超使用提醒金额(%s)","FieldRegisterMsgTreeFromPlugin_10",
                        "pmgt-pmbs-formplugin", new Object[0]),"ExceedUsageReminderAmount")));
        childList.add(buildTreeNode("ExceedUsageAmount",
                String.format(ResManager.loadKDString("超使用金额(%s)","FieldRegisterMsgTreeFromPlugin_11",
                        "pmgt-pmbs-formplugin", new Object[0]),"ExceedUsageAmount")));
        rootNode.setChildren(childList);

        // Existing nodes are removed first so repeated builds do not duplicate entries.
        TreeView treeView = this.getView().getControl(MSG_TREE);
        // 消息树删除所有子节点
        treeView.deleteAllNodes();
        // 消息列表设置子节点数据
        for (TreeNode child : childList) {
            treeView.updateNode(child);
            treeView.addNode(child);
        }
        // 展开根节点
        treeView.expand(rootNode.getId());
    }

    /**
     * Builds a node whose id is the variable key and whose text is the display label; no parent id
     * is set here.
     */
    public TreeNode buildTreeNode(String id, String text) {
        TreeNode treeNode = new TreeNode();
        treeNode.setId(id);
        treeNode.setText(text);
        return treeNode;
    }
}
