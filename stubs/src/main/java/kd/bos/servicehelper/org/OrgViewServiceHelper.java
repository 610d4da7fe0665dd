// Stand-in for the platform: OrgViewServiceHelper.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Registry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The org structure (bos_org_structure: each org's parent). */
public class OrgViewServiceHelper {
    /** Whether subOrgId lies below superiorOrgId in the structure; with no structure defined no org does. */
    public static boolean isSubOrg(String orgFunction, Long subOrgId, Long superiorOrgId) {
        if (subOrgId == null || superiorOrgId == null || Registry.entity("bos_org_structure") == null) {
            return false;
        }
        Long current = subOrgId;
        for (int depth = 0; depth < 100; depth++) {
            DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent", new QFilter("org", "=", current).toArray());
            if (row == null || row.get("parent") == null) {
                return false;
            }
            current = row.getLong("parent");
            if (superiorOrgId.equals(current)) {
                return true;
            }
        }
        return false;
    }

    /** The orgs directly below the parent in the structure, or every org below it with includeAllSub. */
    public static java.util.List<Long> getChildOrgId(long viewId, Long parentId, boolean includeAllSub) {
        java.util.List<Long> result = new java.util.ArrayList<>();
        if (parentId == null || Registry.entity("bos_org_structure") == null) {
            return result;
        }
        java.util.Deque<Long> todo = new java.util.ArrayDeque<>();
        todo.add(parentId);
        while (!todo.isEmpty()) {
            Long current = todo.poll();
            for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org", new QFilter("parent", "=", current).toArray())) {
                Long child = row.getLong("org");
                if (!result.contains(child) && !child.equals(parentId)) {
                    result.add(child);
                    if (includeAllSub) {
                        todo.add(child);
                    }
                }
            }
        }
        return result;
    }

    /** The yzj open ids of the users that have one. */
    public static java.util.List<String> getOpenIdByUserId(java.util.List<Long> userIds) {
        java.util.List<String> openIds = new java.util.ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "useropenid", new QFilter("id", "in", userIds).toArray())) {
            String openId = user.getString("useropenid");
            if (openId != null && !openId.isEmpty()) {
                openIds.add(openId);
            }
        }
        return openIds;
    }
}
