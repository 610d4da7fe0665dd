// Stand-in for the platform: the data model of a form — the data entity being edited.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
    Object getValue(String key);

    void setValue(String key, Object value);

    DynamicObject getDataEntity();

    /** A property of the model's data, or null when it has none by that name. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicProperty getProperty(String key) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = getDataEntity().getDataEntityType().getProperty(key);
        if (p == null) {
            // a field of an entry (or of an entry inside an entry)
            return entryProperty(getDataEntity().getDataEntityType(), key);
        }
        return p;
    }

    /** The field of that name in the entries of the type, sub-entries included, or null. */
    private static kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entryProperty(
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type, String key) {
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty e : type.getProperties()) {
            if (e.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY) {
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = e.getItemType().getProperty(key) != null
                        ? e.getItemType().getProperty(key) : entryProperty(e.getItemType(), key);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    DynamicObject getDataEntity(boolean includeEntry);

    /** Values set between beginInit and endInit fire no propertyChanged. */
    void beginInit();

    void endInit();

    /** The entry that holds this property, or null when it is a field of the head. */
    /** A service of the model's view (its page cache, …), or null. */
    default <T> T getService(Class<T> cls) { return null; }

    /** Keeps the entry's rows for the next request (the host keeps them in memory). */
    default void updateEntryCache(kd.bos.dataentity.entity.DynamicObjectCollection rows) { }

    /** Keeps the model's data for the next request (the host keeps it in memory). */
    default void updateCache() { }

    /** What was changed in the data since it was loaded, as text for a confirm; the host keeps no change log. */
    default String getChangeDesc() {
        return "";
    }

    default String entryOf(String key) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = getDataEntity().getDataEntityType();
        if (t.getProperty(key) != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : t.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && p.getItemType().getProperty(key) != null) {
                return p.getName();
            }
        }
        // a field of a sub-entry (an entry inside an entry's rows)
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : t.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY) {
                for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty sp : p.getItemType().getProperties()) {
                    if (sp.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && sp.getItemType().getProperty(key) != null) {
                        return sp.getName();
                    }
                }
            }
        }
        // "<ref>_id" of an entry row: the entry of the reference
        if (key.endsWith("_id") && key.length() > 3) {
            return entryOf(key.substring(0, key.length() - 3));
        }
        return null;
    }

    /** The entry (or sub-entry) property of that name. */
    default kd.bos.dataentity.metadata.dynamicobject.DynamicProperty entryProperty(String entryKey) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = getDataEntity().getDataEntityType();
        if (t.getProperty(entryKey) != null) {
            return t.getProperty(entryKey);
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : t.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && p.getItemType().getProperty(entryKey) != null) {
                return p.getItemType().getProperty(entryKey);
            }
        }
        return null;
    }

    /** The entry whose rows hold this sub-entry, or null for an entry of the head. */
    default String parentEntryOf(String entryKey) {
        kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t = getDataEntity().getDataEntityType();
        if (t.getProperty(entryKey) != null) {
            return null;
        }
        for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : t.getProperties()) {
            if (p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.ENTRY && p.getItemType().getProperty(entryKey) != null) {
                return p.getName();
            }
        }
        return null;
    }

    /** A field of an entry row (a field of the head when the property is not in an entry). */
    default Object getValue(String key, int row) {
        String entry = entryOf(key);
        return entry == null ? getValue(key) : getEntryEntity(entry).get(row).get(key);
    }

    default void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            setValue(key, value);
            return;
        }
        kd.bos.dataentity.entity.DynamicObject rowData = getEntryEntity(entry).get(row);
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = rowData.getDataEntityType().getProperty(key);
        if (p != null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF && value != null
                && !(value instanceof kd.bos.dataentity.entity.DynamicObject)) {
            value = kd.bos.host.Orm.loadById(rowData.getRefEntityOf(key), value);
        }
        rowData.set(key, value);
    }

    default kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = parentEntryOf(entryKey);
        if (parent != null) {
            // a sub-entry: the rows of the parent entry's current row
            int row = getEntryCurrentRowIndex(parent);
            if (row < 0) {
                return new kd.bos.dataentity.entity.DynamicObjectCollection(entryProperty(entryKey).getItemType(), null);
            }
            return getEntryEntity(parent).get(row).getDynamicObjectCollection(entryKey);
        }
        return getDataEntity(true).getDynamicObjectCollection(entryKey);
    }

    default int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    default kd.bos.dataentity.entity.DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    /** Adds a new row to the entry; its index. */
    default int createNewEntryRow(String entryKey) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entryKey);
        kd.bos.dataentity.entity.DynamicObject row = new kd.bos.dataentity.entity.DynamicObject(
                entryProperty(entryKey).getItemType());
        row.setPkValue(kd.bos.db.DB.genGlobalLongId());
        if (row.containsProperty("seq")) {
            row.set("seq", rows.size() + 1); // numbered (from 1) when added
        }
        rows.add(row);
        return rows.size() - 1;
    }

    default int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    /** Deletes a row of the entry; the rows left are numbered again (seq from 1, in their order). */
    default void deleteEntryRow(String entryKey, int row) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.remove(row);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    default void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    default void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    /** The current row of the entry: its last row here (the row the user works on), -1 when empty. */
    default int getEntryCurrentRowIndex(String entryKey) {
        return getEntryEntity(entryKey).size() - 1;
    }

    /** Makes a row the entry's current row. */
    default void setEntryCurrentRowIndex(String entryKey, int row) { }

    /** Replaces the data with new data of the same type. */
    default void createNewData() { }

    /** The type of the model's data (a form's own model is a main entity type too). */
    default kd.bos.entity.MainEntityType getDataEntityType() {
        return (kd.bos.entity.MainEntityType) getDataEntity().getDataEntityType();
    }

    /**
     * This stub ignores the flag, and getDataChanged always gives false. The platform's model
     * keeps the flag and reports it.
     */
    default void setDataChanged(boolean changed) { }

    default boolean getDataChanged() { return false; }

    /** Moves entry rows up by one, in order. */
    default void moveEntryRowsUp(String entryKey, int[] rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int r : sorted) {
            if (r > 0 && r < c.size()) {
                java.util.Collections.swap(c, r, r - 1);
            }
        }
    }

    /** Moves entry rows down by one, in order. */
    default void moveEntryRowsDown(String entryKey, int[] rows) {
        kd.bos.dataentity.entity.DynamicObjectCollection c = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            int r = sorted[i];
            if (r >= 0 && r < c.size() - 1) {
                java.util.Collections.swap(c, r, r + 1);
            }
        }
    }
}
