// Stand-in for the platform: a form's data model; setting a changed value fires propertyChanged at the form's plugins, and reference ids are loaded as objects.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;

public class FormModel extends kd.bos.mvc.bill.BillModel implements IDataModel {
    private final AbstractFormView view;
    private DynamicObject dataEntity;
    private boolean initializing;

    public FormModel(AbstractFormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = dataEntity.getDataEntityType().getProperty(key);
        if (p == null) {
            p = new DynamicProperty(key, DynamicProperty.Kind.SIMPLE, "string", null, false);
        } else if (p.getKind() == DynamicProperty.Kind.REF && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value.toString().trim()) ? null : Orm.loadById(p.getRefEntity(), value);
        }
        Object old = dataEntity.get(key);
        dataEntity.set(key, value);
        Object now = dataEntity.get(key);
        if (!same(old, now) && !initializing) {
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(0, dataEntity, old, now)}));
        }
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    private static boolean same(Object a, Object b) {
        Object x = Values.key(a);
        Object y = Values.key(b);
        return x == null ? y == null : x.equals(y);
    }
}
