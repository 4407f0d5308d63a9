/*
 * Checks a bill's amount against its project budget (pmas_projectbudgetperform of the project and
 * budget item: reminder amount remindamt, control amount controlamt, occupied occupyamt and used
 * performamt) under the bill's registered control target. Past the control amount the strong message
 * applies, past the reminder amount the weak one; the bill's custom messages replace the default ones
 * when enabled. Their {Variable}s are filled from the project, the budget item and the amounts.
 */
package kd.pmgt.pmbs.mservice.impl.budget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.enums.BudgetControlTargetEnum;
import kd.pmgt.pmbs.common.enums.budgetreg.EventBillTreeTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;

/**
 * Holds no fields, so each validateBudget call loads its own records and one instance can serve
 * any number of calls.
 */
public class BudgetBizServiceImpl {

    /**
     * Returns a result with an empty message when the bill's registration, the project, the budget
     * item or the budget row is missing. Otherwise it fills the message variables, then checks
     * occupancy and/or usage according to the registration's control target. The four budget
     * amounts and param.getAmount() go straight into BigDecimal arithmetic, so each must be
     * non-null once the budget row is found.
     */
    public BudgetValidateResult validateBudget(BudgetParam param) {
        QFilter billFilter = new QFilter("number", "=", param.getEntityNumber());
        billFilter.and("billtype", "=", EventBillTreeTypeEnum.BILL.getNumber());
        // The registration must be a BILL-type node of the bill structure with the bill's entity
        // number. Its controltarget, enablecustommsg and message text fields drive check below.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pmbs_structofbill", "", billFilter.toArray());
        if (bill == null || param.getProject() == null || param.getBudgetItem() == null) {
            return new BudgetValidateResult("");
        }
        // The budget row is matched on both the project's and the budget item's primary keys.
        QFilter budgetFilter = new QFilter("project", "=", param.getProject().getPkValue());
        budgetFilter.and("budgetitem", "=", param.getBudgetItem().getPkValue());
        DynamicObject budget = BusinessDataServiceHelper.loadSingle("pmas_projectbudgetperform", "", budgetFilter.toArray());
        if (budget == null) {
            return new BudgetValidateResult("");
        }
        BigDecimal remind = budget.getBigDecimal("remindamt");
        BigDecimal control = budget.getBigDecimal("controlamt");
        BigDecimal occupied = budget.getBigDecimal("occupyamt");
        BigDecimal used = budget.getBigDecimal("performamt");
        BigDecimal amount = param.getAmount();
        Map<String, String> variables = new HashMap<>();
        variables.put("ProjectNumber", param.getProject().getString("number"));
        variables.put("ProjectName", param.getProject().getString("name"));
        variables.put("BudgetItemNumber", param.getBudgetItem().getString("number"));
        variables.put("BudgetItemName", param.getBudgetItem().getString("name"));
        // All eight amounts are computed before any check, so a value can be negative when its
        // limit is not passed. Example with remind 800, control 1000, occupied 700, used 300 and
        // amount 250: OccupancyReminderBalance 100.00, OccupancyBalance 300.00,
        // UsageReminderBalance 500.00, UsageBalance 700.00.
        variables.put("OccupancyReminderBalance", money(remind.subtract(occupied)));
        variables.put("OccupancyBalance", money(control.subtract(occupied)));
        variables.put("UsageReminderBalance", money(remind.subtract(used)));
        variables.put("UsageBalance", money(control.subtract(used)));
        // The Exceed amounts include this bill's amount. With the same numbers: 700 + 250 - 800 =
        // 150.00 over the occupancy reminder, 700 + 250 - 1000 = -50.00 against the occupancy
        // control, and 300 + 250 - 800 = -250.00 against the usage reminder.
        variables.put("ExceedOccupancyReminderAmount", money(occupied.add(amount).subtract(remind)));
        variables.put("ExceedOccupancyAmount", money(occupied.add(amount).subtract(control)));
        variables.put("ExceedUsageReminderAmount", money(used.add(amount).subtract(remind)));
        variables.put("ExceedUsageAmount", money(used.add(amount).subtract(control)));

        // BUDGETOCCUPY checks occupancy only, BUDGETUSE checks usage only, and BUDGETOCCUPYANDUSE
        // checks both, occupancy first, so its message comes first. Any other value adds no
        // message.
        String target = bill.getString("controltarget");
        List<String> messages = new ArrayList<>();
        if (BudgetControlTargetEnum.BUDGETOCCUPY.getValue().equals(target) || BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equals(target)) {
            check(occupied.add(amount), remind, control, bill, "occupy", messages, variables);
        }
        if (BudgetControlTargetEnum.BUDGETUSE.getValue().equals(target) || BudgetControlTargetEnum.BUDGETOCCUPYANDUSE.getValue().equals(target)) {
            check(used.add(amount), remind, control, bill, "usage", messages, variables);
        }
        // Messages are joined with line breaks. When no level is hit the result is the empty
        // string, the same as the early returns.
        return new BudgetValidateResult(String.join("\n", messages));
    }

    /**
     * Control is tested before the reminder, so an amount over both yields only the strong
     * message. With remind 800 and control 1000: taken 800 gives nothing (the test is strictly
     * greater), 950 gives "week", 1000 still gives "week", and 1001 gives "strong".
     */
    private static void check(BigDecimal taken, BigDecimal remind, BigDecimal control, DynamicObject bill, String kind,
                              List<String> messages, Map<String, String> variables) {
        String level = taken.compareTo(control) > 0 ? "strong" : taken.compareTo(remind) > 0 ? "week" : null;
        if (level == null) {
            return;
        }
        // The custom text field is named kind + level + "text", for example occupystrongtext or
        // usageweektext. It is read only when enablecustommsg is true, and a blank text falls back
        // to the default.
        String message = bill.getBoolean("enablecustommsg") ? bill.getString(kind + level + "text") : null;
        if (StringUtils.isBlank(message)) {
            message = defaultMessage(kind + level);
        }
        // Each {Name} is replaced literally wherever it occurs. A placeholder with no entry in the
        // map stays in the message as written.
        for (Map.Entry<String, String> variable : variables.entrySet()) {
            message = message.replace("{" + variable.getKey() + "}", variable.getValue());
        }
        messages.add(message);
    }

    /**
     * Only "occupystrong", "occupyweek" and "usagestrong" are matched by name. Every other key,
     * which from check can only be "usageweek", gets the usage reminder text. Each default names
     * the project and the budget item, plus the one Exceed amount for its kind and level.
     */
    private static String defaultMessage(String key) {
        switch (key) {
            case "occupystrong":
                return ResManager.loadKDString("项目云中“{ProjectName}”项目的“{BudgetItemName}”预算项已超预算占用限额{ExceedOccupancyAmount}元，系统限制不允许提交。", "BudgetBizServiceImpl_0", "pmgt-pmbs-mservice");
            case "occupyweek":
                return ResManager.loadKDString("项目云中“{ProjectName}”项目的“{BudgetItemName}”预算项已超预警占用限额{ExceedOccupancyReminderAmount}元，可能存在预算风险，请确认是否继续？", "BudgetBizServiceImpl_1", "pmgt-pmbs-mservice");
            case "usagestrong":
                return ResManager.loadKDString("项目云中“{ProjectName}”项目的“{BudgetItemName}”预算项已超预算使用限额{ExceedUsageAmount}元，系统限制不允许提交。", "BudgetBizServiceImpl_2", "pmgt-pmbs-mservice");
            default:
                return ResManager.loadKDString("项目云中“{ProjectName}”项目的“{BudgetItemName}”预算项已超预警使用限额{ExceedUsageReminderAmount}元，可能存在预算风险，请确认是否继续？", "BudgetBizServiceImpl_3", "pmgt-pmbs-mservice");
        }
    }

    /**
     * Rounds to two decimals half up and prints without an exponent. For example, 1234.565 gives
     * "1234.57", -50 gives "-50.00" and 1E+3 gives "1000.00".
     */
    private static String money(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }
}
