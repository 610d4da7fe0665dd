/*
 * Drives the bitmap control model from end to end against seeded data: assigning, cancelling,
 * assignment queries, audit and unaudit, upgrading from the use-range table, repair, strategy
 * change and customisation. Each test reseeds through BdTestData, runs one service, and checks the
 * result in one of three ways: the org bitmaps through the query engine, the ids usable through
 * the control filter, or raw table rows through SQL.
 */
package kd.bos.bd;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static kd.bos.bd.BdTestData.SALES;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.bd.engine.BaseDataUseRelQueryEngine;
import kd.bos.bd.service.AssignQueryService;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.bd.service.BaseDataAuditService;
import kd.bos.bd.service.BaseDataBitMapUpgradeService;
import kd.bos.bd.service.BaseDataCommonService;
import kd.bos.bd.service.BaseDataCustomService;
import kd.bos.bd.service.BaseDataRepairService;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Services;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/** The bitmap (new) model of base-data control, started as the console starts it: the registered services, or new + call. */
class BaseDataBitmapModelTest {

    private static List<Integer> bits(long orgId) throws Exception {
        // Bit indexes that the org may use for ENTITY, read through the query engine.
        return BaseDataUseRelQueryEngine.getUseBaseDataIndexByOrgId(orgId, ENTITY);
    }

    private static Object call(String service, String method, Object... args) {
        // Looks up the registered service by name and invokes the named method with args, as the
        // console does.
        return Services.invoke(Services.get(service), method, args);
    }

    /** The currencies the org may use, through the control filter. */
    private static Set<Object> usable(long orgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(ENTITY, orgId);
        Set<Object> ids = new HashSet<>();
        // Runs the filter from BaseDataServiceHelper as a query, so this checks the filter that
        // lists use rather than the bitmap directly.
        QueryServiceHelper.query(ENTITY, "id", new QFilter[] {filter}).forEach(o -> ids.add(o.get("id")));
        return ids;
    }

    private static DynamicObject[] load(Long... ids) {
        // Loads full records by id for services that take data objects.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(ENTITY));
    }

    @Test
    void cancellingTakesTheRowBack() throws Exception {
        BdTestData.seed("2", "1");
        BaseDataAssignService service = new BaseDataAssignService(ENTITY);
        // USD is assigned to SALES and BRANCH in one batch before the assignment to SALES alone is
        // cancelled.
        service.batchAssign(List.of(USD), List.of(SALES, BRANCH));

        Map<Long, Set<Long>> cancel = new HashMap<>();
        cancel.put(SALES, Set.of(USD));
        new BaseDataAssignService(ENTITY).cancelAssign(cancel);

        // SALES has no bits left while BRANCH keeps bit 1, so cancelling affects only the orgs
        // named in the map.
        assertEquals(Collections.emptyList(), bits(SALES));
        assertEquals(List.of(1), bits(BRANCH));
        assertEquals(Collections.emptySet(), usable(SALES));
    }

    @Test
    void assignQueryListsTheOrgsOfEachRow() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));

        // Queried for three orgs; the expected map holds only BRANCH, so orgs without an
        // assignment are absent from the result.
        Object assigned = call("AssignQueryService", "assignQuery", ENTITY, Set.of(USD), Set.of(GROUP, SALES, BRANCH));

        assertEquals(Map.of(BRANCH, Set.of(USD)), assigned);
    }

    @Test
    void auditGivesTheRowToTheCreatorAndItsOrgsOutsideControlUnitsAndUnauditTakesItBack() throws Exception {
        BdTestData.seed("2", "1");

        // After audit, GROUP and SALES hold bit 1 and BRANCH holds none.
        new BaseDataAuditService().baseDataAuditHandler(load(USD));

        assertEquals(List.of(1), bits(GROUP));
        assertEquals(List.of(1), bits(SALES));
        assertEquals(Collections.emptyList(), bits(BRANCH));

        // Unaudit clears SALES but leaves the bit of GROUP in place.
        new BaseDataAuditService().baseDataUnAuditHandler(load(USD));

        assertEquals(List.of(1), bits(GROUP));
        assertEquals(Collections.emptyList(), bits(SALES));
    }

    @Test
    void upgradeBuildsBitmapsFromTheUseRangeAndSwitchesTheModel() throws Exception {
        BdTestData.seed("0", "1");
        // One use-range row gives org 102 use of record 1001 before the upgrade runs.
        BdTestData.sql("INSERT INTO t_bd_currency_U (fdataid, fuseorgid) VALUES (1001, 102)");

        call("BaseDataBitMapUpgradeService", "handleBitMapUpgrade", ENTITY);

        // After the upgrade the entity reports the new model, record 1001 gets bit index 1, and
        // BRANCH's bitmap holds that index.
        assertTrue(BaseDataCommonService.isNewModel(ENTITY));
        assertEquals(List.of(1L), BdTestData.ids("SELECT fbitindex FROM t_bd_currency WHERE fid = 1001"));
        assertEquals(List.of(1), bits(BRANCH));
    }

    @Test
    void repairSetsLostMastersAndTheCreatorsOwnUseRange() {
        BdTestData.seed("0", "1");
        // Sets a master id different from the record's own before repair runs.
        BdTestData.sql("UPDATE t_bd_currency SET fmasterid = 5 WHERE fid = 1001");

        assertTrue((Boolean) call("BaseDataRepairService", "dataRepair", ENTITY));

        // After repair every master id is USD, and record 1001's only use-range row is for GROUP.
        assertEquals(List.of(USD), BdTestData.ids("SELECT fmasterid FROM t_bd_currency"));
        assertEquals(List.of(GROUP), BdTestData.ids("SELECT fuseorgid FROM t_bd_currency_U WHERE fdataid = 1001"));
    }

    @Test
    void repairWithDuplicatesKeepsTheCreatorsOwnUse() {
        BdTestData.seed("0", "1");
        // A second record, 1002, gets USD's master and create org 102, with overlapping use-range
        // rows and an exception row for org 100 on 1001.
        BdTestData.currency(1002L, "USD", "1", 0);
        BdTestData.sql("UPDATE t_bd_currency SET fmasterid = 1001, fcreateorgid = 102 WHERE fid = 1002");
        BdTestData.sql("INSERT INTO t_bd_currency_U (fdataid, fuseorgid) VALUES (1001, 100), (1001, 102), (1002, 102)");
        BdTestData.sql("INSERT INTO t_bd_currencyExc (fdataid, fuseorgid, fcreateorgid) VALUES (1001, 100, 100)");

        assertTrue((Boolean) call("BaseDataRepairService", "dataRepair", ENTITY));

        // Org 100 ends with exactly one use-range row, and it points at USD.
        assertEquals(List.of(USD), BdTestData.ids("SELECT fdataid FROM t_bd_currency_U WHERE fuseorgid = 100"));
    }

    @Test
    void strategyChangeToGlobalShareTakesTheBitsOutOfTheOrgs() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(SALES));

        // The new strategy is "5", and the id list is passed as a mutable ArrayList.
        call("BaseDataCommonService", "changeStrategyOnNewModel", ENTITY, "5", new ArrayList<>(List.of(USD)));

        // Afterwards every row stores strategy "5", SALES loses its bit, and BRANCH, which was
        // never assigned, can still use USD through the filter.
        assertEquals(List.of("5"), QueryServiceHelper.query(ENTITY, "ctrlstrategy", null).stream().map(o -> o.getString("ctrlstrategy")).toList());
        assertEquals(Collections.emptyList(), bits(SALES));
        assertEquals(Set.of(USD), usable(BRANCH));
    }

    @Test
    void customisingInAControlUnitReplacesTheSourceBitThere() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));
        DynamicObject source = load(USD)[0];
        // A deep clone, renumbered USD-B and set to create org and org BRANCH, serves as the
        // customised copy of USD.
        DynamicObject copy = (DynamicObject) new CloneUtils(true, true).clone(source);
        copy.set("number", "USD-B");
        copy.set("createorg", BRANCH);
        copy.set("org", BRANCH);
        List<DynamicObject[]> pairs = new ArrayList<>();
        pairs.add(new DynamicObject[] {source, copy});

        // The returned map holds failures keyed by id, so an empty map means every pair succeeded.
        Map<Long, String> failed = new BaseDataCustomService().batchCustomBaseData(ENTITY, BRANCH, pairs);

        assertEquals(Collections.emptyMap(), failed);
        // BRANCH's bitmap now holds bit 2 in place of bit 1, and the only id it can use is the
        // copy.
        assertEquals(List.of(2), bits(BRANCH));
        assertEquals(Set.of(copy.getPkValue()), usable(BRANCH));
    }

    @Test
    void customisingOwnDataIsRefused() {
        BdTestData.seed("2", "1");
        DynamicObject source = load(USD)[0];
        List<DynamicObject[]> pairs = new ArrayList<>();
        pairs.add(new DynamicObject[] {source, (DynamicObject) new CloneUtils(true, true).clone(source)});

        // Customising the source in GROUP fails, and the failure is keyed by USD's id.
        Map<Long, String> failed = new BaseDataCustomService().batchCustomBaseData(ENTITY, GROUP, pairs);

        assertEquals(Set.of(USD), failed.keySet());
    }
}
