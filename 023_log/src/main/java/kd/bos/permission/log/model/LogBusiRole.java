/*
 * Logs business roles added to or removed from a permission scope, matching roles by role number
 * alone. logCompare splits the before and after lists into removals and additions. It marks each
 * entry DEL or ADD with an operation text built from the common-role constant, then returns
 * removals followed by additions.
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
 * @description：业务角色权限日志类。
 * 随着业务角色的增加、删除而对其进行记录日志。
 */
public class LogBusiRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = -7707316859992621003L;

    /**
     * 业务角色pk
     */
    private String bizRoleId;

    /**
     * 业务角色编码
     */
    private String roleNumber;

    /**
     * 业务角色名称
     */
    private String roleName;

    /**
     * 操作描述
     */
    private String opDesc;

    /**
     * 只对业务角色的增删进行日志刻画和记录
     *
     * @param preList   业务角色变更前
     * @param afterList 业务角色变更后
     */
    public static List<LogBusiRole> logCompare(List<LogBusiRole> preList, List<LogBusiRole> afterList) {
        // Removals are roles in preList that are missing from afterList; the second call gives
        // additions, the reverse.
        List<LogBusiRole> delList = ListUtil.removeAll(preList, afterList);
        List<LogBusiRole> addList = ListUtil.removeAll(afterList, preList);
        delList.stream().forEach(x -> {
            // The operation text joins the delete word directly to the common-role word, with
            // nothing in between.
            x.setOpDesc(ConstantsHelper.getDel() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.DEL);
            x.setDataChangeTypeDesc(ConstantsHelper.getDel());
        });
        addList.stream().forEach(x -> {
            x.setOpDesc(ConstantsHelper.getAdd() + ConstantsHelper.getCommonRole());
            x.setDataChangeType(EnumsDataChangeType.ADD);
            x.setDataChangeTypeDesc(ConstantsHelper.getAdd());
        });
        // Removals come first in the returned list, then additions.
        delList.addAll(addList);
        return delList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LogBusiRole that = (LogBusiRole) o;
        // Equality uses roleNumber only, not bizRoleId or roleName, so two entries with the same
        // number but a different pk or name are equal.
        return Objects.equals(roleNumber, that.roleNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(roleNumber);
    }

    public String getBizRoleId() {
        return bizRoleId;
    }

    /**
     * 业务角色pk
     *
     * @param bizRoleId
     */
    public void setBizRoleId(String bizRoleId) {
        this.bizRoleId = bizRoleId;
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

    public String getOpDesc() {
        return opDesc;
    }

    public void setOpDesc(String opDesc) {
        this.opDesc = opDesc;
    }
}
