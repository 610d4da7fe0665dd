// Stand-in for the platform: the filter panel of a list — its title and the F7 listeners of its columns.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends kd.bos.form.container.Container {
    private LocaleString title;
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public LocaleString getTitle() { return title; }
    public void setTitle(LocaleString title) { this.title = title; }
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener l) { f7Listeners.add(l); }

    /** After a search: the listeners hear it. */
    public void afterSearchClick() {
        for (kd.bos.form.control.events.AfterSearchClickListener l : new java.util.ArrayList<>(afterSearchClickControlListeners)) {
            l.click(new kd.bos.form.control.events.SearchClickEvent(this));
        }
    }

    private final List<kd.bos.form.control.events.AfterSearchClickListener> afterSearchClickControlListeners = new ArrayList<>();

    public void addAfterSearchClickListener(kd.bos.form.control.events.AfterSearchClickListener l) { afterSearchClickControlListeners.add(l); }
    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() { return f7Listeners; }
}
