// Stand-in for the platform: the registered service behind an interface.
package kd.bos.service;

import kd.bos.host.Services;

public class ServiceFactory {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceInterface) {
        return (T) Services.get(serviceInterface.getName());
    }

    public static Object getService(String serviceName) {
        return Services.get(serviceName);
    }
}
