/*
 * Checks each city's number against FNumber and its name against FName in T_BD_City through
 * BaseDataUtils.checkUniqueness, adding an "already exists" message when that call returns true.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bd.assistant.plugin.util.BaseDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CityEditPageSaveValidator extends AbstractValidator {

    @Override
    public void validate() {

        for (final ExtendedDataEntity dataEntity : dataEntities) {

            String number = (String) dataEntity.getObjectByName("number");
            if (BaseDataUtils.checkUniqueness("FNumber", number, "T_BD_City")) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("编码已存在!", "CityEditPageSaveValidator_0", "bos-bd-opplugin", new Object[0]));
            }
            // The name check runs even after a number hit, so one city can get both messages.
            String name = (String) dataEntity.getObjectByName("name");
            if (BaseDataUtils.checkUniqueness("FName", name, "T_BD_City")) {
                this.addMessage(dataEntity,
                        ResManager.loadKDString("名称已存在!", "CityEditPageSaveValidator_1", "bos-bd-opplugin", new Object[0]));
            }
        }
    }
}
