/*
 * The repairs of the data repair form (DataUpdateFormPlugin). Each puts right one kind of record that
 * an earlier version, an import or an interrupted process left inconsistent with the rule the rest of
 * the project keeps, saves the records it changed and tells the user how many there were. A value is
 * written only where it differs from the right one, so a second run changes nothing.
 */
package kd.pmgt.pmbs.business.dataupdate;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.BudgetStageEnum;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.ProjectStageEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;

/**
 * Holds no state between calls: each public repair builds its own changed set and hands it to save
 * at the end, so the repairs can run one at a time in any order and each reports only its own
 * records.
 */
public class DataUpdateHelper {

    /**
     * Resource project under which save looks up its notification text.
     */
    private static final String PROJECT = "pmgt-pmbs-business";
    /**
     * Pay and collection items share the field names nodesettingsource, nodesetting and
     * taskcompletestatus, which lets updateFinishrecord handle both entities in one loop.
     */
    private static final String[] CONTRACT_ITEMS = {"pmbs_contractpayitem", "pmbs_contractcolitem"};

    /**
     * 阶段状态：预置的预算阶段（004）和项目阶段（001）不可禁用，被禁用的重新启用。
     */
    public static void updateStagestatus(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        // Each pair is an entity and the number of its preset record; the filter on that number
        // selects only the preset, so stages added by users keep their enable value.
        String[][] presets = {{"pmbs_budgetstage", BudgetStageEnum.PREINSTALL_4.getValue()},
                {"pmbs_projectstage", ProjectStageEnum.PROPOSALSTAGE_S.getValue()}};
        for (String[] preset : presets) {
            for (DynamicObject stage : load(preset[0], "enable", new QFilter("number", "=", preset[1]))) {
                // A stage that is already enabled compares equal in change and is neither set nor
                // counted.
                change(changed, stage, "enable", EnableEnum.ENABLE.getValue());
            }
        }
        save(view, changed);
    }

    /**
     * 项目分类控制设置：没有预算控制方式或项目成本控制的，取成本控制参数（pmbs_costcontrolparams）的当前值。
     */
    public static void updateProkindctrl(IFormView view) {
        Map<String, Object> params = new HashMap<>();
        // Maps each control parameter's name to its value; the parameter names are the same as the
        // setting fields, so the loop below can look them up by the field key.
        for (DynamicObject param : load("pmbs_costcontrolparams", "paramname, paramvalue")) {
            params.put(param.getString("paramname"), param.get("paramvalue"));
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject setting : load("pmbs_prokindctrlsetting", "budgetcontrolmode, projectcostcontrol")) {
            for (String key : new String[]{"budgetcontrolmode", "projectcostcontrol"}) {
                // Only blank fields are filled, so a setting that already has a mode keeps it even
                // if it differs from the parameter. When the parameter is missing, params gives
                // null, which change treats as equal to the blank value, so nothing is written.
                if (StringUtils.isBlank(setting.getString(key))) {
                    change(changed, setting, key, params.get(key));
                }
            }
        }
        save(view, changed);
    }

    /**
     * 预算调整：预算执行情况（pmas_projectbudgetperform，与项目预算同 id）的预算金额取调整后的项目预算金额。
     */
    public static void updateProadjust(IFormView view) {
        Map<Object, DynamicObject> budgets = byId(load("pmas_projectbudget", "budgetamount"));
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject perform : load("pmas_projectbudgetperform", "budgetamount")) {
            // The execution record is looked up by its own pk because it shares its budget's id;
            // execution records with no budget of that id are left as they are.
            DynamicObject budget = budgets.get(perform.getPkValue());
            if (budget != null) {
                change(changed, perform, "budgetamount", budget.getBigDecimal("budgetamount"));
            }
        }
        save(view, changed);
    }

    /**
     * 项目执行状态：项目的状态取其最近审核的项目执行状态单（pmsc_projectexecstatus）上的状态。
     */
    public static void updateExecstatusdata(IFormView view) {
        Map<Long, Object> statuses = new HashMap<>();
        // Bills come sorted by audit date ascending and are put into the map in that order, so for
        // a project with several audited bills the last put, the latest audited one, wins.
        for (DynamicObject bill : BusinessDataServiceHelper.load("pmsc_projectexecstatus", "project, prostatus",
                new QFilter[]{audited()}, "auditdate")) {
            statuses.put(bill.getLong("project"), bill.get("prostatus"));
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        // Only projects that have at least one audited status bill are loaded; every other project
        // keeps its status.
        for (DynamicObject project : load("bd_project", "prostatus", new QFilter("id", "in", statuses.keySet()))) {
            change(changed, project, "prostatus", statuses.get(project.getLong("id")));
        }
        save(view, changed);
    }

    /**
     * 预算项树：级次为上级的级次加一（根为 1），没有下级的为叶子。
     */
    public static void updateData(IFormView view) {
        Map<Object, DynamicObject> items = byId(load("pmbs_budgetitem", "parent, level, isleaf"));
        // Every id that some item names as its parent; an item whose id is in this set has
        // children.
        Set<Long> parentIds = items.values().stream().map(item -> item.getLong("parent")).collect(Collectors.toSet());
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject item : items.values()) {
            // Starts at 1 and walks up the parent chain, adding one per step, until a parent id is
            // not among the loaded items. Example: root A, child B, grandchild C; for C the walk
            // visits B (2) and A (3), and A's parent is not in the map, so C gets level 3 and A
            // keeps level 1.
            int level = 1;
            for (DynamicObject parent = items.get(item.getLong("parent")); parent != null; parent = items.get(parent.getLong("parent"))) {
                level++;
            }
            change(changed, item, "level", level);
            // In the same example only C's id is absent from parentIds, so C becomes a leaf and A
            // and B do not.
            change(changed, item, "isleaf", !parentIds.contains(item.getLong("id")));
        }
        save(view, changed);
    }

    /**
     * 完成情况：付款、收款条目的任务完成状态取其任务节点当前的完成情况。
     */
    public static void updateFinishrecord(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (String entity : CONTRACT_ITEMS) {
            DynamicObject[] items = load(entity, "nodesettingsource, nodesetting, taskcompletestatus");
            // The helper returns no task entry when no item of this entity names a task node,
            // hence the empty-map default.
            Map<Object, String> states = ContractPayItemHelper.getSrcObjCompleteMap(items)
                    .getOrDefault(NodeSettingSourceEnum.PMBS_TASK.getValue(), Collections.emptyMap());
            for (DynamicObject item : items) {
                DynamicObject node = item.getDynamicObject("nodesetting");
                // Items without a node, or whose node has no state in the task map, get null and
                // are skipped, so their stored status stays.
                String state = node == null ? null : states.get(node.getPkValue());
                if (state != null) {
                    change(changed, item, "taskcompletestatus", state);
                }
            }
        }
        save(view, changed);
    }

    /**
     * 合同供应商：付款条目的供应商取其支出合同的乙方。
     */
    public static void updateContractsupplier(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject item : load("pmbs_contractpayitem", "contract, contract.partb, supplier")) {
            DynamicObject contract = item.getDynamicObject("contract");
            // Items with no contract, or whose contract has no party B, keep their supplier.
            if (contract != null && contract.getDynamicObject("partb") != null) {
                change(changed, item, "supplier", contract.getDynamicObject("partb"));
            }
        }
        save(view, changed);
    }

    /**
     * 收款条目：未收款金额为收款金额减已实收金额。
     */
    public static void updateContractincomeitem(IFormView view) {
        repairUnpaidAmt(view, "pmbs_contractcolitem", "collectamount", "uncollectedamt");
    }

    /**
     * 付款条目：未实付金额为付款金额减已实付金额。
     */
    public static void updateContractpayitem(IFormView view) {
        repairUnpaidAmt(view, "pmbs_contractpayitem", "payamount", "unpaidamt");
    }

    /**
     * 合同付款申请：合同预算（pmbs_contractbudget）的付款申请审核金额为已审核的付款申请中该合同拆分到该预算的金额之和。
     */
    public static void updateContapplypayment(IFormView view) {
        Map<String, BigDecimal> applied = new HashMap<>();
        // OutBudgetReportHelper names the bill entities behind the applysubmitamt column; all of
        // them are read with the same entry and split field names.
        for (String entity : OutBudgetReportHelper.getAmountBillTypes("applysubmitamt")) {
            for (DynamicObject bill : load(entity, "entryentity, entryentity.entrycontract, payapplysplitentry, "
                    + "payapplysplitentry.bugdetitem, payapplysplitentry.cursplitamt", audited())) {
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    for (DynamicObject split : row.getDynamicObjectCollection("payapplysplitentry")) {
                        // Composite key of contract id and budget item id joined by "|"; for
                        // example splits of contract 12 to item 34 add up under "12|34", so
                        // audited splits of 100 and 50 there give 150.
                        applied.merge(row.getLong("entrycontract") + "|" + split.getLong("bugdetitem"),
                                split.getBigDecimal("cursplitamt"), BigDecimal::add);
                    }
                }
            }
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject line : load("pmbs_contractbudget", "contract, budgetitem, payapplyauditamt")) {
            // A contract budget with no audited split gets zero, so an amount left from a bill
            // that is no longer audited is cleared.
            change(changed, line, "payapplyauditamt",
                    applied.getOrDefault(line.getLong("contract") + "|" + line.getLong("budgetitem"), BigDecimal.ZERO));
        }
        save(view, changed);
    }

    /**
     * 合同类型：开口合同类型没有申请、结算金额控制的，设为不控制（新建开口合同类型的默认值）。
     */
    public static void updateContracttypedataupdate(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject type : load("pmct_conttype", "ammountcontrolapply, ammountcontrolsettle",
                new QFilter("openedcontract", "=", Boolean.TRUE))) {
            for (String key : new String[]{"ammountcontrolapply", "ammountcontrolsettle"}) {
                if (StringUtils.isBlank(type.getString(key))) {
                    change(changed, type, key, ContractControlEnum.NOTCONTROL.getValue());
                }
            }
        }
        save(view, changed);
    }

    /**
     * 项目资金来源：表头合计金额为分录金额之和。
     */
    public static void updateFunsourcedataupdate(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject bill : load("pmas_projfundsource", "totalamount, entryentity, entryentity.amount")) {
            // Sums the entry amounts starting from zero, so a bill without entries gets a total of
            // zero.
            change(changed, bill, "totalamount", bill.getDynamicObjectCollection("entryentity").stream()
                    .map(row -> row.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add));
        }
        save(view, changed);
    }

    /**
     * 项目预算：编码、名称取其预算项的。
     */
    public static void updateProbudgetupdate(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject budget : load("pmas_projectbudget", "number, name, budgetitem")) {
            DynamicObject item = budget.getDynamicObject("budgetitem");
            if (item != null) {
                // Both fields are compared as text in change, so a budget that already matches its
                // item is not counted.
                change(changed, budget, "number", item.getString("number"));
                change(changed, budget, "name", item.getString("name"));
            }
        }
        save(view, changed);
    }

    /**
     * 项目预算树：项目预算的上级为同一项目中其预算项的上级预算项的项目预算，没有时为根（0）。
     */
    public static void updateProbudgetupdatetree(IFormView view) {
        DynamicObject[] budgets = load("pmas_projectbudget", "project, budgetitem, budgetitem.parent, parent");
        Map<String, Object> budgetByItem = new HashMap<>();
        for (DynamicObject budget : budgets) {
            // Budgets without a budget item stay out of the map, so the key project|0 that root
            // items produce finds nothing and those roots get 0 below; with several budgets for
            // the same project and item, the last one loaded wins.
            if (budget.getLong("budgetitem") != 0L) {
                budgetByItem.put(budget.getLong("project") + "|" + budget.getLong("budgetitem"), budget.getPkValue());
            }
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject budget : budgets) {
            DynamicObject item = budget.getDynamicObject("budgetitem");
            if (item != null) {
                // Example: in project 7, item 20 has parent item 10 and the budget of item 10 has
                // id 100, so the budget of item 20 gets parent 100; item 10's parent is 0, the key
                // "7|0" is absent, and its budget gets 0.
                change(changed, budget, "parent", budgetByItem.getOrDefault(budget.getLong("project") + "|" + item.getLong("parent"), 0L));
            }
        }
        save(view, changed);
    }

    /**
     * 项目预算成本金额：已审核的合同成本拆分到该预算的金额，折为项目币别。
     */
    public static void updateProbudgetcostamtrepair(IFormView view) {
        DynamicObject[] budgets = load("pmas_projectbudget", "project, costamt");
        Set<Long> projectIds = Arrays.stream(budgets).map(budget -> budget.getLong("project")).collect(Collectors.toSet());
        Map<Object, BigDecimal> costs = new HashMap<>();
        // Only the projects that some budget names are loaded, with their currency, and the cost
        // maps of all of them are merged into one map keyed by budget pk.
        for (DynamicObject project : load("bd_project", "currency", new QFilter("id", "in", projectIds))) {
            costs.putAll(OutBudgetReportHelper.getBudgetCostAmtByPro(project));
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject budget : budgets) {
            // A budget missing from the merged map gets zero, clearing any stale cost amount.
            change(changed, budget, "costamt", costs.getOrDefault(budget.getPkValue(), BigDecimal.ZERO));
        }
        save(view, changed);
    }

    /**
     * 项目年度支出预算：支出预算的年度控制明细（pmas_ybudgetctrldetail）金额，取已审核、有效的项目支出预算单
     * （pmas_outbudget，年度 year，分录 budget、amount）中该预算在该年度的金额之和。
     */
    public static void updateOutbudgetproyearamtupdate(IFormView view) {
        String out = BudgetSourceTypeEnum.OUT.getValue();
        Map<String, BigDecimal> amounts = new HashMap<>();
        // The three filters select audited, valid bills of the out source type; their entry
        // amounts are summed per budget and per calendar year of the bill's year date.
        for (DynamicObject bill : load("pmas_outbudget", "year, entryentity, entryentity.budget, entryentity.amount", audited(),
                new QFilter("isvalid", "=", DefaultEnum.YES.getValue()), new QFilter("sourcetype", "=", out))) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                amounts.merge(yearKey(row.getLong("budget"), bill.getDate("year")), row.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        // Only control details of the out budget type are read; a detail with no matching bill
        // amount keeps its amount instead of being zeroed.
        for (DynamicObject detail : load("pmas_ybudgetctrldetail", "budget, year, amount", new QFilter("budgettype", "=", out))) {
            BigDecimal amount = amounts.get(yearKey(detail.getLong("budget"), detail.getDate("year")));
            if (amount != null) {
                change(changed, detail, "amount", amount);
            }
        }
        save(view, changed);
    }

    /**
     * 核算组织：没有核算组织的合同取其组织。
     */
    public static void updateAccountorgupdate(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (String entity : new String[]{"pmct_outcontract", "pmct_incontract"}) {
            for (DynamicObject contract : load(entity, "org, accountorg")) {
                // Contracts that already have an accounting org keep it, and ones without an org
                // are skipped.
                if (contract.getDynamicObject("accountorg") == null && contract.getDynamicObject("org") != null) {
                    change(changed, contract, "accountorg", contract.getDynamicObject("org"));
                }
            }
        }
        save(view, changed);
    }

    /**
     * 创建组织：没有创建组织的预算项取创建人的主组织。
     */
    public static void updateCreateorgupdate(IFormView view) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject item : load("pmbs_budgetitem", "creator, createorg")) {
            // The main org is looked up for every item, including those that already have a create
            // org.
            long mainOrgId = UserServiceHelper.getUserMainOrgId(item.getLong("creator_id"));
            // A creator without a main org gives 0, and the item then stays without a create org.
            if (item.getLong("createorg_id") == 0L && mainOrgId != 0L) {
                change(changed, item, "createorg", mainOrgId);
            }
        }
        save(view, changed);
    }

    /**
     * 发票影像：影像地址存成附件服务器完整地址的，改回附件路径。
     */
    public static void updateRepairinvoiceimage(IFormView view) {
        // The prefix is the full url the attachment service builds for an empty path; stripping it
        // leaves the path after it, so the prefix followed by "/a.jpg" becomes "/a.jpg", and urls
        // that do not start with the prefix stay.
        String server = UrlService.getAttachmentFullUrl("");
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (String entity : new String[]{"pmct_ininvoice", "pmct_outinvoice"}) {
            for (DynamicObject invoice : load(entity, "imageurl")) {
                String url = invoice.getString("imageurl");
                if (url != null && url.startsWith(server)) {
                    change(changed, invoice, "imageurl", url.substring(server.length()));
                }
            }
        }
        save(view, changed);
    }

    /**
     * 收入合同已到账金额：已审核的收款登记（pmct_incomeregister）金额之和。
     */
    public static void repairInContractReceivedAmt(IFormView view) {
        // The same field totalrealoftaxamount holds the received amount of income contracts and
        // the paid amount of expense contracts; only the bill entity and its amount field differ.
        repairContractAmt(view, "pmct_incontract", "totalrealoftaxamount", "pmct_incomeregister", "incomeoftaxamount");
    }

    /**
     * 支出合同已付金额：已审核的付款登记（pmct_paymentregister）金额之和。
     */
    public static void repairOutContractPayAmt(IFormView view) {
        repairContractAmt(view, "pmct_outcontract", "totalrealoftaxamount", "pmct_paymentregister", "payoftaxamount");
    }

    /**
     * 收入合同结算金额：已审核的收入合同结算（pmct_incontract_settle）金额之和。
     */
    public static void repairInContractSettleAmt(IFormView view) {
        repairContractAmt(view, "pmct_incontract", "totalsettleoftaxamount", "pmct_incontract_settle", "settleoftaxamount");
    }

    /**
     * 支出合同结算金额：已审核的支出合同结算（pmct_outcontract_settle）金额之和。
     */
    public static void repairOutContractSettleAmt(IFormView view) {
        repairContractAmt(view, "pmct_outcontract", "totalsettleoftaxamount", "pmct_outcontract_settle", "settleoftaxamount");
    }

    private static void repairUnpaidAmt(IFormView view, String entity, String amountKey, String unpaidKey) {
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject item : load(entity, amountKey + ", paidamount, " + unpaidKey)) {
            // The unpaid value is whatever NumberHelper.subtract gives for the item amount and its
            // paidamount; both entities name the paid field paidamount, so only the amount and
            // unpaid keys are passed in.
            change(changed, item, unpaidKey, NumberHelper.subtract(item.get(amountKey), item.get("paidamount")));
        }
        save(view, changed);
    }

    /** The contracts' amount field is the sum of the amounts of their audited bills of one kind. */
    private static void repairContractAmt(IFormView view, String contractEntity, String amountKey, String billEntity, String billAmountKey) {
        Map<Long, BigDecimal> sums = new HashMap<>();
        for (DynamicObject bill : load(billEntity, "contract, " + billAmountKey, audited())) {
            // Sums the audited bill amounts per contract id; for example bills of 300 and 200 on
            // contract 5 give 500.
            sums.merge(bill.getLong("contract"), bill.getBigDecimal(billAmountKey), BigDecimal::add);
        }
        Set<DynamicObject> changed = new LinkedHashSet<>();
        for (DynamicObject contract : load(contractEntity, amountKey)) {
            // Contracts without any audited bill of this kind get zero, so a stale total is
            // cleared.
            change(changed, contract, amountKey, sums.getOrDefault(contract.getLong("id"), BigDecimal.ZERO));
        }
        save(view, changed);
    }

    private static QFilter audited() {
        // Audited means billstatus equal to the checked status value; the same filter serves every
        // repair that counts only audited bills.
        return new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
    }

    private static String yearKey(long budgetId, Date year) {
        // Keys by budget id and the four-digit year of the date, so any day of a year Y for budget
        // 8 gives "8|Y" and bills and details of the same year meet. A new formatter per call
        // avoids sharing a SimpleDateFormat, which is not thread-safe.
        return budgetId + "|" + new SimpleDateFormat("yyyy").format(year);
    }

    private static DynamicObject[] load(String entity, String fields, QFilter... filters) {
        // The filters are passed on as given; the repairs that pass none read every record of the
        // entity.
        return BusinessDataServiceHelper.load(entity, fields, filters);
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] records) {
        // Keys are primary keys, which are unique; Collectors.toMap would throw on a duplicate
        // key.
        return Arrays.stream(records).collect(Collectors.toMap(DynamicObject::getPkValue, record -> record));
    }

    /**
     * Sets the field to the value and collects the record when they differ: a reference by its id, a
     * number by its value, blank text as no value.
     */
    private static void change(Set<DynamicObject> changed, DynamicObject record, String field, Object value) {
        // Both sides go through comparable, so a reference compares by pk, 1.50 and 1.5 or an
        // Integer 2 and a BigDecimal 2.00 count as equal, and null equals empty text; only a real
        // difference sets the field.
        if (!Objects.equals(comparable(record.get(field)), comparable(value))) {
            record.set(field, value);
            // A record changed on several fields is added once, so the reported count is of
            // records, not of fields.
            changed.add(record);
        }
    }

    private static Object comparable(Object value) {
        Object plain = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue()
                : value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
        if (plain instanceof Number) {
            // Going through toString keeps the exact decimal value, and stripTrailingZeros removes
            // scale, which BigDecimal.equals would otherwise compare as well.
            return new BigDecimal(plain.toString()).stripTrailingZeros();
        }
        // Other values compare as text, and empty text becomes null so that it matches an unset
        // field.
        return plain == null || plain.toString().isEmpty() ? null : plain.toString();
    }

    /** Saves the changed records, entity by entity, and tells the user how many there were. */
    private static void save(IFormView view, Set<DynamicObject> changed) {
        // Groups by entity name in first-seen order so each save call gets records of a single
        // entity, as when a repair touches both pay and collection items or both kinds of
        // contract.
        changed.stream().collect(Collectors.groupingBy(record -> record.getDataEntityType().getName(), LinkedHashMap::new, Collectors.toList()))
                .values().forEach(records -> SaveServiceHelper.save(records.toArray(new DynamicObject[0])));
        // The notification is shown even when nothing changed, then reporting zero.
        view.showSuccessNotification(String.format(ResManager.loadKDString("修复完成，共修复%s条数据。", "DataUpdateHelper_0", PROJECT),
                changed.size()));
    }
}
