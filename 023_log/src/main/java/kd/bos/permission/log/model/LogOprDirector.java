/*
 * Records one director assigned under an operation rule, with contact details and the org, and
 * compares a before list and an after list of them into change rows. logCompare marks rows found
 * only before as DEL and rows found only after as ADD, setting opDesc and the change type
 * inherited from DataChangeType on each. equals and hashCode use only the director id and the org
 * id, so a change to name, phone, email or position alone gives no row.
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
 * Assigned-director change row of an operation rule. Identity is the director and the org.
 */
public class LogOprDirector extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -1270475384924376512L;

    /**
     * 上级id
     */
    private Long directorId;

    /**
     * 上级姓名
     */
    private String directorName;

    /**
     * 上级编码
     */
    private String directorNumber;

    /**
     * 上级账号
     */
    private String directorUsername;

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
     * 组织id
     */
    private Long orgId;

    /**
     * 组织名称
     */
    private String orgName;

    /**
     * Filled only by logCompare, as the DEL or ADD label joined directly to the director label
     * with no separator.
     */
    private String opDesc;

    public LogOprDirector() {
    }

    /**
     * Returns the rows only in preList (DEL) followed by the rows only in afterList (ADD), each
     * tagged with its op description and change type. The returned rows are the input objects.
     */
    public static List<LogOprDirector> logCompare(List<LogOprDirector> preList, List<LogOprDirector> afterList) {
        // delList holds what ListUtil.removeAll returns for preList against afterList, and addList
        // the reverse.
        List<LogOprDirector> delList = ListUtil.removeAll(preList, afterList);
        List<LogOprDirector> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getDirector());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getDirector());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // ADD rows are appended to delList itself, so the result lists every delete before every
        // add, each in its own list's order. There is no UPDATE pairing, so a director moved to
        // another org shows as one DEL and one ADD.
        delList.addAll(addList);
        return delList;
    }

    /**
     * The director id and the org id count; names and contact details are left out.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogOprDirector that = (LogOprDirector) o;
        return Objects.equals(directorId, that.directorId) && Objects.equals(orgId, that.orgId);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so hash-based collections agree with it.
        return Objects.hash(directorId, orgId);
    }

    public Long getDirectorId() {
        return directorId;
    }

    public void setDirectorId(Long directorId) {
        this.directorId = directorId;
    }

    public String getDirectorName() {
        return directorName;
    }

    public void setDirectorName(String directorName) {
        this.directorName = directorName;
    }

    public String getDirectorNumber() {
        return directorNumber;
    }

    public void setDirectorNumber(String directorNumber) {
        this.directorNumber = directorNumber;
    }

    public String getDirectorUsername() {
        return directorUsername;
    }

    public void setDirectorUsername(String directorUsername) {
        this.directorUsername = directorUsername;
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

    /**
     * Changing orgId or directorId changes equals and hashCode, so set them before the row goes
     * into a hash-based collection or a compare.
     */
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
