// Stand-in for the platform: the session's open views, found by page id.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<IFormView, Boolean> views = Collections.synchronizedMap(new WeakHashMap<>());

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The host adds each view it opens. */
    public void add(IFormView view) {
        views.put(view, Boolean.TRUE);
    }

    /** The open view with this page id, or null. */
    public IFormView getView(String pageId) {
        if (pageId == null) {
            return null;
        }
        for (IFormView v : new ArrayList<>(views.keySet())) {
            if (v != null && pageId.equals(v.getPageId())) {
                return v;
            }
        }
        return null;
    }
}
