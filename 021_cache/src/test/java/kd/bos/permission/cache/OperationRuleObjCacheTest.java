/*
 * Checks that an operation rule bound to an entity operation through a rule object limits that
 * operation, and that a user excepted from the rule object passes every row. The setup links rule
 * 1 (number starts with z) to the save operation of bos_user through the enabled rule object 2.
 * queryOperationRule returns a QFilter when its last argument is true and a DataRule when it is
 * false, and the rule's name is written into the tips builder.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OperationRuleObjCacheTest {

    /**
     * The rule JSON holds one filter row (the number starts with z), and the last test compares
     * the stored rule against this exact string.
     */
    private static final String RULE = "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}";

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        sql("INSERT INTO t_perm_operationrule (fid, fnumber, fname, fbizappid, fentitytypeid, foperationkey, frule) VALUES (1, 'op1', 'only z', ?, 'bos_user', 'save', ?)",
                APP, RULE);
        // foperationruleid points the rule object at rule 1, and fobjenabled '1' switches the
        // object on.
        sql("INSERT INTO t_perm_operationruleobj (fid, fbizappid, fentitytypeid, foperationkey, foperationruleid, fobjenabled) VALUES (2, ?, 'bos_user', 'save', 1, '1')",
                APP);
    }

    /**
     * The loaded user row is tested against the filter in memory through QFilter.test, without
     * running a query.
     */
    private static boolean passes(QFilter filter, long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        return filter.test(user);
    }

    @Test
    void operationRuleLimitsTheOperationAndExceptedUsersPassAll() {
        StringBuilder tips = new StringBuilder();
        QFilter filter = (QFilter) call("OperationRuleObjCache", "queryOperationRule", 1001L, APP, "bos_user", "save", tips, true);
        assertTrue(passes(filter, 1001L));
        assertFalse(passes(filter, 1002L));
        // tips receives the name of the rule that applies, "only z".
        assertEquals("only z", tips.toString());

        DataRule rule = (DataRule) call("OperationRuleObjCache", "queryOperationRule", 1001L, APP, "bos_user", "save", tips, false);
        assertEquals("1", rule.getId());

        // The exception row refers to rule object 2, not to rule 1, and after it li, whose number
        // fails startswith z, still passes his own filter.
        sql("INSERT INTO t_perm_exceptuser (fid, fuserid, foperationruleobjid) VALUES (3, 1002, 2)");
        QFilter forExcepted = (QFilter) call("OperationRuleObjCache", "queryOperationRule", 1002L, APP, "bos_user", "save", tips, true);
        assertTrue(passes(forExcepted, 1002L));

        // no rule for another operation
        assertEquals(null, call("OperationRuleObjCache", "queryOperationRule", 1001L, APP, "bos_user", "delete", tips, true));
    }

    @Test
    void theFirstLoadGivesTheRuleItself() {
        DataRule rule = (DataRule) call("OperationRuleObjCache", "queryOperationRule", 1001L, APP, "bos_user", "save", new StringBuilder(), false);
        // The rule's condition JSON is handed back exactly as it was stored.
        assertEquals(RULE, rule.getFilterConditionJson());
    }
}
