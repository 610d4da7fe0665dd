/*
 * Records one data-rule assignment on a permission item, keyed by cloud, app, entity and
 * permission item ids, and turns two snapshots of such records into a change log. logCompare
 * splits the before and after lists with ListUtil.removeAll into entries gone and entries new. It
 * then pairs a gone entry with a new entry on the same four ids into one UPDATE record, and turns
 * the unpaired entries into DEL or ADD records. Each result carries its old and new rule in the
 * pre and after fields, and its change type in the DataChangeType state it inherits.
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

public class LogNewDataRule extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 6397744293909162343L;

    private Long id;
    /**
     * 权限日志id
     */
    private Long permLogId;
    /**
     * 云id
     */
    private String cloudId;
    /**
     * 云name
     */
    private String cloudName;
    /**
     * 应用id
     */
    private String appId;
    /**
     * 应用name
     */
    private String appName;
    /**
     * 实体id
     */
    private String entityId;
    /**
     * 实体name
     */
    private String entityName;
    /**
     * 权限项id
     */
    private String permItemId;
    /**
     * 权限项name
     */
    private String permItemName;
    /**
     * 数据规则id
     */
    private Long dataRuleId;
    /**
     * 数据规则name
     */
    private String dataRuleName;

    /**
     * Filled only by logCompare: pre holds the rule before the change and after holds the rule
     * after it; for a side that has no rule, logCompare writes 0 and a single space.
     */
    private Long preDataRuleId;
    private String preDataRuleName;
    private Long afterDataRuleId;
    private String afterDataRuleName;

    public LogNewDataRule() {
    }

    /**
     * Sets the ten fields that equals and hashCode compare; id, permLogId and the pre and after
     * fields stay null.
     */
    public LogNewDataRule(String cloudId, String cloudName,
                          String appId, String appName,
                          String entityId,  String entityName,
                          String permItemId, String permItemName,
                          Long dataRuleId, String dataRuleName) {
        this.cloudId = cloudId; this.cloudName = cloudName;
        this.appId = appId; this.appName = appName;
        this.entityId = entityId; this.entityName = entityName;
        this.permItemId = permItemId; this.permItemName = permItemName;
        this.dataRuleId = dataRuleId; this.dataRuleName =dataRuleName;
    }

    /**
     * Returns updates first, then deletions, then additions. It sets the change fields on the
     * entries ListUtil.removeAll returns and creates no new entries.
     */
    public static List<LogNewDataRule> logCompare(List<LogNewDataRule> preList, List<LogNewDataRule> afterList) {
        //数据变更的情况：1、新增 2、删除 3、覆盖
        //删除
        List<LogNewDataRule> delList_ = ListUtil.removeAll(preList, afterList);
        // Copies into CopyOnWriteArrayList so the loop below can remove from delList and addList
        // while streaming delList. The stream walks a snapshot, so removing the current entry
        // neither throws nor skips later ones. Each added entry removed from addList cannot be
        // matched a second time.
        CopyOnWriteArrayList<LogNewDataRule> delList = new CopyOnWriteArrayList<>(delList_);
        //新增
        List<LogNewDataRule> addList_ = ListUtil.removeAll(afterList, preList);
        CopyOnWriteArrayList<LogNewDataRule> addList = new CopyOnWriteArrayList<>(addList_);
        List<LogNewDataRule> finalList = new ArrayList<>(8);
        //覆盖
        delList.stream().forEach(x -> {
            // Matches on cloud, app, entity and permission item ids only, ignoring the rule id and
            // all names. The ids of added entries are dereferenced, so they must not be null. Only
            // the first match counts.
            Optional<LogNewDataRule> first = addList.stream().filter(y ->
                    y.getCloudId().equals(x.getCloudId())
                            && y.getAppId().equals(x.getAppId())
                            && y.getEntityId().equals(x.getEntityId())
                            && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            // Example: deleted (c1, a1, e1, p1, rule 5) and added (c1, a1, e1, p1, rule 7)
            // collapse into the added entry with pre 5, after 7 and type UPDATE. Both leave their
            // lists, so they are not also logged as DEL and ADD.
            if (first.isPresent()) {
                LogNewDataRule updateOne = first.get();
                updateOne.setPreDataRuleId(x.getDataRuleId());
                updateOne.setPreDataRuleName(x.getDataRuleName());
                updateOne.setAfterDataRuleId(updateOne.getDataRuleId());
                updateOne.setAfterDataRuleName(updateOne.getDataRuleName());
                updateOne.setDataChangeType(EnumsDataChangeType.UPDATE);
                updateOne.setDataChangeTypeDesc(ConstantsHelper.getUpdate());
                finalList.add(updateOne);
                delList.remove(x);
                addList.remove(updateOne);
            }

        });
        //剩余的是新增或删除数据
        delList.stream().forEach(x->{
            x.setPreDataRuleId(x.getDataRuleId());
            x.setPreDataRuleName(x.getDataRuleName());
            x.setAfterDataRuleId(0L);
            x.setAfterDataRuleName(" ");
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // An unpaired addition gets 0 and " " as pre and its own rule as after.
        addList.stream().forEach(x->{
            x.setPreDataRuleId(0L);
            x.setPreDataRuleName(" ");
            x.setAfterDataRuleId(x.getDataRuleId());
            x.setAfterDataRuleName(x.getDataRuleName());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        finalList.addAll(delList);
        finalList.addAll(addList);
        return finalList;
    }

    /**
     * Compares the four ids, the four names, and the rule id and name. id, permLogId, the pre and
     * after fields and the inherited change type are left out. The getClass check makes an
     * instance of a subclass never equal to an instance of this class.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogNewDataRule that = (LogNewDataRule) o;
        return Objects.equals(cloudId, that.cloudId)
                && Objects.equals(cloudName, that.cloudName)
                && Objects.equals(appId, that.appId)
                && Objects.equals(appName, that.appName)
                && Objects.equals(entityId, that.entityId)
                && Objects.equals(entityName, that.entityName)
                && Objects.equals(permItemId, that.permItemId)
                && Objects.equals(permItemName, that.permItemName)
                && Objects.equals(dataRuleId, that.dataRuleId)
                && Objects.equals(dataRuleName, that.dataRuleName);
    }

    /**
     * Hashes the same ten fields that equals compares, so equal entries hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(cloudId, cloudName, appId ,appName, entityId,entityName,
                permItemId, permItemName, dataRuleId,dataRuleName);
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

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemName() {
        return permItemName;
    }

    public void setPermItemName(String permItemName) {
        this.permItemName = permItemName;
    }

    public Long getDataRuleId() {
        return dataRuleId;
    }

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
