/*
 * Provides one shared, lazily created list of four field rules for comparing organizations: name
 * to name, department to fullname, id to yzjorgid, and parentId to yzjparentorgid. The labels are
 * loaded through ResManager once, when the instance is first built, so they keep the language
 * active at that moment. getIdRule picks out the rule whose source field is id.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class OrgCompareRuleSingleton {

    private List<CompareRule> lstRules = new ArrayList<>();

    private static OrgCompareRuleSingleton uniqueInstance = null;

    private OrgCompareRuleSingleton() {
        String systemType = "bos-org-formplugin";
        CompareRule rlOrgName = new CompareRule("name", "name",
            ResManager.loadKDString("名称", "OrgCompareRuleSingleton_0", systemType));
        lstRules.add(rlOrgName);

        CompareRule fullname = new CompareRule("department", "fullname",
            ResManager.loadKDString("长名称", "OrgCompareRuleSingleton_1", systemType));
        lstRules.add(fullname);

        CompareRule id = new CompareRule("id", "yzjorgid",
            ResManager.loadKDString("云之家ID", "OrgCompareRuleSingleton_2", systemType));
        lstRules.add(id);

        CompareRule parentId = new CompareRule("parentId", "yzjparentorgid",
            ResManager.loadKDString("云之家上级ID", "OrgCompareRuleSingleton_3", systemType));
        lstRules.add(parentId);
    }

    /**
     * The check and the creation run inside a class-level lock, so concurrent first calls build
     * only one instance. Every call takes the lock.
     */
    public static OrgCompareRuleSingleton getInstance() {
        synchronized (OrgCompareRuleSingleton.class) {
            if (uniqueInstance == null) {
                uniqueInstance = new OrgCompareRuleSingleton();
            }
        }
        return uniqueInstance;
    }

    /**
     * Scans the rules in insertion order. With the constructor's rules it returns the third one
     * (id to yzjorgid); it returns null only if no rule has "id" as its source field.
     */
    public CompareRule getIdRule() {
        for (CompareRule rule : lstRules) {
            if ("id".equals(rule.getSrcFld())) {
                return rule;
            }
        }
        return null;
    }

    /**
     * Returns the live list, not a copy, so a caller that adds or removes rules changes them for
     * every user of the singleton.
     */
    public List<CompareRule> getRules() {
        return lstRules;
    }

}
