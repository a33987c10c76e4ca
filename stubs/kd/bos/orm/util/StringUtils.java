/*
 * Stand-in for the platform's string helpers of the ORM package.
 */
package kd.bos.orm.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
