/*
 * Tests the admin scheme edit form. Only user 10, numbered and named cosmic, may open it. The
 * second test uses AdminSchemeAssignedTreeView to add and then remove one entity node for schemes
 * 1 and 2, with the view built on scheme 1's function tree. Before building the view, the test
 * fills the page cache with the node names and parent links that the helper reads.
 */
package kd.bos.permission.formplugin;

import static kd.bos.permission.formplugin.AdminTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.permission.formplugin.util.AdminSchemeAssignedTreeView;

/** The admin scheme form perm_adminscheme_edit (AdminSchemePlugin: the cosmic user only). */
class AdminSchemeTreesTest {

    @BeforeEach
    void seed() {
        AdminTestData.seed();
        // User 10 exists only in this test's seed; the shared seed's users 1001 to 1003 are not
        // named cosmic.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fusertype) VALUES (10, 'cosmic', 'Cosmic', '1')");
        sql("INSERT INTO t_sec_user_u (fid, fusername) VALUES (10, 'cosmic')");
    }

    @Test
    void onlyTheCosmicUserOpensTheSchemeForm() {
        AdminTestData.actAs(1003L);
        // User 1003 gets the refusal message instead of an open form.
        assertTrue(Forms.open("perm_adminscheme_edit", 1L, null).getMessages().toString().contains("当前用户不是cosmic"));

        AdminTestData.actAs(10L);
        AbstractFormView scheme = Forms.open("perm_adminscheme_edit", 1L, null);
        assertFalse(scheme.isClosed(), scheme.getMessages().toString());
    }

    @Test
    void anEntityAssignedToTwoSchemesIsRemovedFromBothThoughOnlyTheFirstsTreeIsDrawn() {
        AdminTestData.actAs(10L);
        AbstractFormView scheme = Forms.open("perm_adminscheme_edit", 1L, null);
        TreeView tree = scheme.getControl("funcpermtree");
        // the names and parents the whole-scheme tree keeps in the page cache
        scheme.getPageCache().put("nameMap", "{\"cloud#c1\":\"Cloud one\",\"app#a1\":\"App one\",\"entity#e1\":\"Users\"}");
        // nodeMap maps each node to its parent, giving the chain entity#e1, app#a1, cloud#c1;
        // nameMap gives their display text.
        scheme.getPageCache().put("nodeMap", "{\"app#a1\":\"cloud#c1\",\"entity#e1\":\"app#a1\"}");
        // The view draws scheme 1's tree, which is the first id in the lists passed below.
        AdminSchemeAssignedTreeView assigned = new AdminSchemeAssignedTreeView(tree, 1L);
        List<Map<String, Object>> users = List.of(Map.of("id", "entity#e1", "parentid", "app#a1", "text", "Users"));
        // The entity is assigned to schemes 1 and 2 at once; only the tree for scheme 1 is checked
        // for the drawn node.
        assigned.addNode(List.of(1L, 2L), users);
        assertTrue(tree.getNodes().containsKey("entity#e1"));

        assigned.removeNode(List.of(1L, 2L), users);
        assertFalse(tree.getNodes().containsKey("entity#e1"));
        // The page cache under key "2" holds scheme 2's assigned nodes, and after removal it reads
        // as an empty JSON array.
        assertEquals("[]", scheme.getPageCache().get("2"));
    }
}
