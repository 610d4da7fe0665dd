package kd.bos.permission.cache;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.host.Services;

/** Seeds permission data and calls the engine's registered APIs the way the console's call command does. */
public final class PermTestData {
    static final String APP = "app1";
    static final String ENTITY = "bill1";
    static final String ITEM_VIEW = "47150e89000000ac";
    static final String ITEM_DELETE = "4715e1f1000000ac";

    private PermTestData() {
    }

    static void reset() {
        Host.reset();
    }

    static void sql(String statement, Object... params) {
        // Seeds always go through the base route. PermUtilTest deletes through DBRoute.permission
        // and then counts on base, so both routes reach the same tables here.
        DB.execute(DBRoute.base, statement, params);
    }

    /**
     * The service is found by its registered name and the method by name, so a wrong name or
     * argument type fails only when the test runs.
     */
    static Object call(String service, String method, Object... args) {
        return Services.invoke(Services.get(service), method, args);
    }

    /** What the console prints for these lines (a call's JSON arguments converted by the console). */
    public static String console(String... lines) {
        // UTF-8 is used on both sides so non-ASCII output survives, and trim drops the trailing
        // line break.
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true, java.nio.charset.StandardCharsets.UTF_8));
        for (String line : lines) {
            console.run(line);
        }
        return out.toString(java.nio.charset.StandardCharsets.UTF_8).trim();
    }

    static void user(long id, String number) {
        // The number also serves as the true name.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (?, ?, ?)", id, number, number);
    }

    /** A common role granting the permission items of the app's entity. */
    static void role(String roleId, String number, String... items) {
        // The role is always enabled. Ids derive from the role id: r1 gives "rpr1", and its two
        // items give detail rows "rpr10" and "rpr11".
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES (?, ?, ?, '1')", roleId, number, number);
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES (?, ?, 'bos_org')", "rp" + roleId, roleId);
        int i = 0;
        for (String item : items) {
            sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (?, ?, ?, ?, ?)",
                    "rpd" + roleId + (i++), "rp" + roleId, APP, ENTITY, item);
        }
    }

    /** The user holds the role at the org (bos_org dimension). */
    static void userRole(long userId, String roleId, long orgId, boolean includeSub) {
        // The id joins user, role and org: 1001, "r1", 200 gives "ur1001r1200". Assigning the same
        // triple twice repeats the id.
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype, fisincludesuborg) VALUES (?, ?, ?, ?, 'bos_org', ?)",
                "ur" + userId + roleId + orgId, userId, roleId, orgId, includeSub ? "1" : "0");
    }

    /** An org in the view whose id and number are the org function ("15"), below the parent (0 for the root). */
    static void org(long id, String number, long parentId) {
        // MERGE keyed on fid creates view 15 once, however many orgs are seeded.
        sql("MERGE INTO t_org_viewschema (fid, fnumber, fname) KEY (fid) VALUES (15, '15', 'view 15')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (?, ?, ?)", id, number, number);
        // The structure id is org id + 1 (100 gives 101). The long number is the parent's long
        // number, "!", then the org's number: "root", then "root!east". For parent 0 no row
        // matches, so COALESCE gives '' and the number stands alone. Seed the parent first or the
        // child is numbered like a root.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, fnumber, fname, flongnumber) "
                + "VALUES (?, ?, 15, ?, ?, ?, COALESCE((SELECT flongnumber || '!' FROM t_org_structure WHERE forgid = ?), '') || ?)",
                id + 1, id, parentId, number, number, parentId, number);
        // Parent 0 matches no row, so seeding a root changes nothing here.
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE forgid = ?", parentId);
    }

    /** The app, the entity and the two permission items as design-time data. */
    static void appEntityItems() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES (?, 'app1num', 'App one')", APP);
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES (?, ?, 'Bill one')", ENTITY, ENTITY);
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View')", ITEM_VIEW);
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'delete', 'Delete')", ITEM_DELETE);
    }

    /** The org dimension: the permission control type DIM_ORG whose objects are orgs (bos_org). */
    static void orgDimension() {
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Orgs')");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
    }
}
