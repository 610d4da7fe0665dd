package kd.bos.inte.formplugin;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 预置格式：自定义格式页签上各下拉框的可选值，也用于保存前的校验。
 * Symbol formats are "prefix,suffix" around the number; "¥" stands for the currency shown.
 */
public class PresetFormatInfo {

    /**
     * The seven combined number formats; each is a key of FormatUtils' number-format map.
     */
    public static final List<String> numFormatList = Collections.unmodifiableList(Arrays.asList(
            "123,456,789.00",
            "123.456.789,00",
            "123 456 789,00",
            "1,2345,6789.00",
            "1 2345 6789.00",
            "123456789.00",
            "123456789,00"));

    /**
     * "0" = no leading zero (.7), "1" = leading zero (0.7).
     */
    public static final List<String> leadingZeroFormatList = Collections.unmodifiableList(Arrays.asList("0", "1"));

    /**
     * Negative number formats as prefix,suffix: "(,)" wraps the number, ",-" puts the sign after
     * it, and "- ," keeps a space after the sign.
     */
    public static final List<String> numNegFormatList = Collections.unmodifiableList(Arrays.asList(
            "-,", "(,)", ",-", "- ,", ", -"));

    /**
     * "¥" marks where the currency text goes; a space inside a format stays between the currency
     * and the number.
     */
    public static final List<String> currPosFormatList = Collections.unmodifiableList(Arrays.asList(
            "¥,", ",¥", "¥ ,", ", ¥"));

    public static final List<String> currNegFormatList = Collections.unmodifiableList(Arrays.asList(
            "¥-,", "-¥,", "¥ -,", "- ¥,", ",¥-", ",-¥", ", ¥-", "(¥,)", "(,¥)"));

    /**
     * "1" = currency sign, "2" = currency number, "3" = no prefix.
     */
    public static final List<String> currShowPrefixList = Collections.unmodifiableList(Arrays.asList("1", "2", "3"));

    /**
     * Holds only constants, so it is never instantiated.
     */
    private PresetFormatInfo() {
    }
}
