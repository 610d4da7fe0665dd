/*
 * Models one log row that ties a data rule to a base-data property of an entity, and turns a
 * before and an after snapshot of such rows into change rows. logCompare takes the two one-sided
 * differences. It pairs a removed row with an added row of the same property into an UPDATE, then
 * labels the leftovers DEL or ADD, writing the pre and after rule fields and the change type
 * inherited from DataChangeType. equals and hashCode include the rule id, so a rule swap on one
 * property first appears as one removed and one added row, which logCompare then merges.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

/**
 * Log row for a data rule bound to one base-data property of an entity; logCompare turns two snapshots into ADD,
 * DEL and UPDATE rows, filling the pre and after rule fields.
 */
public class LogNewDataRuleProp extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -5829640911863570204L;

    /**
     * Not set by either constructor and not part of equals, so it plays no part in comparing
     * snapshots.
     */
    private Long id;

    /**
     * 关联操作日志主表
     */
    private Long permLogId;

    /**
     * 云id
     */
    private String cloudId;

    /**
     * 云名称
     */
    private String cloudName;

    /**
     * 应用编码
     */
    private String appId;

    /**
     * 应用名称
     */
    private String appName;

    /**
     * 实体编码
     */
    private String entityId;

    /**
     * 实体名称
     */
    private String entityName;

    /**
     * 属性标识
     */
    private String propKey;

    /**
     * 属性名称
     */
    private String propName;

    /**
     * 属性所属实体
     */
    private String propEntNum;

    /**
     * 属性所属实体名称
     */
    private String propEntName;

    /**
     * 数据规则id
     */
    private Long dataRuleId;

    /**
     * 数据规则名称
     */
    private String dataRuleName;

    /**
     * 变更前dataRuleId
     */
    private Long preDataRuleId;

    /**
     * Rule name before the change; logCompare sets a single space here for ADD rows.
     */
    private String preDataRuleName;

    /**
     * 变更后dataRuleId
     */
    private Long afterDataRuleId;

    /**
     * Rule name after the change; set to a single space for DEL rows, paired with afterDataRuleId
     * 0.
     */
    private String afterDataRuleName;

    public LogNewDataRuleProp() {
    }

    /**
     * Fills only the identifying and descriptive fields; id, permLogId and the pre and after rule
     * fields stay null until set later, for example by logCompare.
     */
    public LogNewDataRuleProp(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String propKey, String propName, String propEntNum, String propEntName, Long dataRuleId, String dataRuleName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.propKey = propKey;
        this.propName = propName;
        this.propEntNum = propEntNum;
        this.propEntName = propEntName;
        this.dataRuleId = dataRuleId;
        this.dataRuleName = dataRuleName;
    }

    /**
     * Rows only before become DEL, rows only after become ADD; a removed and an added row of the
     * same property (cloud, app, entity, property key and its entity) merge into one
     * UPDATE carrying the rule before and after. Output order is updates, deletes, adds.
     */
    public static List<LogNewDataRuleProp> logCompare(List<LogNewDataRuleProp> preList, List<LogNewDataRuleProp> afterList) {
        // The first loop removes elements from delList while streaming over it, and
        // CopyOnWriteArrayList iterates a snapshot, where an ArrayList stream would throw
        // ConcurrentModificationException. delList holds what ListUtil.removeAll returns for
        // preList against afterList, and addList the reverse.
        CopyOnWriteArrayList<LogNewDataRuleProp> delList = new CopyOnWriteArrayList<>(ListUtil.removeAll(preList, afterList));
        CopyOnWriteArrayList<LogNewDataRuleProp> addList = new CopyOnWriteArrayList<>(ListUtil.removeAll(afterList, preList));
        // Capacity 8 is only a starting size; the list grows for any number of changes.
        List<LogNewDataRuleProp> finalList = new ArrayList<>(8);
        delList.stream().forEach(x -> {
            // Matches on cloud, app, entity, property key and property entity with Objects.equals,
            // so two nulls match; dataRuleId is not compared, because a changed rule is what made
            // the rows differ. findFirst takes the earliest remaining match in addList order.
            Optional<LogNewDataRuleProp> first = addList.stream().filter(y ->
                    Objects.equals(y.getCloudId(), x.getCloudId())
                            && Objects.equals(y.getAppId(), x.getAppId())
                            && Objects.equals(y.getEntityId(), x.getEntityId())
                            && Objects.equals(y.getPropKey(), x.getPropKey())
                            && Objects.equals(y.getPropEntNum(), x.getPropEntNum())).findFirst();
            if (first.isPresent()) {
                // Example: before has property p with rule 1 and after has p with rule 2; equals
                // differs on dataRuleId, so delList is the rule 1 row and addList the rule 2 row,
                // and here the rule 2 object becomes one UPDATE with pre 1 and after 2.
                LogNewDataRuleProp updateOne = first.get();
                updateOne.setPreDataRuleId(x.getDataRuleId());
                updateOne.setPreDataRuleName(x.getDataRuleName());
                // The after values come from the matched added row itself, so the UPDATE keeps the
                // after snapshot's names.
                updateOne.setAfterDataRuleId(updateOne.getDataRuleId());
                updateOne.setAfterDataRuleName(updateOne.getDataRuleName());
                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(updateOne);
                // Removing both matched rows keeps them out of the DEL and ADD passes below, and
                // it stops one added row from pairing with a second removed row.
                delList.remove(x);
                addList.remove(updateOne);
            }
        });
        // Only removed rows with no partner remain here; 0 and a single space stand in for the
        // missing after rule.
        delList.stream().forEach(x -> {
            x.setPreDataRuleId(x.getDataRuleId());
            x.setPreDataRuleName(x.getDataRuleName());
            x.setAfterDataRuleId(0L);
            x.setAfterDataRuleName(" ");
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // Only added rows with no partner remain; the pre rule gets the same 0 and space
        // placeholders.
        addList.stream().forEach(x -> {
            x.setPreDataRuleId(0L);
            x.setPreDataRuleName(" ");
            x.setAfterDataRuleId(x.getDataRuleId());
            x.setAfterDataRuleName(x.getDataRuleName());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Result order is UPDATE rows in delList order, then the DEL rows, then the ADD rows.
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    /**
     * Identity is the property's location plus the rule id; names, id, permLogId and the pre and
     * after fields are ignored, so rows from different snapshots are equal when they name the same
     * rule on the same property.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogNewDataRuleProp that = (LogNewDataRuleProp) o;
        return Objects.equals(cloudId, that.cloudId) &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(propKey, that.propKey) &&
                Objects.equals(propEntNum, that.propEntNum) &&
                Objects.equals(dataRuleId, that.dataRuleId);
    }

    /**
     * Hashes the same six fields as equals, so hash-based collections agree with it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cloudId, appId, entityId, propKey, propEntNum, dataRuleId);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPermLogId() {
        return permLogId;
    }

    public void setPermLogId(Long permLogId) {
        this.permLogId = permLogId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPropKey() {
        return propKey;
    }

    public void setPropKey(String propKey) {
        this.propKey = propKey;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getPropEntNum() {
        return propEntNum;
    }

    public void setPropEntNum(String propEntNum) {
        this.propEntNum = propEntNum;
    }

    public String getPropEntName() {
        return propEntName;
    }

    public void setPropEntName(String propEntName) {
        this.propEntName = propEntName;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

    /**
     * Changing the rule id changes equals and hashCode, so set it before the row is placed in a
     * hash-based collection.
     */
    public void setDataRuleId(Long dataRuleId) {
        this.dataRuleId = dataRuleId;
    }

    public String getDataRuleName() {
        return dataRuleName;
    }

    public void setDataRuleName(String dataRuleName) {
        this.dataRuleName = dataRuleName;
    }

    public Long getPreDataRuleId() {
        return preDataRuleId;
    }

    public void setPreDataRuleId(Long preDataRuleId) {
        this.preDataRuleId = preDataRuleId;
    }

    public String getPreDataRuleName() {
        return preDataRuleName;
    }

    public void setPreDataRuleName(String preDataRuleName) {
        this.preDataRuleName = preDataRuleName;
    }

    public Long getAfterDataRuleId() {
        return afterDataRuleId;
    }

    public void setAfterDataRuleId(Long afterDataRuleId) {
        this.afterDataRuleId = afterDataRuleId;
    }

    public String getAfterDataRuleName() {
        return afterDataRuleName;
    }

    public void setAfterDataRuleName(String afterDataRuleName) {
        this.afterDataRuleName = afterDataRuleName;
    }
}
