/*
 * Tests the contract payment and collection item ledger lists. setUp resets Host, clears PUSHED
 * and registers Recorder on both ledger forms, then saves orgs, currencies, a project, task
 * versions, contracts and items. Each test opens a ledger with open(), reads its grid through
 * names() and row(), selects rows with tick(), invokes list operations, and checks the messages,
 * confirmations, PUSHED entries or cells of the exported workbook. PUSHED is static and shared by
 * every Recorder instance and every test, so setUp must clear it before each run.
 */
package kd.pmgt.pmbs.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

/**
 * The contract payment and collection item ledgers (pmbs_contractpayitembook, pmbs_contractcolitembook).
 */
public class ContractItemBookTest {

    private static final String PAY = "pmbs_contractpayitembook";
    private static final String COL = "pmbs_contractcolitembook";
    private static final String PAY_ENTRY = "contractpayitementity";
    private static final String COL_ENTRY = "contractcolentity";
    /**
     * Filled only by Recorder and compared with strings built by pushed(); entries keep their
     * order, so assertions also check the push order.
     */
    private static final List<String> PUSHED = new ArrayList<>();

    /** Records the list operations that push or track down, with the list's selected records. */
    public static class Recorder extends AbstractListPlugin {
        @Override
        public void afterDoOperation(AfterDoOperationEventArgs args) {
            // Only operation keys starting with "push", or exactly "trackdown", are recorded;
            // launch and validation operations that stop before pushing leave PUSHED untouched.
            if (args.getOperateKey().startsWith("push") || "trackdown".equals(args.getOperateKey())) {
                // The entry format, key followed by Arrays.toString of the selected primary keys,
                // must match what pushed() builds from the saved items.
                PUSHED.add(args.getOperateKey() + Arrays.toString(((IListView) getView()).getSelectedRows().getPrimaryKeyValues()));
            }
        }
    }

    /**
     * One day of milliseconds ahead of the current time, so plan dates set to it are never due
     * when a test runs, which makes launches on I2 and K2 ask for confirmation.
     */
    private final Date tomorrow = new Date(System.currentTimeMillis() + 86_400_000L);
    private DynamicObject i1;
    private DynamicObject i2;
    private DynamicObject i3;
    private DynamicObject k1;
    private DynamicObject k2;
    private DynamicObject k3;
    /**
     * Kept so a test can raise the latest T1 version's percent after setUp and see whether the
     * ledgers follow it.
     */
    private DynamicObject latestT1;

    @Before
    public void setUp() throws ParseException {
        Host.reset();
        PUSHED.clear();
        // Recorder must be registered before any list is opened; otherwise no push would be
        // recorded.
        Host.extend(PAY, Recorder.class);
        Host.extend(COL, Recorder.class);
        DynamicObject o1 = Host.org(101L, "O1", 0L);
        // O2 is saved with O1's id as its last argument.
        DynamicObject o2 = Host.org(102L, "O2", 101L);
        DynamicObject cny = Host.save("bd_currency", "name", "CNY", "amtprecision", 2);
        DynamicObject usd = Host.save("bd_currency", "name", "USD", "amtprecision", 2);
        DynamicObject project = Host.save("bd_project", "name", "P1", "prostatus", Host.save("bd_prostatus", "name", "执行中"));
        DynamicObject source = Host.save("pmpt_task", "name", "T1");
        // Both T1 versions share one source task; only the one with islatest "1" is the current
        // version, and I1 and K1 point at the older one.
        DynamicObject oldTask = Host.save("pmpt_task", "name", "T1", "percent", 60, "sourcetask", source, "islatest", "0");
        latestT1 = Host.save("pmpt_task", "name", "T1", "percent", 80, "sourcetask", source, "islatest", "1");
        DynamicObject doneTask = Host.save("pmpt_task", "name", "T2", "percent", 100, "islatest", "1",
                "sourcetask", Host.save("pmpt_task", "name", "T2"));

        DynamicObject c1 = Host.save("pmct_outcontract", "billname", "C1", "paydirection", "out", "project", project, "org", o1,
                "contractstatus", Host.save("pmct_contstatus", "name", "履行中"), "ismulticurrency", false);
        DynamicObject c2 = Host.save("pmct_outcontract", "billname", "C2", "paydirection", "out", "org", o2,
                "ismulticurrency", true, "exchangerate", new BigDecimal("6.5"), "stdcurrency", cny);
        // The settle control on C3 is what makes I4 refused when a payment application is
        // launched.
        DynamicObject settled = Host.save("pmct_outcontract", "billname", "C3", "paydirection", "out", "contractpaycontrol", "settlecontrol");
        // An income contract, so its item I5 is expected in no payment ledger result.
        DynamicObject income = Host.save("pmct_outcontract", "billname", "C4", "paydirection", "in");
        i1 = Host.save("pmbs_contractpayitem", "name", "I1", "contract", c1, "org", 101L, "currency", cny, "payamount", 1000,
                "appliedcomamt", 400, "paidamount", 300, "unpaidamt", 700, "planpaytime", date("2024-03-01"), "paytype", "prepayment",
                "ctrlstrategy", "strong", "nodesettingsource", "pmpt_task", "nodesetting", oldTask, "payfeq", "once",
                "paypercent", 30, "remarks", "首付");
        i2 = Host.save("pmbs_contractpayitem", "name", "I2", "contract", c2, "org", 102L, "currency", usd, "payamount", 100,
                "appliedcomamt", 100, "paidamount", 100, "unpaidamt", 0, "planpaytime", tomorrow, "ctrlstrategy", "weak");
        i3 = Host.save("pmbs_contractpayitem", "name", "I3", "contract", c1, "org", 101L, "currency", cny, "payamount", 500,
                "unpaidamt", 500, "ctrlstrategy", "strong", "nodesettingsource", "pmpt_task", "nodesetting", doneTask);
        Host.save("pmbs_contractpayitem", "name", "I4", "contract", settled, "payamount", 200, "unpaidamt", 200,
                "planpaytime", date("2024-02-01"));
        Host.save("pmbs_contractpayitem", "name", "I5", "contract", income, "payamount", 50);

        DynamicObject d1 = Host.save("pmct_incontract", "billname", "D1", "paydirection", "in", "project", project, "org", o1);
        // With a rate of 7, K2's collect amount of 100 gives the standard amount of 700 checked
        // later.
        DynamicObject d2 = Host.save("pmct_incontract", "billname", "D2", "paydirection", "in", "org", o2,
                "ismulticurrency", true, "exchangerate", 7, "stdcurrency", cny);
        k1 = Host.save("pmbs_contractcolitem", "name", "K1", "contract", d1, "currency", cny, "collectamount", 800,
                "appliedcomamt", 800, "uncollectedamt", 0, "plancollecttime", date("2024-04-01"), "collecttype", "precollectment",
                "ctrlstrategy", "strong", "nodesettingsource", "pmpt_task", "nodesetting", oldTask, "collectpercent", 40);
        k2 = Host.save("pmbs_contractcolitem", "name", "K2", "contract", d2, "currency", usd, "collectamount", 100,
                "uncollectedamt", 100, "plancollecttime", tomorrow, "ctrlstrategy", "weak");
        k3 = Host.save("pmbs_contractcolitem", "name", "K3", "contract", d1, "currency", cny, "collectamount", 300,
                "uncollectedamt", 300, "ctrlstrategy", "strong", "nodesettingsource", "pmpt_task", "nodesetting", doneTask);
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * The form id picks the ledger form and the bill form id picks the item entity whose rows it
     * lists.
     */
    private static ListView open(String formId, String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        return (ListView) Host.open(parameter);
    }

    private static ListView pay() {
        return open(PAY, "pmbs_contractpayitem");
    }

    private static ListView col() {
        return open(COL, "pmbs_contractcolitem");
    }

    private static List<String> names(ListView view, String entry) {
        List<String> names = new ArrayList<>();
        view.getModel().getEntryEntity(entry).forEach(row -> names.add(row.getString("name")));
        return names;
    }

    private static DynamicObject row(ListView view, String entry, int index) {
        return view.getModel().getEntryRowEntity(entry, index);
    }

    /**
     * Each call replaces the grid's selection, as the launch tests show: after ticking only I2 the
     * push contains I2 alone.
     */
    private static void tick(ListView view, String entry, int... rows) {
        ((EntryGrid) view.getControl(entry)).tick(rows);
    }

    /**
     * Builds the same string Recorder writes, so a test can compare whole PUSHED entries.
     */
    private static String pushed(String key, DynamicObject... items) {
        return key + Arrays.toString(Arrays.stream(items).map(DynamicObject::getPkValue).toArray());
    }

    /**
     * Each call runs the export again and reads the newest download, so one test may export
     * several times.
     */
    private static Row exported(ListView view, String fileName, int row) throws IOException {
        view.invokeOperation("exportexcel");
        String url = view.getDownloads().get(view.getDownloads().size() - 1);
        assertTrue(url.endsWith(fileName));
        try (Workbook workbook = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            Sheet sheet = workbook.getSheetAt(0);
            // The sheet must carry the file name without its ".xls" suffix.
            assertEquals(fileName.replace(".xls", ""), sheet.getSheetName());
            return sheet.getRow(row);
        }
    }

    private static List<String> cells(Row row, int... columns) {
        List<String> cells = new ArrayList<>();
        for (int column : columns) {
            // A missing cell gives null; any present cell is read as a string.
            cells.add(row.getCell(column) == null ? null : row.getCell(column).getStringCellValue());
        }
        return cells;
    }

    @Test
    public void thePaymentLedgerListsExpenseItemsByPlanDateWithStandardAmountsAndTaskProgress() {
        // Moves the latest T1 version to 100 so I1, whose node is the older 60 version, is
        // expected to show complete and a task percent of 100.
        latestT1.set("percent", 100);
        Store.save(latestT1);
        ListView view = pay();
        // Sorted by plan date with I3, which has none, first; I5 is left out because its contract
        // has paydirection "in".
        assertEquals(Arrays.asList("I3", "I4", "I1", "I2"), names(view, PAY_ENTRY));
        DynamicObject first = row(view, PAY_ENTRY, 2);
        // Row 2 is I1: appliable amount is 1000 payamount minus 400 applied, giving 600, and
        // unpaid comes from its unpaidamt of 700.
        assertEquals(0, new BigDecimal(600).compareTo(first.getBigDecimal("appliableamt")));
        assertEquals(0, new BigDecimal(700).compareTo(first.getBigDecimal("unpayamount")));
        assertEquals("complete", first.getString("taskcompletestatus"));
        assertEquals(0, new BigDecimal(100).compareTo(first.getBigDecimal("taskpercent")));
        assertEquals("P1", first.getDynamicObject("project").getString("name"));
        assertEquals("complete", row(view, PAY_ENTRY, 0).getString("taskcompletestatus"));
        DynamicObject foreign = row(view, PAY_ENTRY, 3);
        // Row 3 is I2 on the multi-currency C2: 100 at rate 6.5 gives 650 in C2's standard
        // currency CNY.
        assertEquals(0, new BigDecimal(650).compareTo(foreign.getBigDecimal("stdpayamount")));
        assertEquals("CNY", foreign.getDynamicObject("stdcurrency").getString("name"));
    }

    @Test
    public void thePaymentLedgerFiltersByPaidOffFullyAppliedTaskStateOrgAndPlanDate() throws ParseException {
        ListView view = pay();
        // I2 is the only item with unpaidamt 0.
        view.searchPanel("ispayoff", "true");
        assertEquals(Arrays.asList("I2"), names(view, PAY_ENTRY));
        // Each searchPanel call replaces the previous condition: I2 drops out only because its
        // applied 100 equals its payamount, not because of the paid-off filter.
        view.searchPanel("iscompletefullapply", "false");
        assertEquals(Arrays.asList("I3", "I4", "I1"), names(view, PAY_ENTRY));
        // With latestT1 still at 80, I1 is the only item whose task is unfinished.
        view.searchPanel("taskcompletestatus", "incomplete");
        assertEquals(Arrays.asList("I1"), names(view, PAY_ENTRY));
        // I4 and I2 have no node setting and are counted complete, like I3 whose T2 task is at
        // 100.
        view.searchPanel("taskcompletestatus", "complete");
        assertEquals(Arrays.asList("I3", "I4", "I2"), names(view, PAY_ENTRY));
        view.searchPanel("org.id", 102L);
        assertEquals(Arrays.asList("I2"), names(view, PAY_ENTRY));
        // Clears the panel conditions so only the plan-date filter applies; I3 is still expected
        // even though it has no plan date.
        view.searchPanel();
        view.search(new QFilter("planpaytime", "<=", date("2024-02-15")));
        assertEquals(Arrays.asList("I3", "I4"), names(view, PAY_ENTRY));
    }

    @Test
    public void launchingAPaymentApplicationIsRefusedAskedOrPushed() {
        ListView view = pay();
        // Rows 1 and 2 are I4 and I1; either refusal alone blocks the whole push, so PUSHED stays
        // empty.
        tick(view, PAY_ENTRY, 1, 2);
        view.invokeOperation("launchpayapply");
        assertEquals(Arrays.asList("无法下推。"), view.getMessages());
        String detail = view.getMessageDetails().get(0);
        assertTrue(detail.contains("I1:对应的任务还未完成，无法发起合同支付请款。\r\n"));
        assertTrue(detail.contains("I4:合同付款控制方式为按合同结算控制，不可由条目台账下推付款单。\r\n"));
        assertEquals(new ArrayList<String>(), PUSHED);

        // Row 3 is I2, due tomorrow, so the launch first asks for confirmation and pushes the
        // multi-contract operation only after a yes.
        tick(view, PAY_ENTRY, 3);
        view.invokeOperation("launchpayapply");
        assertEquals("I2:付款条目还未到期，是否发起合同支付请款？\r\n", view.getConfirms().get(0).detail);
        view.answer(true);
        assertEquals(Arrays.asList(pushed("pushpayapplymulcon", i2)), PUSHED);

        // Row 0 is I3, with a finished task and no plan date, so the single-contract launch pushes
        // without asking and the confirm count stays at 1.
        tick(view, PAY_ENTRY, 0);
        view.invokeOperation("launchpayapplysiglecon");
        assertEquals(Arrays.asList(pushed("pushpayapplymulcon", i2), pushed("pushpayapplysinglecon", i3)), PUSHED);
        assertEquals(1, view.getConfirms().size());
    }

    @Test
    public void trackingDownNeedsASelectionAndRunsOnTheSelectedItems() {
        ListView view = pay();
        // With nothing ticked the operation stops with an error before any trackdown is recorded.
        view.invokeOperation("trackdowndata");
        assertEquals(Arrays.asList("请选择要执行的数据。"), view.getErrors());
        // Rows 2 and 3 are I1 and I2, recorded in that order.
        tick(view, PAY_ENTRY, 2, 3);
        view.invokeOperation("trackdowndata");
        assertEquals(Arrays.asList(pushed("trackdown", i1, i2)), PUSHED);
    }

    @Test
    public void thePaymentLedgerExportsItsRowsUnderItsHeaders() throws IOException {
        ListView view = pay();
        // Row 0 of the sheet holds the headers, so data rows start at 1 in list order: I3, I4, I1,
        // I2.
        assertEquals("支出类型", exported(view, "合同付款条目台账.xls", 0).getCell(0).getStringCellValue());
        // Row 3 is I1; column 5 holds the appliable 600 rather than the unpaid 700, and amounts
        // and the percent are written as formatted text.
        assertEquals(Arrays.asList("预付款", "CNY", "1000.00", "600.00", "未完成", "2024-03-01", "T1", "强控", "I1", "C1",
                "履行中", "P1", "执行中", "O1", "一次性", "30.0000", "首付"),
                cells(exported(view, "合同付款条目台账.xls", 3), 0, 1, 2, 5, 11, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 24, 25));
        // Row 1 is I3, which has no remarks, so its remarks column is an empty string rather than
        // a missing cell.
        assertEquals("", exported(view, "合同付款条目台账.xls", 1).getCell(25).getStringCellValue());
    }

    @Test
    public void theCollectionLedgerListsIncomeItemsByItsFilter() {
        ListView view = col();
        // Same ordering rule as the payment ledger: K3 has no plan date, K1 is dated and K2 is due
        // tomorrow.
        assertEquals(Arrays.asList("K3", "K1", "K2"), names(view, COL_ENTRY));
        assertEquals(0, new BigDecimal(700).compareTo(row(view, COL_ENTRY, 2).getBigDecimal("stdcollectamount")));
        assertEquals("incomplete", row(view, COL_ENTRY, 1).getString("taskcompletestatus"));
        // K1 is the only item with uncollectedamt 0, and it is also the only one whose applied
        // amount equals its collect amount.
        view.searchPanel("iscollectionoff", "true");
        assertEquals(Arrays.asList("K1"), names(view, COL_ENTRY));
        view.searchPanel("iscompletefullapply", "true");
        assertEquals(Arrays.asList("K1"), names(view, COL_ENTRY));
    }

    @Test
    public void launchingAnIncomeApplicationIsRefusedAskedOrPushed() {
        ListView view = col();
        // Row 1 is K1, whose node is the older T1 version; latestT1 stays at 80 here, so the
        // launch is refused.
        tick(view, COL_ENTRY, 1);
        view.invokeOperation("launchincomeapply");
        assertEquals(Arrays.asList("无法下推"), view.getMessages());
        assertEquals("K1:对应的任务还未完成，无法发起合同应收。\r\n", view.getMessageDetails().get(0));

        // Row 2 is K2, due tomorrow; confirming pushes it, and K3 at row 0 then pushes without a
        // question because its task is at 100 and it has no plan date.
        tick(view, COL_ENTRY, 2);
        view.invokeOperation("launchincomeapply");
        assertEquals("K2:收款条目还未到期，是否发起合同应收？\r\n", view.getConfirms().get(0).detail);
        view.answer(true);
        tick(view, COL_ENTRY, 0);
        view.invokeOperation("launchincomeapply");
        assertEquals(Arrays.asList(pushed("pushincomeapply", k2), pushed("pushincomeapply", k3)), PUSHED);
    }

    @Test
    public void theCollectionLedgerTracksDownTheSelectedItems() {
        ListView view = col();
        // Rows 1 and 2 are K1 and K2, recorded in that order.
        tick(view, COL_ENTRY, 1, 2);
        view.invokeOperation("trackdowndata");
        assertEquals(Arrays.asList(pushed("trackdown", k1, k2)), PUSHED);
    }

    @Test
    public void theCollectionLedgerExportsItsRowsUnderItsHeaders() throws IOException {
        ListView view = col();
        assertEquals("收款类型", exported(view, "合同收款条目台账.xls", 0).getCell(0).getStringCellValue());
        // Row 2 is K1, since row 1 is K3; column 5 shows 0.00 because all 800 has been applied,
        // and the last column is empty.
        assertEquals(Arrays.asList("预收款", "800.00", "0.00", "未完成", "2024-04-01", "K1", "D1", "P1", "O1", "40.0000", ""),
                cells(exported(view, "合同收款条目台账.xls", 2), 0, 2, 5, 8, 9, 12, 13, 16, 18, 21, 22));
    }
}
