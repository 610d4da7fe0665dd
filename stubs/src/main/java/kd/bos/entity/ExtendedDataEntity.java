// Stand-in for the platform: a data entity handed to a validator, with its place in the batch.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() { return dataEntity; }

    /** The place of the data entity in the batch. */
    public int getDataEntityIndex() { return dataEntityIndex; }

    /** The value of a property of the data entity (a reference's id as name_id). */
    public Object getObjectByName(String name) {
        return dataEntity.get(name);
    }

    public Object getBillPkId() { return dataEntity.getPkValue(); }

    /** The number of the data entity. */
    public String getBillNo() { return dataEntity.containsProperty("number") ? dataEntity.getString("number") : null; }
}
