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

    private static Set<Object> usable(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        Set<Object> ids = new HashSet<>();
        QueryServiceHelper.query(ENTITY, "id", new QFilter[] {filter}).forEach(o -> ids.add(o.get("id")));
        return ids;
    }

    private static DynamicObject[] load(Long... ids) {
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY));
    }

    @Test
    void assigningKeepsTheUseRangeAndTheFilterFollowsIt() {
        BdTestData.seed("0", "1");

        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        assertEquals(List.of(BRANCH), BdTestData.ids("SELECT fuseorgid FROM t_bd_currencyUseReg WHERE fdataid = 1001 AND fisassign = '1'"));
        assertEquals(Set.of(USD), usable(BRANCH));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void assigningOnTheBitmapModelGoesToTheOrgsBitmap() {
        BdTestData.seed("2", "1");

        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        assertEquals(List.of(BRANCH), BdTestData.ids("SELECT forgid FROM t_bd_currency_m"));
        assertEquals(Set.of(USD), usable(BRANCH));
    }

    @Test
    void addingNewDataRegistersItsCreatorAndTheOrgsOutsideControlUnitsBelowIt() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "EUR", "1", 0);

        BaseDataServiceHelper.baseDataAddnewHandler(load(1002L));

        assertEquals(List.of(GROUP, SALES), BdTestData.ids("SELECT fuseorgid FROM t_bd_currency_U WHERE fdataid = 1002 ORDER BY fuseorgid"));
        assertTrue(usable(SALES).contains(1002L));
        assertFalse(usable(BRANCH).contains(1002L));
    }

    @Test
    void deletingDropsTheUseRows() {
        BdTestData.seed("0", "1");
        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        BaseDataServiceHelper.baseDataDeleteHandler(load(USD));

        assertEquals(List.of(), BdTestData.ids("SELECT fdataid FROM t_bd_currencyUseReg"));
        assertEquals(List.of(), BdTestData.ids("SELECT fdataid FROM t_bd_currency_U"));
    }

    @Test
    void disablingSwitchesOffEveryRowOfTheMaster() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "USD-B", "1", 0);
        BdTestData.sql("UPDATE t_bd_currency SET fmasterid = 1001 WHERE fid = 1002");

        BaseDataServiceHelper.handleDisable(ENTITY, load(USD));

        assertEquals(List.of(0L, 0L), BdTestData.ids("SELECT fenable FROM t_bd_currency ORDER BY fid"));
    }

    @Test
    void strategyLookupPrefersTheCreatingOrgsOwnStrategy() {
        BdTestData.seed("0", "1");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlviewid) VALUES (1, 'bd_currency', 15)");
        BdTestData.sql("INSERT INTO t_bd_bdctrlstrtgy (fid, fbasedataviewid, fcuid) VALUES (1, 1, 100)");
        BdTestData.sql("INSERT INTO t_bd_bdctrlstrtgyentry (fentryid, fid, fseq, fcreateorgid, fctrlstrategy) VALUES (1, 1, 1, 102, '6')");

        assertEquals("6", BaseDataServiceHelper.getBdCtrlStrgy(ENTITY, "102"));
        assertEquals("1", BaseDataServiceHelper.getBdCtrlStrgy(ENTITY, "101"));
    }

    @Test
    void duplicateCheckLooksOnlyAtTheDataTheOrgMayUse() {
        BdTestData.seed("0", "1");
        assertFalse(BaseDataServiceHelper.chectDuplicate(ENTITY, BRANCH, List.of("USD")));

        BaseDataServiceHelper.batchAssign(ENTITY, GROUP, List.of(USD), List.of(BRANCH));

        assertTrue(BaseDataServiceHelper.chectDuplicate(ENTITY, BRANCH, List.of("USD")));
    }

    @Test
    void anOrgMadeAControlUnitLosesTheAssignedBitsOnTheBitmapModel() throws Exception {
        BdTestData.seed("2", "1");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlviewid) VALUES (1, 'bd_currency', 15)");
        new kd.bos.bd.service.BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(SALES));
        assertEquals(List.of(1), kd.bos.bd.engine.BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(SALES, ENTITY));

        BaseDataServiceHelper.afterSetCtrlUintHandle("15", List.of(String.valueOf(SALES)));

        assertEquals(List.of(), kd.bos.bd.engine.BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(SALES, ENTITY));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void exchangeRateTakesTheNewestDirectRateElseTheIndirectRateOfTheReversePair() {
        BdTestData.seed("0", "1");
        BdTestData.currency(1002L, "EUR", "1", 0);
        BdTestData.sql("INSERT INTO t_bd_exrate (fid, fexctableid, forgcurid, fcurid, fexcval, findirectexrate, feffectdate) VALUES "
                + "(1, 7, 1001, 1002, 0.9, 1.11, TIMESTAMP '2026-01-01 00:00:00'), (2, 7, 1001, 1002, 0.8, 1.25, TIMESTAMP '2026-06-01 00:00:00')");
        java.util.Date march = java.sql.Timestamp.valueOf("2026-03-01 00:00:00");

        Object service = kd.bos.host.Services.get("BaseDataService");

        assertEquals(0, new java.math.BigDecimal("0.9").compareTo((java.math.BigDecimal) kd.bos.host.Services.invoke(service, "getExchangeRate", new Object[] {7L, USD, 1002L, march})));
        assertEquals(0, new java.math.BigDecimal("1.25").compareTo((java.math.BigDecimal) kd.bos.host.Services.invoke(service, "getExchangeRate", new Object[] {7L, 1002L, USD, null})));
    }
}
