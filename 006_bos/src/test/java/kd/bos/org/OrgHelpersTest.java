/*
 * Exercises the org helpers against the seeded fixture database, one scenario per test: history
 * snapshots, leaf flags, tree building and ordering, lazy tree nodes, org paths and imports, and
 * pattern guessing. Some calls go through the console or through Services by name via the call
 * helper rather than being made directly. History saves run on the host's thread pool, so those
 * tests poll with await before checking rows, and every test starts from the fixture reseeded in
 * reset().
 */
package kd.bos.org;

import static kd.bos.org.OrgFixture.await;
import static kd.bos.org.OrgFixture.one;
import static kd.bos.org.OrgFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.host.Console;
import kd.bos.host.Services;
import kd.bos.org.history.OrgHistoryUtils;
import kd.bos.org.manager.OrgLeafUtils;
import kd.bos.org.model.EnableEnum;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgUnit;
import kd.bos.org.model.StatusEnum;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgTreeOrder;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class OrgHelpersTest {

    /**
     * Reseeding before each test keeps the tests independent of the order they run in.
     */
    @BeforeEach
    void reset() {
        OrgFixture.seed();
    }

    /**
     * Resolves a service by name and invokes the named method with args, returning the result as
     * Object for the test to cast.
     */
    private static Object call(String service, String method, Object... args) {
        return Services.invoke(Services.get(service), method, args);
    }

    @Test
    void orgHistoryClosesTheCurrentSnapshotAndOpensOneFromTomorrow() throws Exception {
        // the console's call returns once the save it handed to the thread pool is done
        new Console(new PrintStream(new ByteArrayOutputStream())).run("call OrgHistoryUtils saveOrgHistory [[200]]");
        // The first save copies the current name into the history table.
        assertEquals("Sales", one("SELECT fname FROM t_org_org_history WHERE forgid = 200"));
        sql("UPDATE t_org_org SET fname = 'Sales and Service' WHERE fid = 200");
        // After the rename, a second save closes the Sales snapshot and opens one for the new
        // name, so two rows are expected.
        OrgHistoryUtils.saveOrgHistory(Arrays.asList(200L));
        await(() -> "2".equals(one("SELECT COUNT(*) FROM t_org_org_history")));
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String today = day.format(Utils.getDate(0));
        // The old snapshot ends today and the new one starts tomorrow; both are compared as day
        // strings, so the time of day does not matter.
        assertEquals(today, one("SELECT FORMATDATETIME(fenddate, 'yyyy-MM-dd') FROM t_org_org_history WHERE fname = 'Sales'"));
        assertEquals(day.format(Utils.getDate(1)),
                one("SELECT FORMATDATETIME(fstartdate, 'yyyy-MM-dd') FROM t_org_org_history WHERE fname = 'Sales and Service'"));
        // The new snapshot stays open until the far-future end date given by Utils.getEndDate.
        assertEquals("2999-12-31", one("SELECT FORMATDATETIME(fenddate, 'yyyy-MM-dd') FROM t_org_org_history WHERE fname = 'Sales and Service'"));
    }

    @Test
    void structureHistoryKeepsOneOpenSnapshotPerStructureUntilItIsDeleted() throws Exception {
        // Saving the same structure twice leaves two rows: the first closed, the second starting
        // after today and left open.
        OrgHistoryUtils.saveOrgStructureHistory("01", Arrays.asList(200L));
        await(() -> "1".equals(one("SELECT COUNT(*) FROM t_org_structure_history")));
        OrgHistoryUtils.saveOrgStructureHistory("01", Arrays.asList(200L));
        await(() -> "2".equals(one("SELECT COUNT(*) FROM t_org_structure_history")));
        // This wait only polls; the assertion after it checks that the open snapshot starts after
        // the current date.
        await(() -> "1".equals(one("SELECT COUNT(*) FROM t_org_structure_history WHERE fenddate < '2999-01-01'")));
        assertEquals("1", one("SELECT COUNT(*) FROM t_org_structure_history WHERE fenddate > '2999-01-01' AND fstartdate > CURRENT_DATE"));
        // All snapshots carry structure id 201, the fixture's row for Sales (org 200 plus one).
        assertEquals("201", one("SELECT DISTINCT fstructureid FROM t_org_structure_history"));
        // Recording a deletion closes the open snapshot, so no open-ended row is left.
        OrgHistoryUtils.saveOrgStructureDeleteHistory("01", Arrays.asList(200L));
        await(() -> "0".equals(one("SELECT COUNT(*) FROM t_org_structure_history WHERE fenddate > '2999-01-01'")));
    }

    @Test
    void leafFlagOfTheParentFollowsItsChildrenInTheViewOfTheGivenOrgs() {
        // A second view 'BU01' with tree type '16' holds Sales above East, both first marked leaf,
        // so the test shows the flag is fixed in the view of the given org and not in view 01.
        sql("INSERT INTO t_org_viewschema (fid, fnumber, fname, ftreetype) VALUES (2, 'BU01', 'Business units', '16')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisleaf) VALUES (901, 200, 2, 0, 'S01', 1, '1')");
        sql("INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber, flevel, fisleaf) VALUES (902, 300, 2, 200, 'S01!E01', 2, '1')");
        // Called by name with East's id: its parent Sales loses its leaf flag and gets fisctrlunit
        // and fisstatsum set to '1'.
        call("OrgLeafUtils", "updateParentOrgLeaf", Arrays.asList(300L));
        assertEquals("0", one("SELECT fisleaf FROM t_org_structure WHERE fid = 901"));
        assertEquals("1", one("SELECT fisctrlunit FROM t_org_structure WHERE fid = 901"));
        assertEquals("1", one("SELECT fisstatsum FROM t_org_structure WHERE fid = 901"));
        // Once East's row is deleted, Sales has no child left in view BU01.
        sql("DELETE FROM t_org_structure WHERE fid = 902");
        Map<String, List<Long>> viewOrgMap = new HashMap<>();
        viewOrgMap.put("BU01", new ArrayList<>(Arrays.asList(200L)));
        // The map overload, keyed by view number, recomputes Sales from its own id: Sales is a
        // leaf again and fisctrlunit returns to '0'.
        OrgLeafUtils.updateParentOrgLeaf(viewOrgMap);
        assertEquals("1", one("SELECT fisleaf FROM t_org_structure WHERE fid = 901"));
        assertEquals("0", one("SELECT fisctrlunit FROM t_org_structure WHERE fid = 901"));
    }

    @Test
    void treeBuilderGivesTheRootThenTheDirectChildrenWithTheirLeafFlags() {
        OrgTreeParam param = new OrgTreeParam();
        param.setOrgViewNumber("01");
        // With no id set, buildRootNode gives the view's root, Acme, with an empty parent id.
        Map<String, Object> root = new OrgTreeBuilder(param).buildRootNode();
        assertEquals(100000L, root.get("id"));
        assertEquals("", root.get("parentid"));
        param.setId(100000L);
        // With id 100000 the build returns Acme's direct children, Sales and Lab, in no fixed
        // order, so Sales is picked out by its id.
        param.setTreeBuildType(OrgTreeBuildType.FILL_HIDDEN_PARENT_DIRECT);
        List<Map<String, Object>> children = new OrgTreeBuilder(param).build();
        assertEquals(2, children.size());
        Map<String, Object> sales = children.get(0).get("id").equals(200L) ? children.get(0) : children.get(1);
        // Sales has East below it, so it is not a leaf.
        assertEquals(Boolean.FALSE, sales.get("isleaf"));
        param.setId(200L);
        // With the range limited to Acme and Sales, expanding Sales finds no visible child, since
        // East lies outside the range.
        param.setOrgRangeList(Arrays.asList(100000L, 200L));
        assertTrue(new OrgTreeBuilder(param).build().isEmpty());
    }

    @Test
    void treeOrderNestsChildrenThatComeBeforeTheirParent() {
        List<Map<String, Object>> nodes = new ArrayList<>();
        // The nodes are given child first, so order() must nest East under Sales even though Sales
        // comes later in the list.
        nodes.add(node(300L, 200L));
        nodes.add(node(200L, 100000L));
        nodes.add(node(100000L, 0L));
        Map<Object, Map<String, Object>> tree = new OrgTreeOrder(nodes).order();
        // Only Acme, whose parent 0 is not among the nodes, stays at the top level.
        assertEquals(Collections.singleton(100000L), tree.keySet());
        Map<String, Object> east = OrgTreeOrder.find(tree.get(100000L), 300L);
        assertEquals(200L, east.get("parentId"));
        List<Long> ids = new ArrayList<>();
        // With true the search goes below the direct children, collecting both Sales and East.
        OrgTreeOrder.findChildrenId(tree.get(100000L), ids, true);
        assertEquals(2, ids.size());
        assertTrue(ids.containsAll(Arrays.asList(200L, 300L)));
    }

    private static Map<String, Object> node(long id, long parentId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("parentId", parentId);
        return m;
    }

    @Test
    void lazyTreeNodesOfAParentMarkOnlyParentsThatHaveChildren() {
        // Lab is flagged non-leaf although it has no child rows, so the test shows that the
        // children marker follows actual child rows, not the flag.
        sql("UPDATE t_org_structure SET fisleaf = '0' WHERE forgid = 400");
        TreeNode acme = new TreeNode();
        // The arguments are the parent id as text, the view number, two nulls and the node that
        // receives the parent's own text.
        @SuppressWarnings("unchecked")
        List<TreeNode> nodes = (List<TreeNode>) call("OrgTreeUtils", "queryChildNodes", "100000", "01", null, null, acme);
        assertEquals("Acme", acme.getText());
        assertEquals(2, nodes.size());
        // Lab, with no child rows, gets null children; Sales gets a non-null children list along
        // with its long number.
        assertEquals("400", nodes.get(0).getId());
        assertNull(nodes.get(0).getChildren());
        assertEquals("Sales", nodes.get(1).getText());
        assertEquals("Acme!S01", nodes.get(1).getLongNumber());
        assertTrue(nodes.get(1).getChildren() != null);
    }

    @Test
    void orgUtilsGivesFullPathsAndSortSchemeAndAddsUnitsInATransaction() {
        Map<String, String> path = new HashMap<>();
        path.put("300", "");
        // The path is written into the map's value, backslash-joined and without the root Acme.
        OrgUtils.getAdminOrgFullPath(Arrays.asList(path));
        assertEquals("Sales\\East", path.get("300"));
        // A system parameter row for Acme chooses sorting by name, so the sort field comes back as
        // org.name.
        sql("INSERT INTO t_bas_sysparameter (fid, fappid, forgid, factbookid, fdata) VALUES ('p', '83bfebc8000037ac', 100000, 0, '{\"orgsortscheme\":\"name\"}')");
        assertEquals("org.name", call("OrgUtils", "getOrgStructureSortFields"));
        OrgUnit unit = new OrgUnit();
        unit.setName("Plant");
        unit.setNumber("P01");
        // Any pattern will do here; the first enum constant is taken.
        unit.setOrgpattern(kd.bos.org.model.OrgPatternEnum.values()[0]);
        unit.setEnable(EnableEnum.Enable);
        unit.setStatus(StatusEnum.Checked);
        unit.setFyzjorgid("y-plant");
        unit.setParentYzjOrgid("y-acme");
        // Giving Acme the yzj id 'y-acme' lets addOrgUnit find the parent named by the unit's
        // parent yzj id.
        sql("UPDATE t_org_org SET fyzjorgid = 'y-acme' WHERE fid = 100000");
        // Each result entry maps the org id, as text, to its yzj id.
        assertEquals(Collections.singletonMap("100000", "y-acme"), OrgUtils.getOrgYzjId(Arrays.asList(100000L)).get(0));
        // an org inserted without a yzj id has the column's blank
        assertEquals(Collections.singletonMap("300", ""), OrgUtils.getOrgYzjId(Arrays.asList(300L)).get(0));
        // After adding, the unit holds its new id and parent id 100000, both written back by
        // addOrgUnit.
        assertTrue(OrgUtils.addOrgUnit(Arrays.asList(unit)));
        assertEquals("Plant", one("SELECT fname FROM t_org_org WHERE fid = ?", unit.getId()));
        assertEquals(100000L, unit.getParentId());
    }

    @Test
    void patternIsGuessedFromAKeywordAnywhereInTheName() {
        // Four patterns with ids 11 to 14 let each guess be checked by id.
        sql("INSERT INTO t_org_pattern (fid, fnumber) VALUES (11, 'company'), (12, 'branch'), (13, 'division'), (14, 'department')");
        Map<Integer, Long> patterns = OrgUtils.getOrgPatternMap();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        // A name that holds both a longer and a shorter keyword, such as 分公司 containing 公司, or 事业部
        // containing 部, gets the longer keyword's pattern; 公司总部 shows the keyword need not come at
        // the end.
        OrgUtils.matchOrgPattern(patterns, "华东分公司", org);
        assertEquals(12L, org.getLong("orgpattern.id"));
        OrgUtils.matchOrgPattern(patterns, "公司总部", org);
        assertEquals(11L, org.getLong("orgpattern.id"));
        OrgUtils.matchOrgPattern(patterns, "事业部一部", org);
        assertEquals(13L, org.getLong("orgpattern.id"));
        OrgUtils.matchOrgPattern(patterns, "财务部", org);
        assertEquals(14L, org.getLong("orgpattern.id"));
    }

}
