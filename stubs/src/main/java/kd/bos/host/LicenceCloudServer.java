// Stand-in for the licence cloud (an outside server): a loopback HTTP server that refuses every call — no code, sync, activation or licence is ever given here.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The licence cloud's endpoints the parts call (account verification codes, registered-user sync and
 * its results, licence download), on 127.0.0.1 at a free port; {@link #start()} points the setting
 * {@code cloud.server.url} at it unless the setting already names a server. Every call is refused:
 * JSON calls get errcode 40301 and the reason, the licence download gets HTTP 403. The paths asked
 * are kept so that the tests can see which calls reached it.
 */
public class LicenceCloudServer {
    /** errcode of every answer. */
    public static final int REFUSED = 40301;

    private static HttpServer server;
    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    public static synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException e) {
            throw new IllegalStateException("licence cloud stand-in cannot start", e);
        }
        server.createContext("/", LicenceCloudServer::refuse);
        server.start();
        if (System.getProperty("cloud.server.url") == null) {
            System.setProperty("cloud.server.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        }
    }

    private static void refuse(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        CALLS.add(path);
        ex.getRequestBody().readAllBytes();
        byte[] bytes;
        if (path.contains("/licence/download")) {
            bytes = "licence refused".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
            ex.sendResponseHeaders(403, bytes.length);
        } else {
            JSONObject resp = new JSONObject(true);
            resp.put("errcode", REFUSED);
            resp.put("description", "refused: no licence is given by the licence cloud stand-in");
            bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
            ex.sendResponseHeaders(200, bytes.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The paths called since start (or the last clear). */
    public static List<String> calls() {
        return CALLS;
    }

    public static void clear() {
        CALLS.clear();
    }
}
