/*
 * Serves base-data lookups: whether a column value exists in a table, a user's default org, a
 * province's number and name, and flat lists of tree-node maps for countries, administrative
 * divisions and address categories. Each tree builder loads its rows sorted by number. It then
 * loads the candidate children once and collects the ids they point to into a set. A row is marked
 * a leaf when nothing points at it, so each builder makes two loads however many rows come back.
 */
package kd.bd.assistant.plugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 辅助资料的通用数据方法: 唯一性检查, 用户默认组织, 以及国家地区, 行政区划和地址类别的树节点数据.
 * 树节点数据每个节点一个 Map: id, name, parentid, isleaf ("true" / "false").
 */
public class BaseDataUtils {

    /** 顶级节点的父节点标识 */
    private static final String ROOT_ID = "0";
    /**
     * Field name of the enable flag; every filter on it compares with "1".
     */
    private static final String ENABLE = "enable";

    private BaseDataUtils() {
    }

    /**
     * 表中是否已有该字段值
     * @param fieldName 字段名 (列名)
     * @param value 值
     * @param tableName 表名
     * @return 已存在返回 true
     */
    public static boolean checkUniqueness(String fieldName, String value, String tableName) {
        // fieldName and tableName become part of the SQL text, so they must be a column name and a
        // table name. Only value is passed as a bound parameter. The result is true as soon as one
        // matching row exists.
        return DB.query(DBRoute.basedata, "SELECT 1 FROM " + tableName + " WHERE " + fieldName + " = ?",
                new Object[] {value}, rs -> rs.next());
    }

    /**
     * 用户的默认组织
     * @param userId 用户
     * @return 组织主键
     */
    public static String getUserDefaultOrgID(String userId) {
        // userId must be a decimal number, or Long.parseLong throws NumberFormatException.
        return String.valueOf(UserServiceHelper.getUserDefaultOrgID(Long.parseLong(userId)));
    }

    /**
     * 省份 (行政区划) 的编码与名称: provincenum, provincename; 找不到 (或没有省份: 空文本) 时为空 Map
     */
    public static Map<String, String> getProvinceData(String provinceId) {
        Map<String, String> map = new HashMap<>(2);
        // An empty id means no province and skips the load. A non-numeric id throws at
        // Long.valueOf.
        DynamicObject province = provinceId.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(Long.valueOf(provinceId), "bd_admindivision");
        if (province != null) {
            map.put("provincenum", province.getString("number"));
            map.put("provincename", province.getString("name"));
        }
        return map;
    }

    /** 所有国家地区 */
    public static List<Map<String, String>> getCountryTreeData() {
        return countryNodes(new QFilter[0]);
    }

    /** 可用的国家地区 */
    public static List<Map<String, String>> getCountryTreeDataWithEnabled() {
        return countryNodes(new QFilter[] {new QFilter(ENABLE, "=", "1")});
    }

    /** 指定的可用国家地区 */
    public static List<Map<String, String>> getCountryTreeDataByCountryIdWithEnabled(List<Long> countryIds) {
        // Both filters apply together: a country must be in the list and enabled.
        return countryNodes(new QFilter[] {new QFilter(ENABLE, "=", "1"), new QFilter("id", "in", countryIds)});
    }

    /** 国家地区下的第一级可用行政区划, 父节点为国家地区 */
    public static List<Map<String, String>> getAdminDivisionTreeDataByCountryidWithEnabled(String countryId) {
        // Top divisions of a country are those whose parent is 0 or null, since both mark "no
        // parent". Each returned node gets the country id as its parentid, so it hangs under the
        // country node.
        QFilter filter = new QFilter("country", "=", Long.valueOf(countryId)).and(new QFilter(ENABLE, "=", "1"))
                .and(new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null)));
        return divisionNodes(filter, countryId);
    }

    /** 行政区划下的可用下级行政区划 */
    public static List<Map<String, String>> getAdminDivisionTreeDataWithEnabled(String parentId) {
        QFilter filter = new QFilter("parent", "=", Long.valueOf(parentId)).and(new QFilter(ENABLE, "=", "1"));
        return divisionNodes(filter, parentId);
    }

    /** 地址类别下的下级地址类别, 根节点 "0" 下为顶级地址类别 */
    public static List<Map<String, String>> getAddressCategoryTreeData(String parentId) {
        // Parent "0" stands for the tree root and selects the categories whose parent is 0 or
        // null. Any other parent must be numeric.
        QFilter filter = ROOT_ID.equals(parentId)
                ? new QFilter("parent", "=", 0L).or(new QFilter("parent", "is null", null))
                : new QFilter("parent", "=", Long.valueOf(parentId));
        DynamicObject[] categories = BusinessDataServiceHelper.load("bd_addresscategory", "id,number,name,parent",
                new QFilter[] {filter}, "number");
        // Leafness counts all categories, enabled or not, whereas divisions count only enabled
        // children.
        Set<String> parents = parentIds("bd_addresscategory", null);
        List<Map<String, String>> list = new ArrayList<>(categories.length);
        for (DynamicObject category : categories) {
            String id = String.valueOf(category.getPkValue());
            // For example, category 5 is a leaf unless some category names 5 as its parent.
            list.add(node(id, category.getString("name"), parentId, !parents.contains(id)));
        }
        return list;
    }

    private static List<Map<String, String>> countryNodes(QFilter[] filters) {
        DynamicObject[] countries = BusinessDataServiceHelper.load("bd_country", "id,number,name", filters, "number");
        // A country is a branch when at least one enabled division refers to it. For example, if
        // every division belongs to 1000001, that country gets isleaf "false" and every other
        // country gets "true".
        Set<String> withDivisions = new HashSet<>();
        for (DynamicObject division : BusinessDataServiceHelper.load("bd_admindivision", "id,country",
                new QFilter[] {new QFilter(ENABLE, "=", "1")})) {
            DynamicObject country = division.getDynamicObject("country");
            if (country != null) {
                withDivisions.add(String.valueOf(country.getPkValue()));
            }
        }
        List<Map<String, String>> list = new ArrayList<>(countries.length);
        for (DynamicObject country : countries) {
            String id = String.valueOf(country.getPkValue());
            // Countries always hang directly under the root id "0".
            list.add(node(id, country.getString("name"), ROOT_ID, !withDivisions.contains(id)));
        }
        return list;
    }

    private static List<Map<String, String>> divisionNodes(QFilter filter, String parentId) {
        DynamicObject[] divisions = BusinessDataServiceHelper.load("bd_admindivision", "id,number,name,parent",
                new QFilter[] {filter}, "number");
        // Only enabled children are counted, so a division whose children are all disabled shows
        // as a leaf.
        Set<String> parents = parentIds("bd_admindivision", new QFilter(ENABLE, "=", "1"));
        List<Map<String, String>> list = new ArrayList<>(divisions.length);
        for (DynamicObject division : divisions) {
            String id = String.valueOf(division.getPkValue());
            list.add(node(id, division.getString("name"), parentId, !parents.contains(id)));
        }
        return list;
    }

    private static Set<String> parentIds(String entity, QFilter filter) {
        Set<String> ids = new HashSet<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entity, "id,parent",
                filter == null ? new QFilter[0] : new QFilter[] {filter})) {
            // the parent is a reference (divisions) or the parent's id (address categories)
            Object parent = o.get("parent");
            Object parentId = parent instanceof DynamicObject ? ((DynamicObject) parent).getPkValue() : parent;
            // Parent 0 means "no parent" and is not collected. Keys are kept as strings so they
            // match the ids made with String.valueOf(getPkValue()).
            if (parentId != null && !Long.valueOf(0L).equals(parentId)) {
                ids.add(String.valueOf(parentId));
            }
        }
        return ids;
    }

    /**
     * isleaf is stored as the text "true" or "false", and parentid is the caller's value
     * unchanged.
     */
    private static Map<String, String> node(String id, String name, String parentId, boolean isLeaf) {
        Map<String, String> map = new HashMap<>(4);
        map.put("id", id);
        map.put("name", name);
        map.put("parentid", parentId);
        map.put("isleaf", String.valueOf(isLeaf));
        return map;
    }
}
