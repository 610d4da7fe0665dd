package kd.bos.inte.formplugin;

import java.math.BigDecimal;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.inte.formplugin.utils.FormatUtils;

/**
 * 格式设置基类：根据模型中的格式字段，实时显示日期、时间、数字、货币的示例。
 * The event overrides here do nothing of their own; subclasses call super and add their work.
 */
public class FormatEditPlugin extends AbstractFormPlugin {

    /**
     * Keys of the Label controls that show a live example of each format.
     */
    public static final String USERDATE = "userdate";
    public static final String USERTIME = "usertime";
    public static final String USERNUMBER = "usernumber";
    public static final String USERCURRENCY = "usercurrency";

    /**
     * Model field keys read by the examples.
     */
    private static final String DATEFORMAT = "dateformat";
    private static final String TIMEFORMAT = "timeformat";
    private static final String AMSIGN = "amsign";
    private static final String PMSIGN = "pmsign";
    private static final String NUMFORMAT = "numformat";
    private static final String NUMGROUPFORMAT = "numgroupformat";
    private static final String DECIMALPOINT = "decimalpoint";
    private static final String NUMSEPARATOR = "numseparator";
    private static final String ZEROSHOW = "zeroshow";
    private static final String NEGATIVEFORMAT = "negativeformat";
    private static final String CURRPOSFORMAT = "currposformat";
    private static final String CURRNEGFORMAT = "currnegformat";
    private static final String CURRCNYSHOWPREFIX = "currcnyshowprefix";

    /**
     * Defaults used when a field is still empty; they match the global default plan.
     */
    private static final String DEFAULT_POINT = ".";
    private static final String DEFAULT_SEPARATOR = ",";
    private static final String DEFAULT_NEGATIVE = "-,";
    private static final String DEFAULT_CURR_POS = "¥,";
    private static final String DEFAULT_CURR_NEG = "¥-,";

    /**
     * Sample values: a large number (shown positive and negative) and a fraction that shows the
     * leading-zero setting.
     */
    private static final BigDecimal SAMPLE_NUMBER = new BigDecimal("1234567.89");
    private static final BigDecimal SAMPLE_FRACTION = new BigDecimal("0.7");
    private static final String SAMPLE_JOIN = "; ";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * 日期示例：今天，按模型中的日期格式。
     */
    public void setDateByModel() {
        // No am/pm texts are passed, so the locale's defaults stay in the date pattern.
        setLabelText(USERDATE, formatDate(new Date(), getString(DATEFORMAT), null, null));
    }

    /**
     * 时间示例：现在，按模型中的时间格式；格式含 "a" 时使用模型中的上午/下午标识。
     */
    public void setTimeByModel() {
        setLabelText(USERTIME, formatDate(new Date(), getString(TIMEFORMAT), getString(AMSIGN), getString(PMSIGN)));
    }

    /**
     * 数字示例：正数、负数和一个小数，例如 "1,234,567.89; -1,234,567.89; 0.7"。
     */
    public void setNumbersByModel() {
        String body = formatAbs(SAMPLE_NUMBER);
        String[] negative = splitSymbol(getString(NEGATIVEFORMAT, DEFAULT_NEGATIVE));
        // With defaults this is "1,234,567.89" + "; " + "-" + "1,234,567.89" + "" + "; " + "0.7";
        // "(,)" would give "(1,234,567.89)".
        String text = body + SAMPLE_JOIN + negative[0] + body + negative[1] + SAMPLE_JOIN + formatAbs(SAMPLE_FRACTION);
        setLabelText(USERNUMBER, text);
    }

    /**
     * 货币示例：正数和负数，按货币正/负数格式，币别按显示前缀取符号、代码或不显示。
     *
     * @param democurrency index 0 = currency sign, 1 = currency number, 2 = id; may be null
     */
    public void setCurrByModel(String[] democurrency) {
        String currency = getCurrencyText(democurrency);
        String body = formatAbs(SAMPLE_NUMBER);
        String[] positive = splitSymbol(getString(CURRPOSFORMAT, DEFAULT_CURR_POS));
        String[] negative = splitSymbol(getString(CURRNEGFORMAT, DEFAULT_CURR_NEG));
        // Each prefix and suffix gets the currency text, or loses its placeholder when the
        // currency text is empty.
        String text = putCurrency(positive[0], currency) + body + putCurrency(positive[1], currency) + SAMPLE_JOIN
                + putCurrency(negative[0], currency) + body + putCurrency(negative[1], currency);
        setLabelText(USERCURRENCY, text);
    }

    /**
     * 同步数字格式下拉框：重设预置项，并使模型中的数字格式与分组/小数点/分隔符一致。
     */
    public void asynNumberFormItem() {
        // The combo may be absent on a form; the model value is still brought in line below.
        ComboEdit numformatComboEdit = this.getControl(NUMFORMAT);
        if (numformatComboEdit != null) {
            List<ComboItem> items = PresetFormatInfo.numFormatList.stream()
                    .map(item -> new ComboItem(new LocaleString(item), item)).collect(Collectors.toList());
            numformatComboEdit.setComboItems(items);
        }
        String current = getString(NUMFORMAT);
        // The three parts win; when they make no known format, the current value stays if it is
        // a preset one.
        String byParts = FormatUtils.getNumFormat(getString(NUMGROUPFORMAT), getString(DECIMALPOINT), getString(NUMSEPARATOR));
        // When neither the parts nor the current value is a preset format, target becomes null and
        // the field is cleared.
        String target = byParts != null ? byParts : current;
        if (target != null && !PresetFormatInfo.numFormatList.contains(target)) {
            target = null;
        }
        // Set only on a real change, so the propertyChanged it fires does not loop.
        if (!Objects.equals(target, current)) {
            this.getModel().setValue(NUMFORMAT, target);
        }
    }

    /**
     * Formats the date with the pattern; am/pm texts replace the defaults when given. An empty
     * or invalid pattern gives an empty text.
     */
    private String formatDate(Date date, String pattern, String amSign, String pmSign) {
        // getString turns an empty field into null, so an empty pattern also gives "".
        if (pattern == null) {
            return "";
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            if (amSign != null || pmSign != null) {
                DateFormatSymbols symbols = sdf.getDateFormatSymbols();
                // getDateFormatSymbols and getAmPmStrings hand back copies, so the changes must be
                // set back on both below or they are lost.
                String[] amPm = symbols.getAmPmStrings();
                if (amSign != null) {
                    amPm[0] = amSign;
                }
                if (pmSign != null) {
                    amPm[1] = pmSign;
                }
                symbols.setAmPmStrings(amPm);
                sdf.setDateFormatSymbols(symbols);
            }
            return sdf.format(date);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Formats the absolute value with the model's grouping, separator, decimal point and
     * leading-zero setting; the sign is left to the negative formats.
     */
    private String formatAbs(BigDecimal value) {
        String point = getString(DECIMALPOINT, DEFAULT_POINT);
        String separator = getString(NUMSEPARATOR, DEFAULT_SEPARATOR);
        // "b" is the code for a space separator.
        if ("b".equals(separator)) {
            separator = " ";
        }
        // Only "0" hides the leading zero; an empty field shows it.
        boolean leadingZero = !"0".equals(getString(ZEROSHOW));
        int groupSize = getGroupSize(getString(NUMGROUPFORMAT));

        // toPlainString keeps exponent notation out, and the fraction keeps its own digits:
        // 1234567.89 splits into "1234567" and "89".
        String plain = value.abs().toPlainString();
        int dot = plain.indexOf('.');
        String intPart = dot < 0 ? plain : plain.substring(0, dot);
        String fraction = dot < 0 ? "" : plain.substring(dot + 1);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < intPart.length(); i++) {
            // A mark goes before digit i when the digits left are a multiple of the group size:
            // "1234567" with size 3 gets marks before i=1 and i=4, giving "1,234,567".
            if (groupSize > 0 && i > 0 && (intPart.length() - i) % groupSize == 0) {
                sb.append(separator);
            }
            sb.append(intPart.charAt(i));
        }
        // "0" in zeroshow: .7 instead of 0.7
        if (!leadingZero && "0".equals(intPart) && !fraction.isEmpty()) {
            sb.setLength(0);
        }
        if (!fraction.isEmpty()) {
            sb.append(point).append(fraction);
        }
        return sb.toString();
    }

    /**
     * Group size from a group pattern such as "123,456,789" (3), "1,2345,6789" (4) or
     * "###,###,###" (3): the digits after the last grouping mark. No mark means no grouping.
     */
    private int getGroupSize(String groupFormat) {
        // For "1,2345,6789" the last comma is at index 6, and 11 - 1 - 6 gives 4.
        if (groupFormat == null) {
            return 0;
        }
        for (int i = groupFormat.length() - 1; i >= 0; i--) {
            char c = groupFormat.charAt(i);
            if (!Character.isDigit(c) && c != '#') {
                return groupFormat.length() - 1 - i;
            }
        }
        return 0;
    }

    /**
     * Splits "prefix,suffix" at its first comma; "¥," gives ["¥", ""], ",-" gives ["", "-"],
     * "(,)" gives ["(", ")"]. Text without a comma is all prefix.
     */
    private String[] splitSymbol(String symbol) {
        // Only the first comma splits, so a suffix may itself hold commas.
        int comma = symbol.indexOf(',');
        if (comma < 0) {
            return new String[] {symbol, ""};
        }
        return new String[] {symbol.substring(0, comma), symbol.substring(comma + 1)};
    }

    /**
     * The currency text to show: "1" sign, "2" number, "3" nothing; a missing currency shows
     * nothing.
     */
    private String getCurrencyText(String[] democurrency) {
        String showPrefix = getString(CURRCNYSHOWPREFIX, "1");
        String currency = null;
        if (democurrency != null) {
            // The length checks let a short or empty array show nothing instead of throwing; "3"
            // or any other value also shows nothing.
            if ("1".equals(showPrefix) && democurrency.length > 0) {
                currency = democurrency[0];
            } else if ("2".equals(showPrefix) && democurrency.length > 1) {
                currency = democurrency[1];
            }
        }
        return currency == null ? "" : currency;
    }

    /**
     * Replaces the currency placeholder (¥ or ￥) in a prefix or suffix; with no currency to show
     * the placeholder goes together with the one space beside it.
     */
    private String putCurrency(String part, String currency) {
        String marked = FormatUtils.formatAllRmbSign(part);
        if (currency.isEmpty()) {
            // One optional space on each side goes with the placeholder: "¥ -" becomes "-" and ",
            // ¥" leaves ",".
            return marked.replaceAll(" ?[¥￥] ?", "");
        }
        // Both the half-width and the full-width sign are replaced, whichever the part holds.
        return marked.replace("¥", currency).replace("￥", currency);
    }

    private void setLabelText(String key, String text) {
        // A form without this label shows no example and throws nothing.
        Label label = this.getControl(key);
        if (label != null) {
            label.setText(text);
        }
    }

    /**
     * The model value as text; null when the field is empty.
     */
    private String getString(String key) {
        Object value = this.getModel().getValue(key);
        if (value == null) {
            return null;
        }
        String text = value.toString();
        // An empty string counts as missing, so the two-argument form falls back to its default.
        return text.isEmpty() ? null : text;
    }

    private String getString(String key, String defaultValue) {
        String text = getString(key);
        return text == null ? defaultValue : text;
    }
}
