// Stand-in for the platform: the facade of the registered internationalisation service (IInteService).
package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.service.ServiceFactory;

/**
 * Each method fetches the IInteService from ServiceFactory on every call and passes its arguments
 * straight through.
 */
public class InteServiceHelper {

    private static IInteService service() {
        return ServiceFactory.getService(IInteService.class);
    }

    public static DynamicObject getUserTimezone(Long userId) {
        return service().getUserTimezone(userId);
    }

    public static DynamicObject getSysTimezone() {
        return service().getSysTimezone();
    }

    public static void saveUserTimezone(Long userId, DynamicObject timezone) {
        service().saveUserTimezone(userId, timezone);
    }

    public static DynamicObject getOrgTimezone(Long orgId) {
        return service().getOrgTimezone(orgId);
    }

    public static void saveOrgTimezone(long orgId, DynamicObject timezone) {
        service().saveOrgTimezone(orgId, timezone);
    }
}
