// Stand-in for the platform: the attachment file service over a folder of this machine (the setting kdhost.file.dir, else the temp folder); a url is a path below it.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {

    static Path root() {
        return Paths.get(System.getProperty("kdhost.file.dir", System.getProperty("java.io.tmpdir")));
    }

    /** Writes the stored file at the url to the stream. */
    public void download(String url, OutputStream out, String userAgent) {
        Path p = root().resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
        if (!p.startsWith(root().normalize())) {
            throw new IllegalArgumentException("not a file of the file service: " + url);
        }
        try {
            out.write(Files.readAllBytes(p));
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + url, e);
        }
    }

    /** Stores the item's content at its path (the stream is read to its end and closed); returns the path, its url. */
    public String upload(FileItem item) {
        String url = item.getPath();
        Path p = root().resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
        for (int n = 1; item.isCreateNewFileWhenExists() && Files.exists(p); n++) {
            int dot = item.getPath().lastIndexOf('.');
            url = dot < 0 ? item.getPath() + "(" + n + ")" : item.getPath().substring(0, dot) + "(" + n + ")" + item.getPath().substring(dot);
            p = root().resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
        }
        if (!p.startsWith(root().normalize())) {
            throw new IllegalArgumentException("not a path of the file service: " + url);
        }
        try (java.io.InputStream in = item.getInputStream()) {
            Files.createDirectories(p.getParent());
            Files.write(p, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + url, e);
        }
        return url;
    }

    /** Deletes the stored file at the url (nothing when there is none). */
    public void delete(String url) {
        Path p = root().resolve(url.startsWith("/") ? url.substring(1) : url).normalize();
        if (!p.startsWith(root().normalize())) {
            throw new IllegalArgumentException("not a file of the file service: " + url);
        }
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot delete " + url, e);
        }
    }
}
