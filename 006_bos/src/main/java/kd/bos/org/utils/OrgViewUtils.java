/*
 * Static helpers over organizations (bos_org) and organization-structure rows (bos_org_structure),
 * where a structure row places an org in one view with a '!'-joined long number and an '_'-joined
 * full name. The query helpers build QFilters on view number and long-number prefixes;
 * getSubOrgIdIncludeGrand reads the long numbers of the given orgs and then finds each row whose
 * long number starts with one of them. Renames go through updateOrgName, which saves the orgs
 * first and then calls updateOrgStructureByBaseInfo for each org to rewrite its structure rows and
 * every row beneath them. The validators return an empty string when the input passes and a
 * message otherwise.
 */
package kd.bos.org.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
        // Filters on the number of the referenced view, so callers can name a view without knowing
        // its id.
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
        // Null or empty input returns an empty map without querying.
        if (Utils.isListEmpty(orgIds)) {
            return valueMap;
        }
        // Only rows of view '01' are read, so an org that has no row in that view has no key in
        // the result.
        QFilter[] filters = {getOrgViewFilter(ADMIN_ORG_VIEW_NUMBER), new QFilter("org", "in", orgIds)};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", "org," + field, filters);
        for (DynamicObject org : orgCol) {
            // Rows are put by org id, so a repeated org id keeps the last row returned.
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
        // The current user id is read from the request context, so creator and modifier are always
        // the same user.
        Long userId = Long.valueOf(RequestContext.get().getCurrUserId());
        // A single timestamp serves both createtime and modifytime, so the two values are equal.
        Date now = Calendar.getInstance().getTime();
        obj.set("creator", userId);
        obj.set("createtime", now);
        obj.set("modifier", userId);
        obj.set("modifytime", now);
        // enable becomes '1' and status 'C' whatever the object held before.
        obj.set("enable", "1");
        obj.set("status", "C");
    }
    /**
     * 长编码自身及其所有上级的长编码（以 ! 分隔），如 A!B!C 得到 A、A!B、A!B!C
     */
    public static List<String> getAllSuperiorLongnumber(String longnumber) {
        List<String> longnumbers = new java.util.ArrayList<>();
        // Null or empty input gives an empty list.
        if (longnumber == null || longnumber.isEmpty()) {
            return longnumbers;
        }
        // Each '!' found ends a prefix: for A!B!C the '!' at index 1 adds A, the one at 3 adds
        // A!B, and the whole string is added last, so the list runs from the top level down.
        int index = longnumber.indexOf('!');
        while (index > 0) {
            longnumbers.add(longnumber.substring(0, index));
            index = longnumber.indexOf('!', index + 1);
        }
        longnumbers.add(longnumber);
        return longnumbers;
    }

    /**
     * 排序码的层级位：排序码 = 层级 * 100000 + 同级序号，同级按序号排列
     */
    private static final int SORT_CODE_LEVEL_BASE = 100000;

    /**
     * 组织在层级中按序号的排序码
     */
    public static int getOrgSortCode(int level, int sort) {
        // Level 2 with sort 3 gives 2 * 100000 + 3 = 200003; sort must stay below 100000 to remain
        // inside its level's range.
        return level * SORT_CODE_LEVEL_BASE + sort;
    }

    /**
     * 新组织的排序码：排在该层级已有组织之后
     */
    public static int getNewOrgSortCode(int level) {
        // Searches rows of the level whose code lies from level * 100000 + 1 up to, but not
        // including, (level + 1) * 100000; for level 2 that is 200001 to 299999. With no such row
        // the result is 200001, otherwise the maximum plus one, so a maximum of 200007 gives
        // 200008.
        int first = getOrgSortCode(level, 1);
        Long max = kd.bos.db.DB.query(kd.bos.db.DBRoute.base,
                "SELECT MAX(fsortcode) FROM t_org_structure WHERE flevel = ? AND fsortcode >= ? AND fsortcode < ?",
                new Object[] {level, first, getOrgSortCode(level + 1, 0)}, rs -> rs.next() ? rs.getObject(1, Long.class) : null);
        return max == null ? first : (int) (max + 1);
    }

    /**
     * 编码是否已被其他组织使用：已使用时返回提示，否则返回空
     */
    public static String isOrgNumberExists(long orgId, String number) {
        // The org's own id is excluded, so re-saving an org with its unchanged number is not
        // reported as a duplicate.
        QFilter[] filters = {new QFilter("number", "=", number), new QFilter("id", "!=", orgId)};
        return QueryServiceHelper.exists("bos_org", filters) ? BaseMessage.getMessage("M00006") : "";
    }

    /**
     * 编码不能包含长编码的分隔符“!”：不合法时返回提示，否则返回空
     */
    public static String isOrgNumberValid(String number) {
        // A null number passes; any '!' anywhere fails, because '!' separates the levels of a long
        // number.
        return number != null && number.contains("!") ? BaseMessage.getMessage("M00009", "!") : "";
    }

    /**
     * 名称不能包含长名称的分隔符“_”：不合法时返回提示，否则返回空
     */
    public static String isOrgNameValid(String name) {
        // A null name passes; any '_' fails, because '_' separates the levels of a full name.
        return name != null && name.contains("_") ? BaseMessage.getMessage("M00010", "_") : "";
    }

    /**
     * 自定义的编码不能是系统预留的整数 1 到 100：是预留编码时提示并返回 true
     */
    public static boolean isNumberUnSupport(IFormView view, String number, boolean isUserDefine) {
        // Only user-defined numbers of 1 to 9 digits after trimming are checked, and the 9-digit
        // cap keeps Integer.parseInt from overflowing; so ' 42 ' and '0042' (value 42) are
        // refused, while '101' and 'A1' pass.
        if (!isUserDefine || number == null || !number.trim().matches("\\d{1,9}")) {
            return false;
        }
        int value = Integer.parseInt(number.trim());
        if (value >= 1 && value <= 100) {
            // The tip is shown on the given view as a side effect, so view must be non-null
            // whenever a reserved number is hit.
            view.showTipNotification(BaseMessage.getMessage("M00066", 1, 100));
            return true;
        }
        return false;
    }

    /**
     * 行政组织视图根组织的长名称，没有根组织时返回空
     */
    public static String getRootOrgFullName() {
        // The root is the row of view '01' whose parent is 0; only a single row is read.
        QFilter[] filters = {getOrgViewFilter(ADMIN_ORG_VIEW_NUMBER), new QFilter("parent", "=", 0L)};
        DynamicObject root = QueryServiceHelper.queryOne("bos_org_structure", "fullname", filters);
        return root == null ? "" : root.getString("fullname");
    }

    /**
     * 长编码的下级组织过滤（长编码以“长编码!”开头），含自身时也包括长编码本身
     */
    public static QFilter genSoleLongNumberFilter(List<String> longNumberList, boolean isIncludeSelf) {
        QFilter filter = null;
        for (String longNumber : longNumberList) {
            // The trailing '!' keeps a sibling with a longer number out: Acme!S01!% matches
            // Acme!S01!E01 but not Acme!S012.
            QFilter one = new QFilter("longnumber", "like", longNumber + "!%");
            if (isIncludeSelf) {
                one = one.or(new QFilter("longnumber", "=", longNumber));
            }
            filter = filter == null ? one : filter.or(one);
        }
        // With an empty list no prefix is built, and a filter on id = 0 is returned instead of
        // null, so callers can always put the result into a filter array.
        return filter == null ? new QFilter("id", "=", 0L) : filter;
    }

    /**
     * 更新组织名称，并按新名称更新其在各视图的组织结构（名称、长名称及下级的长名称）
     */
    public static void updateOrgName(List<Long> orgIds, Map<Long, String> orgNameMap) {
        // The orgs are renamed and saved together before any structure row changes, because
        // updateOrgStructureByBaseInfo reloads each org and reads its saved name.
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org", "id,name", new QFilter[] {new QFilter("id", "in", orgIds)});
        for (DynamicObject org : orgArr) {
            String name = orgNameMap.get(org.getLong("id"));
            // An org missing from the map keeps its name but is still saved, and its structure
            // rows are still rebuilt.
            if (name != null) {
                org.set("name", name);
            }
        }
        SaveServiceHelper.save(orgArr);
        for (DynamicObject org : orgArr) {
            updateOrgStructureByBaseInfo(org.getLong("id"));
        }
    }

    /**
     * 按组织的编码、名称更新其在各视图的组织结构：编码、名称、长编码、长名称，以及下级组织的长编码、长名称
     */
    public static void updateOrgStructureByBaseInfo(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "id,number,name");
        // An id with no org is ignored.
        if (org == null) {
            return;
        }
        String number = org.getString("number");
        String name = org.getString("name");
        // Each of the org's structure rows, one per view it belongs to, is handled on its own.
        DynamicObject[] structArr = BusinessDataServiceHelper.load("bos_org_structure",
                "id,org,view,parent,number,name,longnumber,fullname", new QFilter[] {new QFilter("org", "=", orgId)});
        for (DynamicObject struct : structArr) {
            String oldLongNumber = struct.getString("longnumber");
            String oldFullname = struct.getString("fullname");
            String longNumber = number;
            String fullname = name;
            DynamicObject parent = struct.getDynamicObject("parent");
            // A root row, or one whose parent has no row in the same view, gets the plain number
            // and name as its long number and full name.
            if (parent != null) {
                QFilter[] parentFilters = {new QFilter("org", "=", parent.getPkValue()), new QFilter("view", "=", struct.getDynamicObject("view").getPkValue())};
                DynamicObject parentStruct = QueryServiceHelper.queryOne("bos_org_structure", "longnumber,fullname", parentFilters);
                if (parentStruct != null) {
                    // The parent's stored values are extended: Acme!S01 and Acme_Sales, plus the
                    // number E01 and the name East, give Acme!S01!E01 and Acme_Sales_East.
                    longNumber = parentStruct.getString("longnumber") + "!" + number;
                    fullname = parentStruct.getString("fullname") + "_" + name;
                }
            }
            struct.set("number", number);
            struct.set("name", name);
            struct.set("longnumber", longNumber);
            struct.set("fullname", fullname);
            // Each row is saved before its descendants are rewritten.
            SaveServiceHelper.save(new DynamicObject[] {struct});
            // Without an old long number or full name there is no prefix to replace, so the
            // descendants are left as they are.
            if (oldLongNumber == null || oldFullname == null) {
                continue;
            }
            // Descendants in the same view are found by the old long number followed by '!'.
            QFilter[] subFilters = {new QFilter("view", "=", struct.getDynamicObject("view").getPkValue()), new QFilter("longnumber", "like", oldLongNumber + "!%")};
            DynamicObject[] subArr = BusinessDataServiceHelper.load("bos_org_structure", "id,longnumber,fullname", subFilters);
            for (DynamicObject sub : subArr) {
                // The old prefix is cut off by its length and the new one is put in front:
                // renumbering S01 to S02 turns Acme!S01!E01 into Acme!S02!E01.
                sub.set("longnumber", longNumber + sub.getString("longnumber").substring(oldLongNumber.length()));
                String subFullname = sub.getString("fullname");
                // A full name is rewritten only while it still starts with the old full name;
                // otherwise it stays unchanged.
                if (subFullname != null && subFullname.startsWith(oldFullname)) {
                    sub.set("fullname", fullname + subFullname.substring(oldFullname.length()));
                }
            }
            SaveServiceHelper.save(subArr);
        }
    }

    /**
     * 视图中这些组织的全部下级（含下级的下级）组织ID；isIncludeSelf 时包含自身，customFilter 为组织结构的附加条件
     */
    public static List<Long> getSubOrgIdIncludeGrand(String orgViewNumber, List<Long> orgIds, boolean isIncludeSelf, QFilter customFilter) {
        List<Long> subOrgIds = new java.util.ArrayList<>();
        // Null or empty ids, or ids with no row in the view, give an empty list without a second
        // query.
        if (orgIds == null || orgIds.isEmpty()) {
            return subOrgIds;
        }
        QFilter viewFilter = getOrgViewFilter(orgViewNumber);
        List<String> longNumberList = new java.util.ArrayList<>(orgIds.size());
        for (DynamicObject struct : QueryServiceHelper.query("bos_org_structure", "longnumber",
            new QFilter[] {new QFilter("org", "in", orgIds), viewFilter})) {
            longNumberList.add(struct.getString("longnumber"));
        }
        if (longNumberList.isEmpty()) {
            return subOrgIds;
        }
        // The prefix and view filters always apply; customFilter narrows only this second query,
        // not the lookup of the starting long numbers.
        QFilter[] filters = customFilter == null
            ? new QFilter[] {genSoleLongNumberFilter(longNumberList, isIncludeSelf), viewFilter}
            : new QFilter[] {genSoleLongNumberFilter(longNumberList, isIncludeSelf), viewFilter, customFilter};
        // With the fixture's Acme and isIncludeSelf false, the prefix Acme!% yields Sales, East
        // and Lab; with true, Acme itself as well.
        for (DynamicObject struct : QueryServiceHelper.query("bos_org_structure", "org", filters)) {
            subOrgIds.add(struct.getLong("org"));
        }
        return subOrgIds;
    }
}
