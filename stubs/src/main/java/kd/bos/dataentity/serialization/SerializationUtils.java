// Stand-in for the platform: JSON (de)serialization.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /** The object the JSON text holds; like the platform's reader, text after the first JSON value is not read. */
    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        com.alibaba.fastjson.parser.DefaultJSONParser parser = new com.alibaba.fastjson.parser.DefaultJSONParser(json);
        return parser.parseObject(cls);
    }

    /** The list a JSON array holds, each item of the class; null for null or empty text. */
    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> cls) {
        if (json == null || json.isEmpty()) {
            return null;
        }
        return JSON.parseArray(json, cls);
    }
}
