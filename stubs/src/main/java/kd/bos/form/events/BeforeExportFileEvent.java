// Stand-in for the platform: BeforeExportFileEvent.
package kd.bos.form.events;

public class BeforeExportFileEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private String fileName;

    public BeforeExportFileEvent(Object source, String fileName) {
        super(source);
        this.fileName = fileName;
    }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
}
