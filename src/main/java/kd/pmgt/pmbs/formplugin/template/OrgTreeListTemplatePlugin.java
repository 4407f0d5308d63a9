/*
 * The template of a list shown beside an organization tree (control "treeview"): the tree holds
 * the orgs under one root node, a click on an org shows the list's records of that org (the root
 * node shows them all), and a new bill opened from the list gets the chosen org as custom
 * parameter "orgId".
 */
package kd.pmgt.pmbs.formplugin.template;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.helper.ConstructorTreeDataHelper;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

public class OrgTreeListTemplatePlugin extends AbstractPmgtTreeListPlugin implements TreeNodeClickListener {

    private static final String TREE_VIEW = "treeview";
    private static final String ORG = "org";
    private static final String ORG_ID = "orgId";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        new ConstructorTreeDataHelper(this.getView(), TREE_VIEW, "bos_org", ResManager.loadKDString("组织", "OrgTreeListTemplatePlugin_0", "pmgt-pmbs-formplugin", new Object[0])).constructorTreeData(false);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = String.valueOf(evt.getNodeId());
        this.getPageCache().put(ORG_ID, ConstructorTreeDataHelper.ROOT_ID.equals(nodeId) ? null : nodeId);
        ((IListView) this.getView()).refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String orgId = this.getPageCache().get(ORG_ID);
        if (orgId != null) {
            e.getQFilters().add(new QFilter(ORG, "=", Long.valueOf(orgId)));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        String orgId = this.getPageCache().get(ORG_ID);
        e.getParameter().setCustomParam(ORG_ID, orgId == null ? null : Long.valueOf(orgId));
    }
}
