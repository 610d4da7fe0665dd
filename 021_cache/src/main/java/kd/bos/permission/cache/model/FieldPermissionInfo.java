package kd.bos.permission.cache.model;

import java.io.Serializable;

import kd.bos.permission.api.FieldControlRule;

/**
 * 字段权限信息
 */
public class FieldPermissionInfo implements Serializable{

	/**
	 * Keep this value fixed so serialized instances stay readable by this class.
	 */
	private static final long serialVersionUID = -763432410772110744L;
	
	/**
	 * orgId is a primitive, so an unset value reads as 0 rather than null. includeSubOrg likewise
	 * defaults to false.
	 */
	private long orgId;
	private boolean includeSubOrg;
	private FieldControlRule fieldControlRule;
	
	/**
	 * getter method
	 * @see FieldPermissionInfo#orgId
	 * @return the orgId
	 */
	public long getOrgId() {
		return orgId;
	}
	
	/**
	 * setter method
	 * @see FieldPermissionInfo#orgId
	 * @param orgId the orgId to set
	 */
	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
	
	/**
	 * getter method
	 * @see FieldPermissionInfo#includeSubOrg
	 * @return the includeSubOrg
	 */
	public boolean getIncludeSubOrg() {
		return includeSubOrg;
	}
	
	/**
	 * setter method
	 * @see FieldPermissionInfo#includeSubOrg
	 * @param includeSubOrg the includeSubOrg to set
	 */
	public void setIncludeSubOrg(boolean includeSubOrg) {
		this.includeSubOrg = includeSubOrg;
	}
	
	/**
	 * getter method
	 * @see FieldPermissionInfo#fieldControlRule
	 * @return the fieldControlRule
	 */
	public FieldControlRule getFieldControlRule() {
		return fieldControlRule;
	}
	
	/**
	 * setter method
	 * @see FieldPermissionInfo#fieldControlRule
	 * @param fieldControlRule the fieldControlRule to set
	 */
	public void setFieldControlRule(FieldControlRule fieldControlRule) {
		this.fieldControlRule = fieldControlRule;
	}
}
