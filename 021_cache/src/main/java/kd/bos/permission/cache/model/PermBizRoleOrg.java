package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 平台里内置的业务角色中对应的组织范围<br>
 * 对应业务角色的ID，组织对象，包含下级和维度。
 */
public class PermBizRoleOrg implements Serializable {
	
	private static final long serialVersionUID = -9120370823231318809L;
	
	private Long busiRoleId;
	private Long orgId;
	/**
	 * A boxed Boolean, so null is distinct from false. Unboxing a null value throws
	 * NullPointerException.
	 */
	private Boolean includeSub;	// include sub-organizations or not
	private String dimtype; // org type dimension name

	/**
	 * There is no no-arg constructor, so instances are built only here. Every argument is boxed
	 * and may be null.
	 */
	public PermBizRoleOrg(Long busiRoleId, Long orgId, Boolean includeSub, String dimtype){
		this.busiRoleId = busiRoleId;
		this.orgId = orgId;
		this.includeSub = includeSub;
		this.dimtype = dimtype;
	}

	/**
	 * @return the busiRoleId
	 */
	public Long getBusiRoleId() {
		return busiRoleId;
	}

	/**
	 * @param busiRoleId the busiRoleId to set
	 */
	public void setBusiRoleId(Long busiRoleId) {
		this.busiRoleId = busiRoleId;
	}

	/**
	 * @return the orgId
	 */
	public Long getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId the orgId to set
	 */
	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	/**
	 * @return the includeSub
	 */
	public Boolean getIncludeSub() {
		return includeSub;
	}

	/**
	 * @param includeSub the includeSub to set
	 */
	public void setIncludeSub(Boolean includeSub) {
		this.includeSub = includeSub;
	}

	/**
	 * @return the dimtype
	 */
	public String getDimtype() {
		return dimtype;
	}

	/**
	 * @param dimtype the dimtype to set
	 */
	public void setDimtype(String dimtype) {
		this.dimtype = dimtype;
	}

}
