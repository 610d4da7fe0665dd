/*
 * Carries one old-style data rule of a role: where it applies (cloud, app and entity, each with a
 * name) and the rule itself as text. It has no logic and does not override equals or hashCode, so
 * two instances are equal only when they are the same object.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

/**
 * An old-style data permission rule of a role, kept in the role image.
 */
public class LogOldDataRule implements Serializable {

    private static final long serialVersionUID = 1796380470224717719L;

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
     * 数据规则
     */
    private String rule;

    public LogOldDataRule() {
    }

    /**
     * Sets every field; the no-argument constructor leaves all of them null for the setters to
     * fill.
     */
    public LogOldDataRule(String cloudId, String cloudName, String appId, String appName, String entityId, String entityName, String rule) {
        this.cloudId = cloudId;
        this.cloudName = cloudName;
        this.appId = appId;
        this.appName = appName;
        this.entityId = entityId;
        this.entityName = entityName;
        this.rule = rule;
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

    public String getRule() {
        return rule;
    }

    /**
     * The rule is kept as the given text, with no parsing or checking here.
     */
    public void setRule(String rule) {
        this.rule = rule;
    }
}
