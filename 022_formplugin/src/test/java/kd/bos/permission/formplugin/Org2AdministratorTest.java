/*
 * Checks that saving a new org on bos_org_admin adds it to the business-unit rows of the admin
 * groups that hold its parent. seed places org 100000 at the root of views 15, 16 and 1, stores a
 * system parameter for app '15' on that org, and puts 100000 into group AdminTestData.SUB. The
 * test saves a child of 100000 twice and checks that the group rows grow on the first save and
 * stay the same on the second.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.SUB;
import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.host.Forms;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** A new org saved on bos_org_admin (Org2AdministratorPlugin) joins the admin groups of its parent org. */
class Org2AdministratorTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        // Org types 01 and 15 name the org flags fisadministrative and isbizorg, while type 16 has
        // an empty flag name and is not visible.
        sql("INSERT INTO t_org_biz (fid, fnumber, fname, fpropertyname, fisbasetype, fvisiable) VALUES (1, '01', 'Administrative', 'fisadministrative', '1', '1'),"
                + " (15, '15', 'Business unit', 'isbizorg', '1', '1'), (16, '16', 'Control', '', '1', '0')");
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, ftreetypeid, fisdefault) VALUES (1, '01', 'Administrative', '01', 1, '1'),"
                + " (15, '15', 'Business units', '15', 15, '1'), (16, '16', 'Control', '16', 16, '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative, fisbizorg) VALUES (100000, 'Acme', 'Acme', '1', '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (1, 100000, 15, 0, 'Acme', 'Acme', 1, '0'),"
                + " (2, 100000, 16, 0, 'Acme', 'Acme', 1, '0'), (3, 100000, 1, 0, 'Acme', 'Acme', 1, '0')");
        // The parameter row stores orgmanagemode 3 as JSON for app '15' and org 100000.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p1', '15', 100000, 0, '{\"orgmanagemode\":\"3\"}')");
        sql("INSERT INTO t_perm_admingroupbizunit (fid, fusergroupid, forgid) VALUES (1, ?, 100000)", SUB);
    }

    @Test
    void aNewOrgJoinsTheAdminGroupsOfItsParentOnItsFirstSaveOnly() {
        AbstractFormView form = Forms.open("bos_org_admin", null, null);
        form.getModel().setValue("number", "S01");
        form.getModel().setValue("name", "Sales");
        form.getModel().setValue("parent", 100000L);
        form.invokeOperation("save");
        // The new org's id is read from the model after the save, because only its number, name
        // and parent were set.
        long org = (Long) form.getModel().getDataEntity().getPkValue();
        // User 1002 now charges both the parent and the new child in view 15, which shows that the
        // child joined the parent's groups.
        assertEquals(Set.of(100000L, org), new HashSet<>(PermissionServiceHelper.getAdminChargeOrg(1002L, "15").getHasPermOrgs()));
        long rows = count("SELECT count(*) FROM t_perm_admingroupbizunit WHERE fusergroupid = ? AND forgid = ?", SUB, org);
        assertTrue(rows > 0);

        // A second save with a new name must leave the child's group rows unchanged; this count
        // spans every group, not only SUB.
        form.getModel().setValue("name", "Sales and Service");
        form.invokeOperation("save");
        assertEquals(rows, count("SELECT count(*) FROM t_perm_admingroupbizunit WHERE forgid = ?", org));
    }
}
