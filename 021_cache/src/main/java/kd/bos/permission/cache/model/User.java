/*
 * Serializable bean for a user: id, real name, number, phone, email, user name, remark, and
 * department id, position, gender, avatar, lock flag, position entry id and part-job flag. Three
 * constructors set either the department and position trio or the identity and contact fields;
 * every other field is set through setters. equals and hashCode are not overridden, so two User
 * objects are equal only when they are the same instance.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 *用户信息实体类
 */

public class User implements Serializable{

    /**
     * Fixed serial version that keeps serialized users compatible across builds with the same
     * field layout.
     */
    private static final long serialVersionUID = 5666974664715150370L;
    private Long fid;
    private String ftruename;
    private String fnumber;
    private String fphone;
    private String femail;
    private String fusername;
    private String fremark;
    /**
     * Department id. The three-argument constructor sets it together with the position; the
     * contact constructors leave it null.
     */
    private Long dpId;
    private String position;
    private String fgender;
    private String favatar;
    /**
     * The lock and part-job flags are kept as Strings, and nothing in this class reads or
     * interprets their values.
     */
    private String fislocked;
    private Long positionEntryId;
    private String fispartjob;

    public User() {
        super();
    }

    /**
     * Sets only id, department id and position. All contact fields stay null.
     */
    public User(Long fid, Long dpId, String position) {
        super();
        this.fid = fid;
        this.dpId = dpId;
        this.position = position;
    }

    /**
     * Sets the identity and contact fields and leaves the remark null. The seven-argument variant
     * below also sets the remark.
     */
    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername) {
        super();
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
    }

    public User(Long fid, String ftruename, String fnumber, String fphone, String femail, String fusername,
        String fremark) {
        super();
        this.fid = fid;
        this.ftruename = ftruename;
        this.fnumber = fnumber;
        this.fphone = fphone;
        this.femail = femail;
        this.fusername = fusername;
        this.fremark = fremark;
    }

    public Long getFid() {
        return this.fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFtruename() {
        return this.ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }

    public String getFnumber() {
        return this.fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFphone() {
        return this.fphone;
    }

    public void setFphone(String fphone) {
        this.fphone = fphone;
    }

    public String getFemail() {
        return this.femail;
    }

    public void setFemail(String femail) {
        this.femail = femail;
    }

    public String getFusername() {
        return this.fusername;
    }

    public void setFusername(String fusername) {
        this.fusername = fusername;
    }

    public String getFremark() {
        return this.fremark;
    }

    public void setFremark(String fremark) {
        this.fremark = fremark;
    }

    public Long getDpId() {
        return dpId;
    }

    public void setDpId(Long dpId) {
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getFgender() {
        return fgender;
    }

    public void setFgender(String fgender) {
        this.fgender = fgender;
    }

    public String getFavatar() {
        return favatar;
    }

    public void setFavatar(String favatar) {
        this.favatar = favatar;
    }

    public String getFislocked() {
        return fislocked;
    }

    public void setFislocked(String fislocked) {
        this.fislocked = fislocked;
    }

    public Long getPositionEntryId() {
        return positionEntryId;
    }

    public void setPositionEntryId(Long positionEntryId) {
        this.positionEntryId = positionEntryId;
    }

    public String getFispartjob() {
        return fispartjob;
    }

    public void setFispartjob(String fispartjob) {
        this.fispartjob = fispartjob;
    }

}
