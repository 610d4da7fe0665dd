/*
 * For each country in the batch, loads the ids of administrative divisions whose country is that
 * country's primary key. It records an error for the country when at least one such division
 * exists.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CountryDeleteValidator extends AbstractValidator {

    /**
     * 行政区划单据key
     */
    private static final String ENTITY_TYPE_ADMINDIVISION = "bd_admindivision";

    @Override
    public void validate() {
        // When one country has divisions, an error is added for it and the check moves on.
        // Countries later in the batch are also checked.
        for (final ExtendedDataEntity dynamicObject : dataEntities) {
            Object pkValue = dynamicObject.getDataEntity().getPkValue();
            QFilter countryFilter = new QFilter("country", "=", pkValue);
            QFilter[] filters = { countryFilter };
            // Only the id field is loaded, which is enough to tell whether any division references
            // the country.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_TYPE_ADMINDIVISION, "id", filters);
            if (dynamicObjects != null && dynamicObjects.length > 0) {
                // A null or empty result, or a null first element, records no error for that
                // country.
                if (dynamicObjects[0] != null) {
                    this.addErrorMessage(dynamicObject,
                            ResManager.loadKDString("有行政区划的国家不能被删除!", "CountryDeleteValidator_0", "bos-bd-opplugin", new Object[0]));
                    continue;
                }
            }
        }
    }

}
