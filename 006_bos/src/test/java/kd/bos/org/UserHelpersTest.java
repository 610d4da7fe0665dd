/*
 * Exercises user helper routines against a database that reset re-seeds before each test through
 * OrgFixture, plus one user, 7, holding a single position in department 200 flagged as in charge.
 * The tests cover history snapshots and director rows, user names built from pinyin, an avatar
 * drawn into a temporary file directory, user type category checks run from the console, and
 * parsing of a comma-separated type text. The avatar and type tests insert their own metadata or
 * type rows on top of the shared seed.
 */
package kd.bos.org;

import static kd.bos.org.OrgFixture.one;
import static kd.bos.org.OrgFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Services;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class UserHelpersTest {

    @BeforeEach
    void reset() {
        OrgFixture.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (7, 'u7', '张三')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (7, 'zhangsan')");
        // The first test depends on the in-charge flag '1' on this position, because the history
        // save turns it into a director row for org 200.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge) VALUES (71, 7, 1, 200, '1')");
    }

    @Test
    void userHistoryKeepsTheDirectorOfTheDepartmentUntilTheUserLeavesTheCharge() {
        // This first save is looked up by name in the service registry and invoked reflectively.
        // The second save below calls the static method directly, and both are expected to write
        // the same tables.
        Services.invoke(Services.get("UserHistoryUtils"), "saveUserHistory", new Object[] {Arrays.asList(7L), false});
        assertEquals("张三", one("SELECT ftruename FROM t_sec_user_history WHERE fuserid = 7"));
        assertEquals("200", one("SELECT fdptid FROM t_sec_userposition_history"));
        assertEquals("1", one("SELECT fischief FROM t_sec_userdirector WHERE forgid = 200 AND fuserid = 7"));
        assertEquals("1", one("SELECT COUNT(*) FROM t_sec_userdirector_history"));
        // Clearing the in-charge flag and saving again must remove the director row. The user
        // history gains a second snapshot, so each save adds rows rather than replacing them.
        sql("UPDATE t_sec_userposition SET fisincharge = '0' WHERE fentryid = 71");
        UserHistoryUtils.saveUserHistory(Arrays.asList(7L), false);
        assertEquals("0", one("SELECT COUNT(*) FROM t_sec_userdirector"));
        assertEquals("2", one("SELECT COUNT(*) FROM t_sec_user_history"));
    }

    @Test
    void userNameIsTheFullPinyinWithTheFirstFreeNumber() {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", 8L);
        user.set("name", "张三");
        // zhangsan1 is passed in the taken set, so the expected name is zhangsan2. User 7 in the
        // seed already holds the username zhangsan.
        UserUtils.transUserNamePinyin(user, new HashSet<>(Arrays.asList("zhangsan1")));
        assertEquals("zhangsan", user.getString("fullpinyin"));
        // The simple pinyin keeps only the initial letter of each syllable.
        assertEquals("zs", user.getString("simplepinyin"));
        assertEquals("zhangsan2", user.getString("username"));
    }

    @Test
    void avatarIsDrawnAndUploadedToTheImageService() throws Exception {
        Path dir = Files.createTempDirectory("avatars");
        // Avatar files are written under the directory in kdhost.file.dir. Pointing it at a fresh
        // temp dir lets the test find the file and check that it is not empty.
        System.setProperty("kdhost.file.dir", dir.toString());
        // The app and form design rows supply the bos_user_app/bos_user segments that the expected
        // picture path contains.
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('app1', 'bos_user_app', 'Users')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('f1', 'bos_user', 'User', 'app1')");
        DynamicObject user = BusinessDataServiceHelper.loadSingle(7L, "bos_user");
        user.set("fullpinyin", "zhangsan");
        UserUtils.createAvatar(new DynamicObject[] {user});
        String path = user.getString("picturefield");
        // The expected pattern is six digits, then the app number, the form number, images/avatar,
        // and the full pinyin with a suffix. The leading slash is cut off to resolve the path
        // inside the temp dir.
        assertTrue(path.matches("/host/host/\\d{6}/bos_user_app/bos_user/images/avatar/zhangsan-\\w+\\.png"), path);
        assertTrue(Files.size(dir.resolve(path.substring(1))) > 0);
    }

    @Test
    void aUserIsInTheCategoryOfOneOfHisUserTypes() {
        // Type 1 is in category '1' and type 2 in category '2', so only a user that holds type 2
        // passes a check for '2'.
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory) VALUES (1, '1', 'Staff', '1'), (2, '2', 'Partner', '2')");
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        kd.bos.host.Console console = new kd.bos.host.Console(new java.io.PrintStream(out, true));

        // from the console: the user's types given by their ids
        console.run("call UserUtils checkUserTypeCategory [{\"$entity\":\"bos_user\",\"usertypes\":[1,2]}, \"2\"]");
        // With only type 1 (category '1') the check for '2' prints false. Each console call writes
        // its result on its own line.
        console.run("call UserUtils checkUserTypeCategory [{\"$entity\":\"bos_user\",\"usertypes\":[1]}, \"2\"]");

        // Carriage returns are removed so the comparison also holds with CRLF line endings.
        assertEquals("true\nfalse", out.toString().trim().replace("\r", ""));
    }

    @Test
    void userTypesAreParsedFromTheTypeTextAndUnknownOnesDropped() {
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fenable) VALUES (1, 'staff', 'Staff', '1'), (2, 'partner', 'Partner', '1')");
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // Id 9 has no type row, so it is dropped. The result 2,1 keeps the order of the text, and
        // two type rows are attached.
        user.set("usertype", "2,1,9");
        UserUtils.parseUserType(user);
        assertEquals("2,1", user.getString("usertype"));
        assertEquals(2, user.getDynamicObjectCollection("usertypes").size());
        DynamicObject none = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // An empty type text falls back to 1.
        none.set("usertype", "");
        UserUtils.parseUserType(none);
        assertEquals("1", none.getString("usertype"));
    }
}
