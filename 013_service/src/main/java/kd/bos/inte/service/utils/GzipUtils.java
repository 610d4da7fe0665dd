package kd.bos.inte.service.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * Reads the payloads that callers send gzipped and then Base64-encoded.
 */
public class GzipUtils {

    private GzipUtils() {
    }

    /**
     * Decodes the Base64 text, gunzips the bytes and decodes them with the given charset.
     * A null or empty input is returned as it is.
     */
    public static String uncompress(String data, String charset) {
        if (data == null || data.isEmpty()) {
            return data;
        }
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped text is accepted; malformed Base64 still throws IllegalArgumentException before
        // any stream is opened.
        byte[] compressed = Base64.getMimeDecoder().decode(data);
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Charset.forName throws for a null or unknown charset name, after the bytes have
            // already been read.
            return new String(out.toByteArray(), Charset.forName(charset));
        } catch (IOException e) {
            // Bytes that are not gzip, or that are cut short, end up here as an unchecked
            // exception.
            throw new UncheckedIOException("gzip data cannot be read", e);
        }
    }
}
