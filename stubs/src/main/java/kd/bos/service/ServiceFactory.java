// Stand-in for the platform: the registered service behind an interface.
package kd.bos.service;

import kd.bos.host.Services;

public class ServiceFactory {

    public static Object getService(Class<?> serviceInterface) {
        return Services.get(serviceInterface.getName());
    }

    public static Object getService(String serviceName) {
        return Services.get(serviceName);
    }
}
