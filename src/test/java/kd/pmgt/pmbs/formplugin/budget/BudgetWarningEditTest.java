/*
 * Drives the budget warning plugin, attached to the payment application through Host.extend, and
 * reads the errors each opened payment shows. setUp registers which payment fields hold the
 * project, budget item and amount, and stores one budget performance record. The message depends
 * on whether the payment has a workflow record, on the bill structure's control target (occupy or
 * use) and, when enabled, on its custom text.
 */
package kd.pmgt.pmbs.formplugin.budget;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Host;

/**
 * The budget warning of a budget-controlled bill of another application (pmct_paymentapply) in a workflow.
 */
public class BudgetWarningEditTest {

    private DynamicObject project;
    private DynamicObject item;
    private DynamicObject bill;

    @Before
    public void setUp() {
        Host.reset();
        Host.register("{\"id\": \"pmct_paymentapply\", \"kind\": \"bill\", \"fields\": {\"project\": \"basedata bd_project\","
                + " \"budgetitem\": \"basedata pmbs_budgetitem\"}, \"entries\": {\"entryentity\": {\"fields\": {\"amount\": \"amount\"}}}}");
        Host.extend("pmct_paymentapply", BudgetWarningEditPlugin.class);
        // The structure record keyed by the payment's form number starts with OCCUPY; its pk is
        // kept so a test can overwrite it.
        bill = Host.save("pmbs_structofbill", "number", "pmct_paymentapply", "billtype", "BILL", "controltarget", "OCCUPY");
        register("PROJECT", "project");
        register("BUDGET", "budgetitem");
        register("AMOUNT", "entryentity.amount");
        project = Host.save("bd_project", "number", "P01", "name", "一号楼");
        item = Host.save("pmbs_budgetitem", "number", "01", "name", "材料费");
        // Reminder 800, control 1000, occupied 700: adding 400 gives 1100, over control by 100,
        // while adding 150 gives 850, over only the reminder, by 50.
        Host.save("pmas_projectbudgetperform", "project", project.getPkValue(), "budgetitem", item.getPkValue(),
                "remindamt", 800, "controlamt", 1000, "occupyamt", 700, "performamt", 0);
    }

    /**
     * Maps a control role to the payment field path that carries it; AMOUNT points into the entry
     * rows, so several rows add up (250 + 150 = 400).
     */
    private void register(String type, String field) {
        Host.save("pmbs_bgcontrolbizreg", "type", type, "number", field, "fieldtable", "pmct_paymentapply");
    }

    /** Opens a payment of those amounts, in a workflow or not, and returns what it showed as errors. */
    private String open(boolean inWorkflow, int... amounts) {
        DynamicObject payment = Host.save("pmct_paymentapply", "project", project.getPkValue(), "budgetitem", item.getPkValue());
        for (int amount : amounts) {
            Host.addRow(payment, "entryentity", "amount", amount);
        }
        if (inWorkflow) {
            // A process record whose business key is the payment's pk string is what places the
            // payment in a workflow.
            Host.save("wf_process", "businesskey", payment.getPkValue().toString());
        }
        return Host.openBill("pmct_paymentapply", payment.getPkValue()).getErrors().toString();
    }

    @Test
    public void aBillInAWorkflowOverBudgetShowsTheMessageWithinBudgetOrOutsideAWorkflowNothing() {
        assertEquals("[项目云中“一号楼”项目的“材料费”预算项已超预算占用限额100.00元，系统限制不允许提交。]", open(true, 250, 150));
        // 700 + 100 = 800 equals the reminder without passing it, so nothing is shown.
        assertEquals("[]", open(true, 100));
        // 400 would pass control, but with no workflow record nothing is shown.
        assertEquals("[]", open(false, 400));
    }

    @Test
    public void pastTheReminderTheWeakMessageAppliesAndCustomMessagesReplaceTheDefaults() {
        assertEquals("[项目云中“一号楼”项目的“材料费”预算项已超预警占用限额50.00元，可能存在预算风险，请确认是否继续？]", open(true, 150));
        // Saving with the same id replaces the structure record, switching the target to USE and
        // enabling the custom weak text with its placeholders.
        Host.save("pmbs_structofbill", "id", bill.getPkValue(), "number", "pmct_paymentapply", "billtype", "BILL", "controltarget", "USE",
                "enablecustommsg", true, "usageweektext", "{ProjectNumber}/{BudgetItemNumber} 超使用提醒 {ExceedUsageReminderAmount}，使用余额 {UsageBalance}");
        // Against use, 0 performed + 900 passes the reminder 800 by 100, and the balance is the
        // control 1000 with nothing performed.
        assertEquals("[P01/01 超使用提醒 100.00，使用余额 1000.00]", open(true, 900));
    }
}
