/*
 * After a successful saveAdd operation, shows a localized save message and replaces the current
 * page with the bd_books form; closedCallBack only passes the event on to the parent class.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AccountBooksPlugin extends AbstractFormPlugin {

	public final static String SUBMITADD = "submitAdd";

	public final static String SUBMIT = "submit";

	public final static String SAVEADD = "saveAdd";

	public final static String SAVE = "save";

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);

	}

	public void fireAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		// The object id is the key of the operation that ran, and nothing happens unless that
		// operation succeeded.
		String key = afterDoOperationEventArgs.getObjectId();
		boolean isSuccess = afterDoOperationEventArgs.getOperationResult().isSuccess();

		if (isSuccess && SAVEADD.equals(key)) {
			this.getView().showMessage(ResManager.loadKDString("保存成功", "AccountBooksPlugin_0", "bos-bd-formplugin"));
			showForm("bd_books");
		}
	}

	/**
	 * Builds the show parameter from a map holding just the form id and opens it with
	 * ShowType.InCurrentForm, so it takes the place of the current page.
	 */
	private void showForm(String fid) {
		Map<String,Object> para = new HashMap<>();
		para.put("formId", fid);
	    FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
		showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
		this.getView().showForm(showParameter);
	}
}
