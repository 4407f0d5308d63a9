/*
 * Pushes contract collection and payment items from their ledger lists into income and payment
 * applications, then checks the bills the push shows. setUp logs in user 7 in org 101, registers
 * the application and monthly fund plan entities, and saves two periods, two projects and one
 * project budget per project. seedIncome or seedPay then builds contracts, partners, invoices,
 * settlements, fund plans and contract budgets. launch ticks ledger rows and runs the operation,
 * and the assertions trace how header fields, bank details, totals, rates and budget splits come
 * from those records.
 */
package kd.pmgt.pmbs.formplugin.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Host;
import kd.pmgt.pmbs.common.utils.DateUtil;

/**
 * The conversions of contract items into income and payment applications, pushed from the item ledgers.
 */
public class ContractItemConvertTest {

    /**
     * This description is left open inside the entryentity field list, so each registration
     * appends its own row fields, its split entry and the closing braces.
     */
    private static final String APPLY_FIELDS = "\"fields\": {\"org\": \"basedata bos_org\", \"project\": \"basedata bd_project\","
            + " \"period\": \"basedata bd_period\", \"bizdate\": \"date\", \"person\": \"basedata bos_user\", \"contract\": \"basedata pmct_outcontract\"},"
            + " \"entries\": {\"entryentity\": {\"fields\": {\"contpro\": \"basedata bd_project\", \"bankaccount\": \"text\", \"bankname\": \"text\","
            + " \"totaloftaxamount\": \"amount\", \"totalsettleoftaxamount\": \"amount\", \"totalrealoftaxamount\": \"amount\", \"amount\": \"amount\","
            + " \"totaluninvoicetaxamount\": \"amount\", \"conttaxrate\": \"decimal\", \"applyoftaxamount\": \"amount\", ";
    /**
     * These amount fields are shared by the income and payment split rows.
     */
    private static final String AMOUNTS = "\"contractamount\": \"amount\", \"settledamount\": \"amount\", ";

    private DynamicObject p1;
    private DynamicObject p2;
    private DynamicObject period;
    private DynamicObject budget1;
    private DynamicObject budget2;
    private DynamicObject c2;
    private Object planRowId;

    @Before
    public void setUp() {
        Host.reset();
        Host.org(101L, "O1", 0L);
        Host.user(7L, "U7", 101L);
        Host.login(7L, 101L);
        Host.register("{\"id\": \"pmct_incomeapply\", \"kind\": \"bill\", " + APPLY_FIELDS
                + "\"entrycontract\": \"basedata pmct_incontract\", \"totalunreceiptamount\": \"amount\", \"fundplan\": \"basedata pmct_monthlyfundplan\","
                + " \"totalinvoiceoftaxamt\": \"amount\"}, \"entries\": {\"inapplysplitentry\": {\"fields\": {\"budgetitem\": \"basedata pmas_projectbudget\", "
                + AMOUNTS + "\"appliedamount\": \"amount\", \"incomecurrency\": \"basedata bd_currency\"}}}}}}");
        // Both payment entities get the same metadata; their fundplan is a long holding a plan row
        // id, while the income application references the fund plan record.
        for (String id : new String[]{"pmct_paymentapply", "pmct_applymentpay"}) {
            Host.register("{\"id\": \"" + id + "\", \"kind\": \"bill\", " + APPLY_FIELDS
                    + "\"entrycontract\": \"basedata pmct_outcontract\", \"contpartb\": \"basedata bd_supplier\", \"bebank\": \"basedata bd_bebank\","
                    + " \"accountname\": \"text\", \"thispayableamount\": \"amount\", \"totalunpaidoftaxamount\": \"amount\", \"fundplan\": \"long\","
                    + " \"totalinvoiceoftaxamount\": \"amount\", \"controlrate\": \"decimal\", \"endpaymentrate\": \"decimal\"},"
                    + " \"entries\": {\"payapplysplitentry\": {\"fields\": {\"bugdetitem\": \"basedata pmas_projectbudget\", " + AMOUNTS
                    + "\"payedamount\": \"amount\", \"cursplitamt\": \"amount\", \"totalpayapplyamt\": \"amount\"}}}}}}");
        }
        Host.register("{\"id\": \"pmct_monthlyfundplan\", \"kind\": \"bill\", \"fields\": {\"period\": \"basedata bd_period\","
                + " \"org\": \"basedata bos_org\", \"project\": \"basedata bd_project\"}, \"entries\": {"
                + "\"incontractplanentity\": {\"fields\": {\"incontract\": \"basedata pmct_incontract\", \"inperiodplanamt\": \"amount\"}},"
                + "\"outcontractplanentity\": {\"fields\": {\"outcontract\": \"basedata pmct_outcontract\", \"outperiodplanamt\": \"amount\"}}}}");
        // Milliseconds in a day; the periods are placed so only "this month" contains today, and
        // that is the period the pushed bill must pick.
        long day = 86_400_000L;
        Host.save("bd_period", "name", "last month", "begindate", new Date(System.currentTimeMillis() - 40 * day),
                "enddate", new Date(System.currentTimeMillis() - 20 * day));
        period = Host.save("bd_period", "name", "this month", "begindate", new Date(System.currentTimeMillis() - 10 * day),
                "enddate", new Date(System.currentTimeMillis() + 10 * day));
        p1 = Host.save("bd_project", "name", "P1");
        p2 = Host.save("bd_project", "name", "P2");
        budget1 = Host.save("pmas_projectbudget", "name", "B1", "project", p1);
        budget2 = Host.save("pmas_projectbudget", "name", "B2", "project", p2);
    }

    /** A customer or supplier with bank rows (account, default flag); each row's bank is named after its account. */
    private static DynamicObject partner(String entity, Object... accountDefaults) {
        DynamicObject partner = Host.save(entity, "name", entity);
        // The loop steps over (account, default flag) pairs, so the array must hold whole pairs;
        // for example, "A1", true yields a default row A1 with bank BankA1 and account name NA1.
        for (int i = 0; i < accountDefaults.length; i += 2) {
            Host.addRow(partner, "entry_bank", "bankaccount", accountDefaults[i], "isdefault_bank", accountDefaults[i + 1],
                    "accountname", "N" + accountDefaults[i], "bank", Host.save("bd_bebank", "name", "Bank" + accountDefaults[i]));
        }
        return partner;
    }

    private static BigDecimal amount(Object value) {
        // Going through toString lets ints, longs and BigDecimals be compared alike.
        return new BigDecimal(value.toString());
    }

    private static void assertAmounts(DynamicObject row, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            // compareTo ignores scale, so 500 and 500.00 match; the field name serves as the
            // failure message.
            assertEquals((String) fieldValues[i], 0, amount(fieldValues[i + 1]).compareTo(row.getBigDecimal((String) fieldValues[i])));
        }
    }

    /** Opens the ledger, ticks the rows, launches the application and returns the bills the push showed. */
    private static List<DynamicObject> launch(String ledger, String items, String entry, String operation, int... rows) {
        ListShowParameter parameter = new ListShowParameter();
        // The form is the ledger list, and the bill form is the item bill it lists.
        parameter.setFormId(ledger);
        parameter.setBillFormId(items);
        ListView view = (ListView) Host.open(parameter);
        ((EntryGrid) view.getControl(entry)).tick(rows);
        view.invokeOperation(operation);
        List<DynamicObject> bills = new ArrayList<>();
        for (FormView child : view.getChildren()) {
            // Only bill views among the children are collected.
            if (child instanceof BillView) {
                bills.add(child.getModel().getDataEntity());
            }
        }
        return bills;
    }

    private static List<DynamicObject> launchIncome(int... rows) {
        return launch("pmbs_contractcolitembook", "pmbs_contractcolitem", "contractcolentity", "launchincomeapply", rows);
    }

    private static List<DynamicObject> launchPay(String operation, int... rows) {
        return launch("pmbs_contractpayitembook", "pmbs_contractpayitem", "contractpayitementity", operation, rows);
    }

    private static DynamicObjectCollection rows(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity");
    }

    private void seedIncome() {
        // D1's customer has two default accounts, A1 and A2, and the pushed row takes A2, the
        // later one.
        DynamicObject d1 = Host.save("pmct_incontract", "billname", "D1", "paydirection", "in", "project", p1,
                "parta", partner("bd_customer", "A0", false, "A1", true, "A2", true), "totaloftaxamount", 1000,
                "totalsettleoftaxamount", 800, "totalrealoftaxamount", 300, "totalinvoiceoftaxamount", 500,
                "taxrate", Host.save("bd_taxrate", "taxrate", 9));
        // D2's customer has no default account, so the first one, C0, is used; since D2 is
        // multi-rate, its rate comes from avgtaxrate 6.
        DynamicObject d2 = Host.save("pmct_incontract", "billname", "D2", "paydirection", "in", "project", p1,
                "parta", partner("bd_customer", "C0", false, "C1", false), "totalsettleoftaxamount", 400, "totalrealoftaxamount", 100,
                "ismulticontract", true, "ismultirate", true, "avgtaxrate", 6);
        DynamicObject d3 = Host.save("pmct_incontract", "billname", "D3", "paydirection", "in", "project", p2);
        for (DynamicObject contract : new DynamicObject[]{d1, d2, d3}) {
            Host.save("pmbs_contractcolitem", "name", "K" + contract.getString("billname"), "contract", contract, "org", 101L);
        }
        // Only status C invoices count for D2: 150 + 200 = 350, with the 999 in status B left out.
        Host.save("pmct_outinvoice", "contract", d2, "billstatus", "C", "isclaimed", true, "totaloftaxamount", 150);
        Host.save("pmct_outinvoice", "contract", d2, "billstatus", "C", "isclaimed", true, "totaloftaxamount", 200);
        Host.save("pmct_outinvoice", "contract", d2, "billstatus", "B", "isclaimed", true, "totaloftaxamount", 999);
        // The current-period plan for P1 holds 50 for D3 and 120 for D1; D1's row gets 120 and
        // that fund plan, while D2 gets 0 and none.
        DynamicObject plan = Host.save("pmct_monthlyfundplan", "period", period, "org", 101L, "project", p1);
        Host.addRow(plan, "incontractplanentity", "incontract", d3, "inperiodplanamt", 50);
        Host.addRow(plan, "incontractplanentity", "incontract", d1, "inperiodplanamt", 120);
        DynamicObject cny = Host.save("bd_currency", "name", "CNY");
        // The same id links each budget performance record to its contract budget; B1 belongs to
        // P1 and B2 to P2, so only B1 reaches an application on P1.
        Object[][] budgets = {{5001L, budget1, 600}, {5002L, budget2, 70}};
        for (Object[] budget : budgets) {
            Host.save("pmbs_incontractbudgetperf", "id", budget[0], "contract", d1, "budgetitem", budget[1]);
            Host.save("pmbs_contractbudget", "id", budget[0], "contract", d1, "budgetitem", budget[1], "contractauditamtex", budget[2],
                    "settleauditamtex", 400, "payapplyauditamtex", 200, "contractcurrency", cny);
        }
    }

    @Test
    public void anIncomeApplicationTakesDateHandlerTheSharedProjectAndTheCustomersBankAccount() {
        seedIncome();
        // D1 and D2 share P1, so they become two rows of one bill whose header project is P1.
        List<DynamicObject> bills = launchIncome(0, 1);
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(0, DateUtil.compareByDay(new Date(), bill.getDate("bizdate")));
        assertEquals(7L, bill.getDynamicObject("person").getPkValue());
        assertEquals(p1.getPkValue(), bill.getDynamicObject("project").getPkValue());
        assertEquals(p1.getPkValue(), rows(bill).get(1).getDynamicObject("contpro").getPkValue());
        assertEquals(Arrays.asList("A2", "BankA2"), Arrays.asList(rows(bill).get(0).getString("bankaccount"), rows(bill).get(0).getString("bankname")));
        assertEquals("C0", rows(bill).get(1).getString("bankaccount"));

        // D1 on P1 together with D3 on P2 gives a header with no project.
        assertNull(launchIncome(0, 2).get(0).getDynamicObject("project"));
    }

    @Test
    public void anIncomeApplicationTakesContractTotalsFundPlanInvoicesTaxRateAndTheProjectsBudgetSplit() {
        seedIncome();
        DynamicObject bill = launchIncome(0, 1).get(0);
        assertEquals(period.getPkValue(), bill.getDynamicObject("period").getPkValue());
        DynamicObject single = rows(bill).get(0);
        // For D1, unreceipt 500 = settled 800 - received 300, uninvoiced 200 = invoiced 500 -
        // received 300, and applyoftaxamount equals the unreceipt 500.
        assertAmounts(single, "totaloftaxamount", 1000, "totalsettleoftaxamount", 800, "totalrealoftaxamount", 300,
                "totalunreceiptamount", 500, "amount", 120, "totalinvoiceoftaxamt", 500, "totaluninvoicetaxamount", 200,
                "conttaxrate", 9, "applyoftaxamount", 500);
        assertAmounts(single.getDynamicObject("fundplan"), "inperiodplanamt", 120);
        DynamicObjectCollection split = single.getDynamicObjectCollection("inapplysplitentry");
        assertEquals(1, split.size());
        assertEquals(budget1.getPkValue(), split.get(0).getDynamicObject("budgetitem").getPkValue());
        // These come from B1's contract budget: contract 600, settled 400, and applied 200 from
        // payapplyauditamtex.
        assertAmounts(split.get(0), "contractamount", 600, "settledamount", 400, "appliedamount", 200);
        assertEquals("CNY", split.get(0).getDynamicObject("incomecurrency").getString("name"));
        DynamicObject multi = rows(bill).get(1);
        // For D2, uninvoiced 250 = invoiced 350 - received 100, the same rule as the first row.
        assertAmounts(multi, "amount", 0, "totalinvoiceoftaxamt", 350, "totaluninvoicetaxamount", 250, "conttaxrate", 6);
        assertNull(multi.get("fundplan"));
    }

    private void seedPay() {
        // C1 is on P1 with single totals, and its item I1 has unpaid 200; C2 is on P2, multi-party
        // and paid separately, so its totals come from its settlement and payment bills.
        DynamicObject c1 = Host.save("pmct_outcontract", "billname", "C1", "paydirection", "out", "project", p1, "totaloftaxamount", 2000,
                "totalsettleoftaxamount", 1000, "totalrealoftaxamount", 600, "totalinvoiceoftaxamount", 900, "payrate", 70,
                "taxrate", Host.save("bd_taxrate", "taxrate", 13));
        DynamicObject s2 = partner("bd_supplier", "S0", false, "S1", false);
        c2 = Host.save("pmct_outcontract", "billname", "C2", "paydirection", "out", "project", p2, "partb", s2,
                "multipartsettlement", true, "multipaytype", "separatepay", "totalsettleoftaxamount", 9999,
                "ismulticontract", true, "ismultirate", true, "avgtaxrate", 6);
        // The payment row's bank comes from the item's supplier, where R1 is the only default.
        Host.save("pmbs_contractpayitem", "name", "I1", "contract", c1, "org", 101L, "unpaidamt", 200,
                "supplier", partner("bd_supplier", "R0", false, "R1", true));
        Host.save("pmbs_contractpayitem", "name", "I2", "contract", c2, "org", 101L, "unpaidamt", 100, "supplier", s2);
        DynamicObject plan = Host.save("pmct_monthlyfundplan", "period", period, "org", 101L, "project", p1);
        DynamicObject planRow = Host.addRow(plan, "outcontractplanentity", "outcontract", c1, "outperiodplanamt", 300);
        // C1 has two B1 rows and one B2 row; the split merges the B1 rows into contract 800,
        // settled 800, paid 150.
        Object[][] budgets = {{budget1, 500, 100}, {budget1, 300, 50}, {budget2, 200, 0}};
        for (Object[] budget : budgets) {
            Host.save("pmbs_contractbudget", "contract", c1, "budgetitem", budget[0], "contractauditamt", budget[1],
                    "settleauditamt", budget[1], "actualauditamt", budget[2]);
        }
        // For C2 only status C bills on P2 count: settled 500 (the 99 in status B and the 77 on P1
        // are left out) and paid 200; the 9999 on the contract is not used.
        Object[][] settlements = {{"pmct_outcontract_settle", "settleoftaxamount", "C", p2, 500}, {"pmct_outcontract_settle", "settleoftaxamount", "B", p2, 99},
                {"pmct_outcontract_settle", "settleoftaxamount", "C", p1, 77}, {"pmct_paymentregister", "payoftaxamount", "C", p2, 200}};
        for (Object[] bill : settlements) {
            Host.save((String) bill[0], "contract", c2, "org", 101L, "billstatus", bill[2], "project", bill[3], bill[1], bill[4]);
        }
        // Only claimed invoices from C2's own supplier count, giving 250; the 40 from another
        // supplier is left out.
        Host.save("pmct_ininvoice", "contract", c2, "billstatus", "C", "isclaimed", true, "contpartb", s2, "totaloftaxamount", 250);
        Host.save("pmct_ininvoice", "contract", c2, "billstatus", "C", "isclaimed", true, "contpartb", partner("bd_supplier"), "totaloftaxamount", 40);
        planRowId = planRow.getPkValue();
    }

    @Test
    public void aPaymentApplicationTakesHandlerDateProjectAndTheSuppliersBank() {
        seedPay();
        List<DynamicObject> bills = launchPay("launchpayapply", 0, 1);
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals(0, DateUtil.compareByDay(new Date(), bill.getDate("bizdate")));
        assertEquals(7L, bill.getDynamicObject("person").getPkValue());
        // C1 on P1 and C2 on P2 share one bill, so its header project is empty.
        assertNull(bill.getDynamicObject("project"));
        DynamicObject first = rows(bill).get(0);
        assertEquals(p1.getPkValue(), first.getDynamicObject("contpro").getPkValue());
        assertEquals(Arrays.asList("R1", "NR1", "BankR1", "BankR1"), Arrays.asList(first.getString("bankaccount"),
                first.getString("accountname"), first.getString("bankname"), first.getDynamicObject("bebank").getString("name")));
        assertEquals("S0", rows(bill).get(1).getString("bankaccount"));

        // This operation opens one bill per contract, so C2's bill carries P2 and only its own
        // row.
        bills = launchPay("launchpayapplysiglecon", 0, 1);
        assertEquals(2, bills.size());
        assertEquals(p2.getPkValue(), bills.get(1).getDynamicObject("project").getPkValue());
        assertEquals(c2.getPkValue(), bills.get(1).getDynamicObject("contract").getPkValue());
        assertEquals(1, rows(bills.get(1)).size());
    }

    @Test
    public void aPaymentApplicationTakesContractTotalsFundPlanInvoicesRatesAndTheBudgetSplit() {
        seedPay();
        List<DynamicObject> bills = launchPay("launchpayapplysiglecon", 0, 1);
        DynamicObject single = rows(bills.get(0)).get(0);
        // For C1, unpaid 400 = 1000 - 600, amount 300 comes from the plan row, uninvoiced 300 =
        // 900 - 600, controlrate is the payrate 70, and endpaymentrate 80 = (paid 600 + item
        // unpaid 200) / settled 1000 as a percentage.
        assertAmounts(single, "totaloftaxamount", 2000, "totalsettleoftaxamount", 1000, "totalrealoftaxamount", 600,
                "totalunpaidoftaxamount", 400, "amount", 300, "totalinvoiceoftaxamount", 900, "totaluninvoicetaxamount", 300,
                "controlrate", 70, "endpaymentrate", 80, "conttaxrate", 13);
        assertEquals(planRowId, single.get("fundplan"));
        DynamicObjectCollection split = single.getDynamicObjectCollection("payapplysplitentry");
        assertEquals(Arrays.asList(budget1.getPkValue(), budget2.getPkValue()),
                Arrays.asList(split.get(0).getDynamicObject("bugdetitem").getPkValue(), split.get(1).getDynamicObject("bugdetitem").getPkValue()));
        // The item's unpaid 200 goes to the first budget line, so B1 reaches 150 + 200 = 350 while
        // B2 stays at 0.
        assertAmounts(split.get(0), "seq", 1, "contractamount", 800, "settledamount", 800, "payedamount", 150,
                "cursplitamt", 200, "totalpayapplyamt", 350);
        assertAmounts(split.get(1), "seq", 2, "contractamount", 200, "payedamount", 0, "cursplitamt", 0, "totalpayapplyamt", 0);

        DynamicObject multiParty = rows(bills.get(1)).get(0);
        // For C2, unpaid 300 = 500 - 200, uninvoiced 50 = 250 - 200, and endpaymentrate 60 = (200
        // + item unpaid 100) / 500; with no plan row, amount is 0.
        assertAmounts(multiParty, "totalsettleoftaxamount", 500, "totalrealoftaxamount", 200, "totalunpaidoftaxamount", 300,
                "amount", 0, "totalinvoiceoftaxamount", 250, "totaluninvoicetaxamount", 50, "endpaymentrate", 60, "conttaxrate", 6);
    }
}
