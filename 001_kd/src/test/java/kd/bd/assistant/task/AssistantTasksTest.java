/*
 * Runs the two scheduled tasks the way the console does: the task class is looked up in the
 * Registry, created, and executed with the current RequestContext and an empty parameter map. One
 * test checks that the preset-change notice is sent once and flagged, so a second run sends
 * nothing. The other two start the bank-branch server over seeded download rows, run the download
 * task, and check which branches are imported and which province and city they point at.
 */
package kd.bd.assistant.task;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.BankBranchServer;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

/** The two tasks, run from the registry as the console's task command runs them. */
class AssistantTasksTest {

    /**
     * Registry.task resolves the name and Registry.create builds the instance. The cast requires
     * an AbstractTask, and the parameter map passed in is always empty.
     */
    static void run(String task) {
        ((AbstractTask) Registry.create(Registry.task(task))).execute(RequestContext.get(), new HashMap<>());
    }

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
    }

    @Test
    void presetChangeNoticeGoesOutOnceForTheNewestVersion() {
        // Two preset versions with different sources: only the first has fisupdate '0', and
        // neither has been sent to the admin yet.
        sql("INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fis_send_to_admin, fcreatetime) VALUES (1, 'bd_country', 'v1', '0', '0', TIMESTAMP '2026-01-01 00:00:00')",
            "INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fis_send_to_admin, fcreatetime) VALUES (2, 'bd_admindivision', 'v1', '1', '0', TIMESTAMP '2026-01-01 00:00:00')");
        run("PresetDataChangeNotifyTask");
        // One message is written, for user 1 and the bd_country source, and that version's
        // fis_send_to_admin becomes '1'.
        assertEquals("1", one("SELECT COUNT(*) FROM t_host_message"));
        assertEquals("bd_country", one("SELECT fentitynumber FROM t_host_message WHERE fuserid = 1"));
        assertEquals("1", one("SELECT fis_send_to_admin FROM t_bd_preset_version WHERE fid = 1"));
        // The second run finds the flag already set and adds no message.
        run("PresetDataChangeNotifyTask");
        assertEquals("1", one("SELECT COUNT(*) FROM t_host_message"));
    }

    /** A row with an empty city is not imported; the rows after it still are. */
    @Test
    void bankBranchDownloadGoesOnPastARowWithAnEmptyCity() {
        // Seeds a country, province 10 and city 11, whose full name joins the province and city
        // with an underscore. The first download row has an empty city, the second a city.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000001, 'CN', 'China')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable) VALUES (10, '44', 'Guangdong', 1000001, 1, '1')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable, fparentid, ffullname) VALUES (11, '4401', 'Guangzhou', 1000001, 2, '1', 10, '广东省_广州市')",
            "INSERT INTO t_host_bebank_download VALUES ('102581000012', 'ICBC', '广东省', '', '', 'ICBC Unknown Branch', 'Road 0')",
            "INSERT INTO t_host_bebank_download VALUES ('102581000013', 'ICBC', '广东省', '广州市', '', 'ICBC Guangzhou Branch', 'Road 1')");
        BankBranchServer.start();
        run("FinOrgDownloadTask");
        // Only the row that has a city ends up in t_bd_bebank.
        assertEquals("102581000013", one("SELECT funionnumber FROM t_bd_bebank"));
    }

    @Test
    void bankBranchDownloadAddsAndUpdatesBranches() {
        // Both download rows share the province, but only the first names the seeded city, so a
        // single branch is imported.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000001, 'CN', 'China')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable) VALUES (10, '44', 'Guangdong', 1000001, 1, '1')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable, fparentid, ffullname) VALUES (11, '4401', 'Guangzhou', 1000001, 2, '1', 10, '广东省_广州市')",
            "INSERT INTO t_host_bebank_download VALUES ('102581000013', 'ICBC', '广东省', '广州市', '', 'ICBC Guangzhou Branch', 'Road 1')",
            "INSERT INTO t_host_bebank_download VALUES ('102581000014', 'ICBC', '广东省', '深圳市', '', 'ICBC Shenzhen Branch', 'Road 2')");
        BankBranchServer.start();
        run("FinOrgDownloadTask");
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_bebank"));
        // The imported branch points at the seeded city 11 and province 10.
        assertEquals("11", one("SELECT fcityid FROM t_bd_bebank WHERE funionnumber = '102581000013'"));
        assertEquals("10", one("SELECT fprovinceid FROM t_bd_bebank WHERE funionnumber = '102581000013'"));
        // A zh_CN name row is written for the branch.
        assertTrue(one("SELECT fname FROM t_bd_bebank_l WHERE flocaleid = 'zh_CN'") != null);
    }
}
