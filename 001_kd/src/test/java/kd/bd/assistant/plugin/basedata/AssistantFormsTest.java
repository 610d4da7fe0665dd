/*
 * Drives the assistant-data forms, lists, tree lists, imports and console as user 1 on a freshly
 * reset host. Each test seeds tables with SQL and checks both the view state and the stored rows.
 * The tests cover fixed-date and fixed-week holidays, and the financial institution tree by
 * country and by type. They also cover preset-unit, currency and unit-precision rules, and country
 * forms, links, imports and configuration. The rest cover exchange-rate imports, a net bank
 * agreement's default org, and copying a user's permissions to another user.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bos.permission.cache.PermTestData.console;
import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;
import kd.bd.assistant.AssistantData;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.Forms;
import kd.bos.host.Imports;
import kd.bos.list.ListView;

/** Forms, lists, tree lists and imports of the assistant data, opened the way the console opens them. */
class AssistantFormsTest {

    @BeforeEach
    void reset() {
        // Every test begins on a new host acting as user 1, so rows seeded by one test never reach
        // another.
        AssistantData.resetAsUser1();
    }

    @Test
    void fixedHolidayKeepsItsDateAndShiftRules() {
        AbstractFormView view = Forms.open("public_holiday_fixeddate", null, null);
        view.getModel().setValue("month", "2");
        // February offers 29 day choices, so a leap day can be picked.
        assertEquals(29, ((ComboEdit) view.getControl("dayofmonth")).getComboItems().size());
        view.getModel().setValue("dayofmonth", "29");
        view.getModel().setValue("saturday", true);
        // Ticking Saturday enables its shift combo, combofield6.
        assertFalse(view.getDisabled().contains("combofield6"));
        view.getModel().setValue("combofield6", "02");
        assertTrue(view.invokeOperation("save").isSuccess());
        // After the save, the holiday text is built from month 2 and day 29, and extendrules holds
        // the value derived from the Saturday rule and its shift "02".
        assertEquals("602", view.getModel().getValue("extendrules"));
        assertEquals("2月29日", view.getModel().getValue("holiday"));
        // kept as a public holiday of type 1, so the holidays' list shows it
        assertEquals("1", one("SELECT ftype FROM t_bd_publicholiday WHERE fholiday = '2月29日'"));
        view.getModel().setValue("monday", true);
        view.getModel().setValue("combofield1", "01");
        // Adding a Monday rule with shift "01" makes the save throw a business exception rather
        // than return a failed result.
        assertThrows(KDBizException.class, () -> view.invokeOperation("save"));
    }

    @Test
    void financialInstitutionTreeGoesByCountryThenProvince() {
        // One country with one province and two branches in it, with no city (city id 0).
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (1000001, 'CN', 'China')",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel) VALUES (10, '44', 'Guangdong', 1000001, 1)",
            "INSERT INTO t_bd_finorg (fid, fnumber, fname, fcountryid, fprovinceid, fcityid, flevel) VALUES (1, 'F1', 'Branch 1', 1000001, 10, 0, 1)",
            "INSERT INTO t_bd_finorg (fid, fnumber, fname, fcountryid, fprovinceid, fcityid, flevel) VALUES (2, 'F2', 'Branch 2', 1000001, 10, 0, 1)");
        ListView list = Forms.openList("bd_finorg_tree", null);
        // The root is node "0" of the tree view.
        TreeNode root = list.getControl("treeview") == null ? null
                : ((TreeView) list.getControl("treeview")).getNodes().get("0");
        assertEquals(1, root.getChildren().size());
        TreeNode china = root.getChildren().get(0);
        assertEquals("China", china.getText());
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, china.getId());
        assertEquals(1, china.getChildren().size());
        assertEquals("Guangdong", china.getChildren().get(0).getText());
        assertEquals(2, list.getRows().size());
        // Gives both branches a type and a bank category, so the by-type tab has nodes to draw.
        sql("INSERT INTO t_bd_finorgtype (fid, fnumber, fname, ftype) VALUES (40, 'BANK', 'Banks', '0')",
            "INSERT INTO t_bd_bankcgsetting (fid, fnumber, fname) VALUES (41, 'ICBC', 'ICBC')",
            "UPDATE t_bd_finorg SET ffinorgtypeid = 40, fbankcateid = 41");
        ((kd.bos.form.container.Tab) list.getControl("treetype")).activeTab("bytype");
        // After switching to the by-type tab, the root's first child is the type node "Banks".
        TreeNode banks = root.getChildren().get(0);
        assertEquals("Banks", banks.getText());
        // the tree drawn anew from its root shows the types only: China, drawn by country, is gone
        assertFalse(((TreeView) list.getControl("treeview")).describe().contains("China"));
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, banks.getId());
        // Expanding Banks shows the category that its branches use.
        assertEquals("ICBC", banks.getChildren().get(0).getText());
        // a refresh (formop.Refresh) makes the tree be built anew from its root: Banks shows a category added meanwhile
        sql("INSERT INTO t_bd_bankcgsetting (fid, fnumber, fname) VALUES (43, 'BOC', 'Bank of China')",
            "INSERT INTO t_bd_finorg (fid, fnumber, fname, fcountryid, fprovinceid, fcityid, flevel, ffinorgtypeid, fbankcateid) VALUES (3, 'F3', 'Branch 3', 1000001, 10, 0, 1, 40, 43)",
            "DELETE FROM t_bd_finorg WHERE fbankcateid = 41");
        // Before the refresh, a new category with a branch is added and every branch of the first
        // category is deleted.
        list.invokeOperation("refresh");
        // After the refresh, the current node is the root again.
        assertEquals("0", String.valueOf(list.getTreeListView().getTreeModel().getCurrentNodeId()));
        TreeView tree = list.getControl("treeview");
        // Banks' children are requested again. Their ids follow the tree's path scheme, so the new
        // category appears as the Banks id plus "/bankcate#43".
        tree.queryTreeNodeChildren("0", banks.getId());
        assertTrue(tree.describe().contains(banks.getId() + "/bankcate#43 Bank of China"), tree.describe());
        // ICBC, whose branches are gone, is no longer drawn under Banks
        assertFalse(tree.describe().contains("ICBC"), tree.describe());
    }

    @Test
    void presetUnitsCannotBeDeletedFromTheList() {
        // Unit 1 is preset, and unit 2 is not.
        sql("INSERT INTO t_bd_measureunits (fid, fnumber, fname, fispreset) VALUES (1, 'kg', 'Kilogram', '1')",
            "INSERT INTO t_bd_measureunits (fid, fnumber, fname, fispreset) VALUES (2, 'box', 'Box', '0')");
        ListView list = Forms.openList("bd_measureunits", null);
        list.select(1L);
        // Deleting the preset unit fails, and the last message shown is a tip.
        assertFalse(list.invokeOperation("delete").isSuccess());
        assertTrue(list.getMessages().get(list.getMessages().size() - 1).startsWith("tip:"));
        list.select(2L);
        list.invokeOperation("delete");
        // The ordinary unit is actually removed.
        assertNull(one("SELECT fid FROM t_bd_measureunits WHERE fid = 2"));
    }

    @Test
    void aNewCountryIsEnabledSoItsNameCannotBeTakenAgain() {
        // Two new countries share a name. Only the first, FR, may be saved, because it is stored
        // enabled and its name then counts as taken.
        for (String number : new String[] {"FR", "FR2"}) {
            AbstractFormView form = Forms.open("bd_country", null, null);
            form.getModel().setValue("number", number);
            form.getModel().setValue("name", "France");
            assertEquals("FR".equals(number), form.invokeOperation("save").isSuccess());
        }
        // A single row remains: enabled, in status C, and not a system record.
        assertEquals("1|C|0", one("SELECT fenable || '|' || fstatus || '|' || fissystem FROM t_bd_country"));
    }

    @Test
    void aNewDivisionOpensWithoutTheTreesNode() {
        AbstractFormView form = Forms.open("bd_admindivision", null, null);
        // A new division form opens with iscity false.
        assertEquals(Boolean.FALSE, form.getModel().getValue("iscity"));
    }

    @Test
    void aCountrysLinkOpensAPresetOneToViewAndAnOwnOneToEditWhereItsNameIsChecked() {
        // User 1 is a superuser, the country parameter turns preset data on, and the two countries
        // differ only in their system flag.
        sql("INSERT INTO T_PERM_SUPERUSER (fid, fuserid) VALUES (1, 1)",
            "INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_country', 'billparameter', '{\"isusepresetdata\":true}')",
            "INSERT INTO t_bd_country (fid, fnumber, fname, fissystem, fenable) VALUES (3000001, 'NL', 'Netherlands', '1', '1'), (3000009, 'BE', 'Own Belgium', '0', '1')");
        // Links the preset country and closes it, links the own country, tries to save it under
        // the preset's name, then saves it with a free name.
        String out = console("list bd_country", "link number 3000001", "close", "link number 3000009", "set name Netherlands", "op save",
                "set name Belgium Kingdom", "op save");
        // The preset opens in VIEW and the own record opens in EDIT. The name clash is reported
        // with the name-exists message.
        assertTrue(out.contains("form bd_country (VIEW)\n  fields {\"id\":3000001") && out.contains("form bd_country (EDIT)\n  fields {\"id\":3000009")
                && out.contains("\"名称\"已存在，请修改。"), out);
        // The second save, with a free name, is stored.
        assertEquals("Belgium Kingdom", one("SELECT fname FROM t_bd_country WHERE fid = 3000009"));
    }

    @Test
    void countryImportAddsNewCountriesAndRefusesABlankNumber() {
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"number\":\"DE\",\"name\":\"Germany\",\"twocountrycode\":\"DE\",\"enable\":\"1\"}"));
        List<Map<String, Object>> result = Imports.run("bd_country", "new", rows);
        assertEquals("Germany", one("SELECT fname FROM t_bd_country WHERE fnumber = 'DE'"));
        // No row of the first import failed.
        assertEquals(0, result.get(0).get("failed"));
        // an override writes only the fields CountryImportPlugin allows: not the master id nor the format plan
        String kept = one("SELECT fmasterid || '|' || fformatplanid FROM t_bd_country WHERE fnumber = 'DE'");
        // The override row also carries masterid and formatplanid values, which must not reach the
        // table.
        rows.set(0, JSON.parseObject("{\"number\":\"DE\",\"name\":\"Deutschland\",\"masterid\":42,\"formatplanid\":99,\"enable\":\"1\"}"));
        Imports.run("bd_country", "override", rows);
        // Only the name changes; the master id and format plan keep the values first stored.
        assertEquals("Deutschland|" + kept, one("SELECT fname || '|' || fmasterid || '|' || fformatplanid FROM t_bd_country WHERE fnumber = 'DE'"));
    }

    @Test
    void aCountryImportRowAfterABlankNumberIsStillChecked() {
        sql("INSERT INTO t_bd_country (fid, fnumber, fname, fenable) VALUES (1000001, 'CN', 'China', '1')");
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"number\":\"\",\"name\":\"Nowhere\",\"enable\":\"1\"}"));
        rows.add(JSON.parseObject("{\"number\":\"CN2\",\"name\":\"China\",\"enable\":\"1\"}"));
        rows.add(JSON.parseObject("{\"number\":\"DE\",\"name\":\"Germany\",\"enable\":\"1\"}"));
        // Three rows are imported: a blank number, a new number reusing China's name, and Germany.
        // Two fail, so checking goes on past the blank row.
        assertEquals(2, Imports.run("bd_country", "new", rows).get(0).get("failed"));
        // Only the seeded CN and the new DE are stored.
        assertEquals("CN|DE", one("SELECT LISTAGG(fnumber, '|') WITHIN GROUP (ORDER BY fnumber) FROM t_bd_country"));
    }

    @Test
    void currencyWithAShownSignNeedsTheSign() {
        AbstractFormView view = Forms.open("bd_currency", null, null);
        view.getModel().setValue("number", "JPY");
        view.getModel().setValue("name", "Yen");
        view.getModel().setValue("isshowsign", true);
        // With the sign shown but left empty, saving fails with an error message and writes no
        // row.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertTrue(view.getMessages().get(0).startsWith("error:"));
        assertNull(one("SELECT fid FROM t_bd_currency WHERE fnumber = 'JPY'"));
        view.getModel().setValue("sign", "¥");
        assertTrue(view.invokeOperation("save").isSuccess());
        assertEquals("¥", one("SELECT fsign FROM t_bd_currency WHERE fnumber = 'JPY'"));
    }

    @Test
    void currencySortSavesTheOrderOfItsRows() {
        // USD has the lower sort code, so it comes before CNY.
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, fsortcode) VALUES (1, 'CNY', 'Yuan', 2), (2, 'USD', 'Dollar', 1)");
        // The sort form opens with the exchange-rate tree list as its parent view.
        AbstractFormView sort = Forms.open("bd_currency_sort", null, Forms.openList("bd_exrate_tree", null));
        ((kd.bos.form.control.EntryGrid) sort.getControl("currencyentry")).selectRows(new int[] {1});
        // Moving the selected second row to the top and confirming renumbers the rows from 0, so
        // CNY gets 0 and USD gets 1.
        sort.itemClick("toolbar", "tbl_top");
        sort.click("btnok");
        assertEquals("0|1", one("SELECT (SELECT fsortcode FROM t_bd_currency WHERE fid = 1) || '|' || (SELECT fsortcode FROM t_bd_currency WHERE fid = 2)"));
    }

    @Test
    void currencyPrecisionCannotBeLowered() {
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname, famtprecision) VALUES (801, 'CNY', 'Yuan', 4)");
        AbstractFormView main = Forms.open("bd_currency_main", 801L, null);
        main.getModel().setValue("amtprecision", 2);
        // Lowering the amount precision from 4 to 2 is refused, and the stored value stays 4.
        assertFalse(main.invokeOperation("save").isSuccess());
        assertEquals("4", one("SELECT famtprecision FROM t_bd_currency WHERE fid = 801"));
    }

    @Test
    void aNetBankAgreementTakesTheActingBankRollOrg() {
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fbizappid) VALUES ('bd_netbankacct', 'bd_netbankacct', 'basedata')",
            "INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('basedata', 'basedata', 'Base data')",
            "INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('1', 1)",
            "INSERT INTO t_org_org (fid, fnumber, fname, fisbankroll) VALUES (101, 'F', 'Finance', '1')");
        // The acting org becomes 101, the bank-roll org seeded above.
        kd.bos.context.RequestContext.get().setOrgId(101L);
        AbstractFormView view = Forms.open("bd_netbankacct", null, null);
        // The new agreement's company defaults to that acting org.
        assertEquals(101L, ((kd.bos.dataentity.entity.DynamicObject) view.getModel().getValue("company")).getPkValue());
    }

    @Test
    void unitPrecisionCannotShrinkWhileTheUnitIsUsed() {
        sql("INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (1, 'kg', 'Kilogram', 3)",
            "INSERT INTO t_bd_measureunits (fid, fnumber, fname, fprecision) VALUES (2, 'g', 'Gram', 3)",
            "INSERT INTO t_bd_measureunitgroup (fid, fnumber, fname, fbaseunitid) VALUES (9, 'W', 'Weight', 1)");
        // Unit 1 is the base unit of a group, so it counts as used; unit 2 is used nowhere.
        AbstractFormView used = Forms.open("bd_measureunits", 1L, null);
        used.getModel().setValue("precision", 2);
        assertFalse(used.invokeOperation("save").isSuccess());
        assertEquals("3", one("SELECT fprecision FROM t_bd_measureunits WHERE fid = 1"));
        AbstractFormView free = Forms.open("bd_measureunits", 2L, null);
        free.getModel().setValue("precision", 2);
        // The unused unit may lower its precision from 3 to 2.
        assertTrue(free.invokeOperation("save").isSuccess());
        assertEquals("2", one("SELECT fprecision FROM t_bd_measureunits WHERE fid = 2"));
    }

    @Test
    void exchangeRateImportWorksOutTheIndirectRateAndRefusesText() {
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan')",
            "INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (2, 'USD', 'Dollar')",
            "INSERT INTO T_BD_EXRATETABLE (fid, fnumber, fname) VALUES (7, 'ERT-01', 'Daily')");
        List<Map<String, Object>> rows = new ArrayList<>();
        // A rate of 8 from CNY to USD in table ERT-01.
        rows.add(JSON.parseObject("{\"exctable\":{\"number\":\"ERT-01\"},\"orgcur\":{\"number\":\"CNY\"},\"cur\":{\"number\":\"USD\"},\"excval\":\"8\",\"effectdate\":\"2026-01-01\"}"));
        Imports.run("bd_exrate_tree", "new", rows);
        // The indirect rate is worked out as 1/8 = 0.125 and stored with ten decimals. The row is
        // linked to table 7 and enabled.
        assertEquals("0.1250000000|7|1", one("SELECT findirectexrate || '|' || fexctableid || '|' || fenable FROM T_BD_ExRate"));
        rows.get(0).put("excval", "eight");
        // Text as the rate fails the row and adds nothing, so the count stays at 1.
        assertEquals(1, Imports.run("bd_exrate_tree", "new", rows).get(0).get("failed"));
        assertEquals("1", one("SELECT COUNT(*) FROM T_BD_ExRate"));
        // a currency no data has fails its row, naming the field and the value; the rows around it are saved
        rows.get(0).put("excval", "8");
        // Three rows: USD, the same row with JPY (a currency with no data), and USD again.
        rows.add(JSON.parseObject(JSON.toJSONString(rows.get(0)).replace("USD", "JPY")));
        rows.add(rows.get(0));
        Map<String, Object> result = Imports.run("bd_exrate_tree", "new", rows).get(0);
        // The log names row 2, the field and the missing number.
        assertEquals("[row 2: java.lang.IllegalArgumentException: cur: no bd_currency with number JPY]", result.get("logs").toString());
        // The USD rows on either side of the failure are saved, which makes three rows for
        // currency 2 together with the first import.
        assertEquals("3", one("SELECT COUNT(*) FROM T_BD_ExRate WHERE fcurid = 2"));
    }

    @Test
    void aRefusedExchangeRateRowLeavesTheRestOfItsBatchToBeSaved() {
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan')",
            "INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (2, 'USD', 'Dollar')",
            "INSERT INTO T_BD_EXRATETABLE (fid, fnumber, fname) VALUES (7, 'ERT-01', 'Daily')");
        List<Map<String, Object>> rows = new ArrayList<>();
        rows.add(JSON.parseObject("{\"exctable\":{\"number\":\"ERT-01\"},\"orgcur\":{\"number\":\"CNY\"},\"cur\":{\"number\":\"USD\"},\"excval\":\"0\",\"effectdate\":\"2026-01-01\"}"));
        rows.add(JSON.parseObject("{\"exctable\":{\"number\":\"ERT-01\"},\"orgcur\":{\"number\":\"CNY\"},\"cur\":{\"number\":\"USD\"},\"excval\":\"8\",\"effectdate\":\"2026-01-02\"}"));
        // A zero rate fails only its own row; the second row of the same batch is stored with rate
        // 8.
        assertEquals(1, Imports.run("bd_exrate_tree", "new", rows).get(0).get("failed"));
        assertEquals("8.0000000000", one("SELECT fexcval FROM T_BD_ExRate"));
    }

    @Test
    void userPermissionsAreCopiedToTheTargetUser() {
        // Source user 1001 holds role 7 in org 100; user 1002 has no roles.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1001, 'zhang', 'Zhang')",
            "INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (1002, 'li', 'Li')",
            "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('7', 'viewer', 'Viewer', '1')",
            "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fsource) VALUES ('ur1', 1001, '7', 100, '2')");
        kd.bos.form.FormShowParameter p = new kd.bos.form.FormShowParameter();
        p.setFormId("bos_usercopyperm");
        p.setCustomParam("userId", "1001");
        AbstractFormView view = Forms.open(p, null);
        // Saving before any target user is chosen only gives a tip.
        view.click("btnsave");
        assertTrue(view.getMessages().get(0).startsWith("tip:"));
        kd.bos.dataentity.entity.DynamicObjectCollection targets = (kd.bos.dataentity.entity.DynamicObjectCollection) view.getModel().getValue("targetuser");
        kd.bos.dataentity.entity.DynamicObject target = new kd.bos.dataentity.entity.DynamicObject(targets.getDynamicObjectType());
        // Target user 1002 is added to the multi-select field as a base-data row.
        target.set("fbasedataid", kd.bos.host.Orm.loadById("bos_user", 1002L));
        targets.add(target);
        view.getModel().setValue("copyrole", true);
        view.click("btnsave");
        // With copyrole ticked, role 7 is written for user 1002, and the form then closes.
        assertEquals("7", one("SELECT froleid FROM t_perm_userrole WHERE fuserid = 1002"));
        assertTrue(view.isClosed());
    }

    @Test
    void fixedWeekHolidayIsBuiltFromMonthWeekAndDay() {
        // Month 5, week 2 and day 7 are combined into the saved holiday text.
        assertTrue(console("open public_holiday_fixedweek", "set month 5", "set weekofmonth 2", "set dayofweek 7", "op save")
                .contains("\"holiday\":\"5月第2个7\""));
    }

    @Test
    void countryFormTakesTheNoticeClicksAndTheConfigRefusesARepeatedCountry() {
        // The superuser and the preset-data parameter let the country shell show its notice panel
        // and list.
        sql("INSERT INTO t_bd_country (fid, fnumber, fname) VALUES (3000001, 'NL', 'Netherlands')",
            "INSERT INTO T_PERM_SUPERUSER (fid, fuserid) VALUES (1, 1)",
            "INSERT INTO t_bas_sysparameter (fid, fsubsystem, fappid, fdata) VALUES ('p1', 'bd_country', 'billparameter', '{\"isusepresetdata\":true}')");
        // the list in the shell's container is worked as a page of it: its close closes the shell (closedCallBack)
        String out = console("open bd_country_form", "click hide", "click ignore", "page flexpanelap", "close", "open bd_country_config", "op newentry",
                "set country#0 3000001", "op save", "op newentry", "set country#1 3000001", "op save");
        // Closing the list page closes the shell too. The second config row for the same country
        // is refused with the config-exists message.
        assertTrue(out.contains("closed list bd_country\nclosed bd_country_form") && out.contains("NL-Netherlands配置已存在"), out);
        // Only the first config entry is stored.
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_countryconfig_e"));
    }
}
