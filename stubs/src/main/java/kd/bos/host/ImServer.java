// Stand-in for the outside servers of DingTalk, WeCom and WeLink: a server on loopback that keeps each platform's users, synced by the apps it opened.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ImServer {
    private static final String BASE_APP_ID = "83bfebc8000037ac";
    private static HttpServer server;
    /** platform -> appkey -> secret of the apps opened */
    private static final Map<String, Map<String, String>> APPS = new ConcurrentHashMap<>();
    /** platform -> userid -> the user as last synced */
    private static final Map<String, Map<String, Map<String, Object>>> USERS = new ConcurrentHashMap<>();

    private static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("IM stand-in cannot start", e);
            }
            server.createContext("/", ImServer::exchange);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** POST /&lt;platform&gt;/user/sync {appkey, secret, data: [{userid, name, mobile, email}]}: adds or updates the users. */
    private static void exchange(HttpExchange ex) throws IOException {
        JSONObject resp = new JSONObject();
        String[] parts = ex.getRequestURI().getPath().split("/");
        String platform = parts.length > 1 ? parts[1] : "";
        try (InputStream in = ex.getRequestBody()) {
            JSONObject body = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String secret = APPS.getOrDefault(platform, new ConcurrentHashMap<>()).get(String.valueOf(body.get("appkey")));
            if (!ex.getRequestURI().getPath().endsWith("/user/sync")) {
                resp.put("errcode", 404);
                resp.put("errmsg", "no such api");
            } else if (secret == null || !secret.equals(body.getString("secret"))) {
                resp.put("errcode", 40001);
                resp.put("errmsg", "invalid appkey or secret");
            } else {
                Map<String, Map<String, Object>> users = USERS.computeIfAbsent(platform, k -> new ConcurrentHashMap<>());
                int count = 0;
                for (Object o : body.getJSONArray("data")) {
                    JSONObject u = (JSONObject) o;
                    users.put(u.getString("userid"), u);
                    count++;
                }
                resp.put("errcode", 0);
                resp.put("errmsg", "ok");
                resp.put("count", count);
            }
        } catch (RuntimeException e) {
            resp.put("errcode", 500);
            resp.put("errmsg", String.valueOf(e.getMessage()));
        }
        byte[] bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- the service "ImServer" ----

    /**
     * Starts the server, opens an app of the platform (dingtalk, wxqyh, welink) with a new key and secret, points the
     * setting &lt;platform&gt;.server.url at it and writes the key and secret (&lt;platform&gt;appkey, &lt;platform&gt;secret)
     * and the platform's switch (isenableding, isenablewxqyh, isenablewelink) into the base-service parameters. Returns the key.
     */
    public String open(String platform) {
        String url = start() + "/" + platform;
        String appkey = UUID.randomUUID().toString().replace("-", "");
        String secret = UUID.randomUUID().toString().replace("-", "");
        APPS.computeIfAbsent(platform, k -> new ConcurrentHashMap<>()).put(appkey, secret);
        System.setProperty(platform + ".server.url", url);
        String data = DB.query(DBRoute.basedata, "SELECT fdata FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {BASE_APP_ID, 100000L, 0L}, rs -> rs.next() ? rs.getString(1) : null);
        JSONObject params = data == null ? new JSONObject() : JSON.parseObject(data);
        params.put(platform + "appkey", appkey);
        params.put(platform + "secret", secret);
        params.put("dingtalk".equals(platform) ? "isenableding" : "isenable" + platform, "true");
        DB.execute(DBRoute.basedata, "DELETE FROM t_bas_sysparameter WHERE fappid = ? AND forgid = ? AND factbookid = ?",
                new Object[] {BASE_APP_ID, 100000L, 0L});
        DB.execute(DBRoute.basedata, "INSERT INTO t_bas_sysparameter (fid, fappid, fviewtype, forgid, factbookid, fdata) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] {UUID.randomUUID().toString(), BASE_APP_ID, "15", 100000L, 0L, params.toJSONString()});
        return appkey;
    }

    /** The users of the platform as synced. */
    public List<Map<String, Object>> users(String platform) {
        return new ArrayList<>(USERS.getOrDefault(platform, new ConcurrentHashMap<>()).values());
    }

    /** Forgets every platform's users. */
    public static void clear() {
        USERS.clear();
    }
}
