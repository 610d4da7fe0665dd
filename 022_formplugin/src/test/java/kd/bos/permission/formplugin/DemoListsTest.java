package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.list.ListView;

/** The demo lists (demo.*): each sets the parameters of the list plugin behind it, so a plain user works in its dimension on its own forms. */
class DemoListsTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        // Both user forms belong to the same app id.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_user', 'bos_user', 'User', '83bfebc8000037ac'),"
                + " ('bos_bizpartneruser', 'bos_bizpartneruser', 'Partner users', '83bfebc8000037ac')");
        sql("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) VALUES ('ct1', 'DIM_ORG', 'Org', 'bos_org')");
        // The demos are checked as 1003, who is no admin.
        AdminTestData.actAs(1003L);
    }

    @Test
    void aPlainUserOpensEachDemoListInItsDimensionAndTheUserListAssignsRolesOnTheDemosForm() {
        // The plain user cannot open the user-group tree list; it closes at once.
        assertTrue(Forms.openList("bos_usergroup_treelist", null).isClosed());
        String[][] demos = {{"perm_demo_user", "DIM_COUNTRY"}, {"perm_demo_user2", "DIM_CUSTOMER"}, {"perm_demo_role", "DIM_COUNTRY"},
            {"perm_demo_role2", "DIM_CUSTOMER"}, {"perm_demo_bizrole", "DIM_COUNTRY"}, {"perm_demo_bizrole2", "DIM_CUSTOMER"}};
        for (String[] demo : demos) {
            ListView list = Forms.openList(demo[0], null);
            assertFalse(list.isClosed(), demo[0] + list.getMessages());
            // Each demo tells its list plugin the dimension through FormShowParam_dimension.
            assertEquals(demo[1], list.getFormShowParameter().getCustomParam("FormShowParam_dimension"));
        }

        ListView users = Forms.openList("perm_demo_user", null);
        // A user must be selected before roles can be assigned.
        users.select(1002L);
        // the country role form is the demo's own (no such form is defined here): the list goes to it instead of perm_user_assignrole
        IllegalArgumentException shown = assertThrows(IllegalArgumentException.class, () -> users.itemClick("toolbarap", "btn_allocprem"));
        assertEquals("form not defined: ctry_user_assignrole", shown.getMessage());
    }
}
