// Stand-in for the platform: the pager of a list was clicked (another page).
package kd.bos.form.events;

public class PagerClickEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final int pageIndex;

    public PagerClickEvent(Object source, int pageIndex) {
        super(source);
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() { return pageIndex; }
}
