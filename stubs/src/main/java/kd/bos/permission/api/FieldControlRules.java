// Stand-in for the platform: the field control rules of a user, one per main org.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldControlRules implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FieldControlRuleDto> fieldControlRuleDtos = new ArrayList<>();

    public List<FieldControlRuleDto> getFieldControlRuleDtos() { return fieldControlRuleDtos; }
    public void setFieldControlRuleDtos(List<FieldControlRuleDto> fieldControlRuleDtos) { this.fieldControlRuleDtos = fieldControlRuleDtos; }
}
