/*
 * Manages per-tenant Elasticsearch access for log records. It builds and caches REST clients,
 * creates log indices with a fixed mapping, writes records one at a time or in bulk, runs filtered
 * and paged searches, and reads index statistics. One shared instance is reached through
 * getInstance. Every public operation first obtains a client through getClient, which keys its
 * cache by the current request's account id joined with the log type. Client settings come from
 * the tenant properties that EsUtils returns for that log type; when there are none, each
 * operation logs and returns its failure value (false, -1, null or an empty set).
 */
package kd.bos.bd.log.es;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.util.EsUtils;
import kd.bos.bd.log.util.TimeUtils;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.index.IndexResponse;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.CreateIndexRequest;
import org.elasticsearch.client.indices.CreateIndexResponse;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentFactory;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.search.SearchHits;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class BDLogEsService {
    private static final Log logger = LogFactory.getLog(BDLogEsService.class);

    /**
     * Guards client creation in getClient for every cache key at once; it is static while the
     * cache is per instance, but only the Holder instance exists.
     */
    private static final Object lock = new Object();

    // one client per account and log type
    private final ConcurrentHashMap<String, RestHighLevelClient> clientMap = new ConcurrentHashMap<>();

    /**
     * Holder idiom: the instance is created lazily on the first getInstance call, and JVM class
     * initialization makes that happen once even when several threads call at the same time.
     */
    private static class Holder {
        private static final BDLogEsService instance = new BDLogEsService();
    }

    public static BDLogEsService getInstance() {
        return BDLogEsService.Holder.instance;
    }

    /**
     * Private so that getInstance is the only way to reach the service.
     */
    private BDLogEsService() {
    }

    /**
     * Returns the cached client for the current account and log type, building it from tenant
     * properties on first use; for example, account "A1" with log type "op" uses key "A1op".
     * Returns null when the tenant has no properties and caches nothing in that case, so a later
     * call tries the lookup again.
     */
    private RestHighLevelClient getClient(String logType) {
        String accountId = RequestContext.get().getAccountId();
        String key = accountId + logType;
        RestHighLevelClient restHighLevelClient = clientMap.get(key);
        // Fast path without the lock; ConcurrentHashMap reads need no synchronization.
        if (restHighLevelClient != null) {
            return restHighLevelClient;
        }
        synchronized (lock) {
            // Checks again under the lock because another thread may have built the client between
            // the first lookup and acquiring the lock; without this check two clients would be
            // built for one key and one would never be closed.
            restHighLevelClient = clientMap.get(key);
            if (restHighLevelClient != null) {
                return restHighLevelClient;
            }
            Properties config = initConfig(logType);
            if (config != null) {
                String hostName = config.getProperty("hostname");
                // Port and scheme fall back to 9200 and http when the tenant properties omit them.
                int port = Integer.parseInt(config.getProperty("port", "9200"));
                String scheme = config.getProperty("scheme", "http");
                String userName = config.getProperty("userName");
                String password = config.getProperty("password");
                String[] ips = hostName.split(",");
                HttpHost[] host = new HttpHost[ips.length];
                for (int i = 0; i < ips.length; ++i) {
                    host[i] = new HttpHost(ips[i], port, scheme);
                }

                RestClientBuilder builder = RestClient.builder(host);
                // The callback runs while the RestHighLevelClient below builds its underlying
                // async HTTP client.
                builder.setHttpClientConfigCallback(new RestClientBuilder.HttpClientConfigCallback() {
                    public HttpAsyncClientBuilder customizeHttpClient(HttpAsyncClientBuilder httpAsyncClientBuilder) {
                        CredentialsProvider credentialsProvider = null;
                        // Credentials are installed only when both the user name and the password
                        // are non-empty; otherwise requests are sent without authentication.
                        if (StringUtils.isNotEmpty(userName) && StringUtils.isNotEmpty(password)) {
                            credentialsProvider = new BasicCredentialsProvider();
                            credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
                        }
                        if (credentialsProvider != null) {
                            // Turns off the cached auth scheme, so credentials are not sent
                            // preemptively and are supplied only after the server answers with an
                            // authentication challenge.
                            httpAsyncClientBuilder.disableAuthCaching();
                            httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                        }
                        IOReactorConfig ioReactorConfig = new IOReactorConfig();
                        // Four I/O threads serve all requests for this client.
                        ioReactorConfig.setIoThreadCount(4);
                        httpAsyncClientBuilder.setDefaultIOReactorConfig(ioReactorConfig);
                        // The factory appends "-thread-" and a counter, so log type "op" gives
                        // thread names such as "pool-op-elasticsearch--thread-1".
                        httpAsyncClientBuilder.setThreadFactory(new NamedThreadFactory("pool-" + logType + "-elasticsearch-"));
                        // At most 4 connections in total and 1 per host, so with two hosts at most
                        // two connections are open and concurrent requests to the same host wait
                        // in a queue.
                        httpAsyncClientBuilder.setMaxConnTotal(4);
                        httpAsyncClientBuilder.setMaxConnPerRoute(1);
                        return httpAsyncClientBuilder;
                    }
                });
                // The insert and the re-read both happen under the lock, so the returned client is
                // the one that is actually stored for the key.
                clientMap.putIfAbsent(key, new RestHighLevelClient(builder));
                restHighLevelClient = clientMap.get(key);
            }
            return restHighLevelClient;
        }
    }

    /**
     * Maps tenant property names to the keys getClient reads (host to hostname, passwd to
     * password, schema to scheme), leaving absent values unset so that getProperty defaults apply.
     * Returns null for null or empty tenant properties, which callers treat as having no client.
     */
    private Properties initConfig(String logType) {

        JSONObject properties = EsUtils.getTenantEsProperties(logType);
        if (properties != null && properties.size() > 0) {
            Properties cfg = new Properties();
            putIfNotNull(cfg, "hostname", properties.getString("host"));
            putIfNotNull(cfg, "port", properties.getString("port"));
            putIfNotNull(cfg, "userName", properties.getString("userName"));
            putIfNotNull(cfg, "password", properties.getString("passwd"));
            putIfNotNull(cfg, "scheme", properties.getString("schema"));
            return cfg;
        }
        return null;
    }

    /**
     * Properties is a Hashtable and throws NullPointerException on null values, so missing tenant
     * values are skipped instead of stored.
     */
    private static void putIfNotNull(Properties cfg, String key, String value) {
        if (value != null) {
            cfg.put(key, value);
        }
    }

    /**
     * Returns false when the index is missing and also when the check cannot run (no client, or an
     * IOException), so callers cannot tell these cases apart; failures are only logged.
     */
    public boolean indexExist(String index, String logType) {
        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}]获取index时client为空", EnumBDLogType.getDescriByType(logType));
            return false;
        }
        boolean exists = false;
        GetIndexRequest getIndexRequest = new GetIndexRequest(index);
        getIndexRequest.humanReadable(true);
        try {
            exists = restHighLevelClient.indices().exists(getIndexRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            logger.error("[{}]判断Elasticsearch环境 index 是否存在异常", EnumBDLogType.getDescriByType(logType), e);
        }
        return exists;
    }

    /**
     * Builds the mapping that createIndex applies to every index. Codes such as id, appId,
     * clientType and hasGendiff are keyword fields for exact matching, and numeric identifiers are
     * long. Names, descriptions and the before and after data are text fields analysed with the
     * standard analyzer at both index time and search time. The three date fields accept either
     * epoch milliseconds or "yyyy-MM-dd HH:mm:ss" strings. clientIp names no analyzer, so the
     * index default applies to it.
     */
    public XContentBuilder mapping() throws IOException {
        XContentBuilder builder = XContentFactory.jsonBuilder();
        builder.startObject()
            .startObject("properties")
                .startObject("id").field("type", "keyword").endObject()
                .startObject("busiFrom").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("cloudId").field("type", "long").endObject()
                .startObject("cloudName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("appId").field("type", "keyword").endObject()
                .startObject("appName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("formIdentity").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("formName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("permItemId").field("type", "long").endObject()
                .startObject("permItemName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("op").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("opbtn").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("interfaceMethod").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("opItemId").field("type", "long").endObject()
                .startObject("opItemName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("preData").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("afterData").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("diffContent").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("operId").field("type", "long").endObject()
                .startObject("operName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("operOrgId").field("type", "long").endObject()
                .startObject("operOrgName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("operTime").field("type", "date").field("format", "epoch_millis||yyyy-MM-dd HH:mm:ss").endObject()
                .startObject("opDesc").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("clientType").field("type", "keyword").endObject()
                .startObject("clientIp").field("type", "text").endObject()
                .startObject("clientName").field("type", "text").field("analyzer", "standard").field("search_analyzer", "standard").endObject()
                .startObject("createTime").field("type", "date").field("format", "epoch_millis||yyyy-MM-dd HH:mm:ss").endObject()
                .startObject("hasGendiff").field("type", "keyword").endObject()
                .startObject("filingTime").field("type", "date").field("format", "epoch_millis||yyyy-MM-dd HH:mm:ss").endObject()
            .endObject()
        .endObject();

        return builder;
    }

    /**
     * Creates the index with shard and replica settings and the fixed mapping. Returns false for
     * an empty log type or index, when there is no client or config, or when neither
     * acknowledgement flag is set; an IOException from the create call propagates to the caller.
     */
    public boolean createIndex(String index, String logType) throws IOException {
        if (StringUtils.isEmpty(logType)) {
            logger.error("[{}]创建index时logType为空", EnumBDLogType.getDescriByType(logType));
            return false;
        }
        if (StringUtils.isEmpty(index)) {
            logger.error("[{}]创建index时index为空", EnumBDLogType.getDescriByType(logType));
            return false;
        }
        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}]创建index时client为空", EnumBDLogType.getDescriByType(logType));
            return false;
        }
        // Tenant properties are read again here for the index settings; the shard count defaults
        // to 5 and the replica count to 1 when the property is absent.
        Properties config = initConfig(logType);
        if (config == null) {
            return false;
        }
        int numberOfShards = Integer.parseInt(config.getProperty("number_of_shards", "5"));
        int numberOfReplicas = Integer.parseInt(config.getProperty("number_of_replicas", "1"));
        CreateIndexRequest request = new CreateIndexRequest(index);
        request.settings(Settings.builder().put("index.number_of_shards", numberOfShards).put("index.number_of_replicas", numberOfReplicas));
        request.mapping(mapping());
        CreateIndexResponse response = restHighLevelClient.indices().create(request, RequestOptions.DEFAULT);
        boolean acknowledged = response.isAcknowledged();
        boolean shardsAcknowledged = response.isShardsAcknowledged();
        // Either flag counts as success: acknowledged means the cluster accepted the index, and
        // shardsAcknowledged means the required shard copies started before the timeout.
        if (acknowledged || shardsAcknowledged) {
            logger.info("[{}]创建索引成功！索引名称为:[{}]", EnumBDLogType.getDescriByType(logType), index);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Stores records in the index, using each record's "id" value, turned into a string, as the
     * document id, so a record whose id already exists replaces that document. Returns the HTTP
     * status code of the response, or -1 for an empty index name, no client, or an empty record
     * list; an IOException propagates to the caller.
     */
    public int batchSave(List<Map<String, Object>> records, String index, String logType) throws IOException {

        String logTypeDesc = EnumBDLogType.getDescriByType(logType);
        if (StringUtils.isEmpty(index)) {
            logger.error("[{}], 数据批量保存时index为空", logTypeDesc);
            return -1;
        }

        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}], 数据批量保存时client为空", logTypeDesc);
            return -1;
        }

        // Two or more records go out in one bulk request, while a single record uses a plain index
        // call.
        if (records.size() > 1) {
            BulkRequest bulkRequest = new BulkRequest();
            for (Map<String, Object> record : records) {
                IndexRequest request = new IndexRequest(index, "_doc", String.valueOf(record.get("id")));
                request.source(record);
                bulkRequest.add(request);
            }
            BulkResponse responses = restHighLevelClient.bulk(bulkRequest, RequestOptions.DEFAULT);
            return responses.status().getStatus();
        } else if (records.size() == 1) {
            Map<String, Object> record = records.get(0);
            IndexRequest indexRequest = new IndexRequest(index, "_doc", String.valueOf(record.get("id")));
            indexRequest.source(record);
            IndexResponse response = restHighLevelClient.index(indexRequest, RequestOptions.DEFAULT);
            return response.status().getStatus();
        }
        return -1;
    }

    /**
     * Runs a search over one or more indices, driven by the condition map. The map holds "search"
     * (a list of field and value conditions), an optional "opTime" String array of start and end,
     * "limit" for the page size, and optional "searchAfter" sort values. Returns the hits, or null
     * for an empty index name, no client, or a status other than OK; an IOException propagates to
     * the caller.
     */
    public SearchHits search(Map<String, Object> condition, String index, String logType) throws IOException {

        long start = System.currentTimeMillis();
        String logTypeDesc = EnumBDLogType.getDescriByType(logType);

        if (StringUtils.isEmpty(index)) {
            logger.error("[{}], 日志查询，index 为空", logTypeDesc);
            return null;
        }

	    RestHighLevelClient restHighLevelClient = getClient(logType);
	    if (restHighLevelClient == null) {
	        logger.info("[{}], 数据查询时client为空", logTypeDesc);
	        return null;
        }

        // A comma list such as "a,b" searches both indices in one request.
        String[] indices = index.split(",");
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(indices);
        searchRequest.types("_doc");
        SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQueryBuilder = new BoolQueryBuilder();

        List<Map<String, Object>> search = (List) condition.get("search");

        handleQueryBuilder(boolQueryBuilder, search);

        // without an explicit time range, only records up to now are returned
        if (!condition.containsKey("opTime")) {
            boolQueryBuilder.filter(QueryBuilders.rangeQuery("opTime")
                    .lte(TimeUtils.formatTime(LocalDateTime.now()))
            );
        } else {
            // The array is read as {start, end}; both are parsed with the "yyyy-MM-dd HH:mm:ss"
            // pattern, and both bounds are inclusive.
            String[] opTime = (String[]) condition.get("opTime");
            String startTime = opTime[0];
            String endTime = opTime[1];
            boolQueryBuilder.filter(QueryBuilders.rangeQuery("opTime")
                    .gte(TimeUtils.getTimeStamp(startTime, "yyyy-MM-dd HH:mm:ss"))
                    .lte(TimeUtils.getTimeStamp(endTime, "yyyy-MM-dd HH:mm:ss"))
            );
        }
        searchSourceBuilder.query(boolQueryBuilder);
        // Offset stays 0 because paging relies on searchAfter rather than on from.
        searchSourceBuilder.from(0);
        Integer size = Integer.parseInt(String.valueOf(condition.get("limit")));
        // Makes the total hit count exact instead of capped, which matters for the getTotalHits
        // value logged below and returned in the hits.
        searchSourceBuilder.trackTotalHits(true);
        searchSourceBuilder.size(size);
        searchSourceBuilder.sort("opTime", SortOrder.DESC);
        // Each hit returns only these source fields; all others are left out.
        searchSourceBuilder.fetchSource(new String[]{"orgName","clientName","userName",
                "bizObjName", "number", "clientType", "opTime", "opName", "clientIp",
                "bizAppName", "opDescription", "account"}, null);
        // paging continues after the sort values of the previous page
        Object[] searchAfter = (Object[]) condition.get("searchAfter");
        // The values must follow the sort set above (opTime descending), usually the sort values
        // of the last hit of the previous page; the first page passes none.
        if (searchAfter != null && searchAfter.length > 0) {
            searchSourceBuilder.searchAfter(searchAfter);
        }
        searchRequest.source(searchSourceBuilder);
        SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
        // Logs both the wall time, which includes client lookup and network, and the server-side
        // took time.
        logger.info("[{}]elasticsearch数据查询花费时长：{} ,took:{},匹配数据:{}", logTypeDesc
                , (System.currentTimeMillis() - start), searchResponse.getTook().getMillis(), searchResponse.getHits().getTotalHits());
        if (searchResponse.status() == RestStatus.OK) {
            return searchResponse.getHits();
        }
        return null;
    }

    /**
     * Closes the client for the current account and log type and removes it from the cache, so the
     * next getClient call builds a new one. The lookup goes through getClient, so when nothing is
     * cached but config exists, a client is built and then closed.
     */
    public void close(String logType) throws IOException {
        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient != null) {
            restHighLevelClient.close();
            String accountId = RequestContext.get().getAccountId();
            String key = accountId + logType;
            clientMap.remove(key);
        }
    }

    /**
     * Returns the primary store size of the index in KB, rounded half-up to two decimals, or -1
     * for an empty index name, no client, or any error. Example: size_in_bytes 1536 gives 1536 /
     * 1024 = 1.50; 1000 gives 0.9765625, rounded to 0.98.
     */
    public double getIndexCapacity(String index, String logType) {
        String logTypeDesc = EnumBDLogType.getDescriByType(logType);
        if (StringUtils.isEmpty(index)) {
            logger.error("[{}], 数据查询index容量时index为空", logTypeDesc);
            return -1;
        }

        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}], 数据查询index容量时client为空", logTypeDesc);
            return -1;
        }

        double size = -1;
        try {
            // Uses the low-level client and reads the _stats JSON as plain maps; "_all.primaries"
            // sums the matched indices over primary shards only, leaving replicas out.
            Request request = new Request("GET", index + "/_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();

            Map<String, Object> jsonMap = mapper.readValue(response.getEntity().getContent(), Map.class);
            Map<String, Object> all = (Map)jsonMap.get("_all");
            Map<String, Object> primaries = (Map)all.get("primaries");
            Map<String, Object> store = (Map)primaries.get("store");

            // Going through String.valueOf works whether Jackson parsed the number as an Integer
            // or a Long.
            long capacity = Long.parseLong(String.valueOf(store.get("size_in_bytes")));

            BigDecimal capacityBytes = new BigDecimal(capacity);
            BigDecimal kilobyteDivisor = new BigDecimal(1024);

            // size of the primary store in KB
            size = capacityBytes.divide(kilobyteDivisor, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } catch (Exception e) {
            // Any missing key along the _all/primaries/store path throws inside the try and ends
            // here, so the result stays -1.
            logger.error("[{}], 查询index容量异常：", logTypeDesc, e);
        }
        return size;
    }

    /**
     * Returns the whole parsed _stats response for the index as nested maps, or null for an empty
     * index name, no client, or any error.
     */
    public Map<String, Object> getIndexStats(String index, String logType) {
        String logTypeDesc = EnumBDLogType.getDescriByType(logType);
        if (StringUtils.isEmpty(index)) {
            logger.error("[{}], 数据查询index状态时index为空", logTypeDesc);
            return null;
        }

        RestHighLevelClient restHighLevelClient = getClient(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}], 数据查询index状态时client为空", logTypeDesc);
            return null;
        }

        try {
            Request request = new Request("GET", index + "/_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(response.getEntity().getContent(), Map.class);
            return jsonMap;
        } catch (Exception e) {
            logger.error("[{}], 数据查询index状态时出现异常", logTypeDesc, e);
            return null;
        }
    }

    /**
     * Lists the name of every index reported by the cluster-wide _stats call, taken from the keys
     * of its "indices" object. Returns an empty set when there is no client or the call or parsing
     * fails.
     */
    public Set<String> getAllIndexInElasticsearch(String logType) {
        RestHighLevelClient restHighLevelClient = getClient(logType);
        String logTypeDesc = EnumBDLogType.getDescriByType(logType);
        if (restHighLevelClient == null) {
            logger.info("[{}], 数据查询index状态时client为空", logTypeDesc);
            return Collections.emptySet();
        }

        try {
            Request request = new Request("GET", "_stats");
            Response response = restHighLevelClient.getLowLevelClient().performRequest(request);
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> jsonMap = mapper.readValue(response.getEntity().getContent(), Map.class);
            Map<String, Object> indices = (Map)jsonMap.get("indices");
            return indices.keySet();
        } catch (Exception e) {
            logger.error("[{}], 数据查询所有index列表时出现异常", logTypeDesc, e);
            return Collections.emptySet();
        }
    }

    // each condition matches any of its values in any of its fields
    private void handleQueryBuilder(BoolQueryBuilder boolQueryBuilder, List<Map<String, Object>> condition) {
        // Each entry holds a "fieldName" list and a "value" list and becomes one bool query with a
        // match_phrase should clause for every field and value pair; for example, 2 fields and 2
        // values give 4 clauses. Entries are added as filters, so all of them must hold, while
        // within an entry a bool with only should clauses needs at least one match. Slop 0
        // requires the phrase terms to be adjacent and in order. A null or empty list adds
        // nothing.
        if(CollectionUtils.isNotEmpty(condition)) {
            for (int i = 0; i < condition.size(); i++) {
                Map temp = condition.get(i);
                List<String> fieldName = (List<String>) temp.get("fieldName");
                List<String> values = (List<String>) temp.get("value");
                BoolQueryBuilder tempQuery = new BoolQueryBuilder();
                for (int j = 0; j < fieldName.size(); j++) {
                    String key = fieldName.get(j);
                    for (String value : values) {
                        tempQuery.should(QueryBuilders.matchPhraseQuery(key, value).slop(0));
                    }
                }
                boolQueryBuilder.filter(tempQuery);
            }
        }
    }

    /**
     * Thread factory that names threads with its prefix, then "-thread-", then a counter starting
     * at 1.
     */
    static class NamedThreadFactory implements ThreadFactory {

        /**
         * Shared by every factory but consumed only by the no-argument constructor, which numbers
         * default pools 1, 2, and so on.
         */
        private static final AtomicInteger POOL_SEQ = new AtomicInteger(1);

        /**
         * Per-factory counter, so each client's threads are numbered from 1.
         */
        private final AtomicInteger mThreadNum = new AtomicInteger(1);

        private final String mPrefix;

        private final boolean mDaemo;

        private final ThreadGroup mGroup;

        public NamedThreadFactory() {
            this("pool-log-elasticsearch-" + POOL_SEQ.getAndIncrement(), false);
        }

        public NamedThreadFactory(String prefix) {
            this(prefix, false);
        }

        /**
         * daemo sets the daemon flag for every thread this factory creates.
         */
        public NamedThreadFactory(String prefix, boolean daemo) {
            mPrefix = prefix + "-thread-";
            mDaemo = daemo;
            SecurityManager s = System.getSecurityManager();
            // When a SecurityManager is installed, its thread group is used; otherwise threads
            // join the creating thread's group.
            mGroup = (s == null) ? Thread.currentThread().getThreadGroup() : s.getThreadGroup();
        }

        @Override
        public Thread newThread(Runnable runnable) {
            String name = mPrefix + mThreadNum.getAndIncrement();
            // A stack size of 0 lets the JVM use its default.
            Thread ret = new Thread(mGroup, runnable, name, 0);
            // getClient uses the prefix-only constructor, so its I/O threads are non-daemon and
            // keep the JVM running until the client is closed.
            ret.setDaemon(mDaemo);
            return ret;
        }

    }
}
