// Stand-in for the host platform's FormDataModel: a form's main record and entry rows; value changes reach the plug-ins' propertyChanged.
package kd.bos.mvc.form;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Store;

public class FormDataModel implements IDataModel, IEntryOperate {

    private final FormView view;
    private final FormMeta meta;
    private DynamicObject dataEntity;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initLevel;

    public FormDataModel(FormView view, FormMeta meta) {
        this.view = view;
        this.meta = meta;
        this.dataEntity = new DynamicObject(meta.type());
    }

    /** A new main record with the metadata's defaults (status "A", creator = the current user). */
    public void createNewData() {
        dataEntity = new DynamicObject(meta.type());
        for (Map.Entry<String, Object> entry : meta.getDefaults().entrySet()) {
            dataEntity.set(entry.getKey(), entry.getValue());
        }
        for (IDataEntityProperty property : meta.type().getProperties()) {
            if ("creator".equals(meta.fieldType(property.getName()))) {
                dataEntity.set(property.getName(), RequestContext.get().getCurrUserId());
            }
        }
        dataEntity.getDataEntityState().clearBizChanged();
        currentRows.clear();
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return meta.type();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        // The includeEntry argument is ignored in this stub, and the same in-memory record comes
        // back either way, whereas the host uses it to decide whether entry rows are included.
        return dataEntity;
    }

    /** The entry a field belongs to, or null for a header field. */
    public String entryOf(String key) {
        if (dataEntity.getDynamicObjectType().getProperty(key) != null) {
            return null;
        }
        for (IDataEntityProperty property : meta.type().getProperties()) {
            if (property instanceof EntryProp
                    && ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return meta.type().findProperty(key);
    }

    /** The row a field's value is read from and entered in: the entry's current row (at least 0), 0 for a header field. */
    int currentRow(String key) {
        String entry = entryOf(key);
        return entry == null ? 0 : Math.max(getEntryCurrentRowIndex(entry), 0);
    }

    private DynamicObject target(String key, int rowIndex) {
        String entry = entryOf(key);
        return entry == null ? dataEntity : getEntryRowEntity(entry, rowIndex);
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        DynamicObject target = target(key, rowIndex);
        DynamicProperty property = target.getDynamicObjectType().getProperty(key);
        Object old = target.get(key);
        if (property instanceof MulBasedataProp) {
            DynamicObjectCollection rows = (DynamicObjectCollection) old;
            old = new DynamicObjectCollection(rows.getDynamicObjectType(), target, rows);
            setMultiValue(target, (MulBasedataProp) property, value);
        } else {
            target.set(key, value);
        }
        Object now = target.get(key);
        if (initLevel == 0 && !same(old, now)) {
            view.firePropertyChanged(property, new ChangeData(rowIndex, old, now));
        }
    }

    private static Object pks(DynamicObjectCollection rows) {
        Object[] pks = new Object[rows.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = rows.get(i).get("fbasedataid_id");
        }
        return Arrays.asList(pks);
    }

    private static void setMultiValue(DynamicObject target, MulBasedataProp property, Object value) {
        DynamicObjectCollection rows = target.getDynamicObjectCollection(property.getName());
        rows.clear();
        Object[] items = value instanceof Object[] ? (Object[]) value
                : value instanceof java.util.Collection ? ((java.util.Collection<?>) value).toArray()
                : value == null ? new Object[0] : new Object[]{value};
        for (Object item : items) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", item);
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObjectCollection) {
            a = pks((DynamicObjectCollection) a);
            b = pks((DynamicObjectCollection) b);
        }
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? (getEntryRowCount(entryKey) > 0 ? 0 : -1) : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    private boolean isTree(String entryKey) {
        IDataEntityProperty entry = meta.type().getProperty(entryKey);
        return entry instanceof EntryProp && ((EntryProp) entry).isTree();
    }

    private DynamicObject newRow(String entryKey) {
        DynamicObject row = new DynamicObject(getEntryEntity(entryKey).getDynamicObjectType());
        row.set("id", Store.newId());
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(newRow(entryKey));
        renumber(rows);
        return rows.size() - 1;
    }

    /** In a tree entry, adds a child of that row after the row's last descendant; elsewhere, inserts before it. */
    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject row = newRow(entryKey);
        int index = rowIndex;
        if (isTree(entryKey)) {
            DynamicObject parent = rows.get(rowIndex);
            row.set("pid", parent.get("id"));
            index = subtreeEnd(rows, rowIndex);
        }
        rows.add(index, row);
        renumber(rows);
        return index;
    }

    private static boolean isDescendant(DynamicObjectCollection rows, int index, int ancestor) {
        Object ancestorId = rows.get(ancestor).get("id");
        Object pid = rows.get(index).get("pid");
        while (pid != null && ((Number) pid).longValue() != 0L) {
            if (Objects.equals(pid, ancestorId)) {
                return true;
            }
            Object next = null;
            for (DynamicObject row : rows) {
                if (Objects.equals(row.get("id"), pid)) {
                    next = row.get("pid");
                    break;
                }
            }
            pid = next;
        }
        return false;
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        entryChanged(entryKey);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        entryChanged(entryKey);
    }

    private void entryChanged(String entryKey) {
        currentRows.remove(entryKey);
        view.entryRowsChanged(entryKey);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getDynamicObjectType().getProperty("seq") != null) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    /**
     * The host's moveentryup / moveentrydown on a tree entry: the row moves with its subtree past its neighbouring
     * sibling (the one before it, or after it); without such a sibling nothing moves. Returns the row's new index.
     */
    public int moveEntryRow(String entryKey, int rowIndex, boolean up) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        long pid = rows.get(rowIndex).getLong("pid");
        int end = subtreeEnd(rows, rowIndex);
        int first;
        int middle;
        int last;
        if (up) {
            int sibling = -1;
            for (int i = rowIndex - 1; i >= 0 && rows.get(i).getLong("id") != pid; i--) {
                if (rows.get(i).getLong("pid") == pid) {
                    sibling = i;
                    break;
                }
            }
            if (sibling < 0) {
                return rowIndex;
            }
            first = sibling;
            middle = rowIndex;
            last = end;
        } else {
            if (end >= rows.size() || rows.get(end).getLong("pid") != pid) {
                return rowIndex;
            }
            first = rowIndex;
            middle = end;
            last = subtreeEnd(rows, end);
        }
        java.util.List<DynamicObject> block = new java.util.ArrayList<>(rows.subList(middle, last));
        block.addAll(rows.subList(first, middle));
        for (int i = 0; i < block.size(); i++) {
            rows.set(first + i, block.get(i));
        }
        renumber(rows);
        return up ? first : first + (last - middle);
    }

    private static int subtreeEnd(DynamicObjectCollection rows, int rowIndex) {
        int end = rowIndex + 1;
        while (end < rows.size() && isDescendant(rows, end, rowIndex)) {
            end++;
        }
        return end;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    /**
     * Does nothing in this stub, because the record lives only in this object; in the host this
     * writes the data model to the page cache.
     */
    @Override
    public void updateCache() {
    }

    /**
     * Does nothing in this stub; in the host this writes the given entry rows to the page cache.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection entries) {
    }

    /** Whether any value changed since the record was created or loaded. */
    public boolean isDataChanged() {
        return changed(dataEntity);
    }

    private static boolean changed(DynamicObject record) {
        if (record.getDataEntityState().isBizChanged()) {
            return true;
        }
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (changed(row)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
