// Stand-in for the platform: OrgUnitServiceHelper.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.Map;

import kd.bos.host.Services;

/** The org facade: each call goes to the registered org service (kd.bos.org.api.IOrgService). */
public class OrgUnitServiceHelper {

    private static Object service() {
        Object s = Services.get("kd.bos.org.api.IOrgService");
        if (s == null) {
            throw new IllegalStateException("service not registered: kd.bos.org.api.IOrgService");
        }
        return s;
    }

    /** The legal-person orgs (id, number, name), the disabled ones too when asked. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getCorporateOrg(boolean includeDisable) {
        return (List<Map<String, Object>>) Services.invoke(service(), "getCorporateOrg", new Object[] {includeDisable});
    }

    /**
     * The org management mode: the parameter "orgmanagemode" of app "15" for the root org 100000 (what the
     * multi-org switch saves); 1 (one org of a kind) while none is saved.
     */
    public static int getOrgmanageMode() {
        kd.bos.entity.param.AppParam appParam = new kd.bos.entity.param.AppParam();
        appParam.setAppId("15");
        appParam.setOrgId(100000L);
        Object mode = kd.bos.servicehelper.parameter.SystemParamServiceHelper.loadAppParameterFromCache(appParam, "orgmanagemode");
        return mode == null || mode.toString().trim().isEmpty() ? 1 : Integer.parseInt(mode.toString().trim());
    }

    // The org tree questions go to the registered org service; getAllOrg and getSubOrgLimitLevel read the host's org
    // structure (t_org_structure: fviewid, forgid, fparentid, fisfreeze, fenable).

    private static Long viewIdByNumber(String viewNumber) {
        String number = viewNumber == null || viewNumber.trim().isEmpty() ? "01" : viewNumber;
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fid FROM t_org_viewschema WHERE fnumber = ?",
                new Object[] {number}, rs -> rs.next() ? rs.getLong(1) : null);
    }

    /** The orgs below the given ones in the view (and the given ones with isIncludeCurOrg). */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        return org().getAllSubordinateOrgs(viewId, orgIds, isIncludeCurOrg);
    }

    /** Every org above the org in the view whose number is the org function, from the root down. */
    public static List<Long> getAllSuperiorOrgs(String orgFunction, long orgId) {
        return org().getAllSuperiorOrgs(orgFunction, orgId);
    }

    /** The direct superior of the org in the view (none for a root). */
    public static List<Long> getSuperiorOrgs(String viewNumber, long orgId) {
        Long parent = org().getDirectSuperiorOrg(viewNumber, java.util.Collections.singletonList(orgId)).get(orgId);
        return parent == null || parent == 0L ? new java.util.ArrayList<>(0) : new java.util.ArrayList<>(java.util.Collections.singletonList(parent));
    }

    /** Whether parentId is strictly above orgId in the view. */
    public static boolean isParentOrg(String viewNumber, long parentId, long orgId) {
        return org().isParentOrg(viewNumber, parentId, orgId);
    }

    /** Every org of the view (the disabled and frozen ones too with isIncludeDisable). */
    public static List<Long> getAllOrgByViewId(long viewId, boolean isIncludeDisable) {
        return org().getAllOrgByViewId(viewId, isIncludeDisable);
    }

    private static List<Long> longs(String sql, Object[] params) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, sql, params, rs -> {
            List<Long> ids = new java.util.ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }

    /** The orgs below the given ones in the view whose number is the org function (and the given ones with isIncludeCurOrg). */
    public static List<Long> getAllSubordinateOrgs(String orgFunction, List<Long> orgIds, boolean isIncludeCurOrg) {
        return org().getAllSubordinateOrgs(orgFunction, orgIds, isIncludeCurOrg);
    }

    /** Every enabled org of the view whose number is the org function. */
    public static List<Long> getAllOrg(String orgFunction) {
        Long viewId = viewIdByNumber(orgFunction);
        return viewId == null ? new java.util.ArrayList<>(0) : getAllOrgByViewId(viewId, false);
    }

    /** The id of the root org. */
    public static long getRootOrgId() {
        return org().getRootOrgId();
    }

    /** The orgs of the list that have the org function (are in its view). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String orgFunction) {
        return org().filterOrgDuty(orgIds, orgFunction);
    }

    /** The sort fields of org structure queries, after the org sort scheme of the system parameters. */
    public static String getOrgStructureSortFields() {
        return (String) Services.invoke(service(), "getOrgStructureSortFields", new Object[0]);
    }

    /** The project's org tree code (006: kd.bos.org.utils.OrgTreeBuilder, OrgTreeUtils), reached by name. */
    private static Object orgTree(String className, String method, Class<?>[] types, Object target, Object... args) {
        try {
            Class<?> c = Class.forName(className);
            return c.getMethod(method, types).invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("org tree: " + className + "." + method, e);
        }
    }

    private static Object treeBuilder(Object param) {
        try {
            return Class.forName("kd.bos.org.utils.OrgTreeBuilder").getConstructor(param.getClass()).newInstance(param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static kd.bos.entity.tree.TreeNode toNode(Map<String, Object> m) {
        kd.bos.entity.tree.TreeNode n = new kd.bos.entity.tree.TreeNode(String.valueOf(m.get("parentid")), String.valueOf(m.get("id")), String.valueOf(m.get("text") != null ? m.get("text") : m.get("name")));
        n.setData(m);
        if (!Boolean.TRUE.equals(m.get("isleaf")) && !"1".equals(String.valueOf(m.get("isleaf"))) && !"true".equals(String.valueOf(m.get("isleaf")))) {
            n.setChildren(new java.util.ArrayList<kd.bos.entity.tree.TreeNode>());
        }
        return n;
    }

    /** The root node of an org tree (the param's org, else the top org of the view). */
    @SuppressWarnings("unchecked")
    public static kd.bos.entity.tree.TreeNode getTreeRootNodeById(Object param) {
        Object builder = treeBuilder(param);
        Map<String, Object> m = (Map<String, Object>) orgTree("kd.bos.org.utils.OrgTreeBuilder", "buildRootNode", new Class<?>[0], builder);
        return m == null ? null : toNode(m);
    }

    /** The child nodes of an org tree node, as the param says. */
    @SuppressWarnings("unchecked")
    public static List<kd.bos.entity.tree.TreeNode> getTreeChildren(Object param) {
        Object builder = treeBuilder(param);
        List<kd.bos.entity.tree.TreeNode> nodes = new java.util.ArrayList<>();
        for (Map<String, Object> m : (List<Map<String, Object>>) orgTree("kd.bos.org.utils.OrgTreeBuilder", "build", new Class<?>[0], builder)) {
            nodes.add(toNode(m));
        }
        return nodes;
    }

    // The org service's jobs: each goes to the registered org service, which reports into the params.

    private static kd.bos.org.api.IOrgService org() {
        return (kd.bos.org.api.IOrgService) service();
    }

    @SuppressWarnings("unchecked")
    private static List<kd.bos.org.model.OrgParam> params(List<?> paramList) {
        return (List<kd.bos.org.model.OrgParam>) paramList;
    }

    public static void addRoot(Object orgParam) {
        org().addRoot((kd.bos.org.model.OrgParam) orgParam);
    }

    public static void addDutyRoot(Object orgParam) {
        org().addDutyRoot((kd.bos.org.model.OrgParam) orgParam);
    }

    public static void update(List<?> paramList) {
        org().update(params(paramList));
    }

    public static void addDuty(List<?> paramList) {
        org().addDuty(params(paramList));
    }

    public static void deleteDuty(List<?> paramList) {
        org().deleteDuty(params(paramList));
    }

    public static void unFreeze(List<?> paramList) {
        org().unFreeze(params(paramList));
    }

    public static void addByFullname(List<?> paramList) {
        Services.invoke(service(), "addByFullname", new Object[] {paramList});
    }

    public static void freeze(List<?> paramList) {
        org().freeze(params(paramList));
    }

    /** The org sort scheme of the system parameters (e.g. "sortcode"). */
    public static String getOrgSortSchema() {
        return (String) Services.invoke(service(), "getOrgSortSchema", new Object[0]);
    }

    /** Whether the org has the org function (is in its view). */
    public static boolean checkOrgFunction(long orgId, String orgFunction) {
        return (Boolean) Services.invoke(service(), "checkOrgFunction", new Object[] {orgId, orgFunction});
    }

    /** The orgs related from the given org (to-org type), through the org relations. */
    @SuppressWarnings("unchecked")
    public static List<Long> getAllToOrg(String fromOrgType, String toOrgType, long fromOrgId, boolean isIncludeFromOrgSelf) {
        return (List<Long>) Services.invoke(service(), "getAllToOrg", new Object[] {fromOrgType, toOrgType, fromOrgId, isIncludeFromOrgSelf});
    }

    /** The orgs related to the given org (from-org type), through the org relations. */
    @SuppressWarnings("unchecked")
    public static List<Long> getFromOrgs(String toOrgType, long toOrgId, String fromOrgType, boolean isIncludeToOrgSelf) {
        return (List<Long>) Services.invoke(service(), "getFromOrgs", new Object[] {toOrgType, toOrgId, fromOrgType, isIncludeToOrgSelf});
    }

    /** The parent in the view: the given parent when it is in the view, else its nearest superior that is (the org-unit view). */
    public static long getParentIdBySelfOrOrgUnitView(long srcParentId, String viewNumber) {
        return org().getParentIdBySelfOrOrgUnitView(srcParentId, viewNumber);
    }

    public static String formatOrgTreeNodeName(String number, String name) {
        return (String) orgTree("kd.bos.org.utils.OrgTreeUtils", "formatOrgTreeNodeName", new Class<?>[] {String.class, String.class}, null, number, name);
    }

    public static String getOrgTreeNodeFormat() {
        return (String) orgTree("kd.bos.org.utils.OrgTreeUtils", "getOrgTreeNodeFormat", new Class<?>[0], null);
    }

    public static String formatOrgTreeNodeName(String number, String name, String format) {
        return (String) orgTree("kd.bos.org.utils.OrgTreeUtils", "formatOrgTreeNodeName", new Class<?>[] {String.class, String.class, String.class}, null, number, name, format);
    }
    /** The enabled, unfrozen orgs at most level levels below the given ones in the administrative view "01" (and the given ones with isIncludeSelf). */
    public static List<Long> getSubOrgLimitLevel(List<Long> orgIds, int level, boolean isIncludeSelf) {
        java.util.Set<Long> all = new java.util.LinkedHashSet<>();
        Long viewId = viewIdByNumber("01");
        if (orgIds == null || orgIds.isEmpty() || viewId == null) {
            return new java.util.ArrayList<>(0);
        }
        if (isIncludeSelf) {
            all.addAll(orgIds);
        }
        List<Long> current = new java.util.ArrayList<>(orgIds);
        for (int depth = 0; depth < level && !current.isEmpty(); depth++) {
            List<Long> next = new java.util.ArrayList<>();
            for (Long parent : current) {
                for (Long child : longs("SELECT forgid FROM t_org_structure WHERE fviewid = ? AND fparentid = ? AND fisfreeze = '0' AND fenable = '1' ORDER BY flongnumber",
                        new Object[] {viewId, parent})) {
                    if (all.add(child)) {
                        next.add(child);
                    }
                }
            }
            current = next;
        }
        return new java.util.ArrayList<>(all);
    }
}
