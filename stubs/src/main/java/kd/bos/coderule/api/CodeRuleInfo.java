// Stand-in for the platform: a code rule with its org, condition and segment entries, as the code-rule service hands it out.
package kd.bos.coderule.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CodeRuleInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String number;
    private String entityId;
    private Long orgId;
    private String splitSign;
    private String appMode;
    private boolean isAddView;
    private boolean isModifiable;
    private boolean isNonBreak;
    private boolean fast;
    private boolean updateRecover;
    private final List<OrgEntryInfo> orgEntry = new ArrayList<>();
    private final List<ConditionEntryInfo> conditionEntry = new ArrayList<>();
    private final List<CodeRuleEntryInfo> ruleEntry = new ArrayList<>();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The number last built with this rule. */
    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getSplitSign() { return splitSign; }
    public void setSplitSign(String splitSign) { this.splitSign = splitSign; }
    public String getAppMode() { return appMode; }
    public void setAppMode(String appMode) { this.appMode = appMode; }
    public boolean getIsAddView() { return isAddView; }
    public void setIsAddView(boolean isAddView) { this.isAddView = isAddView; }
    public boolean getIsModifiable() { return isModifiable; }
    public void setIsModifiable(boolean isModifiable) { this.isModifiable = isModifiable; }
    public boolean getIsNonBreak() { return isNonBreak; }
    public void setIsNonBreak(boolean isNonBreak) { this.isNonBreak = isNonBreak; }
    public boolean isFast() { return fast; }
    public void setFast(boolean fast) { this.fast = fast; }
    public boolean isUpdateRecover() { return updateRecover; }
    public void setUpdateRecover(boolean updateRecover) { this.updateRecover = updateRecover; }
    public List<OrgEntryInfo> getOrgEntry() { return orgEntry; }
    public List<ConditionEntryInfo> getConditionEntry() { return conditionEntry; }
    public List<CodeRuleEntryInfo> getRuleEntry() { return ruleEntry; }
}
