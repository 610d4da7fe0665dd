// Stand-in for the platform: data rules to assign, per dimension objects.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AssignDataRulesInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DataRulesDimAssignInfo> assignInfoList = new ArrayList<>();

    public List<DataRulesDimAssignInfo> getAssignInfoList() { return assignInfoList; }
    public void setAssignInfoList(List<DataRulesDimAssignInfo> assignInfoList) { this.assignInfoList = assignInfoList; }
}
