/*
 * Recomputes the leaf flag of organization structure rows after the tree changes, grouped by view
 * number. The entry point that takes org ids first maps each view to the parents of those orgs.
 * The map-based path then queries rows whose parent is among the target ids. Targets that turn out
 * to have children are set non-leaf, and getHasSubOrgMap removes them from the caller's map so
 * that the later leaf update covers only the childless ones. updateOrgLeaf loads full rows, lets
 * genLeafOrgObj set the leaf flag and its dependent unit flags, and saves only when some row
 * changed.
 */
package kd.bos.org.manager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrgLeafUtils {

    private static final Log log = LogFactory.getLog(OrgLeafUtils.class);

    /**
     * 更新父级组织的叶子节点标识
     * @param orgIds 组织id
     */
    public static void updateParentOrgLeaf(List<Long> orgIds) {
        // Acts on the parents of the given orgs, not on the orgs themselves, so the parents' flags
        // reflect the children they now have.
        updateParentOrgLeaf(getParentViewMapByOrgId(orgIds));
    }

    /**
     * 更新父级组织的叶子节点标识
     * @param viewOrgMap key：组织架构视图编码，value：组织id
     */
    public static void updateParentOrgLeaf(Map<String, List<Long>> viewOrgMap) {
        // Null or empty input only logs and returns, and nothing is written.
        if (viewOrgMap == null || viewOrgMap.isEmpty()) {
            log.info("参数不能为空");
            return;
        }
        QFilter filter = genParentViewFilter(viewOrgMap);
        // genFilter yields null when every entry has a blank view number or an empty id list.
        if (filter == null) {
            log.info("过滤不能条件为空");
            return;
        }
        String selectFields = "id,view.number view,parent";
        QFilter[] filters = {filter};
        // Returns the child rows of any target org, with view aliased to its number, plus the
        // parent id.
        DynamicObjectCollection subOrgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (Utils.isListEmpty(subOrgCol)) {
            //无子节点，都是叶子组织
            updateOrgLeaf(genOrgViewFilter(viewOrgMap), true);
            return;
        }
        //存在子节点 isLeaf = false
        Map<String, List<Long>> hasSubOrgMap = getHasSubOrgMap(viewOrgMap, subOrgCol);
        updateOrgLeaf(genOrgViewFilter(hasSubOrgMap), false);
        //没有子节点 isLeaf = true
        updateOrgLeaf(genOrgViewFilter(viewOrgMap), true);
    }

    /**
     * 批量修改组织的叶节点
     * @param filter 过滤条件
     * @param isLeaf true ：是叶子
     */
    public static void updateOrgLeaf(QFilter filter, boolean isLeaf) {
        if (filter == null) {
            log.info("参数不能为空");
            return;
        }
        String selectProperties = "id,org,view,isleaf,isctrlunit,isstatsum,isbizunit";
        QFilter[] filters = {filter};
        // Loads full data objects rather than a query result because they are modified and saved
        // back.
        DynamicObject[] orgArr = BusinessDataServiceHelper.load("bos_org_structure", selectProperties, filters);
        if (orgArr == null || orgArr.length == 0) {
            return;
        }
        boolean isChanged = false;
        for (DynamicObject org : orgArr) {
            // Only rows whose flag differs are touched, so the dependent unit flags of rows that
            // are already correct stay as stored.
            if (isLeaf != org.getBoolean("isleaf")) {
                isChanged = true;
                genLeafOrgObj(org, isLeaf);
            }
        }
        if (isChanged) {
            // One save covers the whole loaded array, unchanged rows included, and it is skipped
            // when nothing differs.
            SaveServiceHelper.save(orgArr);
        }
    }

    /**
     * 设置其他字段的值
     */
    private static void genLeafOrgObj(DynamicObject org, boolean isLeaf) {
        // Besides isleaf, sets three derived flags: a leaf is a business unit and not a summary
        // unit, and a non-leaf is the reverse.
        org.set("isleaf", isLeaf);
        //组织架构类型
        DynamicObject viewObj = org.getDynamicObject("view");
        String treeType = viewObj.getString("treetype");
        // For tree type "16", a non-leaf or the org with id 100000 is a control unit, and any
        // other leaf is not; other tree types are always control units. Example: type "16", org 5,
        // isLeaf true gives isctrlunit false, isstatsum false, isbizunit true.
        if ("16".equals(treeType)) {
            //如果是根节点，根节点是控制节点
            DynamicObject orgObj = org.getDynamicObject("org");
            if ((orgObj != null && 100000L == orgObj.getLong("id")) || !isLeaf) {
                org.set("isctrlunit", true);
            } else {
                org.set("isctrlunit", false);
            }
        } else {
            org.set("isctrlunit", true);
        }
        org.set("isstatsum", !isLeaf);
        org.set("isbizunit", isLeaf);
    }

    /**
     * 生成组织架构视图父组织的过滤条件
     * @param viewOrgMap key：组织架构视图编码，value：组织id
     */
    public static QFilter genParentViewFilter(Map<String, List<Long>> viewOrgMap) {
        return genFilter(viewOrgMap, "parent");
    }

    /**
     * 生成组织架构视图组织的过滤条件
     * @param viewOrgMap key：组织架构视图编码，value：组织id
     */
    public static QFilter genOrgViewFilter(Map<String, List<Long>> viewOrgMap) {
        return genFilter(viewOrgMap, "org");
    }


    /**
     * 获取组织的父级组织
     * @param orgIds 组织id
     */
    public static Map<String, List<Long>> getParentViewMapByOrgId(List<Long> orgIds) {
        String selectFields = "id,view.number view,parent";
        // Groups the parent id of every structure row of the given orgs by view number, without
        // duplicates per view; an org in several views contributes one parent per view. No rows
        // gives an empty map.
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        QFilter[] filters = {orgFilter};
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
        if (Utils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }
        Map<String, List<Long>> viewOrgMap = new HashMap<>(orgCol.size());
        for (DynamicObject org : orgCol) {
            String view = org.getString("view");
            List<Long> parentIds = viewOrgMap.get(view);
            if (parentIds == null) {
                parentIds = new ArrayList<>();
                viewOrgMap.put(view, parentIds);
            }
            long parentId = org.getLong("parent");
            if (!parentIds.contains(parentId)) {
                parentIds.add(parentId);
            }
        }
        return viewOrgMap;
    }

    /**
     * Builds an OR of (view.number = key AND fieldName in ids) per entry, skipping blank keys and
     * empty lists. For example {"01": [1, 2], "02": [3]} gives (view 01 and field in 1, 2) or
     * (view 02 and field in 3), and null comes back when no entry qualifies.
     */
    private static QFilter genFilter(Map<String, List<Long>> viewOrgMap, String fieldName) {
        QFilter filter = null;
        if (viewOrgMap.isEmpty()) {
            return filter;
        }
        for (Map.Entry<String, List<Long>> entry : viewOrgMap.entrySet()) {
            String orgViewType = entry.getKey();
            if (StringUtils.isBlank(orgViewType)) {
                continue;
            }
            List<Long> orgIds = entry.getValue();
            if (Utils.isListEmpty(orgIds)) {
                continue;
            }
            QFilter viewFilter = new QFilter("view.number", "=", orgViewType);
            QFilter orgFilter = new QFilter(fieldName, "in", orgIds);
            viewFilter = viewFilter.and(orgFilter);
            if (filter == null) {
                filter = viewFilter;
            } else {
                filter = filter.or(viewFilter);
            }
        }
        return filter;
    }

    /**
     *
     * @param viewOrgMap key：组织架构视图编码，value：组织id
     * @param  subOrgCol 查询到的子组织
     */
    private static Map<String, List<Long>> getHasSubOrgMap(Map<String, List<Long>> viewOrgMap, DynamicObjectCollection subOrgCol) {
        // Collects, per view, the distinct parent ids seen in the child rows; these are the
        // targets that still have children.
        Map<String, List<Long>> hasSubOrgMap = new HashMap<>(subOrgCol.size());
        for (DynamicObject subOrg : subOrgCol) {
            String orgViewType = subOrg.getString("view");
            long parentId = subOrg.getLong("parent");
            // 1. 子组织的父节点存在子节点
            List<Long> parentIds = hasSubOrgMap.get(orgViewType);
            if (parentIds == null) {
                parentIds = new ArrayList<>();
                hasSubOrgMap.put(orgViewType, parentIds);
            }
            if (!parentIds.contains(parentId)) {
                parentIds.add(parentId);
            }
            // 2. 没子节点的组织 isLeaf = true
            List<Long> orgIds = viewOrgMap.get(orgViewType);
            // A view with no remaining targets is dropped from viewOrgMap, so the leaf update
            // ignores it.
            if (Utils.isListEmpty(orgIds)) {
                viewOrgMap.remove(orgViewType);
                continue;
            }
            // Removes from a copy that replaces the map entry, so the caller's list object keeps
            // its elements; Long.valueOf makes remove match by value, not by index.
            List<Long> tempOrgIds = new ArrayList<>(orgIds);
            viewOrgMap.put(orgViewType, tempOrgIds);
            tempOrgIds.remove(Long.valueOf(parentId));
        }
        return hasSubOrgMap;
    }

}
