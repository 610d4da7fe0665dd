// Stand-in for the platform: a form's configuration, from the form metadata.
package kd.bos.form;

public class FormConfig {
    private String entityTypeId;
    private String bizAppId;
    private String isv;

    public String getEntityTypeId() { return entityTypeId; }
    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
    public String getBizAppId() { return bizAppId; }
    public void setBizAppId(String bizAppId) { this.bizAppId = bizAppId; }
    public String getIsv() { return isv; }
    public void setIsv(String isv) { this.isv = isv; }

    /** A form made by a developer other than the platform's own ("kingdee"): a custom form. */
    public boolean isCustomForm() { return !"kingdee".equals(isv); }
}
