/*
 * Tests the currency web APIs end to end through the registry. Each test starts from a reset host
 * holding one currency with id 11. It calls an API by its registered name with a parameter map,
 * then checks both the API result and the rows left in the currency table.
 */
package kd.bd.assistant.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

class CurrencyApiTest {

    private static ApiResult api(String name, Map<String, Object> params) {
        // Resolves the API by its registered name, creates its plugin, and runs the plugin's
        // custom service with the given parameters.
        return ((IBillWebApiPlugin) Registry.create(Registry.webApi(name))).doCustomService(params);
    }

    private static String one(String sql, Object... params) {
        // Returns the first column of the first row, or null when the query finds nothing, which
        // is how the tests prove a row is absent.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            // Arguments alternate key and value. An odd count throws
            // ArrayIndexOutOfBoundsException, and every key must be a String.
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // The seeded currency 11 is the record that the query, update and delete tests refer to.
        DB.execute(DBRoute.basedata, "INSERT INTO t_bd_currency (fid, fnumber, fname, fsign, famtprecision) VALUES (11, 'CNY', 'Yuan', '¥', 2)");
    }

    @Test
    void queryFindsTheCurrencyByNumber() {
        ApiResult r = api("CurrencyQueryApi", params("number", "CNY"));
        assertTrue(r.isSuccess(), r.getMessage());
        // One matching currency comes back as a one-element array.
        assertEquals(1, ((Object[]) r.getData()).length);
    }

    @Test
    void saveStoresANewCurrencyAndRefusesABadPrecision() {
        assertTrue(api("CurrencySaveApi", params("number", "USD", "name", "Dollar", "amtprecision", "3")).isSuccess());
        assertEquals("3", one("SELECT famtprecision FROM t_bd_currency WHERE fnumber = 'USD'"));
        // A non-numeric precision must fail without writing a row, so no EUR currency exists
        // afterwards.
        ApiResult bad = api("CurrencySaveApi", params("number", "EUR", "name", "Euro", "amtprecision", "x"));
        assertFalse(bad.isSuccess());
        assertNull(one("SELECT fid FROM t_bd_currency WHERE fnumber = 'EUR'"));
    }

    @Test
    void updateChangesTheLoadedRecord() {
        ApiResult r = api("CurrencyUpdateApi", params("id", 11L, "name", "Renminbi", "amtprecision", "4"));
        assertTrue(r.isSuccess(), r.getMessage());
        assertEquals("Renminbi", one("SELECT fname FROM t_bd_currency WHERE fid = 11"));
        // A single row afterwards shows that the update changed record 11 rather than adding a new
        // one.
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_currency"));
        // Without an id there is no record to load, so the call must fail.
        assertFalse(api("CurrencyUpdateApi", params("name", "x")).isSuccess());
    }

    @Test
    void deleteRemovesTheCurrency() {
        assertTrue(api("CurrencyDeleteApi", params("id", 11L)).isSuccess());
        assertNull(one("SELECT fid FROM t_bd_currency WHERE fid = 11"));
    }
}
