/*
 * Diffs a before list and an after list of field permissions into deleted and added rows, tagging
 * each row in place with a change type, its description and an op description. Unlike LogDimField
 * it has no dimension fields, thread pool or database write: logCompare only returns the tagged
 * rows. equals and hashCode decide which rows count as unchanged.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

/**
 * One field permission of a role, compared between before and after states to log adds and deletes.
 */
public class LogFieldPerm extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -4513580925606311447L;

    /**
     * Nothing in this class reads or writes it beyond its accessors.
     */
    private Long id;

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
     * 字段标识
     */
    private String fieldName;

    /**
     * 字段名称
     */
    private String fieldComment;

    /**
     * 控制方式
     */
    private String controlMode;

    /**
     * 控制方式描述
     */
    private String controlModeDesc;

    /**
     * 操作描述
     */
    private String opDesc;

    public LogFieldPerm() {
    }

    /**
     * opDesc and the inherited change-type fields stay unset until logCompare tags the row.
     */
    public LogFieldPerm(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String fieldName, String fieldComment, String controlMode, String controlModeDesc) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.fieldName = fieldName;
        this.fieldComment = fieldComment;
        this.controlMode = controlMode;
        this.controlModeDesc = controlModeDesc;
    }

    /**
     * Returns the rows only in preList (DEL) followed by the rows only in afterList (ADD), each
     * tagged with its op description and change type. The returned rows are the input objects.
     */
    public static List<LogFieldPerm> logCompare(List<LogFieldPerm> preList, List<LogFieldPerm> afterList) {
        // Which rows match depends on equals below. Example: before rows A and B, after rows B and
        // C give A as deleted and C as added, and B is not reported.
        List<LogFieldPerm> delList = ListUtil.removeAll(preList, afterList);
        List<LogFieldPerm> addList = ListUtil.removeAll(afterList, preList);
        // Sets the tags on the input objects themselves rather than on copies made here.
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getFieldPerm());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getFieldPerm());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Reuses delList as the result, giving deletes first and then adds.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Cloud, app, entity, field and control mode count, so a changed control mode shows up as one delete plus one add. Names, id, permLogId and opDesc are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogFieldPerm that = (LogFieldPerm) o;
        return Objects.equals(cloudId, that.cloudId) && Objects.equals(appId, that.appId) && Objects.equals(entityId, that.entityId) && Objects.equals(fieldName, that.fieldName) && Objects.equals(controlMode, that.controlMode);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the five fields that equals compares; a change to one needs the same
        // change in the other.
        return Objects.hash(cloudId, appId, entityId, fieldName, controlMode);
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

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldComment() {
        return fieldComment;
    }

    public void setFieldComment(String fieldComment) {
        this.fieldComment = fieldComment;
    }

    public String getControlMode() {
        return controlMode;
    }

    public void setControlMode(String controlMode) {
        this.controlMode = controlMode;
    }

    public String getControlModeDesc() {
        return controlModeDesc;
    }

    public void setControlModeDesc(String controlModeDesc) {
        this.controlModeDesc = controlModeDesc;
    }

    /**
     * Null unless logCompare has tagged this row.
     */
    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
