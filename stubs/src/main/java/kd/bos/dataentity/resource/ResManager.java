// Stand-in for the platform: resource strings; each returns its given text, with its arguments put in.
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /**
     * Stub ignores resId; the platform looks up the text by it.
     */
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, String project, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resId, SubSystemType subSystem, Object... args) {
        return format(text, args);
    }

    private static String format(String text, Object[] args) {
        if (args == null || args.length == 0) {
            return text;
        }
        if (java.util.regex.Pattern.compile("%[1-9]").matcher(text).find()) {
            // the platform's numbered places: %1 is the first argument
            for (int i = args.length; i >= 1; i--) {
                text = text.replace("%" + i, String.valueOf(args[i - 1]));
            }
            return text;
        }
        return text.contains("%") ? String.format(text, args) : MessageFormat.format(text.replace("'", "''"), args);
    }
}
