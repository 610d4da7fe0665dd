/*
 * A serializable bean holding an org's id, number and name, with a no-argument constructor for
 * frameworks and a constructor that sets all three fields.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

/**
 * 组织（bos_org）的id、编码和名称。
 */
public class Org implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long orgId;
	private String orgNumber;
	private String orgName;

	public Org() {
	}

	/**
	 * Values are stored as given; none is checked for null.
	 */
	public Org(Long orgId, String orgNumber, String orgName) {
		this.orgId = orgId;
		this.orgNumber = orgNumber;
		this.orgName = orgName;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public String getOrgNumber() {
		return orgNumber;
	}

	public void setOrgNumber(String orgNumber) {
		this.orgNumber = orgNumber;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
}
