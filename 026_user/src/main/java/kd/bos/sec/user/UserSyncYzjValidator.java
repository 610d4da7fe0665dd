/*
 * Pushes enabled formal-employee user records to the Yzj user service when the configured sync
 * mode is the to-cloudhub mode, and reports any failure as a validation error on the entity
 * concerned. validateSyncToYzj filters the entities and sorts them into openId lookups, phone
 * lookups and direct adds. batchSync looks users up remotely, updates those it finds (including
 * changed phone and email) and adds the rest; openId misses that have a phone get one more try by
 * phone. add and update both finish by syncing org admin rights through updateYzjOrgAdmin, and add
 * writes remote identifiers back onto the entities through parseYzjUserInfo. Every step routes
 * results back to entities through userEntityMap, which validateSyncToYzj fills first.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjApiRes;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjEmailParam;
import kd.bos.yzj.model.user.YzjPhoneParam;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 校验器：将人员信息同步到云之家
 */
public class UserSyncYzjValidator extends AbstractValidator {
    public static final Log logger = LogFactory.getLog(UserSyncYzjValidator.class);

    /**
     * 云之家用户服务
     */
    private IYzjUserService yzjUserService;

    /**
     * 配置信息
     */
    private YzjConfig yzjConfig;

    /**
     * openId、手机号、邮箱到用户数据的映射
     */
    private Map<String, ExtendedDataEntity> userEntityMap;

    /**
     * A null service falls back to the factory's user service, so a caller can inject one or rely
     * on the default.
     */
    public UserSyncYzjValidator(IYzjUserService yzjUserService) {
        if (yzjUserService == null) {
            yzjUserService = YzjServiceFactory.getUserService();
        }
        this.yzjUserService = yzjUserService;
        // The config is read once here, so the sync mode and eid stay fixed for this validator's
        // lifetime.
        this.yzjConfig = yzjUserService.getConfig();
    }

    /**
     * Runs only in the to-cloudhub sync mode; in any other mode the entities are neither synced
     * nor given errors by this validator.
     */
    @Override
    public void validate() {
        if (YzjConfig.SYNCMODE_TO_CLOUDHUB == yzjConfig.getSyncMode()) {
            validateSyncToYzj();
        }
    }

    /**
     * 同步到云之家
     */
    private boolean validateSyncToYzj() {
        // Rebuilds userEntityMap on each run, so entries from an earlier run never leak into this
        // one.
        int count = dataEntities.length;
        userEntityMap = new HashMap<>(count);

        List<YzjUserModel> openIdQueryList = new ArrayList<>(count);
        List<YzjUserModel> phoneQueryList = new ArrayList<>(count);

        // 需要新增的列表
        List<YzjUserModel> addUserList = new ArrayList<>(count);
        // Entities that earlier validators already marked as failed are skipped, so invalid data
        // is never pushed remotely.
        HashSet<Integer> errorDataIndexSet = getErrorDataIndex();

        for (ExtendedDataEntity userEntity : dataEntities) {
            // 校验失败的数据
            if (errorDataIndexSet.contains(userEntity.getDataEntityIndex())) {
                continue;
            }

            DynamicObject userObj = userEntity.getDataEntity();

            // 非正式员工不同步
            if (!isEmployee(userObj)) {
                continue;
            }

            // 启用的用户才同步
            if (!userObj.getBoolean("enable")) {
                continue;
            }

            // A user needs at least one of openId, phone or email to be matched remotely; each
            // non-blank value becomes a key to the same entity in the shared map.
            boolean unableSync = true;
            String openId = userObj.getString("useropenid");
            if (StringUtils.isNotBlank(openId)) {
                unableSync = false;
                userEntityMap.put(openId, userEntity);
            }
            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                unableSync = false;
                userEntityMap.put(phone, userEntity);
            }
            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                unableSync = false;
                userEntityMap.put(email, userEntity);
            }

            if (unableSync) {
                logger.info(userObj.getString("number") + "：找不到与云之家匹配人员的字段，不执行人员信息同步到云之家。");
                continue;
            }

            // The query model carries all three keys, so getUserEntity can still find the entity
            // later through whichever key survives.
            YzjUserModel queryModel = new YzjUserModel();
            queryModel.setOpenId(openId);
            queryModel.setPhone(phone);
            queryModel.setEmail(email);
            // The routing picks openId first, then phone. Only a user with just an email skips the
            // remote lookup and goes straight to the add list.
            if (StringUtils.isNotBlank(openId)) {
                openIdQueryList.add(queryModel);
                continue;
            }

            if (StringUtils.isNotBlank(phone)) {
                phoneQueryList.add(queryModel);
                continue;
            }

            // 每满1000条提交一次新增
            if (1000 == addUserList.size()) {
                // The size check runs before each append, so full batches of exactly 1000 are
                // flushed. For example, the 1001st email-only user triggers a flush of the first
                // 1000, then starts a new batch.
                add(addUserList);
                addUserList.clear();
            }

            // genUserModel may fail for a single user. That user gets an error message and is left
            // out, while the others continue.
            YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
            if (yzjUserModel.isOperSuccess()) {
                addUserList.add(yzjUserModel);
            } else {
                addErrorMessage(userEntity, yzjUserModel.getOperMsg());
            }
        }

        // Flushes the last partial batch. add returns at once when the list is empty.
        add(addUserList);

        // The openId lookups run before the phone lookups; each batch handed over is processed by
        // batchSync.
        BaseBatchHandler.handle(openIdQueryList, batchList -> batchSync(batchList, true));
        BaseBatchHandler.handle(phoneQueryList, batchList -> batchSync(batchList, false));
        return true;
    }

    /**
     * 获取错误数据的下标
     */
    private HashSet<Integer> getErrorDataIndex() {
        // With no context or no results there are no earlier errors, so an empty set is returned
        // and nothing is skipped.
        ValidateContext validateContext = getValidateContext();
        if (validateContext == null) {
            return new HashSet<>(0);
        }

        ValidateResultCollection validateResults = validateContext.getValidateResults();
        if (validateResults == null) {
            return new HashSet<>(0);
        }

        return validateResults.getErrorDataIndexs();
    }

    /**
     * 批量同步，按openId查不到但有手机号的用户，递归按手机号再处理
     */
    private void batchSync(List<YzjUserModel> queryList, boolean queryByOpenId) {
        // Queries one batch remotely, splits it into update and add work, sends that work, and
        // then recurses once with the openId misses that have a phone. The recursive call passes
        // false and never fills its own phoneQueryList, so it ends at the empty-list check.
        int count = queryList.size();
        if (count == 0) {
            return;
        }

        List<YzjUserModel> addUserList = new ArrayList<>(count);
        List<YzjUserModel> updateUserList = new ArrayList<>(count);
        List<YzjPhoneParam> updatePhoneList = new ArrayList<>(count);
        List<YzjEmailParam> updateEmailList = new ArrayList<>(count);

        // The choice of lookup only sets which remote records come back; the matching below
        // compares the field that fits the lookup.
        List<Map<String, Object>> yzjDataMapList = null;
        if (queryByOpenId) {
            yzjDataMapList = getExistsUserByOpenId(queryList);
        } else {
            yzjDataMapList = getExistsUserByPhone(queryList);
        }

        // Collects openId misses that still have a phone, for the second round by phone.
        List<YzjUserModel> phoneQueryList = new ArrayList<>(count);
        for (YzjUserModel userModel : queryList) {
            // The entity is resolved by openId, then phone, then email, in that order of priority.
            ExtendedDataEntity userEntity = getUserEntity(userModel.getOpenId(), userModel.getPhone(), userModel.getEmail());
            if (userEntity == null) {
                continue;
            }

            DynamicObject userObj = userEntity.getDataEntity();
            boolean isUserExists = false;
            // Only the first active remote record that matches is used; the break after processing
            // stops the scan.
            for (Map<String, Object> yzjUserMap : yzjDataMapList) {
                // A record whose status equals "0" is passed over, so an inactive remote account
                // never counts as a match. If that is the only record, the user is added or
                // retried by phone.
                if ("0".equals(yzjUserMap.get("status"))) {
                    // 离职用户
                    continue;
                }

                // When matching by phone, getPhone is non-blank here because only users with a
                // phone reach a phone-lookup list.
                if (queryByOpenId) {
                    if (userModel.getOpenId().equals(yzjUserMap.get("openId"))) {
                        isUserExists = true;
                    }
                } else {
                    if (userModel.getPhone().equals(yzjUserMap.get("phone"))) {
                        isUserExists = true;
                    }
                }

                if (!isUserExists) {
                    continue;
                }

                // Copies remote identifiers onto the entity before the update model is built, so
                // genUserModel sees the remote openId, uid and any filled-in phone or email.
                parseYzjUserInfo(userEntity, yzjUserMap);

                // The update model is rebuilt from the entity after parseYzjUserInfo, not taken
                // from the query model.
                YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
                if (yzjUserModel.isOperSuccess()) {
                    updateUserList.add(yzjUserModel);

                    String openId = userObj.getString("useropenid");
                    // 云之家已存在的手机号
                    String currentYzjPhone = String.valueOf(yzjUserMap.get("phone"));
                    // String.valueOf turns a missing remote phone into the text "null", so a
                    // non-blank local phone always differs from it and a phone update is queued.
                    String phone = userObj.getString("phone");
                    // 与当前手机号不同时更新
                    if (StringUtils.isNotBlank(phone) && !phone.equals(currentYzjPhone)) {
                        // openId is read from the entity after parseYzjUserInfo, so it is the
                        // remote openId even for a phone match.
                        YzjPhoneParam phoneParam = new YzjPhoneParam(openId, phone);
                        updatePhoneList.add(phoneParam);
                    }

                    // 云之家已存在的邮件
                    String currentYzjEmail = String.valueOf(yzjUserMap.get("email"));
                    String email = userObj.getString("email");
                    // 与当前邮件不同时更新
                    if (StringUtils.isNotBlank(email) && !email.equals(currentYzjEmail)) {
                        // The email update is keyed by the openId that parseYzjUserInfo wrote
                        // onto the entity, so phone-matched users are keyed correctly too.
                        YzjEmailParam emailParam = new YzjEmailParam(openId, email);
                        updateEmailList.add(emailParam);
                    }
                } else {
                    addErrorMessage(userEntity, yzjUserModel.getOperMsg());
                }

                // Stops after the first match whether its model succeeded or failed, so one user
                // never produces two updates.
                break;
            }

            // A user with no active match is retried by phone when it was looked up by openId and
            // has a phone; otherwise it is added as a new remote user.
            if (!isUserExists) {
                if (queryByOpenId && StringUtils.isNotBlank(userModel.getPhone())) {
                    phoneQueryList.add(userModel);
                } else {
                    YzjUserModel yzjUserModel = UserOperationUtils.genUserModel(userObj);
                    if (yzjUserModel.isOperSuccess()) {
                        addUserList.add(yzjUserModel);
                    } else {
                        addErrorMessage(userEntity, yzjUserModel.getOperMsg());
                    }
                }
            }
        }

        // The adds go first, then the general updates, then the phone and email changes; the phone
        // round by recursion comes after all of these.
        add(addUserList);
        update(updateUserList);
        updatePhone(updatePhoneList);
        updateEmail(updateEmailList);

        batchSync(phoneQueryList, false);
    }

    /**
     * 是否属于正式员工
     */
    private boolean isEmployee(DynamicObject userObj) {
        // A user counts as a formal employee only if some usertypes row points to a user type
        // whose primary key is "1"; an empty collection or rows without a type give false.
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return false;
        }

        for (DynamicObject userTypeEditObj : userTypesCol) {
            DynamicObject userTypeObj = userTypeEditObj.getDynamicObject("fbasedataid");
            if (userTypeObj == null) {
                continue;
            }

            // 正式员工
            if ("1".equals(userTypeObj.getPkValue().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores the remote openId as a further key in userEntityMap, so later lookups by that openId,
     * such as the batch phone and email results, find this entity. The eid is written to both eid
     * and tid, and the openId and uid are always overwritten. Phone, email and number are only
     * filled when blank locally, so local values win. A null entity or record is ignored.
     */
    private void parseYzjUserInfo(ExtendedDataEntity userEntity, Map<String, Object> yzjUserMap) {
        if (userEntity == null || yzjUserMap == null) {
            return;
        }

        // A missing remote openId becomes the string "null" and is still stored as a key.
        String openId = String.valueOf(yzjUserMap.get("openId"));
        userEntityMap.put(openId, userEntity);

        DynamicObject userObj = userEntity.getDataEntity();
        String eid = yzjConfig.getEid();
        userObj.set("eid", eid);
        userObj.set("tid", eid);
        userObj.set("useropenid", openId);
        userObj.set("fuid", yzjUserMap.get("uid"));

        if (StringUtils.isBlank((Object) userObj.get("phone"))) {
            userObj.set("phone", yzjUserMap.get("phone"));
        }

        if (StringUtils.isBlank((Object) userObj.get("email"))) {
            userObj.set("email", yzjUserMap.get("email"));
        }

        Object jobNo = yzjUserMap.get("jobNo");
        // The remote jobNo becomes the user number only when it is non-blank and the local number
        // is empty.
        if (StringUtils.isNotBlank(jobNo) && StringUtils.isBlank((Object) userObj.get("number"))) {
            userObj.set("number", jobNo);
        }
    }

    /**
     * Passes 0 as the first argument to getUsers. A null result becomes an empty list so callers
     * can loop without checking.
     */
    private List<Map<String, Object>> getExistsUserByPhone(List<YzjUserModel> yzjUserModelList) {
        List<Map<String, Object>> yzjDataMapList = yzjUserService.getUsers(0, yzjUserModelList);
        if (yzjDataMapList == null) {
            yzjDataMapList = Collections.EMPTY_LIST;
        }
        return yzjDataMapList;
    }

    private List<Map<String, Object>> getExistsUserByOpenId(List<YzjUserModel> yzjUserModelList) {
        // Passes 1 as the first argument to getUsers, with the same null-to-empty handling as the
        // phone lookup.
        List<Map<String, Object>> yzjDataMapList = yzjUserService.getUsers(1, yzjUserModelList);
        if (yzjDataMapList == null) {
            yzjDataMapList = Collections.EMPTY_LIST;
        }
        return yzjDataMapList;
    }

    /**
     * Sends the adds, then keeps only the models that succeeded and whose openId no bos_user
     * record already uses. It writes their keys onto the entities, syncs admin rights, and finally
     * fetches each new remote user by openId to write back uid and the other fields.
     */
    private boolean add(List<YzjUserModel> userList) {
        if (userList.isEmpty()) {
            return true;
        }

        // The success flag and openId read from each model below are read after this call.
        yzjUserService.add(userList);

        int count = userList.size();
        List<YzjUserModel> yzjUserModelList = new ArrayList<>(count);
        List<String> successOpenIds = new ArrayList<>(count);
        Map<String, ExtendedDataEntity> successUserEntityMap = new HashMap<>(count);

        for (YzjUserModel yzjUser : userList) {
            ExtendedDataEntity userEntity = getUserEntity(yzjUser.getOpenId(), yzjUser.getPhone(), yzjUser.getEmail());
            // isSyncSuccess records the error on the entity for each failed model, so failures are
            // reported even though they are skipped here.
            if (userEntity == null || !isSyncSuccess(yzjUser, userEntity)) {
                continue;
            }

            String openId = yzjUser.getOpenId();

            successOpenIds.add(openId);
            successUserEntityMap.put(openId, userEntity);
        }

        // 移除系统中已有用户使用的openId
        removeExistsOpenIdForAdd(successOpenIds);

        // Skips models whose openId was removed by removeExistsOpenIdForAdd, so an openId already
        // owned by another bos_user record is not written onto this entity.
        for (YzjUserModel yzjUser : userList) {
            String openId = yzjUser.getOpenId();
            if (!successOpenIds.contains(openId)) {
                // 之前已存在的用户
                continue;
            }

            ExtendedDataEntity userEntity = successUserEntityMap.get(openId);

            String phone = yzjUser.getPhone();
            String email = yzjUser.getEmail();

            // The model's phone, email and openId overwrite the entity's values, unlike
            // parseYzjUserInfo, which fills only blanks.
            DynamicObject userObj = userEntity.getDataEntity();
            userObj.set("phone", phone);
            userObj.set("email", email);
            userObj.set("useropenid", openId);

            // Carries the name as well as the keys for the follow-up openId lookup in
            // writeBackYzjUserInfo.
            YzjUserModel queryModel = new YzjUserModel();
            queryModel.setName(userObj.getString("name"));
            queryModel.setOpenId(openId);
            queryModel.setPhone(phone);
            queryModel.setEmail(email);

            yzjUserModelList.add(queryModel);

            // 同步云之家管理权限
            updateYzjOrgAdmin(yzjUser);
        }

        // The write-back uses successUserEntityMap, keyed by openId, so only newly added users are
        // written.
        writeBackYzjUserInfo(yzjUserModelList, successUserEntityMap);
        return true;
    }

    private void removeExistsOpenIdForAdd(List<String> successOpenIds) {
        // Loads only the useropenid field of bos_user records whose openId is in the list, through
        // the cache.
        QFilter openIdFilter = new QFilter("useropenid", "in", successOpenIds);

        QFilter[] filters = new QFilter[]{openIdFilter};

        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user"
                , "useropenid", filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return;
        }

        for (DynamicObject userObj : userObjMap.values()) {
            // List.remove drops one occurrence per matching record, so an openId that appears
            // twice in the list and matches one record keeps one copy.
            successOpenIds.remove(userObj.getString("useropenid"));
        }
    }

    /**
     * Each record returned from the openId lookup is mapped back to its entity. A record whose
     * openId is not in the map gives a null entity, which parseYzjUserInfo ignores.
     */
    private void writeBackYzjUserInfo(List<YzjUserModel> yzjUserModelList
            , Map<String, ExtendedDataEntity> successUserEntityMap) {
        if (yzjUserModelList.isEmpty()) {
            return;
        }

        List<Map<String, Object>> userList = getExistsUserByOpenId(yzjUserModelList);
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        // 设置成功的人员，回写云之家人员userOpenId
        for (Map<String, Object> mpUser : userList) {
            String openId = String.valueOf(mpUser.get("openId"));

            ExtendedDataEntity userEntity = successUserEntityMap.get(openId);
            parseYzjUserInfo(userEntity, mpUser);
        }
    }

    /**
     * Tries openId, then phone, then email against the one shared map. Blank keys are never looked
     * up, so a user with all three blank resolves to null.
     */
    private ExtendedDataEntity getUserEntity(String openId, String phone, String email) {
        ExtendedDataEntity userEntity = null;

        if (StringUtils.isNotBlank(openId)) {
            userEntity = userEntityMap.get(openId);
        }
        if (userEntity != null) {
            return userEntity;
        }

        if (StringUtils.isNotBlank(phone)) {
            userEntity = userEntityMap.get(phone);
        }
        if (userEntity != null) {
            return userEntity;
        }

        if (StringUtils.isNotBlank(email)) {
            userEntity = userEntityMap.get(email);
        }

        return userEntity;
    }

    /**
     * Sends the updates and then, for each model that succeeded, syncs its org admin rights;
     * failed models get an error through isSyncSuccess.
     */
    private boolean update(List<YzjUserModel> userList) {
        if (userList.isEmpty()) {
            return true;
        }

        yzjUserService.update(userList);

        for (YzjUserModel yzjUser : userList) {
            ExtendedDataEntity userEntity = getUserEntity(yzjUser.getOpenId(), yzjUser.getPhone(), yzjUser.getEmail());
            if (userEntity == null || !isSyncSuccess(yzjUser, userEntity)) {
                continue;
            }

            // 同步云之家管理权限
            updateYzjOrgAdmin(yzjUser);
        }
        return true;
    }

    /**
     * On failure the raw service message is wrapped in the M00033 text, recorded on the entity and
     * written back to the model, so later readers see the formatted message.
     */
    private boolean isSyncSuccess(YzjUserModel yzjUser, ExtendedDataEntity userEntity) {
        boolean success = yzjUser.isOperSuccess();
        if (!success) {
            String msg = UserMessage.getMessage("M00033", new Object[]{yzjUser.getOperMsg()});
            addErrorMessage(userEntity, msg);
            yzjUser.setOperMsg(msg);
        }
        return success;
    }

    private boolean updatePhone(List<YzjPhoneParam> params) {
        if (params.isEmpty()) {
            return true;
        }

        // Each result is tied back to a user only through its msgId.
        List<YzjApiRes> resList = yzjUserService.batchUpdatePhone(params);

        for (YzjApiRes res : resList) {
            // The msgId is tried as both openId and phone key; the empty email is blank and so is
            // not looked up.
            ExtendedDataEntity userEntity = getUserEntity(res.getMsgId(), res.getMsgId(), "");
            if (userEntity == null) {
                continue;
            }

            if (res.isSuccess()) {
                continue;
            }

            // Only failed results produce an error, wrapping the remote message in the M00034
            // text; results with no known entity are dropped.
            String errorMsg = UserMessage.getMessage("M00034", new Object[]{res.getMsg()});
            addErrorMessage(userEntity, errorMsg);
        }
        return true;
    }

    private boolean updateEmail(List<YzjEmailParam> params) {
        if (params.isEmpty()) {
            return true;
        }

        List<YzjApiRes> resList = yzjUserService.batchUpdateEmail(params);

        for (YzjApiRes res : resList) {
            // The msgId is tried as openId, then as email; the empty phone key is skipped.
            ExtendedDataEntity userEntity = getUserEntity(res.getMsgId(), "", res.getMsgId());
            if (userEntity == null) {
                continue;
            }

            if (res.isSuccess()) {
                continue;
            }

            // A failed email update is reported with the M00035 text around the remote message.
            String errorMsg = UserMessage.getMessage("M00035", new Object[]{res.getMsg()});
            addErrorMessage(userEntity, errorMsg);
        }
        return true;
    }

    /**
     * 同步维护管理组织
     */
    private void updateYzjOrgAdmin(YzjUserModel userModel) {
        // 云之家维护管理权限，把新旧部门信息同时提交修改
        List<String> yzjOrgIds = new ArrayList<>();
        // These flags record whether the old and current lists had any entries. The contains
        // checks below are guarded by them, since either list may be null.
        boolean isHasOld = false;
        boolean isHasNew = false;
        // 旧的信息
        List<String> oldYzjOrgIds = userModel.getOldChargeOrgList();
        if (oldYzjOrgIds != null && oldYzjOrgIds.size() > 0) {
            yzjOrgIds.addAll(oldYzjOrgIds);
            isHasOld = true;
        }

        // 新的信息
        List<String> curYzjOrgIds = userModel.getChargeOrgList();
        if (curYzjOrgIds != null && curYzjOrgIds.size() > 0) {
            yzjOrgIds.addAll(curYzjOrgIds);
            isHasNew = true;
        }


        // Blank ids are gathered first and removed afterwards, which avoids changing the list
        // while it is being iterated.
        List<String> emptyList = new ArrayList<>(yzjOrgIds.size());
        for (String yzjOrgId : yzjOrgIds) {
            if (StringUtils.isBlank(yzjOrgId)) {
                emptyList.add(yzjOrgId);
            }
        }

        // 移除空数据
        yzjOrgIds.removeAll(emptyList);

        if (yzjOrgIds.size() == 0) {
            // 全为空数据，不执行任何操作
            return;
        }

        String selectFields = "id,org,yzjorgid,fullname,parent";
        // The root org row, org 100000 per the comment below, is always loaded along with the
        // requested ones, because department paths are built relative to its full name.
        QFilter yzjIdFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
        //包含顶级公司
        yzjIdFilter.or(new QFilter("org", "=", 100000L));
        // Restricts the rows to the org view selected by code "01".
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");

        QFilter[] filters = new QFilter[]{yzjIdFilter, viewFilter};

        // Rows come back ordered by longnumber. Rows reached before the root row are skipped,
        // because rootFullName is still blank for them.
        Map<Object, DynamicObject> orgStructureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure"
                , selectFields, filters, "longnumber");
        if (CollectionUtils.isEmpty(orgStructureObjMap)) {
            return;
        }

        String rootFullName = "";

        List<YzjUserModel> delList = new ArrayList<>();
        List<YzjUserModel> addList = new ArrayList<>();
        String openId = userModel.getOpenId();

        // Builds one admin model per loaded org whose Yzj id is in the old or current list. That
        // model goes to the delete list if the id is old, to the add list if it is current, or to
        // both.
        for (DynamicObject structObj : orgStructureObjMap.values()) {
            String fullName = structObj.getString("fullname");
            if (StringUtils.isBlank(fullName)) {
                continue;
            }

            DynamicObject orgObj = structObj.getDynamicObject("org");
            if (orgObj == null) {
                continue;
            }
            // The department ID sent is the internal org id, not the Yzj org id.
            long orgId = orgObj.getLong("id");

            // 顶级公司
            if (100000L == orgId) {
                rootFullName = fullName;
            }

            String yzjOrgId = structObj.getString("yzjorgid");

            if (!StringUtils.isBlank(rootFullName) && yzjOrgIds.contains(yzjOrgId)) {
                YzjUserModel yzjUser = new YzjUserModel();
                yzjUser.setOpenId(openId);

                String department = rootFullName;

                if (!rootFullName.equals(fullName)) {
                    // 非顶级公司时，取相对顶级公司的层级路径，并把"_"转换成"\"
                    department = fullName.substring(rootFullName.length() + 1);
                    // Removes the root name and its one-character separator, then turns "_" into a
                    // backslash. For example, root "Acme" and full name "Acme_Sales_East" give
                    // "Sales_East", then "Sales\East".
                    department = department.replace("_", "\\");
                }

                // 设置部门信息
                yzjUser.setDepartment(department);
                yzjUser.setDepartmentID(orgId);

                // Old entries are queued for deletion and current ones for adding, so an org
                // present in both is removed and re-added.
                if (isHasOld && oldYzjOrgIds.contains(yzjOrgId)) {
                    delList.add(yzjUser);
                }
                if (isHasNew && curYzjOrgIds.contains(yzjOrgId)) {
                    addList.add(yzjUser);
                }

            }
        }
        // The deletes are sent before the adds, so rights that are still current end up granted
        // again.
        delYzjOrgAdmin(delList);
        addYzjOrgAdmin(addList);

    }

    /**
     * Returns false after logging the first failed model that has a message; the caller ignores
     * the result, and these failures go to the log, not onto the entity.
     */
    private boolean delYzjOrgAdmin(List<YzjUserModel> delList) {
        if (delList.size() == 0) {
            return true;
        }

        yzjUserService.deleteOrgAdmin(delList);

        for (YzjUserModel user : delList) {
            if (!user.isOperSuccess() && StringUtils.isNotBlank(user.getOperMsg())) {
                logger.info(user.getOpenId() + "："
                        + UserMessage.getMessage("M00036", new Object[]{user.getOperMsg()}));
                return false;
            }
        }
        return true;
    }

    /**
     * Mirrors delYzjOrgAdmin for grants: it logs the first failure, using the M00037 text, and
     * returns false.
     */
    private boolean addYzjOrgAdmin(List<YzjUserModel> addList) {
        if (addList.size() == 0) {
            return true;
        }

        yzjUserService.addOrgAdmin(addList);

        for (YzjUserModel user : addList) {
            if (!user.isOperSuccess() && StringUtils.isNotBlank(user.getOperMsg())) {
                logger.info(user.getOpenId() + "："
                        + UserMessage.getMessage("M00037", new Object[]{user.getOperMsg()}));
                return false;
            }
        }
        return true;
    }
}
