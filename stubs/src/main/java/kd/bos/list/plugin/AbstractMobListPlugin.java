// Stand-in for the platform: the base of mobile list plugins (a list with a filter and sort panel).
package kd.bos.list.plugin;

public abstract class AbstractMobListPlugin extends AbstractListPlugin {
    public void mobFilterSortInit(kd.bos.form.events.MobFilterSortInitArgs args) { }

    public void mobFilterSortSearchClick(kd.bos.form.events.MobFilterSortSearchClickArgs args) { }

    public void mobFilterSortBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent args) { }
}
