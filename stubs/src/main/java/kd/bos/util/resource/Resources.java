// Stand-in for the platform: resource texts, given as their text with its arguments.
package kd.bos.util.resource;

public class Resources {
    /** The text with its arguments filled in; key and project name the resource. */
    public static String getString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
