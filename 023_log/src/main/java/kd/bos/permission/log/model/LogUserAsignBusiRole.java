/*
 * Log record of a user's business role assignment save: the LogAffectUser state plus a list of
 * LogBusiRole entries, empty by default and replaced as passed by the one-argument constructor or
 * the setter.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象
 * 用户分配业务角色保存
 *
 */
public class LogUserAsignBusiRole extends LogAffectUser  implements Serializable {

    private static final long serialVersionUID = 6636620963760516662L;

    public LogUserAsignBusiRole(){ }

    public LogUserAsignBusiRole( List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }

    private List<LogBusiRole> busiRoleList = new ArrayList<>(8);

    public List<LogBusiRole> getBusiRoleList() {
        return busiRoleList;
    }

    public void setBusiRoleList(List<LogBusiRole> busiRoleList) {
        this.busiRoleList = busiRoleList;
    }
}
