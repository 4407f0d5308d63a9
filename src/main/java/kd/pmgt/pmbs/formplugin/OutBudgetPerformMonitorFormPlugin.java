/*
 * Builds an expenditure budget execution report: it reads the filter panel, loads the chosen
 * project's budgets into a tree entry that starts with a total row, and opens drill-down entries
 * when a row's bill or amount link is clicked. setFilter moves the showchild condition out of the
 * filters and into the page cache. loadData reads that flag, together with projectfilterid,
 * isSearch and the link projectId parameter, to decide whether to load or to reset the summary.
 * loadData then writes isNew and hasBudgets, which packageData, the Excel export and the click
 * handlers read later. There are two data paths: the new budget control mode builds rows from
 * control details and a project and budget tree, and the old mode reads stored perform records.
 * Each drill-down handler remembers the last clicked key in the cache so that a second click on
 * the same key hides its entry again.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.pmgt.pmbs.business.helper.OutBudgetPerformHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.business.report.BudgetItem;
import kd.pmgt.pmbs.business.report.BudgetTreeBuilder;
import kd.pmgt.pmbs.business.report.OutBudgetReportHelper;
import kd.pmgt.pmbs.business.report.Project;
import kd.pmgt.pmbs.business.report.TreeBuilder;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.enums.ProBudgetCtrlEnums;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;

/**
 * <p>
 * 支出预算执行情况表插件
 * </p>
 *
 */
public class OutBudgetPerformMonitorFormPlugin extends BudgetPerformMonitorFormPlugin {

    /**
     * 合同到成本分摊金额的缓存键
     */
    private static final String CACHE_CONT_TO_COST_AMT_MAP = "contToCostAmtMapString";
    /**
     * 含下级预算的标识
     */
    private static final String CACHE_CONT_SHOW_CHILD = "showchild";

    /**
     * Used only to log the project id that loadData resolves, before it checks the budget mode.
     */
    private static final Log logger = LogFactory.getLog(OutBudgetPerformMonitorFormPlugin.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    /**
     * Changes the event's filter list in place before calling the base class, so the base class
     * never receives the showchild condition. The or-query path is taken only when orquery.enable
     * is true and there is exactly one filter. That single filter is the combined condition that
     * setOrQueryFilters splits apart.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> filterList = e.getQFilters();
        // 开启orquery且只有一个组合过滤条件时，按orquery解析
        if (null != ConfigurationUtil.getBoolean("orquery.enable") && ConfigurationUtil.getBoolean("orquery.enable") && filterList.size() == 1) {
            // 解析orquery情况
            setOrQueryFilters(filterList);
        }else {
            // 不支持orQuery时
            setAndQueryFilters(filterList);
        }

        // Runs after the helper methods have rewritten the list, so the base class filters on what
        // is left: every condition except showchild.
        super.setFilter(e);
    }

    /**
     * 不支持orQuery解析
     * @param filterList
     */
    public void setAndQueryFilters(List<QFilter> filterList) {
        // 预算执行情况表单-处理包含下级及下级项目条件
        Iterator<QFilter> iterator = filterList.iterator();
        // An explicit iterator is used so the matching filter can be removed during the loop.
        // Removing through the list inside a for-each loop would throw
        // ConcurrentModificationException. If several showchild filters arrive, the last one's
        // value stays in the cache.
        while (iterator.hasNext()) {
            QFilter next = iterator.next();
            String property = next.getProperty();
            // Only a filter whose property is exactly showchild is cached and removed; every other
            // filter is left for the base class. The value is stored as a string, and loadData
            // treats only "1" as including child budgets.
            if (property.equals("showchild")) {
                this.getPageCache().put(CACHE_CONT_SHOW_CHILD, next.getValue().toString());
                iterator.remove();
            }
        }
    }

    /**
     * 开启orQuery解析
     * @param filterList
     */
    public void setOrQueryFilters(List<QFilter> filterList) {
        // The caller guarantees the list holds exactly one filter. The loop treats each element
        // returned by recombine as a separate condition to inspect.
        QFilter qFilter = filterList.get(0);
        QFilter[] recombinedArrays = qFilter.recombine();

        QFilter orFilter = null;
        for (QFilter filter : recombinedArrays) {
            if (filter.getProperty().equals("showchild")) {
                this.getPageCache().put(CACHE_CONT_SHOW_CHILD, filter.getValue().toString());
            }else {
                // Non-showchild conditions are chained with and, in array order. For example,
                // parts [project = 5, showchild = 1, org = 2] leave project = 5 AND org = 2, and
                // "1" is cached under showchild.
                orFilter = orFilter == null ? filter : orFilter.and(filter);
            }
        }
        // The list is rebuilt from scratch: it holds one combined filter, or nothing if every part
        // was showchild.
        filterList.clear();
        if (orFilter != null) {
            filterList.add(orFilter);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Links to the hyperlink listener on the budgetperformbillentry grid, so clicks there
        // reach hyperLinkClick below.
        EntryGrid budgetPerformBillEntry = this.getView().getControl("budgetperformbillentry");
        budgetPerformBillEntry.addHyperClickListener(this);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Sets isSearch to false after the base search handling runs. When loadData next sees this
        // value, it resets the summary fields instead of loading. That holds until a refresh sets
        // the flag to true or the form was opened with a non-zero projectId parameter.
        this.getPageCache().put("isSearch","false");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 当前操作
        FormOperate formOperate = (FormOperate) args.getSource();
        // 当前操作的标识
        String operateKey = formOperate.getOperateKey();
        // A refresh is cancelled with a tip when no project id has been cached. Either way,
        // isSearch is set to true, so the next loadData does not treat the page as unsearched.
        if(StringUtils.equals(operateKey, "refresh")){
            //刷新前判断是否存在项目id
            String projectId = getPageCache().get("projectfilterid");
            if (StringUtils.isEmpty(projectId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择项目。","OutBudgetPerformMonitorFormPlugin_2", "pmgt-pmbs-formplugin", new Object[0]));
                args.setCancel(true);
            }
            getPageCache().put("isSearch","true");
        }
    }

    /**
     * Always clears the four entries and hides the three drill-down grids before anything else. So
     * when nothing is loaded, the grid ends up holding no rows at all, not stale ones. The final
     * updateView at the end runs on every path except the early reset return.
     */
    @Override
    protected void loadData(List<QFilter> qFilters) {
        // 清空数据
        this.getModel().deleteEntryData("performbillentry");
        this.getModel().deleteEntryData("budgetperformbillentry");
        this.getView().setVisible(Boolean.FALSE, new String[]{"contperformentry", "performbillentry", "budgetperformbillentry"});
        this.getModel().deleteEntryData("budgetentry");

        String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");
        // The paydirection parameter is cached only when the form was opened with it. Without it,
        // any value cached earlier is left as it is.
        if (payDirection != null) {
            this.getPageCache().put("payDirection", payDirection);
        }
        if (!qFilters.isEmpty()){
            //记录过滤条件的比较符，并移除组织条件
            Iterator<QFilter> iterator = qFilters.iterator();

            // Each filter overwrites filftername with its own comparator, so the last filter in
            // the list decides. This is true even for an org.id filter that is then removed. For
            // example, [org.id = 3, project = 7] caches "=". Org conditions are dropped so they do
            // not restrict the later queries, which reuse qFilters.
            while(iterator.hasNext()) {
                QFilter filter = iterator.next();
                String cp = filter.getCP();
                getPageCache().put("filftername",cp);
                String property = filter.getProperty();
                if (StringUtils.equals("org.id", property)) {
                    iterator.remove();
                }
            }


            //  比较符是“=”时加载数据
            DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity("budgetentry");
            String cpName = getPageCache().get("filftername");
            // Data is loaded only for an equality comparator. Any other comparator leaves the
            // budget entry empty apart from the clearing done above.
            if (cpName.equals("=")) {
                //获取项目值
                Object fpro = this.getView().getModel().getValue("fpro");
                // 缓存项目id
                String projectId = getPageCache().get("projectfilterid");
                // The cached project id takes priority. The fpro field on the model is used only
                // when the cache holds no id.
                if (StringUtils.isBlank(projectId) && fpro != null) {
                    DynamicObject pro = (DynamicObject) fpro;
                    projectId = pro.getPkValue().toString();
                }
                //判断是否条件过滤查询
                String isSearch = getPageCache().get("isSearch");
                //带项目id参数打开时视为已查询
                ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
                // The custom parameter is cast to Long, so it must be a Long or absent. A non-zero
                // value forces a load even when the search flag says otherwise.
                Long linkProjectId = (Long) parameter.getCustomParam("projectId");
                if (linkProjectId != null && linkProjectId != 0) {
                    isSearch = "true";
                }

                // With no project, or no confirmed search, every summary field is reset to null or
                // zero and redrawn. The method returns before the final budgetentry update, so the
                // grid stays as cleared above.
                if (StringUtils.isEmpty(projectId) || StringUtils.isEmpty(isSearch) || StringUtils.equals(isSearch,"false")) {
                    // 如果根据项目filter没取到id，说明项目为空，这时候要清空之前的状态
                    this.getModel().setValue("fpro", null);
                    this.getModel().setValue("currencyfield", null);
                    this.getModel().setValue("totalbudgetamt", 0);
                    this.getModel().setValue("totaloccupyamt", 0);
                    this.getModel().setValue("totalbudgetusedamt", 0);
                    this.getModel().setValue("totalperformamt", 0);
                    this.getModel().setValue("totalactualpayamount", 0);
                    this.getModel().setValue("totalcostamt", 0);
                    this.getModel().setValue("fremainrate", null);
                    this.getView().updateView("fpro");
                    this.getView().updateView("currencyfield");
                    this.getView().updateView("totalbudgetamt");
                    this.getView().updateView("totaloccupyamt");
                    this.getView().updateView("totalbudgetusedamt");
                    this.getView().updateView("totalperformamt");
                    this.getView().updateView("totalactualpayamount");
                    this.getView().updateView("totalcostamt");
                    this.getView().updateView("fremainrate");

                    // return的地方默认不会执行下面的updateview
                    return;
                }
                // Loads the full project record by primary key. Later steps need more than its id:
                // the tree builders, the control type and the statistic region all use it.
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, EntityMetadataCache.getDataEntityType("bd_project"));
                this.getModel().setValue("fpro",project);

                // Caches the resolved id so beforeDoOperation, fillStatisticRegionValue and
                // checkBillHyperLinkClick can find the project without the filter.
                getPageCache().put("projectfilterid", projectId);
                logger.info("OutBudgetPerformMonitorFormPlugin.projectId:{}",projectId);
                // 检查项目预算是否为新模式
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl(Long.parseLong(projectId));
                // Stored as "true" or "false". packageData, initProBudgetExcelData and later
                // requests read it to tell the two budget modes apart.
                getPageCache().put("isNew", String.valueOf(isNew));

                EntryGrid entryGrid = this.getControl("budgetentry");
                // 如果是新的"年度预算金额"否则"预算金额"
                LocaleString columnName = new LocaleString(ResManager.loadKDString("年度预算金额", "OutBudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin", new Object[0]));
                if (!isNew) {
                    columnName = new LocaleString(ResManager.loadKDString("预算金额", "OutBudgetPerformMonitorFormPlugin_1", "pmgt-pmbs-formplugin", new Object[0]));
                }
                // The control type's value is passed to several report helpers below. It decides
                // how the new-mode amounts are filled and merged.
                ProBudgetCtrlEnums budgetControlType = ProBudgetControlHelper.getProjectBudgetControlType(project);
                entryGrid.setColumnProperty("budgetamount", "header", columnName);
                DynamicObject[] budgets = new DynamicObject[0];

                /**
                 * 项目及其下级项目id
                 */
                List<Long> projectIdList = new ArrayList<>();
                // 预算控制明细（总预算）
                DynamicObject[] totalBudgetCtrlDetails = new DynamicObject[0];
                // 预算控制明细（年度预算）
                DynamicObject[] yearBudgetCtrlDetails = new DynamicObject[0];
                // 是否含下级预算数据（页面查询条件）
                boolean showChild = false;
                // showChild stays false when the cache has no entry. Any value other than "1",
                // such as "0" or "true", also leaves it false.
                String showChildStr = getPageCache().get(CACHE_CONT_SHOW_CHILD);
                if (showChildStr != null) {
                    showChild = "1".equals(showChildStr);
                }
                // 是否叶子项目
                boolean leafProject = false;
                // The list starts with the selected project, and the helper is passed both the
                // list and the project. A list still of size one afterwards marks the project as a
                // leaf, which later skips the parent-id lookup.
                if (isNew) {
                    projectIdList.add(project.getLong("id"));
                    OutBudgetPerformHelper.getProjectAllChild(projectIdList, project);
                    if (projectIdList.size() == 1){
                        leafProject = true;
                    }
                    List<QFilter> filterList = new ArrayList<>();
                    // With child budgets included, control details for every project in the list
                    // are loaded in two steps. The first query fetches only the ids, and then the
                    // full objects are loaded by primary key through the entity metadata. This is
                    // done once for total budgets and once for yearly budgets.
                    if (showChild){
                        // 查询含下级，处理总预算/年度预算
                        QFilter projectFilter = new QFilter("project", "in", projectIdList);
                        QFilter tSourceTypeFilter = new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                        DynamicObject[] baseObjs = QueryDataServiceUtils.loadDyn("pmas_tbudgetctrldetail", "id",
                                new QFilter[]{projectFilter, tSourceTypeFilter});
                        Object[] pkArray = Arrays.stream(baseObjs).map(dyn -> {
                            return dyn.get("id");
                        }).toArray();
                        totalBudgetCtrlDetails = QueryDataServiceUtils.loadDyn(pkArray, EntityMetadataCache.getDataEntityType("pmas_tbudgetctrldetail"));

                        projectFilter = new QFilter("project", "in", projectIdList);
                        QFilter ySourceTypeFilter = new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                        // The yearly details are limited to the current calendar year, as read
                        // from the server clock in its default time zone.
                        Calendar calendar = Calendar.getInstance();
                        int year = calendar.get(Calendar.YEAR);
                        QFilter yearFilter = new QFilter("YEAR(year)","=",year);
                        baseObjs = QueryDataServiceUtils.loadDyn("pmas_ybudgetctrldetail", " id",
                                new QFilter[]{projectFilter, ySourceTypeFilter,yearFilter});
                        pkArray = Arrays.stream(baseObjs).map(dyn -> {
                            return dyn.get("id");
                        }).toArray();
                        yearBudgetCtrlDetails = QueryDataServiceUtils.loadDyn(pkArray, EntityMetadataCache.getDataEntityType("pmas_ybudgetctrldetail"));
                    } else {
                        // 不含下级，总预算/年度预算合计数按当前项目查询
                        QFilter projectFilter = new QFilter("project", "=", project.getPkValue());
                    }
                    // The budget list itself always comes from the total control details of the
                    // selected project only, whatever showChild is. Only the budget reference is
                    // selected, because it is swapped for the full project budgets once rows are
                    // known to exist.
                    QFilter sourceTypeFilter = new QFilter("budgettype", "=", BudgetSourceTypeEnum.OUT.getValue());
                    QFilter budgetProjectFilter = new QFilter("project", "=", project.getPkValue());
                    filterList.add(sourceTypeFilter);
                    filterList.add(budgetProjectFilter);
                    budgets = QueryDataServiceUtils.loadDyn("pmas_tbudgetctrldetail", "budget",
                            filterList.toArray(new QFilter[0])
                    );
                } else { // 如果不是新预算控制模式就去执行情况表查询预算数据
                    // In old mode, budgets come from stored perform records, and only if any exist
                    // for the project. Before querying, project and sourcetype-not-IN conditions
                    // are appended to the caller's qFilters list. The results are ordered by
                    // sequence.
                    QFilter qFilter = new QFilter("project", "=", Long.parseLong(projectId));
                    boolean exists = QueryServiceHelper.exists("pmas_projectbudgetperform", new QFilter[]{qFilter});
                    if (exists){
                        qFilters.add(new QFilter("project", "=", Long.parseLong(projectId)));
                        qFilters.add(new QFilter("sourcetype", "!=", BudgetSourceTypeEnum.IN.getValue()));
                        budgets = QueryDataServiceUtils.loadDyn("pmas_projectbudgetperform",
                                "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency,level,number,actualamt,procostamt,billtype,billamt,billstatus,performamttype",
                                qFilters.toArray(new QFilter[qFilters.size()]),
                                "sequence asc");
                    }
                }
                // 首行为合计行
                DynamicObject firstRow = this.buildTotalRow(budgetEntryEntity);
                // The total row is added first, so index 0 is always the total row. Later steps
                // rely on this when they read get(0) for the summary and get(1) for the first real
                // budget row.
                budgetEntryEntity.add(firstRow);
                // 如果预算不为空
                if (budgets.length > 0) {
                    if (isNew) {
                        // Replaces each control-detail row with the pmas_projectbudget record it
                        // references. From here on, both modes work on budget records.
                        List<Object> probudgetIds = Arrays.stream(budgets).map(o -> o.getDynamicObject("budget").getPkValue()).collect(Collectors.toList());
                        budgets = QueryDataServiceUtils.loadDyn(probudgetIds.toArray(), EntityMetadataCache.getDataEntityType("pmas_projectbudget"));
                    }
                    // The per-budget cost amounts for the project are computed once and handed to
                    // every buildBudgetEntry call.
                    Map<Object, BigDecimal> budgetCostAmtMap = OutBudgetReportHelper.getBudgetCostAmtByPro(project);

                    // 预算样式明细处理
                    Set<Long> parentIdSet = new HashSet<>(16);
                    // In new mode a leaf project keeps an empty parent set. In old mode
                    // leafProject is never set, so the parents are always collected.
                    if (!leafProject){
                        parentIdSet = getAllParents(budgets);
                    }
                    DynamicObjectType dt = budgetEntryEntity.getDynamicObjectType();
                    // 构建预算节点样式
                    if (isNew) {
                        if (showChild){
                            // Loads every project in the list, then builds a project tree and a
                            // budget tree from it. Each BudgetItem's id and parent id become the
                            // row's id and pid, which is how the tree grid nests rows. The
                            // remaining fields are copied from the item's budget.
                            DynamicObject[] proList = QueryDataServiceUtils.loadDyn(projectIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_project"));
                            List<Project> projects = TreeBuilder.buildProjectTree(Arrays.asList(proList));
                            List<BudgetItem> budgetItems = new BudgetTreeBuilder().build(projects);
                            for (BudgetItem budgetItem : budgetItems) {
                                DynamicObject entry = OutBudgetReportHelper.buildBudgetEntry(budgetItem.getBudget().getObj(), dt, parentIdSet, budgetCostAmtMap);
                                entry.set("id", budgetItem.getId());
                                entry.set("pid", budgetItem.getParentId());
                                entry.set("name", budgetItem.getBudget().getName());
                                entry.set("number", budgetItem.getBudget().getNumber());
                                entry.set("entryproject", budgetItem.getBudget().getProject());
                                entry.set("projectbudget", budgetItem.getBudget().getObj());
                                budgetEntryEntity.add(entry);
                            }
                        } else {
                            // Without child budgets, the trees are built from the selected project
                            // alone. The row layout is the same as in the child case.
                            List<Project> projects = TreeBuilder.buildProjectTree(Collections.singletonList(project));
                            List<BudgetItem> budgetItems = new BudgetTreeBuilder().build(projects);
                            for (BudgetItem budgetItem : budgetItems) {
                                DynamicObject entry = OutBudgetReportHelper.buildBudgetEntry(budgetItem.getBudget().getObj(), dt, parentIdSet, budgetCostAmtMap);
                                entry.set("id", budgetItem.getId());
                                entry.set("pid", budgetItem.getParentId());
                                entry.set("name", budgetItem.getBudget().getName());
                                entry.set("number", budgetItem.getBudget().getNumber());
                                entry.set("entryproject", budgetItem.getBudget().getProject());
                                entry.set("projectbudget", budgetItem.getBudget().getObj());
                                budgetEntryEntity.add(entry);
                            }
                        }
                    } else {
                        // Old mode adds one row per perform record in query order, and every row
                        // is tagged with the selected project.
                        for (DynamicObject budget : budgets) {
                            DynamicObject budgetEntry;
                            DynamicObject pro = budget.getDynamicObject("project");
                            budgetEntry = OutBudgetReportHelper.buildBudgetEntry(budget, dt, parentIdSet, budgetCostAmtMap);
                            budgetEntry.set("entryproject", project);
                            budgetEntryEntity.add(budgetEntry);
                        }
                    }
                    // Pushes the rows to the view once before the new-mode helpers adjust amounts.
                    // The model and view are updated again afterwards.
                    this.getModel().updateEntryCache(budgetEntryEntity);
                    this.getView().updateView("budgetentry");
                    // 新预算控制模式后的操作
                    if (isNew) {
                        // Fills the new-mode amount columns, using the loaded budgets and the
                        // project's control type value.
                        OutBudgetReportHelper.buildNewBudgetEntry(budgetEntryEntity, project, budgets, budgetControlType.getValue());
                        // 含下级预算
                        if (showChild){
                            // Adds child project budget amounts from the total and yearly control
                            // details loaded earlier. Those arrays are empty unless showChild was
                            // true, which is the only case that reaches here.
                            OutBudgetReportHelper.fullChildBudgetAmtData(project, budgetEntryEntity, budgetControlType, totalBudgetCtrlDetails, yearBudgetCtrlDetails);
                            // 使用Java8的Lambda表达式提取映射关系并将结果映射到List集合中
                            List<Long> pidList = budgetEntryEntity.stream()
                                    .map(dyn -> dyn.getLong("pid"))
                                    .collect(Collectors.toList());

                            // Any row whose id appears as another row's pid is a parent and not a
                            // leaf; all other rows are leaves. The row with id 1 is always
                            // non-leaf, and this is the same id the remaining-amount loop skips.
                            for (DynamicObject entity : budgetEntryEntity) {
                                if (entity.getLong("id") == 1) {
                                    entity.set("isleaf", false);
                                    continue;
                                }
                                if (pidList.contains(entity.getLong("id"))){
                                    entity.set("isleaf", false);
                                    // A parent whose total is still zero takes the sum of its
                                    // direct children's values as they stand at this point. For
                                    // example, children of 100 and 250 give the parent 350. The
                                    // same rule is applied to sumbudamt just below.
                                    if (entity.getBigDecimal("budgetsumamount").compareTo(BigDecimal.ZERO) == 0){
                                        BigDecimal childAmt = budgetEntryEntity.stream()
                                                .filter(dyn -> dyn.getLong("pid") == entity.getLong("id"))
                                                .map(dyn -> dyn.getBigDecimal("budgetsumamount"))
                                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                        entity.set("budgetsumamount", childAmt);
                                    }
                                    if (entity.getBigDecimal("sumbudamt").compareTo(BigDecimal.ZERO) == 0){
                                        BigDecimal childAmt = budgetEntryEntity.stream()
                                                .filter(dyn -> dyn.getLong("pid") == entity.getLong("id"))
                                                .map(dyn -> dyn.getBigDecimal("sumbudamt"))
                                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                                        entity.set("sumbudamt", childAmt);
                                    }
                                    continue;
                                }
                                entity.set("isleaf", true);
                            }
                            this.getModel().updateEntryCache(budgetEntryEntity);
                            this.getView().updateView("budgetentry");
                        }
                        // 处理"预算金额合计"的金额字段
                        OutBudgetPerformHelper.sumChildBudgetAmt(budgetEntryEntity);
                        // 遍历给每行设置剩余金额和剩余比例,父节点不在预算行中的pid置为0
                        Set<Long> budgetIdSet = budgetEntryEntity.stream()
                                .filter(dyn -> dyn.getLong("id") != 1)
                                .map(dyn -> dyn.getLong("id"))
                                .collect(Collectors.toSet());
                        // For every row except id 1, remainamt is budgetsumamount minus occupyamt.
                        // remainrate is that remainder divided by budgetsumamount, to 10 places
                        // with HALF_UP rounding. For example, 1000 and 250 give 750 and
                        // 0.7500000000. A zero total skips the division, which avoids an
                        // ArithmeticException and leaves remainrate as it was.
                        for (DynamicObject entity : budgetEntryEntity) {
                            if (entity.getLong("id") == 1) {
                                continue;
                            }
                            BigDecimal budgetSumAmount = entity.getBigDecimal("budgetsumamount");
                            BigDecimal occupyAmount = entity.getBigDecimal("occupyamt");
                            entity.set("remainamt", budgetSumAmount.subtract(occupyAmount));
                            BigDecimal remainAmt = budgetSumAmount.subtract(occupyAmount);
                            if (budgetSumAmount.compareTo(BigDecimal.ZERO) != 0){
                                entity.set("remainrate", remainAmt.divide(budgetSumAmount, 10, RoundingMode.HALF_UP));
                            }

                            // A row whose pid matches no budget row gets pid "0", so the grid
                            // shows it at the top level instead of under a missing parent.
                            if (!budgetIdSet.contains(entity.getLong("pid"))){
                                entity.set("pid","0");
                            }
                        }
                        // Applies parent-node handling, using the parent ids collected from the
                        // budgets.
                        OutBudgetReportHelper.buildParentBudgetEntry(parentIdSet, budgetEntryEntity);
                    }
                    // The total row takes its currency from index 1, the first budget row after
                    // the total row.
                    firstRow.set("budgetcurrency", budgetEntryEntity.get(1).get("budgetcurrency"));
                    // Runs the merge in the override below first, then the new-mode merge. Both
                    // helpers work on the full entry, including the total row at index 0.
                    this.mergeBudgetEntryDataToRow(budgetEntryEntity);
                    // 子预算数据合并至父预算项节点
                    OutBudgetReportHelper.mergeNewBudgetEntryDataToRow(budgetEntryEntity, budgetControlType.getValue());
                    // 有预算
                    this.getPageCache().put("hasBudgets", "true");
                } else {
                    // With no budgets, the helper fills the total row. Its currency falls back to
                    // the form's currencyfield when the helper leaves budgetcurrency null.
                    // hasBudgets "false" then makes packageData skip its changes.
                    OutBudgetReportHelper.fillFirstEntryByNoBudget(budgetEntryEntity, project, budgetControlType.getValue(), isNew);
                    Object budgetCurrency = budgetEntryEntity.get(0).get("budgetcurrency");
                    Object rowCurrency = budgetCurrency != null ? budgetCurrency : this.getModel().getValue("currencyfield");
                    firstRow.set("budgetcurrency", rowCurrency);
                    // 无预算
                    this.getPageCache().put("hasBudgets", "false");
                }

                // Old mode shows the bill panel and the amount-based remind and control columns,
                // and hides the sum columns. It also fills the statistic region from the
                // just-built total row. New mode shows the rate-based columns instead and does not
                // refill the statistic region here.
                if (!isNew) {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldsetpanelap", "checkbill"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"number", "budgetsumamount", "sumbudamt", "actualpayamount"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"remindrate", "controlrate"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"remindamt", "controlamt"});
                    // 填充统计区
                    fillStatisticRegionValue(project);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldsetpanelap", "checkbill"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"number", "budgetsumamount", "sumbudamt", "actualpayamount"});
                    //新预算控制的预警控制百分比
                    this.getView().setVisible(Boolean.TRUE, new String[]{"remindrate", "controlrate"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"remindamt", "controlamt"});
                }
                // Writes the finished rows into the entry cache. The view itself is redrawn by the
                // updateView after the outer block.
                this.getModel().updateEntryCache(budgetEntryEntity);
            }
        }
        this.getView().updateView("budgetentry");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Every cell the budget tree grid packages passes through packageData, which is how
        // hyperlinks are turned off for some columns.
        TreeEntryGrid control = this.getControl("budgetentry");
        control.addPackageDataListener(this::packageData);
    }

    public void packageData(PackageDataEvent event) {
        // Only cells whose source control is a TextEdit are considered; any other event passes
        // through unchanged.
        if (event.getSource() == null || !(event.getSource() instanceof TextEdit)) {
            return;
        }
        TextEdit field = (TextEdit) event.getSource();
        String fieldKey = field.getFieldKey();
        String isNew = getPageCache().get("isNew");
        String hasBudgets = getPageCache().get("hasBudgets");
        // 如果没有预算
        if (!StringUtils.isEmpty(hasBudgets) && !Boolean.parseBoolean(hasBudgets)) {
            return;
        }
        // When isNew is missing or not "true", the five amount columns are added to the event's
        // no-link keys. In new mode they keep their links, and hyperLinkClick routes clicks on
        // them to the helper.
        if (StringUtils.isEmpty(isNew) || !Boolean.parseBoolean(isNew)) {
            switch (fieldKey) {
                case "occupyamt": {
                    event.getNoLinkKey().add(fieldKey);
                    break;
                }
                case "budgetusedamt": {
                    event.getNoLinkKey().add(fieldKey);
                    break;
                }
                case "performamt": {
                    event.getNoLinkKey().add(fieldKey);
                    break;
                }
                case "actualpayamount": {
                    event.getNoLinkKey().add(fieldKey);
                    break;
                }
                case "costamt": {
                    event.getNoLinkKey().add(fieldKey);
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    protected void mergeBudgetEntryDataToRow(DynamicObjectCollection budgetEntryEntity) {
        // The helper is called only when the entry has at least one row.
        if (budgetEntryEntity.isEmpty()) {
            return;
        }
        OutBudgetReportHelper.mergeBudgetEntryDataToRow(budgetEntryEntity);
    }

    /**
     * Passing null makes the overload below look the project up again by its cached or selected
     * id.
     */
    protected void fillStatisticRegionValue() {
        fillStatisticRegionValue(null);
    }

    protected void fillStatisticRegionValue(DynamicObject project) {
        // 校验项目
        Object fpro = this.getView().getModel().getValue("fpro");
        String projectId = getPageCache().get("projectfilterid");
        if (StringUtils.isBlank(projectId) && fpro != null) {
            DynamicObject pro = (DynamicObject) fpro;
            projectId = pro.getPkValue().toString();
        }

        if (StringUtils.isBlank(projectId)) {
            return;
        }

        if (project == null) {
            // When no project is supplied, only id and name are loaded, which is enough to set
            // fpro and build the project filter.
            project = BusinessDataServiceHelper.loadSingle("bd_project", "id,name", new QFilter[]{new QFilter("id", "=", Long.parseLong(projectId))});
        }
        this.getModel().setValue("fpro", project);
        // 所选项目是否存在预算
        QFilter proFilter = new QFilter("project", "=", project.getPkValue());
        // totalbudgetamt is set only when outbudget records exist for the project, and keeps its
        // earlier value otherwise. It sums totalamount over audited, valid bills of the OUT source
        // type. For example, bills of 500 and 300 give 800.
        boolean exists = QueryServiceHelper.exists("pmas_outbudget", new QFilter[]{proFilter});
        if (exists){
            // 总预算金额
            BigDecimal totalBudgetAmt = BigDecimal.ZERO;
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            QFilter validFilter = new QFilter("isvalid", "=", DefaultEnum.YES.getValue());
            QFilter sourceTypeFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
            DynamicObject[] outBudgetObjs = QueryDataServiceUtils.loadDyn("pmas_outbudget",
                    "totalamount",
                    new QFilter[]{statusFilter, proFilter, validFilter, sourceTypeFilter});
            if (outBudgetObjs.length > 0) {
                totalBudgetAmt = Arrays.stream(outBudgetObjs).map(o -> o.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            }
            this.getModel().setValue("totalbudgetamt", totalBudgetAmt);
        }


        // 首列合计
        DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity("budgetentry");
        if (!budgetEntryEntity.isEmpty()) {
            // The summary fields copy the total row at index 0. That is why loadData must build
            // that row before calling this method.
            DynamicObject budgetEntryTotalRow = budgetEntryEntity.get(0);
            DynamicObject currency = budgetEntryTotalRow.getDynamicObject("budgetcurrency");
            this.getModel().setValue("currencyfield", currency);
            this.getModel().setValue("totaloccupyamt", budgetEntryTotalRow.get("occupyamt"));
            this.getModel().setValue("totalbudgetusedamt", budgetEntryTotalRow.get("budgetusedamt"));
            this.getModel().setValue("totalperformamt", budgetEntryTotalRow.get("performamt"));
            this.getModel().setValue("totalactualpayamount", budgetEntryTotalRow.get("actualpayamount"));
            this.getModel().setValue("totalcostamt", budgetEntryTotalRow.get("costamt"));
            // 剩余比例按百分比显示
            BigDecimal remainRate = budgetEntryTotalRow.getBigDecimal("remainrate").multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
            this.getModel().setValue("fremainrate", String.format("%s%s", remainRate, "%"));
        } else {
            this.getModel().setValue("totaloccupyamt", 0);
            this.getModel().setValue("totalbudgetusedamt", 0);
            this.getModel().setValue("totalperformamt", 0);
            this.getModel().setValue("totalactualpayamount", 0);
            this.getModel().setValue("totalcostamt", 0);
            this.getModel().setValue("fremainrate", null);
        }
        this.getView().updateView("fpro");
        this.getView().updateView("currencyfield");
        this.getView().updateView("totalbudgetamt");
        this.getView().updateView("totaloccupyamt");
        this.getView().updateView("totalbudgetusedamt");
        this.getView().updateView("totalperformamt");
        this.getView().updateView("totalactualpayamount");
        this.getView().updateView("totalcostamt");
        this.getView().updateView("fremainrate");
    }

    @Override
    protected void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList, List<JSONArray> jsonDataList) {
        // The export receives the cached cost-split JSON. That entry is written only by
        // checkBillHyperLinkClick, and only when the clicked row had split amounts, so before any
        // such click it is absent.
        DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity("budgetentry");
        String isNew = getPageCache().get("isNew");
        String cache = getPageCache().get(CACHE_CONT_TO_COST_AMT_MAP);
        OutBudgetReportHelper.exportProBudgetExcelData(budgetEntryEntity, headerList, columnList, jsonDataList, isNew, cache);
    }

    /**
     * Toggles the contract detail for a budget row. Clicking the row already shown hides both
     * detail grids. Any other row rebuilds the contract rows for it. The amount selection is
     * cleared on every click, so the next amount click always opens fresh.
     */
    @Override
    protected void checkBillHyperLinkClick(int rowIndex) {
        // 清空数据
        this.getModel().deleteEntryData("contperformentry");
        this.getPageCache().remove("amountrecord");
        String projectId = getPageCache().get("projectfilterid");
        Object fpro = this.getView().getModel().getValue("fpro");
        if (StringUtils.isBlank(projectId) && fpro != null) {
            DynamicObject pro = (DynamicObject) fpro;
            projectId = pro.getPkValue().toString();
        }
        // Does nothing without a project, because the cost query below filters by the project id.
        if (StringUtils.isEmpty(projectId)){
            return;
        }
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("budgetentry", rowIndex);
        String checkBillId = this.getPageCache().get("checkbillid");
        // The grid's row primary key is compared with the one remembered in checkbillid, and a
        // match means the same row was clicked again.
        if (StringUtils.equals(checkBillId, rowEntity.getPkValue().toString())) {
            // 隐藏两个分录
            this.getView().setVisible(Boolean.FALSE, new String[]{"contperformentry", "performbillentry"});
            this.getPageCache().remove("checkbillid");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"contperformentry"});
            // 隐藏另一个
            this.getView().setVisible(Boolean.FALSE, new String[]{"performbillentry"});
            DynamicObjectCollection contPerformEntry = this.getModel().getEntryEntity("contperformentry");
            QFilter budgetItemFilter = new QFilter("budgetitem", "=", rowEntity.getPkValue());
            // Loads every contract budget tied to the clicked budget item, with all the amount
            // columns copied into the detail rows.
            DynamicObject[] contBudgets = QueryDataServiceUtils.loadDyn("pmbs_contractbudget",
                    "contract,occupyamt,contractsubmitamt,contractauditamt,settlesubmitamt,settleauditamt,payapplysubmitamt,payapplyauditamt,actualsubmitamt,actualauditamt,projectcurrency",
                    new QFilter[]{budgetItemFilter}
            );
            // 合同id集合
            Set<Object> contractIdSet = new HashSet<>(contBudgets.length);
            // Collects distinct contract ids and skips contract budgets that have no contract. The
            // contracts are then loaded in one batch and indexed by primary key.
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                if (contract != null) {
                    contractIdSet.add(contract.getPkValue());
                }
            }
            // 加载合同
            DynamicObject[] contracts = QueryDataServiceUtils.loadDyn(contractIdSet.toArray(), EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
            Map<Object, DynamicObject> contractMap = new HashMap<>(contracts.length);
            for (DynamicObject contract : contracts) {
                contractMap.put(contract.getPkValue(), contract);
            }
            // Hides the income-side columns, which this expenditure detail does not fill.
            this.getView().setVisible(Boolean.FALSE, new String[]{"reqfundsubmitamt", "reqfundauditamt", "actualinsubmitamt", "actualinauditamt"});
            QFilter proFilter = new QFilter("project", "=", Long.parseLong(projectId));
            QFilter statusFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue());
            // Only audited contract cost bills of the project are used for the split amounts.
            DynamicObject[] costObjs = QueryDataServiceUtils.loadDyn("pmco_contractcost",
                    "entryentity,contract,subentryentity,budgetitem,amount,currency", new QFilter[]{proFilter, statusFilter});
            Map<Object, BigDecimal> contToCostAmtMap = new HashMap<>(costObjs.length);
            DynamicObject proCurrency = (DynamicObject) this.getModel().getValue("currencyfield");
            for (DynamicObject costObj : costObjs) {
                DynamicObject stdCurrency = costObj.getDynamicObject("currency");
                // Each cost bill has one rate, from the bill currency to the form's project
                // currency, and it applies to all of that bill's split lines.
                BigDecimal exchangeRate = OutBudgetReportHelper.getExchangeRate(stdCurrency, proCurrency, Long.parseLong(projectId));
                DynamicObjectCollection contSettleEntry = costObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject contSettleEntryRow : contSettleEntry) {
                    long entryContId = contSettleEntryRow.getLong("contract.id");
                    // Only settlement lines whose contract belongs to the clicked budget item are
                    // summed.
                    if (contractMap.containsKey(entryContId)) {
                        DynamicObjectCollection costSplitSubEntry = contSettleEntryRow.getDynamicObjectCollection("subentryentity");
                        BigDecimal costAmt = contToCostAmtMap.get(entryContId);
                        for (DynamicObject costSplitSubEntryRow : costSplitSubEntry) {
                            DynamicObject budgetItem = costSplitSubEntryRow.getDynamicObject("budgetitem");
                            // Only split lines that point at the clicked budget row count. The
                            // converted amounts accumulate per contract across all bills. For
                            // example, 100 and 50 at rate 1 give 150, and 40 at rate 0.5 from
                            // another bill brings it to 170.
                            if (budgetItem == null || budgetItem.getLong("id") != rowEntity.getLong("id")) {
                                continue;
                            }
                            if (costAmt != null) {
                                costAmt = costAmt.add(costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate));
                            } else {
                                costAmt = costSplitSubEntryRow.getBigDecimal("amount").multiply(exchangeRate);
                            }
                            contToCostAmtMap.put(entryContId, costAmt);
                        }
                    }
                }
            }
            // The map is cached only when it has entries, so an earlier cached map remains after a
            // click that produced none.
            if (!contToCostAmtMap.isEmpty()) {
                // 缓存合同成本分摊金额
                this.getPageCache().put(CACHE_CONT_TO_COST_AMT_MAP, JSONObject.toJSONString(contToCostAmtMap));
            }
            // Adds one detail row per contract budget that has a contract. The row id is the
            // contract budget's primary key.
            for (DynamicObject contBudget : contBudgets) {
                DynamicObject contract = contBudget.getDynamicObject("contract");
                // 如果合同为空的话，跳过
                if (contract == null) {
                    continue;
                }
                DynamicObjectCollection unused = null;
                DynamicObject contPerformEntryObj = contPerformEntry.addNew();
                // Swaps in the fully loaded contract, so billno, billname and billstatus are
                // available.
                contract = contractMap.get(contract.getPkValue());
                // 分录行id取合同预算id
                contPerformEntryObj.set("id", contBudget.getPkValue());
                contPerformEntryObj.set("contbillno", contract.get("billno"));
                contPerformEntryObj.set("contbillname", contract.get("billname"));
                // 单据类型为支出合同
                QFilter filter = new QFilter("number", "=", "pmct_outcontract");
                // The same object type record is looked up for every contract row, so all of them
                // show the same bill type.
                DynamicObject objectType = BusinessDataServiceHelper.loadSingle("bos_objecttype", "",
                        new QFilter[]{filter});
                contPerformEntryObj.set("contbilltype", objectType);
                // 合同状态
                contPerformEntryObj.set("contbillstatus", contract.get("billstatus"));
                contPerformEntryObj.set("occupyamount", contBudget.get("occupyamt"));
                contPerformEntryObj.set("contractsubmitamt", contBudget.get("contractsubmitamt"));
                contPerformEntryObj.set("contractauditamt", contBudget.get("contractauditamt"));
                contPerformEntryObj.set("settlesubmitamt", contBudget.get("settlesubmitamt"));
                contPerformEntryObj.set("settleauditamt", contBudget.get("settleauditamt"));
                contPerformEntryObj.set("applysubmitamt", contBudget.get("payapplysubmitamt"));
                contPerformEntryObj.set("applyauditamt", contBudget.get("payapplyauditamt"));
                contPerformEntryObj.set("paysubmitamt", contBudget.get("actualsubmitamt"));
                contPerformEntryObj.set("payauditamt", contBudget.get("actualauditamt"));
                // 合同成本分摊金额
                BigDecimal costAmt = contToCostAmtMap.get(contract.getPkValue());
                if (costAmt != null) {
                    contPerformEntryObj.set("contcostsplitamt", costAmt);
                }
                // 金额栏位的币别取项目币别
                contPerformEntryObj.set("procurrency", contBudget.get("projectcurrency"));
                // 合同id
                contPerformEntryObj.set("contractid", contract.getPkValue().toString());
                // 记录预算id，供查看履约单据时使用
                contPerformEntryObj.set("probudgetid", rowEntity.getPkValue().toString());
            }
            // 填充其他类型的履约单据
            budgetItemFilter = new QFilter("id", "=", rowEntity.getPkValue());
            // Reloads the clicked project budget with its perform entries, to add non-contract
            // bills to the same detail grid.
            DynamicObject projectBudget = BusinessDataServiceHelper.loadSingle("pmas_projectbudget", "currency, , performentry.billid, performentry.billno, performentry.billname, performentry.billtype, performentry.billstatus, performentry.performamttype, performentry.billamtoncont", new QFilter[]{budgetItemFilter});
            for (DynamicObject otherBillBudget : projectBudget.getDynamicObjectCollection("performentry")) {
                // Only perform entries whose type equals OTHER are added, ignoring case. Their
                // occupied amount comes from billamtoncont.
                if (!StringUtils.equalsIgnoreCase(otherBillBudget.getString("performamttype"), PerformAmountTypeEnum.OTHER.getValue())) {
                    continue;
                }
                DynamicObject contPerformEntryObj = contPerformEntry.addNew();
                contPerformEntryObj.set("id", otherBillBudget.getPkValue());
                contPerformEntryObj.set("contractid", otherBillBudget.get("billid"));
                contPerformEntryObj.set("contbillno", otherBillBudget.get("billno"));
                contPerformEntryObj.set("contbillname", otherBillBudget.get("billname"));
                contPerformEntryObj.set("contbilltype", otherBillBudget.get("billtype"));
                contPerformEntryObj.set("contbillstatus", otherBillBudget.get("billstatus"));
                contPerformEntryObj.set("procurrency", projectBudget.get("currency"));
                contPerformEntryObj.set("occupyamount", otherBillBudget.get("billamtoncont"));
                contPerformEntryObj.set("probudgetid", rowEntity.getPkValue().toString());
            }
            this.getModel().updateEntryCache(contPerformEntry);
            this.getView().updateView("contperformentry");
            // Remembers the shown row, so the next click on the same row hides the detail.
            this.getPageCache().put("checkbillid", rowEntity.getPkValue().toString());
        }
    }

    @Override
    protected void amountHyperLinkClick(int rowIndex, String columnName) {
        // The toggle key is the column name followed by the row index; for example, occupyamount
        // on row 3 gives "occupyamount3". Clicking the same cell again hides the bill entry and
        // forgets the key.
        this.getModel().deleteEntryData("performbillentry");
        String amountColumnRow = getPageCache().get("amountrecord");
        String amountColumnValue = String.format("%s%s", columnName, rowIndex);
        if (StringUtils.equals(amountColumnRow, amountColumnValue)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"performbillentry"});
            this.getPageCache().remove("amountrecord");
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"performbillentry"});
            String proBudgetId = (String) this.getModel().getValue("probudgetid", rowIndex);
            // If the row has no budget id, the method returns with the bill entry visible but
            // empty, and the key is not recorded.
            if (StringUtils.isEmpty(proBudgetId)) {
                return;
            }
            String contractId = (String) this.getModel().getValue("contractid", rowIndex);
            // Caches the contract id of the clicked row for later requests on this page.
            this.getPageCache().put("selectedcontractid", contractId);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("performbillentry");
            // The helper fills the bill rows for that budget, contract and column directly into
            // the model's entry collection.
            OutBudgetReportHelper.fillPerformBillEntry(Long.parseLong(proBudgetId), contractId, entryEntity, columnName);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView("performbillentry");
            this.getPageCache().put("amountrecord", amountColumnValue);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // The base handling always runs first. Then the five budget amount columns go to the
        // shared helper along with the oriamount and amount controls, and bizbillno opens the bill
        // through another helper.
        super.hyperLinkClick(event);
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        switch (fieldName) {
            case "occupyamt":
            case "performamt":
            case "budgetusedamt":
            case "actualpayamount":
            case "costamt": {
                AmountEdit oriAmount =(AmountEdit) this.getControl("oriamount");
                AmountEdit amount = (AmountEdit) this.getControl("amount");
                OutBudgetPerformHelper.budgetAmountHyperLinkClick(rowIndex, fieldName, this.getView(), this.getPageCache(), oriAmount, amount);
                break;
            }
            case "bizbillno": {
                OutBudgetPerformHelper.hyperLinkToBill(rowIndex, this.getView());
                break;
            }
            default:
                break;
        }
    }

}
