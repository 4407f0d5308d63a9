// Stand-in for the host platform's FormView: runs a form's plug-ins in the host's order, runs operations, and records what it showed; a test or the example acts on it as a user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.InitOperateOptionEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.standin.Confirm;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Host;

public class FormView implements IFormView {

    private static final AtomicLong PAGES = new AtomicLong();

    protected final FormShowParameter parameter;
    protected final FormMeta meta;
    protected final FormDataModel model;
    protected final FormView parent;
    private final String pageId = "page" + PAGES.incrementAndGet();
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private Consumer<Object> hostCloseAction;

    private final List<String> tips = new ArrayList<>();
    private final List<String> successes = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> messageDetails = new ArrayList<>();
    private final List<String> openedUrls = new ArrayList<>();
    private final List<String> downloads = new ArrayList<>();
    private final List<Confirm> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private Object returnedData;
    private boolean closed;

    public FormView(FormShowParameter parameter, FormMeta meta, FormView parent) {
        this.parameter = parameter;
        this.meta = meta;
        this.parent = parent;
        this.model = new FormDataModel(this, meta);
        if (parameter.getFormName() == null) {
            parameter.setFormName(meta.getString("name"));
        }
    }

    // ---- the host's order of events

    /** Creates controls and plug-ins, then raises registerListener, the data events and the bind events. */
    public void open() {
        createControls();
        for (String className : pluginClasses()) {
            try {
                IFormPlugin plugin = (IFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
        guard(() -> {
            fire(plugin -> plugin.initialize());
            fire(plugin -> plugin.registerListener(new EventObject(this)));
            createData();
            bindData();
        });
    }

    protected void bindData() {
        fire(plugin -> plugin.beforeBindData(new EventObject(this)));
        fire(plugin -> plugin.afterBindData(new EventObject(this)));
    }

    protected List<String> pluginClasses() {
        List<String> classes = new ArrayList<>(meta.getPlugins());
        classes.addAll(Host.extensions(parameter.getFormId()));
        return classes;
    }

    protected void createData() {
        model.createNewData();
        fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    protected void createControls() {
        for (IDataEntityProperty property : meta.type().getProperties()) {
            addFieldControl(property);
            if (property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                addControl(property.getName(), entry.isTree() ? new TreeEntryGrid() : new EntryGrid());
                for (IDataEntityProperty field : entry.getDynamicCollectionItemPropertyType().getProperties()) {
                    addFieldControl(field);
                }
            }
        }
        for (Map.Entry<String, String> control : meta.getControls().entrySet()) {
            addControl(control.getKey(), newControl(control.getValue()));
        }
    }

    /**
     * A control of the kind the metadata names (treeview, toolbar, search, tab FIRSTTAB, attachmentpanel, iframe,
     * html); others are plain controls (buttons).
     */
    private static Control newControl(String kind) {
        String[] parts = kind.split("\\s+");
        switch (parts[0]) {
            case "iframe":
                return new IFrame();
            case "html":
                return new Html();
            case "treeview":
                return new TreeView();
            case "attachmentpanel":
                return new AttachmentPanel();
            case "search":
                return new Search();
            case "toolbar":
                return new Toolbar();
            case "tab":
                return new Tab(parts.length > 1 ? parts[1] : null);
            default:
                return new Control();
        }
    }

    private void addFieldControl(IDataEntityProperty property) {
        String name = property.getName();
        if (!FormMeta.isField(name) || property instanceof EntryProp) {
            return;
        }
        boolean basedata = property instanceof BasedataProp || property instanceof MulBasedataProp;
        String type = meta.fieldType(name);
        boolean text = "text".equals(type) || "multilang".equals(type);
        addControl(name, property instanceof ItemClassProp ? new ItemClassEdit()
                : property instanceof ItemClassTypeProp ? new ItemClassTypeEdit()
                : basedata ? new BasedataEdit() : property instanceof AmountProp ? new AmountEdit()
                : text ? new TextEdit() : new FieldEdit());
    }

    protected void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key.toLowerCase(), control);
    }

    public void fire(Consumer<IFormPlugin> event) {
        for (IFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    /** Runs a user's action; a business error is shown as the form's error message, as the host does. */
    public void guard(Runnable action) {
        try {
            action.run();
        } catch (KDException e) {
            errors.add(e.getMessage());
        }
    }

    void firePropertyChanged(IDataEntityProperty property, ChangeData change) {
        PropertyChangedArgs args = new PropertyChangedArgs(property, new ChangeData[]{change});
        fire(plugin -> plugin.propertyChanged(args));
    }

    void entryRowsChanged(String entryKey) {
        Control grid = controls.get(entryKey.toLowerCase());
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).clearEntryState();
        }
    }

    // ---- operations

    @Override
    public OperationResult invokeOperation(String operateKey) {
        String type = meta.getOperationType(operateKey);
        FormOperate operate = new FormOperate(operateKey, type == null ? operateKey : type, this);
        OperationResult result = new OperationResult();
        guard(() -> {
            InitOperateOptionEventArgs init = new InitOperateOptionEventArgs(operate);
            fire(plugin -> plugin.initOperateOption(init));
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            fire(plugin -> plugin.beforeDoOperation(before));
            if (before.isCancel()) {
                return;
            }
            doOperation(operate, result);
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            fire(plugin -> plugin.afterDoOperation(after));
        });
        return result;
    }

    /** The operation's own effect; an operation this form has no effect for does nothing. */
    protected void doOperation(FormOperate operate, OperationResult result) {
        if ("close".equals(operate.getType())) {
            close();
        } else if ("refresh".equals(operate.getType())) {
            refreshData();
        } else if (operate.getType().startsWith("moveentryup ") || operate.getType().startsWith("moveentrydown ")) {
            moveEntry(operate.getType().split("\\s+"));
        }
        result.setSuccess(true);
    }

    /** Metadata type "moveentryup ENTRY" / "moveentrydown ENTRY": the single selected row of that entry moves. */
    private void moveEntry(String[] type) {
        EntryGrid grid = getControl(type[1]);
        int[] rows = grid.getSelectRows();
        if (rows.length == 1) {
            int row = model.moveEntryRow(type[1], rows[0], "moveentryup".equals(type[0]));
            grid.selectRows(new int[]{row}, row);
        }
    }

    protected void refreshData() {
    }

    // ---- closing and callbacks

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCheckDataChange() && isDataChanged()) {
            confirms.add(new Confirm(DATA_CHANGED, null, MessageBoxOptions.YesNo, null,
                    answer -> {
                        if (answer == MessageBoxResult.Yes) {
                            invokeOperation("save");
                        }
                        closeNow();
                    }));
            return;
        }
        closeNow();
    }

    /** The host's question when a form with unsaved changes closes. */
    public static final String DATA_CHANGED = "The data has changed. Save it before closing?";

    protected boolean isDataChanged() {
        return false;
    }

    private void closeNow() {
        closed = true;
        fire(plugin -> plugin.pageRelease(new EventObject(this)));
        if (parent == null) {
            return;
        }
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (callBack != null) {
            parent.closedCallBack(callBack, returnedData);
        } else if (hostCloseAction != null) {
            parent.guard(() -> hostCloseAction.accept(returnedData));
        }
    }

    private void closedCallBack(CloseCallBack callBack, Object returnData) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
        for (IFormPlugin plugin : plugins) {
            if (plugin == callBack.getPlugin()) {
                guard(() -> plugin.closedCallBack(event));
            }
        }
    }

    /** The user answers the last open confirm: yes is Yes (also for OK), no is No or Cancel. */
    public void answer(boolean yes) {
        Confirm confirm = null;
        for (Confirm candidate : confirms) {
            if (!candidate.isAnswered()) {
                confirm = candidate;
            }
        }
        if (confirm == null) {
            throw new IllegalStateException("No confirm is open");
        }
        confirm.markAnswered();
        MessageBoxResult result = yes ? MessageBoxResult.Yes
                : confirm.options == MessageBoxOptions.YesNo || confirm.options == MessageBoxOptions.YesNoCancel
                ? MessageBoxResult.No : MessageBoxResult.Cancel;
        Confirm answered = confirm;
        guard(() -> {
            if (answered.hostAction != null) {
                answered.hostAction.accept(result);
            } else if (answered.listener != null) {
                MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, answered.listener.getCallBackId(), result);
                for (IFormPlugin plugin : new ArrayList<>(plugins)) {
                    if (answered.listener.getPlugin() == null || answered.listener.getPlugin() == plugin) {
                        plugin.confirmCallBack(event);
                    }
                }
            }
        });
    }

    /** A custom control of the form (e.g. an embedded page) raises an event with its name and text. */
    public void customEvent(String eventName, String eventArgs) {
        CustomEventArgs event = new CustomEventArgs(this, eventName, eventArgs);
        guard(() -> fire(plugin -> plugin.customEvent(event)));
    }

    // ---- lookups and child forms

    /** Opens the lookup list of a base data field, after its BeforeF7Select listeners; the pick sets the field. */
    public FormView openF7(BasedataEdit edit, int row) {
        IDataEntityProperty property = model.getProperty(edit.getKey());
        ListShowParameter lookup = ShowFormHelper.createShowListForm(property instanceof MulBasedataProp
                ? ((MulBasedataProp) property).getBaseEntityId() : ((BasedataProp) property).getBaseEntityId(),
                property instanceof MulBasedataProp);
        kd.bos.form.field.events.BeforeF7SelectEvent event =
                new kd.bos.form.field.events.BeforeF7SelectEvent(edit, property, lookup);
        guard(() -> edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event)));
        if (event.isCancel()) {
            return null;
        }
        lookup.getListFilterParameter().getQFilters().addAll(event.getCustomQFilters());
        shownForms.add(lookup);
        FormView child = Host.open(lookup, this);
        if (lookup.getCloseCallBack() == null) {
            child.hostCloseAction = data -> {
                if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                    Object[] pks = ((ListSelectedRowCollection) data).getPrimaryKeyValues();
                    model.setValue(edit.getKey(), lookup.isMultiSelect() ? pks : pks[0], row);
                }
            };
        }
        children.add(child);
        return child;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (Host.canOpen(parameter)) {
            children.add(Host.open(parameter, this));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    // ---- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public String getEntityId() {
        return meta.getId();
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return key == null ? null : (T) controls.get(key.toLowerCase());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    cache.remove(key);
                } else {
                    cache.put(key, value);
                }
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        successes.add(message);
    }

    /**
     * The display time in milliseconds is ignored in this stub, and the message is only recorded;
     * the host shows the notification for that long.
     */
    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        successes.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        errors.add(message);
    }

    @Override
    public void showMessage(String message) {
        showMessage(message, null, MessageTypes.Default);
    }

    /**
     * The message type is ignored in this stub, and only the text and detail are recorded; the
     * host uses the type to choose how the message box looks.
     */
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(message);
        messageDetails.add(detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, detail, options, listener, null));
    }

    /** Shows a control again; a tree entry's grid packages its cells. */
    @Override
    public void updateView(String key) {
        Control control = getControl(key);
        if (control instanceof TreeEntryGrid) {
            ((TreeEntryGrid) control).packageData();
        }
    }

    /**
     * Only records the flag for isEnabled in this stub; the control itself does not change, unlike
     * the host, which enables or disables it on the page.
     */
    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    /**
     * Only records the flag for isVisible in this stub; unlike the host, which shows or hides the
     * control, nothing on a page changes.
     */
    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void openUrl(String url) {
        openedUrls.add(url);
    }

    @Override
    public void download(String url) {
        downloads.add(url);
    }

    // ---- what the view showed

    public List<String> getTips() {
        return tips;
    }

    public List<String> getSuccesses() {
        return successes;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getMessages() {
        return messages;
    }

    /** The detail of each message, in the order of getMessages (null for a message without one). */
    public List<String> getMessageDetails() {
        return messageDetails;
    }

    public List<Confirm> getConfirms() {
        return confirms;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** The forms this form opened for real, in order. */
    public List<FormView> getChildren() {
        return children;
    }

    public List<String> getOpenedUrls() {
        return openedUrls;
    }

    public List<String> getDownloads() {
        return downloads;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    public boolean isClosed() {
        return closed;
    }

    /** False when a plug-in disabled the control, true when it enabled it, null when it did neither. */
    public Boolean isEnabled(String key) {
        return enabled.get(key);
    }

    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** A user enters a value (in the current row, for an entry field). */
    public void setValue(String key, Object value) {
        setValue(key, value, model.currentRow(key));
    }

    /** A user enters a value in that row of an entry field; as in the host's grid, the row edited is the one selected. */
    public void setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        Control grid = entry == null ? null : controls.get(entry.toLowerCase());
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row);
        }
        guard(() -> model.setValue(key, value, row));
    }
}
