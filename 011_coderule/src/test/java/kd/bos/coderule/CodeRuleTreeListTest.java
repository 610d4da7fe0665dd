/*
 * Drives the code-rule list form the way a user would, using the fixture's metadata and usually
 * one seeded rule with id 1001. It expands and clicks the subsystem tree, searches, selects rows
 * and presses toolbar items. Then it checks the list rows, messages, shown forms and the rows in
 * t_cr_coderule and t_cr_coderuleentry. Tests that add or copy a rule also draw a number through
 * CodeRuleServiceHelper to show the saved rule takes effect.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleScreensFixture.count;
import static kd.bos.coderule.CodeRuleScreensFixture.metadata;
import static kd.bos.coderule.CodeRuleScreensFixture.rule;
import static kd.bos.coderule.CodeRuleScreensFixture.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.TreeView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

class CodeRuleTreeListTest {

    /**
     * Runs before every test: the host is reset first and the fixture metadata loaded after it, so
     * no state carries over from an earlier test.
     */
    @BeforeEach
    void reset() {
        Host.reset();
        metadata();
    }

    @Test
    void theTreeGoesFromCloudToAppToFormAndTheFormFiltersTheRules() {
        rule(true);
        ListView list = Forms.openList("bos_coderule", null);
        TreeView tree = list.getControl("subsystemtree");
        // The cloud node is present as soon as the list opens. The app node A1 and form node F1
        // are reached by expanding each parent in turn, as the next two calls do, before F1's text
        // can be read.
        assertTrue(tree.getNodes().containsKey("1_split_C1"));
        tree.queryTreeNodeChildren("0", "1_split_C1");
        tree.queryTreeNodeChildren("1_split_C1", "2_split_A1");
        assertEquals("Address", tree.getNodes().get("3_split_F1").getText());
        // Clicking the form node filters the list to that form's rules; with only the seeded rule
        // this leaves one row.
        tree.treeNodeClick("2_split_A1", "3_split_F1");
        assertEquals(1, list.getRows().size());
    }

    @Test
    void aCloudNodeListsItsRulesWhileTheProductHidesAnApp() {
        rule(true);
        // A blacklist row of type app with value AX hides that app, yet the cloud node still lists
        // the seeded rule.
        sql("INSERT INTO t_host_blacklist (fid, ftype, fvalue) VALUES (1, 'app', 'AX')");
        ListView list = Forms.openList("bos_coderule", null);
        TreeView tree = list.getControl("subsystemtree");
        // The cloud node is clicked without being expanded and still filters the list down to its
        // one rule.
        tree.treeNodeClick("0", "1_split_C1");
        assertEquals(1, list.getRows().size());
    }

    @Test
    void searchFindsTheFormByNameAndOpensTheTreeDownToIt() {
        rule(true);
        ListView list = Forms.openList("bos_coderule", null);
        ((kd.bos.form.control.Search) list.getControl("searchap")).search("Addr");
        TreeView tree = list.getControl("subsystemtree");
        assertEquals("3_split_F1", tree.getTreeState().getFocusNodeId());
        assertEquals(1, list.getRows().size());
        ((kd.bos.form.control.Search) list.getControl("searchap")).search("nothing like it");
        assertTrue(list.getMessages().toString().contains("搜索不到符合条件的数据"));
    }

    @Test
    void clearCacheAndGrowUpWorkOnTheSelectedRule() {
        rule(true);
        ListView list = Forms.openList("bos_coderule", null);
        // Toolbar items act on the row selected by its id; growup marks the rule fast (fisfast
        // '1') and reports success.
        list.select("1001");
        list.itemClick("toolbarap", "baritem_clearcache");
        list.itemClick("toolbarap", "growup");
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fid = '1001' AND fisfast = '1'"));
        assertTrue(list.getMessages().toString().contains("编码规则升级高性能成功"));
    }

    @Test
    void breakNumberCheckOpensTheToolWithTheSelectedRule() {
        rule(true);
        sql("UPDATE t_cr_coderule SET fisnonbreak = '1'");
        ListView list = Forms.openList("bos_coderule", null);
        list.select("1001");
        // The check passes the selected rule ids to the form it opens through the custom parameter
        // selectedCodeRuleIds; one selection gives just 1001.
        list.invokeOperation("interno_check");
        assertEquals("1001", list.getShownForms().get(0).getFormShowParameter().getCustomParam("selectedCodeRuleIds"));
    }

    @Test
    void disableEnableAndDeleteChangeTheSelectedRule() {
        rule(true);
        ListView list = Forms.openList("bos_coderule", null);
        list.select("1001");
        list.itemClick("toolbarap", "btn_disable");
        // Disabling sets fenable to '0' and leaves fmasterid empty; COALESCE lets one condition
        // accept both null and ''.
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fid = '1001' AND fenable = '0' AND COALESCE(fmasterid, '') = ''"));
        // the refresh after disabling cleared the selection
        list.select("1001");
        list.itemClick("toolbarap", "btn_enable");
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fid = '1001' AND fenable = '1'"));
        list.select("1001");
        list.itemClick("toolbarap", "btn_delete");
        // Delete asks for a confirmation; answering Yes removes the rule and its entry rows,
        // leaving both tables empty.
        AbstractFormView.answerConfirm(kd.bos.form.MessageBoxResult.Yes);
        assertEquals(0, count("SELECT count(*) FROM t_cr_coderule"));
        assertEquals(0, count("SELECT count(*) FROM t_cr_coderuleentry"));
    }

    @Test
    void addOpensANewRuleForTheFocusedForm() {
        // No rule is seeded here; with no form node focused, Add only shows a message asking to
        // pick a business object.
        ListView list = Forms.openList("bos_coderule", null);
        TreeView tree = list.getControl("subsystemtree");
        list.itemClick("toolbarap", "btn_add");
        assertTrue(list.getMessages().toString().contains("请选择业务对象"));
        tree.queryTreeNodeChildren("0", "1_split_C1");
        tree.queryTreeNodeChildren("1_split_C1", "2_split_A1");
        tree.treeNodeClick("2_split_A1", "3_split_F1");
        list.itemClick("toolbarap", "btn_add");
        // Once F1 is focused, Add opens the edit form with the form's name already filled in.
        AbstractFormView edit = list.getShownForms().get(0);
        assertEquals("Address", edit.getModel().getValue("name").toString());
        edit.getModel().setValue("fixval", "NEW", 0);
        // Row 0 takes the fixed text and addcard appends row 1; type 10 there adds the eight
        // characters of 0-9 or A-F that the pattern expects, e.g. NEW followed by eight hex
        // digits.
        edit.click("addcard");
        edit.getModel().setValue("attributetype", "10", 1);
        edit.itemClick("toolbarap", "btn_save");
        assertEquals(1, count("SELECT count(*) FROM t_cr_coderule WHERE fbizobjectid = 'cts_address' AND fenable = '1'"));
        // "NEW" and a random code of 8
        assertTrue(CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null).matches("NEW[0-9A-F]{8}"));
    }

    @Test
    void aSerialMadeOnTheNewRulePadsInFront() {
        ListView list = Forms.openList("bos_coderule", null);
        TreeView tree = list.getControl("subsystemtree");
        tree.queryTreeNodeChildren("0", "1_split_C1");
        tree.queryTreeNodeChildren("1_split_C1", "2_split_A1");
        tree.treeNodeClick("2_split_A1", "3_split_F1");
        list.itemClick("toolbarap", "btn_add");
        AbstractFormView edit = list.getShownForms().get(0);
        edit.getModel().setValue("fixval", "SU", 0);
        edit.click("addcard");
        // Type 16 with length 2 is a serial segment: the first number is the fixed SU plus serial
        // 1 padded on the left to two digits, giving SU01.
        edit.getModel().setValue("attributetype", "16", 1);
        edit.getModel().setValue("length", 2, 1);
        edit.itemClick("toolbarap", "btn_save");
        assertEquals("SU01", CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null));
    }

    @Test
    void logOrgsAndSequenceSegmentOpenForTheSelectedRule() {
        rule(false);
        // The two log rows name rules 1001 and 1002 in their descriptions; the log list opened for
        // 1001 shows only row 1.
        sql("INSERT INTO t_host_applog (fid, fbizobjid, fopname, fopdescription) VALUES (1, 'bos_coderule', '[编码规则]x', '编码规则ID:1001, a'), (2, 'bos_coderule', '[编码规则]x', '编码规则ID:1002, b')");
        // A sequence segment row for rule 1001 gives btn_seqsegment a record to open.
        sql("INSERT INTO t_cr_coderuleseqsegment (fid, fcoderuleid) VALUES (77, '1001')");
        ListView list = Forms.openList("bos_coderule", null);
        list.select("1001");
        list.itemClick("toolbarap", "log");
        list.itemClick("toolbarap", "btn_org");
        list.itemClick("toolbarap", "btn_seqsegment");
        // Shown forms keep the click order: the log list, then the org form, then the sequence
        // segment form with coderuleid 1001.
        List<AbstractFormView> shown = list.getShownForms();
        assertEquals(List.of(1L), ((ListView) shown.get(0)).getRows().stream().map(r -> r.getPkValue()).collect(java.util.stream.Collectors.toList()));
        assertEquals("bos_coderule_org", shown.get(1).getFormShowParameter().getFormId());
        assertEquals("1001", shown.get(2).getModel().getValue("coderuleid"));
    }

    @Test
    void copyOpensTheEditFormWithTheRulesSegments() {
        rule(false);
        ListView list = Forms.openList("bos_coderule", null);
        list.select("1001");
        list.itemClick("toolbarap", "btn_copy");
        AbstractFormView edit = list.getShownForms().get(0);
        // The copy's edit form carries both segment rows of rule 1001; name, number and fixed text
        // are changed before saving.
        assertEquals(2, edit.getModel().getEntryRowCount("entryentity"));
        edit.getModel().setValue("name", "Address numbers 2");
        edit.getModel().setValue("number", "CR-ADDR-2");
        edit.getModel().setValue("fixval", "QQ", 0);
        edit.itemClick("toolbarap", "btn_save");
        assertTrue(edit.getMessages().toString().contains("保存成功"), edit.getMessages().toString());
        // The copy's id is read back by its new number so its own entry rows can be counted; the
        // callback yields null when no row matches.
        String copy = DB.query(DBRoute.basedata, "SELECT fid FROM t_cr_coderule WHERE fnumber = 'CR-ADDR-2' AND fenable = '1'", null, rs -> rs.next() ? rs.getString(1) : null);
        assertEquals(2, count("SELECT count(*) FROM t_cr_coderuleentry WHERE fid = ?", copy));
        // the copy numbers the address form
        assertEquals("QQ-0001", CodeRuleServiceHelper.getNumber("cts_address", BusinessDataServiceHelper.newDynamicObject("cts_address"), null));
    }
}
