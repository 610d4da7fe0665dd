package kd.bos.permission.log;

import static kd.bos.permission.log.PermLogTestData.one;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimNewDrPr;
import kd.bos.permission.log.model.LogNewDataRuleProp;

/** The before/after comparisons the diff handlers rest on. */
class LogCompareTest {

    @BeforeEach
    void reset() {
        PermLogTestData.reset();
    }

    private static LogDimField field(String name, String mode, long org) {
        LogDimField f = new LogDimField("c1", "Cloud", "a1", "App", "bill", "Bill", name, name, mode, mode);
        f.setDim(org, "O" + org, "Org " + org, "1", "yes", "bos_org");
        return f;
    }

    private static LogNewDataRuleProp prop(String key, long rule) {
        return new LogNewDataRuleProp("c1", "Cloud", "a1", "App", "bill", "Bill", key, key, "bd_material", "Material", rule, "R" + rule);
    }

    @Test
    void fieldPermissionChangesAreWrittenPerDimension() {
        LogDimField.logCompareMutiThread(70L,
                Arrays.asList(field("price", "1", 100), field("qty", "1", 100), field("qty", "1", 200)),
                Arrays.asList(field("price", "2", 100), field("qty", "1", 100), field("amount", "1", 200)));

        // Price at org 100 went from mode 1 to 2, giving a DEL of mode 1 (type 2) and an ADD of
        // mode 2 (type 1). The unchanged qty at 100 gives no row. At 200, qty was dropped and
        // amount added.
        assertEquals("100 price 1 2,100 price 2 1,200 amount 1 1,200 qty 1 2", one("SELECT LISTAGG(fdim_id || ' ' || ffield_name || ' ' || fcontrol_mode || ' ' || fdatachange_type) "
                + "WITHIN GROUP (ORDER BY fdim_id, ffield_name, fcontrol_mode) FROM t_perm_log_diff_dimfield WHERE fperm_logid = 70"));
    }

    @Test
    void propertyRuleReplacedIsOneUpdate() {
        List<LogNewDataRuleProp> diff = LogNewDataRuleProp.logCompare(
                Arrays.asList(prop("material", 1), prop("customer", 2)),
                Arrays.asList(prop("material", 3), prop("supplier", 4)));

        // Material keeps its key while its rule goes from 1 to 3, so it is one UPDATE holding both
        // ids. Customer and supplier each exist on one side only.
        assertEquals(3, diff.size());
        assertEquals(EnumsDataChangeType.UPDATE, diff.get(0).getDataChangeType());
        assertEquals(Long.valueOf(1), diff.get(0).getPreDataRuleId());
        assertEquals(Long.valueOf(3), diff.get(0).getAfterDataRuleId());
        // The missing side of a DEL or ADD reads 0, not null.
        assertEquals("customer DEL 0", diff.get(1).getPropKey() + " " + diff.get(1).getDataChangeType() + " " + diff.get(1).getAfterDataRuleId());
        assertEquals("supplier ADD 0", diff.get(2).getPropKey() + " " + diff.get(2).getDataChangeType() + " " + diff.get(2).getPreDataRuleId());
    }

    @Test
    void directPropertyRuleWithoutDimensionIsStored() {
        LogDimNewDrPr before = new LogDimNewDrPr("c1", "Cloud", "a1", "App", "bill", "Bill", "material", "Material", "", null, 1L, "R1");
        LogDimNewDrPr after = new LogDimNewDrPr("c1", "Cloud", "a1", "App", "bill", "Bill", "material", "Material", "", null, 2L, "R2");

        // A row with no dimension still yields one diff row holding both rule ids and names.
        LogDimNewDrPr.logCompareMutiThread(71L, Arrays.asList(before), Arrays.asList(after));

        assertEquals("1 R1 2 R2", one("SELECT fpre_data_ruleid || ' ' || fpre_data_rulename || ' ' || fafter_data_ruleid || ' ' || fafter_data_rulename "
                + "FROM t_perm_log_diff_dimnewdrp WHERE fperm_logid = 71"));
    }
}
