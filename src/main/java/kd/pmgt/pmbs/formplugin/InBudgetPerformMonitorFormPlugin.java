/*
 * Drives the project income budget execution monitor form. A refresh, allowed only once a project
 * is chosen, reloads the budgetentry grid from pmas_projectbudgetperform records, and the export
 * builds three sheets from that grid. The page cache links the steps: filterContainerSearchClick
 * clears the isSearch flag, beforeDoOperation sets it on refresh, and loadData queries only when
 * the flag is "true" and a projectfilterid is cached. loadData also hides either the payment or
 * the income columns, according to the paydirection show parameter. initProBudgetExcelData walks
 * the loaded grid as a tree, then queries contract budgets and occupation records for the rows
 * that carry a checkbill value.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;

/**
 * 项目收入预算执行监控表（form）插件
 *
 */
public class InBudgetPerformMonitorFormPlugin extends BudgetPerformMonitorFormPlugin {

    /**
     * Export column keys for the first sheet. Each index pairs with the same index in
     * proBudgetHeaders and is read by position in initProBudgetExcelData, so both arrays must
     * change together.
     */
    private String[] proBudgetColumnKeys = {"name", "budgetamount", "occupyamt"//
        , "incomeamount", "remainincomeamt"//
        , "actualinrate"};
    /**
     * Localized titles for the first sheet, six entries matching proBudgetColumnKeys one to one.
     */
    private String[] proBudgetHeaders = {//
        ResManager.loadKDString("预算项名称", "InBudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("预算金额", "InBudgetPerformMonitorFormPlugin_1", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("已占用金额", "InBudgetPerformMonitorFormPlugin_2", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("实付收金额", "InBudgetPerformMonitorFormPlugin_3", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("剩余应收金额", "InBudgetPerformMonitorFormPlugin_4", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("实收占预算比例（%）", "InBudgetPerformMonitorFormPlugin_5", "pmgt-pmbs-formplugin",
            new Object[] {})};

    /**
     * Second-sheet keys. Positions 5 to 8 receive the contract, settlement, payment-application
     * and actual submit amounts of each contract budget, in that order.
     */
    private String[] contBudgetColumnKeys = {"name", "contbillno", "contbillname"//
        , "contbillstatus", "occupyamount", "contractsubmitamt"//
        , "settlesubmitamt", "reqfundsubmitamt", "actualinsubmitamt"};
    /**
     * Nine headers paired with contBudgetColumnKeys. The circled numbers label the four cumulative
     * occupation columns.
     */
    private String[] contBudgetHeaders = {//
        ResManager.loadKDString("预算项名称", "InBudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同编码", "InBudgetPerformMonitorFormPlugin_6", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同名称", "InBudgetPerformMonitorFormPlugin_7", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("单据状态", "InBudgetPerformMonitorFormPlugin_8", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("本合同已占用预算金额", "InBudgetPerformMonitorFormPlugin_9", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同累计预算占用金额（含在途）①", "InBudgetPerformMonitorFormPlugin_10", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("结算累计预算占用金额（含在途）②", "InBudgetPerformMonitorFormPlugin_11", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同应收累计预算占用金额（含在途）③", "InBudgetPerformMonitorFormPlugin_22", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("实收累计预算占用金额（含在途）④", "InBudgetPerformMonitorFormPlugin_13", "pmgt-pmbs-formplugin",
            new Object[] {})//
    };

    /**
     * Third-sheet keys, with one row per occupation entry. They pair by index with
     * budgetRecordHeaders, twelve entries each.
     */
    private String[] budgetRecordColumnKeys = {"name", "contbillno", "contbillname"//
        , "billtype", "billno", "billname"//
        , "billamt", "billstatus", "billcreator"//
        , "billcreatedate", "billauditor", "billauditdate"};
    /**
     * Reuses resource keys _0, _6, _7 and _8 from the other sheets, so shared columns show
     * identical titles.
     */
    private String[] budgetRecordHeaders = {//
        ResManager.loadKDString("预算项名称", "InBudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同编码", "InBudgetPerformMonitorFormPlugin_6", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("合同名称", "InBudgetPerformMonitorFormPlugin_7", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("业务单据类型", "InBudgetPerformMonitorFormPlugin_14", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("单据编码", "InBudgetPerformMonitorFormPlugin_15", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("单据名称", "InBudgetPerformMonitorFormPlugin_16", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("含税金额（项目币）", "InBudgetPerformMonitorFormPlugin_17", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("单据状态", "InBudgetPerformMonitorFormPlugin_8", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("创建人", "InBudgetPerformMonitorFormPlugin_18", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("创建日期", "InBudgetPerformMonitorFormPlugin_19", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("审核人", "InBudgetPerformMonitorFormPlugin_20", "pmgt-pmbs-formplugin",
            new Object[] {})//
        , ResManager.loadKDString("审核日期", "InBudgetPerformMonitorFormPlugin_21", "pmgt-pmbs-formplugin",
            new Object[] {})//
    };

    /**
     * Runs the parent search first, then clears isSearch, so a filter change alone does not let
     * loadData query budgets. Only a refresh sets the flag back to true.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        this.getPageCache().put("isSearch", "false");
    }

    /**
     * Requires a selected project before the refresh operation runs. With no projectfilterid
     * cached, a tip is shown and the operation is cancelled. isSearch is set to true in both
     * branches; the project check inside loadData still stops the query when no project is cached.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (StringUtils.equals(operateKey, "refresh")) {
            String projectId = this.getPageCache().get("projectfilterid");
            if (StringUtils.isEmpty(projectId)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选择项目。", "InBudgetPerformMonitorFormPlugin_23", "pmgt-pmbs-formplugin",
                        new Object[] {}));
                args.setCancel(true);
            }
            this.getPageCache().put("isSearch", "true");
        }
    }

    /**
     * 1）加载项目预算
     */
    @Override
    protected void loadData(List<QFilter> qFilters) {
        // Rebuilds the budgetentry grid from the given filters. The grid is always cleared, but it
        // is refilled only when all the conditions below hold.
        IDataModel model = this.getModel();

        model.deleteEntryData("performbillentry");
        // The contract and bill detail grids start hidden on every load.
        this.getView().setVisible(Boolean.FALSE, new String[] {"contperformentry", "performbillentry"});
        String payDirection = (String)this.getView().getFormShowParameter().getCustomParam("paydirection");
        // OUT hides the income columns. Any other value, including a missing parameter, hides the
        // payment and remaining-amount columns instead.
        if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"incomeamount", "remainincomeamt", "actualinrate"});
        } else {
            this.getView().setVisible(Boolean.FALSE,
                new String[] {"remindamt", "controlamt", "performamt", "actualpayamount", "remainamt", "remainrate"});
        }

        model.deleteEntryData("budgetentry");
        // With an empty filter list nothing is queried and the grid stays empty.
        if (!qFilters.isEmpty()) {
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter filter = iterator.next();
                String cp = filter.getCP();
                // Each filter overwrites filftername. After the loop it holds the compare operator
                // of the last filter in the list, even when that filter is an org filter removed
                // just below.
                this.getPageCache().put("filftername", cp);
                String property = filter.getProperty();
                if (StringUtils.equals("org.id", property) || StringUtils.equals("org.name", property)) {
                    // Org conditions are removed through the iterator so the removal does not
                    // break the traversal. Budgets are then matched on the remaining conditions
                    // only.
                    iterator.remove();
                }
            }
            DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity("budgetentry");
            String cpName = this.getPageCache().get("filftername");
            // Budgets load only when that last operator is "=", a project id is cached and
            // isSearch is "true". Each early return here also skips the updateView call at the end
            // of the method.
            if (cpName.equals("=")) {
                String projectId = this.getPageCache().get("projectfilterid");
                if (StringUtils.isEmpty(projectId)) {
                    return;
                }
                String isSearch = this.getPageCache().get("isSearch");
                if (!StringUtils.equals(isSearch, "true")) {
                    return;
                }
                DynamicObject[] budgets = null;
                // The sourcetype condition is appended to the caller's own list. It uses the
                // paydirection parameter when present and falls back to IN otherwise; the value
                // is cached as payDirection only in the first case. Rows come back ordered by
                // sequence.
                if (payDirection != null) {
                    this.getPageCache().put("payDirection", payDirection);
                    qFilters.add(new QFilter("sourcetype", "=", payDirection));
                    budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                        "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency,actualamt",
                        qFilters.toArray(new QFilter[qFilters.size()]), "sequence asc");
                } else {
                    qFilters.add(new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue()));
                    budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform",
                        "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency,actualamt",
                        qFilters.toArray(new QFilter[qFilters.size()]), "sequence asc");
                }
                // 附加合计行
                if (budgets != null && budgets.length > 0) {
                    // The total row is added before any budget row, so it always sits at index 0.
                    DynamicObject firstRow = this.buildTotalRow(budgetEntryEntity);
                    budgetEntryEntity.add(firstRow);

                    // The parent id set is computed from the result of findAllBudgets(budgets,
                    // null), not from budgets directly, and the same set is passed to every
                    // buildBudgetEntry call.
                    DynamicObject[] totalBudgets = this.findAllBudgets(budgets, null);
                    Set<Long> parentIdSet = this.getAllParents(totalBudgets);
                    DynamicObjectType dt = budgetEntryEntity.getDynamicObjectType();
                    for (DynamicObject budget : budgets) {
                        budgetEntryEntity.add(this.buildBudgetEntry(budget, dt, parentIdSet));
                    }

                    // Index 1 is the first budget row, which exists because budgets is non-empty
                    // here. The total row copies its currency from that row.
                    firstRow.set("budgetcurrency", budgetEntryEntity.get(1).get("budgetcurrency"));
                }

                // Merging and cache update also run when the query found no budgets, over whatever
                // rows the collection holds.
                mergeBudgetEntryDataToRow(budgetEntryEntity);
                // 更新缓存
                model.updateEntryCache(budgetEntryEntity);
            }
        }

        // Reached only when no early return was taken above.
        this.getView().updateView("budgetentry");
    }

    /**
     * Fills three export sheets, appending one header array, one key array and one data array per
     * sheet. The order is project budget, contract budget, then occupation records, so the three
     * lists stay aligned by index. Only the budgetentry grid already on the model is read, so the
     * export reflects the last load.
     */
    @Override
    protected void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList,
        List<JSONArray> jsonDataList) {
        // 1）项目预算执行金额
        DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity("budgetentry");
        JSONArray jsonArray = new JSONArray();
        // 存放明细预算行，查合同使用
        Set<DynamicObject> detailBudgetRowSet = new HashSet<>(budgetEntryEntity.size());

        // 构建预算树
        Tree tree = this.buildTree(budgetEntryEntity);
        // getList returns the nodes in the tree's traversal order, which becomes the row order of
        // the first sheet.
        List<TreeNode> treeNodeList = tree.getList();
        BigDecimal oneHundred = new BigDecimal("100");

        // 遍历树构造导出数据
        for (int i = 0; i < treeNodeList.size(); i++) {
            TreeNode node = treeNodeList.get(i);

            StringBuilder blank = new StringBuilder();
            int level = node.getLevel();
            // Indents the name four spaces for each level below the first. Level 1 gets no indent;
            // level 3 loops twice and gets eight spaces.
            while (--level > 0) {
                blank.append("    ");
            }

            DynamicObject budgetEntryRow = (DynamicObject)node.getData();

            JSONObject jsonObject = new JSONObject();
            DynamicObject currency = budgetEntryRow.getDynamicObject("budgetcurrency");
            // Amounts are rounded HALF_UP to the currency's amtprecision, or to 10 places when the
            // row has no budgetcurrency.
            int precision = currency == null ? 10 : currency.getInt("amtprecision");

            String checkBill = budgetEntryRow.getString("checkbill");
            // Rows with a checkbill value are kept for the contract and record sheets. Rows
            // without one appear only in this first sheet.
            if (StringUtils.isNotEmpty(checkBill)) {
                detailBudgetRowSet.add(budgetEntryRow);
            }

            jsonObject.put(proBudgetColumnKeys[0], String.format("%s%s", blank, budgetEntryRow.getString("name")));
            jsonObject.put(proBudgetColumnKeys[1],
                budgetEntryRow.getBigDecimal("budgetamount").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[2],
                budgetEntryRow.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[3],
                budgetEntryRow.getBigDecimal("incomeamount").setScale(precision, RoundingMode.HALF_UP));
            jsonObject.put(proBudgetColumnKeys[4],
                budgetEntryRow.getBigDecimal("remainincomeamt").setScale(precision, RoundingMode.HALF_UP));
            // The rate is multiplied by 100 and kept to two decimals. For example, 0.12345 becomes
            // 12.345, which rounds HALF_UP to 12.35.
            jsonObject.put(proBudgetColumnKeys[5],
                budgetEntryRow.getBigDecimal("actualinrate").multiply(oneHundred).setScale(2, RoundingMode.HALF_UP));

            jsonArray.add(jsonObject);
        }

        headerList.add(proBudgetHeaders);
        columnList.add(proBudgetColumnKeys);
        jsonDataList.add(jsonArray);

        // 2）合同预算执行金额
        // 查出所有合同信息，构造合同对象Map
        jsonArray = new JSONArray();
        // Sheet two iterates a HashSet, so its row order does not follow the tree order of sheet
        // one. Precision comes from the budget row's currency, not from the contract budget's
        // projectcurrency.
        for (DynamicObject detailBudgetRow : detailBudgetRowSet) {
            DynamicObject currency = detailBudgetRow.getDynamicObject("budgetcurrency");
            int precision = currency == null ? 10 : currency.getInt("amtprecision");

            // Runs one query per detail row, loading every contract budget whose budgetitem equals
            // that row's primary key.
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", detailBudgetRow.getPkValue());
            DynamicObject[] contBudgets = BusinessDataServiceHelper.load("pmbs_contractbudget"
                , "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt,settleauditamt,payapplysubmitamt,payapplyauditamt,actualsubmitamt,actualauditamt,projectcurrency",
                new QFilter[] {budgetItemFilter});

            // 查合同信息
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }
            // Contracts are loaded in one batch by id with the pmct_contracttpl type and indexed
            // by primary key. Each contract budget can then find its contract without another
            // query.
            DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIdSet.toArray(),
                EntityMetadataCache.getDataEntityType("pmct_contracttpl"));

            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }

            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                // A contract budget with no contract produces no export row.
                if(contract == null){
                    continue;
                }
                JSONObject jsonObject = new JSONObject();
                // The contract reference from the contract budget is replaced by the contract
                // loaded above, which supplies billno, billname and billstatus.
                contract = contractMap.get(contract.getPkValue());

                jsonObject.put(contBudgetColumnKeys[0], detailBudgetRow.getString("name"));
                jsonObject.put(contBudgetColumnKeys[1], contract.get("billno"));
                jsonObject.put(contBudgetColumnKeys[2], contract.get("billname"));
                // The status cell is left out when the value matches no StatusEnum entry.
                StatusEnum statusEnum = StatusEnum.getEnumByValue(contract.get("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(contBudgetColumnKeys[3], statusEnum.getName());
                }
                jsonObject.put(contBudgetColumnKeys[4],
                    contBudget.getBigDecimal("occupyamt").setScale(precision, RoundingMode.HALF_UP));
                // Submit amounts are exported rather than the audit amounts loaded with them,
                // matching the in-transit wording of the headers. payapplysubmitamt fills
                // reqfundsubmitamt, and actualsubmitamt fills actualinsubmitamt.
                jsonObject.put(contBudgetColumnKeys[5],
                    contBudget.getBigDecimal("contractsubmitamt").setScale(precision, RoundingMode.HALF_UP));
                jsonObject.put(contBudgetColumnKeys[6],
                    contBudget.getBigDecimal("settlesubmitamt").setScale(precision, RoundingMode.HALF_UP));
                jsonObject.put(contBudgetColumnKeys[7],
                    contBudget.getBigDecimal("payapplysubmitamt").setScale(precision, RoundingMode.HALF_UP));
                jsonObject.put(contBudgetColumnKeys[8],
                    contBudget.getBigDecimal("actualsubmitamt").setScale(precision, RoundingMode.HALF_UP));

                jsonArray.add(jsonObject);
            }
        }

        headerList.add(contBudgetHeaders);
        columnList.add(contBudgetColumnKeys);
        jsonDataList.add(jsonArray);

        // 3）预算占用记录明细
        jsonArray = new JSONArray();
        // Despite the variable name, this set holds the primary keys of the detail budget rows.
        // They are used as ids to load pmas_projectbudgetperform records.
        Set<Object> contractIdsetcollect = detailBudgetRowSet.stream().map(DataEntityBase::getPkValue)
            .collect(Collectors.toSet());
        DynamicObject[] budgetPerforms = BusinessDataServiceHelper.load(contractIdsetcollect.toArray(),
            EntityMetadataCache.getDataEntityType("pmas_projectbudgetperform"));
        // Every performentry line of each record becomes one row, so a record with an empty entry
        // adds nothing.
        for (DynamicObject budgetPerform : budgetPerforms) {
            DynamicObject currency = budgetPerform.getDynamicObject("currency");
            // Precision here uses the record's own currency field rather than the budgetcurrency
            // of the grid row.
            int precision = currency == null ? 10 : currency.getInt("amtprecision");

            DynamicObjectCollection performEntry = budgetPerform.getDynamicObjectCollection("performentry");
            for (DynamicObject performEntryObj : performEntry) {
                JSONObject jsonObject = new JSONObject();

                jsonObject.put(budgetRecordColumnKeys[0], budgetPerform.get("name"));
                // Contract, bill type, creator and auditor are optional references, and their
                // cells are filled only when set. Bill number, name, amount and both dates are
                // always written.
                DynamicObject contract = performEntryObj.getDynamicObject("contract");
                if(contract != null) {
                    jsonObject.put(budgetRecordColumnKeys[1], contract.get("billno"));
                    jsonObject.put(budgetRecordColumnKeys[2], contract.get("billname"));
                }

                if (performEntryObj.getDynamicObject("billtype") != null) {
                    jsonObject.put(budgetRecordColumnKeys[3],
                        performEntryObj.getDynamicObject("billtype").getLocaleString("name"));
                }

                jsonObject.put(budgetRecordColumnKeys[4], performEntryObj.getString("billno"));
                jsonObject.put(budgetRecordColumnKeys[5], performEntryObj.getString("billname"));
                jsonObject.put(budgetRecordColumnKeys[6],
                    performEntryObj.getBigDecimal("billamt").setScale(precision, RoundingMode.HALF_UP));

                StatusEnum statusEnum = StatusEnum.getEnumByValue(performEntryObj.getString("billstatus"));
                if (statusEnum != null) {
                    jsonObject.put(budgetRecordColumnKeys[7], statusEnum.getName());
                }

                if (performEntryObj.getDynamicObject("billcreator") != null) {
                    jsonObject.put(budgetRecordColumnKeys[8],
                        performEntryObj.getDynamicObject("billcreator").getLocaleString("name"));
                }

                // Dates are put in as the Date values read from the entry, without formatting.
                jsonObject.put(budgetRecordColumnKeys[9], performEntryObj.getDate("billcreatedate"));

                if (performEntryObj.getDynamicObject("billauditor") != null) {
                    jsonObject.put(budgetRecordColumnKeys[10],
                        performEntryObj.getDynamicObject("billauditor").getLocaleString("name"));
                }

                jsonObject.put(budgetRecordColumnKeys[11], performEntryObj.getDate("billauditdate"));

                jsonArray.add(jsonObject);
            }
        }

        headerList.add(budgetRecordHeaders);
        columnList.add(budgetRecordColumnKeys);
        jsonDataList.add(jsonArray);
    }

    /**
     * Returns a constant id that does not vary with the paydirection parameter, even though
     * loadData switches columns on it.
     */
    @Override
    public String getFormId() {
        return "pmas_projectinbudgetperf";
    }
}
