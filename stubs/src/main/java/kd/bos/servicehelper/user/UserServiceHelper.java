// Stand-in for the platform: the user facade over the users' positions (bos_user, its entry of departments) and their default org.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {

    private static List<Long> positions(long userId, boolean inchargeOnly) {
        List<Long> orgs = new ArrayList<>();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (user == null) {
            return orgs;
        }
        for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
            Object dpt = row.getRefId("dpt");
            if (dpt != null && (!inchargeOnly || row.getBoolean("isincharge"))) {
                Long id = ((Number) dpt).longValue();
                if (!orgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        return orgs;
    }

    /** The departments the user works in. */
    public static List<Long> getOrgsUserJoin(long userId) {
        return positions(userId, false);
    }

    /** The departments the user is in charge of (and every org below them with includeSub). */
    public static List<Long> getInchargeOrgs(Long userId, boolean includeSub) {
        List<Long> orgs = positions(userId, true);
        if (includeSub && !orgs.isEmpty()) {
            for (Long sub : kd.bos.servicehelper.org.OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgs, false)) {
                if (!orgs.contains(sub)) {
                    orgs.add(sub);
                }
            }
        }
        return orgs;
    }

    /** The user's default org (t_sec_userdefaultorg), 0 when none is set. */
    public static long getUserDefaultOrgID(long userId) {
        Long org = DB.query(DBRoute.base, "SELECT forgid FROM t_sec_userdefaultorg WHERE fuserid = ?", new Object[] {userId},
                rs -> rs.next() ? rs.getLong(1) : null);
        return org == null ? 0L : org;
    }

    public static void setUserDefaultOrg(long userId, Long orgId) {
        DB.execute(DBRoute.base, "DELETE FROM t_sec_userdefaultorg WHERE fuserid = ?", new Object[] {userId});
        if (orgId != null) {
            DB.execute(DBRoute.base, "INSERT INTO t_sec_userdefaultorg (fuserid, forgid) VALUES (?, ?)", new Object[] {userId, orgId});
        }
    }

    /** The user's main org, from the registered user service (kd.bos.permission.api.IUserService). */
    public static long getUserMainOrgId(long userId) {
        Object service = kd.bos.host.Services.get("kd.bos.permission.api.IUserService");
        if (service == null) {
            throw new IllegalStateException("service not registered: kd.bos.permission.api.IUserService");
        }
        return (Long) kd.bos.host.Services.invoke(service, "getUserMainOrgId", new Object[] {userId});
    }
}
