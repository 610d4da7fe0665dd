/*
 * Saves business-partner staff records as platform users inside the save transaction. First, the
 * user types that the linked users already hold under other partners are fetched once for the
 * whole batch. Each record's own types are then merged with those types. The record is matched to
 * a bos_user through its link, its phone or its email, or it gets a new number, and it is written
 * with UserServiceHelper.addOrUpdate. A disabled matched user is re-enabled and added to a license
 * group. Failing records get an error in the operation result and are dropped from the entities
 * the transaction continues with.
 */
package kd.bos.permission.opplugin;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class BizPartnerUserSavePlugin extends AbstractBizPartnerOperationPlugIn {

    private static final Log LOG = LogFactory.getLog(BizPartnerUserSavePlugin.class);
    private static final String USER = "user";
    private static final String PROP_PHONE = "phone";
    private static final String PROP_NAME = "username";
    private static final String PROP_USER_FULL_NAME = "userfullname";
    private static final String PROP_EMAIL = "email";
    private static final String USER_TYPE = "usertype";
    /**
     * Strips a leading run of digits, a colon and one whitespace character from service messages,
     * so "1001: phone exists" becomes "phone exists".
     */
    private static final String ERROR_MSG_REGEX = "^[0-9]*:\\s";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new BizPartnerUserSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs evt) {
        super.beginOperationTransaction(evt);

        List<DynamicObject> successObjs = new ArrayList<>();
        DynamicObject[] dataEntities = evt.getDataEntities();

        //查询已存在的人员使用权
        Map<Long, TreeSet<String>> userTypeMap = getOtherBizPartnerUserType(dataEntities);
        // Each record has its own try block, so one failure does not stop the others. The type map
        // was built from every entity before any save.
        for (DynamicObject object : evt.getDataEntities()) {
            try {
                UserParam userparam = saveUser(object, userTypeMap);
                if (!userparam.isSuccess()) {
                    String errorMsg = getErrorMessage(userparam);
                    // Caught by the KDBizException handler below, which turns it into an error for
                    // this record only.
                    throw new KDBizException(errorMsg);
                }
                DynamicObject userObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
                // Only a new bos_user object carrying the saved id is linked back to the partner
                // record.
                userObj.set("id", userparam.getId());
                object.set(USER, userObj);
                object.set("status","C");
                successObjs.add(object);
            } catch (UnsupportedEncodingException e) {
                //错误信息写在操作结果中
                LOG.error(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常",
                        "BizPartnerUserSavePlugin_0", "bos-permission-opplugin"), e);
                addOperationResult(ResManager.loadKDString("保存人员时，姓名转换拼音出现异常。",
                        "BizPartnerUserSavePlugin_1", "bos-permission-opplugin"), object);
            } catch (KDBizException e) {
                addOperationResult(e.getMessage(), object);
            } catch (Exception e) {
                //错误信息写在操作结果中
                LOG.error(ResManager.loadKDString("同步人员数据发生异常",
                        "BizPartnerUserSavePlugin_2", "bos-permission-opplugin"), e);
                addOperationResult(ResManager.loadKDString("人员保存异常， 请联系管理员。"
                        , "BizPartnerUserSavePlugin_3", "bos-permission-opplugin"), object);
            }
        }
        // Failed records are left out, so later steps of the operation see only saved ones. If
        // every record fails, the array is empty.
        evt.setDataEntities(successObjs.toArray(new DynamicObject[0]));
    }

    /**
     * Records with no linked user are skipped, so new staff contribute nothing to the lookup.
     * Duplicate ids are kept as they are.
     */
    private Map<Long, TreeSet<String>> getOtherBizPartnerUserType(DynamicObject[] dataEntities) {
        List<Long> userIds = new ArrayList<>(dataEntities.length);
        //遍历人员
        for (DynamicObject partnerUserObj : dataEntities) {
            //获取关联的用户
            DynamicObject userObj = partnerUserObj.getDynamicObject(USER);
            if (userObj != null) {
                userIds.add(userObj.getLong("id"));
            }
        }
        return BizPartnerUserUtils.getOtherBizPartnerUserType(userIds);
    }

    private void addOperationResult(String message, DynamicObject user) {
        // The error code is empty and the entry is keyed by the record's primary key, so the
        // message points at the failing record.
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo("", ErrorLevel.Error, user.getPkValue());
        operateErrorInfo.setMessage(message);
        this.operationResult.addErrorInfo(operateErrorInfo);
    }

    private String getErrorMessage(UserParam userparam) {
        String errorMsg = userparam.getMsg();
        // A null or empty service message yields an empty string, so the thrown exception then has
        // no text.
        if (StringUtils.isEmpty(errorMsg)) {
            return "";
        }
        return errorMsg.replaceFirst(ERROR_MSG_REGEX, "");
    }

    /**
     * Builds one UserParam from the partner record's fields. It updates the linked user, or, when
     * there is no link, a bos_user found by phone or email, or it creates a new one. Afterwards it
     * re-enables a disabled user, registers the license and returns the param, whose success flag
     * and id the caller reads.
     */
    private UserParam saveUser(DynamicObject partnerUser, Map<Long, TreeSet<String>> userTypeMap) throws UnsupportedEncodingException {
        List<UserParam> users = new ArrayList<>(1);
        UserParam addUser = new UserParam();
        DynamicObject user = partnerUser.getDynamicObject(USER);
        String phone = partnerUser.getString(PROP_PHONE);
        String email = partnerUser.getString(PROP_EMAIL);
        Map<String, Object> dataMap = new HashMap<>(5);
        dataMap.put("name", partnerUser.getString(PROP_NAME));
        dataMap.put("username", partnerUser.getString(PROP_USER_FULL_NAME));
        dataMap.put("phone", phone);
        dataMap.put("email", email);
        TreeSet<String> userTypeSet = BizPartnerUserUtils.getUserTypeSet(partnerUser);
        // The string stored on the record is computed before the merge below, so the record keeps
        // only its own types. The merged set goes only into the user data.
        partnerUser.set("usertype", BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        //合并该用户在其他协作伙伴下的人员类型
        if (user != null) {
            TreeSet<String> otherUserTypes = userTypeMap.get(Long.parseLong(user.getPkValue().toString()));
            // If the record yields no type set, the types from other partners are not merged
            // either.
            if (userTypeSet != null && otherUserTypes != null) {
                userTypeSet.addAll(otherUserTypes);
            }
        }
        dataMap.put(USER_TYPE, BizPartnerUserUtils.parseUserTypeToString(userTypeSet));
        dataMap.put("usertypes", null);
        addUser.setDataMap(dataMap);
        users.add(addUser);
        //如果协作人员的user对象不存在，通过手机号或邮箱查询bos_user是否已经有人员
        if (user == null) {
            QFilter userFilter = null;
            // Phone takes precedence over email. If both are blank, no lookup is made and a new
            // user is created.
            if (StringUtils.isNotBlank(phone)) {
                userFilter = new QFilter(PROP_PHONE, "=", phone);
            } else if (StringUtils.isNotBlank(email)) {
                userFilter = new QFilter(PROP_EMAIL, "=", email);
            }
            try {
                if (userFilter != null) {
                    user = BusinessDataServiceHelper.loadSingle("bos_user",
                            "id,enable", userFilter.toArray());
                }
            } catch (Exception e) {
                LOG.error(ResManager.loadKDString("根据手机号或者邮箱查询人员信息失败。",
                        "BizPartnerUserSavePlugin_4", "bos-permission-opplugin"), e);
            }
            if (user != null) {
                // The cast assumes the loaded primary key is a Long.
                Long userId = (Long) user.getPkValue();
                addUser.setId(userId);
            } else {
                //新增
                ORM orm = ORM.create();
                // A new user gets a freshly generated bos_user id as its number and no id of its
                // own.
                dataMap.put("number", orm.genLongId("bos_user"));
            }
            UserServiceHelper.addOrUpdate(users);
        }
        //否则在更新人员
        else {
            addUser.setId(Long.parseLong(user.getPkValue().toString()));
            UserServiceHelper.addOrUpdate(users);
        }
        // This covers both the linked user and a user matched by phone or email, using the enable
        // flag from the object as loaded.
        if (user != null && !user.getBoolean("enable")) {
            Long userId = Long.parseLong(user.getPkValue().toString());
            enableUser(Collections.singletonList(userId));
        }
        updateLicense(users);
        return users.get(0);
    }

    private void updateLicense(List<UserParam> users) {

        long userId = users.get(0).getId();

        // An id of 0 means no user id is present on the param, so license registration is skipped.
        if (userId == 0L) {
            return;
        }
        // 增加用户到licence中
        try {
            LicenseServiceHelper.addUser2LicGroupDif(userId);
        } catch (Exception e) {
            LOG.error("BizPartnerUserSavePlugin.saveUser : " + userId, e);
        }
    }

    @Override
    public QFilter partnerFilter(Set<String> partnerIds, List<Object> ids) {
        // This operation applies no partner filter.
        return null;
    }

    @Override
    public List<DynamicObject> needUpdatePartnerUsers(Map<String, List<DynamicObject>> dbPartnerUserMap, Map<String, List<DynamicObject>> selectPartnerUserMap) {
        return Collections.emptyList();
    }
}
