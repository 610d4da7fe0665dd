/*
 * Holds one set of format settings: a time zone, date and time patterns with their am/pm texts,
 * the number settings (grouping, leading zero, decimal point, separator, negative form) and the
 * currency settings (positive and negative forms and what prefix to show), plus a demo currency.
 * Every field is final and set once in the constructor, and the getters only return them. The one
 * way to change an instance after it is built is through the demo currency array that its getter
 * hands out.
 */
package kd.bos.inte.formplugin;

/**
 * 格式信息：一个用户或一个区域格式方案的时区、日期时间、数字和货币格式。
 * Plain value holder; FormatUserEditPlugin fills it from a plan or a saved user record.
 */
public class FormatInfo {

    private final String timeArea;
    private final String dateFormat;
    private final String timeFormat;
    private final String amSign;
    private final String pmSign;
    private final String numGroupFormat;
    /**
     * Uses the leading-zero codes of PresetFormatInfo: "0" shows .7, "1" shows 0.7.
     */
    private final String zeroShow;
    private final String decimalPoint;
    private final String numSeparator;
    /**
     * FormatEditPlugin reads "b" here as a space separator.
     */
    private final String negativeFormat;
    /**
     * A "prefix,suffix" form around the number, such as "-," or "(,)".
     */
    private final String currPosFormat;
    /**
     * Currency forms use ¥ as the place of the currency shown, as in "¥-," or "(¥,)".
     */
    private final String currNegFormat;
    /**
     * "1" shows the currency sign, "2" its number, "3" nothing, as listed in PresetFormatInfo.
     */
    private final String currCnyShowPrefix;
    /**
     * Demo currency: index 0 = sign, 1 = number, 2 = id; any of them may be null.
     */
    private final String[] demoCurrency;

    /**
     * Every value is stored as given, null included; only a null demoCurrency is replaced, by an
     * array of three nulls.
     */
    public FormatInfo(String timeArea, String dateFormat, String timeFormat, String amSign, String pmSign,
            String numGroupFormat, String zeroShow, String decimalPoint, String numSeparator, String negativeFormat,
            String currPosFormat, String currNegFormat, String currCnyShowPrefix, String[] demoCurrency) {
        this.timeArea = timeArea;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.amSign = amSign;
        this.pmSign = pmSign;
        this.numGroupFormat = numGroupFormat;
        this.zeroShow = zeroShow;
        this.decimalPoint = decimalPoint;
        this.numSeparator = numSeparator;
        this.negativeFormat = negativeFormat;
        this.currPosFormat = currPosFormat;
        this.currNegFormat = currNegFormat;
        this.currCnyShowPrefix = currCnyShowPrefix;
        // Always three slots, so callers can read index 2 (the id) without a length check.
        this.demoCurrency = demoCurrency == null ? new String[3] : demoCurrency;
    }

    public String getTimeArea() {
        return timeArea;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getAmSign() {
        return amSign;
    }

    public String getPmSign() {
        return pmSign;
    }

    public String getNumGroupFormat() {
        return numGroupFormat;
    }

    public String getZeroShow() {
        return zeroShow;
    }

    public String getDecimalPoint() {
        return decimalPoint;
    }

    public String getNumSeparator() {
        return numSeparator;
    }

    public String getNegativeFormat() {
        return negativeFormat;
    }

    public String getCurrPosFormat() {
        return currPosFormat;
    }

    public String getCurrNegFormat() {
        return currNegFormat;
    }

    public String getCurrCnyShowPrefix() {
        return currCnyShowPrefix;
    }

    /**
     * Returns the stored array itself, so writes by a caller change this object's demo currency.
     */
    public String[] getDemoCurrency() {
        return demoCurrency;
    }
}
