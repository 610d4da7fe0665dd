/*
 * Exercises the base-data control service on currency data seeded by BdTestData, calling it
 * through BaseDataServiceHelper, through Services.invoke by method name, and once through the
 * Console. The first seed argument picks the use-relation model: with 0 the use rows land in
 * t_bd_currencyUseReg and t_bd_currency_U, with 2 they land in the bitmap table t_bd_currency_m.
 * Each test seeds, acts, then reads tables back or probes an org's data filter. usable() is the
 * common probe, so its result reflects whatever the service has stored or cached for that org.
 */
package kd.bos.basedata.service;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static kd.bos.bd.BdTestData.SALES;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** The base-data control service on the use-range (old) model, called through its facade as the console calls it. */
class BaseDataServiceImplTest {

    /**
     * Builds the org's filter through the helper and collects the ids of ENTITY rows it admits; an
     * empty set means the org may use nothing.
     */
    private static Set<Object> usable(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(ENTITY, "id", new QFilter[] {filter}).forEach(o -> ids.add(o.get("id")));
        return ids;
    }

    /**
     * Loads full ENTITY objects by id, since the handlers take DynamicObject arrays rather than
     * ids.
     */
    private static DynamicObject[] load(Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY));
    }

    @Test
    void assigningKeepsTheUseRangeAndTheFilterFollowsIt() {
        BdTestData.seed("0", "1");

        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        // On the use-range model the assignment becomes a row for BRANCH with fisassign 1, and
        // only BRANCH's filter lets USD through.
        assertEquals(List.of(BRANCH), BdTestData.ids("SELECT fuseorgid FROM t_bd_currencyUseReg WHERE fdataid = 1001 AND fisassign = '1'"));
        assertEquals(Set.of(USD), usable(BRANCH));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void assigningOnTheBitmapModelGoesToTheOrgsBitmap() {
        BdTestData.seed("2", "1");

        // On the bitmap model batchAssign returns an empty map and records the org in
        // t_bd_currency_m instead of the use-range tables.
        assertEquals(Collections.emptyMap(), BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH)));

        assertEquals(List.of(BRANCH), BdTestData.ids("SELECT forgid FROM t_bd_currency_m"));
        assertEquals(Set.of(USD), usable(BRANCH));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void addingNewDataRegistersItsCreatorAndTheOrgsOutsideControlUnitsBelowIt() {
        BdTestData.seed("0", "1");
        // EUR 1002 is added after seeding, so the add-new handler has unregistered data to work
        // on.
        BdTestData.currency(1002L, "EUR", "1", 0);

        BaseDataServiceHelper.baseDataAddnewHandler(load(1002L));

        // Use rows appear for GROUP and SALES, read in id order, while BRANCH gets neither a row
        // nor the data in its filter.
        assertEquals(List.of(GROUP, SALES), BdTestData.ids("SELECT fuseorgid FROM t_bd_currency_U WHERE fdataid = 1002 ORDER BY fuseorgid"));
        assertTrue(usable(SALES).contains(1002L));
        assertFalse(usable(BRANCH).contains(1002L));
    }

    @Test
    void deletingDropsTheUseRows() {
        BdTestData.seed("0", "1");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        // Deleting assigned data must empty both the assignment table and the use table.
        BaseDataServiceHelper.baseDataDeleteHandler(load(USD));

        assertEquals(List.of(), BdTestData.ids("SELECT fdataid FROM t_bd_currencyUseReg"));
        assertEquals(List.of(), BdTestData.ids("SELECT fdataid FROM t_bd_currency_U"));
    }

    @Test
    void disablingSwitchesOffEveryRowOfTheMaster() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "USD-B", "1", 0);
        // Rows 1001 and 1002 share master 1001, so disabling 1001 alone switches off 1002 as well,
        // and fenable reads 0 for both.
        BdTestData.sql("UPDATE t_bd_currency SET fmasterid = 1001 WHERE fid = 1002");

        BaseDataServiceHelper.handleDisable(ENTITY, load(USD));

        assertEquals(List.of(0L, 0L), BdTestData.ids("SELECT fenable FROM t_bd_currency ORDER BY fid"));
    }

    @Test
    void enablingIsRefusedWhileTheMasterIsDisabled() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "USD-B", "1", 0);
        // The CASE leaves master 1001 disabled and row 1002 enabled; enabling 1002 is refused
        // until 1001 is enabled again.
        BdTestData.sql("UPDATE t_bd_currency SET fmasterid = 1001, fenable = CASE WHEN fid = 1001 THEN '0' ELSE '1' END");

        assertFalse(BaseDataServiceHelper.handleEnable(ENTITY, load(1002L)));
        BdTestData.sql("UPDATE t_bd_currency SET fenable = '1' WHERE fid = 1001");
        assertTrue(BaseDataServiceHelper.handleEnable(ENTITY, load(1002L)));
    }

    @Test
    void theManagingOrgIsTheStrategysControlUnitWhenItManagesCentrally() {
        BdTestData.seed("0", "2");
        // USD is moved to creator and owner 102, and the strategy for bd_currency's view has
        // control unit 100 with a detail for creator 102 whose manage strategy is 1.
        BdTestData.sql("UPDATE t_bd_currency SET fcreateorgid = 102, forgid = 102");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (1, '1', 100)");
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy, fmanagestrategy) VALUES (1, 1, 1, 102, '2', '1')");
        DynamicObject data = load(USD)[0];

        // handleManageOrg is reached by name through the Services registry and changes the loaded
        // object in memory, not the table.
        kd.bos.host.Services.invoke(kd.bos.host.Services.get("BaseDataService"), "handleManageOrg", new Object[] {data});

        // The org field now holds the strategy's control unit in place of 102.
        assertEquals(GROUP, data.getLong("org"));
    }

    @Test
    void modifyingAssignedDataGivesTheUseOrgItsOwnCopyInPlaceOfTheOriginal() {
        BdTestData.seed("0", "2");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(SALES));
        DynamicObject data = load(USD)[0];
        data.set("useorg", SALES);

        // Setting useorg to SALES on assigned data makes handleModify treat the edit as SALES's
        // own.
        assertTrue(BaseDataServiceHelper.handleModify(data));

        // SALES now sees only the new copy, created by SALES; original 1001 gets an exclusion row
        // for SALES, and the copy carries ref status 1 in t_bd_currency_r3.
        assertEquals(Set.of(data.getPkValue()), usable(SALES));
        assertEquals(List.of(SALES), BdTestData.ids("SELECT fcreateorgid FROM t_bd_currency WHERE fid <> 1001"));
        assertEquals(List.of(SALES), BdTestData.ids("SELECT fuseorgid FROM t_bd_currencyExc WHERE fdataid = 1001"));
        assertEquals(List.of(data.getPkValue()), BdTestData.ids("SELECT fid FROM t_bd_currency_r3 WHERE frefstatus = '1'"));
    }

    @Test
    void theCachedQueryOfAnOrgGivesItsRowsOnBothModels() {
        // Both models run in one test; seeding at the top of each pass sets the model before the
        // same assignment is repeated.
        for (String model : new String[] {"0", "2"}) {
            BdTestData.seed(model, "1");
            BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));
            Object rows = kd.bos.host.Services.invoke(kd.bos.host.Services.get("BaseDataService"), "queryBaseDataFromCache",
                    new Object[] {ENTITY, BRANCH, null, "number"});

            // The cached query returns a map keyed by data id, here only USD for BRANCH on either
            // model.
            assertEquals(Set.of(USD), ((java.util.Map<?, ?>) rows).keySet());
        }
    }

    @Test
    void batchModifyingFromTheConsoleHandsTheUseOrgTheSavedCopyInPlaceOfTheOriginal() {
        BdTestData.seed("0", "2");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(SALES));
        // Row 2001 is a copy of master 1001 created by org 101 with strategy 2, inserted directly
        // rather than made by the service.
        BdTestData.sql("INSERT INTO t_bd_currency (fid, fnumber, fcreateorgid, fctrlstrategy, fmasterid, fstatus) VALUES (2001, 'USD-S', 101, '2', 1001, 'C')");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

        // the (original, copy) pairs as the console takes them
        new kd.bos.host.Console(new java.io.PrintStream(out, true)).run("call BaseDataService batchHandleModify [\"bd_currency\", 101, [[{\"$entity\":"
                + "\"bd_currency\",\"id\":1001,\"createorg\":100}, {\"$entity\":\"bd_currency\",\"id\":2001,\"createorg\":101,\"ctrlstrategy\":\"2\"}]]]");

        // The console prints {} for the call, and afterwards SALES sees only 2001 while 1001
        // excludes SALES.
        assertEquals("{}", out.toString().trim());
        assertEquals(Set.of(2001L), usable(SALES));
        assertEquals(List.of(SALES), BdTestData.ids("SELECT fuseorgid FROM t_bd_currencyExc WHERE fdataid = 1001"));
    }

    @Test
    void clearingTheCacheLetsTheUseOrgsFilterSeeNewUseRows() {
        BdTestData.seed("0", "2");
        Object service = kd.bos.host.Services.get("BaseDataService");
        // Each call asks the service afresh for SALES's id filter and runs it, so an unchanged
        // result after new rows shows the filter came from cache.
        java.util.function.Supplier<Set<Object>> cached = () -> {
            QFilter filter = (QFilter) kd.bos.host.Services.invoke(service, "getBaseDataIdInFilter", new Object[] {ENTITY, SALES});
            Set<Object> ids = new HashSet<>();
            QueryServiceHelper.query(ENTITY, "id", new QFilter[] {filter}).forEach(o -> ids.add(o.get("id")));
            return ids;
        };
        assertEquals(Collections.emptySet(), cached.get());
        // Use rows for 1001 and org 101 go straight into the tables, bypassing the service, so the
        // filter stays empty until clearCache is called for USD.
        BdTestData.sql("INSERT INTO t_bd_currencyUseReg (fdataid, fuseorgid, fcreateorgid, fisassign) VALUES (1001, 101, 100, '1')");
        BdTestData.sql("INSERT INTO t_bd_currency_U (fdataid, fuseorgid) VALUES (1001, 101)");
        assertEquals(Collections.emptySet(), cached.get());

        BaseDataServiceHelper.clearCache(load(USD));

        assertEquals(Set.of(USD), cached.get());
    }

    @Test
    void strategyLookupPrefersTheCreatingOrgsOwnStrategy() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        BdTestData.sql("INSERT INTO t_bd_ctrlstrategy (fid, fbasedataviewid, fcuid) VALUES (1, '1', 100)");
        // Only creator 102 has its own detail, with strategy 6; org 101 has none and gets 1.
        BdTestData.sql("INSERT INTO T_BD_CtrlStrategyDetail (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (1, 1, 1, 102, '6')");

        assertEquals("6", BaseDataServiceHelper.getBdCtrlStrgy(ENTITY, "102"));
        assertEquals("1", BaseDataServiceHelper.getBdCtrlStrgy(ENTITY, "101"));
    }

    @Test
    void duplicateCheckLooksOnlyAtTheDataTheOrgMayUse() {
        BdTestData.seed("0", "1");
        // Before assignment BRANCH may not use USD, so the code is not a duplicate for BRANCH even
        // though the data exists.
        assertFalse(BaseDataServiceHelper.chectDuplicate(ENTITY, BRANCH, List.of("USD")));

        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        assertTrue(BaseDataServiceHelper.chectDuplicate(ENTITY, BRANCH, List.of("USD")));
    }

    @Test
    void anOrgMadeAControlUnitLosesTheAssignedBitsOnTheBitmapModel() throws Exception {
        BdTestData.seed("2", "1");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        // Assigned straight through BaseDataAssignService on the bitmap model, after which SALES
        // holds index 1 for USD.
        new kd.bos.bd.service.BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(SALES));
        assertEquals(List.of(1), kd.bos.bd.engine.BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(SALES, ENTITY));

        // Making SALES a control unit of view 15 clears its assigned bits, so the index list and
        // its filter both come back empty.
        BaseDataServiceHelper.afterSetCtrlUintHandle("15", List.of(String.valueOf(SALES)));

        assertEquals(List.of(), kd.bos.bd.engine.BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(SALES, ENTITY));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void exchangeRateTakesTheNewestDirectRateElseTheIndirectRateOfTheReversePair() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "EUR", "1", 0);
        BdTestData.sql("INSERT INTO T_BD_EXRATETABLE (fid, fnumber, fname) VALUES (7, 'ER', 'Rates')");
        // Two direct rates for 1001 to 1002: 0.9 with indirect 1.11 effective earlier, and 0.8
        // with indirect 1.25 effective later.
        BdTestData.sql("INSERT INTO T_BD_ExRate (fid, fexctableid, forgcurid, fcurid, fexcval, findirectexrate, feffectdate) VALUES "
                + "(1, 7, 1001, 1002, 0.9, 1.11, TIMESTAMP '2026-01-01 00:00:00'), (2, 7, 1001, 1002, 0.8, 1.25, TIMESTAMP '2026-06-01 00:00:00')");
        java.util.Date march = java.sql.Timestamp.valueOf("2026-03-01 00:00:00");

        Object service = kd.bos.host.Services.get("BaseDataService");

        // At a date between the two effective dates the earlier row applies, giving 0.9.
        assertEquals(0, new java.math.BigDecimal("0.9").compareTo((java.math.BigDecimal) kd.bos.host.Services.invoke(service, "getExchangeRate", new Object[] {7L, USD, 1002L, march})));
        // No row exists for 1002 to 1001, so with a null date the indirect rate 1.25 of the newest
        // row of the reverse pair is taken.
        assertEquals(0, new java.math.BigDecimal("1.25").compareTo((java.math.BigDecimal) kd.bos.host.Services.invoke(service, "getExchangeRate", new Object[] {7L, 1002L, USD, null})));
    }

    @Test
    void assignmentCheckSeesOnlyDataHandedToTheOrgByAnother() {
        BdTestData.seed("0", "1");
        Object service = kd.bos.host.Services.get("BaseDataService");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        // BRANCH got USD from GROUP, so it counts as assigned; SALES never received it.
        assertTrue((Boolean) kd.bos.host.Services.invoke(service, "isAlreadyAssign", new Object[] {ENTITY, USD, BRANCH}));
        assertFalse((Boolean) kd.bos.host.Services.invoke(service, "isAlreadyAssign", new Object[] {ENTITY, USD, SALES}));
    }

    @Test
    void fullTextIndexTellsWhichPropertiesOfTheEntityAreIndexed() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('900', 'bd_country', 'Country')");
        // The index row points at entity design 900 and lists number and Name, so the lookup of
        // name matches regardless of case while sign is not indexed.
        BdTestData.sql("INSERT INTO t_bas_fulltextindex (fid, fentitynumber, ffieldname) VALUES (1, 900, 'number,Name')");
        Object service = kd.bos.host.Services.get("BaseDataService");

        assertTrue((Boolean) kd.bos.host.Services.invoke(service, "isDBFulltext", new Object[] {"bd_country", "name"}));
        assertFalse((Boolean) kd.bos.host.Services.invoke(service, "isDBFulltext", new Object[] {"bd_country", "sign"}));
    }

    @Test
    void workCalendarOfAnOrgWithoutOneIsItsSuperiorsInTheAdministrativeView() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (1, '01', 'Administrative')");
        // In view 1, org 101 sits under 100; 101 has no calendar of its own, so the calendar
        // created by 100, with its single date entry, is returned.
        BdTestData.sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) VALUES (11, 100, 1, 0, 'G'), (12, 101, 1, 100, 'G!G1')");
        BdTestData.sql("INSERT INTO t_bd_workcalendar (fid, fnumber, fname, fcreateorgid) VALUES (50, 'WC', 'Group calendar', 100)");
        BdTestData.sql("INSERT INTO t_bd_workcalendarentry (fentryid, fid, fseq, fworkdate, fdatetype) VALUES (51, 50, 1, TIMESTAMP '2026-01-02 00:00:00', '1')");

        DynamicObject calendar = (DynamicObject) kd.bos.host.Services.invoke(kd.bos.host.Services.get("BaseDataService"), "getWorkCalendar", new Object[] {SALES});

        assertEquals("WC", calendar.getString("number"));
        assertEquals(1, calendar.getDynamicObjectCollection("dateentry").size());
    }

    private static void assistTypes() {
        // Types A (1) with child B (2, long number A.B) and a separate top-level C (3); A is
        // non-leaf, B and C are leaves. One data row per type: 11, 12 and 13.
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fparentid, flongnumber, flevel, fisleaf, fcreateorgid) VALUES "
                + "(1, 'A', 0, 'A', 1, '0', 100), (2, 'B', 1, 'A.B', 2, '1', 100), (3, 'C', 0, 'C', 1, '1', 100)");
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdata (fid, fnumber, fdatatypeid, fcreateorgid) VALUES (11, 'a1', 1, 100), (12, 'b1', 2, 100), (13, 'c1', 3, 100)");
    }

    @Test
    void assistDataFilterOfATypeTakesTheDataOfItsSubtypesToo() {
        BdTestData.seed("0", "1");
        assistTypes();

        // The filter for type 1 admits its own data 11 and data 12 of subtype B, but not 13 of
        // type C.
        QFilter filter = (QFilter) kd.bos.host.Services.invoke(kd.bos.host.Services.get("BaseDataService"), "getBdCtrlAssistDataFilter", new Object[] {1L});

        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query("bd_ctrlassistdata", "id", new QFilter[] {filter}).forEach(o -> ids.add(o.get("id")));
        assertEquals(Set.of(11L, 12L), ids);
    }

    @Test
    void movingAGroupUnderAnotherRenumbersItAndTheLeafFlagsFollow() {
        BdTestData.seed("0", "1");
        assistTypes();
        kd.bos.entity.property.GroupProp prop = new kd.bos.entity.property.GroupProp();
        prop.setRefEntity("bd_ctrlassistdatatype");
        Object service = kd.bos.host.Services.get("BaseDataService");

        // Moving A under its own child B is refused; moving B under C succeeds.
        assertFalse((Boolean) kd.bos.host.Services.invoke(service, "treeNodeUpdate", new Object[] {1L, 2L, prop}));
        assertTrue((Boolean) kd.bos.host.Services.invoke(service, "treeNodeUpdate", new Object[] {2L, 3L, prop}));

        // B's long number becomes C.B, A turns into a leaf and C into a non-leaf.
        assertEquals(List.of("C.B"), QueryServiceHelper.query("bd_ctrlassistdatatype", "longnumber", new QFilter[] {new QFilter("id", "=", 2L)}).stream().map(o -> o.getString("longnumber")).toList());
        assertEquals(List.of(1L, 0L), BdTestData.ids("SELECT CASE WHEN fisleaf = '1' THEN 1 ELSE 0 END FROM t_bd_ctrlassistdatatype WHERE fid IN (1, 3) ORDER BY fid"));
    }

    @Test
    void deletingAGroupIsRefusedWhileItHasSubgroups() {
        BdTestData.seed("0", "1");
        assistTypes();
        kd.bos.entity.property.GroupProp prop = new kd.bos.entity.property.GroupProp();
        prop.setRefEntity("bd_ctrlassistdatatype");
        Object service = kd.bos.host.Services.get("BaseDataService");

        // Type 1 still has child 2, so its deletion fails; deleting 2 succeeds and A becomes a
        // leaf again next to C.
        kd.bos.entity.operate.IOperationResult refused = (kd.bos.entity.operate.IOperationResult) kd.bos.host.Services.invoke(service, "deleteFormGroup", new Object[] {new Object[] {1L}, prop});
        kd.bos.entity.operate.IOperationResult done = (kd.bos.entity.operate.IOperationResult) kd.bos.host.Services.invoke(service, "deleteFormGroup", new Object[] {new Object[] {2L}, prop});

        assertFalse(refused.isSuccess());
        assertTrue(done.isSuccess());
        assertEquals(List.of(1L, 3L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype WHERE fisleaf = '1' ORDER BY fid"));
    }

    @Test
    void baseAccountingOfAnOrgWithoutOneIsItsNearestSuperiorsInTheAccountingView() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_org_viewschema (fid, fnumber, fname) VALUES (10, '10', 'Accounting')");
        // In accounting view 10, 101 sits under 100, and only 100 has a base accounting row, with
        // USD as base currency and rate table 7.
        BdTestData.sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) VALUES (21, 100, 10, 0, 'G'), (22, 101, 10, 100, 'G!G1')");
        BdTestData.sql("INSERT INTO T_BD_EXRATETABLE (fid, fnumber, fname) VALUES (7, 'ER', 'Rates')");
        BdTestData.sql("INSERT INTO t_bd_accountingsys_base (fid, fbaseacctorgid, fbasecurrrencyid, fexratetableid) VALUES (1, 100, 1001, 7)");

        Object info = kd.bos.host.Services.invoke(kd.bos.host.Services.get("BaseDataService"), "getBaseAccountingInfo", new Object[] {SALES});

        // SALES has no row of its own, so it gets a map with the base currency and rate table ids
        // taken from its nearest superior.
        assertEquals(java.util.Map.of("baseCurrencyID", USD, "exchangeRateTableID", 7L), info);
    }

    @Test
    void verifyOrgPropertyOfAnOperationComesFromTheEntityElseFromTheTemplateItExtends() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_tpl', 'bd_tpl', 'Template')");
        // bd_currency now extends bd_tpl, and only the template declares createorg as the org
        // property of save.
        BdTestData.sql("UPDATE t_meta_entitydesign SET fparentid = 'bd_tpl' WHERE fid = 'bd_currency'");
        BdTestData.sql("INSERT INTO t_bd_entityoporgview (fid, fbasedataid, foperation, forgproperty) VALUES (1, 'bd_tpl', 'save', 'createorg')");
        Object service = kd.bos.host.Services.get("BaseDataService");

        assertEquals("createorg", kd.bos.host.Services.invoke(service, "getVerifyOrgPropertyName", new Object[] {ENTITY, "save"}));
        // An operation declared nowhere, audit on the template, gives null.
        assertEquals(null, kd.bos.host.Services.invoke(service, "getVerifyOrgPropertyName", new Object[] {"bd_tpl", "audit"}));
    }

    @Test
    void aNewOrgTakesTheAssignedDataOfItsControlUnit() {
        BdTestData.seed("0", "1");
        // View 15 gets tree type 15 and a business-unit row numbered 15, and bd_currency is
        // controlled in view 15.
        BdTestData.sql("UPDATE t_org_viewschema SET ftreetype = '15' WHERE fid = 15");
        BdTestData.sql("INSERT INTO t_org_biz (fid, fnumber, fname) VALUES (1, '15', 'Business unit')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));
        BdTestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (104, 'G21', 'Branch office')");
        // New org 104 sits under 102 in view 15 and is not a control unit itself.
        BdTestData.sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisctrlunit) VALUES (4, 104, 15, 102, 'G!G2!G21', '0')");

        BaseDataServiceHelper.orgAddnewHandler(104L);

        // After orgAddnewHandler, 104 has a use-range row for USD, the data assigned earlier.
        assertEquals(List.of(USD), BdTestData.ids("SELECT fdataid FROM t_bd_currencyUseReg WHERE fuseorgid = 104"));
    }
}
