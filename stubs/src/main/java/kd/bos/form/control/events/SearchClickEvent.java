// Stand-in for the platform: a search in a filter container, heard by AfterSearchClickListener (the filter values of kd.bos.form.events.SearchClickEvent).
package kd.bos.form.control.events;

public class SearchClickEvent extends kd.bos.form.events.SearchClickEvent {
    private static final long serialVersionUID = 1L;

    public SearchClickEvent(Object source) {
        super(source);
    }
}
