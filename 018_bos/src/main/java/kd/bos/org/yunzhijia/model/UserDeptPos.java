/*
 * Carries one user's department and position assignment as a comparison row. It records who the
 * user is (id, name, openId), the org on each side (yzjOrgId as a string, erpOrgId as a number,
 * plus a name), whether the user is in charge or part-time, and the job title. It also holds diff
 * bookkeeping: a difference flag, an update flag, a change type, an operation, a property, a note
 * and superior data. Every field is a plain get/set pair with no validation.
 */
package kd.bos.org.yunzhijia.model;

import java.util.List;
import java.util.Map;

public class UserDeptPos {

    private long userId;
    private String userName;
    private String openId;
    private String yzjOrgId;
    private long erpOrgId;
    private String orgName;
    private boolean inCharge;
    private boolean partJob;
    private String jobTitle;
    /**
     * Starts true, so a row counts as differing until a caller clears the flag.
     */
    private boolean haveDiff = true; // 是否有差异
    /**
     * A string flag that starts as "0"; only the setter changes it.
     */
    private String updatedErpflag = "0";
    /**
     * Starts at 0, which is not one of the keys 1 to 6 of UserJobChangeType, so a fresh row
     * matches no change type.
     */
    private int changeType = 0;// 变动类型
    private String operation;// 操作
    private String property;// 属性
    private String note;// 备注

    /**
     * Stays null unless it is set, since no constructor initializes it. Callers must check for
     * null before iterating.
     */
    private List<Map<String, String>> superiorList;// 上级集合

    /**
     * Stays 0 when no superior is set.
     */
    private long superiorId;// 上级ID

    /**
     * Leaves numeric ids at 0, strings null and flags false, apart from the field defaults above
     * (haveDiff true, updatedErpflag "0").
     */
    public UserDeptPos() {}

    /**
     * Fills in the user and one org key only; userId, erpOrgId and orgName keep their defaults of
     * 0, 0 and null.
     */
    public UserDeptPos(String userName, String openId, String yzjOrgId, boolean isInCharge, boolean isPartJob,
        String jobTitle) {
        this.userName = userName;
        this.openId = openId;
        this.yzjOrgId = yzjOrgId;
        this.inCharge = isInCharge;
        this.partJob = isPartJob;
        this.jobTitle = jobTitle;
    }

    /**
     * Full form, adding the numeric user id, the numeric org id and the org name.
     */
    public UserDeptPos(long userId, String userName, String openId, String yzjOrgId, long erpOrgId, String orgName,
        boolean isInCharge, boolean isPartJob, String jobTitle) {
        this.userId = userId;
        this.userName = userName;
        this.openId = openId;
        this.yzjOrgId = yzjOrgId;
        this.erpOrgId = erpOrgId;
        this.orgName = orgName;
        this.inCharge = isInCharge;
        this.partJob = isPartJob;
        this.jobTitle = jobTitle;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public long getErpOrgId() {
        return erpOrgId;
    }

    public void setErpOrgId(long erpOrgId) {
        this.erpOrgId = erpOrgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public boolean isInCharge() {
        return inCharge;
    }

    public void setInCharge(boolean isInCharge) {
        this.inCharge = isInCharge;
    }

    public boolean isPartJob() {
        return partJob;
    }

    public void setPartJob(boolean isPartJob) {
        this.partJob = isPartJob;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public boolean isHaveDiff() {
        return haveDiff;
    }

    public void setHaveDiff(boolean haveDiff) {
        this.haveDiff = haveDiff;
    }

    public String getUpdatedErpflag() {
        return updatedErpflag;
    }

    public void setUpdatedErpflag(String updatedErpflag) {
        this.updatedErpflag = updatedErpflag;
    }

    public int getChangeType() {
        return changeType;
    }

    public void setChangeType(int changeType) {
        this.changeType = changeType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public List<Map<String, String>> getSuperiorList() {
        return superiorList;
    }

    public void setSuperiorList(List<Map<String, String>> superiorList) {
        this.superiorList = superiorList;
    }

    public long getSuperiorId() {
        return superiorId;
    }

    public void setSuperiorId(long superiorId) {
        this.superiorId = superiorId;
    }
}
