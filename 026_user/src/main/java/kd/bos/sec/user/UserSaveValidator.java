/*
 * Checks a batch of users before save in two passes. validateData works on each row in memory: it
 * runs field checks, flags phones and emails repeated within the batch, collects department ids
 * and, for rows already stored, compares their user types with the stored ones. validateDataBase
 * then queries stored users by the collected phones and emails and writes each department's
 * organization structure into its entry row. The set and two lists created in validate carry data
 * from the first pass to the second, so the passes must run in that order.
 */
package kd.bos.sec.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperateValidator;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 保存校验<br>
 * 验证通过的允许被保存
 */
public class UserSaveValidator extends AbstractValidator {

    /**
     * 执行校验
     */
    @Override
    public void validate() {
        Set<Long> orgIdSet = new HashSet<>();
        List<String> phoneList = new ArrayList<>();
        List<String> emailList = new ArrayList<>();
        // validateData fills orgIdSet, phoneList and emailList, and validateDataBase only reads
        // them, so swapping these calls would leave its queries with nothing to look up.
        validateData(orgIdSet, phoneList, emailList);
        validateDataBase(orgIdSet, phoneList, emailList);
    }

    private void validateData(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {
        Set<String> existsUserNames = new HashSet<>();
        Map<Object, DynamicObject> userTypeMap = null;

        // Ids of stored rows, with a map back to each row, so that validateUserType can load all
        // stored user types in one query and pair each result with its row.
        List<Long> updateIds = new ArrayList<>(dataEntities.length);
        Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();

            // Rows are recorded here, before the field check below, so a stored row that fails
            // that check still has its user types compared.
            if (userObj.getDataEntityState().getFromDatabase()) {
                long userId = userObj.getLong("id");
                updateIds.add(userId);
                dataEntityMap.put(userId, dataEntity);
            }

            // The user-type map is fetched once, on the first row, and reused for every later row.
            if (userTypeMap == null) {
                userTypeMap = UserUtils.getAllUserType();
            }
            UserUtils.parseUserType(userObj, userTypeMap);

            // existsUserNames is shared by the whole batch, so each call also sees the names
            // gathered from earlier rows.
            UserOperationUtils.transUserNamePinyin(userObj, existsUserNames);

            UserOperateValidator validator = new UserOperateValidator(userObj);
            String errorMsg = validator.check();
            if (StringUtils.isNotBlank(errorMsg)) {
                addErrorMessage(dataEntity, errorMsg);
                // A row that fails the field check skips the phone, email and department steps, so
                // its values are neither compared within the batch nor queried later.
                continue;
            }

            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                // Only the repeats are flagged: for rows with phones A, B, A the third row gets
                // the error and the first does not.
                if (phoneList.contains(phone)) {
                    addPhoneDuplicateError(dataEntity, phone);
                    continue;
                }
                phoneList.add(phone);
            }

            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                if (emailList.contains(email)) {
                    addEmailDuplicateError(dataEntity, email);
                    continue;
                }
                emailList.add(email);
            }

            // Department ids from every entry row are gathered so that validateDataBase can fetch
            // all their organization structures with one call.
            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            if (!Utils.isListEmpty(entryEntity)) {
                for (DynamicObject entityObj : entryEntity) {
                    DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                    if (orgObj != null) {
                        orgIdSet.add(orgObj.getLong("id"));
                    }
                }
            }
        }
        validateUserType(updateIds, dataEntityMap);
    }

    /**
     * 修改用户时，非合作伙伴用户改变了用户类型则给出提示
     */
    private void validateUserType(List<Long> updateIds, Map<Long, ExtendedDataEntity> dataEntityMap) {

        // 新建中没有用户类型更改的可能性
        if (updateIds.isEmpty()) {
            // With no stored rows there is nothing to compare, and no load is issued.
            return;
        }

        // 修改用户时
        QFilter idFilter = new QFilter("id", "in", updateIds);
        QFilter[] filters = new QFilter[] {idFilter};
        // Only usertypes is loaded, so these objects hold the stored types, while the rows in
        // dataEntityMap hold the types about to be saved.
        DynamicObject[] userObjArr = BusinessDataServiceHelper.load("bos_user", "usertypes", filters);

        // The staff type is id 1; the branch below lets it be added alongside other types without
        // this counting as a change.
        Long staffTypeId = Long.valueOf("1");
        List<Long> partnerUserTypeIds = UserUtils.getUserTypeByCategory("2");

        // 修改用户时校验用户类型是否改变
        for (DynamicObject userObj : userObjArr) {
            Set<Long> oldUserTypeIds = getUserTypeIds(userObj);
            if (includePartnerUserType(oldUserTypeIds, partnerUserTypeIds)) {// 包含合作伙伴用户类型的用户不校验
                continue;
            }

            long userId = userObj.getLong("id");
            // Each loaded user was selected by an id taken from updateIds, so the map holds a row
            // for it.
            ExtendedDataEntity dataEntity = dataEntityMap.get(userId);

            boolean changeUserType = false;
            Set<Long> newUserTypeIds = getUserTypeIds(dataEntity.getDataEntity());
            int oldCount = oldUserTypeIds.size();
            int newCount = newUserTypeIds.size();
            if (oldCount == 0) {// 原来的用户类型一个都没有，新分配任意
                changeUserType = false;
            } else if (newCount > 1 && newUserTypeIds.contains(staffTypeId)) {// 除了员工，还存在其他用户类型
                changeUserType = false;
            } else if (oldCount != newCount) {// 用户类型的数量发生变化
                changeUserType = true;
            } else {// 数量相等，再判断数据是否相等
                // With equal counts, different ids make the union grow: old {1,3} and new {1,4}
                // give {1,3,4}, size 3 against 2, so a change is reported, while old {3} and new
                // {3} stay at size 1 and pass. addAll alters oldUserTypeIds, a fresh set that is
                // not used after this point.
                oldUserTypeIds.addAll(newUserTypeIds);
                if (oldUserTypeIds.size() != oldCount) {// 用户类型数量不相等
                    changeUserType = true;
                }
            }

            if (changeUserType) {
                // This goes through addMessage, not the addErrorMessage used for the field and
                // duplicate failures.
                addMessage(dataEntity, UserMessage.getMessage("M00074"));
            }
        }
    }

    /**
     * True when any of the user's type ids is in the partner list; an empty set or an empty
     * partner list gives false.
     */
    private boolean includePartnerUserType(Set<Long> userTypeIds, List<Long> partnerUserTypeIds) {
        if (CollectionUtils.isEmpty(userTypeIds) || CollectionUtils.isEmpty(partnerUserTypeIds)) {
            return false;
        }

        for (Long userTypeId : userTypeIds) {
            if (partnerUserTypeIds.contains(userTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the ids of the base data referenced in the usertypes collection, skipping entries
     * with no referenced object; a type listed twice counts once.
     */
    private Set<Long> getUserTypeIds(DynamicObject userObj) {
        DynamicObjectCollection userTypesCol = userObj.getDynamicObjectCollection("usertypes");
        Set<Long> oldUserTypeIds = new HashSet<>(userTypesCol.size());
        if (CollectionUtils.isEmpty(userTypesCol)) {
            return oldUserTypeIds;
        }

        for (DynamicObject userTypeBdObj : userTypesCol) {
            DynamicObject usertypeObj = userTypeBdObj.getDynamicObject("fbasedataId");
            if (usertypeObj == null) {
                continue;
            }
            oldUserTypeIds.add(usertypeObj.getLong("id"));
        }
        return oldUserTypeIds;
    }

    /**
     * Makes one query for phones, one for emails and one call for organization structures, then
     * loops over every row, including rows that already failed in validateData.
     */
    private void validateDataBase(Set<Long> orgIdSet, List<String> phoneList, List<String> emailList) {

        // 不允许存在重复的手机号
        // 不允许存在重复的邮箱
        Map<String, Long> duplicatePhoneMap = getDuplicatePhone(phoneList);
        Map<String, Long> duplicateEmailMap = getDuplicateEmail(emailList);

        // 设置部门的组织结构
        Map<Long, DynamicObject> orgStrutMap = UserOperationUtils.getOrgStructure(orgIdSet);

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject userObj = dataEntity.getDataEntity();
            // A match is an error only when the stored holder is a different user: if phone P is
            // stored on user 10, the row with id 10 passes and a row with id 11 is flagged.
            long userId = userObj.getLong("id");

            String phone = userObj.getString("phone");
            if (StringUtils.isNotBlank(phone)) {
                Long existUserId = duplicatePhoneMap.get(phone);
                if (existUserId != null && userId != existUserId) {
                    addPhoneDuplicateError(dataEntity, phone);
                }
            }

            String email = userObj.getString("email");
            if (StringUtils.isNotBlank(email)) {
                Long existUserId = duplicateEmailMap.get(email);
                if (existUserId != null && userId != existUserId) {
                    addEmailDuplicateError(dataEntity, email);
                }
            }

            DynamicObjectCollection entryEntity = userObj.getDynamicObjectCollection("entryentity");
            if (!Utils.isListEmpty(entryEntity)) {
                for (DynamicObject entityObj : entryEntity) {
                    DynamicObject orgObj = entityObj.getDynamicObject("dpt");
                    if (orgObj != null) {
                        // A department whose id has no entry in orgStrutMap gets null written to
                        // orgstructure.
                        entityObj.set("orgstructure", orgStrutMap.get(orgObj.getLong("id")));
                    }
                }
            }
        }
    }

    private void addPhoneDuplicateError(ExtendedDataEntity dataEntity, String phone) {
        addErrorMessage(dataEntity, UserMessage.getMessage("M00031"));
    }

    private void addEmailDuplicateError(ExtendedDataEntity dataEntity, String email) {
        addErrorMessage(dataEntity, UserMessage.getMessage("M00032"));
    }

    /**
     * Maps each requested phone to the id of a stored user holding it, so if several stored users
     * share a phone the last row read wins. An empty list returns an empty map without querying.
     */
    private Map<String, Long> getDuplicatePhone(List<String> phoneList) {
        int count = phoneList.size();
        Map<String, Long> duplicatePhoneMap = new HashMap<>(count);
        if (count == 0) {
            return duplicatePhoneMap;
        }

        String selectFields = "id,phone,usertype";
        QFilter phoneFilter = new QFilter("phone", "in", phoneList);
        QFilter[] filters = new QFilter[] {phoneFilter};
        try (final DataSet dataSet =
            QueryServiceHelper.queryDataSet("UserSaveValidator.isPhoneDuplicate", "bos_user",
                selectFields, filters, "")) {
            for (Row row : dataSet) {
                // Stored users whose usertype reads "7" are left out of the map, so their phones
                // never count as taken.
                if ("7".equals(row.getString("usertype"))) {
                    continue;
                }
                duplicatePhoneMap.put(row.getString("phone"), row.getLong("id"));
            }
        }
        return duplicatePhoneMap;
    }

    /**
     * Works like getDuplicatePhone but on email, with the same "7" exclusion and the last row read
     * winning for a shared address.
     */
    private Map<String, Long> getDuplicateEmail(List<String> emailList) {
        int count = emailList.size();
        Map<String, Long> duplicateEmailMap = new HashMap<>(count);
        if (count == 0) {
            return duplicateEmailMap;
        }

        String selectFields = "id,email,usertype";
        QFilter phoneFilter = new QFilter("email", "in", emailList);
        QFilter[] filters = new QFilter[] {phoneFilter};
        try (
            final DataSet dataSet = QueryServiceHelper.queryDataSet("UserSaveValidator.isEmailDuplicate",
                "bos_user", selectFields, filters, "")) {
            for (Row row : dataSet) {
                if ("7".equals(row.getString("usertype"))) {
                    continue;
                }
                duplicateEmailMap.put(row.getString("email"), row.getLong("id"));
            }
        }
        return duplicateEmailMap;
    }
}
