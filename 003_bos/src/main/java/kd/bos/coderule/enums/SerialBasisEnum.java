package kd.bos.coderule.enums;

/**
 * How a segment takes part in the serial: not a basis; a basis (the serial counts per value); a
 * basis whose value is not shown in the number.
 */
public enum SerialBasisEnum {

	ISNOT_BASIS(0),
	IS_BASIS(1),
	IS_BASIS_BUT_UNSHOW(2);

	/**
	 * The number stored for the setting. getType returns it, not the ordinal.
	 */
	private final int type;

	SerialBasisEnum(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
