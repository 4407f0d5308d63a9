/*
 * Each test rebuilds the same data in setUp. Entity shapes are registered as JSON, and user 7 logs
 * in at org 101 with one permission grant there. setUp then saves three projects, their
 * pmas_budget records (p3's invalid), five budget rows, three bill types, two contracts, two
 * contract budgets and four perform rows on walls. The tests open one of the two monitors through
 * open and then read filter choices, lookup rows, grid rows, drill-down grids, shown forms, tips
 * and the exported xls workbook.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;

/**
 * The budget execution monitor (pmbs_budgetperformmonitor) and the income monitor (pmas_projectinbudgetperf)
 * over pmas_projectbudgetperform: org 101 with projects p1 and p3, org 102 with p2; user 7 may see org 101.
 */
public class BudgetPerformMonitorTest {

    private static final String PERFORM = "pmas_projectbudgetperform";
    /**
     * The permission item granted to user 7 on PERFORM in org 101 in setUp; it is used only as
     * given.
     */
    private static final String PERM_ITEM = "47150e89000000ac";

    /**
     * These fields are refilled by setUp before each test. root and leaf are the build and walls
     * rows, contract is HT-1's key, and sales is the income row that the income export test uses
     * as a parent.
     */
    private long p1;
    private long p2;
    private long p3;
    private DynamicObject root;
    private DynamicObject leaf;
    private long contract;
    private Object currency;
    private DynamicObject sales;

    @Before
    public void setUp() {
        Host.reset();
        // Each field maps a name to a type, and "basedata X" refers to entity X. The perform
        // entity also declares its performentry entry, which the drill-downs and exports read.
        Host.register("{\"id\": \"bd_project\", \"fields\": {\"name\": \"text\", \"prostatus\": \"long\", \"useorg\": \"basedata bos_org\"}}");
        Host.register("{\"id\": \"" + PERFORM + "\", \"fields\": {\"name\": \"text\", \"sourcetype\": \"text\","
                + " \"project\": \"basedata bd_project\", \"parent\": \"long\", \"sequence\": \"integer\", \"currency\": \"basedata bd_currency\","
                + " \"budgetamount\": \"amount\", \"remindamt\": \"amount\", \"controlamt\": \"amount\", \"preoccupyamt\": \"amount\","
                + " \"occupyamt\": \"amount\", \"performamt\": \"amount\", \"actualamt\": \"amount\"},"
                + " \"entries\": {\"performentry\": {\"fields\": {\"contract\": \"basedata pmct_contracttpl\", \"billid\": \"long\","
                + " \"billtype\": \"basedata bos_objecttype\", \"billno\": \"text\", \"billname\": \"text\", \"billamt\": \"amount\","
                + " \"billstatus\": \"text\", \"billcreator\": \"basedata bos_user\", \"billcreatedate\": \"date\","
                + " \"billauditor\": \"basedata bos_user\", \"billauditdate\": \"date\"}}}}");
        Host.register("{\"id\": \"pmas_team\", \"fields\": {\"project\": \"basedata bd_project\"},"
                + " \"entries\": {\"entryentity\": {\"fields\": {\"member\": \"basedata bos_user\"}}}}");
        Host.org(101L, "org A", 0L);
        Host.org(102L, "org B", 101L);
        Host.user(7L, "ann", 101L);
        Host.login(7L, 101L);
        Host.grant(7L, PERFORM, PERM_ITEM, 101L);
        // All three projects get status 1. Only p3's pmas_budget is invalid, and the filter tests
        // expect p3 to be missing from the project choices.
        p1 = project("p1", 101L, 1L);
        p2 = project("p2", 102L, 1L);
        p3 = project("p3", 101L, 1L);
        Host.save("pmas_budget", "project", p1, "isvalid", true);
        Host.save("pmas_budget", "project", p2, "isvalid", true);
        Host.save("pmas_budget", "project", p3, "isvalid", false);
        currency = Host.save("bd_currency", "name", "CNY", "amtprecision", 2).getPkValue();
        // p1's expense tree is build (1000 budgeted, 700 taken) with walls (600/400) and roof
        // (400/300) under it. sales is an income row (800/200), and other (50/0) belongs to p2.
        root = budget("build", 0L, 1, p1, "OUT", "1000", "700", currency);
        leaf = budget("walls", root.getPkValue(), 2, p1, "OUT", "600", "400", currency);
        budget("roof", root.getPkValue(), 3, p1, "OUT", "400", "300", currency);
        sales = budget("sales", 0L, 4, p1, "IN", "800", "200", currency);
        budget("other", 0L, 5, p2, "OUT", "50", "0", currency);
        Object outContract = Host.save("bos_objecttype", "number", "pmct_outcontract", "name", "expense contract").getPkValue();
        Object payApply = Host.save("bos_objecttype", "number", "pmct_paymentapply", "name", "pay application").getPkValue();
        Object payment = Host.save("bos_objecttype", "number", "pmct_paymentregister", "name", "payment").getPkValue();
        contract = (Long) Host.save("pmct_contracttpl", "billno", "HT-1", "billname", "walls contract", "billstatus", "C").getPkValue();
        Object other = Host.save("pmct_contracttpl", "billno", "HT-2", "billname", "other", "billstatus", "A").getPkValue();
        // HT-1's contract budget on walls holds occupancy 400, submitted pay applications 150 and
        // actual submissions 100. The second row on walls has no contract, and checkBill's
        // drill-down still lists only HT-1.
        Host.save("pmbs_contractbudget", "budgetitem", leaf.getPkValue(), "contract", contract, "occupyamt", 400,
                "payapplysubmitamt", 150, "actualsubmitamt", 100);
        Host.save("pmbs_contractbudget", "budgetitem", leaf.getPkValue(), "occupyamt", 9);
        // Four records sit on walls: HT-1 itself, pay application FK-1 (150, with creator and
        // creation date), payment ZF-1 (100) and pay application FK-9 (5) under the other
        // contract. The contract drill-downs leave FK-9 out because it belongs to the other
        // contract.
        Host.addRow(leaf, "performentry", "contract", contract, "billid", contract, "billtype", outContract, "billno", "HT-1",
                "billamt", 400, "billstatus", "C");
        Host.addRow(leaf, "performentry", "contract", contract, "billid", 501L, "billtype", payApply, "billno", "FK-1",
                "billname", "first payment", "billamt", 150, "billstatus", "C", "billcreator", 7L, "billcreatedate", new GregorianCalendar(2024, 0, 15).getTime());
        Host.addRow(leaf, "performentry", "contract", contract, "billid", 502L, "billtype", payment, "billno", "ZF-1", "billamt", 100);
        Host.addRow(leaf, "performentry", "contract", other, "billid", 503L, "billtype", payApply, "billno", "FK-9", "billamt", 5);
    }

    private static long project(String name, long org, long status) {
        return (Long) Host.save("bd_project", "name", name, "useorg", org, "prostatus", status).getPkValue();
    }

    /**
     * The taken amount fills both occupyamt and actualamt. The remaining amount is therefore
     * budget minus taken: walls gives 600 - 400 = 200 and a rate of 200 / 600.
     */
    private static DynamicObject budget(String name, Object parent, int sequence, long project, String sourceType,
                                        String amount, String occupied, Object currency) {
        return Host.save(PERFORM, "name", name, "parent", parent, "sequence", sequence, "project", project, "sourcetype", sourceType,
                "budgetamount", amount, "occupyamt", occupied, "actualamt", occupied, "currency", currency);
    }

    /**
     * Every monitor opens over PERFORM rows. paydirection and projectId pass as custom parameters,
     * and either may be null.
     */
    private static ListView open(String formId, String payDirection, Long projectId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(PERFORM);
        parameter.setCustomParam("paydirection", payDirection);
        parameter.setCustomParam("projectId", projectId);
        return (ListView) Host.open(parameter);
    }

    private static ListView monitor(Long projectId) {
        return open("pmbs_budgetperformmonitor", "OUT", projectId);
    }

    /** The values of a filter panel column's choices. */
    private static List<String> choices(ListView view, String fieldName) {
        // The second item of filtercontainerap is the filter grid. Choices are gathered from every
        // column with the given field name, in column order.
        FilterGridView grid = (FilterGridView) ((FilterContainer) view.getControl("filtercontainerap")).getItems().get(1);
        List<String> values = new ArrayList<>();
        grid.getItems().stream().map(item -> (CommonFilterColumn) item).filter(column -> column.getFieldName().equals(fieldName))
                .forEach(column -> column.getComboItems().forEach(item -> values.add(item.getValue())));
        return values;
    }

    private static List<String> names(ListView view, String entry, String field) {
        List<String> names = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(row -> names.add(row.getString(field)));
        return names;
    }

    private static List<Object> pks(ListView lookup) {
        List<Object> pks = new ArrayList<>();
        lookup.getRows().forEach(row -> pks.add(row.pk));
        return pks;
    }

    /**
     * Reads the most recent download from the temp file cache, and the caller closes the workbook.
     */
    private static HSSFWorkbook download(ListView view) throws IOException {
        String url = view.getDownloads().get(view.getDownloads().size() - 1);
        return new HSSFWorkbook(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url));
    }

    /**
     * Reads every cell as a string, so numbers are expected to have been written as text cells.
     */
    private static List<String> row(Sheet sheet, int index) {
        List<String> cells = new ArrayList<>();
        sheet.getRow(index).forEach(cell -> cells.add(cell.getStringCellValue()));
        return cells;
    }

    /**
     * Compares with compareTo so scale is ignored, and "0.3" matches 0.30.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    /**
     * monitor(p2) offers only org 101, the granted one, even though p2 belongs to 102. The project
     * choices put p2 first, include p1 and leave out p3. Once user 7 is a super user, both orgs
     * are offered.
     */
    @Test
    public void filterPanelOffersPermittedOrgsAndProjectsWithTheLinkedProjectFirstAndASuperUserAllOrgs() {
        ListView view = monitor(p2);

        assertEquals(Arrays.asList("101"), choices(view, "org.id"));
        List<String> projects = choices(view, "project.name");
        assertEquals(String.valueOf(p2), projects.get(0));
        assertTrue(projects.contains(String.valueOf(p1)));
        assertFalse(projects.contains(String.valueOf(p3)));

        Host.superUser(7L);
        assertEquals(Arrays.asList("101", "102"), choices(monitor(null), "org.id"));
    }

    @Test
    public void filterLookupsAreLimitedToPermittedOrgsAndProjects() {
        ListView view = monitor(null);

        assertEquals(Arrays.asList((Object) 101L), pks(view.clickFilterF7("org.id")));
        assertEquals(Arrays.asList((Object) p1, p2), pks(view.clickFilterF7("project.name")));
    }

    @Test
    public void searchRefreshesTheProjectChoicesForTheChosenOrg() {
        ListView view = monitor(null);

        view.searchPanel("org.id", 102L);

        assertEquals(Arrays.asList(String.valueOf(p2)), choices(view, "project.name"));
    }

    /**
     * failed gets the status value passed here, and p4 gets 1; both have valid budgets. With
     * teamperm on, user 7 is a team member of p1 and failed only. Choosing org 101 then leaves p1
     * alone: failed drops out by its status, p4 for lacking a team row, and p3 for its invalid
     * budget.
     */
    @Test
    public void projectChoicesLeaveOutFailedProjectsAndFollowTheTeamPermission() {
        long failed = project("failed", 101L, 696208189016036352L);
        long p4 = project("p4", 101L, 1L);
        for (long project : new long[]{failed, p4}) {
            Host.save("pmas_budget", "project", project, "isvalid", true);
        }
        Host.appParameter("pmbs", "teamperm", true);
        for (long project : new long[]{p1, failed}) {
            Host.addRow(Host.save("pmas_team", "project", project), "entryentity", "member", 7L);
        }
        ListView view = monitor(null);

        view.searchPanel("org.id", 101L);

        assertEquals(Arrays.asList(String.valueOf(p1)), choices(view, "project.name"));
    }

    /**
     * The total row comes first, then the expense tree in sequence order, without sales. Its 1000
     * equals build, the only top-level expense row; its remaining amount is 1000 - 700 = 300 and
     * its rate 300 / 1000 = 0.3. Walls has build as pid, 200 remaining and a rate of 200 / 600 =
     * 0.3333333333. Only the leaves walls and roof carry the checkbill link text.
     */
    @Test
    public void loadingFillsTheTotalRowAndTheBudgetTree() {
        ListView view = monitor(p1);

        DynamicObjectCollection rows = view.getModel().getEntryEntity("budgetentry");
        assertEquals(Arrays.asList("p1总预算", "build", "walls", "roof"), names(view, "budgetentry", "name"));
        assertAmount("1000", rows.get(0).get("budgetamount"));
        assertAmount("300", rows.get(0).get("remainamt"));
        assertAmount("0.3", rows.get(0).get("remainrate"));
        assertEquals(root.getPkValue(), rows.get(2).get("pid"));
        assertAmount("200", rows.get(2).get("remainamt"));
        assertAmount("0.3333333333", rows.get(2).get("remainrate"));
        assertEquals(Arrays.asList(null, null, "查看单据", "查看单据"), names(view, "budgetentry", "checkbill"));
    }

    /**
     * p1 belongs to org 101, so searching it under org 102 empties the grid, while org 101 gives
     * the total plus three rows.
     */
    @Test
    public void anOrgThatDoesNotApproveTheProjectShowsNoBudgets() {
        ListView view = monitor(null);

        view.searchPanel("org.id", 102L, "project.name", p1);
        assertTrue(view.getModel().getEntryEntity("budgetentry").isEmpty());

        view.searchPanel("org.id", 101L, "project.name", p1);
        assertEquals(4, view.getModel().getEntryEntity("budgetentry").size());
    }

    /**
     * The file name is the project name followed by a fixed suffix. On sheet 0, walls shows 600
     * budgeted, 400 taken, 200 remaining and 33.33 as a percent (200 / 600 × 100 at two decimals).
     * Sheet 1 repeats HT-1's contract budget amounts 400, 150 and 100. Sheet 2's last row index of
     * 4 is a header plus the four walls records. FK-1's auditor and audit date are empty.
     */
    @Test
    public void exportWritesTheGridContractsAndRecordsToAnXls() throws IOException {
        ListView view = monitor(p1);

        view.invokeOperation("exportexcel");

        assertTrue(view.getDownloads().get(0).endsWith("p1支出预算执行监控.xls"));
        assertEquals(Arrays.asList("导出成功。"), view.getSuccesses());
        try (HSSFWorkbook workbook = download(view)) {
            assertEquals("预算执行监控数据", workbook.getSheetName(0));
            assertEquals("预算项名称", row(workbook.getSheetAt(0), 0).get(0));
            assertEquals(Arrays.asList("walls", "600", "0", "0", "400", "0", "400", "200", "33.33"), row(workbook.getSheetAt(0), 2));
            assertEquals(Arrays.asList("walls", "HT-1", "walls contract", "已审核", "400", "0", "0", "150", "100"),
                    row(workbook.getSheetAt(1), 1));
            assertEquals("合同预算数据", workbook.getSheetName(1));
            assertEquals(4, workbook.getSheetAt(2).getLastRowNum());
            assertEquals(Arrays.asList("walls", "HT-1", "walls contract", "pay application", "FK-1", "first payment", "150",
                    "已审核", "ann", "2024-01-15", "", ""), row(workbook.getSheetAt(2), 2));
        }
    }

    /**
     * With no project the grid is empty, so export only shows a tip and produces no download.
     */
    @Test
    public void exportWithoutBudgetsOnlyTips() {
        ListView view = monitor(null);

        view.invokeOperation("exportexcel");

        assertEquals(Arrays.asList("导出数据为空。"), view.getTips());
        assertTrue(view.getDownloads().isEmpty());
    }

    /**
     * Row 2 is walls. Its checkbill link lists HT-1 with the 150 pay application amount from the
     * contract budget and hides the reqfundsubmitamt column. The applysubmitamt link lists only
     * FK-1, leaving out ZF-1 (a payment) and FK-9 (another contract). A record number opens its
     * bill type's form with billid 501, and the contract number opens pmct_outcontract with the
     * contract key as a string.
     */
    @Test
    public void checkBillShowsContractsAnAmountShowsItsBillsAndANumberOpensTheBill() {
        ListView view = monitor(p1);
        EntryGrid contracts = view.getControl("contperformentry");

        ((EntryGrid) view.getControl("budgetentry")).clickHyperLink("checkbill", 2);
        assertEquals(Arrays.asList("HT-1"), names(view, "contperformentry", "contbillno"));
        assertAmount("150", view.getModel().getValue("applysubmitamt", 0));
        assertEquals(Boolean.TRUE, view.isVisible("contperformentry"));
        assertEquals(Boolean.FALSE, view.isVisible("reqfundsubmitamt"));

        contracts.clickHyperLink("applysubmitamt", 0);
        assertEquals(Arrays.asList("FK-1"), names(view, "performbillentry", "billno"));

        ((EntryGrid) view.getControl("performbillentry")).clickHyperLink("billno", 0);
        contracts.clickHyperLink("contbillno", 0);
        BillShowParameter bill = (BillShowParameter) view.getShownForms().get(0);
        assertEquals("pmct_paymentapply", bill.getFormId());
        assertEquals(501L, bill.getPkId());
        BillShowParameter contractBill = (BillShowParameter) view.getShownForms().get(1);
        assertEquals("pmct_outcontract", contractBill.getFormId());
        assertEquals(String.valueOf(contract), contractBill.getPkId());
    }

    /**
     * occupyamount lists every HT-1 record, whatever its bill type. Clicking the same cell again
     * hides and clears that grid. Clicking the same checkbill row again does the same for the
     * contracts grid.
     */
    @Test
    public void aSecondClickHidesTheDrillDownAndOccupationShowsAllTheContractsBills() {
        ListView view = monitor(p1);
        EntryGrid contracts = view.getControl("contperformentry");
        ((EntryGrid) view.getControl("budgetentry")).clickHyperLink("checkbill", 2);

        contracts.clickHyperLink("occupyamount", 0);
        assertEquals(Arrays.asList("HT-1", "FK-1", "ZF-1"), names(view, "performbillentry", "billno"));
        contracts.clickHyperLink("occupyamount", 0);
        assertEquals(Boolean.FALSE, view.isVisible("performbillentry"));
        assertTrue(view.getModel().getEntryEntity("performbillentry").isEmpty());

        ((EntryGrid) view.getControl("budgetentry")).clickHyperLink("checkbill", 2);
        assertEquals(Boolean.FALSE, view.isVisible("contperformentry"));
        assertTrue(view.getModel().getEntryEntity("contperformentry").isEmpty());
    }

    /**
     * The income monitor neither loads on open nor on a search: it needs refresh with a project
     * chosen, and without one refresh only tips. For sales, income 200 is its actual amount, the
     * remaining income is 800 - 200 = 600 and the rate is 200 / 800 = 0.25. The rows come out the
     * same when paydirection is missing.
     */
    @Test
    public void incomeMonitorLoadsOnlyAfterARefreshWithAProject() {
        ListView view = open("pmas_projectinbudgetperf", "IN", null);

        view.invokeOperation("refresh");
        assertEquals(Arrays.asList("请选择项目。"), view.getTips());

        view.searchPanel("project.name", p1);
        assertTrue(view.getModel().getEntryEntity("budgetentry").isEmpty());

        view.invokeOperation("refresh");
        DynamicObjectCollection rows = view.getModel().getEntryEntity("budgetentry");
        assertEquals(Arrays.asList("p1总预算", "sales"), names(view, "budgetentry", "name"));
        assertAmount("200", rows.get(1).get("incomeamount"));
        assertAmount("600", rows.get(0).get("remainincomeamt"));
        assertAmount("0.25", rows.get(0).get("actualinrate"));
        assertEquals(Boolean.FALSE, view.isVisible("remainamt"));

        ListView withoutDirection = open("pmas_projectinbudgetperf", null, null);
        withoutDirection.searchPanel("project.name", p1);
        withoutDirection.invokeOperation("refresh");
        assertEquals(Arrays.asList("p1总预算", "sales"), names(withoutDirection, "budgetentry", "name"));
    }

    /**
     * tickets (500/100) and fees (300/100) go under sales, with HT-1's contract budget and record
     * SK-1 on tickets. The xls has three sheets and uses two decimals. tickets is indented four
     * spaces under sales and shows 500 - 100 = 400.00 remaining and 100 / 500 × 100 = 20.00
     * percent. The record check reads cells 0, 4, 6 and 7 of sheet 2's first data row.
     */
    @Test
    public void incomeExportWritesThreeSheetsWithIndentedBudgets() throws IOException {
        DynamicObject tickets = budget("tickets", sales.getPkValue(), 6, p1, "IN", "500", "100", currency);
        budget("fees", sales.getPkValue(), 7, p1, "IN", "300", "100", currency);
        Host.save("pmbs_contractbudget", "budgetitem", tickets.getPkValue(), "contract", contract, "occupyamt", 80,
                "payapplysubmitamt", 60, "actualsubmitamt", 50);
        Host.addRow(tickets, "performentry", "billid", 601L, "billno", "SK-1", "billamt", 50, "billstatus", "C");
        ListView view = open("pmas_projectinbudgetperf", "IN", null);
        view.searchPanel("project.name", p1);
        view.invokeOperation("refresh");

        view.invokeOperation("exportexcel");

        assertTrue(view.getDownloads().get(0).endsWith("p1收入预算执行监控.xls"));
        try (HSSFWorkbook workbook = download(view)) {
            assertEquals(3, workbook.getNumberOfSheets());
            Sheet budgets = workbook.getSheetAt(0);
            assertEquals(Arrays.asList("预算项名称", "预算金额", "已占用金额", "实付收金额", "剩余应收金额", "实收占预算比例（%）"), row(budgets, 0));
            assertEquals("sales", row(budgets, 1).get(0));
            assertEquals(Arrays.asList("    tickets", "500.00", "100.00", "100.00", "400.00", "20.00"), row(budgets, 2));
            assertEquals(Arrays.asList("tickets", "HT-1", "walls contract", "已审核", "80.00", "0.00", "0.00", "60.00", "50.00"),
                    row(workbook.getSheetAt(1), 1));
            assertEquals(Arrays.asList("tickets", "SK-1", "50.00", "已审核"), Arrays.asList(row(workbook.getSheetAt(2), 1).get(0),
                    row(workbook.getSheetAt(2), 1).get(4), row(workbook.getSheetAt(2), 1).get(6), row(workbook.getSheetAt(2), 1).get(7)));
        }
    }
}
