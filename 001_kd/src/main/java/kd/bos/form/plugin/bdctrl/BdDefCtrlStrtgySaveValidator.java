/*
 * Validator bound to the bd_bddefctrlstrtgy_dyform entity key. checkDataIntegrity walks each row
 * of the entity's entryentity collection and reads the same seven row fields that the grid form
 * plugin edits and checks.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class BdDefCtrlStrtgySaveValidator extends AbstractValidator {
    public BdDefCtrlStrtgySaveValidator() {
       // The key binds this validator to the dynamic form entity, not to the bd_bddefctrlstrtgy
       // records themselves.
       this.setEntityKey("bd_bddefctrlstrtgy_dyform");
    }
    private  void checkDataIntegrity(ExtendedDataEntity dataEntity){
        // The entry is read by name and cast to a collection, with one DynamicObject per grid row.
        DynamicObjectCollection entryCllct=(DynamicObjectCollection)dataEntity.getObjectByName("entryentity");
        for (DynamicObject dObj:entryCllct) {
            Object baseDataId=dObj.get("basedataid");
            Object appSystem=dObj.get("appsystem");
            Object dataType=dObj.get("datatype");
            Object defaultCtrlStrategy=dObj.get("defaultctrlstrategy");
            Object defaultCtrlMode=dObj.get("defaultctrlmode");
            Object isAllowUpdate=dObj.get("isallowupdate");
            Object isSystem=dObj.get("issystem");
        }
    }
    private  void checkBaseDataUniqueness(ExtendedDataEntity dataEntity){

    }
    @Override
    public void validate() {
    }
}
