// Stand-in for the platform: the addresses of this server (system property kd.host.url, default http://127.0.0.1:8080/ierp).
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        return System.getProperty("kd.host.url", "http://127.0.0.1:8080/ierp");
    }

    /** The address an image in the file service is read from. */
    public static String getImageFullUrl(String path) {
        return getDomainContextUrl() + "/fs/image/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    /** The address an attachment of the file service is downloaded from. */
    public static String getAttachmentFullUrl(String path, String fileName) {
        return getDomainContextUrl() + "/attachment/download.do?path=" + (path.startsWith("/") ? path.substring(1) : path)
                + (fileName == null ? "" : "&name=" + fileName);
    }
}
