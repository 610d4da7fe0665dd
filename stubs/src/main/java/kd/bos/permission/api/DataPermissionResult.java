// Stand-in for the platform: a user's data rules for an entity.
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.List;

public class DataPermissionResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<DataRule> dataRules;

    public List<DataRule> getDataRules() { return dataRules; }
    public void setDataRules(List<DataRule> dataRules) { this.dataRules = dataRules; }
}
