/*
 * Budget execution data of projects: the orgs that approve a project, the rows of the monitor's
 * export, and the bill rows of the monitor's performbillentry.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

public class OutBudgetPerformHelper {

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
        JSONArray budgets = new JSONArray();
        JSONArray contracts = new JSONArray();
        JSONArray records = new JSONArray();
        List<Object> leafIds = new ArrayList<>();
        for (int i = 1; i < budgetEntry.size(); i++) {
            DynamicObject row = budgetEntry.get(i);
            JSONObject budget = new JSONObject();
            for (String key : proKeys) {
                Object value = row.get(key);
                budget.put(key, key.endsWith("rate") ? row.getBigDecimal(key).multiply(BigDecimal.valueOf(100)).setScale(2, RoundingMode.HALF_UP) : value);
            }
            budgets.add(budget);
            if (StringUtils.isNotEmpty(row.getString("checkbill"))) {
                leafIds.add(row.getPkValue());
                for (Map<String, Object> contractBudget : BudgetPerformMonitorHelper.loadContractBudgets(row.getPkValue())) {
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
        jsonDataList.add(budgets);
        headerList.add(contHeaders);
        columnList.add(contKeys);
        jsonDataList.add(contracts);
        headerList.add(recHeaders);
        columnList.add(recKeys);
        jsonDataList.add(records);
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
}
