package kd.bos.coderule.util;

/**
 * A number taken apart by its code rule: the serial it carries ("-1" when the number does not fit
 * the rule) and the sort-item value of its group.
 */
public class CodeRuleNumberDTO {

	/**
	 * Kept as text. "-1" marks a number that does not fit its rule, so check for it before using
	 * the value as a serial.
	 */
	private final String serialNumber;

	private final String sortItemValue;

	public CodeRuleNumberDTO(String serialNumber, String sortItemValue) {
		this.serialNumber = serialNumber;
		this.sortItemValue = sortItemValue;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSortItemValue() {
		return sortItemValue;
	}
}
