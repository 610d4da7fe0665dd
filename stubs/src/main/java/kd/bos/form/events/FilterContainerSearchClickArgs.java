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

    private final java.util.List<kd.bos.orm.query.QFilter> fastQFilters = new java.util.ArrayList<>();

    /** The filters of the quick search box (none unless the search gives them). */
    public java.util.List<kd.bos.orm.query.QFilter> getFastQFilters() { return fastQFilters; }
}
