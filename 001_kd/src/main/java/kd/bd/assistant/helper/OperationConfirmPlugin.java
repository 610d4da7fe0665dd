/*
 * Drives a confirmation dialog: the caller passes HTML text as the content custom parameter, shown
 * once the form data is created, and pressing OK sends true to the parent form and closes the
 * dialog.
 */
package kd.bd.assistant.helper;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 操作确认表单插件
 */
public class OperationConfirmPlugin extends AbstractFormPlugin {

	private static final String BTN_OK = "btnok";
	private static final String CONTENT = "content";

	@Override
	public void initialize() {
		// Without this registration click below never sees the OK button.
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 获取弹出页 所传的参数
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Html content = (Html) this.getControl(CONTENT);
		// The custom parameter must be a String or null, or the cast throws.
		content.setConent((String) parameter.getCustomParam(CONTENT));
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if (BTN_OK.equals(key)) {
			returnTureToParent();
		}
	}

	private void returnTureToParent() {
		IFormView view = this.getView();
		// Data is returned before close so it goes to the parent along with the close.
		view.returnDataToParent(true);
		view.close();
	}

}
