// Stand-in for the platform: a tree list asks its plugins for the view that draws its tree.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.list.AbstractTreeListView;

public class CreateTreeListViewEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private AbstractTreeListView view;

    public CreateTreeListViewEvent(Object source) {
        super(source);
    }

    public AbstractTreeListView getView() { return view; }
    public void setView(AbstractTreeListView view) { this.view = view; }
}
