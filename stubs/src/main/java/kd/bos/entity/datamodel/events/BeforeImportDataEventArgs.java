// Stand-in for the platform: BeforeImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class BeforeImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeImportDataEventArgs(Object source) {
        super(source);
    }

    /** The row being imported: field -> value. */
    private java.util.Map<String, Object> sourceData = new java.util.HashMap<>();
    private boolean cancel;
    private String cancelMessage;

    public BeforeImportDataEventArgs(Object source, java.util.Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public java.util.Map<String, Object> getSourceData() { return sourceData; }
    public boolean isCancel() { return cancel; }
    public void setCancel(boolean cancel) { this.cancel = cancel; }
    public String getCancelMessage() { return cancelMessage; }
    public void setCancelMessage(String cancelMessage) { this.cancelMessage = cancelMessage; }
}
