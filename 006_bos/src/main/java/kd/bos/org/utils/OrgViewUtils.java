package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织视图（组织结构）的通用方法
 */
public class OrgViewUtils {
    /**
     * 行政组织视图的编码，与云之家同步的组织在此视图中
     */
    private static final String ADMIN_ORG_VIEW_NUMBER = "01";

    /**
     * 组织结构（bos_org_structure）按视图编码过滤
     */
    public static QFilter getOrgViewFilter(String orgViewNumber) {
        return new QFilter("view.number", "=", orgViewNumber);
    }

    /**
     * 组织在行政组织视图中绑定的云之家组织ID：key 组织ID，value 云之家组织ID（未绑定时为空）
     */
    public static Map<Long, String> getOrgYzjId(List<Long> orgIds) {
        return getAdminOrgStructureValue(orgIds, "yzjorgid");
    }

    /**
     * 组织在行政组织视图中的长名称：key 组织ID，value 长名称（以“_”分隔，与云之家部门路径对应）
     */
    public static Map<Long, String> getOrgYzjFullname(List<Long> orgIds) {
        return getAdminOrgStructureValue(orgIds, "fullname");
    }

    private static Map<Long, String> getAdminOrgStructureValue(List<Long> orgIds, String field) {
        Map<Long, String> valueMap = new HashMap<>();
        if (Utils.isListEmpty(orgIds)) {
            return valueMap;
        }
        QFilter[] filters = {getOrgViewFilter(ADMIN_ORG_VIEW_NUMBER), new QFilter("org", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "org," + field, filters);
        for (DynamicObject org : orgCol) {
            valueMap.put(org.getLong("org"), org.getString(field));
        }
        return valueMap;
    }

    /**
     * 新建的组织或组织结构的公共字段：创建人、修改人为当前用户，创建、修改时间为当前时间，启用、已审核
     *
     * @param obj 组织（bos_org）或组织结构（bos_org_structure）
     * @param isStructure 是否组织结构（两者的公共字段相同）
     */
    public static void genCommonField(DynamicObject obj, boolean isStructure) {
        Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
        Date now = Calendar.getInstance().getTime();
        obj.set("creator", userId);
        obj.set("createtime", now);
        obj.set("modifier", userId);
        obj.set("modifytime", now);
        obj.set("enable", "1");
        obj.set("status", "C");
    }
}
