/*
 * Runs two save operations through OperationServiceHelper: the bos_org save of a new org under an
 * existing parent, and the batch save of the default strategies' dynamic form. The org test seeds
 * views, a base data view, a use registration and a structure row with SQL, then checks which data
 * the new org is registered to use. The batch test only requires that an empty data object saves
 * without errors.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The org save (a new org gets the data its control unit assigns) and the default strategies' batch save. */
class OrgAndStrategySaveTest {

    @Test
    void aNewOrgUsesTheDataItsControlUnitAssigns() {
        BdTestData.seed("0", "1");
        // Every seeded view schema gets tree type 15 before view 16 is added, so the two views
        // have different tree types.
        BdTestData.sql("UPDATE t_org_viewschema SET ftreetype = '15'");
        BdTestData.sql("INSERT INTO t_org_biz (fid, fnumber, fname) VALUES (15, '15', 'Business'), (16, '16', 'Control')");
        // the org bill's save places a new org in the org-unit view (15) and the control view (16)
        BdTestData.sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (16, '16', 'Control', '16', '1')");
        BdTestData.sql("INSERT INTO t_bd_basedataview (fid, fbasedataid, fctrlview) VALUES ('1', 'bd_currency', 15)");
        // Org 100 uses currency data 1001 with strategy '1'; the save is expected to give the new
        // org 103 that same data.
        BdTestData.sql("INSERT INTO t_bd_currencyUseReg (fuseorgid, fdataid, fcreateorgid, fadminorgid, fctrlstrategy) VALUES (100, 1001, 100, 100, '1')");
        // The structure row puts org 103 under 100 in view 15 with fisctrlunit '0'.
        BdTestData.sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisctrlunit) VALUES (4, 103, 15, 100, 'G!G3', '0')");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 103L);
        org.set("number", "G3");
        org.set("name", "Plant");
        org.set("parent", BusinessDataServiceHelper.loadSingle(100L, "bos_org"));

        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_org", new DynamicObject[] {org}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
        // Exactly one registration, for data 1001, is expected for org 103, which matches org
        // 100's single row.
        assertEquals(List.of(1001L), BdTestData.ids("SELECT fdataid FROM t_bd_currencyUseReg WHERE fuseorgid = 103"));
    }

    @Test
    void theDefaultStrategiesBatchSaveRunsItsCheck() {
        Host.reset();
        // The object is built directly from the registered form's model with no values set, so the
        // save's check runs on an empty row and must still succeed.
        DynamicObject data = new DynamicObject(kd.bos.host.Registry.form("bd_bddefctrlstrtgy_dyform").model);

        OperationResult result = OperationServiceHelper.executeOperate("save", "bd_bddefctrlstrtgy_dyform", new DynamicObject[] {data}, OperateOption.create());

        assertTrue(result.isSuccess(), result.toString());
    }
}
