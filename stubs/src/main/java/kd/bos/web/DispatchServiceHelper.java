// Stand-in for the platform: calls a method of a registered service by the service's name.
package kd.bos.web;

import kd.bos.host.Services;

public class DispatchServiceHelper {

    public static Object invokeBOSService(String serviceName, String methodName, Object... args) {
        Object service = Services.get(serviceName);
        if (service == null) {
            throw new IllegalArgumentException("service not registered: " + serviceName);
        }
        return Services.invoke(service, methodName, args);
    }
}
