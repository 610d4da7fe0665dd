// Stand-in for the platform: hears a filter container after its search was clicked.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
    void click(SearchClickEvent e);
}
