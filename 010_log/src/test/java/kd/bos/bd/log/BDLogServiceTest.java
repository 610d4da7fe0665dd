package kd.bos.bd.log;

import static kd.bos.bd.log.BDLogTestData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.log.api.IBDLogService;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.host.Mq;
import kd.bos.host.Services;

class BDLogServiceTest {

    @BeforeEach
    void reset() {
        BDLogTestData.reset();
    }

    @Test
    void addedLogIsStampedAndSavedWithItsNames() {
        BDLogHelper.addBDLog(BDLogTestData.permLog("L1", false));

        assertEquals("L1|System cloud|Permissions|Role|Li Lei|u007|lilei|7|100|Head office|web|127.0.0.1",
                one("SELECT fnumber || '|' || fcloud_name || '|' || fapp_name || '|' || fform_name || '|' || foper_name"
                        + " || '|' || foper_number || '|' || foper_username || '|' || foper_id || '|' || foper_org_id"
                        + " || '|' || foper_org_name || '|' || fclient_type || '|' || fclient_ip FROM t_perm_log"));
        assertTrue(one("SELECT foper_time FROM t_perm_log") != null);
        assertTrue(Mq.SETTLED.get(0).matches("bd_log_service \\S+ ack"), Mq.SETTLED.toString());
    }

    @Test
    void unknownIdsGetPlaceholderNames() {
        BDLogInfo info = BDLogTestData.permLog("L2", false);
        info.getList().get(0).put("cloud_id", "nope");
        info.getList().get(0).remove("app_id");
        BDLogTestData.sql("DELETE FROM t_sec_user");
        ((IBDLogService) Services.get(IBDLogService.class.getName())).addLog(info);

        assertEquals("服务云名不存在|空应用|空用户|空用户", one("SELECT fcloud_name || '|' || fapp_name || '|' || foper_name"
                + " || '|' || foper_username FROM t_perm_log WHERE fnumber = 'L2'"));
    }

    @Test
    void aLogWithoutAnOperatorIsSavedWithTheEmptyUser() {
        Mq.deliver("base", "bd_log_service", BDLogTestData.permLog("L4", false));

        assertEquals("空用户", one("SELECT foper_name FROM t_perm_log WHERE fnumber = 'L4'"));
        assertTrue(Mq.SETTLED.get(0).endsWith(" ack"), Mq.SETTLED.toString());
    }

    @Test
    void consumerDiscardsWhatCannotBeSaved() {
        Mq.deliver("base", "bd_log_service", "not a log");
        Mq.deliver("base", "bd_log_service", new BDLogInfo("BD_LOG", BDLogTestData.permLog("L3", false).getList(), false));
        Mq.deliver("base", "bd_log_service", new BDLogInfo("perm_log", new ArrayList<>(), false));

        assertEquals(3, Mq.SETTLED.size());
        Mq.SETTLED.forEach(s -> assertTrue(s.endsWith(" discard"), s));
        assertEquals("0", one("SELECT COUNT(*) FROM t_perm_log"));
    }
}
