package kd.bos.permission.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Save, delete, disable and enable of partner users (bos_bizpartneruser) and their bos_user. */
class BizPartnerUserOperationTest {

    @BeforeEach
    void reset() {
        Host.reset();
        RequestContext.get().setUserId("1001");
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname) VALUES (1, '1', 'Staff'), (2, '2', 'Partner'), (3, '3', 'Guest'), (6, '6', 'Robot')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'HQ', 'Head office')");
        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname, finternalcompanyid) VALUES (500, 'BP1', 'Supplier', 0), (501, 'BP2', 'Own company', 100)");
    }

    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.base, statement, params);
    }

    private static Object one(String query, Object... params) {
        return DB.query(DBRoute.base, query, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    private static DynamicObject partnerUser(Long partner, String phone, String email, String type, boolean admin) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("bos_bizpartneruser");
        o.set("bizpartner", partner);
        o.set("username", "P" + phone);
        o.set("phone", phone);
        o.set("email", email);
        o.set("type", type);
        o.set("isadmin", admin);
        return o;
    }

    private static OperationResult save(DynamicObject... rows) {
        return OperationServiceHelper.executeOperate("save", "bos_bizpartneruser", rows, null);
    }

    private static List<String> errors(DynamicObject... rows) {
        OperationResult result = save(rows);
        assertFalse(result.isSuccess());
        return result.getErrors();
    }

    @Test
    void saveCreatesTheUserWithThePartnerTypesAndLinksIt() {
        DynamicObject row = partnerUser(500L, "13800000001", "a@x.com", ",2,3,", true);

        OperationResult result = save(row);

        assertTrue(result.isSuccess(), String.valueOf(result));
        long userId = ((Number) one("SELECT fuserid FROM t_sec_bizpartneruser WHERE fid = ?", row.getPkValue())).longValue();
        assertEquals("13800000001", one("SELECT fphone FROM t_sec_user WHERE fid = ?", userId));
        assertEquals("2,3", one("SELECT fusertype FROM t_sec_user WHERE fid = ?", userId));
        assertEquals(2L, ((Number) one("SELECT COUNT(*) FROM t_sec_usertypes WHERE fid = ?", userId)).longValue());
        assertEquals("2,3", one("SELECT fusertype FROM t_sec_bizpartneruser WHERE fid = ?", row.getPkValue()));
        assertEquals("C", one("SELECT fstatus FROM t_sec_bizpartneruser WHERE fid = ?", row.getPkValue()));
    }

    @Test
    void saveFindsTheUserByPhoneAndEnablesIt() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, fenable, fdisablerid) VALUES (2001, 'u2001', 'Old', '13800000009', '0', 1001)");

        assertTrue(save(partnerUser(500L, "13800000009", null, ",2,", true)).isSuccess());

        assertEquals(2001L, ((Number) one("SELECT fuserid FROM t_sec_bizpartneruser")).longValue());
        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals(0L, ((Number) one("SELECT fdisablerid FROM t_sec_user WHERE fid = 2001")).longValue());
    }

    @Test
    void aPartnerUserWithoutAPartnerIsRefused() {
        assertEquals(List.of("商务伙伴字段值不能为空。"), errors(partnerUser(null, "13800000001", null, ",2,", true)));
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM t_sec_user")).longValue());
    }

    @Test
    void theRowsOfABatchMustNotShareAPhone() {
        assertEquals(List.of("该用户在当前商务伙伴下数据重复。", "该用户在当前商务伙伴下数据重复。"),
                errors(partnerUser(500L, "13800000001", null, ",2,", true), partnerUser(500L, "13800000001", null, ",3,", false)));
    }

    @Test
    void theTypesMustExistBeFewAndNeitherRobotNorAdmin() {
        assertEquals(List.of("类型字段值有误。"), errors(partnerUser(500L, "1", null, ",2,9,", true)));
        assertEquals(List.of("商务伙伴用户类型不允许设为机器人或管理员。"), errors(partnerUser(500L, "1", null, ",6,", true)));
        assertEquals(List.of("“类型”不能超过5种，请重新选择。"), errors(partnerUser(500L, "1", null, "1,2,3,1,2,3", true)));
        assertEquals(List.of("类型字段请至少选中一种。"), errors(partnerUser(500L, "1", null, ",,", true)));
        assertEquals(List.of("邮箱格式不正确。"), errors(partnerUser(500L, "1", "not-an-email", ",2,", true)));
    }

    @Test
    void aPartnerNeedsOneAdminAndAStoredUserCannotJoinTwice() {
        assertEquals(List.of("商务伙伴需先设置一个管理员。"), errors(partnerUser(500L, "1", null, ",2,", false)));
        assertTrue(save(partnerUser(500L, "13800000001", null, ",2,", true)).isSuccess());
        assertEquals(List.of("该商务伙伴已存在一个管理员。"), errors(partnerUser(500L, "13800000002", null, ",2,", true)));
        assertEquals(List.of("该用户在当前商务伙伴下已存在。"), errors(partnerUser(500L, "13800000001", null, ",2,", false)));
    }

    @Test
    void theStoredAdminRowCanBeSavedAgain() {
        DynamicObject row = partnerUser(500L, "13800000001", null, ",2,", true);
        assertTrue(save(row).isSuccess());
        DynamicObject admin = BusinessDataServiceHelper.loadSingle(row.getPkValue(), "bos_bizpartneruser");
        admin.set("email", "a@x.com");

        OperationResult result = save(admin);

        assertTrue(result.isSuccess(), String.valueOf(result.getErrors()));
        assertEquals("a@x.com", one("SELECT femail FROM t_sec_bizpartneruser WHERE fid = ?", row.getPkValue()));
    }

    @Test
    void staffGoWithAnInternalPartnerOnly() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (2001, 'u2001', 'Staff', '1'), (2002, 'u2002', 'Outsider', '1')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (1, 2001, 1), (2, 2002, 2)");
        DynamicObject staffOutside = partnerUser(500L, "1", null, ",2,", true);
        staffOutside.set("user", 2001L);
        DynamicObject outsiderInside = partnerUser(501L, "2", null, ",2,", true);
        outsiderInside.set("user", 2002L);

        assertEquals(List.of("当前人员为内部职员，请重新选择设置了“内部业务单元”的“商务伙伴”。"), errors(staffOutside));
        assertEquals(List.of("当前用户不是职员，不能选择内部商务伙伴，请先添加为“职员”或者修改“商务伙伴”。"), errors(outsiderInside));

        DynamicObject staffInside = partnerUser(501L, "13800000003", null, ",2,", true);
        staffInside.set("user", 2001L);
        assertTrue(save(staffInside).isSuccess());
        assertEquals("1,2", one("SELECT fusertype FROM t_sec_user WHERE fid = 2001"));
    }

    /** Two partners' records of user 2001 (types 2 and 3); the user holds both types. */
    private void userOnTwoPartners() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (2001, 'u2001', 'Wang', '1', '2,3')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (1, 2001, 2), (2, 2001, 3)");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fisadmin, fusertype, fenable) VALUES (11, 2001, 500, '1', '2', '1'), (12, 2001, 501, '1', '3', '1')");
    }

    @Test
    void deleteKeepsAUserAnotherEnabledRecordHoldsAndDropsTheTypesOnlyItGave() {
        userOnTwoPartners();

        assertTrue(OperationServiceHelper.executeOperate("delete", "bos_bizpartneruser", new Object[] {11L}, null).isSuccess());

        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals("3", one("SELECT fusertype FROM t_sec_user WHERE fid = 2001"));
        assertEquals(3L, ((Number) one("SELECT fbasedataid FROM t_sec_usertypes WHERE fid = 2001")).longValue());

        assertTrue(OperationServiceHelper.executeOperate("delete", "bos_bizpartneruser", new Object[] {12L}, null).isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals(0L, ((Number) one("SELECT COUNT(*) FROM t_sec_bizpartneruser")).longValue());
    }

    @Test
    void deletingTwoRecordsOfAUserKeepsItWhileAThirdEnabledRecordHoldsIt() {
        userOnTwoPartners();
        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname, finternalcompanyid) VALUES (502, 'BP3', 'Carrier', 0)");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fisadmin, fusertype, fenable) VALUES (13, 2001, 502, '1', '2', '1')");

        assertTrue(OperationServiceHelper.executeOperate("delete", "bos_bizpartneruser", new Object[] {11L, 12L}, null).isSuccess());

        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
    }

    @Test
    void disableStopsTheUserOnceNoEnabledRecordHoldsItAndEnableRestoresIt() {
        userOnTwoPartners();

        assertTrue(OperationServiceHelper.executeOperate("disable", "bos_bizpartneruser", new Object[] {11L}, null).isSuccess());
        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals(1001L, ((Number) one("SELECT fdisablerid FROM t_sec_bizpartneruser WHERE fid = 11")).longValue());

        assertTrue(OperationServiceHelper.executeOperate("disable", "bos_bizpartneruser", new Object[] {12L}, null).isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals(1001L, ((Number) one("SELECT fdisablerid FROM t_sec_user WHERE fid = 2001")).longValue());

        assertTrue(OperationServiceHelper.executeOperate("enable", "bos_bizpartneruser", new Object[] {12L}, null).isSuccess());
        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 2001"));
        assertEquals(0L, ((Number) one("SELECT fdisablerid FROM t_sec_user WHERE fid = 2001")).longValue());
    }

    @Test
    void aRecordWithoutAUserIsDisabledAndEnabled() {
        sql("INSERT INTO t_sec_bizpartneruser (fid, fbizpartnerid, fisadmin, fenable) VALUES (14, 500, '1', '1')");

        assertTrue(OperationServiceHelper.executeOperate("disable", "bos_bizpartneruser", new Object[] {14L}, null).isSuccess());
        assertEquals("0", one("SELECT fenable FROM t_sec_bizpartneruser WHERE fid = 14"));
        assertTrue(OperationServiceHelper.executeOperate("enable", "bos_bizpartneruser", new Object[] {14L}, null).isSuccess());
        assertEquals("1", one("SELECT fenable FROM t_sec_bizpartneruser WHERE fid = 14"));
    }
}
