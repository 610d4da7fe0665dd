/*
 * Copies permissions from one source user to several target users. afterCreateNewData presets the
 * source from the custom parameter "userId". propertyChanged keeps "copydisfunperm" off whenever
 * "copyrole" is off. click checks three things: there is a target, at least one copy option is
 * set, and no target equals the source. For "btnsave" it then calls the permission service and
 * closes the view.
 */
package kd.bd.assistant.plugin.basedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 复制用户权限定制插件
 */
@Deprecated
public class UserCopyPermPlugin extends AbstractListPlugin {

	private static final String SYSTEM_TYPE = "bos-bd-formplugin";

	private static final String TARGETUSER = "targetuser";

	@Override
	public void initialize() {

		this.addClickListeners("btnsave");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A missing or empty parameter leaves "originuser" blank; a non-numeric value makes
		// parseLong throw.
		String userId = (String) this.getView().getFormShowParameter().getCustomParam("userId");
		if (StringUtils.isEmpty(userId)) {
			return;
		}
		Long userIdLong = Long.parseLong(userId);

		IDataModel model = this.getModel();
		model.setValue("originuser", userIdLong);

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String proName = e.getProperty().getName();
		if ("copyrole".equals(proName)) {
			// Only the first change set entry is read, and its new value is unboxed as a boolean.
			boolean isCopyRole = (boolean) e.getChangeSet()[0].getNewValue();
			if (!isCopyRole) {
				model.setValue("copydisfunperm", Boolean.FALSE);
			}

		}

	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		IDataModel model = this.getModel();

		Object targetUserObjs = model.getValue(TARGETUSER);
		// "targetuser" is a multi-select field, so both null and an empty collection count as no
		// target.
		if (targetUserObjs == null || (targetUserObjs instanceof DynamicObjectCollection
				&& ((DynamicObjectCollection) targetUserObjs).size() == 0)) {
			this.getView()
					.showTipNotification(
							ResManager.loadKDString("请选择目标用户", "UserCopyPermPlugin_0", SYSTEM_TYPE, new Object[0]));
			return;
		}

		boolean isCopyRole = (boolean) model.getValue("copyrole");
		boolean isCopyDisfunperm = (boolean) model.getValue("copydisfunperm");
		boolean isCopyUserperm = (boolean) model.getValue("copyuserperm");
		if (!isCopyRole && !isCopyDisfunperm && !isCopyUserperm) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择复制的权限", "UserCopyPermPlugin_1", SYSTEM_TYPE, new Object[0]));
			return;
		}
		// 判断源用户和目标用户是否相同
		DynamicObject originUser = (DynamicObject) model.getValue("originuser");
		DynamicObjectCollection targetUsers = (DynamicObjectCollection) model.getValue(TARGETUSER);
		for (DynamicObject targetUser : targetUsers) {
			// Each target row wraps the user under "fbasedataid", so ids are compared as longs
			// taken from that nested object.
			if (originUser.getLong("id") == targetUser.getDynamicObject("fbasedataid").getLong("id")) {
				this.getView()
				.showTipNotification(ResManager.loadKDString("源用户和目标用户不能相同", "UserCopyPermPlugin_2", SYSTEM_TYPE, new Object[0]));
				return;
			}
		}
		switch (c.getKey().toLowerCase()) {
		case "btnsave":
			copyPerm(isCopyRole, isCopyDisfunperm, isCopyUserperm);
			break;
		default:
			break;
		}
		// Reached only after every check passes; each failed check returns early and leaves the
		// view open.
		this.getView().close();

	}

	private void copyPerm(boolean isCopyRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
		IDataModel iDataModel = this.getModel();

		// "originuser_id" gives the stored id directly, without going through the user object.
		Number sourceUserId = (Number) iDataModel.getValue("originuser_id");

		// 目标人员
		DynamicObjectCollection targetUserCollection = (DynamicObjectCollection) iDataModel.getValue(TARGETUSER);
		List<Long> targetUserIds = new ArrayList<Long>();
		for (DynamicObject targetUser : targetUserCollection) {
			targetUserIds.add(targetUser.getDynamicObject("fbasedataid").getLong("id"));
		}

		// The service takes its flags in the order user permission, role, disabled function
		// permission, which differs from this method's parameter order.
		PermissionServiceHelper.copyUserPermission(sourceUserId.longValue(), targetUserIds, isCopyUserperm, isCopyRole,
				isCopyDisfunperm);
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "UserCopyPermPlugin_3", SYSTEM_TYPE, new Object[0]));

	}

}
