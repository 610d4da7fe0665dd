/*
 * Checks that data rules given to a role become a QFilter on the user entity for the users holding
 * that role. The setup seeds the app, the entity design, the view item, a CtrlType entity row,
 * three users and role r1 held by 1001 alone. assignRule then stacks three objects: a detail rule
 * made through the console, a summary rule binding the view item to it, and a rule set assigned to
 * r1. Each test then asks for the user's rule and loads the user numbers it lets through.
 */
package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DataRuleCacheTest {

    /** The rules are made for users (bos_user): function control on the org dimension, published to the app. */
    private static final String ENTITY = "bos_user";

    @BeforeEach
    void reset() {
        // Reset comes first so each test starts from only the rows it seeds.
        PermTestData.reset();
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES (?, 'app1num', 'App one')", APP);
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES (?, ?, 'Users')", ENTITY, ENTITY);
        sql("INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES (?, 'view', 'View')", ITEM_VIEW);
        // The CtrlType row's JSON marks bos_user as function-controlled on the DIM_ORG dimension
        // and published to APP, which is spliced into the array as a quoted string.
        sql("INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('e1', ?, 'CtrlType', 20, ?)", ENTITY,
                "{\"controlFunction\":true,\"dimension\":\"DIM_ORG\",\"publishApps\":[\"" + APP + "\"]}");
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        PermTestData.user(1003L, "zhao");
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        // Only 1001 holds r1, at org 100 and without sub orgs, so 1002 and 1003 have no rule of
        // their own; the null check in the first test relies on this.
        PermTestData.userRole(1001L, "r1", 100L, false);
    }

    /**
     * Builds a condition of a single row, with each value becoming its own FilterValue; for
     * example, condition("number", "in", "zhang", "zhao") gives one row holding two values.
     */
    private static FilterCondition condition(String field, String compareType, String... values) {
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType(compareType);
        List<FilterValue> fvs = new ArrayList<>();
        for (String v : values) {
            FilterValue fv = new FilterValue();
            fv.setValue(v);
            fvs.add(fv);
        }
        row.setValue(fvs);
        FilterCondition fc = new FilterCondition();
        // The singleton list is copied into an ArrayList because one test adds further rows
        // through getFilterRow(), which an immutable list would refuse.
        fc.setFilterRow(new ArrayList<>(Collections.singletonList(row)));
        return fc;
    }

    /** A detail rule, a rule using it for the view item, and a rule set holding it for the app's entity, assigned to the role. */
    private static void assignRule(FilterCondition fc) {
        // the detail rule is made from the console, its name given as a text
        assertEquals("true", PermTestData.console("call DataRuleCache newDataRule [{\"number\":\"dr1\",\"name\":\"starts with z\",\"appId\":\""
                + APP + "\",\"entityNum\":\"" + ENTITY + "\",\"rule\":" + com.alibaba.fastjson.JSON.toJSONString(fc) + "}]"));
        // The console prints only "true", so the new detail rule's id is looked up by its name on
        // the permission route, and the column may come back as any Number, hence longValue.
        DataRuleInfo detail = new DataRuleInfo();
        detail.setId(((Number) kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT fid FROM t_perm_datarule WHERE fname = 'starts with z'", null,
                rs -> rs.next() ? rs.getObject(1) : null)).longValue());
        // info collects the engine's messages and serves as the assertion message whenever a call
        // returns false.
        StringBuilder info = new StringBuilder();

        // The item binds the view item to the detail rule by id only, and the summary rule, marked
        // as not a detail rule, carries that binding for the app's entity.
        DataRuleInfo.PermItemsDataRule item = new DataRuleInfo.PermItemsDataRule();
        item.setPermItemId(ITEM_VIEW);
        item.setDataRule(detail);
        DataRuleInfo summary = new DataRuleInfo();
        summary.setNumber("dr2");
        summary.setName(new LocaleString("view rule"));
        summary.setAppId(APP);
        summary.setEntityNum(ENTITY);
        summary.setDetail(false);
        summary.getPermItemsDataRule().add(item);
        // Unlike the detail rule, the summary is passed as the object itself, so no JSON
        // conversion takes place.
        assertTrue((Boolean) call("DataRuleCache", "newDataRule", summary, info), info.toString());

        // The entry ties the summary rule to the app and entity, and the rule set drs1 holding it
        // replaces whatever rule sets r1 had.
        DataRulesInfo.DataRulesEntryInfo entry = new DataRulesInfo.DataRulesEntryInfo();
        entry.setAppId(APP);
        entry.setEntityNum(ENTITY);
        entry.setDataRule(summary);
        DataRulesInfo rules = new DataRulesInfo();
        rules.setNumber("drs1");
        rules.setName(new LocaleString("rules"));
        rules.getEntryInfos().add(entry);
        assertTrue((Boolean) call("DataRuleCache", "roleAssignDataRules", "r1", rules, AssignModEnum.ASSIGNMODE_REPLACE.getCode(), info),
                info.toString());
    }

    /**
     * Users are loaded ordered by number, so the expected lists are written alphabetically.
     */
    private static List<String> passing(QFilter filter) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject u : BusinessDataServiceHelper.load("bos_user", "number", new QFilter[] {filter}, "number")) {
            numbers.add(u.getString("number"));
        }
        return numbers;
    }

    @Test
    void roleDataRuleBecomesTheUsersQFilter() {
        assignRule(condition("number", "startswith", "z"));

        // The arguments are the user, the app, the entity and the permission item, in that order.
        QFilter filter = (QFilter) call("DataRuleCache", "getDataRule", 1001L, APP, ENTITY, ITEM_VIEW);

        assertNotNull(filter);
        // Of the three users only li does not start with z, so the filter yields zhang and zhao.
        assertEquals(List.of("zhang", "zhao"), passing(filter));
        // a user without the role has no rule
        assertNull(call("DataRuleCache", "getDataRule", 1002L, APP, ENTITY, ITEM_VIEW));
    }

    @Test
    void ruleRowsJoinWithTheirLogicAndBrackets() {
        // A row's logic joins it to the next row, and the brackets group the first two rows.
        FilterCondition fc = condition("number", "=", "li");
        SimpleFilterRow first = fc.getFilterRow().get(0);
        first.setLogic("or");
        first.setLeftBracket("(");
        SimpleFilterRow second = condition("number", "in", "zhang", "zhao").getFilterRow().get(0);
        second.setLogic("and");
        second.setRightBracket(")");
        SimpleFilterRow third = condition("number", "!=", "zhao").getFilterRow().get(0);
        fc.getFilterRow().add(second);
        fc.getFilterRow().add(third);
        // Traced, the rule is (number = li or number in zhang, zhao) and number != zhao: li passes
        // the first row, zhang passes the second and the third, and zhao fails the third.
        assignRule(fc);

        QFilter filter = (QFilter) call("DataRuleCache", "getDataRule", 1001L, APP, ENTITY, ITEM_VIEW);

        // (li or zhang/zhao) and not zhao
        assertEquals(List.of("li", "zhang"), passing(filter));
        assertFalse(passing(filter).contains("zhao"));
    }

    @Test
    void customExtensionRuleIsJoinedWithTheStandardOne() {
        assignRule(condition("number", "startswith", "z"));
        // The row names DepartmentDataRuleService as the extension for APP; with fisand set to '0'
        // the test expects the extension's filter to be joined by or.
        sql("INSERT INTO t_perm_custpermserv (fid, fappid, fservappnum, fservfactory, fservname, fisand, fisskip) VALUES (1, ?, 'app1num', 'custom', 'DepartmentDataRuleService', '0', '0')",
                APP);

        // The extra map is the custom parameter handed to the extension, whose "number" value li
        // becomes its filter number = li.
        QFilter filter = (QFilter) call("DataRuleCache", "getDataRule", 1001L, APP, ENTITY, ITEM_VIEW, java.util.Map.of("number", "li"));

        // standard rule (starts with z) or the extension's (li)
        assertEquals(List.of("li", "zhang", "zhao"), passing(filter));
    }

    @Test
    void rowsAreMatchedAgainstTheUsersRule() {
        assignRule(condition("number", "startswith", "z"));
        // with the old data permissions still on, every row would match
        sql("INSERT INTO t_perm_olddataruleenable (fid, fenable) VALUES (1, '0')");

        // from the console: of the overloads of this arity, the one taking the ids as an array
        assertEquals("{1001:true,1002:false,1003:true}", PermTestData.console("call DataRuleCache matchDataRule [1001, \"" + APP + "\", \""
                + ENTITY + "\", \"" + ITEM_VIEW + "\", [1001, 1002, 1003], {}]"));
    }
}
