/*
 * Budget execution data of projects: the orgs that approve a project and its child projects, the rows
 * of the monitors' export, the bill rows of performbillentry and of the expense report's
 * budgetperformbillentry, and the sums of a budget tree's parent rows.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.AmountEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

public class OutBudgetPerformHelper {

    private static final String BUDGETPERFORMBILLENTRY = "budgetperformbillentry";

    /**
     * The orgs that approve the project: its use org (bd_project.useorg), none when it has none.
     */
    public static List<Long> getApprovalProOrg(long projectId) {
        List<Long> orgIds = new ArrayList<>();
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
        if (project != null && project.getDynamicObject("useorg") != null) {
            orgIds.add(project.getLong("useorg"));
        }
        return orgIds;
    }

    /**
     * Appends the three sheets of the export, each as headers, column keys and rows: the budget rows
     * (the total row left out; rates as percentages with 2 decimals), the contract budgets of the
     * leaf budget rows (those with a check bill link) and the execution records of those budgets.
     */
    public static void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList, List<JSONArray> jsonDataList,
                                              DynamicObjectCollection budgetEntry, String[] proKeys, String[] proHeaders,
                                              String[] contKeys, String[] contHeaders, String[] recKeys, String[] recHeaders) {
        initProBudgetExcelData(headerList, columnList, jsonDataList, budgetEntry, proKeys, proHeaders, contKeys, contHeaders,
                recKeys, recHeaders, null);
    }

    /**
     * The same, a contract budget's contcostsplitamt taken from the cost splits by contract id (none: empty).
     */
    public static void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList, List<JSONArray> jsonDataList,
                                              DynamicObjectCollection budgetEntry, String[] proKeys, String[] proHeaders,
                                              String[] contKeys, String[] contHeaders, String[] recKeys, String[] recHeaders,
                                              JSONObject contToCostAmt) {
        JSONArray contracts = new JSONArray();
        JSONArray records = new JSONArray();
        List<Object> leafIds = new ArrayList<>();
        for (int i = 1; i < budgetEntry.size(); i++) {
            DynamicObject row = budgetEntry.get(i);
            if (StringUtils.isNotEmpty(row.getString("checkbill"))) {
                leafIds.add(row.getPkValue());
                for (Map<String, Object> contractBudget : BudgetPerformMonitorHelper.loadContractBudgets(row.getPkValue())) {
                    contractBudget.put("contcostsplitamt", contToCostAmt == null ? null : contToCostAmt.get(contractBudget.get("contractid")));
                    JSONObject contract = new JSONObject();
                    for (String key : contKeys) {
                        contract.put(key, "name".equals(key) ? row.get("name") : cell(key, contractBudget.get(key)));
                    }
                    contracts.add(contract);
                }
            }
        }
        DynamicObjectType recordType = EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform");
        for (DynamicObject budget : BusinessDataServiceHelper.load(leafIds.toArray(), recordType)) {
            for (DynamicObject line : budget.getDynamicObjectCollection("performentry")) {
                DynamicObject contract = line.getDynamicObject("contract");
                JSONObject record = new JSONObject();
                for (String key : recKeys) {
                    if ("name".equals(key)) {
                        record.put(key, budget.get("name"));
                    } else if (key.startsWith("contbill")) {
                        record.put(key, contract == null ? null : contract.get(key.substring(4)));
                    } else {
                        record.put(key, cell(key, line.get(key)));
                    }
                }
                records.add(record);
            }
        }
        headerList.add(proHeaders);
        columnList.add(proKeys);
        jsonDataList.add(buildBudgetSheet(budgetEntry, proKeys));
        headerList.add(contHeaders);
        columnList.add(contKeys);
        jsonDataList.add(contracts);
        headerList.add(recHeaders);
        columnList.add(recKeys);
        jsonDataList.add(records);
    }

    /** The budget rows of the export, the total row left out; rates as percentages with 2 decimals. */
    public static JSONArray buildBudgetSheet(DynamicObjectCollection budgetEntry, String[] proKeys) {
        JSONArray budgets = new JSONArray();
        for (int i = 1; i < budgetEntry.size(); i++) {
            DynamicObject row = budgetEntry.get(i);
            JSONObject budget = new JSONObject();
            for (String key : proKeys) {
                Object value = row.get(key);
                budget.put(key, key.endsWith("rate") ? row.getBigDecimal(key).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP) : value);
            }
            budgets.add(budget);
        }
        return budgets;
    }

    /** A value as the export shows it: a status by its name, a record by its name, a date as yyyy-MM-dd. */
    private static Object cell(String key, Object value) {
        if (key.endsWith("status")) {
            StatusEnum status = StatusEnum.getEnumByValue(value);
            return status == null ? value : status.getName();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("name");
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
    }

    /**
     * A performbillentry row of the type from an execution record: the bill's id, number, name, type,
     * status and amount, in the bill currency.
     */
    public static DynamicObject buildPerformEntry(DynamicObject performEntryObj, DynamicObjectType dynamicObjectType, DynamicObject currency) {
        DynamicObject row = new DynamicObject(dynamicObjectType);
        row.set("billid", performEntryObj.get("billid"));
        row.set("billno", performEntryObj.get("billno"));
        row.set("billname", performEntryObj.get("billname"));
        row.set("billtype", performEntryObj.get("billtype"));
        row.set("billstatus", performEntryObj.get("billstatus"));
        row.set("billamt", performEntryObj.get("billamt"));
        row.set("billcurrency", currency);
        return row;
    }

    /**
     * Appends the ids of all the project's descendant projects (bd_project.parent), level by level.
     */
    public static void getProjectAllChild(List<Long> projectIds, DynamicObject project) {
        List<Long> parentIds = Collections.singletonList(project.getLong("id"));
        while (!parentIds.isEmpty()) {
            List<Long> childIds = new ArrayList<>();
            for (DynamicObject child : BusinessDataServiceHelper.load("bd_project", "id", new QFilter[]{new QFilter("parent", "in", parentIds)})) {
                childIds.add(child.getLong("id"));
            }
            projectIds.addAll(childIds);
            parentIds = childIds;
        }
    }

    /**
     * A parent row whose budget amounts (budgetamount, budgetsumamount, sumbudamt) are zero takes the sums
     * of its children's, from the bottom up.
     */
    public static void sumChildBudgetAmt(DynamicObjectCollection rows) {
        for (String key : new String[]{"budgetamount", "budgetsumamount", "sumbudamt"}) {
            for (DynamicObject row : rows) {
                sumChildren(rows, row, key);
            }
        }
    }

    private static BigDecimal sumChildren(DynamicObjectCollection rows, DynamicObject row, String key) {
        BigDecimal amount = row.getBigDecimal(key);
        if (amount.signum() == 0) {
            for (DynamicObject child : rows) {
                if (child.getLong("pid") == row.getLong("id")) {
                    amount = amount.add(sumChildren(rows, child, key));
                }
            }
            row.set(key, amount);
        }
        return amount;
    }

    /**
     * Shows (or, on a second click of the same cell, hides) the bills behind an amount of a budget row in
     * budgetperformbillentry: the row's project budget's execution records whose bill type makes up that
     * amount. The amount controls are not needed here.
     */
    public static void budgetAmountHyperLinkClick(int rowIndex, String fieldName, IFormView view, IPageCache cache,
                                                  AmountEdit oriAmount, AmountEdit amount) {
        String amountRecord = fieldName + rowIndex;
        if (!BudgetPerformMonitorHelper.toggleEntry(view, cache, BUDGETPERFORMBILLENTRY, "budgetamountrecord", amountRecord)) {
            return;
        }
        IDataModel model = view.getModel();
        DynamicObject budget = (DynamicObject) model.getValue("projectbudget", rowIndex);
        DynamicObjectCollection rows = model.getEntryEntity(BUDGETPERFORMBILLENTRY);
        if (budget != null) {
            for (DynamicObject line : OutBudgetReportHelper.getAmountRecords(budget, fieldName)) {
                DynamicObject row = rows.addNew();
                row.set("bizbillid", line.get("billid"));
                row.set("bizbillno", line.get("billno"));
                row.set("bizbillname", line.get("billname"));
                row.set("bizbilltype", line.get("billtype"));
                row.set("bizbillstatus", line.get("billstatus"));
                row.set("oriamount", line.get("billamt"));
                row.set("amount", line.get("billamtoncont"));
            }
        }
        model.updateEntryCache(rows);
        view.updateView(BUDGETPERFORMBILLENTRY);
        cache.put("budgetamountrecord", amountRecord);
    }

    /**
     * Opens the business bill of a budgetperformbillentry row.
     */
    public static void hyperLinkToBill(int rowIndex, IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject billType = (DynamicObject) model.getValue("bizbilltype", rowIndex);
        view.showForm(OpenPageUtils.buildBillShowParam(model.getValue("bizbillid", rowIndex), billType.getString("number")));
    }
}
