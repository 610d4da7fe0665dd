// Stand-in for the platform: the currency display format, as a DecimalFormat built from the user's currency settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;

public class CurrencyFormat implements IFormat {

    @Override
    public Object getFormat(FormatObject fo) {
        CurrencyFormatObject cf = fo == null ? null : fo.getCurrencyFormat();
        DecimalFormat format = NumberFormat.buildDecimalFormat(cf);
        String[] positive = getSymbolPositive(cf);
        format.setPositivePrefix(positive[0]);
        format.setPositiveSuffix(positive[1]);
        // The negative prefix and suffix were already set from negativeFormat ("-," when unset).
        return format;
    }

    /**
     * {prefix, suffix} of a positive amount, from currPosFormat, for example "¥," gives {"¥", ""}.
     */
    public String[] getSymbolPositive(CurrencyFormatObject cf) {
        return NumberFormat.splitAffixes(cf == null ? null : cf.getCurrPosFormat());
    }

    /**
     * {prefix, suffix} of a negative amount, from negativeFormat, for example "(¥,)" gives
     * {"(¥", ")"}.
     */
    public String[] getSymbolNegtive(CurrencyFormatObject cf) {
        return NumberFormat.splitAffixes(cf == null ? null : cf.getNegativeFormat());
    }
}
