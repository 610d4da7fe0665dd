/*
 * Runs the bos_user operations end to end: save from the edit page, disable, enable and delete.
 * Each test checks the stored rows, the persons held by the YzjServer service and the error texts.
 * Every test starts from UserFixture.seed and then looks up YzjServer. The tests that expect
 * persons in the cloud connect it with mode 3 first. The change-log and history counts are polled
 * with await before exact counts are asserted.
 */
package kd.bos.sec.user;

import static kd.bos.sec.user.UserFixture.count;
import static kd.bos.sec.user.UserFixture.sql;
import static kd.bos.sec.user.UserFixture.string;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.host.Services;
import kd.bos.host.YzjServer;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class UserOperationsTest {

    /**
     * Looked up again after seed in every test, because seed resets the host.
     */
    private YzjServer yzj;

    @BeforeEach
    void reset() {
        UserFixture.seed();
        yzj = (YzjServer) Services.get("YzjServer");
    }

    /**
     * Fills the fields a save needs plus one position row in department 200. It does not save, so
     * callers can still change fields or invoke other operations first.
     */
    private static AbstractFormView newUser(String number, String name, String phone) {
        AbstractFormView view = Forms.open("bos_user", null, null);
        view.getModel().setValue("number", number);
        view.getModel().setValue("name", name);
        view.getModel().setValue("phone", phone);
        view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("dpt", 200L, 0);
        view.getModel().setValue("position", "Clerk", 0);
        return view;
    }

    /** The change log and the history are written on threads of their own. */
    private static void await(String countSql) {
        // Polls up to 400 times with 5 ms sleeps, about 2 seconds, until the count is non-zero. On
        // timeout it returns quietly and leaves the failure to the assertion that follows.
        for (int i = 0; i < 400 && count(countSql) == 0; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the interrupt flag. Later sleeps then throw at once, so the loop
                // quickly runs out its tries.
                Thread.currentThread().interrupt();
            }
        }
    }

    private static OperationResult run(String operation, Object pk) {
        // Runs an operation by primary key through the operation service, with no form page
        // involved.
        return OperationServiceHelper.executeOperate(operation, "bos_user", new Object[] {pk}, OperateOption.create());
    }

    @Test
    void saveFromTheEditPageAppliesDefaultsLogsTheChangeAndRefusesDuplicatesAndEmptyFields() {
        // The phone is given with a country prefix, so the stored value shows whether it was
        // normalised.
        AbstractFormView view = newUser("u1", "张三", "+86-13800000001");
        assertTrue(view.invokeOperation("save").isSuccess());
        long id = view.getModel().getDataEntity().getLong("id");
        // the phone is normalised, the password strategy and gender defaulted, the org structure set
        assertEquals("13800000001", string("SELECT fphone FROM t_sec_user WHERE fid = ?", id));
        // count reads the first column as a long, so it can also compare a stored id.
        assertEquals(338333884850648064L, count("SELECT fpswstrategyid FROM t_sec_user WHERE fid = ?", id));
        // 2 is the structure that UserFixture seeded for Sales, reached through department 200.
        assertEquals(2L, count("SELECT forgstructureid FROM t_sec_userposition WHERE fid = ?", id));
        // Waits for both asynchronous tables to have at least one row before the exact counts
        // below are checked.
        await("SELECT COUNT(*) FROM t_sec_userchange");
        await("SELECT COUNT(*) FROM t_sec_user_history");
        assertEquals(1L, count("SELECT COUNT(*) FROM t_sec_userchange WHERE fchangetype = '1' AND fuserid = ?", id));
        assertEquals(1L, count("SELECT COUNT(*) FROM t_sec_user_history WHERE fuserid = ?", id));

        // Uses the same phone as the saved user but without the prefix, so the duplicate is only
        // found after normalisation.
        OperationResult duplicate = newUser("u2", "李四", "13800000001").invokeOperation("save");
        assertFalse(duplicate.isSuccess());
        assertTrue(duplicate.getErrors().contains("“手机”已存在，请修改。"), duplicate.getErrors().toString());

        // An empty number must be refused with the required-field message.
        OperationResult empty = newUser("", "王五", "13800000003").invokeOperation("save");
        assertTrue(empty.getErrors().contains("“编码”不能为空，请输入。"), empty.getErrors().toString());
        // an added contact row is numbered from 1
        sql("INSERT INTO t_sec_usercontacttype (fid, fnumber, fname) VALUES (1, 'phone', 'Phone')");
        // A contact row has its type set but no value, so the save must report row 1 as empty.
        AbstractFormView contact = newUser("u4", "赵六", "13800000004");
        contact.invokeOperation("newentry_contactentity");
        contact.getModel().setValue("contacttype", 1L, 0);
        OperationResult blank = contact.invokeOperation("save");
        assertTrue(blank.getErrors().toString().contains("第1行的“联系方式”不能为空"), blank.getErrors().toString());
        // Only the first save wrote a row; the three refused saves left nothing behind.
        assertEquals(1L, count("SELECT COUNT(*) FROM t_sec_user"));
    }

    @Test
    void saveWithSyncModeThreeAddsThePersonToTheYzjCloudAndKeepsItsOpenId() {
        yzj.connect("eid1", "Acme", 3);
        yzj.addDepartment("", "Sales");
        AbstractFormView view = newUser("u1", "张三", "13800000001");
        assertTrue(view.invokeOperation("save").isSuccess());
        // Exactly one person is expected, placed in the Sales department of the cloud. The openId
        // it was given is written back to the user row.
        List<Map<String, Object>> persons = yzj.persons();
        assertEquals(1, persons.size());
        assertEquals("Sales", persons.get(0).get("department"));
        assertEquals(persons.get(0).get("openId"), string("SELECT fuseropenid FROM t_sec_user"));
    }

    @Test
    void disableTakesThePersonOutOfTheYzjCloudAndStampsTheDisablerAndThePartnerUser() {
        yzj.connect("eid1", "Acme", 3);
        Map<String, Object> person = new HashMap<>();
        person.put("name", "u7");
        person.put("phone", "13900000007");
        // The person exists in the cloud before the user row does, and its openId is stored on
        // user 7 so that disable has a person to remove.
        String openId = yzj.addPerson(person);
        UserFixture.user(7L, "u7", "13900000007", openId);
        // Adds type 2 alongside the fixture's type 1 and gives the user a partner-user row, which
        // disable is expected to switch off as well.
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (72, 7, 2)");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fenable) VALUES (1, 7, '1')");
        assertTrue(run("disable", 7L).isSuccess());
        assertEquals("0", string("SELECT fenable FROM t_sec_bizpartneruser WHERE fid = 1"));
        assertTrue(yzj.persons().isEmpty());
        assertEquals("0", string("SELECT fenable FROM t_sec_user WHERE fid = 7"));
        // After disable the openId is an empty string, not null.
        assertEquals("", string("SELECT fuseropenid FROM t_sec_user WHERE fid = 7"));
        // count reads fdisablerid as a number; the expected disabler id is 1.
        assertEquals(1L, count("SELECT fdisablerid FROM t_sec_user WHERE fid = 7"));
        // the licence release: with no public-cloud tenant it queues the user's licence difference
        assertEquals(1L, count("SELECT COUNT(*) FROM t_lic_userlicensegroupdif WHERE fuserid = 7"));
    }

    @Test
    void enableAddsThePersonBackToTheYzjCloud() {
        yzj.connect("eid1", "Acme", 3);
        yzj.addDepartment("", "Sales");
        UserFixture.user(7L, "u7", "13900000007", null);
        // The row starts disabled with a disabler set, so enable has both to undo.
        sql("UPDATE t_sec_user SET fenable = '0', fdisablerid = 1 WHERE fid = 7");
        assertTrue(run("enable", 7L).isSuccess());
        assertEquals(1, yzj.persons().size());
        assertEquals(yzj.persons().get(0).get("openId"), string("SELECT fuseropenid FROM t_sec_user WHERE fid = 7"));
        // Enable resets the disabler to 0.
        assertEquals(0L, count("SELECT fdisablerid FROM t_sec_user WHERE fid = 7"));
    }

    @Test
    void saveOfAUserWithoutAnEmailKeepsTheYzjPersonsEmail() {
        yzj.connect("eid1", "Acme", 3);
        Map<String, Object> person = new HashMap<>();
        person.put("phone", "13900000007");
        person.put("email", "u7@acme.com");
        // The person in the cloud has an email, but the user row has none.
        UserFixture.user(7L, "u7", "13900000007", yzj.addPerson(person));
        DynamicObject user = BusinessDataServiceHelper.loadSingle(7L, "bos_user");
        // Saves the loaded object directly through the operation service, without an edit page.
        OperationResult result = OperationServiceHelper.executeOperate("save", "bos_user", new DynamicObject[] {user}, OperateOption.create());
        assertTrue(result.isSuccess(), result.getErrors().toString());
        assertEquals("u7@acme.com", yzj.persons().get(0).get("email"));
        // The person's email is also written back to the user row.
        assertEquals("u7@acme.com", string("SELECT femail FROM t_sec_user WHERE fid = 7"));
    }

    @Test
    void deleteRemovesTheYzjPersonAndTheSyncFailLog() {
        yzj.connect("eid1", "Acme", 3);
        Map<String, Object> person = new HashMap<>();
        person.put("phone", "13900000007");
        UserFixture.user(7L, "u7", "13900000007", yzj.addPerson(person));
        // A pending failure-log row for user 7 that must be gone after the delete.
        sql("INSERT INTO t_sec_user_syntoyptfaillog (fid, fuserid, fmessage) VALUES (1, 7, 'timeout')");
        assertTrue(run("delete", 7L).isSuccess());
        assertTrue(yzj.persons().isEmpty());
        assertEquals(0L, count("SELECT COUNT(*) FROM t_sec_user"));
        assertEquals(0L, count("SELECT COUNT(*) FROM t_sec_user_syntoyptfaillog"));
        await("SELECT COUNT(*) FROM t_sec_userchange");
        // Change type '3' is recorded for the delete, where the save test expected '1' for a new
        // user.
        assertEquals("3", string("SELECT fchangetype FROM t_sec_userchange"));
    }

    @Test
    void fromThePageOnlyInsidersAreOperatedAndAdministratorsNever() {
        UserFixture.user(7L, "u7", "13900000007", null);
        // Moves user 7's only user-type row from 1 to 2, so the user is no longer internal.
        sql("UPDATE t_sec_usertypes SET fbasedataid = 2 WHERE fid = 7");
        OperateOption page = OperateOption.create();
        // This variable marks the call as coming from the bos_user page, which is the case the
        // internal-only check is expected for.
        page.setVariableValue("isFrom_bos_user_Page", "1");
        OperationResult fromPage = OperationServiceHelper.executeOperate("disable", "bos_user", new Object[] {7L}, page);
        assertTrue(fromPage.getErrors().get(0).startsWith("只允许对”内部人员“类型的人员执行操作"), fromPage.getErrors().toString());

        // fusertype '7' is the value the administrator check refuses. The call carries no page
        // variable, and the error list must hold that one message only.
        sql("UPDATE t_sec_user SET fusertype = '7' WHERE fid = 7");
        OperationResult admin = run("disable", 7L);
        assertEquals("[不允许修改”管理员“类型的人员。]", admin.getErrors().toString());
        // The refused disable leaves the user enabled.
        assertEquals("1", string("SELECT fenable FROM t_sec_user WHERE fid = 7"));
    }

    @Test
    void aBadPhoneIsRefusedByTheFormatCheck() {
        // "138-" must fail the phone format check, and the first error must name the phone field.
        OperationResult result = newUser("u1", "张三", "138-").invokeOperation("save");
        assertFalse(result.isSuccess());
        assertTrue(result.getErrors().get(0).contains("手机"), result.getErrors().toString());
    }
}
