// Stand-in for the platform: one entry of the registered-user log.
package kd.bos.license.api;

import java.io.Serializable;
import java.util.Date;

public class RegisterUserLog implements Serializable {
    private static final long serialVersionUID = 1L;

    private String optName;
    private String opDescription;
    private Date opTime;
    private Long userID;

    public RegisterUserLog() {
    }

    public RegisterUserLog(String optName, String opDescription, Date opTime, Long userID) {
        this.optName = optName;
        this.opDescription = opDescription;
        this.opTime = opTime;
        this.userID = userID;
    }

    public String getOptName() { return optName; }
    public void setOptName(String optName) { this.optName = optName; }
    public String getOpDescription() { return opDescription; }
    public void setOpDescription(String opDescription) { this.opDescription = opDescription; }
    public Date getOpTime() { return opTime; }
    public void setOpTime(Date opTime) { this.opTime = opTime; }
    public Long getUserID() { return userID; }
    public void setUserID(Long userID) { this.userID = userID; }
}
