/*
 * Builds, once per process, the rules and code tables for comparing users. The constructor fills
 * three things: a list of per-user field rules, a separate list of position rules (department, job
 * title, in-charge flag), and three maps that turn string codes into labels for gender, status and
 * in-charge. All labels are loaded in the language current when the instance is created. Callers
 * reach it through getInstance, and the getters hand out the live containers rather than copies.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class UserCompareRuleSingleton {
    /**
     * Field rules for the user record itself, in insertion order. Each rule holds the source field
     * name first and the target field name second.
     */
    private List<CompareRule> lstRules = new ArrayList<>();
    /**
     * Rules for a user's department and position assignment, kept apart from the field rules.
     */
    private List<CompareRule> postList = new ArrayList<>();
    /**
     * Maps a gender code to its label: "0" maps to an empty label, and "1" and "2" map to the two
     * gender labels. The capacity of 3 matches those three entries.
     */
    private Map<String, String> genderMap = new HashMap<>(3);
    private Map<String, String> statusMap = new HashMap<>(2);
    private Map<String, String> chargeMap = new HashMap<>(2);
    private static UserCompareRuleSingleton uniqueInstance = null;

    private UserCompareRuleSingleton() {
        String systemType = "bos-org-formplugin";
        CompareRule rlName = new CompareRule("name", "name",
            ResManager.loadKDString("姓名", "UserCompareRuleSingleton_0", systemType));
        lstRules.add(rlName);

        // The openId and UID rules use fixed labels instead of resource strings, so their labels
        // are never translated.
        CompareRule openId = new CompareRule("openId", "useropenid", "openId");
        lstRules.add(openId);

        CompareRule uid = new CompareRule("uid", "fuid", "UID");
        lstRules.add(uid);

        CompareRule rljobNo = new CompareRule("jobNo", "number",
            ResManager.loadKDString("工号", "UserCompareRuleSingleton_1", systemType));
        lstRules.add(rljobNo);

        CompareRule rlPhone = new CompareRule("phone", "phone",
            ResManager.loadKDString("手机", "UserCompareRuleSingleton_2", systemType));
        lstRules.add(rlPhone);

        CompareRule rlEmail = new CompareRule("email", "email",
            ResManager.loadKDString("邮箱", "UserCompareRuleSingleton_3", systemType));
        lstRules.add(rlEmail);

        CompareRule rlGender = new CompareRule("gender", "gender",
            ResManager.loadKDString("性别", "UserCompareRuleSingleton_4", systemType));
        lstRules.add(rlGender);

        CompareRule birthday = new CompareRule("birthday", "birthday",
            ResManager.loadKDString("生日", "UserCompareRuleSingleton_5", systemType));
        lstRules.add(birthday);

        CompareRule rlAvatar = new CompareRule("photoUrl", "picturefield",
            ResManager.loadKDString("头像", "UserCompareRuleSingleton_6", systemType));
        lstRules.add(rlAvatar);

        CompareRule eid = new CompareRule("eid", "eid",
            ResManager.loadKDString("工作圈EID", "UserCompareRuleSingleton_7", systemType));
        lstRules.add(eid);

        CompareRule tid = new CompareRule("tid", "tid",
            ResManager.loadKDString("团队TID", "UserCompareRuleSingleton_8", systemType));
        lstRules.add(tid);

        // Each label is wrapped in a LocaleString and read back with getLocaleValue before it is
        // stored, so the maps hold plain strings.
        LocaleString ls = new LocaleString("");
        genderMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.loadKDString("男", "UserCompareRuleSingleton_9", systemType));
        genderMap.put("1", ls.getLocaleValue());
        ls = new LocaleString(ResManager.loadKDString("女", "UserCompareRuleSingleton_10", systemType));
        genderMap.put("2", ls.getLocaleValue());

        // Status codes: "0" means disabled and "1" means enabled.
        ls = new LocaleString(ResManager.loadKDString("禁用", "UserCompareRuleSingleton_11", systemType));
        statusMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.loadKDString("启用", "UserCompareRuleSingleton_12", systemType));
        statusMap.put("1", ls.getLocaleValue());

        // In-charge codes: "0" means not in charge and "1" means in charge.
        ls = new LocaleString(ResManager.loadKDString("非负责人", "UserCompareRuleSingleton_13", systemType));
        chargeMap.put("0", ls.getLocaleValue());
        ls = new LocaleString(ResManager.loadKDString("负责人", "UserCompareRuleSingleton_14", systemType));
        chargeMap.put("1", ls.getLocaleValue());

        CompareRule dpt = new CompareRule("department", "dpt",
            ResManager.loadKDString("部门", "UserCompareRuleSingleton_15", systemType));
        postList.add(dpt);

        CompareRule post = new CompareRule("jobTitle", "position",
            ResManager.loadKDString("职位", "UserCompareRuleSingleton_16", systemType));
        postList.add(post);

        // Reuses the resource key of chargeMap's "1" entry, so this rule's label and the in-charge
        // value's label share one text.
        CompareRule isincharge = new CompareRule("orgUserType", "isincharge",
            ResManager.loadKDString("负责人", "UserCompareRuleSingleton_14", systemType));
        postList.add(isincharge);
    }

    /**
     * The lock is taken on every call, so the constructor runs once even under concurrent first
     * access.
     */
    public static UserCompareRuleSingleton getInstance() {
        synchronized (UserCompareRuleSingleton.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new UserCompareRuleSingleton();
            }
        }
        return uniqueInstance;
    }

    /**
     * Returns the live list, so any change a caller makes is seen by every later user of the
     * singleton.
     */
    public List<CompareRule> getRules() {
        return lstRules;
    }

    public List<CompareRule> getPositionList() {
        return postList;
    }

    /**
     * The maps are returned directly as well. Looking up a code outside the keys put in the
     * constructor gives null.
     */
    public Map<String, String> getGenderMap() {
        return genderMap;
    }

    public Map<String, String> getStatusMap() {
        return statusMap;
    }

    public Map<String, String> getChargeMap() {
        return chargeMap;
    }

}
