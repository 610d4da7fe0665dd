// Stand-in for the platform: an HTML control and its content.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public String getConent() { return content; }
    public void setConent(String content) { this.content = content; }

    @Override
    public String describe() {
        return content == null ? null : "html " + content;
    }
}
