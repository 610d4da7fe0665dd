/*
 * A serializable bean for one business role given to one user, with start and end times. equals
 * and hashCode use the same four values, so assignments can be matched in hash sets and maps
 * whatever their fid is.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * 业务角色分配的用户（t_perm_userbizrole 一行）。<br>
 * 两个对象相等：同一业务角色、同一用户、同样的有效期；fid 不参与比较，新增的行还没有 fid。
 */
public class BizRoleUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long fid;
	private Long fbizroleid;
	private Long fuserid;
	private Date fstarttime;
	private Date fendtime;

	public BizRoleUser() {
	}

	public BizRoleUser(Long fid, Long fbizroleid, Long fuserid, Date fstarttime, Date fendtime) {
		this.fid = fid;
		this.fbizroleid = fbizroleid;
		this.fuserid = fuserid;
		this.fstarttime = fstarttime;
		this.fendtime = fendtime;
	}

	public Long getFid() {
		return fid;
	}

	public void setFid(Long fid) {
		this.fid = fid;
	}

	public Long getFbizroleid() {
		return fbizroleid;
	}

	public void setFbizroleid(Long fbizroleid) {
		this.fbizroleid = fbizroleid;
	}

	public Long getFuserid() {
		return fuserid;
	}

	public void setFuserid(Long fuserid) {
		this.fuserid = fuserid;
	}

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

	/**
	 * Compares dates as epoch milliseconds, so a Date and a Timestamp for the same instant count
	 * as equal (Timestamp.equals rejects a plain Date). A null date stays null, so two open ends
	 * also match.
	 */
	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// instanceof also returns false for null, and it lets subclasses through.
		if (!(obj instanceof BizRoleUser)) {
			return false;
		}
		BizRoleUser other = (BizRoleUser) obj;
		return Objects.equals(fbizroleid, other.fbizroleid) && Objects.equals(fuserid, other.fuserid)
				&& Objects.equals(time(fstarttime), time(other.fstarttime)) && Objects.equals(time(fendtime), time(other.fendtime));
	}

	@Override
	public int hashCode() {
		// Hashes the same values that equals compares, in millisecond form, so equal objects get
		// equal hashes.
		return Objects.hash(fbizroleid, fuserid, time(fstarttime), time(fendtime));
	}
}
