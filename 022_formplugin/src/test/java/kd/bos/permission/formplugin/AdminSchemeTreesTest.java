package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;

/** The admin scheme form perm_adminscheme_edit (AdminSchemePlugin: the cosmic user only). */
class AdminSchemeTreesTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (10, 'cosmic', 'Cosmic', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (10, 'cosmic')");
    }

    @Test
    void onlyTheCosmicUserOpensTheSchemeForm() {
        AdminTestData.actAs(1003L);
        assertTrue(Forms.open("perm_adminscheme_edit", 1L, null).getMessages().toString().contains("当前用户不是cosmic"));

        AdminTestData.actAs(10L);
        AbstractFormView scheme = Forms.open("perm_adminscheme_edit", 1L, null);
        assertFalse(scheme.isClosed(), scheme.getMessages().toString());
    }
}
