package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.one;
import static kd.bos.permission.log.PermLogTestData.permLog;
import static kd.bos.permission.log.PermLogTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bd.log.model.ExtHandleMsg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Mq;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The diff consumer of queue base/perm_logdiff_service, on images the helpers take around a change. */
class PermLogDiffConsumerTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
        Mq.SETTLED.clear();
    }

    /**
     * Returns the outcome settled for this delivery, e.g. "ack" or "discard". It is read from the
     * last settled entry with its "perm_logdiff_service <id> " prefix removed.
     */
    private static String deliver(Object body) {
        String id = Mq.deliver("base", "perm_logdiff_service", body);
        return Mq.SETTLED.get(Mq.SETTLED.size() - 1).replace("perm_logdiff_service " + id + " ", "");
    }

    @Test
    void businessRoleAssignmentGivesUserDiffAndAffectedUsers() {
        sql("INSERT INTO t_perm_bizrole (fid, fnumber, fname) VALUES (500, 'BR1', 'Buyers')");
        sql("INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('5001', 500, 'zh_CN', 'Buyers')");
        sql("INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 21, 500)");
        // The before image holds user 21; the update below then moves that assignment to the new
        // user.
        String pre = PermBusiRoleLogHelper.busiRoleAssignUserImage(500L, "zh_CN", false, null);
        // the new user is saved through bos_user: its account name is kept in t_sec_user_u, where the images read it
        DynamicObject cy = BusinessDataServiceHelper.newDynamicObject("bos_user");
        cy.set("number", "u23");
        cy.set("name", "Cy");
        cy.set("username", "cy");
        SaveServiceHelper.save(new DynamicObject[] {cy});
        sql("UPDATE t_perm_userbizrole SET fuserid = ?", cy.getPkValue());
        // The after image also takes the before image.
        String after = PermBusiRoleLogHelper.busiRoleAssignUserImage(500L, "zh_CN", true, pre);
        permLog(9001, "busi_role_assignuser", pre, after);

        assertEquals("ack", deliver(new ExtHandleMsg(true, "perm_log", 5)));

        // User 21 left (type 2) and Cy joined (type 1), ordered by user id.
        assertEquals("21:2," + cy.getPkValue() + ":1", one("SELECT LISTAGG(fuser_id || ':' || fdatachange_type) WITHIN GROUP (ORDER BY fuser_id) FROM t_perm_log_diff_user WHERE fperm_logid = 9001"));
        // The affected users cover both the removed and the added user.
        assertEquals("Ann ann,Cy cy", one("SELECT LISTAGG(fname || ' ' || fuser_name) WITHIN GROUP (ORDER BY fuser_id) FROM t_perm_log_user WHERE fperm_logid = 9001"));
        assertEquals("1success", one("SELECT fhas_gendiff || fgendiff_result FROM t_perm_log WHERE fid = 9001"));
    }

    @Test
    void copiedPermissionsListTheTargetsPerKind() {
        String after = PermDirectLogHelper.copyPermSaveImage(21L, "zh_CN", true, Arrays.asList(22L), true, false, false, true);
        // Before and after are the same image, yet the copy targets still give rows, one per copy
        // kind, so user 22 appears twice.
        permLog(9002, "usercopyperm_save", after, after);

        assertEquals("ack", deliver(new ExtHandleMsg(true, "perm_log", 1)));

        assertEquals("2", one("SELECT COUNT(*) FROM t_perm_log_copytaruser WHERE fperm_logid = 9002 AND fuser_id = 22"));
        assertEquals("Bob", one("SELECT fname FROM t_perm_log_user WHERE fperm_logid = 9002"));
    }

    @Test
    void messageOfAnotherKindOrWithoutRowsIsDiscarded() {
        permLog(9003, "busi_role_assignuser", "{}", "{}");

        // A body that is not an ExtHandleMsg, a zero count and another log type are each
        // discarded, and log 9003 stays unprocessed.
        assertEquals("discard", deliver(new JSONObject()));
        assertEquals("discard", deliver(new ExtHandleMsg(true, "perm_log", 0)));
        assertEquals("discard", deliver(new ExtHandleMsg(true, "bd_log", 3)));
        assertEquals("0", one("SELECT fhas_gendiff FROM t_perm_log WHERE fid = 9003"));
    }

    @Test
    void unknownBusinessTypeStaysPending() {
        // An unknown business type is acknowledged but left pending, while log 9005 in the same
        // batch is still diffed.
        permLog(9004, "no_such_type", "{}", "{}");
        permLog(9005, "busi_role_assignuser", "{\"userList\":[]}", "{\"userList\":[{\"userId\":21}]}");

        assertEquals("ack", deliver(new ExtHandleMsg(true, "perm_log", 2)));

        assertEquals("0", one("SELECT fhas_gendiff FROM t_perm_log WHERE fid = 9004"));
        assertEquals("1", one("SELECT fhas_gendiff FROM t_perm_log WHERE fid = 9005"));
        assertTrue(one("SELECT fop_desc FROM t_perm_log_diff_user WHERE fperm_logid = 9005").length() > 0);
    }
}
