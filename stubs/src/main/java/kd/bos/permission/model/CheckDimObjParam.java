// Stand-in for the platform: one object to check: its main and assist dimension orgs.
package kd.bos.permission.model;

import java.io.Serializable;

public class CheckDimObjParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long dimensionOrg;
    private Long assistDimensionOrg;

    public Long getDimensionOrg() { return dimensionOrg; }
    public void setDimensionOrg(Long dimensionOrg) { this.dimensionOrg = dimensionOrg; }
    public Long getAssistDimensionOrg() { return assistDimensionOrg; }
    public void setAssistDimensionOrg(Long assistDimensionOrg) { this.assistDimensionOrg = assistDimensionOrg; }
}
