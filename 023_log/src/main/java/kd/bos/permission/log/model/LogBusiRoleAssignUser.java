/*
 * Log record of a business role and the users assigned to it, adding the role's number, name and
 * user list to the fields of LogAffectUser; a plain serializable bean.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象: 业务角色分配用户
 */
public class LogBusiRoleAssignUser extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -3850326104867101247L;

    /**
     * 业务角色编码
     */
    private String roleNumber;

    /**
     * 业务角色名称
     */
    private String roleName;

    /**
     * 分配的用户
     */
    private List<LogUser> userList = new ArrayList<>(8);

    /**
     * Leaves userList as an empty list with room for eight users.
     */
    public LogBusiRoleAssignUser() {
    }

    public LogBusiRoleAssignUser(String roleNumber, String roleName, List<LogUser> userList) {
        this.roleNumber = roleNumber;
        this.roleName = roleName;
        // Keeps the caller's list object itself; a null argument replaces the default empty list
        // with null.
        this.userList = userList;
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

    public List<LogUser> getUserList() {
        return userList;
    }

    public void setUserList(List<LogUser> userList) {
        this.userList = userList;
    }
}
