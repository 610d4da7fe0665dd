package kd.bd.assistant.plugin.calendar.enums;

/**
 * 星期: 值为节假日规则界面上星期复选框的标识, 编码 1 (星期一) 到 7 (星期日).
 */
public enum Week {
    MONDAY("monday", 1),
    TUESDAY("tuesday", 2),
    WEDNESDAY("wednesday", 3),
    THURSDAY("thursday", 4),
    FRIDAY("friday", 5),
    SATURDAY("saturday", 6),
    SUNDAY("sunday", 7);

    private final String value;
    private final int code;

    Week(String value, int code) {
        this.value = value;
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public int getCode() {
        return code;
    }

    /** The weekday of this value, or null. */
    public static Week get(String value) {
        for (Week week : values()) {
            if (week.value.equals(value)) {
                return week;
            }
        }
        return null;
    }

    /** The value of the weekday with this code, or null. */
    public static String getValueByCode(int code) {
        for (Week week : values()) {
            if (week.code == code) {
                return week.value;
            }
        }
        return null;
    }
}
