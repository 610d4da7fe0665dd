// Stand-in for the platform: ServiceLookup.
package kd.bos.service.lookup;

import kd.bos.host.Services;
import kd.bos.service.DispatchService;

/** The services of an app; every app reaches the host's registered services. */
public class ServiceLookup {
    @SuppressWarnings("unchecked")
    public static <T> T lookup(Class<T> type, String appId) {
        if (type == DispatchService.class) {
            return (T) (DispatchService) (prefix, name, method, args) -> {
                Object service = Services.get(name);
                if (service == null) {
                    throw new IllegalArgumentException("service not registered: " + name);
                }
                return Services.invoke(service, method, args);
            };
        }
        return (T) Services.get(type.getName());
    }
}
