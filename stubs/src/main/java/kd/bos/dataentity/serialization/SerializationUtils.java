// Stand-in for the platform: JSON (de)serialization.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    /** The object as JSON; an object met twice (a node that is also another's child) is written out again, not as a reference; map keys are text. */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, DATA_ENTITIES, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect,
                com.alibaba.fastjson.serializer.SerializerFeature.WriteNonStringKeyAsString);
    }

    /** Data entities are written as their values by property: a reference as its id, a multi-language text by language (empty: {}), a date as yyyy-MM-dd HH:mm:ss. */
    private static final com.alibaba.fastjson.serializer.SerializeConfig DATA_ENTITIES = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        DATA_ENTITIES.put(kd.bos.dataentity.entity.DynamicObject.class, (serializer, object, fieldName, fieldType, features) -> {
            kd.bos.dataentity.entity.DynamicObject o = (kd.bos.dataentity.entity.DynamicObject) object;
            java.util.Map<String, Object> values = new java.util.LinkedHashMap<>();
            for (kd.bos.dataentity.metadata.dynamicobject.DynamicProperty p : o.getDataEntityType().getProperties()) {
                Object v = p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.REF ? o.getRefId(p.getName()) : o.get(p.getName());
                if (v == null && p.getKind() == kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind.LOCALE) {
                    // a multi-language text always holds its (maybe empty) texts by language
                    v = new kd.bos.dataentity.entity.LocaleString();
                }
                values.put(p.getName(), v instanceof java.util.Date ? new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v) : v);
            }
            serializer.write(values);
        });
    }

    /** The object the JSON text holds; like the platform's reader, text after the first JSON value is not read. */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        if (cls == java.util.List.class || cls == java.util.Map.class) {
            // read as a plain list or map, the objects and arrays inside are plain maps (in their order) and lists
            com.alibaba.fastjson.parser.DefaultJSONParser parser = new com.alibaba.fastjson.parser.DefaultJSONParser(json,
                    com.alibaba.fastjson.parser.ParserConfig.getGlobalInstance(),
                    JSON.DEFAULT_PARSER_FEATURE | com.alibaba.fastjson.parser.Feature.OrderedField.mask);
            return cls.cast(plain(parser.parseObject(cls)));
        }
        com.alibaba.fastjson.parser.DefaultJSONParser parser = new com.alibaba.fastjson.parser.DefaultJSONParser(json);
        return parser.parseObject(cls);
    }

    private static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object v : (java.util.List<?>) value) {
                list.add(plain(v));
            }
            return list;
        }
        return value;
    }

    /** The list a JSON array holds, each item of the class; null for null or empty text. */
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, cls);
    }
}
