/*
 * Maps an org's enabled state to the code returned by toString: Enable gives "1", Disable gives
 * "0".
 */
package kd.bos.org.model;

/**
 * @Description: 组织是否启用枚举
 */
public enum EnableEnum {
	
	//  启用
	Enable("1"),

	//  停用
	Disable("0");

	private String nCode;

	EnableEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}

}
