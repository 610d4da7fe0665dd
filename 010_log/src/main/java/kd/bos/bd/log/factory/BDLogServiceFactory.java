/*
 * Resolves a log service interface to an implementation class name and obtains the instance
 * through TypesContainer. The name-to-class map starts with one default entry and can be
 * overridden at runtime through putService. A name with no entry is logged and raised as a
 * RuntimeException.
 */
package kd.bos.bd.log.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BDLogServiceFactory {

    /**
     * Holds the service name to fully qualified implementation class name mapping. It is static,
     * so every caller of this factory shares it.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    private static Log log = LogFactory.getLog("BDLogServiceFactory");

    static {
        serviceMap.put("IBDLogService", "kd.bos.bd.log.service.impl.BDLogServiceImpl");
    }

    /**
     * 获取服务，默认实现
     * @param clazz 接口定义
     * @return 实例对象
     */
    public static <T>T getService(Class<T> clazz){
        // The key is the interface's simple name, so two interfaces with the same simple name in
        // different packages share one entry.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 重写实现
     * @param serviceName 服务名
     * @param serviceImpl 实现类，全路径
     */
    public static void putService(String serviceName,String serviceImpl){
        // Replaces any existing entry, including the default IBDLogService mapping, for all later
        // lookups.
        serviceMap.put(serviceName,serviceImpl);
    }

    /**
     * 获取 服务实现类
     * 服务名称取接口名，例如接口名为：IBDLogService，则服务名为：IBDLogService
     * @param serviceName 服务名称
     * @return 接口实现类
     */
    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        if(className == null){
            String appName = Instance.getAppName();
            String message = String.format(ResManager.loadKDString( "%s对应的服务实现在%s未找到", "ServiceFactory_0", "bos-mservice-bdlog" ), serviceName,appName);
            log.error("BDLogServiceFactory.getService error,{}", message);
            throw new RuntimeException(message);
        }

        // Only the class name string reaches TypesContainer, so the class must be loadable by that
        // name.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
