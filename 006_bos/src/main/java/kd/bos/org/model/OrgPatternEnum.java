/*
 * Gives each organization pattern a one-digit string code that toString returns instead of the
 * constant name; for example BizDepartment yields "3".
 */
package kd.bos.org.model;

/**
 * @Description: 组织模式
 */
public enum OrgPatternEnum {

	//  公司
	Company("1"),

	//  分公司
	SubCompany("2"),

	//  业务部门
	BizDepartment("3"),

	//  行政部门
	Department("4");

	private String nCode;

	OrgPatternEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}

}
