// Stand-in for the platform: a number format setting.
package kd.bos.entity.format;

/**
 * numGroupFormat is a sample such as "###,###,###"; numSeparator is the group separator ("b" for a
 * space); negativeFormat is "prefix,suffix"; zeroShow "0" hides a leading zero.
 */
public class NumberFormatObject {
    private String numGroupFormat;
    private String numSeparator;
    private String decimalPoint;
    private String negativeFormat;
    private String zeroShow;

    public String getNumGroupFormat() {
        return numGroupFormat;
    }

    public void setNumGroupFormat(String numGroupFormat) {
        this.numGroupFormat = numGroupFormat;
    }

    public String getNumSeparator() {
        return numSeparator;
    }

    public void setNumSeparator(String numSeparator) {
        this.numSeparator = numSeparator;
    }

    public String getDecimalPoint() {
        return decimalPoint;
    }

    public void setDecimalPoint(String decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public String getNegativeFormat() {
        return negativeFormat;
    }

    public void setNegativeFormat(String negativeFormat) {
        this.negativeFormat = negativeFormat;
    }

    public String getZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(String zeroShow) {
        this.zeroShow = zeroShow;
    }
}
