/*
 * Attaches CountryDeleteValidator to the operation, so every country in it is checked for
 * administrative divisions that reference it.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * <p>
 * 国家地区删除校验
 * </p>
 */
public class CountryDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CountryDeleteValidator());
    }
}
