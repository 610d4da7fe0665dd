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
}
