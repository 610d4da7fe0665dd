/*
 * Builds the shared fixtures for the permission tests by inserting rows straight into the base
 * route's tables. Users and a two-view org tree come first, then one app whose entity carries two
 * permission items, then common roles that grant some of those items. Orgs must be seeded parent
 * before child, because a child's long number is read from its parent's stored row.
 */
package kd.bos.permission.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Seeds users, orgs, an app with one entity and its permission items, and common roles. */
final class PermData {
    /**
     * Ids that link the app, entity, permission items and role rows below; tests import them for
     * their checks.
     */
    static final String APP = "app1";
    static final String ENTITY = "bill1";
    static final String ITEM_VIEW = "47150e89000000ac";
    static final String ITEM_DELETE = "4715e1f1000000ac";

    private PermData() {
    }

    static void sql(String statement, Object... params) {
        DB.execute(DBRoute.base, statement, params);
    }

    static void user(long id, String number) {
        // The user number doubles as the true name, and the user is enabled.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (?, ?, ?, '1')", id, number, number);
    }

    /** An org in view 15 (and in the administrative view 1, number "01"), below the parent (0 for the root). */
    static void org(long id, String number, long parentId) {
        // MERGE keyed on fid makes the view rows idempotent, so repeated calls don't insert them
        // twice.
        sql("MERGE INTO t_org_viewschema (fid, fnumber, fname) KEY (fid) VALUES (15, '15', 'view 15')");
        sql("MERGE INTO t_org_viewschema (fid, fnumber, fname) KEY (fid) VALUES (1, '01', 'admin view')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (?, ?, ?)", id, number, number);
        // Each org gets one structure row in each view, with row id org id + 1 in view 15 and + 2
        // in view 1. Org 100 gets rows 101 and 102, so orgs with ids closer than 3 would clash.
        for (long view : new long[] {15, 1}) {
            // The long number is the parent's long number in the same view plus "!" plus the org's
            // number. A parent with no row (0 for the root) adds nothing, so root "root" and child
            // "east" give "root!east".
            sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, fnumber, fname, flongnumber) VALUES (?, ?, ?, ?, ?, ?, "
                    + "COALESCE((SELECT flongnumber || '!' FROM t_org_structure WHERE forgid = ? AND fviewid = ?), '') || ?)",
                    id + (view == 15 ? 1 : 2), id, view, parentId, number, number, parentId, view, number);
        }
        // The parent now has a child, so it is marked non-leaf; for the root's parent 0, no seeded
        // row matches.
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE forgid = ?", parentId);
    }

    /** The app, its entity bound to the two permission items. */
    static void appEntityItems() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES (?, 'app1num', 'App one')", APP);
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES (?, ?, 'Bill one')", ENTITY, ENTITY);
        // The form design binds the entity to the app.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid, fisv) VALUES (?, ?, 'Bill one', ?, 'kingdee')", ENTITY, ENTITY, APP);
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View')", ITEM_VIEW);
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'delete', 'Delete')", ITEM_DELETE);
        // Each PermItem metadata row binds one permission item to the entity through its data
        // column.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('pi1', ?, 'PermItem', 0, ?)", ENTITY, ITEM_VIEW);
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('pi2', ?, 'PermItem', 0, ?)", ENTITY, ITEM_DELETE);
        // The function permission rows tie each item to the app and entity pair.
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES ('fp1', ?, ?, ?)", ITEM_VIEW, APP, ENTITY);
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid) VALUES ('fp2', ?, ?, ?)", ITEM_DELETE, APP, ENTITY);
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', ?, ?)", ENTITY, APP);
    }

    /** A common role granting the permission items of the app's entity. */
    static void role(String roleId, String number, String... items) {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES (?, ?, ?, '1')", roleId, number, number);
        // One permission row per role, with id "rp" plus the role id and dimension type bos_org.
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES (?, ?, 'bos_org')", "rp" + roleId, roleId);
        // Detail row ids are numbered per role, so role r1 with one item gets "rpdr10".
        int i = 0;
        for (String item : items) {
            sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES (?, ?, ?, ?, ?)",
                    "rpd" + roleId + (i++), "rp" + roleId, APP, ENTITY, item);
        }
    }
}
