// Stand-in for the platform: a split container; the panels it hides are kept as its state.
package kd.bos.form.control;

public class SplitContainer extends Control {
    private final java.util.Set<SplitDirection> hidden = java.util.EnumSet.noneOf(SplitDirection.class);

    /** Hides (or shows again) the panel on that side. */
    public void hidePanel(SplitDirection direction, boolean hide) {
        if (hide) {
            hidden.add(direction);
        } else {
            hidden.remove(direction);
        }
    }

    public boolean isHidden(SplitDirection direction) {
        return hidden.contains(direction);
    }
}
