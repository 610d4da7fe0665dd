// Stand-in for the platform: the older code-rule facade; it goes to the same code-rule service as kd.bos.servicehelper.coderule.CodeRuleServiceHelper.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    /** Whether a code rule applies to the entity's data. */
    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        return kd.bos.servicehelper.coderule.CodeRuleServiceHelper.isExist(entityNumber, dataEntity, orgId);
    }
}
