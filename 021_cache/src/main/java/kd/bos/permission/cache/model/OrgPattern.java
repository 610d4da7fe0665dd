/*
 * Serializable bean for one org pattern record with an id, number, pattern type and name, all held
 * as strings, including the id.
 */
package kd.bos.permission.cache.model;

import java.io.Serializable;

public class OrgPattern implements Serializable {
	
	private static final long serialVersionUID = -5924920080790916053L;
	
	private String fid;
	private String fnumber;
	private String fpatternType;
	private String fname;

	/**
	 * Leaves all four fields null. The other constructor takes them in the order id, number,
	 * pattern type, name.
	 */
	public OrgPattern() {}

	public OrgPattern(String fid, String fnumber, String fpatternType,String fname) {
		this.fid = fid;
		this.fnumber = fnumber;
		this.fpatternType = fpatternType;
		this.fname = fname;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getFnumber() {
		return fnumber;
	}

	public void setFnumber(String fnumber) {
		this.fnumber = fnumber;
	}

	public String getFpatternType() {
		return fpatternType;
	}

	public void setFpatternType(String fpatternType) {
		this.fpatternType = fpatternType;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}
	
}
