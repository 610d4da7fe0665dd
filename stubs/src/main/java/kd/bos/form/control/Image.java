// Stand-in for the platform: a picture; the console shows where a picture given as a data URL was written.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Base64;

import javax.imageio.ImageIO;

public class Image extends Control {
    private String url;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    /** A data URL is written as a PNG file (so that a person can look at it); other URLs are shown as they are. */
    @Override
    public String describe() {
        if (url == null || !url.startsWith("data:image/")) {
            return url == null ? null : "image " + url;
        }
        try {
            byte[] bytes = Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1));
            File f = new File(System.getProperty("java.io.tmpdir"), "kdhost-" + getKey() + ".png");
            ImageIO.write(ImageIO.read(new ByteArrayInputStream(bytes)), "png", f);
            return "image written to " + f.getPath();
        } catch (IOException | RuntimeException e) {
            return "image (" + url.length() + " characters of data)";
        }
    }
}
