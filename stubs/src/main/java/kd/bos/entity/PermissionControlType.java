// Stand-in for the platform: how permissions control an entity — by function or not, its data dimension (DIM_ORG, DIM_NULL, …) and dimension fields, the apps it is published to.
package kd.bos.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PermissionControlType implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean controlFunction = true;
    private String dimension = "DIM_ORG";
    private String dataDimensionField;
    private String dataAssistDimensionField;
    private List<String> publishApps = new ArrayList<>();

    public boolean isControlFunction() { return controlFunction; }
    public void setControlFunction(boolean controlFunction) { this.controlFunction = controlFunction; }
    public String getDimension() { return dimension; }
    public void setDimension(String dimension) { this.dimension = dimension; }
    public String getDataDimensionField() { return dataDimensionField; }
    public void setDataDimensionField(String dataDimensionField) { this.dataDimensionField = dataDimensionField; }
    public String getDataAssistDimensionField() { return dataAssistDimensionField; }
    public void setDataAssistDimensionField(String dataAssistDimensionField) { this.dataAssistDimensionField = dataAssistDimensionField; }
    public List<String> getPublishApps() { return publishApps; }
    public void setPublishApps(List<String> publishApps) { this.publishApps = publishApps; }
}
