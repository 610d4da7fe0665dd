// Stand-in for the platform: ExportFileEvent.
package kd.bos.form.events;

public class ExportFileEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final java.io.File file;

    public ExportFileEvent(Object source, java.io.File file) {
        super(source);
        this.file = file;
    }

    /** The path of the exported file. */
    public java.io.File getFile() { return file; }
}
