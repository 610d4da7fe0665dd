// Stand-in for the outside server Elasticsearch: on loopback, plain HTTP, the endpoints the log code calls (index exists and create, index and bulk, search, stats) over documents it keeps in memory.
package kd.bos.host;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Serves Elasticsearch-shaped HTTP answers from documents kept only in maps in memory, where
 * Elasticsearch keeps them in indices on disk. Mappings, analyzers and index settings are never
 * consulted, so every field is tokenized and compared by its stored value, whatever type
 * Elasticsearch would have mapped it to.
 */
public final class EsServer {
    /** index name -> id -> source */
    private final Map<String, Map<String, JSONObject>> indices = new ConcurrentHashMap<>();
    private final ServerSocket server;

    /** Plain HTTP/1.1 over a socket: the client also sends paths without a leading slash ("idx/_stats"), as the real server takes them. */
    private EsServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> serve(s), "es-stand-in-connection");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "es-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts the server on loopback; port 0 takes a free port. */
    public static EsServer start(int port) {
        try {
            return new EsServer(port);
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the Elasticsearch stand-in: " + e.getMessage(), e);
        }
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the stand-in on its own: java … kd.bos.host.EsServer [port, default 9200]. */
    public static void main(String[] args) throws InterruptedException {
        EsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 9200);
        System.out.println("Elasticsearch stand-in on " + s.server.getLocalSocketAddress());
        Thread.currentThread().join();
    }

    /** Answers the requests of one connection in turn until the client closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String requestLine;
            while ((requestLine = line(in)) != null && !requestLine.isEmpty()) {
                int length = 0;
                for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                    if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    }
                }
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                String[] r = requestLine.split(" ");
                String method = r[0];
                List<String> p = new ArrayList<>();
                for (String seg : r[1].split("\\?")[0].split("/")) {
                    if (!seg.isEmpty()) {
                        p.add(URLDecoder.decode(seg, StandardCharsets.UTF_8));
                    }
                }
                Object[] answer;
                try {
                    answer = route(method, p, body);
                } catch (RuntimeException e) {
                    answer = error(400, "parse_exception", String.valueOf(e.getMessage()), null);
                }
                byte[] content = "HEAD".equals(method) || answer[1] == null ? new byte[0] : JSON.toJSONBytes(answer[1], SerializerFeature.DisableCircularReferenceDetect);
                int status = (Integer) answer[0];
                String reason = status == 200 ? "OK" : status == 201 ? "Created" : status == 404 ? "Not Found" : "Bad Request";
                out.write(("HTTP/1.1 " + status + " " + reason + "\r\nX-Elastic-Product: Elasticsearch\r\n"
                        + "Content-Type: application/json; charset=UTF-8\r\nContent-Length: " + content.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(content);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.UTF_8);
    }

    /** {status, body} of a request. */
    private Object[] route(String method, List<String> p, String body) {
        String last = p.isEmpty() ? "" : p.get(p.size() - 1);
        if (p.isEmpty()) {
            return ok(obj("name", "es-stand-in", "cluster_name", "es-stand-in",
                    "cluster_uuid", "es-stand-in", "version", obj("number", "7.17.29", "build_flavor", "default", "build_type", "tar",
                    "build_hash", "stand-in", "build_date", "2025-06-19T00:00:00.000Z", "build_snapshot", false, "lucene_version", "8.11.3",
                    "minimum_wire_compatibility_version", "6.8.0", "minimum_index_compatibility_version", "6.0.0-beta1"),
                    "tagline", "You Know, for Search"));
        }
        if ("_bulk".equals(last)) {
            return bulk(p.size() > 1 ? p.get(0) : null, body);
        }
        if ("_search".equals(last)) {
            return search(p.get(0), JSON.parseObject(body.isEmpty() ? "{}" : body, Feature.OrderedField));
        }
        if ("_stats".equals(last)) {
            return stats(p.size() > 1 ? p.get(0) : null);
        }
        if (p.size() == 1 && "HEAD".equals(method)) {
            return new Object[] {indices.containsKey(p.get(0)) ? 200 : 404, null};
        }
        if (p.size() == 1 && "PUT".equals(method)) {
            // The request body is ignored, so mappings and settings sent when an index is created
            // have no effect here, unlike Elasticsearch, which applies them.
            if (indices.putIfAbsent(p.get(0), new ConcurrentHashMap<>()) != null) {
                return error(400, "resource_already_exists_exception", "index [" + p.get(0) + "] already exists", p.get(0));
            }
            return ok(obj("acknowledged", true, "shards_acknowledged", true, "index", p.get(0)));
        }
        if (p.size() == 3 && ("PUT".equals(method) || "POST".equals(method))) {
            JSONObject item = index(p.get(0), p.get(2), JSON.parseObject(body, Feature.OrderedField));
            return new Object[] {item.remove("status"), item};
        }
        return error(400, "illegal_argument_exception", "no handler for " + method + " /" + String.join("/", p), null);
    }

    private JSONObject index(String index, String id, JSONObject source) {
        // like the real server, a document for a missing index creates the index
        Map<String, JSONObject> docs = indices.computeIfAbsent(index, k -> new ConcurrentHashMap<>());
        boolean created = docs.put(id, source) == null;
        // _version stays 1 and _seq_no is the index's document count less one, so overwriting an
        // id repeats both values; Elasticsearch raises the version and the sequence number on
        // every write.
        return obj("_index", index, "_type", "_doc", "_id", id, "_version", 1, "result", created ? "created" : "updated",
                "_shards", obj("total", 1, "successful", 1, "failed", 0), "_seq_no", docs.size() - 1, "_primary_term", 1,
                "status", created ? 201 : 200);
    }

    private Object[] bulk(String defaultIndex, String body) {
        JSONArray items = new JSONArray();
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JSONObject action = JSON.parseObject(lines[i]);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            String index = meta.getString("_index") == null ? defaultIndex : meta.getString("_index");
            if (!"index".equals(op) && !"create".equals(op)) {
                throw new IllegalArgumentException("bulk action not supported: " + op);
            }
            // A create for an id that already exists overwrites the document and reports "updated"
            // here, while Elasticsearch fails that item with a 409 conflict. Update and delete
            // actions, which Elasticsearch accepts, throw here and turn the whole request into a
            // 400.
            items.add(obj(op, index(index, meta.getString("_id"), JSON.parseObject(lines[++i], Feature.OrderedField))));
        }
        return ok(obj("took", 1, "errors", false, "items", items));
    }

    private Object[] search(String names, JSONObject request) {
        List<JSONObject> hits = new ArrayList<>();
        for (String name : names.split(",")) {
            Map<String, JSONObject> docs = indices.get(name);
            if (docs == null) {
                return error(404, "index_not_found_exception", "no such index [" + name + "]", name);
            }
            for (Map.Entry<String, JSONObject> d : docs.entrySet()) {
                if (request.get("query") == null || matches(request.getJSONObject("query"), d.getValue())) {
                    // Every hit gets a null _score and max_score is null, whereas Elasticsearch
                    // computes relevance scores for queries that are not sorted.
                    hits.add(obj("_index", name, "_type", "_doc", "_id", d.getKey(), "_score", null, "_source", d.getValue()));
                }
            }
        }
        List<Object[]> sort = sortFields(request.get("sort"));
        for (JSONObject h : hits) {
            JSONArray values = new JSONArray();
            for (Object[] s : sort) {
                values.add(comparable(h.getJSONObject("_source").get((String) s[0])));
            }
            h.put("sort", values);
        }
        if (!sort.isEmpty()) {
            hits.sort((a, b) -> compareSort(sort, a.getJSONArray("sort"), b.getJSONArray("sort")));
        }
        JSONArray after = request.getJSONArray("search_after");
        if (after != null && !sort.isEmpty()) {
            List<Object> key = new ArrayList<>();
            for (Object v : after) {
                key.add(comparable(v));
            }
            hits.removeIf(h -> compareSort(sort, h.getJSONArray("sort"), key) <= 0);
        }
        int total = hits.size();
        int from = request.getIntValue("from");
        int size = request.containsKey("size") ? request.getIntValue("size") : 10;
        // total counts every match exactly, with relation "eq"; by default Elasticsearch stops
        // counting exactly at 10000 and then reports "gte". Elasticsearch also rejects from plus
        // size beyond 10000, which this code pages without limit.
        List<JSONObject> page = new ArrayList<>(hits.subList(Math.min(from, total), Math.min(from + size, total)));
        for (JSONObject h : page) {
            h.put("_source", filterSource(h.getJSONObject("_source"), request.get("_source")));
            if (sort.isEmpty()) {
                h.remove("sort");
            }
        }
        return ok(obj("took", 1, "timed_out", false, "_shards", obj("total", 1, "successful", 1, "skipped", 0, "failed", 0),
                "hits", obj("total", obj("value", total, "relation", "eq"), "max_score", null, "hits", page)));
    }

    private boolean matches(JSONObject query, JSONObject doc) {
        String type = query.keySet().iterator().next();
        JSONObject q = query.getJSONObject(type);
        switch (type) {
            case "match_all":
                return true;
            case "bool":
                for (String must : new String[] {"must", "filter"}) {
                    for (JSONObject c : clauses(q.get(must))) {
                        if (!matches(c, doc)) {
                            return false;
                        }
                    }
                }
                for (JSONObject c : clauses(q.get("must_not"))) {
                    if (matches(c, doc)) {
                        return false;
                    }
                }
                List<JSONObject> should = clauses(q.get("should"));
                boolean onlyShould = clauses(q.get("must")).isEmpty() && clauses(q.get("filter")).isEmpty();
                int min = q.containsKey("minimum_should_match") ? q.getIntValue("minimum_should_match") : onlyShould && !should.isEmpty() ? 1 : 0;
                int n = 0;
                for (JSONObject c : should) {
                    n += matches(c, doc) ? 1 : 0;
                }
                return n >= min;
            case "match_phrase":
                String field = q.keySet().iterator().next();
                Object spec = q.get(field);
                Object phrase = spec instanceof JSONObject ? ((JSONObject) spec).get("query") : spec;
                // Both the field and the phrase go through the same tokenizer whatever the field's
                // mapping, so a phrase also matches part of a keyword field, where Elasticsearch
                // would need the whole value.
                return containsPhrase(tokens(doc.get(field)), tokens(phrase));
            case "range":
                String rf = q.keySet().iterator().next();
                JSONObject r = q.getJSONObject(rf);
                Object v = comparable(doc.get(rf));
                if (v == null) {
                    return false;
                }
                Object lower = r.containsKey("gte") ? r.get("gte") : r.containsKey("gt") ? r.get("gt") : r.get("from");
                Object upper = r.containsKey("lte") ? r.get("lte") : r.containsKey("lt") ? r.get("lt") : r.get("to");
                boolean incLower = r.containsKey("gte") || (!r.containsKey("gt") && r.getBooleanValue("include_lower"));
                boolean incUpper = r.containsKey("lte") || (!r.containsKey("lt") && r.getBooleanValue("include_upper"));
                if (lower != null) {
                    int c = compare(v, comparable(lower));
                    if (c < 0 || (c == 0 && !incLower)) {
                        return false;
                    }
                }
                if (upper != null) {
                    int c = compare(v, comparable(upper));
                    return c < 0 || (c == 0 && incUpper);
                }
                return true;
            default:
                // Query types other than match_all, bool, match_phrase and range throw here and
                // reach the client as a 400 parse_exception through serve, while Elasticsearch
                // supports term, match, prefix, wildcard and many more.
                throw new IllegalArgumentException("query not supported: " + type);
        }
    }

    private static List<JSONObject> clauses(Object o) {
        List<JSONObject> l = new ArrayList<>();
        if (o instanceof JSONArray) {
            for (Object c : (JSONArray) o) {
                l.add((JSONObject) c);
            }
        } else if (o instanceof JSONObject) {
            l.add((JSONObject) o);
        }
        return l;
    }

    /** The standard analyzer's terms, near enough: lower-cased words, each CJK character a term of its own. */
    private static List<String> tokens(Object value) {
        List<String> t = new ArrayList<>();
        if (value == null) {
            return t;
        }
        StringBuilder w = new StringBuilder();
        for (char c : value.toString().toLowerCase(Locale.ROOT).toCharArray()) {
            boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !cjk) {
                w.append(c);
                continue;
            }
            if (w.length() > 0) {
                t.add(w.toString());
                w.setLength(0);
            }
            if (cjk) {
                t.add(String.valueOf(c));
            }
        }
        if (w.length() > 0) {
            t.add(w.toString());
        }
        return t;
    }

    private static boolean containsPhrase(List<String> text, List<String> phrase) {
        return !phrase.isEmpty() && java.util.Collections.indexOfSubList(text, phrase) >= 0;
    }

    /** Dates ("yyyy-MM-dd HH:mm:ss") and numbers compare as numbers, anything else as text. */
    private static Object comparable(Object v) {
        if (v == null || v instanceof Number) {
            return v == null ? null : ((Number) v).longValue() == ((Number) v).doubleValue() ? (Object) ((Number) v).longValue() : v;
        }
        String s = v.toString();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
            } catch (ParseException e) {
                return s;
            }
        }
        return s;
    }

    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return a.toString().compareTo(b.toString());
    }

    /** Each sort field with its direction: {name, descending}. */
    private static List<Object[]> sortFields(Object sort) {
        List<Object[]> l = new ArrayList<>();
        for (Object s : sort instanceof JSONArray ? (JSONArray) sort : sort == null ? List.of() : List.of(sort)) {
            if (s instanceof String) {
                l.add(new Object[] {s, false});
            } else {
                JSONObject o = (JSONObject) s;
                String name = o.keySet().iterator().next();
                Object spec = o.get(name);
                String order = spec instanceof JSONObject ? ((JSONObject) spec).getString("order") : String.valueOf(spec);
                l.add(new Object[] {name, "desc".equalsIgnoreCase(order)});
            }
        }
        return l;
    }

    /** Missing values sort last, in either direction. */
    private static int compareSort(List<Object[]> sort, List<Object> a, List<Object> b) {
        for (int i = 0; i < sort.size(); i++) {
            Object x = a.get(i);
            Object y = b.get(i);
            int c = x == null ? (y == null ? 0 : 1) : y == null ? -1 : (Boolean) sort.get(i)[1] ? compare(y, x) : compare(x, y);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static JSONObject filterSource(JSONObject source, Object spec) {
        JSONArray includes = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("includes")
                : spec instanceof JSONArray ? (JSONArray) spec : null;
        JSONArray excludes = spec instanceof JSONObject ? ((JSONObject) spec).getJSONArray("excludes") : null;
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : source.entrySet()) {
            // Only exact top-level field names are kept or dropped; Elasticsearch also takes
            // wildcard patterns and dotted paths in _source includes and excludes.
            if ((includes == null || includes.isEmpty() || includes.contains(e.getKey())) && (excludes == null || !excludes.contains(e.getKey()))) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    private Object[] stats(String names) {
        JSONObject per = new JSONObject(true);
        long allCount = 0;
        long allBytes = 0;
        for (String name : names == null ? new ArrayList<>(indices.keySet()) : List.of(names.split(","))) {
            Map<String, JSONObject> docs = indices.get(name);
            if (docs == null) {
                return error(404, "index_not_found_exception", "no such index [" + name + "]", name);
            }
            long bytes = 0;
            for (JSONObject d : docs.values()) {
                // The store size here is the total length of each document's source as JSON bytes,
                // not the on-disk size that Elasticsearch reports.
                bytes += JSON.toJSONBytes(d).length;
            }
            allCount += docs.size();
            allBytes += bytes;
            JSONObject part = obj("docs", obj("count", docs.size(), "deleted", 0), "store", obj("size_in_bytes", bytes));
            per.put(name, obj("uuid", name, "primaries", part, "total", part));
        }
        JSONObject all = obj("docs", obj("count", allCount, "deleted", 0), "store", obj("size_in_bytes", allBytes));
        return ok(obj("_shards", obj("total", per.size(), "successful", per.size(), "failed", 0),
                "_all", obj("primaries", all, "total", all), "indices", per));
    }

    private static Object[] ok(Object body) {
        return new Object[] {200, body};
    }

    private static Object[] error(int status, String type, String reason, String index) {
        JSONObject cause = obj("type", type, "reason", reason);
        if (index != null) {
            cause.put("index", index);
        }
        JSONObject err = new JSONObject(true);
        err.put("root_cause", List.of(cause));
        err.putAll(cause);
        return new Object[] {status, obj("error", err, "status", status)};
    }

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }
}
