/*
 * Bundles the dimension rule-change entries and the dimension property-change entries so both
 * kinds travel as one serializable value.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * describetion: 维度权限日志记录：维度属性，维度规则。两类结构包装类
 */
public class LogDimNewDrWrapper implements Serializable {

    private static final long serialVersionUID = 1380827851050054638L;
    /**
     * 维度规则变更
     */
    private List<LogDimNewDr> ruleList;
    /**
     * 维度属性变更
     */
    private List<LogDimNewDrPr> propList;

    /**
     * Starts both lists empty and mutable, so callers can add to them at once.
     */
    public LogDimNewDrWrapper() {
        ruleList = new ArrayList<>(8);
        propList = new ArrayList<>(8);
    }

    /**
     * Stores the given list references as passed, without copying.
     */
    public LogDimNewDrWrapper(List<LogDimNewDr> ruleList, List<LogDimNewDrPr> propList) {
        this.ruleList = ruleList;
        this.propList = propList;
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
