/*
 * Base of the contract item ledgers (payment and collection items). A ledger is a list of the item
 * entity, its list's bill form, whose rows are shown in the ledger grid (getContractItemEntryEntityId)
 * instead of the list itself. setFilter takes the subclass's custom conditions out of the filter
 * event (removeCustomControlFilter), adds the subclass's and the org conditions (setCustomFilter),
 * loads the items with getAllProperty() ordered by the time field, keeps the rows that pass
 * isCheckFitFilterCondition and fills one grid row per item through fillContractPayItemEntry. The
 * rows the user ticks in the grid are the ledger's selection; setBillListSelectRows hands them to
 * the list so that the list's operations (push, track down) act on them. The exportexcel operation
 * writes the grid to an .xls download through getContractItemHeaderMap and
 * putContractPayItemToJsonObject.
 */
package kd.pmgt.pmbs.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.common.enums.TaskCompleteStateEnum;
import kd.pmgt.pmbs.common.utils.poi.POIHelper;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * @description: 合同条目台账
 */
public abstract class AbstractContractItemBookPlugin extends AbstractPmbsListPlugin implements BeforeFilterF7SelectListener {

    private static final String EXPORTEXCEL = "exportexcel";
    private static final String BILLLISTAP = "billlistap";
    /**
     * Page cache keys the subclasses fill in removeCustomControlFilter: the chosen org ids as a
     * JSON array, and the chosen task completion state.
     */
    private static final String ORG = "org";
    private static final String TASKCOMPLETESTATUS = "taskcompletestatus";

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        removeCustomControlFilter(e);
        List<QFilter> qFilters = setCustomFilter(e.getQFilters());
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load(getItemEntityId(), getAllProperty(),
                qFilters.toArray(new QFilter[0]), getTimePropertyName());
        Map<String, Map<Object, String>> taskCompileMap = ContractPayItemHelper.getSrcObjCompleteMap(contractPayItems);
        List<DynamicObject> fitItems = new ArrayList<>(contractPayItems.length);
        for (DynamicObject contractPayItem : contractPayItems) {
            if (isCheckFitFilterCondition(contractPayItem, taskCompileMap)) {
                fitItems.add(contractPayItem);
            }
        }
        Map<Long, DynamicObject> projectMap = getProjectMap(fitItems);
        String entryEntityId = getContractItemEntryEntityId();
        getModel().deleteEntryData(entryEntityId);
        DynamicObjectCollection entries = getModel().getEntryEntity(entryEntityId);
        for (DynamicObject contractPayItem : fitItems) {
            fillContractPayItemEntry(entries.addNew(), projectMap, taskCompileMap, contractPayItem);
        }
        getModel().updateEntryCache(entries);
        getView().updateView(entryEntityId);
    }

    /**
     * The item entity: the bill form of the ledger's list.
     */
    private String getItemEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    /**
     * The projects of the items' contracts (with their status), by project id.
     */
    private Map<Long, DynamicObject> getProjectMap(List<DynamicObject> contractPayItems) {
        Set<Object> projectIds = new HashSet<>(contractPayItems.size());
        for (DynamicObject contractPayItem : contractPayItems) {
            DynamicObject project = contractPayItem.getDynamicObject("contract").getDynamicObject("project");
            if (project != null) {
                projectIds.add(project.getPkValue());
            }
        }
        Map<Long, DynamicObject> projectMap = new HashMap<>(projectIds.size());
        for (DynamicObject project : BusinessDataServiceHelper.load("bd_project", "id, name, prostatus",
                new QFilter[]{new QFilter("id", "in", projectIds)})) {
            projectMap.put((Long) project.getPkValue(), project);
        }
        return projectMap;
    }

    /**
     * Adds the org choice cached under "org" to the given filters and returns the same list; the
     * conditions on the time field come from the filter panel as they are.
     */
    protected List<QFilter> setCustomFilter(List<QFilter> qFilters) {
        String orgIds = getPageCache().get(ORG);
        if (StringUtils.isNotEmpty(orgIds)) {
            List<Long> orgs = SerializationUtils.fromJsonStringToList(orgIds, Long.class);
            if (!orgs.isEmpty()) {
                qFilters.add(new QFilter("org", "in", orgs));
            }
        }
        return qFilters;
    }

    /**
     * Keeps a row whose task state, as getTaskStatus reads it, matches the cached task completion
     * choice: "incomplete" keeps unfinished tasks, any other choice finished ones (and items with
     * no task node). No choice keeps every row.
     */
    protected boolean isCheckFitFilterCondition(DynamicObject queryResult, Map<String, Map<Object, String>> taskCompileMap) {
        String taskCompleteStatus = getPageCache().get(TASKCOMPLETESTATUS);
        if (StringUtils.isEmpty(taskCompleteStatus)) {
            return true;
        }
        boolean incomplete = StringUtils.equals(TaskCompleteStateEnum.INCOMPLETE.getValue(), taskCompleteStatus);
        return incomplete != getTaskStatus(taskCompileMap, queryResult);
    }

    /**
     * Whether the item's node task is finished: false only when the completion map holds the
     * incomplete state for the item's node; an item with no node, or a node of a source the map
     * does not hold, counts as finished.
     */
    protected boolean getTaskStatus(Map<String, Map<Object, String>> taskCompileMap, DynamicObject contractPayItem) {
        DynamicObject nodeSetting = contractPayItem.getDynamicObject("nodesetting");
        Map<Object, String> completeMap = taskCompileMap.get(contractPayItem.getString("nodesettingsource"));
        if (nodeSetting == null || completeMap == null) {
            return true;
        }
        return !StringUtils.equals(TaskCompleteStateEnum.INCOMPLETE.getValue(), completeMap.get(nodeSetting.getPkValue()));
    }

    /**
     * The items of the rows ticked in the ledger grid, loaded with getAllProperty(); none ticked
     * gives an empty array.
     */
    protected DynamicObject[] getSelectContractPayItem() {
        String entryEntityId = getContractItemEntryEntityId();
        EntryGrid entryGrid = getControl(entryEntityId);
        List<Object> ids = new ArrayList<>(16);
        for (int row : entryGrid.getSelectRows()) {
            ids.add(getModel().getEntryRowEntity(entryEntityId, row).getPkValue());
        }
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(getItemEntityId(), getAllProperty(), new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * Makes the given items (none for null) the list's selected rows.
     */
    protected void setBillListSelectRows(DynamicObject[] contractPayItems) {
        ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
        if (contractPayItems != null) {
            for (DynamicObject contractPayItem : contractPayItems) {
                selectedRows.add(new ListSelectedRow(contractPayItem.getPkValue()));
            }
        }
        BillList billList = getControl(BILLLISTAP);
        billList.setSelectedRows(selectedRows);
    }

    /**
     * The filter panel's lookups are not narrowed here.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (StringUtils.equals(EXPORTEXCEL, afterDoOperationEventArgs.getOperateKey())) {
            exportExcel();
        }
    }

    /**
     * Writes the header titles, then one line per grid row that putContractPayItemToJsonObject
     * accepts, to a sheet named after the ledger, and offers it as an .xls download.
     */
    protected void exportExcel() {
        Map<String, String> headerMap = getContractItemHeaderMap();
        List<String[]> lines = new ArrayList<>();
        lines.add(headerMap.values().toArray(new String[0]));
        for (DynamicObject contractPayItemEntry : getModel().getEntryEntity(getContractItemEntryEntityId())) {
            JSONObject jsonObject = new JSONObject();
            if (putContractPayItemToJsonObject(contractPayItemEntry, jsonObject)) {
                lines.add(headerMap.keySet().stream().map(jsonObject::getString).toArray(String[]::new));
            }
        }
        String sheetName = getContractItemEntityName();
        getView().download(POIHelper.saveExcel(new HSSFWorkbook(), sheetName + ".xls", sheetName, lines, Collections.emptyList()));
    }

    /**
     * Takes the subclass's custom conditions out of the filter event.
     */
    protected abstract void removeCustomControlFilter(SetFilterEvent e);

    /**
     * The item fields to load, comma separated.
     */
    protected abstract String getAllProperty();

    /**
     * Fills one ledger grid row from a loaded item.
     */
    protected abstract void fillContractPayItemEntry(DynamicObject tempContractPayItem, Map<Long, DynamicObject> projectMap,
                                                     Map<String, Map<Object, String>> taskCompileMap, DynamicObject queryResult);

    /**
     * The item's planned date field.
     */
    protected abstract String getTimePropertyName();

    /**
     * The ledger grid's entry.
     */
    protected abstract String getContractItemEntryEntityId();

    /**
     * The ledger's form id.
     */
    protected abstract String getContractItemEntityId();

    /**
     * The ledger's display name.
     */
    protected abstract String getContractItemEntityName();

    /**
     * Export columns in order: JSON key to title.
     */
    protected abstract Map<String, String> getContractItemHeaderMap();

    /**
     * Puts a grid row's export values under the header keys; false leaves the row out.
     */
    protected abstract boolean putContractPayItemToJsonObject(DynamicObject contractPayItemEntry, JSONObject jsonObject);
}
