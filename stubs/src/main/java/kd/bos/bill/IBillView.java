// Stand-in for the platform: the view of a bill form.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    /** Shows the saved data with that id in the form. */
    void load(Object pkId);
}
