// Stand-in for the platform: when a field tip goes away (an action on some fields).
package kd.bos.form.fieldtip;

import java.util.ArrayList;
import java.util.List;

public class DeleteRule {
    private List<String> fields = new ArrayList<>();
    private String action;

    public List<String> getFields() { return fields; }
    public void setFields(List<String> fields) { this.fields = fields; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
}
