// Stand-in for the platform: the arguments of a search in a mobile list's filter panel.
package kd.bos.form.events;

public class MobFilterSortSearchClickArgs {
    private final SearchClickEvent searchClickEvent;

    public MobFilterSortSearchClickArgs(SearchClickEvent searchClickEvent) {
        this.searchClickEvent = searchClickEvent;
    }

    public SearchClickEvent getSearchClickEvent() { return searchClickEvent; }
}
