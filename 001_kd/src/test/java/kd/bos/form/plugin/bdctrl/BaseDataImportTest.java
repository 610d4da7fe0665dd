/*
 * Imports currency rows through Imports.run, giving a mode ("new" or "override") and rows parsed
 * from JSON by fastjson. The stored currency columns are then read back to check the creating org,
 * the org and the control strategy. Each test calls seedCreator first: it seeds the org data, adds
 * user 1 as a superuser, adds the "new" permission item and sets the default context to user 1 at
 * GROUP. The import returns one result map per input row, holding imported and logs.
 */
package kd.bos.form.plugin.bdctrl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.BdTestData;
import kd.bos.context.RequestContext;
import kd.bos.host.Imports;

/** The import of bd_currency through its form: the creating org's import hooks place each row (console: import). */
class BaseDataImportTest {

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<Map<String, Object>> rows(String json) {
        // Each JSON object becomes one row map. The raw cast turns the parsed List<Map> into the
        // declared element type.
        return (List) JSON.parseArray(json, Map.class);
    }

    private static void seedCreator() {
        BdTestData.seed("2", "1");
        BdTestData.sql("INSERT INTO T_PERM_SUPERUSER (FID, FUSERID) VALUES (1, 1)");
        BdTestData.sql("INSERT INTO t_perm_permitem (fid, fnumber, fname, fenable) VALUES ('47156aff000000ac', 'new', 'New', '1')");
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserId("1");
        // A copied context set as the default, so the import runs as user 1 at GROUP.
        ctx.setOrgId(BdTestData.GROUP);
        RequestContext.setDefault(ctx);
    }

    @Test
    void anImportedRowTakesItsCreatingOrgAndTheOrgsStrategy() {
        seedCreator();

        Map<String, Object> result = Imports.run(BdTestData.ENTITY, "new",
                rows("[{\"number\": \"EUR\", \"name\": \"Euro\", \"createorg\": {\"number\": \"G\"}}]")).get(0);

        assertEquals(true, result.get("imported"), result.toString());
        assertEquals(List.of(BdTestData.GROUP), BdTestData.ids("SELECT fcreateorgid FROM t_bd_currency WHERE fnumber = 'EUR'"));
        assertEquals(List.of(BdTestData.GROUP), BdTestData.ids("SELECT forgid FROM t_bd_currency WHERE fnumber = 'EUR'"));
        // A row naming creating org G is stored with GROUP as both creating org and org, and with
        // strategy 1.
        assertEquals(List.of(1L), BdTestData.ids("SELECT fctrlstrategy FROM t_bd_currency WHERE fnumber = 'EUR'"));
    }

    @Test
    void rowsWithoutACreatingOrgOrWithAnUnknownOneAreRefused() {
        seedCreator();

        List<Map<String, Object>> result = Imports.run(BdTestData.ENTITY, "new",
                rows("[{\"number\": \"JPY\", \"name\": \"Yen\"}, {\"number\": \"GBP\", \"name\": \"Pound\", \"createorg\": {\"number\": \"G9\"}}]"));

        // Row 0 has no createorg and row 1 names an org number that does not exist. Each gets its
        // own log line, and only the seeded USD stays in the table.
        assertFalse((Boolean) result.get(0).get("imported"));
        assertEquals(List.of("请填写创建组织信息。"), result.get(0).get("logs"));
        assertEquals(List.of("createorg: no bos_org with number G9"), result.get(1).get("logs"));
        assertEquals(List.of(BdTestData.USD), BdTestData.ids("SELECT fid FROM t_bd_currency"));
    }

    @Test
    void anOverrideUpdatesTheRowItsNumberFindsAndKeepsItsStoredCreatingOrg() {
        seedCreator();
        // USD is moved to creating org 102 first, which is the value the last check expects as
        // BRANCH.
        BdTestData.sql("UPDATE t_bd_currency SET fcreateorgid = 102, forgid = 102 WHERE fid = 1001");

        Imports.run(BdTestData.ENTITY, "override", rows("[{\"number\": \"USD\", \"name\": \"US dollar\", \"createorg\": {\"number\": \"G\"}}]"));

        // The override finds USD by its number and renames it in place, without adding a row.
        assertEquals(List.of(BdTestData.USD), BdTestData.ids("SELECT fid FROM t_bd_currency WHERE fname = 'US dollar'"));
        assertEquals(List.of(BdTestData.BRANCH), BdTestData.ids("SELECT fcreateorgid FROM t_bd_currency"));
    }
}
