/*
 * Checks that the project permission plug-ins, attached to the payment bill and its list at the
 * end of setUp, narrow what users see and may do. They limit the project and contract lookups on
 * the bill, the list's project filter and the list rows, and block bill and list operations. setUp
 * rebuilds the whole Host state: entity metadata as JSON, orgs, users, grants, projects, a status
 * rule, team roles and contracts, with both project-team parameters turned on. Each test then logs
 * in as one user at a time and drives views. OPTIONS and p1 are static because plug-in instances
 * created by Host, not by the test, read or write them.
 */
package kd.pmgt.pmbs.formplugin.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.control.Control;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The project permission plug-ins on another application's bill, pmct_paymentapply (project, org and contract):
 * org 101 has projects p1, p2 (a status blocked for the bill) and p4 (disabled), org
 * 102 has p3. Ann (7) is in p1's team as manager (save, delete) and in p2's as viewer; Bob (8) is in no team; 9 is
 * a super user. Team permission is on and strict unless a test says otherwise.
 */
public class ProjectPermTest {

    /**
     * Every registration, grant and role entry uses this id, so permissions and team roles are all
     * matched against the same bill.
     */
    private static final String BILL = "pmct_paymentapply";
    /**
     * Shared with OptionProbe instances and cleared in setUp, so each test only sees the options
     * of its own operations.
     */
    private static final List<String> OPTIONS = new ArrayList<>();
    /**
     * Static so DefaultProject, a static nested class that Host creates, can read it; setUp sets
     * it before any list opens.
     */
    private static long p1;

    /** Records each operation's ishasright option, after the permission plug-ins set it. */
    public static class OptionProbe extends AbstractListPlugin {
        @Override
        public void initOperateOption(InitOperateOptionEventArgs e) {
            // Adds one entry per operation invocation, whether the operation then succeeds or
            // fails: four saves and one super-user save give the five entries asserted in the bill
            // operation test.
            OPTIONS.add(((FormOperate) e.getSource()).getOption().getVariableValue("ishasright"));
        }
    }

    /** Chooses p1 in the list's project filter when the panel opens. */
    public static class DefaultProject extends AbstractListPlugin {
        @Override
        public void filterContainerInit(FilterContainerInitArgs args) {
            // The filter column takes the project id as a string; if the project.name column were
            // missing, projectColumn would return null and this would throw.
            projectColumn((ListView) getView()).setDefaultValue(String.valueOf(p1));
        }
    }

    private long p2;
    private long p3;
    private long c1;
    private long c3;

    @Before
    public void setUp() {
        // Host keeps static state across tests, so it is reset before any metadata or data is
        // registered again.
        Host.reset();
        OPTIONS.clear();
        Host.register("{\"id\": \"bd_project\", \"fields\": {\"name\": \"text\", \"useorg\": \"basedata bos_org\","
                + " \"prostatus\": \"basedata bd_projectstatus\", \"enable\": \"text\", \"status\": \"text\"}}");
        // The status permission entity: a row naming the bill with ctrltarget DISABLE on a status
        // hides projects in that status from the bill's project lookup. This is why p2 drops out
        // there while it stays in the list filter.
        Host.register("{\"id\": \"bd_projectstatus_perm\", \"fields\": {\"projectstatus\": \"basedata bd_projectstatus\", \"enable\": \"text\"},"
                + " \"entries\": {\"entryentity\": {\"fields\": {\"entityobject\": \"text\", \"ctrltarget\": \"text\"}}}}");
        Host.register("{\"id\": \"pmas_team\", \"fields\": {\"project\": \"basedata bd_project\"},"
                + " \"entries\": {\"entryentity\": {\"fields\": {\"member\": \"basedata bos_user\", \"role\": \"basedata pmas_role\"}}}}");
        Host.register("{\"id\": \"pmas_role\", \"fields\": {\"name\": \"text\"},"
                + " \"entries\": {\"permentry\": {\"fields\": {\"billform\": \"text\", \"operation\": \"text\"}}}}");
        Host.register("{\"id\": \"pmct_outcontract\", \"fields\": {\"name\": \"text\", \"project\": \"basedata bd_project\", \"org\": \"basedata bos_org\"}}");
        // The permissions map ties the save operation to the permission item modify and delete to
        // delete; their captions and the bill name show up in the loose-mode error messages. The
        // list filters give searchPanel and clickFilterF7 their field keys.
        Host.register("{\"id\": \"" + BILL + "\", \"kind\": \"bill\", \"name\": \"付款申请\", \"fields\": {\"billno\": \"text\","
                + " \"org\": \"basedata bos_org\", \"project\": \"basedata bd_project\","
                + " \"contract\": \"basedata pmct_outcontract\"}, \"permissions\": {\"save\": \"modify:修改\", \"delete\": \"delete:删除\"},"
                + " \"list\": {\"columns\": [\"billno\"], \"filters\": {\"org.id\": \"basedata bos_org\", \"project.name\": \"basedata bd_project\"}}}");
        Host.org(100L, "group", 0L);
        Host.org(101L, "org A", 100L);
        Host.org(102L, "org B", 100L);
        Host.user(7L, "ann", 101L);
        Host.user(8L, "bob", 101L);
        Host.user(9L, "root", 100L);
        Host.superUser(9L);
        // Both Ann and Bob may view the bill in org 101, so Bob's list opens; in strict mode it is
        // still empty, while in loose mode this grant alone shows him the org-101 bills.
        for (long user : new long[]{7L, 8L}) {
            Host.grant(user, BILL, "view", 101L);
        }
        Object open = Host.save("bd_projectstatus", "name", "open").getPkValue();
        Object paused = Host.save("bd_projectstatus", "name", "paused").getPkValue();
        p1 = project("p1", 101L, open, "1");
        p2 = project("p2", 101L, paused, "1");
        p3 = project("p3", 102L, open, "1");
        // p4's enable is "0": bill lookups leave it out even for the super user, yet the super
        // user's list filter still offers it.
        project("p4", 101L, open, "0");
        Host.addRow(Host.save("bd_projectstatus_perm", "projectstatus", paused, "enable", "1"), "entryentity",
                "entityobject", BILL, "ctrltarget", "DISABLE");
        // The manager role has permentry rows for save and delete, and the viewer role has none.
        // Ann can therefore save or delete p1 bills but not p2 bills.
        Object manager = role("manager", "save", "delete");
        Object viewer = role("viewer");
        Host.addRow(Host.save("pmas_team", "project", p1), "entryentity", "member", 7L, "role", manager);
        Host.addRow(Host.save("pmas_team", "project", p2), "entryentity", "member", 7L, "role", viewer);
        // c1 is tied to p1 and c2 to p3; c3 and c4 have no project and sit in orgs 101 and 102.
        // With no project chosen, Ann's contract lookup gives c1 and c3; with p1 chosen it gives
        // c1 only.
        c1 = (Long) Host.save("pmct_outcontract", "name", "c1", "project", p1, "org", 101L).getPkValue();
        Host.save("pmct_outcontract", "name", "c2", "project", p3, "org", 102L);
        c3 = (Long) Host.save("pmct_outcontract", "name", "c3", "org", 101L).getPkValue();
        Host.save("pmct_outcontract", "name", "c4", "org", 102L);
        // enableproteamperm switches the checks on; teamperm true selects strict mode, in which
        // org permission alone does not admit a user.
        Host.appParameter("pmbs", "enableproteamperm", true);
        Host.appParameter("pmbs", "teamperm", true);
        // The edit and list plug-ins are attached here; tests add probe plug-ins with later extend
        // calls.
        Host.extend(BILL, ProjectPermEditPlugin.class);
        Host.extendList(BILL, ProjectPermListPlugin.class);
    }

    private static long project(String name, long org, Object status, String enable) {
        // Every project gets status "C"; the generated pk is unboxed to long for the callers.
        return (Long) Host.save("bd_project", "name", name, "useorg", org, "prostatus", status, "enable", enable, "status", "C").getPkValue();
    }

    private static Object role(String name, String... operations) {
        DynamicObject role = Host.save("pmas_role", "name", name);
        for (String operation : operations) {
            // One permentry row per operation name, each bound to this bill.
            Host.addRow(role, "permentry", "billform", BILL, "operation", operation);
        }
        return role.getPkValue();
    }

    /** A bill; one without a project never had one (its project reads as 0). */
    private static DynamicObject bill(String number, Long project, long org) {
        // The project field is left out rather than saved as null.
        return project == null ? Host.save(BILL, "billno", number, "org", org) : Host.save(BILL, "billno", number, "project", project, "org", org);
    }

    private static long orgOf(BillView view) {
        return view.getModel().getDataEntity().getLong("org_id");
    }

    private static List<String> names(FormView list, String field) {
        List<String> names = new ArrayList<>();
        ((ListView) list).getRows().forEach(row -> names.add(Store.find(((ListView) list).getBillFormId(), row.pk).getString(field)));
        return names;
    }

    private static List<String> lookup(BillView view, String field) {
        // clickF7 returns the lookup's list view; the names are read from its "name" field.
        return names(view.<BasedataEdit>getControl(field).clickF7(), "name");
    }

    private static CommonFilterColumn projectColumn(ListView list) {
        // Scans the common filter items and returns the one for project.name; the others are
        // skipped.
        for (Control column : list.<FilterContainer>getControl("filtercontainerap").getCommonFilterView().getItems()) {
            if ("project.name".equals(((CommonFilterColumn) column).getFieldName())) {
                return (CommonFilterColumn) column;
            }
        }
        return null;
    }

    private static List<String> options(ListView list) {
        List<String> captions = new ArrayList<>();
        for (ComboItem item : projectColumn(list).getComboItems()) {
            captions.add(item.getCaption().toString());
        }
        return captions;
    }

    /**
     * Sorted so that the assertions do not depend on the list's row order.
     */
    private static List<String> billNumbers(ListView list) {
        List<String> numbers = new ArrayList<>();
        list.getRows().forEach(row -> numbers.add(row.data.getString("billno")));
        Collections.sort(numbers);
        return numbers;
    }

    @Test
    public void projectLookupListsPermittedProjectsAndTheContractLookupFollowsTheProject() {
        Host.login(7L, 101L);
        BillView view = Host.newBill(BILL);
        // Only p1: p2 is in the blocked paused status, p3 belongs to another org and team, and p4
        // is disabled.
        assertEquals(Arrays.asList("p1"), lookup(view, "project"));
        assertEquals(Arrays.asList("c1", "c3"), lookup(view, "contract"));
        view.setValue("project", p1);
        assertEquals(Arrays.asList("c1"), lookup(view, "contract"));

        Host.login(8L, 101L);
        // Bob is in no team, so the lookup is empty despite his view grant in 101.
        assertEquals(Collections.emptyList(), lookup(Host.newBill(BILL), "project"));

        Host.login(9L, 101L);
        BillView superView = Host.newBill(BILL);
        // The super user passes team and status rules and sees p1, p2 and p3; p4 stays out because
        // it is disabled. Every contract is offered.
        assertEquals(Arrays.asList("p1", "p2", "p3"), lookup(superView, "project"));
        assertEquals(Arrays.asList("c1", "c2", "c3", "c4"), lookup(superView, "contract"));
    }

    @Test
    public void choosingAProjectSetsItsOrgByTheOrgChangeParameterAndLocksTheOrg() {
        // The parameter is set on org 100, the root above both orgs.
        Host.systemParameter("pmbs", 100L, "orgchange", "0");
        Host.login(7L, 101L);
        BillView view = Host.newBill(BILL);
        assertEquals(Boolean.TRUE, view.isEnabled("org"));
        view.setValue("org", 102L);
        // setValue writes p1 directly, without going through the project lookup, so the org 102
        // chosen just before can conflict with it.
        view.setValue("project", p1);
        // With orgchange "0" the project's use org 101 replaces 102 without a prompt, and the org
        // field is locked.
        assertEquals(101L, orgOf(view));
        assertEquals(Boolean.FALSE, view.isEnabled("org"));
        // Clearing the project unlocks the org field again.
        view.setValue("project", null);
        assertEquals(Boolean.TRUE, view.isEnabled("org"));

        Host.systemParameter("pmbs", 100L, "orgchange", "1");
        view.setValue("org", 102L);
        view.setValue("project", p1);
        // With orgchange "1" the org stays 102 and a single confirmation is raised instead.
        assertEquals(102L, orgOf(view));
        assertEquals(1, view.getConfirms().size());
        view.answer(false);
        assertEquals(102L, orgOf(view));
        // p3 belongs to org 102, the current org; choosing p1 again raises a new confirmation, and
        // answering yes then sets 101 and locks the org.
        view.setValue("project", p3);
        view.setValue("project", p1);
        view.answer(true);
        assertEquals(101L, orgOf(view));
        assertEquals(Boolean.FALSE, view.isEnabled("org"));
    }

    @Test
    public void billOperationsCheckTheTeamRoleAndInLooseModeTheOrgPermission() {
        Host.extend(BILL, OptionProbe.class);
        Object pk = bill("FK-1", p1, 101L).getPkValue();
        Host.login(7L, 101L);
        BillView member = Host.openBill(BILL, pk);
        member.setValue("billno", "FK-1a");
        member.invokeOperation("save");
        assertEquals(Collections.emptyList(), member.getErrors());
        assertEquals("FK-1a", Store.find(BILL, pk).getString("billno"));

        Host.login(8L, 101L);
        BillView outsider = Host.openBill(BILL, pk);
        outsider.invokeOperation("save");
        // Strict mode: Bob's save fails with the team-only message and the bill stays unchanged.
        assertEquals(Arrays.asList("您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权"), outsider.getErrors());
        Host.appParameter("pmbs", "teamperm", false);
        outsider.invokeOperation("save");
        // The view's errors accumulate, so index 1 is the second save. In loose mode the message
        // also names the bill and the "modify" caption from the permissions map.
        assertEquals("您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权或联系管理员添加“付款申请”单据的“修改”权限。", outsider.getErrors().get(1));
        Host.grant(8L, BILL, "modify", 101L);
        outsider.invokeOperation("save");
        // Once Bob has modify in 101, loose mode lets the save through, so no third error is
        // added.
        assertEquals(2, outsider.getErrors().size());

        Host.appParameter("pmbs", "teamperm", true);
        Host.login(9L, 101L);
        BillView superView = Host.openBill(BILL, pk);
        superView.invokeOperation("save");
        assertEquals(Collections.emptyList(), superView.getErrors());
        assertEquals(Arrays.asList("true", "true", "true", "true", "true"), OPTIONS);
    }

    @Test
    public void listProjectFilterOffersPermittedProjectsAndAnOrgSearchDropsTheChosenOne() {
        Host.extendList(BILL, DefaultProject.class);
        Host.login(7L, 101L);
        ListView list = Host.openList(BILL);
        // Ann's filter offers both of her team projects, p2 included, because the status rule only
        // applies to the bill's lookup.
        assertEquals(Arrays.asList("p1", "p2"), options(list));
        assertEquals(Arrays.asList("p1", "p2"), names(list.clickFilterF7("project.name"), "name"));
        // An org search for 101 removes p1, the value DefaultProject chose, from the options and
        // clears the column's defaults.
        list.searchPanel("org.id", 101L);
        assertEquals(Arrays.asList("p2"), options(list));
        assertTrue(projectColumn(list).getDefaultValues().isEmpty());

        Host.login(8L, 101L);
        ListView outsider = Host.openList(BILL);
        assertEquals(Collections.emptyList(), options(outsider));
        assertEquals(Collections.emptyList(), names(outsider.clickFilterF7("project.name"), "name"));

        Host.login(9L, 101L);
        ListView superList = Host.openList(BILL);
        // The super user's filter also offers the disabled p4.
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), options(superList));
        assertEquals(Arrays.asList("p1", "p2", "p3", "p4"), names(superList.clickFilterF7("project.name"), "name"));
    }

    @Test
    public void listShowsBillsOfPermittedProjectsAndOrgs() {
        DynamicObject fk1 = bill("FK-1", p1, 101L);
        DynamicObject fk2 = bill("FK-2", p2, 101L);
        bill("FK-3", p3, 102L);
        DynamicObject fk4 = bill("FK-4", null, 101L);
        bill("FK-5", null, 102L);
        Host.login(7L, 101L);
        // Ann sees FK-1 and FK-2 through her teams and FK-4, which has no project, through her
        // view grant in 101. FK-3 (p3) and FK-5 (org 102) are hidden.
        assertEquals(Arrays.asList("FK-1", "FK-2", "FK-4"), billNumbers(Host.openList(BILL)));
        Host.login(8L, 101L);
        // In strict mode Bob sees nothing, not even the project-less FK-4.
        assertEquals(Collections.emptyList(), billNumbers(Host.openList(BILL)));
        Host.login(9L, 101L);
        assertEquals(Arrays.asList("FK-1", "FK-2", "FK-3", "FK-4", "FK-5"), billNumbers(Host.openList(BILL)));

        Host.appParameter("pmbs", "teamperm", false);
        Host.login(8L, 101L);
        // In loose mode Bob's view grant in 101 shows the same three bills as Ann's.
        assertEquals(Arrays.asList("FK-1", "FK-2", "FK-4"), billNumbers(Host.openList(BILL)));

        for (DynamicObject matched : Arrays.asList(fk1, fk2, fk4)) {
            Store.delete(BILL, matched.getPkValue());
        }
        Host.login(7L, 101L);
        // With FK-1, FK-2 and FK-4 gone, only FK-3 and FK-5 remain, and Ann may see neither.
        assertEquals(Collections.emptyList(), billNumbers(Host.openList(BILL)));
    }

    @Test
    public void listOperationsCheckEachSelectedRow() {
        Host.extendList(BILL, OptionProbe.class);
        bill("FK-1", p1, 101L);
        bill("FK-2", p2, 101L);
        bill("FK-4", null, 101L);
        Host.login(7L, 101L);
        ListView list = Host.openList(BILL);
        list.select(0, 1);
        list.invokeOperation("delete");
        // Row numbers start at 1. Row 2 is the p2 bill, and Ann's viewer role there lacks delete.
        assertEquals(Arrays.asList("第2行：您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权"), list.getErrors());
        // One failing row blocks the whole delete, so the permitted FK-1 remains as well.
        assertEquals(3, Store.query(BILL, "id", null, null, -1).size());
        // One list operation gives one recorded option.
        assertEquals(Arrays.asList("true"), OPTIONS);

        Host.appParameter("pmbs", "teamperm", false);
        Host.login(8L, 101L);
        ListView outsider = Host.openList(BILL);
        outsider.select(0, 1, 2);
        outsider.invokeOperation("delete");
        // The per-row messages are joined with newlines into one error. Row 3 has no project, so
        // its message only asks for the org permission.
        assertEquals(Arrays.asList("第1行：您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权或联系管理员添加“付款申请”单据的“删除”权限。\n"
                + "第2行：您在该项目的项目团队中没有此操作的权限，请联系项目负责人授权或联系管理员添加“付款申请”单据的“删除”权限。\n"
                + "第3行：您没有“付款申请”单据的“删除”权限，请联系管理员。"), outsider.getErrors());

        Host.login(9L, 101L);
        ListView superList = Host.openList(BILL);
        superList.select(0, 1, 2);
        superList.invokeOperation("delete");
        assertEquals(Collections.emptyList(), superList.getErrors());
        // The super user passes every row, so all three bills are deleted.
        assertEquals(0, Store.query(BILL, "id", null, null, -1).size());
    }

    @Test
    public void adminUsersAndCustomPermissionModeSkipTheChecksAndTheOffSwitchSkipsTheOperationChecks() {
        Host.adminUser(8L);
        Host.login(8L, 101L);
        // An admin user gets the same bill lookup as the super user.
        assertEquals(Arrays.asList("p1", "p2", "p3"), lookup(Host.newBill(BILL), "project"));
        assertEquals(4, options(Host.openList(BILL)).size());

        Host.login(7L, 101L);
        Host.appParameter("pmbs", "customprojectperm", true);
        // In custom permission mode Ann gets all four filter options.
        assertEquals(4, options(Host.openList(BILL)).size());

        Host.appParameter("pmbs", "enableproteamperm", false);
        Object pk = bill("FK-2", p2, 101L).getPkValue();
        BillView view = Host.openBill(BILL, pk);
        // customprojectperm is still on and the off switch is now set, so Ann's save on a p2 bill
        // raises no error although her viewer role lacks save.
        view.invokeOperation("save");
        assertEquals(Collections.emptyList(), view.getErrors());
    }
}
