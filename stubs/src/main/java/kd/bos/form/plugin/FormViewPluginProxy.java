// Stand-in for the platform: fires a view's events at its plugins, as the platform does; a view hands it out as a service.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.AbstractFormView;

public class FormViewPluginProxy {
    protected final AbstractFormView view;

    public FormViewPluginProxy(AbstractFormView view) {
        this.view = view;
    }

    /** The view's plugins of a kind, in their order. */
    protected <T> List<T> plugins(Class<T> kind) {
        List<T> list = new ArrayList<>();
        for (IFormPlugin p : view.getPlugins()) {
            if (kind.isInstance(p)) {
                list.add(kind.cast(p));
            }
        }
        return list;
    }
}
