package kd.bos.coderule.newedit;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The split-sign combo of the rule screens cannot hold an empty value, so "no split sign" is the
 * marker [SPECIAL_EMPTY_VALUE] on screen and "" in the stored rule.
 */
public class SplitsignUtil {

    public static final String SPECIAL_EMPTY_VALUE = "[SPECIAL_EMPTY_VALUE]";

    /** The stored split sign as the combo shows it: blank becomes the marker. */
    public static String convertEmptyToSpecial(String splitsign) {
        // Whitespace-only also becomes the marker, so " " comes back from convertSpecialToEmpty as
        // "".
        return StringUtils.isBlank(splitsign) ? SPECIAL_EMPTY_VALUE : splitsign;
    }

    /** The combo's value as it is stored: the marker (or nothing) becomes "". */
    public static String convertSpecialToEmpty(String splitsign) {
        // Only null and the exact marker become "". Any other text, blank or not, is returned as
        // it is.
        return splitsign == null || SPECIAL_EMPTY_VALUE.equals(splitsign) ? "" : splitsign;
    }
}
