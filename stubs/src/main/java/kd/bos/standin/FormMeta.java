// Stand-in host's form metadata: one form's id, kind, plug-ins, fields, entries, controls and list layout, read from JSON.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CurrencyProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Field types: text, multilang, integer, long, decimal, amount, boolean, date, combo VALUE:CAPTION ..., billstatus (default "A"),
 * creator (the current user), basedata ENTITY, mulbasedata ENTITY, currency (bd_currency), itemclasstype and itemclass TYPEFIELD
 * (a multi-class base data field and its header type field); a trailing "=VALUE" gives a new record's default.
 */
public class FormMeta {

    private final JSONObject json;
    private final String id;
    private final String kind;
    private MainEntityType type;
    private FormMeta list;
    private final Map<String, Object> defaults = new LinkedHashMap<>();
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();

    public FormMeta(JSONObject json, String id, String kind) {
        this.json = json;
        this.id = id;
        this.kind = kind;
    }

    public String getId() {
        return id;
    }

    /** bill, basedata, list or form. */
    public String getKind() {
        return kind;
    }

    public List<String> getPlugins() {
        return strings("plugins");
    }

    /** The layout of this entity's list (bos_list and the bos_listf7 lookup), or an empty one. */
    public FormMeta getList() {
        if (list == null) {
            list = listOf(id, json.getJSONObject("list"));
        }
        return list;
    }

    /** A list layout of an entity (an empty one when json is null). */
    public static FormMeta listOf(String entity, JSONObject json) {
        return new FormMeta(json == null ? new JSONObject() : json, entity + "_list", "list");
    }

    public List<String> getColumns() {
        return strings("columns");
    }

    /** The texts of the array under that key (none: an empty list). */
    private List<String> strings(String key) {
        List<String> strings = new ArrayList<>();
        JSONArray array = json.getJSONArray(key);
        if (array != null) {
            for (Object item : array) {
                strings.add(item.toString());
            }
        }
        return strings;
    }

    /** Extra controls by key and kind (button, toolbar, ...), beside those made for fields and entries. */
    public Map<String, String> getControls() {
        return stringMap("controls");
    }

    /** A list's filter panel columns by field name and type ("basedata ENTITY": one choice per record). */
    public Map<String, String> getFilters() {
        return stringMap("filters");
    }

    /** A map of texts under that key (e.g. a conversion rule's field mapping: target field to source field). */
    public Map<String, String> stringMap(String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject object = json.getJSONObject(key);
        if (object != null) {
            for (Map.Entry<String, Object> entry : object.entrySet()) {
                map.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return map;
    }

    /** The effect of an operation key, when the metadata names one. */
    public String getOperationType(String operateKey) {
        return stringMap("operations").get(operateKey);
    }

    /** The permission item ("ID:NAME") an operation key needs, when the metadata's "permissions" names one. */
    public String getOperationPermission(String operateKey) {
        return stringMap("permissions").get(operateKey);
    }

    /** The operation keys the metadata names. */
    public List<String> getOperations() {
        return new ArrayList<>(stringMap("operations").keySet());
    }

    /** The caption of a field, entry or operation ("captions" in the metadata), or else its key. */
    public String caption(String key) {
        return stringMap("captions").getOrDefault(key, key);
    }

    /** Whether a property is a field a user sees: not a row's id, seq or pid, nor a reference's id column. */
    public static boolean isField(String name) {
        return !"id".equals(name) && !"seq".equals(name) && !"pid".equals(name) && !name.endsWith("_id");
    }

    public String getString(String key) {
        return json.getString(key);
    }

    public Map<String, Object> getDefaults() {
        type();
        return defaults;
    }

    /** The declared type text of a field. */
    public String fieldType(String field) {
        type();
        return fieldTypes.get(field.toLowerCase());
    }

    public synchronized MainEntityType type() {
        if (type == null) {
            String typeName = id;
            if ("bill".equals(kind)) {
                type = new BillEntityType(typeName);
            } else if ("basedata".equals(kind)) {
                type = new BasedataEntityType(typeName);
            } else {
                type = new MainEntityType(typeName);
            }
            type.setDisplayName(json.getString("name"));
            addFields(type, json.getJSONObject("fields"), null);
            addEntries(type, json.getJSONObject("entries"));
        }
        return type;
    }

    /** The entries of a type; an entry's own "entries" are its sub-entries. */
    private void addEntries(EntityType target, JSONObject entries) {
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject entryJson = entries.getJSONObject(entry);
                boolean tree = entryJson.getBooleanValue("tree");
                EntryType rowType = new EntryType(entry);
                rowType.registerProperty(new FieldProp("id", Long.class));
                rowType.registerProperty(new FieldProp("seq", Integer.class));
                if (tree) {
                    rowType.registerProperty(new FieldProp("pid", Long.class));
                }
                addFields(rowType, entryJson.getJSONObject("fields"), entry);
                addEntries(rowType, entryJson.getJSONObject("entries"));
                target.registerProperty(new EntryProp(entry, rowType, tree));
            }
        }
    }

    private void addFields(EntityType target, JSONObject fields, String entry) {
        if (target.getProperty("id") == null) {
            target.registerProperty(new FieldProp("id", Long.class));
        }
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            String spec = String.valueOf(field.getValue()).trim();
            String defaultValue = null;
            int eq = spec.indexOf('=');
            if (eq >= 0) {
                defaultValue = spec.substring(eq + 1).trim();
                spec = spec.substring(0, eq).trim();
            }
            String[] parts = spec.split("\\s+");
            fieldTypes.put(name.toLowerCase(), spec);
            switch (parts[0]) {
                case "basedata":
                    target.registerProperty(new BasedataProp(name, parts[1]));
                    target.registerProperty(new FieldProp(name + "_id", Long.class));
                    break;
                case "currency":
                    target.registerProperty(new CurrencyProp(name));
                    target.registerProperty(new FieldProp(name + "_id", Long.class));
                    break;
                case "itemclass":
                    target.registerProperty(new ItemClassProp(name, (ItemClassTypeProp) type.getProperty(parts[1])));
                    target.registerProperty(new FieldProp(name + "_id", Long.class));
                    break;
                case "creator":
                    target.registerProperty(new BasedataProp(name, "bos_user"));
                    target.registerProperty(new FieldProp(name + "_id", Long.class));
                    break;
                case "mulbasedata":
                    DynamicObjectType rowType = new EntryType(name);
                    rowType.registerProperty(new FieldProp("id", Long.class));
                    rowType.registerProperty(new BasedataProp("fbasedataid", parts[1]));
                    rowType.registerProperty(new FieldProp("fbasedataid_id", Long.class));
                    target.registerProperty(new MulBasedataProp(name, rowType, parts[1]));
                    break;
                case "combo":
                    target.registerProperty(new ComboProp(name, java.util.Arrays.copyOfRange(parts, 1, parts.length)));
                    break;
                default:
                    target.registerProperty(simple(name, parts[0]));
            }
            if ("billstatus".equals(parts[0]) && target instanceof BillEntityType) {
                ((BillEntityType) target).setBillStatus(name);
                defaultValue = defaultValue == null ? "A" : defaultValue;
            }
            if (defaultValue != null && entry == null) {
                defaults.put(name, defaultValue);
            }
        }
    }

    private static DynamicProperty simple(String name, String kind) {
        switch (kind) {
            case "multilang":
                return new MuliLangTextProp(name);
            case "integer":
                return new FieldProp(name, Integer.class);
            case "long":
                return new FieldProp(name, Long.class);
            case "decimal":
                return new DecimalProp(name);
            case "amount":
                return new AmountProp(name);
            case "boolean":
                return new FieldProp(name, Boolean.class);
            case "date":
                return new FieldProp(name, Date.class);
            case "itemclasstype":
                return new ItemClassTypeProp(name);
            case "text":
            case "billstatus":
                return new FieldProp(name, String.class);
            default:
                throw new IllegalArgumentException("Unknown field type " + kind + " of " + name);
        }
    }
}
