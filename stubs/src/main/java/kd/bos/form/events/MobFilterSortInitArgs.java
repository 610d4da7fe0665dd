// Stand-in for the platform: the arguments of a mobile list's filter-panel set-up.
package kd.bos.form.events;

public class MobFilterSortInitArgs {
    private final MobFilterSortInitEvent mobFilterSortInitEvent;

    public MobFilterSortInitArgs(MobFilterSortInitEvent mobFilterSortInitEvent) {
        this.mobFilterSortInitEvent = mobFilterSortInitEvent;
    }

    public MobFilterSortInitEvent getMobFilterSortInitEvent() { return mobFilterSortInitEvent; }
}
