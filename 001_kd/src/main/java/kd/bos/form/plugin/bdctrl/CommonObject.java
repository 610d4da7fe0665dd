/*
 * Carries one query result, such as a tree node, control view or control strategy: an id, a name,
 * and any number of extra values under string keys. putObject stores an extra value, and getObject
 * returns it, or null for an absent key.
 */
package kd.bos.form.plugin.bdctrl;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用对象：界面树节点、控制视图、控制策略等查询结果的封装，id、名称及其他附加值
 */
public class CommonObject {

    private String id;

    private String name;

    private final Map<String, Object> objects = new HashMap<>(4);

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void putObject(String key, Object value) {
        objects.put(key, value);
    }

    public Object getObject(String key) {
        return objects.get(key);
    }
}
