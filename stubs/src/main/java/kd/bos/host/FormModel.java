// Stand-in for the platform: a form's data model; setting a changed value fires beforePropertyChanged and propertyChanged at the form's plugins, and reference ids are loaded as objects.
package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;

public class FormModel extends kd.bos.mvc.bill.BillModel implements IDataModel, kd.bos.entity.datamodel.IBillModel {
    private final AbstractFormView view;
    private DynamicObject dataEntity;
    private boolean initializing;
    /** While the plugins hear afterCreateNewData (or afterCopyData): the values they set fire no propertyChanged, as on the platform. */
    private boolean creatingNewData;

    public void setCreatingNewData(boolean creating) {
        creatingNewData = creating;
    }
    /** Whether a field or entry row was changed (by the user or a plugin) since the data was made or loaded. */
    private boolean dataChanged;

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    public FormModel(AbstractFormView view, DynamicObject dataEntity) {
        this.view = view;
        this.dataEntity = dataEntity;
    }

    private Object pkValue;

    /** The primary key of the data the next load reads. */
    @Override
    public void setPKValue(Object pk) {
        this.pkValue = pk;
    }

    /** Loads the saved data with this primary key (or the one set before) into the model; its plugins hear afterLoadData. */
    @Override
    public void load(Object pk) {
        Object id = pk != null ? pk : pkValue;
        DynamicObject data = Orm.loadById(dataEntity.getDynamicObjectType().getName(), id);
        if (data == null) {
            throw new IllegalArgumentException(dataEntity.getDynamicObjectType().getName() + ": no data with id " + id);
        }
        setDataEntity(data);
        java.util.EventObject e = new java.util.EventObject(view);
        for (kd.bos.form.plugin.IFormPlugin p : view.getPlugins()) {
            p.afterLoadData(e);
        }
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        this.dataChanged = false;
    }

    private final java.util.Map<String, Integer> currentRows = new java.util.HashMap<>();

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey.toLowerCase(java.util.Locale.ROOT), row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey.toLowerCase(java.util.Locale.ROOT));
        return row != null && row < getEntryEntity(entryKey).size() ? row : getEntryEntity(entryKey).size() - 1;
    }

    /** New data of the same type in place of the current data. */
    @Override
    public void createNewData() {
        this.dataEntity = new DynamicObject(dataEntity.getDynamicObjectType());
        currentRows.clear();
        dataChanged = false;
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
        String entry = entryOf(key);
        if (entry != null && getEntryEntity(entry).size() > 0) {
            // a field of an entry: its value on the entry's current row
            return getValue(key, getEntryCurrentRowIndex(entry));
        }
        return dataEntity.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        kd.bos.host.Forms.renew(view);
        String entry = entryOf(key);
        if (entry != null && getEntryEntity(entry).size() > 0) {
            // a field of an entry: set on the entry's current row
            setValue(key, value, getEntryCurrentRowIndex(entry));
            return;
        }
        DynamicProperty p = dataEntity.getDataEntityType().getProperty(key);
        if (p == null) {
            p = new DynamicProperty(key, DynamicProperty.Kind.SIMPLE, "string", null, false);
        } else if (p.getKind() == DynamicProperty.Kind.REF && value != null && !(value instanceof DynamicObject)) {
            value = "".equals(value.toString().trim()) ? null : Orm.loadById(dataEntity.getRefEntityOf(key), value);
        } else if (p.getKind() == DynamicProperty.Kind.MULTIREF && value instanceof Object[]) {
            value = multiRefRows(p, (Object[]) value);
        } else if (p.getKind() == DynamicProperty.Kind.MULTIREF && value instanceof String) {
            // ids separated by commas (the console's set)
            value = multiRefRows(p, ((String) value).split(","));
        }
        Object old = dataEntity.get(key);
        beforeChange(p, 0, dataEntity, old, value);
        dataEntity.set(key, value);
        Object now = dataEntity.get(key);
        if (!same(old, now) && !initializing && !creatingNewData) {
            dataChanged = true;
            view.firePropertyChanged(new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(0, dataEntity, old, now)}));
        }
    }

    @Override
    public <T> T getService(Class<T> cls) {
        return view.getService(cls);
    }

    /** Shows this data in the model. */
    @Override
    public void push(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    /** The rows of a multi-reference field for these ids (or objects) of the referenced entity. */
    static kd.bos.dataentity.entity.DynamicObjectCollection multiRefRows(DynamicProperty p, Object[] ids) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = new kd.bos.dataentity.entity.DynamicObjectCollection();
        for (Object id : ids) {
            DynamicObject item = new DynamicObject(p.getItemType());
            item.setPkValue(kd.bos.db.DB.genGlobalLongId());
            item.set("fbasedataid", id instanceof DynamicObject ? id : Orm.loadById(p.getRefEntity(), id));
            rows.add(item);
        }
        return rows;
    }

    /** A field of an entry row; an empty one holds its type's empty value ("", 0; a combo's null) rather than null, as the platform's fields do. */
    @Override
    public Object getValue(String key, int row) {
        Object value = super.getValue(key, row);
        String entry = value == null ? entryOf(key) : null;
        DynamicProperty p = entry == null ? null : getEntryEntity(entry).get(row).getDataEntityType().getProperty(key);
        if (p == null || p.getKind() != DynamicProperty.Kind.SIMPLE) {
            return value;
        }
        switch (p.getJavaType()) {
            case "string": return p instanceof kd.bos.entity.property.ComboProp ? value : ""; // a combo's stays null
            case "int": return 0;
            case "long": return 0L;
            case "decimal": return java.math.BigDecimal.ZERO;
            default: return value;
        }
    }

    /** A field of an entry row: a changed value fires propertyChanged with the row. */
    @Override
    public void setValue(String key, Object value, int row) {
        kd.bos.host.Forms.renew(view);
        String entry = entryOf(key);
        if (entry == null && "id".equals(key) && soleEntry() != null && row >= 0 && row < getEntryEntity(soleEntry()).size()) {
            // "id" with a row of the form's only entry: that row's id
            getEntryEntity(soleEntry()).get(row).set("id", value);
            return;
        }
        if (entry == null) {
            setValue(key, value);
            return;
        }
        Object old = getValue(key, row);
        DynamicProperty ep = getEntryEntity(entry).get(row).getDataEntityType().getProperty(key);
        if (ep != null && ep.getKind() == DynamicProperty.Kind.MULTIREF && value instanceof Object[]) {
            value = multiRefRows(ep, (Object[]) value);
        }
        beforeChange(ep, row, getEntryEntity(entry).get(row), old, value);
        super.setValue(key, value, row);
        DynamicObject rowData = getEntryEntity(entry).get(row);
        Object now = getValue(key, row);
        if (!same(old, now) && !initializing && !creatingNewData) {
            dataChanged = true;
            view.firePropertyChanged(new PropertyChangedArgs(rowData.getDataEntityType().getProperty(key),
                    new ChangeData[] {new ChangeData(row, rowData, old, now)}));
        }
    }

    /** A user's change of a field's value (not while the data is made or initialised), before it is stored: the plugins hear beforePropertyChanged. */
    private void beforeChange(DynamicProperty p, int row, DynamicObject data, Object old, Object value) {
        if (p != null && !initializing && !creatingNewData && !same(old, p.getKind() == DynamicProperty.Kind.SIMPLE ? Values.coerce(value, p.getJavaType()) : value)) {
            PropertyChangedArgs e = new PropertyChangedArgs(p, new ChangeData[] {new ChangeData(row, data, old, value)});
            for (kd.bos.form.plugin.IFormPlugin plugin : view.getPlugins()) {
                plugin.beforePropertyChanged(e);
            }
        }
    }

    /** The name of the form's entry when it has exactly one, else null. */
    private String soleEntry() {
        String sole = null;
        for (DynamicProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p.getKind() == DynamicProperty.Kind.ENTRY) {
                if (sole != null) {
                    return null;
                }
                sole = p.getName();
            }
        }
        return sole;
    }

    /** Adds a new row to the entry; the plugins hear afterAddRow. */
    @Override
    public int createNewEntryRow(String entryKey) {
        kd.bos.host.Forms.renew(view);
        int row = super.createNewEntryRow(entryKey);
        dataChanged |= !initializing && !creatingNewData;
        kd.bos.entity.datamodel.RowDataEntity[] rows = {new kd.bos.entity.datamodel.RowDataEntity(row, getEntryEntity(entryKey).get(row))};
        kd.bos.entity.datamodel.events.AfterAddRowEventArgs e = new kd.bos.entity.datamodel.events.AfterAddRowEventArgs(this,
                entryProperty(entryKey), rows);
        for (kd.bos.form.plugin.IFormPlugin p : view.getPlugins()) {
            p.afterAddRow(e);
        }
        return row;
    }

    /** Deletes a row of the entry; the plugins hear afterDeleteRow. */
    @Override
    public void deleteEntryRow(String entryKey, int row) {
        kd.bos.host.Forms.renew(view);
        super.deleteEntryRow(entryKey, row);
        dataChanged |= !initializing && !creatingNewData;
        kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e = new kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs(this,
                entryProperty(entryKey), new int[] {row});
        for (kd.bos.form.plugin.IFormPlugin p : view.getPlugins()) {
            p.afterDeleteRow(e);
        }
    }

    private static boolean same(Object a, Object b) {
        Object x = Values.key(a);
        Object y = Values.key(b);
        return x == null ? y == null : x.equals(y);
    }
}
