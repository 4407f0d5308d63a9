/*
 * Rows of the expense budget execution report (its budgetentry tree and performbillentry), and its
 * export. A budget row holds the budget's amounts, its cost (the audited contract cost splits,
 * pmco_contractcost, in the project's currency), its used amount (pre-occupied plus occupied) and its
 * remaining amount and rate. Under the new control the amounts come from the control details: the
 * current year's budget (budgetamount), the total budget (sumbudamt) and the one the control type
 * measures against (budgetsumamount). The total row (row 0) sums the top rows.
 */
package kd.pmgt.pmbs.business.report;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.OutBudgetPerformHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class OutBudgetReportHelper {

    private static final String PROJECT = "pmgt-pmbs-business";
    private static final String[] TOTAL_AMOUNTS = {"budgetamount", "preoccupyamt", "occupyamt", "budgetusedamt", "performamt",
            "actualpayamount", "costamt", "remainamt"};

    /**
     * The bill types (bos_objecttype numbers) whose bills make up each amount column; the others (the
     * occupied and used amounts) are made up of all the budget's bills.
     */
    private static final Map<String, List<String>> AMOUNT_BILL_TYPES = new HashMap<>();

    static {
        AMOUNT_BILL_TYPES.put("contractsubmitamt", Arrays.asList("pmct_outcontract", "pmct_contractrevision", "pmct_incontract", "pmct_incontractrevision"));
        AMOUNT_BILL_TYPES.put("settlesubmitamt", Arrays.asList("pmct_outcontract_settle", "pmct_incontract_settle", "pmct_infinalsettle"));
        AMOUNT_BILL_TYPES.put("applysubmitamt", Arrays.asList("pmct_paymentapply", "pmct_applymentpay"));
        AMOUNT_BILL_TYPES.put("performamt", AMOUNT_BILL_TYPES.get("applysubmitamt"));
        AMOUNT_BILL_TYPES.put("paysubmitamt", Arrays.asList("pmct_paymentregister"));
        AMOUNT_BILL_TYPES.put("actualpayamount", AMOUNT_BILL_TYPES.get("paysubmitamt"));
        AMOUNT_BILL_TYPES.put("reqfundsubmitamt", Arrays.asList("pmct_incomeapply"));
        AMOUNT_BILL_TYPES.put("actualinsubmitamt", Arrays.asList("pmct_incomeregister"));
        AMOUNT_BILL_TYPES.put("contcostsplitamt", Arrays.asList("pmco_contractcost"));
        AMOUNT_BILL_TYPES.put("costamt", AMOUNT_BILL_TYPES.get("contcostsplitamt"));
    }

    /** The bill types behind an amount column, or null for all bills. */
    public static List<String> getAmountBillTypes(String columnName) {
        return AMOUNT_BILL_TYPES.get(columnName);
    }

    /** The execution records (performentry) of the budget whose bill type makes up the amount column. */
    public static List<DynamicObject> getAmountRecords(DynamicObject budget, String columnName) {
        List<String> billTypes = getAmountBillTypes(columnName);
        return budget.getDynamicObjectCollection("performentry").stream().filter(record -> billTypes == null
                || record.getDynamicObject("billtype") != null && billTypes.contains(record.getDynamicObject("billtype").getString("number")))
                .collect(Collectors.toList());
    }

    /**
     * The cost of each budget of the project (by budget id): the amounts of the audited contract cost
     * bills' splits to it, in the project's currency.
     */
    public static Map<Object, BigDecimal> getBudgetCostAmtByPro(DynamicObject project) {
        Map<Object, BigDecimal> costs = new HashMap<>();
        DynamicObject[] costBills = BusinessDataServiceHelper.load("pmco_contractcost", "currency, entryentity, subentryentity, budgetitem, amount",
                new QFilter[]{new QFilter("project", "=", project.getPkValue()), new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())});
        for (DynamicObject costBill : costBills) {
            BigDecimal rate = getExchangeRate(costBill.getDynamicObject("currency"), project.getDynamicObject("currency"), project.getLong("id"));
            for (DynamicObject entry : costBill.getDynamicObjectCollection("entryentity")) {
                for (DynamicObject split : entry.getDynamicObjectCollection("subentryentity")) {
                    costs.merge(split.getLong("budgetitem"), split.getBigDecimal("amount").multiply(rate), BigDecimal::add);
                }
            }
        }
        return costs;
    }

    /**
     * The rate that turns an amount of one currency into the other: 1 for the same currency (or none),
     * else the rate record's (bd_exrate), 1 when there is none.
     */
    public static BigDecimal getExchangeRate(DynamicObject fromCurrency, DynamicObject toCurrency, long projectId) {
        if (fromCurrency == null || toCurrency == null || fromCurrency.getPkValue().equals(toCurrency.getPkValue())) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = BusinessDataServiceHelper.loadSingle("bd_exrate", "rate", new QFilter[]{
                new QFilter("currency", "=", fromCurrency.getPkValue()), new QFilter("tocurrency", "=", toCurrency.getPkValue())});
        return rate == null ? BigDecimal.ONE : rate.getBigDecimal("rate");
    }

    /**
     * A budget row of a budget (an execution record or a project budget): its amounts, cost, used and
     * remaining amount and rate; a budget that is no parent gets the check bill link.
     */
    public static DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType rowType, Set<Long> parentIdSet,
                                                 Map<Object, BigDecimal> costMap) {
        DynamicObject row = new DynamicObject(rowType);
        row.set("id", budget.getPkValue());
        row.set("pid", budget.getLong("parent"));
        row.set("name", budget.get("name"));
        row.set("number", budget.get("number"));
        for (String key : new String[]{"budgetamount", "remindamt", "controlamt", "preoccupyamt", "occupyamt", "performamt"}) {
            row.set(key, budget.getBigDecimal(key));
        }
        row.set("actualpayamount", budget.getBigDecimal("actualamt"));
        row.set("budgetusedamt", budget.getBigDecimal("preoccupyamt").add(budget.getBigDecimal("occupyamt")));
        row.set("costamt", costMap.getOrDefault(budget.getPkValue(), BigDecimal.ZERO));
        BigDecimal budgetAmount = budget.getBigDecimal("budgetamount");
        BigDecimal remainAmount = budgetAmount.subtract(budget.getBigDecimal("occupyamt"));
        row.set("remainamt", remainAmount);
        if (budgetAmount.signum() != 0) {
            row.set("remainrate", remainAmount.divide(budgetAmount, 10, RoundingMode.HALF_UP));
        }
        row.set("budgetcurrency", budget.get("currency"));
        if (!parentIdSet.contains(budget.getLong("id"))) {
            row.set("checkbill", ResManager.loadKDString("查看单据", "OutBudgetReportHelper_0", PROJECT));
        }
        return row;
    }

    /**
     * Fills the rows of the project's budgets from its expense control details: the current year's
     * budget, the total budget, the amount controlled and the remind and control rates.
     */
    public static void buildNewBudgetEntry(DynamicObjectCollection rows, DynamicObject project, DynamicObject[] budgets, String ctrlValue) {
        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
        QFilter typeFilter = new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
        QFilter yearFilter = new QFilter("YEAR(year)", "=", Calendar.getInstance().get(Calendar.YEAR));
        fillControlAmounts(rows, BusinessDataServiceHelper.load("pmas_tbudgetctrldetail", "budget, amount, remindrate, controlrate",
                        new QFilter[]{projectFilter, typeFilter}),
                BusinessDataServiceHelper.load("pmas_ybudgetctrldetail", "budget, amount", new QFilter[]{projectFilter, typeFilter, yearFilter}),
                ctrlValue);
    }

    /**
     * Fills the rows of the child projects' budgets from their control details, as for the project's own.
     */
    public static void fullChildBudgetAmtData(DynamicObject project, DynamicObjectCollection rows, ProBudgetCtrlEnums ctrlType,
                                              DynamicObject[] totalCtrlDetails, DynamicObject[] yearCtrlDetails) {
        fillControlAmounts(rows, totalCtrlDetails, yearCtrlDetails, ctrlType.getValue());
    }

    private static void fillControlAmounts(DynamicObjectCollection rows, DynamicObject[] totalDetails, DynamicObject[] yearDetails,
                                           String ctrlValue) {
        Map<Long, DynamicObject> totals = new HashMap<>();
        Map<Long, DynamicObject> years = new HashMap<>();
        Arrays.stream(totalDetails).forEach(detail -> totals.put(detail.getLong("budget"), detail));
        Arrays.stream(yearDetails).forEach(detail -> years.put(detail.getLong("budget"), detail));
        for (DynamicObject row : rows) {
            DynamicObject total = totals.get(row.getLong("id"));
            if (total == null) {
                continue;
            }
            DynamicObject year = years.get(row.getLong("id"));
            BigDecimal yearAmount = year == null ? BigDecimal.ZERO : year.getBigDecimal("amount");
            row.set("budgetamount", yearAmount);
            row.set("sumbudamt", total.getBigDecimal("amount"));
            row.set("budgetsumamount", controlledAmount(ctrlValue, yearAmount, total.getBigDecimal("amount")));
            row.set("remindrate", total.get("remindrate"));
            row.set("controlrate", total.get("controlrate"));
        }
    }

    /** The amount the control type measures against: the year's budget (YEAR) or the total budget. */
    private static BigDecimal controlledAmount(String ctrlValue, BigDecimal yearAmount, BigDecimal totalAmount) {
        return ProBudgetCtrlEnums.YEAR.getValue().equals(ctrlValue) ? yearAmount : totalAmount;
    }

    /**
     * Marks the parent rows (a budget's parent, or a row other rows sit under) and the total row as no
     * leaves, the others as leaves.
     */
    public static void buildParentBudgetEntry(Set<Long> parentIdSet, DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            boolean parent = id == 1L || parentIdSet.contains(id) || rows.stream().anyMatch(other -> other.getLong("pid") == id);
            row.set("isleaf", !parent);
        }
    }

    /**
     * Sums the top rows' amounts into the total row (row 0); its remaining rate is remaining / budget (0
     * for no budget).
     */
    public static void mergeBudgetEntryDataToRow(DynamicObjectCollection rows) {
        DynamicObject total = rows.get(0);
        for (String key : TOTAL_AMOUNTS) {
            total.set(key, sumTopRows(rows, key));
        }
        BigDecimal budget = total.getBigDecimal("budgetamount");
        total.set("remainrate", budget.signum() == 0 ? BigDecimal.ZERO
                : total.getBigDecimal("remainamt").divide(budget, 10, RoundingMode.HALF_UP));
    }

    /**
     * Each parent row's cost becomes the sum of its subtree's cost, and the total row's cost the sum of
     * the top rows'. Under the new control, the total row's total budget and controlled amount, and its
     * remaining amount and rate against the controlled amount.
     */
    public static void mergeNewBudgetEntryDataToRow(DynamicObjectCollection rows, String ctrlValue) {
        DynamicObject total = rows.get(0);
        rows.stream().filter(row -> row.getLong("pid") == 0L && row.getLong("id") != 1L).forEach(row -> sumSubtreeCost(rows, row));
        total.set("costamt", sumTopRows(rows, "costamt"));
        total.set("sumbudamt", sumTopRows(rows, "sumbudamt"));
        BigDecimal controlled = controlledAmount(ctrlValue, total.getBigDecimal("budgetamount"), total.getBigDecimal("sumbudamt"));
        total.set("budgetsumamount", controlled);
        if (controlled.signum() != 0) {
            BigDecimal remainAmount = controlled.subtract(total.getBigDecimal("occupyamt"));
            total.set("remainamt", remainAmount);
            total.set("remainrate", remainAmount.divide(controlled, 10, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal sumSubtreeCost(DynamicObjectCollection rows, DynamicObject row) {
        BigDecimal cost = row.getBigDecimal("costamt");
        for (DynamicObject child : rows) {
            if (child.getLong("pid") == row.getLong("id")) {
                cost = cost.add(sumSubtreeCost(rows, child));
            }
        }
        row.set("costamt", cost);
        return cost;
    }

    private static BigDecimal sumTopRows(DynamicObjectCollection rows, String key) {
        return rows.stream().filter(row -> row.getLong("pid") == 0L && row.getLong("id") != 1L)
                .map(row -> row.getBigDecimal(key)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * The total row of a project without budgets: zero amounts in the project's currency (none when the
     * project has none).
     */
    public static void fillFirstEntryByNoBudget(DynamicObjectCollection rows, DynamicObject project, String ctrlValue, boolean isNew) {
        DynamicObject total = rows.get(0);
        for (String key : TOTAL_AMOUNTS) {
            total.set(key, BigDecimal.ZERO);
        }
        total.set("remainrate", BigDecimal.ZERO);
        total.set("budgetcurrency", project.get("currency"));
    }

    /**
     * The export's sheets: under the new control ("true") the budget rows alone; otherwise the budget
     * rows, the contract budgets of the leaf rows (with the cached cost splits, a JSON object by
     * contract id) and their execution records.
     */
    public static void exportProBudgetExcelData(DynamicObjectCollection rows, List<String[]> headerList, List<String[]> columnList,
                                                List<JSONArray> jsonDataList, String isNew, String contToCostAmtJson) {
        if (Boolean.parseBoolean(isNew)) {
            String[] keys = {"name", "number", "budgetamount", "sumbudamt", "budgetsumamount", "occupyamt", "budgetusedamt",
                    "performamt", "actualpayamount", "costamt", "remainamt", "remainrate"};
            headerList.add(new String[]{
                    ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", PROJECT),
                    ResManager.loadKDString("预算项编码", "OutBudgetReportHelper_2", PROJECT),
                    ResManager.loadKDString("年度预算金额", "OutBudgetReportHelper_3", PROJECT),
                    ResManager.loadKDString("总预算金额", "OutBudgetReportHelper_4", PROJECT),
                    ResManager.loadKDString("预算金额合计", "OutBudgetReportHelper_5", PROJECT),
                    ResManager.loadKDString("已占用金额", "OutBudgetReportHelper_6", PROJECT),
                    ResManager.loadKDString("预算已用金额", "OutBudgetReportHelper_7", PROJECT),
                    ResManager.loadKDString("已合同支付请款金额", "OutBudgetReportHelper_8", PROJECT),
                    ResManager.loadKDString("实付金额", "OutBudgetReportHelper_9", PROJECT),
                    ResManager.loadKDString("成本金额", "OutBudgetReportHelper_10", PROJECT),
                    ResManager.loadKDString("剩余金额", "OutBudgetReportHelper_11", PROJECT),
                    ResManager.loadKDString("剩余比例（%）", "OutBudgetReportHelper_12", PROJECT)});
            columnList.add(keys);
            jsonDataList.add(OutBudgetPerformHelper.buildBudgetSheet(rows, keys));
            return;
        }
        String[] budgetKeys = {"name", "budgetamount", "remindamt", "controlamt", "occupyamt", "budgetusedamt", "performamt",
                "costamt", "remainamt", "remainrate"};
        String[] budgetHeaders = {
                ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", PROJECT),
                ResManager.loadKDString("预算金额", "OutBudgetReportHelper_13", PROJECT),
                ResManager.loadKDString("提醒限额", "OutBudgetReportHelper_14", PROJECT),
                ResManager.loadKDString("强控限额", "OutBudgetReportHelper_15", PROJECT),
                ResManager.loadKDString("已占用金额", "OutBudgetReportHelper_6", PROJECT),
                ResManager.loadKDString("预算已用金额", "OutBudgetReportHelper_7", PROJECT),
                ResManager.loadKDString("已合同支付请款金额", "OutBudgetReportHelper_8", PROJECT),
                ResManager.loadKDString("成本金额", "OutBudgetReportHelper_10", PROJECT),
                ResManager.loadKDString("剩余金额", "OutBudgetReportHelper_11", PROJECT),
                ResManager.loadKDString("剩余比例（%）", "OutBudgetReportHelper_12", PROJECT)};
        String[] contractKeys = {"name", "contbillno", "contbillname", "contbillstatus", "occupyamount", "contractsubmitamt",
                "settlesubmitamt", "applysubmitamt", "paysubmitamt", "contcostsplitamt"};
        String[] contractHeaders = {
                ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", PROJECT),
                ResManager.loadKDString("合同编码", "OutBudgetReportHelper_16", PROJECT),
                ResManager.loadKDString("合同名称", "OutBudgetReportHelper_17", PROJECT),
                ResManager.loadKDString("单据状态", "OutBudgetReportHelper_18", PROJECT),
                ResManager.loadKDString("本合同已占用预算金额", "OutBudgetReportHelper_19", PROJECT),
                ResManager.loadKDString("合同累计预算占用金额（含在途）", "OutBudgetReportHelper_20", PROJECT),
                ResManager.loadKDString("结算累计预算占用金额（含在途）", "OutBudgetReportHelper_21", PROJECT),
                ResManager.loadKDString("合同支付请款累计预算占用金额（含在途）", "OutBudgetReportHelper_22", PROJECT),
                ResManager.loadKDString("实付累计预算占用金额（含在途）", "OutBudgetReportHelper_23", PROJECT),
                ResManager.loadKDString("合同成本分摊金额", "OutBudgetReportHelper_24", PROJECT)};
        String[] recordKeys = {"name", "contbillno", "contbillname", "billtype", "billno", "billname", "billamt", "billstatus"};
        String[] recordHeaders = {
                ResManager.loadKDString("预算项名称", "OutBudgetReportHelper_1", PROJECT),
                ResManager.loadKDString("合同编码", "OutBudgetReportHelper_16", PROJECT),
                ResManager.loadKDString("合同名称", "OutBudgetReportHelper_17", PROJECT),
                ResManager.loadKDString("业务单据类型", "OutBudgetReportHelper_25", PROJECT),
                ResManager.loadKDString("单据编码", "OutBudgetReportHelper_26", PROJECT),
                ResManager.loadKDString("单据名称", "OutBudgetReportHelper_27", PROJECT),
                ResManager.loadKDString("含税金额（项目币）", "OutBudgetReportHelper_28", PROJECT),
                ResManager.loadKDString("单据状态", "OutBudgetReportHelper_18", PROJECT)};
        OutBudgetPerformHelper.initProBudgetExcelData(headerList, columnList, jsonDataList, rows, budgetKeys, budgetHeaders,
                contractKeys, contractHeaders, recordKeys, recordHeaders, contToCostAmtJson == null ? null : JSON.parseObject(contToCostAmtJson));
    }

    /**
     * Fills performbillentry with the bills behind an amount of a contract row: the execution records of
     * the budget (pmas_projectbudgetperform) of that contract, or of that bill for a bill without a
     * contract, whose bill type makes up the column.
     */
    public static void fillPerformBillEntry(long proBudgetId, String contractId, DynamicObjectCollection performBillRows, String columnName) {
        DynamicObject budget = BusinessDataServiceHelper.loadSingle(proBudgetId,
                EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        for (DynamicObject record : getAmountRecords(budget, columnName)) {
            if (StringUtils.equals(contractId, String.valueOf(record.getLong("contract")))
                    || StringUtils.equals(contractId, record.getString("billid"))) {
                performBillRows.add(OutBudgetPerformHelper.buildPerformEntry(record, performBillRows.getDynamicObjectType(),
                        budget.getDynamicObject("currency")));
            }
        }
    }
}
