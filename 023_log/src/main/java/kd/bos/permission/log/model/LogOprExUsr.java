/*
 * Records one user excluded from an operation rule, with name, account, contact details, position
 * and department, and compares before and after lists of them into change rows. logCompare labels
 * rows found only before as DEL and rows found only after as ADD, setting opDesc and the change
 * type inherited from DataChangeType. Identity rests on userId alone, so a renamed user or one
 * moved to another department gives no row.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

/**
 * Excluded-user change row of an operation rule. Identity is the user id only.
 */
public class LogOprExUsr extends DataChangeType implements Serializable {

    private static final long serialVersionUID = 3307316146402914780L;

    /**
     * 用户id
     */
    private Long userId;

    /**
     * 用户姓名
     */
    private String userTrueName;

    /**
     * 用户编码
     */
    private String userNumber;

    /**
     * 用户账号
     */
    private String userName;

    /**
     * 手机号
     */
    private String phone;

    /**
     * 邮箱
     */
    private String email;

    /**
     * 职位
     */
    private String position;

    /**
     * 部门id
     */
    private Long orgId;

    /**
     * 部门名称
     */
    private String orgName;

    /**
     * Filled only by logCompare, as the DEL or ADD label joined directly to the excluded-user
     * label.
     */
    private String opDesc;

    public LogOprExUsr() {
    }

    /**
     * Returns the rows only in preList (DEL) followed by the rows only in afterList (ADD), each
     * tagged with its op description and change type. The returned rows are the input objects.
     */
    public static List<LogOprExUsr> logCompare(List<LogOprExUsr> preList, List<LogOprExUsr> afterList) {
        // delList holds what ListUtil.removeAll returns for preList against afterList, and addList
        // the reverse.
        List<LogOprExUsr> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprExUsr> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExUsr());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExUsr());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // ADD rows are appended to delList itself, so deletes come first. Without UPDATE pairing,
        // only whether a userId is present or absent gets logged.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Only userId counts, so two rows with a null userId are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogOprExUsr that = (LogOprExUsr) o;
        return Objects.equals(userId, that.userId);
    }

    @Override
    public int hashCode() {
        // Hashes userId alone, matching equals, so every row with a null userId gets the same
        // hash.
        return Objects.hash(userId);
    }

    public Long getUserId() {
        return userId;
    }

    /**
     * Changing userId changes equals and hashCode, so set it before the row goes into a hash-based
     * collection.
     */
    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserTrueName() {
        return userTrueName;
    }

    public void setUserTrueName(String userTrueName) {
        this.userTrueName = userTrueName;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(String userNumber) {
        this.userNumber = userNumber;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
