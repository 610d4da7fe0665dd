/*
 * Holds what saving a business role changed, for the permission log: the role's base info plus
 * four change lists covering common roles, business package range, disabled function items and
 * organisation business range. It has no logic of its own. Callers pass all five values to the
 * full constructor or fill them through the setters. The getters return the stored lists
 * themselves, so adding to a returned list changes this object.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LogBusiRoleSave extends LogAffectUser implements Serializable {

    private static final long serialVersionUID = -991408548428752644L;

    public LogBusiRoleSave() {
    }

    /**
     * Replaces the default empty lists with the given ones exactly as passed, so a null argument
     * leaves that list null rather than empty.
     */
    public LogBusiRoleSave(LogBizRole baseInfo, List<LogCommonRole> commonRoleDiffList, List<LogPermBc> bcDiffList,
            List<LogPermDis> forbidDiffList, List<LogDimRange> orgRangeDiffList) {
        this.baseInfo = baseInfo;
        this.commonRoleDiffList = commonRoleDiffList;
        this.bcDiffList = bcDiffList;
        this.forbidDiffList = forbidDiffList;
        this.orgRangeDiffList = orgRangeDiffList;
    }

    /**
     * 业务角色基本信息
     */
    private LogBizRole baseInfo;

    /**
     * 通用角色变更列表
     */
    private List<LogCommonRole> commonRoleDiffList = new ArrayList<>(8);

    /**
     * 业务包范围变更列表
     */
    private List<LogPermBc> bcDiffList = new ArrayList<>(8);

    /**
     * 功能禁用项变更列表
     */
    private List<LogPermDis> forbidDiffList = new ArrayList<>(8);

    /**
     * 组织业务范围变更列表
     */
    private List<LogDimRange> orgRangeDiffList = new ArrayList<>(8);

    public LogBizRole getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogBizRole baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogCommonRole> getCommonRoleDiffList() {
        return commonRoleDiffList;
    }

    public void setCommonRoleDiffList(List<LogCommonRole> commonRoleDiffList) {
        this.commonRoleDiffList = commonRoleDiffList;
    }

    public List<LogPermBc> getBcDiffList() {
        return bcDiffList;
    }

    public void setBcDiffList(List<LogPermBc> bcDiffList) {
        this.bcDiffList = bcDiffList;
    }

    public List<LogPermDis> getForbidDiffList() {
        return forbidDiffList;
    }

    public void setForbidDiffList(List<LogPermDis> forbidDiffList) {
        this.forbidDiffList = forbidDiffList;
    }

    public List<LogDimRange> getOrgRangeDiffList() {
        return orgRangeDiffList;
    }

    public void setOrgRangeDiffList(List<LogDimRange> orgRangeDiffList) {
        this.orgRangeDiffList = orgRangeDiffList;
    }
}
