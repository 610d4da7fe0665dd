/*
 * Loads every industry record of "bos_devp_industry" through the cache-backed loader and returns a
 * map from industry id to industry name.
 */
package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * <p>行业 辅助工具类</p>
 *
 */
public class IndustryHelper {
    /**
     * 获取行业信息<br>
     * bos_devp_industry 行业
     * @return Map<Long,String>
     */
    public static Map<Long, String> getAllIndustryInfo() {
        // The empty filter array passes no conditions, so every cached industry row is returned.
        Map<Object,DynamicObject> industries = BusinessDataServiceHelper.loadFromCache("bos_devp_industry",
                "id, name", new QFilter[0]);

        Map<Long, String> industryMap = new HashMap<>(industries.size());

        for(Map.Entry<Object,DynamicObject> entry : industries.entrySet()) {
            DynamicObject industry = entry.getValue();

            Long industryId = industry.getLong("id");// 行业id

            String industryName = industry.getString("name");// 行业名称
            // Ids are read with getLong, so the result keys are Long whatever key type the cache
            // map uses.
            industryMap.put(industryId, industryName);
        }

        return industryMap;
    }
}
