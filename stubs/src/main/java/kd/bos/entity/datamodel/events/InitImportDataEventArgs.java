// Stand-in for the platform: the event raised once before the rows of an import are processed.
package kd.bos.entity.datamodel.events;

public class InitImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public InitImportDataEventArgs(Object source) {
        super(source);
    }

    /** The rows to import: field -> value each. */
    private java.util.List<java.util.Map<String, Object>> sourceDataList = new java.util.ArrayList<>();

    public InitImportDataEventArgs(Object source, java.util.List<java.util.Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public java.util.List<java.util.Map<String, Object>> getSourceDataList() { return sourceDataList; }
}
