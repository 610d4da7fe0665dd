// Stand-in for the platform: the code-rule facade; it asks the registered code-rule service, and with none registered there is no number.
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;

public class CodeRuleServiceHelper {

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        Object service = Services.get("CodeRuleService");
        return service == null ? null : (String) Services.invoke(service, "getNumber", new Object[] {entityNumber, dataEntity, orgId});
    }
}
