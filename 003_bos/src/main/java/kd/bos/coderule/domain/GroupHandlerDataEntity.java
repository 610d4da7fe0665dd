package kd.bos.coderule.domain;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One object of a batch being numbered: its position in the caller's list and the number it got.
 */
public class GroupHandlerDataEntity {

	/**
	 * The position in the caller's list. Grouping reorders the objects, so this index is what ties
	 * a number back to its row.
	 */
	private final int rowIndex;

	private final DynamicObject dynamicObject;

	/**
	 * Null until a number is set for the object.
	 */
	private String billNo;

	public GroupHandlerDataEntity(int rowIndex, DynamicObject dynamicObject) {
		this.rowIndex = rowIndex;
		this.dynamicObject = dynamicObject;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public DynamicObject getDynamicObject() {
		return dynamicObject;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}
}
