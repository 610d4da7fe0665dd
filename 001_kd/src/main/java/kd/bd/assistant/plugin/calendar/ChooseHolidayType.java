/*
 * Dialog plugin that, when OK is pressed, returns the chosen radio-group value to the parent page
 * as an Integer and then closes.
 */
package kd.bd.assistant.plugin.calendar;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择日期类型，将所选类型编码返回给父页面
 *
 */
public class ChooseHolidayType extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String RADIO_GROUP_FIELD = "radiogroupfield";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        if (BTN_OK.equals(source.getKey())) {
            Object value = this.getModel().getValue(RADIO_GROUP_FIELD);
            // If nothing is chosen, a tip is shown and the dialog stays open.
            if (value == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择假期。", "ChooseHolidayType_0", "bos-bd-formplugin", new Object[0]));
                return;
            }
            // The value is parsed from its string form, so it must be an integer code; a
            // non-numeric value throws NumberFormatException.
            int code = Integer.parseInt(value.toString());
            this.getView().returnDataToParent(Integer.valueOf(code));
            this.getView().close();
        }
    }
}
