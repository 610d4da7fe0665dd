/*
 * Stores values in a form's page cache as strings and reads them back. A code-rule DynamicObject
 * is kept under one fixed key through the platform serializer, while lists, sets and queues are
 * kept as fastjson arrays under keys the caller chooses. The add methods read the cached array,
 * append the new values and write the whole merged array back, so each call rewrites the entry.
 * The get methods build a fresh collection from the array, or an empty one when the key holds
 * nothing. A key must be written and read with the same method pair, because each pair uses its
 * own string format.
 */
package kd.bos.coderule.newedit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;

import org.apache.commons.collections4.CollectionUtils;

public class PageCacheUtil {

    /**
     * Page-cache key used by both getDynamicObjectFromPageCache and injectDynamicObjectToPageCache
     * for the serialized code rule.
     */
    public static final String DYNAMIC_OBJECT="coderule_cache_dynamicObject";

    /**
     * 从formplugin的pagecache中读取缓存的编码规则并返回为DynamicObject类型
     * @param abstractFormPlugin formplugin实体类
     * @return 返回pagecache中缓存的DynamicObject格式的编码规则
     */
    public static DynamicObject getDynamicObjectFromPageCache(AbstractFormPlugin abstractFormPlugin){
        // A blank value shows a tip and returns null.
        String dynamicObjectStr = abstractFormPlugin.getPageCache().get(DYNAMIC_OBJECT);
        if(StringUtils.isBlank(dynamicObjectStr)){
            abstractFormPlugin.getView()
                    .showTipNotification(ResManager.loadKDString("页面缓存出错。", "PageCacheUtil_1", "bos-coderule-formplugin"));
            return null;
        }
        // The string is deserialized against the bos_coderule entity type, and only element 0 is
        // returned. This matches the one-element array written by injectDynamicObjectToPageCache.
        Object[] dynamicObjects = DynamicObjectSerializeUtil.deserialize(dynamicObjectStr, EntityMetadataCache.getDataEntityType("bos_coderule"));
        return (DynamicObject) dynamicObjects[0];
    }

    /**
     * 将编码规则(DynamicObject)序列化后存入pagecache
     */
    public static void injectDynamicObjectToPageCache(AbstractFormPlugin abstractFormPlugin, DynamicObject dynamicObject){
        // Wraps the object in a one-element array, serializes it with the object's own entity
        // type, and replaces whatever the key held before.
        abstractFormPlugin.getPageCache().put(DYNAMIC_OBJECT , DynamicObjectSerializeUtil.serialize(new Object[]{dynamicObject}, dynamicObject.getDataEntityType()));
    }

    /**
     * 将list格式转换为特定json格式并存入IPageCache中
     * @param pageCache pagecache全局
     * @param key 存入时的key
     * @param values 要存入的数据的数组
     * @param tClass 存入数据的类型
     */
    public static <T> void addListToPageCache(IPageCache pageCache, String key, List<T> values, Class<T> tClass){
        // A null or empty list returns at once, so the cached value stays as it was and no empty
        // array is written.
        if(CollectionUtils.isEmpty(values)){
            return;
        }

        List<T> list = new ArrayList<>(8);
        String setStr = pageCache.get(key);
        if(StringUtils.isNotEmpty(setStr)){
            // Cached JSON is parsed as elements of tClass and copied into a mutable list before
            // the merge. Duplicates are kept, so adding [a] to a cached [a,b] stores [a,b,a].
            List<T> objects = JSON.parseArray(setStr, tClass);
            list = new ArrayList<>(objects);
        }

        //将原有List中的值与新加的list中的值进行合并
        list.addAll(values);

        //将合并后的list转为json格式的字符串并存入IPageCache中
        pageCache.put(key, JSON.toJSONString(list));
    }

    /**
     * 从pagecache中获取String格式的json转List格式
     * @param pageCache pagecache全局
     * @param key 存入时的key
     * @param tClass 要获取并返回的数据的类型
     * @return json转换回来的list
     */
    public static <T> List<T> getListFromPageCache(IPageCache pageCache, String key, Class<T> tClass){
        // When the key holds no string, the empty list created here is what the caller gets.
        List<T> list = new ArrayList<>(8);
        String setStr = pageCache.get(key);
        if(StringUtils.isNotEmpty(setStr)){
            List<T> objects = JSON.parseArray(setStr, tClass);
            list = new ArrayList<>(objects);
        }
        return list;
    }

    /**
     * 将new出来的set格式转换为特定json格式并存入IPageCache中
     * @param pageCache pagecache全局
     * @param key 存入时的key
     * @param values 要存入的数据的数组
     */
    public static void addSetToPageCache(IPageCache pageCache, String key, Set<Object> values){
        if(CollectionUtils.isEmpty(values)){
            return;
        }

        // LinkedHashSet keeps first-insertion order and drops repeats. Adding {b,c} to a cached
        // [a,b] stores [a,b,c].
        LinkedHashSet<Object> set = new LinkedHashSet<>(8);
        String setStr = pageCache.get(key);
        if(StringUtils.isNotEmpty(setStr)){
            // Elements are parsed as plain Object, so after the round trip each value has whatever
            // runtime type fastjson produces for it, not necessarily the type that was added.
            List<Object> objects = JSON.parseArray(setStr, Object.class);
            set = new LinkedHashSet<>(objects);
        }

        //将原有set中的值与新加的set中的值进行合并
        set.addAll(values);

        //将合并后的set转为json格式的字符串并存入IPageCache中
        pageCache.put(key, JSON.toJSONString(set));
    }

    /**
     * 从pagecache中获取String格式的json转set格式
     * @param pageCache pagecache全局
     * @param key 存入时的key
     * @return json转换回来的set
     */
    public static LinkedHashSet<Object> getSetFromPageCache(IPageCache pageCache, String key){
        // Mirrors addSetToPageCache: the cached array becomes an ordered set, and an absent key
        // gives an empty one.
        LinkedHashSet<Object> set = new LinkedHashSet<>(8);
        String setStr = pageCache.get(key);
        if(StringUtils.isNotEmpty(setStr)){
            List<Object> objects = JSON.parseArray(setStr, Object.class);
            set = new LinkedHashSet<>(objects);
        }
        return set;
    }

    /**
     * 将queue格式转换为特定json格式进行缓存
     * @param pageCache pagecache全局
     * @param key 存入时的key
     * @param values 要存入的数据的数组
     */
    public static void putQueueToPageCache(IPageCache pageCache, String key, Queue<Object> values){
        // Unlike the add methods, this ignores any cached content and overwrites the key with the
        // given queue alone. An empty or null queue writes nothing, so the old value stays.
        if(CollectionUtils.isEmpty(values)){
            return;
        }
        pageCache.put(key, JSON.toJSONString(values));
    }

    /**
     * 从pagecache中获取json格式的值并转为queue返回
     */
    public static Queue<Object> getQueueFromPageCache(IPageCache pageCache, String key){
        // The JSON array is read in order into a LinkedList, so the head of the returned queue is
        // the head of the queue that was stored.
        String json = pageCache.get(key);
        if(StringUtils.isNotEmpty(json)){
            List<Object> objects = JSON.parseArray(json, Object.class);
            return new LinkedList<>(objects);
        }else{
            return new LinkedList<>();
        }
    }
}
