package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class FieldAndDataPermTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
        PermTestData.user(1002L, "li");
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);
        PermTestData.orgDimension();
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES (?, 'app1num', 'App one')", APP);
        sql("INSERT INTO t_meta_bizapp (fid, fnumber, fname) VALUES ('other', 'othernum', 'Other app')");
        sql("INSERT INTO t_meta_entitydesign (fid, fnumber, fname) VALUES ('bos_user', 'bos_user', 'Users')");
    }

    @Test
    void roleFieldPermissionHidesAndLocksItsFields() {
        sql("INSERT INTO t_perm_fieldperm (fid, fnumber, fname, fbizappid, fentitytypeid) VALUES ('fp1', 'fp1', 'contact', ?, 'bos_user')", APP);
        sql("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('d1', 'fp1', ?, ?, 'phone', '10')",
                APP, "bos_user");
        sql("INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, ffieldname, fcontrolmode) VALUES ('d2', 'fp1', ?, ?, 'email', '20')",
                APP, "bos_user");
        sql("INSERT INTO t_perm_rolefieldperm (fid, froleid, ffieldpermid, finheritmode) VALUES ('rf1', 'r1', 'fp1', '1')");

        @SuppressWarnings("unchecked")
        List<FieldControlRule> rules = (List<FieldControlRule>) call("FieldPermissionCache", "getFieldRule", "r1", "1", APP, "bos_user");

        assertEquals(1, rules.size());
        assertEquals(Set.of("phone"), rules.get(0).getCanNotReadFields());
        assertEquals(Set.of("email"), rules.get(0).getCanNotWriteFields());
        assertEquals("1", rules.get(0).getInheritMode());
    }

    @Test
    void oldUserDataPermissionBecomesAFilter() {
        sql("INSERT INTO t_perm_dataperm (fid, fnumber, fname) VALUES (1, 'dp1', 'only z')");
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES (11, 1, ?, 'bos_user', ?)", APP,
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}");
        sql("INSERT INTO t_perm_userdataperm (fid, fuserid, forgid, fdimtype, fdatapermid) VALUES (2, 1001, 100, 'bos_org', 1)");

        QFilter filter = (QFilter) call("DataPermissionCache", "getDataPermWithoutOrg", 1001L, APP, "bos_user");

        assertTrue(filter.test(BusinessDataServiceHelper.loadSingle(1001L, "bos_user")));
        assertFalse(filter.test(BusinessDataServiceHelper.loadSingle(1002L, "bos_user")));
        assertNull(call("DataPermissionCache", "getDataPermWithoutOrg", 1002L, APP, "bos_user"));
    }

    @Test
    void oldRoleDataPermissionOfTheAppsEntityBecomesAFilter() {
        sql("INSERT INTO t_perm_dataperm (fid, fnumber, fname) VALUES (1, 'dp1', 'only z')");
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES (11, 1, 'other', 'bos_user', ?)",
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"=\",\"value\":[{\"value\":\"li\"}]}]}");
        sql("INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, frule) VALUES (12, 1, ?, 'bos_user', ?)", APP,
                "{\"filterRow\":[{\"fieldName\":\"number\",\"compareType\":\"startswith\",\"value\":[{\"value\":\"z\"}]}]}");
        sql("INSERT INTO t_perm_roledataperm (fid, froleid, fdatapermid, forgid) VALUES (2, 'r1', 1, 100)");

        QFilter filter = (QFilter) call("DataPermissionCache", "getDataPermWithoutOrg", 1001L, APP, "bos_user");

        // only the rule of the app's entry counts
        assertTrue(filter.test(BusinessDataServiceHelper.loadSingle(1001L, "bos_user")));
        assertFalse(filter.test(BusinessDataServiceHelper.loadSingle(1002L, "bos_user")));
    }
}
