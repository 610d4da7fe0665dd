// Stand-in for the platform: the code-rule facade; it asks the registered code-rule service, and with none registered there is no number.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Object service = Services.get("CodeRuleService");
        return service == null ? null : (String) Services.invoke(service, "getNumber", new Object[] {entityNumber, dataEntity, orgId});
    }

    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Object service = Services.get("CodeRuleService");
        return service == null ? null : ((kd.bos.coderule.api.ICodeRuleService) service).readNumber(entityNumber, dataEntity, orgId);
    }

    /** count numbers at once; with no code-rule service, none. */
    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        Object service = Services.get("CodeRuleService");
        return service == null ? new String[0] : ((kd.bos.coderule.api.ICodeRuleService) service).getBatchNumber(entityNumber, dataEntity, orgId, count);
    }

    public static boolean isExist(String entityNumber, DynamicObject dataEntity, String orgId) {
        Object service = Services.get("CodeRuleService");
        return service != null && ((kd.bos.coderule.api.ICodeRuleService) service).isExist(entityNumber, dataEntity, orgId);
    }

    public static boolean recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
        Object service = Services.get("CodeRuleService");
        return service != null && ((kd.bos.coderule.api.ICodeRuleService) service).recycleNumber(entityNumber, dataEntity, orgId, number);
    }
}
