// Stand-in host's entry point: seeds the store and the host's registries (user, orgs, grants), and opens the project's forms as the host would.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class Host {

    private static final Set<Long> SUPER_USERS = new HashSet<>();
    private static final Map<Long, List<Long>> ADMIN_USERS = new HashMap<>();
    private static final Map<String, Set<Long>> GRANTS = new HashMap<>();
    private static final Map<String, List<String>> EXTENSIONS = new HashMap<>();
    private static final Map<String, List<String>> LIST_EXTENSIONS = new HashMap<>();
    private static final Map<String, Object> APP_PARAMETERS = new HashMap<>();
    private static final Map<String, Object> SYSTEM_PARAMETERS = new HashMap<>();

    private Host() {
    }

    /** Empties the store, the registries and the request context. */
    public static void reset() {
        Store.reset();
        Metadata.reset();
        SUPER_USERS.clear();
        ADMIN_USERS.clear();
        GRANTS.clear();
        EXTENSIONS.clear();
        LIST_EXTENSIONS.clear();
        APP_PARAMETERS.clear();
        SYSTEM_PARAMETERS.clear();
        login(0L, 0L);
    }

    public static void login(long userId, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setOrgId(orgId);
    }

    /** Saves a record of the entity from property/value pairs, over its form's defaults; a record without an id gets one. */
    public static DynamicObject save(String entity, Object... propertyValues) {
        DynamicObject record = new DynamicObject(Metadata.entityType(entity));
        FormMeta meta = Metadata.form(entity);
        if (meta != null) {
            meta.getDefaults().forEach(record::set);
        }
        set(record, propertyValues);
        return Store.save(record);
    }

    /** Adds an entry row to a saved record from property/value pairs, and saves the record again. */
    public static DynamicObject addRow(DynamicObject record, String entry, Object... propertyValues) {
        DynamicObject row = record.getDynamicObjectCollection(entry).addNew();
        set(row, propertyValues);
        Store.save(record);
        return row;
    }

    private static void set(DynamicObject record, Object[] propertyValues) {
        for (int i = 0; i + 1 < propertyValues.length; i += 2) {
            record.set((String) propertyValues[i], propertyValues[i + 1]);
        }
    }

    /** An org (bos_org); parentId 0 makes it the root. */
    public static DynamicObject org(long id, String name, long parentId) {
        return save("bos_org", "id", id, "number", name, "name", name, "parent", parentId);
    }

    /** A user (bos_user) with a main org and departments. */
    public static DynamicObject user(long id, String name, long mainOrgId, long... departmentIds) {
        DynamicObject user = save("bos_user", "id", id, "number", name, "name", name, "mainorg", mainOrgId);
        for (long department : departmentIds) {
            addRow(user, "entryentity", "dpt", department);
        }
        return user;
    }

    /** Registers an outside entity's type (the form files' JSON layout). */
    public static void register(String json) {
        Metadata.register(json);
    }

    public static void superUser(long userId) {
        SUPER_USERS.add(userId);
    }

    public static boolean isSuperUser(long userId) {
        return SUPER_USERS.contains(userId);
    }

    /** Makes the user a member of the system admin group, administering the orgs of the range. */
    public static void adminUser(long userId, Long... orgRange) {
        ADMIN_USERS.put(userId, java.util.Arrays.asList(orgRange));
    }

    public static boolean isAdminUser(long userId) {
        return ADMIN_USERS.containsKey(userId);
    }

    public static List<Long> adminOrgRange(long userId) {
        return new ArrayList<>(ADMIN_USERS.getOrDefault(userId, new ArrayList<>()));
    }

    /** Grants a user a permission item on an entity in those orgs. */
    public static void grant(long userId, String entity, String permItem, Long... orgIds) {
        GRANTS.computeIfAbsent(userId + "/" + entity + "/" + permItem, key -> new HashSet<>())
                .addAll(java.util.Arrays.asList(orgIds));
    }

    public static List<Long> grantedOrgs(long userId, String entity, String permItem) {
        return new ArrayList<>(GRANTS.getOrDefault(userId + "/" + entity + "/" + permItem, new HashSet<>()));
    }

    /** Sets a parameter of an application (its app parameter form's value). */
    public static void appParameter(String appNumber, String key, Object value) {
        APP_PARAMETERS.put(appNumber + "/" + key, value);
    }

    public static Object appParameterOf(String appNumber, String key) {
        return APP_PARAMETERS.get(appNumber + "/" + key);
    }

    /** Sets an org's system parameter of an application. */
    public static void systemParameter(String appNumber, long orgId, String key, Object value) {
        SYSTEM_PARAMETERS.put(appNumber + "/" + orgId + "/" + key, value);
    }

    public static Object systemParameterOf(String appNumber, long orgId, String key) {
        return SYSTEM_PARAMETERS.get(appNumber + "/" + orgId + "/" + key);
    }

    /** Adds a plug-in to a form (as an extension plug-in would be), for forms opened afterwards. */
    public static void extend(String formId, Class<?> plugin) {
        EXTENSIONS.computeIfAbsent(formId, key -> new ArrayList<>()).add(plugin.getName());
    }

    /** Adds a list plug-in to the lists of a bill entity. */
    public static void extendList(String billFormId, Class<?> plugin) {
        LIST_EXTENSIONS.computeIfAbsent(billFormId, key -> new ArrayList<>()).add(plugin.getName());
    }

    public static List<String> extensions(String formId) {
        return EXTENSIONS.getOrDefault(formId, new ArrayList<>());
    }

    public static List<String> listExtensions(String billFormId) {
        return LIST_EXTENSIONS.getOrDefault(billFormId, new ArrayList<>());
    }

    /** Lists always open; other forms when the project (or a registration) has their metadata. */
    public static boolean canOpen(FormShowParameter parameter) {
        return parameter instanceof ListShowParameter || Metadata.form(parameter.getFormId()) != null;
    }

    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    /** Opens a form as the host does: its view by its kind, its plug-ins, then the host's events. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormView view;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter list = (ListShowParameter) parameter;
            FormMeta own = Metadata.form(list.getFormId());
            FormMeta bill = Metadata.form(list.getBillFormId());
            FormMeta layout = own != null && "list".equals(own.getKind()) ? own
                    : bill != null && "list".equals(bill.getKind()) ? bill
                    : bill != null ? bill.getList() : FormMeta.listOf(list.getBillFormId(), null);
            view = new ListView(list, layout, parent);
        } else {
            FormMeta meta = Metadata.form(parameter.getFormId());
            if (meta == null) {
                throw new IllegalArgumentException("No metadata for form " + parameter.getFormId());
            }
            boolean bill = "bill".equals(meta.getKind()) || "basedata".equals(meta.getKind());
            view = bill ? new BillView(parameter, meta, parent) : new FormView(parameter, meta, parent);
        }
        view.open();
        return view;
    }

    public static BillView newBill(String formId) {
        return openBill(formId, null);
    }

    public static BillView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return (BillView) open(parameter);
    }

    /** The list of a bill entity (form bos_list). */
    public static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) open(parameter);
    }

    /** A lookup list of a bill entity: form bos_listf7, or the list form given. */
    public static ListView openLookup(String formId, String billFormId, boolean multiSelect) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(billFormId, multiSelect);
        parameter.setFormId(formId);
        return (ListView) open(parameter);
    }

    public static FormView openForm(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }
}
