/*
 * Runs the preset-data sync flows for countries and administrative divisions. A list toolbar
 * button opens a guide, and its confirm opens either the compared preset list or the history of an
 * earlier unsynced version. Syncing the picked rows behind an ok dialog writes the base-data
 * tables, per-row change logs and a version log, then flags the version as updated. The shown
 * helper takes the newest form a view opened, which is how each step reaches the next dialog.
 * Seeded system parameters turn preset data on per source, and preset version rows decide which
 * version the list opens with.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.threads.ThreadPools;

/** Preset data sync of countries and divisions: the guide opens the compared list, the picked rows are applied after the confirm, and logged. */
class PresetSyncTest {

    @BeforeEach
    void reset() {
        AssistantData.resetAsUser1();
        // Makes user 1 a super user in the permission table before each test.
        sql("INSERT INTO T_PERM_SUPERUSER (FID, FUSERID) VALUES (1, 1)");
    }

    /** The form the view showed last. */
    static AbstractFormView shown(AbstractFormView view) {
        // Assumes the view has shown at least one form; the newest sits at index size minus one.
        return view.getShownForms().get(view.getShownForms().size() - 1);
    }

    /** The country list's guide, confirmed: the compared preset list. */
    static ListView countryPresetList() {
        // Turns preset data on for bd_country and adds a single unsynced version (id 7), so the
        // guide's confirm goes straight to the compared list instead of a version history. Callers
        // insert their own country rows before calling this.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_country', 'billparameter', '{\"isusepresetdata\":true}')",
            "INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fcreatetime) VALUES (7, 'bd_country', 'v2', '0', TIMESTAMP '2026-06-01 00:00:00')");
        ListView countries = Forms.openList("bd_country", null);
        countries.itemClick("toolbarap", "tblpreset");
        shown(countries).click("confirm");
        return (ListView) shown(countries);
    }

    @Test
    void countrySyncAppliesThePickedRowsAndLogsThemUnderTheVersion() {
        // Country 1000001 is in both tables with a different area code, 1000002 is only local and
        // 1000003 only preset, so one pick covers update, disable and insert.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname, ffullname, fareacode, fissystem, fenable) VALUES (1000001, 'CN', 'China', 'China', '86', '1', '1'), (1000002, 'XX', 'Atlantis', 'Atlantis', '99', '1', '1')",
            "INSERT INTO t_bd_country_preset (fid, fnumber, fname, ffullname, fareacode) VALUES (1000001, 'CN', 'China', 'China', '0086'), (1000003, 'FR', 'France', 'France', '33')");
        ListView preset = countryPresetList();
        preset.itemClick("toolbarap", "btn_predata_sync");
        // With nothing selected the sync button only raises the choose-data tip; the message list
        // doubles as the failure text.
        assertTrue(preset.getMessages().contains("tip: 请选择要执行的数据。"), preset.getMessages().toString());

        preset.select(1000001L, 1000002L, 1000003L);
        preset.itemClick("toolbarap", "btn_predata_sync");
        // The ok of the confirmation dialog runs the sync on the three picked ids.
        shown(preset).click("btnok");

        assertEquals("0086", one("SELECT fareacode FROM t_bd_country WHERE fid = 1000001"));
        assertEquals("0", one("SELECT fenable FROM t_bd_country WHERE fid = 1000002"));
        assertEquals("FR", one("SELECT fnumber FROM t_bd_country WHERE fid = 1000003"));
        // The country change log keeps a changed field as old -> new, here 86 becoming 0086.
        assertEquals("86 -> 0086", one("SELECT fareacode FROM t_bd_country_predata_log WHERE fcountryid = 1000001"));
        // Even the disabled row's log hangs off a version log pointing at version 7, and that
        // version is then flagged as updated.
        assertEquals("7", one("SELECT l.fversionid FROM t_bd_preset_version_log l JOIN t_bd_country_predata_log c ON c.fpresetlogid = l.fid WHERE c.fcountryid = 1000002"));
        assertEquals("1", one("SELECT fisupdate FROM t_bd_preset_version WHERE fid = 7"));
    }

    @Test
    void aPresetCountryWhoseNumberIsTakenFailsIntoTheResultSheet() {
        // A local, non-system country already uses number FR, so inserting preset FR with id
        // 1000003 collides.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname, fissystem, fenable) VALUES (5, 'FR', 'France (own)', '0', '1')",
            "INSERT INTO t_bd_country_preset (fid, fnumber, fname, ffullname) VALUES (1000003, 'FR', 'France', 'France')");
        ListView preset = countryPresetList();
        preset.select(1000003L);
        preset.itemClick("toolbarap", "btn_predata_sync");
        shown(preset).click("btnok");

        // The collision is reported in the result sheet, counted in its failed and success labels,
        // and the country table still holds only the local row.
        AbstractFormView result = shown(preset);
        assertEquals("bd_preset_sync_result", result.getFormShowParameter().getFormId());
        assertEquals("1", ((Label) result.getControl("failed")).getText());
        assertEquals("0", ((Label) result.getControl("success")).getText());
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_country"));
    }

    @Test
    void anEarlierUnusedVersionLeadsThroughItsSourcesHistoryToThePresetList() {
        // Versions 6 and 7 are both unsynced for bd_country, while version 9 belongs to the
        // division source; only version 6 gets a zh_CN guide text.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_country', 'billparameter', '{\"isusepresetdata\":true}')",
            "INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fcreatetime) VALUES (6, 'bd_country', 'v1', '0', TIMESTAMP '2026-05-01 00:00:00'), "
                + "(7, 'bd_country', 'v2', '0', TIMESTAMP '2026-06-01 00:00:00'), (9, 'bd_admindivision', 'v1', '0', TIMESTAMP '2026-04-01 00:00:00')",
            "INSERT INTO t_bd_preset_version_l (fpkid, fid, flocaleid, fguideinfo) VALUES ('6zh', 6, 'zh_CN', '<p>First &amp; countries</p>')");
        ListView countries = Forms.openList("bd_country", null);
        countries.itemClick("toolbarap", "tblpreset");
        AbstractFormView guide = shown(countries);
        guide.click("confirm");

        // Because an earlier unused version exists, confirming the guide opens the version history
        // instead; its grid lists only version 6, not the newest 7 nor the other source's 9.
        ListView history = (ListView) shown(guide);
        kd.bos.dataentity.entity.DynamicObjectCollection versions = ((kd.bos.list.BillList) history.getControl("billlistap")).getListModel().getQueryResult().getCollection();
        assertEquals(1, versions.size());
        assertEquals(6L, versions.get(0).getLong("id"));
        // Ok on the history closes the guide and opens the preset list, whose versionId parameter
        // is the newest version "7", not the listed one.
        history.click("btnok");
        assertTrue(guide.isClosed());
        assertEquals("7", ((ListView) shown(countries)).getFormShowParameter().getCustomParam("versionId"));
    }

    @Test
    void theVersionLogOpensTheChangesOfThatSync() {
        // Preset data is off and version 7 is already synced; its version logs 70 and 71 each own
        // one country change log.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_country', 'billparameter', '{\"isusepresetdata\":false}')",
            "INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fcreatetime) VALUES (7, 'bd_country', 'v2', '1', TIMESTAMP '2026-06-01 00:00:00')",
            "INSERT INTO t_bd_preset_version_log (fid, fversionid, fupdaterid) VALUES (70, 7, 1), (71, 7, 1)",
            "INSERT INTO t_bd_country_predata_log (fid, fpresetlogid, fcountryid, fnumber, fareacode, fupdatemode, fcreatorid, fcreatetime) VALUES "
                + "(1, 70, 1000001, 'CN', '86 -> 0086', 'update', 1, TIMESTAMP '2026-06-02 00:00:00'), (2, 71, 1000003, 'FR', '33', 'insert', 1, TIMESTAMP '2026-06-03 00:00:00')");
        ListView countries = Forms.openList("bd_country", null);
        // The update-log button opens the version-log list. Running openform on log 70 lists only
        // the changes whose fpresetlogid is 70, so the France insert under 71 stays out.
        countries.itemClick("toolbarap", "btn_update_log");
        ListView logs = (ListView) shown(countries);
        logs.select(70L);
        logs.invokeOperation("openform");

        ListView changes = (ListView) shown(logs);
        kd.bos.list.BillList grid = changes.getControl("billlistap");
        assertEquals(1, grid.getListModel().getQueryResult().getCollection().size());
        assertEquals("CN", grid.getListModel().getQueryResult().getCollection().get(0).getString("number"));
    }

    @Test
    void divisionSyncUpdatesInsertsAndDisablesThePickedRowsOnItsWorker() {
        // Guangdong (10) differs from its preset in name and area code, Guangzhou (11) matches,
        // Old (12) has no preset and Shenzhen (14) is preset only.
        sql("INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p2', 'bd_admindivision', 'billparameter', '{\"isusepresetdata\":true}')",
            "INSERT INTO t_bd_country (fid, fnumber, fname, fissystem) VALUES (1000001, 'CN', 'China', '1')",
            "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (501, 'L1', 'Province', 1, 1000001), (502, 'L2', 'City', 2, 1000001)",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid, fbasedatafieldid, ffullname, fisleaf, fissystem, fareacode) VALUES "
                + "(10, '44', 'Guangdong', 1000001, 1, 0, 501, 'Guangdong', '0', '1', '44'), (11, '4401', 'Guangzhou', 1000001, 2, 10, 502, 'Guangdong_Guangzhou', '1', '1', '4401'), "
                + "(12, '99', 'Old', 1000001, 1, 0, 501, 'Old', '1', '1', '99')",
            "INSERT INTO t_bd_admindivision_preset (fid, fnumber, fname, fcountryid, flevel, fparentid, fbasedatafieldid, fareacode, flongnumber) VALUES "
                + "(10, '44', 'Guangdong Province', 1000001, 1, 0, 501, '440000', '44'), (11, '4401', 'Guangzhou', 1000001, 2, 10, 502, '4401', '44.4401'), (14, '4403', 'Shenzhen', 1000001, 2, 10, 502, '4403', '44.4403')",
            "INSERT INTO t_bd_admindivision_preset_l (fpkid, fid, flocaleid, fname) VALUES ('10zh', 10, 'zh_CN', 'Guangdong Province'), ('11zh', 11, 'zh_CN', 'Guangzhou'), ('14zh', 14, 'zh_CN', 'Shenzhen')",
            "INSERT INTO t_bd_preset_version (fid, fsource, fversion, fisupdate, fcreatetime) VALUES (8, 'bd_admindivision', 'v2', '0', TIMESTAMP '2026-06-01 00:00:00')");
        ListView divisions = Forms.openList("bd_admindivisionlist", null);
        divisions.itemClick("toolbarap", "btn_predate_update");
        shown(divisions).click("confirm");
        ListView preset = (ListView) shown(divisions);
        // the unchanged Guangzhou is not listed
        assertEquals(3, ((kd.bos.list.BillList) preset.getControl("billlistap")).getListModel().getQueryResult().getCollection().size());
        preset.select(10L, 12L, 14L);
        preset.itemClick("toolbarap", "btn_predata_sync");
        shown(preset).click("btnok");
        // The sync runs on a worker behind a progress form. The test waits up to 5000 ms for pool
        // tasks, then polls the bar so the form's labels are filled.
        AbstractFormView progress = shown(preset);
        ThreadPools.awaitTasks(5000);
        ((ProgressBar) progress.getControl("progressbarap")).poll();

        // Renaming the parent rewrites the unpicked child's full name as parent name, underscore,
        // own name.
        assertEquals("Guangdong Province_Guangzhou", one("SELECT ffullname FROM t_bd_admindivision WHERE fid = 11"));
        assertEquals("440000", one("SELECT fareacode FROM t_bd_admindivision WHERE fid = 10"));
        assertEquals("0", one("SELECT fenable FROM t_bd_admindivision WHERE fid = 12"));
        assertEquals("Guangdong Province_Shenzhen", one("SELECT ffullname FROM t_bd_admindivision WHERE fid = 14"));
        // a synced division is system data, so the compared list sees it as the same next time
        assertEquals("1", one("SELECT fissystem FROM t_bd_admindivision WHERE fid = 14"));
        // and carries its long number, so the tree finds it under its parent
        assertEquals("44.4403", one("SELECT flongnumber FROM t_bd_admindivision WHERE fid = 14"));
        // The division log writes old→new with an arrow character, unlike the country log's " ->
        // ".
        assertEquals("44→440000", one("SELECT fareacode FROM t_bd_admin_predata_log WHERE fadmindivisionid = 10"));
        // The progress form's count label reads 1, and version 8 is flagged as updated.
        assertEquals("1", ((Label) progress.getControl("successall1")).getText());
        assertEquals("1", one("SELECT fisupdate FROM t_bd_preset_version WHERE fid = 8"));
    }

    @Test
    void theDivisionPresetListOpenedWithoutAVersionStillSyncs() {
        // There is no parameter row and no version row, and the list is opened directly with null,
        // so it gets no versionId; the sync must still insert the picked row.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname, fissystem) VALUES (1000001, 'CN', 'China', '1')",
            "INSERT INTO t_bd_admindivisionlevel (fid, fnumber, fname, flevel, fcountryid) VALUES (501, 'L1', 'Province', 1, 1000001)",
            "INSERT INTO t_bd_admindivision_preset (fid, fnumber, fname, fcountryid, flevel, fparentid, fbasedatafieldid, fareacode, flongnumber) VALUES (14, '45', 'Guangxi', 1000001, 1, 0, 501, '45', '45')",
            "INSERT INTO t_bd_admindivision_preset_l (fpkid, fid, flocaleid, fname) VALUES ('14zh', 14, 'zh_CN', 'Guangxi')");
        ListView preset = Forms.openList("bd_admindivision_preset", null);
        preset.select(14L);
        preset.itemClick("toolbarap", "btn_predata_sync");
        shown(preset).click("btnok");
        ThreadPools.awaitTasks(5000);
        // The preset row lands in the division table under its own id 14 with its number.
        assertEquals("45", one("SELECT fnumber FROM t_bd_admindivision WHERE fid = 14"));
    }
}
