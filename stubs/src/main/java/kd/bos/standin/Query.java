// Stand-in host's query engine: walks property paths through references and entries, evaluates QFilters, projects select lists and sorts.
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    private Query() {
    }

    /** A header record, and the entry row it is flattened on (or none). */
    public static final class Row {
        final DynamicObject header;
        final String entry;
        final DynamicObject entryRow;

        Row(DynamicObject header, String entry, DynamicObject entryRow) {
            this.header = header;
            this.entry = entry;
            this.entryRow = entryRow;
        }
    }

    private static final Pattern YEAR = Pattern.compile("(?i)\\s*YEAR\\((.+)\\)\\s*");

    /** The values at a path; a path through an entry gives one value per row; YEAR(path) gives the years of dates. */
    public static List<Object> values(Row row, String path) {
        List<Object> out = new ArrayList<>();
        Matcher year = YEAR.matcher(path);
        if (year.matches()) {
            for (Object date : values(row, year.group(1))) {
                Calendar calendar = Calendar.getInstance();
                if (date instanceof Date) {
                    calendar.setTime((Date) date);
                }
                out.add(date instanceof Date ? calendar.get(Calendar.YEAR) : null);
            }
            return out;
        }
        String[] parts = path.trim().split("\\.");
        if (row.entry != null && parts.length > 1 && parts[0].equalsIgnoreCase(row.entry)) {
            walk(row.entryRow, parts, 1, out);
        } else {
            walk(row.header, parts, 0, out);
        }
        return out;
    }

    /** The entry that the first path through an entry of the type (ENTRY.field) names, or null. */
    public static String entryOf(DynamicObjectType type, List<String> paths) {
        for (String path : paths) {
            String head = path.split("\\.")[0];
            if (path.contains(".") && type.getProperty(head) instanceof EntryProp) {
                return head;
            }
        }
        return null;
    }

    public static List<Object> values(DynamicObject record, String path) {
        return values(new Row(record, null, null), path);
    }

    private static void walk(DynamicObject obj, String[] parts, int i, List<Object> out) {
        if (obj == null) {
            out.add(null);
            return;
        }
        String rest = String.join(".", Arrays.copyOfRange(parts, i, parts.length));
        DynamicProperty property = obj.getDynamicObjectType().getProperty(parts[i]);
        if (property == null) {
            out.add(obj.containsProperty(rest) ? plain(obj.get(rest)) : null);
            return;
        }
        boolean last = i == parts.length - 1;
        if (property instanceof DynamicComplexProperty) {
            String idName = ((DynamicComplexProperty) property).getRefIdPropName();
            if (last || (i == parts.length - 2 && "id".equalsIgnoreCase(parts[i + 1]))) {
                out.add(obj.get(idName));
            } else {
                walk((DynamicObject) obj.get(property), parts, i + 1, out);
            }
        } else if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) obj.get(property);
            if (last) {
                out.add(rows);
            } else if (rows.isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject row : rows) {
                    walk(row, parts, i + 1, out);
                }
            }
        } else if (last) {
            out.add(plain(obj.get(property)));
        } else {
            Object value = obj.get(property);
            if (value instanceof DynamicObject) {
                walk((DynamicObject) value, parts, i + 1, out);
            } else {
                out.add(null);
            }
        }
    }

    private static Object plain(Object value) {
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    public static boolean matches(Row row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !matches(row, filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(Row row, QFilter filter) {
        boolean result = test(row, filter);
        for (QFilter.QFilterNest nest : filter.getNests()) {
            if ("OR".equalsIgnoreCase(nest.getOp())) {
                result = result || matches(row, nest.getFilter());
            } else {
                result = result && matches(row, nest.getFilter());
            }
        }
        return result;
    }

    private static boolean test(Row row, QFilter filter) {
        String cp = filter.getCP() == null ? "=" : filter.getCP().trim().toLowerCase(Locale.ROOT);
        if (filter.getProperty() == null) {
            return true;
        }
        List<Object> values = values(row, filter.getProperty());
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        // A null value passes "not in" here unless the list itself holds null, unlike SQL, where
        // NULL NOT IN a list is unknown and the row is dropped.
        if ("not in".equals(cp)) {
            for (Object value : values) {
                if (in(value, filter.getValue())) {
                    return false;
                }
            }
            return true;
        }
        for (Object value : values) {
            if (test(value, cp, filter.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean test(Object value, String cp, Object expected) {
        switch (cp) {
            case "=":
                return equal(value, expected);
            case "!=":
            case "<>":
                // A null value counts as unequal to any non-null value here, so != and <> keep
                // rows whose value is null, unlike SQL, where a comparison with NULL is unknown
                // and drops the row.
                return !equal(value, expected);
            case "in":
                return in(value, expected);
            case ">":
                return value != null && compare(value, expected) > 0;
            case ">=":
                return value != null && compare(value, expected) >= 0;
            case "<":
                return value != null && compare(value, expected) < 0;
            case "<=":
                return value != null && compare(value, expected) <= 0;
            case "like":
                return value != null && like(String.valueOf(value), String.valueOf(expected));
            case "not like":
                // A null value passes "not like" here, unlike SQL, where NULL NOT LIKE a pattern
                // is unknown and drops the row.
                return value == null || !like(String.valueOf(value), String.valueOf(expected));
            case "is null":
                // An empty string counts as null here, unlike standard SQL, where an empty string
                // IS NULL is false.
                return value == null || "".equals(value);
            case "is not null":
                return value != null && !"".equals(value);
            default:
                throw new IllegalArgumentException("Unknown filter operator " + cp);
        }
    }

    private static boolean in(Object value, Object expected) {
        for (Object candidate : asCollection(expected)) {
            if (equal(value, candidate)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long item : (long[]) value) {
                list.add(item);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        try {
            return compare(a, b) == 0;
        } catch (RuntimeException e) {
            return a.equals(b);
        }
    }

    /** Numbers compare by value (also against numeric text), dates by time, flags against "1"/"true", the rest as text. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(flag(a), flag(b));
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null && (a instanceof Number || b instanceof Number)) {
            return x.compareTo(y);
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean flag(Object value) {
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Select list items "path" or "path as alias", blanks skipped. */
    public static List<String[]> selectList(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            items.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return items;
    }

    /** A comparator for "a, b desc" over the first value at each path. */
    public static Comparator<Row> orderBy(String orderBy) {
        Comparator<Row> comparator = (x, y) -> 0;
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return comparator;
        }
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
            Comparator<Row> next = (x, y) -> compare(first(values(x, parts[0])), first(values(y, parts[0])));
            comparator = comparator.thenComparing(desc ? next.reversed() : next);
        }
        return comparator;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }
}
