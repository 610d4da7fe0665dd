/*
 * Carries one organization sent to Yzj for syncing, plus the outcome written back onto the same
 * object. The request side holds the local id, the name, the current and previous long names and
 * department paths, a target Yzj org for a move, a sort code and a view type. The reply side is
 * yzjOrgId, success and msg. Old and new values are separate fields, so one object shows both
 * sides of a rename or a move.
 */
package kd.bos.yzj.model.org;

/**
 * 同步到云之家的组织：请求数据，以及云之家处理的结果（success、msg、yzjOrgId）
 */
public class YzjOrgParam {
    /**
     * 苍穹组织ID
     */
    private long id;
    private String name;
    /**
     * 组织长名称，以“_”分隔
     */
    private String fullname;
    private String oldFullname;
    /**
     * 云之家部门相对路径，以“\”分隔
     */
    private String department;
    private String oldDepartment;
    private String yzjOrgId;
    /**
     * Yzj org ID given as a move target; it is separate from yzjOrgId, which identifies this org
     * itself.
     */
    private String moveToYzjOrgId;
    private String sortCode;
    private String orgViewType;
    /**
     * Starts true, so the org counts as succeeded unless setSuccess(false) is called; msg stays
     * null until it is set.
     */
    private boolean success = true;
    private String msg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getOldFullname() {
        return oldFullname;
    }

    public void setOldFullname(String oldFullname) {
        this.oldFullname = oldFullname;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getOldDepartment() {
        return oldDepartment;
    }

    public void setOldDepartment(String oldDepartment) {
        this.oldDepartment = oldDepartment;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getMoveToYzjOrgId() {
        return moveToYzjOrgId;
    }

    public void setMoveToYzjOrgId(String moveToYzjOrgId) {
        this.moveToYzjOrgId = moveToYzjOrgId;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public String getOrgViewType() {
        return orgViewType;
    }

    public void setOrgViewType(String orgViewType) {
        this.orgViewType = orgViewType;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
