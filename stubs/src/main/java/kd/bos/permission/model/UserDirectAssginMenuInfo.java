// Stand-in for the platform: a user's directly assigned permissions: the assignment id, dimension type, objects, include-sub flags and the menus per object.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDirectAssginMenuInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private String mainId;
    private String dimObjTypeEntNum;
    private List<Long> dimObjIds;
    private Map<Long, Boolean> includeSubMap = new HashMap<>();
    private Map<Long, AssignMenuInfo> orgAssignMenuInfo;

    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public String getMainId() { return mainId; }
    public void setMainId(String mainId) { this.mainId = mainId; }
    public String getDimObjTypeEntNum() { return dimObjTypeEntNum; }
    public void setDimObjTypeEntNum(String dimObjTypeEntNum) { this.dimObjTypeEntNum = dimObjTypeEntNum; }
    public List<Long> getDimObjIds() { return dimObjIds; }
    public void setDimObjIds(List<Long> dimObjIds) { this.dimObjIds = dimObjIds; }
    public Map<Long, Boolean> getIncludeSubMap() { return includeSubMap; }
    public void setIncludeSubMap(Map<Long, Boolean> includeSubMap) { this.includeSubMap = includeSubMap; }
    public Map<Long, AssignMenuInfo> getOrgAssignMenuInfo() { return orgAssignMenuInfo; }
    public void setOrgAssignMenuInfo(Map<Long, AssignMenuInfo> orgAssignMenuInfo) { this.orgAssignMenuInfo = orgAssignMenuInfo; }
}
