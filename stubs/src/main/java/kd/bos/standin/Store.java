// Stand-in host's data store: one in-memory table per entity; loads return copies, saves assign long ids, references are kept by id.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> TABLES = new HashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        IDS.set(1_000_000L);
    }

    /** A copy of every table, for a transaction to go back to. */
    public static synchronized Object snapshot() {
        Map<String, Map<Object, DynamicObject>> tables = new HashMap<>();
        TABLES.forEach((entity, table) -> {
            Map<Object, DynamicObject> copied = new LinkedHashMap<>();
            table.forEach((pk, record) -> copied.put(pk, copy(record)));
            tables.put(entity, copied);
        });
        return tables;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        TABLES.clear();
        TABLES.putAll((Map<String, Map<Object, DynamicObject>>) snapshot);
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.computeIfAbsent(entity.toLowerCase(), name -> new LinkedHashMap<>());
    }

    /** The entities that have a table, for a walk over the whole store. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** A copy of the record, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        DynamicObject stored = table(entity).get(DynamicObject.normalizeId(pk));
        return stored == null ? null : copy(stored);
    }

    /** Copies of the records that match, in order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Query.Row> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            Query.Row row = new Query.Row(record, null, null);
            if (Query.matches(row, filters)) {
                rows.add(row);
            }
        }
        rows.sort(Query.orderBy(orderBy));
        List<DynamicObject> result = new ArrayList<>();
        for (Query.Row row : rows) {
            result.add(copy(row.header));
        }
        return result;
    }

    /**
     * Flat rows named by the select list. When the select list or a filter names an entry's field, there is
     * one row per entry row (a record without rows gives one row with empty entry values).
     */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
                                                             String orderBy, int top) {
        List<String[]> select = Query.selectList(selectFields);
        List<String> paths = new ArrayList<>();
        for (String[] item : select) {
            paths.add(item[0]);
        }
        collectPaths(filters, paths);
        String entry = Query.entryOf(Metadata.entityType(entity), paths);
        List<Query.Row> rows = new ArrayList<>();
        for (DynamicObject record : table(entity).values()) {
            if (entry == null) {
                rows.add(new Query.Row(record, null, null));
            } else {
                DynamicObjectCollection entryRows = record.getDynamicObjectCollection(entry);
                if (entryRows.isEmpty()) {
                    rows.add(new Query.Row(record, entry, null));
                }
                for (DynamicObject entryRow : entryRows) {
                    rows.add(new Query.Row(record, entry, entryRow));
                }
            }
        }
        rows.removeIf(row -> !Query.matches(row, filters));
        rows.sort(Query.orderBy(orderBy));
        DynamicObjectType rowType = new DynamicObjectType(entity);
        rowType.setOpen(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Query.Row row : rows) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject flat = new DynamicObject(rowType);
            for (String[] item : select) {
                List<Object> values = Query.values(row, item[0]);
                Object value = values.isEmpty() ? null : values.get(0);
                flat.set(item[1], value instanceof DynamicObjectCollection ? null : value);
            }
            result.add(flat);
        }
        return result;
    }

    private static void collectPaths(QFilter[] filters, List<String> paths) {
        if (filters == null) {
            return;
        }
        for (QFilter filter : filters) {
            if (filter != null) {
                paths.add(String.valueOf(filter.getProperty()));
                for (QFilter.QFilterNest nest : filter.getNests()) {
                    collectPaths(new QFilter[]{nest.getFilter()}, paths);
                }
            }
        }
    }

    /**
     * Saves a record: a new one gets a long id (and so do its new entry rows). A record read from the store
     * that was deleted since is not written again.
     */
    public static synchronized DynamicObject save(DynamicObject record) {
        String entity = record.getDynamicObjectType().getName();
        Object pk = record.getPkValue();
        boolean hasPk = pk != null && !"0".equals(pk.toString()) && !pk.toString().isEmpty();
        if (hasPk && record.getDataEntityState().getFromDatabase()
                && !table(entity).containsKey(DynamicObject.normalizeId(pk))) {
            return record;
        }
        if (!hasPk) {
            pk = newId();
            record.set("id", pk);
        }
        assignRowIds(record);
        markSaved(record);
        table(entity).put(DynamicObject.normalizeId(pk), copy(record));
        return record;
    }

    private static void assignRowIds(DynamicObject record) {
        for (IDataEntityProperty property : record.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                for (DynamicObject row : (DynamicObjectCollection) record.get((DynamicCollectionProperty) property)) {
                    if (row.getDynamicObjectType().getProperty("id") != null && row.getLong("id") == 0L) {
                        row.set("id", newId());
                    }
                    assignRowIds(row);
                }
            }
        }
    }

    private static void markSaved(DynamicObject record) {
        record.getDataEntityState().setFromDatabase(true);
        record.getDataEntityState().clearBizChanged();
        for (Object value : record.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    markSaved(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entity, Object pk) {
        return pk != null && table(entity).remove(DynamicObject.normalizeId(pk)) != null;
    }

    /** A deep copy: entry rows are copied, references keep only their ids and are read again when followed. */
    public static DynamicObject copy(DynamicObject source) {
        DynamicObjectType type = source.getDynamicObjectType();
        DynamicObject target = new DynamicObject(type);
        for (Map.Entry<String, Object> value : source.values().entrySet()) {
            Object item = value.getValue();
            if (type.getProperty(value.getKey()) instanceof DynamicComplexProperty) {
                continue;
            }
            if (item instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) item;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), target);
                for (DynamicObject row : rows) {
                    copied.add(copy(row));
                }
                item = copied;
            } else if (item instanceof LocaleString) {
                item = ((LocaleString) item).clone();
            }
            target.values().put(value.getKey(), item);
        }
        target.getDataEntityState().setFromDatabase(source.getDataEntityState().getFromDatabase());
        return target;
    }
}
