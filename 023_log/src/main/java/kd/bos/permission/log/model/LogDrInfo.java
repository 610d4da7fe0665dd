/*
 * Serializable holder of seven string properties set and read through plain accessors: entity id
 * and name, plus number, name, rule text, enable flag and creation time.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;

public class LogDrInfo implements Serializable {

    private static final long serialVersionUID = -1778608236192396467L;

    private String entityId;
    private String entityName;
    private String drNumber;
    private String drName;
    private String ruleText;
    /**
     * Kept as a String, not a boolean, so any text can be stored as the flag.
     */
    private String drEnable;
    /**
     * Stored as text rather than a date type, so its format depends on whoever sets it.
     */
    private String createTime;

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

    public String getDrNumber() {
        return drNumber;
    }

    public void setDrNumber(String drNumber) {
        this.drNumber = drNumber;
    }

    public String getDrName() {
        return drName;
    }

    public void setDrName(String drName) {
        this.drName = drName;
    }

    public String getRuleText() {
        return ruleText;
    }

    public void setRuleText(String ruleText) {
        this.ruleText = ruleText;
    }

    public String getDrEnable() {
        return drEnable;
    }

    public void setDrEnable(String drEnable) {
        this.drEnable = drEnable;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
