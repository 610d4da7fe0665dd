// Stand-in for the platform: FilterContainerInitArgs.
package kd.bos.form.events;

public class FilterContainerInitArgs extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        super(filterContainerInitEvent.getSource());
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return filterContainerInitEvent; }
}
