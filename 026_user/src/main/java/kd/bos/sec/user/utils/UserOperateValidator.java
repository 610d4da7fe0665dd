/*
 * Validates a user entity before it is saved and returns the first error message found, or an
 * empty string when every check passes. check runs the field checks in a fixed order and stops at
 * the first failure, so later checks may rely on earlier ones having passed, such as the name
 * being present. Several checks also normalize the entity as they go: a blank user type gets a
 * default, an out-of-range birthday is rewritten, and contact values lose their spaces while phone
 * numbers are reformatted. Changes made by checks that ran before a failure stay on the entity.
 */
package kd.bos.sec.user.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.permission.util.PhoneValidator;
import kd.bos.permission.util.UsernameValidator;

public class UserOperateValidator {

    private static Log logger = LogFactory.getLog(UserOperateValidator.class);

    /**
     * The checks both read and write this entity, so one validator serves one user.
     */
    private DynamicObject userEntity;

    private static final String SYSTEM_TYPE = "bos-sec-user";

    public UserOperateValidator(DynamicObject userEntity) {
        this.userEntity = userEntity;
    }

    /**
     * Returns a localized message for the first failed rule. Because later rules never run once an
     * earlier one fails, reordering the steps changes which message a user sees.
     */
    public String check() {
        String msg = "";
        if (StringUtils.isBlank(userEntity.get("number"))) {
            return BaseMessage.getMessage("M00003");
        }

        ILocaleString localName = userEntity.getLocaleString("name");
        if (localName == null || StringUtils.isBlank((String)localName.getDefaultItem())) {
            return BaseMessage.getMessage("M00004");
        }

        String userType = userEntity.getString("usertype");
        if (StringUtils.isBlank(userType)) {
            // A blank user type is filled with "1" in place, and the later save keeps it.
            userEntity.set("usertype", "1");
        } else {
            String[] userTypeArr = userType.split(",");
            // A list containing "6" is rejected only when it holds more than one value, so "6"
            // alone passes but "1,6" fails.
            if (userTypeArr.length > 1) {
                for (String eachType : userTypeArr) {
                    if ("6".equals(eachType)) {
                        return UserMessage.getMessage("M00003");
                    }
                }
            }
        }

        UsernameValidator usernameValidator = new UsernameValidator(userEntity.getString("username"), true);
        msg = usernameValidator.getErrorMsg();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        // localName cannot be null here, because the earlier name check would already have
        // returned. The literal text "null" in any letter case is rejected, e.g. "NULL".
        String name = (String)localName.getDefaultItem();
        if ("null".equals(name.toLowerCase())) {
            return BaseMessage.getMessage("M00033", new Object[] {name});
        }

        msg = isSuperAdminValid();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        msg = isValidBirthday();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        msg = isOrgAndPositionValid();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        msg = isContactValid();
        if (StringUtils.isNotBlank(msg)) {
            return msg;
        }

        return "";
    }

    /**
     * Only the user with primary key 1 may use "administrator" as its name, number or username.
     * Any other id gets a message naming the first offending field, checked in that order. The
     * primary key must parse as a long.
     */
    private String isSuperAdminValid() {
        long id = Long.parseLong(userEntity.getPkValue().toString());
        if (1L != id) {
            if ("administrator".equals(userEntity.getLocaleString("name").getDefaultItem())) {
                return UserMessage.getMessage("M00005",
                    new Object[] {
                        ResManager.loadKDString("姓名", "UserOperateValidator_0", SYSTEM_TYPE, new Object[0])});
            }

            if ("administrator".equals(userEntity.getString("number"))) {
                return UserMessage.getMessage("M00005",
                    new Object[] {
                        ResManager.loadKDString("编码", "UserOperateValidator_1", SYSTEM_TYPE, new Object[0])});
            }

            if ("administrator".equals(userEntity.getString("username"))) {
                return UserMessage.getMessage("M00005",
                    new Object[] {
                        ResManager.loadKDString("用户名", "UserOperateValidator_2", SYSTEM_TYPE, new Object[0])});
            }
        }

        return "";
    }

    /**
     * Both dates are formatted to yyyy-MM-dd and parsed back to drop the time of day, so a
     * birthday earlier today counts as today and is rejected. Ages are then measured in whole
     * calendar years through field 1 (Calendar.YEAR).
     */
    private String isValidBirthday() {
        Object birthdayObj = userEntity.get("birthday");
        if (StringUtils.isBlank(birthdayObj)) {
            return "";
        }

        Date currentTime = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try {
            String nowtime = df.format(currentTime);
            String birthday = df.format(birthdayObj);
            Date d1 = df.parse(nowtime);
            Date d2 = df.parse(birthday);
            // 判断是否早于当前时间
            if (d2.getTime() >= d1.getTime()) {
                return UserMessage.getMessage("M00017");
            } else {
                Calendar now = Calendar.getInstance();
                now.setTime(d1);

                Calendar bir = Calendar.getInstance();
                bir.setTime(d2);
                bir.add(1, 5);
                // 判断是否存在已5岁为单位的时候
                if (now.getTimeInMillis() <= bir.getTimeInMillis()) {
                    now.add(1, -5);
                    userEntity.set("birthday", now.getTime());
                    return "";
                } else {
                    // Adds 95 more years, so bir is now the birthday plus 100 years. A birthday 30
                    // years ago is kept, while one 120 years ago is reset to today minus five
                    // years, as in the young case.
                    bir.add(1, 95);
                    // 判断是否存在于5岁至100岁之间的数据
                    if (now.getTimeInMillis() < bir.getTimeInMillis()) {
                        return "";
                    } else {
                        now.add(1, -5);
                        userEntity.set("birthday", now.getTime());
                        return "";
                    }
                }
            }
        } catch (Exception e) {
            logger.info("日期格式转换异常：" + e.getMessage());
            return birthdayObj + ":" + UserMessage.getMessage("M00018");
        }
    }

    /**
     * Each job row needs an organization and a default-language position. A position must not
     * repeat for the same organization in any language, and exactly one row may be the main job
     * (not part-time).
     */
    private String isOrgAndPositionValid() {
        DynamicObjectCollection entryEntity = userEntity.getDynamicObjectCollection("entryentity");
        if (Utils.isListEmpty(entryEntity)) {
            return "";
        }

        int count = entryEntity.size();
        List<String> samePositionList = new ArrayList<String>(count);
        int mainJobCount = 0;
        for (DynamicObject entity : entryEntity) {
            DynamicObject org = entity.getDynamicObject("dpt");
            if (org == null) {
                return UserMessage.getMessage("M00020", new Object[] {entity.get("seq")});
            }

            ILocaleString localPosition = entity.getLocaleString("position");
            if (localPosition == null || StringUtils.isBlank((String)localPosition.getDefaultItem())) {
                return UserMessage.getMessage("M00021", new Object[] {entity.get("seq")});
            }

            String orgId = org.getString("id");
            OrmLocaleValue positionMap = (OrmLocaleValue)entity.get("position");
            // GLang is skipped, so duplicates are judged per real language. The key is
            // orgId_lang_position: two rows in department 100 both titled "Manager" in one
            // language clash, and the second row's seq is reported.
            for (Map.Entry<String, String> positionEntry : positionMap.entrySet()) {
                String lang = positionEntry.getKey();
                if ("GLang".equals(lang)) {
                    continue;
                }

                String positionValue = positionEntry.getValue();
                if (StringUtils.isNotBlank(positionValue)) {
                    StringBuilder key = new StringBuilder(orgId);
                    key.append("_");
                    key.append(lang);
                    key.append("_");
                    key.append(positionValue);

                    String compareKey = key.toString();
                    if (samePositionList.contains(compareKey)) {
                        return UserMessage.getMessage("M00022", new Object[] {entity.get("seq")});
                    }
                    samePositionList.add(compareKey);
                }
            }

            if (!entity.getBoolean("ispartjob")) {
                mainJobCount++;
            }
        }

        // No main job and several main jobs return different messages; only exactly one passes.
        if (mainJobCount == 0) {
            return UserMessage.getMessage("M00023");
        }

        if (mainJobCount > 1) {
            return UserMessage.getMessage("M00024");
        }

        return "";
    }

    /**
     * Each contact row needs a type and a non-blank value. Phones are validated and replaced by
     * their formatted form, emails are checked for format, and other types are checked only for
     * blank and repeated values.
     */
    private String isContactValid() {
        DynamicObjectCollection contactEntity = userEntity.getDynamicObjectCollection("contactentity");
        if (Utils.isListEmpty(contactEntity)) {
            return "";
        }

        Map<String, String> duplicateMap = new HashMap<String, String>(contactEntity.size());

        for (DynamicObject contactObj : contactEntity) {
            DynamicObject contactTypeObj = contactObj.getDynamicObject("contacttype");
            if (contactTypeObj == null) {
                return UserMessage.getMessage("M00025", new Object[] {contactObj.get("seq")});
            }
            String contactType = contactTypeObj.getString("number");
            String contact = contactObj.getString("contact");
            // Spaces are removed and written back before the blank check, so a value of only
            // spaces counts as blank and the entity keeps the stripped text.
            contact = contact.replaceAll(" ", ""); // 去除空格
            contactObj.set("contact", contact);
            if (StringUtils.isBlank(contact)) {
                return UserMessage.getMessage("M00026", new Object[] {contactObj.get("seq")});
            }

            String contactName = contactTypeObj.getString("name");
            // The map holds the most recent value for each contact type name, so a row is flagged
            // when its value equals the one stored by the last earlier row with the same type
            // name.
            if (contact.equals(duplicateMap.get(contactName))) {
                return UserMessage.getMessage("M00027", new Object[] {contactObj.get("seq"), contactName});
            }
            duplicateMap.put(contactName, contact);

            if ("phone".equals(contactType)) {
                PhoneValidator phoneValidator = new PhoneValidator(contact, true);
                // The formatted phone is stored before the error is checked, so it replaces the
                // typed value even when validation fails.
                contactObj.set("contact", phoneValidator.getFormattedPhone());

                String errorMsg = phoneValidator.getErrorMsg();
                if (StringUtils.isNotBlank(errorMsg)) {
                    // The message is a localized "contact row %s" prefix filled with the row's
                    // seq, followed by the validator's own message.
                    return String.format(ResManager.loadKDString("联系方式第%s行", "UserOperateValidator_3", SYSTEM_TYPE,
                        new Object[0]), contactObj.get("seq")) + errorMsg;
                }
            } else {
                if ("email".equals(contactType)) {
                    if (!StringUtils.isEmail(contact)) {
                        return String.format(
                            ResManager.loadKDString("联系方式第%s行", "UserOperateValidator_3", SYSTEM_TYPE, new Object[0]),
                            contactObj.get("seq")) + UserMessage.getMessage("M00016");
                    }
                }
            }
        }

        return "";
    }
}
