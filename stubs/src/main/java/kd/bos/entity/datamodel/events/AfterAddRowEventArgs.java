// Stand-in for the platform: AfterAddRowEventArgs.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;

public class AfterAddRowEventArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(Object source, RowDataEntity[] rowDataEntities) {
        super(source);
        this.rowDataEntities = rowDataEntities;
    }

    public RowDataEntity[] getRowDataEntities() { return rowDataEntities; }

    /** The entry the rows were added to. */
    private kd.bos.dataentity.metadata.IDataEntityProperty entryProp;

    public AfterAddRowEventArgs(Object source, kd.bos.dataentity.metadata.IDataEntityProperty entryProp, RowDataEntity[] rowDataEntities) {
        super(source);
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getEntryProp() { return entryProp; }
}
