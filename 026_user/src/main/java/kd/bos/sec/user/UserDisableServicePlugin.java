/*
 * Runs the user disable operation. It records a change entry of type "4" for each selected user,
 * and those reloaded user objects get their external ids cleared and their disabler and disable
 * date set. Staff open ids are removed from the external user service. On success, licenses are
 * released and the reloaded users are saved; on failure the operation is cancelled. After the
 * transaction, business partner users linked to the disabled users are marked disabled too.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 用户操作插件
 *
 */
public class UserDisableServicePlugin extends UserOperPlugin {

	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        List<String> openIds = new ArrayList<>();
        // userArr holds the reloaded copies that genSelectedUserChangeInfo has already changed.
        // They reach the database only through the save in the success branch below.
        DynamicObject[] userArr = genSelectedUserChangeInfo(e, "4", true, openIds, null);
        if (delYzjUser(e, openIds)) {
            List<ExtendedDataEntity> dataEntityList = e.getValidExtDataEntities();
            Set<Long> userIdSet = new HashSet<>(dataEntityList.size());
            for (ExtendedDataEntity obj : dataEntityList) {
                userIdSet.add(obj.getDataEntity().getLong("id"));
            }
            LicenseServiceHelper.deleteUserLic(userIdSet);
            // Saving comes after the license release and only on this branch, so a failed external
            // delete leaves fuid, useropenid, disabler and disabledate unchanged.
            SaveServiceHelper.save(userArr);
        } else {
            e.cancel = true;
            logger.info(e.getOperationKey() + "："+"人员执行禁用操作前，从云之家删除人员失败，取消操作。");
        }
    }

	@Override
	protected void operateBizPartnerUser(List<Long> userIds) {
		String selectFields = "enable,disabler,disabledate";
		QFilter userFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = { userFilter };
		DynamicObject[] partnerObjArr = BusinessDataServiceHelper.load("bos_bizpartneruser", selectFields, filters);
		// Users with no partner rows end the hook here, so nothing is saved.
		if (partnerObjArr == null || partnerObjArr.length == 0) {
			return;
        }
		// The disabler and a single timestamp are taken once, so every partner row of this call
		// gets the same values.
		long currUserId = RequestContext.get().getCurrUserId();
		Date date = new Date();
        for (DynamicObject partnerObj : partnerObjArr) {
            // enable is stored as the string "0" here; the enable operation sets it back to "1".
            partnerObj.set("enable", "0");
            partnerObj.set("disabler", currUserId);
            partnerObj.set("disabledate", date);
        }
		SaveServiceHelper.save(partnerObjArr);
	}
}
