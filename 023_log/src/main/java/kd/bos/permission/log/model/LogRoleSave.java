/*
 * Bundles everything logged for a role settings save: the role's base info and five lists for
 * function permissions, field permissions, old data rules, new data rules and rule properties.
 * These sit on top of the state inherited from LogAffectUser. The class only stores and exposes
 * these parts. Getters return the held list itself, so changes made through a getter's result show
 * up in this object.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 权限日志记录对象
 * 角色设置保存
 *
 */
public class LogRoleSave extends LogAffectUser  implements Serializable {

    private static final long serialVersionUID = 6636620963760516662L;

    /**
     * Role record for this save; null after the no-arg constructor.
     */
    private LogRole baseInfo;

    public LogRoleSave(){ }

    /**
     * Stores each list as passed, so a null argument replaces the default empty list with null.
     */
    public LogRoleSave(LogRole baseInfo, List<LogFuncPerm> funcPermList, List<LogFieldPerm> filedPermList, List<LogOldDataRule> oldDataRuleList, List<LogNewDataRule> ruleList, List<LogNewDataRuleProp> propList) {
        this.baseInfo = baseInfo;
        this.funcPermList = funcPermList;
        this.filedPermList = filedPermList;
        this.oldDataRuleList = oldDataRuleList;
        this.ruleList = ruleList;
        this.propList = propList;
    }

    /**
     * Although declared after the constructors, these initializers run before either constructor
     * body, so the full constructor's arguments overwrite them.
     */
    private List<LogFuncPerm> funcPermList = new ArrayList<>(8);
    private List<LogFieldPerm> filedPermList = new ArrayList<>(8);
    private List<LogOldDataRule> oldDataRuleList = new ArrayList<>(8);
    private List<LogNewDataRule> ruleList = new ArrayList<>(8);
    private List<LogNewDataRuleProp> propList = new ArrayList<>(8);


    public LogRole getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(LogRole baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogFuncPerm> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogFuncPerm> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogFieldPerm> getFiledPermList() {
        return filedPermList;
    }

    public void setFiledPermList(List<LogFieldPerm> filedPermList) {
        this.filedPermList = filedPermList;
    }

    public List<LogOldDataRule> getOldDataRuleList() {
        return oldDataRuleList;
    }

    public void setOldDataRuleList(List<LogOldDataRule> oldDataRuleList) {
        this.oldDataRuleList = oldDataRuleList;
    }

    public List<LogNewDataRule> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogNewDataRule> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogNewDataRuleProp> getPropList() {
        return propList;
    }

    public void setPropList(List<LogNewDataRuleProp> propList) {
        this.propList = propList;
    }
}
