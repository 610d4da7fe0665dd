// Stand-in for the platform: a tree list is about to build a node's children.
package kd.bos.form.events;

public class BeforeBuildTreeNodeEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;

    public BeforeBuildTreeNodeEvent(Object source) {
        super(source);
    }
}
