/*
 * Opens the admin-scheme list as two users. User 1003 is refused, while 1001, who gets admin tag
 * '10' in the seed, may work in it. Deleting the preset scheme 1 leaves its row in place. Enabling
 * scheme 2, after a Yes on the confirmation, leaves exactly one enabled scheme, and that scheme is
 * 2.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The admin-scheme list perm_adminscheme (AdminSchemeListPlugin): only the cosmic admin opens it; one scheme is enabled at a time; presets stay. */
class AdminSchemeListTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        // The tag row is what sets user 1001 apart from 1003, who is refused below.
        sql("INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (1, 1001, '10')");
        sql("UPDATE t_perm_adminscheme SET fispreset = '1' WHERE fid = 1");
        // Scheme 1 is enabled by AdminTestData and is now a preset; scheme 2 is neither enabled
        // nor a preset.
        sql("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable, fispreset) VALUES (2, 's2', 'Own', '0', '0')");
    }

    @Test
    void enablingASchemeDisablesTheOtherAndAPresetIsNotDeleted() {
        AdminTestData.actAs(1003L);
        ListView refused = Forms.openList("perm_adminscheme", null);
        assertTrue(refused.getMessages().toString().contains("非cosmic管理员"), refused.getMessages().toString());

        AdminTestData.actAs(1001L);
        ListView list = Forms.openList("perm_adminscheme", null);
        list.select(1L);
        list.invokeOperation("delete");
        assertEquals(1L, count("SELECT count(*) FROM t_perm_adminscheme WHERE fid = 1"));

        list.select(2L);
        list.invokeOperation("enable");
        AbstractFormView.answerConfirm(MessageBoxResult.Yes);
        assertTrue(list.getMessages().toString().contains("启用成功"), list.getMessages().toString());
        // count() returns the first column, so this reads the fid of the enabled scheme. With the
        // count that follows, it shows that scheme 2 is the only one enabled.
        assertEquals(2L, count("SELECT fid FROM t_perm_adminscheme WHERE fenable = '1'"));
        assertEquals(1L, count("SELECT count(*) FROM t_perm_adminscheme WHERE fenable = '1'"));
    }
}
