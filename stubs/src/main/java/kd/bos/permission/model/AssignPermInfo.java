// Stand-in for the platform: assignable permissions as cloud → app → entity → permission items, with the id → name map.
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AssignPermInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, Map<String, Map<String, Set<String>>>> assignPermInfoMap = new HashMap<>();
    private Map<String, String> idNameInfoMap = new HashMap<>();

    public Map<String, Map<String, Map<String, Set<String>>>> getAssignPermInfoMap() { return assignPermInfoMap; }
    public void setAssignPermInfoMap(Map<String, Map<String, Map<String, Set<String>>>> assignPermInfoMap) { this.assignPermInfoMap = assignPermInfoMap; }
    public Map<String, String> getIdNameInfoMap() { return idNameInfoMap; }
    public void setIdNameInfoMap(Map<String, String> idNameInfoMap) { this.idNameInfoMap = idNameInfoMap; }
}
