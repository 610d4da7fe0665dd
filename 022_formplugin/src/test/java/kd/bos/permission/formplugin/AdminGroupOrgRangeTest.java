/*
 * Gives a business unit to the sub group through the admin-group list, then checks the stored
 * range rows and the org range the permission service reports for that group's user. The seed
 * builds on AdminTestData.seed() and adds a cloud row, two default view schemes (01 and 15), three
 * orgs and their structure rows. The test then adds a child org under Sales, so checking Sales
 * also brings its subtree. Control runs from the list tree click, through btnsetting, to the
 * detail form's org tree, its add button and save, and the asserts read the database afterward.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.SUB;
import static kd.bos.permission.formplugin.AdminTestData.TOP;
import static kd.bos.permission.formplugin.AdminTestData.count;
import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.list.ListView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The org side of an admin group's range (AdminGroupPermPlugin): business units given to a group are all its users administer. */
class AdminGroupOrgRangeTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        sql("INSERT INTO t_meta_bizcloud (fid, fnumber, fname) VALUES ('83bfebc800000bac', 'SYS', 'System')");
        // Scheme 15 is the view that getAdminChargeOrg is asked about below, so only structure
        // rows in view 15 count toward the reported range.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype, fisdefault) VALUES (1, '01', 'Administrative', '01', '1'), (15, '15', 'Business units', '15', '1')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (100000, 'Acme', 'Acme', '1'), (200, 'S01', 'Sales', '1'), (300, 'P01', 'Plant', '1')");
        // Structure rows 1 to 3 put Acme, Sales and Plant in view 15, and rows 4 and 5 put Acme
        // and Sales in view 01. Plant therefore appears only in the business-unit view.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (1, 100000, 15, 0, 'Acme', 'Acme', 1, '0'),"
                + " (2, 200, 15, 100000, 'Acme!S01', 'Acme_Sales', 2, '1'), (3, 300, 15, 100000, 'Acme!P01', 'Acme_Plant', 2, '1'), (4, 100000, 1, 0, 'Acme', 'Acme', 1, '0'), (5, 200, 1, 100000, 'Acme!S01', 'Acme_Sales', 2, '1')");
    }

    @Test
    void aBusinessUnitGivenToASubGroupIsAllItsUsersAdminister() {
        // Sales North (210) is the child that checking Sales should carry into the range.
        sql("INSERT INTO t_org_org (fid, fnumber, fname, fisadministrative) VALUES (210, 'S0101', 'Sales North', '1')");
        // The long number Acme!S01!S0101 and level 3 place Sales North under Sales (200) in view
        // 15.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, ffullname, flevel, fisleaf) VALUES (6, 210, 15, 200, 'Acme!S01!S0101', 'Acme_Sales_Sales North', 3, '1')");
        // Structure row 2 (Sales in view 15) now has a child, so it is marked as not a leaf.
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE fid = 2");
        // There is no WHERE clause, so every org row is enabled, including the ones from the seed.
        sql("UPDATE t_org_org SET fenable = '1'");
        // These zh_CN names cover only orgs 200 and 210, the two that the range is expected to
        // hold.
        sql("INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o2', 200, 'zh_CN', 'Sales'), ('o4', 210, 'zh_CN', 'Sales North')");
        ListView list = Forms.openList("perm_useradmingroup", null);
        ((TreeView) list.getControl("treeview")).treeNodeClick(null, SUB + "_2");
        // The setting button opens the range form for the group clicked above; it is the first
        // form the list shows.
        list.click("btnsetting");
        AbstractFormView detail = list.getShownForms().get(0);
        ((TreeView) detail.getControl("orgtree")).treeNodeCheck("200", true);
        // Only node 200 is checked before the add button moves it into the selected tree.
        detail.click("btn_addorg");
        detail.itemClick("toolbarap", "btn_save");

        // Sales goes to the selected tree with Sales North under it
        assertEquals(2L, count("SELECT count(*) FROM t_perm_admingroupbizunit WHERE fusergroupid = ? AND forgid IN (200, 210)", SUB));
        // Only the group being edited gets rows; the parent group TOP keeps none.
        assertEquals(0L, count("SELECT count(*) FROM t_perm_admingroupbizunit WHERE fusergroupid = ?", TOP));
        // User 1002 belongs to SUB in the seed, so its range is exactly SUB's. The expected answer
        // is Sales and Sales North, without Plant or the Acme root.
        HasPermOrgResult range = PermissionServiceHelper.getAdminChargeOrg(1002L, "15");
        assertFalse(range.hasAllOrgPerm());
        assertEquals(List.of(200L, 210L), range.getHasPermOrgs());
    }
}
