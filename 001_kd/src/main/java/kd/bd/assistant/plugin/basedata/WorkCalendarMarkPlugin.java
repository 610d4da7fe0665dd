/*
 * Form plugin for a dialog that sets one date type on a batch of work calendar date entries. On
 * btn_ok it reads the entry IDs passed as the entityIds show parameter and the chosen datetype. It
 * then updates fdatetype for those rows directly in the basedata database and closes the dialog.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.EventObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class WorkCalendarMarkPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		addClickListeners(new String[] { "btn_ok" });
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		switch (c.getKey().toLowerCase()) {
		case "btn_ok":
			String entityIds = (String) getView().getFormShowParameter().getCustomParam("entityIds");
			// With no type chosen, the click is ignored and the dialog stays open.
			if (getModel().getValue("datetype") == null) {
				return;
			}
			int datetype = Integer.parseInt((String) getModel().getValue("datetype"));
			// 只接受由数字和逗号组成的分录ID列表,防止SQL注入
			if (entityIds != null && entityIds.matches("[\\d,\\s]+")) {
				String SQL = "update t_bd_workcalendarentry set fdatetype = " + datetype + " where fentryid in ("
						+ entityIds + ");";
				DB.execute(DBRoute.basedata, SQL, null);
			}
			// The dialog closes even when entityIds is missing or fails the check and nothing is
			// written.
			getView().close();
		}
	}

}
