// Stand-in for the platform: a currency format setting (a number format plus the currency sign's places).
package kd.bos.entity.format;

/**
 * currPosFormat and the inherited negativeFormat are "prefix,suffix", for example "¥," or "(¥,)".
 */
public class CurrencyFormatObject extends NumberFormatObject {
    private String currPosFormat;
    private String cnyShowPrefix;
    private String demoCurrency;

    public String getCurrPosFormat() {
        return currPosFormat;
    }

    public void setCurrPosFormat(String currPosFormat) {
        this.currPosFormat = currPosFormat;
    }

    public String getCnyShowPrefix() {
        return cnyShowPrefix;
    }

    public void setCnyShowPrefix(String cnyShowPrefix) {
        this.cnyShowPrefix = cnyShowPrefix;
    }

    public String getDemoCurrency() {
        return demoCurrency;
    }

    public void setDemoCurrency(String demoCurrency) {
        this.demoCurrency = demoCurrency;
    }
}
