// Stand-in for the platform: assignable permissions as cloud → app → menu → permission items, with the id → name map.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AssignMenuInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, Map<String, Set<String>>>> assignMenuInfoMap = new HashMap<>();
    private Map<String, String> idNameInfoMap = new HashMap<>();

    public Map<String, Map<String, Map<String, Set<String>>>> getAssignMenuInfoMap() { return assignMenuInfoMap; }
    public void setAssignMenuInfoMap(Map<String, Map<String, Map<String, Set<String>>>> assignMenuInfoMap) { this.assignMenuInfoMap = assignMenuInfoMap; }
    public Map<String, String> getIdNameInfoMap() { return idNameInfoMap; }
    public void setIdNameInfoMap(Map<String, String> idNameInfoMap) { this.idNameInfoMap = idNameInfoMap; }
}
