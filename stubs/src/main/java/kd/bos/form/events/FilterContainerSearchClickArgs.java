// Stand-in for the platform: FilterContainerSearchClickArgs.
package kd.bos.form.events;

public class FilterContainerSearchClickArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final SearchClickEvent searchClickEvent;

    public FilterContainerSearchClickArgs(SearchClickEvent searchClickEvent) {
        super(searchClickEvent.getSource());
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
