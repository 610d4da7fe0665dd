// Stand-in for the platform: the editor of a reference (F7) field — the filters on its choices and its F7 listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit implements kd.bos.form.ICloseCallBack {
    private final List<QFilter> qFilters = new ArrayList<>();
    private final List<BeforeF7SelectListener> beforeListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterListeners = new ArrayList<>();

    public void setQFilter(QFilter filter) {
        qFilters.clear();
        if (filter != null) {
            qFilters.add(filter);
        }
    }

    public void setQFilters(List<QFilter> filters) {
        qFilters.clear();
        qFilters.addAll(filters);
    }

    public List<QFilter> getQFilters() { return qFilters; }

    /** The field's property in the view's model (a reference). */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() { return getView().getModel().getProperty(getKey()); }
    public void addBeforeF7SelectListener(BeforeF7SelectListener l) { beforeListeners.add(l); }
    public void addAfterF7SelectListener(AfterF7SelectListener l) { afterListeners.add(l); }

    /**
     * The user picks a row in the F7 list: beforeF7Select (a cancel stops it; the listeners may filter the list),
     * the value is set when the row passes the filters, then afterF7Select. Whether the value was set.
     */
    public boolean select(Object pk) {
        ListShowParameter p = new ListShowParameter();
        p.setLookUp(true);
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = fieldProperty();
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, prop, p);
        before.setOriginalValue(getView().getModel().getValue(getKey()));
        for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            return false;
        }
        if (prop != null && prop.getRefEntity() != null) {
            List<QFilter> all = new ArrayList<>(qFilters);
            all.addAll(p.getListFilterParameter().getQFilters());
            kd.bos.dataentity.entity.DynamicObject row = kd.bos.host.Orm.loadById(prop.getRefEntity(), pk);
            if (row == null || !QFilter.testAll(all.toArray(new QFilter[0]), row)) {
                return false;
            }
        }
        getView().getModel().setValue(getKey(), pk);
        AfterF7SelectEvent after = new AfterF7SelectEvent(this, new ListSelectedRow(pk));
        for (AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(after);
        }
        return true;
    }

    /** The field's property: of the header, else of the entry whose column it is. */
    private kd.bos.dataentity.metadata.dynamicobject.DynamicProperty fieldProperty() {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type = getView().getModel().getDataEntity().getDataEntityType();
        String entry = type.getProperty(getKey()) == null ? getView().getModel().entryOf(getKey()) : null;
        return entry == null || type.getProperty(entry) == null ? type.getProperty(getKey()) : type.getProperty(entry).getItemType().getProperty(getKey());
    }

    private final List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddListeners = new ArrayList<>();

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener l) { quickAddListeners.add(l); }

    /** The user clicks the field's quick-add button: beforeQuickAddNew (a cancel stops it; the listeners may add custom parameters), then the referenced entity's form is shown with new data. */
    public void quickAddNew() {
        kd.bos.host.Forms.renew(getView());
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = fieldProperty();
        kd.bos.bill.BillShowParameter p = kd.bos.host.Registry.entity(prop.getRefEntity()) instanceof kd.bos.entity.BasedataEntityType
                ? new kd.bos.base.BaseShowParameter() : new kd.bos.bill.BillShowParameter();
        p.setFormId(prop.getRefEntity());
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        // the form returns the data saved there to this field (closedCallBack)
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(this, "quickAddNew"));
        kd.bos.form.field.events.BeforeQuickAddNewEvent e = new kd.bos.form.field.events.BeforeQuickAddNewEvent(this, p);
        for (kd.bos.form.field.events.BeforeQuickAddNewListener l : new ArrayList<>(quickAddListeners)) {
            l.beforeQuickAddNew(e);
        }
        if (!e.isCancel()) {
            getView().showForm(p);
        }
    }

    /** The user clicks the field's F7 button: beforeF7Select (a cancel stops it; the listeners may filter), then the referenced entity's list is shown to pick rows. */
    public void click() {
        kd.bos.host.Forms.renew(getView());
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty prop = fieldProperty();
        ListShowParameter p = new ListShowParameter();
        p.setLookUp(true);
        if (prop != null && prop.getRefEntity() != null) {
            p.setBillFormId(prop.getRefEntity());
        }
        // the list returns its picked rows to this field (closedCallBack)
        p.setCloseCallBack(new kd.bos.form.CloseCallBack(this, getKey()));
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(this, prop, p);
        before.setOriginalValue(getView().getModel().getValue(getKey()));
        for (BeforeF7SelectListener l : new ArrayList<>(beforeListeners)) {
            l.beforeF7Select(before);
        }
        if (!before.isCancel() && p.getBillFormId() != null) {
            p.getListFilterParameter().getQFilters().addAll(qFilters);
            if (this instanceof OrgEdit && p.getCustomParam("orgViewSchemeNumber") != null) {
                // an org F7 offers the orgs of the view it is given
                p.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter("structure.view.number", "=", p.getCustomParam("orgViewSchemeNumber")));
            }
            getView().showForm(p);
        }
    }

    /** The F7 list closed: its picked row (a multi-reference field: all of them) is set into the field (propertyChanged), then afterF7Select. */
    @Override
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent e) {
        if ("quickAddNew".equals(e.getActionId())) {
            // the quick-add form closed: the data saved there (if any) is set into the field
            Object pk = ((kd.bos.form.IFormView) e.getSource()).getModel().getDataEntity().getPkValue();
            if (kd.bos.host.Orm.loadById(fieldProperty().getRefEntity(), pk) != null) {
                getView().getModel().setValue(getKey(), pk);
            }
            return;
        }
        if (!(e.getReturnData() instanceof kd.bos.entity.datamodel.ListSelectedRowCollection) || ((List<?>) e.getReturnData()).isEmpty()) {
            return;
        }
        kd.bos.entity.datamodel.ListSelectedRowCollection rows = (kd.bos.entity.datamodel.ListSelectedRowCollection) e.getReturnData();
        Object[] pks = rows.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        getView().getModel().setValue(getKey(), this instanceof MulBasedataEdit ? pks : pks[0]);
        AfterF7SelectEvent after = new AfterF7SelectEvent(this, rows.get(0));
        for (AfterF7SelectListener l : new ArrayList<>(afterListeners)) {
            l.afterF7Select(after);
        }
    }
}
