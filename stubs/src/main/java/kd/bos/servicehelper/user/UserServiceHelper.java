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

    /** Writes the user change log (bos_userchange): userID, number, name, phone, changeTime, changeType of each change. */
    public void updateUserChange(List<java.util.Map<String, Object>> userChangeList) {
        List<DynamicObject> rows = new ArrayList<>(userChangeList.size());
        for (java.util.Map<String, Object> change : userChangeList) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_userchange");
            Object userId = change.get("userID");
            row.set("user", userId == null ? 0L : Long.valueOf(userId.toString()));
            row.set("number", change.get("number"));
            row.set("name", change.get("name") == null ? null : change.get("name").toString());
            row.set("phone", change.get("phone"));
            row.set("changetime", change.get("changeTime"));
            row.set("changetype", change.get("changeType"));
            rows.add(row);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The departments the user works in. */
    public static List<Long> getOrgsUserJoin(long userId) {
        return positions(userId, false);
    }

    /** Every department the user works in (the entry of departments of bos_user). */
    public static List<Long> getAllDepartmentByUserId(Long userId) {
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
    private static Object userService() {
        Object service = kd.bos.host.Services.get("kd.bos.permission.api.IUserService");
        if (service == null) {
            throw new IllegalStateException("service not registered: kd.bos.permission.api.IUserService");
        }
        return service;
    }

    /** Adds or updates the users (id 0: a new user), through the registered user service; each param gets its result. */
    public static void addOrUpdate(List<kd.bos.permission.model.UserParam> userList) {
        kd.bos.host.Services.invoke(userService(), "addOrUpdate", new Object[] {userList});
    }

    /** The default password (encrypted), from the registered user service. */
    public static String getUserDefaultPsw() {
        return (String) kd.bos.host.Services.invoke(userService(), "getUserDefaultPsw", new Object[0]);
    }

    /** The enabled users with a position in the orgs (and the orgs below them with includeSubOrg), from the registered user service. */
    @SuppressWarnings("unchecked")
    public static List<Long> getAllUsersOfOrg(List<Long> orgIds, boolean includeSubOrg) {
        return new ArrayList<>((java.util.Set<Long>) kd.bos.host.Services.invoke(userService(), "getAllUsersOfOrg",
                new Object[] {0, orgIds, includeSubOrg, false}));
    }

    /** The users' positions, from the registered user service. */
    @SuppressWarnings("unchecked")
    public static List<java.util.Map<String, Object>> getPosition(List<Long> userIds) {
        return (List<java.util.Map<String, Object>>) kd.bos.host.Services.invoke(userService(), "getPosition", new Object[] {userIds});
    }
    /** The partner user's info: the user ("userId", or "id" of the partner-user row) and the partners it works for. */
    public static java.util.Map<String, Object> getBizPartnerUserInfo(java.util.Map<String, Object> params) {
        DynamicObject user = bizPartnerUser(params);
        java.util.Map<String, Object> info = new java.util.LinkedHashMap<>();
        for (String f : new String[] {"number", "name", "username", "phone", "email", "enable"}) {
            info.put(f, user.getString(f));
        }
        info.put("id", user.getPkValue());
        List<Long> partners = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bos_bizpartneruser", "bizpartner",
                new kd.bos.orm.query.QFilter("user", "=", user.getPkValue()).toArray())) {
            // the partner's id as stored (a partner row need not exist)
            Object partner = row.getRefId("bizpartner");
            partners.add(partner == null ? 0L : ((Number) partner).longValue());
        }
        info.put("bizpartner", partners);
        return info;
    }

    /** Changes the partner user's name, user name, phone and email (those given) and returns the values saved. */
    public static java.util.Map<String, String> updateBizPartnerUserInfo(java.util.Map<String, Object> params) {
        DynamicObject user = bizPartnerUser(params);
        java.util.Map<String, String> saved = new java.util.LinkedHashMap<>();
        for (String f : new String[] {"name", "username", "phone", "email"}) {
            if (params.get(f) != null) {
                user.set(f, String.valueOf(params.get(f)));
                saved.put(f, String.valueOf(params.get(f)));
            }
        }
        user.set("modifytime", new java.util.Date());
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {user});
        saved.put("id", String.valueOf(user.getPkValue()));
        return saved;
    }

    /** The user behind the parameters ("userId", or "id" of a bos_bizpartneruser row) who must be a partner user. */
    private static DynamicObject bizPartnerUser(java.util.Map<String, Object> params) {
        Object userId = params == null ? null : params.get("userId");
        if (userId == null && params != null && params.get("id") != null) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(Long.valueOf(params.get("id").toString()), "bos_bizpartneruser");
            userId = row == null ? null : row.getRefId("user");
        }
        if (userId == null) {
            throw new kd.bos.exception.KDBizException("no partner user: give userId or id");
        }
        long id = Long.parseLong(userId.toString());
        if (!kd.bos.servicehelper.QueryServiceHelper.exists("bos_bizpartneruser", new kd.bos.orm.query.QFilter("user", "=", id).toArray())) {
            throw new kd.bos.exception.KDBizException("user " + id + " is not a partner user");
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "bos_user");
        if (user == null) {
            throw new kd.bos.exception.KDBizException("no user " + id);
        }
        return user;
    }

    /** Each user's main org (user id -> org id), from the registered user service. */
    @SuppressWarnings("unchecked")
    public static List<java.util.Map<Long, Long>> getUserMainOrgId(List<Long> userIds) {
        return (List<java.util.Map<Long, Long>>) kd.bos.host.Services.invoke(userService(), "getUserMainOrgId", new Object[] {userIds});
    }

    /** Each user's main job: the position of the user's position row that is not a part-time job. */
    public static java.util.Map<Long, String> getUserMainJob(List<Long> userIds) {
        java.util.Map<Long, String> jobs = new java.util.HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query("bos_user", "id, entryentity.position, entryentity.ispartjob",
                new kd.bos.orm.query.QFilter("id", "in", userIds).toArray())) {
            if (!row.getBoolean("entryentity.ispartjob")) {
                jobs.putIfAbsent(row.getLong("id"), row.getString("entryentity.position"));
            }
        }
        return jobs;
    }
}
