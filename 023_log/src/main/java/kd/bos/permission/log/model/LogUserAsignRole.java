/*
 * Log record of a user role assignment save, adding two lists to the LogAffectUser state, one of
 * LogDimRole and one of LogDimDis entries. Both start empty, and the two-argument constructor and
 * setters store the given lists as passed, null included.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象
 * 用户分配角色保存
 *
 */
public class LogUserAsignRole extends LogAffectUser implements Serializable{

    private static final long serialVersionUID = 6636620963760516662L;

    public LogUserAsignRole(){ }

    public LogUserAsignRole(List<LogDimRole> dimRoleList, List<LogDimDis> dimDisList) {
        this.dimRoleList = dimRoleList;
        this.dimDisList = dimDisList;
    }

    private List<LogDimRole> dimRoleList = new ArrayList<>(8);
    private List<LogDimDis> dimDisList = new ArrayList<>(8);


    public List<LogDimRole> getDimRoleList() {
        return dimRoleList;
    }

    public void setDimRoleList(List<LogDimRole> dimRoleList) {
        this.dimRoleList = dimRoleList;
    }

    public List<LogDimDis> getDimDisList() {
        return dimDisList;
    }

    public void setDimDisList(List<LogDimDis> dimDisList) {
        this.dimDisList = dimDisList;
    }
}
