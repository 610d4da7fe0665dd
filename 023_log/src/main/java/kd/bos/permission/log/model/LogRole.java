/*
 * Holds one role's record fields, mostly as strings, and builds a change record from this role as
 * the before state and another as the after state. logCompare always creates a fresh LogRole. The
 * result is ADD when only the after side has an id, DEL when the after side is missing, and
 * otherwise UPDATE with "old--->new" text for each compared field that differs. The result carries
 * the inherited change type plus the number and the name or diff strings; every other field of the
 * result stays null.
 */
package kd.bos.permission.log.model;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.permission.cache.enums.EnumsDataChangeType;
import kd.bos.permission.cache.model.DataChangeType;
import kd.bos.util.StringUtils;

/**
 * 权限日志记录对象
 *
 */
public class LogRole  extends DataChangeType implements Serializable {

    private static final long serialVersionUID = -1575322656601496608L;

    private String fid;
    private String ftype;
    private String fnumber;
    private String flongnumber;
    private String fparentroleid;
    private String fbizdomainid;
    private String frolegroupid;
    private String fcreatetime;
    private Long fcreatorid;
    private String fmodifytime;
    private Long fmodifierid;
    /**
     * Receives the textual before/after diff of fmodifierid in a change record, since the Long
     * field itself cannot hold "old--->new" text.
     */
    private String fmodifieridStr;
    private String fstatus;
    private String fenable;
    private String fgroupid;
    private Long fdisablerid;
    private String fdisabledate;
    private String fmasterid;
    private String fissystem;
    private String fremark;
    private String fname;
    private String fdimtypeid;

    public LogRole() {
    }

    /**
     * Called on the before state with the after state; returns null only when both are the same
     * instance, so two distinct but identical roles still yield an UPDATE record carrying just the
     * number.
     */
    public LogRole logCompare(LogRole after) {
        if(this==after) {
            return null;
        }

        LogRole result = new LogRole();
        // ADD case: this role has no id yet while after has one, so the result takes after's
        // number and name. This check runs first but needs a non-null after, so a null after
        // always falls through to the DEL branch, even when this role has no id.
        if(StringUtils.isEmpty(fid) && after != null && StringUtils.isNotEmpty(after.getFid())){
            result.setFnumber(after.getFnumber());
            result.setFname(after.getFname());
            result.setDataChangeType(EnumsDataChangeType.ADD);
            return result;
        }
        // DEL case: there is no after state, so the result keeps this role's own number and name.
        if(null == after ){
            result.setFnumber(fnumber);
            result.setFname(fname);
            result.setDataChangeType(EnumsDataChangeType.DEL);
            return result;
        }

        // The after number identifies the role in an UPDATE record, whether or not the number
        // itself changed.
        result.setFnumber(after.getFnumber());
        // From here on, compared fields may be null on either side. A null against a non-null
        // value is treated as a change.
        if(!Objects.equals(fname, after.getFname())){
            // Example: before name "Sales" and after "Sales Admin" give "Sales--->Sales Admin"; a
            // null side prints as "null", so null to "X" gives "null--->X".
            result.setFname(fname + "--->" + after.getFname());
        }
        if(!Objects.equals(fbizdomainid, after.getFbizdomainid())){
            result.setFbizdomainid(fbizdomainid + "--->" + after.getFbizdomainid());
        }
        if(!Objects.equals(ftype, after.getFtype())){
            result.setFtype(ftype + "--->" + after.getFtype());
        }
        if(!Objects.equals(fgroupid, after.getFgroupid())){
            result.setFgroupid(fgroupid + "--->" + after.getFgroupid());
        }
        if(!Objects.equals(fremark, after.getFremark())){
            result.setFremark(fremark + "--->" + after.getFremark());
        }
        if(!Objects.equals(fmodifierid, after.getFmodifierid())){
            // fmodifierid is a Long, so the diff goes into the String field fmodifieridStr; before
            // 10 and after 12 give "10--->12".
            result.setFmodifieridStr(fmodifierid + "--->" + after.getFmodifierid());
        }
        if(!Objects.equals(fmodifytime, after.getFmodifytime())){
            result.setFmodifytime(fmodifytime + "--->" + after.getFmodifytime());
        }
        // UPDATE is set even when none of the seven compared fields differ; fields such as
        // fstatus, fenable or fdisabledate are never compared.
        result.setDataChangeType(EnumsDataChangeType.UPDATE);
        return result;
    }



    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFlongnumber() {
        return flongnumber;
    }

    public void setFlongnumber(String flongnumber) {
        this.flongnumber = flongnumber;
    }

    public String getFparentroleid() {
        return fparentroleid;
    }

    public void setFparentroleid(String fparentroleid) {
        this.fparentroleid = fparentroleid;
    }

    public String getFbizdomainid() {
        return fbizdomainid;
    }

    public void setFbizdomainid(String fbizdomainid) {
        this.fbizdomainid = fbizdomainid;
    }

    public String getFrolegroupid() {
        return frolegroupid;
    }

    public void setFrolegroupid(String frolegroupid) {
        this.frolegroupid = frolegroupid;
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

    public String getFgroupid() {
        return fgroupid;
    }

    public void setFgroupid(String fgroupid) {
        this.fgroupid = fgroupid;
    }

    public Long getFdisablerid() {
        return fdisablerid;
    }

    public void setFdisablerid(Long fdisablerid) {
        this.fdisablerid = fdisablerid;
    }

    public String getFdisabledate() {
        return fdisabledate;
    }

    public void setFdisabledate(String fdisabledate) {
        this.fdisabledate = fdisabledate;
    }

    public String getFmasterid() {
        return fmasterid;
    }

    public void setFmasterid(String fmasterid) {
        this.fmasterid = fmasterid;
    }

    public String getFissystem() {
        return fissystem;
    }

    public void setFissystem(String fissystem) {
        this.fissystem = fissystem;
    }

    public String getFremark() {
        return fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFdimtypeid() {
        return fdimtypeid;
    }

    public void setFdimtypeid(String fdimtypeid) {
        this.fdimtypeid = fdimtypeid;
    }
}
