/*
 * Fills a sync result dialog with the success and failure counts passed in as custom params,
 * showing them in two labels. The details button opens the URL that the opener supplied as the
 * "url" param.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PresetSyncLogPlugin extends AbstractFormPlugin {

    private static final String BTN_DETAILS = "btndetails";
    private static final String FAILED = "failed";
    private static final String SUCCESS = "success";
    private static final String SUCCESS_NUM = "successNum";
    private static final String FAILED_NUM = "failedNum";
    private static final String TEMP_FILE_URL = "url";

    @Override
    public void initialize() {
        addClickListeners(BTN_DETAILS);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter params = getView().getFormShowParameter();
        // A missing count stays null, and String.valueOf then shows it as the text "null".
        Integer failedNum = (Integer) params.getCustomParam(FAILED_NUM);
        Integer successNum = (Integer) params.getCustomParam(SUCCESS_NUM);
        Label failedTitle = this.getControl(FAILED);
        Label successTitle = this.getControl(SUCCESS);
        failedTitle.setText(String.valueOf(failedNum));
        successTitle.setText(String.valueOf(successNum));
    }

    @Override
    public void click(EventObject evt) {
        FormShowParameter params = getView().getFormShowParameter();
        String controlKey = ((Control) evt.getSource()).getKey();
        if (BTN_DETAILS.equals(controlKey)) {
            // The URL is taken unchanged from the opener's params at click time.
            getView().openUrl((String) params.getCustomParam(TEMP_FILE_URL));
        }
    }
}
