/*
 * Checks the data repair form, pmbs_dataupdate. Each named operation repairs one kind of record
 * and reports the number it changed in a single success message. Tests save records, run an
 * operation on a freshly opened form through repair, then reload every record to check which
 * fields changed and which stayed. Several repairs run one after another within a test, so later
 * assertions see the effects of earlier repairs on the same records. The yearly budget repair
 * first needs a yes to a confirmation, and the project document repair goes through a project
 * picker and an Excel export.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The data repair form (pmbs_dataupdate): each repair changes only the records that need it and reports how many.
 */
public class DataUpdateTest {

    private static final String FORM = "pmbs_dataupdate";

    @Before
    public void setUp() {
        Host.reset();
    }

    /** Runs the repair operation on a new form and checks the count it reported. */
    private static void repair(String operation, int count) {
        // A new form for each call means getSuccesses holds only this operation's outcome. The
        // assertion demands exactly one message with the count inside its text, so a wrong count
        // fails as a text mismatch.
        FormView form = Host.openForm(FORM);
        form.invokeOperation(operation);
        assertEquals(Collections.singletonList("修复完成，共修复" + count + "条数据。"), form.getSuccesses());
    }

    private static DynamicObject stored(DynamicObject record) {
        return Store.find(record.getDynamicObjectType().getName(), record.getPkValue());
    }

    /**
     * Takes alternating field names and expected values and compares each one against the reloaded
     * record, not the in-memory one.
     */
    private static void assertStored(DynamicObject record, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            Object value = stored(record).get((String) fieldValues[i]);
            // Reference fields are compared by primary key, so the expected value for them is an
            // id.
            Object actual = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
            // Numbers are compared through BigDecimal.compareTo, so scale and boxed type don't
            // matter. For example, an expected int 700 matches a stored 700.00, and 101L matches a
            // stored id 101.
            if (fieldValues[i + 1] instanceof Number) {
                assertEquals((String) fieldValues[i], 0, new BigDecimal(fieldValues[i + 1].toString()).compareTo(new BigDecimal(actual.toString())));
            } else {
                // A null expectation lands here and asserts the field is empty.
                assertEquals((String) fieldValues[i], fieldValues[i + 1], actual);
            }
        }
    }

    private static Date year(int year) {
        // Month 0 is January in GregorianCalendar, so this yields the first day of the given year.
        return new GregorianCalendar(year, 0, 1).getTime();
    }

    @Test
    public void stagesSettingsContractTypesAndBudgetItemsAreRepaired() {
        // Three stages start disabled. The repair enables preset 004 and project stage 001 but
        // leaves budget stage 101 disabled, which gives the count of 2.
        DynamicObject preset = Host.save("pmbs_budgetstage", "number", "004", "enable", "0");
        DynamicObject design = Host.save("pmbs_budgetstage", "number", "101", "enable", "0");
        DynamicObject proposal = Host.save("pmbs_projectstage", "number", "001", "enable", "0");
        repair("updatestagestatus", 2);
        assertStored(preset, "enable", "1");
        assertStored(design, "enable", "0");
        assertStored(proposal, "enable", "1");

        // The saved parameters give mode 2 and control 1. Only blank lacks a mode, so it alone is
        // repaired to mode 2. Its projectcostcontrol stays 0 rather than taking the parameter's 1,
        // and set keeps its own mode 1.
        Host.save("pmbs_costcontrolparams", "paramname", "budgetcontrolmode", "paramvalue", "2");
        Host.save("pmbs_costcontrolparams", "paramname", "projectcostcontrol", "paramvalue", "1");
        DynamicObject blank = Host.save("pmbs_prokindctrlsetting", "projectcostcontrol", "0");
        DynamicObject set = Host.save("pmbs_prokindctrlsetting", "budgetcontrolmode", "1", "projectcostcontrol", "0");
        repair("updateprokindctrl", 1);
        assertStored(blank, "budgetcontrolmode", "2", "projectcostcontrol", "0");
        assertStored(set, "budgetcontrolmode", "1");

        // Only the opened contract type receives ammountcontrolapply notcontrol. Its existing
        // ammountcontrolsettle value survives, and the closed type keeps an empty value.
        DynamicObject opened = Host.save("pmct_conttype", "openedcontract", true, "ammountcontrolsettle", "strong");
        DynamicObject closed = Host.save("pmct_conttype", "openedcontract", false);
        repair("contracttypedataupdate", 1);
        assertStored(opened, "ammountcontrolapply", "notcontrol", "ammountcontrolsettle", "strong");
        assertStored(closed, "ammountcontrolapply", null);

        // Registers user 7 with 101 as the third argument; createorgupdate later writes 101 onto
        // the item that user created.
        Host.user(7L, "U7", 101L);
        // root is level 1 with no children of its own set as leaf. child sits under root but is
        // also saved at level 1, so updatedata gives it level 2 (root's level plus one) and marks
        // it a leaf, while root keeps level 1 and isleaf false.
        DynamicObject root = Host.save("pmbs_budgetitem", "number", "01", "level", 1, "isleaf", false, "createorg", 102L);
        DynamicObject child = Host.save("pmbs_budgetitem", "number", "0101", "parent", root, "level", 1, "isleaf", false,
                "creator", 7L);
        repair("updatedata", 1);
        assertStored(child, "level", 2, "isleaf", true);
        // Only child lacks a creating org, so it gets 101 from its creator 7. root keeps the 102
        // it was saved with, and the count is 1.
        repair("createorgupdate", 1);
        assertStored(child, "createorg_id", 101L);
        assertStored(root, "createorg_id", 102L, "level", 1, "isleaf", false);
    }

    @Test
    public void contractItemsAreRepaired() {
        // partB is the supplier of the contract. pay names a different supplier, S0, while paid
        // already names partB, so only pay is repaired.
        DynamicObject partB = Host.save("bd_supplier", "name", "S1");
        DynamicObject contract = Host.save("pmct_outcontract", "billname", "C1", "partb", partB);
        DynamicObject done = Host.save("pmpt_task", "percent", 100, "islatest", "1", "sourcetask", Host.save("pmpt_task", "name", "T1"));
        DynamicObject running = Host.save("pmpt_task", "percent", 50, "islatest", "1", "sourcetask", Host.save("pmpt_task", "name", "T2"));
        // pay owes 1000 minus the 300 already paid, but its unpaidamt says 1000. The repair sets
        // it to 700. paid has no paidamount, so its 500 already agrees.
        DynamicObject pay = Host.save("pmbs_contractpayitem", "contract", contract, "supplier", Host.save("bd_supplier", "name", "S0"),
                "payamount", 1000, "paidamount", 300, "unpaidamt", 1000, "nodesettingsource", "pmpt_task", "nodesetting", done,
                "taskcompletestatus", "incomplete");
        DynamicObject paid = Host.save("pmbs_contractpayitem", "contract", contract, "supplier", partB, "payamount", 500,
                "unpaidamt", 500, "nodesettingsource", "pmpt_task", "nodesetting", running, "taskcompletestatus", "incomplete");
        // collect has collected all 800, so its uncollectedamt of 300 becomes 0. open has
        // collected nothing, so its 100 stands.
        DynamicObject collect = Host.save("pmbs_contractcolitem", "collectamount", 800, "paidamount", 800, "uncollectedamt", 300,
                "nodesettingsource", "pmpt_task", "nodesetting", running, "taskcompletestatus", "complete");
        DynamicObject open = Host.save("pmbs_contractcolitem", "collectamount", 100, "uncollectedamt", 100);

        repair("repaircontractsupplier", 1);
        assertStored(pay, "supplier", partB.getPkValue());
        repair("repaircontractpayitem", 1);
        assertStored(pay, "unpaidamt", 700);
        assertStored(paid, "unpaidamt", 500);
        repair("repaircontractincomeitem", 1);
        assertStored(collect, "uncollectedamt", 0);
        assertStored(open, "uncollectedamt", 100);
        // The count of 2 comes from status mismatches with the node task. pay points at a task
        // with percent 100 but says incomplete, and collect points at a 50 percent task but says
        // complete. paid's incomplete status already matches its running task.
        repair("repairfinishrecord", 2);
        assertStored(pay, "taskcompletestatus", "complete");
        assertStored(collect, "taskcompletestatus", "incomplete");
        assertStored(paid, "taskcompletestatus", "incomplete");
    }

    @Test
    public void contractAmountsOrgsInvoicesAndBudgetLinesAreRepaired() {
        // Org 101 serves as the contracts' org, and it is the value accountorgupdate copies into
        // out's empty accountorg.
        DynamicObject org = Host.org(101L, "O1", 0L);
        DynamicObject out = Host.save("pmct_outcontract", "org", org, "totalrealoftaxamount", 0, "totalsettleoftaxamount", 0);
        DynamicObject untouched = Host.save("pmct_outcontract", "totalrealoftaxamount", 0, "totalsettleoftaxamount", 0);
        DynamicObject in = Host.save("pmct_incontract", "org", org, "accountorg", org, "totalrealoftaxamount", 10,
                "totalsettleoftaxamount", 0);
        Host.save("pmct_incontract", "totalrealoftaxamount", 0, "totalsettleoftaxamount", 0);
        // Only payment registers in billstatus C count toward out's total: 100 plus 50 gives 150,
        // and the 70 in status A is left out.
        Host.save("pmct_paymentregister", "contract", out, "billstatus", "C", "payoftaxamount", 100);
        Host.save("pmct_paymentregister", "contract", out, "billstatus", "C", "payoftaxamount", 50);
        Host.save("pmct_paymentregister", "contract", out, "billstatus", "A", "payoftaxamount", 70);
        Host.save("pmct_outcontract_settle", "contract", out, "billstatus", "C", "settleoftaxamount", 400);
        // in is saved with a received total of 10, which the repair replaces with the audited 200
        // from its income register.
        Host.save("pmct_incomeregister", "contract", in, "billstatus", "C", "incomeoftaxamount", 200);
        Host.save("pmct_incontract_settle", "contract", in, "billstatus", "C", "settleoftaxamount", 300);

        repair("repairoutconpayamt", 1);
        repair("repairoutconsetamt", 1);
        repair("repairinconreceamt", 1);
        repair("repairinconsetamt", 1);
        assertStored(out, "totalrealoftaxamount", 150, "totalsettleoftaxamount", 400);
        assertStored(in, "totalrealoftaxamount", 200, "totalsettleoftaxamount", 300);
        // Contracts with no registers or settlements keep their zero totals, so each repair counts
        // just one contract.
        assertStored(untouched, "totalrealoftaxamount", 0);
        repair("accountorgupdate", 1);
        assertStored(out, "accountorg", 101L);

        // The stored image URL carries a host and an attachment prefix, and the repair cuts it
        // down to the relative path. The outgoing invoice already holds a relative path, so it is
        // not counted.
        DynamicObject image = Host.save("pmct_ininvoice", "imageurl", "http://localhost:8080/attachment/inv/1.jpg");
        Host.save("pmct_outinvoice", "imageurl", "inv/2.jpg");
        repair("repairinvoiceimage", 1);
        assertStored(image, "imageurl", "inv/1.jpg");

        DynamicObject apply = Host.save("pmct_paymentapply", "billstatus", "C");
        // The split row is added straight onto the nested collection of the payment apply's entry
        // row. The Store.save below is what persists it.
        DynamicObject split = Host.addRow(apply, "entryentity", "entrycontract", out).getDynamicObjectCollection("payapplysplitentry").addNew();
        DynamicObject budget = Host.save("pmas_projectbudget", "name", "B1");
        split.set("bugdetitem", budget.getPkValue());
        split.set("cursplitamt", 120);
        Store.save(apply);
        // Saves a contract template record with out's own id, next to the contract budget lines
        // below.
        Host.save("pmct_contracttpl", "id", out.getPkValue());
        DynamicObject line = Host.save("pmbs_contractbudget", "contract", out, "budgetitem", budget, "payapplyauditamt", 0);
        // Only the line whose contract and budget item match the audited split receives its 120.
        // The line for budget B2 stays at 0.
        DynamicObject other = Host.save("pmbs_contractbudget", "contract", out, "budgetitem", Host.save("pmas_projectbudget", "name", "B2"),
                "payapplyauditamt", 0);
        repair("repaircontapplypayment", 1);
        assertStored(line, "payapplyauditamt", 120);
        assertStored(other, "payapplyauditamt", 0);
    }

    @Test
    public void projectsAndTheirBudgetsAreRepaired() {
        // walls sits under build through parent, which is the hierarchy the budget tree repair
        // follows.
        DynamicObject build = Host.save("pmbs_budgetitem", "number", "01", "name", "build");
        DynamicObject walls = Host.save("pmbs_budgetitem", "number", "0101", "name", "walls", "parent", build);
        DynamicObject running = Host.save("bd_prostatus", "name", "running");
        DynamicObject closed = Host.save("bd_prostatus", "name", "closed");
        DynamicObject project = Host.save("bd_project", "name", "P", "prostatus", running);
        DynamicObject other = Host.save("bd_project", "name", "Q", "prostatus", running);
        // top already matches its item. leaf carries number 99 and name old, unlike its item
        // walls. The third budget has no item at all, so probudgetupdate copies number and name
        // into leaf alone.
        DynamicObject top = Host.save("pmas_projectbudget", "project", project, "budgetitem", build, "number", "01", "name", "build",
                "parent", 0L, "budgetamount", 1000, "costamt", 0);
        DynamicObject leaf = Host.save("pmas_projectbudget", "project", project, "budgetitem", walls, "number", "99", "name", "old",
                "parent", 0L, "budgetamount", 600, "costamt", 0);
        Host.save("pmas_projectbudget", "project", project, "number", "09", "name", "Z", "parent", 0L, "budgetamount", 0, "costamt", 0);
        repair("probudgetupdate", 1);
        assertStored(leaf, "number", "0101", "name", "walls");
        // leaf's item walls has build as its parent, and top holds build. leaf is therefore placed
        // under top, while top stays a root with parent 0.
        repair("probudgetupdatetree", 1);
        assertStored(leaf, "parent", top.getPkValue());
        assertStored(top, "parent", 0L);

        // The execution records share ids with the budgets. top's 900 differs from its budget of
        // 1000 and is raised to 1000, while leaf's 600 already agrees.
        DynamicObject topPerform = Host.save("pmas_projectbudgetperform", "id", top.getPkValue(), "budgetamount", 900);
        Host.save("pmas_projectbudgetperform", "id", leaf.getPkValue(), "budgetamount", 600);
        repair("updateproadjust", 1);
        assertStored(topPerform, "budgetamount", 1000);

        // An audited contract cost bill of the project splits 130 onto leaf, so leaf's costamt
        // becomes 130. top stays 0, so this repair does not roll costs up to the parent.
        DynamicObject cost = Host.save("pmco_contractcost", "project", project.getPkValue(), "billstatus", "C");
        DynamicObject costSplit = Host.addRow(cost, "entryentity").getDynamicObjectCollection("subentryentity").addNew();
        costSplit.set("budgetitem", leaf.getPkValue());
        costSplit.set("amount", 130);
        Store.save(cost);
        repair("probudgetcostamtrepair", 1);
        assertStored(leaf, "costamt", 130);
        assertStored(top, "costamt", 0);

        // Among project's audited status records, the one with the latest auditdate (2025) sets it
        // to closed. other's latest record already matches its running status, so the count is 1.
        Host.save("pmsc_projectexecstatus", "project", project, "prostatus", running, "billstatus", "C", "auditdate", year(2024));
        Host.save("pmsc_projectexecstatus", "project", project, "prostatus", closed, "billstatus", "C", "auditdate", year(2025));
        Host.save("pmsc_projectexecstatus", "project", other, "prostatus", running, "billstatus", "C", "auditdate", year(2025));
        repair("updateexecstatusdata", 1);
        assertStored(project, "prostatus", closed.getPkValue());

        // The total becomes the sum of the entry rows, 100 plus 50 giving 150. The second bill has
        // no rows, so its 0 already agrees.
        DynamicObject fundSource = Host.save("pmas_projfundsource", "totalamount", 0);
        Host.addRow(fundSource, "entryentity", "amount", 100);
        Host.addRow(fundSource, "entryentity", "amount", 50);
        Host.save("pmas_projfundsource", "totalamount", 0);
        repair("funsourcedataupdate", 1);
        assertStored(fundSource, "totalamount", 150);
    }

    @Test
    public void yearlyExpenseBudgetRepairRunsOnlyAfterYes() {
        // The audited, valid OUT bill for 2024 has two rows on budget 55, and they sum to 500.
        // That sum replaces the 2024 detail's 100. The 2023 detail falls outside the bill's year
        // and keeps its 100.
        DynamicObject bill = Host.save("pmas_outbudget", "billstatus", "C", "isvalid", "1", "sourcetype", "OUT", "year", year(2024));
        Host.addRow(bill, "entryentity", "budget", 55L, "amount", 300);
        Host.addRow(bill, "entryentity", "budget", 55L, "amount", 200);
        DynamicObject detail = Host.save("pmas_ybudgetctrldetail", "budget", 55L, "budgettype", "OUT", "year", year(2024), "amount", 100);
        DynamicObject lastYear = Host.save("pmas_ybudgetctrldetail", "budget", 55L, "budgettype", "OUT", "year", year(2023), "amount", 100);
        FormView form = Host.openForm(FORM);

        form.invokeOperation("outbudgetproyearamtupdate");
        // The first run only asks for confirmation, and answering no leaves no success message and
        // no change.
        assertEquals("请先完成所有“项目年度支出预算”单据的工作流。", form.getConfirms().get(0).message);
        form.answer(false);
        assertTrue(form.getSuccesses().isEmpty());
        assertStored(detail, "amount", 100);

        form.invokeOperation("outbudgetproyearamtupdate");
        form.answer(true);
        assertEquals(Collections.singletonList("修复完成，共修复1条数据。"), form.getSuccesses());
        assertStored(detail, "amount", 500);
        assertStored(lastYear, "amount", 100);
    }

    @Test
    public void projectDocumentRepairExportsItsResultsForThePickedProjects() throws IOException {
        // P3 is disabled, and the picker lists only the two enabled projects.
        DynamicObject p1 = Host.save("bd_project", "name", "P1", "enable", "1", "status", "C");
        DynamicObject p2 = Host.save("bd_project", "name", "P2", "enable", "1", "status", "C");
        Host.save("bd_project", "name", "P3", "enable", "0", "status", "C");
        DynamicObject c1 = Host.save("pmct_outcontract", "billno", "HT-1", "project", p1);
        DynamicObject c2 = Host.save("pmct_outcontract", "billno", "HT-2", "project", p2);
        DynamicObject doc = Host.save("bos_attachment", "name", "a.pdf", "billtype", "pmct_outcontract", "billid", c1.getPkValue());
        DynamicObject otherDoc = Host.save("bos_attachment", "name", "b.pdf", "billtype", "pmct_outcontract", "billid", c2.getPkValue());
        Host.save("bos_attachment", "name", "c.pdf", "billtype", "pmbs_budgetitem", "billid",
                Host.save("pmbs_budgetitem", "number", "01", "name", "build").getPkValue());
        FormView form = Host.openForm(FORM);

        // Both runs use the same form, and each run opens a new picker as the next child view,
        // hence get(run).
        for (int run = 0; run < 2; run++) {
            form.invokeOperation("prodocupdate");
            ListView picker = (ListView) form.getChildren().get(run);
            assertEquals(2, picker.getRows().size());
            // Only P1 is picked. The attachment of P1's contract gets P1 as its project, while
            // P2's contract attachment and the budget item attachment stay without one.
            picker.select(picker.rowOf(p1.getPkValue()));
            picker.invokeOperation("returndata");
        }

        // The first run upgrades and exports. The second finds nothing left to upgrade, so only
        // one download exists.
        assertEquals(Arrays.asList("升级完成，请查看导出结果。", "执行完成，没有数据需要升级。"), form.getSuccesses());
        assertStored(doc, "project", p1.getPkValue());
        assertStored(otherDoc, "project", null);
        List<String> downloads = form.getDownloads();
        assertEquals(1, downloads.size());
        try (HSSFWorkbook workbook = new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(downloads.get(0)))) {
            // Row 0 holds the headers. Row 1 lists the project name, bill type, bill number and
            // attachment name of the single upgraded attachment.
            Row row = workbook.getSheetAt(0).getRow(1);
            assertEquals(Arrays.asList("P1", "pmct_outcontract", "HT-1", "a.pdf"), Arrays.asList(row.getCell(0).getStringCellValue(),
                    row.getCell(1).getStringCellValue(), row.getCell(2).getStringCellValue(), row.getCell(3).getStringCellValue()));
        }
    }
}
