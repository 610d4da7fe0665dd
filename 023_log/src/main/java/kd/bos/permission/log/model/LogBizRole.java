/*
 * Holds one business role row and builds a field-by-field change record against another copy of
 * it. logCompare is called on the before state with the after state as its argument. The same
 * instance yields null, and a null argument yields a DEL record with the old number and name.
 * Otherwise the result is tagged UPDATE and carries the after number plus, for each differing
 * field, the old value, "--->", and the new value.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;

/**
 * 业务角色日志记录类
 */
public class LogBizRole extends DataChangeType implements Serializable {
    private static final long serialVersionUID = 8731444631963996465L;
    /**
     * Several of these fields also hold the "old--->new" text when the object is a result of
     * logCompare.
     */
    private Long fid; // pk
    private Long fmasterid;
    /**
     * Filled only in a logCompare result, with the fmasterid change written as text.
     */
    private String fmasteridStr;
    private String fnumber; //角色编码
    private String fusertype; //适用用户类型
    private String fstatus; //状态
    private String fenable; //启用标志
    private String fcreatetime; //创建时间
    private Long fcreatorid; //创建人
    private String fmodifytime; //修改时间
    private Long fmodifierid; //修改人
    private String fmodifieridStr; //修改人
    private Long fdisablerid; // 禁用人主键
    private String fdisableridStr; // 禁用人主键
    private String fdisabledate; //禁用日期
    private String fname; //业务角色名称
    private String fdescription; //业务角色描述

    /**
     * Builds a new object rather than changing either input. Apart from fnumber, fields that match
     * stay null in the result. For example, fname "A" before and "B" after gives result fname
     * "A--->B".
     */
    public LogBizRole logCompare(LogBizRole after) {
        // The same reference means there is nothing to compare.
        if (this == after) {
            return null;
        }
        LogBizRole result = new LogBizRole();
        if (null == this) {
            result.setFnumber(after.getFnumber());
            result.setFname(after.getFname());
            result.setDataChangeType(EnumsDataChangeType.ADD);
            return result;
        } else if (null == after) {
            result.setFnumber(this.fnumber);
            result.setFname(this.fname);
            result.setDataChangeType(EnumsDataChangeType.DEL);
            return result;
        } else {
            // Each comparison uses Objects.equals, so a compared field here
            // may be null. fcreatetime and fcreatorid are never compared.
            result.setFnumber(after.getFnumber());
            // Long id changes go into the companion Str fields (fmasteridStr, fmodifieridStr,
            // fdisableridStr) because a Long cannot hold the text. For example, 10 then 12 gives
            // "10--->12", and a null side prints as "null".
            if (!Objects.equals(this.fmasterid, after.getFmasterid())) result.setFmasteridStr(this.fmasterid + "--->" + after.getFmasterid());
            if (!Objects.equals(this.fname, after.getFname())) result.setFname(this.fname + "--->" + after.getFname());
            if (!Objects.equals(this.fusertype, after.getFusertype())) result.setFusertype(this.fusertype + "--->" + after.getFusertype());
            if (!Objects.equals(this.fstatus, after.getFstatus())) result.setFstatus(this.fstatus + "--->" + after.getFstatus());
            if (!Objects.equals(this.fenable, after.getFenable())) result.setFenable(this.fenable + "--->" + after.getFenable());
            if (!Objects.equals(this.fmodifierid, after.getFmodifierid())) result.setFmodifieridStr(this.fmodifierid + "--->" + after.getFmodifierid());
            // Times are held as strings, so they are compared as text; the same instant written in
            // a different format counts as a change.
            if (!Objects.equals(this.fmodifytime, after.getFmodifytime())) result.setFmodifytime(this.fmodifytime + "--->" + after.getFmodifytime());
            if (!Objects.equals(this.fdisablerid, after.getFdisablerid())) result.setFdisableridStr(this.fdisablerid + "--->" + after.getFdisablerid());
            if (!Objects.equals(this.fdisabledate, after.getFdisabledate())) result.setFdisabledate(this.fdisabledate + "--->" + after.getFdisabledate());
            if (!Objects.equals(this.fdescription, after.getFdescription())) result.setFdescription(this.fdescription + "--->" + after.getFdescription());
        }
        // Reached whenever both sides are non-null and distinct, whether or not any field differs.
        // Callers must check the fields to see what changed.
        result.setDataChangeType(EnumsDataChangeType.UPDATE);
        return result;
    }

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public Long getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(Long fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFmasteridStr() {
        return fmasteridStr;
    }

    public void setFmasteridStr(String fmasteridStr) {
        this.fmasteridStr = fmasteridStr;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFusertype() {
        return fusertype;
    }

    public void setFusertype(String fusertype) {
        this.fusertype = fusertype;
    }

    public String getFstatus() {
        return fstatus;
    }

    public void setFstatus(String fstatus) {
        this.fstatus = fstatus;
    }

    public String getFenable() {
        return fenable;
    }

    public void setFenable(String fenable) {
        this.fenable = fenable;
    }

    public String getFcreatetime() {
        return fcreatetime;
    }

    public void setFcreatetime(String fcreatetime) {
        this.fcreatetime = fcreatetime;
    }

    public Long getFcreatorid() {
        return fcreatorid;
    }

    public void setFcreatorid(Long fcreatorid) {
        this.fcreatorid = fcreatorid;
    }

    public String getFmodifytime() {
        return fmodifytime;
    }

    public void setFmodifytime(String fmodifytime) {
        this.fmodifytime = fmodifytime;
    }

    public Long getFmodifierid() {
        return fmodifierid;
    }

    public void setFmodifierid(Long fmodifierid) {
        this.fmodifierid = fmodifierid;
    }

    public String getFmodifieridStr() {
        return fmodifieridStr;
    }

    public void setFmodifieridStr(String fmodifieridStr) {
        this.fmodifieridStr = fmodifieridStr;
    }

    public Long getFdisablerid() {
        return fdisablerid;
    }

    public void setFdisablerid(Long fdisablerid) {
        this.fdisablerid = fdisablerid;
    }

    public String getFdisableridStr() {
        return fdisableridStr;
    }

    public void setFdisableridStr(String fdisableridStr) {
        this.fdisableridStr = fdisableridStr;
    }

    public String getFdisabledate() {
        return fdisabledate;
    }

    public void setFdisabledate(String fdisabledate) {
        this.fdisabledate = fdisabledate;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdescription() {
        return fdescription;
    }

    public void setFdescription(String fdescription) {
        this.fdescription = fdescription;
    }
}
