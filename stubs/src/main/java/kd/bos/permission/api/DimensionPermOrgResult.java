// Stand-in for the platform: the permitted objects of the main and the assist dimension.
package kd.bos.permission.api;

import java.io.Serializable;

public class DimensionPermOrgResult implements Serializable {
    private static final long serialVersionUID = 1L;

    private HasPermOrgResult mainDimension;
    private HasPermOrgResult assistDimension;

    public HasPermOrgResult getMainDimension() { return mainDimension; }
    public void setMainDimension(HasPermOrgResult mainDimension) { this.mainDimension = mainDimension; }
    public HasPermOrgResult getAssistDimension() { return assistDimension; }
    public void setAssistDimension(HasPermOrgResult assistDimension) { this.assistDimension = assistDimension; }
}
