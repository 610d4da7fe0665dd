package kd.bos.permission.formplugin.roles;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

/** The data the role screens' tests start from: an administrator (user 1), a user, an org, an app with a permission item and a role that grants it. */
final class RoleData {
    private RoleData() {
    }

    static void sql(String statement, Object... params) {
        // Every statement runs on the base route, the same one the screens and services read here.
        DB.execute(DBRoute.base, statement, params);
    }

    static Object one(String query, Object... params) {
        // Gives the first column of the first row, or null when there is no row; tests use null to
        // mean "not written".
        return DB.query(DBRoute.base, query, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** The permission check of the user at the org for the seeded app, entity and permission item (1: passes). */
    static int check(long userId) {
        // Arguments are user, org 200, app, entity and permission item; the result is 1 when the
        // check passes and 0 when it fails.
        return (Integer) kd.bos.host.Services.invoke(kd.bos.host.Services.get("PermissionService"), "checkPermission",
                new Object[] {userId, 200L, "app1", "bos_user", "47150e89000000ac"});
    }

    static void seed() {
        // Reset before inserting, since every test inserts the same fixed ids.
        Host.reset();
        // The current user is admin 1, who is made superuser and scheme administrator below.
        RequestContext.get().setUserId("1");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1, 'admin', 'Admin', '1', '1'), (1001, 'u1', 'Zhang', '1', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (1, 'admin'), (1001, 'zhang')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1)");
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fenable) VALUES (1, 'S1', '1')");
        sql("INSERT INTO t_perm_adminschemeentry (fentryid, fid, fadmintype) VALUES (1, 1, 1)");
        sql("INSERT INTO t_perm_admin (fid, fuserid, ftype, fadmintype) VALUES (1, 1, '10', 1)");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_org', 'bos_org', 'Org'), ('bos_user', 'bos_user', 'Users')");
        // Two view schemas, 15 and 1; org 200 is placed at the root (parent 0) of both.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (15, '15', 'view 15'), (1, '01', 'admin view')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'EAST', 'East')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, fnumber, fname) VALUES (201, 200, 15, 0, 'EAST', 'East'), (202, 200, 1, 0, 'EAST', 'East')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('app1', 'app1num', 'App one')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'Users', 'app1')");
        sql("INSERT INTO t_perm_functionperm (fid, fpermitemid, fbizappid, fentitytypeid, fdentitytypeid) VALUES ('fp1', '47150e89000000ac', 'app1', 'bos_user', 'bos_user')");
        sql("INSERT INTO t_perm_bizobjapp (fid, fbizobjid, fbizappid) VALUES ('ba1', 'bos_user', 'app1')");
        // Ties the permission item to entity bos_user.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('pi1', 'bos_user', 'PermItem', 0, '47150e89000000ac')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'view', 'View')");
        // the base service's parameters (the user list reads them)
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '83bfebc8000037ac', 100000, 0, '{\"syncmode\":\"1\"}')");
        // r1 itself has no dimension type; its roleperm row rp1 gives bos_org, and detail rpd1
        // grants the item in app1 on bos_user.
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'viewer', 'Viewer', '1')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid, fdimtype) VALUES ('rp1', 'r1', 'bos_org')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('rpd1', 'rp1', 'app1', 'bos_user', '47150e89000000ac')");
    }

    /** What the function and data-rule trees read: the app's cloud, the entity's model type and the item's name. */
    static void appTree() {
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname, fseq) VALUES ('c1', 'C1', 'Cloud one', 1)");
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'Cloud one')");
        // No WHERE clause: app1 is the only app seeded, and the next update covers every seeded
        // entity.
        sql("UPDATE t_meta_bizapp SET fbizcloudid = 'c1'");
        sql("UPDATE t_meta_entitydesign SET fmodeltype = 'BaseFormModel'");
        sql("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pil1', '47150e89000000ac', 'zh_CN', 'View')");
    }

    /** Expands the tree from its cloud down to the node (the client asks for each level's children). */
    static void expand(kd.bos.form.control.TreeView tree, String... nodeIds) {
        for (String nodeId : nodeIds) {
            // A node is in getNodes only after its parent has been expanded, so nodeIds must run
            // from the cloud downwards.
            tree.queryTreeNodeChildren(tree.getNodes().get(nodeId).getParentid(), nodeId);
        }
    }
}
