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

    static {
        // a multi-language text is given as its text (the current language's) or as {"zh_CN": …}, also inside an object
        com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance().putDeserializer(kd.bos.dataentity.entity.ILocaleString.class,
                new com.alibaba.fastjson.parser.deserializer.ObjectDeserializer() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public <T> T deserialze(com.alibaba.fastjson.parser.DefaultJSONParser parser, Type type, Object fieldName) {
                        Object v = parser.parse();
                        kd.bos.dataentity.entity.LocaleString text = new kd.bos.dataentity.entity.LocaleString();
                        if (v instanceof Map) {
                            ((Map<?, ?>) v).forEach((k, x) -> text.put(String.valueOf(k), String.valueOf(x)));
                        } else if (v != null) {
                            text.setLocaleValue(v.toString());
                        }
                        return v == null ? null : (T) text;
                    }

                    @Override
                    public int getFastMatchToken() {
                        return 0;
                    }
                });
    }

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
                kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p = o.getDataEntityType().getProperty(String.valueOf(e.getKey()));
                if (p != null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.MULTIREF
                        && e.getValue() instanceof java.util.List) {
                    // a multi-reference by the ids it refers to
                    o.set(p.getName(), FormModel.multiRefRows(p, ((java.util.List<?>) e.getValue()).toArray()));
                } else if (!"$entity".equals(e.getKey())) {
                    o.set(String.valueOf(e.getKey()), e.getValue());
                }
            }
            return o;
        }
        // an array or list of data entities (or of arrays of them): each item converted
        Type itemType = type instanceof Class && ((Class<?>) type).isArray() ? ((Class<?>) type).getComponentType()
                : type instanceof java.lang.reflect.ParameterizedType && ((java.lang.reflect.ParameterizedType) type).getRawType() == java.util.List.class
                ? ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments()[0] : null;
        if (arg instanceof java.util.List && itemType != null && itemType.getTypeName().startsWith("kd.bos.dataentity.entity.DynamicObject")) {
            java.util.List<Object> items = new java.util.ArrayList<>();
            for (Object item : (java.util.List<?>) arg) {
                items.add(entityArgument(item, itemType));
            }
            return type instanceof Class ? items.toArray((Object[]) java.lang.reflect.Array.newInstance((Class<?>) itemType, 0)) : items;
        }
        // a text for a host type of named values: its constant of that name, else what its static method taking a text gives
        if (arg instanceof String && type instanceof Class && ((Class<?>) type).getName().startsWith("kd.") && !((Class<?>) type).isEnum()) {
            try {
                for (java.lang.reflect.Field f : ((Class<?>) type).getFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == type && f.getName().equals(arg)) {
                        return f.get(null);
                    }
                }
                for (Method m : ((Class<?>) type).getMethods()) {
                    if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && m.getReturnType() == type
                            && java.util.Arrays.equals(m.getParameterTypes(), new Class<?>[] {String.class})) {
                        return m.invoke(null, arg);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(arg + " is no " + type.getTypeName(), e);
            }
        }
        // an object for a bean of the host or a part: each key names a property of it (so overloads taking other beans are told apart)
        if (arg instanceof Map && type instanceof Class && ((Class<?>) type).getName().startsWith("kd.") && !Map.class.isAssignableFrom((Class<?>) type)) {
            for (Object key : ((Map<?, ?>) arg).keySet()) {
                if (java.util.Arrays.stream(((Class<?>) type).getMethods()).noneMatch(m -> m.getName().equalsIgnoreCase("set" + key))) {
                    throw new IllegalArgumentException(type.getTypeName() + " has no property " + key);
                }
            }
        }
        return TypeUtils.cast(arg, type, null);
    }

    /** Calls the method with this name and number of arguments, converting each argument to its parameter type. */
    public static Object invoke(Object target, String method, Object[] args) {
        Object[] a = args == null ? new Object[0] : args;
        Exception last = null;
        Method[] methods = target.getClass().getMethods();
        // overloads are tried by how well the arguments fit: parameters they already are first, Object (anything converts to it) last
        java.util.Arrays.sort(methods, java.util.Comparator.comparingInt(m -> {
            int cost = 0;
            for (int i = 0; i < m.getParameterCount() && i < a.length; i++) {
                Class<?> t = m.getParameterTypes()[i];
                cost += t == Object.class ? 2 : a[i] == null || org.apache.commons.lang3.ClassUtils.isAssignable(a[i].getClass(), t) ? 0 : 1;
            }
            return cost;
        }));
        for (Method m : methods) {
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
