// Stand-in for the platform: how an assignment is applied — replace what is there, add to it, or cancel it.
package kd.bos.permission.enums;

public enum AssignModEnum {
    ASSIGNMODE_REPLACE("replace"),
    ASSIGNMODE_INCREMENT("increment"),
    ASSIGNMODE_CANCEL("cancel");

    private final String code;

    AssignModEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
