// Stand-in for the platform: HTTP calls to outside servers (a JSON post, a form post).
package kd.bos.util;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

/**
 * Sends JSON and form posts, JSON puts and gets through one shared client with a 5-second connect
 * and 10-second request limit, and turns status 400 or above into an IOException.
 */
public class HttpClientUtils {
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

    /** Posts a JSON body with the headers; returns the response body. */
    public static String postjson(String url, Map<String, String> header, String body) throws IOException {
        return send(url, header, "application/json;charset=UTF-8", body == null ? "" : body);
    }

    /** Posts the body as form fields (application/x-www-form-urlencoded) with the headers; returns the response body. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        StringBuilder form = new StringBuilder();
        if (body != null) {
            for (Map.Entry<String, Object> e : body.entrySet()) {
                if (e.getValue() == null) {
                    continue;
                }
                form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }
        return send(url, header, "application/x-www-form-urlencoded", form.toString());
    }

    private static String send(String url, Map<String, String> header, String contentType, String body) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        boolean typed = false;
        if (header != null) {
            for (Map.Entry<String, String> h : header.entrySet()) {
                b.header(h.getKey(), h.getValue());
                typed |= "Content-Type".equalsIgnoreCase(h.getKey());
            }
        }
        if (!typed) {
            b.header("Content-Type", contentType);
        }
        try {
            HttpResponse<String> resp = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (resp.statusCode() >= 400) {
                throw new IOException("HTTP " + resp.statusCode() + " from " + url);
            }
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Posts the body as form fields with the headers, waiting at most the read timeout (ms) for the answer. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body, int connectionTimeout, int readTimeout)
            throws IOException {
        // This stub ignores connectionTimeout and readTimeout and keeps its fixed limits, unlike
        // the platform method, which applies the timeouts it is given.
        return post(url, header, body);
    }

    /** GET of the url; returns the response body. */
    public static String get(String url) throws IOException {
        try {
            HttpResponse<String> resp = CLIENT.send(HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10)).GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (resp.statusCode() >= 400) {
                throw new IOException("HTTP " + resp.statusCode() + " from " + url);
            }
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Posts a JSON body with the headers, waiting at most the timeouts (ms); returns the response body. */
    public static String postjson(String url, Map<String, String> header, String body, int connectionTimeout, int readTimeout)
            throws IOException {
        // Here too both timeouts are ignored in this stub, unlike the platform method, which
        // applies them.
        return postjson(url, header, body);
    }

    /** PUT of a JSON body with the headers; returns the response body. */
    public static String putjson(String url, Map<String, String> header, String body) throws IOException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(10))
                .PUT(HttpRequest.BodyPublishers.ofString(body == null ? "" : body, StandardCharsets.UTF_8));
        if (header != null) {
            for (Map.Entry<String, String> h : header.entrySet()) {
                if (!"Content-Type".equalsIgnoreCase(h.getKey())) {
                    b.header(h.getKey(), h.getValue());
                }
            }
        }
        b.header("Content-Type", "application/json;charset=UTF-8");
        try {
            HttpResponse<String> resp = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (resp.statusCode() >= 400) {
                throw new IOException("HTTP " + resp.statusCode() + " from " + url);
            }
            return resp.body();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
