/*
 * Maps bill status to the letter code returned by toString: TempSave "A", UnChecked "B", Checked
 * "C".
 */
package kd.bos.org.model;

/**
 * @Description: 单据状态
 */
public enum StatusEnum {
	
	//  暂存
	TempSave("A"),

	//  已提交
	UnChecked("B"),

	//  已审核
	Checked("C");

	private String nCode;

	StatusEnum(String _nCode) {
		this.nCode = _nCode;
	}

	@Override
	public String toString() {
		return this.nCode;
	}

}
