/*
 * Runs the user enable operation. It records a change entry of type "5", and
 * genSelectedUserChangeInfo clears the disabler fields on the reloaded users. When sync to the
 * external service is on, the users are added there. The ids the service returns are matched back
 * to the users by phone or email and saved. After the transaction, linked business partner users
 * are re-enabled.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

/**
 * 用户操作插件
 *
 */
public class UserEnableServicePlugin extends UserOperPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        IYzjUserService userService = getYzjUserService();
        List<String> openIds = new ArrayList<>();
		List<YzjUserModel> addUserList = new ArrayList<>();
		// findByPhone is false because enabling adds users rather than looking up existing ones.
		// addUserList is filled only when sync mode is SYNCMODE_TO_CLOUDHUB.
		DynamicObject[] userArr = genSelectedUserChangeInfo(e, "5", false, openIds, addUserList);
		// On this early return, and the one below, userArr is not saved by this method.
		if (addUserList.isEmpty()) {
			return;
		}
		YzjConfig yzjConfig = userService.getConfig();
		// This repeats the sync mode check made while filling addUserList, reading the config
		// again.
		if (YzjConfig.SYNCMODE_TO_CLOUDHUB != yzjConfig.getSyncMode()) {
			return;
		}
		// add marks each model in place, so success is read back from the same list afterwards.
		userService.add(addUserList);
		List<YzjUserModel> successList = new ArrayList<>();
		for (YzjUserModel userModel : addUserList) {
			if (userModel.isOperSuccess()) {
				successList.add(userModel);
			}
		}
		// Only users the service accepted are queried back for their uid and openId.
		List<Map<String, Object>> yzjUserList = userService.getUsers(1, successList );
		for (Map<String, Object> yzjUser : yzjUserList) {
			for (DynamicObject userObj : userArr) {
				String phone = userObj.getString("phone");
				String email = userObj.getString("email");
				// A blank local phone or email never matches. For example, a user with no phone
				// and email a@x matches a returned record whose email is a@x.
				boolean isSamePhone = StringUtils.isNotBlank(phone) && phone.equals(yzjUser.get("phone"));
				boolean isSameEmail = StringUtils.isNotBlank(email) && email.equals(yzjUser.get("email"));
				if (isSamePhone || isSameEmail) {
					// eid and tid both get the config eid. The break gives each returned record to
					// the first matching user only.
					userObj.set("eid", yzjConfig.getEid());
					userObj.set("tid", yzjConfig.getEid());
					userObj.set("fuid", yzjUser.get("uid"));
					userObj.set("useropenid", yzjUser.get("openId"));
					break;
				}
			}
		}
		SaveServiceHelper.save(userArr);
    }

	@Override
	protected void operateBizPartnerUser(List<Long> userIds) {
		String selectFields = "enable,disabler,disabledate";
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = { userFilter };
		DynamicObject[] partnerObjArr = BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
		if (partnerObjArr == null || partnerObjArr.length == 0) {
			return;
        }
        for (DynamicObject partnerObj : partnerObjArr) {
            partnerObj.set("enable", "1");
            // A disabler of 0L and a null date undo what the disable operation wrote.
            partnerObj.set("disabler", 0L);
            partnerObj.set("disabledate", null);
        }
		SaveServiceHelper.save(partnerObjArr);
	}
}
