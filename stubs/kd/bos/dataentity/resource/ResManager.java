/*
 * Stand-in for the hosting platform's resource manager: gives the text as written (no other
 * language is loaded here) and fills its %s / %1$s placeholders when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
