// Stand-in for the platform: one field of a field control rule.
package kd.bos.permission.api;

import java.io.Serializable;

public class FieldControlRuleField implements Serializable {
    private static final long serialVersionUID = 1L;

    private String field;

    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
}
