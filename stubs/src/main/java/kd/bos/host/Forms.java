// Stand-in for the platform: opens forms and lists from their definitions, with their plugins and events in the platform's order.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListView;

public final class Forms {
    private Forms() {
    }

    /** Opens a form: new data when pk is null, else the saved data with that id. */
    public static AbstractFormView open(String formId, Object pk, AbstractFormView parent) {
        // forms are opened with the base-data show parameter, which also serves bill and plain forms
        FormShowParameter param = new kd.bos.base.BaseShowParameter();
        param.setFormId(formId);
        param.setPkId(pk);
        param.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return open(param, parent);
    }

    /** Opens a form as the parameter says (a plugin's showForm): new data when it names no pk. */
    public static AbstractFormView open(FormShowParameter param, AbstractFormView parent) {
        String formId = param.getFormId();
        Object pk = param.getPkId();
        Registry.FormDef def = Registry.form(formId);
        if (def == null && Registry.entity(formId) != null && Registry.entity(formId).getTable() != null) {
            // an entity with no form of its own: its plain form (its fields, its operations)
            def = new Registry.FormDef(formId, false);
            def.model = Registry.entity(formId);
        }
        if (def == null) {
            throw new IllegalArgumentException("form not defined: " + formId);
        }
        AbstractFormView view = new AbstractFormView(def, parent, param);
        if (!start(view, def, param)) {
            return view;
        }
        pk = param.getPkId(); // the plugins' preOpenForm may choose the data to show
        EventObject e = new EventObject(view);
        Object copyFrom = param instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) param).getCopyFromPk() : null;
        if (pk == null && copyFrom != null) {
            // a copy: new data holding the source's values (no ids); the plugins hear afterCopyData
            DynamicObject source = Orm.loadById(def.model.getName(), copyFrom);
            if (source == null) {
                throw new IllegalArgumentException(formId + ": no data with id " + copyFrom);
            }
            view.getFormModel().setDataEntity((DynamicObject) new kd.bos.dataentity.entity.CloneUtils(false, true).clone(source));
            view.getFormModel().setCreatingNewData(true);
            try {
                for (IFormPlugin p : view.getPlugins()) {
                    p.afterCopyData(e);
                }
            } finally {
                view.getFormModel().setCreatingNewData(false);
            }
        } else if (pk == null) {
            // entries start with the rows their definition gives them
            for (DynamicProperty p : def.model.getProperties()) {
                if (p.getKind() == DynamicProperty.Kind.ENTRY) {
                    for (int i = 0; i < p.getItemType().getDefaultRows(); i++) {
                        view.getModel().getDataEntity().getDynamicObjectCollection(p.getName()).add(new DynamicObject(p.getItemType()));
                    }
                } else if (p instanceof kd.bos.entity.property.GroupProp && param.getCustomParam("group") != null) {
                    // a group field takes the group the form was opened with (a tree list's focused group)
                    view.getModel().getDataEntity().set(p.getName(), param.getCustomParam("group"));
                }
            }
            view.getFormModel().setCreatingNewData(true);
            if (def.paramApp != null) {
                // a parameter form: its new data hold the app's stored system parameters
                Map<String, Object> stored = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(appParam(view));
                if (stored != null) {
                    for (Map.Entry<String, Object> v : stored.entrySet()) {
                        if (def.model.getProperty(v.getKey()) != null) view.getModel().getDataEntity().set(v.getKey(), v.getValue());
                    }
                }
            }
            try {
                for (IFormPlugin p : view.getPlugins()) {
                    p.afterCreateNewData(e);
                }
            } finally {
                view.getFormModel().setCreatingNewData(false);
            }
        } else {
            DynamicObject data = Orm.loadById(def.model.getName(), pk);
            if (data == null) {
                throw new IllegalArgumentException(formId + ": no data with id " + pk);
            }
            view.getFormModel().setDataEntity(data);
            // saved data opens to edit, or to view only where the parameter says so
            view.setStatus(param.getStatus() == OperationStatus.VIEW ? OperationStatus.VIEW : OperationStatus.EDIT);
            for (IFormPlugin p : view.getPlugins()) {
                p.afterLoadData(e);
            }
        }
        bind(view);
        return view;
    }

    /** The app, org (the custom parameter orgid, else the root org) and account book (0) of a parameter form's data. */
    private static kd.bos.entity.param.AppParam appParam(AbstractFormView view) {
        kd.bos.entity.param.AppParam p = new kd.bos.entity.param.AppParam();
        p.setAppId(view.getDef().paramApp);
        Object org = view.getFormShowParameter().getCustomParam("orgid");
        p.setOrgId(org == null ? kd.bos.servicehelper.org.OrgUnitServiceHelper.getRootOrgId() : Long.parseLong(org.toString()));
        p.setActBookId(0L);
        return p;
    }

    /** A parameter form's save: its fields are saved as the app's system parameters. */
    public static void saveParameters(AbstractFormView view) {
        kd.bos.entity.param.AppParam p = appParam(view);
        Map<String, Object> values = new java.util.HashMap<>();
        for (DynamicProperty f : view.getDef().model.getProperties()) {
            if (f != view.getDef().model.getPrimaryKey()) {
                values.put(f.getName(), view.getModel().getDataEntity().get(f.getName()));
            }
        }
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.saveAppParameter(p.getAppId(), p.getOrgId(), 0L, null, values);
    }

    /** Opens the list of an entity with its list plugins. */
    public static ListView openList(String listId, AbstractFormView parent) {
        FormShowParameter param = new kd.bos.list.ListShowParameter();
        param.setFormId(listId);
        return openList(param, parent);
    }

    /** Opens a list as the parameter says (a plugin's showForm; a ListShowParameter's filters apply). */
    public static ListView openList(FormShowParameter param, AbstractFormView parent) {
        if (param.getFormId() == null && param instanceof kd.bos.list.ListShowParameter) {
            // a list named by its entity only: the entity's list
            param.setFormId(((kd.bos.list.ListShowParameter) param).getBillFormId());
        }
        String listId = param.getFormId();
        Registry.FormDef def = Registry.list(listId);
        if (def == null && param instanceof kd.bos.list.ListShowParameter && Registry.entity(listId) == null
                && ((kd.bos.list.ListShowParameter) param).getBillFormId() != null) {
            // the platform's generic list form (bos_list) showing an entity: that entity's list
            listId = ((kd.bos.list.ListShowParameter) param).getBillFormId();
            def = Registry.list(listId);
        }
        if (def == null && param instanceof kd.bos.list.ListShowParameter && Registry.entity(listId) != null) {
            // an entity with no list of its own, shown to pick rows: its plain list
            def = new Registry.FormDef(listId, true);
            def.model = Registry.entity(listId);
        }
        if (def == null) {
            throw new IllegalArgumentException("list not defined: " + listId);
        }
        ListView view = new ListView(def, parent, param);
        if (start(view, def, param)) {
            // a list's form model is new data too (a tree list builds its tree there)
            EventObject created = new EventObject(view);
            view.getFormModel().setCreatingNewData(true);
            try {
                for (IFormPlugin p : view.getPlugins()) {
                    p.afterCreateNewData(created);
                }
            } finally {
                view.getFormModel().setCreatingNewData(false);
            }
            // a tree list makes its tree before the list reads its rows
            kd.bos.list.plugin.AbstractTreeListPlugin.openTree(view);
            view.updateView();
            bind(view);
        }
        return view;
    }

    /**
     * A new request from the client (the console, a test) to an open form or list: the platform makes its plugins anew
     * for each request (setView, initialize, registerListener), so a plugin keeps nothing in its fields from one request
     * to the next; the listeners the old plugins put on the controls go with them. A call made while a request runs
     * (from the host's or the project's code) is part of that request.
     */
    public static void renew(kd.bos.form.IFormView form) {
        if (!(form instanceof AbstractFormView) || ((AbstractFormView) form).getDef() == null || ((AbstractFormView) form).isClosed() || !fromClient()) {
            return;
        }
        AbstractFormView view = (AbstractFormView) form;
        // the last request has ended: the trees got the nodes it sent
        view.getControls().values().stream().filter(c -> c instanceof kd.bos.form.control.TreeView).forEach(c -> ((kd.bos.form.control.TreeView) c).endRequest());
        for (Control c : view.getControls().values()) {
            if (c instanceof kd.bos.list.BillList) {
                // a list control's filter (setFilter) lasts for the request that set it
                ((kd.bos.list.BillList) c).setFilter(null);
            }
        }
        List<IFormPlugin> old = new ArrayList<>(view.getPlugins());
        for (Control c : view.getControls().values()) {
            for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (Collection.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase(Locale.ROOT).contains("listener")) {
                        f.setAccessible(true);
                        try {
                            ((Collection<?>) f.get(c)).removeIf(l -> ownedBy(l, old));
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        view.getPlugins().clear();
        for (String cls : view.getDef().plugins) {
            IFormPlugin p = (IFormPlugin) Registry.create(cls);
            p.setView(view);
            view.getPlugins().add(p);
        }
        if (view instanceof ListView && ((ListView) view).getTreeListView() != null) {
            // a tree list's new plugins work on the tree-list view, tree model and tree state that stay with the page
            new kd.bos.list.plugin.ListViewPluginProxy(view).setTreeListView((kd.bos.list.AbstractTreeListView) ((ListView) view).getTreeListView());
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.initialize();
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
        }
        if (view instanceof ListView && ((ListView) view).getTreeListView() != null) {
            // they are asked for the tree-list view again: one a plugin makes of its own draws the page's tree
            kd.bos.list.events.CreateTreeListViewEvent ce = new kd.bos.list.events.CreateTreeListViewEvent(view);
            view.getPlugins().stream().filter(p -> p instanceof kd.bos.list.plugin.AbstractListPlugin).forEach(p -> ((kd.bos.list.plugin.AbstractListPlugin) p).createTreeListView(ce));
            if (ce.getView() != null && ce.getView() != ((ListView) view).getTreeListView()) {
                ce.getView().takeOver((kd.bos.list.AbstractTreeListView) ((ListView) view).getTreeListView());
            }
        }
    }

    /** A listener that is an old plugin or an object of a class written inside one (a lambda, an inner class). */
    private static boolean ownedBy(Object listener, List<IFormPlugin> plugins) {
        for (IFormPlugin p : plugins) {
            if (listener == p) {
                return true;
            }
            // the tree's own listeners, which the host made when the tree list opened (in AbstractTreeListPlugin), stay with the page
            for (Class<?> k = p.getClass(); k != Object.class && k != kd.bos.list.plugin.AbstractTreeListPlugin.class; k = k.getSuperclass()) {
                if (listener.getClass().getName().startsWith(k.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the request entry point was called by the client: no caller beyond it is code of the host or the parts but the console. */
    private static boolean fromClient() {
        java.security.CodeSource main = Forms.class.getProtectionDomain().getCodeSource();
        return StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(s -> s.skip(3)
                .map(StackWalker.StackFrame::getDeclaringClass)
                .noneMatch(c -> c != Console.class && java.util.Objects.equals(c.getProtectionDomain().getCodeSource(), main)));
    }

    private static boolean start(AbstractFormView view, Registry.FormDef def, FormShowParameter param) {
        if (param.getAppId() == null) {
            // a form with no app id: the app of the form it was shown from, else the app its design row names
            FormShowParameter from = view.getParentView() == null ? null : view.getParentView().getFormShowParameter();
            param.setAppId(from != null && from.getAppId() != null ? from.getAppId() : kd.bos.servicehelper.devportal.BizAppServiceHelp.getAppIdByFormNum(param.getFormId()));
        }
        for (DynamicProperty p : def.model.getProperties()) {
            Control c = new FieldEdit();
            c.setKey(p.getName());
            view.addControl(c);
        }
        for (Map.Entry<String, String> c : def.controls.entrySet()) {
            Control control = control(c.getValue());
            control.setKey(c.getKey());
            view.addControl(control);
        }
        for (String cls : def.plugins) {
            IFormPlugin p = (IFormPlugin) Registry.create(cls);
            p.setView(view);
            view.getPlugins().add(p);
        }
        // the plugins may give the model another entity type (a changed copy of the definition's)
        if (def.model instanceof kd.bos.entity.MainEntityType) {
            kd.bos.entity.datamodel.events.GetEntityTypeEventArgs typeArgs =
                    new kd.bos.entity.datamodel.events.GetEntityTypeEventArgs((kd.bos.entity.MainEntityType) def.model);
            for (IFormPlugin p : view.getPlugins()) {
                p.getEntityType(typeArgs);
            }
            if (typeArgs.getNewEntityType() != null) {
                view.getFormModel().setDataEntity(new DynamicObject(typeArgs.getNewEntityType()));
            }
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.initialize();
        }
        EventObject e = new EventObject(view);
        for (IFormPlugin p : view.getPlugins()) {
            p.registerListener(e);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
        for (IFormPlugin p : view.getPlugins()) {
            p.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            view.showErrorNotification(pre.getCancelMessage() == null ? "cancelled" : pre.getCancelMessage());
            view.close();
            return false;
        }
        return true;
    }

    private static void bind(AbstractFormView view) {
        EventObject e = new EventObject(view);
        for (IFormPlugin p : view.getPlugins()) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : view.getPlugins()) {
            p.afterBindData(e);
        }
        // a report form's lists take their first query parameter from the plugins
        for (Control c : view.getControls().values()) {
            if (c instanceof kd.bos.report.ReportList) {
                ((kd.bos.report.ReportList) c).open();
            }
        }
        // the client, having shown the form, calls back what the form asked it to
        view.fireClientCallBacks();
    }

    /** A control of the type the definition names: kd.bos.form.control.X, kd.bos.form.field.X, kd.bos.list.X or kd.bos.form.cardentry.X. */
    private static Control control(String type) {
        for (String pkg : new String[] {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.", "kd.bos.form.cardentry.", "kd.bos.form.container.", "kd.bos.filter.", "kd.bos.report."}) {
            try {
                return (Control) Class.forName(pkg + type).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("unknown control type " + type.toLowerCase(Locale.ROOT));
    }
}
