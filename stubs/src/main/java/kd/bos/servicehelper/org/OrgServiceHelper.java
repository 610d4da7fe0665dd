// Stand-in for the platform: the older org facade: superiors in the administrative view, the control unit above an org, the org property of a business function.
package kd.bos.servicehelper.org;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgServiceHelper {

    /** The number of the administrative org view. */
    private static final String ADMIN_VIEW_NUMBER = "01";

    /** The direct superiors of the org in the administrative view. */
    public static List<Long> getSuperiorOrgs(Long orgId) {
        return OrgUnitServiceHelper.getSuperiorOrgs(ADMIN_VIEW_NUMBER, orgId);
    }

    /** The nearest org at or above the org in the view that is a control unit, or null. */
    public static Long getCtrlUnitByOrgId(Long viewId, Long orgId) {
        Long current = orgId;
        java.util.Set<Long> seen = new java.util.HashSet<>();
        while (current != null && current != 0L && seen.add(current)) {
            Object[] row = DB.query(DBRoute.base, "SELECT fparentid, fisctrlunit FROM t_org_structure WHERE fviewid = ? AND forgid = ?",
                    new Object[] {viewId, current}, rs -> rs.next() ? new Object[] {rs.getLong(1), rs.getString(2)} : null);
            if (row == null) {
                return null;
            }
            if ("1".equals(row[1])) {
                return current;
            }
            current = (Long) row[0];
        }
        return null;
    }

    /** The org property (of bos_org) that marks orgs of the business function, or null. */
    public static String getOrgBizPro(String orgFunc) {
        return DB.query(DBRoute.base, "SELECT fpropertyname FROM t_org_biz WHERE fnumber = ? OR CAST(fid AS VARCHAR(30)) = ?",
                new Object[] {orgFunc, orgFunc}, rs -> rs.next() ? rs.getString(1) : null);
    }

    /** The orgs below the given ones in the administrative view (and the given ones with isIncludeCurOrg). */
    public static List<Long> getAllSubordinateOrgs(List<Long> orgIds, boolean isIncludeCurOrg) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(ADMIN_VIEW_NUMBER, orgIds, isIncludeCurOrg);
    }

    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean isIncludeCurOrg) {
        return OrgUnitServiceHelper.getAllSubordinateOrgs(viewId, orgIds, isIncludeCurOrg);
    }

    public static List<Long> getAllSubordinateOrgs(long orgId, boolean isIncludeCurOrg) {
        return getAllSubordinateOrgs(java.util.Collections.singletonList(orgId), isIncludeCurOrg);
    }

    /** The control unit of the org in the basic view (view 1 in t_org_structure); 0 when it has none. */
    public static long getCuByOrgId(long orgId) {
        Long cu = getCtrlUnitByOrgId(1L, orgId);
        return cu == null ? 0L : cu;
    }

    /** The org's place in the view (by view number): id, parentid and its long number ("number"); empty when the org is not in the view. */
    public static java.util.Map<String, Object> getOrgLongProperty(String viewNumber, long orgId) {
        String number = viewNumber == null || viewNumber.trim().isEmpty() ? ADMIN_VIEW_NUMBER : viewNumber;
        return DB.query(DBRoute.base, "SELECT s.forgid, s.fparentid, s.flongnumber FROM t_org_structure s INNER JOIN t_org_viewschema v ON v.fid = s.fviewid"
                + " WHERE v.fnumber = ? AND s.forgid = ?", new Object[] {number, orgId}, rs -> {
                    java.util.Map<String, Object> map = new java.util.HashMap<>();
                    if (rs.next()) {
                        map.put("id", String.valueOf(rs.getLong(1)));
                        map.put("parentid", String.valueOf(rs.getLong(2)));
                        map.put("number", rs.getString(3));
                    }
                    return map;
                });
    }
}
