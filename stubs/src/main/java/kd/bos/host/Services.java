// Stand-in for the platform: reaches registered service classes and calls their methods by name with converted arguments.
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

public final class Services {
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private Services() {
    }

    /** The one instance of the service registered under this name or interface, or null. */
    public static Object get(String nameOrInterface) {
        String cls = Registry.service(nameOrInterface);
        return cls == null ? null : INSTANCES.computeIfAbsent(cls, Registry::create);
    }

    /**
     * An argument for a data-entity parameter given as {"$entity": "name", field: value, ...}: a new
     * object of that entity with the fields set (also in a list or array); any other argument is cast.
     */
    private static Object entityArgument(Object arg, Type type) {
        // a text for a StringBuilder parameter (the process-info buffers of the permission APIs)
        if (type == StringBuilder.class && (arg == null || arg instanceof String)) {
            return new StringBuilder(arg == null ? "" : (String) arg);
        }
        if (arg instanceof Map && ((Map<?, ?>) arg).containsKey("$entity")) {
            kd.bos.dataentity.entity.DynamicObject o = new kd.bos.dataentity.entity.DynamicObject(
                    Orm.type(String.valueOf(((Map<?, ?>) arg).get("$entity"))));
            for (Map.Entry<?, ?> e : ((Map<?, ?>) arg).entrySet()) {
                if (!"$entity".equals(e.getKey())) {
                    o.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
            return o;
        }
        if (arg instanceof java.util.List && (type == kd.bos.dataentity.entity.DynamicObject[].class
                || type.getTypeName().equals("java.util.List<kd.bos.dataentity.entity.DynamicObject>"))) {
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (Object item : (java.util.List<?>) arg) {
                items.add(entityArgument(item, kd.bos.dataentity.entity.DynamicObject.class));
            }
            return type == kd.bos.dataentity.entity.DynamicObject[].class
                    ? items.toArray(new kd.bos.dataentity.entity.DynamicObject[0]) : items;
        }
        return TypeUtils.cast(arg, type, null);
    }

    /** Calls the method with this name and number of arguments, converting each argument to its parameter type. */
    public static Object invoke(Object target, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Exception last = null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(method) || m.getParameterCount() != a.length) {
                continue;
            }
            Type[] types = m.getGenericParameterTypes();
            Object[] converted = new Object[a.length];
            try {
                for (int i = 0; i < a.length; i++) {
                    converted[i] = entityArgument(a[i], types[i]);
                }
            } catch (RuntimeException e) {
                last = e;
                continue;
            }
            try {
                return m.invoke(target, converted);
            } catch (InvocationTargetException e) {
                Throwable c = e.getCause();
                throw c instanceof RuntimeException ? (RuntimeException) c : new IllegalStateException(c);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no method " + method + " with " + a.length + " arguments on "
                + target.getClass().getName() + (last == null ? "" : ": " + last.getMessage()));
    }
}
