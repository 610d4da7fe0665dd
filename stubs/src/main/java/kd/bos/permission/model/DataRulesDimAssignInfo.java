// Stand-in for the platform: data rules assigned for some dimension objects (with include-sub flags) of a dimension type.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataRulesDimAssignInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private DataRulesInfo dataRulesInfo;
    private Map<Long, Boolean> dimObjInfo = new HashMap<>();
    private String dimType;
    private String dimTypeNum;

    public DataRulesInfo getDataRulesInfo() { return dataRulesInfo; }
    public void setDataRulesInfo(DataRulesInfo dataRulesInfo) { this.dataRulesInfo = dataRulesInfo; }
    public Map<Long, Boolean> getDimObjInfo() { return dimObjInfo; }
    public void setDimObjInfo(Map<Long, Boolean> dimObjInfo) { this.dimObjInfo = dimObjInfo; }
    public String getDimType() { return dimType; }
    public void setDimType(String dimType) { this.dimType = dimType; }
    public String getDimTypeNum() { return dimTypeNum; }
    public void setDimTypeNum(String dimTypeNum) { this.dimTypeNum = dimTypeNum; }
}
