/*
 * Tests the account purpose tree list for a user acting in org 100. Org 102 sits below 100 in
 * control view 15, and the entity uses a default control strategy. Purposes 1, 2 and 3 are shared,
 * with 3 disabled, and a use-range row lets org 102 use its own purpose 4. The tests check which
 * tree nodes remain for the filter panel's use org and enable values, and how many list rows show.
 * They also check that a fast-filter search keeps the cached org and enable filter, and that the
 * sync button reloads the rows.
 */
package kd.bd.assistant.plugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;

/** The account purpose tree list: its filter panel sets the tree's org and enable filters and narrows the rows, the sync reloads the list. */
class AcctPurposeListTest {

    private static void sql(String s, Object... params) {
        DB.execute(DBRoute.basedata, s, params);
    }

    /** Purposes: 1 (2 below it) and 3 shared by all, 3 disabled; 4 private to org 102, which uses it. */
    @BeforeEach
    void seed() {
        Host.reset();
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        ctx.setOrgId(100L);
        // Setting the copied context as the default makes every later request in the test run as
        // user 1 in org 100.
        RequestContext.setDefault(ctx);
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group'), (102, 'G2', 'Branch')");
        // Org 102 sits under 100 in view 15, and both are control units, which the default
        // strategy row below ties to this entity.
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, fisctrlunit) VALUES (1, 100, 15, 0, 'G', '1'), (3, 102, 15, 100, 'G!G2', '1')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bd_acctpurpose', 'bd_acctpurpose', 'Account purpose')");
        sql("INSERT INTO T_BD_DefaultCtrlStrategy (fid, fbasedataid, fctrlviewid, fdefaultctrlstrategy, fupgradestatus) VALUES (1, 'bd_acctpurpose', 15, '5', '0')");
        sql("INSERT INTO t_bd_acctpurpose (fid, fnumber, fname, fparentid, fisleaf, fcreateorgid, fctrlstrategy, fenable) VALUES "
                + "(1, 'P1', 'Assets', 0, '0', 100, '5', '1'), (2, 'P1.01', 'Cash', 1, '1', 100, '5', '1'), "
                + "(3, 'P2', 'Closed', 0, '1', 100, '5', '0'), (4, 'P3', 'Branch only', 0, '1', 102, '7', '1')");
        // This use-range row is what lets org 102, and only 102, use purpose 4.
        sql("INSERT INTO t_bd_acctpurpose_U (fdataid, fuseorgid, fcreateorgid) VALUES (4, 102, 102)");
    }

    private static Set<String> tree(ListView view) {
        Set<String> ids = new TreeSet<>(((TreeView) view.getControl("treeview")).getNodes().keySet());
        // Node "0" is the tree's root and is removed, so the sets hold purpose ids only.
        ids.remove("0");
        return ids;
    }

    private static Map<String, List<Object>> filter(Object org, String enable) {
        // Builds the filter panel values as one-element lists: the use org and the enable flag.
        return Map.of("useorg.id", List.of(org), "enable", List.of(enable));
    }

    @Test
    void theFilterPanelFiltersTheTreeByUseOrgAndEnableAndTheSyncReloadsTheList() {
        ListView view = Forms.openList("bd_acctpurpose", null);
        // the panel's defaults: the acting org 100, enabled (the rows too: the use range of the org)
        assertEquals(Set.of("1"), tree(view));
        // The two rows are the enabled purposes 1 and 2, which org 100 can use. Purpose 2 lies
        // below 1, so only 1 is a top tree node.
        assertEquals(2, view.getRows().size());

        view.filterSearch(filter(102, "1"), Collections.emptyMap());
        // Org 102 also sees its own purpose 4, so the tree gains node 4 and the list gains a third
        // row.
        assertEquals(Set.of("1", "4"), tree(view));
        assertEquals(3, view.getRows().size());

        // Purpose 5 goes in after the list has loaded, and only the sync click makes it appear as
        // a fourth row.
        sql("INSERT INTO t_bd_acctpurpose (fid, fnumber, fname, fcreateorgid, fctrlstrategy, fenable) VALUES (5, 'P4', 'New', 100, '5', '1')");
        view.itemClick("toolbarap", "sync");
        assertEquals(4, view.getRows().size());
    }

    @Test
    void aFastFilterSearchKeepsTheCachedOrgAndEnableFilter() {
        ListView view = Forms.openList("bd_acctpurpose", null);
        // Only purpose 3 is disabled and usable by org 100, so it alone remains in the tree.
        view.filterSearch(filter(100, "0"), Collections.emptyMap());
        assertEquals(Set.of("3"), tree(view));

        // This search also carries a fast-filter value on number. The tree staying at {3} shows
        // that the cached org 100 / disabled filter stays in force, and the new panel values are
        // not applied.
        view.filterSearch(filter(102, "1"), Map.of("number", List.of("P")));

        assertEquals(Set.of("3"), tree(view));
    }
}
