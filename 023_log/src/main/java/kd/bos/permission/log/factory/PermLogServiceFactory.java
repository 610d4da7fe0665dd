/*
 * Resolves permission-log services by name. putService records a service name against an
 * implementation class name in a shared static map, and getService looks that name up and returns
 * the singleton that TypesContainer holds or registers for that class. A name must be put before
 * it is fetched; otherwise a RuntimeException is thrown, with a localized message naming the
 * service and the current app.
 */
package kd.bos.permission.log.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class PermLogServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    private static Log log = LogFactory.getLog("PermLogServiceFactory");

    /**
     * Keys on the simple class name, so two types with the same simple name in different packages
     * resolve to the same map entry.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static void putService(String serviceName, String serviceImpl) {
        serviceMap.put(serviceName, serviceImpl);
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现在%s未找到",
                    "ServiceFactory_0", "bos-permission-log", new Object[0]),
                    serviceName, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    public static Object getServiceByClassName(String className) {
        // Bypasses the map entirely; only an empty class name is rejected, with the same message
        // as an unknown service name.
        if (StringUtils.isEmpty(className)) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现在%s未找到",
                    "ServiceFactory_0", "bos-permission-log", new Object[0]),
                    className, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
