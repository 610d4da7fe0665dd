/*
 * Calls the permission web APIs and the permission service the way a client would. Each test
 * resets the host, seeds user and partner or super-user rows through raw SQL, then resolves
 * plugins by name from the Registry or the service from Services, and checks the results. The
 * first test writes a partner user's phone and reads it back. The second shows that the super-user
 * answer stays cached after its row is deleted, until PermissionAPI.clearAllCache runs.
 */
package kd.bos.permission.web.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Host;
import kd.bos.host.Registry;
import kd.bos.host.Services;

class PermissionWebApiTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static void sql(String statement, Object... params) {
        DB.execute(DBRoute.base, statement, params);
    }

    private static ApiResult api(String name, Map<String, Object> params) {
        // Looks up the web API registered under the given name, creates the plugin and casts it to
        // IBillWebApiPlugin, so the name must map to a plugin of that type. The params map is
        // passed as given to doCustomService.
        return ((IBillWebApiPlugin) Registry.create(Registry.webApi(name))).doCustomService(params);
    }

    @Test
    @SuppressWarnings("unchecked")
    void partnerUserInfoIsReadAndUpdatedThroughTheWebApis() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fphone, fenable) VALUES (1001, 'u1', 'Zhang', '13800000000', '1')");
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1002, 'u2', 'Li', '1')");
        sql("INSERT INTO t_sec_bizpartneruser (fid, fuserid, fbizpartnerid, fenable) VALUES (1, 1001, 77, '1')");

        Map<String, Object> update = new HashMap<>();
        // The update is keyed by the partner-user row id 1, not by the user id 1001 that the read
        // below uses.
        update.put("id", 1L);
        update.put("phone", "13900000000");
        assertTrue(api("UpdateBizPartnerUserInfoWebApiPlugin", update).isSuccess());

        ApiResult read = api("GetBizPartnerUserInfoWebApiPlugin", Map.of("userId", 1001L));
        assertTrue(read.isSuccess());
        Map<String, Object> info = (Map<String, Object>) read.getData();
        assertEquals("13900000000", info.get("phone"));
        // Partner ids come back as a list of Long, here the single partner 77 from the seeded row.
        assertEquals(Arrays.asList(77L), info.get("bizpartner"));

        // a user who works for no partner is refused, as an error result
        ApiResult refused = api("GetBizPartnerUserInfoWebApiPlugin", Map.of("userId", 1002L));
        assertFalse(refused.isSuccess());
    }

    @Test
    void clearAllCacheDropsTheCachedPermissions() {
        sql("INSERT INTO t_sec_user (fid, fnumber, ftruename, fenable) VALUES (1001, 'u1', 'Zhang', '1')");
        sql("INSERT INTO t_perm_superuser (fid, fuserid) VALUES (1, 1001)");
        Object permission = Services.get("PermissionService");
        // isSuperUser is called by name through Services on the looked-up PermissionService
        // object.
        assertEquals(true, Services.invoke(permission, "isSuperUser", new Object[] {1001L}));
        sql("DELETE FROM t_perm_superuser");
        // Still true with the row gone: the first call cached the answer, and the clear below is
        // what must drop it.
        assertEquals(true, Services.invoke(permission, "isSuperUser", new Object[] {1001L}));

        new PermissionAPI().clearAllCache();

        assertEquals(false, Services.invoke(permission, "isSuperUser", new Object[] {1001L}));
    }
}
