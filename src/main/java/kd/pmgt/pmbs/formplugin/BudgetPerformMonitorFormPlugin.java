/*
 * Backs the budget execution monitor list page. It builds the organisation and project filter
 * choices from the user's permissions, loads project budget items into a tree grid headed by a
 * total row, and lets the user open related bills or export the grid to Excel. The page cache is
 * the shared state between calls: chosen organisations, permitted organisations, the super-user
 * flag, the project filter, the last filter comparison and the pay direction are all stored there
 * as strings. Filter setup runs first and fills that cache, a search click refreshes it, and
 * setFilter then reloads the grid from the resulting QFilters.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterGridView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.pmgt.pmbs.business.helper.BudgetPerformMonitorHelper;
import kd.pmgt.pmbs.business.helper.OutBudgetPerformHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectPermFilterHelper;
import kd.pmgt.pmbs.business.helper.project.ProjectTeamPermissionHelper;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.common.param.PermCheckParam;
import kd.pmgt.pmbs.common.tree.Tree;
import kd.pmgt.pmbs.common.tree.TreeNode;
import kd.pmgt.pmbs.common.utils.BuildCommonFilterList;
import kd.pmgt.pmbs.common.utils.CheckPermissionHelper;
import kd.pmgt.pmbs.common.utils.OpenPageUtils;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;

/**
 * Acts as a list plugin that also listens to F7 selection in the filter panel and to hyperlink
 * clicks in the entry grids it registers in registerListener.
 */
public class BudgetPerformMonitorFormPlugin extends AbstractPmbsListPlugin implements BeforeFilterF7SelectListener, HyperLinkClickListener {
    protected static final Log logger = LogFactory.getLog(BudgetPerformMonitorFormPlugin.class);

    protected static final String BUDGETCURRENCY = "budgetcurrency";
    protected static final String BILLCURRENCY = "billcurrency";
    protected static final String PERFORMBILLENTRY = "performbillentry";
    protected static final String BUDGETENTRY = "budgetentry";
    protected static final String ID_NAME = "id,name";
    protected static final String BOS_ORG = "bos_org";
    protected static final String ORG_FIELD_NAME = "org.id";
    protected static final String PROJECT_FIELD_ID = "project.id";
    protected static final String PROJECT_FIELD_NAME = "project.name";
    /**
     * Page cache keys shared across events; the values are strings such as "[101, 102]", produced
     * by List or Set toString and parsed back by getOrgsByCacheString.
     */
    protected static final String CACHEKEY_ORGCOMBOITEMS = "orgcomboitems";
    protected static final String ORG_ID = "orgid";
    protected static final String ALL_ORG_ID = "allorgid";
    protected static final String CHECKBILLID = "checkbillid";
    protected static final String PROJECTFILTERID = "projectfilterid";
    protected static final String PROJECTFILTERNAME = "projectfiltername";
    /**
     * The stored key is "filftername", and loadData also reads that literal, so the constant and
     * the literal must stay equal.
     */
    protected static final String FILTERNAME = "filftername";
    protected static final String ALLPROJECTID = "allprojectid";
    private String[] columns = new String[]{"name", "budgetamount", "remindamt", "controlamt", "occupyamt", "performamt", "remainamt", "remainrate"};
    private String[] headers = null;
    protected static final String AMOUNTRECORD = "amountrecord";
    protected static final String SELECTED_CONTRACTID = "selectedcontractid";
    protected static final String PAYDIRECTION = "payDirection";
    /**
     * getProjectStatusFilter excludes projects whose prostatus equals this id, as well as projects
     * with status 0.
     */
    protected static final Long FAILEDSTATUSID = 696208189016036352L;

    /**
     * Holds the export sheet names, filled lazily by getSheets and then kept for the life of this
     * plugin instance.
     */
    private String[] sheets = null;
    /**
     * Column keys and localized headers for the first export sheet; the two arrays run in
     * parallel, so header i labels column key i and both must keep the same length of nine.
     */
    private String[] proBudgetColumnKeys = new String[]{"name", "budgetamount", "remindamt", "controlamt",
            "occupyamt", "performamt", "actualpayamount", "remainamt", "remainrate"};
    private String[] proBudgetHeaders = new String[]{
            ResManager.loadKDString("预算项名称", "BudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("预算金额", "BudgetPerformMonitorFormPlugin_1", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("提醒限额", "BudgetPerformMonitorFormPlugin_2", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("强控限额", "BudgetPerformMonitorFormPlugin_3", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("已占用金额", "BudgetPerformMonitorFormPlugin_4", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("已合同支付请款金额", "BudgetPerformMonitorFormPlugin_37", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("实付金额", "BudgetPerformMonitorFormPlugin_6", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("剩余金额", "BudgetPerformMonitorFormPlugin_7", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("剩余比例（%）", "BudgetPerformMonitorFormPlugin_8", "pmgt-pmbs-formplugin")
    };

    /**
     * Column keys for the contract budget sheet, paired by index with contBudgetHeaders; both hold
     * nine entries.
     */
    private String[] contBudgetColumnKeys = new String[]{
            "name", "contbillno", "contbillname",
            "contbillstatus", "occupyamount",
            "contractsubmitamt", "settlesubmitamt",
            "applysubmitamt", "paysubmitamt"
    };
    private String[] contBudgetHeaders = new String[]{
            ResManager.loadKDString("预算项名称", "BudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同编码", "BudgetPerformMonitorFormPlugin_9", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同名称", "BudgetPerformMonitorFormPlugin_10", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("单据状态", "BudgetPerformMonitorFormPlugin_11", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("本合同已占用预算金额",
                    "BudgetPerformMonitorFormPlugin_12", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同累计预算占用金额（含在途）①",
                    "BudgetPerformMonitorFormPlugin_13", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("结算累计预算占用金额（含在途）②",
                    "BudgetPerformMonitorFormPlugin_14", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同支付请款累计预算占用金额（含在途）③",
                    "BudgetPerformMonitorFormPlugin_38", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("实付累计预算占用金额（含在途）④",
                    "BudgetPerformMonitorFormPlugin_16", "pmgt-pmbs-formplugin"),
    };

    /**
     * Column keys for the budget record sheet, paired by index with budgetRecordHeaders; both hold
     * twelve entries.
     */
    private String[] budgetRecordColumnKeys = new String[]{
            "name", "contbillno",
            "contbillname", "billtype", "billno",
            "billname", "billamt", "billstatus",
            "billcreator", "billcreatedate",
            "billauditor", "billauditdate"
    };
    private String[] budgetRecordHeaders = new String[]{
            ResManager.loadKDString("预算项名称",
                    "BudgetPerformMonitorFormPlugin_0", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同编码",
                    "BudgetPerformMonitorFormPlugin_9", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("合同名称",
                    "BudgetPerformMonitorFormPlugin_10", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("业务单据类型",
                    "BudgetPerformMonitorFormPlugin_17", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("单据编码",
                    "BudgetPerformMonitorFormPlugin_18", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("单据名称",
                    "BudgetPerformMonitorFormPlugin_19", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("含税金额（项目币）",
                    "BudgetPerformMonitorFormPlugin_20", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("单据状态",
                    "BudgetPerformMonitorFormPlugin_11", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("创建人",
                    "BudgetPerformMonitorFormPlugin_21", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("创建日期",
                    "BudgetPerformMonitorFormPlugin_22", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("审核人",
                    "BudgetPerformMonitorFormPlugin_23", "pmgt-pmbs-formplugin"),
            ResManager.loadKDString("审核日期",
                    "BudgetPerformMonitorFormPlugin_24", "pmgt-pmbs-formplugin"),
    };

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The filter panel routes F7 lookups here, so org and project pickers can be narrowed to
        // what the user may see.
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);

        // All three grids send their hyperlink clicks to hyperLinkClick, which dispatches on the
        // field name alone, so column keys must not clash across grids.
        EntryGrid performEntryGrid = this.getView().getControl(PERFORMBILLENTRY);
        performEntryGrid.addHyperClickListener(this);

        EntryGrid contPerformEntryGrid = this.getView().getControl("contperformentry");
        contPerformEntryGrid.addHyperClickListener(this);

        EntryGrid budgetEntryGrid = this.getView().getControl(BUDGETENTRY);
        budgetEntryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Picks the narrowing rule by the filter field: org.id gets the org restriction, while
        // both project.id and project.name get the same project restriction.
        if (StringUtils.equals(ORG_FIELD_NAME, event.getFieldName())) {
            this.beforeOrgSelect(event);
        } else if (StringUtils.equals(PROJECT_FIELD_ID, event.getFieldName())) {
            this.beforeProjectSelect(event);
        } else if (StringUtils.equals(PROJECT_FIELD_NAME, event.getFieldName())) {
            this.beforeProjectSelect(event);
        }
    }

    /**
     * Applies the id restriction only when the permitted set is non-empty; an empty set adds no
     * filter, so the picker is then left unrestricted.
     */
    protected void beforeProjectSelect(BeforeFilterF7SelectEvent event) {
        Set<Long> projectIdSet = this.loadProjectPerm();
        if (projectIdSet.size() > 0) {
            event.getQfilters().add(new QFilter("id", "in", projectIdSet));
        }
    }

    /**
     * @描述: 加载项目权限
     */
    protected Set<Long> loadProjectPerm() {
        // Combines projects that have a valid pmas_budget record with projects the user may access
        // in the selected organisations. When no organisation is cached, or the cached value is
        // "[]", every project with a valid budget is returned without a permission check.
        Set<Long> permProjectIds = new HashSet<>();
        long userId = RequestContext.get().getCurrUserId();
        String billFormId = this.getView().getEntityId();
        String appId = this.getView().getFormShowParameter().getAppId();
        boolean isTeamPerm = ProjectPermFilterHelper.getTeamPermSysParam();
        String orgIds = this.getPageCache().get(ORG_ID);
        List<Long> orgIdList = this.getOrgsByCacheString(orgIds);

        QFilter filter = new QFilter("isvalid", "=", Boolean.TRUE);
        // Results are ordered by createtime descending; the ids go into a set, so a project with
        // several valid budgets appears only once.
        DataSet budgetBillSet = QueryServiceHelper.queryDataSet("BudgetPerformMonitorFormPlugin#loadProjectPerm", "pmas_budget", "id,project", new QFilter[]{filter}, "createtime desc");
        Set<Long> budgetProjectIds = new HashSet<>();
        for (Row row : budgetBillSet) {
            budgetProjectIds.add(row.getLong("project"));
        }
        budgetBillSet.close();

        if (!StringUtils.isBlank(orgIds) && !StringUtils.equals("[]", orgIds)) {
            // Permission lookup covers only the parsed org ids and projects passing
            // getProjectStatusFilter; the loop below keeps the intersection with budget projects,
            // for example budgets {1,2,3} and permitted {2,3,4} give {2,3}.
            Set<Long> curOrgProjectIds = ProjectTeamPermissionHelper.loadHasPermProjects(this.getProjectStatusFilter(), isTeamPerm, false, userId, orgIdList, appId, billFormId);
            for (Long budgetProjectId : budgetProjectIds) {
                if (curOrgProjectIds.contains(budgetProjectId)) {
                    permProjectIds.add(budgetProjectId);
                }
            }
        } else {
            permProjectIds.addAll(budgetProjectIds);
        }
        return permProjectIds;
    }

    protected QFilter getProjectStatusFilter() {
        // Both conditions must hold, so a project is dropped if it has either excluded status
        // value.
        return new QFilter("prostatus", "!=", FAILEDSTATUSID).and(new QFilter("prostatus", "!=", 0L));
    }

    protected QFilter getOrgFilter() {
        // Uses the same org resolution as the pickers, so an unset or "[]" selection widens to all
        // permitted organisations.
        String orgIds = this.getPageCache().get(ORG_ID);
        List<Long> orgIdList = this.getOrgsByCacheString(orgIds);
        return new QFilter("pmascreateorg", "in", orgIdList);
    }

    /**
     * Parses a cached bracketed id list into longs. A null argument falls back to the allorgid
     * entry, an empty "[]" is replaced by allorgid when that exists, and quotes are stripped
     * first, so "[\"101\", \"102\"]" becomes "[101, 102]" and then [101L, 102L]. A string of two
     * characters or fewer yields an empty list.
     */
    protected List<Long> getOrgsByCacheString(String orgIds) {
        String allOrgs = this.getPageCache().get("allorgid");
        if (orgIds == null) {
            orgIds = allOrgs == null ? "" : allOrgs;
        }
        if (orgIds.contains("\"")) {
            orgIds = orgIds.replace("\"", "");
        }
        List<Long> orgList = new ArrayList<>();

        if (StringUtils.equals("[]", orgIds) && allOrgs != null) {
            orgIds = this.getPageCache().get("allorgid");
        }

        // Strips the surrounding brackets and splits on commas; each piece is trimmed because
        // Collection toString puts a space after every comma. A non-numeric piece would throw
        // NumberFormatException.
        if (orgIds != null && orgIds.length() > 2) {
            String substring = orgIds.substring(1, orgIds.length() - 1);
            String[] orgs = substring.split(",");
            for (String org : orgs) {
                orgList.add(Long.valueOf(org.trim()));
            }
        }
        return orgList;
    }

    protected void beforeOrgSelect(BeforeFilterF7SelectEvent event) {
        // Points the org picker at bos_org keyed by id and limits it to the permitted
        // organisations cached by initOrgFilterColumn; passing null forces the allorgid fallback.
        event.setRefEntityId(BOS_ORG);
        event.setRefPropKey("id");
        event.getQfilters().add(new QFilter("id", "in", this.getOrgsByCacheString(null)));
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Order matters: the org column is built first because buildOrgComboItems sets the isSuper
        // flag and initOrgFilterColumn caches allorgid, and the project column built next reads
        // both.
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        this.initOrgFilterColumn(filterColumnList);
        this.initProjectFilterColumn(filterColumnList);
    }

    protected void initProjectFilterColumn(List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals(PROJECT_FIELD_NAME, fieldName)) {
                CommonFilterColumn projectFilterColumn = (CommonFilterColumn) filterColumn;
                this.setProjectComboItems(projectFilterColumn);
            }
        }
    }

    /**
     * Fills the project filter's choices and default. A projectId custom parameter from the caller
     * is turned into one combo item and preselected. Super users keep the column's existing items
     * plus that one; other users get only the projects from loadProjectPerm. The resulting id set
     * is cached under allprojectid in every case.
     */
    protected void setProjectComboItems(CommonFilterColumn projectFilterColumn) {
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        Long projectId = (Long) parameter.getCustomParam("projectId");
        List<ComboItem> singleItem = new ArrayList<>();
        if (!StringUtils.isBlank(projectId)) {
            QFilter qFilter = new QFilter("id", "=", projectId);
            singleItem = BuildCommonFilterList.buildComboItem("bd_project", qFilter);
        }

        Set<Long> projectIds = new HashSet<>();
        String isSuper = this.getPageCache().get("isSuper");
        // For a super user the ids are read back from the combo values, so every item value must
        // be a parseable long.
        if (StringUtils.equals(isSuper, "true")) {
            List<ComboItem> comboItems = projectFilterColumn.getComboItems();
            comboItems.addAll(singleItem);
            projectFilterColumn.setComboItems(comboItems);
            if (!comboItems.isEmpty()) {
                projectIds = comboItems.stream().map(o -> Long.parseLong(o.getValue())).collect(Collectors.toSet());
            }
        } else {
            projectIds = this.loadProjectPerm();
            // If loadProjectPerm returns an empty set, the "in" filter has no ids and the column
            // ends up holding only the caller's single project item, if any.
            QFilter qFilter = new QFilter("id", "in", projectIds);
            List<ComboItem> projectComboItems = BuildCommonFilterList.buildComboItem("bd_project", qFilter);
            singleItem.addAll(projectComboItems);
            projectFilterColumn.setComboItems(singleItem);
        }
        // Stored as Set toString, for example "[5, 9]", the same bracketed format the org entries
        // use.
        this.getPageCache().put(ALLPROJECTID, projectIds.toString());

        if (!StringUtils.isBlank(projectId)) {
            String projectPKStr = projectId.toString();
            projectFilterColumn.setDefaultValue(projectPKStr);
        } else {
            // With no caller project, the default is cleared so a rebuilt column does not keep an
            // earlier preselection.
            projectFilterColumn.setDefaultValue(null);
        }
    }

    /**
     * Inserts the org column at the front of the common filters unless the list already contains
     * an equal column, and only in that case caches the permitted org ids under allorgid.
     */
    protected void initOrgFilterColumn(List<FilterColumn> filterColumnList) {
        CommonFilterColumn orgColumn = this.buildOrgFilterColumn();
        if (!filterColumnList.contains(orgColumn)) {
            filterColumnList.add(0, orgColumn);
            Set<Long> hasPermOrgs = new HashSet<>();
            // Collects the ids from the combo values, so each value must parse as a long; a null
            // item list leaves allorgid as "[]".
            if (orgColumn.getComboItems() != null) {
                for (ComboItem item : orgColumn.getComboItems()) {
                    hasPermOrgs.add(Long.valueOf(item.getValue()));
                }
            }
            this.getPageCache().put(ALL_ORG_ID, hasPermOrgs.toString());
        }

    }

    /**
     * Single-select, optional enum column keyed by org.id, so the search event reports the chosen
     * org under that field name.
     */
    protected CommonFilterColumn buildOrgFilterColumn() {
        CommonFilterColumn orgColumn = new CommonFilterColumn();
        orgColumn.setKey(ORG_FIELD_NAME);
        orgColumn.setCaption(new LocaleString(ResManager.loadKDString("业务单元", "BudgetPerformMonitorFormPlugin_25", "pmgt-pmbs-formplugin")));
        orgColumn.setFieldName(ORG_FIELD_NAME);
        orgColumn.setMustInput(false);
        orgColumn.setMulti(false);
        List<ComboItem> combos = this.buildOrgComboItems();
        orgColumn.setComboItems(combos);
        orgColumn.setType("enum");
        return orgColumn;
    }

    /**
     * Builds the org choices once per page and caches them as JSON, so later filter rebuilds skip
     * the permission queries. A super user gets every organisation returned by getAllOrg and the
     * isSuper flag is set for setProjectComboItems; other users get the organisations they may
     * access for pmas_projectbudgetperform in the current app.
     */
    protected List<ComboItem> buildOrgComboItems() {
        String cacheString = this.getPageCache().get(CACHEKEY_ORGCOMBOITEMS);
        if (StringUtils.isNotBlank(cacheString)) {
            return SerializationUtils.fromJsonStringToList(cacheString, ComboItem.class);
        } else {
            List<ComboItem> combos = new ArrayList<>();
            List<Long> hasPermOrgs = new ArrayList<>();
            long userId = Long.parseLong(RequestContext.get().getUserId());
            boolean superUser = PermissionServiceHelper.isSuperUser(userId);
            if (superUser) {
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg("15");
                this.getPageCache().put("isSuper", "true");
            } else {
                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId, this.getAppId(), "pmas_projectbudgetperform", "47150e89000000ac");
                hasPermOrgs = permOrgResult.getHasPermOrgs();
            }

            QFilter qFilter = new QFilter("id", "in", hasPermOrgs);
            combos = BuildCommonFilterList.buildComboItem(BOS_ORG, qFilter);
            cacheString = SerializationUtils.toJsonString(combos);
            this.getPageCache().put(CACHEKEY_ORGCOMBOITEMS, cacheString);
            return combos;
        }
    }

    protected String getAppId() {
        String appId = this.getView().getFormShowParameter().getAppId();
        // Falls back to "pmsc" when the form was opened without an app id, so the permission query
        // always has an app to check against.
        return appId == null ? "pmsc" : appId;
    }

    /**
     * The chosen org is cached before the project column is rebuilt, because the rebuild calls
     * loadProjectPerm, which reads that cache; the base search then fires setFilter with the new
     * values.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        // 获取过滤条件值
        this.putOrgValuesInCache(args);
        // reset项目id
        this.rebuildProjectFilterColumn();
        super.filterContainerSearchClick(args);
    }

    protected void rebuildProjectFilterColumn() {
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        // Assumes the second item of the filter container is the grid view and that every control
        // in it is a CommonFilterColumn; other layouts would cause a ClassCastException.
        FilterGridView filterGridView = (FilterGridView) filterContainer.getItems().get(1);
        List<Control> items = filterGridView.getItems();
        for (Control item : items) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) item;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, PROJECT_FIELD_NAME)) {
                this.setProjectComboItems(commonFilterColumn);
            }
        }
    }

    /**
     * Stores the first org.id custom filter entry that has a non-empty value list as its toString,
     * for example "[101]". If none is found the earlier cached value is kept, so a cleared org
     * choice does not reset the cache here.
     */
    protected void putOrgValuesInCache(FilterContainerSearchClickArgs args) {
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
        if (customFiterList == null) {
            return;
        }
        for (int i = 0; i < customFiterList.size(); i++) {
            Map<String, List<Object>> customFiter = customFiterList.get(i);
            List<Object> fieldNames = customFiter.get("FieldName");
            if (fieldNames == null || fieldNames.isEmpty()) {
                continue;
            }
            if (StringUtils.equals(ORG_FIELD_NAME, (String) fieldNames.get(0))) {
                List<Object> orgIds = customFiter.get("Value");
                if (orgIds == null || orgIds.isEmpty()) {
                    continue;
                }
                this.getPageCache().put(ORG_ID, orgIds.toString());
                return;
            }
        }

    }

    /**
     * 过滤条件
     *
     * @param e 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The project filter must be recorded in the page cache first, because loadData and
        // buildTotalRow read the project id and name from there.
        this.removeOrgFilterAndUpdateProjectValue(e);
        List<QFilter> qFilters = e.getQFilters();
        this.loadData(qFilters);

    }

    /**
     * 加载数据
     *
     * @param qFilters 过滤条件
     */
    protected void loadData(List<QFilter> qFilters) {
        // Clears both entry grids and hides the contract and perform grids before every reload, so
        // a stale drill-down never shows next to new totals.
        this.getModel().deleteEntryData(PERFORMBILLENTRY);
        this.getView().setVisible(false, "contperformentry", PERFORMBILLENTRY);
        String payDirection = (String) this.getView().getFormShowParameter().getCustomParam("paydirection");
        // The expense direction hides the income columns; any other value, including none, hides
        // the expense limit and remain columns instead.
        if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
            this.getView().setVisible(Boolean.FALSE, "incomeamount", "remainincomeamt", "actualinrate");
        } else {
            this.getView().setVisible(Boolean.FALSE, "remindamt", "controlamt", "performamt", "actualpayamount", "remainamt", "remainrate");
        }
        this.getModel().deleteEntryData(BUDGETENTRY);

        if (!qFilters.isEmpty()) {
            List<Long> orgList = new ArrayList<>(16);

            // Org conditions are taken out of the query because pmas_projectbudgetperform is not
            // filtered on org.id here. Their values are kept in orgList only to test against the
            // project's approval organisations.
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                QFilter filter = iterator.next();
                String cp = filter.getCP();
                // Every filter overwrites this cache entry, so after the loop it holds the
                // comparison of the last filter visited, and the load below runs only when that
                // value is "=".
                this.getPageCache().put(FILTERNAME, cp);
                String property = filter.getProperty();
                if (StringUtils.equals(ORG_FIELD_NAME, property) || StringUtils.equals("org.name", property)) {
                    iterator.remove();
                    if (filter.getValue() instanceof ArrayList) {
                        // A multi-select value arrives as a list and replaces orgList outright; a
                        // single value is parsed from its string form and appended.
                        orgList = (List<Long>) filter.getValue();
                    } else {
                        orgList.add(Long.parseLong(filter.getValue().toString()));
                    }
                }
            }

            DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity(BUDGETENTRY);
            String cpName = this.getPageCache().get("filftername");

            if (cpName.equals("=")) {
                DynamicObject[] budgets = null;
                // The pay direction from the caller becomes the sourcetype condition and is cached
                // for buildBudgetEntry and exportExcel; without one, the query defaults to the
                // expense source type but leaves PAYDIRECTION uncached.
                if (payDirection != null) {
                    this.getPageCache().put(PAYDIRECTION, payDirection);
                    qFilters.add(new QFilter("sourcetype", "=", payDirection));
                    budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform", "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency,actualamt", qFilters.toArray(new QFilter[qFilters.size()]), "sequence asc");
                } else {
                    qFilters.add(new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue()));
                    budgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform", "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency,actualamt", qFilters.toArray(new QFilter[qFilters.size()]), "sequence asc");
                }
                String projectId = this.getPageCache().get(PROJECTFILTERID);
                // When a project and orgs are both chosen, only orgs also returned by
                // getApprovalProOrg survive; for example orgs [101, 102] against approval orgs
                // [102] keep [102], while no overlap clears budgets so the grid is left empty.
                if (StringUtils.isNotEmpty(projectId) && !orgList.isEmpty()) {
                    List<Long> approvalProOrg = OutBudgetPerformHelper.getApprovalProOrg(Long.parseLong(projectId));
                    orgList.retainAll(approvalProOrg);
                    if (orgList.isEmpty()) {
                        budgets = null;
                    }
                }
                if (budgets != null && budgets.length > 0) {
                    // The total row is added first so it sits at index 0, where
                    // mergeBudgetEntryDataToRow writes the sums and exportExcel reads the project
                    // name.
                    DynamicObject firstRow = this.buildTotalRow(budgetEntryEntity);
                    budgetEntryEntity.add(firstRow);

                    // Loads all ancestors of the queried items so that leaf detection also sees
                    // parents outside the query result; only the queried items become rows.
                    DynamicObject[] totalBudgets = this.findAllBudgets(budgets, null);
                    Set<Long> parentIdSet = this.getAllParents(totalBudgets);

                    DynamicObjectType dt = budgetEntryEntity.getDynamicObjectType();
                    DynamicObject budgetEntry;
                    for (DynamicObject budget : budgets) {
                        budgetEntry = this.buildBudgetEntry(budget, dt, parentIdSet);
                        budgetEntryEntity.add(budgetEntry);
                    }
                    // Index 1 is the first budget item row, which exists because budgets is
                    // non-empty; the total row takes that item's currency.
                    firstRow.set(BUDGETCURRENCY, budgetEntryEntity.get(1).get(BUDGETCURRENCY));
                }
                // Runs even when no rows were added, but then returns at once on the empty
                // collection.
                this.mergeBudgetEntryDataToRow(budgetEntryEntity);
                this.getModel().updateEntryCache(budgetEntryEntity);
            }
        }
        this.getView().updateView(BUDGETENTRY);
    }

    /**
     * 构建总预算行
     *
     * @param budgetEntryEntity 预算分录
     * @return 总预算行
     */
    protected DynamicObject buildTotalRow(DynamicObjectCollection budgetEntryEntity) {
        // Id "1" with pid "0" marks this as the total row; mergeBudgetEntryDataToRow skips id "1"
        // so the total is never added to itself.
        DynamicObject firstRow = new DynamicObject(budgetEntryEntity.getDynamicObjectType());
        firstRow.set("id", "1");
        firstRow.set("pid", "0");
        firstRow.set("name", ResManager.loadKDString("总预算", "BudgetPerformMonitorFormPlugin_26", "pmgt-pmbs-formplugin"));
        String projectId = this.getPageCache().get(PROJECTFILTERID);

        String projectName = this.getPageCache().get(PROJECTFILTERNAME);
        // A project name from the filter wins; otherwise the name is loaded from bd_project by the
        // cached id, and if neither is cached the generic total label set above stays.
        if (projectName != null) {
            firstRow.set("name", String.format(ResManager.loadKDString("%s总预算",
                    "BudgetPerformMonitorFormPlugin_27", "pmgt-pmbs-formplugin"), projectName));
        } else if (projectId != null) {
            DynamicObject[] project = BusinessDataServiceHelper.load("bd_project",
                    ID_NAME, new QFilter[]{new QFilter("id", "=", Long.parseLong(projectId))});
            if (project != null && project.length > 0) {
                firstRow.set("name", String.format(ResManager.loadKDString("%s总预算",
                        "BudgetPerformMonitorFormPlugin_27", "pmgt-pmbs-formplugin"), project[0].getString("name")));
            }
        }
        return firstRow;
    }

    /**
     * 将预算项中的预算数据合并到第一行中
     *
     * @param budgetEntryEntity 预算分录
     */
    protected void mergeBudgetEntryDataToRow(DynamicObjectCollection budgetEntryEntity) {
        // Sums the top-level rows into the total row at index 0. Top-level means pid "0", the
        // value written when a budget item's parent id is 0, so nested items are not counted
        // twice. For example top-level budgets 600 and 400 with remain 200 and 100 give a total
        // budget of 1000, remain 300 and remainrate 0.3000000000.
        if (budgetEntryEntity.isEmpty()) {
            return;
        }
        BigDecimal totalBudgetAmt = BigDecimal.ZERO;
        BigDecimal totalPreOccupyAmt = BigDecimal.ZERO;
        BigDecimal totalOccupyAmt = BigDecimal.ZERO;
        BigDecimal totalPerformAmt = BigDecimal.ZERO;
        BigDecimal totalRemainAmt = BigDecimal.ZERO;
        BigDecimal totalActualPayAmt = BigDecimal.ZERO;
        BigDecimal totalActualIncomeAmt = BigDecimal.ZERO;
        BigDecimal totalRemainActualIncomeAmt = BigDecimal.ZERO;
        for (DynamicObject rowEntity : budgetEntryEntity) {
            // id 为 1 的行为特殊行
            if (StringUtils.equals(rowEntity.getString("pid"), "0") && !StringUtils.equals(rowEntity.getString("id"), "1")) {
                totalBudgetAmt = totalBudgetAmt.add(rowEntity.getBigDecimal("budgetamount"));
                totalPreOccupyAmt = totalPreOccupyAmt.add(rowEntity.getBigDecimal("preoccupyamt"));
                totalOccupyAmt = totalOccupyAmt.add(rowEntity.getBigDecimal("occupyamt"));
                totalPerformAmt = totalPerformAmt.add(rowEntity.getBigDecimal("performamt"));
                totalRemainAmt = totalRemainAmt.add(rowEntity.getBigDecimal("remainamt"));
                totalActualPayAmt = totalActualPayAmt.add(rowEntity.getBigDecimal("actualpayamount"));
                totalActualIncomeAmt = totalActualIncomeAmt.add(rowEntity.getBigDecimal("incomeamount"));
                totalRemainActualIncomeAmt = totalRemainActualIncomeAmt.add(rowEntity.getBigDecimal("remainincomeamt"));
            }
        }
        DynamicObject firstEntry = budgetEntryEntity.get(0);
        firstEntry.set("budgetamount", totalBudgetAmt);
        firstEntry.set("preoccupyamt", totalPreOccupyAmt);
        firstEntry.set("occupyamt", totalOccupyAmt);
        firstEntry.set("performamt", totalPerformAmt);
        firstEntry.set("remainamt", totalRemainAmt);
        firstEntry.set("actualpayamount", totalActualPayAmt);
        firstEntry.set("incomeamount", totalActualIncomeAmt);
        firstEntry.set("remainincomeamt", totalRemainActualIncomeAmt);

        // 重新计算剩余比例
        BigDecimal remainRate = BigDecimal.ZERO;
        BigDecimal actualInRate = BigDecimal.ZERO;
        // A zero total budget keeps both rates at zero instead of dividing by zero; rates are
        // stored as fractions with ten decimals, rounded half up.
        if (totalBudgetAmt.compareTo(BigDecimal.ZERO) != 0) {
            remainRate = totalRemainAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP);
            actualInRate = totalActualIncomeAmt.divide(totalBudgetAmt, 10, RoundingMode.HALF_UP);
        }
        firstEntry.set("remainrate", remainRate);
        firstEntry.set("actualinrate", actualInRate);
    }

    /**
     * 找到所有的父节点
     *
     * @param totalBudgets 预算项
     * @return 父节点id集合
     */
    protected Set<Long> getAllParents(DynamicObject[] totalBudgets) {
        // Collects every non-zero parent id; any item whose id is in this set has children, and
        // buildBudgetEntry gives only the other items the check bill link.
        Set<Long> parentIdSet = new HashSet<>(16);
        for (DynamicObject budget : totalBudgets) {
            long parentId = budget.getLong("parent");
            if (budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
        }
        return parentIdSet;
    }


    /**
     * Recursively adds missing ancestors until every parent id is loaded. loadIdSet accumulates
     * ids seen so far and is created on the first call. Example: loading only B, whose parent is
     * A, finds {A} unloaded, loads A, recurses with [B, A], finds nothing new and returns [B, A].
     * The recursion stops because each round loads only ids not yet seen.
     */
    protected DynamicObject[] findAllBudgets(DynamicObject[] budgets, Set<Long> loadIdSet) {
        if (loadIdSet == null) {
            loadIdSet = new HashSet<>(budgets.length);
        }
        Set<Long> parentIdSet = new HashSet<>(budgets.length);
        for (DynamicObject budget : budgets) {
            long parentId = budget.getLong("parent");
            if (budget.get("parent") != null && parentId != 0L) {
                parentIdSet.add(parentId);
            }
            loadIdSet.add(budget.getLong("id"));
        }
        parentIdSet.removeAll(loadIdSet);
        if (!parentIdSet.isEmpty()) {
            DynamicObject[] parentBudgets = BusinessDataServiceHelper.load("pmas_projectbudgetperform", "name, description, siamount, viamount, budgetamount, vichangeamount, budgetitem, sourcetype, project, parent, currency, sequence, remindrate, controlrate, remainrate, remindamt, controlamt, preoccupyamt, occupyamt, performamt, remainamt, contcurrency, org, contractcurrency", new QFilter[]{new QFilter("id", "in", parentIdSet)});
            // Keeps the input items first and appends the newly loaded parents, so the original
            // order survives and the next round sees the combined list.
            DynamicObject[] totalBudgets = new DynamicObject[budgets.length + parentBudgets.length];
            System.arraycopy(budgets, 0, totalBudgets, 0, budgets.length);
            System.arraycopy(parentBudgets, 0, totalBudgets, budgets.length, parentBudgets.length);
            return this.findAllBudgets(totalBudgets, loadIdSet);
        }
        return budgets;
    }

    /**
     * Copies one budget item into a grid row with id and pid for the tree display. The expense
     * direction fills the actual paid amount, remain equal to budget minus occupied, and the
     * remain rate; any other cached direction fills the income amount, the remaining income and
     * the actual income rate.
     */
    protected DynamicObject buildBudgetEntry(DynamicObject budget, DynamicObjectType dt, Set<Long> parentIdSet) {
        DynamicObject budgetEntry = new DynamicObject(dt);
        String payDirection = this.getPageCache().get(PAYDIRECTION);
        budgetEntry.set("id", budget.getPkValue());
        // pid is only set when the parent reference is present, so such rows keep the grid's
        // default pid.
        if (budget.get("parent") != null) {
            budgetEntry.set("pid", budget.getLong("parent"));
        }
        budgetEntry.set("name", budget.get("name"));
        BigDecimal budgetAmount = budget.getBigDecimal("budgetamount");
        budgetEntry.set("budgetamount", budgetAmount);
        budgetEntry.set("remindamt", budget.get("remindamt"));
        budgetEntry.set("controlamt", budget.get("controlamt"));
        budgetEntry.set("preoccupyamt", budget.get("preoccupyamt"));
        budgetEntry.set("occupyamt", budget.get("occupyamt"));
        budgetEntry.set("performamt", budget.get("performamt"));
        if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
            budgetEntry.set("actualpayamount", budget.getBigDecimal("actualamt"));
            // For example budget 1000 and occupied 250 give remainamt 750 and remainrate
            // 0.7500000000; a zero budget leaves remainrate unset.
            BigDecimal remainAmt = budgetAmount.subtract(budget.getBigDecimal("occupyamt"));
            budgetEntry.set("remainamt", remainAmt);
            if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
                budgetEntry.set("remainrate", remainAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
            }
        } else {
            BigDecimal actualAmt = budget.getBigDecimal("actualamt");
            budgetEntry.set("incomeamount", actualAmt);
            // For example budget 1000 and actual income 400 give remainincomeamt 600 and
            // actualinrate 0.4000000000.
            budgetEntry.set("remainincomeamt", budgetAmount.subtract(actualAmt));
            if (budgetAmount.compareTo(BigDecimal.ZERO) != 0) {
                budgetEntry.set("actualinrate", actualAmt.divide(budgetAmount, 10, RoundingMode.HALF_UP));
            }
        }
        budgetEntry.set("budgetcurrency", budget.get("currency"));
        // Only leaf items get the check bill link text, because parent items roll up their
        // children and have no bills of their own to show.
        if (!parentIdSet.contains(budget.getLong("id"))) {
            budgetEntry.set("checkbill", ResManager.loadKDString("查看单据",
                    "BudgetPerformMonitorFormPlugin_28", "pmgt-pmbs-formplugin"));
        }
        return budgetEntry;
    }

    /**
     * Clears the cached project id and name, then records the project id from a project.id filter
     * and the name from a project.name filter, ignoring blank values; every filter also overwrites
     * the cached comparison, which loadData rewrites afterwards.
     */
    protected void removeOrgFilterAndUpdateProjectValue(SetFilterEvent e) {
        this.getPageCache().remove(PROJECTFILTERID);
        this.getPageCache().remove(PROJECTFILTERNAME);
        List<QFilter> qFilters = e.getQFilters();
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter filter = iterator.next();

            String cp = filter.getCP();
            this.getPageCache().put(FILTERNAME, cp);
            String property = filter.getProperty();

            if (StringUtils.equals(PROJECT_FIELD_ID, property)) {
                Object projectId = filter.getValue();
                String projectStr = projectId == null ? "" : projectId.toString();
                if (!projectStr.trim().isEmpty()) {
                    this.getPageCache().put(PROJECTFILTERID, projectStr);
                }
            } else if (StringUtils.equals(PROJECT_FIELD_ID, property) || StringUtils.equals(PROJECT_FIELD_NAME, property)) {
                Object projectName = filter.getValue();
                String proName = projectName != null ? projectName.toString() : null;
                if (proName != null && !proName.trim().isEmpty()) {
                    this.getPageCache().put(PROJECTFILTERNAME, proName);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Export runs after the exportexcel operation completes, so it reads the grid as currently
        // loaded.
        if (StringUtils.equals(operateKey, "exportexcel")) {
            this.exportExcel();
        }
    }


    /**
     * Returns one sheet name when the page cache flag isNew is "true", otherwise three. The result
     * is cached in the field, so changing the flag later has no effect on this plugin instance.
     */
    private String[] getSheets() {
        if (sheets == null) {
            String isNew = this.getPageCache().get("isNew");
            if (StringUtils.isNotEmpty(isNew) && Boolean.parseBoolean(isNew)) {
                sheets = new String[]{
                        ResManager.loadKDString("预算执行监控数据",
                                "BudgetPerformMonitorFormPlugin_29", "pmgt-pmbs-formplugin")
                };
            } else {
                sheets = new String[]{
                        ResManager.loadKDString("预算执行监控数据",
                                "BudgetPerformMonitorFormPlugin_29", "pmgt-pmbs-formplugin"),
                        ResManager.loadKDString("合同预算数据",
                                "BudgetPerformMonitorFormPlugin_30", "pmgt-pmbs-formplugin"),
                        ResManager.loadKDString("预算项执行记录",
                                "BudgetPerformMonitorFormPlugin_31", "pmgt-pmbs-formplugin")
                };
            }

        }
        return sheets;
    }

    /**
     * 导出excel
     */
    protected void exportExcel() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(BUDGETENTRY);
        // At least two rows are needed, the total row plus one item row; otherwise only a tip is
        // shown and no file is made.
        if (entryEntity != null && entryEntity.size() >= 2) {
            String firstRowName = entryEntity.get(0).getString("name");
            // The total row's name is the project name followed by the template's suffix, which is
            // three characters in the default text, so dropping three characters recovers the
            // project name. A name of three characters or fewer falls back to a generic label.
            String projectName = (firstRowName != null && firstRowName.length() > 3)
                    ? firstRowName.substring(0, firstRowName.length() - 3)
                    : ResManager.loadKDString("项目", "BudgetPerformMonitorFormPlugin_33", "pmgt-pmbs-formplugin");

            String payDirection = this.getPageCache().get(PAYDIRECTION);
            String fileName;
            // The file name follows the cached pay direction: expense when it matches the expense
            // source type, income in every other case, including when nothing is cached.
            if (StringUtils.equals(payDirection, BudgetSourceTypeEnum.OUT.getValue())) {
                fileName = String.format(ResManager.loadKDString("%s支出预算执行监控.xls",
                        "BudgetPerformMonitorFormPlugin_34", "pmgt-pmbs-formplugin"), projectName);
            } else {
                fileName = String.format(ResManager.loadKDString("%s收入预算执行监控.xls",
                        "BudgetPerformMonitorFormPlugin_35", "pmgt-pmbs-formplugin"), projectName);
            }

            HSSFWorkbook wb = new HSSFWorkbook();
            String[] sheets = this.getSheets();
            List<String[]> headerList = new ArrayList<>();
            List<String[]> columnList = new ArrayList<>();
            List<JSONArray> jsonDataList = new ArrayList<>();

            // The helper fills the three lists in sheet order; the loop reads index i of each list
            // for sheet i, so it needs at least as many entries as getSheets returns.
            this.initProBudgetExcelData(headerList, columnList, jsonDataList);
            for (int i = 0; i < sheets.length; i++) {
                fillSheet(sheets[i], headerList.get(i), columnList.get(i), jsonDataList.get(i), wb);
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                // A write failure is only logged, so the download still goes ahead with whatever
                // bytes reached the stream; the workbook is closed in every case.
                wb.write(os);
            } catch (IOException e) {
                logger.error(e);
            } finally {
                if (wb != null) {
                    try {
                        wb.close();
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
            }

            byte[] content = os.toByteArray();
            InputStream in = new ByteArrayInputStream(content);
            // Stores the bytes in the temporary file cache with a timeout argument of 5000 and
            // gets a URL back; the permission check parameter is registered for that URL before
            // the browser is sent to download it.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, 5000);
            PermCheckParam permCheckParam = new PermCheckParam(url, getFormId() , getView().getFormShowParameter().getAppId(), "47150e89000000ac");
            CheckPermissionHelper.setFileUrlPermCheckParam(permCheckParam);
            this.getView().download(url);
            this.getView().showSuccessNotification(ResManager.loadKDString("导出成功。",
                    "BudgetPerformMonitorFormPlugin_36", "pmgt-pmbs-formplugin"), 2000);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("导出数据为空。",
                    "BudgetPerformMonitorFormPlugin_32", "pmgt-pmbs-formplugin"));
        }

    }

    /**
     * Entity key used as the form id of the export permission check; subclasses can override it to
     * check another form.
     */
    public String getFormId() {
        return "pmas_projectbudgetperform";
    }

    /**
     * Delegates to the shared helper, handing over the loaded grid and the three pairs of column
     * keys and headers that define the sheets.
     */
    protected void initProBudgetExcelData(List<String[]> headerList, List<String[]> columnList, List<JSONArray> jsonDataList) {
        DynamicObjectCollection budgetEntryEntity = this.getModel().getEntryEntity(BUDGETENTRY);

        OutBudgetPerformHelper.initProBudgetExcelData(headerList, columnList, jsonDataList, budgetEntryEntity,
                proBudgetColumnKeys, proBudgetHeaders, contBudgetColumnKeys, contBudgetHeaders,
                budgetRecordColumnKeys, budgetRecordHeaders
        );
    }

    /**
     * 按 id/pid 构建预算项树，跳过第一行总预算
     *
     * @param budgetEntryEntity 预算分录
     * @return 预算项树
     */
    public Tree buildTree(DynamicObjectCollection budgetEntryEntity) {
        // Starts at index 1 to skip the total row; each node keeps its grid row as payload and is
        // linked to its parent by pid.
        List<TreeNode> nodesList = new ArrayList<>(budgetEntryEntity.size());
        for (int i = 1; i < budgetEntryEntity.size(); i++) {
            DynamicObject row = budgetEntryEntity.get(i);
            String id = row.getString("id");
            String pid = row.getString("pid");
            nodesList.add(new TreeNode(id, pid, "", row));
        }
        return Tree.buildTreeByPid(nodesList);
    }


    /**
     * Writes one sheet: a bordered, pale-blue, centred header row at row 0, then one
     * text-formatted row per JSON object from row 1. Header i and column key j are used by
     * position, so header and columnKey must have the same length.
     */
    protected static void fillSheet(String sheetName, String[] header, String[] columnKey, JSONArray data, HSSFWorkbook wb) {
        Sheet sheet = wb.createSheet(sheetName);
        org.apache.poi.ss.usermodel.Row valueRow = sheet.createRow(0);
        CellStyle titleCellStyle = wb.createCellStyle();
        titleCellStyle.setAlignment(HorizontalAlignment.CENTER); // 居中
        titleCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        titleCellStyle.setBorderTop(BorderStyle.THIN);
        titleCellStyle.setBorderLeft(BorderStyle.THIN);
        titleCellStyle.setBorderRight(BorderStyle.THIN);
        titleCellStyle.setBorderBottom(BorderStyle.THIN);
        titleCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        titleCellStyle.setFillForegroundColor(IndexedColors.PALE_BLUE.getIndex());

        Cell valueCell = null;

        for (int i = 0; i < header.length; i++) {
            // 列宽单位为一个字符宽度的1/256
            sheet.setColumnWidth(i, header[i].getBytes(StandardCharsets.UTF_8).length * 2 * 256);
            valueCell = valueRow.createCell(i);
            valueCell.setCellValue(header[i]);
            valueCell.setCellStyle(titleCellStyle);
        }

        CellStyle contentCellStyle = wb.createCellStyle();
        HSSFDataFormat dataFormat = wb.createDataFormat();
        // The "@" format stores every value as text, so amounts and dates are written as their
        // string forms rather than numbers.
        contentCellStyle.setDataFormat(dataFormat.getFormat("@"));
        contentCellStyle.setBorderTop(BorderStyle.THIN);
        contentCellStyle.setBorderLeft(BorderStyle.THIN);
        contentCellStyle.setBorderRight(BorderStyle.THIN);
        contentCellStyle.setBorderBottom(BorderStyle.THIN);

        if (data != null && !data.isEmpty()) {
            JSONObject jsonObject;
            for (int i = 0; i < data.size(); i++) {
                jsonObject = data.getJSONObject(i);
                valueRow = sheet.createRow(i + 1);
                for (int j = 0; j < columnKey.length; j++) {
                    valueCell = valueRow.createCell(j);
                    // A missing key writes a null value, so the cell stays blank but still carries
                    // the border style.
                    valueCell.setCellValue(jsonObject.get(columnKey[j]) == null ? null : jsonObject.get(columnKey[j]).toString());
                    valueCell.setCellStyle(contentCellStyle);
                }
            }
        }

    }


    /**
     * 构建实际支付/收入信息到表体上
     *
     * @param performEntryObj   表体行
     * @param dynamicObjectType 构建实体
     * @param currency          单据币
     * @return 构建的表体行
     */
    protected DynamicObject buildPerformEntry(DynamicObject performEntryObj, DynamicObjectType dynamicObjectType, DynamicObject currency) {
        // Delegates to the shared helper, which builds the perform grid row in the given entry
        // type using the bill currency.
        return OutBudgetPerformHelper.buildPerformEntry(performEntryObj, dynamicObjectType, currency);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        // Amount columns from several grids share one handler, which receives the column name to
        // know which amount was clicked; unknown fields are ignored.
        String fieldName = event.getFieldName();
        int rowIndex = event.getRowIndex();
        switch (fieldName) {
            case "billno":
                this.billNoHyperLinkClick(rowIndex);
                break;
            case "contractsubmitamt":
            case "settlesubmitamt":
            case "applysubmitamt":
            case "paysubmitamt":
            case "occupyamount":
            case "reqfundsubmitamt":
            case "actualinsubmitamt":
            case "contcostsplitamt":
                this.amountHyperLinkClick(rowIndex, fieldName);
                break;
            case "contbillno":
                this.contBillNoHyperLinkClick(rowIndex);
                break;
            case "checkbill":
                this.checkBillHyperLinkClick(rowIndex);
                break;
            default:
                break;
        }
    }

    protected void checkBillHyperLinkClick(int rowIndex) {
        // The helper gets the page cache, so it can use the cached filter state when opening the
        // clicked item's bills.
        BudgetPerformMonitorHelper.helpCheckBillHyperLinkClick(this.getView(), rowIndex, this.getPageCache());
    }

    protected void amountHyperLinkClick(int rowIndex, String columnName) {
        BudgetPerformMonitorHelper.helpAmountHyperLinkClick(rowIndex, columnName, this.getView(), this.getPageCache());
    }

    protected void billNoHyperLinkClick(int rowIndex) {
        // Opens the clicked business bill; the number of the row's billtype is used as the form
        // id, so a row without a bill type would fail with a NullPointerException.
        Object billId = this.getModel().getValue("billid", rowIndex);
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype", rowIndex);
        String formId = billType.getString("number");
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(billId, formId);
        this.getView().showForm(showParam);
    }

    protected void contBillNoHyperLinkClick(int rowIndex) {
        // Opens the contract of the clicked row, using the number of its contract bill type as the
        // form id and the row's contractid as the bill id.
        DynamicObject contBillType = (DynamicObject) this.getModel().getValue("contbilltype", rowIndex);
        Object contractId = this.getModel().getValue("contractid", rowIndex);
        BillShowParameter showParam = OpenPageUtils.buildBillShowParam(contractId, contBillType.getString("number"));
        this.getView().showForm(showParam);
    }
}
