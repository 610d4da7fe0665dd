// Stand-in for the platform: the number display format, as a DecimalFormat built from the user's number settings.
package kd.bos.entity.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class NumberFormat implements IFormat {

    @Override
    public Object getFormat(FormatObject fo) {
        NumberFormatObject nf = fo == null ? null : fo.getNumberFormat();
        return buildDecimalFormat(nf);
    }

    /**
     * Grouping size is the length of the last group of numGroupFormat ("###,###,###" gives 3,
     * "#,####,####" gives 4, no comma turns grouping off); the separator "b" means a space; zeroShow
     * "0" drops the leading zero of a pure fraction; negativeFormat "prefix,suffix" gives the
     * negative prefix and suffix. Missing settings keep "###,###", ",", "." and "-,".
     */
    static DecimalFormat buildDecimalFormat(NumberFormatObject nf) {
        String groupFormat = nf == null ? null : nf.getNumGroupFormat();
        String separator = nf == null ? null : nf.getNumSeparator();
        String decimalPoint = nf == null ? null : nf.getDecimalPoint();
        String negativeFormat = nf == null ? null : nf.getNegativeFormat();
        String zeroShow = nf == null ? null : nf.getZeroShow();

        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ROOT);
        if ("b".equals(separator)) {
            symbols.setGroupingSeparator(' ');
        } else if (separator != null && !separator.isEmpty()) {
            symbols.setGroupingSeparator(separator.charAt(0));
        }
        if (decimalPoint != null && !decimalPoint.isEmpty()) {
            symbols.setDecimalSeparator(decimalPoint.charAt(0));
            symbols.setMonetaryDecimalSeparator(decimalPoint.charAt(0));
        }
        DecimalFormat format = new DecimalFormat("#,##0.##########", symbols);

        if (groupFormat == null || groupFormat.isEmpty()) {
            format.setGroupingSize(3);
            format.setGroupingUsed(true);
        } else {
            int comma = groupFormat.lastIndexOf(',');
            int size = comma < 0 ? 0 : groupFormat.length() - comma - 1;
            format.setGroupingUsed(size > 0);
            if (size > 0) {
                format.setGroupingSize(size);
            }
        }
        format.setMinimumIntegerDigits("0".equals(zeroShow) ? 0 : 1);

        String[] negative = splitAffixes(negativeFormat == null ? "-," : negativeFormat);
        format.setNegativePrefix(negative[0]);
        format.setNegativeSuffix(negative[1]);
        return format;
    }

    /**
     * Splits "prefix,suffix" at its first comma into {prefix, suffix}; a missing side is "".
     */
    static String[] splitAffixes(String affixes) {
        if (affixes == null) {
            return new String[] {"", ""};
        }
        int comma = affixes.indexOf(',');
        if (comma < 0) {
            return new String[] {affixes, ""};
        }
        return new String[] {affixes.substring(0, comma), affixes.substring(comma + 1)};
    }
}
