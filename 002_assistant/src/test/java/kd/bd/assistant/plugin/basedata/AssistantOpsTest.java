/*
 * Runs the assistant data's operation plugins and validators through OperationServiceHelper and
 * checks the results and the rows they leave behind. Two op helpers either load each pk by id or
 * take one built object. Every test starts from a reset host, a default context for user 1 in org
 * 100, two currencies and two enabled countries. Tests then seed rows with SQL, build data with
 * BusinessDataServiceHelper, run save, submit, delete, disable or resin, and read values back as
 * text through one.
 */
package kd.bd.assistant.plugin.basedata;

import static kd.bd.assistant.AssistantData.sql;
import static kd.bd.assistant.AssistantData.one;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.host.Orm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The operation plugins and validators of 002 on the assistant data, run through OperationServiceHelper. */
class AssistantOpsTest {

    /**
     * Each pk is loaded by id in the given order, and all of them go to one call, so the
     * validators see the whole batch together.
     */
    static OperationResult op(String key, String entity, Object... pks) {
        DynamicObject[] data = new DynamicObject[pks.length];
        for (int i = 0; i < pks.length; i++) {
            data[i] = Orm.loadById(entity, pks[i]);
        }
        return OperationServiceHelper.executeOperate(key, entity, data, OperateOption.create());
    }

    /**
     * The entity name comes from the object's own type, so newly built data can be saved or
     * submitted without a load, and a saved object can be passed again.
     */
    static OperationResult op(String key, DynamicObject data) {
        return OperationServiceHelper.executeOperate(key, data.getDataEntityType().getName(), new DynamicObject[] {data}, OperateOption.create());
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // The current context is copied, set to user '1' and org 100, and made the default, so the
        // operations run as that user and org.
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        ctx.setOrgId(100L);
        RequestContext.setDefault(ctx);
        // Currencies 1 and 2 and two enabled countries, 1000001 and 1000002, are shared by the
        // tests.
        sql("INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (1, 'CNY', 'Yuan')",
            "INSERT INTO t_bd_currency (fid, fnumber, fname) VALUES (2, 'USD', 'Dollar')",
            "INSERT INTO t_bd_country (fid, fnumber, fname, fenable) VALUES (1000001, 'CN', 'China', '1')",
            "INSERT INTO t_bd_country (fid, fnumber, fname, fenable) VALUES (1000002, 'FR', 'France', '1')");
    }

    @Test
    void countryDeleteIsRefusedWhileDivisionsUseIt() {
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel) VALUES (10, '11', 'Beijing', 1000001, 1)");
        // Division 10 uses country 1000001, so its delete fails and the row stays; 1000002 has no
        // division and is deleted.
        OperationResult r = op("delete", "bd_country", 1000001L);
        assertFalse(r.isSuccess());
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_country WHERE fid = 1000001"));
        assertTrue(op("delete", "bd_country", 1000002L).isSuccess());
        assertEquals("0", one("SELECT COUNT(*) FROM t_bd_country WHERE fid = 1000002"));
    }

    @Test
    void countryDisableSkipsCountriesWithEnabledDivisions() {
        // Only country 1000001 has an enabled division.
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fenable) VALUES (10, '11', 'Beijing', 1000001, 1, '1')");
        // In one batch, 1000001 stays enabled and 1000002 is disabled, and the validation reports
        // exactly one error info for the skipped country.
        OperationResult r = op("disable", "bd_country", 1000001L, 1000002L);
        assertEquals("1", one("SELECT fenable FROM t_bd_country WHERE fid = 1000001"));
        assertEquals("0", one("SELECT fenable FROM t_bd_country WHERE fid = 1000002"));
        assertEquals(1, r.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().size());
    }

    @Test
    void divisionSaveWritesLongNumberFullNameAndLevel() {
        // Parent 10 starts as a leaf at level 1 with long number '11'.
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, flongnumber, ffullname, fisleaf) VALUES (10, '11', 'Beijing', 1000001, 1, '11', 'Beijing', '1')");
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("bd_admindivision");
        d.set("number", "1101");
        d.set("name", "Dongcheng");
        d.set("country", 1000001L);
        d.set("parent", 10L);
        assertTrue(op("save", d).isSuccess());
        // The long number is the parent's '11' joined to '1101' by a dot, the level is the
        // parent's 1 plus one, the full name contains the own name, and the parent is no longer a
        // leaf.
        assertEquals("11.1101", one("SELECT flongnumber FROM t_bd_admindivision WHERE fnumber = '1101'"));
        assertEquals("2", one("SELECT flevel FROM t_bd_admindivision WHERE fnumber = '1101'"));
        assertTrue(one("SELECT ffullname FROM t_bd_admindivision WHERE fnumber = '1101'").contains("Dongcheng"));
        assertEquals("0", one("SELECT fisleaf FROM t_bd_admindivision WHERE fid = 10"));
    }

    @Test
    void citySaveCopiesTheProvinceAndRefusesADuplicateNumber() {
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel) VALUES (10, '44', 'Guangdong', 1000001, 1)");
        DynamicObject city = BusinessDataServiceHelper.newDynamicObject("bd_city");
        city.set("number", "GZ");
        city.set("name", "Guangzhou");
        // The province is given as the text '10'; the save copies province 10's number '44' and
        // its name into the city and stores fishot '0'.
        city.set("province_id", "10");
        assertTrue(op("save", city).isSuccess());
        assertEquals("44", one("SELECT fprovincenum FROM T_BD_City WHERE FNumber = 'GZ'"));
        assertEquals("Guangdong", one("SELECT fprovincename FROM T_BD_City WHERE FNumber = 'GZ'"));
        assertEquals("0", one("SELECT fishot FROM T_BD_City WHERE FNumber = 'GZ'"));
        DynamicObject again = BusinessDataServiceHelper.newDynamicObject("bd_city");
        again.set("number", "GZ");
        again.set("name", "Canton");
        // A second city with number GZ is refused as a duplicate.
        assertFalse(op("save", again).isSuccess());
        again.set("number", "CT"); // a city without a province (its text field empty) is saved without one
        assertTrue(op("save", again).isSuccess());
    }

    @Test
    void exRateSubmitRefusesASecondRateForTheSameDay() {
        Date day = new Date(1767225600000L);
        // Rate 5, from currency 1 to 2 with value 7.1, already exists for this day.
        DB.execute(DBRoute.basedata, "INSERT INTO T_BD_ExRate (fid, forgcurid, fcurid, feffectdate, fexcval) VALUES (5, 1, 2, ?, 7.1)", new Object[] {day});
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
        rate.set("orgcur", 1L);
        rate.set("cur", 2L);
        rate.set("effectdate", day);
        rate.set("excval", 7.2);
        // A second rate for the same pair and day is refused; moving it one day later (86400000
        // ms) lets the submit pass.
        OperationResult r = op("submit", rate);
        assertFalse(r.isSuccess());
        rate.set("effectdate", new Date(day.getTime() + 86400000L));
        assertTrue(op("submit", rate).isSuccess());
        // the new rate is enabled: the rate look-up finds it
        assertEquals(0, new java.math.BigDecimal("7.2").compareTo(kd.bos.basedata.service.BaseDataServiceImpl.getExchangeRate(0L, 1L, 2L, null)));
    }

    @Test
    void aSavedRateIsSubmitted() {
        DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
        rate.set("orgcur", 1L);
        rate.set("cur", 2L);
        rate.set("effectdate", new Date(1767225600000L));
        rate.set("excval", 7.2);
        assertTrue(op("save", rate).isSuccess());
        // The same object, just saved, is submitted without reloading.
        OperationResult r = op("submit", rate);
        assertTrue(r.isSuccess(), String.valueOf(r));
    }

    @Test
    void aSavedRateTableIsSubmitted() {
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
        table.set("billno", "ERT-01");
        table.set("bilname", "Daily");
        table.set("cur", 1L);
        assertTrue(op("save", table).isSuccess());
        // The table saved a moment ago is submitted as the same object.
        OperationResult r = op("submit", table);
        assertTrue(r.isSuccess(), String.valueOf(r));
    }

    @Test
    void exRateDeleteOnlyInTheCreatingOrg() {
        // The user's default org is 100; rate 5 belongs to org 100 and rate 6 to org 200.
        sql("INSERT INTO t_sec_userdefaultorg (fuserid, forgid) VALUES (1, 100)",
            "INSERT INTO T_BD_ExRate (fid, forgcurid, fcurid, forgid) VALUES (5, 1, 2, 100)",
            "INSERT INTO T_BD_ExRate (fid, forgcurid, fcurid, forgid) VALUES (6, 1, 2, 200)");
        // Rate 6 of the other org cannot be deleted, while rate 5 of the user's org is, which
        // leaves one row.
        assertFalse(op("delete", "bd_exrate_tree", 6L).isSuccess());
        assertTrue(op("delete", "bd_exrate_tree", 5L).isSuccess());
        assertEquals("1", one("SELECT COUNT(*) FROM T_BD_ExRate"));
    }

    @Test
    void exRateTableSubmitAndDeleteChecks() {
        // Table 7, numbered ERT-01 in org 100, is referenced by rate 5.
        sql("INSERT INTO t_sec_userdefaultorg (fuserid, forgid) VALUES (1, 100)",
            "INSERT INTO T_BD_EXRATETABLE (fid, fnumber, fname, forgid) VALUES (7, 'ERT-01', 'Daily', 100)",
            "INSERT INTO T_BD_ExRate (fid, fexctableid, forgcurid, fcurid, forgid) VALUES (5, 7, 1, 2, 100)");
        DynamicObject table = BusinessDataServiceHelper.newDynamicObject("bd_exratetable");
        table.set("billno", "ERT-01");
        table.set("bilname", "Monthly");
        table.set("cur", 1L);
        // the number is taken: refused; a new number with its base currency: submitted
        assertFalse(op("submit", table).isSuccess());
        table.set("billno", "ERT-02");
        assertTrue(op("submit", table).isSuccess());
        // The new table stores its base currency as fcurid 1.
        assertEquals("1", one("SELECT fcurid FROM T_BD_EXRATETABLE WHERE fnumber = 'ERT-02'"));
        // While rate 5 refers to table 7, the delete fails with the reference message; once every
        // rate is removed, it succeeds.
        assertTrue(op("delete", "bd_exratetable", 7L).getErrors().contains("7 is referenced by bd_exrate_tree and cannot be deleted."));
        sql("DELETE FROM T_BD_ExRate");
        assertTrue(op("delete", "bd_exratetable", 7L).isSuccess());
    }

    @Test
    void requiredFieldValidators() {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("bd_accountbookstype");
        type.set("number", "T1");
        // With only a number, the account book type fails both save and submit; adding a name and
        // an account type lets the save pass.
        assertFalse(op("save", type).isSuccess());
        assertFalse(op("submit", type).isSuccess());
        type.set("name", "Main books");
        type.set("accounttype", "1");
        assertTrue(op("save", type).isSuccess());
        DynamicObject view = BusinessDataServiceHelper.newDynamicObject("bd_accountview");
        view.set("fnumber", "1001");
        view.set("fname", "Cash");
        OperationResult r = op("save", view);
        assertFalse(r.isSuccess());
        // An account view with only its number and name fails with exactly two errors.
        assertEquals(2, r.getErrors().size());
    }

    @Test
    void staffBankCardsMustBeCompleteAndDistinct() {
        // Financial institution 30, used by both cards.
        sql("INSERT INTO t_bd_finorg (fid, fnumber, fname) VALUES (30, 'B1', 'Bank')");
        DynamicObject staff = BusinessDataServiceHelper.newDynamicObject("bd_staff");
        staff.set("number", "S1");
        // new data (id 0 while validated) needs a card; the refused save leaves it without an id
        assertTrue(op("save", staff).getErrors().toString().contains("请填写银行卡信息"));
        assertEquals(0L, staff.getLong("id"));
        // Two complete cards with the same account number 6222 are added, and that save fails.
        for (int i = 0; i < 2; i++) {
            DynamicObject card = new DynamicObject(staff.getDataEntityType().getProperty("bankaccounts").getItemType());
            card.set("faccno", "6222");
            card.set("faccusername", "Li");
            card.set("ffinorginfoid", 30L);
            card.set("fcurrencyid", 1L);
            staff.getDynamicObjectCollection("bankaccounts").add(card);
        }
        assertFalse(op("save", staff).isSuccess());
        // Once the second card's number is changed to 6223 the cards differ, and the save passes.
        staff.getDynamicObjectCollection("bankaccounts").get(1).set("faccno", "6223");
        assertTrue(op("save", staff).isSuccess());
    }

    @Test
    void finOrgSaveChecksProvinceAndCityAgainstTheCountry() {
        // Province 10 and its city 12 belong to country 1000001, and province 11 to 1000002.
        sql("INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel) VALUES (10, '44', 'Guangdong', 1000001, 1)",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel) VALUES (11, '75', 'Normandie', 1000002, 1)",
            "INSERT INTO t_bd_admindivision (fid, fnumber, fname, fcountryid, flevel, fparentid) VALUES (12, '4401', 'Guangzhou', 1000001, 2, 10)");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bd_finorginfo");
        org.set("number", "F1");
        org.set("name", "Branch");
        org.set("country", 1000001L);
        org.set("province", 11L);
        // Province 11 belongs to another country, so the save fails; province 10 with its child
        // city 12 passes.
        assertFalse(op("save", org).isSuccess());
        org.set("province", 10L);
        org.set("city", 12L);
        assertTrue(op("save", org).isSuccess());
    }

    @Test
    void resourceImportCreatesFinancialInstitutionsOnce() {
        // Institution type 40 with ftype '0', bank category 41 with type code '102', and bank
        // record 50 of country 1000001 whose union number begins with '102'.
        sql("INSERT INTO t_bd_finorgtype (fid, fnumber, fname, ftype) VALUES (40, 'BANK', 'Banks', '0')",
            "INSERT INTO t_bd_bankcgsetting (fid, fnumber, fname, ftypecode, flogo) VALUES (41, 'ICBC', 'ICBC', '102', 'icbc.png')",
            "INSERT INTO t_bd_bebank (fid, fnumber, fname, funionnumber, fcountryid) VALUES (50, '102100000001', 'ICBC Head Office', '102100000001', 1000001)");
        OperationResult r = op("resin", "bd_bebank", 50L);
        // The first resin creates one institution linked to bank 50, with category 41 and type 40,
        // and writes an app log row for bd_finorginfo.
        assertTrue(r.isSuccess(), String.valueOf(r));
        assertEquals("41", one("SELECT fbankcateid FROM t_bd_finorg WHERE fbebankid = 50"));
        assertEquals("40", one("SELECT ffinorgtypeid FROM t_bd_finorg WHERE fbebankid = 50"));
        assertEquals("bd_finorginfo", one("SELECT fbizobjid FROM t_host_applog"));
        // A second resin of bank 50 is refused because it is already imported, and the institution
        // count stays at one.
        assertFalse(op("resin", "bd_bebank", 50L).isSuccess());
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_finorg"));
    }

    @Test
    void netBankAgreementsFollowTheirAccount() {
        sql("INSERT INTO t_bd_accountbanks (fid, fnumber, fname) VALUES (60, 'A1', 'Account 1')",
            "INSERT INTO t_bd_accountbanks (fid, fnumber, fname) VALUES (61, 'A2', 'Account 2')");
        DynamicObject n1 = BusinessDataServiceHelper.newDynamicObject("bd_netbankacct");
        // Fixed ids 70 and 71 let the link rows be checked by agreement id.
        n1.setPkValue(70L);
        n1.set("number", "N1");
        n1.set("bankacct", 60L);
        DynamicObject n2 = BusinessDataServiceHelper.newDynamicObject("bd_netbankacct");
        n2.setPkValue(71L);
        n2.set("number", "N2");
        n2.set("bankacct", 60L);
        assertTrue(op("save", n1).isSuccess());
        OperationResult r = op("save", n2);
        assertTrue(r.isSuccess(), String.valueOf(r));
        // Both agreements on account 60 leave two link rows under 60.
        assertEquals("2", one("SELECT COUNT(*) FROM t_bd_accountbanks_netbank WHERE fid = 60"));
        DynamicObject moved = Orm.loadById("bd_netbankacct", 71L);
        moved.set("bankacct", 61L);
        // Moving agreement 71 to account 61 moves its link row, so 60 keeps only 70 and 61 holds
        // 71.
        assertTrue(op("save", moved).isSuccess());
        assertEquals("70", one("SELECT fbasedataid FROM t_bd_accountbanks_netbank WHERE fid = 60"));
        assertEquals("71", one("SELECT fbasedataid FROM t_bd_accountbanks_netbank WHERE fid = 61"));
    }
}
