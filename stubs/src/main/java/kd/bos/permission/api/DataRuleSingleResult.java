// Stand-in for the platform: one data rule of a result — its filter JSON and the dimension objects (with include-sub flags) it applies to.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DataRuleSingleResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private String filterJson;
    private Map<Long, Boolean> dimObjIncludeSubInfo = new HashMap<>();

    public String getFilterJson() { return filterJson; }
    public void setFilterJson(String filterJson) { this.filterJson = filterJson; }
    public Map<Long, Boolean> getDimObjIncludeSubInfo() { return dimObjIncludeSubInfo; }
    public void setDimObjIncludeSubInfo(Map<Long, Boolean> dimObjIncludeSubInfo) { this.dimObjIncludeSubInfo = dimObjIncludeSubInfo; }
}
