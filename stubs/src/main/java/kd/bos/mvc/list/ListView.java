// Stand-in for the host platform's ListView: a bill entity's list (or lookup); it shows the store's rows by its filters, and a test or the example selects, searches and clicks them as a user.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Conversion;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Host;
import kd.bos.standin.Metadata;
import kd.bos.standin.Query;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView {

    /** One shown row: the record's pk, its entry row's pk (a list of entry rows), the row data and its link-less columns. */
    public static final class Row {
        public final DynamicObject data;
        public final Object pk;
        public final Object entryPk;
        public final Set<String> noLinkKeys = new LinkedHashSet<>();

        Row(DynamicObject data, Object pk, Object entryPk) {
            this.data = data;
            this.pk = pk;
            this.entryPk = entryPk;
        }
    }

    private final List<Row> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private final Map<String, String> filterEntities = new HashMap<>();
    private Map<String, List<Object>> panelValues;
    private int currentRow = -1;

    public ListView(ListShowParameter parameter, FormMeta meta, FormView parent) {
        super(parameter, meta, parent);
        if (parameter.getFormName() == null && Metadata.form(getBillFormId()) != null) {
            parameter.setFormName(Metadata.form(getBillFormId()).getString("name"));
        }
    }

    private ListShowParameter listParameter() {
        return (ListShowParameter) parameter;
    }

    @Override
    protected List<String> pluginClasses() {
        List<String> classes = super.pluginClasses();
        classes.addAll(Host.listExtensions(getBillFormId()));
        return classes;
    }

    @Override
    protected void createControls() {
        super.createControls();
        addControl("billlistap", new BillList());
        FilterContainer panel = new FilterContainer();
        addControl("filtercontainerap", panel);
        panelValues = panel.getValues();
        for (Map.Entry<String, String> filter : meta.getFilters().entrySet()) {
            CommonFilterColumn column = new CommonFilterColumn();
            column.setKey(filter.getKey());
            column.setFieldName(filter.getKey());
            String[] type = filter.getValue().split("\\s+");
            if ("basedata".equals(type[0])) {
                filterEntities.put(filter.getKey(), type[1]);
                column.setType("enum");
                for (DynamicObject record : Store.query(type[1], "id, name", null, null, -1)) {
                    ComboItem item = new ComboItem();
                    item.setValue(record.getString("id"));
                    item.setCaption(new LocaleString(record.getString("name")));
                    column.getComboItems().add(item);
                }
            }
            panel.getCommonFilterView().getItems().add(column);
        }
    }

    /** A list raises filterContainerInit (its columns' defaults become the panel's values), then setFilter, and loads its rows before the bind events. */
    @Override
    protected void createData() {
        model.createNewData();
        FilterContainer panel = getControl("filtercontainerap");
        List<FilterColumn> columns = new ArrayList<>();
        for (Control column : panel.getCommonFilterView().getItems()) {
            columns.add((FilterColumn) column);
        }
        FilterContainerInitArgs args = new FilterContainerInitArgs(new FilterContainerInitEvent(panel, columns));
        fireList(plugin -> plugin.filterContainerInit(args));
        panel.getCommonFilterView().getItems().clear();
        panel.getCommonFilterView().getItems().addAll(columns);
        for (FilterColumn column : columns) {
            if (column instanceof CommonFilterColumn) {
                panelValues.put(column.getFieldName(), new ArrayList<>(((CommonFilterColumn) column).getDefaultValues()));
            }
        }
        refresh();
    }

    /**
     * The panel's values as filters, in column order: a base data column (or a field path ending in .id) filters
     * on the reference's id ("project.name" chosen 5 gives project.id = 5L), other columns on the field; one value
     * compares with "=", several with "in".
     */
    private List<QFilter> panelFilters() {
        List<QFilter> filters = new ArrayList<>();
        FilterContainer panel = getControl("filtercontainerap");
        for (Control column : panel.getCommonFilterView().getItems()) {
            String field = ((FilterColumn) column).getFieldName();
            List<Object> values = new ArrayList<>();
            boolean reference = filterEntities.containsKey(field) || field.endsWith(".id");
            for (Object value : panelValues.getOrDefault(field, Collections.emptyList())) {
                values.add(reference ? Long.valueOf(value.toString()) : value);
            }
            String property = reference ? field.split("\\.")[0] + ".id" : field;
            if (values.size() == 1) {
                filters.add(new QFilter(property, "=", values.get(0)));
            } else if (!values.isEmpty()) {
                filters.add(new QFilter(property, "in", values));
            }
        }
        return filters;
    }

    @Override
    public String getBillFormId() {
        return listParameter().getBillFormId();
    }

    /** The entity whose records the list shows: the list form's "entity", else the bill's. */
    public String getEntityTypeId() {
        String entity = meta.getString("entity");
        return entity == null ? getBillFormId() : entity;
    }

    public List<String> getColumns() {
        List<String> columns = meta.getColumns();
        if (columns.isEmpty()) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(getEntityTypeId());
            for (String column : new String[]{"number", "name"}) {
                if (type.isOpen() || type.getProperty(column) != null) {
                    columns.add(column);
                }
            }
        }
        return columns;
    }

    /** Raises setFilter with the list's filters (and the filter panel's), then loads the rows and raises packageData per cell. */
    @Override
    public void refresh() {
        List<QFilter> filters = new ArrayList<>(listParameter().getListFilterParameter().getQFilters());
        filters.addAll(searchFilters);
        filters.addAll(panelFilters());
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fireList(plugin -> plugin.setFilter(event));
        String orderBy = listParameter().getListFilterParameter().getOrderBy();
        String entry = Query.entryOf(EntityMetadataCache.getDataEntityType(getEntityTypeId()), getColumns());
        StringBuilder select = new StringBuilder("id");
        if (entry != null) {
            select.append(',').append(entry).append(".id");
        }
        for (String column : getColumns()) {
            select.append(',').append(column);
        }
        rows.clear();
        selected.clear();
        currentRow = -1;
        // Every matching row is loaded at once (limit -1). The host's list loads one page at a
        // time.
        for (DynamicObject data : Store.query(getEntityTypeId(), select.toString(), filters.toArray(new QFilter[0]), orderBy, -1)) {
            rows.add(new Row(data, data.get("id"), entry == null ? null : data.get(entry + ".id")));
        }
        for (Row row : rows) {
            for (String column : getColumns()) {
                PackageDataEvent cell = new PackageDataEvent(new ColumnDesc(column), row.data, row.data.get(column), row.noLinkKeys);
                fireList(plugin -> plugin.packageData(cell));
            }
        }
    }

    private void fireList(java.util.function.Consumer<IListPlugin> event) {
        fire(plugin -> {
            if (plugin instanceof IListPlugin) {
                event.accept((IListPlugin) plugin);
            }
        });
    }

    @Override
    protected void refreshData() {
        refresh();
    }

    @Override
    protected void doOperation(FormOperate operate, OperationResult result) {
        if (operate.getType().startsWith("push ")) {
            for (DynamicObject target : Conversion.push(operate.getType().split("\\s+")[1], getSelectedRows().getPrimaryKeyValues())) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(target.getDynamicObjectType().getName());
                bill.setConvertedData(target);
                showForm(bill);
            }
            result.setSuccess(true);
            return;
        }
        switch (operate.getType()) {
            case "new":
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getBillFormId());
                bill.setStatus(OperationStatus.ADDNEW);
                BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, bill);
                fireList(plugin -> plugin.beforeShowBill(event));
                showForm(bill);
                break;
            // Delete, enable and disable change the store directly for each selected row. The host
            // runs them as operations through its operation service, with validators and operation
            // plug-ins, first.
            case "delete":
                for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
                    Store.delete(getBillFormId(), pk);
                    result.getSuccessPkIds().add(pk);
                }
                refresh();
                break;
            case "enable":
            case "disable":
                for (Object pk : getSelectedRows().getPrimaryKeyValues()) {
                    DynamicObject record = Store.find(getBillFormId(), pk);
                    record.set("enable", "enable".equals(operate.getType()) ? "1" : "0");
                    Store.save(record);
                    result.getSuccessPkIds().add(pk);
                }
                refresh();
                break;
            case "returndata":
                returnDataToParent(getSelectedRows());
                close();
                break;
            default:
                super.doOperation(operate, result);
                return;
        }
        result.setSuccess(true);
    }

    // ---- rows and selection

    public List<Row> getRows() {
        return rows;
    }

    /** The index of the first row of that record, or -1. */
    public int rowOf(Object pk) {
        for (int i = 0; i < rows.size(); i++) {
            if (String.valueOf(rows.get(i).pk).equals(String.valueOf(pk))) {
                return i;
            }
        }
        return -1;
    }

    /** A user ticks exactly these rows; the last one becomes the current row. */
    public void select(int... rowIndexes) {
        selected.clear();
        for (int row : rowIndexes) {
            selected.add(row);
        }
        currentRow = rowIndexes.length == 0 ? -1 : rowIndexes[rowIndexes.length - 1];
    }

    /** A user searches in the filter panel: the list is filtered again. */
    public void search(QFilter... filters) {
        searchFilters.clear();
        searchFilters.addAll(Arrays.asList(filters));
        guard(this::refresh);
    }

    /**
     * A user chooses values in the filter panel (field name, then a value or a collection of values, ...; the
     * columns not named are cleared) and clicks search: filterContainerSearchClick, filterContainerAfterSearchClick,
     * then setFilter as the list loads again.
     */
    public void searchPanel(Object... fieldValues) {
        panelValues.clear();
        List<Map<String, List<Object>>> customFilters = new ArrayList<>();
        Map<String, List<Object>> current = null;
        for (int i = 0; i + 1 < fieldValues.length; i += 2) {
            List<Object> values = new ArrayList<>();
            Object chosen = fieldValues[i + 1];
            for (Object value : chosen instanceof Collection ? (Collection<?>) chosen : Collections.singletonList(chosen)) {
                if (value != null) {
                    values.add(String.valueOf(value));
                }
            }
            panelValues.put((String) fieldValues[i], values);
            current = new HashMap<>();
            current.put("FieldName", new ArrayList<>(Collections.singletonList(fieldValues[i])));
            current.put("Value", new ArrayList<>(values));
            customFilters.add(current);
        }
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        filterValues.put("customfilter", customFilters);
        SearchClickEvent event = new SearchClickEvent(getControl("filtercontainerap"), filterValues);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(event, current);
        guard(() -> {
            fireList(plugin -> plugin.filterContainerSearchClick(args));
            fireList(plugin -> plugin.filterContainerAfterSearchClick(args));
            refresh();
        });
    }

    /**
     * A user opens the lookup of a filter panel column: the list plug-ins (filterContainerBeforeF7Select) and the
     * panel's listeners point it at an entity and narrow it; it opens as a lookup list (null when no entity is set).
     */
    public ListView clickFilterF7(String fieldName) {
        FilterContainer panel = getControl("filtercontainerap");
        BeforeFilterF7SelectEvent event = new BeforeFilterF7SelectEvent(panel, fieldName, filterEntities.get(fieldName));
        guard(() -> {
            fireList(plugin -> plugin.filterContainerBeforeF7Select(event));
            panel.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        });
        if (event.getRefEntityId() == null) {
            return null;
        }
        ListShowParameter lookup = ShowFormHelper.createShowListForm(event.getRefEntityId(), false);
        lookup.getListFilterParameter().getQFilters().addAll(event.getQfilters());
        showForm(lookup);
        return (ListView) getChildren().get(getChildren().size() - 1);
    }

    /** A user clicks a hyperlink cell; unless a plug-in handles it, a list (not a lookup) opens the row's bill. */
    public void clickHyperLink(String column, int row) {
        currentRow = row;
        String fieldName = column.substring(column.lastIndexOf('.') + 1);
        BillListHyperLinkClickEvent event = new BillListHyperLinkClickEvent(getControl("billlistap"), fieldName, row, info(row));
        HyperLinkClickArgs args = new HyperLinkClickArgs(event);
        guard(() -> {
            fireList(plugin -> plugin.billListHyperLinkClick(args));
            if (!args.isCancel() && !listParameter().isLookUp()) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(getBillFormId());
                bill.setPkId(rows.get(row).pk);
                bill.setStatus(OperationStatus.EDIT);
                showForm(bill);
            }
        });
    }

    private ListSelectedRow info(int index) {
        Row row = rows.get(index);
        ListSelectedRow info = new ListSelectedRow(row.pk);
        info.setEntryPrimaryKeyValue(row.entryPk);
        info.setRowKey(index);
        if (row.data.containsProperty("number")) {
            info.setNumber(row.data.getString("number"));
        }
        if (row.data.containsProperty("name")) {
            info.setName(row.data.getString("name"));
        }
        return info;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection selection = new ListSelectedRowCollection();
        for (int row : selected) {
            selection.add(info(row));
        }
        return selection;
    }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentRow < 0 ? null : info(currentRow);
    }
}
