package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** The operation rules' sub-forms: the orgs a rule object applies to. */
class OperationRuleScreensTest {

    @BeforeEach
    void seed() {
        Host.reset();
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (100, 'G', 'Group')");
        sql("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (200, 'S', 'Shop')");
        sql("INSERT INTO t_perm_operationruleobj (fid, fentitytypeid, foperationkey) VALUES (30, 'bd_material', 'audit')");
        sql("INSERT INTO t_perm_opruleobjorg (fentryid, fid, fseq, forgid, fisincludesuborg) VALUES (1, 30, 0, 100, '0')");
    }

    static void sql(String s) {
        DB.execute(DBRoute.base, s, new Object[0]);
    }

    @Test
    void theRuleObjectsOrgsAreShownAndSaved() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_opruleobjorg_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        assertEquals(1, view.getModel().getEntryRowCount("orgentity"));

        int row = view.getModel().createNewEntryRow("orgentity");
        view.getModel().setValue("orgid", 200L, row);
        view.getModel().setValue("isincludesuborg", true, row);
        view.click("btnsave");

        String saved = DB.query(DBRoute.base, "SELECT forgid, fisincludesuborg FROM t_perm_opruleobjorg WHERE fid = 30 ORDER BY fseq", new Object[0],
                rs -> { StringBuilder b = new StringBuilder(); while (rs.next()) { b.append(rs.getLong(1)).append(rs.getString(2)).append(' '); } return b.toString(); });
        assertEquals("1000 2001 ", saved, view.getMessages().toString());
    }

    @Test
    void theDirectorsOfARuleObjectAreSavedPerOrg() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        kd.bos.context.RequestContext.get().setUserId("1");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_director_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", 2001L, row);
        view.getModel().setValue("dept", new Object[] {100L, 200L}, row);
        view.click("btnok");

        String saved = DB.query(DBRoute.base, "SELECT fdirectorid, forgid FROM t_perm_director WHERE foperationruleobjid = 30 ORDER BY forgid", new Object[0],
                rs -> { StringBuilder b = new StringBuilder(); while (rs.next()) { b.append(rs.getLong(1)).append('/').append(rs.getLong(2)).append(' '); } return b.toString(); });
        assertEquals("2001/100 2001/200 ", saved, view.getMessages().toString());
    }

    @Test
    void theExceptedRolesOfARuleObjectAreSaved() {
        sql("INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r1', 'R1', 'Clerk', '1')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        kd.bos.context.RequestContext.get().setUserId("1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_exceptrole_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("role", "r1", row);
        view.click("btnok");

        String saved = DB.query(DBRoute.base, "SELECT froleid FROM t_perm_exceptrole WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null);
        assertEquals("r1", saved, view.getMessages().toString());
    }

    @Test
    void theExceptedUsersAndGroupsOfARuleObjectAreSaved() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename) VALUES (2001, 'u2', 'Bob')");
        sql("INSERT INTO t_sec_usergroup (fid, fnumber, fname) VALUES (10, 'G1', 'Sales')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('s1', 1)");
        kd.bos.context.RequestContext.get().setUserId("1");
        FormShowParameter p = new FormShowParameter();
        p.setFormId("perm_exceptuser_edit");
        p.setCustomParam("CustParam_OperationRuleObjId", "30");
        AbstractFormView view = Forms.open(p, null);
        int row = view.getModel().createNewEntryRow("entryentity");
        view.getModel().setValue("name", 2001L, row);
        int groupRow = view.getModel().createNewEntryRow("entryentity_usrgrp");
        view.getModel().setValue("usergroup", 10L, groupRow);
        view.click("btnok");

        assertEquals("2001", DB.query(DBRoute.base, "SELECT fuserid FROM t_perm_exceptuser WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null), view.getMessages().toString());
        assertEquals("10", DB.query(DBRoute.base, "SELECT fusergroupid FROM t_perm_exceptusrgrp WHERE foperationruleobjid = 30", new Object[0], rs -> rs.next() ? rs.getString(1) : null));
    }
}
