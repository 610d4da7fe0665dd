// Stand-in for the platform: a field control rule — the fields a user may not read and may not write.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FieldControlRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String inheritMode;
    private Set<String> canNotReadFields = new HashSet<>();
    private Set<String> canNotWriteFields = new HashSet<>();
    private List<FieldControlRuleField> canNotReadRuleFields = new ArrayList<>();
    private List<FieldControlRuleField> canNotWriteRuleFields = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getInheritMode() { return inheritMode; }
    public void setInheritMode(String inheritMode) { this.inheritMode = inheritMode; }
    public Set<String> getCanNotReadFields() { return canNotReadFields; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCanNotReadFields(Set canNotReadFields) { this.canNotReadFields = canNotReadFields; }
    public Set<String> getCanNotWriteFields() { return canNotWriteFields; }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setCanNotWriteFields(Set canNotWriteFields) { this.canNotWriteFields = canNotWriteFields; }
    public List<FieldControlRuleField> getCanNotReadRuleFields() { return canNotReadRuleFields; }
    public void setCanNotReadRuleFields(List<FieldControlRuleField> canNotReadRuleFields) { this.canNotReadRuleFields = canNotReadRuleFields; }
    public List<FieldControlRuleField> getCanNotWriteRuleFields() { return canNotWriteRuleFields; }
    public void setCanNotWriteRuleFields(List<FieldControlRuleField> canNotWriteRuleFields) { this.canNotWriteRuleFields = canNotWriteRuleFields; }
}
