// Stand-in for the platform: a field control rule for a main org (and its sub orgs).
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FieldControlRuleDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private FieldControlRule fieldControlRule;
    private Long mainOrgId;
    private boolean includeSubOrg;
    private List<Long> subOrgId = new ArrayList<>();

    public FieldControlRule getFieldControlRule() { return fieldControlRule; }
    public void setFieldControlRule(FieldControlRule fieldControlRule) { this.fieldControlRule = fieldControlRule; }
    public Long getMainOrgId() { return mainOrgId; }
    public void setMainOrgId(Long mainOrgId) { this.mainOrgId = mainOrgId; }
    public boolean isIncludeSubOrg() { return includeSubOrg; }
    public void setIncludeSubOrg(boolean includeSubOrg) { this.includeSubOrg = includeSubOrg; }
    public List<Long> getSubOrgId() { return subOrgId; }
    public void setSubOrgId(List<Long> subOrgId) { this.subOrgId = subOrgId; }
}
