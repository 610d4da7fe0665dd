// Stand-in for the platform: ImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    /** The row imported: field -> value. */
    private java.util.Map<String, Object> sourceData = new java.util.HashMap<>();

    public ImportDataEventArgs(Object source, java.util.Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public java.util.Map<String, Object> getSourceData() { return sourceData; }
}
