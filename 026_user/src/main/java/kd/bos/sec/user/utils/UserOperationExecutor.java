/*
 * Fills in default values on a user before it is saved and records whether the save adds or edits
 * the user. The one-argument beforeSaveOperation collects the change record and passes it to
 * UserOperationUtils.saveUserChange when no message is returned. The two-argument form instead
 * lets a caller gather records for several users and save them itself. Defaults are applied only
 * where a field is blank.
 */
package kd.bos.sec.user.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.utils.Utils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * @Description 用户管理-用户业务
 */
public class UserOperationExecutor {

    private DynamicObject pswObj;

    /**
     * Evaluated once per executor from the license service; when true, every user this executor
     * prepares is marked registered and activated.
     */
    private boolean needActiveUser =
        Boolean.parseBoolean(LicenseServiceHelper.getPubTenantType()) && LicenseServiceHelper.isTemporaryLicense();

    public String beforeSaveOperation(DynamicObject user) {
        List<Map<String, Object>> userChangeList = new ArrayList<Map<String, Object>>();
        String msg = beforeSaveOperation(user, userChangeList);
        // The overload shown returns an empty string on every path, so the change record is always
        // saved here.
        if (StringUtils.isBlank(msg)) {
            UserOperationUtils.saveUserChange(user, userChangeList);
        }
        return msg;
    }

    /**
     * 用户新增\用户编辑操作
     */
    public String beforeSaveOperation(DynamicObject user, List<Map<String, Object>> userChangeList) {
        prepareUserObj(user);
        // Users loaded from the database are recorded with change type "2", and new ones with "1".
        if (user.getDataEntityState().getFromDatabase()) {
            // 用户编辑
            userChangeList.add(UserOperationUtils.genUserChange(user, "2"));
        } else {
            // 用户新增
            userChangeList.add(UserOperationUtils.genUserChange(user, "1"));
        }

        return "";
    }

    /**
     * 处理缺省数据
     */
    private void prepareUserObj(DynamicObject user) {
        // 用户ID
        if (StringUtils.isBlank(user.get("fuid"))) {
            user.set("fuid", 0);
        }
        // 用户初始密码
        if (StringUtils.isBlank(user.get("password"))) {
            user.set("password", UserServiceHelper.getUserDefaultPsw());
            user.set("psweffectivedate", Utils.getDate(0));
        }

        if (StringUtils.isBlank(user.get("pswstrategy"))) {
            // One strategy object is created per executor and shared by every user it prepares;
            // only its id is set.
            if (pswObj == null) {
                pswObj = BusinessDataServiceHelper.newDynamicObject("perm_pswstrategy");
                pswObj.set("id", 338333884850648064L);
            }
            user.set("pswstrategy", pswObj);
        }

        if (needActiveUser) {
            user.set("isregisted", true);
            user.set("isactived", true);
        }

        String idCard = (String)user.get("idcard");
        // A non-empty id card that the blank check treats as blank is replaced by a single space,
        // while a null or empty one is left as it is.
        if (null != idCard && idCard.length() > 0 && StringUtils.isBlank(idCard)) {
            user.set("idcard", " ");
        }

        // 性别缺省值
        if (StringUtils.isBlank(user.get("gender"))) {
            user.set("gender", "0");
        }

    }

}
