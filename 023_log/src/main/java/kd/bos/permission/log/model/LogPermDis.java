/*
 * Models one disabled-permission entry, identified by cloud, app, entity and permission-item ids
 * along with their display names, and diffs two snapshots of such entries into change records.
 * logCompare splits the before and after lists into removed and added entries. It stamps each one
 * with a change type, its description and an operation text built from ConstantsHelper labels,
 * then returns them all in one list. Entry identity rests on equals and hashCode, which use the
 * four ids only.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogPermDis extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -3846634044987756150L;

    
    private String cloudId; 
    private String cloudName;
    private String appId; 
    private String appName;
    private String entityId; 
    private String entityName;
    private String permItemId;
    private String permItemName;
    /**
     * Operation text shown in the log; only logCompare sets it, the constructors leave it null.
     */
    private String opDesc; 

    
    public LogPermDis(){}

    /**
     * Sets ids and names only; opDesc and the inherited change type stay unset until logCompare
     * fills them.
     */
    public LogPermDis(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String permItemId, String permItemName) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.permItemId = permItemId;
        this.permItemName = permItemName;
    }

    /**
     * 禁用权限增删日志记录比较
     */
    public static List<LogPermDis> logCompare(List<LogPermDis> preList, List<LogPermDis> afterList){

        //pre中的，after中没有 --》删除
        List<LogPermDis> delList = ListUtil.removeAll(preList,afterList);
        //after中的，pre中没有 --》新增
        List<LogPermDis> addList = ListUtil.removeAll(afterList,preList);

        // Each removed entry gets the delete label followed by the forbid-permission label as its
        // text, and DEL as its change type.
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getForbidPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        // Added entries are stamped the same way, with the add label and ADD.
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getForbidPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Deletions come first, then additions: for pre [A, B] and after [B, C] the result is [A
        // as DEL, C as ADD], and B, present in both, is left out.
        delList.addAll(addList);
        return delList;
    }


    /**
     * Compares only the four ids, so two entries for the same permission item with different names
     * or opDesc are equal; the getClass check means a subclass instance never equals a LogPermDis.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogPermDis that = (LogPermDis) o;
        return Objects.equals(cloudId, that.cloudId) &&
                Objects.equals(appId, that.appId) &&
                Objects.equals(entityId, that.entityId) &&
                Objects.equals(permItemId, that.permItemId);
    }

    @Override
    public int hashCode() {
        // Hashes the same four ids that equals compares, so equal entries share a hash code; null
        // ids are allowed on both sides.
        return Objects.hash(cloudId, appId, entityId, permItemId);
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

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
