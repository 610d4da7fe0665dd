/*
 * Log record of a direct authorization save for a user. It pairs the user's User record with lists
 * of LogDimFunc, LogDimField, LogDimNewDr and LogDimNewDrPr entries, on top of the LogAffectUser
 * state, and only stores and exposes them.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.permission.cache.model.User;

/**
 * 权限日志记录对象
 * 直接授权保存
 *
 */
public class LogUserDirectSave extends LogAffectUser implements Serializable {
    private static final long serialVersionUID = 6636620963760516662L;

    public LogUserDirectSave(){ }

    /**
     * Stores each argument as passed; a null list replaces the empty default, since the field
     * initializers below run before this body.
     */
    public LogUserDirectSave(User baseInfo, List<LogDimFunc> funcPermList, List<LogDimField> filedPermList, List<LogDimNewDr> ruleList, List<LogDimNewDrPr> propList) {
        this.baseInfo = baseInfo;
        this.funcPermList = funcPermList;
        this.filedPermList = filedPermList;
        this.ruleList = ruleList;
        this.propList = propList;
    }

    private User baseInfo;
    /**
     * Getters return these same list instances, so changes through them show up in this record,
     * and setters swap in a new list without copying it.
     */
    private List<LogDimFunc> funcPermList = new ArrayList<>(8);
    private List<LogDimField> filedPermList = new ArrayList<>(8);
    private List<LogDimNewDr> ruleList = new ArrayList<>(8);
    private List<LogDimNewDrPr> propList = new ArrayList<>(8);

    public User getBaseInfo() {
        return baseInfo;
    }

    public void setBaseInfo(User baseInfo) {
        this.baseInfo = baseInfo;
    }

    public List<LogDimFunc> getFuncPermList() {
        return funcPermList;
    }

    public void setFuncPermList(List<LogDimFunc> funcPermList) {
        this.funcPermList = funcPermList;
    }

    public List<LogDimField> getFiledPermList() {
        return filedPermList;
    }

    public void setFiledPermList(List<LogDimField> filedPermList) {
        this.filedPermList = filedPermList;
    }

    public List<LogDimNewDr> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<LogDimNewDr> ruleList) {
        this.ruleList = ruleList;
    }

    public List<LogDimNewDrPr> getPropList() {
        return propList;
    }

    public void setPropList(List<LogDimNewDrPr> propList) {
        this.propList = propList;
    }
}
