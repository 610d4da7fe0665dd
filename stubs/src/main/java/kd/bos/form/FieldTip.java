// Stand-in for the platform: FieldTip.
package kd.bos.form;

public class FieldTip {
    private String fieldKey;
    private String tip;
    private boolean success;

    public String getFieldKey() { return fieldKey; }
    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }
    public String getTip() { return tip; }
    public void setTip(String tip) { this.tip = tip; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }

    /** How a field tip shows. */
    public enum FieldTipsLevel { Info, Warning, Error }

    private FieldTipsLevel level = FieldTipsLevel.Info;

    private kd.bos.form.fieldtip.DeleteRule deleteRule;

    public FieldTipsLevel getLevel() { return level; }

    public void setLevel(FieldTipsLevel level) { this.level = level; }

    public kd.bos.form.fieldtip.DeleteRule getDeleteRule() { return deleteRule; }

    public void setDeleteRule(kd.bos.form.fieldtip.DeleteRule deleteRule) { this.deleteRule = deleteRule; }
}
