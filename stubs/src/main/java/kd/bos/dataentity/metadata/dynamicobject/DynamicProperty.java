// Stand-in for the host platform's DynamicProperty: a property with a value class, a default and value conversion.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final Class<?> propertyType;
    private int ordinal = -1;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public Object getDefaultValue() {
        if (propertyType == Boolean.class) {
            return Boolean.FALSE;
        } else if (propertyType == Integer.class) {
            return 0;
        } else if (propertyType == Long.class) {
            return 0L;
        } else if (propertyType == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    /** Converts a value into this property's class; values of other classes pass unchanged. */
    public Object convert(Object value) {
        if (value == null || propertyType == null || propertyType.isInstance(value)) {
            return value;
        }
        String text = value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value.toString();
        if (propertyType == String.class) {
            return text;
        } else if (propertyType == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : text.trim().isEmpty() ? 0L : Long.valueOf(text.trim());
        } else if (propertyType == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : text.trim().isEmpty() ? 0 : Integer.valueOf(text.trim());
        } else if (propertyType == BigDecimal.class) {
            return text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
        } else if (propertyType == Boolean.class) {
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        } else if (propertyType == OrmLocaleValue.class) {
            return new OrmLocaleValue(text);
        } else if (propertyType == Date.class && value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value;
    }
}
