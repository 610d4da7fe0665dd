/*
 * Reports the outcome of an org service call as a tree. The top level carries overall success and
 * an error message, and resultList holds one OrgApiResult per item with its id, number and name.
 * Since items are the same type, each entry can hold its own nested list.
 */
package kd.bos.org.model;

import java.io.Serializable;
import java.util.List;

/**
 * 组织服务的处理结果：是否成功、错误信息，逐条的结果
 */
public class OrgApiResult implements Serializable {
    /**
     * Fixed version ID for Java serialization.
     */
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorMsg;
    private long id;
    private String number;
    private String name;
    /**
     * 逐条的处理结果
     */
    private List<OrgApiResult> resultList = new java.util.ArrayList<>();

    /**
     * Leaves success false, so a result counts as failed until it is marked otherwise.
     */
    public OrgApiResult() {
    }

    /**
     * Sets only the flag; the id stays 0 and the text fields stay null.
     */
    public OrgApiResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Starts as an empty list; it is null only if setResultList passes null.
     */
    public List<OrgApiResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<OrgApiResult> resultList) {
        this.resultList = resultList;
    }
}
