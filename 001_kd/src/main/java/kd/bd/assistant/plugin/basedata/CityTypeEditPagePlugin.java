/*
 * For a new record, sets the "parent" field from the "parentId" custom parameter when the caller
 * passes one. Long.valueOf throws on text that is not numeric.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CityTypeEditPagePlugin extends AbstractFormPlugin implements ClickListener {

    @Override
    public void afterCreateNewData(EventObject e) {
        String parentId = (String) this.getView().getFormShowParameter().getCustomParam("parentId");
        if (parentId != null) {
            this.getModel().setValue("parent", Long.valueOf(parentId));
        }
    }
}
