/*
 * Runs delete and save of the tree base data bd_ctrlassistdatatype, both through
 * OperationServiceHelper and on its form. The tests check the creating-org rule on delete, and the
 * parent, level, long number and leaf flags that saves and deletes keep up to date. Each test
 * starts from a reset host, orgs 100 and 102, and a two-node tree: root 1, not a leaf, at level 1,
 * and leaf 2 under it at level 2 with long number '01.0101'.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bd.BdTestData;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Saving and deleting the tree base data bd_ctrlassistdatatype (use-range model), as the op command runs them. */
class TreeBaseDataOperationsTest {
    private static final String TYPE = "bd_ctrlassistdatatype";

    @BeforeEach
    void seed() {
        Host.reset();
        BdTestData.sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group'), (102, 'G2', 'Branch')");
        // 1 created by the group, its child 2 by the branch
        BdTestData.sql("INSERT INTO t_bd_ctrlassistdatatype (fid, fnumber, fname, fparentid, flongnumber, flevel, fisleaf, fcreateorgid, fctrlstrategy, fmasterid, fenable) VALUES "
                + "(1, '01', 'Root', 0, '01', 1, '0', 100, '7', 1, '1'), (2, '0101', 'Child', 1, '01.0101', 2, '1', 102, '7', 2, '1')");
    }

    /**
     * The acting org travels as the createOrg option text, and the tests expect each node's
     * creating org to be checked against it.
     */
    private static OperationResult delete(long createOrg, Object... ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("createOrg", String.valueOf(createOrg));
        return OperationServiceHelper.executeOperate("delete", TYPE, ids, option);
    }

    @Test
    void aParentWhoseChildCannotBeDeletedStays() {
        // Acting as org 100: node 2 belongs to 102, so its delete is refused, and node 1 stays
        // because its child was not deleted; both errors are reported and both rows remain.
        OperationResult result = delete(100L, 1L, 2L);

        assertFalse(result.isSuccess());
        assertTrue(result.getErrors().toString().contains("创建组织"), result.toString());
        assertTrue(result.getErrors().toString().contains("子节点未能删除"), result.toString());
        assertEquals(List.of(1L, 2L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype ORDER BY fid"));
    }

    @Test
    void theCreatingOrgDeletesANodeWithItsChildren() {
        // With every node now created by org 100, the same delete removes both.
        BdTestData.sql("UPDATE t_bd_ctrlassistdatatype SET fcreateorgid = 100");

        OperationResult result = delete(100L, 1L, 2L);

        assertTrue(result.isSuccess(), result.toString());
        assertEquals(List.of(), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype"));
    }

    @Test
    void deletingTheOnlyChildLeavesItsParentALeaf() {
        // Org 102 deletes its own node 2, and root 1, now without children, must be the only leaf.
        assertTrue(delete(102L, 2L).isSuccess());
        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype WHERE fisleaf = '1'"));
    }

    @Test
    void aNewNodeUnderALeafOfTheSameOrgIsSaved() {
        DynamicObject node = BusinessDataServiceHelper.newDynamicObject(TYPE);
        node.set("number", "010101");
        node.set("name", "Grandchild");
        node.set("parent", BusinessDataServiceHelper.loadSingle(2L, TYPE));
        node.set("createorg", BusinessDataServiceHelper.loadSingle(102L, "bos_org"));
        OperateOption option = OperateOption.create();
        // The new node goes under leaf 2 as org 102, with useOrgID naming the same org.
        option.setVariableValue("useOrgID", "102");

        OperationResult result = OperationServiceHelper.executeOperate("save", TYPE, new DynamicObject[] {node}, option);

        assertTrue(result.isSuccess(), result.toString());
        // The save stores parent 2, and the level is the parent's 2 plus one, so 3, under the long
        // number '01.0101.010101' built from the parent's.
        assertEquals(2L, BdTestData.ids("SELECT fparentid FROM t_bd_ctrlassistdatatype WHERE fnumber = '010101'").get(0));
        assertEquals(3L, BdTestData.ids("SELECT flevel FROM t_bd_ctrlassistdatatype WHERE flongnumber = '01.0101.010101'").get(0));
    }

    /** Saves on the form: new data (id null) or the saved row, with that number and parent; its id. */
    private static long saveOnForm(Object id, String number, Object parent) {
        // Opening with a null id creates new data; a null number keeps the loaded one, and a null
        // parent makes a root. The id is read from the model after the save.
        AbstractFormView view = Forms.open(TYPE, id, null);
        if (number != null) {
            view.getModel().setValue("number", number);
        }
        view.getModel().setValue("parent", parent);
        assertTrue(view.invokeOperation("save").isSuccess(), view.getMessages().toString());
        return view.getModel().getDataEntity().getLong("id");
    }

    @Test
    void aMovedNodeTakesItsNewParentAndLeavesTheOldOneALeaf() {
        // First a new node 0101x under node 2, then a new root 02.
        long node = saveOnForm(null, "0101x", 2L);
        long root = saveOnForm(null, "02", null);

        // Node 2 is reopened and moved under the new root, keeping its number.
        saveOnForm(2L, null, root);

        // Node 2's long number is rebuilt from '02' at level 2, and its child follows as
        // '02.0101.0101x' at level 3.
        assertEquals(List.of(root), BdTestData.ids("SELECT fparentid FROM t_bd_ctrlassistdatatype WHERE flongnumber = '02.0101' AND flevel = 2"));
        assertEquals(List.of(node), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype WHERE flongnumber = '02.0101.0101x' AND flevel = 3"));
        // Of root 1 and the new root, only root 1 is a leaf, having lost its only child.
        assertEquals(List.of(1L), BdTestData.ids("SELECT fid FROM t_bd_ctrlassistdatatype WHERE fisleaf = '1' AND fid IN (1, ?)", root));
    }
}
