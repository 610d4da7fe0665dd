/*
 * Three tool lists opened over the shared AdminTestData seed: the field picker lists the fields of
 * a given entity, the dev-portal permission-item page checks the caller's right on the pages form,
 * and the all-user app blacklist shows the rows of the orgs the caller administers. actAs switches
 * the user before each open, because the rights are checked when a list opens.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Forms;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;

/** The tool lists: the field picker perm_choosefieldpage (ChooseFieldPlugin), the permission items of the dev portal perm_permitem_bizpage (PermitemPlugin). */
class PermToolsTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
    }

    @Test
    void theFieldPickerListsTheFieldsOfTheEntityItIsGiven() {
        ListShowParameter param = new ListShowParameter();
        param.setFormId("perm_choosefieldpage");
        // paramEntityName names the entity whose fields are listed, here perm_adminscheme.
        param.setCustomParam("paramEntityName", "perm_adminscheme");
        ListView list = Forms.openList(param, null);
        List<String> ids = list.getRows().stream().map(r -> r.getString("id")).collect(Collectors.toList());
        // Each id is key||path: header fields repeat the key, while admintype comes from the entry
        // and carries the path entryentity.admintype.
        assertEquals(List.of("number||number", "name||name", "description||description", "enable||enable", "isallowbizoperate||isallowbizoperate",
                "status||status", "ispreset||ispreset", "admintype||entryentity.admintype"), ids);
    }

    @Test
    void thePermissionItemPageNeedsTheRightToEditPagesOfTheDevPortal() {
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid) VALUES ('devportal', 'devportal', 'Dev portal', '83bfebc800000bac')");
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('83bfebc800000bac', 'SYS', 'System')");
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname, fbizappid) VALUES ('bos_devportal_bizpagelist', 'bos_devportal_bizpagelist', 'Pages', 'devportal')");
        // The entity's PermItem row points at permission item 4715a0df000000ac, which the next row
        // names modify.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('pi1', 'bos_devportal_bizpagelist', 'PermItem', 0, '4715a0df000000ac')");
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('4715a0df000000ac', 'modify', 'Modify')");
        AdminTestData.actAs(1003L);
        ListView refused = Forms.openList("perm_permitem_bizpage", null);
        // 1003 has no such right, so the list opens with a refusal message.
        assertTrue(refused.getMessages().toString().contains("没有开发平台的表单新增或修改权限"), refused.getMessages().toString());

        // Grants that item on bos_devportal_bizpagelist in app devportal to group SUB, after which
        // 1002 may open the list.
        sql("INSERT INTO t_perm_admingroupfunperm (fid, fusergroupid, fappid, fentitynum, fpermitemid) VALUES (1, ?, 'devportal', 'bos_devportal_bizpagelist', '4715a0df000000ac')",
                AdminTestData.SUB);
        AdminTestData.actAs(1002L);
        ListView list = Forms.openList("perm_permitem_bizpage", null);
        // The list stays open and shows the single permission item.
        assertFalse(list.isClosed());
        assertEquals(1, list.getRows().size());
    }

    @Test
    void theAllUserAppBlackListShowsAnAdminTheRowsOfTheOrgsItAdministers() {
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (100000, 'Acme', 'Acme', '1'), (200, 'S01', 'Sales', '1'), (300, 'P01', 'Plant', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisleaf) VALUES (1, 100000, 1, 0, 'Acme', 1, '0'),"
                + " (2, 200, 1, 100000, 'Acme!S01', 2, '1'), (3, 300, 1, 100000, 'Acme!P01', 2, '1')");
        // Group SUB administers org 200 alone, not its parent or sibling.
        sql("INSERT INTO t_perm_admingrouporg (fid, fusergroupid, forgid) VALUES (1, ?, 200)", AdminTestData.SUB);
        // Both blacklist rows are for user 1003 and app1: row 1 on org 200 and row 2 on org 300.
        sql("INSERT INTO t_perm_alluserappblacklist (fid, fuserid, forgid, fappid) VALUES (1, 1003, 200, 'app1'), (2, 1003, 300, 'app1')");

        AdminTestData.actAs(1003L);
        assertTrue(Forms.openList("perm_alluserappblacklist", null).getMessages().toString().contains("当前用户不是管理员"));
        AdminTestData.actAs(1002L);
        // 1002 sees only row 1, the row of org 200.
        assertEquals(List.of(1L), rowIds(Forms.openList("perm_alluserappblacklist", null)));
        AdminTestData.actAs(1001L);
        // 1001 sees both rows.
        assertEquals(List.of(1L, 2L), rowIds(Forms.openList("perm_alluserappblacklist", null)));
    }

    private static List<Long> rowIds(ListView list) {
        // The ids are sorted so that the assertions do not depend on the list's row order.
        return list.getRows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }
}
