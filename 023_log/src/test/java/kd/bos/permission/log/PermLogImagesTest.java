package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.one;
import static kd.bos.permission.log.PermLogTestData.permLog;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.host.Mq;
import kd.bos.permission.log.enums.EnumPermBusiType;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermAdminLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;

/** Images the helpers take before and after a change, turned into diff rows by the consumer. */
class PermLogImagesTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
        // Org 200 is named Sales; the diff rows below take their dimension names from here.
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100000, 'HQ', 'Head office'), (200, 'S01', 'Sales')");
        sql("INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'viewer', 'Viewer')");
        sql("INSERT INTO t_perm_role_l (fpkid, fid, flocaleid, fname) VALUES ('r1l', 'r1', 'zh_CN', 'Viewer')");
    }

    /**
     * Stores the log with both images and delivers one diff message; each test checks only the
     * rows written.
     */
    private static void diff(long logId, String busiType, String pre, String after) {
        permLog(logId, busiType, pre, after);
        Mq.deliver("base", "perm_logdiff_service", new ExtHandleMsg(true, "perm_log", 1));
    }

    @Test
    void commonRoleGainsAFunctionPermission() {
        // The cloud, app, entity and permission item rows give the diff its names; the item names
        // resolve through the zh_CN rows.
        sql("INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1l', 'c1', 'zh_CN', 'Finance cloud')");
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('a1', 'gl', 'Ledger', 'c1')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('voucher', 'voucher', 'Voucher')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber) VALUES ('p1', 'view'), ('p2', 'edit')");
        sql("INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('p1l', 'p1', 'zh_CN', 'View'), ('p2l', 'p2', 'zh_CN', 'Edit')");
        sql("INSERT INTO t_perm_roleperm (fid, froleid) VALUES ('rp1', 'r1')");
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('d1', 'rp1', 'a1', 'voucher', 'p1')");
        // The before image has only View; Edit is added afterwards.
        String pre = PermRoleLogHelper.commRoleEventImage("r1", "zh_CN", false);
        sql("INSERT INTO t_perm_rolepermdetial (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('d2', 'rp1', 'a1', 'voucher', 'p2')");

        diff(1, "common_role_modify_save", pre, PermRoleLogHelper.commRoleEventImage("r1", "zh_CN", true));

        // Only Edit appears, as an ADD (type 1); the unchanged View gives no row.
        assertEquals("Edit 1", one("SELECT LISTAGG(fperm_item_name || ' ' || fdatachange_type) FROM t_perm_log_diff_funcperm WHERE fperm_logid = 1"));
    }

    @Test
    void commonRoleAssignedToAnotherOrgUser() {
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('ur1', 21, 'r1', 100000)");
        // Before image: user 21 at org 100000. User 22 at org 200 is added next.
        String pre = PermRoleLogHelper.commRoleAssignOrgUserImage("r1", "zh_CN", false, null);
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('ur2', 22, 'r1', 200)");

        diff(2, "common_role_assignorguser", pre, PermRoleLogHelper.commRoleAssignOrgUserImage("r1", "zh_CN", true, pre));

        assertEquals("200 22 1", one("SELECT LISTAGG(fdim_id || ' ' || fuser_id || ' ' || fdatachange_type) FROM t_perm_log_diff_dimuser WHERE fperm_logid = 2"));
        // There are two affected users for one diff row, because user 21 is counted though
        // unchanged.
        assertEquals("2", one("SELECT COUNT(*) FROM t_perm_log_user WHERE fperm_logid = 2"));
    }

    @Test
    void userRoleMovedToAnotherOrg() {
        sql("INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid) VALUES ('ur1', 21, 'r1', 100000)");
        String pre = PermDirectLogHelper.userAssignRoleSaveImage(21L, "zh_CN", false);
        sql("UPDATE t_perm_userrole SET forgid = 200");

        diff(3, "userassignrole_save", pre, PermDirectLogHelper.userAssignRoleSaveImage(21L, "zh_CN", true));

        // A move between orgs is an ADD at 200 and a DEL at 100000, not an update. fdim_id sorts
        // numerically, so 200 comes first.
        assertEquals("200 1,100000 2", one("SELECT LISTAGG(fdim_id || ' ' || fdatachange_type) WITHIN GROUP (ORDER BY fdim_id) FROM t_perm_log_diff_dimrole WHERE fperm_logid = 3"));
    }

    @Test
    void dataRuleRenamedKeepsBothNames() {
        sql("INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, frule) VALUES (31, 'DR1', 'Own orders', 'bill', 'a=1')");
        String pre = DrLogHelper.drEventImage(31L, "zh_CN", false, null);
        sql("UPDATE t_perm_datarule SET fname = 'Team orders'");

        diff(4, "dr_modify_save", pre, DrLogHelper.drEventImage(31L, "zh_CN", true, null));

        // A rename is one drinfo row holding both the old and the new name.
        assertEquals("Own orders > Team orders", one("SELECT fdr_name || ' > ' || fdr_name_after FROM t_perm_log_diff_drinfo WHERE fperm_logid = 4"));
    }

    @Test
    void operationRuleGainsAnExceptedUser() {
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('f1', 'bill', 'Bill', 'a1')");
        sql("INSERT INTO t_perm_operationrule (fid, fnumber, fname, fbizappid, fentitytypeid, foperationkey, frule) VALUES (41, 'OR1', 'No delete', 'a1', 'bill', 'delete', 'billstatus = A')");
        sql("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, foperationruleid) VALUES (42, 'a1', 'bill', 41)");
        // The before image is taken before user 22 is excepted on rule object 42.
        String pre = OprLogHelper.oprEventImage("41", "zh_CN", false, EnumPermBusiType.OPR_EXUSR, null, null, null);
        sql("INSERT INTO t_perm_exceptuser (fid, fuserid, foperationruleobjid) VALUES (1, 22, 42)");

        diff(5, "opr_exusr", pre, OprLogHelper.oprEventImage("41", "zh_CN", true, EnumPermBusiType.OPR_EXUSR, null, null, pre));

        assertEquals("22 Bob 1", one("SELECT LISTAGG(fuser_id || ' ' || fname || ' ' || fdatachange_type) FROM t_perm_log_diff_oprexusr WHERE fperm_logid = 5"));
        // The unchanged rule name is still written to the oprinfo row.
        assertEquals("No delete", one("SELECT fname_after FROM t_perm_log_diff_oprinfo WHERE fperm_logid = 5"));
    }

    @Test
    void businessRoleImageTakesNameAndDescriptionInTheLogLanguage() throws Exception {
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname, fdescription) VALUES (51, 'BR1', 'Cashiers', 'Front desk')");
        sql("INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname, fdescription) VALUES ('b1', 51, 'en_US', 'Cashiers', 'Front desk'), "
                + "('b2', 51, 'zh_CN', 'Tellers', 'Counter')");

        // Only the zh_CN text is expected, not the name and description of the base table.
        JsonNode base = new ObjectMapper().readTree(PermBusiRoleLogHelper.busiRoleEventImage(51L, "zh_CN", false)).path("baseInfo");

        assertEquals("Tellers Counter", base.path("fname").asText() + " " + base.path("fdescription").asText());
    }

    @Test
    void adminGroupGainsAnOrgAndAUserOutsideIt() {
        sql("INSERT INTO t_perm_admingroup (fid, fnumber, fname) VALUES (61, 'AG1', 'Sales admins')");
        sql("INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 21, 61)");
        sql("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (1, 61, 100000)");
        String pre = PermAdminLogHelper.adminGroupPermSaveImage(61L, "zh_CN", false, null);
        sql("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (2, 61, 200)");
        sql("INSERT INTO t_perm_admingroupadduser (fid, fuserid, fusergroupid) VALUES (1, 22, 61)");

        diff(6, "admingroupperm_save", pre, PermAdminLogHelper.adminGroupPermSaveImage(61L, "zh_CN", true, pre));

        // Org 200 and user 22 are new, so each gives one ADD row; org 100000 and user 21 give
        // none.
        assertEquals("200 Sales 1", one("SELECT LISTAGG(fadmorg_id || ' ' || fadmorg_name || ' ' || fdatachange_type) FROM t_perm_log_diff_admorg WHERE fperm_logid = 6"));
        assertEquals("22 Bob 1", one("SELECT LISTAGG(fuser_id || ' ' || fname || ' ' || fdatachange_type) FROM t_perm_log_diff_admorgusr WHERE fperm_logid = 6"));
    }

    @Test
    void directFieldPermissionChangesItsControlMode() {
        sql("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('e1', 'fp1', 'a1', 'bill', 'price', '1')");
        sql("INSERT INTO t_perm_userfieldperm (fid, fuserid, forgid, fdimtype, ffieldpermid) VALUES ('uf1', 21, 200, 'bos_org', 'fp1')");
        String pre = PermDirectLogHelper.userDirectSaveImage(21L, "zh_CN", false);
        sql("UPDATE t_perm_fieldpermdetail SET fcontrolmode = '2'");

        diff(7, "userdirect_save", pre, PermDirectLogHelper.userDirectSaveImage(21L, "zh_CN", true));

        // A control mode change is a DEL of mode 1 and an ADD of mode 2 on the same field and org,
        // not an update.
        assertEquals("price 1 2 Sales,price 2 1 Sales", one("SELECT LISTAGG(ffield_name || ' ' || fcontrol_mode || ' ' || fdatachange_type || ' ' || fdim_name) "
                + "WITHIN GROUP (ORDER BY fcontrol_mode) FROM t_perm_log_diff_dimfield WHERE fperm_logid = 7"));
    }
}
