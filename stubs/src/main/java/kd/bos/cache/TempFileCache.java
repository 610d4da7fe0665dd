// Stand-in for the platform: the temporary file cache; files are kept in memory and reached by the URL it hands out.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    /** Keeps the data (for the timeout, in seconds) and returns the URL that downloads it. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        // The timeout is ignored here: the file stays until clear, unlike the platform, which
        // drops it after the timeout.
        String id = UUID.randomUUID().toString();
        byte[] copy = data.clone();
        files.put(id, copy);
        names.put(id, name);
        return "tempfile/download.do?configKey=redis.serversForCache&id=" + id;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(id(url));
        if (data == null) {
            throw new IllegalArgumentException("no temporary file at " + url);
        }
        return new ByteArrayInputStream(data);
    }

    /** The name the file was saved under, or null. */
    public String getName(String url) {
        return names.get(id(url));
    }

    private static String id(String url) {
        int i = url.indexOf("id=");
        String id = i < 0 ? url : url.substring(i + 3);
        int amp = id.indexOf('&');
        return amp < 0 ? id : id.substring(0, amp);
    }

    public void clear() {
        files.clear();
        names.clear();
    }

    /** Keeps the stream's data and returns the URL that downloads it. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            byte[] data = in.readAllBytes();
            return saveAsUrl(name, data, data.length);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
