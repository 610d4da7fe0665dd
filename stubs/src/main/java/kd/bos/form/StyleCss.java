// Stand-in for the platform: the inline style of a form shown in a container (its size).
package kd.bos.form;

public class StyleCss {
    private String width;
    private String height;

    public StyleCss() {
    }

    public StyleCss(StyleCss other) {
        this.width = other.width;
        this.height = other.height;
    }

    public String getWidth() { return width; }
    public void setWidth(String width) { this.width = width; }
    public String getHeight() { return height; }
    public void setHeight(String height) { this.height = height; }
}
