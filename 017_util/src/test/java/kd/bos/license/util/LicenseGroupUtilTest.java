/*
 * Checks LicenseGroupUtil on a reset host: with no product version, getLicenseGroup("1") returns
 * the same map as getLicenseGroupV4("1"), holding group 401 but not 252; and group rows alone,
 * with no licence, yield no bought registration groups.
 */
package kd.bos.license.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;

class LicenseGroupUtilTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void withoutAProductVersionTheVersion4GroupsAreUsed() {
        Map<String, String> registered = LicenseGroupUtil.getLicenseGroup("1");
        assertEquals(LicenseGroupUtil.getLicenseGroupV4("1"), registered);
        assertTrue(registered.containsKey("401"));
        assertFalse(registered.containsKey("252"), "252 is a feature group");
    }

    /**
     * Seeds group 401 and its zh_CN name row but no licence row, so nothing can count as bought.
     */
    @Test
    void noLicenceMeansNoBoughtGroup() {
        DB.execute(DBRoute.base, "INSERT INTO t_lic_group (fid, fnumber, fname, ftype) VALUES (?, ?, ?, ?)", new Object[] {401L, "PRO_FIN", "fin", "1"});
        DB.execute(DBRoute.base, "INSERT INTO t_lic_group_l (fpkid, fid, flocaleid, fname) VALUES (?, ?, ?, ?)", new Object[] {"1", 401L, "zh_CN", "fin"});
        assertTrue(LicenseGroupUtil.getHasBoughtRegLicGroup().isEmpty());
    }
}
