/*
 * Holds the new data-rule entries and their property entries for one log, and collects the
 * distinct app and entity id pairs found in either list. Both query methods build "appId|entityId"
 * strings so that a pair shared by the two lists counts once.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;

public class LogNewDataRuleWrapper implements Serializable{
    private static final long serialVersionUID = 1380827851050054638L;

    private List<LogNewDataRule> ruleList = new ArrayList<>(8);
    private List<LogNewDataRuleProp> propList = new ArrayList<>(8);

    public LogNewDataRuleWrapper() {
    }

    /**
     * Stores the given lists as they are, without copying; a null argument replaces the empty
     * default.
     */
    public LogNewDataRuleWrapper(List<LogNewDataRule> ruleList, List<LogNewDataRuleProp> propList) {
        this.ruleList = ruleList;
        this.propList = propList;
    }

    /**
     * Example: entries with app a1 and entity e1 in both lists give one key "a1|e1", returned as
     * the map {a1=e1}. Each map holds one pair, and the list order follows HashSet iteration, so
     * it is unspecified.
     */
    public List<Map<String, String>> getNewDRAppEntityList() {
        // app id | entity id
        Set<String> set = new HashSet<>(8);
        if (!CollectionUtils.isEmpty(ruleList)){
            set.addAll(ruleList.stream().map(rule ->
                    rule.getAppId() + "|" + rule.getEntityId()).collect(Collectors.toSet()));
        }
        if (!CollectionUtils.isEmpty(propList)){
            set.addAll(propList.stream().map(rule ->
                    rule.getAppId() + "|" + rule.getEntityId()).collect(Collectors.toSet()));
        }
        return set.stream().map(x->{
            // A limit of 2 splits at the first bar only, so everything after it becomes the entity
            // id.
            String[] split = x.split("\\|", 2);
            Map<String,String> map = new HashMap<>(2);
            map.put(split[0],split[1]);
            return map;
        }).collect(Collectors.toList());

    }

    /**
     * Builds the same keys as the list method but returns them as the joined strings.
     */
    public Set<String> getNewDRAppEntitySet() {
        // app id | entity id
        Set<String> set = new HashSet<>(8);
        if (!CollectionUtils.isEmpty(ruleList)){
            set.addAll(ruleList.stream().map(rule ->
                    rule.getAppId() + "|" + rule.getEntityId()).collect(Collectors.toSet()));
        }
        if (!CollectionUtils.isEmpty(propList)){
            set.addAll(propList.stream().map(rule ->
                    rule.getAppId() + "|" + rule.getEntityId()).collect(Collectors.toSet()));
        }
        return set;
    }

    public List<LogNewDataRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogNewDataRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogNewDataRuleProp> getPropList() {
        return propList;
    }

    public void setPropList(List<LogNewDataRuleProp> propList) {
        this.propList = propList;
    }
}
