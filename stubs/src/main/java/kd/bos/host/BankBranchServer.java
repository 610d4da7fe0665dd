// Stand-in for the bank-branch download server: on loopback it serves the bank-branch list (t_host_bebank_download) as a GBK tab-separated file.
package kd.bos.host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The list file has a header row and one row a branch: union number, bank category, province, city, district,
 * branch name, address. start() points the public parameters bebankloadurl and bebankloadurl_public at it.
 */
public class BankBranchServer {
    private static HttpServer server;

    /** Starts the server (once) and points the parameters at it; its download address. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/eb_cloud_cnaps/download", exchange -> {
                byte[] body = file().getBytes(Charset.forName("GBK"));
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=GBK");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
            server.setExecutor(null);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/eb_cloud_cnaps/download?for=eb";
        String data = "{\"bebankloadurl\":\"" + url + "\",\"bebankloadurl_public\":\"" + url + "\"}";
        DB.execute(DBRoute.basedata, "DELETE FROM t_bas_sysparameter WHERE fsubsystem = ?", new Object[] {"public"});
        DB.execute(DBRoute.basedata, "INSERT INTO t_bas_sysparameter (fid, fsubsystem, fdata) VALUES (?, ?, ?)",
                new Object[] {String.valueOf(DB.genGlobalLongId()), "public", data});
        return url;
    }

    /** The list as the server sends it. */
    static String file() {
        List<String> lines = DB.query(DBRoute.basedata,
                "SELECT funionnumber, fbankcatename, fprovince, fcity, fdistrict, fname, faddress FROM t_host_bebank_download ORDER BY funionnumber",
                null, rs -> {
                    List<String> l = new ArrayList<>();
                    while (rs.next()) {
                        StringBuilder sb = new StringBuilder();
                        for (int i = 1; i <= 7; i++) {
                            sb.append(i > 1 ? "\t" : "").append(rs.getString(i) == null ? "" : rs.getString(i));
                        }
                        l.add(sb.toString());
                    }
                    return l;
                });
        StringBuilder sb = new StringBuilder("\"联行号\"\t\"银行类别\"\t\"省份\"\t\"城市\"\t\"区县\"\t\"行名\"\t\"地址\"\n");
        for (String l : lines) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }
}
