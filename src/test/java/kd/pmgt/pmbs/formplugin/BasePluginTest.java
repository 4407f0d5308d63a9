/*
 * Runs the base plugins' behaviour through Host, starting each test from a reset with org 100 and
 * orgs 200 and 300 set under it. Users are created with a main org followed by their departments,
 * then logged in at an org, before bill and list views are opened. The tests check the create-org
 * default and its lock, the create-org lookup, the close prompt and the group-user check. The
 * three nested plugins switch that check on for the bill, list and tree-list bases, and
 * Host.extend or extendList attaches them to a single form.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.pmgt.pmbs.formplugin.base.AbstractPmgtTreeListPlugin;

/**
 * The bases' jobs, run through the budget item bill and the budget stage list.
 */
public class BasePluginTest {

    /**
     * Attached to pmbs_budgetitem only in groupUserCheckAuditsTheBillOfAUserOutsideTheRootOrg.
     */
    public static class GroupCheckedBillPlugin extends AbstractPmbsBillPlugin {
        @Override
        protected boolean needValidateGroupUserPermission() {
            return true;
        }
    }

    public static class GroupCheckedListPlugin extends AbstractPmbsListPlugin {
        @Override
        protected boolean needValidateGroupUserPermission() {
            return true;
        }
    }

    /**
     * Extends the tree-list base directly, so the test can compare its refusal tip with the list
     * base's tip.
     */
    public static class GroupCheckedTreeListPlugin extends AbstractPmgtTreeListPlugin {
        @Override
        protected boolean needValidateGroupUserPermission() {
            return true;
        }
    }

    /**
     * Resetting Host first keeps the users, logins and saved records of one test from reaching the
     * next.
     */
    @Before
    public void setUp() {
        Host.reset();
        Host.org(100L, "group", 0L);
        Host.org(200L, "branch", 100L);
        Host.org(300L, "plant", 100L);
    }

    /**
     * Maps an empty createorg to 0 so assertEquals can compare plain longs.
     */
    private static long createOrgId(BillView view) {
        DynamicObject createOrg = (DynamicObject) view.getModel().getValue("createorg");
        return createOrg == null ? 0L : (Long) createOrg.getPkValue();
    }

    /**
     * User 1 has departments 200 and 300 and logs in at 300, which is among them, so the default
     * is 300 and no enabled state is set. User 2 has only department 200 and logs in at 300, so
     * the default falls back to main org 100, locked because there is a single department.
     */
    @Test
    public void newBillTakesTheLoginOrgAmongTheCreatorsDepartmentsElseTheMainOrgLockedForOneDepartment() {
        Host.user(1L, "zhang", 100L, 200L, 300L);
        Host.user(2L, "li", 100L, 200L);
        Host.login(1L, 300L);
        BillView view = Host.newBill("pmbs_budgetitem");
        assertEquals(300L, createOrgId(view));
        assertNull(view.isEnabled("createorg"));

        Host.login(2L, 300L);
        view = Host.newBill("pmbs_budgetitem");
        assertEquals(100L, createOrgId(view));
        assertEquals(Boolean.FALSE, view.isEnabled("createorg"));
    }

    /**
     * Both records already exist when opened, the second with status "C". Neither gets a createorg
     * default, and the audited one gets no enabled state either.
     */
    @Test
    public void savedOrAuditedBillsGetNoDefault() {
        Host.user(1L, "li", 100L, 200L);
        Host.login(1L, 200L);
        DynamicObject saved = Host.save("pmbs_budgetitem", "number", "01", "creator", 1L);
        DynamicObject audited = Host.save("pmbs_budgetitem", "number", "02", "creator", 1L, "status", "C");

        assertEquals(0L, createOrgId(Host.openBill("pmbs_budgetitem", saved.getPkValue())));
        BillView auditedView = Host.openBill("pmbs_budgetitem", audited.getPkValue());
        assertEquals(0L, createOrgId(auditedView));
        assertNull(auditedView.isEnabled("createorg"));
    }

    /**
     * User 1's only department is 200, so the lookup lists just 200. User 2 is given no
     * department, so the lookup is empty.
     */
    @Test
    public void createOrgLookupListsOnlyTheCurrentUsersDepartmentsAndNothingWithoutOne() {
        Host.user(1L, "wang", 100L, 200L);
        Host.user(2L, "zhao", 100L);
        Host.login(1L, 200L);
        assertEquals(Arrays.asList(200L), createOrgLookup());
        Host.login(2L, 100L);
        assertTrue(createOrgLookup().isEmpty());
    }

    /**
     * Each call opens a fresh new bill and returns the row keys of its createorg lookup, in list
     * order.
     */
    private static List<Object> createOrgLookup() {
        ListView lookup = (ListView) Host.newBill("pmbs_budgetitem").<BasedataEdit>getControl("createorg").clickF7();
        List<Object> pks = new ArrayList<>();
        lookup.getRows().forEach(row -> pks.add(row.pk));
        return pks;
    }

    /**
     * The default value set on a new bill does not count as a change, so closing it raises no
     * confirm. Setting number does count: it raises the DATA_CHANGED confirm and keeps the view
     * open.
     */
    @Test
    public void closingAfterTheDefaultDoesNotAskToSave() {
        Host.user(1L, "li", 100L, 200L);
        Host.login(1L, 200L);
        BillView view = Host.newBill("pmbs_budgetitem");

        view.close();

        assertTrue(view.getConfirms().isEmpty());
        assertTrue(view.isClosed());

        BillView edited = Host.newBill("pmbs_budgetitem");
        edited.setValue("number", "03");
        edited.close();
        assertEquals(FormView.DATA_CHANGED, edited.getConfirms().get(0).message);
        assertFalse(edited.isClosed());
    }

    /**
     * User 1's main org is 200, outside root org 100, and their new bill comes up with status "C".
     * User 2 at 100 keeps "A".
     */
    @Test
    public void groupUserCheckAuditsTheBillOfAUserOutsideTheRootOrg() {
        Host.extend("pmbs_budgetitem", GroupCheckedBillPlugin.class);
        Host.user(1L, "li", 200L, 200L);
        Host.user(2L, "zhao", 100L, 100L);

        Host.login(1L, 200L);
        assertEquals("C", Host.newBill("pmbs_budgetitem").getModel().getValue("status"));
        Host.login(2L, 100L);
        assertEquals("A", Host.newBill("pmbs_budgetitem").getModel().getValue("status"));
    }

    /**
     * Disable is refused on both lists, and each list shows its own tip. The plain list ends with
     * one tip even though refresh also ran, so refresh is not refused. Both records keep enable
     * "1".
     */
    @Test
    public void groupUserCheckRefusesListedOperationsOnListAndTreeList() {
        Host.extendList("pmbs_projectstage", GroupCheckedListPlugin.class);
        Host.extendList("pmbs_budgetstage", GroupCheckedTreeListPlugin.class);
        Host.user(1L, "li", 200L, 200L);
        Host.login(1L, 200L);
        DynamicObject projectStage = Host.save("pmbs_projectstage", "number", "101", "name", "design");
        DynamicObject budgetStage = Host.save("pmbs_budgetstage", "number", "101", "name", "design");

        ListView list = Host.openList("pmbs_projectstage");
        list.select(0);
        list.invokeOperation("disable");
        list.invokeOperation("refresh");
        ListView treeList = Host.openList("pmbs_budgetstage");
        treeList.select(0);
        treeList.invokeOperation("disable");

        assertEquals(Arrays.asList("失败！没有操作权限。"), list.getTips());
        assertEquals(Arrays.asList("集团根组织下用户才有操作权限。"), treeList.getTips());
        assertEquals("1", Store.find("pmbs_projectstage", projectStage.getPkValue()).getString("enable"));
        assertEquals("1", Store.find("pmbs_budgetstage", budgetStage.getPkValue()).getString("enable"));
    }
}
