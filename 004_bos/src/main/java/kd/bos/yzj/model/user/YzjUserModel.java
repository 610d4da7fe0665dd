/*
 * Carries one person sent to Yzj and the outcome written back onto the same object. Profile
 * fields, department links, leader and part-time posts, and lists of superiors and charged
 * departments to add, drop or compare form the request. operSuccess and operMsg form the reply.
 * Every list field is null until it is set, and each getter returns the stored reference itself,
 * so a caller's changes show through. The department is held three ways: a relative path, a local
 * org ID kept as text, and a Yzj org ID. Nothing here checks that the three agree.
 */
package kd.bos.yzj.model.user;

import java.util.List;
import java.util.Map;

/**
 * 同步到云之家的人员，以及云之家处理的结果（operSuccess、operMsg）
 */
public class YzjUserModel {
    /**
     * 云之家人员openId
     */
    private String openId;
    /**
     * 姓名
     */
    private String name;
    /**
     * 手机号码
     */
    private String phone;
    /**
     * 邮箱
     */
    private String email;
    /**
     * 部门相对路径
     */
    private String department;
    /**
     * 部门的苍穹组织ID，作为设置部门负责人的提交标识
     */
    private String departmentID;
    /**
     * 部门的云之家组织ID
     */
    private String yzjOrgId;
    /**
     * 工号
     */
    private String jobNo;
    /**
     * 职位
     */
    private String jobTitle;
    /**
     * 性别
     */
    private String gender;
    /**
     * 状态：1 启用，0 禁用
     */
    private String status;
    /**
     * 是否部门负责人
     */
    private int orgUserType;
    /**
     * 头像地址
     */
    private String photoUrl;
    /**
     * 负责人排序
     */
    private String weights;
    /**
     * 直接上级的openId
     */
    private String leaderOpenId;
    /**
     * 兼职部门：orgId、jobTitle
     */
    private List<Map<String, String>> partJob;
    /**
     * 待新增的直接上级openId
     */
    private List<String> addSuperiorList;
    /**
     * 待删除的直接上级openId
     */
    private List<String> deleteSuperiorList;
    /**
     * 负责的部门（云之家组织ID）
     */
    private List<String> chargeOrgList;
    /**
     * 原负责的部门（云之家组织ID）
     */
    private List<String> oldChargeOrgList;
    /**
     * 云之家处理结果
     */
    private boolean operSuccess = true;
    /**
     * 云之家处理消息
     */
    private String operMsg;

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * Returns the local org ID as text. A value set through the long overload comes back in
     * decimal form; for example, 123456 becomes "123456".
     */
    public String getDepartmentID() {
        return departmentID;
    }

    public void setDepartmentID(String departmentID) {
        this.departmentID = departmentID;
    }

    /**
     * Converts with String.valueOf, so both setters store the same string form; unlike the String
     * overload, this one can never store null.
     */
    public void setDepartmentID(long departmentID) {
        this.departmentID = String.valueOf(departmentID);
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getJobNo() {
        return jobNo;
    }

    public void setJobNo(String jobNo) {
        this.jobNo = jobNo;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * Kept as text ("1" or "0" per the field's note) rather than a boolean; nothing here checks
     * that the value is one of the two.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returns 0 when never set, because the field is a primitive int.
     */
    public int getOrgUserType() {
        return orgUserType;
    }

    public void setOrgUserType(int orgUserType) {
        this.orgUserType = orgUserType;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getWeights() {
        return weights;
    }

    public void setWeights(String weights) {
        this.weights = weights;
    }

    public String getLeaderOpenId() {
        return leaderOpenId;
    }

    public void setLeaderOpenId(String leaderOpenId) {
        this.leaderOpenId = leaderOpenId;
    }

    /**
     * Returns null if never set; otherwise it returns the stored list itself, so edits to it or to
     * its maps change this object.
     */
    public List<Map<String, String>> getPartJob() {
        return partJob;
    }

    public void setPartJob(List<Map<String, String>> partJob) {
        this.partJob = partJob;
    }

    /**
     * Returns null if never set; the stored list itself is returned, not a copy.
     */
    public List<String> getAddSuperiorList() {
        return addSuperiorList;
    }

    public void setAddSuperiorList(List<String> addSuperiorList) {
        this.addSuperiorList = addSuperiorList;
    }

    /**
     * Returns null if never set; this list is independent of addSuperiorList, and nothing here
     * stops one openId from appearing in both.
     */
    public List<String> getDeleteSuperiorList() {
        return deleteSuperiorList;
    }

    public void setDeleteSuperiorList(List<String> deleteSuperiorList) {
        this.deleteSuperiorList = deleteSuperiorList;
    }

    /**
     * Returns null if never set; the stored list itself is returned.
     */
    public List<String> getChargeOrgList() {
        return chargeOrgList;
    }

    public void setChargeOrgList(List<String> chargeOrgList) {
        this.chargeOrgList = chargeOrgList;
    }

    /**
     * Kept beside chargeOrgList as the earlier set; the two lists are independent, and nothing
     * here keeps them in step.
     */
    public List<String> getOldChargeOrgList() {
        return oldChargeOrgList;
    }

    public void setOldChargeOrgList(List<String> oldChargeOrgList) {
        this.oldChargeOrgList = oldChargeOrgList;
    }

    /**
     * Starts true, so the person counts as processed unless setOperSuccess(false) is called.
     */
    public boolean isOperSuccess() {
        return operSuccess;
    }

    public void setOperSuccess(boolean operSuccess) {
        this.operSuccess = operSuccess;
    }

    public String getOperMsg() {
        return operMsg;
    }

    public void setOperMsg(String operMsg) {
        this.operMsg = operMsg;
    }
}
