/*
 * Exercises the internationalisation forms through the host: enabling languages from their list,
 * the user format and user time-zone forms, daylight-saving periods and the language upgrade
 * service. reset() clears the test data and seeds three languages, with Chinese (id 33) the only
 * enabled one and the default. Each test opens forms under a bare home view, sets model values,
 * clicks buttons or answers confirms. It then checks the database through one(), the form messages
 * and the request context.
 */
package kd.bos.inte.formplugin;

import static kd.bos.inte.service.InteTestData.sql;
import static kd.bos.inte.service.InteTestData.timezone;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Forms;
import kd.bos.host.Registry;
import kd.bos.inte.service.InteTestData;
import kd.bos.lang.Lang;
import kd.bos.list.ListView;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

class InteFormsTest {
    /**
     * A parent view with no ids for the opened forms; messages sent to the parent, such as the
     * daylight-saving save success, land in its message list.
     */
    private final AbstractFormView home = new AbstractFormView(null, null, null);

    /**
     * Returns the first column of the first row, or null when nothing matches, so a missing row
     * can be asserted with assertEquals(null, ...).
     */
    private static String one(String sql) {
        return DB.query(DBRoute.basedata, sql, null, rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeEach
    void reset() {
        InteTestData.reset();
        // Only zh_CN (33) is also in the enabled table, so a freshly opened enable list has one
        // row.
        sql("INSERT INTO t_int_language (fid, fnumber, fname, fabbrcode, fenable, fstatus) VALUES"
                + " (31, 'ja_JP', 'Japanese', 'JA', '1', 'C'), (32, 'zh_TW', 'Traditional', 'TW', '1', 'C'), (33, 'zh_CN', 'Chinese', 'ZH', '1', 'C')");
        sql("INSERT INTO t_int_enabledlanguagenew (fid, fnumber, fname, fabbrcode, fisdefault, fenabledlang, fenabledmultilang) VALUES (33, 'zh_CN', 'Chinese', 'ZH', '1', '1', '1')");
    }

    /**
     * Opens the enable form as a child of the list so saving can update or message it; choosing
     * the language fills its number, as the first test checks.
     */
    private AbstractFormView newLanguage(ListView list, long language) {
        AbstractFormView form = Forms.open("inte_enabledlanguage", null, list);
        form.getModel().setValue("language", language);
        form.getModel().setValue("enabledlang", true);
        return form;
    }

    @Test
    void enablingADefaultLanguageClearsTheOldDefault() {
        ListView list = Forms.openList("inte_enabledlanguage", home);
        AbstractFormView form = newLanguage(list, 31);
        assertEquals("ja_JP", form.getModel().getValue("number"));
        assertEquals(true, form.getModel().getValue("enabledmultilang"), "an enabled language is multi-language too");
        // Saving with isdefault moves the default from 33 to 31, and the list updates at once with
        // a success message, unlike the plain enable below.
        form.getModel().setValue("isdefault", true);
        form.click("btnok");
        assertTrue(form.isClosed());
        assertEquals("1", one("SELECT fisdefault FROM t_int_enabledlanguagenew WHERE fid = 31"));
        assertEquals("0", one("SELECT fisdefault FROM t_int_enabledlanguagenew WHERE fid = 33"));
        assertEquals(2, list.getRows().size(), "the list was updated");
        assertTrue(list.getMessages().get(0).startsWith("success"));
    }

    @Test
    void enablingALanguageSavesAndOffersARefresh() {
        ListView list = Forms.openList("inte_enabledlanguage", home);
        AbstractFormView form = newLanguage(list, 31);
        form.click("btnok");
        assertEquals("JA", one("SELECT fabbrcode FROM t_int_enabledlanguagenew WHERE fid = 31"));
        // Without isdefault the save offers a refresh; the list keeps one row until Yes is
        // answered.
        assertEquals(1, list.getRows().size(), "not refreshed before the answer");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, list.getRows().size());
        // Enabling language 31 a second time gives a tip instead of a save.
        AbstractFormView again = newLanguage(list, 31);
        again.click("btnok");
        assertTrue(again.getMessages().get(0).startsWith("tip"), "a language is enabled once");
    }

    @Test
    void aLicensedLanguageIsRefusedWithoutALicence() {
        ListView list = Forms.openList("inte_enabledlanguage", home);
        // Language 32 is refused without a licence, so the first save writes nothing; saving it
        // with only multi-language set stores fenabledlang '0'.
        AbstractFormView form = newLanguage(list, 32);
        form.click("btnok");
        assertEquals(null, one("SELECT fid FROM t_int_enabledlanguagenew WHERE fid = 32"));
        form.getModel().setValue("enabledlang", false);
        form.getModel().setValue("enabledmultilang", true);
        form.click("btnok");
        assertEquals("0", one("SELECT fenabledlang FROM t_int_enabledlanguagenew WHERE fid = 32"), "not enabled, so no licence is needed");
    }

    @Test
    void userFormatsShowThePlanAndSaveTheUsersChoice() {
        // Zone 11 becomes the system zone and programme 900 the default plan, so the form opens
        // with the plan's formats; the en_US row lets the user pick English.
        timezone(11, "GMT+8", 8);
        sql("INSERT INTO t_int_systimezone (fid, ftimezoneid) VALUES (1, 11)");
        InteTestData.defaultProgramme(900);
        sql("INSERT INTO t_int_enabledlanguagenew (fid, fnumber, fname, fabbrcode, fisdefault, fenabledlang, fenabledmultilang) VALUES (34, 'en_US', 'English', 'EN', '0', '1', '1')");
        AbstractFormView form = Forms.open("inte_userformat", null, home);
        assertEquals("yyyy-MM-dd", form.getModel().getValue("dateformat"));
        assertEquals("123,456,789.00", form.getModel().getValue("numformat"));
        assertEquals(2, ((ComboEdit) form.getControl("dateformat")).getComboItems().size());
        // The example is built from the plan: 1234567.89 grouped by three, the same with a leading
        // minus, and 0.7 with its leading zero.
        assertEquals("1,234,567.89; -1,234,567.89; 0.7", ((Label) form.getControl("usernumber")).getText());
        // The custom format tab stays hidden until custom is set.
        assertTrue(form.getHidden().contains("formattabap"));

        form.getModel().setValue("custom", true);
        assertFalse(form.getHidden().contains("formattabap"));
        form.getModel().setValue("numformat", null); // a cleared combo: the parts give it back
        assertEquals("123,456,789.00", form.getModel().getValue("numformat"));
        // With this pattern the save stops at the date-format error: no other message, no language
        // switch and no format row.
        form.getModel().setValue("dateformat", "dd.MM.yy");
        form.getModel().setValue("inte_syslang", "en_US");
        form.click("btnok");
        assertEquals("[error: 请选择日期格式]", form.getMessages().toString(), "the error only, no success confirm");
        assertEquals(Lang.zh_CN, RequestContext.get().getLang(), "nothing switched");
        assertEquals(null, one("SELECT fid FROM t_int_formatcfg"));

        // With an accepted pattern the save stores the custom row, the user's zone 11 and a user
        // language row, and switches the request to en_US; answering Yes to the follow-up confirm
        // adds an openUrl action.
        form.getModel().setValue("dateformat", "yyyy/M/d");
        form.click("btnok");
        assertEquals("yyyy/M/d", one("SELECT fdateformat FROM t_int_formatcfg WHERE fuserid = 1 AND fiscustom = '1'"));
        assertEquals("11", one("SELECT ftimezoneid FROM t_int_usertimezone WHERE fuserid = 1"));
        assertEquals("33", one("SELECT flangid FROM t_int_userlang WHERE fuserid = 1"));
        assertEquals(Lang.en_US, RequestContext.get().getLang(), "the session's language was switched");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertTrue(form.getActions().get(form.getActions().size() - 1).startsWith("openUrl"));
    }

    @Test
    void userTimezoneShowsItsTimeAndIsSaved() {
        // Zone 12 is GMT-5, so its shown time is now minus five hours minus the JVM's own offset:
        // with a JVM at GMT+8 that is now minus 13 hours, allowed within a minute.
        timezone(320881823238577152L, "GMT+8", 8);
        timezone(12, "GMT-5", -5);
        AbstractFormView form = Forms.open("inte_usertimezone", null, home);
        form.getModel().setValue("inte_usertimezone", 12L);
        long now = System.currentTimeMillis();
        long shown = ((Date) form.getModel().getValue("inte_usertimezonetime")).getTime();
        long expected = now - 5 * 3600_000L - TimeZone.getDefault().getOffset(now);
        assertTrue(Math.abs(shown - expected) < 60_000, "the time in GMT-5");
        form.itemClick("toolbarap", "btnok");
        assertEquals("12", one("SELECT ftimezoneid FROM t_int_usertimezone WHERE fuserid = 1"));
        // Reopening loads the saved zone 12 as the selected record.
        AbstractFormView reopened = Forms.open("inte_usertimezone", null, home);
        assertEquals(12L, ((kd.bos.dataentity.entity.DynamicObject) reopened.getModel().getValue("inte_usertimezone")).getPkValue());
        reopened.getModel().setValue("inte_usertimezone", null);
        reopened.itemClick("toolbarap", "btnok");
        // the zone cleared: the form opens again, with no zone time shown
        assertEquals(null, Forms.open("inte_usertimezone", null, home).getModel().getValue("inte_usertimezonetime"));
    }

    /**
     * Opens the daylight-saving form, sets the start and end as date texts and runs save; the form
     * is returned so its messages can be checked.
     */
    private AbstractFormView dst(String start, String end) {
        AbstractFormView form = Forms.open("inte_dst", null, home);
        form.getModel().setValue("starttime", start);
        form.getModel().setValue("endtime", end);
        form.invokeOperation("save");
        return form;
    }

    @Test
    void daylightPeriodsMustBeOrderedAndApart() {
        // Ends before starts are refused; 03-01 to 03-10 saves, 03-10 to 03-20 is refused because
        // both include 03-10, and 04-01 to 04-10 saves, leaving two rows.
        assertTrue(dst("2026-03-10", "2026-03-01").getMessages().get(0).startsWith("error: 夏令时起止时间输入有误"));
        dst("2026-03-01", "2026-03-10");
        assertTrue(home.getMessages().contains("success: 保存成功"));
        assertTrue(dst("2026-03-10", "2026-03-20").getMessages().get(0).startsWith("error: 夏令时时间冲突"), "a shared day overlaps");
        dst("2026-04-01", "2026-04-10");
        assertEquals("2", one("SELECT COUNT(*) FROM t_int_dst"));
    }

    @Test
    void aPeriodWithoutAnEndDoesNotStopTheNextSave() {
        // The April period saves even though the March one has no end, so two rows exist.
        dst("2026-03-01", null);
        dst("2026-04-01", "2026-04-10");
        assertEquals("2", one("SELECT COUNT(*) FROM t_int_dst"));
    }

    @Test
    void upgradeFillsMissingAbbreviationCodes() {
        // Language 31 is enabled with a blank abbreviation; the upgrade service, created by name
        // through the registry, fills it as JA, the code of the seeded ja_JP language.
        sql("INSERT INTO t_int_enabledlanguagenew (fid, fnumber, fname, fabbrcode, fisdefault, fenabledlang, fenabledmultilang) VALUES (31, 'ja_JP', 'Japanese', ' ', '0', '1', '1')");
        IUpgradeService upgrade = (IUpgradeService) Registry.create(Registry.upgrade("EnabledLanguageUpgradeServiceImpl"));
        UpgradeResult r = upgrade.afterExecuteSqlWithResult("1.0", null, "sys", null);
        assertTrue(r.isSuccess());
        assertEquals("JA", one("SELECT fabbrcode FROM t_int_enabledlanguagenew WHERE fid = 31"));
    }
}
