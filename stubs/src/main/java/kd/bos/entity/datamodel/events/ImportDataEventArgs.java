// Stand-in for the platform: ImportDataEventArgs.
package kd.bos.entity.datamodel.events;

public class ImportDataEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
