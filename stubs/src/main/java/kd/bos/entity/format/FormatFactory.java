// Stand-in for the platform: hands out the display format of a kind.
package kd.bos.entity.format;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;

public class FormatFactory {

    private FormatFactory() {
    }

    public static IFormat get(FormatTypes type) {
        switch (type) {
            case Number:
                return new NumberFormat();
            case Currency:
                return new CurrencyFormat();
            case Date:
                return fo -> new SimpleDateFormat(fo.getDateFormat());
            case Time:
                return fo -> {
                    TimeFormatObject tf = fo.getTimeFormat();
                    SimpleDateFormat format = new SimpleDateFormat(tf.getTimeFormat());
                    DateFormatSymbols symbols = format.getDateFormatSymbols();
                    symbols.setAmPmStrings(new String[] {tf.getAm(), tf.getPm()});
                    format.setDateFormatSymbols(symbols);
                    return format;
                };
            default:
                throw new IllegalArgumentException("unknown format type " + type);
        }
    }
}
