/*
 * Serializable value object for one user-role assignment: org id, user id, role id, an
 * include-sub-org flag, a source, a dimension type, and a start and end time. Each constructor
 * fills one subset of these fields, and fields it leaves out stay null until a setter is called.
 * equals and hashCode use seven fields and leave out fid and fsource. Two records that differ only
 * in those two fields therefore count as duplicates in sets and maps.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * 用户角色关系表实体类
 */

public class PermUserRole implements Serializable{

    /**
     * Fixed serial version, so serialized instances stay readable while the field layout stays
     * compatible. Changing it makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = -2727031167544961076L;
    
    /**
     * Record id, held as a String. It is not part of equals or hashCode.
     */
    private String fid; 
    private Long forgid;
    private Long fuserid;
    private String froleid;
    /**
     * Held as a String, and equals compares it as plain text, so two spellings of the same meaning
     * count as different values.
     */
    private String fisincludesuborg;
    /**
     * 来源
     */
    private String fsource;

    /**
     * 维度
     */
    private String fdimtype;


    /**
     * 开始时间
     */
    private Date fstarttime;

    /**
     * 结束时间
     */
    private Date fendtime;

    public PermUserRole() {
        super();
    }

    /**
     * Sets only the user id. Org, role and times stay null, and two such objects for the same user
     * are equal.
     */
    public PermUserRole(Long fuserid) {
        super();
        this.fuserid = fuserid;
    }

    /**
     * Sets only the org id and the sub-org flag.
     */
    public PermUserRole(Long forgid, String fisincludesuborg) {
        super();
        this.forgid = forgid;
        this.fisincludesuborg = fisincludesuborg;
    }

    /**
     * 用户的时间段权限
     */
    public PermUserRole(Long fuserid, Date fstarttime, Date fendtime) {
        super();
        this.fuserid = fuserid;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    public PermUserRole(Long forgid, Long fuserid, String froleid, String fisincludesuborg, String fdimtype) {
        super();
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fdimtype = fdimtype;
    }

    /**
     * Leaves the role id, source and dimension type null. Under equals the record then matches
     * only other records whose role is also null.
     */
    public PermUserRole(String fid, Long forgid, Long fuserid, String fisincludesuborg, Date fstarttime, Date fendtime) {
        super();
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.fisincludesuborg = fisincludesuborg;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /**
     * Sets every field except fsource.
     */
    public PermUserRole(String fid,Long forgid, Long fuserid, String froleid, String fisincludesuborg,String fdimtype ,Date fstarttime, Date fendtime) {
        super();
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fdimtype = fdimtype;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /**
     * Sets all nine fields.
     */
    public PermUserRole(String fid, Long forgid, Long fuserid, String froleid, String fisincludesuborg, String fsource, String fdimtype, Date fstarttime, Date fendtime) {
        super();
        this.fid = fid;
        this.forgid = forgid;
        this.fuserid = fuserid;
        this.froleid = froleid;
        this.fisincludesuborg = fisincludesuborg;
        this.fsource = fsource;
        this.fdimtype = fdimtype;
        this.fstarttime = fstarttime;
        this.fendtime = fendtime;
    }

    /**
     * fid and fsource are not compared. For example, records with fid "a" and "b" that share org,
     * user, role, flag, dimension and both times are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass never equals a PermUserRole.
        if (o == null || getClass() != o.getClass()) return false;
        PermUserRole that = (PermUserRole) o;
        return Objects.equals(forgid, that.forgid) &&
                Objects.equals(fuserid, that.fuserid) &&
                Objects.equals(froleid, that.froleid) &&
                Objects.equals(fisincludesuborg, that.fisincludesuborg) &&
                Objects.equals(fdimtype, that.fdimtype) &&
                Objects.equals(fstarttime, that.fstarttime) &&
                Objects.equals(fendtime, that.fendtime);
    }

    /**
     * Hashes the same seven fields that equals compares, which keeps equal objects in the same
     * bucket. A field added to one method must be added to the other.
     */
    @Override
    public int hashCode() {
        return Objects.hash(forgid, fuserid, froleid,  fisincludesuborg, fdimtype, fstarttime, fendtime);
    }

    public String getFid() {
        return this.fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public Long getForgid() {
        return this.forgid;
    }

    public void setForgid(Long forgid) {
        this.forgid = forgid;
    }

    public Long getFuserid() {
        return this.fuserid;
    }

    public void setFuserid(Long fuserid) {
        this.fuserid = fuserid;
    }

    public String getFroleid() {
        return this.froleid;
    }

    public void setFroleid(String froleid) {
        this.froleid = froleid;
    }

    public String getFisincludesuborg() {
        return this.fisincludesuborg;
    }

    public void setFisincludesuborg(String fisincludesuborg) {
        this.fisincludesuborg = fisincludesuborg;
    }

    public String getFsource() {
        return fsource;
    }

    public void setFsource(String fsource) {
        this.fsource = fsource;
    }

    public String getFdimtype() {
        return fdimtype;
    }

    public void setFdimtype(String fdimtype) {
        this.fdimtype = fdimtype;
    }

    /**
     * Returns the stored Date reference. Mutating it changes this object's equality and hash,
     * which would misplace it inside a hash set.
     */
    public Date getFstarttime() {
        return fstarttime;
    }

    public void setFstarttime(Date fstarttime) {
        this.fstarttime = fstarttime;
    }

    public Date getFendtime() {
        return fendtime;
    }

    public void setFendtime(Date fendtime) {
        this.fendtime = fendtime;
    }
}
