// Stand-in for the host platform's DynamicObject: a record holding values by property (any letter case); references are kept by id and read from the store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.standin.Store;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(key(name));
    }

    @Override
    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? values.get("id") : get(pk);
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        if (values.containsKey(key(name))) {
            return values.get(key(name));
        }
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name.substring(0, dot)) != null) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        // In this stub an open type, which an entity without metadata gets, gives null for an
        // unknown property, where the platform throws.
        if (!type.isOpen()) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return null;
    }

    public Object get(DynamicProperty property) {
        String key = key(property.getName());
        Object value = values.get(key);
        if (property instanceof DynamicComplexProperty) {
            Object id = values.get(key(((DynamicComplexProperty) property).getRefIdPropName()));
            if (value == null && isReference(id)) {
                value = Store.find(((DynamicComplexProperty) property).getRefEntity(), id);
                values.put(key, value);
            }
            return value;
        }
        if (property instanceof DynamicCollectionProperty && value == null) {
            value = new DynamicObjectCollection(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), this);
            values.put(key, value);
        }
        if (value == null && !values.containsKey(key)) {
            return property.getDefaultValue();
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            if (!type.isOpen()) {
                throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
            }
            values.put(key(name), value);
            return;
        }
        set(property, value);
    }

    public void set(DynamicProperty property, Object value) {
        String key = key(property.getName());
        if (property instanceof DynamicComplexProperty) {
            String idName = ((DynamicComplexProperty) property).getRefIdPropName();
            Object oldId = values.get(key(idName));
            Object newId;
            if (value instanceof DynamicObject) {
                newId = ((DynamicObject) value).getPkValue();
                values.put(key, value);
            } else {
                newId = value;
                values.remove(key);
            }
            newId = isReference(newId) ? normalizeId(newId) : null;
            values.put(key(idName), newId);
            if (!Objects.equals(oldId, newId)) {
                markChanged(property);
                markChanged(type.getProperty(idName));
            }
            return;
        }
        Object converted = property.convert(value);
        Object old = values.get(key);
        values.put(key, converted);
        if (key.endsWith("_id") && type.getProperty(key.substring(0, key.length() - 3)) instanceof DynamicComplexProperty) {
            values.remove(key.substring(0, key.length() - 3));
        }
        if (!(property instanceof DynamicCollectionProperty) && !Objects.equals(old, converted)) {
            markChanged(property);
        }
    }

    private void markChanged(DynamicProperty property) {
        if (property != null && property.getOrdinal() >= 0) {
            state.setBizChanged(property.getOrdinal(), true);
        }
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && type.isOpen()) {
            value = new DynamicObjectCollection(new DynamicObjectType(name), this);
            ((DynamicObjectCollection) value).getDynamicObjectType().setOpen(true);
            values.put(key(name), value);
        }
        return (DynamicObjectCollection) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value == null ? null : value.toString());
    }

    /** The raw values, by lower-case property name (the store copies records through it). */
    public Map<String, Object> values() {
        return values;
    }

    private static boolean isReference(Object id) {
        if (id == null) {
            return false;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() != 0L;
        }
        return !id.toString().trim().isEmpty() && !"0".equals(id.toString().trim());
    }

    /** Numbers and numeric strings become Long ids; other ids stay strings. */
    public static Object normalizeId(Object id) {
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        String text = id.toString().trim();
        return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : text;
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
