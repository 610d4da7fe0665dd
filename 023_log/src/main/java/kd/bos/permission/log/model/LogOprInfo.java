/*
 * Holds the descriptive data of one operation rule as plain strings. These cover where it applies
 * (cloud, app and entity, each with a name), the rule name and text, the operation's name, key and
 * type, the public and preset flags, and the rule object id with its enabled flag. It has no
 * logic, no equals or hashCode override and no change-type fields, unlike the rows that extend
 * DataChangeType.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * Base information of an operation rule; the before and after values are stored side by side.
 */
public class LogOprInfo implements Serializable {

    private static final long serialVersionUID = 8204338171580402151L;

    /**
     * 云id
     */
    private String cloudId;

    /**
     * 云名称
     */
    private String cloudName;

    /**
     * 应用id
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
     * 规则名称
     */
    private String name;

    /**
     * 操作名称
     */
    private String operation;

    /**
     * 操作标识
     */
    private String operationKey;

    /**
     * 操作类型
     */
    private String operationType;

    /**
     * 是否公共
     */
    private String publicYesOrNo;

    /**
     * 是否预置
     */
    private String presetYesOrNo;

    /**
     * 规则
     */
    private String ruleText;

    /**
     * 操作规则对象id
     */
    private String operationRuleObjId;

    /**
     * 对象是否启用
     */
    private String objenabled;

    /**
     * This is the only constructor, so every field starts null and is filled through the setters.
     */
    public LogOprInfo() {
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getPublicYesOrNo() {
        return publicYesOrNo;
    }

    /**
     * The flag is a String, not a boolean, so its text is whatever the caller supplies; nothing
     * here checks it.
     */
    public void setPublicYesOrNo(String publicYesOrNo) {
        this.publicYesOrNo = publicYesOrNo;
    }

    public String getPresetYesOrNo() {
        return presetYesOrNo;
    }

    public void setPresetYesOrNo(String presetYesOrNo) {
        this.presetYesOrNo = presetYesOrNo;
    }

    public String getRuleText() {
        return ruleText;
    }

    /**
     * Rule text is stored as given, with no parsing or length check here.
     */
    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getOperationRuleObjId() {
        return operationRuleObjId;
    }

    /**
     * The rule object id is a String, unlike the Long ids used by the director and user rows.
     */
    public void setOperationRuleObjId(String operationRuleObjId) {
        this.operationRuleObjId = operationRuleObjId;
    }

    public String getObjenabled() {
        return objenabled;
    }

    /**
     * The enabled flag is also a String, stored without checking.
     */
    public void setObjenabled(String objenabled) {
        this.objenabled = objenabled;
    }
}
