// Stand-in for the platform: BeforePackageDataEvent.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A list is about to show a page of rows; plugins may change the values shown. */
public class BeforePackageDataEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() { return pageData; }
}
