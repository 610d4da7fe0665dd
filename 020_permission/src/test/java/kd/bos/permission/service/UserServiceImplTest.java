/*
 * Drives the user service through the factory over a small fixture. Two orgs form a tree, HQ above
 * EAST. In EAST sit a user in charge and a staff user, plus the user form's design row. The tests
 * check adds with positions, and the enable, disable and delete operations with their
 * per-parameter results. They also cover HR source marking and manager and superior lookups
 * through positions, plus contacts, avatars, partners, user types and the salted default password.
 */
package kd.bos.permission.service;

import static kd.bos.permission.service.PermData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.user.UserServiceHelper;

class UserServiceImplTest {
    private IUserService service;

    @BeforeEach
    void reset() {
        Host.reset();
        service = ServiceFactory.getService(IUserService.class);
        PermData.org(100L, "HQ", 0L);
        PermData.org(200L, "EAST", 100L);
        // Pins the long numbers of both orgs in every view to the values the lookups below rely
        // on.
        sql("UPDATE t_org_structure SET flongnumber = 'HQ' WHERE forgid = 100");
        sql("UPDATE t_org_structure SET flongnumber = 'HQ!EAST' WHERE forgid = 200");
        // Both users are enabled and sit in EAST (200); only 1001 is marked in charge there.
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1001, 'u1', 'Boss', '1', '1'), (1002, 'u2', 'Staff', '1', '1')");
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge) VALUES (1, 1001, 1, 200, '1'), (2, 1002, 1, 200, '0')");
        // The user form's design row, inserted before the user operations run.
        sql("INSERT INTO t_meta_formdesign (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'User')");
    }

    private static String one(String query, Object... params) {
        return DB.query(DBRoute.base, query, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Builds a parameter for one user; null data suffices for operations that only need the id.
     */
    private static UserParam param(long id, Map<String, Object> data) {
        UserParam p = new UserParam();
        p.setId(id);
        p.setDataMap(data);
        return p;
    }

    @Test
    void addSavesTheUserWithItsPositionAndWritesTheIdBack() {
        Map<String, Object> data = new HashMap<>();
        data.put("number", "u9");
        data.put("name", "Wang");
        data.put("phone", "13700000000");
        Map<String, Object> position = new HashMap<>();
        position.put("dpt", 200L);
        position.put("position", "Clerk");
        // Positions go under "entryentity" as a list of maps, one per department.
        data.put("entryentity", List.of(position));
        UserParam added = param(0, data);

        // Id 0 marks a new user; the service writes the saved id back into the parameter.
        service.add(new ArrayList<>(List.of(added)));

        assertTrue(added.isSuccess(), added.getMsg());
        assertEquals("Wang", one("SELECT ftruename FROM t_sec_user WHERE fid = ?", added.getId()));
        // The main org is the department of the user's position, 200.
        assertEquals(200L, service.getUserMainOrgIds(List.of(added.getId())).get(0));
    }

    @Test
    void disableEnableAndDeleteRunTheUserOperations() {
        service.disable(new ArrayList<>(List.of(param(1002, null))));
        assertEquals("0", one("SELECT fenable FROM t_sec_user WHERE fid = 1002"));
        service.enable(new ArrayList<>(List.of(param(1002, null))));
        assertEquals("1", one("SELECT fenable FROM t_sec_user WHERE fid = 1002"));

        // an id of 0 is refused before any operation runs
        UserParam noId = param(0, null);
        UserParam deleted = param(1002, null);
        // The batch mixes a refused parameter with a valid one; the valid user is still deleted.
        service.delete(new ArrayList<>(List.of(noId, deleted)));
        assertFalse(noId.isSuccess());
        assertEquals(null, one("SELECT fid FROM t_sec_user WHERE fid = 1002"), deleted.getMsg());
    }

    @Test
    void enableHRKeepsTheSourceAndDisableHRClearsIt() {
        sql("UPDATE t_sec_userposition SET fposition = 'Boss' WHERE fid = 1001");
        UserParam hr = param(1001, null);
        service.enableHR(new ArrayList<>(List.of(hr)));
        // enableHR marks the user's source as "HR", read back through get.
        assertEquals("HR", service.get(List.of(1001L)).get(0).get("source"), hr.getMsg());
        service.disableHR(new ArrayList<>(List.of(param(1001, null))));
        // disableHR leaves the empty text in the source column.
        assertEquals("", one("SELECT fsource FROM t_sec_user WHERE fid = 1001"));
    }

    @Test
    void managersAndSuperiorsAreFoundThroughThePositions() {
        PersonQueryParam managers = new PersonQueryParam();
        managers.setOrgId(200L);
        managers.setQueryType(PersonQueryType.MANAGER_OF_ORG);
        // The manager of an org is the user marked in charge of it, 1001 in EAST.
        assertEquals(List.of(1001L), service.getPerson(managers));

        Set<Long> all = service.getAllUsersOfOrg(0, List.of(100L), true, false);
        // Both users sit in EAST, below HQ, and both come back for HQ.
        assertEquals(Set.of(1001L, 1002L), all);
        assertEquals(List.of(200L), service.getInchargeOrgs(1001L, true));
        // 1002 holds a position but is not in charge, so no orgs come back.
        assertTrue(service.getInchargeOrgs(1002L, true).isEmpty());

        PersonQueryParam noType = new PersonQueryParam();
        // A query with no type returns an empty list and sets an error message instead of failing.
        assertTrue(service.getPerson(noType).isEmpty());
        assertFalse(noType.getErrorMsg().isEmpty());
    }

    @Test
    void aContactTypeAndAUserTypeSavedInTheirFormsAreEnabled() {
        // Each form is opened, given a number and saved through its save operation.
        for (String entity : new String[] {"bos_user_contacttype", "bos_usertype"}) {
            kd.bos.form.AbstractFormView form = kd.bos.host.Forms.open(entity, null, null);
            form.getModel().setValue("number", "9");
            form.invokeOperation("save");
        }
        assertEquals(true, service.getAllUserContactType().get(0).get("enable"));
        // The saved user type is the only enabled, visible one.
        assertEquals(1, service.getAllUserType(false).size(), "an enabled, visible user type");
    }

    @Test
    void theDefaultPasswordIsStoredSalted() {
        sql("INSERT INTO t_host_loginparam (fkey, fvalue) VALUES ('default_pwd', 'Init@123')");
        String stored = UserServiceHelper.getUserDefaultPsw();
        // The stored value carries a "$" separator and not the plain text configured above.
        assertTrue(stored.contains("$"));
        assertFalse(stored.contains("Init@123"));
    }

    @Test
    void contactsAvatarsAndPartnersAreReadFromTheUser() {
        sql("INSERT INTO t_sec_usercontacttype (fid, fnumber, fname) VALUES (5, 'wechat', 'WeChat')");
        sql("INSERT INTO t_sec_usercontact (fentryid, fid, fseq, fcontacttypeid, fcontact, fisdefault) VALUES (1, 1001, 1, 5, 'w-old', '0'), (2, 1001, 2, 5, 'w-main', '1')");
        // The default contact comes first even though its sequence is later.
        assertEquals(List.of("w-main", "w-old"), service.getUserContact("wechat", List.of(1001L)).get(1001L));

        sql("UPDATE t_sec_user SET fpicturefield = '/a/b.png' WHERE fid = 1001");
        Map<Long, String> avatars = service.getUserAvatarPath(List.of(1001L, 1002L), true);
        // A stored picture path gets an http prefix, while a user without one gets the default
        // image path.
        assertTrue(avatars.get(1001L).startsWith("http") && avatars.get(1001L).endsWith("/a/b.png"));
        assertEquals("/images/pc/emotion/default_person_82_82.png", avatars.get(1002L));

        sql("INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (77, 'BP1', 'Supplier')");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fenable, fisadmin) VALUES (1, 1002, 77, '1', '1')");
        assertEquals(List.of(77L), service.getBizPartnerByUserId(1002L));
        // User 1002 is an enabled admin of partner 77, so it shows up both as a partner user and
        // as the partner's person in charge.
        assertEquals(List.of(77L), service.getInChargeOfBizPartnerByUserId(1002L));
    }

    @Test
    void theUserBaseTypeIsReadThroughTheUsersTypes() {
        sql("INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory) VALUES (1, '1', 'Staff', '1'), (2, '2', 'Partner', '2')");
        sql("INSERT INTO t_sec_usertypes (fpkid, fid, fbasedataid) VALUES (1, 1001, 1), (2, 1002, 2)");

        // Only 1001 maps, to 100; the partner-type user 1002 and the unknown id 4242 are left out.
        assertEquals(Map.of(1001L, 100), service.getUserBaseTypeByIds(List.of(1001L, 1002L, 4242L)));
    }

    @Test
    void theIndirectSuperiorIsFoundInTheUsersMainOrgWhenNoOrgIsGiven() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable, fusertype) VALUES (1003, 'u3', 'Head', '1', '1')");
        // 1003 is in charge of HQ, the parent of EAST.
        sql("INSERT INTO t_sec_userposition (fentryid, fid, fseq, fdptid, fisincharge) VALUES (3, 1003, 1, 100, '1')");
        PersonQueryParam inEast = new PersonQueryParam();
        inEast.setUserId(1002L);
        inEast.setOrgId(200L);
        inEast.setQueryType(PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR);
        // The indirect superior of a user in EAST is the manager of the org above, HQ, which is
        // 1003 rather than EAST's manager 1001.
        assertEquals(List.of(1003L), service.getPerson(inEast), inEast.getErrorMsg());

        PersonQueryParam noOrg = new PersonQueryParam();
        noOrg.setUserId(1002L);
        noOrg.setQueryType(PersonQueryType.MANAGER_OF_INDIRECT_SUPERIOR);
        // Without an org, the user's main org EAST is used, and the answer is the same.
        assertEquals(List.of(1003L), service.getPerson(noOrg), noOrg.getErrorMsg());
    }
}
