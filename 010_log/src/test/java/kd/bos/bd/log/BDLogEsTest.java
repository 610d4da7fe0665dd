package kd.bos.bd.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHits;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.es.BDLogEsService;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.host.EsServer;
import kd.bos.host.Mq;

class BDLogEsTest {

    private static EsServer es;

    @BeforeAll
    static void startElasticsearch() {
        es = EsServer.start(0);
        // the per-tenant setting the code reads: this account's operation logs go to the stand-in
        System.setProperty("mc.tenant.host.data", "[{\"datacenterid\":\"host\",\"esloginfo\":[{\"indexTep\":"
                + "\"log_operation_log-perm_log\",\"host\":\"127.0.0.1\",\"port\":\"" + es.port() + "\",\"schema\":\"http\",\"userName\":\"\",\"passwd\":\"\"}]}]");
    }

    @AfterAll
    static void stopElasticsearch() {
        System.clearProperty("mc.tenant.host.data");
        es.stop();
    }

    @BeforeEach
    void reset() {
        BDLogTestData.reset();
    }

    private static long hits(String index, String queryJson) throws Exception {
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + es.port() + "/" + index + "/_search"))
                .POST(HttpRequest.BodyPublishers.ofString(queryJson)).build(), HttpResponse.BodyHandlers.ofString());
        return JSON.parseObject(r.body()).getJSONObject("hits").getJSONObject("total").getLongValue("value");
    }

    @Test
    void consumedLogGoesToTheNewestIndexAndIsAcked() throws Exception {
        BDLogTestData.sql("INSERT INTO t_bdlog_index (fid, fname, logtype, fstatus, fcreatetime) VALUES"
                + " (1, 'permlog-old', 'perm_log', '1', TIMESTAMP '2026-01-01 00:00:00'),"
                + " (2, 'permlog-new', 'perm_log', '1', TIMESTAMP '2026-06-01 00:00:00')");

        BDLogHelper.addBDLog(BDLogTestData.permLog("E1", false));

        assertEquals(1, hits("permlog-new", "{\"query\":{\"match_phrase\":{\"oper_name\":{\"query\":\"Li Lei\"}}}}"));
        assertFalse(BDLogEsService.getInstance().indexExist("permlog-old", "perm_log"));
        assertEquals("0", BDLogTestData.one("SELECT COUNT(*) FROM t_perm_log"));
        assertTrue(Mq.SETTLED.get(0).endsWith(" ack"), Mq.SETTLED.toString());
    }

    private static Map<String, Object> record(String id, String opName, String opTime) {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("opName", opName);
        m.put("opTime", opTime);
        m.put("clientName", "web");
        return m;
    }

    @Test
    void indexAdminAndSearchPageByTimeDescending() throws Exception {
        BDLogEsService service = BDLogEsService.getInstance();
        assertTrue(service.createIndex("idx-a", "perm_log"));
        assertTrue(service.indexExist("idx-a", "perm_log"));
        List<Map<String, Object>> records = new ArrayList<>();
        records.add(record("1", "save role", "2026-03-01 10:00:00"));
        records.add(record("2", "delete role", "2026-03-03 10:00:00"));
        records.add(record("3", "save user", "2026-03-02 10:00:00"));
        records.add(record("4", "save role", "2026-04-01 10:00:00"));
        assertEquals(200, service.batchSave(records, "idx-a", "perm_log"));

        Map<String, Object> search = new HashMap<>();
        search.put("fieldName", List.of("opName"));
        search.put("value", List.of("role"));
        Map<String, Object> condition = new HashMap<>();
        condition.put("search", List.of(search));
        condition.put("opTime", new String[] {"2026-03-01 00:00:00", "2026-03-31 23:59:59"});
        condition.put("limit", 1);
        SearchHits first = service.search(condition, "idx-a", "perm_log");
        assertEquals(2, first.getTotalHits().value);
        assertEquals("delete role", first.getHits()[0].getSourceAsMap().get("opName"));

        condition.put("searchAfter", first.getHits()[0].getSortValues());
        SearchHit[] next = service.search(condition, "idx-a", "perm_log").getHits();
        assertEquals(1, next.length);
        assertEquals("1", next[0].getId());
    }
}
