// Stand-in for the platform: an open form — its model, controls and plugins; it records the messages, confirms and client actions it shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormModel;
import kd.bos.host.Registry;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class AbstractFormView extends kd.bos.mvc.base.BaseView implements IFormView {
    /** Confirms shown by any view and not yet answered, newest last. */
    public static final List<Object[]> PENDING_CONFIRMS = new ArrayList<>();

    private final Registry.FormDef def;
    private final AbstractFormView parent;
    private final FormShowParameter showParameter;
    private final FormModel model;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> actions = new ArrayList<>();
    private final Set<String> disabled = new LinkedHashSet<>();
    private final Set<String> hidden = new LinkedHashSet<>();
    private OperationStatus status = OperationStatus.ADDNEW;
    private boolean closed;
    /** Forms this view showed (showForm), not yet taken up by the console; the data it returns to its parent. */
    private final List<AbstractFormView> shownForms = new ArrayList<>();
    private Object returnData;
    private final Map<String, String> pageCache = new LinkedHashMap<>();

    public AbstractFormView(Registry.FormDef def, AbstractFormView parent, FormShowParameter showParameter) {
        this.def = def;
        this.parent = parent;
        this.showParameter = showParameter;
        this.model = new FormModel(this, def == null ? null : new DynamicObject(def.model));
        kd.bos.mvc.SessionManager.getCurrent().add(this);
    }

    public Registry.FormDef getDef() { return def; }
    public List<IFormPlugin> getPlugins() { return plugins; }
    public Map<String, Control> getControls() { return controls; }
    public List<String> getMessages() { return messages; }
    public List<String> getActions() { return actions; }
    public Set<String> getDisabled() { return disabled; }
    public Set<String> getHidden() { return hidden; }
    public OperationStatus getStatus() { return status; }
    public void setStatus(OperationStatus status) { this.status = status; }
    public boolean isClosed() { return closed; }

    public void addControl(Control c) {
        c.setView(this);
        controls.put(c.getKey().toLowerCase(Locale.ROOT), c);
    }

    @Override
    public IDataModel getModel() { return model; }

    public FormModel getFormModel() { return model; }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key.toLowerCase(Locale.ROOT));
    }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public FormShowParameter getFormShowParameter() { return showParameter; }

    @Override
    public String getEntityId() { return def == null ? null : def.model.getName(); }

    @Override
    public void showTipNotification(String msg) { messages.add("tip: " + msg); }

    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) { messages.add("loading: " + text.getLocaleValue()); }

    @Override
    public void hideLoading() { messages.add("loading hidden"); }

    @Override
    public void showTipNotification(String msg, Integer ms) { showTipNotification(msg); }

    @Override
    public void showSuccessNotification(String msg) { messages.add("success: " + msg); }

    @Override
    public void showSuccessNotification(String msg, Integer ms) { showSuccessNotification(msg); }

    @Override
    public void showErrorNotification(String msg) { messages.add("error: " + msg); }

    @Override
    public void showMessage(String msg) { messages.add("message: " + msg); }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) { messages.add("message: " + msg + (detail == null || detail.isEmpty() ? "" : "\n" + detail)); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        messages.add("confirm: " + msg);
        PENDING_CONFIRMS.add(new Object[] {this, listener});
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            if (enable) {
                disabled.remove(k);
            } else {
                disabled.add(k);
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            if (visible) {
                hidden.remove(k);
            } else {
                hidden.add(k);
            }
        }
    }

    @Override
    public void updateView() { actions.add("updateView"); }

    @Override
    public void updateView(String key) { actions.add("updateView " + key); }

    @Override
    public void sendFormAction(IFormView view) { actions.add("sendFormAction " + ((AbstractFormView) view).describeId()); }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> cls) {
        if (cls == IPageCache.class) {
            return (T) getPageCache();
        }
        if (cls == kd.bos.form.plugin.FormViewPluginProxy.class || cls == kd.bos.list.plugin.ListViewPluginProxy.class) {
            return (T) new kd.bos.list.plugin.ListViewPluginProxy(this);
        }
        if (cls == kd.bos.entity.datamodel.IDataModel.class) {
            return (T) getModel();
        }
        if (cls == kd.bos.mvc.form.IFormController.class) {
            // a child closed by its plugin: its parent hears it close, with no beforeClosed asked again
            return (T) (kd.bos.mvc.form.IFormController) view -> ((AbstractFormView) view).closedBy();
        }
        if (cls == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    actions.add(action + " " + param);
                    if ("closeWindow".equals(action) && param instanceof java.util.Map && getPageId().equals(((java.util.Map<?, ?>) param).get("pageId"))) {
                        closedPage(); // the client closes the page
                    }
                    if ("addClientCallBack".equals(action) && param instanceof java.util.Map) {
                        clientCallBacks.add(String.valueOf(((java.util.Map<?, ?>) param).get("name")));
                    }
                }

                @Override
                public kd.bos.form.control.AbstractGrid.GridState getEntryState(String key) {
                    Control c = getControl(key);
                    return c instanceof kd.bos.form.control.AbstractGrid ? ((kd.bos.form.control.AbstractGrid) c).getEntryState()
                            : new kd.bos.form.control.AbstractGrid.GridState();
                }
            };
        }
        return null;
    }

    public String describeId() {
        return def == null ? "home" : def.id;
    }

    /** Closes the view; a view shown with a close callback tells the plugin of its parent that asked for it, with the data it returned. */
    @Override
    public void close() {
        kd.bos.host.Forms.renew(this);
        if (closed) {
            return;
        }
        kd.bos.form.events.BeforeClosedEvent before = new kd.bos.form.events.BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(before);
        }
        if (before.isCancel()) {
            return;
        }
        closedBy();
    }

    /** The page is closed: the locks it took are released. */
    private void closedPage() {
        closed = true;
        kd.bos.mutex.DataMutex.releasePage(getPageId());
    }

    /** The view closes without asking its plugins; its parent's plugin that asked for it hears it close. */
    private void closedBy() {
        closedPage();
        CloseCallBack cb = showParameter == null ? null : showParameter.getCloseCallBack();
        if (cb != null && parent != null) {
            String target = cb.getPlugin() instanceof String ? (String) cb.getPlugin() : cb.getPlugin() == null ? null : cb.getPlugin().getClass().getName();
            kd.bos.form.events.ClosedCallBackEvent e = new kd.bos.form.events.ClosedCallBackEvent(this, cb.getActionId(), returnData);
            for (IFormPlugin p : new ArrayList<>(parent.plugins)) {
                if (p == cb.getPlugin() || p.getClass().getName().equals(target)) {
                    p.closedCallBack(e);
                }
            }
            if (cb.getPlugin() instanceof kd.bos.form.control.Control && cb.getPlugin() instanceof ICloseCallBack) {
                // a control of the parent that asked for it (an F7 field's list)
                ((ICloseCallBack) cb.getPlugin()).closedCallBack(e);
            }
        }
    }

    /** Opens the form or list the parameter names as a child of this view. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentFormId() == null && getFormShowParameter() != null) {
            parameter.setParentFormId(getFormShowParameter().getFormId());
        }
        if (parameter.getParentPageId() == null) {
            // the form is shown from this page
            parameter.setParentPageId(getPageId());
        }
        AbstractFormView child = parameter instanceof kd.bos.list.ListShowParameter || (Registry.form(parameter.getFormId()) == null && Registry.list(parameter.getFormId()) != null)
                ? kd.bos.host.Forms.openList(parameter, this) : kd.bos.host.Forms.open(parameter, this);
        actions.add("showForm " + child.describeId());
        if (!child.isClosed()) {
            shownForms.add(child);
        }
    }

    public List<AbstractFormView> getShownForms() { return shownForms; }

    @Override
    public void returnDataToParent(Object data) { this.returnData = data; }

    public Object getReturnData() { return returnData; }

    @Override
    public void showFieldTip(FieldTip tip) {
        messages.add("field tip " + tip.getFieldKey() + ": " + tip.getTip());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        messages.add("confirm: " + msg);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public void put(String key, String value) { pageCache.put(key, value); }

            @Override
            public String get(String key) { return pageCache.get(key); }

            @Override
            public void remove(String key) { pageCache.remove(key); }
        };
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : plugins) {
            p.propertyChanged(e);
        }
    }

    /** A click on a control: beforeClick at its listeners (a cancel stops it), click, then the operation of the button. */
    public void click(String key) {
        kd.bos.host.Forms.renew(this);
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException("no control " + key + " on " + describeId());
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(c.getClickListeners())) {
            l.click(new kd.bos.form.control.events.ClickEvent(c));
        }
        String op = def.buttonOps.get(key.toLowerCase(Locale.ROOT));
        if (op != null && !closed) {
            invokeOperation(op);
        }
    }

    /** The operation the button or toolbar item runs, or null. */
    public String getButtonOperation(String key) {
        return key == null ? null : def.buttonOps.get(key.toLowerCase(Locale.ROOT));
    }

    /** A click on an item of a toolbar: itemClick at the toolbar's listeners, then the item's operation. */
    public void itemClick(String toolbarKey, String itemKey) {
        kd.bos.host.Forms.renew(this); // here, where the client's call comes in (the call below renews nothing more)
        itemClick(toolbarKey, itemKey, getControl(toolbarKey) == null ? null : def.buttonOps.get(itemKey.toLowerCase(Locale.ROOT)));
    }

    /** A click on an item that carries its own operation key (as each toolbar item of a tab page does). */
    public void itemClick(String toolbarKey, String itemKey, String op) {
        kd.bos.host.Forms.renew(this);
        Control bar = getControl(toolbarKey);
        if (bar == null) {
            throw new IllegalArgumentException("no toolbar " + toolbarKey + " on " + describeId());
        }
        // the toolbar's listeners; a list's plugins hear its toolbars without registering
        List<ItemClickListener> listeners = new ArrayList<>(bar.getItemClickListeners());
        if (this instanceof kd.bos.list.ListView) {
            for (IFormPlugin p : plugins) {
                if (p instanceof ItemClickListener && !listeners.contains(p)) {
                    listeners.add((ItemClickListener) p);
                }
            }
        }
        kd.bos.form.control.events.BeforeItemClickEvent before = new kd.bos.form.control.events.BeforeItemClickEvent(bar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        ItemClickEvent e = new ItemClickEvent(bar, itemKey, op);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        if (op != null && !closed) {
            invokeOperation(op);
        }
    }

    /** beforeDoOperation (a cancel stops it), the entity's operation on the model's data, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        kd.bos.host.Forms.renew(this);
        FormOperate operate = FormOperate.create(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (IFormPlugin p : plugins) {
            p.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setSuccess(false);
            result.setMessage("cancelled");
            return result;
        }
        if ("close".equals(operateKey)) {
            close();
        } else if ("refresh".equals(operateKey)) {
            updateView();
        } else if ("openform".equals(operate.getType()) && operate.getParameter().get("form") != null) {
            // an openform operation shows the form its parameter names (a list when one is registered by that id)
            String form = String.valueOf(operate.getParameter().get("form"));
            FormShowParameter shown = Registry.list(form) != null ? new kd.bos.list.ListShowParameter() : new FormShowParameter();
            shown.setFormId(form);
            showForm(shown);
        } else if (("newentry".equals(operate.getType()) || "deleteentry".equals(operate.getType())) && operationEntry(operateKey) != null) {
            // a form operation on an entry: a new row, or the rows selected in its grid deleted
            String entry = operationEntry(operateKey);
            if ("newentry".equals(operate.getType())) {
                int row = getModel().createNewEntryRow(entry);
                // the new row's text fields hold their empty text, as the platform's new rows do
                DynamicObject added = getModel().getEntryEntity(entry).get(row);
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : added.getDataEntityType().getProperties()) {
                    if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.SIMPLE && "string".equals(p.getJavaType()) && added.get(p.getName()) == null) {
                        added.set(p.getName(), "");
                    }
                }
                getModel().setEntryCurrentRowIndex(entry, row);
                if (getControl(entry) instanceof kd.bos.form.control.EntryGrid) {
                    // the new row is the grid's focused, selected row
                    ((kd.bos.form.control.EntryGrid) getControl(entry)).selectRows(row, true);
                }
            } else if (getControl(entry) instanceof kd.bos.form.control.EntryGrid && ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows() != null) {
                int[] rows = ((kd.bos.form.control.EntryGrid) getControl(entry)).getSelectRows().clone();
                java.util.Arrays.sort(rows);
                for (int i = rows.length - 1; i >= 0; i--) {
                    getModel().deleteEntryRow(entry, rows[i]);
                }
            }
        } else if ("save".equals(operate.getType()) && def.paramApp != null) {
            // a parameter form saves its data as the app's system parameters
            kd.bos.host.Forms.saveParameters(this);
        } else if (def.model.getTable() != null) {
            if (!operate.getOption().getVariables().isEmpty()) {
                getActions().add("operation " + operateKey + " options " + operate.getOption().getVariables());
            }
            result = runOperation(operateKey, operate);
        }
        if (!result.isSuccess()) {
            showErrorNotification(String.valueOf(result));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        for (IFormPlugin p : plugins) {
            p.afterDoOperation(after);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.fireAfterDoOperation(after);
        }
        return result;
    }

    /** The entry a registered newentry or deleteentry operation of this form's entity works on. */
    private String operationEntry(String operateKey) {
        Registry.OpDef op = getEntityId() == null ? null : Registry.op(getEntityId(), operateKey);
        return op == null ? null : op.entry;
    }

    protected OperationResult runOperation(String operateKey, FormOperate operate) {
        DynamicObject data = model.getDataEntity();
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, def.model.getName(), new DynamicObject[] {data}, operate.getOption());
        if (result.isSuccess() && "save".equals(operateKey)) {
            status = OperationStatus.EDIT;
        }
        return result;
    }

    /** Delivers the answer to the newest pending confirm to its plugin: the plugin of that class in the view that showed it, else the listener's own. */
    public static void answerConfirm(MessageBoxResult result) {
        if (PENDING_CONFIRMS.isEmpty()) {
            throw new IllegalStateException("no confirm is waiting");
        }
        Object[] c = PENDING_CONFIRMS.remove(PENDING_CONFIRMS.size() - 1);
        AbstractFormView view = (AbstractFormView) c[0];
        ConfirmCallBackListener l = (ConfirmCallBackListener) c[1];
        kd.bos.host.Forms.renew(view);
        IFormPlugin target = l.getPlugin();
        for (IFormPlugin p : view.plugins) {
            if (target != null && p.getClass() == target.getClass()) {
                target = p;
            }
        }
        if (target != null) {
            if (!view.plugins.contains(target)) {
                target.setView(view);
            }
            target.confirmCallBack(new MessageBoxClosedEvent(view, l.getCallBackId(), result));
        } else {
            // a confirm that names no plugin is heard by every plugin of the view
            for (IFormPlugin p : new ArrayList<>(view.plugins)) {
                p.confirmCallBack(new MessageBoxClosedEvent(view, l.getCallBackId(), result));
            }
        }
    }

    @Override
    public void updateControlMetadata(String key, java.util.Map<String, Object> metadata) { getActions().add("updateControlMetadata " + key + " " + metadata); }

    @Override
    public void executeClientCommand(String command, Object... args) { getActions().add("executeClientCommand " + command); }

    @Override
    public void openUrl(String url) { getActions().add("openUrl " + url); }

    @Override
    public void addClientCallBack(String name) {
        getActions().add("addClientCallBack " + name);
        clientCallBacks.add(name);
    }

    /** The callbacks the form asked the client for: the client, having shown the form, calls each back once. */
    private final List<String> clientCallBacks = new ArrayList<>();

    public void fireClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, clientCallBacks.remove(0));
            for (kd.bos.form.plugin.IFormPlugin p : new ArrayList<>(getPlugins())) {
                if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                    ((kd.bos.form.plugin.AbstractFormPlugin) p).clientCallBack(e);
                }
            }
        }
    }
}
