// Stand-in for the platform: one entry of the licence assignment log.
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

public class LicenseAssignLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private Date opTime;
    private Long userID;
    private Long assignUserID;
    private String opDescription;
    private Long groupID;
    private boolean status;

    public LicenseAssignLog() {
    }

    public LicenseAssignLog(Date opTime, Long userID, Long assignUserID, String opDescription, Long groupID, boolean status) {
        this.opTime = opTime;
        this.userID = userID;
        this.assignUserID = assignUserID;
        this.opDescription = opDescription;
        this.groupID = groupID;
        this.status = status;
    }

    public Date getOpTime() { return opTime; }
    public Long getUserID() { return userID; }
    public Long getAssignUserID() { return assignUserID; }
    public String getOpDescription() { return opDescription; }
    public Long getGroupID() { return groupID; }
    public boolean isStatus() { return status; }
}
