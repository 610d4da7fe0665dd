/*
 * Reads organisation and organisation-pattern data for the permission cache. Org records come from
 * the cached "bos_org" loader and become Org models or id-to-name maps. Pattern records come from
 * "bos_org_pattern" through a direct load. Org ids can also be taken as the union of two getAllOrg
 * lookups.
 */
package kd.bos.permission.cache.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.model.OrgPattern;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * <p>组织 处理类</p>
 *
 */
public class OrgHelper {

    /**
     * 获取全量组织的id<br>
     * 行政组织 和 业务单元
     * @return java.util.Set<java.lang.Long>
     */
    public static Set<Long> getOrgIdSet0115() {
        // A set is used so that an id returned by both getAllOrg lookups appears only once.
        Set<Long> set = new HashSet<>(8);

        List<Long> allOrgList01 = OrgUnitServiceHelper.getAllOrg("01");
        if (!CollectionUtils.isEmpty(allOrgList01)) {
            set.addAll(allOrgList01);
        }

        List<Long> allOrgList15 = OrgUnitServiceHelper.getAllOrg("15");
        if (!CollectionUtils.isEmpty(allOrgList15)) {
            set.addAll(allOrgList15);
        }

        return set;
    }

    /**
     * 获取全部的组织信息<br>
     * bos_org
     * @return java.util.Map<java.lang.Long,kd.bos.permission.cache.model.Org>
     */
    public static Map<Long, Org> getAllOrgMap() {
        Map<Object,DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);

        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }

        Map<Long, Org> map = new HashMap<>(loadMap.size());

        for (Map.Entry<Object,DynamicObject> loadMapOne : loadMap.entrySet()) {
            // The cache key is cast to Long directly, so the org map keys are the loader's own
            // ids. Entries with a null record are skipped.
            Long key = (Long) loadMapOne.getKey();
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                continue;
            }

            String number = value.getString("number");
            String name = value.getString("name");
            Org orgDo = new Org(key, number, name);

            map.put(key, orgDo);
        }

        return map;
    }

    /**
     * 获取组织<br>
     * bos_org
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    public static Map<String, String> getAllOrgNameMap() {
        Map<Object,DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", null);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }

        Map<String, String> map = new HashMap<>(loadMap.size());

        for (Map.Entry<Object,DynamicObject> loadMapOne : loadMap.entrySet()) {
            // Keys are turned into strings here. An org with a null record still gets an entry,
            // with an empty name.
            String key = String.valueOf(loadMapOne.getKey());
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                map.put(key, "");
                continue;
            }

            map.put(key, value.getString("name"));
        }

        return map;
    }

    /**
     * 获取组织<br>
     * bos_org
     * @return java.util.Map<java.lang.Long,kd.bos.permission.cache.model.Org>
     */
    public static Map<Long, Org> getOrgMap(List<Long> orgIdList) {
        // An empty id list returns an empty map without a query. Passing it through would have
        // meant querying with an empty IN filter.
        if (CollectionUtils.isEmpty(orgIdList)) {
            return new HashMap<>(1);
        }

        // Only the requested ids are loaded. Ids with no org record are simply absent from the
        // result.
        QFilter idFilter = new QFilter("id", "in", orgIdList);
        QFilter[] filters = new QFilter[]{idFilter};

        Map<Object,DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id, number, name", filters);
        if (CollectionUtils.isEmpty(loadMap)) {
            return new HashMap<>(1);
        }

        Map<Long, Org> map = new HashMap<>(loadMap.size());

        for (Map.Entry<Object,DynamicObject> loadMapOne : loadMap.entrySet()) {
            Long key = (Long) loadMapOne.getKey();
            DynamicObject value = loadMapOne.getValue();
            if (null == value) {
                continue;
            }

            String number = value.getString("number");
            String name = value.getString("name");
            Org orgDo = new Org(key, number, name);

            map.put(key, orgDo);
        }

        return map;
    }

    /**
     * 获取组织视图<br>
     * 或 组织模式 bos_org_pattern
     * @return java.util.Map<java.lang.String,kd.bos.permission.cache.model.OrgPattern>
     */
    public static Map<String, OrgPattern> getOrgPatternMap() {
        // Pattern records use the direct load with no filter, so all patterns are read. The map is
        // keyed by the id as a string.
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return new HashMap<>(1);
        }

        Map<String, OrgPattern> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            String id = x.getString("id");
            String number = x.getString("number");
            String patterntype = x.getString("patterntype");
            String name = x.getString("name");

            OrgPattern orgDo = new OrgPattern(id, number, patterntype, name);

            map.put(id, orgDo);
        });

        return map;
    }

    /**
     * 获取组织视图类型<br>
     * 或 组织模式 bos_org_pattern
     * @return java.util.Map<java.lang.String,java.lang.String>
     */
    public static Map<String, String> getOrgPatternTypeMap() {
        DynamicObject[] arr = BusinessDataServiceHelper.load("bos_org_pattern", "id, number, name, patterntype", null);
        if (null == arr || 0 == arr.length) {
            return new HashMap<>(1);
        }

        Map<String, String> map = new HashMap<>(arr.length);
        Arrays.stream(arr).forEach(x -> {
            // The id is read as a long and then turned into a string, so keys match the decimal
            // form of the pattern id.
            long id = x.getLong("id");
            String patterntype = x.getString("patterntype");
            map.put(String.valueOf(id), patterntype);
        });

        return map;
    }
}
