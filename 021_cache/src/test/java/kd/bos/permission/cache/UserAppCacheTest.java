package kd.bos.permission.cache;

import static kd.bos.permission.cache.PermTestData.APP;
import static kd.bos.permission.cache.PermTestData.ENTITY;
import static kd.bos.permission.cache.PermTestData.ITEM_DELETE;
import static kd.bos.permission.cache.PermTestData.ITEM_VIEW;
import static kd.bos.permission.cache.PermTestData.call;
import static kd.bos.permission.cache.PermTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.HasPermDimObjResult;

class UserAppCacheTest {

    @BeforeEach
    void reset() {
        PermTestData.reset();
        PermTestData.user(1001L, "zhang");
    }

    @Test
    void appsWithoutOrgJoinRoleAndDirectGrantsLessDisabledOnes() {
        PermTestData.role("r1", "viewer", ITEM_VIEW);
        PermTestData.userRole(1001L, "r1", 100L, false);
        sql("INSERT INTO t_perm_userperm (fid, fuserid, forgid, fdimtype) VALUES ('up1', 1001, 100, 'bos_org')");
        sql("INSERT INTO t_perm_userpermdetail (fentryid, fid, fbizappid, fentitytypeid, fpermitemid) VALUES ('upd1', 'up1', 'app2', 'bill2', ?)",
                ITEM_DELETE);

        @SuppressWarnings("unchecked")
        Map<String, Map<String, Set<String>>> perms = (Map<String, Map<String, Set<String>>>) call("UserAppPermService", "getAppPermWithOutOrg", 1001L);

        assertEquals(Set.of(ITEM_VIEW), perms.get(APP).get(ENTITY));
        assertEquals(Set.of(ITEM_DELETE), perms.get("app2").get("bill2"));
    }

    @Test
    void appAndMenuCachesKeepWhatWasLoaded() {
        // the system user is given the base service app
        assertEquals(List.of(UserAppCache.BASESERVICE_BIZAPPID), call("UserAppCache", "getCache", 10L));
        call("UserAppCache", "putCache", 1001L, List.of(APP, "app2"));
        assertEquals(List.of(APP, "app2"), call("UserAppCache", "getCache", 1001L));

        call("UserMenuCache", "putCache", 1001L, APP, List.of("m1", "m2"));
        assertEquals(List.of("m1", "m2"), call("UserMenuCache", "getCache", 1001L, APP));
        call("UserMenuCache", "putCache", 1001L, "app2", List.of());
        assertEquals(List.of(), call("UserMenuCache", "getCache", 1001L, "app2"));
    }

    @Test
    void superUserHasEveryDimensionObjectAndLoginOrgChangesAreMarked() {
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1001)");
        HasPermDimObjResult result = (HasPermDimObjResult) call("UserHasPermDimObjCache", "getUserHasPermDimObjs", 1001L, "bos_org");
        assertTrue(result.hasAllDimObjPerm());

        call("UserHasPermOrgCache", "clearUserLoginOrgs", List.of(1001L, 1002L));
        @SuppressWarnings("unchecked")
        Map<String, String> marked = (Map<String, String>) call("CacheMrg", "getCache", call("CacheMrg", "getType4UserMayChangeLoginOrg"));
        assertEquals(Map.of("1001", "1", "1002", "1"), marked);
    }
}
