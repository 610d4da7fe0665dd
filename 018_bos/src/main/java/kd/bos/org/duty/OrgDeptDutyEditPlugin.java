/*
 * Updates the duty of existing duty-relation rows for a list of organizations passed in the form's
 * "lstOrgs" parameter. When "btnok" is clicked with a duty chosen in the "duty" field, one SQL
 * update rewrites the duty id for every listed organization. A confirm box then follows, and its
 * callback closes the view. Only rows already present are changed; no new rows are inserted.
 */
package kd.bos.org.duty;

import java.sql.Types;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 部门定岗修改单据
 *
 */
public class OrgDeptDutyEditPlugin extends AbstractFormPlugin implements ClickListener {
	@Override
	public void initialize() {
		super.initialize();
		this.addClickListeners("btnok", "tbmain");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Button btn = (Button) evt.getSource();
		String key = btn.getKey().toLowerCase();
		if ("btnok".equals(key)) {
			@SuppressWarnings("unchecked")
			List<Long> orgMemberId = (List<Long>) this.getView().getFormShowParameter()
					.getCustomParam("lstOrgs");
			// Without a chosen duty the click only shows an error and updates nothing.
			DynamicObject dutyObj = (DynamicObject) this.getModel().getValue("duty");
			if (dutyObj == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请选择相应的部门属性。", "OrgDeptDutyEditPlugin_0", "bos-org-formplugin", new Object[0]));
				return;
			}
			Long dutyId = Long.valueOf(String.valueOf(dutyObj.getPkValue()));
			this.updateDutyByOrgs(orgMemberId, dutyId);
			// The confirm is shown after the update returns; the callback id "comfirm_save" must
			// match the case label in confirmCallBack.
			this.getView().showConfirm(ResManager.loadKDString("修改成功!", "OrgDeptDutyEditPlugin_1", "bos-org-formplugin", new Object[0]), MessageBoxOptions.OK, new ConfirmCallBackListener("comfirm_save", this));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent mbce) {
		super.confirmCallBack(mbce);
		String callBackId = mbce.getCallBackId();
		int result = mbce.getResult().getValue();
		switch (callBackId) {
		case "comfirm_save":
			// The view closes only when the dialog result value is 2; any other result leaves it
			// open.
			if (result == 2) {
				this.getView().close();
			}
			break;
		default:
			break;
		}
	}

	private void updateDutyByOrgs(List<Long> pkIds, Long dutyId) {
		// An empty or missing list returns early, which also avoids building an empty "in ()"
		// clause.
		if (pkIds == null || pkIds.size() <= 0) {
			return;
		}
		StringBuilder idStr = new StringBuilder(
				"Update t_org_dutyrelation set FORGDUTYID = ? where FORGID in (");
		for (int i = 0; i < pkIds.size(); i++) {
			idStr.append("?,");
		}
		// Swaps the trailing comma for the closing bracket. Three ids give "in (?,?,?)".
		idStr.setCharAt(idStr.length() - 1, ')');
		// Parameters are positional: slot 0 binds the new duty id, and the slots after it bind the
		// organization ids in list order. Three ids need four parameters.
		SqlParameter[] updateParam = new SqlParameter[pkIds.size() + 1];
		updateParam[0] = new SqlParameter(":FORGDUTYID", Types.BIGINT,
				dutyId);
		int paramIndex = 1;
		for (Object id : pkIds) {
			updateParam[paramIndex++] = new SqlParameter(":FORGID", Types.BIGINT, Long.valueOf(String.valueOf(id)));
		}

		DB.update(DBRoute.basedata, idStr.toString(), updateParam);
	}
}
