/*
 * Checks the expense budget execution report, opened as a list over pmas_projectbudgetperform with
 * paydirection OUT and a projectId. setUp registers layouts and saves CNY and USD with a
 * USD-to-CNY rate of 2. It also saves the projects, the budgets, the contract link, execution
 * lines on walls, contract cost bills and expense budget bills. newControl adds total and yearly
 * control details, which switch the report to the new control. Tests read the budgetentry tree and
 * its drill-down entries from the report model, click hyperlinks and export to Excel.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The expense budget execution report (pmbs_outbudgetperformmonitor): project P (currency CNY, kind 11) with budgets
 * build (01) and walls (0101, under build), and its child project C with a budget walls (0101). Under the old control the
 * execution records are the budgets; {@link #newControl()} puts P and C under the new control.
 */
public class OutBudgetPerformMonitorTest {

    /**
     * The entity id is filled in through String.format, so the execution record entity and the
     * project budget entity share the same fields and the same performentry entry.
     */
    private static final String BUDGET_LAYOUT = "{'id': '%s', 'fields': {'name': 'text', 'number': 'text', 'project': 'basedata bd_project',"
            + " 'parent': 'long', 'sequence': 'integer', 'currency': 'basedata bd_currency', 'budgetamount': 'amount', 'remindamt': 'amount',"
            + " 'controlamt': 'amount', 'preoccupyamt': 'amount', 'occupyamt': 'amount', 'performamt': 'amount', 'actualamt': 'amount'},"
            + " 'entries': {'performentry': {'fields': {'contract': 'basedata pmct_contracttpl', 'billid': 'long', 'billtype': 'basedata bos_objecttype',"
            + " 'billno': 'text', 'billname': 'text', 'billamt': 'amount', 'billamtoncont': 'amount', 'billstatus': 'text', 'performamttype': 'text'}}}}";
    /**
     * The total and yearly control detail entities share this layout, and it is filled in the same
     * way.
     */
    private static final String DETAIL_LAYOUT = "{'id': '%s', 'fields': {'project': 'basedata bd_project', 'budgettype': 'text',"
            + " 'budget': 'basedata pmas_projectbudget', 'amount': 'amount', 'year': 'date', 'remindrate': 'decimal', 'controlrate': 'decimal'}}";

    /**
     * p and c hold the ids of projects P and C, read back from their saved records.
     */
    private long p;
    private long c;
    private DynamicObject build;
    private DynamicObject walls;
    private DynamicObject childWalls;
    private Object contract;
    private Object payApply;

    @Before
    public void setUp() {
        Host.reset();
        Host.register("{'id': 'bd_project', 'fields': {'name': 'text', 'parent': 'basedata bd_project', 'currency': 'basedata bd_currency',"
                + " 'projectkind': 'basedata bd_projectkind'}}");
        for (String entity : new String[]{"pmas_projectbudgetperform", "pmas_projectbudget"}) {
            Host.register(String.format(BUDGET_LAYOUT, entity));
        }
        for (String entity : new String[]{"pmas_tbudgetctrldetail", "pmas_ybudgetctrldetail"}) {
            Host.register(String.format(DETAIL_LAYOUT, entity));
        }
        Host.register("{'id': 'pmco_contractcost', 'fields': {'project': 'long', 'billstatus': 'text', 'currency': 'basedata bd_currency'},"
                + " 'entries': {'entryentity': {'fields': {'contract': 'basedata pmct_contracttpl'},"
                + " 'entries': {'subentryentity': {'fields': {'budgetitem': 'basedata pmas_projectbudget', 'amount': 'amount'}}}}}}");
        Host.login(7L, 101L);
        Object cny = Host.save("bd_currency", "name", "CNY").getPkValue();
        Object usd = Host.save("bd_currency", "name", "USD").getPkValue();
        // The rate converts the USD cost bill's 50 into 100 CNY. Added to the 30 CNY bill, that
        // gives the 130 of cost the report shows for walls. The 1000 in status A is not counted.
        Host.save("bd_exrate", "currency", usd, "tocurrency", cny, "rate", 2);
        p = (Long) Host.save("bd_project", "name", "P", "currency", cny, "projectkind", 11L).getPkValue();
        c = (Long) Host.save("bd_project", "name", "C", "parent", p, "currency", cny).getPkValue();
        // The amount and occupied arguments are 1000 and 700 for build, 600 and 300 for walls, and
        // 200 and 50 for C's walls. The budget helper adds preoccupy 50, perform 150 and actual
        // 100 to each.
        build = budget(p, "build", "01", 0L, "1000", "700", cny);
        walls = budget(p, "walls", "0101", build.getPkValue(), "600", "300", cny);
        childWalls = budget(c, "walls", "0101", 0L, "200", "50", cny);
        Object outContract = Host.save("bos_objecttype", "number", "pmct_outcontract").getPkValue();
        payApply = Host.save("bos_objecttype", "number", "pmct_paymentapply").getPkValue();
        contract = Host.save("pmct_contracttpl", "billno", "HT-1", "billname", "walls contract", "billstatus", "C").getPkValue();
        // Links walls to the contract with 300 occupied and 150 submitted on payment applications.
        Host.save("pmbs_contractbudget", "budgetitem", walls.getPkValue(), "contract", contract, "occupyamt", 300, "payapplysubmitamt", 150);
        // walls gets three execution lines. The first is the contract itself. The second is
        // payment apply FK-1 on that contract. The third is BX-1, which has no contract and
        // performamttype other.
        line("billid", contract, "contract", contract, "billtype", outContract, "billno", "HT-1", "billamt", 300, "billamtoncont", 300);
        line("billid", 501L, "contract", contract, "billtype", payApply, "billno", "FK-1", "billamt", 150, "billamtoncont", 150);
        line("billid", 601L, "billtype", payApply, "billno", "BX-1", "billamt", 20, "billamtoncont", 20, "performamttype", "other");
        cost("C", usd, 50);
        cost("C", cny, 30);
        cost("A", cny, 1000);
        // Only the status C bills count, and 500 plus 300 gives the 800 total budget the summary
        // shows. The 900 bill in status A is not counted.
        for (Object[] bill : new Object[][]{{"C", 500}, {"C", 300}, {"A", 900}}) {
            Host.save("pmas_outbudget", "project", p, "billstatus", bill[0], "isvalid", "1", "sourcetype", "OUT", "totalamount", bill[1]);
        }
    }

    /** A budget as an execution record and as a project budget under the same id. */
    private static DynamicObject budget(long project, String name, String number, Object parent, String amount, String occupied, Object currency) {
        // Alternating field names and values, reused for the second save.
        Object[] values = {"name", name, "number", number, "project", project, "parent", parent, "currency", currency, "budgetamount", amount,
                "occupyamt", occupied, "preoccupyamt", 50, "performamt", 150, "actualamt", 100};
        DynamicObject record = Host.save("pmas_projectbudgetperform", values);
        List<Object> withId = new ArrayList<>(Arrays.asList(values));
        // The project budget is saved with the execution record's id, so one key reaches both
        // records.
        Collections.addAll(withId, "id", record.getPkValue());
        Host.save("pmas_projectbudget", withId.toArray());
        return record;
    }

    /** An execution record of walls, in both of its records. */
    private void line(Object... values) {
        for (String entity : new String[]{"pmas_projectbudgetperform", "pmas_projectbudget"}) {
            Host.addRow(Store.find(entity, walls.getPkValue()), "performentry", values);
        }
    }

    /** A contract cost bill of P in that status splitting an amount of HT-1 to walls. */
    private void cost(String status, Object currency, int amount) {
        DynamicObject bill = Host.save("pmco_contractcost", "project", p, "billstatus", status, "currency", currency);
        DynamicObject split = Host.addRow(bill, "entryentity", "contract", contract).getDynamicObjectCollection("subentryentity").addNew();
        split.set("budgetitem", walls.getPkValue());
        split.set("amount", amount);
        Store.save(bill);
    }

    /** P and C under the new control: total and current year's budgets of each budget. */
    private void newControl() {
        // Each row holds a project, a budget record, its total amount and its current year's
        // amount. The year is taken from new Date(), so the detail always falls in the current
        // year.
        Object[][] details = {{p, build, 1000, 800}, {p, walls, 600, 400}, {c, childWalls, 200, 150}};
        for (Object[] detail : details) {
            Object budget = ((DynamicObject) detail[1]).getPkValue();
            Host.save("pmas_tbudgetctrldetail", "project", detail[0], "budgettype", "OUT", "budget", budget, "amount", detail[2], "remindrate", 80);
            Host.save("pmas_ybudgetctrldetail", "project", detail[0], "budgettype", "OUT", "budget", budget, "amount", detail[3], "year", new Date());
        }
    }

    private static ListView report(Long projectId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("pmbs_outbudgetperformmonitor");
        parameter.setBillFormId("pmas_projectbudgetperform");
        parameter.setCustomParam("paydirection", "OUT");
        parameter.setCustomParam("projectId", projectId);
        return (ListView) Host.open(parameter);
    }

    private static List<Object> column(ListView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(row -> values.add(row.get(field)));
        return values;
    }

    private static List<String> amounts(ListView view, String field) {
        List<String> values = new ArrayList<>();
        // stripTrailingZeros makes a stored 1000.00 read as 1000, so the expected lists don't
        // depend on scale.
        column(view, "budgetentry", field).forEach(value -> values.add(((BigDecimal) value).stripTrailingZeros().toPlainString()));
        return values;
    }

    private static List<String> cells(Sheet sheet, int row) {
        List<String> cells = new ArrayList<>();
        sheet.getRow(row).forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells;
    }

    private static HSSFWorkbook export(ListView view) throws IOException {
        view.invokeOperation("exportexcel");
        // The downloaded file is named after the project followed by the report title.
        assertTrue(view.getDownloads().get(0).endsWith("P支出预算执行监控.xls"));
        return new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(view.getDownloads().get(0)));
    }

    @Test
    public void refreshNeedsAProjectAndASearchAloneDoesNotLoad() {
        ListView view = report(null);

        // Without a projectId, refresh only shows a tip.
        view.invokeOperation("refresh");
        assertEquals(Arrays.asList("请选择项目。"), view.getTips());

        // Setting the project in the search panel doesn't load rows. Only the refresh that follows
        // does.
        view.searchPanel("project.name", p);
        assertTrue(view.getModel().getEntryEntity("budgetentry").isEmpty());

        view.invokeOperation("refresh");
        assertEquals(Arrays.asList("P总预算", "build", "walls"), column(view, "budgetentry", "name"));
    }

    @Test
    public void oldControlShowsTheExecutionRecordsAndTheSummary() {
        ListView view = report(p);

        // The first row is the project total, named after the project. It repeats the top budget
        // build's amounts.
        assertEquals(Arrays.asList("P总预算", "build", "walls"), column(view, "budgetentry", "name"));
        assertEquals(Arrays.asList("1000", "1000", "600"), amounts(view, "budgetamount"));
        // Under the old control, the remaining amount is the budget minus the occupied amount.
        // That gives 1000 minus 700 for build and 600 minus 300 for walls, both 300.
        assertEquals(Arrays.asList("300", "300", "300"), amounts(view, "remainamt"));
        // The used amount is occupied plus preoccupied, which gives 700 plus 50 for build and 300
        // plus 50 for walls.
        assertEquals(Arrays.asList("750", "750", "350"), amounts(view, "budgetusedamt"));
        assertEquals(Arrays.asList("130", "130", "130"), amounts(view, "costamt"));
        assertEquals(new BigDecimal(130), view.getModel().getValue("totalcostamt"));
        // Only the walls leaf offers the bill drill-down.
        assertEquals(Arrays.asList(null, null, "查看单据"), column(view, "budgetentry", "checkbill"));
        assertEquals(new BigDecimal(800), view.getModel().getValue("totalbudgetamt"));
        // The remaining rate is the total row's 300 out of 1000.
        assertEquals("30.00%", view.getModel().getValue("fremainrate"));
        assertEquals("CNY", ((DynamicObject) view.getModel().getValue("currencyfield")).getString("name"));
        assertEquals(true, view.isVisible("fieldsetpanelap"));
        assertEquals("预算金额", ((LocaleString) ((EntryGrid) view.getControl("budgetentry")).getColumnProperty("budgetamount", "header")).toString());
        // Under the old control, the walls row shows these five amount columns without links.
        assertEquals(Arrays.asList("occupyamt", "budgetusedamt", "performamt", "actualpayamount", "costamt"),
                new ArrayList<>(((TreeEntryGrid) view.getControl("budgetentry")).getNoLinkKeys(2)));
    }

    @Test
    public void aProjectWithoutBudgetsShowsAZeroTotalInItsCurrency() {
        // Q has no budgets, yet the report still shows a total row of 0 in Q's EUR currency.
        long q = (Long) Host.save("bd_project", "name", "Q", "currency", Host.save("bd_currency", "name", "EUR").getPkValue()).getPkValue();
        ListView view = report(q);

        assertEquals(Arrays.asList("Q总预算"), column(view, "budgetentry", "name"));
        assertEquals(Arrays.asList("0"), amounts(view, "budgetamount"));
        assertEquals("EUR", ((DynamicObject) view.getModel().getValue("currencyfield")).getString("name"));
    }

    @Test
    public void newControlShowsTheYearsBudgetsAndTheChildProjectsWhenAsked() {
        newControl();
        ListView view = report(p);

        assertEquals(Arrays.asList("P总预算", "build", "walls"), column(view, "budgetentry", "name"));
        // Under the new control, budgetamount shows the year's 800 and 400 and budgetsumamount the
        // totals. The remaining amount is still measured against the total: 1000 minus 700 is 300.
        assertEquals(Arrays.asList("800", "800", "400"), amounts(view, "budgetamount"));
        assertEquals(Arrays.asList("1000", "1000", "600"), amounts(view, "budgetsumamount"));
        assertEquals(Arrays.asList("300", "300", "300"), amounts(view, "remainamt"));
        assertEquals("年度预算金额", ((EntryGrid) view.getControl("budgetentry")).getColumnProperty("budgetamount", "header").toString());
        // The new control hides the summary panel and drops the link suppression on walls.
        assertEquals(false, view.isVisible("fieldsetpanelap"));
        assertTrue(((TreeEntryGrid) view.getControl("budgetentry")).getNoLinkKeys(2).isEmpty());

        // showchild adds C's walls as a leaf whose pid is P's walls. Its cost is 0 because every
        // cost bill belongs to P.
        view.searchPanel("project.name", p, "showchild", "1");
        view.invokeOperation("refresh");
        assertEquals(Arrays.asList("P总预算", "build", "walls", "walls"), column(view, "budgetentry", "name"));
        assertEquals(walls.getPkValue(), view.getModel().getValue("pid", 3));
        assertEquals(Arrays.asList("800", "800", "400", "150"), amounts(view, "budgetamount"));
        assertEquals(Arrays.asList("1000", "1000", "600", "200"), amounts(view, "budgetsumamount"));
        assertEquals(Arrays.asList(false, false, false, true), column(view, "budgetentry", "isleaf"));
        assertEquals(Arrays.asList("130", "130", "130", "0"), amounts(view, "costamt"));
    }

    @Test
    public void yearControlMeasuresTheRemainingAmountAgainstTheYearsBudget() {
        newControl();
        // Control mode 2 on kind 11, P's project kind, measures against the year's budget.
        // budgetsumamount becomes 800 and 400, and the remaining amount becomes 800 minus 700 and
        // 400 minus 300, both 100.
        Host.save("pmbs_prokindctrlsetting", "projectkind", 11L, "budgetcontrolmode", "2");
        ListView view = report(p);

        assertEquals(Arrays.asList("800", "800", "400"), amounts(view, "budgetsumamount"));
        assertEquals(Arrays.asList("100", "100", "100"), amounts(view, "remainamt"));
        // The rate is a fraction and not a percentage: 100 of 800 is 0.125 and 100 of 400 is 0.25.
        assertEquals(Arrays.asList("0.125", "0.125", "0.25"), amounts(view, "remainrate"));
    }

    @Test
    public void orQueryTakesTheShowChildFlagOutOfTheCombinedFilter() {
        newControl();
        // The property is cleared in finally, so later tests run without it even if an assertion
        // fails.
        System.setProperty("orquery.enable", "true");
        try {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("pmbs_outbudgetperformmonitor");
            parameter.setBillFormId("pmas_projectbudgetperform");
            // showchild rides inside the same QFilter as the project id instead of coming from the
            // search panel, yet C's walls still appears.
            parameter.getListFilterParameter().getQFilters().add(new QFilter("project.id", "=", p).and("showchild", "=", "1"));
            ListView view = (ListView) Host.open(parameter);
            view.invokeOperation("refresh");

            assertEquals(Arrays.asList("P总预算", "build", "walls", "walls"), column(view, "budgetentry", "name"));
        } finally {
            System.clearProperty("orquery.enable");
        }
    }

    @Test
    public void drillDownsShowContractsWithCostSplitsBillsBehindAnAmountAndOpenABill() {
        ListView view = report(p);
        EntryGrid contracts = view.getControl("contperformentry");

        ((EntryGrid) view.getControl("budgetentry")).clickHyperLink("checkbill", 2);
        // The contract drill-down lists HT-1 and BX-1, the execution line without a contract. HT-1
        // carries the 130 of audited cost splits, and BX-1 occupies its 20.
        assertEquals(Arrays.asList("HT-1", "BX-1"), column(view, "contperformentry", "contbillno"));
        assertEquals(new BigDecimal(130), view.getModel().getValue("contcostsplitamt", 0));
        assertEquals(new BigDecimal(20), view.getModel().getValue("occupyamount", 1));

        // The submitted amount on HT-1 lists the payment apply FK-1. The occupied amount on BX-1
        // lists BX-1 itself.
        contracts.clickHyperLink("applysubmitamt", 0);
        assertEquals(Arrays.asList("FK-1"), column(view, "performbillentry", "billno"));
        contracts.clickHyperLink("occupyamount", 1);
        assertEquals(Arrays.asList("BX-1"), column(view, "performbillentry", "billno"));

        ((EntryGrid) view.getControl("performbillentry")).clickHyperLink("billno", 0);
        // The bill link opens the row's billtype form with its billid, so BX-1 opens payment apply
        // 601.
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(Arrays.asList("pmct_paymentapply", 601L), Arrays.asList(bill.getFormId(), bill.getPkId()));
    }

    @Test
    public void newControlShowsTheBillsBehindABudgetAmountAndOpensOne() {
        newControl();
        ListView view = report(p);
        EntryGrid budgets = view.getControl("budgetentry");

        // The performed amount on walls lists the two payment apply lines, FK-1 and BX-1.
        budgets.clickHyperLink("performamt", 2);
        assertEquals(Arrays.asList("FK-1", "BX-1"), column(view, "budgetperformbillentry", "bizbillno"));
        assertEquals(true, view.isVisible("budgetperformbillentry"));

        ((EntryGrid) view.getControl("budgetperformbillentry")).clickHyperLink("bizbillno", 0);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals(Arrays.asList("pmct_paymentapply", 501L), Arrays.asList(bill.getFormId(), bill.getPkId()));

        // Clicking the same amount again hides the bill list. The occupied amount then lists all
        // three execution lines.
        budgets.clickHyperLink("performamt", 2);
        assertEquals(false, view.isVisible("budgetperformbillentry"));
        budgets.clickHyperLink("occupyamt", 2);
        assertEquals(3, view.getModel().getEntryEntity("budgetperformbillentry").size());
    }

    @Test
    public void oldControlExportsThreeSheetsWithTheCostSplits() throws IOException {
        ListView view = report(p);
        ((EntryGrid) view.getControl("budgetentry")).clickHyperLink("checkbill", 2);

        // The old control exports the budget tree, the contract drill-down and the bill list on
        // separate sheets. On sheet 0, column 7 is the cost and row 2 is walls, whose remaining
        // 300 of 600 gives 50.00.
        try (HSSFWorkbook workbook = export(view)) {
            assertEquals(3, workbook.getNumberOfSheets());
            assertEquals("130", cells(workbook.getSheetAt(0), 1).get(7));
            assertEquals(Arrays.asList("walls", "600", "0", "0", "300", "350", "150", "130", "300", "50.00"), cells(workbook.getSheetAt(0), 2));
            assertEquals(Arrays.asList("walls", "HT-1", "walls contract", "已审核", "300", "0", "0", "150", "0", "130"),
                    cells(workbook.getSheetAt(1), 1));
            assertEquals("FK-1", cells(workbook.getSheetAt(2), 2).get(4));
        }
    }

    @Test
    public void newControlExportsOneSheet() throws IOException {
        newControl();
        ListView view = report(p);

        try (HSSFWorkbook workbook = export(view)) {
            // The new control exports only the budget sheet. The walls row adds its number and
            // shows the year's 400 ahead of its total of 600.
            assertEquals(1, workbook.getNumberOfSheets());
            assertEquals(Arrays.asList("walls", "0101", "400", "600", "600", "300", "350", "150", "100", "130", "300", "50.00"),
                    cells(workbook.getSheetAt(0), 2));
        }
    }
}
