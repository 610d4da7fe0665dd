// Stand-in for the platform: DispatchService.
package kd.bos.service;

/** Calls a method of a registered service by the service's name. */
public interface DispatchService {
    Object invoke(String factoryQualifiedPrefix, String appServiceName, String methodName, Object... paras);
}
