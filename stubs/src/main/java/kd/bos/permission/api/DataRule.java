// Stand-in for the platform: an operation rule as the permission service returns it — its id, name and filter condition JSON.
package kd.bos.permission.api;

import java.io.Serializable;

public class DataRule implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String name;
    private String filterConditionJson;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFilterConditionJson() { return filterConditionJson; }
    public void setFilterConditionJson(String filterConditionJson) { this.filterConditionJson = filterConditionJson; }
}
