/*
 * Runs the permission operations end to end against the base database. Before each test the host
 * is reset and a fixed set of users, an org, an app, an entity and a permission item is seeded.
 * Each test then inserts its own permission rows, runs an operation through
 * OperationServiceHelper, and checks both the returned OperationResult and the rows left in the
 * tables. Each of the three delete tests pairs a key that must be refused with one that must go,
 * so both branches are proven. The last test saves a user-to-business-role link twice, to show
 * what the first save grants and that the second grants nothing.
 */
package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Deleting data rules, common roles and role groups still in use; the role assign-user operation; user ↔ business-role save. */
class PermissionOperationTest {

    /**
     * Runs before every test, so each one starts from Host.reset() and these same seed rows. The
     * names seeded here (Zhang, HQ, fi/Finance, bill1/Bill, view/View) are the ones the expected
     * reference-path messages below are built from.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        // User 1001 is the current user for every operation these tests run.
        RequestContext.get().setUserId("1001");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1001, 'u1001', 'Zhang'), (1002, 'u1002', 'Li')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'HQ', 'Head office')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('app1', 'fi', 'Finance')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bill1', 'bill1', 'Bill')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('p1', 'view', 'View')");
    }

    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.base, statement, params);
    }

    private static long count(String query, Object... params) {
        // Reads the first column of the first row, or 0 when the query returns no row, so it suits
        // single-value COUNT queries.
        return DB.query(DBRoute.base, query, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    private static OperationResult delete(String entity, Object... pks) {
        // Runs the delete operation on the given primary keys with a null OperateOption and hands
        // back the result, so callers can inspect its errors or success.
        return OperationServiceHelper.executeOperate("delete", entity, pks, null);
    }

    @Test
    void aDataRuleAssignedToAUserIsKeptAndAnUnusedOneDeleted() {
        sql("INSERT INTO t_perm_datarule (fid, fnumber, fname) VALUES (700, 'DR1', 'Own org'), (701, 'DR2', 'Unused')");
        sql("INSERT INTO t_perm_datarule_entry (fentryid, fid, fpermitemid, fdataruleid) VALUES (1, 700, 'p1', 700), (2, 701, 'p1', 701)");
        sql("INSERT INTO t_perm_datarules (fid, fnumber, fname) VALUES (800, 'DRS1', 'Rules')");
        sql("INSERT INTO t_perm_datarules_entry (fentryid, fid, fbizappid, fentitynum, fdataruleid) VALUES (1, 800, 'app1', 'bill1', 700)");
        // Rule 700 reaches user 1001 only through a chain: rule set 800 lists it for app1/bill1,
        // and this row assigns that set to the user at org 100 on the bos_org dimension. Rule 701
        // has no such chain.
        sql("INSERT INTO t_perm_userdatarules (fid, fuserid, forgid, fdimtype, fdatarulesid) VALUES (1, 1001, 100, 'bos_org', 800)");
        sql("INSERT INTO t_perm_userdatarules_dim (fentryid, fid, fdimobjid, fdimtype) VALUES (1, 1, 100, 'bos_org')");

        OperationResult refused = delete("perm_datarule", 700L);

        // The refusal spells out the whole reference path: the user's true name, the dimension
        // type with the org number and name, then the app, the entity and the permission item,
        // each taken from the seed rows.
        assertEquals(List.of("存在引用不能被删除， 用户分配数据规则下存在引用。引用路径：[用户(Zhang) - bos_org(HQ,Head office) - 应用(fi,Finance) - 实体(bill1,Bill) - 权限项(view,View)]"),
                refused.getErrors());
        assertTrue(delete("perm_datarule", 701L).isSuccess());
        // One row left means rule 700 survived its refused delete and rule 701 is gone.
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_datarule"));
    }

    @Test
    void anEnabledOrAssignedRoleIsKeptAndAFreeOneDeleted() {
        // r1 is blocked only by being enabled ('1'). r2 is disabled but is assigned to user 1001
        // and listed in business role 900. r3 has neither.
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'R1', 'Enabled', '1'), ('r2', 'R2', 'Assigned', '0'), ('r3', 'R3', 'Free', '0')");
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('ur1', 1001, 'r2', 100)");
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (900, 'BR1', 'Clerk')");
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, froleid) VALUES (1, 900, 'r2')");

        // Both refused keys go in one call, so all their errors come back together in a single
        // result, in the order asserted below.
        OperationResult refused = delete("perm_role", "r1", "r2");

        // the user assignment is left to the validator (ignorerefentityids); the business role's entry is the host's check too
        assertEquals(List.of("R2 is referenced by perm_bizrole and cannot be deleted.", "删除失败，“启用”状态的通用角色不允许删除。",
                "存在引用不能被删除。该通用角色被业务角色（编码：BR1）所引用。", "存在引用不能被删除。该通用角色已分配给用户:“Zhang”。"), refused.getErrors());
        assertTrue(delete("perm_role", "r3").isSuccess());
        // Two rows left means r1 and r2 both survived and only r3 was deleted.
        assertEquals(2L, count("SELECT COUNT(*) FROM t_perm_role"));
    }

    @Test
    void aRoleGroupWithRolesIsKeptAndAnEmptyOneDeleted() {
        sql("INSERT INTO t_perm_rolegroup (fid, fnumber, fname) VALUES ('g1', 'G1', 'Finance'), ('g2', 'G2', 'Empty')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fgroupid, fenable) VALUES ('r1', 'R1', 'Viewer', 'g1', '0')");

        // g1 is refused because role r1 points at it through fgroupid. g2 has no role, so it is
        // removed and one group remains.
        assertEquals(List.of("当前“通用角色分组”下存在“通用角色”，不允许删除。"), delete("perm_rolegroup", "g1").getErrors());
        assertTrue(delete("perm_rolegroup", "g2").isSuccess());
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_rolegroup"));
    }

    @Test
    void theRoleAssignUserOperationSkipsItsValidation() {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'R1', 'Viewer', '1')");
        // The option is created here rather than passed as null, so the variable the operation
        // sets on it can be read back after the call.
        OperateOption option = OperateOption.create();

        OperationResult result = OperationServiceHelper.executeOperate("donothing_roleassignuser", "perm_role", new Object[] {"r1"}, option);

        assertTrue(result.isSuccess());
        // Success alone would not show that validation was skipped. The evidence is the
        // ignoreValidation variable, set to the string true on the passed option.
        assertEquals("true", option.getVariableValue("ignoreValidation"));
    }

    @Test
    void savingAUserBizRoleGrantsTheRolesPermissionsOnce() {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r3', 'R3', 'Viewer', '1'), ('r4', 'R4', 'Off', '1')");
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (900, 'BR1', 'Clerk', '1')");
        // Entry 1 links the enabled role r3. Entry 2 links r4 but is itself disabled ('0'), so r4
        // must not be granted even though the role is enabled.
        sql("INSERT INTO t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable) VALUES (1, 900, 1, 'r3', '1'), (2, 900, 2, 'r4', '0')");
        // The business role applies at org 100 without sub-orgs. For app1/bill1, p1 is a granted
        // permission item and p2 a disabled one.
        sql("INSERT INTO t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype) VALUES (1, 900, 1, 100, '0', 'bos_org')");
        sql("INSERT INTO t_perm_bizroleperm (fentryid, fid, fseq, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 900, 1, 'app1', 'bill1', 'p1')");
        sql("INSERT INTO t_perm_bizroledisperm (fentryid, fid, fseq, fbizappid, fentitytypeid, fpermitemid) VALUES (1, 900, 1, 'app1', 'bill1', 'p2')");
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("perm_userbizrole");
        link.set("user", 1002L);
        link.set("bizrole", 900L);

        // Saving the link for user 1002 is what triggers the grants checked below.
        assertTrue(OperationServiceHelper.executeOperate("save", "perm_userbizrole", new DynamicObject[] {link}, null).isSuccess());

        // Exactly one row each is expected: r3 at org 100, the p1 permission detail and the p2
        // disabled permission. No row is expected for r4.
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_userrole WHERE fuserid = 1002 AND froleid = 'r3' AND forgid = 100"));
        assertEquals(0L, count("SELECT COUNT(*) FROM t_perm_userrole WHERE froleid = 'r4'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_userperm p JOIN t_perm_userpermdetail d ON d.fid = p.fid WHERE p.fuserid = 1002 AND d.fpermitemid = 'p1'"));
        assertEquals(1L, count("SELECT COUNT(*) FROM t_perm_disfunperm WHERE fuserid = 1002 AND fpermitemid = 'p2'"));

        // the user is in the business role now: saving the link again grants nothing twice
        sql("DELETE FROM t_perm_disfunperm");
        assertTrue(OperationServiceHelper.executeOperate("save", "perm_userbizrole", new DynamicObject[] {link}, null).isSuccess());
        assertEquals(0L, count("SELECT COUNT(*) FROM t_perm_disfunperm"));
    }
}
