// Stand-in for the platform: the date-format pick of a code-rule segment (form bos_coderule_dateformat); OK returns the format and the segment's row (nothing when no format is chosen).
package kd.bos.host;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DateFormatPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("format", getModel().getValue("format"));
        data.put("currentRow", getView().getFormShowParameter().getCustomParam("currentRow"));
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(data.get("format"))) {
            getView().returnDataToParent(data);
        }
        getView().close();
    }
}
