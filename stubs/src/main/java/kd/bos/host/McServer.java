// Stand-in for the tenant management centre (an outside server): a loopback HTTP server that logs in, keeps the gray-release strategies, app groups and gray users it is sent, and answers with them.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The management centre's endpoints the parts call, on 127.0.0.1 at a free port; {@link #start()} points the
 * setting {@code mc.server.url} at it unless the setting already names a server. Registered as the service
 * "McServer" so that the console and the tests can seed its app groups and read what it holds.
 */
public class McServer {
    private static HttpServer server;
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** cluster number -> product number -> app id -> app group (version) */
    private static final Map<String, Map<String, Map<String, String>>> APP_GROUPS = new ConcurrentHashMap<>();
    /** data centre id -> product number -> strategy (appIds, appGroup, prodNum, users) */
    private static final Map<String, Map<String, Map<String, Object>>> STRATEGIES = new ConcurrentHashMap<>();
    /** account id -> gray user ids */
    private static final Map<String, List<String>> GRAY_USERS = new ConcurrentHashMap<>();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("management centre stand-in cannot start", e);
        }
        server.createContext("/api/upgradeLogin.do", ex -> handle(ex, false, body -> login()));
        server.createContext("/kapi/app/mc/upgradeGrayStrategy", ex -> handle(ex, true, McServer::upgradeGrayStrategy));
        server.createContext("/kapi/app/mc/getGrayAppGroup", ex -> handle(ex, true, McServer::getGrayAppGroup));
        server.createContext("/kapi/app/mc/updateGrayUserInfo", ex -> handle(ex, true, McServer::updateGrayUserInfo));
        // the tenant's licence: the centre holds none and refuses both the update and the download
        server.createContext("/kapi/app/mc/updateLicensefromEASCloud", McServer::refuseLicence);
        server.createContext("/kapi/app/mc/getlicensebytenantid", McServer::refuseLicence);
        server.start();
        if (System.getProperty("mc.server.url") == null) {
            System.setProperty("mc.server.url", "http://127.0.0.1:" + server.getAddress().getPort());
        }
    }

    /** Forgets what it was sent. */
    public static void clear() {
        TOKENS.clear();
        APP_GROUPS.clear();
        STRATEGIES.clear();
        GRAY_USERS.clear();
    }

    private interface Handler {
        Object handle(JSONObject body);
    }

    private static void handle(HttpExchange ex, boolean needToken, Handler h) throws IOException {
        JSONObject resp = new JSONObject(true);
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String token = ex.getRequestHeaders().getFirst("access_token");
            if (needToken && (token == null || !TOKENS.contains(token))) {
                resp.put("success", false);
                resp.put("message", "invalid access_token");
            } else {
                JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
                Object data = h.handle(body);
                if (needToken) {
                    resp.put("success", true);
                } else {
                    resp.put("state", "success");
                }
                resp.put("data", data);
            }
        } catch (RuntimeException e) {
            resp.put("success", false);
            resp.put("state", "error");
            resp.put("errorMsg", e.getMessage());
            resp.put("message", e.getMessage());
        }
        byte[] bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers a licence call with errorcode 403 (not the success code 100): no licence is given here. */
    private static void refuseLicence(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        JSONObject resp = new JSONObject(true);
        resp.put("errorcode", 403);
        resp.put("description", "refused: the management centre stand-in holds no licence");
        byte[] bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Object login() {
        String token = UUID.randomUUID().toString();
        TOKENS.add(token);
        JSONObject data = new JSONObject();
        data.put("access_token", token);
        return data;
    }

    /** Keeps each strategy sent, by data centre and product; one sent without users stops the gray release of its users. */
    private static Object upgradeGrayStrategy(JSONObject body) {
        String dc = require(body, "datacenterId");
        JSONArray data = body.getJSONArray("data");
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("data is empty");
        }
        Map<String, Map<String, Object>> byProd = STRATEGIES.computeIfAbsent(dc, k -> new ConcurrentHashMap<>());
        for (int i = 0; i < data.size(); i++) {
            JSONObject d = data.getJSONObject(i);
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("prodNum", require(d, "prodNum"));
            s.put("appIds", d.getString("appIds"));
            s.put("appGroup", require(d, "appGroup"));
            JSONArray users = d.getJSONArray("users");
            s.put("users", users == null ? new ArrayList<String>() : users.toJavaList(String.class));
            byProd.put(d.getString("prodNum"), s);
        }
        return null;
    }

    private static Object getGrayAppGroup(JSONObject body) {
        String cluster = require(body, "clusterNumber");
        return APP_GROUPS.getOrDefault(cluster, new LinkedHashMap<>());
    }

    private static Object updateGrayUserInfo(JSONObject body) {
        JSONArray users = body.getJSONArray("userList");
        if (users == null) {
            throw new IllegalArgumentException("userList is empty");
        }
        GRAY_USERS.put(String.valueOf(body.getString("accountId")), users.toJavaList(String.class));
        return null;
    }

    private static String require(JSONObject o, String key) {
        String v = o.getString(key);
        if (v == null || v.isEmpty()) {
            throw new IllegalArgumentException(key + " is empty");
        }
        return v;
    }

    // ---- the service "McServer": seeding and reading the stand-in from the console and the tests ----

    /** Sets the apps (app id -> app group) of a product in a cluster's gray app groups. */
    public void putGrayAppGroup(String clusterNumber, String prodNum, Map<String, String> apps) {
        APP_GROUPS.computeIfAbsent(clusterNumber, k -> new ConcurrentHashMap<>()).put(prodNum, new LinkedHashMap<>(apps));
    }

    /** The strategies it holds: data centre id -> product number -> strategy. */
    public Map<String, Map<String, Map<String, Object>>> strategies() {
        return STRATEGIES;
    }

    /** The gray users it holds: account id -> user ids. */
    public Map<String, List<String>> grayUsers() {
        return GRAY_USERS;
    }
}
