// Stand-in for the platform: a field of an entity's design-time metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class Field<T> extends EntityItem<T> {

    /** The feature flags of a field: whether it may be imported and exported. */
    public static class FieldFeatures {
        private boolean importable = true;
        private boolean exportable = true;
    
        public boolean isImportable() { return importable; }
        public void setImportable(boolean importable) { this.importable = importable; }
        public boolean isExportable() { return exportable; }
        public void setExportable(boolean exportable) { this.exportable = exportable; }
    }

    private final FieldFeatures features = new FieldFeatures();

    public FieldFeatures getFeatures() { return features; }

    /** The name of the field's column. */
    public String getFieldName() { return getKey() == null ? null : "f" + getKey(); }
}
