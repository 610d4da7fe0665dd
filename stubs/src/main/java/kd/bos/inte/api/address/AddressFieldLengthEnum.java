// Stand-in for the platform: the display length of an address field and its stored code.
package kd.bos.inte.api.address;

public enum AddressFieldLengthEnum {
    SHORTFIELD("1"),
    MIDDLEFIELD("2"),
    LONGFIELD("3");

    private final String desc;

    AddressFieldLengthEnum(String desc) {
        this.desc = desc;
    }

    public String desc() {
        return desc;
    }
}
