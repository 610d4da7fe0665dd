// Stand-in for the platform: the filter panel of a report form; a click on its search runs the query of the form's report lists.
package kd.bos.report;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class ReportFilter extends Control implements ClickListener {
    @Override
    public void setView(IFormView view) {
        super.setView(view);
        addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        for (Control c : new ArrayList<>(((AbstractFormView) getView()).getControls().values())) {
            if (c instanceof ReportList) {
                ((ReportList) c).search();
            }
        }
    }
}
