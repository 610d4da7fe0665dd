package kd.bos.coderule.enums;

/**
 * The segment types of a code rule, by the type code stored on the segment.
 */
public enum CodeRuleEntryTypeEnum {

	TYPE_FIX_TEXT("1"),
	TYPE_DATE_FIELD("2"),
	TYPE_ITEM_FIELD("8"),
	TYPE_SYSTEM_TIME_FIELD("9"),
	TYPE_RANDOM_NUMBER("10"),
	TYPE_SEQ("16"),
	TYPE_LIST_FIELD("64"),
	/**
	 * Codes are compared as exact strings, so "08" or " 8" matches no type and getEnums gives
	 * null.
	 */
	CHECK_CODE("128");

	private final String typeStr;

	CodeRuleEntryTypeEnum(String typeStr) {
		this.typeStr = typeStr;
	}

	public String getTypeStr() {
		return typeStr;
	}

	/** The type with this code, or null for an unknown code. */
	public static CodeRuleEntryTypeEnum getEnums(String typeStr) {
		for (CodeRuleEntryTypeEnum type : values()) {
			// A null code matches nothing and does not throw, since equals is called on the
			// constant's own code.
			if (type.typeStr.equals(typeStr)) {
				return type;
			}
		}
		return null;
	}
}
