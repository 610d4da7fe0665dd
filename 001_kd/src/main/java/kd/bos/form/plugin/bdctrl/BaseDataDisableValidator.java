/*
 * Rejects disabling base data when the operation's "createOrg" option names an organization other
 * than the record's creating organization. Each record's creating organization id comes from a
 * referenced object's primary key or a raw Long value. An error is added only to the records that
 * do not match.
 */
package kd.bos.form.plugin.bdctrl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * <p>
 * 禁用校验. <br>
 * 
 * </p>
 * 
 */
public class BaseDataDisableValidator extends AbstractValidator {
	
    private static Log logger = LogFactory.getLog(BaseDataDisableValidator.class);

	@Override
	public void validate() {
		// The option defaults to "0", which means no organization was supplied; the check below is
		// then skipped for every record.
		String useOrgID = (String) this.getOption().getVariableValue("createOrg", "0");
		String createOrgID = null;
        Object createOrg = null;
	    for (ExtendedDataEntity dynamicObject : dataEntities) {
            createOrgID = "";
            try {
                createOrg = dynamicObject.getDataEntity().get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrgID = ((DynamicObject) createOrg).getPkValue().toString();
                } else if (createOrg instanceof Long) {
                    createOrgID = createOrg.toString();
                }
            } catch (Exception e) {
                // If the creating organization cannot be read, the error is logged and the record
                // is passed over without a validation error.
                logger.error(e.getMessage());
                continue;
            }
            // An empty id, which comes from a null value or a value of any other type, also skips
            // the check for that record.
            if (!StringUtils.isEmpty(createOrgID)) {
                if (!"0".equals(useOrgID) && !createOrgID.equals(useOrgID)) {
                    this.addErrorMessage(dynamicObject, ResManager.loadKDString("当前组织不是基础数据的创建组织，禁用失败。",
                            "BaseDataDisableValidator_0", "bos-form-business",new Object[0]));
                }
            }
	    }
	}
}
