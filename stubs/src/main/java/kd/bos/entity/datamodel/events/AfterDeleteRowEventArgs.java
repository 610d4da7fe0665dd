// Stand-in for the platform: the rows of an entry just deleted.
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs extends java.util.EventObject {
    private final kd.bos.dataentity.metadata.IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(Object source, kd.bos.dataentity.metadata.IDataEntityProperty entryProp, int[] rowIndexs) {
        super(source);
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() { return entryProp; }
    public int[] getRowIndexs() { return rowIndexs; }
}
