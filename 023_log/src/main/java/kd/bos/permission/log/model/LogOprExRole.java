/*
 * Describes a role in a log record and compares two snapshots of roles. logCompare takes entries
 * only in the before list as deleted and entries only in the after list as added. It stamps each
 * with a change type, the add or delete text, and an opDesc built from that text plus the ExRole
 * text from ConstantsHelper.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.permission.cache.util.ListUtil;

public class LogOprExRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -6998735913296434253L;

    /**
     * 角色id
     */
    private String roleId;
    /**
     * 角色编码
     */
    private String roleNumber;
    /**
     * 角色名称
     */
    private String roleName;
    /**
     * 角色描述
     */
    private String roleRemark;

    /**
     * Set only by logCompare, as the add or delete text joined with the ExRole text.
     */
    private String opDesc;

    public LogOprExRole() {
    }

    public LogOprExRole(String roleId, String roleNumber, String roleName, String roleRemark) {
        this.roleId = roleId;
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        this.roleRemark = roleRemark;
    }

    /**
     * Returns the deleted entries followed by the added ones, each in the order ListUtil.removeAll
     * gives. Unlike LogNewDataRule there is no UPDATE step: each result entry is either deleted or
     * added.
     */
    public static List<LogOprExRole> logCompare(List<LogOprExRole> preList, List<LogOprExRole> afterList) {
        //删除
        List<LogOprExRole> delList = ListUtil.removeAll(preList, afterList);
        //新增
        List<LogOprExRole> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getExRole());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x->{
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getExRole());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Appends the additions to the list ListUtil.removeAll returned for deletions, which then
        // serves as the result.
        delList.addAll(addList);
        return delList;
    }

    /**
     * Two roles are equal when their roleId matches, whatever their number, name or remark;
     * hashCode uses the same single field.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogOprExRole that = (LogOprExRole) o;
        return Objects.equals(roleId, that.roleId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleId);
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getRoleRemark() {
        return roleRemark;
    }

    public void setRoleRemark(String roleRemark) {
        this.roleRemark = roleRemark;
    }

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
