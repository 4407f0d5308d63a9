/*
 * Checks two behaviours of the budget item bill. Before each test the host is reset, group org 100
 * gets branch org 200 beneath it, and user 1 is logged in to org 100. Creating a new bill from an
 * open item should carry over that item's parent and start unsaved; from a top-level item it
 * should carry no parent. The cost item lookup should offer only leaf cost items whose dimension
 * and creating org the user may view. Once the user is a super user, the lookup offers every leaf
 * item.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/**
 * The budget item bill: new items keep the parent, and the cost item lookup.
 */
public class BudgetItemEditTest {

    @Before
    public void setUp() {
        Host.reset();
        Host.org(100L, "group", 0L);
        Host.org(200L, "branch", 100L);
        Host.user(1L, "li", 100L, 100L);
        Host.login(1L, 100L);
    }

    @Test
    public void newFromAnItemKeepsItsParent() {
        DynamicObject root = Host.save("pmbs_budgetitem", "number", "01", "name", "cost", "level", 1);
        DynamicObject child = Host.save("pmbs_budgetitem", "number", "0101", "name", "labour", "level", 2, "parent", root.getPkValue());
        BillView view = Host.openBill("pmbs_budgetitem", child.getPkValue());

        view.invokeOperation("new");

        DynamicObject parent = (DynamicObject) view.getModel().getValue("parent");
        assertEquals(root.getPkValue(), parent.getPkValue());
        // An id of 0 means the model now holds an unsaved record, not the child it was opened
        // from.
        assertEquals(0L, view.getModel().getDataEntity().getLong("id"));

        BillView rootView = Host.openBill("pmbs_budgetitem", root.getPkValue());
        rootView.invokeOperation("new");
        // The root item has no parent of its own, so a new item started from it gets none.
        assertNull(rootView.getModel().getValue("parent"));
    }

    @Test
    public void costItemLookupOffersLeafItemsOfPermittedDimensionsAndOrgs() {
        DynamicObject own = Host.save("pmbs_cost_dimension", "number", "D1", "name", "own", "createorg", 100L);
        DynamicObject other = Host.save("pmbs_cost_dimension", "number", "D2", "name", "other", "createorg", 200L);
        DynamicObject leaf = Host.save("pmbs_costitem", "number", "C1", "isleaf", true, "costdimension", own.getPkValue(), "createorg", 100L);
        Host.save("pmbs_costitem", "number", "C2", "isleaf", false, "costdimension", own.getPkValue(), "createorg", 100L);
        DynamicObject otherDimension = Host.save("pmbs_costitem", "number", "C3", "isleaf", true, "costdimension", other.getPkValue(), "createorg", 100L);
        DynamicObject otherOrg = Host.save("pmbs_costitem", "number", "C4", "isleaf", true, "costdimension", own.getPkValue(), "createorg", 200L);
        // Rights are granted only at org 100, so dimension D2 and cost item C4, both created in
        // org 200, fall outside what user 1 may view.
        Host.grant(1L, "pmbs_cost_dimension", "view", 100L);
        Host.grant(1L, "pmbs_costitem", "view", 100L);

        BillView view = Host.newBill("pmbs_budgetitem");
        ListView lookup = (ListView) view.<BasedataEdit>getControl("costitem").clickF7();
        // Of the four cost items only C1 passes every rule: C2 is not a leaf, C3 belongs to
        // dimension D2 and C4 was created in org 200.
        assertEquals(Arrays.asList(leaf.getPkValue()), pks(lookup));

        // As super user the dimension and org limits no longer apply, but the non-leaf C2 stays
        // out, so the leaf rule holds whatever the user's rights.
        Host.superUser(1L);
        lookup = (ListView) view.<BasedataEdit>getControl("costitem").clickF7();
        assertEquals(Arrays.asList(leaf.getPkValue(), otherDimension.getPkValue(), otherOrg.getPkValue()), pks(lookup));
    }

    /**
     * Collects the primary keys of the lookup rows in display order, which the assertions compare
     * as ordered lists.
     */
    private static List<Object> pks(ListView list) {
        List<Object> pks = new ArrayList<>();
        list.getRows().forEach(row -> pks.add(row.pk));
        return pks;
    }
}
