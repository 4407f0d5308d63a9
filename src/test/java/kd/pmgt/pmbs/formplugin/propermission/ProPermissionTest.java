/*
 * Checks the project permission record bill pmbs_propermission. It covers its list beside an org
 * tree, the org default for new records, the user and excluded-project lookups, the name strings
 * filled from picks, the user view operation and the user project view form. setUp resets Host,
 * registers projects, roles and per-project status records, then builds the org tree, projects,
 * users, admin ranges and four permission records. Each test opens views and drives them, and
 * checks stored state through Store.
 */
package kd.pmgt.pmbs.formplugin.propermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * Project permission records in an org tree: group 100 over org A (101, with department 103 of pattern 2 under it)
 * and org B (102). Projects by department: pA1, pA2, pA4 in 101, pA3 in 103, pB1 in 102; pA4's status is another.
 * Users amy (11, in 101), ben (12, in 102), cat (13, in 103), dan (14, in none); admin 7 administers every org,
 * admin 8 org A. Records: amy in 101 with subordinates less pA2; ben in 101; ben in 101 with subordinates,
 * disabled; cat in 102.
 */
public class ProPermissionTest {

    private static final String BILL = "pmbs_propermission";

    private long pA1;
    private long pA2;
    private long pA3;
    private long pA4;
    /**
     * The record pks are kept so that tests can find rows with rowOf, whatever the list's order.
     */
    private Object amyRecord;
    private Object benRecord;
    private Object disabledRecord;

    @Before
    public void setUp() {
        Host.reset();
        Host.register("{\"id\": \"bd_project\", \"fields\": {\"name\": \"text\", \"department\": \"basedata bos_org\"}}");
        Host.register("{\"id\": \"pmas_role\", \"fields\": {\"name\": \"text\"}}");
        // Every project gets one status row with stage 1. pA4 alone has status 2, and the project
        // view leaves it out of every result.
        Host.register("{\"id\": \"pmas_prostatus\", \"fields\": {\"project\": \"basedata bd_project\", \"projectstage\": \"long\", \"projectstatus\": \"long\"}}");
        Host.save("bos_org", "id", 100L, "number", "group", "name", "group");
        Host.org(101L, "org A", 100L);
        Host.org(102L, "org B", 100L);
        // Department 103 is saved with a parent and an orgpattern instead of through Host.org; the
        // tree places it under 101.
        Host.save("bos_org", "id", 103L, "name", "dept A1", "parent", 101L, "orgpattern", 2L);
        pA1 = project("pA1", 101L, 1L);
        pA2 = project("pA2", 101L, 1L);
        pA3 = project("pA3", 103L, 1L);
        pA4 = project("pA4", 101L, 2L);
        project("pB1", 102L, 1L);
        Host.user(11L, "amy", 101L, 101L);
        Host.user(12L, "ben", 102L, 102L);
        Host.user(13L, "cat", 101L, 103L);
        Host.user(14L, "dan", 100L);
        Host.adminUser(7L, 100L, 101L, 102L, 103L);
        Host.adminUser(8L, 101L);
        // The record holds the excluded project and role names as plain text, beside the
        // exclusionproj row holding pA2's id.
        DynamicObject amy = Host.save(BILL, "user", 11L, "org", 101L, "issubordinate", true, "excluprojstr", "pA2", "rolesstr", "manager");
        Host.addRow(amy, "exclusionproj", "fbasedataid", pA2);
        amyRecord = amy.getPkValue();
        benRecord = Host.save(BILL, "user", 12L, "org", 101L).getPkValue();
        // A second record for ben in the same org, with subordinates but disabled. Deletion
        // refuses it, and ben's project view still shows a single record row.
        disabledRecord = Host.save(BILL, "user", 12L, "org", 101L, "issubordinate", true, "enable", false).getPkValue();
        Host.save(BILL, "user", 13L, "org", 102L);
    }

    private static long project(String name, long department, long status) {
        long project = (Long) Host.save("bd_project", "name", name, "department", department).getPkValue();
        // Each project's status row is saved right after the project so that it can refer to the
        // new pk.
        Host.save("pmas_prostatus", "project", project, "projectstage", 1L, "projectstatus", status);
        return project;
    }

    private static List<String> names(FormView list, String entity) {
        List<String> names = new ArrayList<>();
        ((ListView) list).getRows().forEach(row -> names.add(Store.find(entity, row.pk).getString("name")));
        // Sorted so that the assertions do not depend on the lookup's row order.
        Collections.sort(names);
        return names;
    }

    private static List<String> lookup(BillView view, String field, String entity) {
        return names(view.<BasedataEdit>getControl(field).clickF7(), entity);
    }

    private static List<String> entryNames(FormView view, String entry, String field) {
        List<String> names = new ArrayList<>();
        // Reads the name of the basedata value held in each entry row, in entry order.
        view.getModel().getEntryEntity(entry).forEach(row -> names.add(row.getDynamicObject(field).getString("name")));
        return names;
    }

    @Test
    public void listBesideTheOrgTreeShowsTheChosenOrgsRecordsAndRefusesToDeleteADisabledOne() {
        ListView list = Host.openList(BILL);
        TreeView tree = list.getControl("treeview");
        assertEquals("101", tree.getNode("103").getParentid());
        // With nothing chosen in the tree, all four records are listed.
        assertEquals(4, list.getRows().size());
        tree.click("102");
        assertEquals(1, list.getRows().size());
        tree.click("101");
        // Org 101 holds amy's record and both of ben's; 102 holds only cat's.
        assertEquals(3, list.getRows().size());

        list.select(list.rowOf(benRecord), list.rowOf(disabledRecord));
        list.invokeOperation("delete");
        // The disabled record in the selection blocks the whole delete: the message names its user
        // and org, and ben's enabled record is kept.
        assertEquals(Arrays.asList("人员：ben和组织：org A是禁用状态，无法删除。"), list.getErrors());
        assertNotNull(Store.find(BILL, benRecord));
        list.select(list.rowOf(benRecord));
        list.invokeOperation("delete");
        assertNull(Store.find(BILL, benRecord));
        assertEquals(2, list.getRows().size());
        tree.click("001");
        // Clicking node "001" lists the three records left across the orgs.
        assertEquals(3, list.getRows().size());
    }

    @Test
    public void aNewRecordFromTheListTakesTheOrgChosenInTheTree() {
        ListView list = Host.openList(BILL);
        list.<TreeView>getControl("treeview").click("102");
        list.invokeOperation("new");
        BillView bill = (BillView) list.getChildren().get(0);
        // The new bill opens as a child of the list and takes org 102, the node chosen in the
        // tree.
        assertEquals(102L, bill.getModel().getDataEntity().getLong("org_id"));
    }

    @Test
    public void theUserLookupFollowsTheAdminRangeAndPatternAndTheProjectLookupTheOrgsProjects() {
        Host.login(7L, 100L);
        // Admin 7 covers every org and sees amy, ben and cat; dan is not offered.
        assertEquals(Arrays.asList("amy", "ben", "cat"), lookup(Host.newBill(BILL), "user", "bos_user"));
        Host.appParameter("pmbs", "openpersonseparate", true);
        Host.systemParameter("pmbs", 101L, "personseparate", "2");
        Host.login(8L, 101L);
        // With person separation on and pattern "2" on org 101, admin 8 sees only cat, who sits in
        // department 103.
        assertEquals(Arrays.asList("cat"), lookup(Host.newBill(BILL), "user", "bos_user"));
        Host.login(11L, 101L);
        BillView view = Host.newBill(BILL);
        // amy is no admin, so her user lookup is empty.
        assertEquals(Collections.emptyList(), lookup(view, "user", "bos_user"));

        view.setValue("org", 101L);
        // Without subordinates the lookup only offers projects whose department is 101. Status
        // does not filter here, so pA4 is listed.
        assertEquals(Arrays.asList("pA1", "pA2", "pA4"), lookup(view, "exclusionproj", "bd_project"));
        view.setValue("issubordinate", true);
        // With subordinates set, pA3 from department 103 is added.
        assertEquals(Arrays.asList("pA1", "pA2", "pA3", "pA4"), lookup(view, "exclusionproj", "bd_project"));
    }

    @Test
    public void pickingExcludedProjectsAndRolesFillsTheirNames() {
        BillView view = Host.newBill(BILL);
        view.setValue("org", 101L);
        ListView projects = (ListView) view.<BasedataEdit>getControl("exclusionproj").clickF7();
        projects.select(projects.rowOf(pA1), projects.rowOf(pA2));
        projects.invokeOperation("returndata");
        // The picked names are joined with commas and no spaces.
        assertEquals("pA1,pA2", view.getModel().getValue("excluprojstr"));
        Object manager = Host.save("pmas_role", "name", "manager").getPkValue();
        Object viewer = Host.save("pmas_role", "name", "viewer").getPkValue();
        view.setValue("roles", Arrays.asList(manager, viewer));
        assertEquals("manager,viewer", view.getModel().getValue("rolesstr"));
        view.setValue("roles", null);
        // Clearing the roles leaves an empty string, not null.
        assertEquals("", view.getModel().getValue("rolesstr"));
    }

    @Test
    public void userViewOrAUserNameOpensThatUsersProjectView() {
        ListView list = Host.openList(BILL);
        list.invokeOperation("userview");
        list.select(0, 1);
        list.invokeOperation("userview");
        // With no row selected, and then with two rows, each attempt only adds a tip and opens no
        // view.
        assertEquals(Arrays.asList("请选择人员。", "只能选中单个人员查看维度。"), list.getTips());
        assertEquals(0, list.getChildren().size());

        list.select(list.rowOf(amyRecord));
        list.invokeOperation("userview");
        list.clickHyperLink("user_name", list.rowOf(benRecord));
        assertEquals(2, list.getChildren().size());
        for (int i = 0; i < 2; i++) {
            FormView view = list.getChildren().get(i);
            assertEquals("pmbs_userprojview", view.getFormShowParameter().getFormId());
            // Both views get org 101 from the records they were opened from: amy's through
            // userview and ben's through the user name link.
            assertEquals(101L, view.getFormShowParameter().getCustomParam("org"));
            assertEquals(i == 0 ? 11L : 12L, view.getModel().getDataEntity().getLong("user_id"));
        }
    }

    @Test
    public void theProjectViewListsTheUsersRecordsAndProjectsAndReloadsForAnotherUser() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmbs_userprojview");
        parameter.setCustomParam("userid", 11L);
        parameter.setCustomParam("org", 101L);
        FormView view = Host.open(parameter);
        DynamicObject row = view.getModel().getEntryRowEntity("userexclusions", 0);
        assertEquals(1, view.getModel().getEntryRowCount("userexclusions"));
        assertEquals("pA2", row.getString("excluprojstr"));
        assertEquals("manager", row.getString("rolestr"));
        // amy's record is for 101 with subordinates and excludes pA2. This gives pA1 and pA3 from
        // department 103; pA4 is left out for its status.
        assertEquals(Arrays.asList("pA1", "pA3"), entryNames(view, "prolist", "projnum"));

        view.setValue("user", 12L);
        // ben has two records in 101, one of them disabled, yet only one row is shown.
        assertEquals(1, view.getModel().getEntryRowCount("userexclusions"));
        // ben's record has no subordinates, so pA3 drops out; pA2 is not excluded for him, and pA4
        // is left out for its status.
        assertEquals(Arrays.asList("pA1", "pA2"), entryNames(view, "prolist", "projnum"));
        view.setValue("user", null);
        // Clearing the user empties the project entry.
        assertEquals(0, view.getModel().getEntryRowCount("prolist"));
    }
}
