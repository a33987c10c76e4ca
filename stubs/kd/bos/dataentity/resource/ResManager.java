/*
 * Stand-in for the platform's resource manager: the given text is the text in every language.
 */
package kd.bos.dataentity.resource;

import java.text.MessageFormat;

public class ResManager {

    /** The text, run through MessageFormat only when arguments are given. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
