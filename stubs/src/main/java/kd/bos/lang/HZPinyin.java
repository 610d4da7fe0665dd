// Stand-in for the platform: the pinyin of Chinese text (pinyin4j), other characters kept as they are.
package kd.bos.lang;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class HZPinyin {
    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    private static String spell(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            return all == null || all.length == 0 ? null : all[0];
        } catch (Exception e) {
            return null;
        }
    }

    /** The full pinyin of each Chinese character, joined by the separator; other characters as they are. */
    public static String getFullSpell(String text, String separator) throws java.io.UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        boolean lastSpelled = false;
        for (char c : text.toCharArray()) {
            String s = spell(c);
            if (s != null) {
                if (sb.length() > 0 && separator != null) {
                    sb.append(separator);
                }
                sb.append(s);
                lastSpelled = true;
            } else {
                if (lastSpelled && separator != null) {
                    sb.append(separator);
                }
                sb.append(c);
                lastSpelled = false;
            }
        }
        return sb.toString();
    }

    /** The first letter of each Chinese character's pinyin; other characters as they are. */
    public static String getFirstSpell(String text) throws java.io.UnsupportedEncodingException {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String s = spell(c);
            sb.append(s == null ? String.valueOf(c) : s.substring(0, 1));
        }
        return sb.toString();
    }
    /** The full pinyin of each Chinese character, run together; other characters as they are. */
    public static String getFullSpell(String text) throws java.io.UnsupportedEncodingException {
        return getFullSpell(text, null);
    }
}
