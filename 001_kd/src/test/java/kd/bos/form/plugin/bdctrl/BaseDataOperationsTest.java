/*
 * Runs bd_currency's delete, unaudit, disable, enable, submit and audit on the seeded USD record
 * through OperationServiceHelper, with the acting org passed to run as the createOrg operate
 * variable. Each test seeds the tables and sometimes assigns USD to BRANCH with
 * BaseDataAssignService. It then runs its operations in a set order and checks the results' errors
 * and the rows left in t_bd_currency.
 */
package kd.bos.form.plugin.bdctrl;

import static kd.bos.bd.BdTestData.BRANCH;
import static kd.bos.bd.BdTestData.ENTITY;
import static kd.bos.bd.BdTestData.GROUP;
import static kd.bos.bd.BdTestData.USD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.bd.service.BaseDataAssignService;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The base-data operations of bd_currency on the bitmap model, run as the console's op command runs them. */
class BaseDataOperationsTest {

    /**
     * Each call builds a fresh OperateOption whose only variable is createOrg, stored as a decimal
     * string, and the operation always targets just USD.
     */
    private static OperationResult run(String op, long createOrg) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("createOrg", String.valueOf(createOrg));
        return OperationServiceHelper.executeOperate(op, ENTITY, new Object[] {USD}, option);
    }

    /**
     * An empty list means the delete removed USD, and a list holding only USD means the record
     * stayed.
     */
    private static List<Long> currencies() {
        return BdTestData.ids("SELECT fid FROM t_bd_currency");
    }

    @Test
    void deleteOfDataTheOrgDidNotCreateIsRefused() {
        BdTestData.seed("2", "1");

        OperationResult result = run("delete", BRANCH);

        assertFalse(result.isSuccess());
        assertTrue(result.getErrors().get(0).contains("创建组织"), result.toString());
        assertEquals(List.of(USD), currencies());
    }

    @Test
    void deleteWaitsUntilTheAssignmentIsCancelled() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));

        // The order matters: this delete runs while the BRANCH assignment exists and must be
        // refused. Only after cancelAssign removes that assignment does the same org's second
        // delete succeed.
        OperationResult refused = run("delete", GROUP);
        new BaseDataAssignService(ENTITY).cancelAssign(java.util.Map.of(BRANCH, java.util.Set.of(USD)));
        OperationResult deleted = run("delete", GROUP);

        assertTrue(refused.getErrors().get(0).contains("已被分配"), refused.toString());
        assertTrue(deleted.isSuccess(), deleted.toString());
        assertEquals(List.of(), currencies());
    }

    @Test
    void unauditOfAssignedDataIsRefused() throws Exception {
        BdTestData.seed("2", "1");
        new BaseDataAssignService(ENTITY).batchAssign(List.of(USD), List.of(BRANCH));

        OperationResult result = run("unaudit", GROUP);

        assertTrue(result.getErrors().get(0).contains("分配"), result.toString());
        assertEquals("C", BusinessDataServiceHelper.loadSingle(USD, ENTITY).getString("status"));
    }

    @Test
    void disableAndEnableOnlyByTheCreatingOrg() {
        BdTestData.seed("2", "1");

        OperationResult refused = run("disable", BRANCH);
        OperationResult disabled = run("disable", GROUP);
        // The value is read between the two operations because the final assertion only sees the
        // state after enable.
        String afterDisable = BusinessDataServiceHelper.loadSingle(USD, ENTITY).getString("enable");
        OperationResult enabled = run("enable", GROUP);

        assertTrue(refused.getErrors().get(0).contains("禁用失败"), refused.toString());
        assertTrue(disabled.isSuccess(), disabled.toString());
        assertEquals("0", afterDisable);
        assertTrue(enabled.isSuccess(), enabled.toString());
        assertEquals("1", BusinessDataServiceHelper.loadSingle(USD, ENTITY).getString("enable"));
    }

    @Test
    void submitMakesTheCreatingOrgTheManagerAndAuditPutsTheDataInItsBitmap() {
        BdTestData.seed("2", "1");
        // forgid is set to 102 and the status to A first, so the later check that the manager
        // equals GROUP shows that submit rewrote the manager.
        BdTestData.sql("UPDATE t_bd_currency SET forgid = 102, fstatus = 'A' WHERE fid = ?", USD);

        OperationResult submitted = run("submit", GROUP);
        long manager = BdTestData.ids("SELECT forgid FROM t_bd_currency").get(0);
        OperationResult audited = run("audit", GROUP);

        assertTrue(submitted.isSuccess(), submitted.toString() + submitted.getErrors());
        assertEquals(GROUP, manager);
        assertTrue(audited.isSuccess(), audited.toString());
        // GROUP's usable-data filter finds USD only if the audit put the record into GROUP's
        // bitmap.
        kd.bos.orm.query.QFilter usable = new kd.bos.bd.service.BaseDataCommonService().getBaseDataFilter(ENTITY, GROUP);
        assertEquals(USD, kd.bos.servicehelper.QueryServiceHelper.queryOne(ENTITY, "id", new kd.bos.orm.query.QFilter[] {usable}).get("id"));
    }
}
