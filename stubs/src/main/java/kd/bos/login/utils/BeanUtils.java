// Stand-in for the platform: the login's beans, created by class name.
package kd.bos.login.utils;

import kd.bos.host.Registry;

public class BeanUtils {

    public static Object getBean(String className) {
        return Registry.create(className);
    }
}
