/*
 * Pairs a role's number and name with the org users the role is assigned to, on top of the fields
 * inherited from LogAffectUser; it has no logic of its own.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象: 通用角色分配组织用户
 */
public class LogRoleAssignOrgUser extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 5146273398651207834L;

    /**
     * 角色编码
     */
    private String roleNumber;

    /**
     * 角色名称
     */
    private String roleName;

    /**
     * 分配的组织用户
     */
    private List<LogDimUser> dimUserList = new ArrayList<>(8);

    /**
     * dimUserList starts as an empty ArrayList, so the getter returns a non-null list after this
     * constructor.
     */
    public LogRoleAssignOrgUser() {
    }

    public LogRoleAssignOrgUser(String roleNumber, String roleName, List<LogDimUser> dimUserList) {
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        // Keeps the given list reference rather than a copy, so later changes by the caller show
        // here, and a null argument leaves the field null; setDimUserList behaves the same.
        this.dimUserList = dimUserList;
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

    public List<LogDimUser> getDimUserList() {
        return dimUserList;
    }

    public void setDimUserList(List<LogDimUser> dimUserList) {
        this.dimUserList = dimUserList;
    }
}
