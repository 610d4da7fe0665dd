/*
 * Builds lookup maps over business app records: display names keyed by app or master id,
 * extension-to-original app links, and per-app cloud records. getAllAppIdNameMap works on the full
 * app list from the dev portal service. The other three methods load the bos_devportal_bizapp
 * entity through the cached business data service, so they see whatever that cache holds. The
 * methods share no state and can be called in any order.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

/**
 * 应用助手
 * 
 */
public class AppHelper {

    /**
      * 获取所有应用信息
      * @return Map<String, String>
      */
    public static Map<String, String> getAllAppIdNameMap() {
        DynamicObjectCollection allBizApps = BizAppServiceHelp.getAllBizApps();
        if(null == allBizApps || allBizApps.isEmpty()){
            return  new HashMap<>(1);
        }

        // Collects every parentid so that apps that are parents of another app can be skipped;
        // only apps that no other app names as parent get an entry.
        List<String> allParentIds = allBizApps.stream().map(dobj -> dobj.getString("parentid")).collect(Collectors.toList());
        final Map<String, String> map = new HashMap<>(allBizApps.size());
        allBizApps.stream()
        .filter(x -> !allParentIds.contains(x.getString("id")))
        .forEach(dobj -> {
            String id = dobj.getString("id");
            String name = dobj.getString("name");
            String masterid = dobj.getString("masterid");
            // An app with a master id is stored under the master id, so extension apps sharing one
            // master overwrite each other. For example, apps A and B with master M leave one
            // entry, M mapped to the name of whichever came last.
            if (StringUtils.isEmpty(masterid)) {
                map.put(id, name);
            } else {
                map.put(masterid, name);
            }
        });

        return  map;
    }

    /**
      * 获取扩展应用与原始应用关联关系
      * @return Map<String, String>
      */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> map = new HashMap<>();
        Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, masterid", null);
        for (DynamicObject dObj : appInfoMap.values()) {
            String id = dObj.getString("id");
            String masterid = dObj.getString("masterid");
            // Original apps map to themselves and extensions map to their master, so any id
            // resolves to an original id in one lookup. For example, id X with master M gives X ->
            // M.
            if (StringUtils.isEmpty(masterid)) {
                map.put(id, id);
            } else {
                map.put(id, masterid);
            }
        }
        return  map;
    }

        /**
         * 获取云的信息
         */
        public static Map<String, DynamicObject> getAllCloudMap() {
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, bizcloud", null);

            if (CollectionUtils.isEmpty(appInfoMap)) {
                return new HashMap<>(1);
            }
            Map<String, DynamicObject> map = new HashMap<>(appInfoMap.size());
            for (Map.Entry<Object, DynamicObject> m : appInfoMap.entrySet()) {
                // Casting the key throws ClassCastException if the cache keys an app by anything
                // other than a String.
                map.put((String) m.getKey(), m.getValue());
            }

            return map;
        }
        public static Map<String, DynamicObject> getCloudMap(List<String> appList){
            if (CollectionUtils.isEmpty(appList)) {
                return new HashMap<>(1);
            }
            QFilter filter = new QFilter("id", "in", appList);
            Map<Object, DynamicObject> appInfoMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id, bizcloud", new QFilter[]{filter});
            Map<String, DynamicObject> map = new HashMap<>(appList.size());
            for(String appId:appList){
                // Requested ids missing from the loaded result still get an entry, with a null
                // value, so the map has one key per distinct requested id.
                DynamicObject dynamicObject =  appInfoMap.get(appId);
                map.put(appId, dynamicObject);
            }
            return map;
        }

}
