/*
 * Refuses to import a bank record that a financial institution already points to. It collects the
 * primary keys of all entities being validated, loads in one query the bd_finorginfo rows whose
 * bebank is among those keys, and adds an error with the entity's number to each entity whose key
 * was found.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 金融机构资源引入校验: 已引入过的行名 (金融机构的 bebank 指向它) 不能再次引入.
 */
public class FinOrgResInValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<Object> pks = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            pks.add(dataEntity.getDataEntity().getPkValue());
        }
        // A set, so several institutions on the same bank record mark it only once.
        Set<String> imported = new HashSet<>();
        for (DynamicObject finOrg : BusinessDataServiceHelper.load("bd_finorginfo", "id,bebank",
                new QFilter[] {new QFilter("bebank", "in", pks)})) {
            imported.add(String.valueOf(finOrg.get("bebank")));
        }
        // This second pass runs only after the whole batch's imported set has been loaded.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (imported.contains(String.valueOf(dataEntity.getDataEntity().getPkValue()))) {
                // The message template's %s takes the entity's number, not its key.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("编号%s已引入, 不能重复引入",
                        "FinOrgResInValidator_0", "bos-bd-opplugin"), dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
