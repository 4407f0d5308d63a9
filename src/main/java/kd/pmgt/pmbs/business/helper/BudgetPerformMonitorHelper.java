/*
 * Drill-downs of the budget execution monitors. Clicking "check bill" on a budget row shows the
 * contract budgets of that budget in contperformentry (a second click on the same row hides them);
 * clicking an amount of a contract row shows the bills behind it in performbillentry (a second
 * click on the same cell hides them). The page cache remembers what is shown: checkbillid (the
 * budget row's id), amountrecord (column name and row index) and selectedcontractid. The cached
 * payDirection ("OUT" for expense, anything else income) picks the contract's bill type and which
 * of the expense or income amount columns are shown.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;

public class BudgetPerformMonitorHelper {

    private static final String CONTPERFORMENTRY = "contperformentry";
    private static final String PERFORMBILLENTRY = "performbillentry";
    private static final String[] EXPENSE_COLUMNS = {"applysubmitamt", "applyauditamt", "paysubmitamt", "payauditamt"};
    private static final String[] INCOME_COLUMNS = {"reqfundsubmitamt", "reqfundauditamt", "actualinsubmitamt", "actualinauditamt"};

    public static void helpCheckBillHyperLinkClick(IFormView view, int rowIndex, IPageCache cache) {
        IDataModel model = view.getModel();
        model.deleteEntryData(CONTPERFORMENTRY);
        cache.remove("amountrecord");
        DynamicObject budgetRow = model.getEntryRowEntity("budgetentry", rowIndex);
        String budgetId = budgetRow.getPkValue().toString();
        if (StringUtils.equals(budgetId, cache.get("checkbillid"))) {
            view.setVisible(Boolean.FALSE, CONTPERFORMENTRY, PERFORMBILLENTRY);
            cache.remove("checkbillid");
            return;
        }
        boolean out = StringUtils.equals(cache.get("payDirection"), BudgetSourceTypeEnum.OUT.getValue());
        view.setVisible(Boolean.TRUE, CONTPERFORMENTRY);
        view.setVisible(Boolean.FALSE, PERFORMBILLENTRY);
        view.setVisible(Boolean.FALSE, out ? INCOME_COLUMNS : EXPENSE_COLUMNS);
        // Expense contracts open as pmct_outcontract, income contracts as pmct_incontract.
        DynamicObject contractType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "id, number",
                new QFilter[]{new QFilter("number", "=", out ? "pmct_outcontract" : "pmct_incontract")});
        DynamicObjectCollection rows = model.getEntryEntity(CONTPERFORMENTRY);
        for (Map<String, Object> contractBudget : loadContractBudgets(budgetRow.getPkValue())) {
            DynamicObject row = rows.addNew();
            contractBudget.forEach(row::set);
            row.set("contbilltype", contractType);
        }
        model.updateEntryCache(rows);
        view.updateView(CONTPERFORMENTRY);
        cache.put("checkbillid", budgetId);
    }

    /**
     * The contract budgets (pmbs_contractbudget) of a budget that have a contract, as contperformentry
     * values: the contract budget's id, its contract's number, name, status and id, the budget's id,
     * the project currency and the amounts (the pay application and actual amounts under both the
     * expense and the income column names).
     */
    public static List<Map<String, Object>> loadContractBudgets(Object budgetId) {
        DynamicObject[] contractBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget",
                "contract, occupyamt, contractsubmitamt, contractauditamt, settlesubmitamt, settleauditamt, payapplysubmitamt, payapplyauditamt, actualsubmitamt, actualauditamt, projectcurrency",
                new QFilter[]{new QFilter("budgetitem", "=", budgetId)});
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject contractBudget : contractBudgets) {
            DynamicObject contract = contractBudget.getDynamicObject("contract");
            if (contract == null) {
                continue;
            }
            contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", contractBudget.getPkValue());
            row.put("contbillno", contract.get("billno"));
            row.put("contbillname", contract.get("billname"));
            row.put("contbillstatus", contract.get("billstatus"));
            row.put("occupyamount", contractBudget.get("occupyamt"));
            row.put("contractsubmitamt", contractBudget.get("contractsubmitamt"));
            row.put("contractauditamt", contractBudget.get("contractauditamt"));
            row.put("settlesubmitamt", contractBudget.get("settlesubmitamt"));
            row.put("settleauditamt", contractBudget.get("settleauditamt"));
            row.put("applysubmitamt", contractBudget.get("payapplysubmitamt"));
            row.put("applyauditamt", contractBudget.get("payapplyauditamt"));
            row.put("paysubmitamt", contractBudget.get("actualsubmitamt"));
            row.put("payauditamt", contractBudget.get("actualauditamt"));
            row.put("reqfundsubmitamt", contractBudget.get("payapplysubmitamt"));
            row.put("reqfundauditamt", contractBudget.get("payapplyauditamt"));
            row.put("actualinsubmitamt", contractBudget.get("actualsubmitamt"));
            row.put("actualinauditamt", contractBudget.get("actualauditamt"));
            row.put("procurrency", contractBudget.get("projectcurrency"));
            row.put("contractid", contract.getPkValue().toString());
            row.put("probudgetid", budgetId.toString());
            rows.add(row);
        }
        return rows;
    }

    /**
     * Shows the bills behind the clicked amount: the execution records (performentry of the budget's
     * pmas_projectbudgetperform record) of the row's contract whose bill type makes up that column.
     */
    public static void helpAmountHyperLinkClick(int rowIndex, String columnName, IFormView view, IPageCache cache) {
        String amountRecord = columnName + rowIndex;
        if (!toggleEntry(view, cache, PERFORMBILLENTRY, "amountrecord", amountRecord)) {
            return;
        }
        IDataModel model = view.getModel();
        String budgetId = (String) model.getValue("probudgetid", rowIndex);
        String contractId = (String) model.getValue("contractid", rowIndex);
        cache.put("selectedcontractid", contractId);
        DynamicObjectCollection rows = model.getEntryEntity(PERFORMBILLENTRY);
        OutBudgetReportHelper.fillPerformBillEntry(Long.parseLong(budgetId), contractId, rows, columnName);
        model.updateEntryCache(rows);
        view.updateView(PERFORMBILLENTRY);
        cache.put("amountrecord", amountRecord);
    }

    /**
     * Empties a drill-down entry. A second click on the same cell (its record already cached under
     * cacheKey) hides the entry, forgets the record and gives false; another click shows it and gives true.
     */
    static boolean toggleEntry(IFormView view, IPageCache cache, String entry, String cacheKey, String record) {
        view.getModel().deleteEntryData(entry);
        if (StringUtils.equals(record, cache.get(cacheKey))) {
            view.setVisible(Boolean.FALSE, entry);
            cache.remove(cacheKey);
            return false;
        }
        view.setVisible(Boolean.TRUE, entry);
        return true;
    }
}
