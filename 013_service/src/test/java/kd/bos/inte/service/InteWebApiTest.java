/*
 * Runs the web API plugins and the prompt-word service end to end against the host. api resolves a
 * plugin by its registered name, and the tests seed and read tables through DB with the helpers
 * below. Each test starts from InteTestData.reset. The batch rebuild test polls a cache entry
 * because that plugin returns before its work is done.
 */
package kd.bos.inte.service;

import static kd.bos.inte.service.InteTestData.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.MetadataService;
import kd.bos.host.Registry;
import kd.bos.host.Services;
import kd.bos.inte.service.cache.InteCacheMrg;
import kd.bos.inte.service.entity.GetPromptApiResult;

class InteWebApiTest {

    /**
     * A plugin is created from the registry entry for the name on every call, so no plugin object
     * is shared between calls.
     */
    private static ApiResult api(String name, Map<String, Object> params) {
        return ((IBillWebApiPlugin) Registry.create(Registry.webApi(name))).doCustomService(params);
    }

    /**
     * Produces the payload shape that GzipUtils.uncompress reads: UTF-8 bytes, gzipped, then
     * Base64-encoded.
     */
    private static String gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * Returns the first column of the first row as a string, or null when the query finds no row.
     */
    private static String one(String sql, Object... params) {
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getString(1) : null);
    }

    @BeforeEach
    void reset() {
        InteTestData.reset();
    }

    @Test
    void applyInitDataInsertsThenUpdatesTranslations() throws Exception {
        // One row of t_bd_country_l, under key 86, naming its primary-key column, its route and
        // the column to write.
        String data = "{\"t_bd_country_l\":{\"86\":{\"priKey\":\"fid\",\"routeKey\":\"sys\",\"fname\":\"China\"}}}";
        Map<String, Object> params = new HashMap<>();
        // With isEncrypt true the data is sent as the compressed Base64 string. The later calls
        // send an already parsed JSON object with isEncrypt false.
        params.put("isEncrypt", true);
        params.put("data", gzip(data));
        params.put("desLanNumber", "en_US");
        assertTrue(api("ApplyInitDataApiService", params).isSuccess());
        assertEquals("China", one("SELECT fname FROM t_bd_country_l WHERE fid = 86 AND flocaleid = 'en_US'"));
        params.put("isEncrypt", false);
        params.put("data", JSON.parseObject(data.replace("China", "People's China")));
        assertTrue(api("ApplyInitDataApiService", params).isSuccess());
        assertEquals("People's China", one("SELECT fname FROM t_bd_country_l WHERE fid = 86 AND flocaleid = 'en_US'"));
        // A count of 1 shows that the second apply changed the existing en_US row instead of
        // adding a second one.
        assertEquals("1", one("SELECT COUNT(*) FROM t_bd_country_l"));
        // The column key is turned into a name that is not a column of the table, and the apply
        // must fail instead of writing anything.
        params.put("data", JSON.parseObject(data.replace("fname", "fname; DROP TABLE t_bd_country")));
        assertFalse(api("ApplyInitDataApiService", params).isSuccess(), "columns must exist");
    }

    @Test
    void checkInitDataReportsWhatIsWrong() {
        Map<String, Object> params = new HashMap<>();
        params.put("routekey", "sys");
        params.put("tablename", "t_bd_country_l");
        params.put("fieldname", "fname");
        params.put("pkname", "fid");
        // Each step changes one more parameter and expects its own error code. fpkid as the key
        // column gives 6, then an unknown field gives 4, then t_bd_country gives 2, and an unknown
        // table gives 3.
        assertTrue(api("CheckInitDataExistApiService", params).isSuccess());
        params.put("pkname", "fpkid");
        assertEquals("6", api("CheckInitDataExistApiService", params).getErrorCode());
        params.put("fieldname", "fnothing");
        assertEquals("4", api("CheckInitDataExistApiService", params).getErrorCode());
        params.put("tablename", "t_bd_country");
        assertEquals("2", api("CheckInitDataExistApiService", params).getErrorCode());
        params.put("tablename", "t_nothing_l");
        assertEquals("3", api("CheckInitDataExistApiService", params).getErrorCode());
    }

    @Test
    void applyPromptReplacesTranslations() {
        // The count of 1 below shows that the old r1/en_US row is gone once the new row with the
        // same resource and locale is saved.
        sql("INSERT INTO T_INT_PromptWordTran_L (FPKID, FResID, FLocaleID, FTranslation, FProjectNumber) VALUES ('old', 'r1', 'en_US', 'Old', 'bos')");
        Map<String, Object> data = new HashMap<>();
        data.put("deleteParams", List.of(List.of("r1", "en_US")));
        data.put("saveParams", List.of(List.of("new", "r1", "en_US", "Hello", "bos")));
        Map<String, Object> params = new HashMap<>();
        params.put("data", data);
        assertTrue(api("ApplyPromptApiService", params).isSuccess());
        assertEquals("Hello", one("SELECT FTranslation FROM T_INT_PromptWordTran_L WHERE FResID = 'r1'"));
        assertEquals("1", one("SELECT COUNT(*) FROM T_INT_PromptWordTran_L"));
    }

    @Test
    void getPromptReturnsTheFileUnlessTheMd5IsTheSame() {
        Map<String, Object> params = new HashMap<>();
        // The md5 "none" cannot match, so the first call returns the file and its md5. Sending
        // that md5 back sets sameMd5. A file that does not exist makes the call fail.
        params.put("fileName", "bos_test_zh_CN.properties");
        params.put("md5", "none");
        GetPromptApiResult r = (GetPromptApiResult) api("GetPromptApiService", params);
        assertEquals("Goodbye", JSONObject.parseObject((String) r.getData()).getString("bos_bye"));
        assertFalse(r.isSameMd5());
        params.put("md5", r.getMd5());
        assertTrue(((GetPromptApiResult) api("GetPromptApiService", params)).isSameMd5());
        params.put("fileName", "missing.properties");
        assertFalse(api("GetPromptApiService", params).isSuccess());
    }

    @Test
    @SuppressWarnings("unchecked")
    void promptWordsAreSearchedInTheFileOrTheTable() {
        Object service = Services.get("GetPromptWordService");
        // For zh_CN the term is found in the prompt file. For ja_JP the rows seeded into the table
        // are searched, and of those only "Sayonara" contains "nara".
        Map<String, String> zh = (Map<String, String>) Services.invoke(service, "getPromptWordByTerm", new Object[] {"bos_test", "Good", "zh_CN"});
        assertEquals(Map.of("bos_bye", "Goodbye"), zh);
        sql("INSERT INTO T_INT_PromptWordTran_L (FPKID, FResID, FLocaleID, FTranslation, FProjectNumber) VALUES ('1', 'r1', 'ja_JP', 'Sayonara', 'bos_test'), ('2', 'r2', 'ja_JP', 'Konnichiwa', 'bos_test')");
        Map<String, String> ja = (Map<String, String>) Services.invoke(service, "getPromptWordByTerm", new Object[] {"bos_test", "nara", "ja_JP"});
        assertEquals(Map.of("r1", "Sayonara"), ja);
    }

    @Test
    void batchRebuildRunsInTheBackgroundAndRecordsItsResult() throws Exception {
        Map<String, Object> params = new HashMap<>();
        // The app ids are joined with '-', and the last recorded rebuild must list them split
        // apart and in the same order.
        params.put("appIds", "app1-app2");
        params.put("taskId", "t1");
        assertTrue(api("BatchRebuildMetadataService", params).isSuccess());
        JSONObject result = null;
        // The plugin returns at once, so this polls the task's cache entry up to 100 times, 20 ms
        // apart (about 2 s), until endTime is no longer "Running".
        for (int i = 0; i < 100; i++) {
            result = JSON.parseObject(InteCacheMrg.getCache("batchRebuildMeta", "t1"));
            if (!"Running".equals(result.getString("endTime"))) {
                break;
            }
            Thread.sleep(20);
        }
        assertTrue(result.getBooleanValue("success"));
        assertEquals(2, result.getJSONArray("rebuildInfo").size());
        assertEquals(List.of("app1", "app2"), MetadataService.REBUILDS.get(MetadataService.REBUILDS.size() - 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    void versionQuery() throws Exception {
        // Without a version row the query fails. After a row is seeded, the data is a Base64
        // string of a Java-serialised map that holds the version.
        assertFalse(api("CosmicVersionInqueryApiService", new HashMap<>()).isSuccess());
        sql("INSERT INTO t_bas_industry_version (fid, fproductnumber, fversion) VALUES (1, 'cosmic_bos', '5.0.1')");
        ApiResult r = api("CosmicVersionInqueryApiService", new HashMap<>());
        Map<String, Object> v = (Map<String, Object>) new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(Base64.getDecoder().decode((String) r.getData()))).readObject();
        assertEquals("5.0.1", v.get("version"));
    }
}
