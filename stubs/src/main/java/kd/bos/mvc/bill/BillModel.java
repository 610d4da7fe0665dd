// Stand-in for the platform: the data model of a bill or base data form.
package kd.bos.mvc.bill;

public abstract class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel {

    /** Shows this data in the model. */
    public abstract void push(kd.bos.dataentity.entity.DynamicObject dataEntity);

    public kd.bos.entity.MainEntityType getMainEntityType() {
        return getDataEntityType();
    }
}
