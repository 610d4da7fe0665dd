/*
 * Carries what an administrator-group permission save changed, using five lists of diff entries:
 * function permissions, business units, administrative organisations, organisation users and apps.
 * It also holds the affected users it inherits from LogAffectUser. Each list starts empty with
 * capacity 8, so the no-argument constructor gives empty lists rather than nulls.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// 需要记录的日志内容为变动的业务内容和覆盖的用户
public class LogAdminGroupPermSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = 6183538794386972714L;

    public LogAdminGroupPermSave() {
    }

    /**
     * Field initialisers run first, and these assignments then replace the default lists with the
     * caller's, so a null argument leaves that list null. The fields are package-private, so
     * classes in this package can also reach them directly.
     */
    public LogAdminGroupPermSave(List<LogFuncPerm> funcPermList, List<LogBusiUnit> busiUnitList, List<LogAdmOrg> admOrgList,
                                 List<LogAdmOrgUser> admOrgUserList, List<LogApp> appList) {
        this.funcPermList = funcPermList;
        this.busiUnitList = busiUnitList;
        this.admOrgList = admOrgList;
        this.admOrgUserList = admOrgUserList;
        this.appList = appList;
    }

    /**
     * 功能权限
     */
    List<LogFuncPerm> funcPermList = new ArrayList<>(8);

    /**
     * 业务单元
     */
    List<LogBusiUnit> busiUnitList = new ArrayList<>(8);

    /**
     * 行政组织
     */
    List<LogAdmOrg> admOrgList = new ArrayList<>(8);

    /**
     * 行政组织人员
     */
    List<LogAdmOrgUser> admOrgUserList = new ArrayList<>(8);

    /**
     * 业务APP
     */
    List<LogApp> appList = new ArrayList<>(8);

    /**
     * Each getter returns the list it holds rather than a copy, so adding to the returned list
     * changes this log's content.
     */
    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogBusiUnit> getBusiUnitList() {
        return busiUnitList;
    }

    public void setBusiUnitList(List<LogBusiUnit> busiUnitList) {
        this.busiUnitList = busiUnitList;
    }

    public List<LogAdmOrg> getAdmOrgList() {
        return admOrgList;
    }

    public void setAdmOrgList(List<LogAdmOrg> admOrgList) {
        this.admOrgList = admOrgList;
    }

    public List<LogAdmOrgUser> getAdmOrgUserList() {
        return admOrgUserList;
    }

    public void setAdmOrgUserList(List<LogAdmOrgUser> admOrgUserList) {
        this.admOrgUserList = admOrgUserList;
    }

    public List<LogApp> getAppList() {
        return appList;
    }

    public void setAppList(List<LogApp> appList) {
        this.appList = appList;
    }
}
